/*
 * Reads the phone's charge state and level from the sticky battery-changed broadcast, which the
 * private helper fetches afresh on every call for both public methods.
 */
package com.tortaza.sdk.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtil {

    /**
     * Determine if the phones battery is currently charging.
     */
    public static boolean isBatteryCharging(Context context) {
        int status = getBatteryIntent(context).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a plugged-in phone that has topped up still
        // reports true.
        return (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
    }

    /** Get battery current battery percentage. */
    public static float getBatteryPercentage(Context context) {

        int level = getBatteryIntent(context).getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = getBatteryIntent(context).getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level over scale gives the fraction, e.g. level 45 on scale 50 yields 90.0.
        return (float) level / (float) scale * 100.0f;
    }

    private static Intent getBatteryIntent(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        return context.registerReceiver(null, ifilter);
    }
}
