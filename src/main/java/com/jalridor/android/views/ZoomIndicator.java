/*
 * Overlay that shows the current zoom on a progress bar inflated from a layout, then fades out
 * over one second and hides itself. Each setZoom call cancels any running fade, shows the view
 * fully opaque and attaches a new fade.
 */
package com.jalridor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalridor.android.R;

public class ZoomIndicator extends RelativeLayout {

    private ProgressBar mProgressbar;
    Context mContext;

    public ZoomIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ZoomIndicator(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Set current zoom level and max zoom level.
     *
     * @param zoom Current zoom level.
     * @param maxZoom Max supported zoom levels.
     */
    public void setZoom(int zoom, int maxZoom) {
        // Max is set before progress so the progress is not clamped to the old maximum, e.g. zoom
        // 8 after a former max of 5.
        mProgressbar.setMax(maxZoom);
        mProgressbar.setProgress(zoom);

        // fast reset
        this.clearAnimation();
        this.setVisibility(View.VISIBLE);
        this.setAlpha(1f);

        fadeOut();
    }

    private void init() {
        inflate(mContext, R.layout.view_zoom_indicator, this);
        mProgressbar = (ProgressBar) findViewById(R.id.progressBarZoom);
        mProgressbar.setIndeterminate(false);
    }

    private void fadeOut() {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // GONE rather than INVISIBLE, so the hidden indicator takes no layout space until
                // the next setZoom shows it again.
                setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        this.setAnimation(fadeOut);
    }
}
