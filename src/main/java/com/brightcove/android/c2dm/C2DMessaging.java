package com.brightcove.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brightcove.android.AppConfig;
import com.brightcove.android.dependency.Depends;

/**
 * Registration with the push service; the registration id, the time of its last change and the
 * retry backoff are kept in shared preferences.
 */
public class C2DMessaging {

    public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    public static final String GSF_PACKAGE                 = "com.google.android.gsf";
    static final String        PREFERENCES                 = "com.google.android.c2dm";
    static final String        REGISTRATION_ID             = "dm_registration";
    static final String        LAST_REGISTRATION_CHANGE    = "last_registration_change";
    static final String        BACKOFF                     = "backoff";
    static final long          DEFAULT_BACKOFF             = 30000;

    /**
     * Asks the push service for a registration id for the sender "c2dmEmail"; the answer comes
     * back as a REGISTRATION intent.
     */
    public void register(Context pContext) {
        Intent intent = new Intent(REQUEST_REGISTRATION_INTENT).setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(pContext, 0, new Intent(), 0));
        intent.putExtra("sender", Depends.getInstance(AppConfig.class).getStringProperty("c2dmEmail"));
        pContext.startService(intent);
    }

    /**
     * @return the registration id, or "" when there is none
     */
    public String getRegistrationId(Context pContext) {
        return getPreferences(pContext).getString(REGISTRATION_ID, "");
    }

    public void setRegistrationId(Context pContext, String pRegistrationId) {
        getPreferences(pContext).edit().putString(REGISTRATION_ID, pRegistrationId)
                .putLong(LAST_REGISTRATION_CHANGE, System.currentTimeMillis()).commit();
    }

    public void clearRegistrationId(Context pContext) {
        setRegistrationId(pContext, "");
    }

    public long getLastRegistrationChange(Context pContext) {
        return getPreferences(pContext).getLong(LAST_REGISTRATION_CHANGE, 0);
    }

    public long getBackoff(Context pContext) {
        return getPreferences(pContext).getLong(BACKOFF, DEFAULT_BACKOFF);
    }

    public void setBackoff(Context pContext, long pBackoff) {
        getPreferences(pContext).edit().putLong(BACKOFF, pBackoff).commit();
    }

    private SharedPreferences getPreferences(Context pContext) {
        return pContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
