/*
 * Thin wrappers over the system telephony content providers: fixed content URIs plus helpers that
 * query, insert and update rows through a ContentResolver. Sms and Mms queries default to newest
 * first. Addr and Part reach a message's address and attachment rows. Threads maps a set of
 * recipients to a conversation id, creating a conversation when none exists.
 */
package com.galnovel.tx.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Set;

/**
 * 系统短信/彩信库的地址和读写：短信、彩信及其地址和附件、会话。
 */
public final class Telephony {

	public static final class Sms {
		public static final Uri CONTENT_URI = Uri.parse("content://sms");

		public static Cursor query(ContentResolver cr, String[] projection, String where, String orderBy) {
			// A null orderBy falls back to newest first. where is passed with no selection
			// arguments, so its values must be written into it.
			return cr.query(CONTENT_URI, projection, where, null, orderBy == null ? "date DESC" : orderBy);
		}

		/**
		 * folder: 1 收件箱, 2 已发送, 4 发件箱
		 */
		public static boolean moveMessageToFolder(Context context, Uri uri, int folder) {
			ContentValues values = new ContentValues(1);
			values.put("type", folder);
			// Gives true only when exactly one row was updated; a uri matching no row, or several
			// rows, gives false.
			return context.getContentResolver().update(uri, values, null, null) == 1;
		}

		// threadId -1: the store finds the thread of the address
		private static Uri addMessageToUri(ContentResolver cr, Uri uri, String address, String body,
				String subject, long date, boolean read, boolean deliveryReport, long threadId) {
			ContentValues values = new ContentValues(7);
			values.put("address", address);
			values.put("date", date);
			values.put("read", read ? 1 : 0);
			values.put("subject", subject);
			values.put("body", body);
			// Without a delivery report the status column is left unset.
			if (deliveryReport) {
				// pending
				values.put("status", 32);
			}
			if (threadId != -1) {
				values.put("thread_id", threadId);
			}
			return cr.insert(uri, values);
		}

		public static final class Inbox {
			public static Uri addMessage(ContentResolver cr, String address, String body, String subject,
					long date, boolean read) {
				// Inbox rows take the given read flag, never request a delivery report, and let
				// the store choose the thread.
				return addMessageToUri(cr, Uri.parse("content://sms/inbox"), address, body, subject, date, read,
						false, -1);
			}
		}

		public static final class Outbox {
			public static Uri addMessage(ContentResolver cr, String address, String body, String subject,
					long date, boolean deliveryReport, long threadId) {
				// Outbox rows are always stored as read.
				return addMessageToUri(cr, Uri.parse("content://sms/outbox"), address, body, subject, date, true,
						deliveryReport, threadId);
			}
		}
	}

	public static final class Mms {
		public static final Uri CONTENT_URI = Uri.parse("content://mms");

		public static Cursor query(ContentResolver cr, String[] projection) {
			return query(cr, projection, null, null);
		}

		public static Cursor query(ContentResolver cr, String[] projection, String where, String orderBy) {
			return cr.query(CONTENT_URI, projection, where, null, orderBy == null ? "date DESC" : orderBy);
		}

		public static final class Inbox {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
		}

		public static final class Outbox {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/outbox");
		}

		public static final class Sent {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/sent");
		}

		/**
		 * 彩信的地址（address, contact_id, type 137 发件人），按存入的次序
		 */
		public static final class Addr {
			public static Cursor query(ContentResolver cr, String[] projection, int msgId) {
				// msgId is the message's row id in the URI path. Sorting by _id keeps the
				// addresses in the order they were stored.
				return cr.query(Uri.parse("content://mms/" + msgId + "/addr"), projection, null, null, "_id");
			}
		}

		/**
		 * 彩信的附件（_id, mid, ct, text, _data）；content://mms/part/<_id> 可打开读取
		 */
		public static final class Part {
			public static final Uri CONTENT_URI = Uri.parse("content://mms/part");

			public static Cursor query(ContentResolver cr, String[] projection, String selection, String[] args) {
				// No sort order is given, so rows come in whatever order the provider returns.
				return cr.query(CONTENT_URI, projection, selection, args, null);
			}
		}
	}

	public static final class Threads {
		/**
		 * 这些号码的会话，没有时新建
		 */
		public static long getOrCreateThreadId(Context context, Set<String> recipients) {
			Uri.Builder builder = Uri.parse("content://mms-sms/threadID").buildUpon();
			// Each recipient becomes a repeated recipient query parameter, so the thread is looked
			// up for the whole set together.
			for (String recipient : recipients) {
				builder.appendQueryParameter("recipient", recipient);
			}
			Cursor cursor = context.getContentResolver().query(builder.build(), new String[] { "_id" }, null, null,
					null);
			// A null cursor, or one with no row, ends in IllegalArgumentException rather than a
			// sentinel id, so callers must catch it. The cursor is closed on both the return path
			// and the fall-through path.
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
			throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
		}
	}
}
