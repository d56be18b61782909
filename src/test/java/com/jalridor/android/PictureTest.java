/*
 * Checks taking and sending pictures, and the camera screen's preview, flash, camera switch, zoom
 * and focus controls, against Robolectric camera shadows. Before each test two cameras are
 * registered from flattened parameter strings, a small JPEG is built for the Shutter shadow to
 * return, and the media directory's free space is set. openCamera then walks from the splash
 * screen to the camera screen and waits for a connection. Tests drive the screen with taps and
 * keys, read the live camera through fragment and device, and check the dispatcher side through
 * the server's received pictures and the history rows.
 */
package com.jalridor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalridor.android.adapters.HistoryItem;
import com.jalridor.android.database.HistoryDbHandler;
import com.jalridor.android.utils.FileUtil;
import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;
import com.tortaza.sdk.camera.TortazaCamera;
import com.tortaza.sdk.camera.TortazaCameraController;
import com.tortaza.sdk.camera.TortazaCameraFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

/** Job 7: take a picture and send it; the camera screen's controls (preview, flash/torch, switch, zoom, focus). */
@Config(shadows = PictureTest.Shutter.class)
public class PictureTest extends AppTest {
    /**
     * Rebuilt before each test; shared by the Shutter shadow and by shoot, which compares every
     * received picture to it byte for byte.
     */
    static byte[] JPEG;
    /**
     * Parameters both cameras share; giveCamera appends each camera's own keys after them, each
     * extra string starting with a semicolon. Frame rates are in thousandths of a frame per
     * second, so 15000,30000 means 15 to 30 fps.
     */
    static final String COMMON = "preview-size=1280x720;preview-size-values=1280x720,640x480,320x240;preview-format=yuv420sp;"
            + "preview-format-values=yuv420sp;preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000);"
            + "picture-size=1920x1080;picture-size-values=1920x1080,1280x720;focus-mode=auto;"
            + "focus-mode-values=auto,continuous-picture,continuous-video;max-num-focus-areas=1;max-num-metering-areas=1";

    /** The device's camera hands over its JPEG on the main looper after the shutter, as the platform does; jammed = it refuses. */
    @Implements(Camera.class)
    public static class Shutter extends ShadowCamera {
        /**
         * Static so a test can set it; cameras() clears it before every test, so a jam never
         * carries over.
         */
        static boolean jammed;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (jammed) {
                // Thrown from the capture call itself; the test expects the screen to report this
                // and keep its controls usable.
                throw new RuntimeException("takePicture failed");
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                shutter.onShutter();
                // Each capture gets a fresh copy, so nothing the app does to its array can change
                // JPEG, which the tests compare against.
                jpeg.onPictureTaken(JPEG.clone(), null);
            });
        }
    }


    /** Audio, video, pictures and local photos: the camera screen is the app's first. */
    @Override
    int serverFeatures() {
        return 1 | 2 | 4 | 64;
    }

    /** A back camera with flash, torch and zoom, a front one without flash; room on the disk. */
    @Before
    public void cameras() {
        Shutter.jammed = false;
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A blank 64 by 48 bitmap compressed at quality 90 gives the bytes every shot returns.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        JPEG = picture.toByteArray();
        // Id 0 also gets max-zoom=30; id 1 gets only COMMON, so it has no flash-mode keys and no
        // zoom keys.
        giveCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, ";flash-mode=off;flash-mode-values=off,auto,on,torch;zoom-supported=true;max-zoom=30;zoom=0");
        giveCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "");
        // 1 << 20 blocks in all with 1 << 19, that is 524288, free and available; the full-disk
        // test registers it again with 100.
        ShadowStatFs.registerStats(FileUtil.LOCAL_MEDIA_DIRECTORY, 1 << 20, 1 << 19, 1 << 19);
    }

    static void giveCamera(int id, int facing, String parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        // Opened only to set its parameters and released at once; the tests rely on the shadow
        // keeping them for the app's later open of the same id.
        Camera device = Camera.open(id);
        device.getParameters().unflatten(COMMON + parameters);
        device.release();
    }

    /** Configured install started from its launcher; the display then gives the preview its surface. */
    void openCamera() {
        configure();
        SplashActivity splash = open(SplashActivity.class);
        idle(1500);
        openCameraFrom(splash);
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
    }

    TortazaCameraFragment fragment() {
        return (TortazaCameraFragment) camera.getFragmentManager().findFragmentById(R.id.fragment_cam);
    }

    Camera device() {
        // Reads whichever camera the fragment holds now, so after a switch it is the newly opened
        // one.
        return fragment().getCurrentCamera();
    }

    int[] fpsRange() {
        int[] range = new int[2];
        // Filled as minimum then maximum, in thousandths of a frame per second.
        device().getParameters().getPreviewFpsRange(range);
        return range;
    }

    /** A tap as the platform delivers it: each event goes back to the pool once dispatched. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            // Recycled straight after dispatch, so the code under test must copy any value it
            // needs before returning from the event.
            event.recycle();
        }
    }

    int flashLevel() {
        // The tests pair level 0 with torch and on, 1 with off, and 2 with auto.
        return ((ImageView) camera.findViewById(R.id.cc_flash_imageView)).getDrawable().getLevel();
    }

    HistoryItem lastRow() {
        List<HistoryItem> rows = HistoryDbHandler.getDatabaseHandler(app).getAllHistory();
        // The tests treat the last row of getAllHistory as the newest; with no rows, get(-1)
        // throws.
        return rows.get(rows.size() - 1);
    }

    void shoot(int pictures) {
        tap(R.id.cc_capture_rec_imageView);
        // pictures is the running total expected at the server, not the number to take, so a
        // test's second shot calls shoot(2).
        await("picture " + pictures + " at the dispatcher", () -> server.receivedPictures().size() == pictures);
        assertArrayEquals(JPEG, server.receivedPictures().get(pictures - 1));
    }

    @Test
    public void takesAPictureAndSendsItFromMemoryOrSavedToDcim() throws Exception {
        openCamera();
        // One tap of the mode switch leaves the starting mode, where the flash button gives torch,
        // for the one where it gives auto and capture takes a picture.
        tap(R.id.cc_modeswitch_imageView);
        shoot(1);
        await("sent row", () -> lastRow().uploadStatus == HistoryItem.UPLOAD_SUCCESS);
        assertEquals(HistoryItem.TYPE_IMAGE_REMOTE, lastRow().type);

        TortazaPrefs.setSavePhoto(app, true);
        // With photo saving on, the same shot is written to the media directory and its row
        // becomes a local image.
        shoot(2);
        await("saved row sent", () -> lastRow().type == HistoryItem.TYPE_IMAGE_LOCAL && lastRow().uploadStatus == HistoryItem.UPLOAD_SUCCESS);
        File saved = new File(lastRow().mediaPath);
        assertEquals(FileUtil.LOCAL_MEDIA_DIRECTORY, saved.getParent());
        assertArrayEquals(JPEG, Files.readAllBytes(saved.toPath()));

        // the history list shows the saved picture's thumbnail
        RecyclerView list = open(UploadActivity.class).findViewById(R.id.recycleView_history);
        await("thumbnail", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                Drawable thumb = ((ImageView) list.getChildAt(i).findViewById(R.id.imageViewThumbnail)).getDrawable();
                if (thumb instanceof BitmapDrawable && ((BitmapDrawable) thumb).getBitmap() != null) return true;
            }
            return false;
        });
    }

    @Test
    public void aShotTheCameraRefusesLeavesTheControlsReady() {
        openCamera();
        tap(R.id.cc_modeswitch_imageView);
        Shutter.jammed = true;
        tap(R.id.cc_capture_rec_imageView);
        // The refusal must end as a status message with the mode switch still enabled.
        assertEquals("Camera busy!", ((TextView) camera.findViewById(R.id.cc_status_TextView)).getText().toString());
        assertTrue(camera.findViewById(R.id.cc_modeswitch_imageView).isEnabled());
    }

    @Test
    public void aThumbnailLoadedLateStaysWithItsOwnRow() {
        openCamera();
        tap(R.id.cc_modeswitch_imageView);
        TortazaPrefs.setSavePhoto(app, true);
        int before = server.receivedPictures().size();
        for (int i = 1; i <= 5; i++) {
            shoot(before + i);
        }
        await("five saved rows sent", () -> HistoryDbHandler.getDatabaseHandler(app).getAllHistory().stream()
                .filter(row -> row.uploadStatus == HistoryItem.UPLOAD_SUCCESS).count() == 5);
        // This file can no longer load, so its row must end on the broken-image drawable while the
        // other four show pictures.
        assertTrue(new File(lastRow().mediaPath).delete()); // the user deleted the last picture elsewhere
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).create().start().resume().get();
        RecyclerView list = upload.findViewById(R.id.recycleView_history);
        for (int i = 0; i < 5; i++) { // scrolled row by row before the first thumbnail has loaded
            list.scrollToPosition(i);
            // At 480 by 10 pixels the list has room for very few rows, so stepping through
            // positions 0 to 4 rebinds its views while thumbnail loads are still pending.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 10);
        }
        idle(500);
        ImageView thumb = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.imageViewThumbnail);
        // Position 4 is expected to be the row whose file was deleted; a late thumbnail from
        // another row landing here would replace img_broken.
        assertEquals(R.drawable.img_broken, shadowOf(thumb.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fullDiskSendsFromMemoryAndAFailedUploadMarksTheRow() {
        // With only 100 free blocks the picture must skip the disk, go from memory as a remote
        // image, and turn photo saving off.
        ShadowStatFs.registerStats(FileUtil.LOCAL_MEDIA_DIRECTORY, 1 << 20, 100, 100);
        TortazaPrefs.setSavePhoto(app, true);
        // Every upload fails, so the only row must end as UPLOAD_FAILED.
        server.setFailUploads(true);
        openCamera();
        tap(R.id.cc_modeswitch_imageView);
        tap(R.id.cc_capture_rec_imageView);
        await("failed row", () -> HistoryDbHandler.getDatabaseHandler(app).getHistoryCount() == 1
                && lastRow().uploadStatus == HistoryItem.UPLOAD_FAILED);
        assertEquals(HistoryItem.TYPE_IMAGE_REMOTE, lastRow().type);
        assertFalse(TortazaPrefs.getSavePhoto(app));
    }

    @Test
    public void flashTorchModeAndCameraSwitch() {
        openCamera();
        assertTrue(shadowOf(device()).isPreviewing());
        assertEquals("off", device().getParameters().getFlashMode());
        assertEquals(1, flashLevel());
        tap(R.id.cc_flash_imageView);
        assertEquals("torch", device().getParameters().getFlashMode());
        assertEquals(0, flashLevel());

        // In picture mode the flash starts at auto and the next tap gives on; switching back
        // restores off.
        tap(R.id.cc_modeswitch_imageView);
        assertEquals("auto", device().getParameters().getFlashMode());
        assertEquals(2, flashLevel());
        tap(R.id.cc_flash_imageView);
        assertEquals("on", device().getParameters().getFlashMode());
        assertEquals(0, flashLevel());

        tap(R.id.cc_modeswitch_imageView);
        assertEquals("off", device().getParameters().getFlashMode());
        assertEquals(1, flashLevel());

        // The switch must open id 1, the front camera, keep the preview running, store that facing
        // and disable the flash button.
        tap(R.id.cc_camswitch_imageView);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(device()).isPreviewing());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, TortazaPrefs.getLastCameraFacing(app));
        assertFalse(camera.findViewById(R.id.cc_flash_imageView).isEnabled());
    }

    @Test
    public void zoomKeysReachTheIndicatorAndATapFocuses() {
        openCamera();
        // Each zoom-in press raises the zoom one step, so two take it from 0 to 2; the indicator's
        // maximum follows max-zoom=30.
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        assertEquals(2, device().getParameters().getZoom());
        View indicator = camera.findViewById(R.id.zoomIndicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        ProgressBar level = indicator.findViewById(R.id.progressBarZoom);
        assertEquals(30, level.getMax());
        assertEquals(2, level.getProgress());

        long now = SystemClock.uptimeMillis();
        // Only a press is sent, with no release; 700 ms later autofocus must have been requested.
        camera.findViewById(R.id.view_camera_texture).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
        idle(700);
        assertTrue(shadowOf(device()).hasRequestedAutoFocus());
        // Reporting success must leave the focus view drawing exactly one rectangle, in green.
        shadowOf(device()).invokeAutoFocusCallback(true, device());
        Canvas canvas = new Canvas();
        camera.findViewById(R.id.focus_view).draw(canvas);
        assertEquals(1, shadowOf(canvas).getRectPaintHistoryCount());
        assertEquals(Color.GREEN, shadowOf(canvas).getDrawnRect(0).paint.getColor());
    }

    @Test
    public void aTapInTheCornerFocusesThereThoughAnotherControlIsTouchedBeforeFocusStarts() {
        openCamera();
        View preview = camera.findViewById(R.id.view_camera_texture);
        // The preview's bottom-right pixel. Camera areas span -1000 to 1000 on each axis, so the
        // expected 100-wide focus area and 150-wide metering area end at 1000 instead of running
        // past it.
        touch(preview, preview.getWidth() - 1, preview.getHeight() - 1);
        // A touch on the flash button before the 700 ms pass must not cancel the pending focus.
        touch(camera.findViewById(R.id.cc_flash_imageView), 5, 5);
        idle(700);
        assertTrue(shadowOf(device()).hasRequestedAutoFocus());
        assertEquals(new Rect(900, 900, 1000, 1000), device().getParameters().getFocusAreas().get(0).rect);
        assertEquals(new Rect(850, 850, 1000, 1000), device().getParameters().getMeteringAreas().get(0).rect);
    }

    @Test
    public void theFrontCameraGetsOnlyTheFrameRateAndFlashItLists() {
        // Camera 0 is registered again, now listing 30000,30000 and no zoom keys; the front camera
        // keeps only the shared range.
        giveCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, ";flash-mode=off;flash-mode-values=off,auto,on,torch;"
                + "preview-fps-range-values=(15000,30000),(30000,30000)");
        openCamera();
        TortazaCameraController controller = fragment().getCameraController();
        assertTrue(controller.setFpsRange(30000, 30000));
        assertArrayEquals(new int[] {30000, 30000}, fpsRange());
        assertTrue(controller.isFlashModeSupported("torch"));

        tap(R.id.cc_camswitch_imageView);
        // The front camera lists only 15000 to 30000, so after the switch it is back on that range
        // and torch is refused.
        assertArrayEquals(new int[] {15000, 30000}, fpsRange());
        assertFalse(controller.isFlashModeSupported("torch"));
        // A camera that lists no flash modes is expected to report any name, even an unknown one,
        // as supported.
        assertTrue(controller.isFlashModeSupported("unsupported"));
    }

    @Test
    public void switchingToTheSurfaceViewMovesThePreviewThere() {
        openCamera();
        // Moving rendering to the surface view must show that view and point the running preview
        // at its holder.
        fragment().setRenderingView(TortazaCamera.PREVIEW_VIEW.SURFACE_VIEW);
        SurfaceView surface = camera.findViewById(R.id.view_camera_preview);
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertTrue(shadowOf(device()).isPreviewing());
        assertSame(surface.getHolder(), shadowOf(device()).getPreviewDisplay());
    }
}
