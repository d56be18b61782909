/*
 * Checks the position attached to location updates and how the app reacts when the network or the
 * location setting goes away. Each position check runs through assertLocationUpdate. It taps send
 * on the upload screen with an empty text and reads lat and lon from the first message the server
 * gets after the tap. fix spaces simulated fixes a second apart, and connectedUploadScreen opens
 * the upload screen and waits for a connection. The two await helpers pair a stop dialog and a
 * closed session with a later reconnect that must dismiss that dialog.
 */
package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 13: location tracking into the engine; job 15: the network and location receivers. */
public class LocationTest extends AppTest {

    @Test
    public void aFixReachesTheEngineAndAMockProvidersFixIsDropped() throws Exception {
        UploadActivity upload = connectedUploadScreen();
        fix(48.8566, 2.3522, false);
        assertLocationUpdate(upload, 48.8566, 2.3522);

        // With mock location off in the app, a fix flagged as from a mock provider is ignored, so
        // the update still carries 48.8566, 2.3522.
        fix(1.5, 2.5, true); // mock location is off in the app
        assertLocationUpdate(upload, 48.8566, 2.3522);
    }

    @Test
    public void withMockLocationOnTheStoredPointReplacesRealFixes() throws Exception {
        TortazaPrefs.setMockLocationEnabled(app, true);
        Location mock = TortazaPrefs.getMockLocation(app);
        UploadActivity upload = connectedUploadScreen();
        fix(48.8566, 2.3522, false);
        assertLocationUpdate(upload, mock.getLatitude(), mock.getLongitude());

        // With mock location on, the real fix at 48.8566, 2.3522 was swapped for the stored point,
        // while this mock-provider fix is expected untouched.
        fix(1.5, 2.5, true); // passes through unchanged
        assertLocationUpdate(upload, 1.5, 2.5);
    }

    @Test
    public void noFixForTenSecondsGivesZeroZero() throws Exception {
        UploadActivity upload = connectedUploadScreen();
        // Ten seconds with no fix at all must make the update carry 0, 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertLocationUpdate(upload, 0, 0);
    }

    @Test
    public void aConnectionStoppedWhileLocationStartsLeavesNoZeroZeroBehind() throws Exception {
        configure();
        app.startConnection();
        app.stopConnection(); // the network drops at once
        // Eleven seconds outlasts the ten-second no-fix window of the stopped start; the connected
        // screen below must still report 40.7128, -74.0060, not 0, 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        UploadActivity upload = connectedUploadScreen();
        assertLocationUpdate(upload, 40.7128, -74.0060);
    }

    @Test
    public void networkLossStopsWithADialogAndItsReturnReconnects() {
        connectedUploadScreen();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is cleared and Wi-Fi is reported present but disconnected before the
        // connectivity broadcast goes out.
        shadowOf(cm).setActiveNetworkInfo(null); // the phone's Wi-Fi is there, but off
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitStoppedWith("Connection to server lost. Please check your network settings.");

        // Restoring the saved network and broadcasting again must reconnect and dismiss the stop
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitReconnected();
    }

    @Test
    public void locationOffStopsWithADialogAndOnReconnects() {
        connectedUploadScreen();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        awaitStoppedWith("Connection to server stopped. Please enable location and try again.");

        shadowOf(lm).setLocationEnabled(true);
        awaitReconnected();
    }

    private UploadActivity connectedUploadScreen() {
        configure();
        UploadActivity upload = open(UploadActivity.class);
        app.startConnection();
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        return upload;
    }

    /** A fix a second after the last one. */
    private void fix(double lat, double lon, boolean mock) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        giveFix(lat, lon, mock);
        idle(100);
    }

    /** Sends an empty text (a location update) and checks the position the server got with it. */
    private void assertLocationUpdate(UploadActivity upload, double lat, double lon) throws Exception {
        // Messages are counted before the tap, so the first one after it, at index sent, is the
        // update under test.
        int sent = server.receivedMessages().size();
        upload.findViewById(R.id.imageViewSend).performClick();
        await("the location update", () -> server.receivedMessages().size() > sent);
        JSONObject update = new JSONObject(server.receivedMessages().get(sent));
        assertEquals("Location update", update.getString("msg"));
        // A 1e-9 tolerance means the coordinates must arrive unchanged, not rounded.
        assertEquals(lat, update.getDouble("lat"), 1e-9);
        assertEquals(lon, update.getDouble("lon"), 1e-9);
    }

    private void awaitStoppedWith(String message) {
        // String.valueOf turns a missing message into the text null, which never equals the
        // expected message, so a dialog without a message keeps the wait going.
        await("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        await("the connection stopped", () -> server.sessionCount() == 0);
    }

    private void awaitReconnected() {
        // Taken before the wait, this is the stop dialog, which must be dismissed once exactly one
        // session is back.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        await("reconnection", () -> server.sessionCount() == 1
                && app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        assertFalse(dialog.isShowing());
    }
}
