/*
 * Keeps upload history records in one SQLite table, reached through a single shared handler
 * created on first request. Most data methods are synchronized, close any connection left open in
 * the static database field, open a fresh readable or writable one, run one statement and close it
 * again. Rows turn into HistoryItem objects by column position, in PROJECTION order. The duration
 * column holds text that is parsed back to a long, with zero used when parsing fails. A schema
 * version change in either direction drops and recreates the table, so all stored rows are lost.
 */
package com.jalridor.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalridor.android.adapters.HistoryItem;

import java.util.ArrayList;

/**
 * This class will handle all database interactions required to manage media upload requests and their
 * status.
 */
public final class HistoryDbHandler extends SQLiteOpenHelper {

    /**
     * One handler shared by every caller of getDatabaseHandler; it is created once and never
     * replaced.
     */
    private static HistoryDbHandler sInstance = null;
    /**
     * Connection opened by the most recent data method; the next method closes it first if it is
     * still open, so callers never share an open connection.
     */
    private static SQLiteDatabase database = null;

    /**
     * Raising this number triggers onUpgrade, which discards every stored row rather than
     * migrating it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "historyDb";
    private static final String TABLE_HISTORY = "uploadHistory";

    // History Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_MEDIA_PATH = "mediaPath";
    private static final String KEY_MESSAGE= "message";
    private static final String KEY_UPLOAD_DATE = "date";
    private static final String KEY_UPLOAD_STATUS = "status";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_EXTRAS = "extras";

    /**
     * The order here fixes the column indexes 0 to 7 that getHistoryItem reads, so adding or
     * moving a column means updating those indexes too.
     */
    private static final String[] PROJECTION = {KEY_ID, KEY_TYPE, KEY_MEDIA_PATH, KEY_MESSAGE, KEY_UPLOAD_DATE,
                                                KEY_UPLOAD_STATUS, KEY_DURATION, KEY_EXTRAS};
    /**
     * Newest row first; an id lookup finds at most one row, but a media path lookup can match
     * several and keeps the highest id.
     */
    private static final String SORT_ORDER = "id DESC";

    private static final String TYPE_INT = " INTEGER";
    private static final String TYPE_TEXT = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Because id is INTEGER PRIMARY KEY it is the rowid, so SQLite assigns it when an insert
     * leaves it out. Duration is a TEXT column, so a long such as 1500 is stored as the text
     * "1500".
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_HISTORY + " (" +
                                        KEY_ID + " INTEGER PRIMARY KEY," +
                                        KEY_TYPE + TYPE_INT + COMMA_SEP +
                                        KEY_MEDIA_PATH + TYPE_TEXT + COMMA_SEP +
                                        KEY_MESSAGE + TYPE_TEXT + COMMA_SEP +
                                        KEY_UPLOAD_DATE + TYPE_TEXT + COMMA_SEP +
                                        KEY_UPLOAD_STATUS + TYPE_INT + COMMA_SEP +
                                        KEY_DURATION + TYPE_TEXT + COMMA_SEP +
                                        KEY_EXTRAS + TYPE_TEXT + ")";

    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_HISTORY;

    /**
     * Only the first caller's context reaches the constructor; later calls return the existing
     * handler and ignore their argument.
     */
    public static HistoryDbHandler getDatabaseHandler(Context mContext) {
        if(sInstance == null) {
            sInstance = new HistoryDbHandler(mContext);
        }
        return sInstance;
    }

    private HistoryDbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper's default downgrade throws; here the table is rebuilt empty instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        this.onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * The old and new version numbers are ignored, so any upgrade starts from an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL(SQL_DELETE_ENTRIES);

        // Create tables again
        onCreate(db);
    }

    /**
     * This method will add the history item to database
     * @param historyItem - item to be added
     */
    public synchronized long addHistoryItem(HistoryItem historyItem) {
        if(database != null && database.isOpen()) {
            database.close();
        }

        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // id is not put, so SQLite picks the next free id for the new row.
        values.put(KEY_TYPE, historyItem.type);
        values.put(KEY_MEDIA_PATH, getSafeString(historyItem.mediaPath));
        values.put(KEY_MESSAGE, getSafeString(historyItem.message));
        values.put(KEY_UPLOAD_DATE, historyItem.uploadDate);
        values.put(KEY_UPLOAD_STATUS, historyItem.uploadStatus);
        values.put(KEY_DURATION, historyItem.duration);
        values.put(KEY_EXTRAS, historyItem.extras);

        // insert returns the new row id, or -1 on failure, and that value is also written back
        // into the passed item.
        historyItem.id = database.insert(TABLE_HISTORY, null, values);
        database.close();

        return historyItem.id;
    }

    /**
     * Returns corresponding history item
     * @param _id ID of the history item in database
     * @return History item corresponding to the id or null
     */
    public synchronized HistoryItem getHistoryItem(long _id) {
        if(database != null && database.isOpen()) {
            database.close();
        }

        database = this.getReadableDatabase();

        // The id is bound as a selection argument rather than joined into the SQL text.
        Cursor cursor = database.query(TABLE_HISTORY, PROJECTION, KEY_ID + "=?", new String[]{String.valueOf(_id)}, null, null, SORT_ORDER);

        if (cursor != null && cursor.moveToFirst()) {

            // Zero is kept when the stored text is null or not a number, since Long.parseLong
            // throws in both cases; for example "abc" gives a duration of 0.
            long duration = 0;
            try {
                duration = Long.parseLong(cursor.getString(6));
            } catch (Exception ignore) {
            }

            // The integer columns come back as decimal text, so a stored status of 3 reads as "3"
            // and parses to 3.
            HistoryItem historyItem = new HistoryItem(Long.parseLong(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),
                    cursor.getString(2), cursor.getString(3), cursor.getString(4), Integer.parseInt(cursor.getString(5)),
                    duration, cursor.getString(7));
            cursor.close();
            database.close();
            return historyItem;
        }
        if (cursor != null) {
            cursor.close();
        }
        database.close();
        return null;
    }

    /**
     * Returns corresponding history item
     * @param mediaPath Media Path for which history items is to be returned
     * @return History item corresponding to the media path or null
     */
    public synchronized HistoryItem getHistoryItem(String mediaPath) {
        // Returns before any connection is opened, leaving the field unchanged.
        if(mediaPath == null) { return null; }
        if(database != null && database.isOpen()) {
            database.close();
        }

        database = this.getReadableDatabase();

        // Matches the path exactly after insert and update have trimmed it, so a path given with
        // surrounding spaces will not match the stored row.
        Cursor cursor = database.query(TABLE_HISTORY, PROJECTION, KEY_MEDIA_PATH + "=?", new String[]{String.valueOf(mediaPath)}, null, null, SORT_ORDER);

        if (cursor != null || cursor.getColumnCount() >= 1) {

            cursor.moveToFirst();
            long duration = 0;
            try {
                duration = Long.parseLong(cursor.getString(6));
            } catch (Exception ignore) {
            }

            // When no row matches, getString on a cursor that could not move to a row throws; that
            // exception is caught here, so the method returns null.
            HistoryItem historyItem = null;
            try {
                historyItem = new HistoryItem(Long.parseLong(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4), Integer.parseInt(cursor.getString(5)),
                        duration, cursor.getString(7));
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
            database.close();
            return historyItem;
        }

        return null;
    }

    /**
     * Returns all entries in the {@link #TABLE_HISTORY} Table
     */
    public synchronized ArrayList<HistoryItem> getAllHistory() {

        // Without ORDER BY, rows come back in whatever order SQLite scans them, not the
        // newest-first order used by the single-item lookups.
        String selectQuery = "SELECT  * FROM " + TABLE_HISTORY;
        database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        // Sized to the row count so the list does not grow while rows are added.
        ArrayList<HistoryItem> historyList = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                HistoryItem historyItem = new HistoryItem();
                historyItem.id = Long.parseLong(cursor.getString(0));
                historyItem.type = Integer.parseInt(cursor.getString(1));
                historyItem.mediaPath = cursor.getString(2);
                historyItem.message = cursor.getString(3);
                historyItem.uploadDate = cursor.getString(4);
                historyItem.uploadStatus = Integer.parseInt(cursor.getString(5));

                try {
                    // Same zero fallback as in getHistoryItem, for null or non-numeric duration
                    // text.
                    historyItem.duration = Long.parseLong(cursor.getString(6));
                } catch (Exception ignore) {
                    historyItem.duration = 0L;
                }
                historyItem.extras = cursor.getString(7);
                historyList.add(historyItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return historyList;
    }

    /**
     * Returns number of items in {@link #TABLE_HISTORY} Table
     * @return Number of rows in history table
     */
    public synchronized int getHistoryCount() {

        if(database != null && database.isOpen()) {
            database.close();
        }

        // Counts by fetching every row and asking the cursor for its size.
        String countQuery = "SELECT * FROM " + TABLE_HISTORY;
        database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * This method will update an already existing history item with new values
     * @param historyItem - Updated version of HistoryItem. Note that new item should
     *                    have same history id.
     */
    public synchronized void updateHistoryItem(HistoryItem historyItem) {
        if(database != null && database.isOpen()) {
            database.close();
        }

        // Values go through the same mapping and trimming as in addHistoryItem, so a message of "
        // done " is stored as "done".
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, historyItem.type);
        values.put(KEY_MEDIA_PATH, getSafeString(historyItem.mediaPath));
        values.put(KEY_MESSAGE, getSafeString(historyItem.message));
        values.put(KEY_UPLOAD_DATE, historyItem.uploadDate);
        values.put(KEY_UPLOAD_STATUS, historyItem.uploadStatus);
        values.put(KEY_DURATION, historyItem.duration);
        values.put(KEY_EXTRAS, historyItem.extras);

        // Matches on id alone; if no row has that id, nothing changes and nothing is reported.
        database.update(TABLE_HISTORY, values, KEY_ID + " = ?",new String[] { String.valueOf(historyItem.id) });
        database.close();
    }

    /**
     * This method will delete a history item from database
     * @param historyItem - item to be deleted from database
     */
    public synchronized void deleteHistoryItem(HistoryItem historyItem) {
        // Only the item's id is used; its other fields play no part in the delete.
        deleteHistoryItem(historyItem.id);
    }

    /**
     * This method will delete a history item from database
     * @param historyId - item to be deleted from database
     */
    public synchronized void deleteHistoryItem(long historyId) {
        if(database != null && database.isOpen()) {
            database.close();
        }

        database = this.getWritableDatabase();
        // Deleting an id that is not present changes nothing.
        database.delete(TABLE_HISTORY, KEY_ID + " = ?", new String[]{String.valueOf(historyId)});
        database.close();
    }


    /**
     * Deletes all items from database
     */
    public synchronized void deleteAllItems() {
        if(database != null && database.isOpen()) {
            database.close();
        }

        database = this.getWritableDatabase();
        // Dropping and recreating empties the table; since id is not AUTOINCREMENT, new rows can
        // reuse ids from before the wipe, starting again at 1.
        database.execSQL(SQL_DELETE_ENTRIES);
        onCreate(database);
        database.close();
    }

    /**
     * Trims the input string and replaces "'" with "'"
     * @param string Input String
     * @return Modified String
     */
    private String getSafeString(String string) {
        // Null passes through, so the column is stored as NULL rather than as an empty string.
        if(string == null) {
            return null;
        }

        // Leading and trailing whitespace is removed, for example " /sdcard/a.mp4 " becomes
        // "/sdcard/a.mp4".
        string = string.trim();
        return string.replace("'", "'");
    }
}
