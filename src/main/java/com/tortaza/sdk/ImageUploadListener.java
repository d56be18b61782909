/*
 * Callbacks for one photo upload, each carrying the caller's photo id.
 */
package com.tortaza.sdk;

public interface ImageUploadListener {
    void onPhotoUploadCompleted(String id);
    void onPhotoUploadFailed(String id, Tortaza.REMOTE_ERROR error);
    void onPhotoUploadStarted(String id);
}
