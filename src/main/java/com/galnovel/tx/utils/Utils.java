package com.galnovel.tx.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * 公用的静态方法。
 */
public class Utils {

	// ---- 文字和id ----

	public static boolean isNull(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 可用的id(大于0)。
	 */
	public static boolean idNotInvalid(long id) {
		return id > 0;
	}

	// ---- 电话号码 ----

	/**
	 * 只保留号码中的数字，如"+86 139-1234-5678"得"8613912345678"；null得""。
	 */
	public static String GetNumber(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	/**
	 * GetNumber后去掉手机号前的国家码86，如"+86 139-1234-5678"得"13912345678"。
	 */
	public static String filterNumber(String number) {
		String n = GetNumber(number);
		if (n.length() == 13 && n.startsWith("861")) {
			n = n.substring(2);
		}
		return n;
	}

	// ---- 输入法 ----

	public static void popSoftInput(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
