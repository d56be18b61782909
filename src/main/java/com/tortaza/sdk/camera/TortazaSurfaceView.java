/*
 * Resizes the surface's layout params so the camera preview keeps its aspect ratio.
 * setPreviewSize(size) and setPreviewMode() store values and request a layout; onLayout() then
 * calls the private setPreviewSize(), which computes the new width and height from the view's
 * current size and writes them into MarginLayoutParams.
 */
package com.tortaza.sdk.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

class TortazaSurfaceView extends SurfaceView {

    /**
     * 1 fits the whole preview inside the view, 0 fills the view and overflows on one axis, and
     * any other value keeps the view's own size.
     */
    private int previewMode = 1;
    private TortazaCamera.Size previewSize;

    public TortazaSurfaceView(Context context) {
        super(context);
    }

    public TortazaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setPreviewMode(int previewMode) {

        this.previewMode = previewMode;
        requestLayout();
    }

    void setPreviewSize(TortazaCamera.Size previewSize) {

        this.previewSize = previewSize;
        requestLayout();

    }

    /**
     * Bases the result on the view's own current width and height, not on the parent's.
     */
    private void setPreviewSize() {

        if (this.previewSize != null) {

            int surfaceHeight = getHeight();
            int surfaceWidth = getWidth();

            // Skips views not yet measured, which also avoids dividing by a zero height.
            if (surfaceHeight != 0 && surfaceWidth != 0) {

                float surface_aspect_ratio = (float)surfaceWidth/(float)surfaceHeight;
                float cam_preview_aspect_ratio = (float)previewSize.width/
                        (float)previewSize.height;
                int width_after_scale = surfaceWidth;
                int height_after_scale = surfaceHeight;

                if (previewMode == 0
                        || previewMode == 1) {

                    boolean keepHeight = surface_aspect_ratio > cam_preview_aspect_ratio;
                    // Mode 0 scales along the other axis.
                    keepHeight = previewMode == 1
                            ? keepHeight
                            : !keepHeight;

                    // Example: a 1080x1920 view (ratio 0.5625) and a 1280x720 preview (1.778).
                    // Mode 1 keeps the width and sets height to 720*1080/1280 = 607; mode 0 keeps
                    // the height and sets width to 1280*1920/720 = 3413.
                    if (keepHeight) {
                        // set width_after_scale
                        width_after_scale = (int)((float)previewSize.width * height_after_scale
                                /previewSize.height);
                    } else {
                        // set height after scale
                        height_after_scale = (int)((float)previewSize.height * width_after_scale
                                /previewSize.width);
                    }
                }

                // Only MarginLayoutParams are changed; with other params the view keeps its size.
                if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams)getLayoutParams();
                    layoutParams.width  = width_after_scale;
                    layoutParams.height = height_after_scale;
                    setLayoutParams(layoutParams);
                    requestLayout();
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        // Resizes only when the bounds changed and not inside the layout editor.
        if (!isInEditMode() && changed) {

            setPreviewSize();

        }
    }

}
