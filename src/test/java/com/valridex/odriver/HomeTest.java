/*
 * Tests the home screen with TrackingTest.PlayServices applied as a shadow. Each test signs in
 * through openHome, then checks the orders button's label, enabled state and animation, the update
 * prompt, the inbox badge and the logo. refresh follows the intent that the finishing screen
 * started and builds a new MainActivity from it. After a refresh, later checks must read the
 * returned screen, not the old one.
 */
package com.valridex.odriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valridex.odriver.activities.InboxActivity;
import com.valridex.odriver.activities.MainActivity;
import com.valridex.odriver.activities.OrdersActivity;

import deliveryapi.DeliveryApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The home screen (with Play services present): orders button, update prompt, inbox badge, logo, refresh. */
@Config(shadows = TrackingTest.PlayServices.class)
public class HomeTest extends AppTest {
    private MainActivity home() {
        return openHome();
    }

    /** Clicks refresh and opens the screen that the app starts in its place. */
    private static MainActivity refresh(MainActivity home) {
        home.findViewById(R.id.refreshhome).performClick();
        // Refresh finishes the current screen and starts a new MainActivity instead of reloading
        // in place.
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Waits for the new screen's first server calls to end, as openHome does.
        waitForServer();
        return again;
    }

    private static Dialog updatePrompt() {
        // Progress dialogs are skipped, so the first other dialog shown in the test counts as the
        // prompt; null when there is none.
        return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).findFirst().orElse(null);
    }

    @Test
    public void ordersButtonPulsesWithCountLogoLoadsNoPromptAtSameVersion() {
        MainActivity home = home();
        Button orders = view(home, R.id.ordersBtn);
        // The label is the ordersnum string followed by the count, three orders at the start.
        assertEquals(home.getString(R.string.ordersnum) + 3, orders.getText().toString());
        assertTrue(orders.isEnabled());
        // An animation is set on the button while orders are waiting.
        assertNotNull(orders.getAnimation());
        assertNull(updatePrompt());
        // The logo loads on its own; once the progress bar is GONE, the drawable is a bitmap 48
        // pixels wide.
        waitFor(() -> view(home, R.id.progerssbar).getVisibility() == View.GONE);
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) view(home, R.id.logoIcon)).getDrawable();
        assertEquals(48, logo.getBitmap().getWidth());
    }

    @Test
    public void newerServerVersionPromptsUpdate() {
        // Set before sign-in so the first config answer already carries the higher version.
        DeliveryApiServer.setAndroidVersion(1.1f);
        MainActivity home = home();
        Dialog prompt = updatePrompt();
        assertNotNull(prompt);
        assertEquals(home.getString(R.string.newversionmsg), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void inboxBadgeShowsUntilMessagesAreRead() {
        MainActivity home = home();
        // Unread messages exist at the start, so the badge is visible.
        assertEquals(View.VISIBLE, view(home, R.id.inboxBadge).getVisibility());
        home.findViewById(R.id.inboxhome).performClick();
        assertEquals(InboxActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Waits for the call the inbox tap started before refreshing, so the new screen sees the
        // messages as read.
        waitForServer();
        home = refresh(home);
        // INVISIBLE rather than GONE, so the badge keeps its layout space.
        assertEquals(View.INVISIBLE, view(home, R.id.inboxBadge).getVisibility());
    }

    @Test
    public void ordersButtonFollowsTheOrdersScreenAndRefresh() throws Exception {
        // After this setup the driver has a single order, as the label check below shows.
        TrackingTest.driverKeepsOrders(1002);
        MainActivity home = home();
        Button orders = view(home, R.id.ordersBtn);
        assertEquals(home.getString(R.string.ordersnum) + 1, orders.getText().toString());

        // The orders screen is started directly while the home screen stays alive and must react
        // to the delivery.
        Activity list = Robolectric.setupActivity(OrdersActivity.class);
        waitForServer();
        ListView rows = view(list, R.id.ordersListView);
        // Builds row 0 from the adapter instead of the list's children and taps its deliver
        // button; the positive button of the confirmation dialog then completes the delivery.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.deliverBtn).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The home button updates without a refresh: disabled, labelled noorders, and its
        // animation cleared.
        waitFor(() -> !orders.isEnabled());
        assertEquals(home.getString(R.string.noorders), orders.getText().toString());
        assertNull(orders.getAnimation());

        // After a refresh the server's count of zero keeps the button in the same state.
        home = refresh(home);
        assertEquals(home.getString(R.string.noorders), ((Button) view(home, R.id.ordersBtn)).getText().toString());
        assertFalse(view(home, R.id.ordersBtn).isEnabled());
    }
}
