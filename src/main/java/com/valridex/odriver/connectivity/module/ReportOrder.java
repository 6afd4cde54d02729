/*
 * One report row: invoice number as text, an int payment type, a float price and a nested
 * ReportDate. Serializable, which needs ReportDate to be Serializable too, as it is.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;

public class ReportOrder implements Serializable {
	private String invoicenumber;
	private int payment_type;
	private float price;
	private ReportDate date;

	public String getInvoicenumber() {
		return invoicenumber;
	}

	public int getPayment_type() {
		return payment_type;
	}

	public float getPrice() {
		return price;
	}

	public ReportDate getDate() {
		return date;
	}
}
