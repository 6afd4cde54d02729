/*
 * Home screen for a signed-in driver. It shows the brand logo, an orders button whose label and
 * pulsing reflect the order count, a scan button and an on-call toggle, and wires each of them to
 * REST calls through RestClient and Helper.getProvider. onCreate builds the UI, connects a
 * GoogleApiClient, fires the orders, config, inbox and session requests, and then runs a chain of
 * setup steps. startStep1 checks Play services, startStep2 checks network, permissions and
 * location mode, and startStep3 starts and binds BackgroundService. The bound service lands in
 * gpsService, which onClick and the local broadcast receiver use to start and stop tracking,
 * checking for null first because binding is asynchronous. Settings dialogs, the scanner and
 * permission prompts report back through onActivityResult or onRequestPermissionsResult, where
 * accepted or granted outcomes lead to startStep3.
 */
package com.valridex.odriver.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.valridex.odriver.R;
import com.valridex.odriver.connectivity.module.AssignOrderByBarcodeResult;
import com.valridex.odriver.connectivity.module.AssignOrderResult;
import com.valridex.odriver.connectivity.module.CheckSessionResult;
import com.valridex.odriver.connectivity.module.InboxResult;
import com.valridex.odriver.connectivity.module.LoginResponse;
import com.valridex.odriver.connectivity.module.Meta;
import com.valridex.odriver.connectivity.service.RestClient;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.logic.HotActions;
import com.valridex.odriver.services.BackgroundService;
import com.valridex.odriver.toolbar.MainToolBar;
import com.valridex.odriver.toolbar.ToolBarMode;

import java.io.InputStream;
import java.net.URL;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Taken from the toolbar built in onCreate; it is not used elsewhere in this class.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private Button ordersBtn, scanCodeBtn, onCallBtn;
    /**
     * Read once from preferences in onCreate. The logo download and verifyDistance both treat a
     * null value, or a null brand, as no data.
     */
    private LoginResponse loginResponse;
    private OmegaPreferences omegaPreferences;
    /**
     * Set by localBuildGoogleApiClient. Here it only feeds the location-settings check in
     * displayLocationDialog, which does nothing while this field is null.
     */
    protected LocationRequest mLocationRequest;
    /**
     * Holds the latest pending location-settings check started by displayLocationDialog; each call
     * replaces it.
     */
    com.google.android.gms.common.api.PendingResult<LocationSettingsResult> result;

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient googleApiClient;

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private static final long POLLING_FREQ = 1000 * 30;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    private static final long FASTEST_UPDATE_FREQ = 1000 * 5;

    /**
     * Pulsing alpha animation shared between the orders request in onCreate and the receiver,
     * which attaches it to ordersBtn while orders exist.
     */
    private Animation animation;

    /**
     * Tapping this view relaunches the activity, which reruns every request in onCreate.
     */
    private ImageView refreshImgView;

    /**
     * Inbox icon; the unread badge beside it is toggled by getInboxes.
     */
    private ImageView inboxhome;

    private ImageView logoIcon;
    /**
     * Shown while the brand logo downloads; DownLoadImageTask hides it when the task finishes,
     * even if the download failed.
     */
    private ProgressBar progressBar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created before anything else because nearly every later step reads the session or the
        // on-call flag from it.
        omegaPreferences = new OmegaPreferences(this);
        MainToolBar mainToolBar = new MainToolBar(this, LoginActivity.class,
                ToolBarMode.Full);
        mainToolBar.BuildToolbar(getString(R.string.home));
        mDrawerToggle = mainToolBar.getDrawerToggle();

        // May be null if nothing is stored; every later use checks for null first.
        loginResponse = omegaPreferences.getAuthUserResponse();

        ordersBtn = (Button) findViewById(R.id.ordersBtn);

        onCallBtn = (Button) findViewById(R.id.onCallBtn);

        scanCodeBtn = (Button) findViewById(R.id.scanCodeBtn);

        logoIcon = (ImageView) findViewById(R.id.logoIcon);

        progressBar = (ProgressBar) findViewById(R.id.progerssbar);

        ordersBtn.setOnClickListener(this);
        scanCodeBtn.setOnClickListener(this);
        onCallBtn.setOnClickListener(this);

        //Create the animation
        animation = new AlphaAnimation(1, 0.5f);
        // The view fades from full to half opacity in 600 ms and then back, because REVERSE mode
        // mirrors each repeat. One full pulse therefore takes 1.2 s, and INFINITE keeps it running
        // until clearAnimation is called.
        animation.setDuration(600);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        //Setting ONCALL/NOTONCALL for the first time
        boolean driverOnCall = omegaPreferences.getDriverOnCall();
        // Same colour and label rule as onResume: green with the on-call text when the stored flag
        // is true, red otherwise.
        if (onCallBtn != null) {
            if (driverOnCall) {
                onCallBtn.setText(R.string.oncall);
                onCallBtn.setBackgroundResource(R.drawable.button_green);
            } else {
                onCallBtn.setText(R.string.notoncall);
                onCallBtn.setBackgroundResource(R.drawable.button_red);
            }
        }

        // Must run before startStep1. startStep2 may call displayLocationDialog, which silently
        // does nothing unless googleApiClient and mLocationRequest have already been built here.
        connectAndGetLocation();

        //Download the brand logo
        if (loginResponse != null && loginResponse.getBrand() != null) {
            // A logo counts as present only when it is non-null, non-empty and not the literal
            // text null. Otherwise the progress bar stays visible and the icon keeps its layout
            // image.
            if (loginResponse.getBrand().getLogo() != null && !loginResponse.getBrand().getLogo().isEmpty() && !loginResponse.getBrand().getLogo().equals("null")) {
                new DownLoadImageTask(logoIcon,progressBar)
                        .execute(loginResponse.getBrand().getLogo());
            }
        }

        refreshImgView = (ImageView) findViewById(R.id.refreshhome);
        refreshImgView.setOnClickListener(this);

        inboxhome = (ImageView) findViewById(R.id.inboxhome);
        inboxhome.setOnClickListener(this);

        //Get Orders
        Helper.getProvider(this).getOrders(omegaPreferences.getXsession(), animation);
        //Get Config
        Helper.getProvider(this).getConfig();
        //Get Inboxes
        getInboxes();

        //check Session
        checkSessionAvailability();
        // Runs last so that the UI, preferences and the location client exist before any dialog or
        // service binding that the setup chain may trigger.
        startStep1();
    }

    /**
     * Builds a GoogleApiClient. Uses {@code #addApi} to request the LocationServices API.
     */
    public synchronized void localBuildGoogleApiClient() {
        try {
            // If building the request throws, mLocationRequest stays null and
            // displayLocationDialog will skip its settings check; the client is still built below.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(POLLING_FREQ);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_FREQ);
        } catch (Exception ex) {

        }

        // Registers this activity for connection callbacks but does not connect;
        // connectAndGetLocation calls connect afterwards.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Builds the client lazily on first use and connects only when it is not already connected, so
     * repeat calls are harmless. Success arrives later in onConnected.
     */
    protected void connectAndGetLocation() {
        if (googleApiClient == null) {
            localBuildGoogleApiClient();
        }
        if (!googleApiClient.isConnected())
            googleApiClient.connect();
    }

    @Override
    public void onClick(View v) {
        // Each case is matched by view id. The two location-gated buttons share the same gate: act
        // only when location mode is on and both location permissions are granted.
        switch (v.getId()) {
            case R.id.refreshhome:
                // finish followed by startActivity with the same intent relaunches this screen, so
                // onCreate runs again and refreshes orders, config, inboxes and the session check.
                finish();
                startActivity(getIntent());
                break;
            case R.id.scanCodeBtn:
                if (isLocationEnabled(this) && checkPermissions()) {
                    scanCode();
                } else {
                    // Both prompts can appear from a single tap. A settings dialog accepted with
                    // code 312 only leads to startStep3 in onActivityResult, so the driver has to
                    // tap scan again to open the scanner.
                    if (!isLocationEnabled(this)) {
                        displayLocationDialog(REQUESTENABLELOCATIONSCANCODE);
                    }
                    if (!checkPermissions()) {
                        requestPermissions();
                    }
                }
                break;
            case R.id.ordersBtn:
                if (isLocationEnabled(this) && checkPermissions()) {
                    Intent intent = new Intent(this, OrdersActivity.class);
                    startActivity(intent);
                } else {
                    // Uses code 313 so onActivityResult can tell this request apart, although all
                    // three location codes lead to the same startStep3 call.
                    if (!isLocationEnabled(this)) {
                        displayLocationDialog(REQUESTENABLELOCATIONGETORDERS);
                    }
                    if (!checkPermissions()) {
                        requestPermissions();
                    }
                }
                break;
            case R.id.onCallBtn:
                // Toggling flips the stored flag, recolours the button, reports status 0 or 1 to
                // the server, and stops or starts tracking. If the service is not bound yet, only
                // the flag, the button and the server update take effect.
                if (omegaPreferences.getDriverOnCall()) {
                    omegaPreferences.setDriverOnCall(false);
                    onCallBtn.setText(R.string.notoncall);
                    onCallBtn.setBackgroundResource(R.drawable.button_red);
                    setDriverStatus("0");
                    if (gpsService != null) {
                        // Going off call also stops the service itself. Going on call below only
                        // restarts tracking, which needs gpsService to still be bound.
                        gpsService.stopTracking();
                        gpsService.stopService();
                    }
                } else {
                    omegaPreferences.setDriverOnCall(true);
                    onCallBtn.setText(R.string.oncall);
                    onCallBtn.setBackgroundResource(R.drawable.button_green);
                    setDriverStatus("1");
                    if (gpsService != null) {
                        gpsService.startTracking();
                    }
                }
                break;
            case R.id.inboxhome:
                // Marks inboxes as read on the server before opening the inbox screen; the badge
                // is updated the next time getInboxes runs.
                Helper.getProvider(this).readInboxes(omegaPreferences.getXsession());
                Intent inboxintent = new Intent(this, InboxActivity.class);
                startActivity(inboxintent);
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Checks location mode again once the client connects, because the check in startStep2 may
        // have run before the connection was ready.
        if (!isLocationEnabled(this)) {
            displayLocationDialog(REQUESTENABLELOCATION);
        }
    }

    /**
     * Returns false only when the brand location is known and the given point lies
     * within 300 meters of it.
     */
    private boolean verifyDistance(String longitude, String latitude) {
        // Starts as far, so a missing brand, or a brand whose latitude or longitude is exactly 0,
        // is always reported as far.
        boolean isFar = true;
        if (loginResponse != null && loginResponse.getBrand() != null
                && loginResponse.getBrand().getLng() != 0.0f && loginResponse.getBrand().getLat() != 0.0f) {
            // Float.parseFloat throws NumberFormatException on text that is not a number, and
            // nothing here catches it.
            float parsedLongitude = Float.parseFloat(longitude);
            float parsedLatitude = Float.parseFloat(latitude);
            Location pointLocation = new Location("");
            pointLocation.setLatitude(parsedLatitude);
            pointLocation.setLongitude(parsedLongitude);
            Location brandLocation = new Location("");
            brandLocation.setLatitude(loginResponse.getBrand().getLat());
            brandLocation.setLongitude(loginResponse.getBrand().getLng());
            // Written as "not greater than" so exactly 300 m still counts as near. For example, a
            // point 250 m from the brand returns false and a point 301 m away returns true.
            if (!(pointLocation.distanceTo(brandLocation) > 300.0f)) {
                isFar = false;
            }
        }
        return isFar;
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Loads one image off the main thread and hands it to the given view. It is created fresh for
     * each download because an AsyncTask can execute only once.
     */
    private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        ProgressBar progressBar;

        public DownLoadImageTask(ImageView imageView ,ProgressBar progressBar) {
            this.imageView = imageView;
            this.progressBar = progressBar;
        }

        /*
            doInBackground(Params... params)
                Override this method to perform a computation on a background thread.
         */
        protected Bitmap doInBackground(String... urls) {
            // Stays null if opening or decoding fails; BitmapFactory.decodeStream also returns
            // null for data it cannot decode.
            Bitmap bitmap = null;
            try {
                // Only the first URL is used; any further arguments are ignored.
                String urlString = urls[0];

                InputStream in = new URL(urlString).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        /*
            onPostExecute(Result result)
                Runs on the UI thread after doInBackground(Params...).
         */
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, so touching views is allowed here. A null result clears the
            // image view rather than keeping the placeholder.
            progressBar.setVisibility(View.GONE);
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Sends the given coordinates together with the stored session token; the caller passes the
     * longitude first, then the latitude.
     */
    public void setUserLocation(String longitude, String latitude) {
        RestClient restClient = RestClient.getInstance(this);
        String session = omegaPreferences.getXsession();
        restClient.getCMSService().setUserLocation(session, longitude, latitude, new Callback<Meta>() {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Mirrors the registrations made in onResume. Unregistering a receiver that holds no
        // registrations is allowed by LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mMessageReceiver);
        if (googleApiClient != null) {
            // Disconnecting stops any pending callbacks from reaching this destroyed activity.
            googleApiClient.disconnect();
        }
        try {
            // The binding was made on the application context in startStep3, so it must also be
            // released there.
            getApplication().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // startStep3 never bound the service.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A single receiver is registered once per action. onResume can run many times, so the
        // previous registrations are dropped first; it stays registered while paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("resresh_orders"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("resresh_buttonlabel"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("start_tracker"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("stop_tracker"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("start_service"));
        //Setting ONCALL/NOTONCALL
        if (omegaPreferences == null) {
            omegaPreferences = new OmegaPreferences(this);
        }
        // onCreate sets the button only once, so this refresh makes it reflect any change to the
        // stored flag made while the driver was on another screen.
        boolean driverOnCall = omegaPreferences.getDriverOnCall();
        if (onCallBtn != null) {
            if (driverOnCall) {
                onCallBtn.setText(R.string.oncall);
                onCallBtn.setBackgroundResource(R.drawable.button_green);
            } else {
                onCallBtn.setText(R.string.notoncall);
                onCallBtn.setBackgroundResource(R.drawable.button_red);
            }
        }
    }

    /**
     * One receiver handles all five actions registered in onResume and dispatches on the action
     * string. It runs on the main thread, so it may touch views directly.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "resresh_orders":
                    try {
                        // Failures are swallowed, so a broadcast that arrives while preferences or
                        // the provider are unavailable is simply dropped.
                        Helper.getProvider(MainActivity.this).getOrders(omegaPreferences.getXsession(), animation);

                    } catch (Exception e) {

                    }
                    break;
                case "resresh_buttonlabel":
                    try {
                        // A missing extra counts as 0 and takes the no-orders branch. The count is
                        // also stored in preferences so other screens can read it.
                        int ordersnum = intent.getIntExtra("orderscnt", 0);
                        if (omegaPreferences == null) {
                            omegaPreferences = new OmegaPreferences(MainActivity.this);
                        }
                        omegaPreferences.setOrdersNumber(ordersnum);
                        if (ordersnum > 0) {
                            if (ordersBtn != null) {
                                if (animation != null) {
                                    ordersBtn.setAnimation(animation);
                                }
                                // For a count of 3, the label is the ordersnum string followed
                                // directly by "3", and the button pulses and is enabled.
                                ordersBtn.setText(getResources().getString(R.string.ordersnum) + ordersnum);
                                ordersBtn.setEnabled(true);
                            }
                        } else {
                            if (ordersBtn != null) {
                                // With no orders the pulse stops, the button is disabled and shows
                                // the noorders text, and it is forced visible.
                                ordersBtn.clearAnimation();
                                ordersBtn.setEnabled(false);
                                ordersBtn.setText(getResources().getString(R.string.noorders));
                                ordersBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {

                    }
                    break;
                case "start_tracker":
                    // Every tracker action checks gpsService for null because the service may not
                    // be bound yet or may have disconnected.
                    if (gpsService != null) {
                        gpsService.startTracking();
                    }
                    break;
                case "stop_tracker":
                    if (gpsService != null) {
                        gpsService.stopTracking();
                    }
                    break;
                case "start_service":
                    // This action stops both tracking and the service itself, the same as going
                    // off call in onClick.
                    if (gpsService != null) {
                        gpsService.stopTracking();
                        gpsService.stopService();
                    }
                    break;
            }
        }
    };

    /**
     * The three request codes are passed to startResolutionForResult so that onActivityResult can
     * tell the settings dialogs apart; all three currently lead to startStep3 when not cancelled.
     */
    static final int REQUESTENABLELOCATION = 311;
    static final int REQUESTENABLELOCATIONSCANCODE = 312;
    static final int REQUESTENABLELOCATIONGETORDERS = 313;
    /**
     * Set by serviceConnection once binding completes and cleared if the service disconnects;
     * every caller except startTracking checks it for null.
     */
    public BackgroundService gpsService;


    /**
     * First step of the setup chain. Without Play services it stops here after a toast, and the
     * settings-based checks and the service start in later steps never run.
     */
    private void startStep1() {
      if (isGooglePlayServicesAvailable()) {
            startStep2(null);
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.no_google_playservice_available,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false and shows a retry prompt when offline, and true otherwise. The dialog argument
     * is non-null only when called from that prompt's refresh button, and it is dismissed only
     * after connectivity is confirmed.
     */
    private Boolean startStep2(DialogInterface dialog) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null
                && activeNetworkInfo.isConnected();

        if (!isConnected) {
            promptInternetConnect();
            return false;
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        // Check for the ACCESS_FINE_LOCATION permission.
        if (checkPermissions()) {
            // With permissions already granted the service starts right away; otherwise
            // onRequestPermissionsResult starts it once the driver grants them.
            startStep3();
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            requestPermissions();
        }
        // Runs whether or not permissions were granted, so both a permission prompt and a
        // location-settings dialog may appear together.
        if (!isLocationEnabled(this)) {
            displayLocationDialog(REQUESTENABLELOCATION);
        }

        return true;
    }

    /**
     * Return the availability of GooglePlayServices
     */
    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS returns false. The error dialog appears only when the
        // driver can resolve the problem, for example by updating Play services.
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(this, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Shows a dialog with a single refresh button. Its listener reruns startStep2 with the dialog,
     * and if the device is still offline, startStep2 shows a fresh prompt.
     */
    private void promptInternetConnect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_alert_no_intenet);
        builder.setMessage(R.string.msg_alert_no_internet);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if (startStep2(dialogInterface)) {
                    // Reached only when startStep2 returned true, meaning a network connection is
                    // available at this point.
                    if (checkPermissions()) {
                        startStep3();
                    } else {
                        // Request permission. It's possible this can be auto answered if device policy
                        // sets the permission in a given state or the user denied the permission
                        // previously and checked "Never ask again".
                        if (!checkPermissions()) {
                            requestPermissions();
                        }
                    }
                }
            }
        };

        builder.setPositiveButton(getString(R.string.btn_label_refresh), listener);
        builder.create().show();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread after bindService succeeds. Tracking starts as soon as the
        // binding is ready, whatever the stored on-call flag says.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Both checks match the class name by suffix.
            if (className.getClassName().endsWith("BackgroundService")) {
                // The cast requires BackgroundService to return its LocationServiceBinder from
                // onBind.
                gpsService = ((BackgroundService.LocationServiceBinder) service)
                        .getService();
                startTracking();
            }
        }

        public void onServiceDisconnected(ComponentName className) {

            if (className.getClassName().endsWith("BackgroundService")) {
                // Clearing the field makes the null checks in onClick and the receiver skip
                // tracking calls until the service binds again.
                gpsService = null;
            }
        }
    };

    /**
     * Reached from startStep2, from the permission result, and from each accepted location dialog.
     * Each of these calls issues another startService and bindService.
     */
    private void startStep3() {
        // Start the background location service and bind to it
        Intent backgroundService = new Intent(getApplication(),
                BackgroundService.class);
        // Started and then bound on the application context, so the service outlives this
        // activity; onDestroy releases the binding.
        getApplication().startService(backgroundService);
        getApplication().bindService(backgroundService, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Both fine and coarse location must be granted; if either is missing, this returns false.
        int permissionState1 = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionState2 = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return permissionState1 == PackageManager.PERMISSION_GRANTED && permissionState2 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both location permissions together. When Android reports that a rationale should be
     * shown, the request waits until the driver taps OK on the snackbar.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale1 =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
        boolean shouldProvideRationale2 =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);


        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale1 || shouldProvideRationale2) {
            showSnackbar(R.string.permission_rat,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Uses LENGTH_INDEFINITE, so the message stays on screen until its action is tapped or it is
     * dismissed.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the code used by requestPermissions is handled; other codes fall through and are
        // ignored.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                startStep3();
            } else {
                // Permission denied.

                // Notify the user via a SnackBar that they have rejected a core permission for the
                // app, which makes the Activity useless. In a real app, core permissions would
                // typically be best requested during a welcome-screen flow.

                // Additionally, it is important to remember that a permission might have been
                // rejected without asking the user for permission (device policy or "Never ask
                // again" prompts). Therefore, a user interface affordance is typically implemented
                // when permissions are denied. Otherwise, your app could appear unresponsive to
                // touches or interactions which have required permissions.
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Opens the system details screen for the package named here,
                                // where the driver can grant the permissions by hand.
                                Uri uri = Uri.fromParts("package",
                                        "com.valridex.odriver", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * On KitKat and later, location counts as enabled for any mode other than off. Older versions
     * count it as enabled when the allowed-provider list is non-empty.
     */
    private boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // A missing setting is treated as location disabled.
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Requires gpsService to be non-null; it is only called from onServiceConnected right after
     * that field is assigned.
     */
    private void startTracking() {

        gpsService.startTracking();

    }

    /**
     * Opens the zxing scanner through CapturePortraitActivity. The scanned text comes back in
     * onActivityResult, where IntentIntegrator.parseActivityResult picks it out.
     */
    public void scanCode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CapturePortraitActivity.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Sends the session token along with the last stored coordinates. A reply with session 0
     * forces the driver back to the login screen.
     */
    public void checkSessionAvailability() {
        RestClient restClient = RestClient.getInstance(this);
        String session = omegaPreferences.getXsession();

        restClient.getCMSService().checkSession(session, omegaPreferences.getLastLatitude(), omegaPreferences.getLastLongitude(), new Callback<CheckSessionResult>() {
            @Override
            public void success(CheckSessionResult checkSessionResult, Response response) {
                // Any null along the response chain, or any session value other than 0, leaves the
                // driver signed in.
                if (checkSessionResult != null && checkSessionResult.getResponse() != null && checkSessionResult.getResponse().getSession() == 0) {

                    android.app.AlertDialog.Builder builder  = new android.app.AlertDialog.Builder(MainActivity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                    builder.setMessage(checkSessionResult.getResponse().getMessage());
                    // The dialog cannot be cancelled, so the only way out is OK, which signs the
                    // driver out.
                    builder.setCancelable(false);
                    builder.setNegativeButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // The username is read before the preferences are cleared and written
                            // back afterwards, so it survives the logout while everything else is
                            // wiped.
                            String username = omegaPreferences.getLastUsername();
                            Helper.clearSharedPreferences(getApplicationContext());
                            omegaPreferences.setLoggedIn(false);
                            omegaPreferences.setLastUsername(username);
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }


    /**
     * Assigns an order by the raw scanned text. Success shows a dialog whose OK refetches orders;
     * an error message from the server is shown as is; a non-OK reply with no message shows
     * nothing.
     */
    public void assignOrder(final String orderid) {
        final HotActions action = Helper.getProvider(this);
        RestClient restClient = RestClient.getInstance(this);
        String session = omegaPreferences.getXsession();
        restClient.getCMSService().assignOrder(session, orderid, new Callback<AssignOrderResult>() {
            @Override
            public void success(AssignOrderResult assignResult, Response response) {
                // Only the exact status string OK counts as success; any other value goes to the
                // message branch.
                if (assignResult.getResponse().getStatus().equals("OK")) {

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(getString(R.string.success));

                    builder.setMessage(getString(R.string.orderassigned));
                    builder.setCancelable(false);
                    builder.setNegativeButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Helper.getProvider(MainActivity.this).getOrders(omegaPreferences.getXsession(), animation);

                        }
                    });
                    builder.show();
                } else if (assignResult.getResponse().getMessage() != null && !assignResult.getResponse().getMessage().isEmpty()) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(getString(R.string.error));
                    builder.setMessage(assignResult.getResponse().getMessage());
                    builder.setNegativeButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                // Dismissed on every success path and again on failure, so whatever dialog the
                // provider is showing closes however the request ends.
                action.dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                action.dismissDialog();
            }
        });
    }

    /**
     * Same flow as assignOrder, but sends the six digits taken from the scanned code to the
     * barcode endpoint instead of the full text.
     */
    public void assignOrderByBarcode(final String barcode) {
        final HotActions action = Helper.getProvider(this);
        RestClient restClient = RestClient.getInstance(this);
        String session = omegaPreferences.getXsession();
        restClient.getCMSService().assignOrderByBarcode(session, barcode, new Callback<AssignOrderByBarcodeResult>() {
            @Override
            public void success(AssignOrderByBarcodeResult assignResult, Response response) {
                if (assignResult.getResponse().getStatus().equals("OK")) {

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(getString(R.string.success));

                    builder.setMessage(getString(R.string.orderassigned));
                    builder.setCancelable(false);
                    builder.setNegativeButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Helper.getProvider(MainActivity.this).getOrders(omegaPreferences.getXsession(), animation);

                        }
                    });
                    builder.show();
                } else if (assignResult.getResponse().getMessage() != null && !assignResult.getResponse().getMessage().isEmpty()) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(getString(R.string.error));
                    builder.setMessage(assignResult.getResponse().getMessage());
                    builder.setNegativeButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                action.dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                action.dismissDialog();
            }
        });
    }

    /**
     * Reports the driver status with the last stored coordinates. onClick passes 1 for on call and
     * 0 for off call.
     */
    public void setDriverStatus(String status) {
        final HotActions action = Helper.getProvider(this);
        RestClient restClient = RestClient.getInstance(this);
        String session = omegaPreferences.getXsession();
        restClient.getCMSService().setDriverStatus(session, status, omegaPreferences.getLastLatitude(), omegaPreferences.getLastLongitude(), new Callback<Meta>() {
            @Override
            public void success(Meta meta, Response response) {
                action.dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                action.dismissDialog();
            }
        });
    }


    /**
     * Shows the unread badge when at least one inbox has read equal to 0. When the list is null or
     * empty the badge is left as it is.
     */
    public void getInboxes() {
        final HotActions action = Helper.getProvider(this);
        RestClient restClient = RestClient.getInstance(this);
        String session = omegaPreferences.getXsession();
        restClient.getCMSService().getInboxes(session, new Callback<InboxResult>() {
            @Override
            public void success(InboxResult inboxResult, Response response) {
                if (inboxResult != null && inboxResult.getResponse() != null && inboxResult.getResponse().getInboxes() != null && inboxResult.getResponse().getInboxes().size() > 0) {
                    boolean hasnotread = false;
                    // Stops at the first unread entry. For read flags 1, 0, 1 the loop breaks at
                    // index 1 and the badge becomes visible.
                    for (int i = 0; i < inboxResult.getResponse().getInboxes().size(); i++) {
                        if (inboxResult.getResponse().getInboxes().get(i).getRead() == 0) {
                            hasnotread = true;
                            break;
                        }
                    }
                    if (hasnotread) {
                        findViewById(R.id.inboxBadge).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.inboxBadge).setVisibility(View.INVISIBLE);
                    }
                }
                action.dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                action.dismissDialog();
            }
        });
    }

    /**
     * The request code is passed through to startResolutionForResult so the answer comes back to
     * onActivityResult under the code of the action that asked.
     */
    private void displayLocationDialog(final int myrequestcode) {
        if (mLocationRequest != null && googleApiClient != null) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            // setAlwaysShow makes the dialog offer to turn on location without a "never" option.
            builder.setAlwaysShow(true);
            result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can
                            // initialize location requests here.

                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.

                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(
                                        MainActivity.this,
                                        myrequestcode);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.

                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result goes through the scanner parser first; it returns null for request
        // codes that are not its own, so the location codes fall through to the checks below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                try {
                    // Characters 2 to 7 are taken as the barcode digits. For the scan "AB123456XY"
                    // this gives "123456" and assignOrderByBarcode runs; for "AB12C456" parsing
                    // fails and assignOrder gets the whole text. Any scan shorter than 8
                    // characters throws StringIndexOutOfBoundsException and also goes to
                    // assignOrder.
                    String textNoBarcode = result.getContents().substring(2, 8);
                    // This parse only tests that the six characters are all digits. A failure
                    // sends the full scanned text to assignOrder instead.
                    Long.parseLong(textNoBarcode);
                    assignOrderByBarcode(textNoBarcode);
                } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
                    //it is not a barcode
                    assignOrder(result.getContents());
                }
            }
        }
        // RESULT_CANCELED means the driver declined to turn on location; any other result starts
        // and binds the background service.
        if (requestCode == REQUESTENABLELOCATION && resultCode != RESULT_CANCELED) {
            startStep3();
        }
        if (requestCode == REQUESTENABLELOCATIONSCANCODE && resultCode != RESULT_CANCELED) {
            startStep3();
        }

        if (requestCode == REQUESTENABLELOCATIONGETORDERS && resultCode != RESULT_CANCELED) {
            startStep3();
        }
    }
}
