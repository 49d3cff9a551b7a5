/*
 * Sends text SMS to one or more recipients on a background thread. All recipients share one
 * conversation thread id. Each message is written to the outbox and then sent through SmsManager,
 * with PendingIntents whose actions encode the message id and outbox URI. A per-message
 * SentReceiver, plus a DeliverReceiver when delivery reports are on, is registered through txData
 * and tracked in static maps keyed by msg_id; SentReceiver reads those maps to finish the send.
 * Helpers delete SMS rows and set the read flag. txData must be set before sending.
 */
package com.galnovel.tx.sms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.SmsManager;

import com.galnovel.tx.R;
import com.galnovel.tx.TxData;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SmsSender {

	private static SmsManager smsMgr = SmsManager.getDefault();

	/**
	 * Filled before each send so that SentReceiver can find the message by the id in its action
	 * string.
	 */
	protected static Map<String, TXMessage> txMap = new HashMap<String, TXMessage>();

	protected static Map<String, BroadcastReceiver> sentReceiverMap = new HashMap<String, BroadcastReceiver>();

	protected static Map<String, BroadcastReceiver> deliverReceiverMap = new HashMap<String, BroadcastReceiver>();

	protected static Context context;
	
	public static TxData txData;
	
	private static Uri sendSMS(TXMessage txMsg, Context context,
			String phoneNum, String text, Uri uri) {

		SharedPreferences tuixin_setting = context.getSharedPreferences(
				"com.galnovel.tx_preferences", Context.MODE_PRIVATE);
		// Delivery reports default to on when the preference has never been set.
		boolean smsReport = tuixin_setting.getBoolean(context
				.getString(R.string.pref_notify_title_report), true);
		SmsSender.context = context;
		final String SENT_SMS_ACTION = "SENT";
		final String DELIVERED_SMS_ACTION = "DELIVERED";
		// Putting the message id and URI in the action makes each PendingIntent distinct; with
		// request code 0 for all of them, identical actions would make getBroadcast return the
		// same PendingIntent for different messages.
		String sentAction = txMsg.msg_id + "," + uri.toString() + ","
				+ SENT_SMS_ACTION;
		String deliveredAction = txMsg.msg_id + "," + uri.toString()
				+ "," + DELIVERED_SMS_ACTION;

		Intent sentIntent = new Intent(sentAction);
		PendingIntent sentPI = PendingIntent.getBroadcast(SmsSender.context, 0,
				sentIntent, 0);
		// We'll need a BroadcastReceiver to handle ACTION_MESSAGE_SENT

		// just a blank intent, just to get the message URI, later on we'll
		// update
		// the message status based on the URI
		Intent deliveredIntent = new Intent(deliveredAction);
		// Stays null when reports are off, so sendTextMessage then requests no delivery report.
		PendingIntent deliveredPI = null;
		// We'll need a BroadcastReceiver too to handle
		// ACTION_MESSAGE_DELIVERED

		SentReceiver sentReceiver = new SentReceiver();
		// The receiver is registered before sendTextMessage, so it is in place before the sent
		// result can be broadcast.
		txData.registerReceiver(sentReceiver,
				new IntentFilter(sentAction));
		sentReceiverMap.put(String.valueOf(txMsg.msg_id), sentReceiver);
		if (smsReport) {
			deliveredPI = PendingIntent.getBroadcast(SmsSender.context, 0,
					deliveredIntent, 0);
			DeliverReceiver deliverReceiver = new DeliverReceiver();
			txData.registerReceiver(deliverReceiver,
					new IntentFilter(deliveredAction));
			deliverReceiverMap.put(String.valueOf(txMsg.msg_id), deliverReceiver);

		}
		smsMgr.sendTextMessage(phoneNum, null, text, sentPI, deliveredPI);

		return uri;
	}

	/**
	 * phoneNums[i] is the recipient of txMsgs[i], so both arrays must have at least txMsgs.length
	 * entries; the thread id is computed once from all numbers.
	 */
	public static void sendSMS(final TXMessage[] txMsgs, final Context context,
			final String[] phoneNums, final String text) {
		new Thread() {
			public void run() {
				long threadId = MmsUtils.getOrCreateThreadId(context,
						phoneNums);
				for (int i = 0; i < txMsgs.length; i++) {
					TXMessage txMsg = txMsgs[i];
					// The long thread id is narrowed to int to fit the TXMessage field.
					txMsg.threadId = (int) threadId;
					txMap.put(String.valueOf(txMsg.msg_id), txMsg);
					Uri uri = addMsgToOutBox(context, phoneNums[i],
							text, threadId);
					sendSMS(txMsg, context, phoneNums[i], text, uri);
				}
			};
		}.start();

	}

	private static Uri addMsgToOutBox(Context context, String phoneNum,
			String body, long threadId) {
		// The outbox row is stamped with the current time in milliseconds, and its URI is what
		// SentReceiver later moves between folders.
		return Telephony.Sms.Outbox.addMessage(context.getContentResolver(),
				phoneNum, body, null, Calendar.getInstance().getTime()
						.getTime(), false, threadId);
	}

	/**
	 * Deletes by row _id and returns the number of rows removed, which is 0 if none match.
	 */
	public static int delSms(Context context, int id) {
		return context.getContentResolver().delete(
				Telephony.Sms.CONTENT_URI, "_id=" + id, null);
	}

	public static void delSms(final Context context, final TXMessage txMsg) {
		// mmssmsId is used as the SMS row id; the delete broadcast is sent even if no row was
		// removed.
		delSms(context, txMsg.mmssmsId);
		Intent intent = new Intent();
		intent.setAction("com.tuixin11.sms.delete.ok");
		intent.setPackage(context.getPackageName());
		intent.putExtra("txMsg", txMsg);
		context.sendBroadcast(intent);

	}

	public static void delSms(final Context context, final TXMessage[] txMsgs) {

		for (TXMessage msg : txMsgs) {
			delSms(context, msg);
		}

	}

	public static int updateSmsRead(Context context, int id,
			int isRead) {
		ContentValues values = new ContentValues();
		// Writes isRead as given into the read column of the row with this _id, and returns the
		// number of rows updated.
		values.put("read", isRead);
		return context.getContentResolver().update(
				Telephony.Sms.CONTENT_URI, values, "_id=" + id, null);
	}
}
