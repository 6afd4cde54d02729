/*
 * Shows a map for the order passed in the "order" extra, with a marker for the customer's
 * coordinates and one for the driver's position, and lists the customer's address and remark.
 * onCreate requests the map asynchronously. onMapReady takes a last known location, draws the
 * markers and zooms to fit them. If location permission is held, it also builds a GoogleApiClient
 * whose connection starts fused location updates every one to two seconds. Each update replaces
 * mLocation and redraws the markers without moving the camera. Updates stop in onPause and restart
 * in onResume while the client is connected, and the client disconnects in onDestroy.
 */
package com.valridex.odriver.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valridex.odriver.R;
import com.valridex.odriver.connectivity.module.Order;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.toolbar.MainToolBar;
import com.valridex.odriver.toolbar.ToolBarMode;

public class MapActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient
        .OnConnectionFailedListener {
    /**
     * Null when the intent carries no "order" extra; in that case the map is never requested.
     */
    private Order order;
    /**
     * Stays null until onMapReady, and drawMarkers does nothing while it is null.
     */
    private GoogleMap map;
    /**
     * Request code for the location permission prompt; 135 is the code used separately for
     * connection resolution.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 134;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Latest driver position, taken from the last known location or from fused updates; while it
     * is null, no driver marker is drawn.
     */
    private Location mLocation=null;
    /**
     * True while a resolution activity is running or after an unresolvable failure, so that
     * repeated failures start no second resolution and show no second toast.
     */
    private boolean mResolvingError=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // toolbar
        MainToolBar mainToolBar = new MainToolBar(this, MainActivity.class, ToolBarMode.Minimized);
        mainToolBar.BuildToolbar(getResources().getString(R.string.map));

        order = (Order) getIntent().getSerializableExtra("order");
        // Without an order nothing is shown, onMapReady never runs, and no location client is
        // built.
        if (order != null) {
            FragmentManager fragmentmanager = getSupportFragmentManager();
            SupportMapFragment mMapFragment = (SupportMapFragment) fragmentmanager.findFragmentById(R.id.map);
            mMapFragment.getMapAsync(this);
            // With city "A", street "B", building "3" and floor "2" this gives "A, B, 3, 2"; a
            // null field shows as "null".
            String address = order.getCustomer_city() + ", " + order
                    .getCustomer_street() + ", " + order
                    .getCustomer_building() + ", " + order
                    .getCustomer_floor();
            TextView address_textview = (TextView) findViewById(R.id.txt_address);
            address_textview.setText(address);
            String remark = order.getCustomer_remark();
            TextView remark_textview = (TextView) findViewById(R.id.txt_address_note);
            remark_textview.setText(remark);
            // A NaN latitude marks a customer with no coordinates; drawMarkers runs the same test
            // and then draws no customer marker.
            if (Double.isNaN(order.getCustomer_lat())) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Location not available");
                alertDialog.setMessage("User did not provide their GPS location");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface
                        .OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Suspension is ignored; updates are not restarted here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Updates can only be requested once the client is connected, so they start from here and
        // again from onResume.
        startLocationUpdates();
    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A second failure during a running resolution returns at once.
        if (mResolvingError) {
            return;
        } else if (connectionResult.hasResolution()) {
            try {
                mResolvingError=true;
                // 135 is the request code that onActivityResult matches to learn how the
                // resolution ended.
                connectionResult.startResolutionForResult(this, 135);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            // Shows the error code once; the flag set next makes later failures return early, and
            // only onActivityResult for request 135 clears it.
            Toast.makeText(this, "Could not connect to location services: "+connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
            mResolvingError=true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation =location;
        // The redraw is posted to a Handler on the current thread's looper, so it runs after this
        // callback returns; exceptions from drawMarkers are swallowed.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Passing false leaves the camera where the user put it, so periodic updates
                    // do not snap the view back.
                    drawMarkers(false);
                }
                catch(Exception ex)
                {
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The client exists only after onMapReady found permission, so it is checked for null and
        // connection before updates are stopped.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resolution started in onConnectionFailed has ended; connect again once it succeeded.
        if (requestCode == 135) {
            // The flag is cleared whatever the result, so a later failure can try to resolve
            // again.
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Expects a connected client; onPause checks this before calling.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            map = googleMap;
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(true);
            // Either fine or coarse permission is enough for the my-location layer and the client;
            // without both, neither is set up here, and getMyLocation below asks for permission.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED)
            {
                map.setMyLocationEnabled(true);
                buildGoogleApiClient();
            }
            // Posted so it runs after onMapReady returns; exceptions, such as an empty bounds when
            // there is no point at all, are swallowed.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mLocation = getMyLocation();
                        drawMarkers(true);
                    } catch (Exception ex) {
                    }
                }
            });
        } catch(Exception e) {}
    }


    public void drawMarkers(boolean shouldAnimateCamera) throws Exception
    {
        if(map!=null) {
            // Clearing first keeps at most one driver marker and one customer marker on each
            // redraw.
            map.clear();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if(mLocation!=null)
            {
                LatLng driver = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                map.addMarker(new MarkerOptions()
                        .position(driver)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_pin)));

                builder.include(driver);
            }
            // Only the latitude is tested for NaN; the longitude is used as it stands.
            if (!Double.isNaN(order.getCustomer_lat())) {
                LatLng customer = new LatLng(order.getCustomer_lat(), order.getCustomer_lng());
                map.addMarker(new MarkerOptions().position(customer)).showInfoWindow();
                builder.include(customer);
            }
            if(shouldAnimateCamera) {
                // LatLngBounds.Builder.build throws IllegalStateException when no point was
                // included, for example with no driver location and a NaN customer latitude;
                // callers catch it. The padding is 100 dp converted to pixels.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), Helper.dipToPixels(this, 100));
                map.animateCamera(cameraUpdate);
            }

        }



    }



    @Override
    public void onClick(View v) {
    }

    /**
     * The request is created before connect because onConnected passes mLocationRequest to
     * requestLocationUpdates.
     */
    protected synchronized void buildGoogleApiClient() {
        createLocationRequest();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Asks for a fix about every 2000 ms and accepts them as often as every 1000 ms when other
        // clients cause faster fixes.
        mLocationRequest.setInterval(2000L);
        mLocationRequest.setFastestInterval(1000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Without either location permission, this starts the permission request and returns null, and
     * the answer arrives in onRequestPermissionsResult. With permission, it returns the GPS
     * provider's last fix, or if there is none, the last fix of the best enabled provider for
     * coarse accuracy.
     */
    private Location getMyLocation()
    {
        Location currentLocation=null;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE_ASK_PERMISSIONS);
        }
        else {
            currentLocation =
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (currentLocation == null) {

                Criteria criteria = new Criteria();
                // Coarse accuracy lets getBestProvider choose a network provider when GPS has no
                // cached fix.
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                currentLocation =
                        locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
            }
        }
        return currentLocation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Fine or coarse location is enough, as in onMapReady; an interrupted request
                // gives no results.
                if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission Granted
                    try
                    {
                        // The client and the layer are set up here because onMapReady skipped them
                        // while permission was missing, before drawMarkers can throw with no point
                        // to show.
                        buildGoogleApiClient();
                        map.setMyLocationEnabled(true);
                        mLocation=getMyLocation();
                        drawMarkers(true);
                    }
                    catch(Exception ex)
                    {
                    }

                }
                break;
        }
    }



    /**
     * Permission is checked again at call time; without it no updates are requested and the map
     * shows only what getMyLocation found.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }
}
