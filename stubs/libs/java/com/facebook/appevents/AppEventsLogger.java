// Stand-in for the Facebook SDK's AppEventsLogger: Facebook's service cannot be reached from this
// host, so there is no one to log app events to.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
