package com.tortaza.sdk;

/**
 * Callback registered through TortazaEngine.setAudioFftListener to receive FFT capture data.
 */
public interface AudioFftListener {
    public void onFftDataCapture(byte[] fftData);
}
