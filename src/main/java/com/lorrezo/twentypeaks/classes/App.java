/*
 * Starts the process: it turns on crash reporting, sets up the Facebook SDK and app-event logging,
 * then restarts the GPS location service if a peak route is still saved as current.
 */
package com.lorrezo.twentypeaks.classes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.service.GPSLocationService;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formUri = "",
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        resDialogText = R.string.res_dialog_text
)
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        SharedPrefsHelper prefsHelper = SharedPrefsHelper.getInstance(this);
        // getCurrentPeakId returns -1 when no peak is saved, so the service restarts only while a
        // route is in progress, with the "rout_support" extra set to true.
        if (prefsHelper.getCurrentPeakId() > -1) {
            Intent intent = new Intent(this, GPSLocationService.class);
            intent.putExtra("rout_support", true);
            startService(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ACRA is set up in attachBaseContext so that crash reporting is active before onCreate
        // runs.
        ACRA.init(this);
    }
}
