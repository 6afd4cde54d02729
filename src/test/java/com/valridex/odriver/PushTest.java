/*
 * Tests for push messaging. PushService is created through Robolectric and handed messages
 * directly; it must post a notification on its channel and send a local "resresh_orders"
 * broadcast, which the home screen answers by fetching its orders again. Token refresh must store
 * the new token and register the device with DeliveryApiServer. call() lets a test change server
 * state over HTTP outside the app.
 */
package com.valridex.odriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valridex.odriver.push.PushInstanceIDListenerService;
import com.valridex.odriver.push.PushService;

import deliveryapi.DeliveryApiServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {
    /** Calls the API stand-in directly, as another party would, posting the form if given; returns the x-session header. */
    private static String call(String path, String... form) throws IOException {
        // DeliveryApiServer.start() supplies the base URL that the path is appended to.
        HttpURLConnection c = (HttpURLConnection) new URL(DeliveryApiServer.start() + path).openConnection();
        if (form.length > 0) {
            // Writing to the output stream turns the request into a POST carrying the first form
            // string as its body; with no form it stays a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(form[0].getBytes());
        }
        assertEquals(200, c.getResponseCode());
        // The header is read after the status check, so a failing call never yields a session.
        return c.getHeaderField("x-session");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void push(Map<String, String> data) {
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushShowsNotificationAndHomeReloadsOrders() throws IOException {
        Activity main = openHome();
        Button orders = view(main, R.id.ordersBtn);
        assertEquals(main.getString(R.string.ordersnum) + 3, orders.getText().toString());
        // The order is assigned on the server outside the app, so only the fetch triggered by the
        // push can raise the count from 3 to 4.
        call("/Orders/AssignOrder?code=1004&x-session=" + prefs.getXsession());

        push(Collections.singletonMap("message", "New order for you"));
        waitFor(() -> orders.getText().toString().equals(main.getString(R.string.ordersnum) + 4));
        waitForServer();
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("odriver_channel", n.getChannelId());
        assertEquals("New order for you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void pushWithoutDataShowsAndSendsNothing() {
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("resresh_orders"));
        push(Collections.emptyMap());
        push(Collections.singletonMap("message", "x")); // shows the receiver hears the app
        waitFor(() -> !sent.isEmpty());
        // A single broadcast and a single notification show that the empty message produced
        // neither.
        assertEquals(1, sent.size());
        assertEquals(1, notifications().size());
    }

    @Test
    public void tokenRefreshStoresTokenAndSendsItWithDeviceId() throws IOException {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4"); // the device's id
        // Signing in over HTTP gives a session, which is stored so the app's device registration
        // is accepted.
        prefs.setXsession(call("/Auth/Login", "username=driver%40example.com&password=secret"));
        Robolectric.buildService(PushInstanceIDListenerService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs.getToken());
        waitFor(() -> DeliveryApiServer.deviceToken() != null);
        // The server keeps the device as platform, "0", the device id set above, and the token, in
        // that order.
        assertArrayEquals(new String[] {"android", "0", "a1b2c3d4", token}, DeliveryApiServer.device());
    }
}
