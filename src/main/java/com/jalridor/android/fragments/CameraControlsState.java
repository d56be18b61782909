package com.jalridor.android.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalridor.android.views.ShutterButton;

/**
 * {@link CameraControlsState} stores state of camera controls, so that it can be restored later when
 * user switches back to the fragment
 */
public class CameraControlsState {

    private int visibility;
    private boolean enabled;
    private float alpha;
    private String text;
    private Drawable drawable = null;
    private boolean isAnimationRunning = false; // true only if drawable is animation drawable, and is animating.
    /**
     * -1 means no drawable was captured. Real drawable levels are never negative.
     */
    private int drawableLevel = -1;
    private View mView;

    /**
     * Constructor stores the state of the view
     * @param view - view passed by constructor
     */
    CameraControlsState(View view) {
        mView = view;
        saveState();
    }

    /**
     * This method will store state of the View
     */
    private void saveState() {
        visibility = mView.getVisibility();
        enabled = mView.isEnabled();
        alpha = mView.getAlpha();

        if(mView instanceof TextView) {
            // Stored as a plain String, so any styling in the text is not restored.
            text = ((TextView) mView).getText().toString();
        }

        if(mView instanceof ImageView) {
            drawable = ((ImageView)mView).getDrawable();
            if(drawable != null)
                drawableLevel = drawable.getLevel();

            if(drawable instanceof AnimationDrawable) {
                isAnimationRunning = ((AnimationDrawable) drawable).isRunning();
            }
        }
    }

    /**
     * This method will restore state of view
     * @param view pass the instance you want its properties to be set, usually this instance should be same
     *             which was passed to the constructor
     */
    public void restoreState(View view) {
        view.setVisibility(visibility);
        view.setEnabled(enabled);
        view.setAlpha(alpha);

        if(view instanceof TextView && text != null) {
            ((TextView)view).setText(text);
        }

        if(view instanceof ImageView && drawable != null) {
            ((ImageView)view).setImageDrawable(drawable);
            // Applied after setImageDrawable, so the saved level is the one the drawable keeps.
            if(drawableLevel != -1) {
                drawable.setLevel(drawableLevel);
            }

            // The cast holds because isAnimationRunning is only set for an AnimationDrawable. A
            // ShutterButton never has its animation restarted here.
            if(isAnimationRunning && !(view instanceof ShutterButton)) {
                ((AnimationDrawable) drawable).start();
            }
        }
    }
}
