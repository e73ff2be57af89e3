/*
 * Loads a drawable from a bundled asset or from the network, returning null instead of throwing on
 * any failure.
 */
package com.brightcove.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brightcove.android.ManifestFactory;

import java.io.InputStream;
import java.net.URL;

public class AssetUtil {

    private static final Logger sLogger = new Logger(AssetUtil.class);

    /**
     * A drawable from a file:///android_asset/ or http(s) uri.
     *
     * @return the drawable, or null when the uri is empty or can not be read
     */
    public static Drawable getDrawable(Context pContext, String pUri, String pName) {
        if (StringUtil.isEmptyString(pUri)) {
            return null;
        }
        InputStream is = null;
        try {
            if (pUri.startsWith(ManifestFactory.DEFAULT_LOCAL_FILE_PATH)) {
                is = pContext.getAssets().open(pUri.substring(ManifestFactory.LOCAL_FILE_PATH_LEN));
            } else {
                is = new URL(pUri).openStream();
            }
            return Drawable.createFromStream(is, pName);
        } catch (Exception e) {
            sLogger.w("Can not read the drawable %s: %s", pUri, e);
            return null;
        } finally {
            // The stream is closed whatever happened; an error while closing is ignored because
            // the result is already decided.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
