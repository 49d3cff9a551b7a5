/*
 * Content provider over one SQLite file holding two tables, TxDB.Tx.TABLE for contacts and
 * TxDB.Messages.TABLE for messages. Every operation maps the URI's first path segment to a table
 * name through getTable, which rejects any other name. Selection, values and sort order are passed
 * straight to SQLiteDatabase. The helper opens the database on the first read or write and creates
 * both tables when the file is new.
 */
package com.galnovel.tx;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.galnovel.tx.data.TxDB;

/**
 * 提供TxDB的两张表：content://com.galnovel.tx.txdb/tx 和 /msgs。
 */
public class TxDBContentProvider extends ContentProvider {
	/**
	 * Created in onCreate; the database itself opens on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private DatabaseHelper mOpenHelper;

	public static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "tx.db";
		private static final int DATABASE_VERSION = 1;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id AUTOINCREMENT supplies the row id that insert appends to the URI; column names
			// such as msg_id and read_state must match what callers like TxData pass in selections
			// and ContentValues.
			db.execSQL("CREATE TABLE " + TxDB.Tx.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, partner_id INTEGER, nick_name TEXT,"
					+ " user_sign TEXT, hobby TEXT, job TEXT, email TEXT, avatar_url TEXT, avatar_ver INTEGER, area TEXT, birthday TEXT,"
					+ " age INTEGER, sex INTEGER, blood_type INTEGER, auth INTEGER, in_black_list INTEGER, is_phone_bind INTEGER,"
					+ " is_email_bind INTEGER, is_friend INTEGER, display_name TEXT, phone TEXT, contacts_person_id INTEGER,"
					+ " contacts_person_name TEXT, person_name_pinyin TEXT, phone_type INTEGER)");
			db.execSQL("CREATE TABLE " + TxDB.Messages.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, msg_type INTEGER,"
					+ " msg_type2 INTEGER, msg_body TEXT, msg_path TEXT, msg_url TEXT, msg_subject TEXT, geo TEXT, read_state INTEGER,"
					+ " was_me INTEGER, send_time INTEGER, partner_id INTEGER, partner_display_name TEXT, partner_phone TEXT,"
					+ " nick_name TEXT, avatar_url TEXT, group_id INTEGER, group_name TEXT, group_avatars_url TEXT,"
					+ " group_id_notice INTEGER, rs TEXT, sn TEXT, ac TEXT, op INTEGER, sns_id INTEGER, tcard_id INTEGER,"
					+ " tcard_name TEXT, tcard_avatar_url TEXT, tcard_sign TEXT, tcard_phone TEXT, tcard_sex INTEGER,"
					+ " contacts_person_id INTEGER, contacts_person_name TEXT, sms_address TEXT, thread_id INTEGER, mmssms_id INTEGER,"
					+ " updata_state INTEGER, audio_times INTEGER, lbs_direction INTEGER, lbs_distance REAL, channel_id INTEGER)");
		}

		/**
		 * Any version change drops both tables and rebuilds them empty, so raising
		 * DATABASE_VERSION erases all stored contacts and messages.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TxDB.Tx.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + TxDB.Messages.TABLE);
			onCreate(db);
		}
	}

	private static String getTable(Uri uri) {
		// Only the first segment is read; a URI with an id appended after the table name still
		// addresses the whole table, and the id is not applied as a filter. A URI with no path
		// segments makes get(0) throw.
		String table = uri.getPathSegments().get(0);
		if (!TxDB.Tx.TABLE.equals(table) && !TxDB.Messages.TABLE.equals(table)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return table;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every valid URI reports a directory type ending in the table name, even one with an
		// appended id.
		return "vnd.android.cursor.dir/vnd.galnovel." + getTable(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(getTable(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes null here; otherwise the new
		// row id is appended to the request URI.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed; a null selection applies to every row of the table,
		// and the same holds for delete below.
		return mOpenHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
	}
}
