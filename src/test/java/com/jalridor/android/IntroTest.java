/*
 * Drives the first-run setup screen through its start button and checks field errors, what gets
 * stored and where the app goes next. The first test enters a bad host, then a bad phone number.
 * It expects an error on the offending field only, no stored URL and no connection. The second
 * enters a bare host, a customer id and no number. It expects the host stored with port 9443, one
 * session at the server, and a finished intro screen that started the main screen.
 */
package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;

import org.junit.Test;

/** Job 2: first-run setup. */
public class IntroTest extends AppTest {

    @Test
    public void badHostOrPhoneShowsItsErrorAndSavesNothing() {
        IntroActivity intro = open(IntroActivity.class);
        EditText host = intro.findViewById(R.id.service_url_edit_txt);
        EditText phone = intro.findViewById(R.id.phone_num_edit_txt);

        host.setText("no host here");
        phone.setText("+1 555 0100");
        intro.findViewById(R.id.button_start_tortaza).performClick();
        assertEquals("Invalid service URL", String.valueOf(host.getError()));
        assertNull(phone.getError());

        // The host is now valid, so the phone number is the only field left to fail.
        host.setText("127.0.0.1");
        phone.setText("call me");
        intro.findViewById(R.id.button_start_tortaza).performClick();
        assertEquals("Invalid phone number", String.valueOf(phone.getError()));

        // Gives any save or connection time to happen, so the two checks below show that neither
        // failed attempt did either.
        idle(500);
        assertEquals("", TortazaPrefs.getServiceUrl(app));
        assertEquals(Tortaza.CONNECTION_STATUS.STATUS_DISCONNECTED, app.mTortazaEngine.getConnectionStatus());
    }

    @Test
    public void goodHostIsSavedWithTheDefaultPortConnectsAndOpensTheAllowedScreen() {
        IntroActivity intro = open(IntroActivity.class);
        ((EditText) intro.findViewById(R.id.service_url_edit_txt)).setText("127.0.0.1");
        ((EditText) intro.findViewById(R.id.customer_id_edit_txt)).setText("unit7");
        ((EditText) intro.findViewById(R.id.phone_num_edit_txt)).setText(""); // no number
        intro.findViewById(R.id.button_start_tortaza).performClick();

        assertEquals("127.0.0.1:9443", TortazaPrefs.getServiceUrl(app));
        await("the next screen", () -> intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName()); // emergency screen on
        assertEquals("unit7", server.lastCustomerId());
        assertEquals("", server.lastPhone()); // the no-number marker is never sent
        assertFalse(TortazaPrefs.getNoConfig(app));
        assertEquals(1, server.sessionCount());
    }
}
