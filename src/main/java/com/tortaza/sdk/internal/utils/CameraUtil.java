/*
 * Converts screen taps into focus rectangles and measures preview frame rate. calculateFocusArea
 * maps a tap into the camera's -1000..1000 space, while getTapRect stays in view pixels, and both
 * rely on the clamp helpers. FpsUtil keeps its state in static fields: frameTick counts frames and
 * starts a once-a-second task on a background handler thread that turns the count into a rate, and
 * release stops it.
 */
package com.tortaza.sdk.internal.utils;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicInteger;

public class CameraUtil {
    // The size of the square area that is used when the user taps anywhere
    // on the camera preview, telling the auto focus what to focus on.
    public static final int FOCUS_AREA_SIZE = 100;

    public static Rect calculateFocusArea(float x, float y, float factor, int width, int height) {
        // The factor scales the square, e.g. a factor of 1.5 gives 150.
        int areaSize = Float.valueOf(FOCUS_AREA_SIZE * factor).intValue();
        // Maps the pixel position linearly onto -1000..1000, e.g. x 540 of width 1080 gives 0,
        // which clamp then shifts by half the area to -50, so the square spans -50..50.
        int left = clamp(Float.valueOf((x / width) * 2000 - 1000).intValue(), areaSize);
        int top = clamp(Float.valueOf((y / height) * 2000 - 1000).intValue(), areaSize);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize );
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    public static Rect getTapRect(MotionEvent event, int width, int height) {
        // Left and top are pinned inside the view, while right and bottom extend by
        // FOCUS_AREA_SIZE but stop at the view edge, so a tap near the right or bottom edge yields
        // a narrower rectangle.
        int left = clamp((int) event.getX(), 0, width);
        int top = clamp((int) event.getY(), 0, height);
        int right = clamp(left + FOCUS_AREA_SIZE, left, width);
        int bottom = clamp(top + FOCUS_AREA_SIZE, top, height);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Shifts the mapped point by half the area so the square centres on the touch, pinned inside
     * the -1000..1000 range. The final cap of 1000 minus the area size keeps the far edge within
     * 1000, e.g. with a size of 100, 980 becomes 950, then 900.
     */
    private static int clamp(int touchCoordinateInCameraPreview, int focusAreaSize) {
        int result;
        if (Math.abs(touchCoordinateInCameraPreview) + focusAreaSize/2 > 1000){
            if (touchCoordinateInCameraPreview > 0){
                result = 1000 - focusAreaSize/2;
            } else {
                result = -1000 + focusAreaSize/2;
            }
        } else{
            result = touchCoordinateInCameraPreview - focusAreaSize/2;
        }
        return clamp(result, -1000, 1000 - focusAreaSize);
    }

    public static int clamp(int x, int min, int max) {
        if(x > max) return max;
        if(x < min) return min;
        return x;
    }

    public static boolean isFocusOnTouchSupported(String mode) {
        // Only these four focus modes report true; a null mode throws because equals is called on
        // it.
        return mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)
                || mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                || mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
        ;

    }

    public static class FpsUtil {
        static Handler fpsHandler;
        static HandlerThread handlerThread;
        private static boolean started = false;
        static final AtomicInteger frameCount = new AtomicInteger();
        private static long previousTime;
        static float frameRate=0F;

        /**
         * The rate is in frames per millisecond, not per second, e.g. 0.03 means 30 frames a
         * second.
         */
        public static float getFrameRatePms(){
            return frameRate;
        }

        static Runnable fpsRunnable = new Runnable() {
            @Override public void run() {
                // Reposts itself first so the one-second cycle keeps running until release removes
                // it.
                fpsHandler.postDelayed(fpsRunnable, 1000);
                long currentTime = System.nanoTime() / 1000000;
                long deltaTime = currentTime - previousTime;
                previousTime = currentTime;
                // getAndSet(0) reads and resets the count in one atomic step, so ticks arriving
                // between the two are not lost; e.g. 30 frames over 1000 ms gives 0.03.
                frameRate = (float) frameCount.getAndSet(0) / deltaTime;
            }
        };

        public FpsUtil() {
            // Because every field is static, a new instance first stops any earlier instance's
            // task and thread.
            release();
            handlerThread = new HandlerThread("FpsHandler");
            handlerThread.start();
            fpsHandler = new Handler(handlerThread.getLooper());
        }

        public void frameTick() {
            if (!started) {
                started = true;
                previousTime = System.nanoTime() / 1000000;
                fpsHandler.postDelayed(fpsRunnable, 1000);
            }
            frameCount.incrementAndGet();
        }

        public void release() {
            started = false;
            if(null != fpsHandler) {
                fpsHandler.removeCallbacks(fpsRunnable);
            }
            if(null != handlerThread) handlerThread.quitSafely();
            frameCount.set(0);

        }

    }
}
