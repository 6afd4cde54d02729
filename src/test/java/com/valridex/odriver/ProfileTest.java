/*
 * Tests for the profile screen, which the home screen's drawer opens at entry 0. They check the
 * driver's stored details and editing the name through a dialog. Each edit is checked in three
 * places: the field, the saved user in prefs, and DeliveryApiServer. The floating-hint views are
 * tested by drawing them onto a canvas that records the colour of every label it is asked to draw,
 * so the label's fade can be checked one colour channel at a time.
 */
package com.valridex.odriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valridex.odriver.activities.ProfileActivity;
import com.valridex.odriver.ui.FloatingHintEditText;
import com.valridex.odriver.ui.FloatingHintTextView;

import deliveryapi.DeliveryApiServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileTest extends AppTest {
    /**
     * The profile's fields are EditTexts even where they are only shown.
     */
    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Taps the edit icon, types the name into its dialog and submits it; returns the dialog. */
    private static AlertDialog editName(Activity profile, String name) {
        profile.findViewById(R.id.nameImgView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, such as showing another dialog,
        // before the caller looks.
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
        // A name of only spaces counts as empty: no request is sent, and a new dialog replaces the
        // old one.
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        waitForServer();
        assertEquals("Sam Driver", DeliveryApiServer.driverName());

        editName(profile, "Samira Driver");
        waitForServer();
        assertEquals("Samira Driver", text(profile, R.id.name));
        // A successful edit also rewrites the user saved in prefs, not just the field and the
        // server.
        assertEquals("Samira Driver", prefs.getAuthUserResponse().getUser().getName());
        assertEquals("Samira Driver", DeliveryApiServer.driverName());
    }

    /** Draws the view frame by frame as the host would; returns the colour of each floating label drawn. */
    private static List<Integer> labels(TextView field, int frames) {
        List<Integer> colours = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Only text equal to the hint is recorded, because that is the floating label; the
                // field's own text is drawn too but ignored.
                if (text.equals(field.getHint().toString())) colours.add(paint.getColor());
            }
        };
        // Each draw call stands for one frame, so six calls give six samples of the label's
        // colour.
        for (int i = 0; i < frames; i++) field.draw(canvas);
        return colours;
    }

    @Test
    public void floatingLabelsFadeChannelByChannelAndTheHintComesBack() {
        Activity profile = openFromDrawer(0, ProfileActivity.class);
        ViewGroup content = profile.findViewById(android.R.id.content);
        FloatingHintTextView label = new FloatingHintTextView(profile);
        label.setHint("Note");
        content.addView(label);
        // The label is expected to fade from the hint's default colour to the app colour.
        int from = label.getHintTextColors().getDefaultColor(), to = profile.getResources().getColor(R.color.appcolor);
        label.showText();
        label.setText("Ring twice");
        List<Integer> colours = labels(label, 6);
        assertEquals(6, colours.size());
        for (int colour : colours) {
            for (int shift = 0; shift < 32; shift += 8) {
                // Shifts of 0, 8, 16 and 24 bits with a 0xFF mask take blue, green, red and alpha
                // in turn. Each channel must lie between the two end colours: for example, if red
                // runs from 0x80 to 0x20, any value from 0x20 to 0x80 passes. Blending the packed
                // int as a single number would push channels outside their ranges.
                int c = colour >>> shift & 0xFF, a = from >>> shift & 0xFF, b = to >>> shift & 0xFF;
                assertTrue(Integer.toHexString(colour), Math.min(a, b) <= c && c <= Math.max(a, b));
            }
        }

        // An edit field emptied by the app after the driver has left it shows its hint again.
        FloatingHintEditText field = new FloatingHintEditText(profile);
        EditText other = new EditText(profile);
        field.setHint("Note");
        content.addView(field);
        content.addView(other);
        field.requestFocus();
        field.setText("Ring twice");
        // Focus moves away before the text is cleared, so the field is emptied while it is not
        // focused.
        other.requestFocus();
        field.setText("");
        labels(field, 6);
        assertEquals(field.getHintTextColors().getDefaultColor(), field.getCurrentHintTextColor());
        // Restored means the default hint colour, not a transparent colour that would hide the
        // hint.
        assertTrue(field.getCurrentHintTextColor() != Color.TRANSPARENT);
    }
}
