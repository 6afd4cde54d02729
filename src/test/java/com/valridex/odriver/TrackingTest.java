/*
 * Exercises location tracking: each test signs in, builds MainActivity and BackgroundService by
 * hand, feeds GPS fixes and moves the main looper's clock, then reads what reached
 * DeliveryApiServer. home() plays the host: it creates the service, registers its binder for
 * bindService, builds the activity and delivers any start Intent the app sent. fix() and
 * listeners() both use the LocationManager that home() stores, so they need home() first. The
 * listener count serves as the test of whether tracking is running.
 */
package com.valridex.odriver;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valridex.odriver.activities.MainActivity;
import com.valridex.odriver.activities.SettingsActivity;
import com.valridex.odriver.services.BackgroundService;

import deliveryapi.DeliveryApiServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** On call / off call, the tracking service's start, fixes and reports, and the settings switches. */
@Config(shadows = TrackingTest.PlayServices.class)
public class TrackingTest extends AppTest {
    /** Play services present on the device. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Returning SUCCESS makes the app see Play services as available in every test of this
            // class.
            return ConnectionResult.SUCCESS;
        }
    }

    /** Reseeds the API stand-in so that the driver keeps only the given orders. */
    static void driverKeepsOrders(Integer... ids) throws Exception {
        // The relative path needs the project root as working directory, since Files.readString
        // throws otherwise.
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/server/seed.json"))).getAsJsonObject();
        for (JsonElement order : seed.getAsJsonArray("orders"))
            if (!Arrays.asList(ids).contains(order.getAsJsonObject().get("id").getAsInt())) order.getAsJsonObject().remove("driver_id");
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        // reset() reads this property for the seed path. Clearing it afterwards makes later resets
        // fall back to the default seed.
        System.setProperty("odriver.seed", file.toString());
        DeliveryApiServer.reset();
        System.clearProperty("odriver.seed");
    }

    /**
     * The object home() created; tests compare it with what MainActivity bound and inspect its
     * notification and stop state.
     */
    private BackgroundService service;
    private ServiceController<BackgroundService> controller;
    private ActivityController<MainActivity> screen;
    private LocationManager gps;

    /** A device with location on; the host binds the app's own service and delivers its start. */
    private MainActivity home(boolean permitted) {
        gps = app.getSystemService(LocationManager.class);
        // Without this grant the app has to ask, which withoutPermissionItAsksAndStartsOnceGranted
        // relies on.
        if (permitted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // High-accuracy location mode, so the device reports location as switched on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        signIn();
        // The host creates the service when the signed-in app starts and binds it.
        controller = Robolectric.buildService(BackgroundService.class).create();
        service = controller.get();
        // bindService to BackgroundService then hands back this service's own binder, so the
        // activity ends up holding the same object as service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
        screen = Robolectric.buildActivity(MainActivity.class, started).setup();
        MainActivity home = screen.get();
        waitForServer();
        // The app may not have started the service, for example without permission or network.
        // Then start is null and the service stays created but never started.
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) {
            assertEquals(new ComponentName(app, BackgroundService.class), start.getComponent());
            // Flags 0, start id 1, delivered with the app's own Intent as the system would.
            controller.withIntent(start).startCommand(0, 1);
        }
        return home;
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped with the current elapsed-realtime clock. idle() then runs the listeners' queued
        // callbacks before the test reads prefs.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int listeners() {
        // Tests read 1 as tracking on and 0 as off.
        return shadowOf(gps).getLocationUpdateListeners().size();
    }

    private static void after90s() {
        // Moves the paused main looper's clock by 90 seconds, running every task due in that span;
        // tests use it to let a periodic report fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    }

    @Test
    public void onCallServiceReportsFixesWithOrders() {
        MainActivity home = home(true);
        // One check for both facts: the activity holds the bound service itself, and exactly one
        // location listener is registered.
        assertTrue(home.gpsService == service && listeners() == 1);
        assertEquals(R.drawable.logo, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        fix(33.8938, 35.5018);
        assertEquals("33.8938", prefs.getLastLatitude());
        assertEquals("35.5018", prefs.getLastLongitude());
        after90s();
        // Reports travel over HTTP on other threads, so the test waits on the server's count
        // instead of asserting right after the clock moves.
        waitFor(() -> DeliveryApiServer.locationReports() == 1);
        assertArrayEquals(new String[] {"33.8938", "35.5018"}, DeliveryApiServer.lastLocation());
    }

    @Test
    public void withoutOrdersOnlyFixesFarFromTheBrandAreReported() throws Exception {
        // With no ids, every order is unassigned, so the driver has no orders.
        driverKeepsOrders();
        home(true);
        fix(33.8950, 35.5018);
        after90s();
        fix(33.9100, 35.5018);
        after90s();
        // This waits for the first report, then asserts exactly one, so a report of the earlier,
        // nearer fix would make it fail.
        waitFor(() -> DeliveryApiServer.locationReports() > 0);
        assertEquals(1, DeliveryApiServer.locationReports());
        // "33.91" for a fix at 33.9100 shows the latitude is sent without trailing zeros.
        assertEquals("33.91", DeliveryApiServer.lastLocation()[0]);
    }

    @Test
    public void leavingHomeUnbindsAndADestroyedServiceReportsNoMore() throws InterruptedException {
        home(true);
        fix(33.9100, 35.5018);
        // The activity must unbind on destroy; only with no connections left does destroying the
        // service mirror what the host would do.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.destroy();
        after90s();
        Thread.sleep(500); // a report would have reached the server by now
        assertEquals(0, DeliveryApiServer.locationReports());
    }

    @Test
    public void offCallStopsTheServiceAndOnCallTracksAgain() {
        MainActivity home = home(true);
        Button onCall = view(home, R.id.onCallBtn);
        fix(33.9100, 35.5018);
        // Going off call is expected to send status "0", stop the service from inside, and remove
        // its listener.
        onCall.performClick();
        waitFor(() -> "0".equals(DeliveryApiServer.driverStatus()));
        assertFalse(prefs.getDriverOnCall());
        assertEquals(home.getString(R.string.notoncall), onCall.getText().toString());
        assertEquals(R.drawable.button_red, shadowOf(onCall.getBackground()).getCreatedFromResId());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, listeners());
        // The service stays stopped through this span, and the final zero-report assert covers it.
        after90s();

        // A second click puts the driver back on call; one listener again shows tracking
        // restarted.
        onCall.performClick();
        waitFor(() -> "1".equals(DeliveryApiServer.driverStatus()));
        assertTrue(prefs.getDriverOnCall());
        assertEquals(home.getString(R.string.oncall), onCall.getText().toString());
        assertEquals(R.drawable.button_green, shadowOf(onCall.getBackground()).getCreatedFromResId());
        assertEquals(1, listeners());
        assertEquals(0, DeliveryApiServer.locationReports());
    }

    @Test
    public void settingsSwitchesStoreValuesAndTurnTrackingOffAndOn() {
        // Set before home() so Settings opens with the alert switch off, as asserted below.
        prefs.setEnabledAlertAndVibration(false);
        MainActivity home = home(true);
        fix(33.9100, 35.5018);
        // Drawer item 4 opens SettingsActivity; the started Intent is taken and built as the host
        // would.
        shadowOf((ListView) view(home, R.id.NavigationDrawer)).performItemClick(4);
        Intent open = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        Switch alerts = view(settings, R.id.alertandvibrationSwitch), track = view(settings, R.id.enableLocationSwitch);
        assertFalse(alerts.isChecked());
        assertTrue(track.isChecked());
        alerts.performClick();
        assertTrue(prefs.getEnabledAlertAndVibration());

        shadowOf(Looper.getMainLooper()).idle();
        int tracking = listeners(); // opening Settings has sent start_tracker once more
        // Checks compare against tracking, not fixed numbers: off must remove one listener and on
        // must restore the same count.
        track.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getEnabledTracking());
        assertEquals(tracking - 1, listeners());
        after90s();
        // With tracking off, no report reaches the server over the 90 seconds.
        assertEquals(0, DeliveryApiServer.locationReports());
        track.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getEnabledTracking());
        assertEquals(tracking, listeners());
        after90s();
        // Back on, one report arrives within the next 90-second span.
        waitFor(() -> DeliveryApiServer.locationReports() > 0);
        assertEquals(1, DeliveryApiServer.locationReports());
    }

    @Test
    public void withoutPermissionItAsksAndStartsOnceGranted() {
        MainActivity home = home(false);
        // Without the grant, no service start is queued; the app asks for both location
        // permissions instead.
        assertNull(shadowOf(app).peekNextStartedService());
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, asked);
        // The shadow grant comes first, then the result is delivered as the system would; the app
        // is expected to start the service from this callback.
        shadowOf(app).grantPermissions(asked);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(new ComponentName(app, BackgroundService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void withoutNetworkItPromptsAndRefreshStarts() {
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        // Saved so the connection can be restored before the retry.
        NetworkInfo up = net.getActiveNetworkInfo();
        // A null active network means no connection, so the app should show its no-internet prompt
        // and not start the service.
        shadowOf(net).setActiveNetworkInfo(null);
        home(true);
        assertNull(shadowOf(app).peekNextStartedService());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_alert_no_internet), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        shadowOf(net).setActiveNetworkInfo(up);
        // With the network back, the positive button dismisses the prompt and leads to the service
        // start checked below.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work, including the dismissal and the start, before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertEquals(new ComponentName(app, BackgroundService.class), shadowOf(app).getNextStartedService().getComponent());
    }
}
