/*
 * Builds form parameters from the registration id and, only when a location is given, its latitude
 * and longitude, then posts them to the "pushServerUrl" setting. The static post is shared with
 * SampleServerRegistrationInfoSender. It logs the HTTP status, and when the request fails it logs
 * the exception instead of throwing, so callers learn nothing of the outcome.
 */
package com.brightcove.android.c2dm;

import android.location.Location;

import com.brightcove.android.AppConfig;
import com.brightcove.android.util.HttpUtil;
import com.brightcove.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the registration id, with the latitude and longitude when a location is given, to the
 * push server ("pushServerUrl").
 */
public class RegistrationInfoSenderImpl implements RegistrationInfoSender {

    private static final Logger sLogger = new Logger("C2DM");

    private final AppConfig     mAppConfig;

    public RegistrationInfoSenderImpl(AppConfig pAppConfig) {
        mAppConfig = pAppConfig;
    }

    @Override
    public void sendingInfoToServer(String pRegistrationId, Location pLocation) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("registrationId", pRegistrationId));
        if (pLocation != null) {
            // String.valueOf of a double gives decimal text such as 52.52 or -13.405.
            params.add(new BasicNameValuePair("latitude", String.valueOf(pLocation.getLatitude())));
            params.add(new BasicNameValuePair("longitude", String.valueOf(pLocation.getLongitude())));
        }
        post(mAppConfig.getStringProperty("pushServerUrl"), params);
    }

    static void post(String pUrl, List<NameValuePair> pParams) {
        HttpUtil httpUtil = new HttpUtil();
        try {
            sLogger.i("Registration sent to %s: HTTP %s", pUrl,
                      httpUtil.getHttpStatusCode(httpUtil.makePostRequest(pUrl, pParams)));
        } catch (Exception e) {
            sLogger.e("Registration not sent to %s: %s", pUrl, e);
        }
    }
}
