/*
 * Shows a single order that arrives through the intent extra "tag_orderdetails". It displays the
 * customer name, order number, creation time, net total in the brand currency from the stored
 * login, the payment type, and one row per line item. The call button opens the dialer with the
 * customer's phone number. onCreate reads the Order and the stored LoginResponse before filling
 * any views, because the text views draw on both. fillOrderDetails then rebuilds the item list.
 * Nothing is fetched from the network; all the data comes from the intent and preferences.
 */
package com.valridex.odriver.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valridex.odriver.R;
import com.valridex.odriver.connectivity.module.DetailOrder;
import com.valridex.odriver.connectivity.module.LoginResponse;
import com.valridex.odriver.connectivity.module.Order;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.toolbar.MainToolBar;
import com.valridex.odriver.toolbar.ToolBarMode;

import java.text.DecimalFormat;

public class DetailsOrderActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout items_layout;
    private OmegaPreferences omegaPreferences;
    private Order order;
    private LoginResponse loginResponse;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_order);
        MainToolBar mainToolBar = new MainToolBar(this, MainActivity.class, ToolBarMode.Minimized);
        mainToolBar.BuildToolbar(getResources().getString(R.string.detailorder));
        // If the extra is missing, this returns null and the getters below throw, so callers must
        // always put the order under this key.
        order = (Order) getIntent().getSerializableExtra("tag_orderdetails");
        omegaPreferences = new OmegaPreferences(this);
        loginResponse = omegaPreferences.getAuthUserResponse();
        /*name*/
        TextView name = (TextView) findViewById(R.id.txt_name);
        name.setText(order.getCustomer_fname() + " " + order.getCustomer_lname());
        /*order num*/
        TextView order_num = (TextView) findViewById(R.id.txt_order_num_value);
        // Appending "" turns the id into text; passing an int straight to setText would be read as
        // a string resource id.
        order_num.setText(order.getId() + "");
        /*date*/
        TextView date = (TextView) findViewById(R.id.txt_date);
        // The created_at string is shown as it comes.
        date.setText(order.getCreated_at());

        // The pattern groups thousands and drops decimals, so 12345.6 shows as "12,346"; the
        // grouping symbol follows the default locale.
        DecimalFormat df = new DecimalFormat("#,###,###");
        findViewById(R.id.btn_call).setOnClickListener(this);
        /*net total*/
        double total = order.getPrice();
        TextView net_total = (TextView) findViewById(R.id.txt_net_total);
        net_total.setText(df.format(total) + " " + loginResponse.getBrand().getCurrency());

        // Only payment types 1 and 2 are handled; any other value leaves the layout's default
        // image, text and change field as they are.
        switch (order.getPayment_type()) {
            case 1:/*cash on delivery*/
                ((ImageView) findViewById(R.id.img_payment)).setImageResource(R.drawable.cash_on_delivery_large);
                ((TextView) findViewById(R.id.txt_payment)).setText(R.string.cashondelivery);
                findViewById(R.id.txt_change).setVisibility(View.GONE);
                break;
            case 2:/*online*/
                ((ImageView) findViewById(R.id.img_payment)).setImageResource(R.drawable.online_payment_large);
                ((TextView) findViewById(R.id.txt_payment)).setText(R.string.onlinepayment);
                findViewById(R.id.txt_change).setVisibility(View.GONE);
                break;
        }
        /*List_of_order*/
        items_layout=(LinearLayout)findViewById(R.id.layout_order);
        fillOrderDetails();
    }

    private void fillOrderDetails()
    {
        // Clears earlier rows so that filling the list again does not add duplicates.
        items_layout.removeAllViews();
        // Ends up holding only the last row's separator, so only the last row loses its divider;
        // with no details it stays null and nothing is hidden.
        ImageView separator=null;
        for(DetailOrder detailOrder: order.getDetails())
        {
            View orderView=getLayoutInflater().inflate(R.layout.item_order_details,null);
            TextView quantity=(TextView)orderView.findViewById(R.id.txt_item_quantity);
            TextView item_name=(TextView)orderView.findViewById(R.id.txt_item_name);
            TextView modifiers=(TextView)orderView.findViewById(R.id.txt_item_modifiers);
            separator=(ImageView)orderView.findViewById(R.id.separator);
            // Appending "" keeps the quantity from being taken as a resource id.
            quantity.setText(detailOrder.getQty()+"");
            item_name.setText(detailOrder.getItem_description());
            // The modifiers line is hidden for every item.
            modifiers.setVisibility(View.GONE);
            items_layout.addView(orderView);
        }
        if(separator!=null)
            separator.setVisibility(View.GONE);
    }

    /*call click*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_call:
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Uri number = Uri.parse("tel:" + order.getCustomer_phone());
                Intent intentCallImage = new Intent(Intent.ACTION_DIAL, number);
                startActivity(intentCallImage);
                break;
        }
    }
}
