package com.brightcove.android;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shown instead of the app once the app-status server says it is deactivated: the server's HTML.
 */
public class AppDeactivatedScreenActivity extends BaseActivity {

    public static final String EXTRA_DEACTIVATION_HTML = "com.brightcove.android.katama.deactivation_html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        web.loadDataWithBaseURL(null, getIntent().getStringExtra(EXTRA_DEACTIVATION_HTML), "text/html", "UTF-8",
                                null);
    }
}
