/*
 * Maps hardware focus, camera and zoom key events onto a camera fragment and keeps an optional
 * zoom indicator in step with it. A caller passes each window key event in and uses the returned
 * flag to decide whether dispatch should stop. A first key-down handles all four keys, a repeated
 * key-down keeps stepping the zoom, and a key-up on either zoom key cancels the zoom in progress.
 */
package com.jalridor.android.utils;

import android.view.KeyEvent;

import com.tortaza.sdk.camera.TortazaCameraFragment;
import com.jalridor.android.CameraActivity;
import com.jalridor.android.views.ZoomIndicator;

public class CameraInteractionUtil {

    public static final boolean HW_CONTROLS_ENABLED = true;

    /**
     * With a null fragment nothing is done and false is returned.
     */
    public static boolean dispatchKeyEvent(KeyEvent event, TortazaCameraFragment cameraFragment, ZoomIndicator zoomIndicator) {
        boolean windowEventConsumed = false;

        if (cameraFragment != null) {
            int keyCode = event.getKeyCode();
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    switch (keyCode) {
                        // Focus is passed on but not reported consumed, so the key still reaches
                        // other handlers.
                        case KeyEvent.KEYCODE_FOCUS:
                            cameraFragment.onFocusButtonPressed();
                            break;
                        case KeyEvent.KEYCODE_CAMERA:
                            // The cast assumes the fragment is hosted by CameraActivity; a
                            // fragment with no activity skips the click, but the key is still
                            // consumed.
                            if (cameraFragment.getActivity() != null) {
                                ((CameraActivity) cameraFragment.getActivity()).onHardwareCameraClick();
                            }
                            windowEventConsumed = true;
                            break;
                        case KeyEvent.KEYCODE_ZOOM_OUT:
                            cameraFragment.stepZoom(1, 1);
                            if (zoomIndicator != null) {
                                // The indicator is refreshed from the fragment after the step, so
                                // it shows the zoom the fragment reports rather than a value
                                // counted here.
                                zoomIndicator.setZoom(cameraFragment.getZoom(), cameraFragment.getMaximumZoom());
                            }
                            windowEventConsumed = true;
                            break;
                        case KeyEvent.KEYCODE_ZOOM_IN:
                            cameraFragment.stepZoom(-1, 1);
                            if (zoomIndicator != null) {
                                zoomIndicator.setZoom(cameraFragment.getZoom(), cameraFragment.getMaximumZoom());
                            }
                            windowEventConsumed = true;
                            break;
                    }
                } else {
                    if ((keyCode == KeyEvent.KEYCODE_ZOOM_OUT) || (keyCode == KeyEvent.KEYCODE_ZOOM_IN)) {
                        if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
                            cameraFragment.stepZoom(1, 1);
                        }
                        if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
                            cameraFragment.stepZoom(-1, 1);
                        }
                        if (zoomIndicator != null) {
                            zoomIndicator.setZoom(cameraFragment.getZoom(), cameraFragment.getMaximumZoom());
                        }
                    }
                    // Any repeated key-down is reported consumed, not only the two zoom keys that
                    // step the zoom here.
                    windowEventConsumed = true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ZOOM_OUT:
                        cameraFragment.cancelZoom();
                        windowEventConsumed = true;
                        break;
                    case KeyEvent.KEYCODE_ZOOM_IN:
                        cameraFragment.cancelZoom();
                        windowEventConsumed = true;
                        break;
                }
            }
        }

        return windowEventConsumed;
    }
}
