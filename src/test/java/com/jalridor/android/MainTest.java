/*
 * Checks the emergency home screen while the server grants emergency, picture, video and audio but
 * no text sending. The emergency button must dial 911. Go live must open the camera, after a fresh
 * connection when disconnected and at once when already connected.
 */
package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.tortaza.sdk.Tortaza;

import org.junit.Test;

/** Job 4: the emergency home screen. */
public class MainTest extends AppTest {

    @Override
    int serverFeatures() {
        return 128 | 4 | 2 | 1; // emergency screen, picture, video, audio: nothing to text
    }

    @Test
    public void emergencyButtonOpensTheDialerWithTheEmergencyNumber() {
        configure();
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.button_emrgency).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in, without placing
        // the call.
        assertEquals("tel:911", dial.getDataString());
    }

    @Test
    public void goLiveConnectsThenOpensTheCamera() {
        configure();
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.button_go_live).performClick();
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        // The camera is only checked after the connection is up and a further 300 ms have passed.
        idle(300);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void goLiveWhileConnectedOpensTheCameraAtOnce() {
        configure();
        app.startConnection();
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        MainActivity main = open(MainActivity.class);
        assertEquals("Send live video or photos",
                ((TextView) main.findViewById(R.id.textViewIncidentMsg)).getText().toString());
        main.findViewById(R.id.button_go_live).performClick();
        // Nothing runs between the click and the check, so when already connected the camera must
        // start within the click itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
    }
}
