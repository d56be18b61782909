/*
 * Captures mono 16-bit PCM from the voice-communication microphone source with AudioRecord and
 * pushes each period of samples to an AudioBufferAvailableListener. When an AudioFftListener is
 * set, it also sends a 1024-point FFT of the same samples. getInstance builds a new recorder and
 * stops any previous one. startRecording then runs prepare, start and an audio-focus request in
 * that order, and stopRecording stops, releases and gives the focus back. Samples flow from the
 * periodic position callback through read, processAudio (gain for muting) and processFft, and the
 * lifecycle State is a static field shared by every instance.
 */
package com.tortaza.sdk.internal.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import com.tortaza.sdk.AudioFftListener;
import com.tortaza.sdk.internal.NativeLibrary;
import com.tortaza.sdk.internal.utils.Complex;
import com.tortaza.sdk.internal.utils.FFT;

public class TortazaAudioRecorder {
    /**
     * Number of samples fed to each FFT, and also the starting notification period in frames. With
     * the mono 16-bit settings createInstance uses, framePeriod only grows, so the read buffer
     * always holds the 2048 bytes processFft reads.
     */
    private static final int FFT_POINTS = 1024;
    /**
     * Multiplier applied to each normalised sample (range -1 to just under 1) before the FFT, so
     * inputs span roughly -100 to 100.
     */
    private static final int MAGIC_SCALE = 100;
    private static final int[] sampleRates = {44100, 22050, 11025, 8000};
    /**
     * Starts at the last entry, 8000 Hz. createInstance passes this rate, and getSamplingFrequency
     * casts it to short, which 8000 fits.
     */
    private static int mSampleRate = sampleRates[sampleRates.length - 1];
    private static int mChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static TortazaAudioRecorder audioRecInstance = null;
    private static State state;
    private static final String TAG = " TortazaAudioRecorder";
    private int bufferSize;
    private short bitsPerSample;
    private short nChannels;
    private int framePeriod = FFT_POINTS;
    private boolean muteAudio = false;


    public interface AudioBufferAvailableListener {
        int onAudioDataAvailable(int size, byte[] buffer);
    }

    private AudioFftListener mAudioFftListener;

    public void setAudioFftListener(AudioFftListener audioFftListener) {
        mAudioFftListener = audioFftListener;
    }

    private AudioRecord audioRecorder = null;

    private byte[] buffer;

    private AudioBufferAvailableListener bufferListener = null;

    /**
     * Sizes the AudioRecord buffer to two periods of frames, raising it to the platform minimum
     * when needed. It then registers the periodic callback and sets the shared state to
     * INITIALIZING. Any IllegalStateException sets ERROR first and is rethrown.
     */
    private TortazaAudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat, AudioBufferAvailableListener bufferListener) throws IllegalStateException {
        try {

            this.bufferListener = bufferListener;
            bitsPerSample = (short) ((audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8);
            nChannels = (short) ((channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? 1 : 2);
            // Example with 16-bit mono: 1024 * 2 * 16 * 1 / 8 = 4096 bytes, room for two periods
            // of 2048 bytes.
            bufferSize = framePeriod * 2 * bitsPerSample * nChannels / 8;
            int minimumBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);


            if (bufferSize < minimumBufferSize) {
                bufferSize = minimumBufferSize;
                // Keeps the period at half the enlarged buffer: a 6000-byte minimum gives 6000 / 4
                // = 1500 frames per notification.
                framePeriod = bufferSize / (2 * bitsPerSample * nChannels / 8);
            }

            audioRecorder = new AudioRecord(audioSource, sampleRate,
                    channelConfig, audioFormat, bufferSize);

            if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecorder.release();
                throw new IllegalStateException("AudioRecord initialization failed."
                        + "Additional info:"
                        + "Please check whether android.permission.RECORD_AUDIO is provided");
            }

            audioRecorder.setRecordPositionUpdateListener(updateListener);
            // The callback fires every framePeriod frames, and each call reads one period into
            // buffer, which prepare sizes to the same frame count.
            audioRecorder.setPositionNotificationPeriod(framePeriod);
            state = State.INITIALIZING;
        } catch (IllegalStateException e) {
            state = State.ERROR;
            throw e;
        }
    }

    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {

        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            // Only the first callback after start sends the start time, in milliseconds from
            // System.nanoTime; start resets the flag.
            if (firstAudioSample) {
                NativeLibrary.getInstance().sendAudioStartTimestamp(System.nanoTime() / 1000000);
                firstAudioSample = false;
            }
            int audioReadSize = audioRecorder.read(buffer, 0, buffer.length);
            // The listener gets the read count but a processed copy of the whole buffer. A muted
            // recorder still delivers buffers, with every sample multiplied by zero.
            bufferListener.onAudioDataAvailable(audioReadSize, processAudio(buffer, muteAudio ? 0f : 1f));
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
            // NOT USED
        }
    };

    public static TortazaAudioRecorder getInstance(AudioBufferAvailableListener bufferListener) throws IllegalStateException {
        // No output file path is passed. createInstance stops any previous recorder before
        // building the new one.
        return createInstance(bufferListener, null);
    }

    public static int getAudioSamplingRate() {
        return mSampleRate;
    }

    /**
     * prepare() requires INITIALIZING. A call while recording stops the recorder, keeps it and
     * starts it again. After stopRecording the recorder is released, so a later call throws, and a
     * new instance from getInstance is needed.
     */
    public void startRecording(Context context) throws IllegalStateException {
        if (state == State.RECORDING) {
            stop();
            state = State.INITIALIZING;
        }
        prepare();
        start();
        gainAudioFocus(context);
    }

    /**
     * A null context skips the request, and stopRecording then has no focus to abandon.
     */
    private void gainAudioFocus(Context context) {
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    // Held from startRecording until stopRecording gives the focus back.
    private AudioManager audioManager;
    /**
     * Focus changes are ignored, so recording continues whatever the focus becomes.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };

    public void setMuteAudio(boolean mute) {
        muteAudio = mute;
    }

    /**
     * stop sets ERROR when the recorder was not recording, and release then frees the AudioRecord
     * either way.
     */
    public void stopRecording() {
        stop();
        release();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    public static short getSamplingFrequency() {
        return (short) mSampleRate;
    }

    public static short getNumberOfChannels() {
        return (short) ((mChannelConfiguration == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? 1 : 2);
    }

    private static TortazaAudioRecorder createInstance(AudioBufferAvailableListener bufferListener, String outFilePath) throws IllegalStateException {
        // Stopping the old instance first matters because state is static: the new constructor
        // overwrites it with INITIALIZING.
        if (audioRecInstance != null) {
            audioRecInstance.stopRecording();
        }
        // VOICE_COMMUNICATION source, 8000 Hz mono, 16-bit PCM.
        audioRecInstance = new TortazaAudioRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mSampleRate, mChannelConfiguration, AudioFormat.ENCODING_PCM_16BIT, bufferListener);
        return audioRecInstance;
    }

    private void prepare() throws IllegalStateException {
        try {
            // Passes only after construction or after startRecording reset the state; READY,
            // STOPPED or ERROR all fail here.
            if (state != State.INITIALIZING) {
                throw new IllegalStateException("Prepare is called when Tortaza Audio recorder is not intialised");
            }
            // If the AudioRecord is not initialized, state stays INITIALIZING without an
            // exception, and start then throws because it is not READY.
            if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                // One period of frames in bytes: 1024 * 16 / 8 * 1 = 2048.
                buffer = new byte[framePeriod * bitsPerSample / 8 * nChannels];
                state = State.READY;
            }
        } catch (Exception e) {
            // The exception thrown just above also lands here, so a prepare in the wrong state
            // releases the AudioRecord and sets ERROR.
            e.printStackTrace();
            release();
            state = State.ERROR;
            throw new IllegalStateException(e.getMessage());
        }
    }

    private void release() {
        if (state == State.RECORDING) {
            stop();
        }
        if (audioRecorder != null) {
            audioRecorder.release();
        }
    }

    /**
     * Samples are little-endian 16-bit, low byte first. The loop steps two bytes at a time and
     * writes each scaled sample back in the same order into a new array, leaving the input
     * untouched. With gain 0 every sample becomes 0; with gain 1 the bytes come back unchanged.
     */
    private byte[] processAudio(byte[] audioSamples, float gain) {
        byte[] array = new byte[audioSamples.length];
        for (int i = 0; i < array.length; i += 2) {
            // convert byte pair to int
            short highByte = audioSamples[i + 1];
            short lowByte = audioSamples[i];

            highByte = (short) ((highByte & 0xff) << 8);
            lowByte = (short) (lowByte & 0xff);

            short res = (short) (highByte | lowByte);
            res = (short) (res * gain);

            array[i] = (byte) res;
            array[i + 1] = (byte) (res >> 8);
        }
        processFft(array);
        return array;
    }

    private void processFft(byte[] audioBuffer) {
        if (mAudioFftListener != null) {
            Complex[] complexSignal = new Complex[FFT_POINTS];
            for (int i = 0; i < FFT_POINTS; i++) {
                // The low byte is masked to 0..255 while the high byte keeps its sign, giving a
                // signed 16-bit value. Dividing by 32768 maps -32768..32767 to -1..about 0.99997.
                double temp = (double) ((audioBuffer[2 * i] & 0xFF) | (audioBuffer[2 * i + 1] << 8)) / 32768d;
                complexSignal[i] = new Complex(MAGIC_SCALE * temp, 0);
            }
            Complex[] y = FFT.fft(complexSignal);
            // Packs two bytes per bin. Byte 0 holds the real part of bin 0 and byte 1 the real
            // part of the last bin. Bins 1 to n-2 follow as real/imaginary pairs, and the final
            // two bytes stay zero. Each double is cast to byte.
            byte y_byte[] = new byte[y.length * 2];
            y_byte[0] = (byte) y[0].re();
            y_byte[1] = (byte) y[y.length - 1].re();
            for (int i = 1; i < y.length - 1; i++) {
                y_byte[2 * i] = (byte) y[i].re();
                y_byte[2 * i + 1] = (byte) y[i].im();
            }
            mAudioFftListener.onFftDataCapture(y_byte);
        }
    }

    private boolean firstAudioSample = true;
    private AcousticEchoCanceler echoCanceler;

    private void start() throws IllegalStateException {
        // Reset before the state check so the next periodic callback sends a fresh start
        // timestamp.
        firstAudioSample = true;
        if (state != State.READY) {
            state = State.ERROR;
            throw new IllegalStateException("Start recording is called when TortazaAudio Recorder is not ready");
        }
        audioRecorder.startRecording();
        if (AcousticEchoCanceler.isAvailable()) {
            // The echo canceller is tied to this recording session's id, so it is created only
            // after recording starts. It is released when the recording stops.
            echoCanceler = AcousticEchoCanceler.create(audioRecorder.getAudioSessionId());
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
            }
        }
        state = State.RECORDING;
    }


    private void stop() {
        try {
            // Only a RECORDING recorder is stopped; any other state becomes ERROR, including
            // stopRecording on a recorder that never started. Exceptions are printed and
            // swallowed.
            if (state == State.RECORDING) {
                if (audioRecorder != null) {
                    audioRecorder.stop();
                }
                if (echoCanceler != null) {
                    echoCanceler.release();
                    echoCanceler = null;
                }
                state = State.STOPPED;
            } else {
                state = State.ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRecording() {
        return state == State.RECORDING;
    }

    /**
     * Shared by all instances through the static field. The constructor sets INITIALIZING, prepare
     * sets READY, start sets RECORDING and stop sets STOPPED, while failures set ERROR.
     */
    private enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}
}
