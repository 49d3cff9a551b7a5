/*
 * Immutable pair of an instant-messaging name and its integer type.
 */
package com.galnovel.tx.contact;

public class IM {
	private String name;
	private int type;

	public IM(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
