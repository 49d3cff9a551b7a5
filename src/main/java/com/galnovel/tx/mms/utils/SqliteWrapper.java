/*
 * Wraps ContentResolver.delete so that SQLite and permission failures are logged and reported as
 * -1 instead of being thrown.
 */
package com.galnovel.tx.mms.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

/**
 * Provider calls that log a database or permission failure instead of throwing it.
 */
public final class SqliteWrapper {
	private static final String TAG = "SqliteWrapper";

	/**
	 * The number of rows deleted, or -1 on failure.
	 */
	public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
			String[] selectionArgs) {
		// Only SQLiteException and SecurityException are caught; every other exception still
		// reaches the caller.
		try {
			return resolver.delete(uri, where, selectionArgs);
		} catch (SQLiteException e) {
			Log.e(TAG, "Catch a SQLiteException when delete: ", e);
		} catch (SecurityException e) {
			Log.e(TAG, "Catch a SecurityException when delete: ", e);
		}
		// Only reached after a caught exception; -1 keeps failure distinct from a delete that
		// matched 0 rows.
		return -1;
	}
}
