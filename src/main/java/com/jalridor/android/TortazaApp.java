/*
 * Keeps the app's one server connection through the SDK engine and ties it to network changes,
 * location-setting changes, location fixes and a keep-alive foreground service. startConnection
 * runs a chain of guards, builds the client info and either connects at once or waits for the
 * first location fix. The engine's callbacks then start or stop the service and location updates,
 * clear history, and forward each event to mCurrentActivity. The activity lifecycle callbacks
 * track which base activity is resumed and every live activity. When background tracking is off, a
 * pause schedules finishApplication after a delay, and any resume cancels it.
 */
package com.jalridor.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.tortaza.sdk.ClientInfo;
import com.tortaza.sdk.ConnectionStateListener;
import com.tortaza.sdk.IncomingMessageListener;
import com.tortaza.sdk.ServerConfiguration;
import com.tortaza.sdk.Tortaza;
import com.tortaza.sdk.TortazaEngine;
import com.jalridor.android.adapters.HistoryItem;
import com.jalridor.android.database.HistoryDbHandler;
import com.jalridor.android.receivers.LocationSettingsReceiver;
import com.jalridor.android.receivers.NetworkReceiver;
import com.jalridor.android.utils.DateUtil;
import com.jalridor.android.utils.FontUtil;
import com.jalridor.android.utils.LocationUtil;
import com.jalridor.android.utils.NetworkUtil;
import com.jalridor.android.utils.Util;
import com.jalridor.android.utils.TortazaPrefs;

import java.util.ArrayList;

public class TortazaApp extends Application implements ConnectionStateListener, Application.ActivityLifecycleCallbacks{

    /**
     * Set in onCreate; getContext returns null before that.
     */
    private static TortazaApp mContext;
    /**
     * Public because TortazaBaseActivity reads the connection status from it directly.
     */
    public TortazaEngine mTortazaEngine;
    /**
     * Read from the engine at creation and replaced on each onConnected; it can be null, so every
     * use checks it first.
     */
    private ServerConfiguration mServerConfiguration;

    /**
     * The resumed base activity, or null between a pause and the next resume. Every forwarded
     * callback checks it for null.
     */
    private TortazaBaseActivity mCurrentActivity = null;
    private NetworkReceiver.NetworkConnectionListener mNetworkConnectionListener;

    private LocationSettingsReceiver.LocationSettingChangeListener mLocationSettingListener;

    /**
     * Static, set through setOpenExternalApp and reset on every resume; a pause while it is true
     * waits the longest before shutting down.
     */
    private static boolean isAppInExternalViewer = false;
    /**
     * Shutdown delays in milliseconds: 4.5 s after a normal switch away, 10 s with the screen off,
     * 60 s in an external viewer.
     */
    private static long ACTIVITY_SWITCH_DELAY = 4500;
    private final static long ACTIVITY_SCREEN_OFF_DELAY = 10000;
    private final static long ACTIVITY_EXT_VIEW_DELAY = 60000;
    private Handler mLifecycleHandler;
    /**
     * Every created and not yet destroyed activity; killAllActivities finishes them all.
     */
    private ArrayList<Activity> mActivityStack;

    private LocationUtil mLocationUtil;
    /**
     * Stops a second call from starting location listening again while it already runs.
     */
    private boolean mIsLocationUpdating = false;
    /**
     * Set when startConnection found no last known location; the first fix clears it and calls
     * startConnection again.
     */
    private boolean startConnectionOnLocationUpdate = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mActivityStack = new ArrayList<>();

        FontUtil.setDefaultFont(this, "Dosis-Regular.ttf");
        mTortazaEngine = TortazaEngine.getInstance(this);
        mServerConfiguration = mTortazaEngine.getServerConfiguration();

        // Receivers are re-enabled on every launch because finishApplication disables them.
        enableReceivers();
        mLocationUtil = new LocationUtil(this);

        // With no looper given, the handler binds to the thread running onCreate. It runs the
        // delayed shutdown and the history refresh.
        mLifecycleHandler = new Handler();
        registerActivityLifecycleCallbacks(this);
        // Clears history left over from an earlier run.
        clearDb();

        // On reconnect, a resumed activity that passes its own checks starts the connection and
        // shows progress. Otherwise the app connects by itself when location is on. On loss, the
        // warning appears only if the engine was not already disconnected, but the connection is
        // stopped either way.
        setNetworkConnectionListener(new NetworkReceiver.NetworkConnectionListener() {
            @Override
            public void onNetworkChanged(boolean connected) {
                if (connected) {
                    if (mCurrentActivity != null && mCurrentActivity.ensureNetworkAndLocation()) {
                        mCurrentActivity.startConnection();
                    } else if (LocationUtil.isLocationEnabled(TortazaApp.this)) {
                        startConnection();
                        if (mCurrentActivity != null)
                            mCurrentActivity.hideAlert();
                    }
                } else {
                    if (mCurrentActivity != null &&
                            mTortazaEngine.getConnectionStatus() != Tortaza.CONNECTION_STATUS.STATUS_DISCONNECTED) {

                        mCurrentActivity.showDialog("Connection to server lost. Please check your network settings.");
                    }
                    stopConnection();
                }
            }
        });

        // When location is enabled, startConnection is still called after the activity path. It
        // returns at its first check if the engine already reports connecting or connected. When
        // location is disabled, nothing happens unless the engine is not yet disconnected.
        setLocationSettingListener(new LocationSettingsReceiver.LocationSettingChangeListener() {
            @Override
            public void onLocationSettingChanged(boolean isEnabled) {
                if (isEnabled) {
                    if (mCurrentActivity != null && mCurrentActivity.ensureNetworkAndLocation()) {
                        mCurrentActivity.startConnection();
                    } else if (NetworkUtil.isInternetAvailable(TortazaApp.this) && mCurrentActivity != null) {
                        mCurrentActivity.hideAlert();
                    }
                    startConnection();
                } else {
                    if (mTortazaEngine.getConnectionStatus() != Tortaza.CONNECTION_STATUS.STATUS_DISCONNECTED) {
                        if (mCurrentActivity != null)
                            mCurrentActivity.showDialog("Connection to server stopped. Please enable location and try again.");
                        stopConnection();
                    }
                }
            }
        });

        //start automatically if background tracking enabled
        if (mServerConfiguration != null && mServerConfiguration.isBackgroundTrackingEnabled() &&
                !TortazaPrefs.getNoConfig(getApplicationContext())) {
            startConnection();
        }
    }

    public static TortazaApp getContext() {
        return mContext;
    }

    public void setNetworkConnectionListener(NetworkReceiver.NetworkConnectionListener networkConnectionListener) {
        this.mNetworkConnectionListener = networkConnectionListener;
    }

     public NetworkReceiver.NetworkConnectionListener getNetworkConnectionListener() {
        return mNetworkConnectionListener;
    }

    public void setLocationSettingListener(LocationSettingsReceiver.LocationSettingChangeListener locationSettingListener) {
        this.mLocationSettingListener = locationSettingListener;
    }

    public LocationSettingsReceiver.LocationSettingChangeListener getLocationSettingListener() {
        return mLocationSettingListener;
    }

    @Override
    public void onConnected(ServerConfiguration configuration) {
        mServerConfiguration = configuration;
        if (mServerConfiguration.hasConfigurationChanged() && !TortazaPrefs.getNoConfig(this) ) {
            onConfigurationChanged();
        }

        if(mServerConfiguration.isBackgroundTrackingEnabled()) {
            startForegroundService();
        } else {
            stopForegroundService();
        }

        if(!mIsLocationUpdating) {
            startLocationUpdates();
        }

        // The engine answers UNSUPPORTED_FEATURE when the server sends no messages.
        mTortazaEngine.setIncomingMessageListener(mIncomingMessageListener);

        if (!mServerConfiguration.hasConfigurationChanged() || TortazaPrefs.getNoConfig(this)) {
            if (mCurrentActivity != null)
                mCurrentActivity.onConnected();
        }
    }

    @Override
    public void onReconnecting() {
        if (mCurrentActivity != null)
            mCurrentActivity.onReconnecting();
    }

    @Override
    public void onConnectionFailed(Tortaza.CONNECTION_ERROR error) {
        // A failure and a disconnect tear down the same things: the foreground service, location
        // updates and the history rows.
        stopForegroundService();
        if (mCurrentActivity != null)
            mCurrentActivity.onConnectionFailed(error);
        stopLocationUpdates();
        clearDb();
    }

    @Override
    public void onDisconnected() {
        stopForegroundService();
        if (mCurrentActivity != null)
            mCurrentActivity.onDisconnected();
        stopLocationUpdates();
        clearDb();
    }

    public ServerConfiguration getServerConfig() {
        return mServerConfiguration;
    }

    public void startLocationUpdates() {
        // Battery-saving tracking picks the conserving mode, else the accurate one. The flag is set only
        // when updates start, so with no configuration a later call tries again.
        if (mServerConfiguration != null) {
            mIsLocationUpdating = true;
            if (mServerConfiguration.isBatterySavingTrackingEnabled()) {
                mLocationUtil.startOptimalLocationListening(LocationUtil.MODE_CONSERVE_BATTERY, mLocationListener);
            } else {
                mLocationUtil.startOptimalLocationListening(LocationUtil.MODE_ACCURATE, mLocationListener);
            }
        }
    }

    public void stopLocationUpdates() {
        // The flag is cleared first, so the next startConnection or onConnected starts listening
        // again.
        mIsLocationUpdating = false;
        mLocationUtil.stopLocationListening();
    }

    /**
     * With the mock preference on, a fix from a mock provider is passed through, but a real fix is
     * replaced by the stored mock location. A connection left pending by startConnection starts on
     * the first fix, and only once.
     */
    LocationUtil.TortazaLocationListener mLocationListener = new LocationUtil.TortazaLocationListener() {
        @Override
        public void onLocationAvailable(Location location) {
            if (mTortazaEngine != null) {
                if(TortazaPrefs.getMockLocationEnabled(getApplicationContext())) {
                    if(location.isFromMockProvider()) {
                        mTortazaEngine.setLocation(location);
                    } else {
                        mTortazaEngine.setLocation(TortazaPrefs.getMockLocation(getApplicationContext()));
                    }
                } else {
                    mTortazaEngine.setLocation(location);
                }

                if (startConnectionOnLocationUpdate) {
                    startConnectionOnLocationUpdate = false;
                    startConnection();
                }
            }
        }
    };

    // Called on the listening thread: each message becomes an incoming history row.
    IncomingMessageListener mIncomingMessageListener = new IncomingMessageListener() {
        @Override
        public void onIncomingMessageReceived(String message, String messageId) {
            HistoryDbHandler.getDatabaseHandler(TortazaApp.this).addHistoryItem(
                    new HistoryItem(message, true, DateUtil.getCurrentDateTime(), HistoryItem.UPLOAD_SUCCESS));
            // The list refresh is posted to the handler thread so the upload screen is updated
            // there and not on the listening thread.
            mLifecycleHandler.post(new Runnable() {
                @Override
                public void run() {
                    onHistoryChanged();
                }
            });
        }
    };

    /**
     * Returns early when the user quit, the engine is already connected or connecting, there is no
     * internet, or the URL fails validation. While the quit preference stays true, every call
     * stops at the first check.
     */
    public void startConnection() {
        if (TortazaPrefs.getAppQuitByUser(this) ||
                mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED ||
                mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTING)
            return;
        stopForegroundService();
        // Re-enabled here too, since finishApplication disables the receivers.
        enableReceivers();

        if (!NetworkUtil.isInternetAvailable(getApplicationContext()))
            return;

        if (mCurrentActivity != null)
            mCurrentActivity.hideAlert();

        String serviceUrl = TortazaPrefs.getServiceUrl(this);
        if(!Util.validateServiceUrl(serviceUrl))
            return;

        String phNum = TortazaPrefs.getPhoneNumber(this);
        String cameraName = TortazaPrefs.getCameraName(this);
        ClientInfo clientInfo = new ClientInfo();
        // A blank name such as "  " leaves customerId unset; the phone number below follows the
        // same rule.
        if (cameraName != null && cameraName.trim().length() > 0) {
            clientInfo.customerId = cameraName;
        }
        // The placeholder DO_NOT_USE_PH_NO marks a choice of no number and is never sent.
        if (phNum != null && phNum.trim().length() > 0 && !phNum.equals(SettingsActivity.DO_NOT_USE_PH_NO)) {
            clientInfo.phoneNumber = phNum;
        }

        // The pending flag is reset first. With no fix yet, location updates start and the
        // connection waits for the listener. With a fix, it goes into the client info and the
        // engine connects with this object as its state listener.
        startConnectionOnLocationUpdate = false;
        if(mLocationUtil.getLastKnownLocation() == null) {
            if(!mIsLocationUpdating) {
                startLocationUpdates();
            }
            startConnectionOnLocationUpdate = true;
        } else {
            clientInfo.location = mLocationUtil.getLastKnownLocation();
            if(!mIsLocationUpdating) {
                startLocationUpdates();
            }
            mTortazaEngine.startConnection(serviceUrl, clientInfo, this);
        }
    }

    public void stopConnection() {
        // Location updates stop first, then any stream, then the connection.
        stopLocationUpdates();
        if(mTortazaEngine != null) {
            if (mTortazaEngine.isStreaming())
                mTortazaEngine.stopStreaming();
            mTortazaEngine.stopConnection();
        }
    }

    public void onHistoryChanged() {
        // Both operands are evaluated, but instanceof is false for null, so the cast is reached
        // only with an upload screen.
        if (mCurrentActivity != null & mCurrentActivity instanceof UploadActivity)
            ((UploadActivity)mCurrentActivity).onHistoryChanged();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The list covers every activity from creation to destruction, including ones that do not
        // extend TortazaBaseActivity.
        mActivityStack.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A resume clears the external-viewer flag and cancels any shutdown scheduled by the last
        // pause.
        isAppInExternalViewer = false;
        if (activity instanceof TortazaBaseActivity) {
            mCurrentActivity = (TortazaBaseActivity) activity;
        }
        mLifecycleHandler.removeCallbacks(mLifecycleHandlerRunnable);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared even when the paused activity does not extend the base class. Nothing is
        // scheduled when the configuration is null or background tracking is on.
        mCurrentActivity = null;
        if (mServerConfiguration != null && !mServerConfiguration.isBackgroundTrackingEnabled()) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            @SuppressWarnings("deprecation")
            boolean isScreenOn = powerManager.isScreenOn();
            if (!isScreenOn) {
                // A resume inside the chosen window cancels the shutdown. For example, a switch
                // that takes less than 4.5 s keeps the app running.
                mLifecycleHandler.postDelayed(mLifecycleHandlerRunnable, ACTIVITY_SCREEN_OFF_DELAY);
            }
            else if (isAppInExternalViewer)
                mLifecycleHandler.postDelayed(mLifecycleHandlerRunnable, ACTIVITY_EXT_VIEW_DELAY);
            else
                mLifecycleHandler.postDelayed(mLifecycleHandlerRunnable, ACTIVITY_SWITCH_DELAY);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mActivityStack.contains(activity))
            mActivityStack.remove(activity);
    }

    private Runnable mLifecycleHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            // Tracking is checked again because a reconnect in the delay can change the
            // configuration. finishApplication(false) stops everything but leaves activities open.
            mLifecycleHandler.removeCallbacks(mLifecycleHandlerRunnable);
            if (mServerConfiguration != null && !mServerConfiguration.isBackgroundTrackingEnabled())
                finishApplication(false);
        }
    };

    private void disableReceivers() {
        ComponentName networkReceiver = new ComponentName(getApplicationContext(), NetworkReceiver.class);
        ComponentName locReceiver = new ComponentName(getApplicationContext(), LocationSettingsReceiver.class);
        PackageManager pm = getPackageManager();
        // DONT_KILL_APP changes the receiver state without stopping the running process.
        pm.setComponentEnabledSetting(networkReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(locReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private void enableReceivers() {
        ComponentName networkReceiver = new ComponentName(getApplicationContext(), NetworkReceiver.class);
        ComponentName locReceiver = new ComponentName(getApplicationContext(), LocationSettingsReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(networkReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(locReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public void finishApplication(boolean killIt) {
        // The pending shutdown is cancelled first so it cannot run twice. The quit flag then makes
        // later startConnection calls return at once.
        mLifecycleHandler.removeCallbacks(mLifecycleHandlerRunnable);
        stopConnection();
        disableReceivers();
        TortazaPrefs.setAppQuitByUser(this, true);
        if (killIt)
            killAllActivities(true);
        clearDb();
    }

    private void startAppFromNotification() {
        // Acts only when no base activity is resumed: it finishes all activities and opens the
        // splash screen.
        if (mCurrentActivity == null)
            killAllActivities(false);
    }

    public void onKeepAliveServiceActionChanged(String action) {
        // Actions other than the two known ones are ignored.
        if (action.equals(KeepAliveService.OPEN_APP_ACTION)) {
            startAppFromNotification();
        } else if (action.equals(KeepAliveService.STOP_FOREGROUND_ACTION)) {
            finishApplication(true);
        }
    }

    public static void setOpenExternalApp(boolean isOpenExternalApp) {
        isAppInExternalViewer = isOpenExternalApp;
    }

    private void startForegroundService() {
        // The service's static isRunning flag makes repeated calls do nothing.
        if (!KeepAliveService.isRunning) {
            Intent startIntent = new Intent(this, KeepAliveService.class);
            startIntent.setAction(KeepAliveService.START_FOREGROUND_ACTION);
            startService(startIntent);
        }
    }

    private void stopForegroundService() {
        if (KeepAliveService.isRunning) {
            Intent stopIntent = new Intent(this, KeepAliveService.class);
            stopService(stopIntent);
        }
    }

    /**
     * A no-argument method, not the framework's Configuration callback. With no resumed activity,
     * all activities are finished and none is relaunched.
     */
    protected void onConfigurationChanged() {
        if (mCurrentActivity != null)
            mCurrentActivity.onConfigurationChanged();
        else
            killAllActivities(true);
    }

    public void killAllActivities(final boolean justKill) {
        // Posted to the main looper so it can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Activity activity : mActivityStack) {
                    try {
                        activity.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!justKill) { //start splash activity
                    Intent splashIntent = new Intent(TortazaApp.this, SplashActivity.class);
                    // NEW_TASK is set because the splash screen is started from the application
                    // context, not from an activity.
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(splashIntent);
                }
            }
        });
    }

    /**
     * Clear history db entries
     */
    void clearDb() {
        try {
            HistoryDbHandler.getDatabaseHandler(this).deleteAllItems();
            // Refreshes an open upload screen after the delete; any exception in the clear is
            // swallowed.
            if (mCurrentActivity != null &&  mCurrentActivity instanceof UploadActivity)
                ((UploadActivity)mCurrentActivity).onHistoryChanged();

        } catch (Exception e) {

        }
    }
}
