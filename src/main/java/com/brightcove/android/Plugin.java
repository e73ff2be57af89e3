package com.brightcove.android;

import android.content.Intent;

import org.json.JSONArray;

/**
 * The base a plugin extends. PluginManager forwards the activity's lifecycle to it and hands it a
 * page's commands; each hook does nothing unless the plugin overrides it.
 */
public abstract class Plugin {

    protected KatamaDroid mKatamaDroid;

    public void setKatamaDroid(KatamaDroid pKatamaDroid) {
        mKatamaDroid = pKatamaDroid;
    }

    /**
     * Runs a page's command.
     *
     * @param pAction the action the page asks for
     * @param pArgs the action's arguments
     * @return the answer for the page: a JSON value, or null
     * @throws Exception when the action fails or is unknown; the page gets the error
     */
    public Object execute(String pAction, JSONArray pArgs) throws Exception {
        throw new KatamaException("Unknown action: " + pAction);
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent pIntent) {
    }

    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
    }
}
