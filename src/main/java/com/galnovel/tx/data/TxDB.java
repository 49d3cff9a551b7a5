/*
 * Constants naming the content provider's authority and the two tables it serves.
 */
package com.galnovel.tx.data;

import android.net.Uri;

/**
 * 应用数据库的约定，由TxDBContentProvider提供。
 */
public class TxDB {
	public static final String AUTHORITY = "com.galnovel.tx.txdb";

	/** 用户和通讯录号码 */
	public static class Tx {
		public static final String TABLE = "tx";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}

	/** 消息 */
	public static class Messages {
		public static final String TABLE = "msgs";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}
}
