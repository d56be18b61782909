package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tortaza.sdk.Tortaza;

import org.junit.Test;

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
    public void configuredInstallConnectsAndOpensTheServersScreen() {
        server.setFeatures(8); // text sending only
        configure();
        SplashActivity splash = open(SplashActivity.class);
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        idle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), next.getComponent().getClassName());
    }
}
