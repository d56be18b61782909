/*
 * Forwards camera preview frames to a VideoBufferAvailableListener while recording. Each frame
 * buffer goes back to the camera either at once or later through recycleBuffer. The listener
 * returns a buffer id, or SOFTCAM_RET_Q_FULL to reject the frame, and kept buffers are stored by
 * id until recycleBuffer returns them. State is static and shared by all instances, and
 * getInstance stops the previous recorder before replacing it.
 */
package com.tortaza.sdk.internal.media;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.tortaza.sdk.camera.TortazaCameraFragment;
import com.tortaza.sdk.internal.NativeLibrary;

import java.util.HashMap;

public class TortazaVideoRecorder {
    /**
     * Returned by the listener when it cannot take a frame, and by the preview callback when not
     * recording; either way the buffer goes straight back to the camera.
     */
    public static final int SOFTCAM_RET_Q_FULL = -1;
    private static TortazaVideoRecorder thisInstance = null;
    private static State state;
    private HashMap<Integer, byte[]> mCallbackBuffersById;
    private VideoBufferAvailableListener mBufferListener;
    private boolean firstVideoFrame = true;

    public interface VideoBufferAvailableListener {
        public int onVideoDataAvailable(byte[] byteBuffer);
    }

    private TortazaVideoRecorder(VideoBufferAvailableListener bufferListener) {
        mBufferListener = bufferListener;
        mCallbackBuffersById = new HashMap<>();
        // Overwrites the INITIALIZING that getInstance set just before.
        state = State.READY;
    }

    public static TortazaVideoRecorder getInstance(VideoBufferAvailableListener bufferListener) {
        if (thisInstance != null) {
            thisInstance.stop();
        }
        state = State.INITIALIZING;
        thisInstance = new TortazaVideoRecorder(bufferListener);
        return thisInstance;
    }

    public void startRecording(TortazaCameraFragment cameraFragment) {
        start(cameraFragment);
    }

    public void stopRecording() {
        stop();
    }

    private void start(TortazaCameraFragment cameraFragment) {
        try{
            firstVideoFrame = true;
            if (cameraFragment != null) {
                cameraFragment.setVideoPreviewBufferAvailableListener(new CameraFrameBufferListener() {

                    @Override
                    public int onPreviewFrame(byte[] buffer, Camera camera) {
                        // After a stop, or once a new recorder resets the shared state, the frame
                        // goes straight back to the camera.
                        if (state != State.RECORDING) {
                            camera.addCallbackBuffer(buffer);
                            return SOFTCAM_RET_Q_FULL;
                        }
                        if (firstVideoFrame) {
                            NativeLibrary.getInstance().sendVideoStartTimestamp(System.nanoTime() / (long) 1E6);
                            firstVideoFrame = false;
                        }
                        int bufferId = mBufferListener.onVideoDataAvailable(buffer);
                        if (bufferId == SOFTCAM_RET_Q_FULL) {
                            camera.addCallbackBuffer(buffer);
                        } else {
                            // A repeated id replaces the earlier buffer in the map.
                            mCallbackBuffersById.put(bufferId, buffer);
                        }
                        return bufferId;
                    }
                });
            }
            // Set even when cameraFragment is null, in which case no frames arrive.
            state = State.RECORDING;
        } catch (Exception e){
            state = State.ERROR;
            e.printStackTrace();
        }
    }

    private void stop() {
        state = State.STOPPED;
    }

    public static int getPreviewBufferSize(Camera camera) {
        Camera.Parameters camParams = camera.getParameters();
        // Example for a 640x480 NV21 preview at 12 bits per pixel: 307200 * 1.5 = 460800 bytes.
        // Dividing by 8.0 keeps the half byte per pixel.
        return (int) (camParams.getPreviewSize().width * camParams.getPreviewSize().height * (ImageFormat.getBitsPerPixel(camParams.getPreviewFormat()) / 8.0));
    }

    public interface CameraFrameBufferListener {
        int onPreviewFrame(byte[] buffer, Camera camera);
    }

    /**
     * Unknown ids and a null camera are ignored, and an entry is removed only once its buffer is
     * handed back.
     */
    public void recycleBuffer(int bufferId, Camera camera) {
        if (mCallbackBuffersById != null) {
            byte[] buff = mCallbackBuffersById.get(bufferId);
            if (buff != null && camera != null) {
                camera.addCallbackBuffer(mCallbackBuffersById.get(bufferId));
                mCallbackBuffersById.remove(bufferId);
            }
        }
    }

    private enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}
}
