package com.galnovel.tx.mms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galnovel.tx.TxData;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.TransactionServiceTest;
import com.galnovel.tx.mms.pdu.PduParser;
import com.galnovel.tx.mms.pdu.PduPersister;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.stubs.DeviceProvider;
import com.galnovel.tx.stubs.MmsApn;
import com.galnovel.tx.stubs.MmsCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsApn.class)
public class MmsUtilsTest {

	@Test
	public void mmsIsDownloadedFromItsNotification() throws Exception {
		TxData app = (TxData) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		MmsCenter centre = new MmsCenter("13800000002");
		TransactionServiceTest.post(app, centre);
		// the centre's push, stored as the phone stores it
		Uri ind = PduPersister.getPduPersister(app).persist(new PduParser(centre.getNotification(1)).parse(),
				Telephony.Mms.Inbox.CONTENT_URI);
		TXMessage m = new TXMessage();
		m.mmssmsId = (int) ContentUris.parseId(ind);

		Uri u = MmsUtils.downloadMms(ind, m);
		centre.stop();
		assertEquals("周末见", m.msg_body);
		assertEquals(2, m.parts.length);
		assertNotNull(m.bitmap);
		Intent done = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.tuixin11.mms.download.ok", done.getAction());
		assertEquals(ContentUris.parseId(u), done.getIntExtra("newId", 0));
		Cursor c = app.getContentResolver().query(Telephony.Mms.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals(ContentUris.parseId(u), c.getLong(c.getColumnIndex("_id")));
		assertEquals(1, c.getInt(c.getColumnIndex("msg_box")));
		c.close();
		Cursor addr = Telephony.Mms.Addr.query(app.getContentResolver(), null, (int) ContentUris.parseId(u));
		addr.moveToLast();
		assertEquals("13800000002", addr.getString(addr.getColumnIndex("address")));
		addr.close();
		assertFalse(PduPersister.getPduPersister(app).getPendingMessages(System.currentTimeMillis()).moveToFirst());
	}
}
