/*
 * Covers MainActivity as a whole: where a new or registered user starts, how the drawer lock
 * follows the account, how registration and sign-in failures are reported, and what log out
 * clears. Registering unlocks the drawer, stores the token and the profile in the shared
 * preferences, and lets a launch show the loading screen while the sync runs before the peaks
 * list. Log out deletes the saved peaks and their photo files, clears the token and the current
 * peak, and stops the location service; signing in again brings the name and the six peaks back
 * from the server.
 */
package com.lorrezo.twentypeaks;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.lorrezo.twentypeaks.classes.App;
import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.fragments.AccountFragment;
import com.lorrezo.twentypeaks.fragments.ChooseBikeTypeFragment;
import com.lorrezo.twentypeaks.fragments.ChooseCountryFragment;
import com.lorrezo.twentypeaks.fragments.EditionAndPaymentsFragment;
import com.lorrezo.twentypeaks.fragments.HelpAboutFragment;
import com.lorrezo.twentypeaks.fragments.LoadingFragment;
import com.lorrezo.twentypeaks.fragments.MyPeaksFragment;
import com.lorrezo.twentypeaks.fragments.PeaksListFragment;
import com.lorrezo.twentypeaks.model.UserModel;
import com.lorrezo.twentypeaks.service.GPSLocationService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, the account screen, the drawer and log out. */
public class MainActivityTest extends AppDriver {

    private SharedPrefsHelper prefs() {
        return SharedPrefsHelper.getInstance(app);
    }

    /**
     * Lock mode of the start-side drawer: locked closed before there is an account, unlocked
     * after.
     */
    private int drawerLock() {
        return ((DrawerLayout) view(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START);
    }

    @Test
    public void newUserStartsOnTheAccountScreenWithTheDrawerLocked() {
        launch();
        settle();
        assertTrue(screen() instanceof AccountFragment);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLock());
    }

    @Test
    public void registeredUserIsStoredAndStartsWithTheSync() {
        String email = register();
        assertTrue(prefs().isLogin());
        assertEquals(email, prefs().getEmail());
        // The token is the proof of login that later requests rely on.
        assertNotNull(prefs().getToken());
        // Stored from the profile broadcast the registration sends.
        assertEquals("road", prefs().getUserInfo().bike_type);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLock());

        launch();
        // The loading screen comes first; the list only follows once the sync has finished behind
        // it.
        assertTrue(screen() instanceof LoadingFragment);
        waitForScreen(PeaksListFragment.class);
    }

    @Test
    public void registrationProblemsAreShown() {
        // The countries can't be had: the screen says so, and Next waits for them.
        server.failPath("/api/countries");
        launch();
        settle();
        type(R.id.et_email, newEmail());
        type(R.id.et_pass, "secret1");
        click(R.id.bt_register);
        // The failure arrives after the request returns, so the top text is polled.
        String failed = "Countries could not be loaded: no connection to the server";
        waitFor("the failure", () -> failed.equals(text(R.id.tv_top)));
        // Next still opens the country picker while there are no countries.
        click(R.id.bt_next);
        assertTrue(screen() instanceof ChooseCountryFragment);

        // An email already registered is refused with the server's reason.
        server.heal("/api/countries");
        String email = register();
        // Log out, then register again with the same email.
        drawer(R.id.nav_logout);
        registerAs(email);
        waitFor("the refusal", () -> "Registration failed: Email already registered".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the user stays on the bike type step.
        assertTrue(screen() instanceof ChooseBikeTypeFragment);
    }

    @Test
    public void drawerOpensEachScreen() {
        register();
        drawer(R.id.nav_my_peaks);
        assertTrue(screen() instanceof MyPeaksFragment);
        drawer(R.id.nav_edition);
        assertTrue(screen() instanceof EditionAndPaymentsFragment);
        drawer(R.id.nav_help);
        assertTrue(screen() instanceof HelpAboutFragment);
        assertEquals("Help", barTitle());
        assertEquals(app.getString(R.string.help_text), text(R.id.tv_text));
        drawer(R.id.nav_about);
        assertEquals("About", barTitle());
        assertEquals(app.getString(R.string.about_text), text(R.id.tv_text));
        drawer(R.id.nav_peaks);
        assertTrue(screen() instanceof PeaksListFragment);
    }

    @Test
    public void logOutClearsTheAccountAndSignInBringsItBack() {
        String email = register();
        // Registration saves the first peak's first photo as a file, which log out must delete.
        File photo = new File(DBHelper.getSavedPeakByID(1, app).photos.get(0));
        assertTrue(photo.isFile());
        // A running climb makes log out stop the service as well.
        startFirstPeak();
        assertNotNull(service(GPSLocationService.class));

        drawer(R.id.nav_logout);
        assertFalse(photo.exists());
        assertTrue(screen() instanceof AccountFragment);
        assertFalse(prefs().isLogin());
        assertNull(prefs().getToken());
        assertEquals(-1, prefs().getCurrentPeakId());
        assertTrue(DBHelper.getAllPeaks(app).isEmpty());
        assertNull(service(GPSLocationService.class));

        // Sign in with the registered email and the password the test registers with.
        type(R.id.et_email, email);
        type(R.id.et_pass, "secret1");
        click(R.id.bt_sign_in);
        waitForScreen(PeaksListFragment.class);
        assertTrue(prefs().isLogin());
        assertEquals("Dana Rider", prefs().getUserName());
        // The six peaks come back from the server, not from the cleared database.
        assertEquals(6, peaksList().getAdapter().getCount());
    }

    @Test
    public void refusedSignInSaysSo() {
        String email = register();
        drawer(R.id.nav_logout);
        type(R.id.et_email, email);
        type(R.id.et_pass, "not-the-password");
        click(R.id.bt_sign_in);
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // The server's refusal reason is shown in a toast and the account screen stays.
        assertEquals("Sign in refused: wrong email or password", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof AccountFragment);
        assertFalse(prefs().isLogin());
    }

    @Test
    public void profileBroadcastStoresTheUser() {
        launch();
        UserModel user = new UserModel();
        user.id = 42;
        user.full_name = "Noa Climber";
        user.bike_type = "off road";
        // A pay value of 1 is what makes the stored user paid.
        user.pay = 1;
        user.from_date = "2026-09-01";
        user.to_date = "2027-06-30";
        // The broadcast goes through the activity's receiver; settle lets it run before the
        // preferences are read.
        Broadcasts.updateUserProfile(user, activity);
        settle();
        assertEquals(42, prefs().getUserId());
        assertEquals("Noa Climber", prefs().getUserName());
        assertTrue(prefs().isPayedUser());
        assertEquals("2026-09-01", prefs().getUserStartDate());
        assertEquals("2027-06-30", prefs().getUserEndDate());
        assertEquals("off road", prefs().getUserInfo().bike_type);
    }

    @Test
    public void appStartResumesAClimbInProgress() {
        // With a current peak stored, the application's onCreate must start the location service
        // again.
        prefs().setCurrentPeakId(1);
        ((App) app).onCreate();
        settle();
        assertNotNull(service(GPSLocationService.class));
    }
}
