/*
 * Receives the saved media file on success, or a MEDIA_ERROR otherwise.
 */
package com.tortaza.sdk;

import java.io.File;

public interface MediaSavingStateListener {
    void onMediaSavingCompleted(File file);
    void onMediaSavingError(Tortaza.MEDIA_ERROR error);
}
