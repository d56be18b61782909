/*
 * Builds a media file name from the stream mode and the current time in milliseconds: audio_ for
 * AUDIO_ONLY, video_ for every other mode, always ending .mp4.
 */
package com.tortaza.sdk.internal.utils;

import com.tortaza.sdk.Tortaza;

public class FileUtil {
    public static String generateTimestampFileName(Tortaza.STREAM_MODE streamMode) {
        String fileName;
        if (streamMode == Tortaza.STREAM_MODE.AUDIO_ONLY) fileName= "audio_" + Long.toString(System.currentTimeMillis()) + ".mp4";
        else fileName = "video_" + Long.toString(System.currentTimeMillis()) + ".mp4";
        return fileName;
    }
}
