/*
 * Saves a TX user through a content resolver and reads it back by partner id. The second save of
 * the same partner id must update the stored row instead of adding one, and an unknown id must
 * give null.
 */
package com.galnovel.tx.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;

import com.galnovel.tx.data.TxDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TXTest {

	@Test
	public void savedUserIsFoundByIdAndSavedAgainInPlace() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		TX tx = new TX();
		tx.partner_id = 1024;
		tx.phone = "13912345678";
		tx.avatar_url = "avatar/1024.jpg";
		TX.saveTXtoDB(tx, cr);
		tx.in_black_list = 0;
		// Same partner id again with one field changed; the test expects one row holding the new
		// value.
		TX.saveTXtoDB(tx, cr);

		TX found = TX.findTXByPartnerID4DB(1024, cr);
		assertEquals("13912345678", found.phone);
		assertEquals("avatar/1024.jpg", found.avatar_url);
		assertEquals(0, found.in_black_list);
		assertEquals(1, TX.fetchAllContacts(cr.query(TxDB.Tx.CONTENT_URI, null, null, null, null)).size());
		assertNull(TX.findTXByPartnerID4DB(1025, cr));
	}
}
