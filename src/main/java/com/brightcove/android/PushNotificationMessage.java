/*
 * Parses a push payload at construction; a missing "id" or "alert" throws JSONException, so a
 * message that is built always has both.
 */
package com.brightcove.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message's payload: {"id": string, "alert": string}.
 */
public class PushNotificationMessage {

    private final String mId;
    private final String mAlert;

    public PushNotificationMessage(String pPayload) throws JSONException {
        JSONObject json = new JSONObject(pPayload);
        mId = json.getString("id");
        mAlert = json.getString("alert");
    }

    public String getId() {
        return mId;
    }

    public String getAlert() {
        return mAlert;
    }
}
