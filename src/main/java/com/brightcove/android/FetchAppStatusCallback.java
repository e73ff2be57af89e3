package com.brightcove.android;

public interface FetchAppStatusCallback {

    /**
     * @param pResponse the app's status, or null when it is not known
     */
    public void onAppStatus(FetchAppStatusResponse pResponse);
}
