/*
 * Checks TxData's conversation summaries and contact lookup. Two incoming SMS in thread 7 raise
 * one summary's no_read to 2; a send-status update with no partner is matched by thread, takes the
 * newest body and adds nothing unread; clearing unread zeroes the count and stores read_state 3. A
 * channel message's summary comes back as the same instance on repeated calls, and an SMS is
 * resolved to the saved contact of its number, or to a TX holding the bare address when none
 * matches.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentResolver;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TxDataTest {

	/**
	 * The number is written with country code, spaces and dashes; the lookup below uses bare
	 * digits and must still find the summary.
	 */
	private static TXMessage sms(long id, String body, long date) {
		TXMessage m = TXMessage.createSmsMsg(0, "+86 139-1234-5678", "小王", body, false, 2, date);
		m.msg_id = id;
		m.threadId = 7;
		return m;
	}

	@Test
	public void summaryCountsIncomingMessagesUntilTheyAreRead() {
		TxData txData = (TxData) RuntimeEnvironment.getApplication();
		TXMessage m1 = sms(1, "在吗", 1000L);
		TXMessage m2 = sms(2, "回个电话", 2000L);
		TXMessage.saveTXMessagetoDB(m1, txData);
		TXMessage.saveTXMessagetoDB(m2, txData);
		// The returned summary is kept so later asserts can check it is the same instance.
		MsgStat stored = txData.addMsgstats(MsgStat.tmToms(m1), false, true);
		txData.addMsgstats(MsgStat.tmToms(m2), false, true);
		// 发送状态的变化(如SentReceiver)没有号码，按会话找到同一摘要，不算未读
		MsgStat sent = new MsgStat();
		// No partner and no number: only threadId 7 can tie this update to the existing summary.
		sent.partner_id = -1;
		sent.threadId = 7;
		sent.msg_date = 3000L;
		sent.msg_body = "好的";
		sent.wasme = true;
		txData.addMsgstats(sent, true, false);

		assertSame(stored, txData.findMsgStatByPhone("13912345678"));
		assertEquals(2, stored.no_read);
		assertEquals("好的", stored.msg_body);

		txData.clearMessageUnread(Arrays.asList(m1, m2));
		assertEquals(0, stored.no_read);
		// Clearing unread also writes through to the stored message, read back by its id.
		assertEquals(3, TXMessage.findTXMessageByMsgid(txData.getContentResolver(), "2").read_state);

		TXMessage channel = sms(3, "大家好", 4000L);
		channel.setChannelId(12);
		// Two calls for the same channel message must return the very same summary object.
		assertSame(MsgStat.tmToms(channel, txData, 4), MsgStat.tmToms(channel, txData, 4));
	}

	@Test
	public void partnerOfAnSmsIsTheStoredContactOfItsNumber() {
		TxData txData = (TxData) RuntimeEnvironment.getApplication();
		ContentResolver cr = txData.getContentResolver();
		TX tx = new TX();
		tx.contacts_person_id = 5;
		tx.contacts_person_name = "老李";
		tx.phone = "13800001111";
		TX.saveTXtoDB(tx, cr);

		// The number is formatted differently from the saved one and still resolves to the saved
		// contact.
		TXMessage m = TXMessage.createSmsMsg(5, "+86 138 0000 1111", "", "你好", false, 2, 0);
		assertEquals("老李", txData.findTxByTxMessage(m).contacts_person_name);
		// An address with no saved contact yields a TX whose phone is that address.
		m.sms_address = "10086";
		assertEquals("10086", txData.findTxByTxMessage(m).phone);
	}
}
