package com.jalridor.android.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalridor.android.R;
import com.jalridor.android.fragments.CameraControlsFragment;

/**
 * Shutter image with two modes: capture plays a frame animation, and video switches a level list
 * between idle and recording.
 */
public class ShutterButton extends ImageView {
    private AnimationDrawable mFrameAnimation;
    private int mCameraMode = CameraControlsFragment.MODE_CAPTURE;

    public ShutterButton(Context context) {
        super(context);
        init();
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Set current camera mode.
     *
     * @param mode Current camera mode.
     */
    public void setCameraMode(int mode) {
        // Only MODE_CAPTURE counts as capture mode. Any other value takes the record path on click,
        // but the start and stop recording images are changed only when the mode is MODE_STREAM.
        mCameraMode = mode;
        init();
    }

    /**
     * Set callback for click event.
     *
     * @param onClickListener Callback for click event.
     */
    public void setOnClickListener(final OnClickListener onClickListener) {
        // Wraps the nested listener in a View.OnClickListener. The mode is read at click time, so
        // a later setCameraMode takes effect without registering the listener again.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraMode == CameraControlsFragment.MODE_CAPTURE) {
                    // The animation plays only when the capture reports success.
                    if (onClickListener.onCaptureClick()) {
                        showShutterAnimation();
                    }
                } else {
                    onClickListener.onRecordClick();
                }
            }
        });
    }

    /**
     * Handle starting of video recording.
     */
    public void onStartVideoRecording() {
        if (mCameraMode == CameraControlsFragment.MODE_STREAM) {
            this.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.level_list_rec));
            // Level 1 selects the recording image; onStopVideoRecording sets level 0 for idle.
            this.getDrawable().setLevel(1);
        }
    }

    public void onStreaming(boolean isStreaming) {
        if (isStreaming) {
            onStartVideoRecording();
        } else {
            onStopVideoRecording();
        }
    }

    /**
     * Handle stopping of video recording.
     */
    public void onStopVideoRecording() {
        if (mCameraMode == CameraControlsFragment.MODE_STREAM) {
            this.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.level_list_rec));
            this.getDrawable().setLevel(0);
        }
    }

    private void init() {
        if (mCameraMode == CameraControlsFragment.MODE_CAPTURE) {
            this.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shutter_animation));
            // The cast requires shutter_animation to be an AnimationDrawable.
            mFrameAnimation = (AnimationDrawable) this.getDrawable();
            // Stopped and reset to frame 0 so the button rests on its first frame.
            mFrameAnimation.stop();
            mFrameAnimation.selectDrawable(0);
        } else {
            this.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.level_list_rec));
        }
    }

    /**
     * Play the shutter animation of the capture button.
     */
    public void showShutterAnimation() {
        // Reloading the drawable gives a fresh animation, so start() always plays from frame 0.
        clearAnimation();
        init();
        mFrameAnimation.start();
    }

    /**
     * Event listener for capture button.
     */
    public interface OnClickListener {
        /**
         * Handle capture event.
         *
         * @return if capture is processed successfully.
         */
        boolean onCaptureClick();

        /**
         * Handle recording event.
         */
        void onRecordClick();
    }
}
