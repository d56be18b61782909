/*
 * Records raw camera video and audio into an MP4 file on external storage through a static set of
 * encoders and a muxer. startBenchmarking builds an AAC audio encoder and a video encoder whose
 * output callbacks write into the muxer, then opens the muxer on the file. The camera side pushes
 * frames in through onVideoDataAvailable and onAudioDataAvailable. stopBenchmarking closes all
 * three and clears the static references, and a write failure in either callback also calls it.
 */
package com.tortaza.sdk.internal.media;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Environment;

import com.tortaza.sdk.Tortaza;
import com.tortaza.sdk.camera.TortazaCamera;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaBenchmark {

    /**
     * Static and shared by the data callbacks and by start and stop, so only one recording session
     * exists at a time per process.
     */
    private static TortazaMediaMux mediaMux1, mediaMux2;
    private static TortazaAudioEncoder audEncoder1, audEncoder2;
    private static TortazaVideoEncoder vidEncoder1, vidEncoder2;

    private interface CONFIG {
        boolean DUAL_RECORDING = false;
        TortazaCamera.Size VIDEO_SIZE_1 = TortazaCamera.SIZE_HD;
        TortazaCamera.Size VIDEO_SIZE_2 = TortazaCamera.SIZE_HD;
        String FILE_1 = "Tortaza" + File.separator + "video1.mp4";
        String FILE_2 = "Tortaza" + File.separator + "video2.mp4";
    }

    /**
     * Raw frames that arrive before initialiseEncoder has run, or after stop has cleared the
     * fields, are dropped.
     */
    public static void onVideoDataAvailable(byte[] data) {
        if (vidEncoder1 != null && vidEncoder1.hasEncoderInitialized())
            vidEncoder1.encodeRawFrame(data);
        if (vidEncoder2 != null && vidEncoder2.hasEncoderInitialized())
            vidEncoder2.encodeRawFrame(data);
    }

    /**
     * Audio is passed on as soon as an encoder exists, with no initialisation check, and
     * offerEncoder can block until the codec has a free input buffer.
     */
    public static void onAudioDataAvailable(int audioInputLength, byte[] audioInput) {
        if (audEncoder1 != null)
            audEncoder1.offerEncoder(audioInputLength, audioInput);
        if (audEncoder2 != null)
            audEncoder2.offerEncoder(audioInputLength, audioInput);
    }

    public static void startBenchmarking(Context context, TortazaCamera.Size previewVideoSize) {
        File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        // When the storage root is not writable, nothing is created, and the data callbacks keep
        // dropping their input.
        if (rootFolder.canWrite()) {
            File mediaFile = new File(rootFolder, CONFIG.FILE_1);
            // An existing file of the same name is removed first, so the new recording starts from
            // an empty file.
            if (mediaFile.exists()) mediaFile.delete();
            mediaFile.getParentFile().mkdirs();
            audEncoder1 = new TortazaAudioEncoder(new TortazaAudioEncoder.EncodedAudioBufferAvailableListener() {
                @Override
                public int onEncodedAudioDataAvailable(ByteBuffer encodedAudioData, MediaCodec.BufferInfo bufferInfo) {
                    // The audio encoder is started before the muxer exists, so encoded output
                    // produced in that gap fails this null check and is discarded.
                    if (mediaMux1 != null) {
                        try {
                            mediaMux1.writeToAudioTrack(encodedAudioData, bufferInfo);
                        } catch (IOException e) {
                            stopBenchmarking();
                            e.printStackTrace();
                        }
                    }
                    return 0;
                }
            });
            audEncoder1.start();
            vidEncoder1 = new TortazaVideoEncoder(new TortazaVideoEncoder.EncodedVideoBufferAvailableListener() {
                @Override
                public void onEncodedVideoDataAvailable(ByteBuffer encodedVideoData, MediaCodec.BufferInfo bufferInfo) {
                    if (mediaMux1 != null) {
                        try {
                            mediaMux1.writeToVideoTrack(encodedVideoData, bufferInfo);
                        } catch (IOException e) {
                            stopBenchmarking();
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Uses the preview dimensions, so the encoder matches the frames delivered to
            // onVideoDataAvailable.
            vidEncoder1.initialiseEncoder(previewVideoSize.width, previewVideoSize.height);
            try {
                // If opening the muxer fails, mediaMux1 keeps its earlier value, null after a
                // stop, and both callbacks then discard encoded data while the encoders keep
                // running.
                mediaMux1 = new TortazaMediaMux(context, vidEncoder1, audEncoder1, Tortaza.STREAM_MODE.VIDEO_AUDIO, mediaFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopBenchmarking() {
        try {
            // The encoders are closed before the muxer they write into. If any close throws, the
            // fields below are not cleared.
            if (audEncoder1 != null) audEncoder1.close();
            if (vidEncoder1 != null) vidEncoder1.close();
            if (mediaMux1 != null) mediaMux1.close();
            mediaMux1 = null;
            vidEncoder1 = null;
            audEncoder1 = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
