/*
 * Drives the app through a climb from start to finish with Robolectric: a start that is allowed,
 * starts refused by the season, by distance or by disabled GPS, a ride from the route's first
 * point to its summit, and a stop. Each test registers a new user, feeds location fixes, and
 * checks three places that must agree: the shared preferences (current peak id, -1 when no climb
 * runs), the GPSLocationService in the foreground, and the server's record of the climb. To let
 * the next sync run, a test launches the app again and waits for the peaks list.
 */
package com.lorrezo.twentypeaks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.fragments.PeaksListFragment;
import com.lorrezo.twentypeaks.model.PeakModel;
import com.lorrezo.twentypeaks.service.GPSLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start a climb, ride it to the top, the finish recorded and uploaded, stop a climb. */
public class ClimbTest extends AppDriver {

    private SharedPrefsHelper prefs() {
        return SharedPrefsHelper.getInstance(app);
    }

    @Test
    public void startInRangeMakesThePeakCurrentAndTracksInTheForeground() {
        register();
        startFirstPeak();
        assertEquals(1, prefs().getCurrentPeakId());
        assertEquals("STOP", text(R.id.bt_action));
        // A running climb needs the service in the foreground, which Robolectric records as its
        // last foreground notification.
        GPSLocationService service = service(GPSLocationService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void startOutsideTheSeasonIsRefused() {
        // The season opens ten days from now and closes a hundred days from now, so today falls
        // before it.
        server.setSeason(day(10), day(100));
        register();
        startFirstPeak();
        // The date depends on the day the test runs, so the message is matched by a pattern: a
        // month name, a day with its ordinal suffix, then a four-digit year.
        assertTrue(dialogMessage(), dialogMessage().matches("Challenge starts \\w+ \\d+(st|nd|rd|th) \\d{4}\\. Keep on training\\.\\.\\."));
        // A refused start must leave no current peak.
        assertEquals(-1, prefs().getCurrentPeakId());

        // Now the season ended ten days ago; the app is launched again and the list awaited so the
        // second try sees the new dates.
        server.setSeason(day(-100), day(-10));
        launch();
        waitForScreen(PeaksListFragment.class);
        startFirstPeak();
        assertTrue(dialogMessage(), dialogMessage().startsWith("Challenge ended "));
        assertEquals(-1, prefs().getCurrentPeakId());

        // Dates the app can't read stand for the 2016 season, long over.
        server.setSeason("to be announced", "to be announced");
        launch();
        waitForScreen(PeaksListFragment.class);
        startFirstPeak();
        // Unlike the two cases above, this message is exact because the fallback date does not
        // move.
        assertEquals("Challenge ended March 28th 2017. Be sure to register next season.", dialogMessage());
    }

    @Test
    public void startAwayFromTheRouteOrWithoutGpsIsRefused() {
        register();
        // The peak is only opened, not started, so the fix below is in place when START is
        // pressed.
        tapRow(R.id.lv_peaks, 0);
        // About 80 m from the route's first point.
        fix(32.9942, 35.4395);
        click(R.id.bt_action);
        assertEquals("Out of range, move to start point", dialogMessage());
        assertEquals(-1, prefs().getCurrentPeakId());

        // Back on the list, GPS is switched off; opening the peak alone now raises the enable
        // prompt, before any start.
        activity.onBackPressed();
        settle();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tapRow(R.id.lv_peaks, 0);
        assertEquals("GPS is disabled in your device. Would you like to enable it?", dialogMessage());
    }

    @Test
    public void rideFromStartToTopIsRecordedThenUploadedByTheNextSync() {
        String email = register();
        startFirstPeak();
        fix(32.9936, 35.4394);
        // The fix near the route's first point begins the timed ride; the server's start time must
        // equal the one kept on the device.
        waitFor("the start on the server", () -> server.climb(email, 1) != null);
        long start = server.climb(email, 1).start;
        assertEquals(start, (long) prefs().getCurrentPeakStartTime());

        // A fix at the summit ends the ride: the current peak is cleared and the service is gone.
        fix(33.0074, 35.4171);
        assertEquals(-1, prefs().getCurrentPeakId());
        assertNull(service(GPSLocationService.class));
        PeakModel peak = DBHelper.getAllPeaks(app).get(0);
        // On the device the peak's user record is done (status 1), while the server still holds 0,
        // since the finish waits for the next sync.
        assertEquals(1, peak.user.get(0).status);
        assertEquals(0, server.climb(email, 1).status);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finish notification's pending intent holds the intent that opens the congratulation
        // screen, which is then built from it.
        Intent open = shadowOf(shadowOf(notifications).getNotification(2804).contentIntent).getSavedIntent();
        CongratulationActivity congratulation = Robolectric.buildActivity(CongratulationActivity.class, open).setup().get();
        assertEquals("Congratulation! You have reached Mount Meron!",
                ((TextView) congratulation.findViewById(R.id.tv_congratulation)).getText().toString());

        // The next sync sends the start again (410: the server has it) and then the finish.
        launch();
        waitForScreen(PeaksListFragment.class);
        assertEquals(1, server.climb(email, 1).status);
        assertEquals("Completed: 1", text(R.id.tv_completed));
    }

    @Test
    public void startThatNeverReachedTheServerIsSentByTheNextSync() {
        String email = register();
        // Requests to the start path fail from here on, so the start exists only on the device.
        server.failPath("/api/peaks/start");
        startFirstPeak();
        fix(32.9936, 35.4394);
        assertTrue(prefs().getCurrentPeakStartTime() > 0);
        assertNull(server.climb(email, 1));

        // With the path working again, the sync on the next launch must send exactly the start
        // time stored locally.
        server.heal("/api/peaks/start");
        launch();
        waitForScreen(PeaksListFragment.class);
        assertEquals((long) prefs().getCurrentPeakStartTime(), server.climb(email, 1).start);
    }

    @Test
    public void stopEndsTheClimb() {
        String email = register();
        startFirstPeak();
        // A fix at the start begins the ride; STOP then asks for confirmation, and the positive
        // button ends the climb.
        fix(32.9935, 35.4395);
        click(R.id.bt_action);
        assertEquals("End this climb?", dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, prefs().getCurrentPeakId());
        assertEquals("START", text(R.id.bt_action));
        assertNull(service(GPSLocationService.class));
        // The stop reaches the server after the dialog closes, so the test polls its flag.
        waitFor("the stop on the server", () -> server.climb(email, 1).stopped);
    }
}
