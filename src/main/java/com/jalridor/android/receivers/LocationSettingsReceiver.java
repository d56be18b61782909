package com.jalridor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jalridor.android.TortazaApp;
import com.jalridor.android.utils.LocationUtil;

/**
 * Reports location turning off only if it is still off 2 seconds later. Location turning on is
 * reported at once.
 */
public class LocationSettingsReceiver extends BroadcastReceiver {

    private final long LOCATION_OFF_REPORT_DELAY = 2000;
    private Handler mHandler = new Handler();
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for delayedLocationOffRunnable, which reads it after onReceive has returned.
        mContext = context;
        if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction())
                || "android.location.MODE_CHANGED".equals(intent.getAction())) {

            boolean isEnabled = LocationUtil.isLocationEnabled(mContext);

            if(!isEnabled) {
                // Each "off" broadcast posts another check. Every check that runs while location
                // is still off notifies the listener again.
                mHandler.postDelayed(delayedLocationOffRunnable, LOCATION_OFF_REPORT_DELAY);
            } else {
                // Cancels all pending "off" checks, so a brief off-then-on flicker is never
                // reported as off.
                mHandler.removeCallbacks(delayedLocationOffRunnable);
                LocationSettingChangeListener listener = getListener(mContext);
                if(listener != null) {
                    listener.onLocationSettingChanged(isEnabled);
                }
            }
        }
    }

    Runnable delayedLocationOffRunnable = new Runnable() {
        @Override
        public void run() {
            boolean newLocationStatus = LocationUtil.isLocationEnabled(mContext);
            if (!newLocationStatus && getListener(mContext) != null) {
                getListener(mContext).onLocationSettingChanged(newLocationStatus);
            }
        }
    };

    /**
     * Gets the object reference of {@link LocationSettingChangeListener}
     * @param context Context
     * @return Reference of {@link LocationSettingChangeListener}
     */
    private LocationSettingChangeListener getListener(Context context) {
        // The application class must be TortazaApp. The listener may be null, and then nobody is
        // notified.
        return ((TortazaApp)context.getApplicationContext()).getLocationSettingListener();
    }

    /**
     * An interface which has to be implemented by any class, that wants to get notified when location setting
     * changes. {@link LocationSettingChangeListener#onLocationSettingChanged(boolean)} will be called with newLocationStatus
     * with parameter which will be true if location is enabled, and vice-versa.
     */
    public interface LocationSettingChangeListener {
        void onLocationSettingChanged(boolean newLocationStatus);
    }
}
