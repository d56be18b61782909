// Stand-in for the Play services client (the device's Play services runtime does not exist under the host).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps its markers and camera target, and turns a long press on its view
 * into a LatLng for the app's listener.
 */
public final class GoogleMap {

    /**
     * Scale of the plain map view, the same in both directions and centred on the camera target.
     */
    static final double DEGREES_PER_PIXEL = 0.0001;

    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private LatLng mTarget = new LatLng(0, 0);
    private OnMapLongClickListener mOnMapLongClickListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void clear() {
        mMarkers.clear();
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    /**
     * The markers shown, oldest first (not in the real client; lets a run read the map back).
     */
    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public void animateCamera(CameraUpdate update) {
        mTarget = update.mTarget;
    }

    /**
     * A long press dx, dy pixels right of and below the view's centre: north is up, east is right.
     */
    void onLongPress(float dx, float dy) {
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(new LatLng(
                    mTarget.latitude - dy * DEGREES_PER_PIXEL,
                    mTarget.longitude + dx * DEGREES_PER_PIXEL));
        }
    }

    public interface OnMapLongClickListener {

        void onMapLongClick(LatLng latLng);
    }
}
