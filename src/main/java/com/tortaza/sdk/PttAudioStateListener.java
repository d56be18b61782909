package com.tortaza.sdk;

/**
 * Use this interface to receive callback related to playing the audio received from the dispatcher
 * when Push To Talk is enabled
 */

public interface PttAudioStateListener {
    /**
     * Registered through TortazaEngine.setPttAudioStateListener.
     */
    void onStartedPlayingAudio();
    void onEndedPlayingAudio();
}
