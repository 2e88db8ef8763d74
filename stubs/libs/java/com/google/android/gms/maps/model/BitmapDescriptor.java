// Stand-in for Google Play services' BitmapDescriptor (the maps library needs the Google Play
// services app, which this host lacks): a marker image, kept as its bitmap or as a default
// marker's hue.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The image given to fromBitmap, or null for a default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue given to defaultMarker; meaningless when getBitmap() is not null. */
    public float getHue() {
        return hue;
    }
}
