/*
 * Static helpers read and write three SDK values in one private SharedPreferences file: a device
 * MAC id, the last camera facing, and a video write size. Each getter falls back to a default
 * (null, 0 or AVG_VIDEO_SIZE_PER_SEC) when the key is absent. The MAC and camera setters write
 * with apply(), which is asynchronous. setVideoWriteSize uses a synchronous commit() and writes
 * only when the value changes.
 */
package com.tortaza.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class to store private preferences in SDK
 *  methods to read and store in SharedPreferences
 */
public class InternalPreferences {

    // SDK internal preferences
    private static final String PREF_FILE = "tortaza.internal";
    /**
     * Fallback returned by getVideoWriteSize when no size has been stored.
     */
    public static final int AVG_VIDEO_SIZE_PER_SEC = 1400832;
    /**
     * Device mac address (unique) key to store and access preferences
     */
    private static final String PREF_DEVICE_MAC_ID = "pref_device_mac_id";

    private static final String PREF_CAMERA_FACE = "pref_cam_face";
    /**
     * video data rate saved key in preferences
     */
    private static final String PREF_VIDEO_RATE = "pref_video_rate";

    public static String getDeviceMacAddress(Context context) {
        String macId = null;
        // Returns null until setDeviceMacAddress has been called.
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null)
            macId = prefs.getString(PREF_DEVICE_MAC_ID, null);
        return macId;
    }

    public static void setDeviceMacAddress(String macId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_DEVICE_MAC_ID, macId);
        editor.apply();
    }

    public static void setLastCamFace(int camface, Context context) {
        // A null context makes this a no-op, and getLastCamFace likewise returns 0 for a null
        // context.
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_CAMERA_FACE, camface);
            editor.apply();
        }
    }

    public static int getLastCamFace(Context context) {
        int camface = 0;
        if(context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (prefs != null)
                camface = prefs.getInt(PREF_CAMERA_FACE, 0);
        }
        return camface;
    }

    /**
     * Unlike the camera-face helpers, this dereferences context directly, so it must not be null.
     */
    public static long getVideoWriteSize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null)
            return prefs.getLong(PREF_VIDEO_RATE, AVG_VIDEO_SIZE_PER_SEC);
        else
            return AVG_VIDEO_SIZE_PER_SEC;
    }

    public static void setVideoWriteSize(Context context, long size) {
        // The new size is compared against the stored value, or the default when none is stored.
        // Passing AVG_VIDEO_SIZE_PER_SEC before anything is saved therefore writes nothing.
        if(size != getVideoWriteSize(context))
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PREF_VIDEO_RATE, size);
            // commit() blocks until written and returns a success flag, which is ignored here.
            editor.commit();
        }
    }

}
