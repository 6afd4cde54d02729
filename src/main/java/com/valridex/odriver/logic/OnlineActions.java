/*
 * Networked versions of the driver actions: each method sends an asynchronous Retrofit request
 * through RestClient's CMS service, and its callback updates OmegaPreferences or views of the
 * activity held in _context, then calls dismissDialog on both success and failure. Login stores
 * the session from the x-session response header. setDevice, logout, startOrder and deliveredOrder
 * read that stored session back, while the other requests use the session their caller passes.
 * Order and inbox changes reload their list from the server on success. The view lookups, finish()
 * and the Play Services dialog cast _context to Activity, so it must be one.
 */
package com.valridex.odriver.logic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valridex.odriver.R;
import com.valridex.odriver.activities.LoginActivity;
import com.valridex.odriver.adapters.InboxAdapter;
import com.valridex.odriver.adapters.OrderAdapter;
import com.valridex.odriver.adapters.ReportsAdapter;
import com.valridex.odriver.connectivity.module.ConfigResult;
import com.valridex.odriver.connectivity.module.Inbox;
import com.valridex.odriver.connectivity.module.InboxResult;
import com.valridex.odriver.connectivity.module.LoginResponse;
import com.valridex.odriver.connectivity.module.LoginResult;
import com.valridex.odriver.connectivity.module.LogoutResult;
import com.valridex.odriver.connectivity.module.Meta;
import com.valridex.odriver.connectivity.module.Order;
import com.valridex.odriver.connectivity.module.OrdersDeliveredByDriverResult;
import com.valridex.odriver.connectivity.module.OrdersResult;
import com.valridex.odriver.connectivity.module.ReportOrder;
import com.valridex.odriver.connectivity.module.SetDeviceResult;
import com.valridex.odriver.connectivity.service.RestClient;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.push.PushService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * _context and dismissDialog are inherited from HotActions, as neither is declared here; the
 * constructor hands both the context and the progress dialog to it.
 */
public class OnlineActions extends HotActions {
    /**
     * Request code given to the Play Services error dialog so the activity can match the result it
     * gets back.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Shared store for session, logged-in user, last username, order count, alert setting and last
     * known location; built in the constructor and rebuilt in the getOrders callbacks if found
     * null.
     */
    private OmegaPreferences omegaPreferences;

    public OnlineActions(final Context context, final ProgressDialog progressDialog) {
        super(context, progressDialog);
        omegaPreferences = new OmegaPreferences(context);
    }

    @Override
    public void login(String username, String password, String platform, String sandbox, String deviceId) {
        // Only a response whose meta status is "OK" logs in; any other status, like a transport
        // failure, just dismisses the dialog and leaves the login screen open.
        RestClient.getInstance(_context).getCMSService().login(username, password, platform, sandbox, deviceId, new retrofit.Callback<LoginResult>() {
            @Override
            public void success(LoginResult loginResult, Response response) {
                Meta meta = loginResult.getMeta();
                if (meta.getStatus().equals("OK")) {
                    List<Header> headers = response.getHeaders();
                    // Header names are compared without regard to case and the first match wins;
                    // with no such header the previously stored session is kept.
                    for (int i = 0; i < headers.size(); i++) {
                        if (headers.get(i).getName().equalsIgnoreCase("x-session")) {
                            String xSession = headers.get(i).getValue();
                            omegaPreferences.setXsession(xSession);
                            break;
                        }
                    }
                    // The whole login response is saved because getReports later reads the brand
                    // currency from it.
                    omegaPreferences.setAuthUserResponse(loginResult.getResponse());
                    omegaPreferences.setLastUsername(loginResult.getResponse().getUser().getUsername());

                    // Push registration is best effort: a null or empty token skips it and any
                    // exception is swallowed, so login still completes.
                    try {
                        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                        if (null != refreshedToken && !refreshedToken.equals("")) {
                            //Send the token to the server
                            PushService.sendRegistrationToServer(_context, refreshedToken);
                        }
                    } catch (Exception ex) {
                    }

                    ((Activity)_context).finish();
                    // finish() only schedules the activity to close, so the flag and navigation
                    // below still run with _context.
                    omegaPreferences.setLoggedIn(true);
                    moveFromLoginToHome();
                }

                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void setDevice(String xSession, String platform, String sandbox, String deviceId, String token) {
        // The stored session is sent; the xSession argument is not read.
        RestClient.getInstance(_context).getCMSService().setDevice(omegaPreferences.getXsession(), platform, sandbox, deviceId, token, new retrofit.Callback<SetDeviceResult>() {
            @Override
            public void success(SetDeviceResult setDeviceResult, Response response) {
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void logout(String xSession) {
        // Success and failure run identical steps, so the app is logged out locally even when the
        // server call fails.
        RestClient.getInstance(_context).getCMSService().logout(omegaPreferences.getXsession(), new retrofit.Callback<LogoutResult>() {
            @Override
            public void success(LogoutResult logoutResult, Response response) {
                // The username must be read before the preferences are cleared and written back
                // afterwards, or clearing would lose it.
                String lastLoggedIn = omegaPreferences.getLastUsername();
                Helper.clearSharedPreferences(_context);
                omegaPreferences.setLastUsername(lastLoggedIn);
                omegaPreferences.setLoggedIn(false);

                Intent intent = new Intent(_context, LoginActivity.class);
                _context.startActivity(intent);
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                String lastLoggedIn = omegaPreferences.getLastUsername();
                Helper.clearSharedPreferences(_context);
                omegaPreferences.setLastUsername(lastLoggedIn);
                omegaPreferences.setLoggedIn(false);

                Intent intent = new Intent(_context, LoginActivity.class);
                _context.startActivity(intent);
                dismissDialog();
            }
        });
    }

    @Override
    public void getOrders(String xSession, final Animation orderAnimation) {
        // Badge variant: updates ordersBtn in the current activity. A non-empty list may ring and
        // vibrate (per the alert preference), applies the animation if one was given and enables
        // the button; an empty list disables it. A null list leaves both the button and the stored
        // count untouched.
        RestClient.getInstance(_context).getCMSService().getOrders(xSession, new retrofit.Callback<OrdersResult>() {
            @Override
            public void success(OrdersResult ordersResult, Response response) {
                // findViewById returns null when the current layout has no such button; the checks
                // below skip the label then, but the alert still plays.
                Button ordersBtn = ((Button) ((Activity)_context).findViewById(R.id.ordersBtn));
                List<Order> orders = ordersResult.getResponse().getOrders();
                if(orders != null){
                    if (orders.size() > 0) {
                        if (omegaPreferences.getEnabledAlertAndVibration()) {
                            playRingtoneAndVibration();
                        }
                        if (ordersBtn != null) {
                            if (null != orderAnimation) {
                                ordersBtn.setAnimation(orderAnimation);
                            }
                            // The label is the resource text followed directly by the count, e.g.
                            // 3 orders gives that text plus "3".
                            ordersBtn.setText(_context.getResources().getString(R.string.ordersnum) + orders.size());
                            ordersBtn.setEnabled(true);
                        }
                    } else {
                        if (ordersBtn != null) {
                            ordersBtn.clearAnimation();
                            ordersBtn.setEnabled(false);
                            ordersBtn.setText(_context.getResources().getString(R.string.noorders));
                            ordersBtn.setVisibility(View.VISIBLE);
                        }
                    }

                    if (omegaPreferences == null) {
                        omegaPreferences = new OmegaPreferences(_context);
                    }

                    // The stored count is updated whether or not the button was found.
                    omegaPreferences.setOrdersNumber(orders.size());
                }
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void getReports(String xSession) {
        // The request carries the last latitude and longitude kept in preferences.
        RestClient.getInstance(_context).getCMSService().getOrdersDeliveredByDriver(xSession, omegaPreferences.getLastLatitude(), omegaPreferences.getLastLongitude(), new retrofit.Callback<OrdersDeliveredByDriverResult>() {
            @Override
            public void success(OrdersDeliveredByDriverResult resultObject, Response response) {
                // A null at any level skips all view updates; the dialog is still dismissed.
                if (null != resultObject && null != resultObject.getResponse() && null != resultObject.getResponse().getOrders()) {
                    List<ReportOrder> orders = resultObject.getResponse().getOrders();
                    ReportsAdapter adapter = new ReportsAdapter(_context, R.layout.item_order, orders);
                    ((ListView) ((Activity) _context).findViewById(R.id.reportsListView)).setAdapter(adapter);
                    RelativeLayout bottomLayout = (RelativeLayout) ((Activity) _context).findViewById(R.id.bottomLayout);
                    TextView ordersCount = (TextView) ((Activity) _context).findViewById(R.id.ordersCountValueTxt);
                    TextView ordersAmount = (TextView) ((Activity) _context).findViewById(R.id.ordersAmountValueTxt);
                    TextView totalOnline = (TextView) ((Activity) _context).findViewById(R.id.totalonlineValueTxt);
                    TextView totalCash = (TextView) ((Activity) _context).findViewById(R.id.totalcashValueTxt);
                    if (null != orders && orders.size() > 0) {
                        bottomLayout.setVisibility(View.VISIBLE);
                        // Sums by payment type: type 1 goes to cash, type 2 to online, any other
                        // type to neither. Prices 10 (type 1), 25 (type 2) and 5 (type 3) give
                        // cash 10 and online 25.
                        float onLineTotal = 0;
                        float cashTotal = 0;
                        for (int i = 0; i < orders.size(); i++) {
                            if (orders.get(i).getPayment_type() == 1) {
                                cashTotal += orders.get(i).getPrice();
                            }
                            if (orders.get(i).getPayment_type() == 2) {
                                onLineTotal += orders.get(i).getPrice();
                            }
                        }

                        LoginResponse userResponse = omegaPreferences.getAuthUserResponse();
                        // Count and overall amount come from the server's own fields, not from the
                        // list, so they need not equal the two sums computed above.
                        ordersCount.setText(String.valueOf(resultObject.getResponse().getOrders_count()));
                        // Each amount is rounded to a whole number, grouped and followed by the
                        // brand currency, e.g. total 1234.6 shows as "1,235" and a space before
                        // the currency.
                        ordersAmount.setText(getFormattedCurrency(String.valueOf(resultObject.getResponse().getTotal())) + " " + userResponse.getBrand().getCurrency());
                        totalOnline.setText(getFormattedCurrency(String.valueOf(onLineTotal)) + " " + userResponse.getBrand().getCurrency());
                        totalCash.setText(getFormattedCurrency(String.valueOf(cashTotal)) + " " + userResponse.getBrand().getCurrency());
                    } else {
                        bottomLayout.setVisibility(View.GONE);
                    }
                }
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void getOrders(String xSession) {
        // List variant: fills ordersListView and, when the list is not null, broadcasts its size
        // locally under action "resresh_buttonlabel" with extra "orderscnt" for any registered
        // receiver.
        RestClient.getInstance(_context).getCMSService().getOrders(xSession, new retrofit.Callback<OrdersResult>() {
            @Override
            public void success(OrdersResult ordersResult, Response response) {
                List<Order> orders = ordersResult.getResponse().getOrders();
                // The adapter is set even when orders is null; only the broadcast and the stored
                // count are skipped in that case.
                OrderAdapter adapter = new OrderAdapter(_context, R.layout.item_order, orders);
                ListView listView = ((ListView) ((Activity) _context).findViewById(R.id.ordersListView));
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Order selectedOrder = (Order) view.getTag(R.id.TAG_SELECTEDORDER);
                    }
                });
                if (null != orders) {
                    Intent intent = new Intent("resresh_buttonlabel");
                    intent.putExtra("orderscnt", orders.size());
                    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
                }
                // Guard kept in case the field was cleared before the callback arrived.
                if (omegaPreferences == null) {
                    omegaPreferences = new OmegaPreferences(_context);
                }
                if (null != orders) {
                    omegaPreferences.setOrdersNumber(orders.size());
                }
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void getInboxes(String xSession) {
        RestClient.getInstance(_context).getCMSService().getInboxes(xSession, new retrofit.Callback<InboxResult>() {
            @Override
            public void success(InboxResult inboxResult, Response response) {
                // Rebuilds the inbox list with a fresh adapter on every load.
                ArrayList<Inbox> inboxes = inboxResult.getResponse().getInboxes();
                InboxAdapter adapter = new InboxAdapter(_context, R.layout.item_inbox, inboxes);
                ListView listView = ((ListView) ((Activity) _context).findViewById(R.id.inboxListView));
                listView.setAdapter(adapter);
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void readInboxes(String xSession) {
        // Nothing is refreshed after marking inboxes read; the result only ends the progress
        // dialog.
        RestClient.getInstance(_context).getCMSService().readInboxes(xSession, new retrofit.Callback<Meta>() {
            @Override
            public void success(Meta meta, Response response) {
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void deleteInbox(String xSession, String inboxId, InboxAdapter adapter) {
        // On success the inbox list is reloaded from the server with the same session, which
        // rebuilds its adapter.
        RestClient.getInstance(_context).getCMSService().deleteInbox(xSession, inboxId, new retrofit.Callback<Meta>() {
            @Override
            public void success(Meta meta, Response response) {
                getInboxes(xSession);
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void startOrder(String xSession, String orderId, final OrderAdapter adapter) {
        // Uses the stored session and last known location; on success the one-argument getOrders
        // reloads ordersListView and broadcasts the new count.
        RestClient.getInstance(_context).getCMSService().startOrder(omegaPreferences.getXsession(), orderId, omegaPreferences.getLastLatitude(), omegaPreferences.getLastLongitude(), new retrofit.Callback<Meta>() {
            @Override
            public void success(Meta meta, Response response) {
                getOrders(omegaPreferences.getXsession());
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void deliveredOrder(String xSession, String orderId, OrderAdapter adapter, String lat, String lng) {
        // lat and lng are forwarded as the caller gave them. The list is then refreshed from the
        // server.
        RestClient.getInstance(_context).getCMSService().deliveredOrder(omegaPreferences.getXsession(), orderId, lat, lng, new retrofit.Callback<Meta>() {
            @Override
            public void success(Meta meta, Response response) {
                // Calls the one-argument getOrders, so the list view is rebuilt rather than the
                // badge button.
                getOrders(omegaPreferences.getXsession());
                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    @Override
    public void getConfig() {
        // The dialog is dismissed before the version check, so the update prompt is not shown over
        // the progress dialog.
        RestClient.getInstance(_context).getCMSService().getConfig(new retrofit.Callback<ConfigResult>() {
            @Override
            public void success(final ConfigResult configResult, Response response) {
                dismissDialog();
                // versionName is parsed as a float: "1.10" becomes 1.1 and so compares below
                // "1.5", and a name like "1.2.3" throws, leaving 0 so no prompt is shown.
                float runningAppVersion = 0f;
                try {
                    PackageInfo pInfo = Helper.getVersion(_context);
                    runningAppVersion = Float.parseFloat(pInfo.versionName);
                } catch (Exception ex) {
                }
                // The prompt appears only when the server version is positive, the local version
                // parsed to a positive value and the server version is higher, e.g. server 1.5
                // against app "1.4".
                if (configResult.getResponse().getAndroid_version() > 0f && runningAppVersion > 0f && configResult.getResponse().getAndroid_version() > runningAppVersion) {
                    DialogInterface.OnClickListener myOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button opens the store page; the dialog cannot be
                            // cancelled, so that button is the only way to close it.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.valridex.odriver"));
                                _context.startActivity(browserIntent);
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    builder.setMessage(_context.getString(R.string.newversionmsg)).setTitle(_context.getResources().getString(R.string.update)).setCancelable(false).setPositiveButton(_context.getResources().getString(R.string.update), myOnClickListener).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog();
            }
        });
    }

    /**
     * Returns true only on SUCCESS. For an error the user can resolve it shows the Play Services
     * dialog on the activity; either way an error returns false.
     */
    protected boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) _context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Plays the default notification sound and vibrates for 1200 ms; any exception, e.g. a null
     * ringtone or a SecurityException without the vibrate permission, is swallowed so polling
     * continues.
     */
    public void playRingtoneAndVibration() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(_context, notification);
            r.play();
            Vibrator v = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1200);
        } catch (Exception e) {
        }
    }

    /**
     * Formats a numeric string as a whole number with comma grouping. DecimalFormat rounds
     * half-even by default, so "1234.5" gives "1,234" and "1235.5" gives "1,236". A null string
     * gives "", and a non-numeric one throws NumberFormatException to the caller.
     */
    public static String getFormattedCurrency(String value) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(0);

        // The separators are set explicitly so the output does not follow the device locale, e.g.
        // a comma decimal separator.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        decimalFormat.setDecimalFormatSymbols(symbols);

        if (value == null) {
            return "";
        }
        double d = Double.parseDouble(value);

        return decimalFormat.format(d);
    }

}
