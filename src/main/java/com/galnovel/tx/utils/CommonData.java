package com.galnovel.tx.utils;

/**
 * 共用的状态。
 */
public class CommonData {
	/** 频道消息的群id：频道消息不属于任何群 */
	public static final long ACCOST_ID = -1;

	/** 已开始同步通讯录 */
	public static boolean hasSync;
}
