package com.tortaza.sdk.internal.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * Reads the system display metrics, so no Context is needed.
 */
public class DisplayUtil {

    /**
     * @return the screen diagonal in pixels.
     */
    public static float getScreenDiagonalLength() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (float) Math.hypot(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return the distance in pixels between pointers 0 and 1. The event must hold two pointers.
     */
    public static float getFingerSpacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
