/*
 * Rebuilds the single app notification from the unread received app messages in the local database
 * on every call, so it always shows the current count and the newest message. Everything uses one
 * notification id, so each call replaces or removes the previous notification instead of stacking
 * new ones.
 */
package com.galnovel.tx.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galnovel.tx.R;
import com.galnovel.tx.TuiXinMainTab;
import com.galnovel.tx.TxData;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;

/**
 * 状态栏上收到的未读应用消息的通知(短信、彩信的通知在MmsSmsHandler)，点开到消息列表。
 */
public class NotificationPopupWindow {
	private static final int NOTIFICATION_ID = 11;

	/**
	 * 按数据库中收到的未读应用消息更新通知：show为true时msgId是刚收到的消息(带提示文字)，
	 * 为false时msgId已经读过，不再算在内。没有未读时去掉通知；Utils.isNotificationShow为false(在聊天界面)时不更新。
	 */
	public static void showNotification(long msgId, boolean show) {
		TxData txData = TxData.getInstance();
		// Nothing is done while no TxData instance is available.
		if (txData == null) {
			return;
		}
		// With show true the excluded id is -1, so the new msgId stays counted; with show false
		// msgId itself is excluded because it was just read. send_time desc puts the newest
		// message first.
		ArrayList<TXMessage> unread = TXMessage.fetchAllDBMsgs(txData.getContentResolver().query(TxDB.Messages.CONTENT_URI, null,
				"read_state=? and was_me=? and channel_id=? and partner_id>=? and msg_id<>?",
				new String[] { "2", "0", "0", "0", "" + (show ? -1 : msgId) }, "send_time desc"));
		NotificationManager nm = (NotificationManager) txData.getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty result removes the notification even while isNotificationShow is false. A
		// non-empty result is posted only when it is true; otherwise any earlier notification is
		// left as it was.
		if (unread.isEmpty()) {
			nm.cancel(NOTIFICATION_ID);
		} else if (Utils.isNotificationShow) {
			TXMessage m = unread.get(0);
			// The title falls back from group name to nick name to the app name.
			String name = !Utils.isNull(m.group_name) ? m.group_name : !Utils.isNull(m.nick_name) ? m.nick_name : txData
					.getString(R.string.app_name);
			Intent intent = new Intent(txData, TuiXinMainTab.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The ticker is set only when show is true, so an update after reading changes the
			// count silently. setNumber shows how many unread messages remain.
			Notification n = new Notification.Builder(txData).setSmallIcon(R.drawable.icon).setContentTitle(name)
					.setContentText(m.msg_body).setNumber(unread.size()).setTicker(show ? name + ":" + m.msg_body : null)
					.setContentIntent(PendingIntent.getActivity(txData, 0, intent, 0)).build();
			nm.notify(NOTIFICATION_ID, n);
		}
	}

	/**
	 * 去掉通知(切换帐号、退出)。
	 */
	public static void cancelNotification(Context c) {
		((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
