/*
 * Home screen: an emergency button opens the dialer, and a second button, labelled from the server
 * configuration, connects if needed and then opens UploadActivity or CameraActivity.
 * connectionInitiatedFromActivity ties the two steps together. It is set only when the button
 * starts the connection, and onConnected opens the next screen only while it is set. onResume also
 * starts a connection when background tracking is enabled, but it clears the flag first so that
 * connection opens nothing.
 */
package com.jalridor.android;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tortaza.sdk.Tortaza;
import com.jalridor.android.utils.TortazaPrefs;

public class MainActivity extends TortazaBaseActivity {

    private TextView tvReportDesc;
    private Button btnLive;
    /**
     * True only between a button-started connection and the next openRespectiveActivity. It is
     * reset in onCreate and onResume.
     */
    private boolean connectionInitiatedFromActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by IntroActivity when the server offered no features. SettingsActivity is opened on
        // top while this screen still builds.
        if (TortazaPrefs.getNoConfig(this)) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        connectionInitiatedFromActivity = false;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        tvReportDesc = (TextView) findViewById(R.id.textViewIncidentMsg);
        btnLive = (Button) findViewById(R.id.button_go_live);

        findViewById(R.id.button_emrgency).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmergencyDialer();
            }
        });

        btnLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Already connected, so it goes straight to the next screen without waiting for
                // onConnected.
                if (getApp().mTortazaEngine.getConnectionStatus() == Tortaza.CONNECTION_STATUS.STATUS_CONNECTED) {
                    openRespectiveActivity();
                } else {
                    connectionInitiatedFromActivity = true;
                    startConnection();
                }

            }
        });
        setReportStatus();
    }

    /**
     * Builds the label from the supported features, and audio counts only when video is absent.
     * For example, video, photos and text sending give "Send live video, photos or text messages",
     * while video and photos alone give "Send live video or photos".
     */
    private void setReportStatus() {
        int count = 0;
        String text = "";
        if (getConfig().isVideoStreamingSupported()) {
            text = "video";
            count++;
        }
        if (getConfig().isAudioStreamingSupported() && count == 0) {
            text = "audio";
            count++;
        }
        if (getConfig().isPictureMessageSendingSupported()) {
            if (count == 0) {
                text = "photos";
            } else if (getConfig().isTextMessageSendingSupported()) {
                text += ", photos";
            } else {
                text += " or photos";
            }
            count++;
        }
        if (getConfig().isTextMessageSendingSupported()) {
            if (count == 0) {
                text = "text messages";
            } else {
                text += " or text messages";
            }
            count++;
        }
        // With no sending feature, the button becomes a server messages link when receiving is
        // supported; otherwise both views are hidden.
        if (count == 0) {
            if (getConfig().isTextMessageReceivingSupported()) {
                tvReportDesc.setText("Show messages received from Tortaza Server");
                btnLive.setText("Server messages");
            } else {
                tvReportDesc.setVisibility(View.GONE);
                btnLive.setVisibility(View.GONE);
            }
        } else {
            text = "Send live " + text;
            tvReportDesc.setText(text.trim());
            tvReportDesc.setVisibility(View.VISIBLE);
            btnLive.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        if (connectionInitiatedFromActivity) {
            openRespectiveActivity();
        }
    }

    void openRespectiveActivity() {
        // Cleared before opening so a later connection event does not open the screen again.
        connectionInitiatedFromActivity = false;
        // Any text feature, sending or receiving, goes to UploadActivity, and everything else goes
        // to CameraActivity.
        if (getConfig().isTextMessageSendingSupported()
                || getConfig().isTextMessageReceivingSupported()) {
            openActivity(UploadActivity.class);
        } else {
            openActivity(CameraActivity.class);
        }
    }

    private void openActivity(final Class activityClass) {
        // Posted to the UI thread so it works when called from onConnected as well as from a
        // click.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Scene transition animations need Lollipop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, activityClass),
                            ActivityOptions.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                } else {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, activityClass));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        if (item.getItemId() == R.id.action_settings) {
            Intent intentSettings = new Intent(this, SettingsActivity.class);
            startActivity(intentSettings);
            isConsumed = true;
        } else {
            isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    private void openEmergencyDialer() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only fills in the number in the dialer, and the user still places the call.
        intent.setData(Uri.parse(getString(R.string.emergency_number)));
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume with background tracking starts a connection, but the flag is cleared so
        // that connection does not open another screen.
        if (getConfig().isBackgroundTrackingEnabled()) {
            connectionInitiatedFromActivity = false;
            startConnection();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
