/*
 * Implements every HotActions action as an empty method, so calls made through this subclass send
 * nothing and change no state. Only the inherited dismissDialog and moveFromLoginToHome do any
 * work.
 */
package com.valridex.odriver.logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.animation.Animation;

import com.valridex.odriver.adapters.InboxAdapter;
import com.valridex.odriver.adapters.OrderAdapter;

public class OfflineActions extends HotActions {

	public OfflineActions(Context context, ProgressDialog dialog) {
		super(context, dialog);
	}

	public void login(String username, String password, String platform, String sandbox, String deviceid) {

	}

	public void logout(String x_session) {

	}

	@Override
	public void getConfig() {
	}

	@Override
	public void setDevice(String x_session, String platform, String sandbox,
			String deviceid, String token) {
    
	}

	public void getOrders(String x_session) {

	}

	@Override
	public void startOrder(String x_session, String order_id, OrderAdapter adapter) {

	}

	@Override
	public void deliveredOrder(String x_session, String order_id,
			OrderAdapter adapter, String x_lat, String x_lng) {

	}

	@Override
	public void getOrders(String x_session, Animation anim) {

	}

	@Override
	public void getInboxes(String x_session) {


	}

	@Override
	public void getReports(String x_session) {

	}

	@Override
	public void readInboxes(String x_session) {


	}

	/**
	 * Receives the adapter like the other action methods but leaves it untouched.
	 */
	@Override
	public void deleteInbox(String x_session, String gin_id,
			InboxAdapter adapter) {

	}

}
