/*
 * Drives the app from its splash screen through every activity it launches, then draws the last
 * screen into a PNG. Each activity is built from the exact Intent the previous one started. The
 * loop ends when a freshly built screen has not queued another start.
 */
package com.valridex.odriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valridex.odriver.activities.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the launcher activity against the API stand-in, does the host's part by
 * following each activity that the app starts, and saves a screenshot as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.setupActivity(SplashActivity.class);
        Intent next;
        do {
            Activity current = screen;
            // peek leaves the Intent queued so getNextStartedActivity on the next line can still
            // take it. current is a fresh effectively-final copy because the lambda cannot capture
            // screen, which is reassigned on each pass.
            waitFor(() -> shadowOf(current).peekNextStartedActivity() != null);
            next = shadowOf(current).getNextStartedActivity();
            // The class comes from the Intent's component name, so whatever activity the app
            // starts is built with the very Intent it sent, extras included.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            waitForServer();
        } while (shadowOf(screen).peekNextStartedActivity() != null);
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the class's screen qualifiers
        // fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started: " + screen.getClass().getSimpleName() + ", screenshot in target/start.png");
    }
}
