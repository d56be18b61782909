/*
 * Drives the camera screen's live streaming and push-to-talk end to end under Robolectric. The
 * @Before method fakes the device: a back camera, AAC and AVC encoders that copy their input
 * unchanged, and a roomy media volume. The Microphone shadow replaces AudioRecord's native setup
 * and start. A test goes through openCamera to connect from the intro screen. It then uses
 * toggleStream to start or stop and waits until server and engine agree, and capture to feed
 * preview frames and audio period events. Checks read the server's counters, the screen's views
 * and the history database's newest row. Microphone's static fields are shared by all tests and
 * reset after each one.
 */
package com.jalridor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalridor.android.adapters.HistoryItem;
import com.jalridor.android.database.HistoryDbHandler;
import com.jalridor.android.utils.FileUtil;
import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;
import com.tortaza.sdk.camera.TortazaCameraFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: live streaming from the camera screen. Job 9: push-to-talk while streaming. */
@Config(shadows = StreamTest.Microphone.class)
public class StreamTest extends AppTest {
    /**
     * One preview frame at 12 bits per pixel, as in NV21, the camera's default preview format: 640
     * * 480 * 3 / 2 = 460800 bytes.
     */
    static final int FRAME = 640 * 480 * 3 / 2;

    /** The device's microphone: it reports each filled period as the platform does; taken = held by another app. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * The AudioRecord last started, set by native_start; capture posts period events to it,
         * and while it is null those events are dropped.
         */
        static AudioRecord recording;
        /**
         * When true, native_setup reports failure, so the app cannot initialise its recorder.
         */
        static boolean taken;
        @RealObject AudioRecord record;

        /**
         * The parameter list must match the platform's native_setup for the SDK level under test,
         * or Robolectric leaves that method unshadowed.
         */
        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int mask, int indexMask, int format,
                int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
            // AudioRecord treats any result but 0 as a failed setup and stays uninitialised.
            return taken ? -1 : 0;
        }

        @Implementation
        protected int native_start(int syncEvent, int session) {
            // Keeps the real recorder so capture can address its events to it.
            recording = record;
            return 0;
        }
    }


    /** Audio and video, local video, push-to-talk: the camera screen is the app's first. */
    @Override
    int serverFeatures() {
        // Overrides the parent's server feature set; tests that need another set call
        // server.setFeatures before openCamera.
        return 1 | 2 | 32 | 256;
    }

    @Before
    public void device() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Both encoders copy input to output, so encoded data keeps its input size; that is why a
        // saved video of five frames is exactly 5 * FRAME bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        // 1 << 19 free blocks of Robolectric's default 4096 bytes is 2 GiB, enough for any save
        // check to pass.
        ShadowStatFs.registerStats(FileUtil.LOCAL_MEDIA_DIRECTORY, 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void leave() {
        // Static state outlives the test, so a taken microphone or a stale recorder would
        // otherwise leak into the next one.
        Microphone.taken = false;
        Microphone.recording = null;
    }

    /** The first run: the host typed on the intro screen, then the screen the server's features allow. */
    void openCamera() {
        Activity intro = open(SplashActivity.class);
        // The intro screen shows after the splash delay, so the clock moves on before follow picks
        // up the next activity.
        idle(1500);
        intro = follow(intro);
        ((EditText) intro.findViewById(R.id.service_url_edit_txt)).setText("127.0.0.1");
        intro.findViewById(R.id.button_start_tortaza).performClick();
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        // Gives the intro screen time to react to the connection before the camera is opened from
        // it.
        idle(300);
        openCameraFrom(intro);
    }

    /** The camera (when open) and the microphone deliver for about ms. */
    void capture(long ms) {
        // The current camera is null when the server's features exclude video, which the check
        // inside the loop allows for.
        Camera device = ((TortazaCameraFragment) camera.getFragmentManager().findFragmentById(R.id.fragment_cam)).getCurrentCamera();
        // Each round delivers at most one frame and one audio event, then idles 60 ms, until the
        // wall clock passes ms.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; idle(60)) {
            if (device != null) {
                shadowOf(device).invokePreviewCallback(new byte[FRAME]);
            }
            // Event code 3 is AudioRecord's periodic-position event, the one a filled period
            // raises; the listener is reached through the weak reference to the recorder.
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    from(Object.class, new WeakReference<>(Microphone.recording)), from(int.class, 3),
                    from(int.class, 0), from(int.class, 0), from(Object.class, null));
        }
    }

    void toggleStream(boolean on) {
        tap(R.id.cc_capture_rec_imageView);
        // Waits for both sides, since the server can see the stream start or stop before the
        // engine reports it, or the other way round.
        await("stream " + on, () -> server.streaming() == on && app.mTortazaEngine.isStreaming() == on);
        idle(300);
    }

    HistoryItem lastRow() {
        // The tests take this as the latest row, so they depend on getAllHistory listing the
        // newest row first.
        return HistoryDbHandler.getDatabaseHandler(app).getAllHistory().get(0);
    }

    @Test
    public void streamsAudioAndVideoWithTimerQualityMuteAndHistoryRow() {
        openCamera();
        toggleStream(true);
        // Counts are taken after the stream starts, so only frames from capture below count.
        int video = server.videoFrames(), audio = server.audioFrames();
        capture(2500);
        assertTrue(server.videoFrames() > video && server.audioFrames() > audio);
        ImageView quality = camera.findViewById(R.id.videoQualityView);
        assertEquals(View.VISIBLE, quality.getVisibility());
        assertTrue(quality.getDrawable().getLevel() > 10);
        TextView timer = camera.findViewById(R.id.cc_status_TextView);
        // The timer must show hours, minutes and seconds as two digits each, such as 00:00:02.
        await("timer", () -> timer.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        tap(R.id.cc_mic_imageView);
        assertTrue(app.mTortazaEngine.getMuteAudio());
        toggleStream(false);
        assertEquals(View.INVISIBLE, quality.getVisibility());
        assertEquals(HistoryItem.TYPE_VIDEO_REMOTE, lastRow().type);
        // The row's duration must be at least 1000 ms of the roughly 2.5 s streamed.
        assertTrue(lastRow().duration >= 1000);
    }

    @Test
    public void audioOnlyServerGetsSoundAndTheVisualizerIsFed() {
        server.setFeatures(1 | 32);
        openCamera();
        // The audio-only label shows as soon as the screen opens, before any stream.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.textViewAudioOnly).getVisibility());
        toggleStream(true);
        int video = server.videoFrames(), audio = server.audioFrames();
        capture(1000);
        // No camera is open in this mode, so capture sends only audio and the video count stays
        // put.
        assertEquals(video, server.videoFrames());
        assertTrue(server.audioFrames() > audio);
        View visualizer = camera.findViewById(R.id.visualizer);
        assertEquals(View.VISIBLE, visualizer.getVisibility());
        Canvas canvas = new Canvas();
        // Robolectric's canvas records what is drawn; lines in that record show the visualizer
        // received audio levels.
        visualizer.draw(canvas);
        assertTrue(shadowOf(canvas).getLinePaintHistoryCount() > 0);
        toggleStream(false);
        assertEquals(HistoryItem.TYPE_AUDIO_REMOTE, lastRow().type);
    }

    @Test
    public void videoOnlyServerGetsNoSound() {
        server.setFeatures(2 | 32);
        openCamera();
        toggleStream(true);
        int video = server.videoFrames(), audio = server.audioFrames();
        capture(1000);
        assertTrue(server.videoFrames() > video);
        assertEquals(audio, server.audioFrames());
    }

    @Test
    public void saveVideoKeepsTheStreamInDcimAndItsRow() {
        // Set before the camera screen opens, so the screen reads it when it starts.
        TortazaPrefs.setSaveVideo(app, true);
        openCamera();
        toggleStream(true);
        capture(1500);
        toggleStream(false);
        // The local row appears some time after the stream stops, so this polls for it.
        await("saved row", () -> lastRow().type == HistoryItem.TYPE_VIDEO_LOCAL);
        File saved = new File(lastRow().mediaPath);
        assertEquals(FileUtil.LOCAL_MEDIA_DIRECTORY, saved.getParent());
        assertTrue(saved.length() > 0);
    }

    /** Whether the app still holds a saved video open, its recording never finished. */
    static boolean savedVideoOpen() throws IOException {
        // Resolved to its canonical form so it compares like the resolved descriptor links.
        String dir = new File(FileUtil.LOCAL_MEDIA_DIRECTORY).getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().startsWith(dir)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void disconnectingWhileStreamingFreesTheMicrophoneAndFinishesTheSavedVideo() throws Exception {
        TortazaPrefs.setSaveVideo(app, true);
        openCamera();
        toggleStream(true);
        capture(1000);
        assertTrue(savedVideoOpen());
        app.mTortazaEngine.stopConnection(); // as the dev screen does
        assertFalse(app.mTortazaEngine.isStreaming());
        // The recorder must be stopped once the connection is stopped, not merely left unused.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, Microphone.recording.getRecordingState());
        assertFalse(savedVideoOpen());
    }

    @Test
    public void aSessionLostWhileStreamingFinishesTheSavedVideo() throws Exception {
        TortazaPrefs.setSaveVideo(app, true);
        openCamera();
        toggleStream(true);
        capture(1000);
        // Reads the server's private sockets field by reflection; closing each socket cuts every
        // session from the server side.
        for (Socket session : ReflectionHelpers.<Set<Socket>>getField(server, "sockets")) {
            session.close(); // the server loses the phone
        }
        await("stream end", () -> !app.mTortazaEngine.isStreaming());
        assertFalse(savedVideoOpen());
    }

    @Test
    public void savedVideoKeepsEveryFrame() {
        TortazaPrefs.setSaveVideo(app, true);
        openCamera();
        toggleStream(true);
        // Frames go straight to the preview callback with no idling between them, so the saved
        // file shows whether any frame was dropped.
        Camera device = ((TortazaCameraFragment) camera.getFragmentManager().findFragmentById(R.id.fragment_cam)).getCurrentCamera();
        for (int i = 0; i < 5; i++) {
            shadowOf(device).invokePreviewCallback(new byte[FRAME]);
        }
        toggleStream(false);
        await("saved row", () -> lastRow().type == HistoryItem.TYPE_VIDEO_LOCAL);
        // 5 * 460800 = 2304000 bytes, because the pass-through encoder adds and drops nothing.
        assertEquals(5L * FRAME, new File(lastRow().mediaPath).length());
    }

    @Test
    public void endingTheStreamGivesTheAudioFocusBack() throws Exception {
        openCamera();
        toggleStream(true);
        // The SDK's engine lives for the process and keeps the first application it was given.
        Context sdk = ReflectionHelpers.getStaticField(Class.forName("com.tortaza.sdk.TortazaInternalEngine"), "mApplicationContext");
        ShadowAudioManager audio = shadowOf((AudioManager) sdk.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener held = audio.getLastAudioFocusRequest().listener;
        toggleStream(false);
        // The very listener that took focus must be the one given back when the stream ends.
        assertSame(held, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void refusedStartShowsTheFailureAndLeavesTheControlsReady() {
        openCamera();
        // Set after the camera opens, so only the stream start's recorder setup fails.
        Microphone.taken = true;
        tap(R.id.cc_capture_rec_imageView);
        assertEquals("Failed to stream. Please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(server.streaming() || app.mTortazaEngine.isStreaming());
        // An empty status line shows the timer never started.
        assertEquals("", ((TextView) camera.findViewById(R.id.cc_status_TextView)).getText().toString());
        Microphone.taken = false;
        // With the microphone free again, a normal start must succeed, showing the failure left
        // the controls usable.
        toggleStream(true);
    }

    @Test
    public void pushToTalkFromTheDispatcherPlaysWhileStreaming() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects the bytes written to any AudioTrack, in order.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        openCamera();
        toggleStream(true);
        // The single open stream is the push-to-talk channel, which must exist before the server
        // sends talk.
        await("push-to-talk channel", () -> server.openStreams() == 1);
        byte[] pcm = new byte[1600];
        for (int i = 0; i < pcm.length; i++) {
            // A sine wave centred on 128, the midpoint of unsigned 8-bit samples, with values from
            // 68 to 188.
            pcm[i] = (byte) (128 + 60 * Math.sin(i / 3.0));
        }
        server.sendPtt(pcm, 0);
        View mic = camera.findViewById(R.id.cc_mic_imageView);
        // The mic button is disabled for as long as the talk plays, then enabled again below.
        await("playback", () -> !mic.isEnabled());
        await("all played", () -> played.size() == pcm.length);
        // Playback must give back the exact bytes in their order, with nothing added or lost.
        assertArrayEquals(pcm, played.toByteArray());
        await("playback end", mic::isEnabled);
    }

    @Test
    public void pushToTalkChannelSettlesToOneAfterTheStreamIsRestarted() {
        openCamera();
        toggleStream(true);
        await("push-to-talk channel", () -> server.openStreams() == 1);
        // Two off and on cycles, each of which could leave an old channel open or open an extra
        // one.
        for (int i = 0; i < 2; i++) {
            toggleStream(false);
            toggleStream(true);
        }
        idle(3000);
        // Eight checks 500 ms apart make sure the count stays at one for four seconds, not just
        // for a moment.
        for (int i = 0; i < 8; i++) {
            assertEquals("open push-to-talk streams", 1, server.openStreams());
            idle(500);
        }
    }

    @Test
    public void pushToTalkEndingInPhotoModeGivesTheMicItsLevelsBack() {
        server.setFeatures(1 | 2 | 4 | 32 | 256);
        openCamera();
        toggleStream(true);
        await("push-to-talk channel", () -> server.openStreams() == 1);
        server.sendPtt(new byte[40000], 0); // five seconds of talk
        await("playback", () -> !camera.findViewById(R.id.cc_mic_imageView).isEnabled());
        // The stream is stopped while the talk is still playing.
        tap(R.id.cc_capture_rec_imageView);
        await("stream end", () -> !app.mTortazaEngine.isStreaming());
        tap(R.id.cc_modeswitch_imageView); // photo mode while the talk still plays
        idle(1500);
        tap(R.id.cc_modeswitch_imageView); // back to streaming
        ImageView mic = camera.findViewById(R.id.cc_mic_imageView);
        // When playback ends in photo mode, the mic must leave its playback animation and show its
        // plain level again.
        assertFalse(mic.getDrawable() instanceof AnimationDrawable);
        // Level 1 stands for muted and 0 for live, so the level must follow the engine's mute
        // state.
        assertEquals(app.mTortazaEngine.getMuteAudio() ? 1 : 0, mic.getDrawable().getLevel());
    }
}
