/*
 * Handles an incoming SMS broadcast by rebuilding the message from its PDUs, trimming the sender
 * number, looking up the contact id and name, and writing the message into the system inbox. If
 * the app's service is not found among the running services, it builds a TXMessage and passes it
 * directly to an MmsSmsHandler. A stored preference then decides whether the ordered broadcast is
 * aborted, so that later receivers do not get it.
 */
package com.galnovel.tx.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import com.galnovel.tx.R;
import com.galnovel.tx.TuixinService;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.sms.MmsSmsHandler;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.utils.BLog;

import java.util.List;

public class SMSReceiver extends BroadcastReceiver{
	private static final String TAG="SMSReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println(intent.getAction());
		Log.v(TAG, ">>>>>>>onReceive start");
		StringBuilder msgBody = new StringBuilder();
		StringBuilder smsAddress = new StringBuilder();
		Bundle bundle = intent.getExtras();
		long smsDate = 0;
		if (bundle != null) {
			// Each PDU is one part of a multipart SMS, so the parts are decoded in order and their
			// bodies joined into one text.
			Object[] pdus = (Object[]) bundle.get("pdus");
			SmsMessage[] smsMessages = new SmsMessage[pdus.length];
			for (int i = 0; i < pdus.length; i++) {
				smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}
			for (SmsMessage message : smsMessages) {
				msgBody.append(message.getDisplayMessageBody());
				// The sender address is taken from the first part only.
				if (smsAddress.length() == 0) {
					smsAddress.append(message.getDisplayOriginatingAddress());// 发信人号码
				}
				// Each part overwrites this, so the stored time is that of the last part.
				smsDate = message.getTimestampMillis();
			}
			ContentResolver cr = context.getContentResolver();
			String sms_content = msgBody.toString();
			String sms_address = smsAddress.toString();
			String personName = "";
			int userId = 0;
			ContactAPI api = ContactAPI.getAPI();
			api.setCr(cr);
			BLog.i(TAG, "address is:"+sms_address);
			// A "+86" prefix loses three characters and a "12520" prefix loses five, so the number
			// can match contact records.
			if(sms_address.startsWith("+86")) {
				//截短+86前缀
				sms_address = sms_address.substring(3);
			} else if (sms_address.startsWith("12520")) {
				sms_address=sms_address.substring(5);
			}
			// Element 0 is the contact id as a numeric string and element 1 is the name; a null
			// result leaves userId at 0 and personName empty.
			String[] idAndName = api.getIDAndNameByPhone(sms_address);
			if (idAndName!=null) {
				if(idAndName[0]!=null) {
					userId = Integer.parseInt(idAndName[0]);
					
				}
				if(idAndName[1]!=null) {
					personName = idAndName[1];
					
				} else {
					//联系人没有名字，用号码代替
					personName = sms_address;
				}
				BLog.i(TAG, "personName is:"+sms_address);
			}
			
			// The insert comes before the service check because the returned URI's last segment
			// becomes msg_id.
			Uri uri = Telephony.Sms.Inbox.addMessage(cr, sms_address,
					sms_content, "", smsDate, false);
			// The service is matched by its fully qualified class name, built from TuixinService's
			// package plus ".TuixinService".
			if (!isServiceRunning(context, TuixinService.class.getPackage()
					.getName()
					+ ".TuixinService")) {
				Log.v(TAG, ">>>>>>>onReceive insert new message");
				Handler handler = new MmsSmsHandler(context);
				TXMessage txMsg = new TXMessage();
				txMsg.msg_id=Integer.parseInt(uri.getLastPathSegment());
				txMsg.sms_address = sms_address;
				txMsg.contacts_person_id = userId;
				txMsg.contacts_person_name=personName;
				txMsg.msg_body = sms_content;
				txMsg.send_time = smsDate;
				txMsg.msg_type = 6;
				txMsg.read_state = 2;
				Message msg = handler.obtainMessage();
				msg.obj = txMsg;
				msg.what = 20;
				// Calling handleMessage directly runs the work at once on this thread instead of
				// queuing it on the handler's looper.
				handler.handleMessage(msg);
			}
			
			SharedPreferences setting = context.getSharedPreferences("com.galnovel.tx_preferences", Context.MODE_PRIVATE);
			// This defaults to true, so the broadcast is aborted unless the setting has been
			// turned off.
			boolean showTitle = setting.getBoolean(context.getString(R.string.pref_key_notify_title_show), true);
			Log.v(TAG, "showTitle="+showTitle);
			if(showTitle) {
				//阻止短信广播继续传给其他接收者
				abortBroadcast();
			}
		}
	}

	// serviceName是名字，判断服务是否启动方法
	public boolean isServiceRunning(Context context, String serviceName) {
		// The method asks for up to Integer.MAX_VALUE running services and compares each class
		// name exactly. It returns false on an empty list.
		boolean isRun = false;

		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> serviceList = manager
				.getRunningServices(Integer.MAX_VALUE);
		if (serviceList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service
					.getClassName().equals(serviceName)) {
				isRun = true;
				break;
			}
		}
		Log.i(TAG, "service is running?=="+isRun);
		return isRun;
	}
}
