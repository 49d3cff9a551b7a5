/*
 * A serializable group holding id and title; lookup by id is handed to TxData's local groups,
 * giving null when absent.
 */
package com.galnovel.tx.group;

import com.galnovel.tx.TxData;

import java.io.Serializable;

/**
 * 群。
 */
public class TxGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public long group_id;
	public String group_title;

	/**
	 * 本地的群，没有时为null。
	 */
	public static TxGroup findGroupById(TxData txData, int gid) {
		return txData.getLocalGroupsById(gid);
	}
}
