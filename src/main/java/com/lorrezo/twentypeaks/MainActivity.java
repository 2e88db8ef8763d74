/*
 * Sets up the drawer and the action bar's custom view, then shows the loading screen to a
 * signed-in user or the account screen otherwise. Every drawer choice goes through showFragment,
 * which clears the back stack before replacing the container, so each choice starts a fresh
 * screen. Two receivers live from onCreate to onDestroy. One stores a broadcast profile. The other
 * turns the start and end times kept in SharedPrefsHelper into a finished-climb record and then
 * clears the current peak. Back first closes an open drawer, and the map of all peaks returns to
 * the peaks list.
 */
package com.lorrezo.twentypeaks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.fragments.AccountFragment;
import com.lorrezo.twentypeaks.fragments.BigMapFragment;
import com.lorrezo.twentypeaks.fragments.EditionAndPaymentsFragment;
import com.lorrezo.twentypeaks.fragments.HelpAboutFragment;
import com.lorrezo.twentypeaks.fragments.LoadingFragment;
import com.lorrezo.twentypeaks.fragments.MyPeaksFragment;
import com.lorrezo.twentypeaks.fragments.PeaksListFragment;
import com.lorrezo.twentypeaks.model.UserModel;

/**
 * Hosts every screen in R.id.container under a drawer, and keeps the user's profile and finished
 * climbs that other parts broadcast.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate; lockDrawer, the drawer listener and onBackPressed all use it, so none of
     * them may run before onCreate.
     */
    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(onNavigationItemSelected);

        // The fragments read and replace this custom view, so it is set before any of them runs.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(R.layout.custom_action_bar);
        }

        // Registered for the activity's whole life; each registration is paired with an unregister
        // in onDestroy, and the two must stay matched.
        registerReceiver(onUserProfile, new IntentFilter(Broadcasts.UPDATE_USER_PROFILE));
        registerReceiver(onFinish, new IntentFilter(Broadcasts.USER_ON_FINISH));

        // Only on first creation; on recreation the fragment manager restores the current screen,
        // and replacing it here would throw it away.
        if (savedInstanceState == null) {
            if (SharedPrefsHelper.getInstance(this).isLogin()) {
                showFragment(new LoadingFragment());
            } else {
                showFragment(new AccountFragment());
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(onUserProfile);
        unregisterReceiver(onFinish);
        super.onDestroy();
    }

    /**
     * true keeps the drawer closed and blocks opening it by swipe; false lets it open again.
     */
    public void lockDrawer(boolean lock) {
        drawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Popping with a null name and INCLUSIVE empties the whole back stack. The replace is not
     * added to the back stack, so back from the new screen does not return to the old one.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * The fragment gets a one-entry argument bundle with the given key ("help" or "about") set to
     * true.
     */
    private Fragment helpAbout(String key) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, true);
        HelpAboutFragment fragment = new HelpAboutFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    NavigationView.OnNavigationItemSelectedListener onNavigationItemSelected = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_peaks:
                    showFragment(new PeaksListFragment());
                    break;
                case R.id.nav_my_peaks:
                    showFragment(new MyPeaksFragment());
                    break;
                case R.id.nav_edition:
                    showFragment(new EditionAndPaymentsFragment());
                    break;
                case R.id.nav_help:
                    showFragment(helpAbout("help"));
                    break;
                case R.id.nav_about:
                    showFragment(helpAbout("about"));
                    break;
                case R.id.nav_logout:
                    // Credentials are dropped before the account screen appears, so the next
                    // sign-in starts from what the user types.
                    SharedPrefsHelper.getInstance(MainActivity.this).logOut();
                    showFragment(new AccountFragment());
                    break;
            }
            // Runs for every item, known or not; returning true marks the item as the selected
            // one.
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press by itself; nothing else happens.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // The map of all peaks goes back to the list; the map of one route goes back to its peak.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // A BigMapFragment that reports isBackToPeakList is replaced by a fresh list with the back
        // stack cleared; every other screen gets the default back behaviour.
        if (fragment instanceof BigMapFragment && ((BigMapFragment) fragment).isBackToPeakList()) {
            showFragment(new PeaksListFragment());
        } else {
            super.onBackPressed();
        }
    }

    BroadcastReceiver onUserProfile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserModel user = (UserModel) intent.getSerializableExtra(Broadcasts.USER_DATA);
            SharedPrefsHelper.getInstance(context).setUser(user);
        }
    };

    /**
     * Stores the finished climb with the times GPSLocationService saved, to be uploaded by the
     * next sync, then clears the current peak.
     */
    BroadcastReceiver onFinish = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPrefsHelper prefs = SharedPrefsHelper.getInstance(context);
            // The duration is end minus start in whatever unit the prefs hold, e.g. start 1000 and
            // end 4600 give 3600.
            long start = prefs.getCurrentPeakStartTime();
            long end = prefs.getCurrentPeakEndTime();
            // The extra's peak ID wins; without it, the current peak ID from the prefs is used.
            DBHelper.setPeakFinished(intent.getIntExtra("peakID", prefs.getCurrentPeakId()), false, context, end - start, end, start);
            // Must come after the record is written, because the ID and times read above come from
            // the values this clears.
            prefs.removePeakFromMemory();
        }
    };
}
