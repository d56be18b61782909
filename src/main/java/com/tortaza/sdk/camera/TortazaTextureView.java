/*
 * Scales the texture view's layout params to the camera preview's aspect ratio, as
 * TortazaSurfaceView does, and adds left and top margins so the scaled view is centred on its old
 * area. Stored mode and size take effect through onLayout(), which calls the private
 * setPreviewSize().
 */
package com.tortaza.sdk.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;

/**
 * Same scaling as TortazaSurfaceView, but it also centres the result through margins.
 */
class TortazaTextureView extends TextureView {

    /**
     * 1 fits the preview inside the view, 0 fills the view and overflows, and any other value
     * keeps the view's size.
     */
    private int previewMode = 1;
    private TortazaCamera.Size previewSize;

    public TortazaTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TortazaTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TortazaTextureView(Context context) {
        super(context);
    }

    void setPreviewMode(int previewMode) {

        this.previewMode = previewMode;
        requestLayout();
    }

    /**
     * Sets width and height back to MATCH_PARENT, so the next layout sizes the view to its parent
     * instead of the size computed by setPreviewSize().
     */
    private void fillParentSize() {

        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams)getLayoutParams();
            layoutParams.width  = ViewGroup.MarginLayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.MarginLayoutParams.MATCH_PARENT;
            setLayoutParams(layoutParams);
            requestLayout();
        }
    }

    void setPreviewSize(TortazaCamera.Size previewSize) {

        this.previewSize = previewSize;
        requestLayout();

    }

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

                    // Example: a 1920x1080 view (1.778) and a 640x480 preview (1.333). Mode 1
                    // keeps the height and sets width to 640*1080/480 = 1440; mode 0 keeps the
                    // width and sets height to 480*1920/640 = 1440.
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

                // Half the difference on each axis. In the example above, mode 1 gives marginLeft
                // (1920-1440)/2 = 240 and marginTop 0; mode 0 gives marginTop (1080-1440)/2 =
                // -180, so the overflow is split evenly above and below.
                int marginTop = (surfaceHeight - height_after_scale)/2;
                int marginLeft = (surfaceWidth - width_after_scale)/2;

                if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams)getLayoutParams();
                    layoutParams.width  = width_after_scale;
                    layoutParams.height = height_after_scale;
                    layoutParams.leftMargin = marginLeft;
                    layoutParams.topMargin  = marginTop;
                    // setMargins() also sets the right and bottom margins to 0, replacing any
                    // earlier values.
                    layoutParams.setMargins(marginLeft, marginTop, 0, 0);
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
