/*
 * Image view that shows network stream quality as a level-list icon or, at low quality, a blinking
 * animation, and moves to a screen corner that matches device rotation. Construction sets the icon
 * with 8 dp padding and applies the sensor orientation one second later.
 */
package com.jalridor.android.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tortaza.sdk.internal.utils.DisplayUtil;
import com.jalridor.android.R;
import com.jalridor.android.utils.SensorUtil;

public class VideoQualityView extends ImageView {

    private AnimationDrawable qualityBlinkAnimationDrawable;

    private Handler mHandler = new Handler();

    public VideoQualityView(Context context) {
        super(context);
        init();
    }

    public VideoQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.setImageResource(R.drawable.network_quality_level_list);
        int padding = (int) DisplayUtil.convertDpToPixel(8.0F);
        setPadding(padding, padding, padding, padding);
        // Deferred because changeOrientation reads the view's size and layout params, which are
        // zero or null until the view is laid out and attached.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setOrientation(SensorUtil.getCurrentOrientation());
            }
        }, 1000);
    }

    /**
     * Set current network quality.
     *
     * @param streamQuality Quality level; 10 or below shows a blinking indicator.
     */
    public void setQuality(int streamQuality) {
        try {
            this.clearAnimation();

            // Example: 10 shows the blink animation; 11 shows the level list at level 11.
            if (streamQuality <= 10) {
                setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.quality_animation));
                qualityBlinkAnimationDrawable = (AnimationDrawable) getDrawable();
                // Calling stop() before start() makes the animation run again from its first
                // frame.
                qualityBlinkAnimationDrawable.stop();
                qualityBlinkAnimationDrawable.start();
            } else {
                this.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.network_quality_level_list));
                this.getDrawable().setLevel(streamQuality);
            }
        } catch (Exception e) {
            // Any exception, such as a failed cast to AnimationDrawable, is printed, and the view
            // keeps whatever drawable it had reached.
            e.printStackTrace();
        }
    }

    private void changeOrientation(int orientation) {
        // The cast requires a FrameLayout parent; with null params only the rotation is applied.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();

        int gravity = Gravity.TOP | Gravity.RIGHT;
        float rotation = 0;
        int leftMargin = 0;

        this.setPivotX(this.getWidth() / 2);
        this.setPivotY(this.getHeight() / 2);

        // Any value other than 90 or 180 keeps the default: top-right corner, no rotation, pivot
        // at the centre.
        if (orientation == 90) {
            gravity = Gravity.TOP | Gravity.LEFT;
            this.setPivotX(this.getWidth());
            // For a 48 by 48 view rotated about its right edge, the margin is -48 + 24 = -24
            // pixels.
            leftMargin = -this.getWidth() + this.getHeight() / 2;
            rotation = -90;
        } else if (orientation == 180) {
            gravity = Gravity.BOTTOM | Gravity.LEFT;
            rotation = 180;
        }

        this.setRotation(rotation);
        if (layoutParams != null) {
            layoutParams.gravity = gravity;
            layoutParams.leftMargin = leftMargin;
            // Sets the same left margin and zeroes the top, right and bottom margins.
            layoutParams.setMargins(leftMargin, 0, 0, 0);
            this.setLayoutParams(layoutParams);
        }
    }

    /**
     * Change network indicator's view orientation when changing view orientation.
     *
     * @param orientation Orientation in degrees.
     */
    public void setOrientation(int orientation) {
        changeOrientation(orientation);
    }
}
