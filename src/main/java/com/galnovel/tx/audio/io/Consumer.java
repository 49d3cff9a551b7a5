/*
 * Receives timestamped sample or byte data and carries a running flag that producers and players
 * switch on and off.
 */
package com.galnovel.tx.audio.io;

public interface Consumer {
	public void putData(long time, short[] data, int offset);

	public void putData(long time, byte[] data, int offset);

	public boolean isRunning();

	public void setRunning(boolean isRunning);
}
