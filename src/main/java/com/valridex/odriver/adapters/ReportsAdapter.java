/*
 * Binds report orders to rows showing the invoice number with a one-letter payment mark, a
 * reformatted date and time, and the formatted price with the brand currency. Rows are reused
 * through a ViewHolder kept in the view's tag, and the currency comes from the login response read
 * once when the adapter is built.
 */
package com.valridex.odriver.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valridex.odriver.R;
import com.valridex.odriver.connectivity.module.LoginResponse;
import com.valridex.odriver.connectivity.module.ReportOrder;
import com.valridex.odriver.helpers.OmegaPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportsAdapter extends ArrayAdapter<ReportOrder> {

    private Context context;
    private int resourceId;
    private List<ReportOrder> reportOrders;
    private LoginResponse loginResponse;
    private OmegaPreferences omegaPreferences;

    /**
     * Context must be an Activity, as getView casts it to inflate rows.
     */
    public ReportsAdapter(Context context, int resource, List<ReportOrder> objects)
    {
        super(context, resource, objects);
        this.context = context;
        this.resourceId = resource;
        this.reportOrders = objects;
        omegaPreferences = new OmegaPreferences(context);
        loginResponse = omegaPreferences.getAuthUserResponse();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder = null;
        ReportOrder reportOrder = null;

        if (v == null) {
            // Rows always use item_assignedorder, not the resource id given to the constructor.
            v = ((Activity) context).getLayoutInflater().inflate(R.layout.item_assignedorder, null);
            viewHolder = new ViewHolder();
            viewHolder.orderIdTxt = (TextView) v.findViewById(R.id.orderIdTxt);
            viewHolder.dateTxt = (TextView) v.findViewById(R.id.dateTxt);
            viewHolder.amountTxt = (TextView) v.findViewById(R.id.amountTxt);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        reportOrder = reportOrders.get(position);
        String isPOS = "";
        // Payment type 1 gets "C" and every other type "O", appended after four spaces to the
        // invoice number.
        if (reportOrder.getPayment_type() == 1) {
            isPOS = "C";
        } else {
            isPOS = "O";
        }

        viewHolder.orderIdTxt.setText(String.valueOf(reportOrder.getInvoicenumber()) + "    " + isPOS);
        // A missing date clears the text, so a reused row does not keep a previous row's date.
        if (reportOrder.getDate() != null && reportOrder.getDate().getDate() != null) {
            String newTime = parseTime(reportOrder.getDate().getDate());
            viewHolder.dateTxt.setText(newTime);
        } else {
            viewHolder.dateTxt.setText("");
        }
        // Rounds like the order list: a price of 3.5 shows as "4" before the currency.
        viewHolder.amountTxt.setText(getFormattedCurrency(String.valueOf(reportOrder.getPrice())) + " " + loginResponse.getBrand().getCurrency());

        return v;
    }

    /**
     * Reparses a "yyyy-MM-dd HH:mm:ss" string and returns it with date and time split by " \n " so
     * they show on two lines; text that fails to parse returns "" after the stack trace is
     * printed.
     */
    private String parseTime(String time) {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = simpleDateFormat.parse(time);
            SimpleDateFormat simpleDateFormat2=new SimpleDateFormat("yyyy-MM-dd \n HH:mm:ss");
            return simpleDateFormat2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    static class ViewHolder {
        TextView orderIdTxt;
        TextView dateTxt;
        TextView amountTxt;
    }


    /**
     * Formats like OrderAdapter.getFormattedCurrency: no fraction digits, fixed '.' and ','
     * separators, "" for null and NumberFormatException for non-numeric text.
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
