// Stand-in for Google Play services' OnMapReadyCallback (the maps library needs the Google Play
// services app, which this host lacks).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
