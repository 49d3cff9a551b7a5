/*
 * Holds the ids of the channels currently joined. LBSSocketHelper adds and removes ids in the
 * package-visible set, and other code only queries it.
 */
package com.galnovel.tx.net;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 已加入(在线)的频道，由LBSSocketHelper按服务器的回应记下。
 */
public class LBSSessionManager {
	private static final LBSSessionManager instance = new LBSSessionManager();
	final Set<Integer> online = Collections.synchronizedSet(new HashSet<Integer>());

	public static LBSSessionManager getLBSSessionManager() {
		return instance;
	}

	public boolean isChannelOnline(int channelId) {
		return online.contains(channelId);
	}
}
