/*
 * Fetches the app status off the UI thread and hands the result to the callback on the UI thread
 * once doInBackground ends. A 200 answer is parsed first and stored under CACHE_KEY only after
 * that, so text that is not a valid status never replaces the kept copy. Any other status, and any
 * exception, falls back to the kept copy. The callback gets null when nothing is kept or the kept
 * text can't be parsed.
 */
package com.brightcove.android;

import android.content.Context;
import android.os.AsyncTask;

import com.brightcove.android.util.HttpUtil;
import com.brightcove.android.util.IOUtils;
import com.brightcove.android.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Asks the app-status server (the "appStatusUrl" setting) whether the app is deactivated. The last
 * good answer is kept and used when the server can't be reached or gives no good answer.
 */
public class FetchAppStatusAsyncTask extends AsyncTask<Void, Void, FetchAppStatusResponse> {

    static final String                  CACHE_KEY = "appStatus";

    private static final Logger          sLogger   = new Logger(FetchAppStatusAsyncTask.class);

    private final FetchAppStatusCallback mCallback;
    private final AppConfig              mAppConfig;
    private final CacheManager           mCacheManager;
    private final HttpUtil               mHttpUtil = new HttpUtil();

    public FetchAppStatusAsyncTask(Context pContext, FetchAppStatusCallback pCallback, AppConfig pAppConfig,
                                   CacheManager pCacheManager) {
        mCallback = pCallback;
        mAppConfig = pAppConfig;
        mCacheManager = pCacheManager;
    }

    @Override
    protected FetchAppStatusResponse doInBackground(Void... pParams) {
        String url = mAppConfig.getStringProperty("appStatusUrl");
        try {
            HttpResponse response = mHttpUtil.makeGetRequest(url, new BasicHttpContext(), true);
            int status = mHttpUtil.getHttpStatusCode(response);
            if (status == HttpStatus.SC_OK) {
                String text = IOUtils.toString(mHttpUtil.getEntityContent(response));
                FetchAppStatusResponse appStatus = new FetchAppStatusResponse(text);
                mCacheManager.put(CACHE_KEY, text);
                return appStatus;
            }
            sLogger.w("App status from %s: HTTP %s", url, status);
        } catch (Exception e) {
            sLogger.w("App status from %s failed: %s", url, e);
        }
        try {
            String kept = mCacheManager.get(CACHE_KEY);
            // The kept text parsed when it was stored, but it is parsed again under a guard, so
            // bad stored text gives null rather than an exception on the worker thread.
            return kept == null ? null : new FetchAppStatusResponse(kept);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(FetchAppStatusResponse pResponse) {
        // Runs on the UI thread; the callback must accept null, which means the status is unknown.
        mCallback.onAppStatus(pResponse);
    }
}
