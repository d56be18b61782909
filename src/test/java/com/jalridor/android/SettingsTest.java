/*
 * Tests the settings screen, reached from the main screen's menu or opened on its own. Each test
 * edits fields and presses back, which validates the input, writes it through TortazaPrefs and
 * finishes the screen only when every field passes. The tests then compare the stored values and
 * the server's session count. The fixtures come from the parent test class: configure, connect,
 * open, follow, idle, await, server and app.
 */
package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalridor.android.utils.FileUtil;
import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Job 10: settings. */
public class SettingsTest extends AppTest {

    @Test
    public void backSavesAndOnlyAChangeDropsTheConnection() {
        // Both run before the main screen opens, so the settings screen starts from stored values
        // and a live session that the later session counts are measured against.
        configure();
        connect();
        MainActivity main = open(MainActivity.class);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = (SettingsActivity) follow(main);
        assertEquals("127.0.0.1", text(settings, R.id.service_url_edit_txt)); // the port is kept aside
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Nothing was edited, so saving writes back the full stored URL even though the field
        // showed only the host.
        assertEquals(SERVICE_URL, TortazaPrefs.getServiceUrl(app));
        // Waiting 500 ms gives any reconnect time to happen; a count still at 1 shows that an
        // unchanged save keeps the one session.
        idle(500);
        assertEquals(1, server.sessionCount());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        settings = (SettingsActivity) follow(main);
        ((EditText) settings.findViewById(R.id.customer_id_edit_txt)).setText("unit9");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // The customer id field is stored as the camera name, and changing it is what drops the
        // connection below.
        assertEquals("unit9", TortazaPrefs.getCameraName(app));
        // The drop happens asynchronously after the screen finishes, so this polls instead of
        // asserting at once.
        await("the connection dropped", () -> server.sessionCount() == 0);
        assertEquals(Tortaza.CONNECTION_STATUS.STATUS_DISCONNECTED, app.mTortazaEngine.getConnectionStatus());
    }

    @Test
    public void invalidHostOrPhoneKeepsTheScreenAndABlankPhoneIsStoredAsNoNumber() {
        configure();
        SettingsActivity settings = open(SettingsActivity.class);
        EditText host = settings.findViewById(R.id.service_url_edit_txt);
        EditText phone = settings.findViewById(R.id.phone_num_edit_txt);

        // A value with spaces is not a valid host, so back sets the field's error instead of
        // saving.
        host.setText("no host here");
        settings.onBackPressed();
        assertEquals("Invalid service URL", String.valueOf(host.getError()));

        // A valid host next to a bad phone number still blocks the save.
        host.setText("10.0.0.9:9500");
        phone.setText("call me");
        settings.onBackPressed();
        assertEquals("Invalid phone number", String.valueOf(phone.getError()));
        assertFalse(settings.isFinishing());
        // The host stays at its old value, so nothing is written until every field passes.
        assertEquals(SERVICE_URL, TortazaPrefs.getServiceUrl(app));

        // An empty phone number is accepted and stored as the DO_NOT_USE_PH_NO constant, as
        // checked below.
        phone.setText("");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals("10.0.0.9:9500", TortazaPrefs.getServiceUrl(app));
        assertEquals(SettingsActivity.DO_NOT_USE_PH_NO, TortazaPrefs.getPhoneNumber(app));
    }

    @Test
    public void fullStorageClearsTheSaveTogglesWithADialog() {
        configure();
        connect(); // the server allows local photo saving
        SettingsActivity settings = open(SettingsActivity.class);
        CheckBox photo = settings.findViewById(R.id.checkBoxSavePhoto);
        assertEquals(View.VISIBLE, photo.getVisibility());

        // The data directory has room, so the refusal below comes from the media volume check
        // alone.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000); // the phone's own storage has room
        ShadowStatFs.registerStats(FileUtil.LOCAL_MEDIA_DIRECTORY, 1000, 0, 0); // the media volume is full
        // The click ticks the box; back then runs the space check, shows the dialog, unticks the
        // box and keeps the screen open.
        photo.performClick();
        settings.onBackPressed();
        assertEquals("Local media saving disabled due to insufficient space.",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(photo.isChecked());
        assertFalse(settings.isFinishing());

        ShadowStatFs.registerStats(FileUtil.LOCAL_MEDIA_DIRECTORY, 100000, 100000, 100000); // 400 MB free
        // The failed save unticked the box, so this click ticks it again before the retry.
        photo.performClick();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertTrue(TortazaPrefs.getSavePhoto(app));
    }

    private static String text(SettingsActivity settings, int id) {
        return ((EditText) settings.findViewById(id)).getText().toString();
    }
}
