/*
 * Sets up the app's top toolbar on a host activity. Depending on the mode, its left button either
 * acts as a back button or opens a navigation drawer whose entries open other screens, start a
 * scan, send an emergency call or log out. BuildToolbar is the entry point: it installs the
 * toolbar as the support action bar, then calls prepareBackButton or prepareDrawer. The drawer
 * list, its adapter and the item listener share the dataList field, so list positions map straight
 * to entries. The emergency path is two network calls in a row: getReasons fetches reasons and
 * shows a picker, and the chosen reason's id goes to setEmergencyCall.
 */
package com.valridex.odriver.toolbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.valridex.odriver.R;
import com.valridex.odriver.activities.CapturePortraitActivity;
import com.valridex.odriver.activities.InboxActivity;
import com.valridex.odriver.activities.ProfileActivity;
import com.valridex.odriver.activities.ReportsActivity;
import com.valridex.odriver.activities.SettingsActivity;
import com.valridex.odriver.connectivity.module.GetReasonsResult;
import com.valridex.odriver.connectivity.module.Reason;
import com.valridex.odriver.connectivity.module.SetEmergencyResult;
import com.valridex.odriver.connectivity.service.RestClient;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.logic.HotActions;
import com.valridex.odriver.navigationdrawer.CustomDrawerAdapter;
import com.valridex.odriver.navigationdrawer.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainToolBar {
    private ToolBarMode _mode;
    private Activity _activity;
    private AppCompatActivity _actionBarActivity;
    private Class<?> _parentActivity;
    /**
     * Created only in prepareDrawer, so getDrawerToggle returns null when the toolbar was built in
     * Minimized mode.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mainDrawerLayout;
    private ListView mDrawerList;
    private List<DrawerItem> dataList;
    /**
     * Assigned only in fillNavigationDrawer. SelectItem's Inbox case, getReasons and
     * setEmergencyCall read the session and last location from it, so they rely on prepareDrawer
     * having run first.
     */
    OmegaPreferences omegaPreferences;

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * The same context is cast to both Activity and AppCompatActivity, so it must be an
     * AppCompatActivity; any other context throws ClassCastException here.
     */
    public MainToolBar(Context context, Class<?> parentActivity, ToolBarMode mode) {
        _activity = (Activity) context;
        _actionBarActivity = (AppCompatActivity) context;
        _parentActivity = parentActivity;
        _mode = mode;
    }

    public void BuildToolbar(String title) {

        Toolbar toolbar = (Toolbar) _activity.findViewById(R.id.tool_bar);

        Animation slide_down = AnimationUtils.loadAnimation(_activity,
                R.anim.slide_down);
        // Resetting first makes the slide-down run from its first frame each time BuildToolbar is
        // called.
        slide_down.reset();
        toolbar.startAnimation(slide_down);

        // The toolbar must become the support action bar before getSupportActionBar is used on the
        // next lines, which enable a home button without the up arrow.
        _actionBarActivity.setSupportActionBar(toolbar);
        _actionBarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        _actionBarActivity.getSupportActionBar().setHomeButtonEnabled(true);
        ((TextView) _activity.findViewById(R.id.toolbarTitle)).setText(title);

        // Only Minimized hides the refresh and inbox views and gets a back button; Full,
        // MinimizedWithRefresh and MinimizedWithoutBack all get the drawer.
        if (_mode == ToolBarMode.Minimized) {
            _activity.findViewById(R.id.refreshhome).setVisibility(View.GONE);
            _activity.findViewById(R.id.inboxhome).setVisibility(View.GONE);
            prepareBackButton();
        } else {
            prepareDrawer();

        }

    }

    private void prepareDrawer() {
        Button drawerButton = (Button) _activity.findViewById(R.id.OpenNavigationDrawerButton);
        mDrawerList = (ListView) _activity.findViewById(R.id.NavigationDrawer);
        mainDrawerLayout = (DrawerLayout) _activity.findViewById(R.id.drawer_layout);

        this.dataList = new ArrayList<DrawerItem>();

        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dataList is replaced by an empty list because fillNavigationDrawer appends to
                // the current list; without the reset each tap would add seven more entries. The
                // field is reassigned rather than a local so DrawerItemClickListener reads the
                // same list the new adapter shows.
                dataList = new ArrayList<DrawerItem>();
                dataList = fillNavigationDrawer();
                CustomDrawerAdapter adapter = new CustomDrawerAdapter(_activity, R.layout.custom_drawer_item,
                        dataList);
                mDrawerList.setAdapter(adapter);
                mainDrawerLayout.openDrawer(mDrawerList);


            }
        });

        mainDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        dataList = fillNavigationDrawer();


        CustomDrawerAdapter adapter = new CustomDrawerAdapter(_activity, R.layout.custom_drawer_item,
                dataList);
        mDrawerList.setAdapter(adapter);
        // One listener serves every adapter set later, because it reads positions from the
        // dataList field rather than holding its own list.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Both callbacks set the same menu icon and call invalidateOptionsMenu, so the host's
        // options menu is rebuilt on each open and close.
        mDrawerToggle = new ActionBarDrawerToggle(_activity, mainDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {

                _actionBarActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
                _actionBarActivity.invalidateOptionsMenu();
            }


            @Override
            public void onDrawerOpened(View view) {

                _actionBarActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
                _actionBarActivity.invalidateOptionsMenu();

            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mainDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Dispatches a drawer entry by its name. The case strings are the literals passed first to
     * each DrawerItem in fillNavigationDrawer, so a new drawer entry needs a matching case here;
     * an unmatched name reaches default and only marks and closes the drawer.
     */
    private void SelectItem(String name, int position) {
        Intent i;
        switch (name) {
            case "Profile":
                i = new Intent(_activity, ProfileActivity.class);
                _activity.startActivity(i);
                break;
            case "Inbox":
                // Marks the inbox as read through the provider with the stored session before the
                // inbox screen opens.
                Helper.getProvider(_activity).readInboxes(omegaPreferences.getXsession());
                i = new Intent(_activity, InboxActivity.class);
                _activity.startActivity(i);
                break;

            case "Reports":
                i = new Intent(_activity, ReportsActivity.class);
                _activity.startActivity(i);
                break;
            case "Scan":
                i = new Intent(_activity, CapturePortraitActivity.class);
                // Started for a result with the ZXing integrator's request code, so the host
                // activity's onActivityResult can tell this scan result apart from others.
                _activity.startActivityForResult(i, IntentIntegrator.REQUEST_CODE);
                break;

            case "Settings":
                i = new Intent(_activity, SettingsActivity.class);
                _activity.startActivity(i);
                break;
            case "Emergency":
                getReasons();
                break;
            case "Logout":
                Helper.prepareLogoutAlertDialog(_activity, _activity.getString(R.string.logout_confirmation), _activity.getString(R.string.logout));
                break;
            default:
                break;
        }

        // Runs for every entry, including Emergency and Logout whose dialogs open on top, so the
        // tapped row stays checked and the drawer closes.
        mDrawerList.setItemChecked(position, true);
        mainDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Appends seven entries to whatever dataList already holds and returns that same list, so
     * callers must reset dataList first. Each entry pairs a fixed key used by SelectItem with an
     * icon and a label from string resources, so labels can be translated while keys stay the
     * same.
     */
    private List<DrawerItem> fillNavigationDrawer() {
        omegaPreferences = new OmegaPreferences(_activity);
        dataList.add(new DrawerItem("Profile", R.drawable.profile, _activity.getString(R.string.profile)));
        dataList.add(new DrawerItem("Inbox", R.drawable.inbox, _activity.getString(R.string.inbox)));
        dataList.add(new DrawerItem("Reports", R.drawable.ic_reports, _activity.getString(R.string.reports)));
        dataList.add(new DrawerItem("Scan", R.drawable.ic_scanner, _activity.getString(R.string.scan)));
        dataList.add(new DrawerItem("Settings", R.drawable.settings, _activity.getString(R.string.settings)));
        dataList.add(new DrawerItem("Emergency", R.drawable.emergency, _activity.getString(R.string.emergency)));
        dataList.add(new DrawerItem("Logout", R.drawable.logout, _activity.getString(R.string.logout)));

        return dataList;
    }

    /**
     * Asks the CMS service for emergency reasons in the device language and, on success, shows
     * them as a single-choice list; confirming sends the chosen reason to setEmergencyCall. Both
     * callbacks dismiss the provider's progress dialog.
     */
    public void getReasons() {
        final HotActions action = Helper.getProvider(_activity);

        // Falls back to en if reading the default locale throws; otherwise a device set to French
        // sends fr.
        String lang = "en";
        try {
            lang = Locale.getDefault().getLanguage();
        } catch (Exception e) {
        }
        RestClient
                .getInstance(_activity)
                .getCMSService().getReasons(omegaPreferences.getXsession(), "emergency", lang, new Callback<GetReasonsResult>() {
            @Override
            public void success(GetReasonsResult result,
                                Response response) {
                final ArrayAdapter<Reason> arrayAdapter = new ArrayAdapter<Reason>(_activity,
                        android.R.layout.select_dialog_singlechoice);
                // The picker appears only when the response holds at least one reason. A null
                // result, response or list, or an empty list, shows nothing, though the progress
                // dialog is still dismissed below.
                if (result!=null && result.getResponse()!=null && result.getResponse().getReasons() != null && result.getResponse().getReasons().size()> 0) {
                    for (int index = 0; index < result.getResponse().getReasons().size(); index++) {
                        arrayAdapter.add(result.getResponse().getReasons().get(index));
                    }

                    // Row 0 starts checked, so pressing OK without touching the list sends the
                    // first reason. With reasons A, B and C and B tapped, getCheckedItemPosition
                    // returns 1 and B's id is sent.
                    new AlertDialog.Builder(_activity)
                            .setSingleChoiceItems(arrayAdapter, 0, null)
                            .setPositiveButton(
                                    _activity.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            int selectedPosition = ((AlertDialog) dialog)
                                                    .getListView()
                                                    .getCheckedItemPosition();

                                            Reason item = arrayAdapter.getItem(selectedPosition);

                                            setEmergencyCall(item.getId());
                                            dialog.dismiss();
                                        }
                                    }).show();
                }

                action.dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                action.dismissDialog();
                Helper.prepareDialog(_activity, _activity.getString(R.string.error), error.getMessage());
            }
        });
    }

    /**
     * Posts the emergency with the reason id as a string (7 becomes "7") and the last stored
     * latitude and longitude. It then shows a thank-you dialog or the error message, dismissing
     * the progress dialog first in both cases.
     */
    public void setEmergencyCall(int reasonId) {
        final HotActions action = Helper.getProvider(_activity);
        RestClient
                .getInstance(_activity)
                .getCMSService().setEmergencyCall(omegaPreferences.getXsession(), "" + reasonId,
                omegaPreferences.getLastLatitude(), omegaPreferences.getLastLongitude(), new Callback<SetEmergencyResult>() {
            @Override
            public void success(SetEmergencyResult result,
                                Response response) {
                action.dismissDialog();
                Helper.prepareDialog(_activity, _activity.getString(R.string.thankyoufor), "");

            }

            @Override
            public void failure(RetrofitError error) {
                action.dismissDialog();
                Helper.prepareDialog(_activity, _activity.getString(R.string.error), error.getMessage());
            }
        });
    }

    /**
     * Maps a tapped row to its entry in dataList and skips entries whose name is null.
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (dataList.get(position).getItemName() != null) {
                SelectItem(dataList.get(position).getItemName(), position);
            }
        }
    }

    /**
     * Reuses the drawer-open button as a back button: it swaps in a back-arrow background and
     * makes a tap behave like the system Back key.
     */
    private void prepareBackButton() {
        Button backButton = (Button) _activity.findViewById(R.id.OpenNavigationDrawerButton);
        backButton.setBackgroundResource(R.drawable.ic_arrow_back_white_36dp);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _activity.onBackPressed();
            }
        });
    }


}
