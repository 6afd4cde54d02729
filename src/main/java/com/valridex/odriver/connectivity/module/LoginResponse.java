/*
 * Pairs the signed-in User with its Brand; Serializable because both parts are.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;

public class LoginResponse implements Serializable {
	private User user;
	private Brand brand;

	public User getUser() {
		return user;
	}

	public Brand getBrand() {
		return brand;
	}
}
