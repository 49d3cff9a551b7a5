/*
 * Opens a group chat by reusing the one-to-one chat room, with the group taken from the "txgroup"
 * extra. readPartner stores that group and hands the room a TX whose partner_id is -1 and whose
 * nick name is the group title. queryMsgs, markRead and newTxMsg then all key on group.group_id,
 * so readPartner must run before any of them.
 */
package com.galnovel.tx;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.net.SocketHelper;

import java.util.ArrayList;

/**
 * 群聊(额外数据txgroup)：群的消息，经IM连接发给群。
 */
public class GroupMsgRoom extends SingleMsgRoom {
	// 一对一的类型(1 文字，2 位置，3 图片，4 语音，5 名片)在群里的类型
	private static final int[] GROUP_TYPES = { 0, 20, 21, 22, 23, 25 };
	/**
	 * Set only by readPartner and null until then; every other override reads group_id or
	 * group_title from it.
	 */
	TxGroup group;

	@Override
	TX readPartner() {
		group = (TxGroup) mainIntent.getSerializableExtra("txgroup");
		TX tx = new TX();
		tx.partner_id = -1;
		tx.nick_name = group.group_title;
		return tx;
	}

	@Override
	ArrayList<TXMessage> queryMsgs() {
		// Loads the group's messages with msg_type below 41 only, oldest first by send_time.
		return TXMessage.fetchAllDBMsgs(cr.query(TxDB.Messages.CONTENT_URI, null, "group_id=? and msg_type<41",
				new String[] { "" + group.group_id }, "send_time"));
	}

	@Override
	void markRead(TXMessage m) {
		// Read state goes to the server over the IM socket, not just to the local table.
		SocketHelper.getSocketHelper(txdata).updateGroupMessageToREAD(m);
	}

	@Override
	TXMessage newTxMsg(int type) {
		TXMessage m = TXMessage.creatGroupCommonSms(this, group.group_id, group.group_title, "", "", true, 0, now());
		// Maps a one-to-one type index to its group type, e.g. 3 (image) becomes 22; 0 maps to 0,
		// and an index above 5 throws ArrayIndexOutOfBoundsException.
		m.msg_type = GROUP_TYPES[type];
		return m;
	}
}
