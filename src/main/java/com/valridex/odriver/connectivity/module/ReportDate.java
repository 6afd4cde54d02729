/*
 * Wraps a date kept as a plain, unparsed string; serialized with ReportOrder.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;

public class ReportDate implements Serializable {
	private String date;

	public String getDate() {
		return date;
	}
}
