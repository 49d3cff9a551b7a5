package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.stubs.DeviceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {

	@Test
	public void findsAChatMessageAndAnSmsByAWord() {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		TXMessage m = new TXMessage();
		m.msg_id = 7;
		m.msg_body = "今晚一起吃饭";
		m.partner_id = 1024;
		m.partner_name = "小王";
		TXMessage.saveTXMessagetoDB(m, cr);
		ContentValues sms = new ContentValues();
		sms.put("type", 1);
		sms.put("address", "+8613912345678");
		sms.put("body", "吃饭了吗");
		long smsId = Long.parseLong(cr.insert(Uri.parse("content://sms"), sms).getLastPathSegment());

		Cursor c = cr.query(Uri.parse("content://com.galnovel.tx.SearchProvider/search_suggest_query/吃饭"), null, null, null, null);
		assertEquals(2, c.getCount());
		int text = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
		int data = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
		assertTrue(c.moveToNext());
		assertEquals("今晚一起吃饭", c.getString(text));
		assertEquals("1024 @@@ 小王 @@@ -1 @@@ 7", c.getString(data));
		assertTrue(c.moveToNext());
		assertEquals("吃饭了吗", c.getString(text));
		assertEquals("-1 @@@ -1 @@@ 13912345678 @@@ " + smsId, c.getString(data));
	}
}
