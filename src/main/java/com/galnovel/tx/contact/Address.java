/*
 * Immutable pair of a contact address string and its integer type.
 */
package com.galnovel.tx.contact;

public class Address {
	private String addr;
	private int type;

	public Address(String addr, int type) {
		this.addr = addr;
		this.type = type;
	}

	public String getAddr() {
		return addr;
	}

	public int getType() {
		return type;
	}
}
