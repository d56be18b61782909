/*
 * Wraps an Android MediaCodec as an AAC-LC encoder for mono 8000 Hz audio at 64000 bit/s, set up
 * in the constructor. After start, each offerEncoder call queues one raw PCM chunk stamped with a
 * microsecond time measured from the first call. It then drains every encoded buffer that is ready
 * and hands each one to the listener. close stops and releases the codec.
 */
package com.tortaza.sdk.internal.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TortazaAudioEncoder {
    /**
     * Called synchronously from offerEncoder. The buffer goes back to the codec right after this
     * returns, so its contents must be used or copied before then, and the returned int is
     * ignored.
     */
    public interface EncodedAudioBufferAvailableListener {
        int onEncodedAudioDataAvailable(ByteBuffer encodedAudioBuffer, MediaCodec.BufferInfo bufferInfo);
    }

    /**
     * Only the first sample rate and the fourth bit rate are used, in the constructor and the
     * timestamp step.
     */
    private final int[] kSampleRates = new int[]{8000, 11025, 22050, 44100, 48000};
    private final int[] kBitRates = new int[]{8000, 12000, 32000, 64000, 128000};

    private MediaCodec mediaCodec;
    private String mediaType = MediaFormat.MIMETYPE_AUDIO_AAC;
    EncodedAudioBufferAvailableListener encodedAudioBuffListener;

    private long startWhen, audioAbsolutePresentationTimeNs, audioRelativePresentationTimeUs;
    private final int CHANNEL_MONO = 1, CHANNEL_STEREO = 2;

    public TortazaAudioEncoder(EncodedAudioBufferAvailableListener buffListener) {
        encodedAudioBuffListener = buffListener;
        try {
            mediaCodec = MediaCodec.createEncoderByType(mediaType);
        } catch (IOException e) {
            e.printStackTrace();
        }

        MediaFormat mediaFormat = MediaFormat.createAudioFormat(mediaType, kSampleRates[0], CHANNEL_MONO);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, kBitRates[3]);
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public void start() {
        mediaCodec.start();
        // Resets the time origin, so the first chunk offered after start becomes time zero.
        startWhen = -1;
    }

    public void close() {
        try {
            mediaCodec.stop();
            mediaCodec.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public MediaFormat getOutputFormat() {
        return mediaCodec.getOutputFormat();
    }

    /**
     * Synchronized so concurrent callers cannot interleave the queue and drain steps on the shared
     * codec and timestamp fields.
     */
    synchronized public void offerEncoder(int audioInputLength, byte[] input) {
        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            // A timeout of -1 waits without limit for a free input buffer, so this call can block
            // its caller.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();

                if (startWhen == -1)
                    startWhen = System.nanoTime();
                long lastTimeStamp = audioRelativePresentationTimeUs;
                audioAbsolutePresentationTimeNs = System.nanoTime();
                audioAbsolutePresentationTimeNs -= (long) ((audioInputLength / kSampleRates[0]) / 1e+9);
                // Converted from nanoseconds to microseconds, the unit queueInputBuffer takes.
                audioRelativePresentationTimeUs = ((audioAbsolutePresentationTimeNs - startWhen) / 1000);

                inputBuffer.put(input);
                // keep presentation times strictly increasing
                if (audioRelativePresentationTimeUs < lastTimeStamp)
                    audioRelativePresentationTimeUs = (lastTimeStamp + 1);
                // The whole input array is queued, and audioInputLength is used only in the
                // timestamp step.
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, audioRelativePresentationTimeUs, 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A zero timeout makes the drain non-blocking, and output not ready yet is picked up
            // by a later call.
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                encodedAudioBuffListener.onEncodedAudioDataAvailable(outputBuffer, bufferInfo);
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
