package com.tortaza.sdk.internal;

/**
 * Java interface for callbacks from JNI layer
 */
public interface NativeCallbacks {

    /**
     * Refer to NativeLibrary.java onSoftCamStatusEvent
     * for more info on coming back from Native layer.
     */
    void onSoftcamStatusUpdate(NativeStatus status);

    /**
     * This event is callback from the Native layer whenever layer is done
     * using the buffer.
     */
    void onSoftcamBufferDone(int bufferid);
}
