/*
 * Tests the inbox screen. openInbox signs in, taps the home screen's inbox icon and starts
 * InboxActivity from the intent the tap produced. It then waits until one row is laid out per
 * message on the server. row joins a row's message and date texts with " | ", so one string check
 * covers both. The tests check that opening marks every message read and lists them in server
 * order, and that a long press deletes only after the positive button is pressed.
 */
package com.valridex.odriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.valridex.odriver.activities.InboxActivity;

import deliveryapi.DeliveryApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InboxTest extends AppTest {
    /** Signs in, taps the home screen's inbox icon and returns the inbox list once it shows. */
    private ListView openInbox() {
        Activity home = openHome();
        home.findViewById(R.id.inboxhome).performClick();
        // Waits for any call the tap started, then reads the intent it queued.
        waitForServer();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), next.getComponent().getClassName());
        ListView list = view(Robolectric.buildActivity(InboxActivity.class, next).setup().get(), R.id.inboxListView);
        // Child views count laid-out rows, so this waits until the server's answer is shown, not
        // just received.
        waitFor(() -> list.getChildCount() == DeliveryApiServer.inbox().size());
        return list;
    }

    private static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.inboxMsgTxt)).getText() + " | "
                + ((TextView) row.findViewById(R.id.creadtedAtTxt)).getText();
    }

    @Test
    public void inboxIconMarksReadAndListsMessagesWithDates() {
        ListView list = openInbox();
        for (JsonElement message : DeliveryApiServer.inbox()) {
            assertEquals(1, message.getAsJsonObject().get("read").getAsInt());
        }
        assertEquals("Welcome aboard! Keep your phone charged during your shift. | 2024-05-01 09:00:00", row(list, 0));
        assertEquals("Tonight's shift starts at 18:00. | 2024-05-06 11:30:00", row(list, 1));
    }

    @Test
    public void longPressDeletesOnlyWhenConfirmed() {
        ListView list = openInbox();
        // A long press on the first row asks before deleting.
        list.getChildAt(0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getContext().getString(R.string.deleteinbox), shadowOf(ask).getTitle().toString());
        // The negative button leaves both the server and the list with both messages.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForServer();
        assertEquals(2, DeliveryApiServer.inbox().size());
        assertEquals(2, list.getAdapter().getCount());

        // Confirming on the second row removes it on the server and then from the adapter, leaving
        // the message with id 1.
        list.getChildAt(1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter count drops before the child views are laid out again, hence the second wait
        // below.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, DeliveryApiServer.inbox().size());
        assertEquals(1, DeliveryApiServer.inbox().get(0).getAsJsonObject().get("id").getAsInt());
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Welcome aboard! Keep your phone charged during your shift. | 2024-05-01 09:00:00", row(list, 0));
    }
}
