// Stand-in for the Play services client (the device's Play services runtime does not exist under the host).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
