/*
 * Wraps a GetReasonsResponse; getResponse returns it, null when absent.
 */
package com.valridex.odriver.connectivity.module;

	//Get Reasons
public class GetReasonsResult {
	private GetReasonsResponse response;

	public GetReasonsResponse getResponse() {
		return response;
	}
}
