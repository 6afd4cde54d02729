package com.valridex.odriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.valridex.odriver.activities.LoginActivity;
import com.valridex.odriver.activities.MainActivity;
import com.valridex.odriver.helpers.OmegaPreferences;

import deliveryapi.DeliveryApiServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: the API stand-in on this machine, a clean install per test, and waiting on the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected OmegaPreferences prefs;
    protected Intent started;

    @Before
    public void startServer() {
        DeliveryApiServer.start();
        // Starting may find the server already running; reset puts its data back to the initial
        // set for each test.
        DeliveryApiServer.reset();
        app = RuntimeEnvironment.getApplication();
        // No login, session or saved location carries over from the previous test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        prefs = new OmegaPreferences(app);
    }

    /** Runs the main looper until the condition holds, as the server's answers arrive. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds at most, checked before every idle round.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Answers reach the app as callbacks posted to the main looper; idling runs them.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the request threads time to work between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until every progress dialog that the app showed is closed: the server has answered. */
    public static void waitForServer() {
        // Helper.getProvider shows one progress dialog per request and the answer closes it, so
        // none left showing means all answers are in.
        waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Types into the login screen and presses the sign-in button. */
    protected static void submit(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /**
     * Signs in through the login screen as a driver would; returns the finished login screen and
     * keeps the intent that it started in {@link #started}.
     */
    protected Activity signIn() {
        Activity login = Robolectric.setupActivity(LoginActivity.class);
        submit(login, "driver@example.com", "secret");
        // The login screen finishes only after a successful answer, so this also proves the login
        // worked.
        waitFor(login::isFinishing);
        started = shadowOf(login).getNextStartedActivity();
        return login;
    }

    /** Signs in and opens the home screen that the sign-in started, once its first answers are in. */
    protected MainActivity openHome() {
        signIn();
        // Built from the intent that the login started, so it gets whatever that intent carried.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        waitForServer();
        return home;
    }

    /** Signs in, picks a row of the home screen's drawer and returns the screen that it started. */
    protected <T extends Activity> T openFromDrawer(int position, Class<T> screen) {
        Activity home = openHome();
        home.findViewById(R.id.OpenNavigationDrawerButton).performClick();
        ((ListView) view(home, R.id.NavigationDrawer)).performItemClick(null, position, position);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Location on, and both location permissions granted. */
    protected void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permissions alone are not enough: location must also be switched on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    protected static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
