/*
 * Wraps an assigned order; getResponse returns it, null when unset.
 */
package com.valridex.odriver.connectivity.module;

	//Assign Order
public class AssignOrderResult {
	private AssignedOrder response;

	public AssignedOrder getResponse() {
		return response;
	}
}
