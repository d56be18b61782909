/*
 * Holds one snapshot of phone status (battery, plug state, clip space, signal, SNR, Wi-Fi SSID,
 * location, speed, bearing, timestamp), filled through setters. getBytes packs it into a fixed
 * 108-byte little-endian record. Integer status fields start at -1 and location and motion fields
 * start at 0, so anything never set is sent with that default.
 */
package com.tortaza.sdk.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceStatus {

    private final int SSID_LENGTH = 64;
    /**
     * 108 = five ints (20) + SSID slot (64) + three ints (12) + two floats (8) + one int timestamp
     * (4).
     */
    private final int TOTAL_BYTES = 108;

    private int mBattery = -1;
    private int mPluggedIn = -1;
    private int mClipSpace = -1;
    private int mSignalStrength = -1;
    private int mSnr = -1;
    private String mWifiSsid = "";

    private int mLatitude = 0;
    private int mLongitude = 0;
    private int mLocationAccuracy = 0;
    private float mSpeed = 0.0f;
    private float mBearing = 0.0f;
    private long mTimeStampSec = 0;

    public DeviceStatus() {
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public void setBearing(float bearing) {
        mBearing = bearing;
    }

    public void setTimeSec(long time) {
        mTimeStampSec = time;
    }

    public void setBattery(int battery) {
        mBattery = battery;
    }

    public void setPluggedIn(int plugged_in) {
        mPluggedIn = plugged_in;
    }

    public void setClipSpace(int clip_space) {
        mClipSpace = clip_space;
    }

    public void setSignalStrength(int signal_strength) {
        mSignalStrength = signal_strength;
    }

    public void setSnr(int snr) {
        this.mSnr = snr;
    }

    public void setWifiSsid(String wifi_ssid) {
        // Keeps at most 64 characters, so a 70-character name loses its last 6. A null argument
        // throws NullPointerException because length() is called on it.
        mWifiSsid = wifi_ssid.length() > SSID_LENGTH ? wifi_ssid.substring(0, SSID_LENGTH) : wifi_ssid;
    }

    public void setLatitude(int lat) {
        mLatitude = lat;
    }

    public void setLongitude(int lon) {
        mLongitude = lon;
    }

    public void setLocationAccuracy(int locationAccuracy) {
        this.mLocationAccuracy = locationAccuracy;
    }

    public byte[] getBytes() {
        ByteBuffer buff = ByteBuffer.allocate(TOTAL_BYTES);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(mBattery);
        buff.putInt(mPluggedIn);
        buff.putInt(mClipSpace);
        buff.putInt(mSignalStrength);
        buff.putInt(mSnr);

        // Double quotes are removed before encoding, and the stripped value is stored back into
        // the field.
        mWifiSsid = mWifiSsid.replace("\"", "");
        buff.put(mWifiSsid.getBytes());
        // Zero padding fills the SSID slot so latitude always starts at offset 84. For example, a
        // 10-byte SSID is followed by 54 zero bytes.
        if (mWifiSsid.getBytes().length < SSID_LENGTH) {
            byte[] padding = new byte[SSID_LENGTH - mWifiSsid.getBytes().length];
            buff.put(padding);
        }
        buff.putInt(mLatitude);
        buff.putInt(mLongitude);
        buff.putInt(mLocationAccuracy);
        buff.putFloat(mSpeed);
        buff.putFloat(mBearing);
        // The long timestamp is narrowed to 32 bits, so seconds above Integer.MAX_VALUE wrap
        // around.
        buff.putInt((int) mTimeStampSec);
        return buff.array();
    }
}
