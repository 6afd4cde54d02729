/*
 * Wraps a config reply as a Meta plus a ConfigResponse, and creates both empty up front.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;

//Get Config
public class ConfigResult extends Meta implements Serializable {

	/**
	 * Because both fields are pre-filled, getMeta and getResponse return objects rather than null,
	 * unless a setter later passes null.
	 */
	public ConfigResult() {
		super();
		this.setMeta(new Meta());
		this.setResponse(new ConfigResponse());
	}
	private Meta meta;
	private ConfigResponse response;

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta= meta;
	}

	public ConfigResponse getResponse() {
		return response;
	}

	public void setResponse(ConfigResponse response) {
		this.response = response;
	}
}
