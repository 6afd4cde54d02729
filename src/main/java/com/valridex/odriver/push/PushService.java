/*
 * Turns incoming Firebase data messages into system notifications and tells the app to refresh its
 * order list. onMessageReceived reads the "message" entry of the payload and posts a notification.
 * On Android 8.0 and later it goes through a high-importance channel, and on older versions
 * through the older builder. It then sends a local "resresh_orders" broadcast. Any exception on
 * that path is swallowed, which also skips the broadcast. sendNotification builds a simpler
 * notification and its own broadcast, and sendRegistrationToServer repeats the device registration
 * call from the other push classes.
 */
package com.valridex.odriver.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valridex.odriver.R;
import com.valridex.odriver.activities.MainActivity;
import com.valridex.odriver.connectivity.module.SetDeviceResult;
import com.valridex.odriver.connectivity.service.RestClient;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushService extends FirebaseMessagingService {

    private static final String TAG = "PushService";
    public static final String  ID = "YOUR_SENDER_ID";

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Messages with no data payload are ignored, so they produce no notification and no
        // broadcast.
        if (remoteMessage.getData().size() > 0) {

            try {

                // Derives a notification id from the clock. For a 13-digit millisecond value,
                // substring(5) keeps the last eight digits, at most 99,999,999, which fits in an
                // int. Because the ids differ, several notifications stay visible instead of
                // replacing each other.
                long nowAsMillis = System.currentTimeMillis();
                String nowString = String.valueOf(nowAsMillis);
                String end = nowString.substring(5);
                int id = Integer.parseInt(end);

                // This is null when the payload has no "message" key, and the notification is then
                // built with a null title and ticker.
                String msg = remoteMessage.getData().get("message");

                /* ***********************************************************************OREO NOTIFICATIONS********************************************** */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // The id of the channel.
                    String CHANNEL_ID = "odriver_channel";

                    // The user-visible name of the channel.
                    CharSequence name = "odriver_channel";

                    // The channel is looked up first, so it is created only once and later
                    // messages reuse it. Once a channel exists on a device, Android keeps its
                    // importance, so editing the settings below does not change it there.
                    NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);

                    if(mChannel == null) {
                        mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);

                        // Configure the notification channel.
                        mChannel.setDescription("odriver");
                        mChannel.enableVibration(true);
                        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                        mNotificationManager.createNotificationChannel(mChannel);
                    }

                    Notification notification;
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

                    Intent openNotification = new Intent(this, MainActivity.class);
                    // EXCLUDE_FROM_RECENTS keeps the activity opened from this notification out of
                    // the recent-tasks list.
                    openNotification.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    // The request code comes from the clock in the same way as id, computed a few
                    // statements later. FLAG_CANCEL_CURRENT cancels any earlier matching
                    // PendingIntent and replaces it with this one.
                    PendingIntent viewPendingIntent = PendingIntent.getActivity(this, Integer.parseInt(String.valueOf(System.currentTimeMillis()).substring(5)), openNotification, PendingIntent.FLAG_CANCEL_CURRENT);

                    // In this branch the message is the title and the app name is the body text.
                    notification = mBuilder.setContentTitle(msg).setSmallIcon(R.drawable.logo)
                            .setContentText(getString(R.string.app_name))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setContentIntent(viewPendingIntent)
                            .setTicker(msg)
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                            .build();

                    mNotificationManager.notify(id, notification);

                /* ***********************************************************************PRE-OREO NOTIFICATIONS********************************************** */
                }else{

                    // Unlike the branch above, this branch posts with the fixed id 0, so each
                    // message replaces the previous notification. Because setOnlyAlertOnce is set,
                    // a replacement that arrives while the earlier notification is still shown
                    // does not sound or vibrate again.
                    Intent openNotification = new Intent(this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task and closes any
                    // activities that task already held.
                    openNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Request code 0 with FLAG_ONE_SHOT means this PendingIntent can be sent only
                    // once.
                    PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0,openNotification,PendingIntent.FLAG_ONE_SHOT);

                    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // The logo is decoded to a Bitmap because setLargeIcon takes a bitmap, not a
                    // resource id.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                    // DEFAULT_ALL applies the system sound and vibration alongside the explicit
                    // pattern.
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setSmallIcon(R.drawable.logo)
                            .setLargeIcon(bitmap)
                            .setTicker(msg)
                            .setContentTitle(this.getString(R.string.app_name))
                            .setContentText(msg)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setWhen(System.currentTimeMillis())
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                            .setContentIntent(viewPendingIntent);

                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());

                }

                // Receivers must register for exactly this action string, spelled
                // "resresh_orders", to hear it. LocalBroadcastManager delivers only within the
                // app's own process.
                Intent refreshMyOrders = new Intent("resresh_orders");
                LocalBroadcastManager.getInstance(this).sendBroadcast(refreshMyOrders);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Create and show a simple notification containing the given message.
     *
     * @param message message to show.
     */
    private void sendNotification(String message,int id) {

        // Uses notification id 0 and request code 0, like the pre-Oreo branch, so each call
        // replaces the previous notification. The sound is set explicitly from the default
        // notification ringtone rather than through setDefaults, and the title is a fixed string,
        // not the app name resource.
        Intent openNotification = new Intent(this, MainActivity.class);
        openNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,openNotification,PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setTicker(message)
                .setContentTitle("Acme Dispatch")
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(0, mBuilder.build());

        // This is the same refresh broadcast that onMessageReceived sends, so listeners cannot
        // tell which path posted it.
        Intent refreshMyOrders = new Intent("resresh_orders");
        LocalBroadcastManager.getInstance(this).sendBroadcast(refreshMyOrders);
    }

    /**
     * Sends the same request as PushInstanceIDListenerService: session, "android", "0", device ID
     * and token, with the response ignored and any exception swallowed.
     */
    public static void sendRegistrationToServer(Context context, String token) {
        try {
            if(token.isEmpty() || token == null)
                return;

            OmegaPreferences omegaPreferences = new OmegaPreferences(context);
            RestClient.getInstance(context).getCMSService().setDevice(omegaPreferences.getXsession(),
                    "android",
                    "0",
                    Helper.getDeviceId(context),
                    token,
                    new Callback<SetDeviceResult>() {
                        @Override
                        public void success(SetDeviceResult result, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });

        }catch (Exception e){
            e.getMessage();
        }
    }

}
