/*
 * Holds one float, android_version, behind a getter; Serializable for passing between components.
 */
package com.valridex.odriver.connectivity.module;

import java.io.Serializable;

public class ConfigResponse implements Serializable {
	private float android_version;

	public float getAndroid_version() {
		return android_version;
	}
}
