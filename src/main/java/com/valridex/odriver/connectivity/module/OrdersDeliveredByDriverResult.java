package com.valridex.odriver.connectivity.module;

	//Get Orders Delivered By Driver
public class OrdersDeliveredByDriverResult {
	/**
	 * Only the response part of the delivered-orders answer is kept.
	 */
	private OrdersDeliveredByDriverResponse response;

	public OrdersDeliveredByDriverResponse getResponse() {
		return response;
	}
}
