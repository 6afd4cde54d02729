/*
 * Wraps an InboxResponse; getResponse returns it, null when absent.
 */
package com.valridex.odriver.connectivity.module;

	//Get Inboxes
public class InboxResult {
	private InboxResponse response;

	public InboxResponse getResponse() {
		return response;
	}
}
