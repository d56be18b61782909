/*
 * Turns raw orientation-sensor angles into one of three rotation values, 90, 0 or 180, and reports
 * changes. An OrientationEventListener built in the constructor passes each known angle to
 * getOrientation, which corrects for devices whose natural orientation is landscape and maps angle
 * bands to a value. setCurrentOrientation stores the value in a static field and calls the
 * registered listener, only when it differs from the stored one. startSensorUpdates and
 * stopSensorUpdates switch the sensor listener on and off, and getExifOrientation converts degrees
 * to an EXIF orientation constant.
 */
package com.jalridor.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class SensorUtil {

    private Context mContext;

    private OrientationEventListener mOrientationEventListener;

    private OrientationChangeListener mOrientationChangeListener = null;

    public SensorUtil(Context context) {
        mContext = context;
        if (mContext != null) {
            // Each callback recomputes the band; only a change reaches setCurrentOrientation.
            mOrientationEventListener = new OrientationEventListener(mContext,
                    SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {
                    // ORIENTATION_UNKNOWN arrives when the device lies roughly flat; skipping it
                    // keeps the last value.
                    if (orientation != ORIENTATION_UNKNOWN) {
                        int currentOrientation = getOrientation(orientation);

                        // Compared with the shared static value, so a change already recorded by
                        // another instance is not reported again here.
                        if (mCurrentOrientation != currentOrientation) {
                            setCurrentOrientation(currentOrientation);
                        }
                    }
                }
            };
        }
    }

    public interface OrientationChangeListener {

        public void onOrientationChanged(int orientation);
    }

    public void setOrientationChangeListener(OrientationChangeListener orientationChangeListener) {
        mOrientationChangeListener = orientationChangeListener;
    }

    /**
     * Static, so all instances and the static getter share one value; it starts at 0, the
     * landscape value, before any reading.
     */
    private static int mCurrentOrientation = 0;

    public static int getCurrentOrientation() {
        return mCurrentOrientation;
    }

    /*
     * Check whether the device is landscape by default
     * Eg: Tables
     */
    private boolean isLandscapeDevice() {
        // Natural orientation is inferred by pairing display rotation with configuration: rotation
        // 0 or 180 with landscape, or 90 or 270 with portrait, means a landscape-natural device.
        // Any exception also counts as landscape.
        try {
            WindowManager windowManager = (WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE);
            int config = mContext.getResources().getConfiguration().orientation;
            int rotation = windowManager.getDefaultDisplay().getRotation();

            if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                    config == Configuration.ORIENTATION_LANDSCAPE) ||
                    ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                    config == Configuration.ORIENTATION_PORTRAIT)) {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * Returns false and leaves the sensor off when the device cannot report orientation.
     */
    public boolean startSensorUpdates() {
        boolean canDetectOrientation = false;
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
            canDetectOrientation = true;
        }
        return canDetectOrientation;
    }

    public void stopSensorUpdates() {
        // Uses the same test that startSensorUpdates used before enabling.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.disable();
        }
    }

    /**
     * Landscape-natural devices are shifted by -90 so both kinds use the same bands. The +360 %
     * 360 brings negatives back into 0–359. Example: 10 becomes -80, then 280, which is landscape
     * (0).
     */
    private int getOrientation(int orientation) {
        if (isLandscapeDevice()) {
            orientation = orientation - 90;
        }
        orientation = (orientation + 360) % 360;

        int currentOrientation = 0;
        // Bands are 50 degrees wide around 0, 270 and 90 with gaps between them; an angle in a
        // gap, such as 300, keeps the current value, so small wobbles near a border cause no
        // flapping.
        if (orientation > 335 || orientation < 25) {
            // Portrait
            currentOrientation = 90;
        } else if (orientation > 245 && orientation < 295) {
            // Landscape
            currentOrientation = 0;
        } else if (orientation > 65 && orientation < 115) {
            // Reverse landscape
            currentOrientation = 180;
        } else {
            currentOrientation = getCurrentOrientation();
        }
        return currentOrientation;
    }

    /**
     * The static field is written before notifying, so a listener calling getCurrentOrientation
     * sees the new value.
     */
    private void setCurrentOrientation(int orientation) {
        mCurrentOrientation = orientation;
        if (mOrientationChangeListener != null) {
            mOrientationChangeListener.onOrientationChanged(mCurrentOrientation);
        }
    }

    /**
     * Only 90, 180 and 270 map to a rotation; 0 and any other value, such as 45 or -90, give
     * ORIENTATION_NORMAL.
     */
    public static int getExifOrientation(int tortazaCamOrientation) {
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        switch (tortazaCamOrientation) {
            case 90:
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }

        return exifOrientation;
    }
}
