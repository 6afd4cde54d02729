/*
 * Defines the server-facing driver actions as abstract methods and leaves each subclass to decide
 * how they run. It shares a Context and an optional ProgressDialog among them. Subclasses call
 * dismissDialog to close the dialog when work ends and moveFromLoginToHome to open MainActivity.
 */
package com.valridex.odriver.logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.animation.Animation;

import com.valridex.odriver.activities.MainActivity;
import com.valridex.odriver.adapters.InboxAdapter;
import com.valridex.odriver.adapters.OrderAdapter;

public abstract class HotActions {

	protected Context _context;
	protected ProgressDialog _dialog;

	public HotActions(Context context, ProgressDialog dialog) {
		_context = context;
		_dialog = dialog;
	}

	public abstract void login(String username, String password, String platform, String sandbox, String device_id);

	public abstract void logout(String x_session);
	
	public abstract void setDevice(String x_session, String platform,
			String sandbox, String device_id, String token);

	public abstract void getConfig();

	public abstract void getOrders(String x_session);
	
	public abstract void deliveredOrder(String x_session, String order_id, OrderAdapter adapter, String x_lat,
			String x_lng);

	/**
	 * This is a second getOrders overload that also takes an Animation, so every subclass must
	 * implement both overloads.
	 */
	public abstract void getOrders(String x_session, Animation anim);
	
	public abstract void startOrder(String x_session, String order_Id, OrderAdapter adapter);
	
	public abstract void getInboxes(String x_session);

	public abstract void getReports(String x_session);

	public abstract void readInboxes(String x_session);
	
	public abstract void deleteInbox(String x_session,
			String gin_id, InboxAdapter adapter);
	
	/**
	 * Checks both null and isShowing, so it can be called when no dialog was given or when the
	 * dialog is already closed.
	 */
	public void dismissDialog() {
		if (_dialog != null && _dialog.isShowing()) {
			_dialog.dismiss();
		}
	} 

	/**
	 * The dialog is dismissed only after startActivity is called, so it stays visible until the
	 * switch to MainActivity has been requested.
	 */
	protected void moveFromLoginToHome() {
		Intent intent = new Intent(_context, MainActivity.class);
		_context.startActivity(intent);
		dismissDialog();
	}
}
