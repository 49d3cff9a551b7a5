/*
 * Builds per-conversation summaries from messages. tmToms copies one TXMessage into a MsgStat and
 * picks its display name, and the three-argument form also records it in TxData. filterTXList
 * rebuilds the whole summary list from stored app messages plus the phone's SMS store. It keeps
 * the first message met per conversation, counts unread received ones, then adds back any TxData
 * summary that matched none. Conversations are matched only through TxData.sameConversation.
 */
package com.galnovel.tx.message;

import android.database.Cursor;

import com.galnovel.tx.TxData;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一个会话的摘要：最后一条消息和未读数。
 */
public class MsgStat {
	public long partner_id; // -1 = 短信/彩信
	public int msg_type;
	public int threadId;
	public long msg_date;
	public String msg_body;
	public int read_state;
	public String[] phones;
	public int contacts_person_id;
	public String contacts_person_name;
	public boolean wasme;
	public String partner_display_name;
	public int no_read;
	public int type; // 会话种类：0 按对方区分，4 频道
	public long group_id; // 群聊的群
	public int channel_id; // 频道会话(type 4)最近的频道

	public MsgStat() {
	}

	public static MsgStat tmToms(TXMessage m) {
		MsgStat ms = new MsgStat();
		ms.partner_id = m.partner_id;
		ms.msg_type = m.msg_type;
		ms.threadId = m.threadId;
		ms.msg_date = m.send_time;
		ms.msg_body = m.msg_body;
		ms.read_state = m.read_state;
		// phones stays null when the message has no SMS address.
		if (!Utils.isNull(m.sms_address)) {
			ms.phones = new String[] { m.sms_address };
		}
		ms.contacts_person_id = m.contacts_person_id;
		ms.contacts_person_name = m.contacts_person_name;
		ms.wasme = m.was_me;
		ms.group_id = m.group_id;
		ms.channel_id = m.getChannelId();
		// Display name priority: group name, then contact name, then nick name, then partner_name
		// even if that is null.
		if (!Utils.isNull(m.group_name)) {
			ms.partner_display_name = m.group_name;
		} else if (!Utils.isNull(m.contacts_person_name)) {
			ms.partner_display_name = m.contacts_person_name;
		} else {
			ms.partner_display_name = Utils.isNull(m.nick_name) ? m.partner_name : m.nick_name;
		}
		return ms;
	}

	/**
	 * 按会话种类type记入txData，返回记下的摘要。
	 */
	public static MsgStat tmToms(TXMessage m, TxData txData, int type) {
		MsgStat ms = tmToms(m);
		ms.type = type;
		return txData.addMsgstats(ms, m.was_me, true);
	}

	/**
	 * 同步后保留的摘要：由数据库中的应用消息和手机短信库中的短信重建(每个会话最新的一条和收到的未读条数)，
	 * 再加上没有存下消息的会话(频道)的现有摘要。
	 */
	public static ArrayList<MsgStat> filterTXList(TxData txData) {
		ArrayList<MsgStat> list = new ArrayList<MsgStat>();
		// Only rows with channel_id 0, newest first, so within this source the first message met
		// per conversation is its newest.
		ArrayList<TXMessage> msgs = TXMessage.fetchAllDBMsgs(txData.getContentResolver().query(TxDB.Messages.CONTENT_URI, null,
				"channel_id=?", new String[] { "0" }, "send_time desc"));
		Cursor c = txData.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, "date desc");
		ContactAPI api = ContactAPI.getAPI();
		api.setCr(txData.getContentResolver());
		HashMap<String, String[]> names = new HashMap<String, String[]>();
		while (c != null && c.moveToNext()) {
			// 号码取后11位(同SearchProvider)，在通讯录中找名字(同SMSObserver)，每个号码找一次
			String address = c.getString(c.getColumnIndex("address"));
			// Keeps the last 11 characters, e.g. the 13-character "0012345678901" becomes
			// "12345678901".
			address = address.length() > 11 ? address.substring(address.length() - 11) : address;
			String[] idAndName = names.get(address);
			if (idAndName == null) {
				// Contacts are queried once per distinct trimmed number; the array is read as id
				// at index 0 and name at index 1.
				names.put(address, idAndName = api.getIDAndNameByPhone(address));
			}
			// SMS type 1 counts as received, any other type as sent by me; read 1 maps to
			// read_state 3, unread to 2.
			TXMessage m = TXMessage.createSmsMsg(idAndName[0] == null ? 0 : Integer.parseInt(idAndName[0]), address, idAndName[1],
					c.getString(c.getColumnIndex("body")), c.getInt(c.getColumnIndex("type")) != 1,
					c.getInt(c.getColumnIndex("read")) == 1 ? 3 : 2, c.getLong(c.getColumnIndex("date")));
			m.threadId = c.getInt(c.getColumnIndex("thread_id"));
			msgs.add(m);
		}
		if (c != null) {
			c.close();
		}
		// The first message seen for a conversation becomes its summary; later ones only add to
		// its unread count.
		for (TXMessage m : msgs) {
			MsgStat ms = tmToms(m);
			MsgStat old = find(list, ms);
			if (old == null) {
				list.add(old = ms);
			}
			if (!m.was_me && m.read_state == 2) {
				old.no_read++;
			}
		}
		// Existing summaries without a rebuilt match, such as channel conversations, are kept as
		// they are.
		for (MsgStat ms : txData.getMsgstats()) {
			if (find(list, ms) == null) {
				list.add(ms);
			}
		}
		return list;
	}

	private static MsgStat find(ArrayList<MsgStat> list, MsgStat ms) {
		for (MsgStat old : list) {
			if (TxData.sameConversation(old, ms)) {
				return old;
			}
		}
		return null;
	}

	/** 群通知(41-47) */
	public boolean isGroupNotice() {
		return msg_type >= 41 && msg_type <= 47;
	}

	/**
	 * 删除全部群通知和它们的摘要。
	 */
	public static void delGroupNoticeMsgStat(TxData txData) {
		txData.getContentResolver().delete(TxDB.Messages.CONTENT_URI, "msg_type>=? and msg_type<=?", new String[] { "41", "47" });
		MsgStat ms = new MsgStat();
		// A summary carrying only msg_type 41 is passed as the key for removing the group-notice
		// summary.
		ms.msg_type = 41;
		txData.delMsgStat(ms);
	}
}
