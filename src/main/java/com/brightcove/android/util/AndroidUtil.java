/*
 * Tells whether the device runs API level 14 or higher.
 */
package com.brightcove.android.util;

import android.os.Build;

public class AndroidUtil {

    public static boolean isIceCreamSandwichOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
