/*
 * Read-only holder of a status and a message; no code here sets either field.
 */
package com.valridex.odriver.connectivity.module;

public class AssignedOrder {
	private String status;
	private String message;

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
