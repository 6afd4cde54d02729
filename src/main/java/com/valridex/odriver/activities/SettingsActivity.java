/*
 * Shows two switches that read and write settings held by OmegaPreferences: one for alerts and
 * vibration, one for location tracking. Toggling the tracking switch also sends a local broadcast,
 * "start_tracker" or "stop_tracker", so a receiver registered elsewhere in the app can start or
 * stop tracking. onCreate attaches the listeners first and only then sets each switch from the
 * stored value, so the listeners also see that initial setting.
 */
package com.valridex.odriver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.valridex.odriver.R;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.toolbar.MainToolBar;
import com.valridex.odriver.toolbar.ToolBarMode;

public class SettingsActivity extends AppCompatActivity
{
    private Switch alertAndVibrationSwitch;
    private Switch enableLocationSwitch;
    private TextView languageTextView;
    private TextView currentlanguageTextView;
    private OmegaPreferences omegaPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The toolbar is built in its minimized mode with the localized settings title, with
        // MainActivity as the class given to MainToolBar.
        new MainToolBar(this, MainActivity.class, ToolBarMode.Minimized).BuildToolbar(getResources().getString(R.string.settings));
        omegaPreferences = new OmegaPreferences(this);

        alertAndVibrationSwitch = (Switch) findViewById(R.id.alertandvibrationSwitch);
        enableLocationSwitch = (Switch) findViewById(R.id.enableLocationSwitch);

        // Each change is written straight to preferences; there is no separate save step.
        alertAndVibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                if (checked)
                {
                    omegaPreferences.setEnabledAlertAndVibration(true);
                }
                else {
                    omegaPreferences.setEnabledAlertAndVibration(false);
                }
            }
        });

        enableLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                if (checked)
                {
                    omegaPreferences.setEnableTracking(true);
                    // The action strings must match what the tracking receiver listens for;
                    // LocalBroadcastManager delivers only within this app's process.
                    Intent startTracker = new Intent("start_tracker");
                    LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(startTracker);
                }
                else {
                    omegaPreferences.setEnableTracking(false);
                    Intent stopTracker = new Intent("stop_tracker");
                    LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(stopTracker);
                }
            }
        });

        // Because the listeners are already attached, setChecked fires onCheckedChanged whenever
        // the stored value differs from the switch's current state; for location that re-saves the
        // value and sends the broadcast again.
        if (omegaPreferences.getEnabledAlertAndVibration())
        {
            alertAndVibrationSwitch.setChecked(true);
        }
        else {
            alertAndVibrationSwitch.setChecked(false);
        }

        if (omegaPreferences.getEnabledTracking())
        {
            enableLocationSwitch.setChecked(true);
        }
        else {
            enableLocationSwitch.setChecked(false);
        }

    }
}
