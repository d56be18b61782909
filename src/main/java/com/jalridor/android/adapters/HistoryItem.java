/*
 * Holds one history row: its type and upload status as int codes, plus a media path, message, date
 * string, duration and extras. The constructors fill different subsets for media items, media with
 * a given status, full database rows, and text or location messages. isEqual compares every field
 * and treats two nulls as equal.
 */
package com.jalridor.android.adapters;

public class HistoryItem {

    /**
     * HistoryAdapter chooses each row's layout from these codes; TYPE_UNKNOWN matches none of its
     * branches.
     */
    public final static int TYPE_UNKNOWN = -1;
    public final static int TYPE_VIDEO_REMOTE = 1;
    public final static int TYPE_IMAGE_REMOTE = 2;
    public static final int TYPE_VIDEO_LOCAL = 3;
    public static final int TYPE_IMAGE_LOCAL = 4;
    public static final int TYPE_TEXT_INCOMING = 5;
    public static final int TYPE_TEXT_OUTGOING = 6;
    public static final int TYPE_AUDIO_LOCAL = 7;
    public static final int TYPE_AUDIO_REMOTE = 8;
    public static final int TYPE_LOCATION = 9;

    /**
     * Upload states are stored as plain ints.
     */
    public final static int UPLOAD_PENDING = 0;
    public final static int UPLOAD_FAILED = 1;
    public final static int UPLOAD_SUCCESS = 2;
    public final static int UPLOAD_IN_PROGRESS = 3;

    /**
     * Stays -1 unless the full constructor supplies a database id or the field is set directly.
     */
    public long id = -1;
    public int type = TYPE_UNKNOWN;
    public String mediaPath = null;
    public String message = "";
    public String uploadDate = "";
    /**
     * Boxed, so it can be null; isEqual handles that case separately.
     */
    public Long duration = 0L;
    public int uploadStatus = UPLOAD_PENDING;
    public String extras = null;

    public HistoryItem() {}

    /**
     * Always marks the item UPLOAD_SUCCESS; message stays "" and id stays -1.
     */
    public HistoryItem(int type, String mediaPath, long duration, String uploadDate) {
        this.type = type;
        this.duration = duration;
        this.uploadDate = uploadDate;
        this.mediaPath = mediaPath;
        this.uploadStatus = UPLOAD_SUCCESS;
    }

    public HistoryItem(int type, String mediaPath, String uploadDate, int uploadStatus) {
        this.type = type;
        this.mediaPath = mediaPath;
        this.uploadDate = uploadDate;
        this.uploadStatus = uploadStatus;
    }


    public HistoryItem(long id, int type, String mediaPath, String message, String uploadDate,
                       int uploadStatus, long duration, String extras) {
        this.id = id;
        this.type = type;
        this.mediaPath = mediaPath;
        this.message = message;
        this.uploadDate = uploadDate;
        this.uploadStatus = uploadStatus;
        this.duration = duration;
        this.extras = extras;
    }

    /**
     * message must be non-null because isEmpty is called on it. For example, ("", false, ...)
     * gives TYPE_LOCATION with message "Location Update", while ("", true, ...) gives an incoming
     * text with an empty message.
     */
    public HistoryItem(String message, boolean incoming, String uploadDate, int uploadStatus) {
        if (message.isEmpty() && !incoming) {
            this.type = TYPE_LOCATION;
            this.message = "Location Update";
        } else {
            this.type = incoming ? TYPE_TEXT_INCOMING : TYPE_TEXT_OUTGOING;
            this.message = message;
        }
        this.uploadDate = uploadDate;
        this.uploadStatus = uploadStatus;
    }

    /**
     * item must be non-null. Every field must match; string fields go through isStringEqual so
     * that two nulls count as equal.
     */
    public boolean isEqual(HistoryItem item) {
        return id == item.id &&
                type == item.type &&
                (duration == null ? item.duration == null : duration.equals(item.duration)) &&
                uploadStatus == item.uploadStatus &&
                isStringEqual(mediaPath, item.mediaPath) &&
                isStringEqual(message, item.message) &&
                isStringEqual(uploadDate, item.uploadDate) &&
                isStringEqual(extras, item.extras);
    }

    /**
     * Two nulls match, a null against a non-null does not, and otherwise String.equals decides.
     */
    private boolean isStringEqual(String s1, String s2) {
        if (s1 != null) {
            return s1.equals(s2);
        } else if (s2 != null) {
            return false;
        } else {
            return true;
        }
    }

}
