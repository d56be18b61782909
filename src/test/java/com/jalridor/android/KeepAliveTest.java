/*
 * Checks the foreground keep-alive service that runs while the server grants background tracking,
 * and what leaving, tapping and exiting do to the connection. connectAndRunTheService connects,
 * takes the service start the app requested and runs it through a Robolectric service controller
 * held in the shared field, then returns the foreground notification. tap feeds a notification
 * intent to that same controller, so it can only follow connectAndRunTheService. The @After hook
 * destroys the controller when a test built one, and the last test lowers the features to 511 to
 * show that without the extra bit no service starts and leaving closes the session.
 */
package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Job 14: the keep-alive notification with background tracking. */
public class KeepAliveTest extends AppTest {

    private ServiceController<KeepAliveService> service;

    @Override
    int serverFeatures() {
        // 511 | 1024 is 1535: the base set plus the bit that turns background tracking on.
        return 511 | 1024; // with background tracking
    }

    @Test
    public void notificationExitQuitsTheApp() throws Exception {
        configure();
        MainActivity main = open(MainActivity.class);
        Notification notification = connectAndRunTheService();
        assertEquals("Tortaza Security", shadowOf(notification).getContentTitle());
        assertEquals("Exit", notification.actions[0].title);

        tap(notification.actions[0].actionIntent);
        await("the session closed", () -> server.sessionCount() == 0);
        // The session closes first; the short idle gives the activity and the service their turn
        // before both are checked.
        idle(100);
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        app.startConnection(); // a quit app stays quit until the launcher opens it again
        idle(500);
        assertEquals(0, server.sessionCount());
    }

    @Test
    public void theAppKeepsTrackingInTheBackgroundAndATapReopensItFromSplash() throws Exception {
        configure();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Notification notification = connectAndRunTheService();

        main.pause().stop(); // the user leaves the app
        // The same five seconds in the background that end the session in the last test must leave
        // it connected here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Tortaza.CONNECTION_STATUS.STATUS_CONNECTED, app.mTortazaEngine.getConnectionStatus());

        tap(notification.contentIntent);
        idle(100);
        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutBackgroundTrackingThereIsNoServiceAndLeavingTheAppDisconnects() {
        server.setFeatures(511);
        configure();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        connect();
        assertNull(shadowOf(app).getNextStartedService());

        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("the session closed", () -> server.sessionCount() == 0);
        assertTrue(TortazaPrefs.getAppQuitByUser(app));
    }

    @After
    public void stopTheService() {
        if (service != null)
            service.destroy();
    }

    /** Connects, and runs the service the app asked for, as Android would; returns its notification. */
    private Notification connectAndRunTheService() {
        connect();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.START_FOREGROUND_ACTION, started.getAction());
        // Flags 0 and start id 1; tap delivers each later intent with start id 2.
        service = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** The user taps the notification or its action: the intent goes to the running service. */
    private void tap(PendingIntent pending) throws Exception {
        pending.send();
        // Sending the PendingIntent only records the service start on the application, so the
        // recorded intent is handed to the already running service as its next start.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }
}
