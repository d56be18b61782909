/*
 * Drives the real app against the local dispatcher server and checks connection behaviour end to
 * end: periodic status reports, the camera-name cut, the error dialog for each refused connection
 * and its retry button, cancelling and reconnecting, and the restart prompt after the server's
 * feature bits change. Each test first calls configure() to store the first-run settings, then
 * connects either by opening a screen or through app.startConnection(). It waits on connection
 * status, session counts and dialogs with await(), which also runs the main looper, because the
 * SDK and the server work on other threads.
 */
package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;

import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: connect, reconnect and disconnect with their error dialogs; job 16: device status; job 17: changed configuration. */
public class ConnectionTest extends AppTest {

    @Override
    int serverFeatures() {
        // 8 | 16 is 24. The restart test serves 8 first and then this value, so the two must
        // differ.
        return 8 | 16; // text sending and receiving
    }

    @Test
    public void connectedAppSendsStatusEverySecondUntilDisconnected() throws Exception {
        configure();
        open(UploadActivity.class); // connects on resume
        await("connection", this::connected);
        assertEquals(1, server.sessionCount());

        int before = server.statusReports();
        long start = SystemClock.uptimeMillis();
        idle(3000);
        // Seconds are taken from the looper clock that idle advances 50 ms per pass, not from the
        // 3000 given to idle. For example, if 2 s pass on that clock, anything from 1 to 3 reports
        // passes the check below.
        long seconds = (SystemClock.uptimeMillis() - start) / 1000;
        // A real sleep, not looper time, because the reports travel on the SDK's threads to the
        // server.
        Thread.sleep(300); // the last reports reach the server
        int sent = server.statusReports() - before;
        assertTrue(sent + " reports in " + seconds + " s", sent >= seconds - 1 && sent <= seconds + 1);

        app.stopConnection();
        await("session closed", () -> server.sessionCount() == 0);
        idle(500);
        assertEquals("Tortaza Server disconnected", ShadowToast.getTextOfLatestToast());
        // Counted only after the session has closed and the toast has shown, so any later report
        // would mean the timer outlived the connection.
        int after = server.statusReports();
        idle(2000);
        assertEquals(after, server.statusReports());
    }

    @Test
    public void aLongCameraNameWithAccentsConnectsCutToItsSlot() {
        configure();
        TortazaPrefs.setCameraName(app, "Öffentliche Sicherheit Nürnberg"); // 33 bytes; the slot holds 31 and a zero
        connect();
        // The cut lands after "Nürnbe", at 31 bytes: "Öffentliche" is 12 bytes with its two-byte
        // Ö, " Sicherheit " is 12, and "Nürnbe" is 7 with its two-byte ü. No character is split.
        assertEquals("Öffentliche Sicherheit Nürnbe", server.lastCustomerId());
    }

    @Test
    public void failedConnectionsShowTheirDialogsAndRetry() {
        configure();
        server.setZone("none");
        UploadActivity screen = open(UploadActivity.class);
        assertDialog("Connection failed. You are outside the system scope.");

        server.setZone("ok");
        // Each refusal code the server returns has its own dialog text.
        server.setRefuse(124);
        retry();
        assertDialog("Failed to authenticate . Please contact your administrator.");

        server.setRefuse(125);
        retry();
        assertDialog("Please contact your administrator for a license.");

        server.setRefuse(0);
        TortazaPrefs.setServiceUrl(app, "not a url");
        // A malformed URL fails before any request, so no session is ever opened, and the dialog's
        // positive button leads to settings.
        retry();
        assertDialog("Invalid service URL");
        assertEquals(0, server.sessionCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledConnectingOffersAReconnectThatConnects() {
        configure();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.button_go_live).performClick();
        // Backing out of the progress dialog is what cancels the attempt.
        ShadowDialog.getLatestDialog().onBackPressed(); // the user gives up on the spinner
        assertDialog("Connection to tortaza server was cancelled");
        // Pausing and resuming the screen must not drop or replace the cancel dialog.
        home.pause().resume(); // the dialog outlives a look at another app
        assertDialog("Connection to tortaza server was cancelled");
        retry(); // Reconnect
        await("connection", this::connected);
        // A reconnect clears any quit-by-user mark, so the app stays connected.
        assertFalse(TortazaPrefs.getAppQuitByUser(app));
    }

    @Test
    public void aStartRightAfterACancelStaysConnecting() {
        configure();
        app.startConnection();
        app.stopConnection(); // its zone request is cancelled but still on its way
        app.startConnection();
        // The late reply from the cancelled request must not reset the new attempt's status.
        assertEquals(Tortaza.CONNECTION_STATUS.STATUS_CONNECTING, app.mTortazaEngine.getConnectionStatus());
        await("connection", this::connected);
        // Only the second start may open a session.
        assertEquals(1, server.sessionCount());
    }

    @Test
    public void changedServerConfigurationPromptsARestart() {
        server.setFeatures(8);
        configure();
        app.startConnection(); // a first run stores the server's bits
        await("connection", this::connected);
        app.stopConnection();
        await("session closed", () -> server.sessionCount() == 0);

        // 8 was stored on the first run and 24 is served now, so the stored bits no longer match.
        server.setFeatures(serverFeatures());
        UploadActivity screen = open(UploadActivity.class);
        assertDialog("Server configuration changed. Application restart required");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(screen.isFinishing());
        // The restart goes back through the splash screen, started from the application.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean connected() {
        return app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED;
    }

    private static void assertDialog(String message) {
        await(message, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The message is a CharSequence that can be null, hence String.valueOf before
            // comparing.
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    private static void retry() {
        // In these dialogs the negative button is the retry or reconnect action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }
}
