/*
 * Checks MessageActivity's conversation list for chat messages and phone SMS threads. Tests seed
 * data either through ImSession's server and a Peer or through DeviceProvider's SMS and contact
 * tables, then build the activity and read rows back through the ListView adapter. The first two
 * tests set load_contacts to true so the list opens without the first-start address-book import
 * that the third test exercises. Chat messages arrive asynchronously, so the test polls with
 * ImSession.until rather than asserting once.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.model.ServerRsp.StatusCode;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.stubs.DeviceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	/**
	 * The same prefs file TxData uses, reached statically so lambdas and helpers need no instance.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Throws ClassCastException if the id in that row is not a TextView.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void messageFromAnotherAccountShowsItsUnreadCountAndOpensItsRoom() throws Exception {
		ImSession im = new ImSession();
		// Both accounts live on the server held by the ImSession; me logs in on the app side and
		// other talks through a Peer.
		long me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		assertEquals(StatusCode.RSP_OK, im.login(me, "secret1"));
		prefs().edit().putBoolean("load_contacts", true).commit();
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.message_list);

		// A second connection, logged in as the other account, that sends to me.
		ImSession.Peer peer = im.new Peer(other, "secret2");
		// Two messages with different ids, 777 and 778, from the same sender; the list must fold
		// them into one row with an unread count of 2.
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 777L, "t", 1, "b", "在吗", "s", 1300000000L));
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 778L, "t", 1, "b", "晚上吃饭[微笑]", "s", 1300000001L));
		// Waits for exactly one row whose unread badge is visible and reads 2; the row then shows
		// the later message's body.
		ImSession.until(() -> list.getCount() == 1 && list.getAdapter().getView(0, null, list)
				.findViewById(R.id.message_item_unread).getVisibility() == View.VISIBLE
				&& text(list.getAdapter().getView(0, null, list), R.id.message_item_unread).equals("2"));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("小李", text(row, R.id.message_item_name));
		CharSequence body = ((TextView) row.findViewById(R.id.message_item_body)).getText();
		assertEquals("晚上吃饭[微笑]", body.toString());
		// The bracketed tag becomes one ImageSpan while the plain text stays unchanged.
		assertEquals(1, ((Spanned) body).getSpans(0, body.length(), ImageSpan.class).length);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two incoming messages yield a single notification.
		assertEquals(1, shadowOf(nm).size());

		// Tapping the row opens the single chat room with the sender's TX.
		list.performItemClick(row, 0, 0);
		Intent room = shadowOf(a).getNextStartedActivity();
		assertEquals("com.galnovel.tx.SingleMsgRoom", room.getComponent().getClassName());
		assertEquals(other, ((TX) room.getParcelableExtra("tx")).partner_id);
		im.close();
	}

	@Test
	public void smsThreadOfThePhoneIsListedAfterARestartAndOpeningItMarksItsSmsRead() {
		// DeviceProvider is registered under its AUTHORITIES so the SMS and contact queries of
		// this test reach it.
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		TxData app = (TxData) RuntimeEnvironment.getApplication();
		// The contact is stored without the country code and the SMS below carries +86; the list
		// still shows the contact name for that thread.
		ImSession.addContact("张三", "13912345678");
		// This SMS is marked read and the newer one below is not, so only the newer thread shows
		// an unread count.
		Telephony.Sms.Inbox.addMessage(app.getContentResolver(), "+8613912345678", "收到", null, System.currentTimeMillis() - 1000, true);
		Telephony.Sms.Inbox.addMessage(app.getContentResolver(), "13800000001", "明天见", null, System.currentTimeMillis(), false);
		prefs().edit().putBoolean("load_contacts", true).commit();
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.message_list);
		// The 13800000001 thread is one second newer, so it is row 0 and the contact's thread is
		// row 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("张三", text(list.getAdapter().getView(1, null, list), R.id.message_item_name));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("13800000001", text(row, R.id.message_item_name));
		assertEquals("明天见", text(row, R.id.message_item_body));
		assertEquals("1", text(row, R.id.message_item_unread));

		list.performItemClick(row, 0, 0);
		// Setting up and pausing the room the row opened is enough for its SMS to be marked read
		// afterwards.
		Robolectric.buildActivity(MsgRoom.class, shadowOf(a).getNextStartedActivity()).setup().pause();
		// Queries by the exact address; its inbox row must now have read equal to 1.
		Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "address=?", new String[] { "13800000001" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(c.getColumnIndex("read")));
		c.close();
	}

	@Test
	public void firstStartImportsTheAddressBook() {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		// load_contacts is left unset, so the activity imports the address book on its first
		// start.
		ImSession.addContact("张三", "13912345678");
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();

		// Waits until the pref has been set and the latest dialog exists and is no longer showing.
		ImSession.until(() -> prefs().getBoolean("load_contacts", false) && ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing());
		// The imported contact is the first entry of getLocalList(true), with its name and number.
		TX tx = a.txdata.getLocalList(true).get(0);
		assertEquals("张三", tx.contacts_person_name);
		assertEquals("13912345678", tx.phone);
	}
}
