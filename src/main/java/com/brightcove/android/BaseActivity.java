package com.brightcove.android;

import android.app.Activity;

/**
 * The common base of the app's web view activities.
 */
public class BaseActivity extends Activity {
}
