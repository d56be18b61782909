/*
 * Runs a camera preview inside a fragment. It opens the hardware camera for the chosen facing,
 * binds it to either a SurfaceView or a TextureView, and releases it when the surface or the
 * fragment goes away. The open camera, the preview flag, the display orientation and the capture
 * flag are static fields, so every instance of this fragment shares them. Preview begins only when
 * a camera is open and the active view's surface exists: startPreview opens the camera, and the
 * surface callbacks start or restart the preview. Each touch on the preview goes first to
 * pinch-zoom, then to a delayed tap-to-focus that a second finger cancels, and last to an optional
 * client listener.
 */
package com.tortaza.sdk.camera;

import android.app.Fragment;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.tortaza.sdk.R;
import com.tortaza.sdk.TortazaDeveloper;
import com.tortaza.sdk.internal.InternalPreferences;
import com.tortaza.sdk.internal.media.TortazaVideoRecorder;
import com.tortaza.sdk.internal.utils.CameraUtil;
import com.tortaza.sdk.internal.utils.DisplayUtil;
import com.tortaza.sdk.internal.utils.SensorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both surface callback interfaces so that one object can serve whichever view
 * initPreviewView registers it with.
 */
public class TortazaCameraFragment extends Fragment implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

    /**
     * Set true only after Camera.startPreview returns, and cleared first thing in
     * stopCameraPreview; startPreview and startCameraPreview do nothing while it is true.
     */
    private static boolean isPreviewing = false;
    /**
     * Null means no camera is open; stopPreviewAndReleaseCamera releases and nulls it, and
     * safeCameraOpen does that before each open.
     */
    private static Camera mCamera;
    /**
     * Holds the last value passed to setDisplayOrientation, or 0 until one is computed.
     */
    private static int cameraDisplayOrientation = 0;
    /**
     * False from the moment takePicture starts until its JPEG callback runs or the capture throws;
     * startCameraPreview also resets it to true.
     */
    private static boolean readyToCapture = true;
    /**
     * The finger travel, in the units of DisplayUtil.getScreenDiagonalLength, that spans the whole
     * zoom range: a diagonal of 2400 gives 800, and with a maximum zoom of 40 each level then
     * needs 20.
     */
    private final float ZOOM_MAX_LENGTH = DisplayUtil.getScreenDiagonalLength() / 3.0F;
    /**
     * A single-finger tap is focused only after this many milliseconds, so a second finger
     * arriving in that window can still cancel it.
     */
    private static final long FOCUS_CANCEL_ON_MULTI_TOUCH_DELAY = 500L;
    private TortazaSurfaceView mTortazaSurfaceView;
    private TortazaTextureView mTortazaTextureView;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceTexture mSurfaceTexture;
    private TortazaCameraController mTortazaCameraController;
    private TortazaCamera.PictureCallback mPictureCallback;
    private TortazaCamera.AutoFocusCallback mAutoFocusCallback;
    private TortazaCamera.AutoFocusMoveCallback mAutoFocusMoveCallback;
    private TortazaVideoRecorder.CameraFrameBufferListener mCameraFrameBufferListener;
    private ArrayList<CameraFacingChangeListener> mCameraFacingChangeListenerList;
    private View.OnTouchListener mClientTouchListener;
    /**
     * The last event handed to focusOnTouchEvent, reused by onFocusButtonPressed to focus on the
     * same point again.
     */
    private MotionEvent mFocusTouchEvent;
    private View mParentView;
    private int mCameraFacing;
    private int fragmentRotation;
    private TortazaCamera.PREVIEW_VIEW mPreviewView = TortazaCamera.PREVIEW_VIEW.TEXTURE_VIEW;
    /**
     * Passed unchanged to the active view's setPreviewMode; the views decide its meaning.
     */
    private int mPreviewMode = 1;
    private boolean mFocusOnTouch;
    private boolean mPinchToZoom;
    /**
     * False while an autofocus request is outstanding; only onFocusButtonPressed checks it.
     */
    private boolean isReadyToFocus;
    /**
     * Change in finger spacing that moves the zoom by one level, set by initZoom.
     */
    private float zoomStepSize;
    private VidiceCameraStateListener mVidiceCameraStateListener;
    /**
     * Finger spacing at the start of the current pinch; 0 means no baseline is recorded yet.
     */
    private float mInitialDist;
    /**
     * Zoom level read when the baseline spacing was recorded; pinch steps are added to it.
     */
    private int initialZoomLevel;
    private TortazaCamera.OnZoomChangeListener mZoomListener;
    private ScaleGestureDetector detector;
    /**
     * A copy of the latest single-finger ACTION_DOWN, waiting for the delay to run out.
     */
    private MotionEvent mPendingFocusEvent;
    /**
     * Created in onCreateView, so the delayed focus runs on the thread that created the view.
     */
    private Handler mMultiTouchCancelHandler;

    /**
     * Focus-on-touch and pinch-zoom start enabled, the TextureView is the default, and the
     * rotation of 90 holds only until initCamera reads the real one.
     */
    public TortazaCameraFragment() {
        fragmentRotation = 90;
        isReadyToFocus = true;
        mVidiceCameraStateListener = null;
        mPictureCallback = null;
        mAutoFocusCallback = null;
        mAutoFocusMoveCallback = null;
        mCameraFrameBufferListener = null;
        mFocusOnTouch = true;
        mCameraFacingChangeListenerList = null;
        mClientTouchListener = null;
        mFocusTouchEvent = null;
        mPreviewView = TortazaCamera.PREVIEW_VIEW.TEXTURE_VIEW;
        mPreviewMode = 1;
        mPinchToZoom = true;
        mInitialDist = 0;
        initialZoomLevel = 0;
    }

    /**
     * Sensor orientation and screen rotation combine differently per facing. Front camera, sensor
     * 270, rotation 90: (270+90)%360 = 0, then (360-0)%360 = 0. Back camera, sensor 90, rotation
     * 0: (90-0+360)%360 = 90. With no open camera nothing happens, and the stored orientation
     * keeps its old value.
     */
    private static void setCameraDisplayOrientation(int rotationDegrees, int cameraIndex) {

        if (mCamera != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            int result;

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + rotationDegrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - rotationDegrees + 360) % 360;
            }
            cameraDisplayOrientation = result;
            mCamera.setDisplayOrientation(result);
        }
    }

    /**
     * Scans the cameras in index order and returns the first one whose facing matches, or -1 when
     * none does; setCameraFacing and the has*Camera checks rely on that -1.
     */
    static int getCameraId(int cameraFacing) {
        int cameraIndex;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (cameraIndex = 0; cameraIndex < Camera.getNumberOfCameras(); cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                return cameraIndex;
            }
        }
        return -1;
    }

    public static boolean hasFrontCamera() {
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) != -1;
    }

    public static boolean hasBackCamera() {
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK) != -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No camera is opened here. The views must be looked up before the controller, the preview
        // view and the touch listeners use them, and the handler must exist before any touch can
        // post to it.
        mParentView = inflater.inflate(R.layout.layout_camera_preview, container, false);
        mTortazaSurfaceView = (TortazaSurfaceView) mParentView.findViewById(R.id.view_camera_preview);
        mTortazaTextureView = (TortazaTextureView) mParentView.findViewById(R.id.view_camera_texture);
        mTortazaCameraController = new TortazaCameraController(this);
        // The facing restored from preferences is the one that setCameraFacing last stored.
        mCameraFacing = InternalPreferences.getLastCamFace(getActivity());
        initPreviewView();
        mMultiTouchCancelHandler = new Handler();
        setFocusOnTouch(mFocusOnTouch);
        setPreviewDisplayMode();
        return mParentView;
    }

    /**
     * Only two-pointer events zoom. A pointer-down clears the baseline. The first move after that
     * records the spacing and the current level and returns without zooming. Later moves cancel
     * autofocus and step the zoom. An up event, or any event with another pointer count, stops the
     * zoom and clears the baseline. Nothing happens without a camera or its parameters.
     */
    private void handlePinchZoom(MotionEvent event) {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if (params == null) {
                return;
            }
            int action = event.getAction();
            if (event.getPointerCount() == 2) {
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    mInitialDist = 0;
                } else if (action == MotionEvent.ACTION_MOVE && (params.isZoomSupported() || params.isSmoothZoomSupported())) {
                    if (mInitialDist == 0) {
                        mInitialDist = DisplayUtil.getFingerSpacing(event);
                        initZoom();
                        return;
                    }
                    // Any autofocus in progress is cancelled before each zoom step is applied.
                    mCamera.cancelAutoFocus();
                    handleZoom(event);
                } else if (action == MotionEvent.ACTION_UP) {
                    cancelZoom();
                    mInitialDist = 0;
                }
            } else {
                cancelZoom();
                mInitialDist = 0;
            }
        }
    }

    private void initZoom() {
        // Float division: getMaximumZoom returns 1 when no camera is open, and a maximum of 0
        // gives infinity rather than an exception; handleZoom returns early in that case.
        zoomStepSize = ZOOM_MAX_LENGTH / getMaximumZoom();
        initialZoomLevel = getZoom();
    }

    /**
     * Example: baseline 300, start level 10, step 20. A spacing of 370 gives (70/20) = 3 steps, so
     * level 13; a spacing of 250 gives -50/20 = -2, so level 8.
     */
    private void handleZoom(MotionEvent event) {
        if (mInitialDist == 0 || getMaximumZoom() == 0)
            return;

        float newDist = DisplayUtil.getFingerSpacing(event);
        // The cast truncates toward zero, so in either direction nothing changes until a full step
        // is covered.
        int stepDiff = (int) ((newDist - mInitialDist) / zoomStepSize);
        int newZoomLevel = initialZoomLevel + stepDiff;

        // Once the computed level passes the range by a step, the baseline is re-taken here.
        // Fingers moving back then respond at once instead of first unwinding the overshoot.
        // zoom() still clamps the level.
        if (newZoomLevel <= -1 || newZoomLevel >= (getMaximumZoom() + 1)) {
            mInitialDist = DisplayUtil.getFingerSpacing(event);
            initZoom();
        }
        zoom(newZoomLevel);
    }

    /**
     * Runs pinch-zoom first, then focus scheduling, then the client listener, whose answer is
     * returned. With no client listener it returns true, which keeps the rest of the gesture
     * coming to this view.
     */
    private boolean onPreviewTouch(View v, MotionEvent event) {
        boolean toReturn = true;

        if (mPinchToZoom)
            handlePinchZoom(event);
        if (mFocusOnTouch && (event != null)) {
            if ((event.getPointerCount() == 1) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                // The event is copied because the framework may recycle the original once dispatch
                // returns.
                mPendingFocusEvent = MotionEvent.obtain(event);
                // Reposting replaces any pending tap, so only the latest single-finger down is
                // focused, 500 ms later.
                mMultiTouchCancelHandler.removeCallbacks(mMultiTouchCancelFocusRunnable);
                mMultiTouchCancelHandler.postDelayed(mMultiTouchCancelFocusRunnable, FOCUS_CANCEL_ON_MULTI_TOUCH_DELAY);
            } else if (event.getPointerCount() > 1) {
                // A second finger inside the delay drops the pending focus, so a pinch does not
                // also refocus.
                mMultiTouchCancelHandler.removeCallbacks(mMultiTouchCancelFocusRunnable);
            }
        }
        if (mClientTouchListener != null) {
            toReturn = mClientTouchListener.onTouch(v, event);
        }
        return toReturn;
    }

    /**
     * safeCameraOpen returns null on any failure and has already reported that exception, so one
     * failed open can reach the state listener twice. On success the controller reads the camera's
     * parameters, and the display orientation follows the activity's current rotation.
     */
    private void initCamera() {
        int cameraIndex = getCameraId(mCameraFacing);
        Camera camera = safeCameraOpen(cameraIndex);
        if (camera != null) {
            mCamera = camera;
            mTortazaCameraController.initCameraParameters();
            fragmentRotation = SensorUtil.getFragmentOrientation(getActivity());
            setCameraDisplayOrientation(fragmentRotation, cameraIndex);
            if (mVidiceCameraStateListener != null) {
                mVidiceCameraStateListener.onCameraReady();
            }
        } else {
            if (mVidiceCameraStateListener != null) {
                mVidiceCameraStateListener.onCameraException(new NullPointerException("Failed to open camera"));
            }
        }
    }

    /**
     * A negative direction adds steps while below the maximum, a positive one subtracts while
     * above zero, and 0 keeps the level. Example: current 5, max 10, direction -1, steps 8 gives
     * 13, which zoom(int) clamps to 10. Returns 0 when there is no camera or zoom is unsupported.
     */
    private int zoom(int zoomDirection, int steps) {
        int toReturn = 0;
        if (mCamera != null && mCamera.getParameters().isZoomSupported()) {
            mCamera.getParameters();
            int maximumZoomLevel = mCamera.getParameters().getMaxZoom();
            int currentZoomLevel = mCamera.getParameters().getZoom();
            if (zoomDirection < 0) {
                if (currentZoomLevel < maximumZoomLevel) {
                    currentZoomLevel += steps;
                }
            } else {
                if (zoomDirection > 0) {
                    if (currentZoomLevel > 0) {
                        currentZoomLevel -= steps;
                    }
                }
            }
            toReturn = zoom(currentZoomLevel);
        }
        return toReturn;
    }

    /**
     * Returns at once, notifying the listener, when the target equals the current level. Otherwise
     * it stops any zoom in progress, clamps the target, and uses smooth zoom when the camera
     * offers it, else a direct setZoom. It returns the level read back from the camera, or 0 with
     * no camera.
     */
    private int zoom(int zoomValue) {
        int currentZoomLevel = 0;
        if (mCamera != null && (mCamera.getParameters().isZoomSupported() || mCamera.getParameters().isSmoothZoomSupported())) {
            Camera.Parameters zoomParameters = mCamera.getParameters();
            int maximumZoomLevel = mCamera.getParameters().getMaxZoom();
            currentZoomLevel = mCamera.getParameters().getZoom();
            // These string-keyed settings travel in zoomParameters, which reach the camera only
            // through setParameters in the direct-zoom branch below.
            zoomParameters.set("mode", "smart-auto");
            zoomParameters.set("zoom-speed", 1);
            if (zoomValue > currentZoomLevel) {
                zoomParameters.set("zoom-action", "optical-tele-start");
            } else if (zoomValue < currentZoomLevel) {
                zoomParameters.set("zoom-action", "optical-wide-start");
            } else if (zoomValue == currentZoomLevel) {
                if (mZoomListener != null) {
                    mZoomListener.onZoomChange(currentZoomLevel);
                }
                return currentZoomLevel;
            }
            // cancelZoom applies its own fresh parameter set and stops any smooth zoom still
            // running before the new level is set.
            cancelZoom();
            // Clamps to the camera's range: 45 with a maximum of 40 becomes 40, and -3 becomes 0.
            currentZoomLevel = Math.max(0, Math.min(zoomValue, maximumZoomLevel));
            if (zoomParameters.isSmoothZoomSupported()) {
                // The level reported to the client is read from the camera's parameters rather
                // than taken from the callback's own argument.
                mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                    @Override
                    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                        if (mZoomListener != null) {
                            mZoomListener.onZoomChange(mCamera.getParameters().getZoom());
                        }
                    }
                });
                mCamera.startSmoothZoom(currentZoomLevel);
                // Read right after the smooth zoom starts, so it can still be the old level rather
                // than the target.
                return mCamera.getParameters().getZoom();
            }
            if (mCamera.getParameters().isZoomSupported()) {
                zoomParameters.setZoom(currentZoomLevel);
                mCamera.setParameters(zoomParameters);
            }
            // Reads back the level the camera actually accepted before reporting it.
            currentZoomLevel = mCamera.getParameters().getZoom();
            if (mZoomListener != null) {
                mZoomListener.onZoomChange(currentZoomLevel);
            }
        }
        return currentZoomLevel;
    }

    /**
     * Shows one preview view, sets the other GONE, and registers this fragment for the visible
     * view's surface events.
     */
    private void initPreviewView() {
        if (mPreviewView == TortazaCamera.PREVIEW_VIEW.SURFACE_VIEW) {
            mTortazaSurfaceView.setVisibility(View.VISIBLE);
            mTortazaTextureView.setVisibility(View.GONE);
            mSurfaceHolder = mTortazaSurfaceView.getHolder();
            mSurfaceHolder.addCallback(this);
        } else {
            mTortazaTextureView.setVisibility(View.VISIBLE);
            mTortazaSurfaceView.setVisibility(View.GONE);
            mTortazaTextureView.setSurfaceTextureListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Releases the camera rather than only pausing it; onResume does not reopen it, so only a
        // call that runs initCamera, such as startPreview, brings the preview back.
        stopPreview();
        super.onPause();
    }

    /**
     * Any camera held here is released first, since Camera.open fails while the device is still
     * held. On an exception the result is null, after logging and notifying the state listener.
     */
    private Camera safeCameraOpen(int id) {
        Camera c = null;
        try {
            stopPreviewAndReleaseCamera();
            c = Camera.open(id);
        } catch (Exception e) {
            TortazaDeveloper.Log.e("Exception", e.getMessage(), e);
            if (mVidiceCameraStateListener != null) {
                mVidiceCameraStateListener.onCameraException(e);
            }
        }
        return c;
    }

    private void startCameraPreview() {
        // Needs an open camera and no running preview.
        if (mCamera == null || isPreviewing) {
            return;
        }
        // The SurfaceView's holder is stored here in either preview mode.
        mSurfaceHolder = mTortazaSurfaceView.getHolder();
        if (mPreviewView == TortazaCamera.PREVIEW_VIEW.SURFACE_VIEW && mSurfaceHolder == null) {
            return;
        }
        // The texture stays null until the TextureView's surface is available, so texture mode
        // waits for onSurfaceTextureAvailable.
        mSurfaceTexture = mTortazaTextureView.getSurfaceTexture();
        if (mPreviewView == TortazaCamera.PREVIEW_VIEW.TEXTURE_VIEW && mSurfaceTexture == null) {
            return;
        }
        readyToCapture = true;
        // Errors from parameter setup are reported by setCameraParameters itself, and the preview
        // still goes ahead.
        setCameraParameters();
        try {
            // Buffers are queued before the preview starts, so frame delivery can begin with the
            // first frame.
            addBufferCallback();
            if (mPreviewView == TortazaCamera.PREVIEW_VIEW.SURFACE_VIEW) {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            } else {
                mCamera.setPreviewTexture(mSurfaceTexture);
            }
            mCamera.startPreview();
            // An IOException from binding the surface leaves the flag false; other runtime
            // exceptions reach the caller, and the surface callbacks catch those.
            isPreviewing = true;
        } catch (IOException e) {
            TortazaDeveloper.Log.e("Exception", e.getMessage(), e);
            if (mVidiceCameraStateListener != null) {
                mVidiceCameraStateListener.onCameraException(e);
            }
        }
    }

    /**
     * Queues four buffers of the size the recorder computes. With a frame listener set, each
     * buffer goes to the listener, which must hand it back through addCallbackBuffer or frames
     * stop once the four are used. Without one, the buffer is requeued at once, so the pool stays
     * at four.
     */
    private void addBufferCallback() {
        mCamera.addCallbackBuffer(new byte[TortazaVideoRecorder.getPreviewBufferSize(mCamera)]);
        mCamera.addCallbackBuffer(new byte[TortazaVideoRecorder.getPreviewBufferSize(mCamera)]);
        mCamera.addCallbackBuffer(new byte[TortazaVideoRecorder.getPreviewBufferSize(mCamera)]);
        mCamera.addCallbackBuffer(new byte[TortazaVideoRecorder.getPreviewBufferSize(mCamera)]);
        mCamera.setPreviewCallbackWithBuffer(
                new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (mCameraFrameBufferListener != null) {
                            mCameraFrameBufferListener.onPreviewFrame(data, camera);
                        } else {
                            camera.addCallbackBuffer(data);
                        }
                    }
                });
    }

    /**
     * Takes the controller's parameters and applies them with the flash forced off, then with the
     * remembered flash mode when the camera lists it. It then sizes the active view to the
     * controller's preview size. Any exception goes to the state listener.
     */
    private void setCameraParameters() {
        try {
            Camera.Parameters camParam = mTortazaCameraController.getCameraParameters();
            String flashMode = camParam.getFlashMode();
            if (flashMode != null && !flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                camParam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(camParam);
            }
            // A remembered mode missing from the supported list, or a null list, leaves the flash
            // at off if it was reset above.
            if (camParam.getSupportedFlashModes() != null && camParam.getSupportedFlashModes().contains(flashMode)) {
                camParam.setFlashMode(flashMode);
            }
            mCamera.setParameters(camParam);
            if (mPreviewView == TortazaCamera.PREVIEW_VIEW.SURFACE_VIEW) {
                mTortazaSurfaceView.setPreviewSize(mTortazaCameraController.getPreviewSize());
                mTortazaSurfaceView.requestLayout();
            } else {
                mTortazaTextureView.setPreviewSize(mTortazaCameraController.getPreviewSize());
                mTortazaTextureView.requestLayout();
            }
        } catch (Exception e) {
            if (mVidiceCameraStateListener != null) {
                mVidiceCameraStateListener.onCameraException(e);
            }
        }
    }

    /**
     * Only stores the holder; the preview starts from surfaceChanged, which follows creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    /**
     * Restarts the preview on every format or size change; it stops first because
     * startCameraPreview returns early while a preview is marked running.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mSurfaceHolder.getSurface() != null) {
            stopCameraPreview();
            try {
                startCameraPreview();
            } catch (Exception e) {
                if (mVidiceCameraStateListener != null) {
                    mVidiceCameraStateListener.onCameraException(e);
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera itself, so a new surface shows a preview only after initCamera runs
        // again.
        stopPreviewAndReleaseCamera();
    }

    /**
     * Starts the preview only if a camera is already open; otherwise startCameraPreview returns
     * and a later startPreview does the work.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            mSurfaceTexture = surface;
            startCameraPreview();
        } catch (Exception e) {
            if (mVidiceCameraStateListener != null) {
                mVidiceCameraStateListener.onCameraException(e);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only records the texture; a size change does not restart the preview in texture mode.
        mSurfaceTexture = surface;
    }

    /**
     * The camera is released as soon as the texture goes away, and the view then releases the
     * texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopPreviewAndReleaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called for each new frame; it keeps the stored texture current.
        mSurfaceTexture = surface;
    }

    /**
     * The flag is cleared before the calls that can throw, so a failed stop still reads as not
     * previewing. All exceptions here are swallowed, and the preview display and buffer callback
     * are detached.
     */
    private void stopCameraPreview() {
        isPreviewing = false;
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(null);
                mCamera.setPreviewCallbackWithBuffer(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing when no camera is open; after it runs, only initCamera can open one again.
     */
    private void stopPreviewAndReleaseCamera() {
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public int getCameraDisplayOrientation() {
        // Static, so it reflects the last orientation computed by any instance.
        return cameraDisplayOrientation;
    }

    public Surface getPreviewSurface() {
        // Null only until some holder has been stored.
        return mSurfaceHolder == null ? null : mSurfaceHolder.getSurface();
    }

    /**
     * The list is created on first use, and a listener equal to one already present is not added a
     * second time.
     */
    public void setCameraFacingChangedListener(CameraFacingChangeListener cameraFacingChangedListener) {
        if (mCameraFacingChangeListenerList == null) {
            mCameraFacingChangeListenerList = new ArrayList<>();
        }
        if (!mCameraFacingChangeListenerList.contains(cameraFacingChangedListener)) {
            mCameraFacingChangeListenerList.add(cameraFacingChangedListener);
        }
    }

    boolean isCameraBusy() {
        // True while a capture started by takePicture has not yet finished.
        return !readyToCapture;
    }

    /**
     * Restarting applies the current controller parameters and resizes the view; it stops first to
     * pass the isPreviewing guard.
     */
    void onCameraParameterChanged() {
        stopCameraPreview();
        startCameraPreview();
    }

    /**
     * initCamera releases the current camera through safeCameraOpen, which also clears
     * isPreviewing, so the start that follows is not skipped. Listeners are told about the new
     * facing even when the open failed.
     */
    void onCameraFacingChanged() {
        initCamera();
        startCameraPreview();
        if (mCameraFacingChangeListenerList != null) {
            for (CameraFacingChangeListener cameraFacingChangedListener : mCameraFacingChangeListenerList) {
                if (cameraFacingChangedListener != null) {
                    cameraFacingChangedListener.onCameraFacingChanged(getCameraFacing());
                }
            }
        }
    }

    public Camera getCurrentCamera() {
        return mCamera;
    }

    /**
     * A listener set here receives each preview buffer and must return it to the camera.
     */
    public void setVideoPreviewBufferAvailableListener(TortazaVideoRecorder.CameraFrameBufferListener cameraBufferAvailableListener) {
        mCameraFrameBufferListener = cameraBufferAvailableListener;
    }

    /**
     * Focuses and meters on the touched point. It first cancels any running autofocus, then sets
     * the focus and metering areas the camera supports, switches to auto focus, and starts a focus
     * run. When that run ends, the user's own focus mode comes back if the camera lists it.
     * Nothing happens without an event, a camera or a supported user focus mode.
     */
    private void focusOnTouchEvent(MotionEvent event) {
        int previewHeight;
        int previewWidth;
        // Set true first, so that every early return leaves focusing available.
        isReadyToFocus = true;

        if (mPreviewView == TortazaCamera.PREVIEW_VIEW.SURFACE_VIEW) {
            previewWidth = mTortazaSurfaceView.getWidth();
            previewHeight = mTortazaSurfaceView.getHeight();
        } else {
            previewWidth = mTortazaTextureView.getWidth();
            previewHeight = mTortazaTextureView.getHeight();
        }

        if ((event == null) || (mCamera == null) || (previewWidth == -1) || (previewHeight == -1)) {
            return;
        }
        // Stored before the support check, so the focus button reuses the point even when tap
        // focus was not supported.
        mFocusTouchEvent = event;
        if ((getCameraController() == null) || (!CameraUtil.isFocusOnTouchSupported(getCameraController().getUserFocusMode()))) {
            return;
        }
        mCamera.cancelAutoFocus();
        final Rect tapArea = CameraUtil.getTapRect(event, previewWidth, previewHeight);
        if (mAutoFocusCallback != null) {
            mAutoFocusCallback.onAutoFocusStarted(tapArea);
        }
        final Rect focusRect = CameraUtil.calculateFocusArea(event.getX(), event.getY(), 1f, previewWidth, previewHeight);
        // The metering area uses a scale of 1.5 around the same point, where the focus area uses
        // 1.
        final Rect meteringRect = CameraUtil.calculateFocusArea(event.getX(), event.getY(), 1.5f, previewWidth, previewHeight);
        final Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusArea = new ArrayList<Camera.Area>(1);
            // 700 is the area's weight within the camera's range of 1 to 1000.
            focusArea.add(new Camera.Area(focusRect, 700));
            parameters.setFocusAreas(focusArea);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringArea = new ArrayList<Camera.Area>(1);
            meteringArea.add(new Camera.Area(meteringRect, 700));
            parameters.setMeteringAreas(meteringArea);
        }

        // switch to auto focus for the tap, then restore the user's focus mode
        try {
            // Cleared before the request; only the completion callback or the catch below sets it
            // true again.
            isReadyToFocus = false;
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.setParameters(parameters);
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    isReadyToFocus = true;
                    if (mAutoFocusCallback != null) {
                        mAutoFocusCallback.onAutoFocus(tapArea, success);
                    }
                    // Fresh parameters are read inside the callback rather than reusing the set
                    // sent before focusing.
                    Camera.Parameters params = mCamera.getParameters();
                    if (parameters.getSupportedFocusModes() != null &&
                            params.getSupportedFocusModes().contains(getCameraController().getUserFocusMode())) {
                        params.setFocusMode(getCameraController().getUserFocusMode());
                    }
                    mCamera.setParameters(params);
                }
            });
        } catch (Exception e) {
            isReadyToFocus = true;
            if (mAutoFocusCallback != null) {
                mAutoFocusCallback.onAutoFocus(tapArea, false);
            }
        }
    }

    /**
     * Only the active view receives the mode; setRenderingView reapplies it after switching views.
     */
    private void setPreviewDisplayMode() {
        if (mPreviewView == TortazaCamera.PREVIEW_VIEW.SURFACE_VIEW) {
            mTortazaSurfaceView.setPreviewMode(mPreviewMode);
        } else {
            mTortazaTextureView.setPreviewMode(mPreviewMode);
        }
    }

    public void setVidiceCameraStateListener(VidiceCameraStateListener vidiceCameraStateListener) {
        mVidiceCameraStateListener = vidiceCameraStateListener;
    }

    public TortazaCameraController getCameraController() {
        return mTortazaCameraController;
    }

    public void startPreview() {
        // When no preview is running, reopens the camera and starts it; the actual start still
        // waits for the active view's surface.
        if (!isPreviewing) {
            initCamera();
            startCameraPreview();
        }
    }

    public void stopPreview() {
        // Releases the camera as well as stopping the preview.
        stopPreviewAndReleaseCamera();
    }

    public boolean isPreviewRunning() {
        return isPreviewing;
    }

    public void setPreviewDisplayMode(int previewMode) {
        mPreviewMode = previewMode;
        setPreviewDisplayMode();
    }

    public TortazaCamera.PREVIEW_VIEW getRenderingView() {
        return mPreviewView;
    }

    public void setRenderingView(TortazaCamera.PREVIEW_VIEW previewView) {
        // A changed view releases the camera, swaps and registers the new view, reapplies the
        // display mode, and reopens the camera; passing the current view does nothing.
        if (mPreviewView != previewView) {
            stopPreview();
            mPreviewView = previewView;
            initPreviewView();
            setPreviewDisplayMode();
            startPreview();
        }
    }

    public boolean setCameraFacing(int cameraFacing) {
        boolean toReturn = false;
        // Returns true only for a facing that exists and differs from the current one. The choice
        // is saved before the camera is reopened, so later views start with it, and true is
        // returned even if that open fails.
        if (getCameraId(cameraFacing) != -1 && mCameraFacing != cameraFacing) {
            mCameraFacing = cameraFacing;
            InternalPreferences.setLastCamFace(cameraFacing, getActivity());
            onCameraFacingChanged();
            toReturn = true;
        }
        return toReturn;
    }

    public int getCameraFacing() {
        return mCameraFacing;
    }

    public boolean isCameraReady() {
        // True once a camera is open, even before any preview runs.
        return mCamera != null;
    }

    public int getFragmentWidth() {
        // Returns 0 before the view is created, and likewise before it has been laid out.
        return (mParentView != null) ? mParentView.getWidth() : 0;
    }

    public int getFragmentHeight() {
        return (mParentView != null) ? mParentView.getHeight() : 0;
    }

    public int stepZoom(int zoomDirection, int step) {
        // A negative direction zooms in and a positive one zooms out, as zoom(int, int) defines.
        return zoom(zoomDirection, step);
    }

    public int getZoom() {
        int toReturn = 0;
        if (mCamera != null && mCamera.getParameters() != null) {
            toReturn = mCamera.getParameters().getZoom();
        }
        return toReturn;
    }

    public int getMaximumZoom() {
        // Returns 1 rather than 0 when no camera is open, which keeps initZoom's divisor non-zero.
        int toReturn = 1;
        if (mCamera != null && mCamera.getParameters() != null) {
            toReturn = mCamera.getParameters().getMaxZoom();
        }
        return toReturn;
    }

    /**
     * Stops any smooth zoom, applies the stop action, and returns the level reached, or 0 when no
     * camera is open.
     */
    public int cancelZoom() {
        int zoomLevel = 0;
        if (mCamera != null && mCamera.getParameters() != null) {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.set("zoom-action", "zoom-stop");
            if (cameraParameters.isSmoothZoomSupported()) {
                mCamera.stopSmoothZoom();
            }
            mCamera.setParameters(cameraParameters);
            zoomLevel = getZoom();
        }
        return zoomLevel;
    }

    public final void setZoomChangeListener(TortazaCamera.OnZoomChangeListener listener) {
        mZoomListener = listener;
    }

    public void setPinchZoomEnable(boolean enable) {
        mPinchToZoom = enable;
    }

    public void setPictureCallBack(TortazaCamera.PictureCallback pictureCallBack) {
        mPictureCallback = pictureCallBack;
    }

    /**
     * Needs a running preview and no capture in flight. readyToCapture stays false until the JPEG
     * callback, which restarts the preview that takePicture stops. Returns false when
     * takePicture threw; the flag is then reset in the catch.
     */
    public boolean takePicture() {
        boolean isPictureCaptured = false;
        // A capture needs an open camera, a running preview and no capture already in flight.
        if ((mCamera != null) && (readyToCapture) && isPreviewing) {
            mCamera.startPreview();
            readyToCapture = false;
            try {
                // The raw callback is null, so only the shutter event and the JPEG bytes reach the
                // client.
                mCamera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        if (mPictureCallback != null) {
                            mPictureCallback.onShutter();
                        }
                    }
                }, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        if (mPictureCallback != null) {
                            mPictureCallback.onPictureTaken(data);
                        }
                        mCamera.startPreview();
                        readyToCapture = true;
                    }
                });
                // True means the capture request was accepted, not that a picture has arrived.
                isPictureCaptured = true;
            } catch (Exception e) {
                mCamera.startPreview();
                readyToCapture = true;
                TortazaDeveloper.Log.e("Exception", e.getMessage(), e);
            }
        }
        return isPictureCaptured;
    }

    public void setOnTouchListener(View.OnTouchListener touchListener) {
        // Its return value becomes the result of every preview touch.
        mClientTouchListener = touchListener;
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        // Set on both views so the listener still applies after setRenderingView switches them.
        mTortazaTextureView.setOnClickListener(clickListener);
        mTortazaSurfaceView.setOnClickListener(clickListener);
    }

    /**
     * The camera-level callback is installed only on a camera that is open at this moment. It
     * reads the field when it fires, so setting null later silences it.
     */
    public void setAutoFocusMoveCallback(TortazaCamera.AutoFocusMoveCallback autoFocusMoveCallback) {
        mAutoFocusMoveCallback = autoFocusMoveCallback;
        if (mCamera != null) {
            mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    if (mAutoFocusMoveCallback != null) {
                        mAutoFocusMoveCallback.onAutoFocusMoving(start);
                    }
                }
            });

        }
    }

    public void setAutoFocusCallback(TortazaCamera.AutoFocusCallback autoFocusCallback) {
        mAutoFocusCallback = autoFocusCallback;
    }

    public void onFocusButtonPressed() {
        // Ignored while a focus run is outstanding. The first press builds an ACTION_DOWN at the
        // fragment's centre (a 1080x1920 fragment gives 540, 960); later presses reuse the last
        // focused point.
        if (isReadyToFocus) {
            if (mFocusTouchEvent == null) {
                mFocusTouchEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 1, MotionEvent.ACTION_DOWN, getFragmentWidth() / 2, getFragmentHeight() / 2, 0);
            }
            focusOnTouchEvent(mFocusTouchEvent);
        }
    }

    public void setFocusOnTouch(boolean focusOnTouch) {
        // Listeners are installed only when enabling. Disabling leaves them attached, and
        // onPreviewTouch then skips focusing while pinch-zoom and the client listener still run.
        this.mFocusOnTouch = focusOnTouch;
        if (focusOnTouch) {
            mTortazaTextureView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return onPreviewTouch(v, event);
                }
            });
            mTortazaSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return onPreviewTouch(v, event);
                }
            });
        }
    }

    /**
     * Sends events from any view through the same pinch, focus and client-listener handling as a
     * touch on the preview.
     */
    public boolean dispatchTouchEvent(View v, MotionEvent event) {
        return onPreviewTouch(v, event);
    }

    public boolean isFocusOnTouchEnabled() {
        return mFocusOnTouch;
    }

    /**
     * Runs on the handler's thread once the delay passes, focusing on the copy of the pending down
     * event.
     */
    private Runnable mMultiTouchCancelFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focusOnTouchEvent(mPendingFocusEvent);
        }
    };

    /**
     * Called with the new facing after each facing change, whether or not the camera opened.
     */
    public interface CameraFacingChangeListener {
        void onCameraFacingChanged(int cameraFacing);
    }

    /**
     * Receives onCameraReady after each successful open, and onCameraException for open,
     * parameter, preview and surface failures.
     */
    public interface VidiceCameraStateListener {
        void onCameraReady();

        void onCameraException(Exception exception);
    }
}
