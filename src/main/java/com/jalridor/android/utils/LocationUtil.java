/*
 * Tracks the device location through the Google Play fused location client and passes each
 * accepted fix to one registered listener. The constructor builds the client, and
 * startOptimalLocationListening stores the listener and mode and connects or reconnects it.
 * onConnected then seeds mLocation from the fused cache, and startLocationUpdates requests updates
 * at 1 s or 120 s and arms a 10 s timer. Each update, and the timer if it fires first, goes
 * through newLocationAvailable, which cancels the timer, filters mock-provider fixes by the
 * TortazaPrefs mock setting, stores the fix and notifies the listener. stopLocationListening
 * clears the listener and disconnects.
 */
package com.jalridor.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.tortaza.sdk.TortazaDeveloper;
import com.jalridor.android.R;
import com.jalridor.android.TortazaAlertActivity;
import com.jalridor.android.TortazaApp;

import java.util.List;

/**
 * Registers itself as the client's connection and failure callbacks and as the fused listener, so
 * removeLocationUpdates must be given this same instance.
 */
public class LocationUtil implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Compared against Location.getTime, which is wall-clock milliseconds, so it is subtracted
     * from the current wall time rather than from an uptime clock.
     */
    private static final int DELTA_TIME_FIRST_LOCATION = 15000;

    /**
     * Requested update spacing in milliseconds for MODE_ACCURATE.
     */
    private static final long UPDATE_INTERVAL_ACCURATE = 1000;

    /**
     * Two-minute spacing for MODE_CONSERVE_BATTERY; priority stays high accuracy in both modes, so
     * only the interval changes.
     */
    private static final long UPDATE_INTERVAL_POWER_CONSERVED = 120000;

    public static final int MODE_ACCURATE = 0;

    /**
     * Any mode value other than MODE_ACCURATE is normalised to this one in
     * startOptimalLocationListening.
     */
    public static final int MODE_CONSERVE_BATTERY = 1;

    /**
     * Accuracy radius in metres that a cached fix must be strictly below; Location.getAccuracy
     * returns 0 when no accuracy was set, so such fixes pass.
     */
    private static final float LEAST_ACCURACY = 40.0f;

    private Context mContext;

    private LocationManager mLocationManager;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Read by startLocationUpdates on each connection, so a new mode takes effect only after the
     * connect or reconnect that follows it.
     */
    private int mLocationMode = MODE_ACCURATE;

    /**
     * Latest accepted fix, shared by onConnected, newLocationAvailable and getLastKnownLocation;
     * it may be null until a fix arrives.
     */
    private Location mLocation;

    /**
     * When null, fixes are still stored in mLocation but nobody is notified.
     */
    private TortazaLocationListener mTortazaLocationListener = null;

    /**
     * Bound to the main looper, so the timer runnable runs on the main thread whichever thread
     * posts it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private static final long FAKE_LOCATION_START_INTERVAL = 10000;

    /**
     * With a null context neither the location manager nor the client is created.
     */
    public LocationUtil(Context context) {
        mContext = context;
        if (mContext != null) {
            mLocationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            buildGoogleApiClient();
        }
    }

    /**
     * Posted by startLocationUpdates and removed by stopLocationUpdates and newLocationAvailable,
     * so it runs only when 10 s pass with no update, and then only while system location is on.
     */
    private Runnable mFakeLocRunnable = new Runnable() {

        @Override
        public void run() {
            if (isLocationEnabled(mContext)) {
                Location fakeLoc = new Location(LocationManager.PASSIVE_PROVIDER);
                fakeLoc.setLatitude(0.0d);
                fakeLoc.setLongitude(0.0d);
                // Takes the same path as a real fix, replacing mLocation and reaching the
                // listener; a newly built Location is not flagged as mock, so the mock filter lets
                // it through.
                newLocationAvailable(fakeLoc);
            }
        }
    };

    /**
     * On KitKat and newer, any location-mode setting other than off counts as enabled, and a
     * missing setting is logged and counts as off. Older releases read the allowed-providers
     * string, where any non-empty value means enabled. A null context gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean locationEnabled = false;
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    TortazaDeveloper.Log.e("Exception", e.getMessage(), e);
                }
                locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } else {
                String locationProviders = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                locationEnabled = !TextUtils.isEmpty(locationProviders)
                        || (locationProviders != null && locationProviders.contains(LocationManager.PASSIVE_PROVIDER));
            }
        }
        return locationEnabled;
    }

    public static void showLocationDialog(final TortazaAlertActivity context) {
        context.showDialog(context.getString(R.string.gps_network_not_enabled),
                "",
                context.getString(R.string.settings),
                context.getString(R.string.not_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                        Intent myIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(myIntent);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // Declining finishes the calling activity rather than leaving it open
                        // without location.
                        context.finish();
                        dialog.dismiss();
                    }
                }
                );
    }

    public void startOptimalLocationListening(int mode,
            TortazaLocationListener tortazaLocationListener) {
        // Listener and mode are stored before connecting because onConnected reads the mode when
        // it starts updates.
        mTortazaLocationListener = tortazaLocationListener;
        mLocationMode = mode;
        if (mLocationMode != MODE_ACCURATE) {
            mLocationMode = MODE_CONSERVE_BATTERY;
        }
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        } else if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            mGoogleApiClient.reconnect();
        }
    }

    public void stopLocationListening() {
        // Cleared first, so a fix arriving before the disconnect completes is still stored but not
        // reported.
        mTortazaLocationListener = null;
        disconnectGooglePlayLocationApi();
    }

    /**
     * When mock location is on, a held mock-provider fix is returned as is; otherwise the stored
     * mock coordinates replace it. With no fix, it scans every platform provider for the newest
     * cached fix, not from a mock provider, that is under 15 s old and under 40 m accurate.
     * Example: a 10 s old fix at 30 m beats a 5 s old one at 50 m. If none qualifies, the result
     * stays null. A SecurityException is logged and the current value is returned.
     */
    public Location getLastKnownLocation() {
        try {
            if (TortazaPrefs.getMockLocationEnabled(TortazaApp.getContext())) {
                if (mLocation != null && mLocation.isFromMockProvider()) {
                    return mLocation;
                }
                // This fix is not flagged as mock, so the check above never matches it and each
                // later call reloads the coordinates from preferences.
                mLocation = TortazaPrefs.getMockLocation(TortazaApp.getContext());
            }
            if (mLocation == null) {
                Time now = new Time();
                now.setToNow();
                // Wall-clock milliseconds, the same base as Location.getTime.
                long time = now.toMillis(false);
                long bestEstimate = time - DELTA_TIME_FIRST_LOCATION;
                float minAccuracy = LEAST_ACCURACY;
                // All providers, including disabled ones, since a disabled provider can still hold
                // a recent cached fix.
                List<String> matchingProviders = mLocationManager.getAllProviders();
                Location bestResult = null;
                for (String provider : matchingProviders) {
                    Location location = mLocationManager.getLastKnownLocation(provider);
                    if (location != null && !location.isFromMockProvider()) {
                        float accuracy = location.getAccuracy();
                        long estimate = location.getTime();

                        // Both limits tighten with each pick, so a later provider wins only if it
                        // is both newer and more accurate than the current best. Example: a 5 s
                        // old fix at 30 m followed by a 2 s old fix at 35 m keeps the first; equal
                        // values never replace.
                        if (estimate > bestEstimate && accuracy < minAccuracy) {
                            bestEstimate = estimate;
                            minAccuracy = accuracy;
                            bestResult = location;
                        }
                    }
                }
                // A non-null pick is returned by later calls without its age being rechecked; a
                // null lets the scan run again on the next call.
                mLocation = bestResult;
            }
        } catch (SecurityException se) {
            TortazaDeveloper.Log.e("Permission denied", se.getMessage(), se);
        }
        return mLocation;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Seeds mLocation from the fused cache, which may be null, before live updates begin. A
        // mock-provider fix is dropped as in newLocationAvailable.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation != null && !TortazaPrefs.getMockLocationEnabled(mContext) && mLocation.isFromMockProvider()) {
            mLocation = null;
        }
        startLocationUpdates();
    }

    /**
     * Suspension is ignored; if the timer was armed, it can still fire.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {
        newLocationAvailable(location);
    }

    /**
     * A failed connection never reaches onConnected, so neither updates nor the timer start and
     * the listener hears nothing.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /*
     * Private methods
     */

    private synchronized void buildGoogleApiClient() {
        // Adds only the location API and registers this object for callbacks; the client is not
        // connected here.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void disconnectGooglePlayLocationApi() {
        // Updates are removed first because removeLocationUpdates is only issued while the client
        // is still connected.
        stopLocationUpdates();

        // Also while still connecting, so a pending onConnected starts no updates.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    private void startLocationUpdates() {
        // Clears any earlier request and timer, so repeated onConnected calls leave one request
        // and one pending timer.
        stopLocationUpdates();
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (mLocationMode == MODE_ACCURATE) {
            locationRequest.setInterval(UPDATE_INTERVAL_ACCURATE);
        } else {
            locationRequest.setInterval(UPDATE_INTERVAL_POWER_CONSERVED);
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, locationRequest, this);

        // Armed after every request; a first fix within 10 s cancels it in newLocationAvailable.
        mHandler.postDelayed(mFakeLocRunnable,
                FAKE_LOCATION_START_INTERVAL);
    }

    private void stopLocationUpdates() {
        // A disconnected client is skipped for removal, but the timer is removed in every case.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mHandler.removeCallbacks(mFakeLocRunnable);
    }

    private void newLocationAvailable(Location location) {
        // The timer is cancelled before the mock check, so even a discarded mock fix stops the 10
        // s fallback.
        mHandler.removeCallbacks(mFakeLocRunnable);
        // With mock location disabled, a mock-provider fix leaves mLocation and the listener
        // untouched.
        if (!TortazaPrefs.getMockLocationEnabled(mContext) && location.isFromMockProvider()) {
            return;
        }
        mLocation = location;
        if (mTortazaLocationListener != null) {
            mTortazaLocationListener.onLocationAvailable(mLocation);
        }
    }

    /**
     * Receives each accepted fix, including the timer's fix at latitude and longitude 0.
     */
    public interface TortazaLocationListener {

        public void onLocationAvailable(Location location);
    }
}
