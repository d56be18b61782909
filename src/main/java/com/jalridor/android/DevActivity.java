/*
 * Developer settings screen: it shows the server configuration, lets the user pick a mock location
 * by long-pressing a map, and edits the mock-location switch, the duplicate-message count and
 * delay, and an advanced camera parameters flag. onCreate loads each control from TortazaPrefs and
 * requests the map asynchronously, and onMapReady then places the marker at the stored mock
 * location. Edits live only in the views and fields until Back is pressed with the configuration
 * text hidden. At that point onBackPressed writes them all to TortazaPrefs and pushes the chosen
 * location to the engine.
 */
package com.jalridor.android;

import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalridor.android.utils.TortazaPrefs;

public class DevActivity extends TortazaAlertActivity implements OnMapReadyCallback {

    private CheckBox mCbCamParams;
    private ImageView mIvConfigInfo;
    private TextView mTvConfigInfo;
    private GoogleMap mMap;
    /**
     * Last picked map position. It is null until onMapReady or a long press sets it, and
     * updateMarker and updateLocation do nothing while it is null.
     */
    private LatLng mLatLng = null;
    private MarkerOptions mMarkerOptions = null;
    private TextView mTvCoord;
    private CheckBox mCbEnableMock;
    private EditText etDupMsg;
    private EditText etDupDelay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev);
        mCbEnableMock = (CheckBox) findViewById(R.id.checkBoxMock);
        mTvCoord = (TextView) findViewById(R.id.textViewCoord);
        mTvConfigInfo = (TextView) findViewById(R.id.textViewConfig);
        mIvConfigInfo = (ImageView) findViewById(R.id.imageViewInfo);
        etDupMsg = (EditText) findViewById(R.id.editTextDupMsg);
        etDupDelay = (EditText) findViewById(R.id.editTextDupDelay);
        mCbCamParams = (CheckBox) findViewById(R.id.checkBoxCam);
        // The configuration starts collapsed to its info icon, and tapping the icon or the text
        // swaps which one is shown.
        mIvConfigInfo.setVisibility(View.VISIBLE);
        mTvConfigInfo.setVisibility(View.GONE);
        // The text is filled once here and is not refreshed while the screen stays open.
        mTvConfigInfo.setText(getApp().mTortazaEngine.getServerConfiguration().toString());
        mIvConfigInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIvConfigInfo.setVisibility(View.GONE);
                mTvConfigInfo.setVisibility(View.VISIBLE);
            }
        });
        mTvConfigInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTvConfigInfo.setVisibility(View.GONE);
                mIvConfigInfo.setVisibility(View.VISIBLE);
            }
        });
        mCbCamParams.setChecked(TortazaPrefs.getShowAdvCamParams(getApplicationContext()));
        mCbEnableMock.setChecked(TortazaPrefs.getMockLocationEnabled(getApplicationContext()));
        // Appending an empty string turns the stored number into text for the field.
        etDupMsg.setText(TortazaPrefs.getDupMsgCount(getApplicationContext()) + "");
        etDupDelay.setText(TortazaPrefs.getDupMsgDelay(getApplicationContext()) + "");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so mMap stays null until then; updateMarker is
        // only reached from there or from the long-press listener set there.
        mapFragment.getMapAsync(this);
        setInfoFont();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                mLatLng = latLng;
                updateMarker();
            }
        });
        // Starts the marker at the stored mock location, so reopening the screen shows the last
        // saved point.
        Location mockLocation = TortazaPrefs.getMockLocation(getApplicationContext());
        mLatLng = new LatLng(mockLocation.getLatitude(), mockLocation.getLongitude());
        updateMarker();
    }

    private void updateMarker() {
        if (mLatLng != null) {
            // Clearing first leaves a single marker on the map, the newest one.
            mMap.clear();
            mTvCoord.setText(mLatLng.latitude + ", " + mLatLng.longitude);
            mMarkerOptions = new MarkerOptions().position(mLatLng);
            mMap.addMarker(mMarkerOptions);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(mLatLng));
        }
    }

    private void setInfoFont() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "DroidSansMono.ttf");
        mTvConfigInfo.setTypeface(typeface);
    }


    /**
     * Saves the picked point as the mock location and, when mock location is enabled, also hands
     * it to the engine right away.
     */
    private void updateLocation() {
        if (mLatLng != null) {
            Location location = new Location("Tortaza Mock Location");
            location.setLatitude(mLatLng.latitude);
            location.setLongitude(mLatLng.longitude);
            //update location
            TortazaPrefs.setMockLocation(getApplicationContext(), location);

            if (TortazaPrefs.getMockLocationEnabled(getApplicationContext())) {
                // Passes the value read back from TortazaPrefs rather than the local object built
                // above.
                getApp().mTortazaEngine.setLocation(TortazaPrefs.getMockLocation(getApplicationContext()));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first Back only collapses an open configuration text, and nothing is saved until a
        // Back with it hidden.
        if (mTvConfigInfo.getVisibility() == View.VISIBLE) {
            mTvConfigInfo.setVisibility(View.GONE);
            mIvConfigInfo.setVisibility(View.VISIBLE);
        } else {
            // Compares the stored flag with the checkbox before the flag is overwritten below, so
            // the connection is stopped only when the switch actually changed.
            if (TortazaPrefs.getMockLocationEnabled(getApplicationContext()) != mCbEnableMock.isChecked()) {
                getApp().mTortazaEngine.stopConnection();
            }
            // Start from the stored values so that input which fails to parse keeps them. Each is
            // parsed on its own, so one that fails does not drop the other.
            int dupMsgCount = TortazaPrefs.getDupMsgCount(getApplicationContext());
            long dupMsgDelay = TortazaPrefs.getDupMsgDelay(getApplicationContext());
            try {
                dupMsgCount = Integer.parseInt(etDupMsg.getText().toString().trim());
            } catch (Exception e) {
                //ignore it
            }
            try {
                // Any parsable value is kept as typed, including zero or a negative number.
                dupMsgDelay = Long.parseLong(etDupDelay.getText().toString().trim());
            } catch (Exception e) {
                //ignore it
            }
            TortazaPrefs.setDupMsgCount(getApplicationContext(), dupMsgCount);
            TortazaPrefs.setDupMsgDelay(getApplicationContext(), dupMsgDelay);
            TortazaPrefs.setShowAdvCamParams(getApplicationContext(), mCbCamParams.isChecked());

            // Stored before updateLocation, which reads this flag to decide whether to push the
            // location to the engine.
            TortazaPrefs.setMockLocationEnabled(getApplicationContext(), mCbEnableMock.isChecked());
            updateLocation();
            // Leaves the screen only after every setting has been saved.
            super.onBackPressed();
        }
    }
}
