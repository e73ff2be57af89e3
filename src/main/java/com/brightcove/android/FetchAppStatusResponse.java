/*
 * Parses the status JSON once, at construction: a missing or non-boolean "deactivated" throws
 * JSONException, while a missing "deactivationHTML" is allowed.
 */
package com.brightcove.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-status server's answer: {"deactivated": bool, "deactivationHTML": string}.
 */
public class FetchAppStatusResponse {

    private final boolean mAppDeactivated;
    private final String  mDeactivationHTML;

    public FetchAppStatusResponse(String pJson) throws JSONException {
        JSONObject json = new JSONObject(pJson);
        mAppDeactivated = json.getBoolean("deactivated");
        // optString gives "" when the key is absent, so the getter never returns null.
        mDeactivationHTML = json.optString("deactivationHTML");
    }

    public boolean isAppDeactivated() {
        return mAppDeactivated;
    }

    public String getDeactivationHTML() {
        return mDeactivationHTML;
    }
}
