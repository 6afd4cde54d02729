/*
 * Wraps a CheckSessionResponse; getResponse returns it, null when absent.
 */
package com.valridex.odriver.connectivity.module;

	//Check Session
public class CheckSessionResult {
	private CheckSessionResponse response;

	public CheckSessionResponse getResponse() {
		return response;
	}
}
