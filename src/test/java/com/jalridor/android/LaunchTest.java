/*
 * Checks where the splash screen sends an install. An unconfigured install goes to setup. Stored
 * feature bits that name a screen lead straight there without contacting the server. Bits that
 * name no screen lead through a connection to a no-features dialog. storeServerConfig stands in
 * for an earlier run by connecting once and disconnecting, so each routing test starts with bits
 * stored and no open session.
 */
package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.tortaza.sdk.Tortaza;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: launch and route. */
public class LaunchTest extends AppTest {

    @Test
    public void unconfiguredInstallGoesToIntro() {
        SplashActivity splash = open(SplashActivity.class);
        idle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedScreenFeatureRoutesWithoutConnecting() {
        storeServerConfig(8); // text sending only
        // The live server now reports 4 while 8 is stored, so landing on the upload screen shows
        // the splash read the stored bits.
        server.setFeatures(4); // the splash must not ask the server
        SplashActivity splash = open(SplashActivity.class);
        idle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, server.sessionCount());
    }

    @Test
    public void noScreenFeatureConnectsFirstAndShowsTheNoFeaturesDialog() {
        storeServerConfig(256); // push-to-talk only: no screen to open
        SplashActivity splash = open(SplashActivity.class);
        await("the no-features dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No CamGuard features are available. Please contact your administrator.",
                shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // After the dialog is up, the session opened to fetch the bits must also close.
        await("the connection dropped", () -> server.sessionCount() == 0);
    }

    /** A first run that connected once, so the server's bits are stored. */
    private void storeServerConfig(int features) {
        server.setFeatures(features);
        configure();
        app.startConnection();
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        app.stopConnection();
        // Waiting for the close leaves the routing check starting from zero sessions.
        await("session closed", () -> server.sessionCount() == 0);
    }
}
