/*
 * Serves search suggestions by matching a keyword against message bodies in two places: the app's
 * own `msgs` table and the platform SMS provider. `query` takes the keyword from the last URI path
 * segment and merges both sets of matches into one `MatrixCursor` with the `COLUMNS` layout. Each
 * row's intent data packs partner id, partner name, SMS address and message id joined by " @@@ ",
 * with "-1" in the fields the source lacks. `onCreate` must run before `query` because it sets the
 * static database helper; the write operations change nothing.
 */
package com.galnovel.tx;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.sms.Telephony;

public class SearchProvider extends ContentProvider {
	public static final int _ID_COLUMN = 0; // Column indices for suggestion
												// cursor.
	public static final int ADDRESS_COLUMN = 1;
	public static final int PERSON_NAME_COLUMN = 2;
	public static final int MSG_BODY_COLUMN = 3;

	/**
	 * Static, so every instance shares the helper created by the latest `onCreate`; `query` reads
	 * it without a null check.
	 */
	private static TxDBContentProvider.DatabaseHelper mOpenHelper;
	/**
	 * The order here must match the array order built in `columnValuesOfWord`.
	 */
	private static final String[] COLUMNS = { BaseColumns._ID, // 必须包含ID，否则搜不到
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
	};

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new TxDBContentProvider.DatabaseHelper(getContext());

		return false;
	}

	/**
	 * Example: partner 5, name "Ann", address "-1", message 12 gives intent data "5 @@@ Ann @@@ -1
	 * @@@ 12".
	 */
	private Object[] columnValuesOfWord(TXMessage msg) {
		return new Object[] {
				msg.msg_id ,// _id
				msg.msg_body , // suggest_text_1
				msg.partner_id +" @@@ " +msg.partner_name + " @@@ " + msg.sms_address+" @@@ "+msg.msg_id
				// suggest_intent_data
		};
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		// Only URIs with two or more path segments search; any other URI gets an empty cursor with
		// the same columns.
		if (uri.getPathSegments().size() > 1) {
			String key = uri.getLastPathSegment();
			if(key==null){
				key = "";
			}
			// The key is wrapped in % for a substring match, so "Hi" becomes "%hi%"; any % or _
			// typed by the user also acts as a wildcard.
			key = key.toLowerCase();
			String[] likeArgs = new String[] { "%" + key + "%" };
			Cursor byTX = mOpenHelper.getReadableDatabase().query(
					"msgs", null,
					"msg_body like ?", likeArgs,
					null, null, "send_time DESC");
			MatrixCursor mc = new MatrixCursor(COLUMNS);
			if(byTX.getCount() > 0){
				while(byTX.moveToNext()){
					TXMessage txMsg = new TXMessage();
					txMsg.msg_id = byTX.getLong(byTX.getColumnIndex("msg_id"));
					txMsg.partner_id = byTX.getLong(byTX.getColumnIndex("partner_id"));
					txMsg.msg_body = byTX.getString(byTX.getColumnIndex("msg_body"));
					// App messages have no SMS address, so "-1" fills that slot.
					txMsg.sms_address = "-1";
					txMsg.partner_name = byTX.getString(byTX.getColumnIndex("partner_display_name"));
					mc.addRow(columnValuesOfWord(txMsg));
				}
			}
			if(byTX!=null&&!byTX.isClosed()){
				byTX.close();
			}
			// Types 1 and 2 are the platform's inbox and sent SMS rows; the same LIKE argument is
			// reused.
			String where = "(type = 1 or type = 2) and (body like ? )";
			ContentResolver resolver = this.getContext().getContentResolver();
			Cursor bySms = resolver.query(Telephony.Sms.CONTENT_URI, null, where, likeArgs, null);
			if(bySms != null && bySms.getCount() > 0){
				while(bySms.moveToNext()){
					TXMessage txMsg = new TXMessage();
					txMsg.msg_id = bySms.getLong(bySms.getColumnIndex(BaseColumns._ID));
					txMsg.sms_address = bySms.getString(bySms.getColumnIndex("address"));
					// SMS rows have no app partner, so "-1" fills both partner fields.
					txMsg.partner_id = -1l;
					txMsg.partner_name = "-1";
					txMsg.msg_body = bySms.getString(bySms.getColumnIndex("body"));
					// Keeps only the last 11 characters, so "+8612345678901" becomes
					// "12345678901".
					if(txMsg.sms_address.length()>11){
						txMsg.sms_address = txMsg.sms_address
							.substring(txMsg.sms_address.length() - 11);
					}
					mc.addRow(columnValuesOfWord(txMsg));
				}
			}
			if(bySms!=null&&!bySms.isClosed()){
				bySms.close();
			}
			// App matches come first, newest first, followed by SMS matches in the provider's
			// default order.
			cursor = mc;
		} else {
			cursor = new MatrixCursor(COLUMNS);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
