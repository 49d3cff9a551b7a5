/*
 * Tests the popup shown for an incoming message while another app is in front: for a chat message
 * from a logged-in peer and for an SMS written to the phone's store. A reply sent from the popup
 * must reach its target and mark the message read. The mIknow button marks the next message read,
 * clears its notice and closes the popup. receive and sms trigger a popup and return it, read
 * reads an SMS's read flag, and both tests put the launcher on top first so the app counts as
 * being in the background.
 */
package com.galnovel.tx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovel.tx.MessageActivity;
import com.galnovel.tx.R;
import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.stubs.DeviceProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowActivityTest {
	/**
	 * The send time in seconds; it is multiplied by 1000 when the expected HH:mm text is built.
	 */
	private static final long SENT = 1300000000L;
	private ImSession im;
	private ImSession.Peer peer;
	private long me;

	/** A message from the peer while another app is in front: the popup it starts. */
	private Intent receive(long id, String text) throws Exception {
		// The peer sends a MSG to me carrying message id i, type 1, body b and send time s.
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", id, "t", 1, "b", text, "s", SENT));
		// A one-element array lets the lambda hand the started intent back out.
		Intent[] popup = new Intent[1];
		// The popup is started from the application context, so the intent is read from the app,
		// not from an activity.
		ImSession.until(() -> (popup[0] = shadowOf(im.app).getNextStartedActivity()) != null);
		assertEquals(PopupWindowActivity.class.getName(), popup[0].getComponent().getClassName());
		return popup[0];
	}

	/** An SMS the phone stores while another app is in front: the popup it starts. */
	private static PopupWindowActivity sms(TxData app, String from, String text, long date) {
		// Adding to the inbox is what the running service notices; idling delivers that change and
		// lets it start the popup.
		Telephony.Sms.Inbox.addMessage(app.getContentResolver(), from, text, null, date, false);
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(PopupWindowActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** The read flag of the SMS from this number in the phone's store. */
	private static int read(TxData app, String from) {
		// Only type 1 rows from this number are read; the assertion fails if there are none.
		Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "type=1 and address=?", new String[] { from }, null);
		assertTrue(c.moveToFirst());
		int read = c.getInt(c.getColumnIndex("read"));
		c.close();
		return read;
	}

	@Test
	public void appMessageIsAnsweredFromThePopupAndTheNextMarkedRead() throws Exception {
		im = new ImSession();
		me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		peer = im.new Peer(other, "secret2");
		// With the launcher on top the app treats itself as in the background, which makes an
		// incoming message start a popup.
		ImSession.setTopActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		ShadowNotificationManager notices = shadowOf((NotificationManager) im.app.getSystemService(Context.NOTIFICATION_SERVICE));

		PopupWindowActivity p = Robolectric.buildActivity(PopupWindowActivity.class, receive(801L, "在吗")).setup().get();
		// The content shows the send time as HH:mm in brackets, then the body.
		assertEquals("[" + new SimpleDateFormat("HH:mm").format(new Date(SENT * 1000)) + "] 在吗",
				((TextView) p.findViewById(R.id.mContent)).getText().toString());
		assertEquals("小李", ((TextView) p.findViewById(R.id.mContactName)).getText().toString());
		// one notice for the message: the app messages' own (11)
		assertEquals(1, notices.size());
		assertNotNull(notices.getNotification(11));
		((EditText) p.findViewById(R.id.mMessage)).setText("在，什么事");
		p.findViewById(R.id.mSend).performClick();
		assertEquals("在，什么事", peer.await(SocketHelper.MSG).getString("b"));
		assertEquals(im.app.getString(R.string.msg_send_success2), ShadowToast.getTextOfLatestToast());
		// Replying from the popup marks the answered message with read_state 3.
		assertEquals(3, TXMessage.findTXMessageByMsgid(im.app.getContentResolver(), "801").read_state);
		assertTrue(p.isFinishing());

		// The controller is kept so this popup can be destroyed later, after the next message has
		// arrived.
		ActivityController<PopupWindowActivity> closed = Robolectric.buildActivity(PopupWindowActivity.class, receive(802L, "晚上见")).setup();
		closed.get().findViewById(R.id.mIknow).performClick();
		assertEquals(3, TXMessage.findTXMessageByMsgid(im.app.getContentResolver(), "802").read_state);
		assertEquals(0, notices.size());
		assertTrue(closed.get().isFinishing());

		// a message that comes while the closed popup is still going: its popup hands over to the message list and closes
		Intent next = receive(803L, "到家了");
		closed.destroy();
		// Creating and destroying the popup is enough: it starts MessageActivity instead of
		// staying.
		Robolectric.buildActivity(PopupWindowActivity.class, next).create().destroy();
		assertEquals(MessageActivity.class.getName(), shadowOf(im.app).getNextStartedActivity().getComponent().getClassName());
		im.close();
	}

	@Test
	public void smsIsAnsweredFromThePopupAsSmsAndTheNextMarkedRead() {
		TxData app = (TxData) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		// A startfirst value must exist before the service starts.
		app.getSharedPreferences(TxData.PREFS_NAME, 0).edit().putString("startfirst", "100001").commit();
		ImSession.setTopActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		// The running service watches the SMS store and starts the popup.
		Robolectric.setupService(TuixinService.class);
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		// Clears any earlier send so the wait below sees only this reply.
		radio.clearLastSentTextMessageParams();

		PopupWindowActivity p = sms(app, "13912345678", "今晚开会", System.currentTimeMillis() - 60000);
		((EditText) p.findViewById(R.id.mMessage)).setText("好的");
		p.findViewById(R.id.mSend).performClick();
		// The reply goes out asynchronously, so the test waits for the radio to record it.
		ImSession.until(() -> radio.getLastSentTextMessageParams() != null);
		assertEquals("13912345678", radio.getLastSentTextMessageParams().getDestinationAddress());
		// The reply is kept as a type 4 row for the same number.
		Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "type=4 and address=?", new String[] { "13912345678" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("好的", c.getString(c.getColumnIndex("body")));
		c.close();
		// Answering also sets the incoming message's read flag to 1.
		assertEquals(1, read(app, "13912345678"));

		p = sms(app, "13800000005", "到了", System.currentTimeMillis());
		// SMS popups post notice 10, apart from the 11 used for app messages.
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
		p.findViewById(R.id.mIknow).performClick();
		assertEquals(1, read(app, "13800000005"));
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
	}
}
