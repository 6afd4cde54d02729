package com.valridex.odriver.connectivity.module;

public class Reason {
	/**
	 * The id names the reason; the label is only shown.
	 */
	private int id;
	private String label;

	public int getId() {
		return id;
	}

	// The choice lists show a reason by its label.
	@Override
	public String toString() {
		return label;
	}
}
