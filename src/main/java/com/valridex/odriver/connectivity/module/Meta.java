package com.valridex.odriver.connectivity.module;

	//Status of every answer
public class Meta {
	/**
	 * The status comes as text, not as a numeric code.
	 */
	private String status;

	public String getStatus() {
		return status;
	}
}
