/*
 * Checks the edition and payments screen: what an unpaid user sees, a refused and an accepted
 * activation code, and the buttons that lead to the registration website. Every test registers
 * first. openEdition opens the screen from the drawer and waits for the loading overlay to hide,
 * which means the season has arrived. An accepted code finishes the activity and starts
 * MainActivity again; after that relaunch the account reads Active and peaks beyond the first can
 * be started.
 */
package com.lorrezo.twentypeaks;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorrezo.twentypeaks.fragments.EditionAndPaymentsFragment;
import com.lorrezo.twentypeaks.fragments.PeakFragment;
import com.lorrezo.twentypeaks.fragments.PeaksListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edition and payments. */
public class EditionTest extends AppDriver {

    private void openEdition() {
        drawer(R.id.nav_edition);
        // The season loads after the screen opens; until it does the overlay covers the figures
        // read below.
        waitFor("the season", () -> view(R.id.fl_loading).getVisibility() == View.GONE);
    }

    @Test
    public void unpaidUserSeesTheEditionAndACodeIsRefused() {
        register();
        openEdition();
        assertEquals("Road", text(R.id.tv_edition_type));
        assertEquals("Not active", text(R.id.tv_account_status));
        assertEquals(View.GONE, view(R.id.fl_payed).getVisibility());
        // An unpaid road user gets the pay text with the edition name filled in.
        assertEquals(app.getString(R.string.edition_pay_text_road, "Road"), text(R.id.tv_error));

        // Any code the server was not given is refused; the error text appears once the reply is
        // back.
        type(R.id.et_code, "TP-GUESS ");
        click(R.id.bt_code);
        waitFor("the refusal", () -> text(R.id.tv_code_error).length() > 0);
        assertEquals(app.getString(R.string.err_incorect_orinvalid_code_edition), text(R.id.tv_code_error));

        // Both website buttons open the site, and the action bar button opens its register page
        // with a VIEW intent.
        click(R.id.bt_website);
        assertEquals("http://summitride.example", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.bt_go_to_website);
        assertEquals("http://summitride.example", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.bt_action);
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("http://summitride.example/register", register.getDataString());
    }

    @Test
    public void screenOpensWithNoStoredProfile() {
        register();
        // With the stored profile removed, the screen must still open and leave the status empty.
        app.getSharedPreferences("shared_pref", Context.MODE_PRIVATE).edit().remove("user_info").commit();
        openEdition();
        assertTrue(screen() instanceof EditionAndPaymentsFragment);
        assertEquals("", text(R.id.tv_account_status));
    }

    @Test
    public void acceptedCodeRestartsTheAppAsAPaidUser() {
        server.addActivationCode("TP-2026-0042");
        register();
        openEdition();
        type(R.id.et_code, "TP-2026-0042");
        click(R.id.bt_code);
        // Acceptance finishes the activity and starts MainActivity again; the test waits for the
        // finish first.
        waitFor("the restart", () -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        launch();
        waitForScreen(PeaksListFragment.class);
        openEdition();
        assertEquals("Active", text(R.id.tv_account_status));
        assertEquals(View.VISIBLE, view(R.id.fl_payed).getVisibility());

        // A paid user may start any peak, not only the first.
        drawer(R.id.nav_peaks);
        // The second peak, opened and started, must lead to its peak screen.
        tapRow(R.id.lv_peaks, 1);
        click(R.id.bt_action);
        assertTrue(screen() instanceof PeakFragment);
    }
}
