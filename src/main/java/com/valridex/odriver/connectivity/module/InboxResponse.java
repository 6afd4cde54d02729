/*
 * Holds the inbox messages as an ArrayList; the getter returns that same list.
 */
package com.valridex.odriver.connectivity.module;

import java.util.ArrayList;

public class InboxResponse {
	private ArrayList<Inbox> inboxes;

	public ArrayList<Inbox> getInboxes() {
		return inboxes;
	}
}
