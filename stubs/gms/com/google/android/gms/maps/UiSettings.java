// Stand-in for the Play services client (the device's Play services runtime does not exist under the host).
package com.google.android.gms.maps;

/**
 * The plain map has no toolbar and no buttons, so the settings change nothing.
 */
public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
