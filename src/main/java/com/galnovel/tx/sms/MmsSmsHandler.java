package com.galnovel.tx.sms;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.galnovel.tx.MsgRoom;
import com.galnovel.tx.R;
import com.galnovel.tx.TxData;
import com.galnovel.tx.activity.PopupWindowActivity;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;

/**
 * Turns incoming message events into stored stats, a notification, vibration and a popup. Much of
 * its state is static and shared between handleMessage and showNotification.
 */
public class MmsSmsHandler extends Handler {

	public final static String TAG=MmsSmsHandler.class.getSimpleName();
	public static final String TUIXIN_LASTTIME_SETTING = "com.tuixin11.lasttime";
	private static int unreadNumber = 0;	
	private static String LAST_SYSTEM_TIME = "system_lastTime";
	private static String LAST_ALL_TIME = "all_time";
	private static String LAST_TEMP_TIME = "temp_time";
	

	private static TX tx11Manager = null; 
	static TX currentTx=null;  
	
	/**
	 * Static: every construction overwrites it. showNotification falls back to txData when it is
	 * still null.
	 */
	private static Context mContext;
	
	static SharedPreferences  pre = null;
		
	public MmsSmsHandler(Context context) {
		mContext=context;
	}
	
	public static TxData txData;
	
	@Override
	public void handleMessage(Message msg) {
		Log.v(TAG, "handleMessage");

		boolean showPopup = false;
		ArrayList<TXMessage> tuixinList = new ArrayList<TXMessage>();
		TXMessage item = null;
		SharedPreferences pres = mContext.getSharedPreferences(TUIXIN_LASTTIME_SETTING, 0);
		SharedPreferences prefs = mContext.getSharedPreferences("com.galnovel.tx.sms" + "_preferences", Context.MODE_PRIVATE);
		String startFirst = prefs.getString("startfirst", "");
		boolean isFirstStart = false;
		// No "startfirst" value yet means first start; the popup is suppressed then.
		if("".equals(startFirst))
			isFirstStart = true;
		else
			isFirstStart = false;	
		
		// what 20 carries a single TXMessage. Any other what must carry a non-empty ArrayList,
		// whose first element becomes item.
		if(msg.what == 20){
			item = (TXMessage) msg.obj;
			
			if(item.msg_type == 6)
			{

				// For this type, a send_time not newer than the stored one drops the message
				// entirely, with no stats and no notification. Otherwise the stored time moves
				// forward.
				long lastTime = pres.getLong(LAST_SYSTEM_TIME, 0);
				if(lastTime >= item.send_time){
					Log.w(TAG, "handleMessage: lastTime == "+lastTime + "item.send_time=="+item.send_time);
					return;
					}
				else
					pres.edit().putLong(LAST_SYSTEM_TIME, item.send_time).commit();
			}
			
			MsgStat ms = new MsgStat();
			ms.partner_id = item.partner_id;
			ms.msg_type = item.msg_type;
			ms.threadId = item.threadId;
			ms.msg_date = item.send_time;
			ms.msg_body = item.msg_body;
			// read_state 2 is what lastUnreadTxMessage later counts as unread.
			ms.read_state = 2;
			ms.phones = new String[]{ item.sms_address};
			ms.contacts_person_id = item.contacts_person_id;
			ms.wasme = false;
			ms.partner_display_name = item.contacts_person_name;
			BLog.i(TAG, "addMsgstats Mmshandler 2");
			txData.addMsgstats(ms , false , true);
			Intent iNew = new Intent("com.tuixin11.sms.getsms.msg");
			iNew.putExtra("new_message", item);
			if(item.uri!=null)
				iNew.putExtra("uri", item.uri.toString());

			mContext.sendBroadcast(iNew);
			
		}
		else {
			tuixinList = (ArrayList<TXMessage>) msg.obj;
			item = tuixinList.get(0);
		}
		
		SharedPreferences tuixin_setting = mContext.getSharedPreferences("com.galnovel.tx_preferences",0);
		boolean vibrate = tuixin_setting.getBoolean(mContext.getString(R.string.pref_key_notify_title_zd), false);
		Log.v(TAG, "vibrate="+vibrate);
		if (vibrate) {
			Vibrator myVibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE); //Vibration
			long[] pattern = {300,1000,500,1000,500,1000};
			// Pattern alternates wait and vibrate: 300 ms delay, then three 1000 ms buzzes with
			// 500 ms gaps, 4300 ms in all. -1 means no repeat.
			myVibrator.vibrate(pattern,-1);
		}
		// Must run before the popup, because it refreshes the static unread count passed as
		// unread_number. App messages (what 10) have their own notice.
		if (msg.what == 10)
			NotificationPopupWindow.showNotification(item.msg_id, true);
		else
			showNotification(true);
		boolean showTitle = tuixin_setting.getBoolean(mContext.getString(R.string.pref_key_notify_title_show), true);
		// The popup is only shown when the app is not in front, or the popup itself is
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo topTask = am.getRunningTasks(1).get(0);
		ComponentName topActivity = topTask.topActivity;
		// Substring match on the top task's activity: the popup is allowed when the popup itself
		// is on top or no class from this package is.
		if (topActivity.getClassName().indexOf("com.galnovel.tx.activity.PopupWindowActivity") != -1 || topActivity.getClassName().indexOf("com.galnovel.tx") == -1) {
			showPopup = tuixin_setting.getBoolean(mContext.getString(R.string.pref_key_notify_title_popwin), true);
			Log.v(TAG, "showPopup="+showPopup);
			if (showPopup && !isFirstStart) {
				pres.edit().putBoolean("show_popup", true).commit();
				Intent i = new Intent(mContext,PopupWindowActivity.class);
				Bundle b = new Bundle();	
				b.putBoolean("isbytx",msg.what == 10);
				b.putParcelable("unread_message", item);
				b.putBoolean("is_show_title", showTitle);
				b.putInt("unread_number", unreadNumber);
				b.putParcelableArrayList("tuixinList", tuixinList);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("msgInfo", b);
	
				mContext.startActivity(i);
			}
		}
		Log.v(TAG, ">>>>>>>handler end");
	}
	
	/**
	 * Builds one summary of the newest unread SMS, MMS or app message after LAST_ALL_TIME.
	 * audio_times holds the total unread count over all three, and the newest time is saved as
	 * LAST_TEMP_TIME.
	 */
	private static TXMessage lastUnreadTxMessage()
	{

		tx11Manager = null; 
		pre = mContext.getSharedPreferences(TUIXIN_LASTTIME_SETTING, 0);
		long lastTime = pre.getLong(LAST_ALL_TIME, 0);
		TXMessage txMsg = new TXMessage();
		int count = 0;
		/*
		 * unread sms 
		 */
		String strSms = " > "+lastTime;
		// SMS dates are in milliseconds, while MMS dates and send_time are in seconds, hence the
		// /1000 and *1000 below. E.g. lastTime 1700000000123 gives an MMS threshold of 1700000000.
		Cursor smsCursor = Telephony.Sms.query(mContext.getContentResolver(), null, "type=1 and read=0  and date"+strSms, "_id desc");
		if (smsCursor.moveToFirst()) {
			txMsg.send_time = smsCursor.getLong(smsCursor.getColumnIndex("date"));
			txMsg.sms_address = smsCursor.getString(smsCursor.getColumnIndex("address"));
			txMsg.msg_body = smsCursor.getString(smsCursor.getColumnIndex("body"));
			String display_name = "";
			ContactAPI api = ContactAPI.getAPI();
			String number = txMsg.sms_address;
			// Only the last 11 characters are looked up, e.g. "+8612345678901" becomes
			// "12345678901".
			if (number.length() >11) {
				number = number.substring(number.length()-11);
			}
			String[] idAndName = api.getIDAndNameByPhone(number);
			// When the lookup returns null, display_name stays "" and the notification title falls
			// back to notifyStr.
			if (idAndName != null) {
				if (idAndName[1] != null) {
					display_name = idAndName[1];
				}
				else {
					display_name = txMsg.sms_address;
				}
			}
			txMsg.contacts_person_id = smsCursor.getInt(smsCursor.getColumnIndex("person"));
			txMsg.contacts_person_name = display_name;
		}
		count+=smsCursor.getCount();
		smsCursor.close();
		/*
		 * unread mms
		 */
		strSms = " > "+lastTime/1000;
		Cursor mmsCursor = Telephony.Mms.query(mContext.getContentResolver(), null, "msg_box=1 and read=0  and date"+strSms, "_id desc");
		if (mmsCursor.moveToFirst()) {
			long time = mmsCursor.getLong(mmsCursor.getColumnIndex("date"));
			int _id = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
			// The MMS replaces the SMS summary only when strictly newer.
			if (time*1000 > txMsg.send_time){
				txMsg.send_time = time *1000;
				Cursor addrC = Telephony.Mms.Addr.query(mContext.getContentResolver(), null, _id);
				String address ="";
				int contacts_id = -1;
				// The last address row of the MMS is used.
				if (addrC.moveToLast()) {
				
					address = addrC.getString(addrC.getColumnIndex("address"));
					contacts_id = addrC.getInt(addrC.getColumnIndex("contact_id"));
				}
				addrC.close();
				txMsg.sms_address = address;
				String display_name = "";
				ContactAPI api = ContactAPI.getAPI();
				String number = txMsg.sms_address;
				if (number.length() >11) {
					number = number.substring(number.length()-11);
				}
				String[] idAndName = api.getIDAndNameByPhone(number);
				if (idAndName != null) {
					if (idAndName[1] != null) {
						display_name = idAndName[1];
					}
					else {
						display_name = txMsg.sms_address;
					}
				}
				txMsg.contacts_person_id = contacts_id;
				txMsg.contacts_person_name = display_name;
				txMsg.msg_body="\u5f69\u4fe1";
			}
		}
		count+=mmsCursor.getCount();
		mmsCursor.close();
		/*
		 * unread tuixin
		 */
		String strTx = " > "+lastTime/1000;
		// LIKE compares as text, so any read_state containing the digit 2 matches, as does any
		// was_me containing 0.
		Cursor c = mContext.getContentResolver().query(TxDB.Messages.CONTENT_URI, null, "read_state like '%2%'  and was_me like '%0%'  and msg_type >0  and send_time"+strTx, null, "send_time desc");
		ArrayList<TXMessage> unreadTxMsgs = TXMessage.fetchAllDBMsgs(c);
		if (unreadTxMsgs.size() !=0) {
			ArrayList<TXMessage> waitDel = new ArrayList<TXMessage>();
			for (TXMessage msg : unreadTxMsgs) {
				// Rows without a partner are marked read_state 3 and left out of the summary and
				// the count.
				if (msg.partner_id <=0) {
					waitDel.add(msg);
					ContentValues values = new ContentValues();
					values.put("read_state", Integer.valueOf(3));
					mContext.getContentResolver().update(TxDB.Messages.CONTENT_URI, values,"msg_id="+msg.msg_id, null);
		
				}
			}
			unreadTxMsgs.removeAll(waitDel);
			if (unreadTxMsgs.size() != 0) {
				TXMessage currentMsg = unreadTxMsgs.get(0);
				long time = currentMsg.send_time*1000;
				if (time > txMsg.send_time) {
					txMsg.send_time = time;
					TX tx = TX.findTxByTxMessage(mContext, currentMsg);
					// A TX with this partner id is kept in tx11Manager, and the notification then
					// opens it instead of currentTx.
					if (tx.partner_id == 9999997L) {
						tx11Manager = tx;
						txMsg.sms_address = tx11Manager.phone;
						txMsg.contacts_person_name = tx11Manager.display_name;
					}
					else {
						currentTx = tx;
						txMsg.sms_address = tx.phone;
						txMsg.partner_id = tx.partner_id;
						txMsg.contacts_person_name = Utils.isNull(tx.contacts_person_name) ? tx.nick_name : tx.contacts_person_name;
						tx11Manager = null; 
					}
					
					// Types 2 to 5 show a fixed bracketed label instead of their body.
					switch (currentMsg.msg_type) {
					case 2:
						txMsg.msg_body = "[\u5730\u7406\u4fe1\u606f]";
						break;
					case 3:
						txMsg.msg_body = "[\u56fe\u7247]";
						break;
					case 4:
						txMsg.msg_body = "[\u97f3\u9891]";
						break;
					case 5:
						txMsg.msg_body = "[\u540d\u7247]";
						break;
					default:
						txMsg.msg_body = currentMsg.msg_body;
						break;
					}
			
				}
			}
		}
		count+=unreadTxMsgs.size();
		c.close();
		txMsg.audio_times = count;
		// LAST_TEMP_TIME only moves forward. It becomes LAST_ALL_TIME when the notification is
		// dismissed or nothing is unread, and earlier messages then stop being counted.
		if (txMsg.send_time > lastTime) {
			pre.edit().putLong(LAST_TEMP_TIME, txMsg.send_time).commit();
		}
		return txMsg;
	}
	
	/**
	 * When titles are turned off, this returns without posting or cancelling anything.
	 */
	public static void showNotification(boolean isNew) {
		if (mContext == null) {
			mContext =txData;
		}
		
		SharedPreferences tuixin_setting = mContext.getSharedPreferences("com.galnovel.tx_preferences",0);
		boolean showTitle = tuixin_setting.getBoolean(mContext.getString(R.string.pref_key_notify_title_show), true);
		Log.v(TAG, "showTitle="+showTitle);
		if (!showTitle) {
			return;
		}
		NotificationManager mNotificationManager = (NotificationManager)mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		TXMessage msg = lastUnreadTxMessage();
		if (msg.audio_times > 0) {
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			
			boolean showMags = tuixin_setting.getBoolean(mContext.getString(R.string.pref_key_notify_show_mags), true);
			Log.v(TAG, "showMags="+showMags);
			if (isNew) {
				if (showMags) {
					String number = msg.sms_address;
					// When the contact name equals the address, the address is shown only once. An app user
					// may have no phone (number null).
					if(msg.contacts_person_name.equals(number)){
						notification.tickerText = msg.sms_address+":"+msg.msg_body;
					}
					else
						notification.tickerText=msg.contacts_person_name+":"+msg.msg_body;
				}
				else {
					notification.tickerText = mContext.getString(R.string.pref_notify_newcontent);
				}
			}
			notification.when=msg.send_time;
			Intent openintent = new Intent(mContext,MsgRoom.class);
			String notifyStr = "";
			// tx11Manager and currentTx are static values left by lastUnreadTxMessage. partner_id >
			// 0 is set only on the branch that also sets currentTx.
			if (tx11Manager == null) {
				if (msg.partner_id > 0) {
					openintent.putExtra("tx", currentTx);
					notifyStr = currentTx.contacts_person_name;
				}
				else {
					TX t = TX.findTxByTxMessage(mContext, msg);
					openintent.putExtra("threadId", (int)MmsUtils.getOrCreateThreadId(mContext, new String[]{msg.sms_address}));
					openintent.putExtra("tx", t);	
					notifyStr = t.display_name;
				}
			}
			else {
				
				openintent.putExtra("tx", tx11Manager);
				notifyStr = tx11Manager.display_name;
			}
			
			openintent.putExtra("launch_tuixin", true);
			openintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
			// intent.
			PendingIntent contentIntent= PendingIntent.getActivity(mContext, 0, openintent, PendingIntent.FLAG_UPDATE_CURRENT);
			
				notification.setLatestEventInfo(mContext, 
						!msg.contacts_person_name.equals("")?msg.contacts_person_name:notifyStr, 
						mContext.getResources().getString(R.string.notification_new_msg)+":"+msg.msg_body, 
						contentIntent);
			
			boolean sound = tuixin_setting.getBoolean(mContext.getString(R.string.pref_key_notify_title_sound), true);
			if (isNew) {
				if (sound)			
				notification.defaults|= Notification.DEFAULT_SOUND;
			}
			notification.number=msg.audio_times;
			/*
			 * 关闭通知栏事件
			 */
			Intent delintent = new Intent(mContext,lastTimeService.class);  
			PendingIntent deleteIntent= PendingIntent.getService(mContext, 0, delintent, PendingIntent.FLAG_UPDATE_CURRENT);  
			notification.deleteIntent=deleteIntent;  

			// Id 10 is the same one cancelled below and in cancelNotification, so only one such
			// notification exists.
			mNotificationManager.notify(10, notification);
			unreadNumber = msg.audio_times;
		}
		else 
		{
			// Nothing unread: the newest seen time becomes the baseline, so later checks count
			// only newer messages.
			long temp_time = mContext.getSharedPreferences(TUIXIN_LASTTIME_SETTING, 0).getLong(LAST_TEMP_TIME, 0);
			mContext.getSharedPreferences(TUIXIN_LASTTIME_SETTING, 0).edit().putLong(LAST_ALL_TIME, temp_time).commit();
			mNotificationManager.cancel(10);
		}
	}

	public static void cancelNotification() {
		if (mContext == null) {
			mContext =txData;
		}
		NotificationManager mNotificationManager = (NotificationManager)mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(10);
	}
	
	/**
	 * Target of the notification's deleteIntent. When the user clears the notification, it
	 * promotes LAST_TEMP_TIME to LAST_ALL_TIME and stops. It reads its own preferences, as the
	 * process may have been started only for it (the static mContext is then null).
	 */
	public static class lastTimeService extends Service {  
	    @Override
	    public IBinder onBind(Intent intent) {  
	        return null;  
	    }  

	    @Override
	    public void onStart(Intent intent, int startId) {  
	        super.onStart(intent, startId);  
	        long temp_time = getSharedPreferences(TUIXIN_LASTTIME_SETTING, 0).getLong(LAST_TEMP_TIME, 0);
			getSharedPreferences(TUIXIN_LASTTIME_SETTING, 0).edit().putLong(LAST_ALL_TIME, temp_time).commit();
			stopSelf();  
	    }  
	}     
}
