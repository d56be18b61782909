package com.tortaza.sdk.camera;

import android.graphics.Rect;

/**
 * Holder of the camera types the library shares with its clients. Never instantiated.
 */
public final class TortazaCamera {

    /**
     * The library's preferred preview size, also used for the encoder and the native session.
     */
    public static final Size SIZE_HD = new Size(1280, 720);

    /**
     * Preview sizes the library supports, smallest first. When SIZE_HD is not available the
     * controller takes the last one the camera lists, so the largest wins.
     */
    public static Size[] supportedSizes = new Size[] {
            new Size(320, 240),
            new Size(640, 480),
            SIZE_HD
    };

    private TortazaCamera() {
    }

    public enum PREVIEW_VIEW {
        SURFACE_VIEW,
        TEXTURE_VIEW
    }

    public static class Size {

        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Size)) {
                return false;
            }
            Size s = (Size) o;
            return width == s.width && height == s.height;
        }

        @Override
        public int hashCode() {
            return width * 32713 + height;
        }
    }

    public static class Parameters {

        public String flashMode;
        public String focusMode;
        public Size pictureSize;
        public Size previewSize;
        public int[] fpsRange;
    }

    public interface PictureCallback {

        void onShutter();

        void onPictureTaken(byte[] data);
    }

    /**
     * The Rect is the tapped area in preview view pixels.
     */
    public interface AutoFocusCallback {

        void onAutoFocusStarted(Rect tapArea);

        void onAutoFocus(Rect tapArea, boolean success);
    }

    public interface AutoFocusMoveCallback {

        void onAutoFocusMoving(boolean start);
    }

    public interface OnZoomChangeListener {

        void onZoomChange(int zoomValue);
    }
}
