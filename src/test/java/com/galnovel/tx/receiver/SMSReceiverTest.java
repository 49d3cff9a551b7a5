/*
 * Drives the app's SMS handling end to end under Robolectric, with DeviceProvider registered as
 * the device's SMS and contacts store. Each test broadcasts SMS_RECEIVED with PDUs built by pdu()
 * and then checks what followed. The first test follows one message from the stored row through
 * the message statistics, notification 10 and the popup activity to the thread the popup opens.
 * The other two use an ImSession with a logged-in account to see how an SMS and app messages share
 * that notification. Every test registers the provider before broadcasting, because the received
 * message is read back through it.
 */
package com.galnovel.tx.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.galnovel.tx.MsgRoom;
import com.galnovel.tx.R;
import com.galnovel.tx.SingleMsgRoom;
import com.galnovel.tx.TxData;
import com.galnovel.tx.activity.PopupWindowActivity;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.sms.MmsSmsHandler;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.stubs.DeviceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

	/** A GSM SMS-DELIVER PDU from this number with a UCS-2 text. */
	public static byte[] pdu(String from, String text) {
		// The octets follow the GSM SMS-DELIVER layout and make one complete single-part PDU.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0); // no service centre
		o.write(4);
		// The address length counts digits, not octets: "+8613912345678" gives 13.
		o.write(from.length() - 1);
		o.write(0x91); // international number; the "+" is left out
		// Digits go two per octet, low nibble first, so an odd digit count is padded with F; an
		// even from.length() means an odd digit count. For "+8613912345678" the digits become
		// "8613912345678F", and the first octet written is 0x68.
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		for (int i = 0; i < digits.length(); i += 2) {
			o.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		}
		// Protocol identifier 0, then data coding scheme 8, which declares the user data as UCS-2
		// to match the UTF-16BE bytes written below.
		o.write(0);
		o.write(8);
		// A fixed seven-octet service centre timestamp, so every PDU built here carries the same
		// time.
		o.write(new byte[] { 0x21, 0x10, 0x10, 0x21, 0x43, 0x00, 0x23 }, 0, 7);
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// The user data length is the byte count of the UCS-2 text: "今晚七点开会" has 6 characters and
		// gives 12. write keeps only the low eight bits, so texts must stay under 128 UTF-16
		// units.
		o.write(ud.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	@Test
	public void incomingSmsIsStoredCountedNotifiedShownInThePopupAndOpensItsThread() throws Exception {
		// The cast holds only if the runner uses the app's own TxData as the application.
		TxData app = (TxData) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		// The sender is saved as a contact, so the notice, popup and room show 张三 rather than the
		// number. The home screen is recorded as the top activity before the broadcast.
		ImSession.addContact("张三", "13912345678");
		app.getSharedPreferences(TxData.PREFS_NAME, 0).edit().putString("startfirst", "100001").commit();
		ImSession.setTopActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));

		// Two PDUs from one sender in one broadcast; the assertions below expect a single message
		// whose texts are joined in order.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
				new Object[] { pdu("+8613912345678", "今晚七点开会"), pdu("+8613912345678", "，别迟到") }), null);
		// Runs what the receiver posted to the main looper before anything is read back.
		shadowOf(Looper.getMainLooper()).idle();

		// In DeviceProvider, type 1 is the inbox folder. The row's thread id is kept so it can be
		// compared with the thread the popup opens.
		Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "type=1 and read=0", null, null);
		assertTrue(c.moveToFirst());
		// The PDU carried 8613912345678, but the row holds the number without the country code.
		assertEquals("13912345678", c.getString(c.getColumnIndex("address")));
		assertEquals("今晚七点开会，别迟到", c.getString(c.getColumnIndex("body")));
		long thread = c.getLong(c.getColumnIndex("thread_id"));
		c.close();
		MsgStat ms = app.getMsgstats().get(0);
		assertEquals("今晚七点开会，别迟到", ms.msg_body);
		// One unread entry, and the notice counts 1 although the text came in two PDUs.
		assertEquals(1, ms.no_read);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
		assertEquals("张三:今晚七点开会，别迟到", n.tickerText.toString());
		assertEquals(1, n.number);
		// the notice cleared when the process was started again only for that
		Field context = MmsSmsHandler.class.getDeclaredField("mContext");
		context.setAccessible(true);
		context.set(null, null);
		// The service is started with the intent saved in the notification's delete intent, as
		// dismissing the notice would start it.
		Robolectric.buildService(MmsSmsHandler.lastTimeService.class, shadowOf(n.deleteIntent).getSavedIntent()).create().startCommand(0, 1);
		SharedPreferences last = app.getSharedPreferences(MmsSmsHandler.TUIXIN_LASTTIME_SETTING, 0);
		assertEquals(last.getLong("temp_time", 0), last.getLong("all_time", 0));

		// getNextStartedActivity consumes the popup's intent, so the later call sees only what the
		// Open button starts.
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupWindowActivity.class.getName(), popup.getComponent().getClassName());
		PopupWindowActivity p = Robolectric.buildActivity(PopupWindowActivity.class, popup).setup().get();
		assertEquals("张三", text(p, R.id.mContactName));
		assertEquals("13912345678", text(p, R.id.mPhone));
		// The content holds a bracketed part before the body, so only its end is compared.
		assertTrue(text(p, R.id.mContent).endsWith("] 今晚七点开会，别迟到"));

		// Opening reuses the stored message's thread. The extra matches the row's thread_id, and
		// asking for the thread of the same number returns that id rather than a new one.
		p.findViewById(R.id.mOpen).performClick();
		Intent room = shadowOf(app).getNextStartedActivity();
		assertEquals(SingleMsgRoom.class.getName(), room.getComponent().getClassName());
		assertEquals(thread, room.getIntExtra("threadId", 0));
		assertEquals(thread, MmsUtils.getOrCreateThreadId(app, new String[] { "13912345678" }));
		assertTrue(p.isFinishing());
		// pause() takes the room past onPause before its header name is read.
		SingleMsgRoom r = Robolectric.buildActivity(SingleMsgRoom.class, room).setup().pause().get();
		assertEquals("张三", ((TextView) r.findViewById(R.id.msgroom_person_name)).getText().toString());
	}

	@Test
	public void smsOlderThanAnUnreadAppMessageIsStoredAndAnnounced() throws Exception {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		// Built with NEW_MSG, so await(SocketHelper.NEW_MSG) returns the next broadcast intent of
		// that action.
		ImSession im = new ImSession(SocketHelper.NEW_MSG);
		long me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		// a friend the app knows, with no phone
		TX friend = new TX();
		friend.partner_id = other;
		friend.nick_name = "小李";
		// The friend is saved before the message arrives, so the notice can name the sender by
		// nick_name.
		TX.saveTXtoDB(friend, im.app.getContentResolver());
		// The Peer is the other account on its own connection. Its message to me is stamped with
		// the current time in seconds.
		im.new Peer(other, "secret2").send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 901L, "t", 1, "b", "在吗",
				"s", System.currentTimeMillis() / 1000));
		// Waiting here fixes the order: the app message is handled before the SMS is broadcast.
		im.await(SocketHelper.NEW_MSG);

		im.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
				new Object[] { pdu("+8613800000005", "快递到了") }), null);
		// The SMS is also announced through a NEW_MSG broadcast that carries it as new_message.
		TXMessage sms = im.await(SocketHelper.NEW_MSG).getParcelableExtra("new_message");
		assertEquals("快递到了", sms.msg_body);
		Cursor c = im.app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "address=?", new String[] { "13800000005" }, null);
		assertEquals(1, c.getCount());
		c.close();
		// The notice still shows the app message, not the SMS, whose PDU bears the fixed timestamp
		// written by pdu().
		assertEquals("小李:在吗", shadowOf((NotificationManager) im.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(10).tickerText.toString());
		im.close();
	}

	@Test
	public void smsReadFromItsNoticeWhileAGroupNoticeIsUnreadClearsItsNotice() throws Exception {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		ImSession im = new ImSession(SocketHelper.NEW_MSG);
		long me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		im.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
				new Object[] { pdu("+8613800000005", "快递到了") }), null);
		// The wait ensures the SMS notice is posted before its content intent is read.
		im.await(SocketHelper.NEW_MSG);
		NotificationManager notices = (NotificationManager) im.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The intent is taken while notification 10 is still the SMS's notice; the join request
		// only arrives afterwards.
		Intent open = shadowOf(shadowOf(notices).getNotification(10).contentIntent).getSavedIntent();
		// a request to join the user's group: a notice with no partner
		im.server.requestJoin(other, im.server.addGroup(me, "同学"), "我是小李");
		im.await(SocketHelper.NEW_MSG);
		// Reading from the notice is played by opening MsgRoom with that intent, pausing it and
		// idling. Notification 10 must be gone afterwards even though the group notice stays
		// unread.
		Robolectric.buildActivity(MsgRoom.class, open).setup().pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(notices).getNotification(10));
		im.close();
	}

	/**
	 * findViewById gives null for an id missing from the popup's layout, and this then throws.
	 */
	private static String text(PopupWindowActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}
}
