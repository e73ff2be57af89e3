package com.brightcove.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's REGISTRATION and RECEIVE intents and hands each to C2DMService.
 */
public class C2DMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        C2DMBaseService.runIntentInService(pContext, pIntent);
    }
}
