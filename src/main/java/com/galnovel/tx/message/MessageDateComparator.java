/*
 * Sorts messages oldest first by send_time, comparing instead of subtracting so large long values
 * cannot overflow.
 */
package com.galnovel.tx.message;

import java.util.Comparator;

/**
 * 按发送时间，早的在前。
 */
public class MessageDateComparator implements Comparator<TXMessage> {

	public int compare(TXMessage a, TXMessage b) {
		return a.send_time < b.send_time ? -1 : (a.send_time == b.send_time ? 0 : 1);
	}
}
