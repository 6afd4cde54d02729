/*
 * Adds a portrait capture layout to the screen that MyCaptureActivity sets up, asks for camera
 * permission at runtime on Android 6.0 and later, and closes the screen when its close button is
 * tapped. The layout goes in through addContentView after super.onCreate, so it is added next to
 * whatever content the parent set instead of replacing it. The permission result comes back to
 * onRequestPermissionsResult but changes nothing on screen.
 */
package com.valridex.odriver.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.valridex.odriver.R;

public class CapturePortraitActivity extends MyCaptureActivity implements View.OnClickListener {

    /**
     * Request code that links the camera permission request to its case in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private ImageView closebutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so the root's XML layout params are dropped, and
        // the next line supplies full-screen params explicitly.
        View v = inflater.inflate(R.layout.activity_capture_portrait, null);
        addContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Runtime permission checks exist only from API 23 (M); earlier versions grant camera
        // access at install time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int hasCameraPermission = checkSelfPermission(android.Manifest.permission.CAMERA);
            // The close button is wired whether or not the permission has to be requested.
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                        REQUEST_CODE_ASK_PERMISSIONS);
                closebutton = (ImageView) findViewById(R.id.closebutton);
                closebutton.setOnClickListener(this);
            } else {
                closebutton = (ImageView) findViewById(R.id.closebutton);
                closebutton.setOnClickListener(this);
            }
        } else {
            closebutton = (ImageView) findViewById(R.id.closebutton);
            closebutton.setOnClickListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // The grant result is not acted on.
                break;
            default:
                // Results for any other request code are passed up to the parent activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button ends the activity; clicks from any other view are ignored.
        if (v.getId() == R.id.closebutton) {
            this.finish();
        }
    }

}
