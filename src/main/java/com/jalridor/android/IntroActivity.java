/*
 * First-run setup screen: the user enters the service host, phone number and camera name. The
 * button saves them to TortazaPrefs and starts a connection only when they validate. While the
 * user types, the host field suggests a ".tortaza.com" completion. When the connection comes up,
 * onConnected moves to the UI thread and startRespectiveActivity picks the next screen from the
 * server configuration, then finishes this one. If no feature is enabled, it shows a dialog and
 * stops the connection instead, leaving this screen open.
 */
package com.jalridor.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tortaza.sdk.internal.utils.DeviceInfo;
import com.jalridor.android.utils.Util;
import com.jalridor.android.utils.TortazaPrefs;

public class IntroActivity extends TortazaBaseActivity {

    /**
     * Stored as the phone number when the field is left blank but still passes validation.
     */
    public static final String DO_NOT_USE_PH_NO = "user_decide_no_ph_no";
    private static final int DEFAULT_PORT_NUM = 9443;
    /**
     * Static, so the single suggestion written by the text watcher is shared by every instance of
     * this screen.
     */
    private static String[] domain = {".tortaza.com"};
    ArrayAdapter<String> urlAdapter;
    private Button btnEnterApp;
    private EditText mEtCameraName, mEtPhoneNumber;
    private TextView mTvVersion;
    private AutoCompleteTextView etUrl;
    /**
     * Port taken from the stored URL, including its leading colon, e.g. ":9443". It stays empty
     * when the stored URL had no colon or none was stored.
     */
    private String port = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        etUrl = (AutoCompleteTextView) findViewById(R.id.service_url_edit_txt);
        mEtPhoneNumber = (EditText) findViewById(R.id.phone_num_edit_txt);
        mEtCameraName = (EditText) findViewById(R.id.customer_id_edit_txt);
        btnEnterApp = (Button) findViewById(R.id.button_start_tortaza);
        mTvVersion = (TextView) findViewById(R.id.textViewVersionInfo);
        initAutoComplete();
        // The connection starts only after all fields have been validated and written.
        btnEnterApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveViewData()) {
                    startConnection();
                }
            }
        });
        // Runs after initAutoComplete, so the host text it sets also passes through the text
        // watcher.
        populateViewData();
    }

    private void initAutoComplete() {
        etUrl.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // The suggestion changes only with the number of dots. With exactly one dot, the text
            // before it plus ".tortaza.com" is offered, e.g. "demo.x" gives "demo.tortaza.com". With
            // two or more dots the adapter is left as it was.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                int dotCount = 0;
                try {
                    String enteredString = s.toString();
                    for (char c : enteredString.toCharArray()) {
                        if (c == '.')
                            dotCount += 1;
                    }

                    if (dotCount == 1) {
                        String hostPrefix =
                                enteredString.substring(0, enteredString.indexOf("."));
                        // Replaces the shared suggestion with the typed prefix, e.g. "demo." gives
                        // "demo.tortaza.com".
                        domain[0] = hostPrefix + ".tortaza.com";
                        urlAdapter = null;
                        urlAdapter = new ArrayAdapter<String>(IntroActivity.this,
                                R.layout.view_auto_complete, domain);
                        etUrl.showDropDown();
                        // A threshold of 0 lets the list show without further typing.
                        etUrl.setThreshold(0);
                        etUrl.setAdapter(urlAdapter);
                    } else if (dotCount == 0) {
                        // With no dot, the threshold is 30 characters beyond the current length,
                        // e.g. 34 for "demo", so suggestions stay hidden until a dot is typed.
                        etUrl.setThreshold(enteredString.length() + 30);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override public void afterTextChanged(Editable s) {

            }
        });
    }

    private void populateViewData() {
        mTvVersion.setText("Version: " + Util.getVersionName(getApplication()) + "\n" +
                DeviceInfo.getMacAddress(getApplicationContext()));
        String url = TortazaPrefs.getServiceUrl(getApplicationContext());
        if (url != null) {
            // Split at the last colon, keeping the colon in the port. For example,
            // "demo.tortaza.com:9443" gives the host "demo.tortaza.com" and the port ":9443". The
            // port is appended again on save.
            if (url.contains(":")) {
                // Splits on the last colon so only the trailing port is cut off.
                int endIndex = url.lastIndexOf(":");
                if (endIndex != -1) {
                    port = (url.substring(endIndex, url.length()));
                    url = url.substring(0, endIndex);
                }
            }
        }
        etUrl.setText(url);
        mEtCameraName.setText(DeviceInfo.getPhoneName());
        // Pre-fills the phone field from the device, and the user may clear it.
        mEtPhoneNumber.setText(DeviceInfo.getPhoneNumber(getApplicationContext()));
    }

    /**
     * Returns true only when both the host and the phone number validate. Only the first failing
     * field gets an error. A host without a port reuses the stored port, or falls back to 9443
     * when none was stored. For example, "demo.tortaza.com" with no stored port becomes
     * "demo.tortaza.com:9443".
     */
    private boolean saveViewData() {
        boolean isSaved = false;
        String serviceHost = etUrl.getText().toString();
        if (Util.validateServiceUrl(serviceHost)) {

            // First tries the port remembered from the stored URL. When that is empty the host
            // still has no colon, and the next check adds ":9443". A host typed with its own colon
            // skips both steps.
            if (!serviceHost.contains(":")) {
                serviceHost = serviceHost + port;
            }

            if (!serviceHost.contains(":")) {
                serviceHost = serviceHost + ":" + DEFAULT_PORT_NUM;
            }
            // Nothing is written to TortazaPrefs unless both the host and the phone number pass.
            String phoneNum = mEtPhoneNumber.getText().toString();
            if (Util.validatePhoneNumber(phoneNum)) {
                // A blank number that passes validation is saved as DO_NOT_USE_PH_NO rather than
                // as an empty string.
                if (phoneNum.trim().length() < 1) {
                    phoneNum = DO_NOT_USE_PH_NO;
                }
                TortazaPrefs.setPhoneNumber(getApplicationContext(), phoneNum);
                TortazaPrefs.setCameraName(getApplicationContext(), mEtCameraName.getText().toString());
                TortazaPrefs.setServiceUrl(getApplicationContext(), serviceHost);
                isSaved = true;
            } else {
                mEtPhoneNumber.setError(getString(R.string.msg_invalid_phone_num));
            }
        } else {
            etUrl.setError(getString(R.string.msg_invalid_service_url));

        }
        return isSaved;
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // runOnUiThread lets startRespectiveActivity start activities and show dialogs from
        // whatever thread delivered the callback.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                startRespectiveActivity();
            }
        });
    }

    private void startRespectiveActivity() {
        // Checks run in a fixed priority: emergency screen, text sending, picture or streaming,
        // then text receiving, and the first match wins. For example, a server with both text
        // sending and video streaming opens UploadActivity, not CameraActivity.
        if (getConfig().isEmergencyScreenEnabled()) {
            Intent intent = new Intent(IntroActivity.this,
                    MainActivity.class);
            startActivity(intent);
        } else if (getConfig().isTextMessageSendingSupported()) {
            Intent intent = new Intent(IntroActivity.this,
                    UploadActivity.class);
            startActivity(intent);
        } else if (getConfig().isPictureMessageSendingSupported()
                || getConfig().isVideoStreamingSupported() || getConfig().isAudioStreamingSupported()) {
            Intent intent = new Intent(IntroActivity.this,
                    CameraActivity.class);
            startActivity(intent);
        } else if (getConfig().isTextMessageReceivingSupported()) {
            Intent intent = new Intent(IntroActivity.this,
                    UploadActivity.class);
            startActivity(intent);
        } else {
            showDialog("No Tortaza features are available. Please contact your administrator.", "Ok",
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The no-config flag is set only when the user presses Ok on the
                            // dialog.
                            TortazaPrefs.setNoConfig(getApplicationContext(), true);
                        }
                    });
            getApp().stopConnection();
            // Returning here skips finish, so this screen stays open for new input.
            return;
        }

        // Clears the flag that MainActivity checks on creation to decide whether to open
        // SettingsActivity.
        TortazaPrefs.setNoConfig(getApplicationContext(), false);
        finish();
    }
}
