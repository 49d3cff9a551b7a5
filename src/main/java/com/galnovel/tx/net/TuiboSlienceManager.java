/*
 * Keeps, per channel id, whether the current user may silence members there, and sends one silence
 * request at a time to the server. The reply comes back through dealSlience, which hands the flag
 * to the observer from the latest slienceOpt call and then clears it. Each request therefore gets
 * at most one callback, and a reply with no waiting observer is dropped.
 */
package com.galnovel.tx.net;

import com.galnovel.tx.TuixinService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 频道里的禁言：加入频道时服务器告知有没有禁言的权限(频道的创建者、运营人员)。
 */
public class TuiboSlienceManager {
	/** 禁言的结果，flag为0时成功；在收消息的线程上调用 */
	public interface SlienceObserver {
		void slience(int flag);
	}

	private static final TuiboSlienceManager instance = new TuiboSlienceManager();
	private final Set<Integer> rights = Collections.synchronizedSet(new HashSet<Integer>());
	private SlienceObserver observer;

	public static TuiboSlienceManager getInstance() {
		return instance;
	}

	public boolean hasSlienceRight(int channelId) {
		return rights.contains(channelId);
	}

	void setRight(int channelId, boolean right) {
		if (right) {
			rights.add(channelId);
		} else {
			rights.remove(channelId);
		}
	}

	/**
	 * 在频道中禁言一个用户，结果交给o。
	 */
	public void slienceOpt(int channelId, long partnerId, SlienceObserver o) {
		observer = o;
		TuixinService.sendMsg(SocketHelper.json(SocketHelper.CH_SILENCE, "c", channelId, "u", partnerId));
	}

	void dealSlience(int flag) {
		SlienceObserver o = observer;
		observer = null;
		if (o != null) {
			o.slience(flag);
		}
	}
}
