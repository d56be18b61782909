package com.jalridor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jalridor.android.TortazaApp;
import com.jalridor.android.utils.NetworkUtil;

/**
 * This class is responsible to perform some tasks, every time internet connectivity state changes
 * from NOT-CONNECTED to CONNECTED or vice-versa. Many places in the entire application has to be updated
 * with connectivity state. To do so, they need inform to the listener which has implemented the interface
 * {@link NetworkConnectionListener}.
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Delay in ms before a lost connection is reported. A reconnect within this window cancels the
     * report.
     */
    private final long CONNECTION_STATUS_UPDATE_DELAY = 2000;
    private Handler mHandler = new Handler();
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // Kept for delayedDisconnectRunnable, which runs after onReceive has returned.
            mContext = context;
            boolean isConnected = NetworkUtil.isInternetAvailable(context);

            if(!isConnected) {
                // Each disconnected broadcast posts another check. Every check that still finds no
                // connection notifies the listener again.
                mHandler.postDelayed(delayedDisconnectRunnable, CONNECTION_STATUS_UPDATE_DELAY);
            } else {
                // Removes every pending disconnect check, so a short drop followed by a reconnect
                // is reported only as connected.
                mHandler.removeCallbacks(delayedDisconnectRunnable);
                NetworkConnectionListener listener = getListener(mContext);
                if(listener != null) {
                    listener.onNetworkChanged(isConnected);
                }
            }
        }
    }

    Runnable delayedDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Connectivity is checked again here, so only a disconnect lasting the whole delay
            // reaches the listener.
            boolean newConnectionStatus = NetworkUtil.isInternetAvailable(mContext);
            if (!newConnectionStatus && getListener(mContext) != null) {
                getListener(mContext).onNetworkChanged(newConnectionStatus);
            }
        }
    };

    /**
     * Gets the object reference of {@link NetworkConnectionListener}
     * @param context Context
     * @return Reference of {@link NetworkConnectionListener}
     */
    private NetworkConnectionListener getListener(Context context) {
        // The application class must be TortazaApp. The listener may be null, and then nobody is
        // notified.
        return ((TortazaApp)context.getApplicationContext()).getNetworkConnectionListener();
    }

    /**
     * An interface which has to be implemented by any class, that wants to get notified when network state
     * changes. {@link NetworkConnectionListener#onNetworkChanged(boolean)} will be called with newConnectionStatus
     * with parameter which will be true if internet is available, and vice-versa.
     */
    public interface NetworkConnectionListener {
        void onNetworkChanged(boolean newConnectionStatus);
    }
}
