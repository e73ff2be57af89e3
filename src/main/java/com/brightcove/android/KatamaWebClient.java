/*
 * Decides for each link whether the view's web view follows it. Links that are not http or https
 * load in place, and so do links with the same scheme, host and port as the view's manifest uri.
 * Any other link starts ModalWebViewActivity with the link as its data and the main activity's
 * requested orientation as an extra, and the load in this view is cancelled.
 */
package com.brightcove.android;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads links on the view's own origin in place; an http(s) link to another origin opens the modal
 * browser.
 */
public class KatamaWebClient extends WebViewClient {

    private final KatamaDroid mKatamaDroid;
    private final int         mIndex;

    public KatamaWebClient(KatamaDroid pKatamaDroid, KatamaWebView pWebView, int pIndex) {
        mKatamaDroid = pKatamaDroid;
        mIndex = pIndex;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView pView, String pUrl) {
        Uri link = Uri.parse(pUrl);
        Uri page = Uri.parse(mKatamaDroid.getManifest().getViewUri(mIndex));
        boolean web = "http".equalsIgnoreCase(link.getScheme()) || "https".equalsIgnoreCase(link.getScheme());
        if (!web || sameOrigin(link, page)) {
            return false;
        }
        mKatamaDroid.startActivity(new Intent(mKatamaDroid, ModalWebViewActivity.class).setData(link)
                .putExtra("request_orientation", mKatamaDroid.getRequestedOrientation()));
        return true;
    }

    private static boolean sameOrigin(Uri pFirst, Uri pSecond) {
        return pFirst.getScheme().equalsIgnoreCase(pSecond.getScheme())
               && pFirst.getHost() != null && pFirst.getHost().equalsIgnoreCase(pSecond.getHost())
               && pFirst.getPort() == pSecond.getPort();
    }
}
