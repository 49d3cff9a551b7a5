/*
 * Handles an SMS delivery report whose action string packs a transaction id and the message URI.
 * On success it marks the stored row, rebroadcasts the TXMessage under a delivered action and
 * records a MsgStat. In every case it drops the pending entries and unregisters the receiver kept
 * for that id.
 */
package com.galnovel.tx.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.BLog;

class DeliverReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String[] actionResult = intent.getAction().split(",");
        Uri uri = Uri.parse(actionResult[1]);
        String txId=actionResult[0];
        TXMessage txMsg = SmsSender.txMap.get(txId);
        // The entry is removed before the result is checked, so failed reports drop it too.
        SmsSender.txMap.remove(txId);
		//成功
		if(getResultCode() == Activity.RESULT_OK && txMsg != null) {
			ContentValues values = new ContentValues();
			values.put("status", 0);
			context.getContentResolver().update(uri, values, null, null);
			// The same intent is reused, so listeners for the new action also get its original
			// extras.
			intent.setAction("com.tuixin11.sms.sent.delivered");
			if(txMsg!=null) {
				txMsg.read_state=3;
			}
			BLog.d("SentReceiver", "Deliver threadId is:"+txMsg.threadId);
			intent.putExtra("txMsg", txMsg);
			context.sendBroadcast(intent);
			MsgStat ms=new MsgStat();
			ms.partner_id=txMsg.partner_id;
			ms.msg_type=6;
			ms.threadId=txMsg.threadId;
			ms.msg_date=txMsg.send_time;
			ms.msg_body=txMsg.msg_body;
			ms.read_state=3;
			ms.wasme=true;
			ms.partner_display_name=txMsg.contacts_person_name;
			BLog.i("smssender", "addMsgstats smssender 2");
			SmsSender.txData.addMsgstats(ms,true,false);
		}
		
		// This runs whatever the result, so each per-message receiver is unregistered after one
		// report.
		BroadcastReceiver receiver = SmsSender.deliverReceiverMap.get(txId);
		SmsSender.deliverReceiverMap.remove(txId);
		SmsSender.txData.unregisterReceiver(receiver);
	}

}
