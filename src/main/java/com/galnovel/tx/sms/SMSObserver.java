/*
 * Watches the SMS provider and, on each change, reads the newest received or sent row. It acts
 * only when that row is an unread plain received message. It then looks up the sender in contacts,
 * builds a TXMessage and passes it straight to the handler given at construction.
 */
package com.galnovel.tx.sms;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.BLog;

public class SMSObserver extends ContentObserver {
	public static final String TAG = "SMSObserver";
	/**
	 * Type 1 rows are received messages and type 2 rows are sent messages; the order clause also
	 * adds a limit, so the query returns at most the single newest row.
	 */
	private static final String SELECTION = "(type = 1 or type = 2)";
	private static final String ORDERBY = "date desc limit 0,1";
	
	private ContentResolver mResolver;
	private Handler mHandler;

	public SMSObserver(ContentResolver contentResolver, Handler handler) {
		super(handler);
		mResolver = contentResolver;
		mHandler = handler;
	}

	public void onChange(boolean selfChange) {
		Log.i(TAG, "onChange : " + selfChange+SELECTION);
		super.onChange(selfChange);

		Cursor cursor = mResolver.query(Telephony.Sms.CONTENT_URI, null,
				SELECTION, null, ORDERBY);
		// Because of the limit, this loop runs at most once per change.
		while (cursor.moveToNext()) {
			int type = cursor.getInt(cursor
					.getColumnIndex("type"));
			String body = cursor.getString(cursor
					.getColumnIndex("body"));
			int read = cursor.getInt(cursor
					.getColumnIndex("read"));
			int protocol = cursor.getInt(cursor
					.getColumnIndex("protocol"));
			int threadId = cursor.getInt(cursor
					.getColumnIndex("thread_id"));
			// Sent rows match the query but are skipped here, so a change whose newest row is a
			// sent message produces no callback.
			if (protocol == 0 && body != null
					&& type == 1
					&& read == 0) {

				long smsId = cursor.getLong(cursor
						.getColumnIndex("_id"));
				BLog.i(TAG, "mId" + smsId);

				String smsAddress = cursor.getString(cursor
						.getColumnIndex("address"));
				BLog.i(TAG, "mAddress" + smsAddress);

				String smsBody = cursor.getString(cursor
						.getColumnIndex("body"));
				BLog.i(TAG, "mBody" + smsBody);

				long smsDate = cursor.getLong(cursor
						.getColumnIndex("date"));
				BLog.i(TAG, "mDate" + smsDate);

				int smsPerson = cursor.getInt(cursor
						.getColumnIndex("person"));
				BLog.i(TAG, "mPerson" + smsPerson);

				long smsType = cursor.getLong(cursor
						.getColumnIndex("type"));
				BLog.i(TAG, "mType" + smsType);

				ContactAPI api = ContactAPI.getAPI();
				api.setCr(mResolver);
				BLog.i(TAG, "address is:" + smsAddress);
				String tempNumber = smsAddress;
				// Only the last 11 characters are kept for the contact lookup, so a 14-character
				// address with a country prefix loses its first three characters.
				if (smsAddress != null && smsAddress.length() > 11) {
					tempNumber = smsAddress.substring(smsAddress.length() - 11);
				}
				int personId = 0;
				String personName = "";
				String[] info = api.getIDAndNameByPhone(tempNumber);
				// With a contact id the person id is parsed; with a name the trimmed number
				// replaces the address, otherwise the name falls back to the full address; if the
				// lookup returns null, the id stays 0 and the name stays empty.
				if (info != null) {
					if (info[0] != null) {
						personId = Integer.parseInt(info[0]);
					}
					if (info[1] != null) {
						smsAddress = tempNumber;
						personName = info[1];
					} else {
						personName = smsAddress;
					}
					BLog.i(TAG, "personName is:" + smsAddress);
				}

				/**
				 * type 1 is a received message; types 2 and 4 are messages
				 * sent by me
				 */
				boolean wasme = false;

				if (smsType == 4) {
					wasme = true;
				} else if (smsType == 1) {
					wasme = false;
				} else if (smsType == 2) {
					wasme = true;
				}
				int read_state = 2;

				TXMessage txmsg = TXMessage.createSmsMsg(smsPerson, smsAddress, "",
						smsBody, wasme, read_state, smsDate);
				txmsg.msg_id = smsId;
				txmsg.sms_address = smsAddress;
				txmsg.contacts_person_id = personId;
				txmsg.contacts_person_name = personName;
				txmsg.send_time = smsDate;
				txmsg.msg_type = 6;
				txmsg.read_state = 2;
				txmsg.threadId = threadId;
				txmsg.partner_id=-1L;

				Message msg = new Message();
				msg.obj = txmsg;
				msg.what = 20;
				// handleMessage is called directly rather than through sendMessage, so it runs at
				// once inside onChange and never goes through the handler's queue.
				mHandler.handleMessage(msg);

			}
		}
		cursor.close();

	}

}
