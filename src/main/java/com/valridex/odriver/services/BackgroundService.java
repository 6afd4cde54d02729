/*
 * Runs a foreground service that collects GPS fixes and regularly reports the driver's position to
 * the backend. Clients bind through LocationServiceBinder to reach the instance and call
 * startTracking, which registers a location listener and schedules mHandlerTask. The listener
 * writes the latest coordinates into shared fields and into preferences. Every 90 seconds the task
 * passes them to setLocation, which uses preference flags and the distance to the brand's location
 * to decide whether to call setUserLocation. stopTracking removes the listener and the schedule,
 * and stopService ends the foreground state and the service.
 */
package com.valridex.odriver.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.valridex.odriver.R;
import com.valridex.odriver.connectivity.module.LoginResponse;
import com.valridex.odriver.connectivity.module.Meta;
import com.valridex.odriver.connectivity.service.RestClient;
import com.valridex.odriver.helpers.OmegaPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BackgroundService extends Service {
    /**
     * A single binder instance is returned to every client that binds.
     */
    private final LocationServiceBinder binder = new LocationServiceBinder();
    /**
     * The listener writes these as decimal strings and setLocation reads them. Both stay null
     * until the first fix arrives.
     */
    private String currentLongitude;
    private String currentLatitude;
    private OmegaPreferences omegaPreferences;
    private LoginResponse loginResponse;
    private final String TAG = "BackgroundService";
    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    private NotificationManager notificationManager;
    /**
     * These are the minimum time in milliseconds and the minimum distance in metres between
     * updates, as passed to requestLocationUpdates.
     */
    private final int LOCATION_INTERVAL = 500;
    private final int LOCATION_DISTANCE = 10;
    public static final int NINETY_SECONDS = 90000;
    /**
     * Created as a field, so it is bound to the looper of the thread that constructs the service,
     * and mHandlerTask runs on that thread.
     */
    Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Reposts itself every 90000 ms, or 90 s. Each onStartCommand calls run() again, which replaces
     * the pending post, so one repeating chain runs.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            setLocation();
            mHandler.removeCallbacks(mHandlerTask);
            mHandler.postDelayed(mHandlerTask, NINETY_SECONDS);
        }
    };

    /**
     * Reports only when the driver is on call and tracking is enabled. With at least one order the
     * position is sent on every tick. With none, it is sent only when verifyDistance returns true.
     * Any exception ends the tick silently, and the next tick tries again.
     */
    protected void setLocation(){
        try {
            if(currentLongitude.isEmpty() || currentLatitude.isEmpty())
                return;

            if(omegaPreferences == null)
                omegaPreferences = new OmegaPreferences(this);

            if (omegaPreferences.getDriverOnCall() && omegaPreferences.getEnabledTracking()) {
                if (omegaPreferences.getOrdersNumber() > 0) {
                    setUserLocation(currentLongitude,currentLatitude);
                    return;
                }

                if (verifyDistance(currentLongitude, currentLatitude)) {
                    setUserLocation(currentLongitude,currentLatitude);
                    return;
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * Hands back the running service object itself, which works only for clients in the same
     * process.
     */
    public class LocationServiceBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    /**
     * Needs omegaPreferences, which onCreate sets. The callbacks ignore the result, so a failed
     * report is lost and the next tick sends a fresh position.
     */
    public void setUserLocation(String longitude, String latitude) {

        RestClient.getInstance(this).getCMSService().setUserLocation(omegaPreferences.getXsession(),
                longitude,
                latitude, new Callback<Meta>() {
                    @Override
                    public void success(Meta meta, Response response) {
                        response.getReason();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.getMessage();
                    }
                });
    }

    private boolean verifyDistance(String currentLongitude,String currentLatitude){

        // A brand latitude or longitude of exactly 0 is treated as unknown, and the method then
        // returns true so the report is sent anyway.
        if(loginResponse != null && loginResponse.getBrand() != null && loginResponse.getBrand().getLng() != 0 && loginResponse.getBrand().getLat() != 0) {
            // Parsing to float keeps only about seven significant digits of each coordinate before
            // the distance is computed.
            float currentLng = Float.parseFloat(currentLongitude);
            float currentLat = Float.parseFloat(currentLatitude);

            Location myCurrentLocation = new Location("");
            myCurrentLocation.setLatitude(currentLat);
            myCurrentLocation.setLongitude(currentLng);

            Location brandLocation = new Location("");
            brandLocation.setLatitude(loginResponse.getBrand().getLat());
            brandLocation.setLongitude(loginResponse.getBrand().getLng());

            // distanceTo returns metres. For example, a distance of 250 gives false and 301 gives
            // true, so a driver with no orders is reported only when more than 300 m from the
            // brand location.
            float distance = myCurrentLocation.distanceTo(brandLocation);

            //300 meters = 1000 feet
            boolean fartherThan300Meters = distance > 300;
            if (fartherThan300Meters) {
                return true;
            } else {
                return false;
            }
        }else{
            return true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Each start request runs the task at once, so a report may go out immediately and the
        // next one is scheduled 90 s later. START_NOT_STICKY means the system does not recreate
        // the service after killing it.
        mHandlerTask.run();
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        omegaPreferences = new OmegaPreferences(this);
        // The login response is loaded once here, so verifyDistance uses this cached brand
        // location for the whole life of the service.
        loginResponse = omegaPreferences.getAuthUserResponse();
        // Promotes the service to the foreground with the notification from getNotification. On
        // Android 8.0 and later that notification needs the channel created there.
        startForeground(12345678, getNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopTracking comes here too; startTracking posts the task again.
        mHandler.removeCallbacks(mHandlerTask);
        // This is null when startTracking was never called, and then there is no listener to
        // unregister.
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (Exception ex) {
                Log.i(TAG, "fail to remove location listners, ignore", ex);
            }
        }
    }

    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private class LocationListener implements android.location.LocationListener {
        /**
         * Set from each fix. onLocationChanged copies it into the outer service's fields, which is
         * how setLocation sees new coordinates.
         */
        private Location mLastLocation;
        private Context context;
        private Location lastLocation = null;
        private final String TAG = "LocationListener";

        public LocationListener(String provider, Context context) {
            mLastLocation = new Location(provider);
            this.context = context;
        }

        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            if (mLastLocation != null) {

                // Stored as strings, so setLocation and the preferences receive the same text. The
                // last position is also saved to preferences, so it remains after the service
                // stops.
                currentLatitude = String.valueOf(mLastLocation.getLatitude());
                currentLongitude = String.valueOf(mLastLocation.getLongitude());

                if(omegaPreferences == null)
                    omegaPreferences = new OmegaPreferences(context);

                omegaPreferences.setLastLatitude(currentLatitude);
                omegaPreferences.setLastLongitude(currentLongitude);
            }
            Log.i(TAG, "LocationChanged: " + location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + status);
        }
    }

    public void startTracking()
    {
        initializeLocationManager();
        // Removing the pending post first means a repeated startTracking does not start a second
        // 90-second chain. The first report comes 90 s after this call, not immediately.
        mHandler.removeCallbacks(mHandlerTask);
        mHandler.postDelayed(mHandlerTask, NINETY_SECONDS);
        // The listener uses the GPS provider only. Network-based positions are never requested.
        mLocationListener = new LocationListener(LocationManager.GPS_PROVIDER, this);
        try {
            // Without location permission a SecurityException is thrown and ignored, so no fixes
            // arrive and no positions are reported.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListener);
        } catch (java.lang.SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }
    }

    public void stopTracking()
    {
        // Only removes the location listener and the pending report. The service itself keeps
        // running until stopService is called.
        this.onDestroy();
    }

    public void stopService(){
        // The foreground notification is removed first. stopSelf ends the started state, but if
        // clients are still bound, the service lives until they unbind.
        this.stopForeground(true);
        this.stopSelf();
    }

    private Notification getNotification(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Means it is API 26 or above
            String CHANNEL_ID = "channel_01"; // The id of the channel.
            CharSequence name = "My Channel"; // The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose id already exists does not add a second channel, so this
            // call can run on every onCreate.
            this.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,name,importance));
            return new Notification.Builder(this.getApplicationContext(),CHANNEL_ID)
                    .setSmallIcon(R.drawable.logo)
                    .setAutoCancel(true)
                    .build();
        }else {
            // Before Android 8.0 no channel is needed, so a bare notification is enough for
            // startForeground.
            return new Notification.Builder(this).build();
        }

    }
}
