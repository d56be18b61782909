/*
 * Encodes camera preview frames to H.264 with MediaCodec's synchronous buffer-array API and passes
 * each encoded buffer to a listener. initialiseEncoder must run first: it configures 5 Mbit/s, 15
 * fps and semi-planar YUV input, then starts the codec. Each encodeRawFrame call swaps NV21 chroma
 * to semi-planar order, queues the frame with a timestamp from the frame count, and drains every
 * ready output buffer to the listener. close stops and releases the codec, and a later
 * initialiseEncoder creates a fresh one.
 */
package com.tortaza.sdk.internal.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TortazaVideoEncoder {
    /**
     * Microseconds, so the first output wait is 10 ms.
     */
    final int TIMEOUT_USEC = 10000;
    final String ENCODE_MIME_TYPE = "video/avc";
    final int ENCODE_BITRATE = 5000000;
    final int ENCODE_FRAME_RATE = 15;
    /**
     * KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested every 15 seconds.
     */
    final int ENCODE_GOP = 15;
    ByteBuffer[] mInputBuffers;
    ByteBuffer[] mOutputBuffers;
    EncodedVideoBufferAvailableListener mEncodedDataCallback;
    private MediaCodec mediaCodec;
    private int mVideoFrameWidth = -1, mVideoFrameHeight = -1;
    private long startNano = -1;
    private long presentationTime = 0;
    int frameIndex = 0;
    private boolean mIsEncoderStarted = false;

    public interface EncodedVideoBufferAvailableListener {
        void onEncodedVideoDataAvailable(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
    }

    public TortazaVideoEncoder(EncodedVideoBufferAvailableListener videoDataListener) {
        mEncodedDataCallback = videoDataListener;
    }

    public void initialiseEncoder(int videoFrameWidth, int videoFrameHeight) {
        mVideoFrameWidth = videoFrameWidth;
        mVideoFrameHeight = videoFrameHeight;
        int colorFormat;
        // Resetting the count restarts timestamps at 0 for the new codec.
        frameIndex = 0;
        try {
            mediaCodec = MediaCodec.createEncoderByType(ENCODE_MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(ENCODE_MIME_TYPE, mVideoFrameWidth, mVideoFrameHeight);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, ENCODE_BITRATE);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, ENCODE_FRAME_RATE);
        // Matches the output of NV21toYUV420SemiPlanar, which puts U before V.
        colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, ENCODE_GOP);
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        startNano = -1;
        mInputBuffers = mediaCodec.getInputBuffers();
        mOutputBuffers = mediaCodec.getOutputBuffers();
        mIsEncoderStarted = true;
        mediaCodec.flush();
    }

    public MediaFormat getOutputFormat() {
        return mediaCodec != null ? mediaCodec.getOutputFormat() : null;
    }

    public void encodeRawFrame(byte[] input) {
        try {
            // The exception is caught by the handler below, so an unstarted encoder only prints a
            // trace and drops the frame.
            if (!mIsEncoderStarted) {
                throw new IllegalStateException("Encoder is not Intialised.Call initialiseEncoder() before feeding raw data");
            }
            byte[] yuvData = NV21toYUV420SemiPlanar(input, mVideoFrameWidth, mVideoFrameHeight);
            // A timeout of -1 blocks until the codec frees an input buffer.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mInputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(yuvData);
                if (startNano == -1) {
                    startNano = System.nanoTime();
                }
                // This value is only logged; the timestamp sent to the codec comes from
                // computePresentationTime.
                presentationTime = startNano - System.nanoTime();
                Log.e("Media muxer", "bufferInfo.presentationTimeUs: " + presentationTime);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, yuvData.length, computePresentationTime(), 0);
                // frameIndex counts queued frames, so each frame gets the next timestamp.
                frameIndex++;
            }

            //get outputBufferIndex from previous ready buffer
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Every ready output buffer is drained, waiting up to 10 ms for the first. A format or
            // buffers change is passed over; no output ready ends the loop.
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    mOutputBuffers = mediaCodec.getOutputBuffers();
                }
                if (outputBufferIndex >= 0) {
                    ByteBuffer encodedData = mOutputBuffers[outputBufferIndex];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
                    }
                    // The listener must finish with encodedData before returning, because
                    // releaseOutputBuffer hands the buffer back to the codec for reuse.
                    mEncodedDataCallback.onEncodedVideoDataAvailable(encodedData, bufferInfo);

                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                }
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }

        } catch (Throwable t) {
            // Any failure, from an oversized frame to a codec error, is printed and swallowed, so
            // the caller never sees it.
            t.printStackTrace();
        }
    }

    public void close() {
        try {
            if (mediaCodec != null && mIsEncoderStarted) {
                mediaCodec.stop();
                mediaCodec.release();
            }
        } catch (IllegalStateException e) {
            // Reached when stop throws IllegalStateException, so the codec is still released.
            mediaCodec.release();
        }
        mIsEncoderStarted = false;
    }

    public boolean hasEncoderInitialized() {
        return mIsEncoderStarted;
    }

    /**
     * Converts an NV21 frame to YUV420 semi-planar (NV12) by swapping the
     * interleaved V and U chroma samples.
     */
    private static byte[] NV21toYUV420SemiPlanar(byte[] input, int width, int height) {
        byte[] output;
        int frameSize = width * height;
        int qFrameSize = frameSize / 4;
        output = new byte[input.length];
        System.arraycopy(input, 0, output, 0, frameSize); // Y
        for (int i = 0; i < qFrameSize; i++) {
            byte vSample = input[frameSize + i * 2];
            byte uSample = input[frameSize + i * 2 + 1];
            output[frameSize + i * 2] = uSample;
            output[frameSize + i * 2 + 1] = vSample;
        }
        return output;
    }

    /**
     * Generates the presentation time for frame N, in microseconds.
     */
    private long computePresentationTime() {
        // Frame 30 gets 30 * 1000000 / 15 = 2000000 µs. The cast to long comes first because, as
        // int, frameIndex * 1000000 would overflow from frame 2148 on.
        return (long) frameIndex * 1000000 / ENCODE_FRAME_RATE;
    }
}
