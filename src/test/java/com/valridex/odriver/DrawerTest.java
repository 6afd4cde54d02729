/*
 * Tests the home screen's navigation drawer end to end. Each test signs in through AppTest, opens
 * the drawer and taps rows, then checks the screens started, the dialogs shown and what
 * DeliveryApiServer recorded. openDrawer sets the shared home field, which pick reads started
 * intents from, so openDrawer must run before pick. The tests cover row titles and icons, each
 * row's target screen, a scan result that assigns an order, cancelling logout, emergency reasons
 * sent with the stored location, error dialogs after the server resets, and the back button on
 * other screens.
 */
package com.valridex.odriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valridex.odriver.activities.CapturePortraitActivity;
import com.valridex.odriver.activities.InboxActivity;
import com.valridex.odriver.activities.ProfileActivity;
import com.valridex.odriver.activities.ReportsActivity;
import com.valridex.odriver.activities.SettingsActivity;

import deliveryapi.DeliveryApiServer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DrawerTest extends AppTest {
    /**
     * Set by openDrawer; pick and the tests read started activities and strings from it.
     */
    private Activity home;

    /** Signs in, opens the home screen and its drawer with the drawer button. */
    private ListView openDrawer() {
        home = openHome();
        home.findViewById(R.id.OpenNavigationDrawerButton).performClick();
        // The drawer slides open on the frames that the host draws: draw them as time passes.
        ListView drawer = view(home, R.id.NavigationDrawer);
        DrawerLayout layout = view(home, R.id.drawer_layout);
        // Stops after 100 frames, about 1.6 s of looper time, so a drawer that never opens ends
        // the loop instead of hanging. Only drawerButtonOpensItemsWithIcons then asserts that the
        // drawer is open.
        for (int frame = 0; frame < 100 && !layout.isDrawerOpen(drawer); frame++) {
            // idleFor moves the paused main looper's clock on by one 16 ms frame and runs the
            // tasks due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            home.getWindow().getDecorView().draw(new Canvas());
        }
        return drawer;
    }

    /** Picks a drawer row as a tap would, waits for the server and returns the screen it started. */
    private String pick(ListView drawer, int position) {
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        // Returns at once when no progress dialog is showing, as for rows that make no server
        // call.
        waitForServer();
        // getNextStartedActivity removes the intent it returns, so consecutive picks each see only
        // their own screen.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerButtonOpensItemsWithIcons() {
        ListView drawer = openDrawer();
        assertTrue(((DrawerLayout) view(home, R.id.drawer_layout)).isDrawerOpen(drawer));
        // Order matters: row i must carry titles[i] and icons[i], and the other tests tap
        // positions 0 to 6 by this order.
        String[] titles = {"Profile", "Inbox", "Reports", "Scan", "Settings", "Emergency", "Logout"};
        int[] icons = {R.drawable.profile, R.drawable.inbox, R.drawable.ic_reports, R.drawable.ic_scanner,
                R.drawable.settings, R.drawable.emergency, R.drawable.logout};
        // getChildCount counts laid-out child views, so this also checks that all seven rows fit
        // on screen.
        assertEquals(titles.length, drawer.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = drawer.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.drawer_itemName)).getText().toString());
            // getCreatedFromResId names the drawable resource the image came from, so a wrong icon
            // fails even if it looks similar.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.drawer_itemIcon)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        ListView drawer = openDrawer();
        assertEquals(ProfileActivity.class.getName(), pick(drawer, 0));
        assertEquals(InboxActivity.class.getName(), pick(drawer, 1));
        // Opening the inbox marked messages read on the server; the message at index 1 now has
        // read 1.
        assertEquals(1, DeliveryApiServer.inbox().get(1).getAsJsonObject().get("read").getAsInt());
        assertEquals(ReportsActivity.class.getName(), pick(drawer, 2));
        // The scan row is tapped directly rather than through pick, because its intent must be
        // kept to hand back through receiveResult.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(CapturePortraitActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner hands its text back to the home screen, as the host does.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB123456XY"));
        waitForServer();
        // The scanned text makes the home screen assign order 1004 to the signed-in driver on the
        // server.
        assertEquals(DeliveryApiServer.driverId(), DeliveryApiServer.orderDriver(1004));
        assertEquals(home.getString(R.string.orderassigned), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Position 5, Emergency, has its own tests below.
        assertEquals(SettingsActivity.class.getName(), pick(drawer, 4));
        drawer.performItemClick(drawer.getChildAt(6), 6, 6);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.logout_confirmation), shadowOf(confirm).getMessage().toString());
        // Cancelling logout must send no logout request, so prefs still report the driver as
        // signed in.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's posted work before waiting on any server call.
        shadowOf(Looper.getMainLooper()).idle();
        waitForServer();
        assertTrue(prefs.getLoggedIn());
    }

    @Test
    public void emergencySendsChosenReasonWithLastLocation() {
        // Stored before sign-in so the emergency request can send them as the last known location;
        // the server records them as the same strings.
        prefs.setLastLatitude("33.8901");
        prefs.setLastLongitude("35.4950");
        ListView drawer = openDrawer();
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        waitForServer();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = reasons.getListView();
        // The server offers two reasons; Reason.toString supplies the label that the first item
        // shows.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Vehicle breakdown", list.getAdapter().getItem(0).toString());
        // Picks the second reason, at position 1; the server records its id, 4, as the first
        // field.
        list.performItemClick(null, 1, 1);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForServer();
        assertEquals(home.getString(R.string.thankyoufor), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, DeliveryApiServer.emergencies().size());
        // copyOf keeps only the first three fields (reason id, latitude and longitude), so any
        // further recorded fields are not compared.
        assertArrayEquals(new String[] {"4", "33.8901", "35.4950"}, Arrays.copyOf(DeliveryApiServer.emergencies().get(0), 3));
    }

    @Test
    public void emergencyFailuresAreShown() {
        ListView drawer = openDrawer();
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        waitForServer();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        DeliveryApiServer.reset(); // the server ends the session: the next requests fail
        // With the session gone, sending fails and the app shows an error dialog instead of the
        // thank-you one.
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForServer();
        AlertDialog sendFailed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.error), shadowOf(sendFailed).getTitle().toString());
        assertTrue(DeliveryApiServer.emergencies().isEmpty());

        // Opening Emergency again now fails at fetching the reasons, which gives a second,
        // separate error dialog.
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        waitForServer();
        AlertDialog reasonsFailed = ShadowAlertDialog.getLatestAlertDialog();
        // Shows that a new dialog appeared, not the earlier send error seen again.
        assertNotSame(sendFailed, reasonsFailed);
        assertEquals(home.getString(R.string.error), shadowOf(reasonsFailed).getTitle().toString());
    }

    @Test
    public void otherScreensHaveBackButton() {
        // Only signs in: ReportsActivity is started directly, without going through the home
        // screen or the drawer.
        signIn();
        Activity reports = Robolectric.setupActivity(ReportsActivity.class);
        waitForServer();
        View back = reports.findViewById(R.id.OpenNavigationDrawerButton);
        // On screens other than home the drawer button carries a back arrow, and tapping it
        // finishes the screen.
        assertEquals(R.drawable.ic_arrow_back_white_36dp, shadowOf(back.getBackground()).getCreatedFromResId());
        back.performClick();
        assertTrue(reports.isFinishing());
    }
}
