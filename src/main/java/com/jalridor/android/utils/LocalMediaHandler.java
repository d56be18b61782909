/*
 * Connects the engine's media saving and picture uploads to the history database. It adds a row
 * for each saved or streamed recording and for each picture upload, and updates that row's status
 * as upload callbacks arrive. The constructor applies the user's save-video choice to the engine
 * at once; saving failures or completions then add video or audio rows depending on the audio-only
 * flag. Pictures are either written to the media folder by a background task and sent from that
 * file, or sent straight from memory under a generated remote_ name. Running out of space turns
 * off both photo and video saving in preferences.
 */
package com.jalridor.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tortaza.sdk.ImageUploadListener;
import com.tortaza.sdk.MediaSavingStateListener;
import com.tortaza.sdk.Tortaza;
import com.tortaza.sdk.internal.utils.DiskUtil;
import com.jalridor.android.TortazaApp;
import com.jalridor.android.adapters.HistoryItem;
import com.jalridor.android.database.HistoryDbHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records saved media and picture uploads as history items.
 */
public class LocalMediaHandler implements ImageUploadListener {
    private TortazaApp mTortazaApp;
    private boolean mIsAudioOnly;
    private HistoryDbHandler mHistoryDbHandler;

    /**
     * initVideoSaving runs before mIsAudioOnly is assigned, but the saving listener reads the
     * field only when a callback fires.
     */
    public LocalMediaHandler(TortazaApp app, boolean isAudioOnly) {
        mTortazaApp = app;
        mHistoryDbHandler = HistoryDbHandler.getDatabaseHandler(app);
        initVideoSaving();
        mIsAudioOnly = isAudioOnly;
    }

    private void initVideoSaving() {

        if (!TortazaPrefs.getSaveVideo(mTortazaApp)) {

            //Disable local media saving if disabled by user.
            mTortazaApp.mTortazaEngine.disableLocalMediaSaving();

        } else {

            //Save local media if enabled by user.
            Tortaza.MEDIA_ERROR err = mTortazaApp.mTortazaEngine.enableLocalMediaSaving(FileUtil.LOCAL_MEDIA_DIRECTORY, new MediaSavingStateListener() {

                @Override
                public void onMediaSavingError(Tortaza.MEDIA_ERROR error) {
                    if (error == Tortaza.MEDIA_ERROR.NO_DISK_SPACE) {
                        handleNoDiskSpace();
                    } else {
                        Toast.makeText(mTortazaApp, "Failed save video.", Toast.LENGTH_LONG).show();
                    }
                    // A failed save still adds a history row, with no path and zero duration, and
                    // the app is told its history changed.
                    HistoryItem historyLocalMediaItem = new HistoryItem(mIsAudioOnly ? HistoryItem.TYPE_AUDIO_LOCAL : HistoryItem.TYPE_VIDEO_LOCAL, null, 0, DateUtil.getCurrentDateTime());
                    mHistoryDbHandler.addHistoryItem(historyLocalMediaItem);
                    mTortazaApp.onHistoryChanged();
                }

                @Override
                public void onMediaSavingCompleted(File mediaFile) {
                    HistoryItem historyLocalMediaItem = new HistoryItem(mIsAudioOnly ? HistoryItem.TYPE_AUDIO_LOCAL : HistoryItem.TYPE_VIDEO_LOCAL, mediaFile.getAbsolutePath(),
                            VideoUtils.getVideoDurationMilli(mediaFile.toString()), DateUtil.getCurrentDateTime());
                    mHistoryDbHandler.addHistoryItem(historyLocalMediaItem);
                    mTortazaApp.onHistoryChanged();
                }
            });
            // The enable call can report lack of space at once too, which disables saving the same
            // way the later callback does.
            if (err == Tortaza.MEDIA_ERROR.NO_DISK_SPACE) {
                handleNoDiskSpace();
            }
        }

    }

    public void saveVideoStream(long duration) {
        // A streamed recording is logged with its given duration and no file path, as remote video
        // or audio.
        HistoryItem h = new HistoryItem(mIsAudioOnly ? HistoryItem.TYPE_AUDIO_REMOTE : HistoryItem.TYPE_VIDEO_REMOTE, null, duration, DateUtil.getCurrentDateTime());
        mHistoryDbHandler.addHistoryItem(h);
        mTortazaApp.onHistoryChanged();
    }

    private void handleNoDiskSpace() {
        //disable saving locally if storage is full
        TortazaPrefs.setSavePhoto(mTortazaApp, false);
        TortazaPrefs.setSaveVideo(mTortazaApp, false);
        Toast.makeText(mTortazaApp, "Local media saving disabled due to insufficient space.", Toast.LENGTH_LONG).show();
    }

    public void onPictureTaken(byte[] data) {
        uploadPicture(data);
    }

    private void uploadPicture(byte[] data) {

        // This check can turn photo saving off, so the second read below sees false and the
        // picture is sent from memory instead.
        if (TortazaPrefs.getSavePhoto(mTortazaApp) && !DiskUtil.hasSpaceToSaveMedia(FileUtil.LOCAL_MEDIA_DIRECTORY)) {
            handleNoDiskSpace();
        }

        if (TortazaPrefs.getSavePhoto(mTortazaApp)) {
            //save photo locally, then send the saved file
            new ImageWriter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } else {
            //send the picture data directly without saving it
            String fileName = "remote_" + FileUtil.generateTimestampImageName();
            // Any engine result other than NO_ERROR only shows a toast; this method adds no row
            // itself, as rows are added in onPhotoUploadStarted.
            if (mTortazaApp.mTortazaEngine.sendPictureMessage(data, fileName, this) != Tortaza.REMOTE_ERROR.NO_ERROR) {
                Toast.makeText(mTortazaApp, "Failed to send picture.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPhotoUploadCompleted(String id) {
        updateHistoryItemStatus(id, HistoryItem.UPLOAD_SUCCESS);
    }

    @Override
    public void onPhotoUploadFailed(String id, Tortaza.REMOTE_ERROR error) {
        updateHistoryItemStatus(id, HistoryItem.UPLOAD_FAILED);
    }

    @Override
    public void onPhotoUploadStarted(String id) {
        int type = HistoryItem.TYPE_IMAGE_REMOTE;
        // Saved pictures use their absolute path as id. Only names without "remote" are saved pictures.
        if (!id.contains("remote")) {
            type = HistoryItem.TYPE_IMAGE_LOCAL;
        }
        // The id given here is the same string that updateHistoryItemStatus later looks up when
        // the upload completes or fails.
        HistoryItem h = new HistoryItem(type, id, DateUtil.getCurrentDateTime(), HistoryItem.UPLOAD_IN_PROGRESS);
        mHistoryDbHandler.addHistoryItem(h);
        mTortazaApp.onHistoryChanged();
    }

    private void updateHistoryItemStatus(String id, int status) {
        // Lookup is by the upload id string, unlike the numeric row ids used for text messages; an
        // unknown id leaves history untouched.
        HistoryItem h = mHistoryDbHandler.getHistoryItem(id);
        if (h != null) {
            h.uploadStatus = status;
            mHistoryDbHandler.updateHistoryItem(h);
            mTortazaApp.onHistoryChanged();
        }
    }

    /**
     * Only saved video, audio and picture rows open. Other types and missing files do nothing.
     */
    public static void openMediaInExternalViewer(Context context, String filepath, int itemType) {
        if (FileUtil.isFileAvailable(filepath)) {
            String mimeType = null;

            if (itemType == HistoryItem.TYPE_VIDEO_LOCAL || itemType == HistoryItem.TYPE_AUDIO_LOCAL) {
                // Audio recordings also open with a video MIME type.
                mimeType = "video/*";

            } else if (itemType == HistoryItem.TYPE_IMAGE_LOCAL) {
                mimeType = "image/*";

            }

            if (mimeType != null) {
                Intent intent = null;
                try {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    intent.setDataAndType(Uri.parse("file://" + filepath), mimeType);
                    context.startActivity(intent);
                    // The flag is set only after startActivity returns without throwing; when no
                    // app can handle the intent, the flag is cleared instead.
                    TortazaApp.setOpenExternalApp(true);
                } catch (ActivityNotFoundException e) {
                    TortazaApp.setOpenExternalApp(false);
                    Toast.makeText(context, "No external preview apps available", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Writes the JPEG bytes to a new file on the thread pool, then, back on the main thread, sends
     * that file with its absolute path as the upload id.
     */
    class ImageWriter extends AsyncTask<byte[], Void, Boolean> {

        File imageFile = null;

        @Override
        protected Boolean doInBackground(byte[]... params) {
            boolean result = false;
            // Null data fails without creating a file; a missing folder fails before any stream
            // opens.
            if (null == params[0]) {
                result = false;
            } else {
                imageFile = FileUtil.generatePictureFile();
                if (imageFile == null) {
                    return false;
                }
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(imageFile);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    return false;
                }
                try {
                    fos.write(params[0]);
                    fos.flush();
                    fos.close();
                    result = true;
                } catch (IOException e) {
                    result = false;
                    e.printStackTrace();
                    // The stream is closed again after a write error so the file handle is not
                    // left open; a second failure here is ignored.
                    try {
                        fos.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // imageFile is set in the background step; both a false result and a null file lead to
            // the failure toast.
            if (success && null != imageFile) {
                if(mTortazaApp.mTortazaEngine.sendPictureMessage(imageFile, imageFile.getAbsolutePath(), LocalMediaHandler.this) != Tortaza.REMOTE_ERROR.NO_ERROR) {
                    Toast.makeText(mTortazaApp, "Failed to send picture.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mTortazaApp, "Failed to send picture.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
