package com.brightcove.android;

import android.webkit.WebView;

import org.json.JSONArray;

/**
 * Answers a page's plugin call: bc_pluginCallback(callbackId, success, answer) in the page.
 */
public class JSBridge {

    public void sendResult(WebView pView, String pCallbackId, Object pResult) {
        callback(pView, pCallbackId, true, pResult);
    }

    public void sendError(WebView pView, String pCallbackId, String pMessage) {
        callback(pView, pCallbackId, false, pMessage);
    }

    private void callback(WebView pView, String pCallbackId, boolean pSuccess, Object pAnswer) {
        // A JSON array quotes each argument; its brackets are dropped.
        String args = new JSONArray().put(pCallbackId).put(pSuccess).put(pAnswer).toString();
        pView.loadUrl("javascript:bc_pluginCallback(" + args.substring(1, args.length() - 1) + ");");
    }
}
