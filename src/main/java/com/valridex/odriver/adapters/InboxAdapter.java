/*
 * Adapts a list of Inbox messages to rows that show each message text and its creation time,
 * reusing row views through a ViewHolder stored as the view's tag.
 */
package com.valridex.odriver.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valridex.odriver.R;
import com.valridex.odriver.connectivity.module.Inbox;

import java.util.List;

public class InboxAdapter extends ArrayAdapter<Inbox>
{

    private Context context;
    private int resourceId;
    private List<Inbox> inboxes;

    /**
     * The context must be an Activity, since getView casts it to get a layout inflater. The list
     * is kept by reference and read directly in getView.
     */
    public InboxAdapter(Context context, int resource, List<Inbox> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resourceId = resource;
        this.inboxes = objects;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder = null;
        Inbox inbox = null;

        if (v == null) {
            // Rows always use item_inbox, whatever resource id was passed to the constructor;
            // inflating with a null parent ignores the layout's root layout params.
            v = ((Activity) context).getLayoutInflater().inflate(R.layout.item_inbox, null);
            viewHolder = new ViewHolder();
            viewHolder.inboxMsgTxt = (TextView) v.findViewById(R.id.inboxMsgTxt);
            viewHolder.createdAtTxt = (TextView) v.findViewById(R.id.creadtedAtTxt);


            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        inbox = inboxes.get(position);
        viewHolder.inboxMsgTxt.setText(inbox.getMessage());
        viewHolder.createdAtTxt.setText(inbox.getCreated_at());
        // Stored under its own key, the bound Inbox lets click handlers get the row's item from
        // the view without the position; the untyped tag still holds the ViewHolder.
        v.setTag(R.id.TAG_SELECTEDINBOX, inbox);

        return v;
    }

    static class ViewHolder
    {
        TextView inboxMsgTxt;
        TextView createdAtTxt;
    }
}
