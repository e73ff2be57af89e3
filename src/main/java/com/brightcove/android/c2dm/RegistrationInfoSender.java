package com.brightcove.android.c2dm;

import android.location.Location;

/**
 * Sends the device's push registration to a server.
 */
public interface RegistrationInfoSender {

    /**
     * @param pLocation the device's last location, or null
     */
    public void sendingInfoToServer(String pRegistrationId, Location pLocation);
}
