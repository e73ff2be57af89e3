/*
 * Remembers across launches whether the app has run before, using one key in a private preferences
 * file.
 */
package com.brightcove.android.plugins;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {

    static final String   PREFERENCES    = "app_preferences";
    static final String   APP_FIRST_RUN  = "appFirstRun";

    private final Context mContext;

    public SharedPreferenceHelper(Context pContext) {
        mContext = pContext;
    }

    /**
     * @return true the first time it is called for this install, false after that
     */
    public boolean checkAndCreateAppFirstRunFlag() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Only the presence of the key counts; the stored boolean is never read.
        if (preferences.contains(APP_FIRST_RUN)) {
            return false;
        }
        // commit writes synchronously, so a second call right after sees the key and returns
        // false.
        preferences.edit().putBoolean(APP_FIRST_RUN, false).commit();
        return true;
    }
}
