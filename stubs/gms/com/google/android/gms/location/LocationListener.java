// Stand-in for the Play services client (the device's Play services runtime does not exist under the host).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
