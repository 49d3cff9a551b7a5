package com.galnovel.tx.sms;

import android.net.Uri;

/**
 * 系统短信/彩信库的地址。
 */
public final class Telephony {

	public static final class Sms {
		public static final Uri CONTENT_URI = Uri.parse("content://sms");
	}
}
