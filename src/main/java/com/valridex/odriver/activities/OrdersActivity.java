/*
 * Opens the orders screen with a minimized toolbar and asks the provider from Helper to fetch
 * orders with the session token stored in OmegaPreferences. This class does not handle the fetched
 * data and keeps no other state.
 */
package com.valridex.odriver.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valridex.odriver.R;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.toolbar.MainToolBar;
import com.valridex.odriver.toolbar.ToolBarMode;

public class OrdersActivity extends AppCompatActivity {
    private OmegaPreferences omegaPreferences;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        omegaPreferences = new OmegaPreferences(this);
        MainToolBar mainToolBar = new MainToolBar(this, MainActivity.class, ToolBarMode.Minimized);
        mainToolBar.BuildToolbar(getResources().getString(R.string.orders));
        // The fetch starts only in onCreate, so the orders reload only when the activity is
        // created again.
        Helper.getProvider(this).getOrders(omegaPreferences.getXsession());
    }
}
