package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;

import dispatcher.DispatcherServer;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/**
 * Base of the job tests: the host's part only. The app is the real TortazaApp that Robolectric
 * creates from the manifest; the dispatcher stand-in runs on this machine and the service URL
 * setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    static final String SERVICE_URL = "127.0.0.1:9443";
    static DispatcherServer server;

    TortazaApp app;
    /** The camera screen, when a test opens one. */
    ActivityController<CameraActivity> screen;
    CameraActivity camera;

    @Before
    public void startHost() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        if (server == null) {
            Properties settings = new Properties();
            settings.setProperty("rdHost", "127.0.0.1");
            settings.setProperty("pmHost", "127.0.0.1");
            server = DispatcherServer.start(settings);
        }
        server.setFeatures(serverFeatures());
        server.setZone("ok");
        server.setRefuse(0);
        server.setFailUploads(false);
        app = (TortazaApp) RuntimeEnvironment.getApplication();
        giveFix(40.7128, -74.0060, false);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void stopApp() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        app.stopConnection();
        idle(300);
    }

    /** The server's feature bits for this test class. */
    int serverFeatures() {
        return 511;
    }

    /** What the user typed on the first run. */
    void configure() {
        TortazaPrefs.setServiceUrl(app, SERVICE_URL);
        TortazaPrefs.setCameraName(app, "unit7");
        TortazaPrefs.setPhoneNumber(app, "+1 555 0100");
        TortazaPrefs.setNoConfig(app, false);
    }

    /** Connects through the app as a screen would. */
    void connect() {
        app.startConnection();
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
    }

    /** A fix from the device's GPS (mock: from a mock-location app on the device). */
    void giveFix(double lat, double lon, boolean mock) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setMock(mock);
        shadowOf(lm).simulateLocation(fix);
    }

    /** Runs the main looper for about ms of real time (the SDK's threads and the server run meanwhile). */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    static <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        return controller.get();
    }

    /** The screen the app started from activity, started as Android would. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started from " + from.getClass().getSimpleName(), next != null);
        return Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    /** Opens the camera screen that from started; the display then gives the preview its surface. */
    void openCameraFrom(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(CameraActivity.class, next).setup();
        camera = screen.get();
        TextureView preview = camera.findViewById(R.id.view_camera_texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
    }

    void tap(int id) {
        camera.findViewById(id).performClick();
        idle(100);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
