package com.brightcove.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text kept across restarts of the app, in its shared preferences. The context is used only when
 * a value is read or written, so an activity may make this before it is attached.
 */
public class CacheManager {

    static final String   PREFERENCES = "cache";

    private final Context mContext;

    public CacheManager(Context pContext) {
        mContext = pContext;
    }

    public void put(String pKey, String pValue) {
        getPreferences().edit().putString(pKey, pValue).commit();
    }

    /**
     * @return the kept value, or null when there is none
     */
    public String get(String pKey) {
        return getPreferences().getString(pKey, null);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
