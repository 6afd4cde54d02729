/*
 * Tests for the reports screen, which the home screen's drawer opens at entry 2. The screen lists
 * the driver's delivered orders and shows a footer with the count and the amount totals, split
 * into online and cash. The first test delivers one more order over HTTP before opening the
 * screen. The second test serves a seed with no delivered orders and checks that the footer is
 * hidden.
 */
package com.valridex.odriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valridex.odriver.activities.ReportsActivity;

import deliveryapi.DeliveryApiServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ReportsTest extends AppTest {
    /** Signs in, picks Reports in the home screen's drawer and returns the loaded reports screen. */
    private Activity openReports() {
        Activity reports = openFromDrawer(2, ReportsActivity.class);
        // Waits for the server so the list and footer are filled before they are read.
        waitForServer();
        return reports;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listsDeliveredOrdersWithTotals() throws Exception {
        // The driver delivered the online order 1002 too (seed: cash order 100000 delivered before).
        signIn();
        // The delivery is reported straight to the server, at the base URL from the odriver.api
        // property; reading the stream fully makes the request complete before the screen opens.
        try (InputStream in = new URL(System.getProperty("odriver.api") + "/Orders/Delivered?order_id=1002&x-session="
                + prefs.getXsession()).openStream()) {
            in.readAllBytes();
        }
        Activity reports = openReports();
        ListView list = view(reports, R.id.reportsListView);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("100202    O", text(list.getChildAt(0), R.id.orderIdTxt));
        // The date is split over two lines with " \n ", and this delivery happened during the run,
        // so only the pattern is checked.
        assertTrue(text(list.getChildAt(0), R.id.dateTxt).matches("\\d{4}-\\d\\d-\\d\\d \n \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("120,000 LBP", text(list.getChildAt(0), R.id.amountTxt));
        assertEquals("100000    C", text(list.getChildAt(1), R.id.orderIdTxt));
        assertEquals("2024-05-05 \n 19:42:00", text(list.getChildAt(1), R.id.dateTxt));
        assertEquals("52,000 LBP", text(list.getChildAt(1), R.id.amountTxt));

        View footer = view(reports, R.id.bottomLayout);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("2", text(footer, R.id.ordersCountValueTxt));
        // The footer sums the rows: 120,000 online plus 52,000 cash gives 172,000.
        assertEquals("172,000 LBP", text(footer, R.id.ordersAmountValueTxt));
        assertEquals("120,000 LBP", text(footer, R.id.totalonlineValueTxt));
        assertEquals("52,000 LBP", text(footer, R.id.totalcashValueTxt));
    }

    @Test
    public void footerHiddenWithoutDeliveredOrders() throws Exception {
        // Serve the seed without its delivered order.
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/server/seed.json"))).getAsJsonObject();
        JsonArray orders = seed.getAsJsonArray("orders");
        // Gson's asList() view is backed by the array, so removing from it removes from the seed
        // itself.
        orders.asList().removeIf(o -> o.getAsJsonObject().get("status").getAsInt() == DeliveryApiServer.DELIVERED);
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        // The filtered seed is written to a temporary file, and the property points the reset at
        // that file.
        System.setProperty("odriver.seed", file.toString());
        try {
            DeliveryApiServer.reset();
        } finally {
            // Clearing the property in finally keeps it from outliving this reset, even if the
            // reset throws.
            System.clearProperty("odriver.seed");
        }
        Activity reports = openReports();
        assertEquals(0, ((ListView) view(reports, R.id.reportsListView)).getAdapter().getCount());
        // With no rows, the footer is GONE rather than showing zeros.
        assertEquals(View.GONE, view(reports, R.id.bottomLayout).getVisibility());
    }
}
