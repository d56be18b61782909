/*
 * Builds and drives the on-screen camera controls for a CameraActivity host and sends each tap to
 * that activity, which answers with the state to display. onCreateView inflates a container, and
 * registerListeners fills it with a layout for the current orientation, looks up every control and
 * attaches the click handlers. setControllerMode switches the controls between capture and stream
 * mode, and level-list drawable levels record the flash, mic and shutter states. A repeating
 * main-thread task refreshes the storage readout while the fragment is resumed. A separate
 * HandlerThread counts stream seconds from onCreate until onDestroy, and orientation changes save
 * each control's state, re-inflate the layout and restore that state onto the new views.
 */
package com.jalridor.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortaza.sdk.PttAudioStateListener;
import com.tortaza.sdk.Tortaza;
import com.tortaza.sdk.camera.TortazaCamera;
import com.tortaza.sdk.camera.TortazaCameraFragment;
import com.tortaza.sdk.internal.utils.DiskUtil;
import com.jalridor.android.CameraActivity;
import com.jalridor.android.R;
import com.jalridor.android.utils.SensorUtil;
import com.jalridor.android.utils.Util;
import com.jalridor.android.utils.TortazaPrefs;
import com.jalridor.android.views.CameraControlButton;
import com.jalridor.android.views.ShutterButton;

/**
 * Provides camera control options along with status and progress displays.
 */
public class CameraControlsFragment extends Fragment {
    /**
     * These are the values setControllerMode receives, including the one read from
     * TortazaPrefs.getLastCameraMode.
     */
    public static final int MODE_CAPTURE = 0;
    public static final int MODE_STREAM = 1;
    /**
     * Delays in milliseconds for postDelayed: one stream-timer tick per second, a storage readout
     * refresh every 2.1 seconds, and half a second before the camera-switch button is enabled
     * again.
     */
    private static final long STREAM_TIMER_UPDATE_DELAY = 1000;
    private static final long MEMORY_MONITOR_DELAY = 2100;
    private static final long CAM_SWITCH_DELAY = 500;

    /**
     * Snapshots taken by saveControlStates while the layout is rebuilt; each stays null until the
     * first snapshot, so restoreControlStates must not run before saveControlStates.
     */
    private CameraControlsState mControlStateToggleFlash = null;
    private CameraControlsState mControlStateToggleMic = null;
    private CameraControlsState mControlStateToggleCam = null;
    private CameraControlsState mControlStateToggleControls = null;
    private CameraControlsState mControlStateTextViewMemoryLevel = null;
    private CameraControlsState mControlStateTextViewStatus = null;
    private CameraControlsState mControlStateImageViewMemCard = null;
    private CameraControlsState mControlStateImageViewSettings = null;
    private CameraControlsState mControlStateLlModeSwitchLayout = null;

    /**
     * Container that registerListeners empties and refills, so every view field below points into
     * whichever orientation layout was inflated last.
     */
    private FrameLayout mParentLayout;
    private CameraControlButton mToggleFlash;
    private CameraControlButton mToggleMic;
    private CameraControlButton mToggleCam;
    private ShutterButton mButtonRec;
    private TextView mTextViewMemoryLevel;
    private TextView mTextViewStatus;
    private ImageView mToggleControls;
    private ImageView mImageViewMemCard;
    private ImageView mImageViewSettings;
    private LinearLayout mLlModeSwitchLayout;

    /**
     * Last orientation in degrees passed to onOrientationChanged; switchLayout acts only on 0, 90
     * and 180.
     */
    private int mCurrentOrientation;
    /**
     * Holds MODE_CAPTURE or MODE_STREAM. getFlashMode, showRemainingMemoryCount and
     * onPushToTalkEnded branch on it, so it must be set before those run.
     */
    private int mCameraMode;
    /**
     * Bound to timerThread's looper, so stream ticks run off the UI thread. It is null after
     * onDestroy, which stops the tick loop from rescheduling itself.
     */
    private Handler mRecordTimerHandler;
    HandlerThread timerThread;

    private final String[] sendLocText = new String[]{"Sending location \n         ", "Sending location \n .       ", "Sending location \n .  .    ", "Sending location \n .  .  . "};
    // check disk memory every few seconds
    private Handler mMemoryMonitorHandler = new Handler();
    /**
     * Bound to the main looper because its runnable re-enables a view.
     */
    private Handler camSwitchHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread must be started before getLooper is called, because getLooper waits until the
        // thread's looper exists.
        timerThread = new HandlerThread("TimerThread");
        timerThread.start();
        // Clears ticks still queued on a handler from an earlier onCreate before a new handler
        // replaces it.
        if (mRecordTimerHandler != null) {
            mRecordTimerHandler.removeCallbacks(timerRunnable);
        }
        mRecordTimerHandler = new Handler(timerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerThread != null) {
            // quitSafely lets messages already due finish and drops delayed ones, so no timer tick
            // is queued once the thread ends.
            timerThread.quitSafely();
        }
        mRecordTimerHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outer layout only supplies the container; its orientation-specific content is added
        // by registerListeners.
        View fragView = inflater.inflate(R.layout.fragment_cam_controller, container, false);
        mParentLayout = (FrameLayout) fragView.findViewById(R.id.camera_control_switcher);

        // Landscape is the first layout; onOrientationChanged replaces it later through
        // switchLayout.
        registerListeners(R.layout.fragment_cam_controller_landscape);
        return fragView;
    }

    private void registerListeners(int layout) {
        // Does nothing while the fragment is detached or before onCreateView has set the
        // container, and leaves the view fields as they were.
        if (getContext() == null || mParentLayout == null) return;

        // Clears the previous orientation's controls so that each findViewById below finds only
        // one copy of each id.
        mParentLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching directly to the container lets the lookups below run on mParentLayout.
        inflater.inflate(layout, mParentLayout, true);

        mToggleFlash = (CameraControlButton) mParentLayout.findViewById(R.id.cc_flash_imageView);
        mToggleMic = (CameraControlButton) mParentLayout.findViewById(R.id.cc_mic_imageView);
        mToggleCam = (CameraControlButton) mParentLayout.findViewById(R.id.cc_camswitch_imageView);
        mButtonRec = (ShutterButton) mParentLayout.findViewById(R.id.cc_capture_rec_imageView);
        mTextViewMemoryLevel = (TextView) mParentLayout.findViewById(R.id.cc_mem_TextView);
        mTextViewStatus = (TextView) mParentLayout.findViewById(R.id.cc_status_TextView);
        mToggleControls = (ImageView) mParentLayout.findViewById(R.id.cc_modeswitch_imageView);
        mImageViewMemCard = (ImageView) mParentLayout.findViewById(R.id.imageViewMemCard);
        mImageViewSettings = (ImageView) mParentLayout.findViewById(R.id.cc_menu_imageView);
        mLlModeSwitchLayout = (LinearLayout) mParentLayout.findViewById(R.id.ll_mode_switch);

        mImageViewSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext returns the CameraActivity host, so the settings tap is passed to it.
                getContext().onSettingsClicked();
            }
        });

        mToggleFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flash changes are ignored while the activity reports the camera busy.
                if (!getContext().isCameraBusy()) {
                    // getFlashMode proposes the next mode in the cycle. The activity returns the
                    // mode it applied, and setFlashState shows that mode, not the proposal.
                    setFlashState(getContext().onCameraFlashChange(getFlashMode()));
                }
            }
        });

        mToggleMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the activity for the opposite of the shown mute state and displays the
                // state it returns.
                setMicState(getContext().onMicStatusChange(!getMicMuteState()));
                // Runs after setMicState, so the saved preference follows the drawable level the
                // activity just confirmed, not the requested value.
                TortazaPrefs.setMicOn(getContext(), !getMicMuteState());
            }
        });

        mToggleCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getContext().isCameraBusy()) {
                    getContext().onCameraChange();

                    // Drops any pending re-enable before posting a new one, so the button stays
                    // disabled for a full 500 ms after the latest switch.
                    camSwitchHandler.removeCallbacks(camSwitchStateRunnable);
                    mToggleCam.setEnabled(false);
                    camSwitchHandler.postDelayed(camSwitchStateRunnable, CAM_SWITCH_DELAY);
                }
            }
        });
        // The memory card icon only displays storage; showRemainingMemoryCount sets whether it is
        // visible.
        mImageViewMemCard.setEnabled(false);

        mButtonRec.setOnClickListener(new ShutterButton.OnClickListener() {
            @Override
            public boolean onCaptureClick() {
                // The activity reports whether it accepted the capture. A refusal shows a flashing
                // status message and leaves the mode switch enabled.
                boolean requestSuccess = getContext().onCameraClick();
                if (!requestSuccess) {
                    showAnimatedStatus("Camera busy!");
                } else {
                    // The mode switch stays dimmed until the activity calls onPictureCapture after
                    // the photo completes.
                    setEnableModeSwitch(false);
                }
                return requestSuccess;
            }

            @Override
            public void onRecordClick() {
                // Stream start and stop go to the activity; the shutter's look changes later, in
                // onStreamingStatusChanged.
                if (!getContext().isCameraBusy()) {
                    getContext().onStreamClick();
                } else {
                    showAnimatedStatus("Camera busy!");
                }
            }
        });

        mToggleControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching modes is ignored while the camera is busy; otherwise each tap moves to
                // the other mode.
                if (!getContext().isCameraBusy()) {
                    if (mCameraMode == MODE_CAPTURE) {
                        setControllerMode(MODE_STREAM);
                    } else {
                        setControllerMode(MODE_CAPTURE);
                    }
                }
            }
        });

        if(getContext() != null){
            // The switch is shown only when picture messages are supported together with at least
            // audio or video streaming; otherwise only one mode is available, so it is hidden and
            // disabled.
            if(!getContext().getConfig().isPictureMessageSendingSupported() ||
                    (!getContext().getConfig().isAudioStreamingSupported() &&
                            !getContext().getConfig().isVideoStreamingSupported())){
                mLlModeSwitchLayout.setVisibility(View.INVISIBLE);
                mToggleControls.setEnabled(false);
            } else {
                mLlModeSwitchLayout.setVisibility(View.VISIBLE);
                mToggleControls.setEnabled(true);
            }
        }


        // With null, the status text is cleared only when no stream is running and the engine is
        // not connected.
        updateStatusText(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext() != null){
            // Monitoring is started here and stopped in onPause, so the storage readout refreshes
            // only while the fragment is visible.
            startMemoryMonitoring();
            // Restores the mode saved in preferences, which also enables the camera-switch button
            // again if onPause cancelled its pending re-enable.
            setControllerMode(TortazaPrefs.getLastCameraMode(getContext()));
            updateStatusText(null);

            // Push-to-talk playback swaps the mic button for an animation; this listener is
            // cleared in onPause so the engine does not call back into a paused fragment.
            getContext().getApp().mTortazaEngine.setPttAudioStateListener(new PttAudioStateListener(){
                @Override
                public void onStartedPlayingAudio() {
                    onPushToTalkStarted();
                }

                @Override
                public void onEndedPlayingAudio() {
                    onPushToTalkEnded();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getContext() != null) {
            stopMemoryMonitoring();
            getContext().getApp().mTortazaEngine.setPttAudioStateListener(null);
            // Cancels the pending camera-switch re-enable; onResume enables the button again
            // through setControllerMode.
            camSwitchHandler.removeCallbacks(camSwitchStateRunnable);
        }
    }

    public void onHardwareCameraClick() {
        // The shutter is null until onCreateView has inflated the controls, so a hardware key
        // press before then does nothing.
        if(mButtonRec != null) {
            mButtonRec.callOnClick();
        }
    }

    public void onPictureCapture() {
        // Called by the activity when a capture finishes, to undo the disabling done in
        // onCaptureClick.
        setEnableModeSwitch(true);
    }

    private void setStreamingStates() {
        if(getContext() != null) {
            // The mode switch is disabled for the whole stream and enabled again when it ends.
            setEnableModeSwitch(!getContext().getApp().mTortazaEngine.isStreaming());
            showRemainingMemoryCount();
        }
    }

    private void setEnableModeSwitch(boolean enable) {
        // Shows the switch dimmed to 40 percent opacity rather than hiding it, and removes the
        // settings button from the layout.
        mLlModeSwitchLayout.setAlpha(enable ? 1.0f : 0.4f);
        mImageViewSettings.setVisibility(enable ? View.VISIBLE : View.GONE);
        mToggleControls.setEnabled(enable);

        // While streaming, the flash button's enabled state is left unchanged.
        if(getContext() != null && !getContext().getApp().mTortazaEngine.isStreaming()) {
            mToggleFlash.setEnabled(enable);
        }
    }

    private void setFlashState(String flashMode) {
        if(getContext() != null) {
            // The flash button is updated only when picture capture or video streaming is
            // supported; otherwise it keeps its current state.
            if (getContext().getConfig().isPictureMessageSendingSupported() || getContext().getConfig().isVideoStreamingSupported()) {
                mToggleFlash.setEnabled(true);
                mToggleFlash.setVisibility(View.VISIBLE);
                // A camera without flash shows the off level and cannot be tapped.
                if (flashMode.equals("unsupported")) {
                    mToggleFlash.getDrawable().setLevel(1);
                    mToggleFlash.setEnabled(false);
                } else {
                    // Levels displayed: 0 for on or torch, 2 for auto, and 1 for off or any other
                    // value.
                    if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON) || flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        mToggleFlash.getDrawable().setLevel(0);
                    } else {
                        if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                            mToggleFlash.getDrawable().setLevel(2);
                        } else {
                            mToggleFlash.getDrawable().setLevel(1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the mode after the one shown. In capture mode, level 0 (on) gives off, 1 (off) gives
     * auto and 2 (auto) gives on, so taps cycle on, off, auto. In stream mode, level 0 (torch)
     * gives off and any other level gives torch.
     */
    private String getFlashMode() {
        String flashMode;
        int drawableLevel = mToggleFlash.getDrawable().getLevel();

        if (mCameraMode == MODE_CAPTURE) {
            if (drawableLevel == 0) {
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
            } else if (drawableLevel == 1) {
                flashMode = Camera.Parameters.FLASH_MODE_AUTO;
            } else {
                flashMode = Camera.Parameters.FLASH_MODE_ON;
            }
        } else {
            if (drawableLevel == 0) {
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
            } else {
                flashMode = Camera.Parameters.FLASH_MODE_TORCH;
            }
        }

        return flashMode;
    }

    private boolean getMicMuteState() {
        // Level 0 means live; both 1 (muted) and 2 (video only) count as muted.
        return mToggleMic.getDrawable().getLevel() != 0;
    }

    private void setMicState(boolean mute) {
        if(getContext() != null) {
            // Video-only mode shows level 2 whatever the requested mute state.
            if (getContext().isVideoOnlyMode()) {
                mToggleMic.getDrawable().setLevel(2);
            } else {
                mToggleMic.getDrawable().setLevel(mute ? 1 : 0);
            }
        }
    }

    public void onCameraParametersChanged(TortazaCamera.Parameters parameters) {
        // Re-applies the saved flash mode through the activity whenever the camera's parameters
        // change.
        setFlashState(getContext().onCameraFlashChange(TortazaPrefs.getLastFlashMode(getContext())));
    }

    private void onPushToTalkStarted() {
        if (getContext() != null) {
            // The work is posted to the UI thread because it changes views.
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        // The mic button is made visible and disabled even in capture mode, where
                        // it is otherwise hidden, for as long as playback lasts.
                        mToggleMic.setEnabled(false);
                        mToggleMic.setVisibility(View.VISIBLE);
                        // Replaces the level-list drawable, so mic levels cannot be read or set
                        // until onPushToTalkEnded puts it back; the cast below requires this
                        // resource to be an animation.
                        mToggleMic.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ptt_animation));

                        AnimationDrawable pttAnimation = (AnimationDrawable)mToggleMic.getDrawable();
                        pttAnimation.start();
                    }
                }
            });
        }
    }

    /**
     * The level-list drawable is put back in either mode, because the animation replaced it. In
     * stream mode the saved mic preference is applied again.
     */
    public void onPushToTalkEnded() {
        if (getContext() != null) {
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToggleMic.setImageResource(R.drawable.level_list_mic);
                    if (mCameraMode == MODE_CAPTURE) {
                        mToggleMic.setVisibility(View.INVISIBLE);
                    } else {
                        if(getContext() != null) {
                            setMicState(getContext().onMicStatusChange(!TortazaPrefs.getMicOn(getContext())));
                        }
                        mToggleMic.setEnabled(true);
                    }
                }
            });
        }
    }

    public void setControllerMode(int mode) {
        if(getContext() != null) {
            // The mode is stored before any branch, so a value other than the two constants is
            // still kept but changes no visibility.
            mCameraMode = mode;
            // Every control is enabled first; each mode branch then disables only what it cannot
            // use.
            mButtonRec.setCameraMode(mode);
            mToggleCam.setEnabled(true);
            mToggleFlash.setEnabled(true);
            mToggleMic.setEnabled(true);

            if (mode == MODE_CAPTURE) {
                // Capture uses the flash level-list and stream uses the torch one. The drawable is
                // replaced before setFlashState sets its level at the end.
                mToggleFlash.setImageResource(R.drawable.level_list_flash);
                mToggleFlash.setVisibility(View.VISIBLE);
                mToggleControls.getDrawable().setLevel(0);
                mToggleMic.setVisibility(View.INVISIBLE);
                mToggleCam.setVisibility(View.VISIBLE);
                mToggleMic.setEnabled(false);
            } else if (mode == MODE_STREAM) {
                mToggleFlash.setImageResource(R.drawable.level_list_torch);
                mToggleFlash.setVisibility(View.VISIBLE);
                mToggleControls.getDrawable().setLevel(1);
                mToggleMic.setVisibility(View.VISIBLE);
                mToggleCam.setVisibility(View.VISIBLE);

                // Audio-only streaming has no picture, so the camera switch and torch are hidden
                // and disabled.
                if (getContext().isAudioOnlyMode()) {
                    mToggleCam.setVisibility(View.INVISIBLE);
                    mToggleFlash.setVisibility(View.INVISIBLE);

                    mToggleCam.setEnabled(false);
                    mToggleFlash.setEnabled(false);
                } else if (getContext().isVideoOnlyMode()) {
                    // Video-only streaming fixes the mic at level 2, and setMicState keeps that
                    // level when it runs below.
                    mToggleMic.setEnabled(false);
                    mToggleMic.getDrawable().setLevel(2);
                }
            }

            showRemainingMemoryCount();
            // Without a front camera the switch button is removed from the layout, not just
            // hidden.
            if (!TortazaCameraFragment.hasFrontCamera()) {
                mToggleCam.setVisibility(View.GONE);
            }

            getContext().onShootingModeChange(mode);
            // The saved preference stores mic on, while the activity expects a mute flag, so the
            // value is inverted: mic on sends false.
            setMicState(getContext().onMicStatusChange(TortazaPrefs.getMicOn(getContext()) ? false : true));
            // Passing null lets the activity choose the flash mode for the new shooting mode; the
            // button then shows the mode it returns.
            setFlashState(getContext().onCameraFlashChange(null));
        }
    }

    public void onOrientationChanged(int orientation) {
        mCurrentOrientation = orientation;
        switchLayout(orientation);
    }

    public int getOrientation() {
        return mCurrentOrientation;
    }

    /**
     * Snapshots whatever CameraControlsState records from each control before registerListeners
     * replaces the views.
     */
    public void saveControlStates() {
        mControlStateToggleFlash = new CameraControlsState(mToggleFlash);
        mControlStateToggleMic = new CameraControlsState(mToggleMic);
        mControlStateToggleCam = new CameraControlsState(mToggleCam);
        mControlStateToggleControls = new CameraControlsState(mToggleControls);
        mControlStateTextViewMemoryLevel = new CameraControlsState(mTextViewMemoryLevel);
        mControlStateTextViewStatus = new CameraControlsState(mTextViewStatus);
        mControlStateImageViewMemCard = new CameraControlsState(mImageViewMemCard);
        mControlStateImageViewSettings = new CameraControlsState(mImageViewSettings);
        mControlStateLlModeSwitchLayout = new CameraControlsState(mLlModeSwitchLayout);
    }

    public void restoreControlStates() {
        // Applies the snapshots to the newly inflated views, so it also overrides the visibility
        // and enabled state that registerListeners just set on the mode switch.
        mControlStateToggleFlash.restoreState(mToggleFlash);
        mControlStateToggleMic.restoreState(mToggleMic);
        mControlStateToggleCam.restoreState(mToggleCam);
        mControlStateToggleControls.restoreState(mToggleControls);
        mControlStateTextViewMemoryLevel.restoreState(mTextViewMemoryLevel);
        mControlStateTextViewStatus.restoreState(mTextViewStatus);
        mControlStateImageViewMemCard.restoreState(mImageViewMemCard);
        mControlStateImageViewSettings.restoreState(mImageViewSettings);
        mControlStateLlModeSwitchLayout.restoreState(mLlModeSwitchLayout);
        // The shutter has no snapshot, so its mode and streaming look are set again from the
        // fragment's fields.
        mButtonRec.setCameraMode(mCameraMode);
        if(getContext() != null) {
            mButtonRec.onStreaming(getContext().getApp().mTortazaEngine.isStreaming());
        }
    }

    private void switchLayout(int orientation) {
        saveControlStates();

        // Only 0, 90 and 180 degrees choose a layout. Any other value re-inflates nothing, and the
        // snapshots are restored onto the same views.
        if (orientation == 90) {
            registerListeners(R.layout.fragment_cam_controller_portrait);
        } else if (orientation == 0) {
            registerListeners(R.layout.fragment_cam_controller_landscape);
        } else if (orientation == 180) {
            registerListeners(R.layout.fragment_cam_controller_reverse_land);
        }

        restoreControlStates();
    }

    public void updateStatusText(final String msg) {
        if(getContext() != null) {
            // Posted to the UI thread, so callers on other threads may use it.
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (msg != null) {
                        mTextViewStatus.setText(msg);
                    } else {
                        if(getContext() != null && !getContext().getApp().mTortazaEngine.isStreaming()) {
                            if (getContext().getApp().mTortazaEngine.getConnectionStatus()
                                    != Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
                                // A non-empty status is kept while connected or streaming; pass an
                                // empty string to clear it in every case.
                                mTextViewStatus.setText("");
                            }
                        }
                    }
                }
            });
        }
    }

    public void showAnimatedStatus(final String msg) {
        if (msg == null) return;

        // Cancels any view animation so the new message starts from a steady state.
        mTextViewStatus.clearAnimation();
        mTextViewStatus.setText(msg);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mTextViewStatus, "alpha", 1.0f, 0.2f);
        fadeOut.setDuration(700);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mTextViewStatus, "alpha", 0.2f, 1.0f);
        fadeIn.setDuration(700);

        final AnimatorSet animatorSet = new AnimatorSet();
        // after() makes fadeIn run first, from 0.2 to full opacity, and then fadeOut back to 0.2,
        // about 1.4 seconds in all.
        animatorSet.play(fadeOut).after(fadeIn);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Opacity is reset to 1 because fadeOut leaves the text at 0.2.
                // updateStatusText(null) may then clear the message, depending on the connection
                // and stream state.
                mTextViewStatus.setAlpha(1.0f);
                mTextViewStatus.clearAnimation();
                updateStatusText(null);
            }
        });

        animatorSet.start();
    }

    public void onStreamingStatusChanged(final boolean isStreaming) {
        if(getContext() != null) {
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shutter drawable level 2 shows a running stream and level 1 shows a stopped
                    // one.
                    mButtonRec.getDrawable().setLevel(isStreaming ? 2 : 1);

                    if (isStreaming) {
                        startStreamTimer();
                        mButtonRec.onStartVideoRecording();
                    } else {
                        mButtonRec.onStopVideoRecording();

                        // Reads the counter before anything else changes it; a value of 0 means no
                        // tick happened.
                        long duration = stopStreamTimer();
                        if (duration > 0) {
                            if(getContext() != null) {
                                // mStreamSeconds counts seconds and onStreamEnd receives milliseconds. For
                                // example, 75 ticks report 75000. A stream stopped before the
                                // first tick reports nothing.
                                getContext().onStreamEnd(duration * 1000);
                            }
                        }
                        // Removes the elapsed time shown during the stream.
                        updateStatusText("");
                        // Rebuilds the controls for the orientation reported by SensorUtil, so
                        // their layout matches the device again once the stream ends.
                        switchLayout(SensorUtil.getCurrentOrientation());
                    }

                    setStreamingStates();
                    // Re-enables the shutter for both start and stop.
                    mButtonRec.setEnabled(true);
                }
            });
        }
    }

    private void showRemainingMemoryCount() {
        if(getContext() != null) {
            if (mCameraMode == MODE_CAPTURE) {
                if (TortazaPrefs.getSavePhoto(getContext())) {
                    // Capture mode shows free and total external storage in megabytes, for example
                    // "-1200/16000".
                    int totalSpace = DiskUtil.toMegaBytes(DiskUtil.getTotalLocalStorageSize(Environment.getExternalStorageDirectory().getPath()));
                    int remainingSpace = DiskUtil.toMegaBytes(DiskUtil.getRemainingLocalStorage(Environment.getExternalStorageDirectory().getPath()));

                    mTextViewMemoryLevel.setText("-" + remainingSpace + "/" + totalSpace);
                    mTextViewMemoryLevel.setVisibility(View.VISIBLE);
                    mImageViewMemCard.setVisibility(View.VISIBLE);
                } else {
                    mTextViewMemoryLevel.setVisibility(View.GONE);
                    mImageViewMemCard.setVisibility(View.GONE);

                    // With photo saving off, the readout is removed from the layout and monitoring
                    // is stopped.
                    stopMemoryMonitoring();
                }
            } else {
                if (TortazaPrefs.getSaveVideo(getContext())) {
                    mTextViewMemoryLevel.setVisibility(View.VISIBLE);
                    mImageViewMemCard.setVisibility(View.VISIBLE);

                    if (!getContext().getApp().mTortazaEngine.isStreaming()) {
                        // Stream mode shows the recording time left as HH:MM:SS. While a stream
                        // runs this text is left to timerRunnable, which updates it every second.
                        mTextViewMemoryLevel.setText("-" + Util.formatIntoHHMMSS(DiskUtil.getRemainingVideoSeconds(getContext(), Environment.getExternalStorageDirectory().getPath())));
                    }
                } else {
                    mTextViewMemoryLevel.setVisibility(View.GONE);
                    mImageViewMemCard.setVisibility(View.GONE);

                    stopMemoryMonitoring();
                }
            }
        }
    }

    private void startMemoryMonitoring() {
        // Monitoring starts only when photo or video saving is on. The first refresh is posted at
        // once, not after the delay.
        if(getContext() != null && (TortazaPrefs.getSavePhoto(getContext()) || TortazaPrefs.getSaveVideo(getContext()))) {
            mMemoryMonitorHandler.post(diskMonitorRunnable);
        }
    }

    private void stopMemoryMonitoring() {
        mMemoryMonitorHandler.removeCallbacks(diskMonitorRunnable);
    }

    Runnable diskMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            showRemainingMemoryCount();
            // Reschedules itself every 2.1 seconds until stopMemoryMonitoring removes it from the
            // handler.
            mMemoryMonitorHandler.postDelayed(this, MEMORY_MONITOR_DELAY);
        }
    };

    Runnable camSwitchStateRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-enables the camera-switch button 500 ms after the last switch tap.
            mToggleCam.setEnabled(true);
        }
    };

    private long mStreamSeconds = 0;

    private void startStreamTimer() {
        // Each stream counts from zero; the first tick comes one second after the start.
        mStreamSeconds = 0;
        if (mRecordTimerHandler != null) {
            // Removing first keeps only one tick loop pending, even if a stream start is reported
            // twice.
            mRecordTimerHandler.removeCallbacks(timerRunnable);
            mRecordTimerHandler.postDelayed(timerRunnable, STREAM_TIMER_UPDATE_DELAY);
        }
    }

    private long stopStreamTimer() {
        if (mRecordTimerHandler != null) {
            // Stops the loop. It must run on the UI thread because it also clears the status text.
            mRecordTimerHandler.removeCallbacks(timerRunnable);
        }
        mTextViewStatus.setText("");

        // Returns the whole seconds counted, which onStreamingStatusChanged turns into
        // milliseconds.
        return mStreamSeconds;
    }

    /**
     * Runs on timerThread. mStreamSeconds counts one tick per STREAM_TIMER_UPDATE_DELAY, so it holds whole
     * seconds. The view updates are handed to the UI thread.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Incremented here on timerThread and read by the UI-thread runnable below, which
            // shows the value at the moment it runs.
            mStreamSeconds++;

            if (getContext() != null) {
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) {
                            // Elapsed time is shown only while the engine reports streaming, so a
                            // late tick after the stream stops does not overwrite the status.
                            if(getContext().getApp().mTortazaEngine.isStreaming()) {
                                mTextViewStatus.setText(Util.formatIntoHHMMSS(mStreamSeconds));
                            }
                            if (TortazaPrefs.getSaveVideo(getContext())) {
                                mTextViewMemoryLevel.setText("-" + Util.formatIntoHHMMSS(DiskUtil.getRemainingVideoSeconds(getContext(), Environment.getExternalStorageDirectory().getPath())));
                            }
                        }
                    }
                });
            }

            // Remove-then-post keeps only one tick pending; once onDestroy nulls the handler, the
            // loop ends after the current tick.
            if (mRecordTimerHandler != null) {
                mRecordTimerHandler.removeCallbacks(timerRunnable);
                mRecordTimerHandler.postDelayed(timerRunnable, STREAM_TIMER_UPDATE_DELAY);
            }
        }
    };

    public CameraActivity getContext() {
        // Returns null whenever the fragment is detached, which is why almost every method checks
        // it first; the cast requires the host activity to be a CameraActivity.
        return (super.getActivity() == null) ? null : (CameraActivity) super.getActivity();
    }
}
