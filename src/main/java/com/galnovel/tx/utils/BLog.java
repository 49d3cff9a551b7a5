/*
 * Forwards each call unchanged to android.util.Log at the matching level: info, debug or verbose.
 */
package com.galnovel.tx.utils;

import android.util.Log;

/**
 * 日志。
 */
public class BLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
