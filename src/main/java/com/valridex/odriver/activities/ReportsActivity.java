/*
 * Opens the reports screen with a minimized toolbar, looks up the reports list view, and asks the
 * provider from Helper to fetch reports with the session token stored in OmegaPreferences.
 */
package com.valridex.odriver.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.valridex.odriver.R;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.toolbar.MainToolBar;
import com.valridex.odriver.toolbar.ToolBarMode;

public class ReportsActivity extends AppCompatActivity {
    private OmegaPreferences omegaPreferences;
    private ListView reportsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        omegaPreferences = new OmegaPreferences(this);
        MainToolBar mainToolBar = new MainToolBar(this, MainActivity.class, ToolBarMode.Minimized);
        mainToolBar.BuildToolbar(getResources().getString(R.string.reports));

        reportsListView = (ListView) findViewById(R.id.reportsListView);

        // The fetch runs once each time the activity is created; this class does not handle the
        // result.
        Helper.getProvider(this).getReports(omegaPreferences.getXsession());
    }
}
