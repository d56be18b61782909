/*
 * Streaming callbacks; onStreamError also gets any non-READY status from
 * TortazaEngine.startStreaming.
 */
package com.tortaza.sdk;

public interface StreamStateListener {
    void onStreamStart();
    void onStreamEnd();
    void onStreamError(Tortaza.STREAM_STATUS status);
    void onStreamingQualityChanged(int qualityPercentage);
}
