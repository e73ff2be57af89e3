package com.brightcove.android.plugins;

/**
 * The ad policy a plugin gives a view through KatamaDroid.setAdPolicyToView. Showing ads is a
 * service this app does not hold; the view only keeps the policy.
 */
public class AdPolicy {
}
