/*
 * Holds the Reason entries; getReasons returns that same list, null when unset.
 */
package com.valridex.odriver.connectivity.module;

import java.util.List;

public class GetReasonsResponse {
	private List<Reason> reasons;

	public List<Reason> getReasons() {
		return reasons;
	}
}
