/*
 * Handles the one-shot sent result for a single SMS. It reads the message id and outbox URI from
 * the action string and fetches the message from SmsSender's map. On success it moves the row to
 * folder 2, stamps the send time, broadcasts success and records stats; otherwise it broadcasts
 * failure. It then unregisters itself.
 */
package com.galnovel.tx.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.BLog;

import java.util.Calendar;

class SentReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		// action is "<msg id>,<outbox uri>,SENT"
		String[] action = intent.getAction().split(",");
		Uri uri = Uri.parse(action[1]);
		String txId = action[0];

		TXMessage txMsg = SmsSender.txMap.get(txId);
		// The result code is set by SmsManager when it fires the sent PendingIntent built in
		// SmsSender.
		switch (getResultCode()) {
		case Activity.RESULT_OK: {
			Telephony.Sms.moveMessageToFolder(context, uri,
					2);
			txMsg.send_time = Calendar.getInstance().getTime().getTime();
			txMsg.read_state = 1;

			// The incoming intent is reused with its action replaced, so its other contents travel
			// along with txMsg.
			intent.setAction("com.tuixin11.sms.sent.ok");
			intent.putExtra("txMsg", txMsg);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
            MsgStat ms = new MsgStat();
            ms.partner_id =txMsg.partner_id;
            ms.msg_type = 6;
            ms.threadId = txMsg.threadId;
            ms.msg_date = txMsg.send_time;
            ms.msg_body = txMsg.msg_body;
            ms.read_state = 1;
            ms.wasme = true;
            ms.partner_display_name=txMsg.contacts_person_name;
            BLog.i("smssender", "addMsgstats smssender");
            SmsSender.txData.addMsgstats(ms, true, false);
			break;
		}
		// These listed codes, and any other code that is not RESULT_OK, all take the failure path.
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		case SmsManager.RESULT_ERROR_RADIO_OFF:
		case SmsManager.RESULT_ERROR_NULL_PDU:
		default: {
			// 发送失败：移到失败的文件夹(5)
			Telephony.Sms.moveMessageToFolder(context, uri,
					5);
			txMsg.read_state = 0;

			intent.setAction("com.tuixin11.sms.sent.faield");
			intent.putExtra("txMsg", txMsg);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
			break;
		}
		}

		// Each receiver serves exactly one message's action, so it is dropped from the map and
		// unregistered once the result is handled.
		BroadcastReceiver receiver = SmsSender.sentReceiverMap.get(txId);

		SmsSender.sentReceiverMap.remove(txId);
		SmsSender.txData.unregisterReceiver(receiver);
	}

}
