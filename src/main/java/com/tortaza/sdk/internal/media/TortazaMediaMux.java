/*
 * Writes encoded video and audio samples into an MP4 file through MediaMuxer and registers the
 * finished file with the media store. The muxer starts lazily on the first write from either
 * track, adding only the tracks the stream mode needs and reading each encoder's current output
 * format. Every write then checks free disk space, filters invalid buffer info and remembers the
 * largest buffer capacity in preferences. close stops and releases the muxer, then inserts a
 * MediaStore video entry with the file's duration and asks the media scanner to scan it.
 */
package com.tortaza.sdk.internal.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.tortaza.sdk.Tortaza;
import com.tortaza.sdk.internal.InternalPreferences;
import com.tortaza.sdk.internal.utils.DiskUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TortazaMediaMux {
    MediaMuxer muxer;
    TortazaVideoEncoder mVideoEncoderInstance;
    TortazaAudioEncoder mAudioEncoderInstance;
    /**
     * -1 means the track was not added for the current stream mode, and writes to it are skipped.
     */
    int mVideoTrackIndex = -1;
    int mAudioTrackIndex = -1;
    private boolean mIsMuxStarted = false;
    private File mediaSaveFile = null;
    private Tortaza.STREAM_MODE mStreamMode;
    private int mRotation = 0;
    private Context mContext;
    /**
     * Starts at 1 so the first valid write always stores its capacity.
     */
    private int largestCapacity = 1;

    public TortazaMediaMux(Context context, TortazaVideoEncoder videoEncoderInstance, TortazaAudioEncoder audioEncoderInstance, Tortaza.STREAM_MODE streamMode, String filePath) throws IOException {
        muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mediaSaveFile = new File(filePath);
        mVideoEncoderInstance = videoEncoderInstance;
        mAudioEncoderInstance = audioEncoderInstance;
        mStreamMode = streamMode;
        mContext = context;
    }

    /**
     * Tracks must be added before muxer.start(), so the encoders' output formats are read at the
     * first write. Resetting largestCapacity makes the first write record its size again.
     */
    private void startMuxer() {
        largestCapacity = 1;
        if (mStreamMode != Tortaza.STREAM_MODE.AUDIO_ONLY) {
            mVideoTrackIndex = muxer.addTrack(mVideoEncoderInstance.getOutputFormat());
        }
        if (mStreamMode != Tortaza.STREAM_MODE.VIDEO_ONLY) {
            mAudioTrackIndex = muxer.addTrack(mAudioEncoderInstance.getOutputFormat());
        }

        // MediaMuxer takes the orientation hint only before start, so setOrientationHint has
        // effect only when called before the first write.
        muxer.setOrientationHint(mRotation);
        muxer.start();
        mIsMuxStarted = true;
    }

    public void setOrientationHint(int rotation) {
        mRotation = rotation;
    }

    public void writeToVideoTrack(ByteBuffer inputVideoBuff, MediaCodec.BufferInfo bufferInfo) throws IOException {
        // The buffer that triggers startMuxer is written too, right after the start.
        if (!mIsMuxStarted) {
            startMuxer();
        }
        if (mIsMuxStarted && mVideoTrackIndex != -1) {
            writeSampleData(mVideoTrackIndex, inputVideoBuff, bufferInfo);
        }
    }

    public void writeToAudioTrack(ByteBuffer inputAudioBuff, MediaCodec.BufferInfo bufferInfo) throws IOException {
        if (!mIsMuxStarted) {
            startMuxer();
        }
        if (mIsMuxStarted && mAudioTrackIndex != -1) {
            writeSampleData(mAudioTrackIndex, inputAudioBuff, bufferInfo);
        }
    }

    /**
     * stop runs only if the muxer was started and its failure is printed. release runs in every
     * case before the media store entry is added.
     */
    public void close() {
        try {
            if (mIsMuxStarted) {
                muxer.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            muxer.release();
        }
        addToMediaStore();
        mIsMuxStarted = false;
    }

    private void addToMediaStore() {
        MediaPlayer mp;
        int duration = 0;
        try {
            if (mContext != null && mediaSaveFile != null && mediaSaveFile.exists()) {
                // Any failure here, including a file the player cannot open, is caught below, so
                // close never throws from this step.
                mp = MediaPlayer.create(mContext, Uri.parse(mediaSaveFile.getAbsolutePath()));
                duration = mp.getDuration();
                mp.release();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DURATION, duration);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.DATA, mediaSaveFile.getAbsolutePath());
                mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(mediaSaveFile)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) throws IOException {
        // Checked before every sample. A full disk raises IOException to the caller instead of
        // being swallowed like muxer errors.
        if (!DiskUtil.hasSpaceToSaveMedia(mediaSaveFile.getParent())) {
            throw new IOException("Not enough disk space", new Throwable());
        }
        try {
            // Codec-config buffers are written with zero size, so their bytes do not enter the
            // track as a sample.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                bufferInfo.size = 0;
            }
            // Buffers with a negative size, offset or timestamp, or with a range past the
            // capacity, are dropped silently.
            if (bufferInfo.size >= 0 && bufferInfo.offset >= 0 && bufferInfo.offset + bufferInfo.size <= buffer.capacity() && bufferInfo.presentationTimeUs >= 0) {
                // Audio buffers count too, since both tracks pass through here; e.g. a 65536-byte
                // buffer after smaller ones stores 65536.
                if (buffer.capacity() > largestCapacity) {
                    largestCapacity = buffer.capacity();
                    InternalPreferences.setVideoWriteSize(mContext, largestCapacity);
                }
                muxer.writeSampleData(trackIndex, buffer, bufferInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
