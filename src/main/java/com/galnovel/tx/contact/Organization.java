/*
 * Mutable holder of a contact's organization name, job title and integer type. Each field starts
 * as null or 0.
 */
package com.galnovel.tx.contact;

public class Organization {
	private String organization;
	private String title;
	private int type;

	public Organization() {
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
