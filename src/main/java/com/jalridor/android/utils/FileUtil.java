/*
 * Builds paths for pictures saved under the shared DCIM media folder and writes an orientation tag
 * into a saved JPEG's EXIF data.
 */
package com.jalridor.android.utils;

import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    public static final String PARENT_FOLDER = "Tortaza";

    /**
     * Resolved once, when the class loads: DCIM/Tortaza on shared storage.
     */
    public static final String LOCAL_MEDIA_DIRECTORY = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            .getPath() + File.separator
            + PARENT_FOLDER;

    public static boolean isFileAvailable(String filePath) {
        // False for null or empty paths and for directories; true only for an existing regular
        // file.
        return (filePath != null && !filePath.isEmpty() && new File(filePath).isFile());
    }

    public static File generatePictureFile() {
        File imageFile;
        File mediaStorageDir = new File(LOCAL_MEDIA_DIRECTORY);
        // The folder is created on first use; if it neither exists nor can be made, the caller
        // gets null instead of a file.
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
            imageFile = new File(mediaStorageDir.getPath() + File.separator + FileUtil.generateTimestampImageName());
        } else {
            imageFile = null;
        }
        return imageFile;
    }

    public static String generateTimestampImageName() {
        // Names resolve to the second, so two pictures made within one second get the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "picture_" + timeStamp + ".jpg";
    }

    public static void setPictureOrientation(String filePath, int orientation) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            // The tag is written back into the file itself; a read or write failure is only
            // printed.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
