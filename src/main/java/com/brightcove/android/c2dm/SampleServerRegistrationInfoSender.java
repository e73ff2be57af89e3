/*
 * Posts only the registration id, under the name "regId", to the "sampleServerUrl" setting through
 * the shared post, and ignores the location. The config is fetched from Depends on each call.
 */
package com.brightcove.android.c2dm;

import android.location.Location;

import com.brightcove.android.AppConfig;
import com.brightcove.android.dependency.Depends;

import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the registration id to the sample push server ("sampleServerUrl"); it takes no location.
 */
public class SampleServerRegistrationInfoSender implements RegistrationInfoSender {

    @Override
    public void sendingInfoToServer(String pRegistrationId, Location pLocation) {
        RegistrationInfoSenderImpl.post(Depends.getInstance(AppConfig.class).getStringProperty("sampleServerUrl"),
                Collections.<NameValuePair>singletonList(new BasicNameValuePair("regId", pRegistrationId)));
    }
}
