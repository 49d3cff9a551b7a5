/*
 * A phone number with an integer type; equality covers both.
 */
package com.galnovel.tx.contact;

public class Phone {
	private String number;
	private int type;

	public Phone() {
	}

	public Phone(String number, int type) {
		this.number = number;
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		// String.valueOf turns a null number into "null", so two null numbers of the same type are
		// equal without a null check.
		return o instanceof Phone && type == ((Phone) o).type && String.valueOf(number).equals(String.valueOf(((Phone) o).number));
	}

	@Override
	public int hashCode() {
		return String.valueOf(number).hashCode() + type;
	}
}
