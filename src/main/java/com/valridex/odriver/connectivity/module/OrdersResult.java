/*
 * Wraps an OrdersResponse; getResponse returns it, null when absent.
 */
package com.valridex.odriver.connectivity.module;

	//Get Orders
public class OrdersResult {
	private OrdersResponse response;

	public OrdersResponse getResponse() {
		return response;
	}
}
