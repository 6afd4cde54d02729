/*
 * Shows a driver's orders as list rows with customer, address, phone, total and payment type, plus
 * buttons to accept, deliver, open details, open a map and dial the customer. Each button stores
 * its row position as a tag, and one shared listener per button kind reads it back to find the
 * order in the orders list. The deliver flow chains network calls through RestClient: choosing not
 * delivered fetches reasons, picking one posts it, and success reloads the orders into a new
 * adapter on the activity's ordersListView. Dialogs from the HotActions returned by
 * Helper.getProvider are dismissed in each callback.
 */
package com.valridex.odriver.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valridex.odriver.R;
import com.valridex.odriver.activities.DetailsOrderActivity;
import com.valridex.odriver.activities.MapActivity;
import com.valridex.odriver.connectivity.module.GetReasonsResult;
import com.valridex.odriver.connectivity.module.LoginResponse;
import com.valridex.odriver.connectivity.module.NotDeliveredResult;
import com.valridex.odriver.connectivity.module.Order;
import com.valridex.odriver.connectivity.module.OrdersResult;
import com.valridex.odriver.connectivity.module.Reason;
import com.valridex.odriver.connectivity.service.RestClient;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.logic.HotActions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderAdapter extends ArrayAdapter<Order>
{
    private Context context;
    private int resourceId;
    private List<Order> orders;
    /**
     * Read once at construction; getView uses its brand currency for every total, so a currency
     * change shows only in a newly built adapter.
     */
    private LoginResponse loginResponse;
    /**
     * Replaced by a fresh instance in each network method before the session value and last
     * location are read.
     */
    private OmegaPreferences omegaPreferences;

    /**
     * Context must be an Activity: getView and getOrders both cast it.
     */
    public OrderAdapter(Context context, int resource, List<Order> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resourceId = resource;
        this.orders = objects;
        omegaPreferences = new OmegaPreferences(context);
        loginResponse = omegaPreferences.getAuthUserResponse();
    }

    /**
     * Swaps in a new list but only empties the base ArrayAdapter when the list is null or empty;
     * getCount and getView read from this field, not the base adapter.
     */
    public void setData(List<Order> objects)
    {
        this.orders = objects;
        if (orders == null || orders.size() <=0) {
            clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counting from the field rather than the base adapter keeps getCount in step with
        // setData; a null list gives 0 rows.
        return orders == null ? 0 : orders.size();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder viewHolder = null;
        Order order = null;
        if (v == null)
        {
            v = ((Activity)context).getLayoutInflater().inflate(R.layout.item_order, null);
            viewHolder = new ViewHolder();
            viewHolder.txt_name = (TextView) v.findViewById(R.id.txt_name);
            viewHolder.txt_address = (TextView) v.findViewById(R.id.txt_address);
            viewHolder.txt_address_details = (TextView) v.findViewById(R.id.txt_address_details);
            viewHolder.txt_mobile = (TextView) v.findViewById(R.id.txt_mobile);
            viewHolder.txt_mobile_value = (TextView) v.findViewById(R.id.txt_mobile_value);
            viewHolder.txt_net_total = (TextView) v.findViewById(R.id.txt_net_total);
            viewHolder.txt_net_total_value = (TextView) v.findViewById(R.id.txt_net_total_value);
            viewHolder.txt_payment_value = (TextView) v.findViewById(R.id.txt_payment_value);
            viewHolder.txt_payment = (TextView) v.findViewById(R.id.txt_payment);
            viewHolder.txt_change = (TextView) v.findViewById(R.id.txt_change);
            viewHolder.txt_change_value = (TextView) v.findViewById(R.id.txt_change_value);
            viewHolder.btn_details = (TextView) v.findViewById(R.id.btn_details);
            viewHolder.btn_map = (ImageView) v.findViewById(R.id.btn_map);
            viewHolder.btn_call = (ImageView) v.findViewById(R.id.btn_call);
            viewHolder.btn_acceptorder = (Button) v.findViewById(R.id.startBtn);
            viewHolder.btn_deliver = (Button) v.findViewById(R.id.deliverBtn);
            v.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) v.getTag();
        }

        order = orders.get(position);
        // A latitude of exactly 0 is taken as no location, so the map button is disabled for that
        // row.
        if (order.getCustomer_lat() == 0.0f)
        {
            viewHolder.btn_map.setEnabled(false);
        } else {
            viewHolder.btn_map.setEnabled(true);
        }


        // Status 1 allows only delivering and status 0 only accepting; any other value leaves both
        // buttons' enabled state unchanged.
        if (order.getStatus() == 1)
        {
            viewHolder.btn_acceptorder.setEnabled(false);
            viewHolder.btn_deliver.setEnabled(true);

        }
        else if (order.getStatus() == 0)
        {
            viewHolder.btn_acceptorder.setEnabled(true);
            viewHolder.btn_deliver.setEnabled(false);

        }

        // Payment type 2 shows the online-payment label; every other value shows cash on delivery.
        if (order.getPayment_type() == 2)
        {
            viewHolder.txt_payment_value.setText(context.getString(R.string.onlinepayment));
        } else {
            viewHolder.txt_payment_value.setText(context.getString(R.string.cashondelivery));
        }


        viewHolder.txt_name.setText(order.getCustomer_fname() + " " + order.getCustomer_lname());
        viewHolder.txt_address.setText(order.getCustomer_city() + ", " + order.getCustomer_street());
        viewHolder.txt_mobile_value.setText(order.getCustomer_phone());
        // The price goes through getFormattedCurrency, so a price of 3.5 shows as "4" followed by
        // the brand currency.
        viewHolder.txt_net_total_value.setText(getFormattedCurrency(String.valueOf(order.getPrice())) + " " + loginResponse.getBrand().getCurrency());
        // Positions are set on every bind because reused rows move to new positions; the listeners
        // read them back with the same R.string.TAG_POSITION key.
        viewHolder.btn_acceptorder.setTag(R.string.TAG_POSITION, position);
        viewHolder.btn_acceptorder.setOnClickListener(acceptOnClickListener);
        viewHolder.btn_deliver.setTag(R.string.TAG_POSITION, position);
        viewHolder.btn_deliver.setOnClickListener(deliverOnClickListener);
        viewHolder.btn_details.setTag(R.string.TAG_POSITION, position);
        viewHolder.btn_details.setOnClickListener(detailsOnClickListener);
        viewHolder.btn_map.setTag(R.string.TAG_POSITION, position);
        viewHolder.btn_map.setOnClickListener(mapOnClickListener);
        viewHolder.btn_call.setTag(R.string.TAG_POSITION, position);
        viewHolder.btn_call.setOnClickListener(callOnClickListener);

        return v;
    }

    private View.OnClickListener acceptOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

             // The tag was set in getView, so a click maps to the order the row was last bound to.
             final int position = (int) v.getTag(R.string.TAG_POSITION);
             final Order order = orders.get(position);

            // Passes the order id as a string, with this adapter, to the provider.
            Helper.getProvider(context).startOrder(null, ""+order.getId(), OrderAdapter.this);

        }
    };

    private View.OnClickListener deliverOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {

            final int position = (int) v.getTag(R.string.TAG_POSITION);
            final Order order = orders.get(position);

            // Item order matters: the OK handler below maps checked position 0 to delivered and 1
            // to not delivered.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
            arrayAdapter.add(context.getString(R.string.delivered));
            arrayAdapter.add(context.getString(R.string.notdelivered));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.selectaction))
                    .setSingleChoiceItems(arrayAdapter, 0, null)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int position)
                        {
                            // For the OK button the second argument is the button id, not the
                            // choice, so the selection is read from the list view; item 0 is
                            // preselected.
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            switch (selectedPosition)
                            {
                                case 0 : // delivered
                                    // The last stored latitude and longitude are sent with the
                                    // delivered call.
                                    Helper.getProvider(context).deliveredOrder(null, "" + order.getId(), OrderAdapter.this, omegaPreferences.getLastLatitude(), omegaPreferences.getLastLongitude());
                                    break;
                                case 1 : // get reasons
                                    getReasons(order.getId());
                                    break;
                            }
                            dialog.dismiss();
                        }
                    }).show();
        }
    };

    private View.OnClickListener detailsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (int) v.getTag(R.string.TAG_POSITION);
            final Order order = orders.get(position);
            Intent intent = new Intent(context, DetailsOrderActivity.class);
            // The Order goes in as an extra under "tag_orderdetails", so Order must be
            // Serializable or Parcelable for putExtra to accept it.
            intent.putExtra("tag_orderdetails", order);
            context.startActivity(intent);
        }
    };

    private View.OnClickListener mapOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            final int position = (int) v.getTag(R.string.TAG_POSITION);
            final Order order = orders.get(position);
            Intent intent = new Intent(context, MapActivity.class);
            intent.putExtra("order", order);
            context.startActivity(intent);
        }
    };

    private View.OnClickListener callOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            final int position = (int) v.getTag(R.string.TAG_POSITION);
            final Order order = orders.get(position);
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            Uri number = Uri.parse("tel:" + order.getCustomer_phone());
            Intent intent = new Intent(Intent.ACTION_DIAL, number);
            context.startActivity(intent);
        }
    };

    public void getReasons(final int orderId) {

        // Every callback path dismisses its progress dialog.
        final HotActions action = Helper.getProvider(context);

        // "en" is kept only if reading the default locale throws.
        String lang = "en";
        try {
            lang = Locale.getDefault().getLanguage();
        } catch (Exception e) {
        }

        omegaPreferences = new OmegaPreferences(context);
        // Asks for reasons of type "notdelivered" in the device language, sending the value from
        // getXsession.
        RestClient.getInstance(context).getCMSService().getReasons(omegaPreferences.getXsession(), "notdelivered", lang, new Callback<GetReasonsResult>() {
            @Override
            public void success(GetReasonsResult getReasonsResult, Response response)
            {
                final ArrayAdapter<Reason> arrayAdapter = new ArrayAdapter<Reason>(context, android.R.layout.select_dialog_singlechoice);
                // Reasons are added in the order the server returns them, so dialog positions
                // match list indexes.
                for (int i=0; i<getReasonsResult.getResponse().getReasons().size(); i++)
                {
                    arrayAdapter.add(getReasonsResult.getResponse().getReasons().get(i));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setSingleChoiceItems(arrayAdapter, 0, null)
                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position)
                            {
                                // The checked position indexes the reasons adapter; the first
                                // reason starts preselected.
                                int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                Reason selectedReason = arrayAdapter.getItem(selectedPosition);
                                setNotDeliveredOrders(orderId, selectedReason.getId());
                                dialog.dismiss();
                            }
                        }).show();
                // The provider's dialog is dismissed only after the reasons dialog has been shown.
                action.dismissDialog();
            }

            @Override
            public void failure(RetrofitError error)
            {
                action.dismissDialog();
                Helper.prepareDialog(context, context.getString(R.string.error), error.getMessage());
            }
        });
    }

    public void setNotDeliveredOrders(int orderId, int reasonId) {

        final HotActions action = Helper.getProvider(context);
        omegaPreferences = new OmegaPreferences(context);
        // Sends the order and reason ids as strings along with the last stored location.
        RestClient.getInstance(context).getCMSService().setNotDeliveredOrders(omegaPreferences.getXsession(), ""+orderId, ""+reasonId, omegaPreferences.getLastLatitude(), omegaPreferences.getLastLongitude(), new Callback<NotDeliveredResult>() {
            @Override
            public void success(NotDeliveredResult notDeliveredResult, Response response) {
                action.dismissDialog();
                Helper.prepareDialog(context, context.getString(R.string.thankyoufor), "");
                // Reloads the orders so the list reflects the order's new state.
                getOrders();
            }

            @Override
            public void failure(RetrofitError error) {
                action.dismissDialog();
                Helper.prepareDialog(context, context.getString(R.string.error), error.getMessage());
            }
        });

    }

    public void getOrders() {

        final HotActions action = Helper.getProvider(context);
        omegaPreferences = new OmegaPreferences(context);
        RestClient.getInstance(context).getCMSService().getOrders(omegaPreferences.getXsession(), new Callback<OrdersResult>() {
            @Override
            public void success(OrdersResult ordersResult, Response response) {
                List<Order> orderList = ordersResult.getResponse().getOrders();
                // Rather than updating this adapter, a new OrderAdapter is built and set on the
                // activity's ordersListView, so the hosting activity must contain that view id.
                OrderAdapter orderAdapter = new OrderAdapter(context, R.layout.item_order, orderList);
                ListView ordersListView = (ListView) ((Activity) context).findViewById(R.id.ordersListView);
                ordersListView.setAdapter(orderAdapter);
                action.dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the current list stays as it is and no message is shown.
                action.dismissDialog();
            }
        });
    }


    /**
     * Holds a row's views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder
    {
        TextView txt_name;
        TextView txt_address;
        TextView txt_address_details;
        TextView txt_mobile;
        TextView txt_mobile_value;
        TextView txt_net_total;
        TextView txt_net_total_value;
        TextView txt_payment_value;
        TextView txt_payment;
        TextView txt_change;
        TextView txt_change_value;
        TextView btn_details;
        ImageView btn_map;
        ImageView btn_call;
        Button btn_acceptorder;
        Button btn_deliver;

    }

    /**
     * Formats a number string with no fraction digits, '.' as decimal and ',' as grouping
     * separator whatever the locale; null gives "". DecimalFormat rounds half-even, so "2.5" gives
     * "2" and "3.5" gives "4"; text that is not a number makes parseDouble throw
     * NumberFormatException.
     */
    public static String getFormattedCurrency(final String currencyText) {
        DecimalFormat myFormat = new DecimalFormat();
        myFormat.setMaximumFractionDigits(0);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        myFormat.setDecimalFormatSymbols(symbols);
        if (currencyText == null) {
            return "";
        }
        return myFormat.format(Double.parseDouble(currencyText));
    }

}
