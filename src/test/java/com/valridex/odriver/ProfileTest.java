package com.valridex.odriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valridex.odriver.activities.ProfileActivity;

import deliveryapi.DeliveryApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileTest extends AppTest {
    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Taps the edit icon, types the name into its dialog and submits it; returns the dialog. */
    private static AlertDialog editName(Activity profile, String name) {
        profile.findViewById(R.id.nameImgView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void profileShowsDriverAndEditsName() {
        Activity profile = openFromDrawer(0, ProfileActivity.class);
        assertEquals("Sam Driver", text(profile, R.id.name));
        assertEquals("driver@example.com", text(profile, R.id.email));
        assertEquals("1042", text(profile, R.id.empId));
        assertEquals("+961 1 234567", text(profile, R.id.phone));

        // An empty name sends nothing and asks again.
        AlertDialog first = editName(profile, "  ");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        waitForServer();
        assertEquals("Sam Driver", DeliveryApiServer.driverName());

        editName(profile, "Samira Driver");
        waitForServer();
        assertEquals("Samira Driver", text(profile, R.id.name));
        assertEquals("Samira Driver", prefs.getAuthUserResponse().getUser().getName());
        assertEquals("Samira Driver", DeliveryApiServer.driverName());
    }
}
