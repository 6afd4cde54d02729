/*
 * Holds the list of orders; getOrders returns that list, null when unset.
 */
package com.valridex.odriver.connectivity.module;

import java.util.List;

public class OrdersResponse {
	private List<Order> orders;

	public List<Order> getOrders() {
		return orders;
	}
}
