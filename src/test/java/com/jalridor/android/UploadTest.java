/*
 * Tests UploadActivity's message history under Robolectric. A test types text and taps send, then
 * follows each row's status text until it ends in "Delivered" or "Upload failed". It then parses
 * the JSON bodies the server received for their msg and lat fields. The row helper measures and
 * lays the list out before each lookup, so the RecyclerView binds view holders. The text helper
 * turns a missing row into an empty string, so polling can start before a row exists. The server
 * is static, so a test that changes its behaviour must restore it.
 */
package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalridor.android.utils.TortazaPrefs;
import com.tortaza.sdk.Tortaza;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 5, 6 and 12: text messages, dispatcher messages and duplicates in UploadActivity's history. */
public class UploadTest extends AppTest {

    @Test
    public void textIsSentAndItsRowGoesFromInProgressToDelivered() {
        UploadActivity upload = openConnected();
        // The padding spaces are removed: the row and the server both get the trimmed text.
        send(upload, " help at gate 4 ");
        View row = row(upload, 0);
        assertEquals("help at gate 4", text(row, R.id.textViewMessage));
        // Until delivery the row shows its progress bar, and the input field has already been
        // cleared.
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBarUpload).getVisibility());
        assertEquals("", ((TextView) upload.findViewById(R.id.editText_message)).getText().toString());
        await("delivered", () -> text(row(upload, 0), R.id.textViewStatus).endsWith("Delivered"));
        assertEquals(Arrays.asList("help at gate 4"), sent(1));
    }

    @Test
    public void sendWhileDisconnectedConnectsFirstAndEmptyTextIsALocationUpdate() {
        // No dispatcher in the zone makes the first automatic connection end in a dialog, so the
        // screen is not yet connected when send is tapped.
        server.setZone("none");
        configure();
        UploadActivity upload = open(UploadActivity.class);
        await("no dispatcher in the zone", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        server.setZone("ok");
        send(upload, "");
        await("delivered after connecting", () -> text(row(upload, 0), R.id.textViewStatus).endsWith("Delivered"));
        // The row shows "Location Update", while the message sent says "Location update"; the two
        // differ in case.
        assertEquals("Location Update", text(row(upload, 0), R.id.textViewMessage));
        assertEquals(Arrays.asList("Location update"), sent(1));
        List<String> received = server.receivedMessages();
        // The latitude of the last message received must match within 1e-6.
        assertEquals(40.7128, json(received.get(received.size() - 1)).optDouble("lat"), 1e-6);

        // the network drops and comes back while the screen stays open: nothing is sent again
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored below.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network plus a disconnected Wi-Fi entry, announced by the connectivity
        // broadcast, is what makes the app drop its session.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("the connection dropped", () -> server.sessionCount() == 0);
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("reconnection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        // After the reconnection settles, the server's message count must not have grown, so
        // nothing is sent again.
        idle(1000);
        assertEquals(received.size(), server.receivedMessages().size());
    }

    @Test
    public void failedRowIsRetriedFromItsMenuAndClearEmptiesTheHistory() {
        UploadActivity upload = openConnected();
        server.setFailUploads(true);
        // The finally restores the server's uploads even if the wait fails, since the server is
        // shared with later tests.
        try {
            send(upload, "ping");
            await("failed", () -> text(row(upload, 0), R.id.textViewStatus).endsWith("Upload failed"));
        } finally {
            server.setFailUploads(false);
        }
        row(upload, 0).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called with the retry item directly, as a tap on that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_item_retry));
        await("delivered", () -> text(row(upload, 0), R.id.textViewStatus).endsWith("Delivered"));
        assertEquals(Arrays.asList("ping"), sent(1));

        shadowOf(upload).clickMenuItem(R.id.action_clear);
        // Clearing only goes ahead once the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("history cleared", () -> rows(upload) == 0);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.textViewNoMessage).getVisibility());
    }

    @Test
    public void dispatcherMessageAppearsOnceAsIncomingRow() {
        UploadActivity upload = openConnected();
        // The message stream must be open before the server sends, or the message would have
        // nowhere to go.
        await("one message stream", () -> server.openStreams() == 1);
        server.sendMessage("Stay where you are");
        await("incoming row", () -> rows(upload) > 0);
        // After a further wait, exactly one row shows the message arrived once.
        idle(500);
        assertEquals(1, rows(upload));
        View row = row(upload, 0);
        assertEquals("Stay where you are", text(row, R.id.textViewMessage));
        // Incoming rows never show an upload progress bar.
        assertEquals(View.GONE, row.findViewById(R.id.progressBarUpload).getVisibility());
    }

    @Test
    public void developerDuplicatesFollowTheText() {
        // Two duplicates after the original text, so three rows and three messages in all.
        TortazaPrefs.setDupMsgCount(app, 2);
        TortazaPrefs.setDupMsgDelay(app, 10);
        UploadActivity upload = openConnected();
        send(upload, "fire");
        await("three delivered rows", () -> rows(upload) == 3
                && text(row(upload, 1), R.id.textViewStatus).endsWith("Delivered")
                && text(row(upload, 2), R.id.textViewStatus).endsWith("Delivered"));
        List<String> copies = sent(3); // sent in turn; they may arrive in any order
        Collections.sort(copies);
        // Sorting puts "Duplicate 1 : fire" and "Duplicate 2 : fire" before "fire", because
        // uppercase 'D' (68) comes before lowercase 'f' (102).
        assertEquals(Arrays.asList("Duplicate 1 : fire", "Duplicate 2 : fire", "fire"), copies);
    }

    private UploadActivity openConnected() {
        configure();
        UploadActivity upload = open(UploadActivity.class);
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        return upload;
    }

    /** The user types text and taps send. */
    private static void send(UploadActivity upload, String text) {
        ((TextView) upload.findViewById(R.id.editText_message)).setText(text);
        upload.findViewById(R.id.imageViewSend).performClick();
    }

    /** The texts of the last n messages the server received. */
    private static List<String> sent(int n) {
        List<String> all = server.receivedMessages(), texts = new ArrayList<>();
        // Throws IndexOutOfBoundsException if the server has fewer than n messages.
        for (String body : all.subList(all.size() - n, all.size())) {
            // optString gives "" for a body without a msg field, so such a body fails the
            // comparison instead of throwing.
            texts.add(json(body).optString("msg"));
        }
        return texts;
    }

    private static JSONObject json(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            // A body that is not JSON fails the test with that body as the message.
            throw new AssertionError(body, e);
        }
    }

    private static int rows(UploadActivity upload) {
        return ((RecyclerView) upload.findViewById(R.id.recycleView_history)).getAdapter().getItemCount();
    }

    /** The history row at position as the screen lays it out, or null while there is none. */
    private static View row(UploadActivity upload, int position) {
        RecyclerView list = upload.findViewById(R.id.recycleView_history);
        // Without a measure and a layout the list binds no holders, and every lookup would give
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // A row that falls beyond the 1600 pixels laid out also gives null here.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View in, int id) {
        // An empty string for a missing row keeps await polling instead of throwing.
        return in == null ? "" : ((TextView) in.findViewById(id)).getText().toString();
    }
}
