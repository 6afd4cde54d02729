/*
 * Brand data carried by LoginResponse: currency, logo, and a float latitude and longitude.
 * Serializable so it can be written into an Intent or Bundle.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;

public class Brand implements Serializable {
	private String currency;
	private String logo;
	private float lat;
	private float lng;

	public String getCurrency() {
		return currency;
	}

	public String getLogo() {
		return logo;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}
}
