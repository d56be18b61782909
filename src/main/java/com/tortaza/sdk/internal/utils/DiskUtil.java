/*
 * Reports free and total space on a directory's filesystem with a fixed reserve subtracted, and
 * converts free space into seconds of video. Each query creates the directory first and returns 0
 * for a null path or on any exception.
 */
package com.tortaza.sdk.internal.utils;

import android.content.Context;
import android.os.StatFs;

import com.tortaza.sdk.internal.InternalPreferences;

import java.io.File;

public class DiskUtil {
    /**
     * A reserve of 20,000,000 bytes, 20 MB in decimal units, is held back from every reported
     * figure.
     */
    private static final int RESERVED_SPACE = 20000000;

    public static long getRemainingLocalStorage(String directoryPath) {
        long avail = 0;
        if (null != directoryPath)
            try {
                File f = new File(directoryPath);
                f.mkdirs();
                StatFs stat = new StatFs(directoryPath);
                // The figures describe directoryPath's own filesystem, which may be a separate
                // volume from the data directory.
                stat.restat(directoryPath);
                // The result is negative when free space is below the reserve.
                avail = stat.getAvailableBytes() - RESERVED_SPACE;

            } catch (Exception ex) {
                avail = 0;
            }

        return avail;
    }

    public static long getTotalLocalStorageSize(String directoryPath) {
        long total = 0;
        if (null != directoryPath)
            try {
                File f = new File(directoryPath);
                f.mkdirs();
                StatFs stat = new StatFs(directoryPath);
                stat.restat(directoryPath);
                total = stat.getTotalBytes() - RESERVED_SPACE;
            } catch (Exception ex) {
                total = 0;
            }

        return total;
    }

    public static int toMegaBytes(long bytes) {
        // Uses decimal megabytes and truncates, e.g. 25,500,000 bytes gives 25.
        return ((int) (bytes / (1000 * 1000)));
    }

    public static long getRemainingVideoSeconds(Context context, String externalStorage) {
        return getRemainingVideoSeconds(InternalPreferences.getVideoWriteSize(context), externalStorage);
    }

    public static long getRemainingVideoSeconds(long videoWriteSize, String externalStorage) {
        long totalSeconds;
        long divisor = videoWriteSize;
        if (divisor < 1) divisor = InternalPreferences.AVG_VIDEO_SIZE_PER_SEC; // fallback bytes per second when no write size is known
        // Free space here already has the reserve removed, e.g. 100,000,000 bytes at 500,000 bytes
        // per second gives 200 seconds.
        totalSeconds = ((int) (getRemainingLocalStorage(externalStorage) / (divisor)));
        return totalSeconds;
    }

    public static boolean hasSpaceToSaveMedia(String externalStorage) {
        // The reserve is already subtracted once, so this needs free space beyond twice the
        // reserve on the volume.
        return getRemainingLocalStorage(externalStorage) > RESERVED_SPACE;
    }

}
