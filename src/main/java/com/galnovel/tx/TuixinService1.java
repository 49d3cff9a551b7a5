package com.galnovel.tx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务的共用状态。
 */
public class TuixinService1 {
	/** 不检查是否有应用的界面在前台(打开相机、相册、切换标签时) */
	public static boolean notNeedCheckActivityState;
	/** 打开的界面：类名 → 打开着 */
	public static Map<String, Boolean> activityState = new ConcurrentHashMap<String, Boolean>();
}
