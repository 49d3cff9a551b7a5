/*
 * Immutable pair of an email address and its integer type.
 */
package com.galnovel.tx.contact;

public class Email {
	private String address;
	private int type;

	public Email(String address, int type) {
		this.address = address;
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public int getType() {
		return type;
	}
}
