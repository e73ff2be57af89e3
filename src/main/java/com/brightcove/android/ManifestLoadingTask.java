/*
 * Runs ManifestFactory.loadManifestFromRemoteUrl off the main thread and reports the result to a
 * ManifestLoadingCallback. doInBackground takes the URL and the callback as its two arguments, in
 * the order ManifestFactory.loadManifestInSeparateThread passes them. It stores both in fields and
 * records any failure code in mErrorCode. onPostExecute, which AsyncTask runs on the main thread
 * afterwards, reads those fields to call either the success or the failure method.
 */
package com.brightcove.android;

import android.os.AsyncTask;

import com.brightcove.android.util.Logger;
import com.brightcove.android.util.StringUtil;

import org.apache.http.client.ClientProtocolException;

/**
 * Async task for loading manifest.
 */
public class ManifestLoadingTask extends AsyncTask<Object, Void, AppManifest> {

    /**
     * Logger.
     */
    static Logger  sLogger        = new Logger(ManifestLoadingTask.class);

    /**
     * The error code.
     */
    Integer        mErrorCode     = ManifestFactory.GENERAL_ERROR_CODE;

    /**
     * Using manifest factory.
     */
    ManifestFactory mManifestFactory = null;

    /**
     * Callback notified of the loading result.
     */
    ManifestFactory.ManifestLoadingCallback mCallback = null;

    /**
     * The url for the manifest.
     */
    String         mURL           = null;

    /**
     * Constructor
     */
    public ManifestLoadingTask(ManifestFactory pManifestFactory)
    {
        super();
        mManifestFactory = pManifestFactory;
    }

    @Override
    protected AppManifest doInBackground(Object... params)
    {
        AppManifest manifest;
        mURL = (String) params[0];
        mCallback = (ManifestFactory.ManifestLoadingCallback) params[1];
        // With no callback nothing can be notified, so it returns null without loading, and
        // onPostExecute then calls neither callback method.
        if (mCallback == null) {
            // This is fatal error, if no handler to take care about the manifest loading, fail
            // immediately
            sLogger.e("Null ManifestCallback!");
            manifest = null;
        } else {
            // An empty URL is reported as malformed without any network call.
            if (StringUtil.isEmptyString(mURL)) {
                mErrorCode = ManifestFactory.MALFORMED_URL_ERROR_CODE;
                manifest = null;
            } else {
                try {
                    // Success returns straight from here, leaving mErrorCode at its general
                    // default.
                    return mManifestFactory.loadManifestFromRemoteUrl(mURL);
                } catch (ManifestParsingException e) {
                    // Parse failures give MANIFEST_ERROR_CODE. Protocol, illegal state and illegal
                    // argument errors count as a malformed URL. Anything else keeps
                    // GENERAL_ERROR_CODE, such as the KatamaException thrown for a missing
                    // manifest.
                    mErrorCode = ManifestFactory.MANIFEST_ERROR_CODE;
                } catch (ClientProtocolException e) {
                    mErrorCode = ManifestFactory.MALFORMED_URL_ERROR_CODE;
                } catch (IllegalStateException e) {
                    mErrorCode = ManifestFactory.MALFORMED_URL_ERROR_CODE;
                } catch (IllegalArgumentException e) {
                    mErrorCode = ManifestFactory.MALFORMED_URL_ERROR_CODE;
                } catch (Exception e) {
                    // other failures keep the general error code
                }
                manifest = null;
            }
        }
        return manifest;
    }

    @Override
    protected void onPostExecute(AppManifest result)
    {
        // A non-null result implies a non-null callback, since the null-callback branch always
        // returns null.
        if (result != null) {
            mCallback.onManifestLoadingSuccessed(result);

        } else {
            if (mCallback != null) {
                mCallback.onManifestLoadingFailed(mErrorCode, mURL);
            }
        }
    }
}
