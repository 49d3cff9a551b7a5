/*
 * Holds one static contacts list, which stays null until something assigns it.
 */
package com.galnovel.tx;

import com.galnovel.tx.contact.TX;

import java.util.ArrayList;

public class UiPublicData {

	static public ArrayList<TX> contacts = null;
	
}
