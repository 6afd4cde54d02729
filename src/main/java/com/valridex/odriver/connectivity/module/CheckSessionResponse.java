/*
 * An int session value and a message text, exposed only through getters.
 */
package com.valridex.odriver.connectivity.module;

public class CheckSessionResponse {
	private int session;
	private String message;

	public int getSession() {
		return session;
	}

	public String getMessage() {
		return message;
	}
}
