/*
 * Login reply with a Meta status block beside the LoginResponse payload.
 */
package com.valridex.odriver.connectivity.module;

	//Login
public class LoginResult {
	private Meta meta;
	private LoginResponse response;

	public Meta getMeta() {
		return meta;
	}

	public LoginResponse getResponse() {
		return response;
	}
}
