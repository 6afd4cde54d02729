/*
 * One inbox message: an id, its text, a creation time kept as a string, and read stored as an int
 * rather than a boolean.
 */
package com.valridex.odriver.connectivity.module;

public class Inbox {
	private int id;
	private String message;
	private String created_at;
	private int read;

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getCreated_at() {
		return created_at;
	}

	public int getRead() {
		return read;
	}
}
