/*
 * Stand-in for the device's own content providers that the app reads and writes: the legacy
 * contacts (android.provider.Contacts: people, phones, contact_methods, organizations, extensions,
 * photos), the SIM phone book (icc/adn), the SMS and MMS store (sms, mms with its parts and
 * addresses, mms-sms thread ids and pending downloads) and the APN in use (telephony/carriers).
 * One SQLite database; register it once under all of them:
 * Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES).
 */
package com.galnovel.tx.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class DeviceProvider extends ContentProvider {
	public static final String AUTHORITIES = "contacts;icc;sms;mms;mms-sms;telephony";

	// sms "type" and mms "msg_box" of the folder names
	private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox");

	// uri, table, column that the uri's number (or folder) selects
	private static final String[] URIS = {
			"contacts/people", "people", null,
			"contacts/people/#", "people", "_id",
			"contacts/people/#/extensions", "extensions", "person",
			"contacts/people/#/photo", "photos", "person",
			"contacts/phones", "phones", null,
			"contacts/contact_methods", "contact_methods", null,
			"contacts/organizations", "organizations", null,
			"contacts/extensions", "extensions", null,
			"icc/adn", "adn", null,
			"sms", "sms", null,
			"sms/#", "sms", "_id",
			"sms/*", "sms", "type",
			"mms", "pdu", null,
			"mms/part", "part", null,
			"mms/part/#", "part", "_id",
			"mms/#", "pdu", "_id",
			"mms/#/addr", "addr", "msg_id",
			"mms/#/part", "part", "mid",
			"mms/*", "pdu", "msg_box",
			"mms-sms/threadID", "threads", null,
			"mms-sms/pending", "pending_msgs", null,
			"telephony/carriers", "carriers", null,
			"telephony/carriers/current", "carriers", null };

	private static final String[] SCHEMA = {
			"CREATE TABLE people (_id INTEGER PRIMARY KEY, name TEXT, notes TEXT, primary_phone INTEGER)",
			"CREATE TABLE phones (_id INTEGER PRIMARY KEY, person INTEGER, type INTEGER, number TEXT, label TEXT, isprimary INTEGER)",
			"CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY, person INTEGER, kind INTEGER, data TEXT, aux_data TEXT, type INTEGER, label TEXT, isprimary INTEGER)",
			"CREATE TABLE organizations (_id INTEGER PRIMARY KEY, person INTEGER, company TEXT, title TEXT, type INTEGER, label TEXT, isprimary INTEGER)",
			"CREATE TABLE extensions (_id INTEGER PRIMARY KEY, person INTEGER, name TEXT, value TEXT)",
			"CREATE TABLE photos (_id INTEGER PRIMARY KEY, person INTEGER, data BLOB)",
			// people read with the number and type of their primary phone, phones with their person's name
			"CREATE VIEW people_v AS SELECT people.*, name AS display_name, phones.number AS number, phones.type AS type, phones.label AS label FROM people LEFT JOIN phones ON phones._id = primary_phone",
			"CREATE VIEW phones_v AS SELECT phones.*, name, name AS display_name FROM phones LEFT JOIN people ON people._id = person",
			"CREATE TRIGGER phones_ins AFTER INSERT ON phones BEGIN UPDATE people SET primary_phone = new._id WHERE _id = new.person AND primary_phone IS NULL; END",
			"CREATE TRIGGER people_del AFTER DELETE ON people BEGIN DELETE FROM phones WHERE person = old._id; DELETE FROM contact_methods WHERE person = old._id; DELETE FROM organizations WHERE person = old._id; DELETE FROM extensions WHERE person = old._id; DELETE FROM photos WHERE person = old._id; END",
			"CREATE TABLE adn (_id INTEGER PRIMARY KEY, name TEXT, number TEXT)",
			"CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT, seen INTEGER DEFAULT 0, service_center TEXT)",
			"CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_type INTEGER, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, m_id TEXT, tr_id TEXT, m_cls TEXT, v INTEGER, pri INTEGER, rr INTEGER, d_rpt INTEGER, exp INTEGER, m_size INTEGER, st INTEGER, retr_st INTEGER, resp_st INTEGER)",
			"CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
			"CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)",
			"CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY, proto_type INTEGER, msg_id INTEGER, msg_type INTEGER, err_type INTEGER DEFAULT 0, due_time INTEGER DEFAULT 0)",
			"CREATE TRIGGER pdu_del AFTER DELETE ON pdu BEGIN DELETE FROM addr WHERE msg_id = old._id; DELETE FROM part WHERE mid = old._id; DELETE FROM pending_msgs WHERE msg_id = old._id; END",
			// a thread per set of recipients: recipient_ids holds their sorted canonical address ids
			"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
			"CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
			"CREATE TABLE carriers (_id INTEGER PRIMARY KEY, type TEXT, mmsc TEXT, mmsproxy TEXT, mmsport TEXT)" };

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < URIS.length; i += 3) {
			String[] a = URIS[i].split("/", 2);
			MATCHER.addURI(a[0], a.length > 1 ? a[1] : null, i);
		}
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "device_providers.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null here, whereas the platform's contacts, SMS and MMS providers return
		// a MIME type for the URIs they serve.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int c = match(uri);
		String table = URIS[c + 1];
		if (table.equals("threads")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
			cursor.addRow(new Object[] { threadId(uri.getQueryParameters("recipient")) });
			return cursor;
		}
		if (table.equals("people") || table.equals("phones")) {
			table = table + "_v " + table;
		}
		return helper.getReadableDatabase().query(table, projection, where(c, selection), args(c, uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int c = match(uri);
		String table = URIS[c + 1];
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues(values);
		if (URIS[c + 2] != null) {
			v.put(URIS[c + 2], key(uri));
		}
		String base = uri.toString();
		if (table.equals("sms")) {
			base = "content://sms";
			String address = v.getAsString("address");
			if (!v.containsKey("date")) {
				v.put("date", System.currentTimeMillis());
			}
			Long thread = v.getAsLong("thread_id");
			if ((thread == null || thread == 0) && address != null) {
				v.put("thread_id", threadId(Collections.singletonList(address)));
			}
			if (v.getAsLong("person") == null && address != null) {
				Cursor p = db.query("phones", new String[] { "person" }, "number = ?", new String[] { address }, null, null, null);
				if (p.moveToFirst()) {
					v.put("person", p.getLong(0));
				}
				p.close();
			}
		} else if (table.equals("pdu")) {
			base = "content://mms";
			if (!v.containsKey("date")) {
				v.put("date", System.currentTimeMillis() / 1000);
			}
		} else if (table.equals("part")) {
			base = "content://mms/part";
			String ct = v.getAsString("ct");
			// text stays in the row; other data goes to a file, written and read through openFile
			if (!"text/plain".equals(ct) && !"application/smil".equals(ct)) {
				v.put("_data", new File(getContext().getDir("parts", 0), "PART_" + System.nanoTime()).getPath());
			}
		}
		long id = db.insert(table, null, v);
		// an m-notification.ind waits in pending_msgs until it is downloaded (its row deleted)
		if (table.equals("pdu") && Integer.valueOf(130).equals(v.getAsInteger("m_type"))) {
			ContentValues p = new ContentValues();
			p.put("proto_type", 1);
			p.put("msg_id", id);
			p.put("msg_type", 130);
			db.insert("pending_msgs", null, p);
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(Uri.parse(base), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int c = match(uri);
		int n = helper.getWritableDatabase().update(URIS[c + 1], values, where(c, selection), args(c, uri, selectionArgs));
		// People.setPhotoData updates people/<id>/photo, which has no row before the first photo
		if (n == 0 && URIS[c + 1].equals("photos")) {
			insert(uri, values);
			n = 1;
		}
		notifyChange(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int c = match(uri);
		int n = helper.getWritableDatabase().delete(URIS[c + 1], where(c, selection), args(c, uri, selectionArgs));
		notifyChange(uri);
		return n;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return openFileHelper(uri, mode);
	}

	private int match(Uri uri) {
		int c = MATCHER.match(uri);
		if (c < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return c;
	}

	// the number in the uri's path, else the number of its folder name
	private String key(Uri uri) {
		String key = null;
		for (String segment : uri.getPathSegments()) {
			if (TextUtils.isDigitsOnly(segment)) {
				key = segment;
			}
		}
		return key != null ? key : String.valueOf(BOXES.indexOf(uri.getLastPathSegment()));
	}

	private String where(int c, String selection) {
		return URIS[c + 2] == null ? selection : DatabaseUtils.concatenateWhere(URIS[c + 2] + " = ?", selection);
	}

	private String[] args(int c, Uri uri, String[] selectionArgs) {
		if (URIS[c + 2] == null) {
			return selectionArgs;
		}
		String[] key = { key(uri) };
		return selectionArgs == null ? key : DatabaseUtils.appendSelectionArgs(key, selectionArgs);
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	private synchronized long threadId(List<String> recipients) {
		TreeSet<Long> ids = new TreeSet<Long>();
		for (String address : recipients) {
			ids.add(idOf("canonical_addresses", "address", address));
		}
		return idOf("threads", "recipient_ids", TextUtils.join(" ", ids));
	}

	private long idOf(String table, String column, String value) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query(table, new String[] { "_id" }, column + " = ?", new String[] { value }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put(column, value);
		return db.insert(table, null, v);
	}
}
