/*
 * Shows or hides a progress indicator for whoever implements it.
 */
package com.galnovel.tx.utils;

public interface ProgressIndicator {
	public void showProgressIndicator();

	public void hideProgressIndicator();
}
