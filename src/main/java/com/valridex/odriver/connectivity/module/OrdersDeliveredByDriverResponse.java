/*
 * Carries a list of delivered ReportOrder entries, plus a count and a total that are stored
 * separately from that list.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;
import java.util.ArrayList;

public class OrdersDeliveredByDriverResponse implements Serializable {
 private ArrayList<ReportOrder> orders;
 private int orders_count;
 
public ArrayList<ReportOrder> getOrders() {
	return orders;
}

/**
 * The list starts empty, so getOrders returns non-null until setOrders replaces it.
 */
public OrdersDeliveredByDriverResponse(){
	setOrders(new ArrayList<ReportOrder>());
}

public void setOrders(ArrayList<ReportOrder> orders) {
	this.orders = orders;
}
private float total;

public float getTotal() {
	return total;
}
public void setTotal(float total) {
	this.total = total;
}

/**
 * orders_count is never computed from the list here, and setOrders does not update it.
 */
public int getOrders_count() {
	return orders_count;
}

public void setOrders_count(int count) {
	this.orders_count = count;
}
}
