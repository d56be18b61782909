package com.jalridor.android;

import android.app.Activity;
import android.widget.EditText;

import com.tortaza.sdk.Tortaza;

import org.junit.Test;

/**
 * The README's start command (not part of the test run): the app started from its launcher
 * against the dispatcher stand-in on this machine, as a user's first run would go. Prints each
 * screen reached; the stand-in prints what it receives.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        Activity screen = open(SplashActivity.class);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        idle(1500);
        screen = follow(screen);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        if (screen instanceof IntroActivity) {
            ((EditText) screen.findViewById(R.id.service_url_edit_txt)).setText("127.0.0.1");
            ((EditText) screen.findViewById(R.id.customer_id_edit_txt)).setText("unit7");
            System.out.println("typed host 127.0.0.1, camera name unit7; pressed Start");
            screen.findViewById(R.id.button_start_tortaza).performClick();
            await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
            System.out.println("connected to " + com.jalridor.android.utils.TortazaPrefs.getServiceUrl(app)
                    + ", server configuration " + app.getServerConfig());
            idle(500);
            screen = follow(screen);
            System.out.println("screen: " + screen.getClass().getSimpleName());
        }
        idle(Long.getLong("run.seconds", 3) * 1000);
    }
}
