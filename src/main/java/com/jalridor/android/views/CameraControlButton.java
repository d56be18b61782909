/*
 * Image button that shows its control background only while enabled and measures itself square by
 * passing one measure spec for both dimensions.
 */
package com.jalridor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalridor.android.R;

public class CameraControlButton extends ImageView {

    public CameraControlButton(Context context) {
        super(context);
        if (isEnabled())
            init();
    }

    public CameraControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isEnabled() already reflects any enabled attribute the superclass read from attrs, so a
        // button declared disabled starts with no background.
        if (isEnabled())
            init();
    }

    public CameraControlButton(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        if (isEnabled())
            init();
    }

    private void init() {
        this.setBackgroundResource(R.drawable.background_cam_control);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Resource id 0 removes the background, leaving only the image.
        if (enabled)
            setBackgroundResource(R.drawable.background_cam_control);
        else
            setBackgroundResource(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the numerically smaller spec and uses it for both width and height.
        if (widthMeasureSpec > heightMeasureSpec)
            widthMeasureSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
