/*
 * Holds a manifest's name, description and version and its views in the order addView was called,
 * each a title, a uri and an icon. The index-based getters read that list. View and icon uris are
 * resolved against the manifest's own url each time they are read, so relative paths in the
 * manifest come back absolute. The JSON text and the native navigation flag are plain holders set
 * after construction, and the flag starts true.
 */
package com.brightcove.android;

import com.brightcove.android.util.StringUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The app manifest: its name, description and version, and the views it names, in order.
 */
public class AppManifest {

    private final String     mUrl;
    private final String     mName;
    private final String     mDescription;
    private final String     mVersion;
    /**
     * Indexes passed to the getters are positions in this list; an index outside it throws
     * IndexOutOfBoundsException.
     */
    private final List<View> mViews                  = new ArrayList<View>();
    private String           mJsonString;
    private boolean          mNativeNavigationEnabled = true;

    public AppManifest(String pUrl, String pName, String pDescription, String pVersion) {
        mUrl = pUrl;
        mName = pName;
        mDescription = pDescription;
        mVersion = pVersion;
    }

    public void addView(View pView) {
        mViews.add(pView);
    }

    public int getNumberOfViews() {
        return mViews.size();
    }

    public String getViewTitle(int pIndex) {
        return mViews.get(pIndex).mTitle;
    }

    /**
     * @return the view's uri, resolved against the manifest's url
     */
    public String getViewUri(int pIndex) {
        return resolve(mViews.get(pIndex).mUri);
    }

    /**
     * @return the view's icon uri, resolved against the manifest's url; an empty icon stays empty
     */
    public String getViewIconUri(int pIndex) {
        return resolve(mViews.get(pIndex).mIcon);
    }

    public String getName() {
        return mName;
    }

    public String getJsonString() {
        return mJsonString;
    }

    public void setJsonString(String pJsonString) {
        mJsonString = pJsonString;
    }

    public boolean isNativeNavigationEnabled() {
        return mNativeNavigationEnabled;
    }

    public void setNativeNavigationEnabled(boolean pEnabled) {
        mNativeNavigationEnabled = pEnabled;
    }

    private String resolve(String pUri) {
        if (StringUtil.isEmptyString(pUri) || mUrl == null) {
            return pUri;
        }
        try {
            String resolved = URI.create(mUrl).resolve(pUri.trim()).toString();
            // java.net.URI drops the empty authority of file:///
            if (resolved.startsWith("file:/") && !resolved.startsWith("file:///")) {
                resolved = "file:///" + resolved.substring("file:/".length());
            }
            return resolved;
        } catch (IllegalArgumentException e) {
            return pUri;
        }
    }

    /**
     * One manifest entry; AppManifest reads its fields directly and resolves uri and icon on
     * access.
     */
    public static class View {

        final String mTitle;
        final String mUri;
        final String mIcon;

        public View(String pTitle, String pUri, String pIcon) {
            mTitle = pTitle;
            mUri = pUri;
            mIcon = pIcon;
        }
    }
}
