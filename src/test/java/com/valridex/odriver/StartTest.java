/*
 * Checks where the splash screen sends the user: to login when signed out, and to the home screen
 * once prefs say signed in. splashOpens waits until the splash is finishing, then returns the
 * class name of the activity it started.
 */
package com.valridex.odriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.valridex.odriver.activities.LoginActivity;
import com.valridex.odriver.activities.MainActivity;
import com.valridex.odriver.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    private String splashOpens() {
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensLoginWhenSignedOut() {
        assertEquals(LoginActivity.class.getName(), splashOpens());
    }

    @Test
    public void splashOpensHomeWhenSignedIn() {
        // Set before splashOpens builds the activity, so the splash reads it from the start.
        prefs.setLoggedIn(true);
        assertEquals(MainActivity.class.getName(), splashOpens());
    }
}
