/*
 * Locks small-screen devices to portrait for a given activity.
 */
package com.brightcove.android.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class Util {

    /**
     * Keeps phones (screens smaller than large) in portrait; tablets may rotate.
     */
    public void requestPortraitModeForPhone(Activity pActivity) {
        // Masking keeps only the size bits of screenLayout; small, normal and undefined sizes all
        // compare below large and get portrait, while large and xlarge keep their setting.
        int size = pActivity.getResources().getConfiguration().screenLayout
                   & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
