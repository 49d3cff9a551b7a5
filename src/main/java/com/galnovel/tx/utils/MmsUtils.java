package com.galnovel.tx.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import com.galnovel.tx.sms.Telephony;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers over the SMS and MMS content providers. Call init first: the delete, update,
 * unread count and image methods use the stored context or resolver. delThread and getMmsType take
 * their own context.
 */
public final class MmsUtils {
	private static final String TAG = "MmsUtils";
	// the int defined for the state of read in sms or mms
	public static int UNREAD = 0;
	public static int READ = 1;

	private static Context context;
	private static ContentResolver cr;

	/**
	 * An empty array deletes nothing. Each id is deleted in its own call.
	 */
	public static void delBatchMms(int[] mid) {
		for (int i : mid) {
			delMms(i);
		}
	}

	public static void delBatchSms(int[] sid) {
		for (int i : sid) {
			delSms(i);
		}
	}

	public static void delMms(int mid) {
		cr.delete(Telephony.Mms.CONTENT_URI, "_id=" + mid, null);
	}

	public static void delSms(int sid) {
		cr.delete(Telephony.Sms.CONTENT_URI, "_id=" + sid, null);
	}

	/**
	 * Removes both the SMS and the MMS rows for every thread id given.
	 */
	public static void delThread(Context context, int[] tid) {
		for (int i : tid) {
			context.getContentResolver().delete(Telephony.Sms.CONTENT_URI,
					"thread_id=" + i, null);
			context.getContentResolver().delete(Telephony.Mms.CONTENT_URI,
					"thread_id=" + i, null);
		}
	}

	public static Bitmap getMmsImage(Uri uri) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			int length = is.available();
			Rect r = new Rect(-1, -1, -1, -1);
			// Picks a coarser sample size for larger streams, using the size that available()
			// reports. For example, 100 KB falls under 300 KB, so inSampleSize is 4 and the image
			// decodes at a quarter of its width and height. At 2 MB or more the method returns
			// null without decoding.
			if (length < 20 * 1024)
				options.inSampleSize = 1;
			else if (length < 50 * 1024)
				options.inSampleSize = 2;
			else if (length < 300 * 1024)
				options.inSampleSize = 4;
			else if (length < 800 * 1024)
				options.inSampleSize = 6;
			else if (length < 1024 * 1024)
				options.inSampleSize = 8;
			else if (length < 2048 * 1024)
				options.inSampleSize = 9;
			else
				return null;
			bitmap = BitmapFactory.decodeStream(is, r, options);
		} catch (IOException e) {
			e.printStackTrace();
			BLog.v(TAG, "读取图片异常" + e.getMessage());
			return null;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					BLog.v(TAG, "读取图片异常" + e.getMessage());
				}

		}
		return bitmap;
	}

	public static String getMmsType(Context context, Uri uri) {
		final String[] projection = { "ct" };

		Cursor cursor = context.getContentResolver().query(uri, projection,
				null, null, null);
		String result = "";
		// Returns an empty string, not null, when the query gives no cursor or no rows.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}

			cursor.close();

		}

		return result;
	}

	public static long getOrCreateThreadId(Context context, String[] tel) {
		return -1;
	}

	public static int getSmsUnreadCount(int thread_id) {
		int unreadCount = 0;
		// Counts only rows with type=1 and read=0 in the thread. Returns 0 when the query gives no
		// cursor.
		Cursor cur = Telephony.Sms.query(cr, new String[] { "_id" },
				"thread_id=" + thread_id + " and type=1 and read=0", null);
		if (cur != null) {
			unreadCount = cur.getCount();
			cur.close();
		}
		return unreadCount;
	}

	public static void init(Context context) {
		MmsUtils.context = context;
		cr = context.getContentResolver();
		context.getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	/**
	 * Marks the thread read in SMS first, then in MMS.
	 */
	public static void updateByTid(int thread_id) {
		updateSmsByTid(thread_id);
		updateMmsByTid(thread_id);
	}

	public static void updateMmsByTid(int thread_id) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// The read=0 condition limits the update to rows that are still unread.
		context.getContentResolver().update(Telephony.Mms.CONTENT_URI, values,
				"thread_id=" + thread_id + " and read=0", null);
	}

	public static void updateMmsRead(int mid, int read) {
		ContentValues values = new ContentValues();
		values.put("read", read);
		context.getContentResolver().update(Telephony.Mms.CONTENT_URI, values,
				"_id=" + mid, null);
	}

	public static void updateSmsByTid(int thread_id) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
				"thread_id=" + thread_id + " and read=0", null);
	}

	public static void updateSmsRead(int sid, int read) {
		ContentValues values = new ContentValues();
		values.put("read", read);
		context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
				"_id=" + sid, null);

	}

	final static int APN_ALREADY_ACTIVE = 0;
	final static int APN_REQUEST_STARTED = 1;
	final static int APN_TYPE_NOT_AVAILABLE = 2;
	final static int APN_REQUEST_FAILED = 3;

	final static String FEATURE_ENABLE_MMS = "enableMMS";
	final static String FEATURE_ENABLE_SUPL = "enableSUPL";

}
