/*
 * Keeps a library-side set of camera settings (flash, focus, picture and preview sizes, FPS range)
 * next to the native Camera.Parameters of the fragment's current camera, and checks each change
 * against what that camera reports. initCameraParameters() reads the native parameters and seeds
 * the library set from them. It must run before getCameraParameters(), which dereferences the
 * native object and both stored sizes without checks. Most setters check support and the
 * fragment's busy state, store the value and call the fragment's onCameraParameterChanged().
 * getCameraParameters() then copies the stored values onto the native object for the fragment to
 * apply.
 */
package com.tortaza.sdk.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class TortazaCameraController {

    /**
     * Stays null only when the private constructor is used.
     */
    private TortazaCameraFragment mTortazaCameraFragment = null;
    /**
     * Null until initCameraParameters() runs with a fragment; most getters and support checks test
     * for null and fall back to a default.
     */
    private Camera.Parameters mNativeCameraParameters;
    /**
     * Library-side values that getCameraParameters() writes onto the native object; sizes and FPS
     * range start null.
     */
    private TortazaCamera.Parameters mTortazaCamParameters;
    /**
     * Changed only by setFocusMode(), so it keeps the user's choice after initCameraParameters()
     * overwrites focusMode with the camera's current mode.
     */
    private String mUserFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;

    private TortazaCameraController() {

    }

    /**
     * Starts with flash off and auto focus; sizes and FPS range stay null until
     * initCameraParameters() or a setter fills them.
     */
    TortazaCameraController(TortazaCameraFragment cameraFragment) {

        mTortazaCameraFragment = cameraFragment;

        mTortazaCamParameters = new TortazaCamera.Parameters();
        mTortazaCamParameters.flashMode = Camera.Parameters.FLASH_MODE_OFF;
        mTortazaCamParameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO;

    }

    /**
     * Copies the stored values onto the cached native object and returns that same object, so any
     * changes made on it earlier are overwritten field by field.
     */
    Camera.Parameters getCameraParameters() {

        // Sets flash mode.
        mNativeCameraParameters.setFlashMode(mTortazaCamParameters.flashMode);

        // Sets focus mode.
        mNativeCameraParameters.setFocusMode(mTortazaCamParameters.focusMode);

        // Sets picture size.
        mNativeCameraParameters.setPictureSize(mTortazaCamParameters.pictureSize.width,
                mTortazaCamParameters.pictureSize.height);

        // Sets preview size.
        mNativeCameraParameters.setPreviewSize(mTortazaCamParameters.previewSize.width,
                mTortazaCamParameters.previewSize.height);

        // Sets FPS range.
        if (mTortazaCamParameters.fpsRange != null && mTortazaCamParameters.fpsRange.length == 2
                && isFpsRangeSupported(mTortazaCamParameters.fpsRange[0], mTortazaCamParameters.fpsRange[1])) {
            // An FPS range is applied only when it holds exactly two entries and the current camera
            // lists it. Otherwise the range chosen in initCameraParameters() stays in place.
            mNativeCameraParameters.setPreviewFpsRange(
                    mTortazaCamParameters.fpsRange[0],
                    mTortazaCamParameters.fpsRange[1]);
        }

        return mNativeCameraParameters;

    }

    /**
     * Does nothing without a fragment. Otherwise it replaces the cached native parameters with a
     * fresh read from the current camera, dropping values set on the old object.
     */
    void initCameraParameters() {

        if (mTortazaCameraFragment != null) {

            mNativeCameraParameters = mTortazaCameraFragment.getCurrentCamera().getParameters();

            // A null list of flash modes is recorded as the marker "unsupported", the same string
            // setFlashMode() and isFlashModeSupported() use.
            mTortazaCamParameters.flashMode = mNativeCameraParameters.getSupportedFlashModes() == null
                    ? "unsupported"
                    : mNativeCameraParameters.getFlashMode();

            // Overwrites any mode stored through setFocusMode(); mUserFocusMode still holds it.
            mTortazaCamParameters.focusMode = mNativeCameraParameters.getFocusMode();

            // isPictureSizeSupported() already reads the new native object, so a stored size
            // survives a camera switch only if the new camera lists it.
            if (mTortazaCamParameters.pictureSize != null && isPictureSizeSupported(
                    mTortazaCamParameters.pictureSize)) {

                // No operations here.
                // A supported picture size has already been set
                // through setPictureSize().
            }
            else {

                // Sets picture size to native default given the user
                // hasn't already set it.

                mTortazaCamParameters.pictureSize = new TortazaCamera.Size(
                        mNativeCameraParameters.getPictureSize().width,
                        mNativeCameraParameters.getPictureSize().height
                );
            }


            // The stored preview size is always replaced here, so a size set through
            // setPreviewSize() doesn't survive reinitialisation.
            mTortazaCamParameters.previewSize = getTortazaSupportedDefaultPreviewSize();

            // Checks to see if the preview size we want is supported.
            if (mTortazaCamParameters.previewSize != null) {

                // Written onto the native object now, so getNativePreviewSize() reports it before
                // getCameraParameters() runs.
                mNativeCameraParameters.setPreviewSize(mTortazaCamParameters.previewSize.width,
                        mTortazaCamParameters.previewSize.height);

            } else  {

                // Sets preview size to native default given the library
                // supports none of the camera's preview sizes.

                mTortazaCamParameters.previewSize = new TortazaCamera.Size(
                        mNativeCameraParameters.getPreviewSize().width,
                        mNativeCameraParameters.getPreviewSize().height
                );

            }

            // NV21 is set only if the camera lists it; otherwise the camera's own format stays.
            List<Integer> previewFormats = mNativeCameraParameters.getSupportedPreviewFormats();
            if (previewFormats.contains(ImageFormat.NV21)) {

                mNativeCameraParameters.setPreviewFormat(ImageFormat.NV21);

            }

            // Resets to the first range the camera reports. A range stored through setFpsRange()
            // is applied later by getCameraParameters(), which overrides this one if this camera
            // lists it.
            mNativeCameraParameters.setPreviewFpsRange(
                    mNativeCameraParameters.getSupportedPreviewFpsRange().get(0)[0],
                    mNativeCameraParameters.getSupportedPreviewFpsRange().get(0)[1]
            );

        }

    }

    /**
     *
     * @return null if no preview size is supported.
     */
    private TortazaCamera.Size getTortazaSupportedDefaultPreviewSize() {

        // Returns null when the list is empty, and SIZE_HD when it is listed. Otherwise it returns
        // the last size in the order of TortazaCamera.supportedSizes. contains() relies on
        // TortazaCamera.Size.equals().
        List<TortazaCamera.Size> previewSizes = getSupportedPreviewSizes();
        return previewSizes.size() < 1
               ? null
               : previewSizes.contains(TortazaCamera.SIZE_HD)
                 ? TortazaCamera.SIZE_HD
                 : previewSizes.get(previewSizes.size() - 1);

    }

    /**
     * Compares width and height field by field, because the native and library size types differ;
     * an empty list gives false.
     */
    private boolean isSizeSupportedByNativeCamera(List<Camera.Size> nativeCamSupportedSizes,
                                                  TortazaCamera.Size tortazaSize) {

        for (Camera.Size nativeSize: nativeCamSupportedSizes) {
            if (nativeSize.width == tortazaSize.width
                    && nativeSize.height == tortazaSize.height) {

                return true;

            }
        }

        return false;

    }

    // --------------------------------------------------------------------
    // SETTERS AND GETTERS
    // --------------------------------------------------------------------

    public TortazaCamera.Parameters getParameters() {

        // Returns the live object, not a copy; changing its fields takes effect at the next
        // getCameraParameters() without any call to onCameraParameterChanged().
        return mTortazaCamParameters;

    }

    /**
     *
     * @param tortazaCamParameters
     * @return true if set success, false if otherwise
     */
    public boolean setParameters(TortazaCamera.Parameters tortazaCamParameters) {

        // Refused before initialisation, without a current camera or while busy. The new object
        // replaces the stored one as it is, with no per-field support check.
        if (mTortazaCameraFragment.getCurrentCamera() == null
                || mNativeCameraParameters == null
                || isCameraBusy()) {

            return false;

        }

        mTortazaCamParameters = tortazaCamParameters;
        mTortazaCameraFragment.onCameraParameterChanged();

        return true;
    }

    /**
     * Reads the native object, not the stored value, so a mode set through setFlashMode() shows
     * here only after getCameraParameters() has copied it across.
     */
    public String getFlashMode() {

        return mNativeCameraParameters == null
               ? "unsupported"
               : mNativeCameraParameters.getFlashMode();

    }

    /**
     * Returns false for a null mode, no camera, a busy camera or a mode the camera doesn't list;
     * returns true when the mode is stored or already was.
     */
    public boolean setFlashMode(String mode) {

        boolean modeSet = false;

        if (mTortazaCameraFragment == null
                || mTortazaCameraFragment.getCurrentCamera() == null
                || mode == null
                || isCameraBusy()) {

            return false;

        }

        // Reads the parameters fresh from the camera rather than from the cached native object.
        // Example: on a camera without flash, setFlashMode("torch") stores "unsupported" and
        // returns false.
        if (mTortazaCameraFragment.getCurrentCamera()
                .getParameters().getSupportedFlashModes() == null) {

            // The camera currently doesnt have support
            // for any flash mode.

            mTortazaCamParameters.flashMode = "unsupported";

            // Returns true if the supplied flash mode is also
            // "unsupported", which we know will always
            // be supported by the library.
            modeSet = mode.equals("unsupported");

        } else if (mTortazaCameraFragment.getCurrentCamera()
                .getParameters().getSupportedFlashModes().contains(mode)) {

            // Supported.

            if (mode.equals(mTortazaCamParameters.flashMode)) {

                // This flash mode is already set.
                // No work to do.

                modeSet = true;

            } else {

                // The fragment is notified only when the stored value actually changes.
                mTortazaCamParameters.flashMode = mode;
                mTortazaCameraFragment.onCameraParameterChanged();
                modeSet = true;

            }

        }

        return modeSet;

    }

    /**
     * Like getFlashMode(), reports the native value; before initialisation it falls back to auto
     * focus.
     */
    public String getFocusMode() {

        return mNativeCameraParameters == null
               ? Camera.Parameters.FOCUS_MODE_AUTO
               : mNativeCameraParameters.getFocusMode();

    }

    /**
     * @return the focus mode last set through setFocusMode().
     */
    String getUserFocusMode() {

        return mUserFocusMode;

    }

    /**
     *
     * @param mode
     * @return true if the set is successful, false if otherwise.
     */
    public boolean setFocusMode(String mode) {

        boolean modeSet = false;

        if (mTortazaCameraFragment == null
                || mTortazaCameraFragment.getCurrentCamera() == null
                || mode == null
                || isCameraBusy()) {

            return false;

        }

        // Unlike setFlashMode(), this notifies the fragment even when the mode equals the stored
        // one.
        if (mTortazaCameraFragment.getCurrentCamera()
                .getParameters().getSupportedFocusModes().contains(mode)) {

            // Supported.

            mTortazaCamParameters.focusMode = mode;
            mUserFocusMode = mode;
            mTortazaCameraFragment.onCameraParameterChanged();
            modeSet = true;

        }

        return modeSet;

    }

    public TortazaCamera.Size getPreviewSize() {

        return mTortazaCamParameters.previewSize;

    }

    /**
     * Sets the preview size of the camera.
     * @param size
     * @return true if set successfully, false if otherwise.
     */
    public boolean setPreviewSize(TortazaCamera.Size size) {

        // A preview size must be one of the library's sizes and listed by the camera; the busy
        // check runs only after that.
        if (!isPreviewSizeSupported(size) || isCameraBusy()) {
            return false;
        } else {
            mTortazaCamParameters.previewSize = size;
            mTortazaCameraFragment.onCameraParameterChanged();
            return true;
        }

    }

    /**
     * Picture sizes are checked against the native list only, not against the library's fixed size
     * list.
     */
    public boolean setPictureSize(TortazaCamera.Size size) {

        if (!isPictureSizeSupported(size) || isCameraBusy()) {

            return false;

        } else {

            mTortazaCamParameters.pictureSize = size;
            mTortazaCameraFragment.onCameraParameterChanged();
            return true;

        }

    }

    public boolean setFpsRange(int min, int max) {

        boolean success = false;

        // The pair must match a listed range exactly, in order, e.g. (15000, 30000);
        // getCameraParameters() checks it again against the camera current at that time before
        // applying it.
        if (isFpsRangeSupported(min, max)) {

            mTortazaCamParameters.fpsRange = new int[] {min, max};
            mTortazaCameraFragment.onCameraParameterChanged();
            success = true;

        }

        return success;

    }

    /**
     * Walks the library's fixed list in its own order and keeps each size whose width and height
     * the camera lists, so the result follows TortazaCamera.supportedSizes order. It is empty
     * before initialisation.
     */
    public List<TortazaCamera.Size> getSupportedPreviewSizes() {

        List<TortazaCamera.Size> allTortazaSizes = Arrays.asList(TortazaCamera.supportedSizes);
        List<TortazaCamera.Size> nativeSupported = new ArrayList<>();

        for (TortazaCamera.Size tortazaSize: allTortazaSizes) {
            if (mNativeCameraParameters != null
                    && isSizeSupportedByNativeCamera(mNativeCameraParameters
                    .getSupportedPreviewSizes(), tortazaSize)) {

                nativeSupported.add(tortazaSize);

            }
        }

        return nativeSupported;

    }

    /**
     * Unlike preview sizes, every native picture size is copied with no library filter; the result
     * is null before initialisation or when the camera gives no list.
     */
    public List<TortazaCamera.Size> getSupportedPictureSizes() {

        List<TortazaCamera.Size> tortazaSupportedList = new ArrayList<>();

        List<Camera.Size> nativeSupportedSizes = mNativeCameraParameters != null
                                                 ? mNativeCameraParameters.getSupportedPictureSizes()
                                                 : null;

        if (nativeSupportedSizes == null) {

            tortazaSupportedList = null;

        } else {

            for (Camera.Size nativeSize: nativeSupportedSizes) {
                tortazaSupportedList.add(new TortazaCamera.Size(
                        nativeSize.width, nativeSize.height));
            }

        }

        return tortazaSupportedList;

    }

    public List<Camera.Size> getSupportedNativePreviewSizes() {

        return mNativeCameraParameters.getSupportedPreviewSizes();

    }

    /**
     * Stores the size without a support or busy check, then notifies the fragment.
     */
    public void setNativePreviewSize(Camera.Size size) {

        mTortazaCamParameters.previewSize = new TortazaCamera.Size(size.width, size.height);
        mTortazaCameraFragment.onCameraParameterChanged();

    }

    public Camera.Size getNativePreviewSize() {

        return mNativeCameraParameters == null
               ? null
               : mNativeCameraParameters.getPreviewSize();

    }

    /**
     * Gives an empty list without a camera or before initialisation; otherwise the native list is
     * passed through, which the platform gives as null for a camera without flash.
     */
    public List<String> getSupportedFlashModes() {

        return mTortazaCameraFragment.getCurrentCamera() != null && mNativeCameraParameters != null
               ? mNativeCameraParameters.getSupportedFlashModes()
               : new ArrayList<String>();

    }

    public List<String> getSupportedFocusModes() {

        return mTortazaCameraFragment.getCurrentCamera() != null && mNativeCameraParameters != null
               ? mNativeCameraParameters.getSupportedFocusModes()
               : new ArrayList<String>();

    }

    public boolean isCameraBusy() {

        return mTortazaCameraFragment.isCameraBusy();

    }

    public boolean isPreviewSizeSupported(TortazaCamera.Size previewSize) {

        boolean supported = false;

        // A size passes only if it is one of the library's sizes and the camera lists its width
        // and height.
        if (mTortazaCameraFragment.getCurrentCamera() != null
                && mNativeCameraParameters != null
                && previewSize != null) {

            List<TortazaCamera.Size> tortazaSupportedSizes = getSupportedPreviewSizes();
            if (tortazaSupportedSizes.contains(previewSize)) {

                supported = isSizeSupportedByNativeCamera(mNativeCameraParameters.getSupportedPreviewSizes(),
                        previewSize);

            }
        }

        return supported;

    }

    /**
     * Checked against the native picture list only, matching what setPictureSize() accepts.
     */
    public boolean isPictureSizeSupported(TortazaCamera.Size pictureSize) {

        boolean supported = false;

        if (mTortazaCameraFragment.getCurrentCamera() != null
                && mNativeCameraParameters != null
                && pictureSize != null) {

            supported = isSizeSupportedByNativeCamera(mNativeCameraParameters.getSupportedPictureSizes(),
                    pictureSize);

        }

        return supported;

    }

    public boolean isFlashModeSupported(String flashMode) {

        boolean supported = false;

        if (mTortazaCameraFragment.getCurrentCamera() != null
                && mNativeCameraParameters != null
                && flashMode != null) {

            List<String> flashModes = mNativeCameraParameters.getSupportedFlashModes();
            // "unsupported" counts as supported only when the camera lists no flash modes, where a
            // camera without flash gives a null list. Any other mode must be in the native list.
            supported = flashMode.equals("unsupported")
                    && (flashModes == null || flashModes.size() == 0)
                    ? true
                    : flashModes != null && flashModes.contains(flashMode);

        }

        return supported;

    }

    public boolean isFocusModeSupported(String focusMode) {

        boolean supported = false;

        if (mTortazaCameraFragment.getCurrentCamera() != null
                && mNativeCameraParameters != null
                && focusMode != null) {

            // Same guard as the other checks; the result is the camera's native focus list tested
            // for this exact string.
            supported = mNativeCameraParameters.getSupportedFocusModes().contains(focusMode);

        }

        return supported;

    }

    /**
     * Example: with a listed range [15000, 30000], the call (15000, 30000) gives true and (30000,
     * 15000) gives false.
     */
    public boolean isFpsRangeSupported(int min, int max) {

        boolean supported = false;

        if (mTortazaCameraFragment.getCurrentCamera() != null
                && mNativeCameraParameters != null) {

            int[] fpsRange;
            List<int[]> supportedRange;

            fpsRange = new int[] {min, max};
            supportedRange = mNativeCameraParameters.getSupportedPreviewFpsRange();

            // Arrays have to be compared by content, not by reference.
            for (int[] range : supportedRange) {
                if (Arrays.equals(range, fpsRange)) {
                    supported = true;
                    break;
                }
            }

        }

        return supported;

    }

    /**
     * getCameraId() returning -1 is taken as no camera facing that way.
     */
    public static boolean hasFrontCamera() {

        return TortazaCameraFragment.getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) != -1;

    }

    public static boolean hasBackCamera() {

        return TortazaCameraFragment.getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK) != -1;

    }

}
