/*
 * Sends a configurable number of numbered copies of a text message and tracks each copy's upload
 * state in the history database. sendDuplicateMessages stores the database handler and the
 * caller's listener in static fields. A background task then inserts one history row per copy and
 * sends it, with the row id as the message id. The engine's sent and failed callbacks parse that
 * id back into a row number and update its status. sendDuplicateMessages must run before any
 * status update, since updates read the stored handler.
 */
package com.jalridor.android.utils;

import android.os.AsyncTask;

import com.tortaza.sdk.OutgoingMessageStatusListener;
import com.tortaza.sdk.Tortaza;
import com.jalridor.android.TortazaApp;
import com.jalridor.android.adapters.HistoryItem;
import com.jalridor.android.database.HistoryDbHandler;

public class DevUtil {

    private static HistoryDbHandler mDbHandler;
    private static DuplicateMessageListener mDuplicateMessageListener;

    private static OutgoingMessageStatusListener mOutgoingMessageListener = new OutgoingMessageStatusListener() {

        @Override
        public void onMessageSent(String messageId) {
            updateHistoryItemStatus(messageId, HistoryItem.UPLOAD_SUCCESS);
        }

        @Override
        public void onMessageSendingFailed(String messageId, Tortaza.REMOTE_ERROR error) {
            updateHistoryItemStatus(messageId, HistoryItem.UPLOAD_FAILED);
        }
    };

    public interface DuplicateMessageListener {
        void onDone();
    }

    public static void sendDuplicateMessages(String msg, DuplicateMessageListener listener) {
        mDbHandler = HistoryDbHandler.getDatabaseHandler(TortazaApp.getContext());
        mDuplicateMessageListener = listener;
        new MessageSender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
    }

    public static void sendTextMessage(String textMsg, String id) {
        updateHistoryItemStatus(id, HistoryItem.UPLOAD_IN_PROGRESS);
        TortazaApp.getContext().mTortazaEngine.sendTextMessage(textMsg, id, mOutgoingMessageListener);
    }

    private static void updateHistoryItemStatus(String id, int status) {
        HistoryItem h = mDbHandler.getHistoryItem(Long.parseLong(id));
        if (h != null) {
            h.uploadStatus = status;
            mDbHandler.updateHistoryItem(h);
            // The listener fires on every status change that finds a row, including the
            // in-progress mark, so one copy can trigger onDone several times.
            if (mDuplicateMessageListener != null) {
                mDuplicateMessageListener.onDone();
            }
        }

    }

    private static class MessageSender extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... params) {
            try {

                // Count and delay are read from preferences on every pass, so changing them while
                // the task runs changes the loop's remaining work.
                for (int i = 0; i < TortazaPrefs.getDupMsgCount(TortazaApp.getContext()); i++) {
                    try {
                        Thread.sleep(TortazaPrefs.getDupMsgDelay(TortazaApp.getContext()));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String dupMsg = "Duplicate " + (i + 1) + " : " + params[0];
                    HistoryItem h = new HistoryItem(dupMsg, false, DateUtil.getCurrentDateTime(), HistoryItem.UPLOAD_PENDING);
                    long rowId = mDbHandler.addHistoryItem(h);
                    // A failed insert returns -1, and that copy is skipped without being sent.
                    if (rowId != -1) {
                        sendTextMessage(dupMsg, rowId + "");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
