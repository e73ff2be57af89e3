/*
 * Asks for a push registration on create when the app config names a c2dmEmail sender and the
 * device holds no registration id yet, then reads the intent the activity was started with. Later
 * intents arrive through onNewIntent and take the same readPayload path, so a message opened while
 * the app runs also updates launchingNotificationId.
 */
package com.brightcove.android.plugins;

import android.content.Intent;

import com.brightcove.android.AppConfig;
import com.brightcove.android.Plugin;
import com.brightcove.android.PushNotificationMessage;
import com.brightcove.android.c2dm.C2DMessaging;
import com.brightcove.android.dependency.Depends;
import com.brightcove.android.util.Logger;
import com.brightcove.android.util.StringUtil;

import org.json.JSONException;

/**
 * Registers for push messages when the app has a sender and no registration yet, and hands the
 * id of the message the app was opened with to the pages ("launchingNotificationId").
 */
public class PushNotificationPlugin extends Plugin {

    private static final Logger sLogger = new Logger(PushNotificationPlugin.class);

    @Override
    public void onCreate() {
        AppConfig appConfig = mKatamaDroid.getAppConfig();
        C2DMessaging c2dMessaging = Depends.getInstance(C2DMessaging.class);
        // Both checks must hold: without a sender there is nothing to register with, and an
        // existing id means registration is done, so restarts don't register again.
        if (!StringUtil.isEmptyString(appConfig.getStringProperty("c2dmEmail"))
            && StringUtil.isEmptyString(c2dMessaging.getRegistrationId(mKatamaDroid))) {
            c2dMessaging.register(mKatamaDroid);
        }
        readPayload(mKatamaDroid.getIntent());
    }

    @Override
    public void onNewIntent(Intent pIntent) {
        readPayload(pIntent);
    }

    private void readPayload(Intent pIntent) {
        // A null intent or one without the extra leaves the property as it was; a payload that
        // does not parse is only logged.
        String payload = pIntent == null ? null : pIntent.getStringExtra("payload");
        if (payload != null) {
            try {
                mKatamaDroid.getAppConfig().setProperty("launchingNotificationId",
                                                        new PushNotificationMessage(payload).getId());
            } catch (JSONException e) {
                sLogger.e("Payload message is not in right format: %s", e);
            }
        }
    }
}
