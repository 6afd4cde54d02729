package com.valridex.odriver.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The app's scanner screen, on zxing-android-embedded's capture screen.
 */
public class MyCaptureActivity extends CaptureActivity {
}
