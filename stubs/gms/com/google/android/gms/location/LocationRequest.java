// Stand-in for the Play services client (the device's Play services runtime does not exist under the host).
package com.google.android.gms.location;

/**
 * Only the interval is handed on to the platform; the priority is accepted and not used.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority = PRIORITY_HIGH_ACCURACY;
    private long mInterval = 3600000;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
