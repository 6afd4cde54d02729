package com.valridex.odriver.connectivity.module;

	//Assign Order By Barcode
public class AssignOrderByBarcodeResult {
	/**
	 * The order from the answer's response object; there is no setter.
	 */
	private AssignedOrder response;

	public AssignedOrder getResponse() {
		return response;
	}
}
