package com.galnovel.tx.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.galnovel.tx.mms.TransactionService;

public class MMSObserver extends ContentObserver{
	public static final String TAG="MMSObserver";
	private ContentResolver mResolver;
	/**
	 * Both boxes are read, but only box 1 is treated below as a new incoming message.
	 */
	private static final String SELECTION = "(msg_box = 1 or msg_box = 2)";
	/**
	 * The limit clause rides on the sort order, so the provider returns at most the newest row:
	 * skip 0 rows, take 1.
	 */
	private  static final String ORDERBY="date desc limit 0,1";
	private android.os.Handler mHandler;
	/** Storing one MMS (its row, addresses and parts) changes the store several times: it is announced once. */
	private int lastId;
	public MMSObserver(ContentResolver resolver,Handler handler) {
		
		super(handler);
		mResolver=resolver;
		mHandler = handler;
	}
	
	/*
	 * Looks at the newest MMS; if it is an unread incoming one, logs its parts and
	 * sender and hands it to TransactionService.
	 */
	@Override
	public void onChange(boolean selfChange) {
		Log.i(TAG, "onChange : "+selfChange+SELECTION);
		super.onChange(selfChange);
		
		
		
		final Cursor cursor = Telephony.Mms.query(mResolver, null, SELECTION, ORDERBY);
		
		if (cursor.moveToFirst()) {
			final int mmsID = cursor.getInt(cursor.getColumnIndex("_id"));
			int messageBoxState = cursor.getInt(cursor.getColumnIndex("msg_box"));
			int readState = cursor.getInt(cursor.getColumnIndex("read"));
			// Only an unread message in box 1 goes on; any other newest row is ignored.
			if (messageBoxState ==1 && readState == 0 && mmsID != lastId) {
				lastId = mmsID;
				// 从Mms表中查找相关联的part
				String data = null;
				final String MMS_PART = "mid=" + mmsID; // mmsID是从上面的Mms表中查找到的
				final Cursor partCursor = Telephony.Mms.Part.query(mResolver, null, MMS_PART, null);
				
				// Each part overwrites data, so after the loop it holds the last part's path, or
				// null when there are no parts.
				while (partCursor.moveToNext()) {
					data = partCursor.getString(partCursor.getColumnIndex("_data"));
					Log.i(TAG, "data is:"+data);
				}
				partCursor.close();
				
				String address = null;
				final Cursor addressCursor = Telephony.Mms.Addr.query(mResolver, null, mmsID);
				// the sender is the last address row
				if (addressCursor.moveToLast()) {
					
					address = addressCursor.getString(addressCursor.getColumnIndex("address"));
					Log.i(TAG, "address is:"+address);
				}
				addressCursor.close();
				// a notification not yet downloaded is fetched there first
				MmsSmsHandler.txData.startService(new Intent(MmsSmsHandler.txData, TransactionService.class)
						.setData(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mmsID)));
			}
		
		}
		cursor.close();
		
	}
	
	
}
