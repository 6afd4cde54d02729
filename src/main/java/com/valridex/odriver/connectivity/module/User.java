/*
 * The signed-in user's name, username, phone and omega_emp_id, serialized along with
 * LoginResponse.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;

public class User implements Serializable {
	private String name;
	private String username;
	private String phone;
	private int omega_emp_id;

	public String getName() {
		return name;
	}

	/**
	 * setName is the only setter in this class, so name is the only field that code can change
	 * after the object is built.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public String getPhone() {
		return phone;
	}

	public int getOmega_emp_id() {
		return omega_emp_id;
	}
}
