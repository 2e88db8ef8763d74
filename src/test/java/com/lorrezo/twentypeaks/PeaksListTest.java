/*
 * Drives the peaks list and a peak's screen from a freshly registered start: row counts and texts,
 * lock overlays, the drawer's totals, the region filter, tab titles, the share intent and the jump
 * to payment. The helpers build a row view straight from the list's adapter, so any row can be
 * read whether or not it is on screen.
 */
package com.lorrezo.twentypeaks;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.fragments.EditionAndPaymentsFragment;
import com.lorrezo.twentypeaks.fragments.PeakFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The peaks list and the peak screen, reached from the app's start. */
public class PeaksListTest extends AppDriver {

    /**
     * Asks the adapter for a new view at the position with no recycled view passed in, so the text
     * read is what the adapter binds for that item, not what a visible row happens to hold.
     */
    private String row(int position, int id) {
        ListView list = peaksList();
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the visibility of the lock overlay in a newly built row: GONE means the peak is
     * open, VISIBLE means it is locked.
     */
    private int lock(int position) {
        ListView list = peaksList();
        return list.getAdapter().getView(position, null, list).findViewById(R.id.fl_lock).getVisibility();
    }

    /**
     * Reads the tab's title from the indicator view kept on the spec's shadow, as the tab host
     * itself holds no such views.
     */
    private CharSequence tabText(TabHost.TabSpec spec) {
        return ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tv_tab_text)).getText();
    }

    @Test
    public void listsNumberedPeaksWithLocksAndDrawerTotals() {
        register();
        assertEquals(6, peaksList().getAdapter().getCount());
        assertEquals("1", row(0, R.id.tv_n));
        assertEquals("Mount Meron", row(0, R.id.tv_peack_name));
        assertEquals("Ramon Crater Rim", row(5, R.id.tv_peack_name));
        // An active peak is open; the one not active is locked.
        assertEquals(View.GONE, lock(0));
        assertEquals(View.VISIBLE, lock(5));
        assertEquals("Active: 5", text(R.id.tv_active));
        assertEquals("Completed: 0", text(R.id.tv_completed));
        assertEquals("Twenty peaks", barTitle());
    }

    @Test
    public void regionFilterKeepsEachPeaksNumber() {
        register();
        click(R.id.rb_south);
        assertEquals(2, peaksList().getAdapter().getCount());
        // The first southern row still shows "5", so filtering keeps each peak's number from the
        // full list instead of renumbering from 1.
        assertEquals("5", row(0, R.id.tv_n));
        assertEquals("Ramon Crater Rim", row(1, R.id.tv_peack_name));
        click(R.id.rb_center);
        assertEquals("Tzuba Climb", row(0, R.id.tv_peack_name));
        click(R.id.rb_all);
        assertEquals(6, peaksList().getAdapter().getCount());
    }

    @Test
    public void peaksOtherThanTheCurrentClimbAreLocked() {
        register();
        // The current peak is changed in the preferences first and the list is reopened from the
        // drawer afterwards, so the rows are built after the change; row 1 (Mount Tabor, #2) is
        // expected open and row 0 locked.
        SharedPrefsHelper.getInstance(app).setCurrentPeakId(2);
        drawer(R.id.nav_peaks);
        assertEquals(View.VISIBLE, lock(0));
        assertEquals(View.GONE, lock(1));
    }

    @Test
    public void peakScreenHasTitleTabsAndShareLink() {
        register();
        tapRow(R.id.lv_peaks, 0);
        assertTrue(screen() instanceof PeakFragment);
        assertEquals("Mount Meron #1", barTitle());
        // Robolectric keeps a tab host's tabs in its shadow, not as views.
        ShadowTabHost tabs = shadowOf((TabHost) view(android.R.id.tabhost));
        assertEquals("MAP", tabText(tabs.getSpecByTag("map")));
        assertEquals("ABOUT", tabText(tabs.getSpecByTag("about")));

        // The share button sits in the action bar's custom view, outside the fragment's views, so
        // it is found there; the click starts a chooser whose EXTRA_INTENT extra wraps the send
        // intent checked below.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.bt_action).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://summit-app.example/peak/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Twenty peaks: Mount Meron", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void unpaidUserIsSentToPaymentFromALaterPeak() {
        register();
        tapRow(R.id.lv_peaks, 1);
        assertEquals("Mount Tabor #2", barTitle());
        // On a peak after the first, for a user who has not paid, the same action button leads to
        // the edition-and-payments screen instead of sharing.
        click(R.id.bt_action);
        assertTrue(screen() instanceof EditionAndPaymentsFragment);
    }
}
