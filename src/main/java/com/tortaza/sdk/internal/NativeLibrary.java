package com.tortaza.sdk.internal;

import java.nio.ByteBuffer;

/**
 * VC NativeLibrary is a Java based Library class
 * <p>
 * -- Use singleton pattern to access the object
 *  -- use setNativeEventLister for callbacks.
 *  returning the events from Native -> JNI -> JAVA as callbacks.
 *
 *   Event----->JNI found------> Callback interface here, and listeners.
 *
 */
public class NativeLibrary {
    /**
     * Created on the first getInstance call. Status and listener live as long as this instance.
     */
    private static NativeLibrary mInstance;
    private NativeStatus mStatusInfo;
    NativeCallbacks mNativeEventListener;

    /**
     * The native library is loaded as soon as the class is used.
     */
    static {
        // Runs before any method of this class, so the native functions are bound before their
        // first call.
        System.loadLibrary("Tortaza");
    }


    /**
     * Always get instance of native library.
     *
     * @return instance of native library to deal with native calls.
     */
    public static NativeLibrary getInstance() {
        if (mInstance == null) {
            mInstance = new NativeLibrary();
        }
        return mInstance;
    }

    /**
     * Use this method for callbacks from NativeLibrary defined interface will have the callbacks.
     *
     * @param nativeEventListener interface to handle the callback events.
     */
    public void setNativeEventListener(NativeCallbacks nativeEventListener) {
        mNativeEventListener = nativeEventListener;
    }

    private NativeLibrary() {
        // Hands this object to the native layer so that the status and buffer events are delivered
        // here.
        registerJNICallbacks();
    }

    public void registerJNICallbacks() {
        /**
         * Register class with native layer .. so that we can get
         * msgs from native to JAVA layer.
         */
        registerJNICallbacks(this);
    }

    public void doStartSoftCam(NativeConfig configInfo) {
        // The config is serialized to its fixed-layout byte block before it crosses into native
        // code.
        startSoftCam(configInfo.getBytes());
    }

    public void doStopSoftCam() {
        stopSoftCam();
        // Drops the last status so the next getStatusInfo returns a fresh default.
        clearStatusInfo();
    }

    public void doStartStream(int streamType, int orientation) {
        startStream(streamType, orientation);
    }

    public void doStopStream() {
        stopStream();
    }

    public void doRequestCamStatus() {
        checkSoftCamStatus();
    }

    public int doSendRawVideoFrame(byte[] rawData) {
        // The array length is passed explicitly alongside the data. A null frame throws.
        return sendRawVideoFrame(rawData, rawData.length);
    }

    /**
     * @param audioInBytes
     * @return
     */
    public int doSendRawAudioFrame(byte[] audioInBytes) {
        return sendRawAudioFrame(audioInBytes, audioInBytes.length);
    }

    public void doFlipVideo(boolean flip) {
        // True is sent as 1, false as 0.
        rotateVideo(flip ? 1 : 0);
    }

    /**
     * @param audioInBytes
     * @return
     */
    public int doSendEncodedAudioFrame(byte[] audioInBytes) {
        return sendEncAudioFrame(audioInBytes, audioInBytes.length);
    }

    public void sendAudioStartTimestamp(long startTime) {
        doSendAudioStartTime( startTime );
    }

    public void sendVideoStartTimestamp(long startTime) {
        doSendVideoStartTime( startTime );
    }

    public void doSendPhoneStatus(byte[] data)
    {
        sendSoftcamPhoneStatus(data);
    }

    public int getServerConfig() {
        return getServerConfiguration();
    }

    public void callback(int arg) {
    }

    /**
     * Each event replaces the cached status. The listener receives the new object and is skipped
     * when none is set.
     */
    public void onSoftCamStatusEvent(ByteBuffer buffer, int arg1) {
        mStatusInfo = new NativeStatus(buffer);
        if (mNativeEventListener != null) {
            mNativeEventListener.onSoftcamStatusUpdate(mStatusInfo);
        }
    }


    public void onSoftcamDisplayImageEvent(ByteBuffer arg0, int arg1) {
    }

    public void onBufferDone(int bufferId)
    {
        // Buffer-done events are dropped when no listener is set.
        if (mNativeEventListener != null) {
            mNativeEventListener.onSoftcamBufferDone(bufferId);
        }
    }

    public NativeStatus getStatusInfo() {
        // Never returns null. A default status is created on demand until the native layer reports
        // one.
        if (mStatusInfo == null) {
            mStatusInfo = new NativeStatus();
        }
        return mStatusInfo;
    }

    public void clearStatusInfo() {
        mStatusInfo = null;
    }


    /*
        API - JNI
     */
    /**
     * Registers the object that receives callbacks from the native layer.
     *
     * @param object
     */
    private native void registerJNICallbacks(Object object);

    /**
     * Starts the softcam activity.
     * @param bytes
     */
    private native void startSoftCam(byte[] bytes);

    /**
     * stops the softcam activity.
     */
    private native void stopSoftCam();

    /**
     * Asks for streaming activitiy.
     * @param streamType
     * @param orientation
     */
    private native void startStream(int streamType, int orientation);

    /**
     * stops the stream.
     */
    private native void stopStream();

    /**
     * Gets the softcam status updated to software layer.
     */
    private native void checkSoftCamStatus();

    /**
     * Send raw video frame to native.
     * @param bytes
     * @param bytes_length
     * @return
     */
    private native int sendRawVideoFrame(byte[] bytes, int bytes_length);

    /**
     * flip the video
     * @param param
     */
    private native void rotateVideo(int param);

    /**
     * Gets the server configuration information.
     * @return
     */
    private native int getServerConfiguration();

    private native int sendRawAudioFrame(byte[] audioInBytes, int length);

    private native int sendEncAudioFrame(byte[] audioInBytes, int length);

    private native void sendSoftcamPhoneStatus(byte[] data);

    private native void doSendAudioStartTime(long startTime);

    private native void doSendVideoStartTime(long startTime);

    private native void enableThirdEye(byte[] bytes);

    private native void disableThirdEye();
}
