package com.brightcove.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of the modal browser's page inside its web view.
 */
public class ModalWebClient extends WebViewClient {

    private final WebView mWebView;

    public ModalWebClient(WebView pWebView) {
        mWebView = pWebView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView pView, String pUrl) {
        mWebView.loadUrl(pUrl);
        return true;
    }
}
