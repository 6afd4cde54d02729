/*
 * Robolectric tests for the orders list that opens from the home screen. Each test calls orders()
 * to reach the list. It then clicks rows and buttons and checks two things: what the screens show,
 * and the state that DeliveryApiServer records for each order. open() follows any click that
 * starts a screen by building the activity from the started intent. row() finds a row by the
 * customer's full name once every row is laid out. waitForReload() detects a refetch when the
 * adapter object changes. orders() also stores the home screen in a field, so a test can check the
 * order count on the home screen after a delivery.
 */
package com.valridex.odriver;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valridex.odriver.activities.DetailsOrderActivity;
import com.valridex.odriver.activities.MapActivity;
import com.valridex.odriver.adapters.OrderAdapter;
import com.valridex.odriver.connectivity.module.Order;

import deliveryapi.DeliveryApiServer;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The orders list from the home screen, accept, deliver, details, map and call. */
@Config(qualifiers = "h1200dp")
public class OrdersTest extends AppTest {
    /**
     * Set only by orders() and null before it runs; tests read it afterwards to check the count
     * the home screen shows after the list reloads.
     */
    private Activity home;

    /** Signs in with location on and both location permissions, and opens the orders list from home. */
    private Activity orders() throws Exception {
        allowLocation();
        home = openHome();
        // Passing a null row makes open() look the button up in the home activity itself.
        return open(home, R.id.ordersBtn, null);
    }

    /** Clicks the view and opens the screen that the click started. */
    private static Activity open(Activity from, int id, View row) throws Exception {
        (row == null ? from.findViewById(id) : row.findViewById(id)).performClick();
        // The shadow pops the intent from its queue, so each click is followed by exactly one read
        // of the screen it started.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The activity class is loaded by name from the intent's component and built with that
        // same intent, so the extras the clicked screen put in (such as the chosen order) reach
        // the new screen; setup() runs it through create, start and resume.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        waitForServer();
        return screen;
    }

    /** The list's row for the customer's full name, null when the list has none. */
    private static View row(Activity orders, String name) {
        ListView list = view(orders, R.id.ordersListView);
        // A ListView has child views only for the rows it has laid out, so waiting until the child
        // count equals the adapter count ensures every row exists; the tall screen qualifier on
        // the class leaves room for all of them.
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            // The match is on the whole name text, first and last name joined by one space, so a
            // partial name never matches.
            if (text(list.getChildAt(i), R.id.txt_name).equals(name)) return list.getChildAt(i);
        }
        // A null result lets a test assert that a finished order has left the list.
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static ListAdapter adapter(Activity orders) {
        return ((ListView) view(orders, R.id.ordersListView)).getAdapter();
    }

    /** Waits until the list holds a new adapter: the orders were fetched again. */
    private static void waitForReload(Activity orders, ListAdapter old) {
        // Compares adapter identity, not counts, so it detects a reload even when the row count
        // stays the same; a refresh that only reused the old adapter would never satisfy it.
        waitFor(() -> adapter(orders) != old);
    }

    @Test
    public void listShowsTheDriversOrders() throws Exception {
        Activity orders = orders();
        // The seed gives the signed-in driver three orders: one not yet started and one already
        // started are checked below.
        assertEquals(3, adapter(orders).getCount());
        View fresh = row(orders, "Rana Haddad"), started = row(orders, "Karim Saad");
        assertEquals("Beirut, Hamra Street", text(fresh, R.id.txt_address));
        assertEquals("+961 3 111222", text(fresh, R.id.txt_mobile_value));
        assertEquals("45,000 LBP", text(fresh, R.id.txt_net_total_value));
        assertEquals(orders.getString(R.string.cashondelivery), text(fresh, R.id.txt_payment_value));
        assertEquals(orders.getString(R.string.onlinepayment), text(started, R.id.txt_payment_value));
        // Start and deliver are enabled opposite to each other: a new order can only be started, a
        // started order can only be delivered.
        assertTrue(fresh.findViewById(R.id.startBtn).isEnabled());
        assertFalse(fresh.findViewById(R.id.deliverBtn).isEnabled());
        assertFalse(started.findViewById(R.id.startBtn).isEnabled());
        assertTrue(started.findViewById(R.id.deliverBtn).isEnabled());
    }

    @Test
    public void listTakesNewDataOfAnotherSize() throws Exception {
        Activity orders = orders();
        OrderAdapter adapter = (OrderAdapter) adapter(orders);
        Order first = adapter.getItem(0);
        // Replacing three orders with one checks that the adapter reports the new size rather than
        // keeping the old count.
        adapter.setData(Collections.singletonList(first));
        // Idling the main looper lets the ListView lay out again before its first child is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        String name = first.getCustomer_fname() + " " + first.getCustomer_lname();
        assertEquals(name, text(((ListView) view(orders, R.id.ordersListView)).getChildAt(0), R.id.txt_name));
    }

    @Test
    public void acceptStartsTheOrder() throws Exception {
        Activity orders = orders();
        // The old adapter must be captured before the click; captured afterwards, a fast reload
        // would already be in place and the wait would never end.
        ListAdapter old = adapter(orders);
        row(orders, "Rana Haddad").findViewById(R.id.startBtn).performClick();
        waitForReload(orders, old);
        // Order 1001 is the order behind this row, as the details test shows through its order
        // number.
        assertEquals(DeliveryApiServer.STARTED, DeliveryApiServer.orderStatus(1001));
        View reloaded = row(orders, "Rana Haddad");
        assertFalse(reloaded.findViewById(R.id.startBtn).isEnabled());
        assertTrue(reloaded.findViewById(R.id.deliverBtn).isEnabled());
    }

    /** Presses deliver on the row, picks the action and confirms; returns the next dialog once the server answered. */
    private static AlertDialog deliver(Activity orders, String name, int action) {
        row(orders, name).findViewById(R.id.deliverBtn).performClick();
        AlertDialog dialog = lastAlert();
        // Entry 1 of the action list is the not-delivered choice, so action 0 means delivered and
        // action 1 means not delivered.
        assertEquals(orders.getString(R.string.notdelivered), dialog.getListView().getAdapter().getItem(1));
        pick(dialog, action);
        // Because pick() has already waited for the server, this is the dialog the answer
        // produced, such as the reasons list or an error; if no newer alert appeared, it is the
        // action dialog itself.
        return lastAlert();
    }

    /** The last alert shown, leaving out the progress dialogs (also AlertDialogs). */
    private static AlertDialog lastAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // ProgressDialog extends AlertDialog, so without the second check a loading spinner
            // would be returned; scanning from the end returns the most recent alert.
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    private static void pick(AlertDialog dialog, int item) {
        // The item is clicked as both position and id, and the positive button then confirms the
        // choice; idling runs the work the click posted before the server is awaited.
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForServer();
    }

    @Test
    public void deliveredReportsTheLastLocationAndLeavesTheList() throws Exception {
        Activity orders = orders();
        // The stored last position is set before delivering; the server then holds exactly these
        // strings, which shows the report uses the saved coordinates.
        prefs.setLastLatitude("33.8951");
        prefs.setLastLongitude("35.5102");
        ListAdapter old = adapter(orders);
        deliver(orders, "Karim Saad", 0);
        waitForReload(orders, old);
        JsonObject order = DeliveryApiServer.order(1002);
        assertEquals(DeliveryApiServer.DELIVERED, order.get("status").getAsInt());
        assertEquals("33.8951", order.get("delivered_lat").getAsString());
        assertEquals("35.5102", order.get("delivered_lng").getAsString());
        assertNull(row(orders, "Karim Saad"));
        // Three orders minus the delivered one leaves 2, and the home button shows the same count
        // appended to its label.
        assertEquals(2, adapter(orders).getCount());
        assertEquals(home.getString(R.string.ordersnum) + 2, text(home, R.id.ordersBtn));
    }

    @Test
    public void notDeliveredSendsTheChosenReasonAndThanks() throws Exception {
        Activity orders = orders();
        AlertDialog reasons = deliver(orders, "Karim Saad", 1);
        assertEquals("Wrong address", reasons.getListView().getAdapter().getItem(1).toString());
        // Captured after the reasons dialog opens but before it is confirmed, so only the reload
        // caused by confirming is awaited.
        ListAdapter old = adapter(orders);
        pick(reasons, 1);
        waitForReload(orders, old);
        assertEquals(DeliveryApiServer.NOT_DELIVERED, DeliveryApiServer.orderStatus(1002));
        // Position 1 in the reasons list yields reason id 2, so the id sent is not the list
        // position.
        assertEquals(2, DeliveryApiServer.order(1002).get("reason_id").getAsInt());
        assertEquals(orders.getString(R.string.thankyoufor), shadowOf(lastAlert()).getTitle().toString());
        assertNull(row(orders, "Karim Saad"));
    }

    @Test
    public void reasonsThatFailToLoadShowAnError() throws Exception {
        Activity orders = orders();
        DeliveryApiServer.reset(); // the server ends the session: the next requests fail
        // With the session gone, loading reasons fails and the follow-up dialog carries the error
        // title instead of a list.
        assertEquals(orders.getString(R.string.error), shadowOf(deliver(orders, "Karim Saad", 1)).getTitle().toString());
    }

    @Test
    public void detailsAndCallDialTheCustomer() throws Exception {
        Activity orders = orders();
        View row = row(orders, "Rana Haddad");
        row.findViewById(R.id.btn_call).performClick();
        // The row's call button starts an intent whose data is a tel: URI built from the mobile
        // number shown in the row.
        assertEquals("tel:+961 3 111222", shadowOf(orders).getNextStartedActivity().getDataString());
        Activity details = open(orders, R.id.btn_details, row);
        assertTrue(details instanceof DetailsOrderActivity);
        assertEquals("Rana Haddad", text(details, R.id.txt_name));
        assertEquals("1001", text(details, R.id.txt_order_num_value));
        assertEquals("2024-05-06 12:05:00", text(details, R.id.txt_date));
        assertEquals("45,000 LBP", text(details, R.id.txt_net_total));
        assertEquals(details.getString(R.string.cashondelivery), text(details, R.id.txt_payment));
        // getCreatedFromResId checks which drawable resource the payment image came from; a cash
        // order gets the large cash icon.
        assertEquals(R.drawable.cash_on_delivery_large, shadowOf(((ImageView) view(details, R.id.img_payment)).getDrawable()).getCreatedFromResId());
        ViewGroup items = view(details, R.id.layout_order);
        // One child view is inflated for each item of the order, two here, in the order the items
        // are listed.
        assertEquals(2, items.getChildCount());
        assertEquals("2", text(items.getChildAt(0), R.id.txt_item_quantity));
        assertEquals("Chicken wrap", text(items.getChildAt(0), R.id.txt_item_name));
        assertEquals("Lemonade", text(items.getChildAt(1), R.id.txt_item_name));
        view(details, R.id.btn_call).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        // The details screen uses ACTION_DIAL, which opens the dialer with the number filled in
        // rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+961 3 111222", dial.getDataString());

        Activity online = open(orders, R.id.btn_details, row(orders, "Karim Saad"));
        assertEquals(online.getString(R.string.onlinepayment), text(online, R.id.txt_payment));
        assertEquals(R.drawable.online_payment_large, shadowOf(((ImageView) view(online, R.id.img_payment)).getDrawable()).getCreatedFromResId());
    }

    /** What the stand-in map shows once the screen has drawn its markers. */
    private static String map(Activity map) {
        // The map fragment's view holds a text child listing the markers placed, which is read in
        // place of a drawn map.
        View fragment = ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        TextView text = (TextView) ((ViewGroup) fragment).getChildAt(0);
        // Waits until at least one marker is listed, since markers are added after the map becomes
        // ready.
        waitFor(() -> text.getText().toString().contains("marker "));
        return text.getText().toString();
    }

    @Test
    public void mapShowsDriverAndCustomer() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.9012);
        fix.setLongitude(35.4951);
        // The last known GPS fix is set before any screen opens, so the map can place the driver
        // at these coordinates.
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Activity orders = orders();
        // Captured before the map opens, so the check further down proves that a customer with
        // coordinates raises no new alert.
        AlertDialog before = lastAlert();
        Activity map = open(orders, R.id.btn_map, row(orders, "Rana Haddad"));
        assertTrue(map instanceof MapActivity);
        assertEquals("Beirut, Hamra Street, Nour Building, 3", text(map, R.id.txt_address));
        assertEquals("Ring twice", text(map, R.id.txt_address_note));
        String shown = map(map);
        assertTrue(shown, shown.contains("marker 33.9012, 35.4951, icon driver_pin"));
        // The customer marker sits at the order's coordinates and has its info window opened.
        assertTrue(shown, shown.contains("marker 33.8966, 35.4823, info window shown"));
        assertSame(before, lastAlert());

        Activity noPoint = open(orders, R.id.btn_map, row(orders, "Maya Khoury"));
        AlertDialog alert = lastAlert();
        assertTrue(alert.isShowing());
        assertEquals("Location not available", shadowOf(alert).getTitle().toString());
        shown = map(noPoint);
        assertTrue(shown, shown.contains("marker 33.9012, 35.4951, icon driver_pin"));
        // Splitting on "marker " yields one more part than there are markers, so one marker gives
        // 2 parts: only the driver is placed.
        assertEquals(shown, 1, shown.split("marker ").length - 1);
    }

    @Test
    public void mapAskingForLocationStartsOnApproximateOnly() throws Exception {
        Activity orders = orders();
        // With both permissions denied, the map must request them at runtime.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Activity map = open(orders, R.id.btn_map, row(orders, "Maya Khoury"));
        waitFor(() -> shadowOf(map).getLastRequestedPermission() != null);
        int asked = shadowOf(map).getLastRequestedPermission().requestCode;
        // Empty arrays are the answer to a request that was cancelled; the screen must accept them
        // without failing.
        map.onRequestPermissionsResult(asked, new String[0], new int[0]); // interrupted
        int toasts = ShadowToast.shownToastCount();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // Fine location is denied and only coarse is granted: approximate location alone is enough
        // for the screen to go on and build its location client.
        map.onRequestPermissionsResult(asked, new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // The location client is built and connects: here the host's Play services refuse it.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not connect to location services"));
    }
}
