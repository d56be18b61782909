/*
 * Runs a landscape camera screen that previews the camera, takes pictures and streams audio and/or
 * video through the app's shared engine. onCreate wires the camera fragment, sensor orientation
 * updates, zoom, picture and audio FFT callbacks. When the fragment reports the camera ready, the
 * controller and parameters are cached, focus mode is set and the preview-size spinner is filled.
 * onResume starts a connection; a stream click either streams at once or sets a flag so
 * onConnected starts the stream later. Stream start, end and error callbacks toggle the quality
 * view, visualizer, spinner, call-state listening and push-to-talk, and connection loss re-arms
 * the flag when a stream had been running.
 */
package com.jalridor.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortaza.sdk.AudioFftListener;
import com.tortaza.sdk.StreamStateListener;
import com.tortaza.sdk.Tortaza;
import com.tortaza.sdk.camera.TortazaCamera;
import com.tortaza.sdk.camera.TortazaCameraController;
import com.tortaza.sdk.camera.TortazaCameraFragment;
import com.jalridor.android.fragments.CameraControlsFragment;
import com.jalridor.android.utils.CallStateUtil;
import com.jalridor.android.utils.CameraInteractionUtil;
import com.jalridor.android.utils.LocalMediaHandler;
import com.jalridor.android.utils.SensorUtil;
import com.jalridor.android.utils.TortazaPrefs;
import com.jalridor.android.views.FocusView;
import com.jalridor.android.views.VideoQualityView;
import com.jalridor.android.views.VisualizerView;
import com.jalridor.android.views.ZoomIndicator;

import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends TortazaBaseActivity implements StreamStateListener {

	/**
	 * Pending stream request. It is set when streaming is asked for before a connection exists, or
	 * when a running stream is lost with the connection, and onConnected starts streaming while it
	 * is true. streamStopped also reads it and does not finish the activity while a restart is
	 * pending.
	 */
	private boolean mStartStreamAfterConnecting = false;
	/**
	 * Set by onStreamStart and cleared only in stopStreamDueToConnectionLoss. A normal stream end
	 * does not clear it.
	 */
	private boolean		wasStreaming = false;
	private ImageView ivNoRotate;
	private TextView tvAudioStreamOnly;
	private VideoQualityView mVideoQualityView;
	private VisualizerView mVisualizerView;
	/**
	 * Lets show and hide act only on a real transition, so repeated warnings don't restart the
	 * blink animation. It is only touched inside UI-thread runnables.
	 */
	private boolean isOrientWarningShowing = false;
	private Animation blinkAnimation;
	private ZoomIndicator mZoomIndicator;
	private SensorUtil mSensorUtil;
	private Spinner mSpinnerPreviewSize;

	/**
	 * Both stay null until onCameraReady, which is why callers check mCameraController for null.
	 */
	private TortazaCameraController mCameraController;
	private TortazaCamera.Parameters mCameraParameters;
	private CameraControlsFragment mCameraControlsFragment;
	private TortazaCameraFragment mTortazaCameraFragment;
	private LocalMediaHandler mLocalMediaHandler;
	private TelephonyManager mTelephonyManager;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showFullScreen();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The window stays landscape; device rotation is tracked through SensorUtil and applied to
		// the controls instead.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// With no configuration, settings is opened on top, but startActivity does not stop
		// onCreate, so the setup below still runs.
		if (TortazaPrefs.getNoConfig(this)) {
			startActivity(new Intent(this, SettingsActivity.class));
		}
		setContentView(R.layout.activity_camera);

		mSensorUtil = new SensorUtil(this);
		FocusView focusView = (FocusView) findViewById(R.id.focus_view);
		mVideoQualityView = (VideoQualityView) findViewById(R.id.videoQualityView);
		tvAudioStreamOnly = (TextView) findViewById(R.id.textViewAudioOnly);
		mVisualizerView = (VisualizerView) findViewById(R.id.visualizer);
		ivNoRotate = (ImageView) findViewById(R.id.imageViewNoRotate);
		mZoomIndicator = (ZoomIndicator) findViewById(R.id.zoomIndicator);
		mSpinnerPreviewSize = (Spinner) findViewById(R.id.spinnerCamSize);


		mTortazaCameraFragment = (TortazaCameraFragment) getFragmentManager().findFragmentById(R.id.fragment_cam);
		mCameraControlsFragment = (CameraControlsFragment) getFragmentManager().findFragmentById(R.id.fragment_cam_controller);

		blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink_animation);


		// handleOrientationChange posts its work to the UI thread, so this listener may be called
		// from any thread.
		mSensorUtil.setOrientationChangeListener(new SensorUtil.OrientationChangeListener(){
			@Override
			public void onOrientationChanged(final int orientation) {
				handleOrientationChange(orientation);
			}
		});

		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


		/** Camera Fragment Configuration **/
		mTortazaCameraFragment.setPreviewDisplayMode(1);
		mTortazaCameraFragment.setFocusOnTouch(true);
		mTortazaCameraFragment.setZoomChangeListener(new TortazaCamera.OnZoomChangeListener() {
			@Override
			public void onZoomChange(int zoomValue) {
				mZoomIndicator.setZoom(zoomValue, mTortazaCameraFragment.getMaximumZoom());
			}
		});
		// Runs before the camera is ready, so the stored camera mode is already adjusted when
		// onCameraReady calls initFocusMode.
		initControlVisibility();

		mTortazaCameraFragment.setVidiceCameraStateListener(new TortazaCameraFragment.VidiceCameraStateListener() {
			@Override
			public void onCameraReady() {
				// Order matters here: initFocusMode and initCamSizeSpinner both use
				// mCameraController, so it must be cached first.
				mCameraController = mTortazaCameraFragment.getCameraController();
				mCameraParameters = mCameraController.getParameters();
				initFocusMode();
				mCameraControlsFragment.onCameraParametersChanged(mCameraParameters);
				getApp().mTortazaEngine.setTortazaCameraFragment(mTortazaCameraFragment);
				initCamSizeSpinner();
			}

			@Override
			public void onCameraException(Exception e) {
				// If this happens before onCameraReady, mCameraController stays null. isCameraBusy
				// then reports busy outside audio-only mode, and onCameraFlashChange returns
				// "unsupported".
				e.printStackTrace();
			}
		});

		mTortazaCameraFragment.setPictureCallBack(new TortazaCamera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data) {
				// mLocalMediaHandler is replaced with a new instance on every onResume.
				mLocalMediaHandler.onPictureTaken(data);
				if (mCameraControlsFragment != null) {
					mCameraControlsFragment.onPictureCapture();
				}
			}

			@Override
			public void onShutter() {
			}
		});

		mTortazaCameraFragment.setAutoFocusCallback(focusView.getAutoFocusCallback());

		getApp().mTortazaEngine.setAudioFftListener(new AudioFftListener() {
			@Override
			public void onFftDataCapture(byte[] audioFftData) {
				mVisualizerView.updateVisualizer(audioFftData);
			}
		});

		// Restores the facing that onCameraChange saved last time.
		mTortazaCameraFragment.setCameraFacing(TortazaPrefs.getLastCameraFacing(getApplicationContext()));

		// In landscape-only configs the controls are pinned to ROTATION_0. The blinking warning
		// appears if the device is held any other way.
		if (getConfig().isLandscapeOnly()) {
			mCameraControlsFragment.onOrientationChanged(Surface.ROTATION_0);
			if (SensorUtil.getCurrentOrientation() != Surface.ROTATION_0) {
				showOrientWarning();
			}
		} else {
			mCameraControlsFragment.onOrientationChanged(SensorUtil.getCurrentOrientation());
		}

		// The quality view stays hidden until onStreamStart.
		mVideoQualityView.setOrientation(Surface.ROTATION_0);
		mVideoQualityView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Capture mode takes pictures, so it gets picture autofocus; every other mode gets video autofocus.
	 */
	private void initFocusMode() {
		if (TortazaPrefs.getLastCameraMode(getApplicationContext()) == CameraControlsFragment.MODE_CAPTURE) {
			mCameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else {
			mCameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
	}

	private void handleOrientationChange(final int orientation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCameraControlsFragment != null) {
					// Audio-only mode without the landscape lock follows every orientation, even
					// while streaming. In every other case, streaming or the landscape lock only
					// accepts the orientation the controls already have. For example, with
					// controls at ROTATION_90, a report of ROTATION_0 shows the warning and leaves
					// them at 90, and a later ROTATION_90 hides it.
					if (isAudioOnlyMode() && !getConfig().isLandscapeOnly()) {
						hideOrientWarning();
						mCameraControlsFragment.onOrientationChanged(orientation);
						mVideoQualityView.setOrientation(orientation);
					} else {
						if (getApp().mTortazaEngine.isStreaming() || getConfig().isLandscapeOnly()) {
							// Allow only same orientations
							if (orientation == mCameraControlsFragment.getOrientation()) {
								hideOrientWarning();
								mCameraControlsFragment.onOrientationChanged(orientation);
								mVideoQualityView.setOrientation(orientation);
							} else {
								showOrientWarning();
							}
						} else {
							hideOrientWarning();
							mCameraControlsFragment.onOrientationChanged(orientation);
							mVideoQualityView.setOrientation(orientation);
						}
					}
				}
			}
		});
	}


	private void initCamSizeSpinner() {
		// The list is final so the selection listener can map a spinner position back to a
		// Camera.Size. Labels read like "1280x720".
		final List<Camera.Size> supportedNativePreviewSizes = mCameraController.getSupportedNativePreviewSizes();
		ArrayList<String> sizeLabels = new ArrayList<>(supportedNativePreviewSizes.size());
		for (Camera.Size size : supportedNativePreviewSizes) {
			sizeLabels.add(size.width + "x" + size.height);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, sizeLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerPreviewSize.setAdapter(adapter);
		// Spinner positions match list indices because sizeLabels was built in the same order;
		// onItemSelected relies on that too.
		mSpinnerPreviewSize.setSelection(supportedNativePreviewSizes.indexOf(mCameraController.getNativePreviewSize()));
		mSpinnerPreviewSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Guards against selections arriving while the controller is unset.
				if (mCameraController != null) {
					Camera.Size size = supportedNativePreviewSizes.get(position);
					mCameraController.setNativePreviewSize(size);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void showOrientWarning() {
		// Visibility is reapplied on every call, but the animation is reset and started only when
		// the warning was not already showing. Alpha is set back to 1 so the blink starts from
		// fully opaque.
		if (ivNoRotate != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivNoRotate.setVisibility(View.VISIBLE);
					if (!isOrientWarningShowing) {
						ivNoRotate.clearAnimation();
						ivNoRotate.setAlpha(1f);
						ivNoRotate.startAnimation(blinkAnimation);
						isOrientWarningShowing = true;
					}
				}
			});
		}
	}

	private void hideOrientWarning() {
		if (ivNoRotate != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing the animation stops the blink. Without it, the running animation
					// would keep acting on the hidden view until the next show.
					ivNoRotate.setVisibility(View.GONE);
					if (isOrientWarningShowing) {
						ivNoRotate.clearAnimation();
						ivNoRotate.setAlpha(1f);
						ivNoRotate.setVisibility(View.GONE);
						isOrientWarningShowing = false;
					}
				}
			});
		}
	}

	/**
	 * Capture mode is picture taking (see onCameraClick and initFocusMode). Order matters: without
	 * picture sending the mode becomes stream, but with no streaming at all the second check wins and
	 * it becomes capture.
	 */
	private void initControlVisibility() {
		// Stream-only indicators start hidden; onShootingModeChange and onStreamStart reveal them.
		tvAudioStreamOnly.setVisibility(View.GONE);
		mVisualizerView.setVisibility(View.GONE);
		hideOrientWarning();
		if (!getConfig().isPictureMessageSendingSupported()) {
			TortazaPrefs.setLastCameraMode(getApplicationContext(), CameraControlsFragment.MODE_STREAM);
		}

		if (!getConfig().isAudioStreamingSupported() && !getConfig().isVideoStreamingSupported()) {
			TortazaPrefs.setLastCameraMode(getApplicationContext(), CameraControlsFragment.MODE_CAPTURE);
		}
	}


	/**
	 * Audio-only mode never reports busy because it does not need the camera. Otherwise the camera
	 * counts as busy until the fragment is ready, the controller exists and the controller itself
	 * is idle.
	 */
	public boolean isCameraBusy() {
		if (!isAudioOnlyMode() && (mCameraController == null || mTortazaCameraFragment == null || !mTortazaCameraFragment.isCameraReady() || mCameraController.isCameraBusy())) {
			return true;
		} else {
			return false;
		}
	}

	public void onCameraChange() {
		// Switching is ignored until the camera is ready. The saved facing is read back from the
		// fragment after the switch rather than taken from the requested constant.
		if (mTortazaCameraFragment.isCameraReady()) {
			if (mTortazaCameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mTortazaCameraFragment.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
			} else {
				mTortazaCameraFragment.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
			}
			TortazaPrefs.setLastCameraFacing(getApplicationContext(), mTortazaCameraFragment.getCameraFacing());
		}
	}

	public boolean onCameraClick() {
		// Returns the fragment's takePicture result only in capture mode with picture sending
		// enabled; any other case returns false without touching the camera.
		if (TortazaPrefs.getLastCameraMode(getApplicationContext()) == CameraControlsFragment.MODE_CAPTURE && getConfig().isPictureMessageSendingSupported()) {
			return mTortazaCameraFragment.takePicture();
		} else {
			return false;
		}
	}

	public void onStreamClick() {
		// Cleared first so an earlier pending request can't survive a new click. When not
		// connected, the flag is set and startConnection called; onConnected then calls
		// startStreaming.
		mStartStreamAfterConnecting = false;
		if (getApp().mTortazaEngine.isStreaming()) {
			getApp().mTortazaEngine.stopStreaming();
		} else {
			if (getApp().mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
				startStreaming();
			} else {
				mStartStreamAfterConnecting = true;
				startConnection();
				mCameraControlsFragment.updateStatusText(null);
			}
		}
	}

	private void startStreaming() {
		mStartStreamAfterConnecting = false;
		if (mCameraControlsFragment != null) {
			mCameraControlsFragment.updateStatusText("Starting stream");
		}

		// The current sensor orientation is fixed as the video orientation at stream start;
		// handleOrientationChange then holds the controls to it.
		getApp().mTortazaEngine.setStreamingVideoOrientation(SensorUtil.getCurrentOrientation());
		// The no-mode overload is used only when both audio and video are supported; a single
		// supported type picks VIDEO_ONLY or AUDIO_ONLY. With neither, the screen cannot stream
		// and closes.
		if (getConfig().isAudioStreamingSupported() && getConfig().isVideoStreamingSupported()) {
			getApp().mTortazaEngine.startStreaming(this);
		} else if (getConfig().isVideoStreamingSupported()) {
			getApp().mTortazaEngine.startStreaming(Tortaza.STREAM_MODE.VIDEO_ONLY, this);
		} else if (getConfig().isAudioStreamingSupported()) {
			getApp().mTortazaEngine.startStreaming(Tortaza.STREAM_MODE.AUDIO_ONLY, this);
		} else {
			// Error
			showToast("Streaming Unavailable");
			finish();
		}
	}

	public String onCameraFlashChange(String mode) {
		if(mCameraController == null) {
			return "unsupported";
		}
        
		// The mode is read back after setting, because the controller may keep a different mode
		// from the one requested. For the front camera the mode is still applied to the
		// controller, but "unsupported" is returned and nothing is saved. That way a front-camera
		// change never overwrites the back camera's stored flash mode.
		mCameraController.setFlashMode(mode);
        mode = mCameraController.getFlashMode();
		
        if(mTortazaCameraFragment.getCameraFacing() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            TortazaPrefs.setLastFlashMode(getApplicationContext(), mode);
        } else {
            return "unsupported";
        }
        
        return mode;
	}

	public boolean onMicStatusChange(boolean mute) {
		// Without audio streaming support the engine is always muted, whatever was asked. The
		// return value is the engine's own mute state, so callers show what actually took effect.
		getApp().mTortazaEngine.setMuteAudio((!getConfig().isAudioStreamingSupported()) ? true : mute);
		return getApp().mTortazaEngine.getMuteAudio();
	}

	/**
	 * Capture mode stops any live stream and restores the saved flash mode. Other modes turn
	 * the flash off and stop preview only in audio-only mode. Always returns false.
	 */
	public boolean onShootingModeChange(int mode) {
		// Saved first so onCameraClick and initFocusMode see the new mode.
		TortazaPrefs.setLastCameraMode(getApplicationContext(), mode);
		tvAudioStreamOnly.setVisibility(View.GONE);
		mVisualizerView.setVisibility(View.GONE);

		if (mode == CameraControlsFragment.MODE_CAPTURE) {
			if (getApp().mTortazaEngine.isStreaming()) {
				getApp().mTortazaEngine.stopStreaming();
			}
			if (getConfig().isPictureMessageSendingSupported()) {
				mTortazaCameraFragment.startPreview();
			} else {
				mTortazaCameraFragment.stopPreview();
			}
			// Capture mode restores the last saved flash mode through onCameraFlashChange, which
			// also re-saves it when the back camera is active.
			onCameraFlashChange(TortazaPrefs.getLastFlashMode(getApplicationContext()));

		} else {
			// When video is unsupported but the mode is not audio-only, the preview is left as it
			// was.
			if (getConfig().isVideoStreamingSupported()) {
				mTortazaCameraFragment.startPreview();
			} else if (isAudioOnlyMode()) {
				tvAudioStreamOnly.setVisibility(View.VISIBLE);
				mTortazaCameraFragment.stopPreview();
			}
			onCameraFlashChange(Camera.Parameters.FLASH_MODE_OFF);
		}

		return false;
	}
	
	public void onSettingsClicked() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

	public void onHardwareCameraClick() {
		if (mCameraControlsFragment != null) {
			mCameraControlsFragment.onHardwareCameraClick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preview is restarted only when video streaming is supported.
		if (mTortazaCameraFragment != null && getConfig().isVideoStreamingSupported()) {
			mTortazaCameraFragment.startPreview();
		}
		mSpinnerPreviewSize.setVisibility(TortazaPrefs.getShowAdvCamParams(getApplicationContext()) ? View.VISIBLE : View.GONE);
		// Rebuilt on each resume with the current audio-only flag, which comes from the
		// configuration.
		mLocalMediaHandler = new LocalMediaHandler(getApp(), isAudioOnlyMode());
		mSensorUtil.startSensorUpdates();
		// A connection is started on every resume; onConnected starts a stream only if a request
		// is pending.
		startConnection();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any live stream is stopped when the screen leaves the foreground. Sensor updates and
		// push-to-talk listening stop with it.
		if(getApp().mTortazaEngine.isStreaming()) {
			getApp().mTortazaEngine.stopStreaming();
		}
		mSensorUtil.stopSensorUpdates();
		getApp().mTortazaEngine.stopPushToTalkListening();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events go first to CameraInteractionUtil with the camera fragment and zoom
		// indicator; only events it does not consume reach the default handling.
		if (CameraInteractionUtil.dispatchKeyEvent(event, mTortazaCameraFragment, mZoomIndicator)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		// Fulfils a request made by onStreamClick or re-armed after connection loss.
		if (mStartStreamAfterConnecting) {
			startStreaming();
		}
		if (mCameraControlsFragment != null) {
			mCameraControlsFragment.updateStatusText(null);
		}
	}

	@Override
	protected void onReconnecting() {
		super.onReconnecting();
		if (mCameraControlsFragment != null) {
			mCameraControlsFragment.updateStatusText(null);
		}
		// Reconnecting, disconnecting and failing all tear down the stream UI through the same
		// path.
		stopStreamDueToConnectionLoss();
	}

	@Override
	protected void onDisconnected() {
		super.onDisconnected();
		if (mCameraControlsFragment != null) {
			mCameraControlsFragment.updateStatusText(null);
		}
		stopStreamDueToConnectionLoss();
	}

	@Override
	protected void onConnectionFailed(Tortaza.CONNECTION_ERROR error) {
		super.onConnectionFailed(error);
		// The flag is cleared, but stopStreamDueToConnectionLoss sets it again if a stream had
		// been running. For example, a failure mid-stream leaves it true, so streamStopped does
		// not finish and the next onConnected restarts streaming.
		mStartStreamAfterConnecting = false;
		if (mCameraControlsFragment != null) {
			mCameraControlsFragment.updateStatusText(null);
		}
		stopStreamDueToConnectionLoss();
	}

	private void stopStreamDueToConnectionLoss() {
		// Re-arms an automatic restart only when a stream had actually started. wasStreaming is
		// then cleared so a second loss in a row does not re-arm it again.
		if (wasStreaming) {
			mStartStreamAfterConnecting = true;
		}
		wasStreaming = false;
		streamStopped(false);
	}

	@Override
	public void onStreamStart() {
		mVideoQualityView.setVisibility(View.VISIBLE);
		// While streaming, the volume keys control the music stream; streamStopped restores the
		// default.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		wasStreaming = true;
		if (mTelephonyManager != null) {
			// Call-state events are only listened for while a stream runs; streamStopped
			// unregisters with LISTEN_NONE.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		if (getConfig().isPushToTalkSupported()) {
			getApp().mTortazaEngine.startPushToTalkListening();
		}
		if (isAudioOnlyMode()) {
			showVisualizer(true);
		}
		if (mCameraControlsFragment != null) {
			mCameraControlsFragment.onStreamingStatusChanged(true);
		}
		// The preview size cannot change mid-stream; streamStopped enables the spinner again.
		mSpinnerPreviewSize.setEnabled(false);
	}

	@Override
	public void onStreamEnd() {
		streamStopped(false);
	}

	@Override
	public void onStreamError(Tortaza.STREAM_STATUS error) {
		streamStopped(true);
	}

	private void streamStopped(boolean error) {
		mVideoQualityView.setVisibility(View.INVISIBLE);
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		// Reapplies the current sensor orientation, because with streaming over only the landscape
		// lock can still block it.
		handleOrientationChange(SensorUtil.getCurrentOrientation());
		getApp().mTortazaEngine.stopPushToTalkListening();
		showVisualizer(false);

		if (mCameraControlsFragment != null) {
			mCameraControlsFragment.onStreamingStatusChanged(false);
		}

		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		// An error only shows a toast. A normal stop finishes the activity when no restart is
		// pending and text message sending is supported. A stop from connection loss with a
		// pending restart keeps the screen open.
		if (error) {
			showToast("Failed to stream. Please try again");
		} else if (!mStartStreamAfterConnecting && getConfig().isTextMessageSendingSupported()) {
			finish();
		}
		mSpinnerPreviewSize.setEnabled(true);
	}
	
	@Override
	public void onStreamingQualityChanged(int quality) {
		mVideoQualityView.setQuality(quality);
	}

	public void onStreamEnd(long duration) {
		// Not an interface override. It saves the stream with its duration only when the
		// getSaveVideo preference is false.
		if (!TortazaPrefs.getSaveVideo(getApplicationContext())) {
			mLocalMediaHandler.saveVideoStream(duration);
		}
	}

	public boolean isAudioOnlyMode() {
		// True only when audio is supported and video is not; isVideoOnlyMode is the mirror case.
		return getConfig().isAudioStreamingSupported() && !getConfig().isVideoStreamingSupported();
	}

	public boolean isVideoOnlyMode() {
		return !getConfig().isAudioStreamingSupported() && getConfig().isVideoStreamingSupported();
	}

	private void showVisualizer(final boolean show) {
		// Posted to the UI thread so stream callbacks can call it from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (show) {
					mVisualizerView.setVisibility(View.VISIBLE);
				} else {
					mVisualizerView.setVisibility(View.GONE);
				}
			}
		});
	}

	PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// The state argument is not used; CallStateUtil decides whether a call is active.
			super.onCallStateChanged(state, incomingNumber);

			if (CallStateUtil.isCallActive(getApplicationContext())) {
				onStreamingOnCall();
			}
		}
	};

	private void onStreamingOnCall() {
		// Only a dialog is shown; streaming continues through the call.
		if (getApp().mTortazaEngine.isStreaming()) {
			showDialog("Streaming interrupted by phone call. Audio may not be streamed during the session");
		}
	}

	@Override
	public void onBackPressed() {
		// While streaming, back only stops the stream. If the end then reaches streamStopped, that
		// method may finish the activity itself.
		if (getApp().mTortazaEngine.isStreaming()) {
			getApp().mTortazaEngine.stopStreaming();
		} else {
			finish();
		}
	}
}
