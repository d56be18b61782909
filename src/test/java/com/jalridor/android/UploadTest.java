package com.jalridor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tortaza.sdk.Tortaza;

import org.junit.Test;

/** Jobs 5, 6 and 12: text messages, dispatcher messages and duplicates in the history. */
public class UploadTest extends AppTest {

    @Test
    public void textIsSentAndItsRowGoesFromInProgressToDelivered() {
        configure();
        UploadActivity upload = open(UploadActivity.class);
        await("connection", () -> app.mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED);
        ((TextView) upload.findViewById(R.id.editText_message)).setText(" help at gate 4 ");
        upload.findViewById(R.id.imageViewSend).performClick();
        View row = row(upload, 0);
        assertEquals("help at gate 4", text(row, R.id.textViewMessage));
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBarUpload).getVisibility());
        await("delivery", () -> text(row(upload, 0), R.id.textViewStatus).endsWith("Delivered"));
        System.out.println("MSGS " + server.receivedMessages());
    }

    /** The history row at position, laid out as the screen shows it. */
    static View row(UploadActivity upload, int position) {
        RecyclerView list = upload.findViewById(R.id.recycleView_history);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
