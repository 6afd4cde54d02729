/*
 * Tests for signing in and out. They check that signing in stores the session, the user and the
 * last username, and registers the device's messaging token. An expired session must lead back to
 * login, and so must signing out from the drawer; both keep the username and clear the session. A
 * wrong password or an empty field must leave the driver signed out. assertOnLoginWithUsername()
 * holds the checks shared by the two ways out.
 */
package com.valridex.odriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valridex.odriver.activities.LoginActivity;
import com.valridex.odriver.activities.MainActivity;

import deliveryapi.DeliveryApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTest {
    @Test
    public void signInStoresSessionUserAndTokenAndOpensHome() {
        signIn();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(prefs.getLoggedIn());
        // The stored session is the one the server issued, not just any non-empty string.
        assertTrue(DeliveryApiServer.isSession(prefs.getXsession()));
        assertEquals("Sam Driver", prefs.getAuthUserResponse().getUser().getName());
        assertEquals("LBP", prefs.getAuthUserResponse().getBrand().getCurrency());
        assertEquals("driver@example.com", prefs.getLastUsername());
        // Registration happens after sign-in completes, so the test waits for it before comparing
        // tokens.
        waitFor(() -> DeliveryApiServer.deviceToken() != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), DeliveryApiServer.deviceToken());
    }

    @Test
    public void expiredSessionSendsBackToLoginKeepingUsername() {
        signIn();
        // Resetting the server drops the session, so home's first request gets an expired-session
        // answer.
        DeliveryApiServer.reset();
        Activity main = Robolectric.setupActivity(MainActivity.class);
        String expected = "Your session has expired, please sign in again";
        // Several dialogs may be on show, so the test waits for a visible alert whose message
        // matches and then picks that alert out.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && d.isShowing() && expected.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && expected.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                .findFirst().get();
        // The negative button acknowledges the expiry and leads back to login.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertOnLoginWithUsername(main);
    }

    @Test
    public void signOutFromDrawerEndsSession() {
        Activity main = openHome();
        String session = prefs.getXsession();
        main.findViewById(R.id.OpenNavigationDrawerButton).performClick();
        ListView drawer = main.findViewById(R.id.NavigationDrawer);
        drawer.performItemClick(null, 6, 6);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logout_confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertOnLoginWithUsername(main);
        // Signing out ends the session on the server as well as in prefs.
        assertFalse(DeliveryApiServer.isSession(session));
    }

    private void assertOnLoginWithUsername(Activity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.getLoggedIn());
        // Prefs hold an empty string for the session rather than keeping the old one.
        assertEquals("", prefs.getXsession());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The login screen is filled with the last username, so the driver only retypes the
        // password.
        assertEquals("driver@example.com", ((EditText) login.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void wrongPasswordStaysSignedOut() {
        Activity login = Robolectric.setupActivity(LoginActivity.class);
        submit(login, "driver@example.com", "wrong");
        waitForServer();
        // A wrong password keeps the login screen open with nothing stored.
        assertFalse(login.isFinishing());
        assertFalse(prefs.getLoggedIn());
        assertEquals("", prefs.getXsession());
    }

    @Test
    public void emptyFieldIsRefused() {
        Activity login = Robolectric.setupActivity(LoginActivity.class);
        submit(login, "driver@example.com", "");
        // An empty password is refused on the field itself with an error, and no dialog or request
        // follows.
        assertEquals(login.getString(R.string.required_fields), ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
