/*
 * Checks that messages written straight into DeviceProvider's SMS and MMS store are noticed by the
 * running TuixinService and announced, one broadcast per message. The SMS goes into the inbox
 * through the app's Telephony helper. The MMS is written as the phone stores it: the message row,
 * its address and its text part. The app must hand the MMS to TransactionService exactly once; the
 * test then runs that service itself before counting the announcements.
 */
package com.galnovel.tx.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galnovel.tx.TuiXinMainTab;
import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.TransactionService;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.stubs.DeviceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObserverTest {

	@Test
	public void newSmsAndMmsInTheStoreAreAnnouncedOnceEach() throws Exception {
		TxData app = (TxData) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		ImSession.setTopActivity(new ComponentName(app, TuiXinMainTab.class));
		// The service is set up before the inserts, so it is already running when the store
		// changes.
		Robolectric.setupService(TuixinService.class);

		Telephony.Sms.Inbox.addMessage(app.getContentResolver(), "13912345678", "到楼下了", null, System.currentTimeMillis(), false);
		// Idling delivers the change notification raised by the SMS insert.
		shadowOf(Looper.getMainLooper()).idle();
		// an MMS stored by the phone: its row, then its sender and its text
		ContentValues row = new ContentValues();
		row.put("m_type", 132);
		long id = ContentUris.parseId(app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, row));
		ContentValues from = new ContentValues();
		from.put("address", "13800000002");
		from.put("type", 137);
		app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), from);
		ContentValues text = new ContentValues();
		text.put("ct", "text/plain");
		text.put("text", "彩信内容");
		app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), text);
		shadowOf(Looper.getMainLooper()).idle();
		// handed once to TransactionService, run as the system runs it
		Intent mms = shadowOf(app).getNextStartedService();
		// Each of the three MMS inserts notifies a change, yet only one service start is expected.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id), mms.getData());
		// Robolectric only records started services, so TransactionService is created and started
		// here with the captured intent.
		Robolectric.buildService(TransactionService.class, mms).create().startCommand(0, 1);

		List<TXMessage> announced = new ArrayList<TXMessage>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().equals("com.tuixin11.sms.getsms.msg")) {
				announced.add((TXMessage) i.getParcelableExtra("new_message"));
			}
		}
		// The SMS is announced first with msg_type 6, then the MMS with 7, whose sms_address is
		// the sender from its addr row. Each message also adds one MsgStat.
		assertEquals(2, announced.size());
		assertEquals(6, announced.get(0).msg_type);
		assertEquals("到楼下了", announced.get(0).msg_body);
		assertEquals(7, announced.get(1).msg_type);
		assertEquals("13800000002", announced.get(1).sms_address);
		assertEquals(2, app.getMsgstats().size());
	}
}
