/*
 * Adapts a list of DrawerItem objects to drawer rows, inflating the given row layout and filling
 * in its icon and title for each position.
 */
package com.valridex.odriver.navigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valridex.odriver.R;

import java.util.List;

/**
 * Drawer rows with an icon and a title.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

	/**
	 * Stored as a Context but cast to Activity in getView, so the adapter must be built with an
	 * Activity.
	 */
	private Context context;
	private int layoutResID;

	public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
		super(context, layoutResourceID, listItems);
		this.context = context;
		this.layoutResID = layoutResourceID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses a recycled row when the list offers one; inflating with attachToRoot false leaves
		// adding the row to the parent.
		if (v == null) {
			v = ((Activity) context).getLayoutInflater().inflate(layoutResID, parent, false);
		}
		// Both child views are looked up on every call, so any row layout passed in must contain
		// drawer_itemIcon and drawer_itemName.
		DrawerItem item = getItem(position);
		((ImageView) v.findViewById(R.id.drawer_itemIcon)).setImageResource(item.getImgResID());
		((TextView) v.findViewById(R.id.drawer_itemName)).setText(item.getTitle());
		return v;
	}
}
