/*
 * Exercises MsgRoom's outgoing SMS and MMS paths against the shadowed SmsManager, DeviceProvider's
 * telephony tables and an MmsCenter. setUp registers DeviceProvider, creates the thread for one
 * number and opens the room on it, so every test shares that thread id; tearDown puts back the
 * static location and notification flag. The SMS test fires the sent and delivery PendingIntents
 * by hand and polls until the provider row moves through its types. The MMS test inserts an APN
 * pointing at MmsCenter, delivers an incoming SMS, then hands the room a photo through
 * onActivityResult.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.receiver.SMSReceiverTest;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.stubs.DeviceProvider;
import com.galnovel.tx.stubs.MmsApn;
import com.galnovel.tx.stubs.MmsCenter;
import com.galnovel.tx.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * MmsApn is installed as a shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsApn.class)
public class MsgRoomTest {
	private TxData app;
	private MsgRoom room;
	/**
	 * The id MmsUtils returns for 13800000001; the room receives it as an extra and sms() filters
	 * on it.
	 */
	private long thread;

	@Before
	public void setUp() {
		app = (TxData) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		thread = MmsUtils.getOrCreateThreadId(app, new String[] { "13800000001" });
		// The room gets threadId as an int, plus a display name and the thread's phone numbers.
		room = Robolectric.buildActivity(MsgRoom.class, new Intent(app, MsgRoom.class).putExtra("threadId", (int) thread)
				.putExtra("disname", "老王").putExtra("phones", new String[] { "13800000001" })).setup().get();
	}

	@After
	public void tearDown() {
		// Static fields outlive a test, so the location is set back to 0 and the notification flag
		// to true.
		TxData.public_latitude = TxData.public_longitude = 0;
		Utils.isNotificationShow = true;
	}

	/** A column of the thread's SMS row. */
	private int sms(String column) {
		// Reads only the first SMS row of the thread; a test calls it while the thread has the one
		// SMS it is tracking.
		Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "thread_id=?", new String[] { "" + thread }, null);
		assertTrue(c.moveToFirst());
		int value = c.getInt(c.getColumnIndex(column));
		c.close();
		return value;
	}

	@Test
	public void textGoesOutAsSmsWithItsSentAndDeliveryReports() throws Exception {
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		// Without this, a text sent by an earlier test would satisfy the wait below at once.
		radio.clearLastSentTextMessageParams(); // the radio outlives a test
		room.msgEdit.setText("到了吗");
		room.SendButton.performClick();
		// Sending happens asynchronously, so the test polls until the radio has recorded a text.
		SingleMsgRoomTest.until(() -> radio.getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams sent = radio.getLastSentTextMessageParams();
		assertEquals("13800000001", sent.getDestinationAddress());
		assertEquals("到了吗", sent.getText());
		// Type 4 is the outbox in Android's SMS columns: the row is stored before the radio
		// reports back.
		assertEquals(4, sms("type"));

		// Firing the sent PendingIntent with RESULT_OK moves the row to type 2, sent, and updates
		// the room and the msgstats.
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		SingleMsgRoomTest.until(() -> sms("type") == 2);
		assertEquals("到了吗", room.txMsgs.get(0).msg_body);
		assertEquals(1, room.txMsgs.size());
		MsgStat ms = app.getMsgstats().get(0);
		assertEquals(thread, ms.threadId);
		assertEquals(1, ms.read_state);

		// The delivery report sets the row's status to 0 and the msgstat's read_state to 3.
		sent.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
		SingleMsgRoomTest.until(() -> sms("status") == 0);
		assertEquals(3, app.getMsgstats().get(0).read_state);
		// the thread is one conversation when the list is rebuilt
		assertEquals(1, MsgStat.filterTXList(app).size());

		// a location goes out as its text
		TxData.public_latitude = 39.9;
		TxData.public_longitude = 116.4;
		// startSendMeGeo sends the msgroom_geo string followed by "latitude,longitude" from the
		// static fields, here ending in 39.9,116.4.
		room.startSendMeGeo();
		SingleMsgRoomTest.until(() -> (room.getString(R.string.msgroom_geo) + "39.9,116.4").equals(radio.getLastSentTextMessageParams().getText()));

		// a text the radio could not send goes to the failed folder
		room.msgEdit.setText("在吗");
		room.SendButton.performClick();
		SingleMsgRoomTest.until(() -> "在吗".equals(radio.getLastSentTextMessageParams().getText()));
		// Firing the sent intent with RESULT_ERROR_RADIO_OFF instead moves that row to type 5.
		radio.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		SingleMsgRoomTest.until(() -> {
			Cursor failed = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "type=5 and body='在吗'", null, null);
			boolean moved = failed.moveToFirst();
			failed.close();
			return moved;
		});
	}

	@Test
	public void pictureGoesOutAsMmsThroughTheMmsCentre() throws Exception {
		// The centre records what is posted to it; the test later reads the count and the first
		// sent body.
		MmsCenter centre = new MmsCenter("13800000009");
		ContentValues apn = new ContentValues();
		// An APN whose type includes mms and whose mmsc is the centre's URL, so the MMS send posts
		// to the centre.
		apn.put("type", "default,mms");
		apn.put("mmsc", centre.getUrl());
		app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), apn);
		File photo = new File(app.getExternalFilesDir(null), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// A 64x48 JPEG written to the app's external files directory as the picture to send.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		// an SMS of the thread came before: the sent MMS becomes the conversation's last message
		ImSession.setTopActivity(new ComponentName(app, MsgRoom.class));
		// The PDU comes from SMSReceiverTest; its +86 address still lands in the room's thread.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
				new Object[] { SMSReceiverTest.pdu("+8613800000001", "照片呢") }), null);
		// Idling the main looper delivers the broadcast before the picture is sent.
		shadowOf(Looper.getMainLooper()).idle();
		// onActivityResult is called directly, with the photo path under srcurl.
		room.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("srcurl", photo.getPath()));
		SingleMsgRoomTest.until(() -> app.getMsgstats().size() == 1 && app.getMsgstats().get(0).read_state == 1);
		assertEquals(1, centre.getCount());
		// ISO-8859-1 maps each byte to one char, so the binary body sent to the centre can be
		// searched for the recipient's number.
		assertTrue(new String(centre.getSent(1), "ISO-8859-1").contains("13800000001"));
		Cursor c = app.getContentResolver().query(Telephony.Mms.Sent.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(thread, c.getLong(c.getColumnIndex("thread_id")));
		c.close();
		assertEquals(thread, app.getMsgstats().get(0).threadId);

		// the room shows it as sent after the SMS; a tap shows its parts
		SingleMsgRoomTest.until(() -> room.txMsgs.size() == 2 && room.txMsgs.get(1).msg_type == 7 && room.txMsgs.get(1).read_state == 1);
		TXMessage mms = room.txMsgs.get(1);
		// Tapping the body of the MMS row opens MmsInfoActivity with that message's mmssmsId.
		room.msgRoomList.getAdapter().getView(1, null, room.msgRoomList).findViewById(R.id.msgroom_item_body).performClick();
		Intent parts = shadowOf(room).getNextStartedActivity();
		assertEquals(MmsInfoActivity.class.getName(), parts.getComponent().getClassName());
		assertEquals(mms.mmssmsId, parts.getIntExtra("mmssmsId", -1));
		centre.stop();
	}
}
