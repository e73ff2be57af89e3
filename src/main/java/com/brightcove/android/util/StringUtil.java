/*
 * Treats null and "" as empty; " " is not empty.
 */
package com.brightcove.android.util;

public class StringUtil {

    public static boolean isEmptyString(String pString) {
        return pString == null || pString.length() == 0;
    }
}
