// Stand-in for Google Play services' fused-location LocationListener (the fused provider lives in
// the Google Play services app, which this host lacks).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
