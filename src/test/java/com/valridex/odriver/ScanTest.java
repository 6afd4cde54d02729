/*
 * Tests for the home screen's scan button and what follows it. pressScan() opens home and keeps
 * the intent that starts the capture screen. scanned() hands a result back through that intent as
 * if the scanner had answered, waits for the server, and returns the dialog that the answer
 * produced. The tests then check which driver DeliveryApiServer records for an order and that home
 * shows the new count. The tall screen qualifier gives room for the four-row list.
 */
package com.valridex.odriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valridex.odriver.activities.CapturePortraitActivity;
import com.valridex.odriver.activities.OrdersActivity;

import deliveryapi.DeliveryApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen's scan button, the capture screen, and taking an order by what was scanned. */
@Config(qualifiers = "h2000dp")
public class ScanTest extends AppTest {
    /**
     * Both fields are set by pressScan(); scanned() and the assertions need it to have run first.
     */
    private Activity home;
    private Intent scan;

    /** Signs in with location on and both location permissions, and presses the home screen's scan button. */
    private void pressScan() {
        allowLocation();
        home = openHome();
        view(home, R.id.scanCodeBtn).performClick();
        // The intent is kept so the result can later be delivered against this same request.
        scan = shadowOf(home).getNextStartedActivity();
    }

    /** The scanner hands the text back to the home screen, as the host does; returns the answer's dialog. */
    private AlertDialog scanned(String text) {
        // The scanned text is sent under the SCAN_RESULT extra, which is where the home screen
        // reads it.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        waitForServer();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertAssignedAndReloaded(AlertDialog dialog) {
        assertEquals(home.getString(R.string.orderassigned), shadowOf(dialog).getMessage().toString());
        // Closing the "order assigned" dialog with its negative button is what lets home reload;
        // after that the count must read 4.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForServer();
        assertEquals(home.getString(R.string.ordersnum) + 4, ((TextView) view(home, R.id.ordersBtn)).getText().toString());
    }

    @Test
    public void scanOpensThePortraitCaptureWhichCloses() {
        pressScan();
        assertEquals(CapturePortraitActivity.class.getName(), scan.getComponent().getClassName());
        // The camera is granted before the capture screen is built, so it opens without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity capture = Robolectric.buildActivity(CapturePortraitActivity.class, scan).setup().get();
        view(capture, R.id.closebutton).performClick();
        assertTrue(capture.isFinishing());
    }

    @Test
    public void captureAskingForTheCameraClosesAndTakesAnInterruptedAnswer() {
        pressScan();
        Activity capture = Robolectric.buildActivity(CapturePortraitActivity.class, scan).setup().get();
        capture.onRequestPermissionsResult(123, new String[0], new int[0]); // its own request, interrupted
        view(capture, R.id.closebutton).performClick();
        assertTrue(capture.isFinishing());
    }

    @Test
    public void barcodeAssignsByInvoiceNumber() {
        pressScan();
        AlertDialog dialog = scanned("AB123456XY");
        // The scanned text selects order 1004, which must now belong to the signed-in driver.
        assertEquals(DeliveryApiServer.driverId(), DeliveryApiServer.orderDriver(1004));
        assertAssignedAndReloaded(dialog);
    }

    @Test
    public void otherTextAssignsByOrderCodeAndShowsInTheList() {
        pressScan();
        assertAssignedAndReloaded(scanned("1006"));
        assertEquals(DeliveryApiServer.driverId(), DeliveryApiServer.orderDriver(1006));
        view(home, R.id.ordersBtn).performClick();
        Activity orders = Robolectric.buildActivity(OrdersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = view(orders, R.id.ordersListView);
        // Four rows: the three seeded orders plus the one just assigned.
        waitFor(() -> list.getChildCount() == 4);
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            // Its customer is at latitude 0: no map for that order.
            boolean noPoint = ((TextView) row.findViewById(R.id.txt_name)).getText().toString().equals("Hadi Rizk");
            // Each row's map button is enabled unless its customer has no usable point.
            assertEquals(!noPoint, row.findViewById(R.id.btn_map).isEnabled());
        }
    }

    @Test
    public void refusalsShowTheServersMessage() {
        pressScan();
        assertEquals("Order already taken", shadowOf(scanned("1005")).getMessage().toString());
        // A refused scan leaves the order with the driver it already had.
        assertEquals(8, DeliveryApiServer.orderDriver(1005));
        // Each refusal shows the message the server sent, not one the app makes up.
        assertEquals("Order not found", shadowOf(scanned("XY999999")).getMessage().toString());
    }
}
