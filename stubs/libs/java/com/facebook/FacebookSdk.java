// Stand-in for the Facebook SDK's FacebookSdk: Facebook's sign-in and sharing service cannot be
// reached from this host. Initialising keeps no account and does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
