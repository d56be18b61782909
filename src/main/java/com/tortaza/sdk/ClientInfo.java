package com.tortaza.sdk;

import android.location.Location;

/**
 * All fields start as null. An instance is passed to TortazaEngine.startConnection.
 */
public class ClientInfo {
    public String customerId = null;
    public String phoneNumber = null;
    public Location location = null;
}
