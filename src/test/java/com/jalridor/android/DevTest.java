/*
 * Exercises the developer screen: it shows the connected server's feature list, lets the user move
 * the mock-location marker with a long press on the map, and saves its checkboxes and
 * duplicate-message fields. The test connects first, so the screen has a server configuration to
 * show, then opens the screen directly. Back has two steps: the first back only hides the
 * configuration text, and the second finishes the screen and writes the settings to TortazaPrefs.
 * Turning mock location on must drop the live session.
 */
package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;

import java.time.Duration;

import org.junit.Test;

/** Job 11: the developer screen, started directly (its pass stays hidden in CryptUtil). */
public class DevTest extends AppTest {

    @Override
    int serverFeatures() {
        // 8 | 256 is 264, which is why the screen lists Push To Talk as true and Video Streaming
        // as false.
        return 8 | 256; // text sending and push-to-talk
    }

    @Test
    public void showsTheServersConfigurationAndSavesTheMockPointAndOptionsOnBack() {
        configure();
        app.startConnection();
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        DevActivity dev = open(DevActivity.class);

        TextView config = dev.findViewById(R.id.textViewConfig);
        // The info icon reveals the configuration text, which is hidden until then.
        dev.findViewById(R.id.imageViewInfo).performClick();
        assertEquals(View.VISIBLE, config.getVisibility());
        assertTrue(config.getText().toString().contains("Push To Talk           :   true"));
        assertTrue(config.getText().toString().contains("Video Streaming        :   false"));

        SupportMapFragment fragment = (SupportMapFragment) dev.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // The map comes back in a callback, so it is stored in a one-slot array that the lambda
        // can write to.
        fragment.getMapAsync(m -> map[0] = m);
        idle(100);
        assertEquals(1, map[0].getMarkers().size());
        Location stored = TortazaPrefs.getMockLocation(app);
        assertEquals(stored.getLatitude(), map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(stored.getLongitude(), map[0].getMarkers().get(0).getPosition().longitude, 1e-9);

        // The press is 100 px right of the centre and 50 px above it, since a negative dy moves up
        // the screen.
        longPress(fragment.getView(), 100, -50);
        assertEquals(1, map[0].getMarkers().size());
        LatLng picked = map[0].getMarkers().get(0).getPosition();
        // The expected shifts mean 0.0001 degrees per pixel on both axes: 50 px up gives +0.005
        // latitude, and 100 px right gives +0.01 longitude.
        assertEquals(stored.getLatitude() + 0.005, picked.latitude, 1e-6); // north of the old point
        assertEquals(stored.getLongitude() + 0.01, picked.longitude, 1e-6);
        // The coordinate label shows the picked point as "latitude, longitude".
        assertEquals(picked.latitude + ", " + picked.longitude,
                ((TextView) dev.findViewById(R.id.textViewCoord)).getText().toString());

        dev.findViewById(R.id.checkBoxMock).performClick();
        dev.findViewById(R.id.checkBoxCam).performClick();
        ((EditText) dev.findViewById(R.id.editTextDupMsg)).setText("3");
        ((EditText) dev.findViewById(R.id.editTextDupDelay)).setText("250");
        dev.onBackPressed(); // closes the configuration text only
        assertEquals(View.GONE, config.getVisibility());
        assertFalse(dev.isFinishing());
        // Nothing is saved yet, because only the second back stores the options.
        assertFalse(TortazaPrefs.getMockLocationEnabled(app));

        dev.onBackPressed();
        assertTrue(dev.isFinishing());
        assertTrue(TortazaPrefs.getMockLocationEnabled(app));
        assertEquals(picked.latitude, TortazaPrefs.getMockLocation(app).getLatitude(), 1e-9);
        assertEquals(picked.longitude, TortazaPrefs.getMockLocation(app).getLongitude(), 1e-9);
        assertEquals(3, TortazaPrefs.getDupMsgCount(app));
        assertEquals(250, TortazaPrefs.getDupMsgDelay(app));
        assertTrue(TortazaPrefs.getShowAdvCamParams(app));
        // Turning mock location on closes the server session.
        await("the connection dropped (mock location toggled)", () -> server.sessionCount() == 0);
    }

    /** The user's finger held on the map dx, dy pixels from its centre. */
    private static void longPress(View view, float dx, float dy) {
        // The press point is the view's centre plus the offset.
        float x = view.getWidth() / 2f + dx, y = view.getHeight() / 2f + dy;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper is advanced 100 ms past the long-press timeout, so the long-press fires
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The up event keeps the same down time, so the view treats it as the end of one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }
}
