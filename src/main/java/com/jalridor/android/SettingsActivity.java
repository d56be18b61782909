/*
 * Shows and edits the app's stored settings: the service host and port, the camera name, the phone
 * number and the local photo and video saving switches. onCreate binds the views, hides switches
 * the config does not support, and fills the fields from TortazaPrefs through populateViewData. A
 * text watcher on the URL field suggests a full host name. The back press is the only save path:
 * ensureDiskSpace, then saveViewData, then either DevActivity or a normal exit. If any
 * connection-relevant value changed, saveViewData stops the app's connection before it writes the
 * preferences.
 */
package com.jalridor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tortaza.sdk.internal.utils.DeviceInfo;
import com.tortaza.sdk.internal.utils.DiskUtil;
import com.jalridor.android.utils.CryptUtil;
import com.jalridor.android.utils.FileUtil;
import com.jalridor.android.utils.Util;
import com.jalridor.android.utils.TortazaPrefs;

public class SettingsActivity extends TortazaBaseActivity {

	/**
	 * Appended on save only when neither the typed host nor the port remembered from the stored
	 * URL supplies a colon.
	 */
	private static final int DEFAULT_PORT_NUM = 9443;
	private CheckBox mCbSavePhoto;
	private CheckBox mCbSaveVideo;
	private EditText mEtPhoneNumber;
	private EditText mEtCameraName;
	private AutoCompleteTextView mEtServiceUrl;
	private TextView mTvVersion;
	/**
	 * Stored as the phone number when the field is left blank, so a null preference (nothing saved
	 * yet) can be told apart from a deliberate empty choice.
	 */
	public static final String DO_NOT_USE_PH_NO = "user_decide_no_ph_no";

	/**
	 * A single-entry suggestion list for the service URL field. initAutoComplete overwrites
	 * element 0 in place, and because the array is static, the last value carries over to later
	 * instances of this activity.
	 */
	private static String[] domain = {
		".cameraservice.example"
	};

	ArrayAdapter<String> urlAdapter;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}

		mCbSavePhoto = (CheckBox) findViewById(R.id.checkBoxSavePhoto);
		mCbSaveVideo = (CheckBox) findViewById(R.id.checkBoxSaveVideo);
		mEtServiceUrl = (AutoCompleteTextView) findViewById(R.id.service_url_edit_txt);
		mEtPhoneNumber = ((EditText)findViewById(R.id.phone_num_edit_txt));
		mEtCameraName = ((EditText)findViewById(R.id.customer_id_edit_txt));
		mTvVersion = ((TextView) findViewById(R.id.textViewVersionInfo));

		
		// The watcher is attached before populateViewData sets the stored URL, so that initial
		// text also passes through onTextChanged.
		initAutoComplete();
		populateViewData();
        mEtPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// Hidden checkboxes still have their checked state written back by saveViewData.
		if(!getConfig().isLocalRecordingSupported()) {
			mCbSaveVideo.setVisibility(View.GONE);
		}
		if(!getConfig().isLocalPhotoCaptureSupported()) {
			mCbSavePhoto.setVisibility(View.GONE);
		}
		// In an audio-only configuration the video checkbox is relabelled to cover saved audio.
		if (getConfig().isAudioStreamingSupported() && !getConfig().isVideoStreamingSupported()) {
			mCbSaveVideo.setText("Save audio in local storage");
		}

	}

	/**
	 * Holds the port suffix of the stored URL, including its leading colon (for example ":9443"),
	 * or stays empty when the stored URL had no colon.
	 */
	private String port = "";

	/**
	 * Splits the stored URL at its last colon so that only the host part is shown for editing. For
	 * example, "a.cameraservice.example:9443" shows as "a.cameraservice.example" and leaves
	 * ":9443" in port.
	 */
	private void populateViewData() {
		String url = TortazaPrefs.getServiceUrl(getApplicationContext());
		if(url != null && url.contains(":")) {
			int endIndex = url.lastIndexOf(":");
			if(endIndex != -1)  {
				port = url.substring(endIndex, url.length());
				url = url.substring(0, endIndex);
			}
		}

		mEtServiceUrl.setText(url);
		mEtCameraName.setText(TortazaPrefs.getCameraName(getApplicationContext()));
		mCbSavePhoto.setChecked(TortazaPrefs.getSavePhoto(getApplicationContext()));
		mCbSaveVideo.setChecked(TortazaPrefs.getSaveVideo(getApplicationContext()));
		mTvVersion.setText("Version: " +  Util.getVersionName(getApplication()) + "\n" +  DeviceInfo.getMacAddress(getApplicationContext()));
		String phoneNum = TortazaPrefs.getPhoneNumber(getApplicationContext());
		// A null preference means no number was ever saved, so the device's number is offered
		// instead. The sentinel means the user cleared the number, so the field stays empty.
		if(phoneNum == null) {
			phoneNum = DeviceInfo.getPhoneNumber(getApplicationContext());
		} else if(phoneNum.equals(DO_NOT_USE_PH_NO)) {
			phoneNum = null;
		}

		if(phoneNum != null) {
			mEtPhoneNumber.setText(phoneNum);
		}
	}

	/**
	 * Returns true only when both the URL and the phone number validate. On failure it sets the
	 * error on the field and writes nothing, so onBackPressed stays on this screen.
	 */
	private boolean saveViewData() {
		boolean result = false;
		String serviceHost = mEtServiceUrl.getText().toString();
		if(!Util.validateServiceUrl(serviceHost)){
			mEtServiceUrl.setError(getString(R.string.msg_invalid_service_url));
		} else {
			// For example, typed "b.cameraservice.example" with port ":9443" becomes
			// "b.cameraservice.example:9443". If port is empty, the second check appends ":" plus
			// DEFAULT_PORT_NUM.
			if (!serviceHost.contains(":")) {
				serviceHost += port;
			}
			if(!serviceHost.contains(":")) {
				serviceHost += ":" + DEFAULT_PORT_NUM;
			}

			String phoneNum = mEtPhoneNumber.getText().toString();
			if (!Util.validatePhoneNumber(phoneNum)) {
				mEtPhoneNumber.setError(getString(R.string.msg_invalid_phone_num));
			} else {
				// Input of only whitespace that passed validation is stored as DO_NOT_USE_PH_NO.
				if(phoneNum.trim().length() < 1) {
					phoneNum = DO_NOT_USE_PH_NO;
				}

				boolean hasSettingsChanged = false;

				if(!TortazaPrefs.getServiceUrl(getApplicationContext()).equals(serviceHost)) {
					hasSettingsChanged = true;
				}

				if(!TortazaPrefs.getCameraName(getApplicationContext()).equals(mEtCameraName.getText().toString().trim())) {
					if (CryptUtil.isSecretPass(mEtCameraName.getText().toString().trim())) {
						//No change to previous camera name here..
					} else {
						hasSettingsChanged = true;
					}
				}

				// A phone number counts as a change only if one was stored before, so saving a
				// number for the first time does not stop the connection.
				if(TortazaPrefs.getPhoneNumber(getApplicationContext()) != null && !TortazaPrefs.getPhoneNumber(getApplicationContext()).equals(phoneNum)) {
					hasSettingsChanged = true;
				}

				// The connection is stopped before the new values are written below.
				if(hasSettingsChanged) {
					((TortazaApp)getApplication()).stopConnection();
				}

				TortazaPrefs.setPhoneNumber(getApplicationContext(), phoneNum);

				// A secret pass opens the developer screen and is not kept as the camera name.
				if (CryptUtil.isSecretPass(mEtCameraName.getText().toString().trim())) {
					//Don't store it in the preference
				} else {
					TortazaPrefs.setCameraName(getApplicationContext(), mEtCameraName.getText().toString().trim());
				}

				TortazaPrefs.setServiceUrl(getApplicationContext(), serviceHost);
				TortazaPrefs.setSavePhoto(getApplicationContext(), mCbSavePhoto.isChecked());
				TortazaPrefs.setSaveVideo(getApplicationContext(), mCbSaveVideo.isChecked());
				result = true;
			}
		}

		return result;
	}

	private void initAutoComplete() {
		mEtServiceUrl.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {


				try {
					int dotCount = 0;

					String enteredString = s.toString();
					for (char c : enteredString.toCharArray()) {
						if (c == '.')
							dotCount++;
					}
					//show suggestion if only one . is there in the string
					if (dotCount == 1) {
						// Example: "abc.x" gives the suggestion "abc.cameraservice.example". A new
						// adapter is built each time because element 0 of the shared array has
						// changed.
						String hostPrefix = enteredString.substring(0, enteredString.indexOf("."));
						domain[0] = hostPrefix + ".cameraservice.example";

						urlAdapter = null;
						urlAdapter = new ArrayAdapter<String>(SettingsActivity.this, R.layout.view_auto_complete, domain);
						mEtServiceUrl.showDropDown();
						mEtServiceUrl.setThreshold(0);
						mEtServiceUrl.setAdapter(urlAdapter);
					} else if (dotCount == 0) {
						//don't show suggestion
						mEtServiceUrl.setThreshold(enteredString.length() + 30);
					}

				} catch (Exception e) {
					// Any exception while building suggestions is only logged, so typing carries
					// on.
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Returns false when the media directory lacks space while either save option is checked. In
	 * that case it unchecks both boxes and shows a dialog. Because both boxes are then unchecked,
	 * the next back press passes this check.
	 */
	private boolean ensureDiskSpace() {
		boolean result = true;
		if(!DiskUtil.hasSpaceToSaveMedia(FileUtil.LOCAL_MEDIA_DIRECTORY) && (mCbSavePhoto.isChecked() || mCbSaveVideo.isChecked())) {
			mCbSavePhoto.setChecked(false);
			mCbSaveVideo.setChecked(false);
			showDialog("Local media saving disabled due to insufficient space.");
			result = false;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Order matters: first the space check, then validation and saving, then routing. A
		// failure at either of the first two steps keeps the user on this screen.
		if (ensureDiskSpace()) {
			if (saveViewData()) {
				// The field is reset to the stored name before DevActivity opens, so the secret
				// pass does not stay in the field. This activity is not finished and stays under
				// DevActivity.
				if (CryptUtil.isSecretPass(mEtCameraName.getText().toString().trim())) {
					mEtCameraName.setText(TortazaPrefs.getCameraName(getApplicationContext()));
					Intent intent = new Intent(this, DevActivity.class);
					startActivity(intent);
				} else {
					super.onBackPressed();
					finish();
				}
			}
		}
	}
}
