/*
 * Offers two independent static helpers for network access: one reports whether the active network
 * is connected, the other asks the user to turn networking on. The check reads the
 * ConnectivityManager system service, and the prompt goes through the activity's own showDialog,
 * so it needs a TortazaAlertActivity and not just any Context. No state is kept between calls.
 */
package com.jalridor.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.jalridor.android.R;
import com.jalridor.android.TortazaAlertActivity;

public class NetworkUtil {

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both end as null, and so as false
        // below.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * "Settings" opens the system network settings; "Not now" finishes the activity.
     */
    public static void showNoNetworkDialog(final TortazaAlertActivity context) {
        context.showDialog(context.getString(R.string.network_not_enabled),
                "",
                context.getString(R.string.settings),
                context.getString(R.string.not_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                        // Started from the activity itself, so the settings screen opens in its
                        // task without a new-task flag.
                        Intent myIntent = new Intent(
                                Settings.ACTION_WIRELESS_SETTINGS);
                        context.startActivity(myIntent);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // The screen is finished first, so declining leaves the screen that needs
                        // the network, and the dialog is closed along with it.
                        context.finish();
                        dialog.dismiss();
                    }
                }
                );
    }
}
