/*
 * Keeps the latest debug status, passes each update to an optional listener and logs it at error
 * level.
 */
package com.tortaza.sdk;

public class TortazaDeveloper {

    public interface StatusListener {
        void onNewStatus(String status);
    }

    public static StatusListener sStatusListener = null;
    private static String mStatus = "";
    private static final boolean DEBUGGING_ENABLED = true;

    public static boolean isDebuggingEnabled() {
        return DEBUGGING_ENABLED;
    }

    /**
     * The status is stored first, so getStatus already returns it inside the listener callback.
     */
    public static void updateStatus(String status) {
        mStatus = status;

        if(sStatusListener != null) {
            sStatusListener.onNewStatus(status);
        }

        Log.e("Tortaza Developer", status);
    }

    public static String getStatus() {
        return mStatus;
    }

    public static class Log {
        public static void e(String TAG, String msg, Exception e){
            e(TAG, msg);
            e.printStackTrace();
        }

        public static void e(String TAG,String msg){
            // Concatenating with an empty string turns a null tag or message into the text null
            // before logging.
            android.util.Log.e("" + TAG, "" + msg);
        }

        public static void i(String TAG,String msg){
            android.util.Log.i(TAG, msg);
        }
    }
}
