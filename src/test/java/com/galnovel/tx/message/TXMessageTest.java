/*
 * Saves a TXMessage twice under the same msg_id and reads it back by that id. Every field must
 * survive the round trip, the second save must update the row in place with the new read_state,
 * and an unknown id must give null.
 */
package com.galnovel.tx.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TXMessageTest {

	@Test
	public void savedMessageIsFoundByIdAndSavedAgainInPlace() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		TXMessage m = new TXMessage();
		m.msg_id = 42;
		m.msg_type = 20;
		m.msg_body = "今晚一起吃饭";
		m.was_me = true;
		m.send_time = 1300000000L;
		m.partner_id = 1024;
		m.partner_name = "小王";
		TXMessage.saveTXMessagetoDB(m, cr);
		m.read_state = 1;
		TXMessage.saveTXMessagetoDB(m, cr);

		// The lookup takes the id as a string, though msg_id was set as the number 42.
		TXMessage found = TXMessage.findTXMessageByMsgid(cr, "42");
		assertEquals("今晚一起吃饭", found.msg_body);
		assertEquals(20, found.msg_type);
		assertEquals(1, found.read_state);
		assertTrue(found.was_me);
		assertEquals(1300000000L, found.send_time);
		assertEquals(1024, found.partner_id);
		assertEquals("小王", found.partner_name);
		assertNull(TXMessage.findTXMessageByMsgid(cr, "43"));
	}
}
