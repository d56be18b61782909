/*
 * Works out whether the device's natural orientation is landscape from the current rotation and
 * configuration, and derives a 0 or 90 degree orientation value from it. A null activity, window
 * manager, display or configuration counts as not landscape.
 */
package com.tortaza.sdk.internal.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class SensorUtil {


    public static boolean isNaturalOrientationLandscape(Activity activity) {
        boolean isNaturalOrientationLandscape = false;
        if (null != activity) {
            WindowManager windowManager = activity.getWindowManager();
            if (null != windowManager) {
                Display display = windowManager.getDefaultDisplay();
                if (null != display) {
                    Configuration configuration = activity.getResources().getConfiguration();
                    if (null != configuration) {
                        int rotation = display.getRotation();
                        // A device whose natural orientation is landscape reports landscape at rotation 0/180
                        boolean isSwappedDimensions = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
                        // Likewise, portrait at rotation 90 or 270 means the dimensions are
                        // swapped relative to a landscape natural orientation.
                        isSwappedDimensions = isSwappedDimensions || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
                        isNaturalOrientationLandscape = isSwappedDimensions;
                    }
                }
            }
        }
        return isNaturalOrientationLandscape;
    }

    public static int getFragmentOrientation(Activity activity) {
        // This default survives only when activity is null or the orientation is neither portrait
        // nor landscape.
        int orientation = isNaturalOrientationLandscape(activity) ? 0 : 90;
        if (null != activity) {
            Configuration configuration = activity.getResources().getConfiguration();
            // Gives 90 when the current orientation differs from the natural one and 0 when they
            // match, e.g. a device whose natural orientation is landscape, held in portrait, gives
            // 90.
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (isNaturalOrientationLandscape(activity)) orientation = 90;
                else orientation = 0;
            } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (isNaturalOrientationLandscape(activity)) orientation = 0;
                else orientation = 90;
            }
        }
        return orientation;
    }
}
