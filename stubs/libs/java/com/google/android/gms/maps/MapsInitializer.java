// Stand-in for Google Play services' MapsInitializer: the stand-in maps need no set-up, as the
// real renderer (in the Google Play services app, absent here) is not used.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
