/*
 * Checks syncing and offline behaviour. A sync that loses one picture still stores the peak. A
 * start with no network shows the connection dialog over the saved list, and a sync whose login
 * fails turns offline mode on.
 */
package com.lorrezo.twentypeaks;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.fragments.PeaksListFragment;
import com.lorrezo.twentypeaks.model.PeakModel;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync, and what the app does when it can't reach the server. */
public class SyncTest extends AppDriver {

    @Test
    public void syncSavesPeaksAndTheirPicturesEvenWhenOneFails() {
        // The failure is set before register() so that the sync run while registering meets it.
        server.failPath("/images/peak3_b.png");
        register();
        PeakModel peak = DBHelper.getSavedPeakByID(3, app);
        assertEquals("Tzuba Climb", peak.name);
        assertEquals(12, peak.gpx.size());
        assertEquals(3, peak.photos.size());
        // The pictures that came are saved files; the one that failed keeps its address.
        assertTrue(peak.photos.contains("/images/peak3_b.png"));
        // Every other photo must be a path under a twenty_peaks folder to an existing file; the
        // path is the assertion message, so a failure names it.
        for (String photo : peak.photos) {
            if (!photo.equals("/images/peak3_b.png")) {
                assertTrue(photo, photo.contains("/twenty_peaks/") && new File(photo).isFile());
            }
        }
    }

    @Test
    public void offlineStartShowsTheDialogAndTheSavedList() {
        register();
        // A null active network makes the app's connectivity check find no connection when
        // launch() starts it again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        settle();
        assertEquals(app.getString(R.string.dialog_connection_error), dialogMessage());
        assertTrue(screen() instanceof PeaksListFragment);
        assertEquals(6, peaksList().getAdapter().getCount());
    }

    @Test
    public void failedSyncSwitchesToOfflineMode() {
        register();
        // Replacing the saved password makes the next sync's login fail, which the app reports
        // with the same connection-error dialog and answers by leaving online mode.
        SharedPrefsHelper.getInstance(app).savePassword("changed-elsewhere");
        launch();
        waitForScreen(PeaksListFragment.class);
        assertEquals(app.getString(R.string.dialog_connection_error), dialogMessage());
        assertFalse(SharedPrefsHelper.getInstance(app).isOnline());
    }
}
