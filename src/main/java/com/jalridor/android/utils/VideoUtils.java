/*
 * Static helpers for video files: read a file's duration in milliseconds from its metadata, format
 * milliseconds as HH:MM:SS, and make a small thumbnail.
 */
package com.jalridor.android.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class VideoUtils {

    /**
     * Returns 0 when setDataSource throws IllegalArgumentException or the file has no duration
     * tag; the retriever is released on every path.
     */
    public static long getVideoDurationMilli(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long duration = 0;
        String time;
        try {
            retriever.setDataSource(path);
            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (IllegalArgumentException e) {
            return duration;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        if (time == null) {
            time = "0";
        }
        duration = Long.parseLong(time);
        return duration;
    }

    /**
     * Fractions of a second are dropped and hours are not capped at two digits: 90061000 ms is
     * 90061 s, 25 h, 1 min, 1 s, giving "25:01:01".
     */
    public static String getVideoDuration(long duration) {
        long sec = duration / 1000;
        long hours = sec / 3600;
        long minutes = (sec - (hours * 3600)) / 60;
        long seconds = sec - ((hours * 3600) + (minutes * 60));
        String twoDigits = "%1$02d";
        return  String.format(twoDigits, hours) + ":"
                + String.format(twoDigits, minutes) + ":"
                + String.format(twoDigits, seconds);
    }

    public static Bitmap getVideoThumbnail(String videoPath) {
        // MINI_KIND requests the smaller platform thumbnail; the call can return null for a file
        // it cannot decode.
        return ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Video.Thumbnails.MINI_KIND);
    }
}
