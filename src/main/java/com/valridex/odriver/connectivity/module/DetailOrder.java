/*
 * One line of an order's details, a quantity and an item description, serialized along with Order.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;

public class DetailOrder implements Serializable {
	private int qty;
	private String item_description;

	public int getQty() {
		return qty;
	}

	public String getItem_description() {
		return item_description;
	}
}
