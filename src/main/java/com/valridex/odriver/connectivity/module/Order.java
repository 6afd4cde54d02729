/*
 * One order: ids and codes as ints, price as float, customer name, address parts and phone as
 * strings, coordinates as nullable Doubles, and its DetailOrder lines. Serializable, and so are
 * its DetailOrder lines, so the whole order can be written out.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;
import java.util.List;

public class Order implements Serializable {
	private int id;
	/**
	 * status and payment_type are int codes whose meanings are not defined in this class.
	 */
	private int status;
	private int payment_type;
	/**
	 * A float price holds amounts such as 0.1 only approximately, so exact comparisons of prices
	 * can fail.
	 */
	private float price;
	private String created_at;
	private String customer_fname;
	private String customer_lname;
	private String customer_city;
	private String customer_street;
	private String customer_building;
	private String customer_floor;
	private String customer_remark;
	private String customer_phone;
	/**
	 * Boxed Double keeps an absent coordinate as null instead of 0.0, which would be a real point
	 * on the map.
	 */
	private Double customer_lat;
	private Double customer_lng;
	/**
	 * Returned as stored by getDetails, so it is null if never set.
	 */
	private List<DetailOrder> details;

	public int getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public int getPayment_type() {
		return payment_type;
	}

	public float getPrice() {
		return price;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getCustomer_fname() {
		return customer_fname;
	}

	public String getCustomer_lname() {
		return customer_lname;
	}

	public String getCustomer_city() {
		return customer_city;
	}

	public String getCustomer_street() {
		return customer_street;
	}

	public String getCustomer_building() {
		return customer_building;
	}

	public String getCustomer_floor() {
		return customer_floor;
	}

	public String getCustomer_remark() {
		return customer_remark;
	}

	public String getCustomer_phone() {
		return customer_phone;
	}

	// A customer who gave no GPS point has no coordinates: NaN stands for them.
	public double getCustomer_lat() {
		// Callers must test the result with Double.isNaN: a null customer_lat gives NaN, and NaN
		// == NaN is false, so an equality check never matches.
		return customer_lat == null ? Double.NaN : customer_lat;
	}

	public double getCustomer_lng() {
		return customer_lng == null ? Double.NaN : customer_lng;
	}

	public List<DetailOrder> getDetails() {
		return details;
	}
}
