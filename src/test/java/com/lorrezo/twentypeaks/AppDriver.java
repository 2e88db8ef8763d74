package com.lorrezo.twentypeaks;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.fragments.PeaksListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.PeaksServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a phone would: the server stand-in runs, the app starts from MainActivity,
 * services that the app starts are run, and the main looper is turned until the app answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppDriver {

    protected PeaksServer server;
    protected Application app;
    protected MainActivity activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int users = 0;

    @Before
    public void setUpPhone() throws Exception {
        server = PeaksServer.startShared();
        // The helper keeps the first context it is given; each test has a new application.
        Field instance = SharedPrefsHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // The season runs around today, whatever today is; tests that need another set it.
        server.setSeason(day(-100), day(100));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDownPhone() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
    }

    /** Starts the app from its launcher activity; what it started runs on the next settle or waitFor. */
    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Runs what the app started (services included) until nothing more comes for a moment. */
    protected void settle() {
        for (int i = 0; i < 15; i++) {
            turn();
        }
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            turn();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    private void turn() {
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The phone's part: a started service is created once and hears every start; a stopped one is destroyed. */
    @SuppressWarnings("unchecked")
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService(intent.getComponent().getClassName());
        }
        for (String name : services.keySet().toArray(new String[0])) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
        }
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
    }

    protected <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected void waitForScreen(final Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()));
    }

    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    /** Taps a row of a list or grid, as the user would. */
    protected void tapRow(int id, int position) {
        android.widget.AbsListView list = view(id);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        settle();
    }

    protected String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String day(int fromToday) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    /** A GPS fix, as the device's GPS provider reports it. */
    protected void fix(double lat, double lon) {
        // The provider hands on a fix only once the asked interval has passed since the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    protected void drawer(int itemId) {
        NavigationView navigationView = view(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** The text of the action bar's custom view. */
    protected String barTitle() {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).getText().toString();
    }

    protected void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    protected String newEmail() {
        return "rider" + (++users) + "." + System.nanoTime() + "@mail.example";
    }

    /** A new user registers from the account screen and lands on the synced peaks list. */
    protected String register() {
        String email = newEmail();
        launch();
        settle();
        registerAs(email);
        waitForScreen(PeaksListFragment.class);
        return email;
    }

    /** Fills the account screen and goes on through the country and bike screens. */
    protected void registerAs(String email) {
        type(R.id.et_full_name, "Dana Rider");
        type(R.id.et_email, email);
        type(R.id.et_pass, "secret1");
        click(R.id.bt_register);
        waitFor("countries", () -> ((GridView) view(R.id.gw_countries)).getAdapter().getCount() > 0);
        click(R.id.bt_next);
        click(R.id.bt_finish);
    }

    /** Opens the first peak (Mount Meron, open to every user), stands at its start and presses START. */
    protected void startFirstPeak() {
        tapRow(R.id.lv_peaks, 0);
        fix(32.9935, 35.4395);
        click(R.id.bt_action);
    }

    protected ListView peaksList() {
        return view(R.id.lv_peaks);
    }
}
