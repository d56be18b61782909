/*
 * Shared base for the app's screens: it checks network and location, starts a connection with
 * progress and dialogs, and gives default reactions to the connection events that TortazaApp
 * forwards. Dialogs, progress and alerts come from the inherited alert methods. A server
 * configuration change raises a static restart flag that the dialog's Restart button consumes to
 * relaunch the app through the splash screen.
 */
package com.jalridor.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import com.tortaza.sdk.Tortaza;
import com.jalridor.android.utils.LocationUtil;
import com.jalridor.android.utils.NetworkUtil;
import com.jalridor.android.utils.Util;
import com.jalridor.android.utils.TortazaPrefs;

/**
 * Base for screens driven by TortazaApp. The app forwards connection callbacks only to the resumed
 * instance.
 */
public class TortazaBaseActivity extends TortazaAlertActivity {
    /**
     * Static, so a new toast from any screen cancels the one still showing.
     */
    private static Toast mToast;
    /**
     * Raised by onConfigurationChanged and consumed once by restartAppIfNecessary.
     */
    private static boolean shouldRestart = false; //track internally whether configuration changed

    public void showFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();
    }

    /**
     * Hides both the platform action bar and the support action bar, whichever exists.
     */
    public void hideActionBar() {
        if (getActionBar() != null)
            getActionBar().hide();
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    /**
     * Shows a dialog for the first missing requirement, network before location, and hides the
     * alert when both are present. The result is checked again, so with no network it shows only
     * the network dialog and returns false.
     */
    public boolean ensureNetworkAndLocation() {
        if (NetworkUtil.isInternetAvailable(this)) {
            if (!LocationUtil.isLocationEnabled(this))
                LocationUtil.showLocationDialog(this);
            else
                hideAlert();
        } else {
            NetworkUtil.showNoNetworkDialog(this);
        }
        return NetworkUtil.isInternetAvailable(this) && LocationUtil.isLocationEnabled(this);
    }

    public void startConnection() {
        hideAlert();
        // When already connecting, the progress is shown; when connected, it is hidden and nothing
        // else happens.
        if (getApp().mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED ||
                getApp().mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTING) {
            if (getApp().mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTING) {
                showProgress("Connecting");
            } else {
                hideProgress();
            }
        } else {
            if (!ensureNetworkAndLocation())
                return;
            String serviceUrl = TortazaPrefs.getServiceUrl(this);
            // An invalid URL shows a dialog whose Settings button opens the settings screen, and
            // no connection is tried.
            if (!Util.validateServiceUrl(serviceUrl)) {
                showDialog(getString(R.string.msg_invalid_service_url),
                        null,
                        getString(R.string.settings),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(TortazaBaseActivity.this, SettingsActivity.class));
                            }
                        },
                        null);
                return;
            }
            showProgress("Connecting");
            getApp().startConnection();
        }
    }

    protected void onConnected() {
        hideProgress();
    }

    protected void onReconnecting() {
        // Shows both a toast and a progress indicator while the engine retries.
        showToast("Connection lost. Reconnecting");
        showProgress("Reconnecting");
    }

    protected void onConnectionFailed(Tortaza.CONNECTION_ERROR error) {
        hideProgress();
        String errorMsg = "An error occurred while connecting to server.";
        // Both zone errors share one message, and errors without a case get the generic text. The
        // intro screen gets no Settings button. Cancelling there only dismisses the dialog, but
        // elsewhere it finishes the screen.
        if (error == Tortaza.CONNECTION_ERROR.NO_LIVE_RD ||
                error == Tortaza.CONNECTION_ERROR.NO_RD_IN_ZONE) {
            errorMsg = "Connection failed. You are outside the system scope.";
        } else if (error == Tortaza.CONNECTION_ERROR.NO_LICENSE) {
            errorMsg = "Please contact your administrator for a license.";
        } else if (error == Tortaza.CONNECTION_ERROR.AUTH_ERROR) {
            errorMsg = "Failed to authenticate . Please contact your administrator.";
        }
        showDialog(errorMsg,
                null,
                this instanceof IntroActivity ?
                        null : getString(R.string.settings),
                "Retry",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(TortazaBaseActivity.this, SettingsActivity.class));
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startConnection();
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (TortazaBaseActivity.this instanceof IntroActivity)
                            dialog.dismiss();
                        else
                            finish();
                    }
                }, true
        );
    }

    protected void onDisconnected() {
        hideProgress();
        showToast("Tortaza Server disconnected");
    }

    protected void showToast(final String message) {
        // Posted to the main looper so it can be called from engine callbacks on other threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mToast != null)
                        mToast.cancel();
                    mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    mToast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the progress with the engine on each resume, because events that arrive while
        // paused reach no activity.
        if (getApp().mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTING) {
            showProgress("Connecting");
        } else {
            hideProgress();
        }
    }

    protected void onConfigurationChanged() {
        // Runs on the UI thread whichever thread calls it. The flag is set before the dialog so
        // its Restart button acts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                shouldRestart = true;
                showDialog("Server configuration changed. Application restart required",
                        "Restart",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restartAppIfNecessary();
                            }
                        });
            }
        });
    }

    public void restartAppIfNecessary() {
        // The flag is cleared first, so one restart happens. killAllActivities(false) finishes
        // every activity and opens the splash screen.
        if (shouldRestart) {
            shouldRestart = false;
            getApp().killAllActivities(false);
        }
    }

    protected void onUserCancelledConnection() {
        getApp().stopConnection();
        // The dialog appears only if the engine reports disconnected right after the stop.
        // Cancelling it closes the dialog or the screen, then finishes the app and all its
        // activities.
        if (getApp().mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_DISCONNECTED) {
            String errorMsg = "Connection to tortaza server was cancelled";
            showDialog(errorMsg,
                    null,
                    this instanceof IntroActivity ?
                            null : getString(R.string.settings),
                    "Reconnect",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(TortazaBaseActivity.this, SettingsActivity.class));
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startConnection();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (TortazaBaseActivity.this instanceof IntroActivity)
                                dialog.dismiss();
                            else
                                finish();
                            getApp().finishApplication(true);
                        }
                    },
                    true);
        }
    }
}
