/*
 * Drives an incoming MMS end to end: post sends a composed picture-and-text message to MmsCenter,
 * the test stores the centre's notification in the phone's inbox, and TransactionService, started
 * through the observer on that store, downloads the message and broadcasts it. A second start of
 * the service, for the fetched message, announces it with the contact's name, a notification and a
 * popup. From the popup the test walks through the message thread to the MMS detail screen. The
 * main looper must be idled between steps because the observer, broadcasts and list adapters all
 * deliver on it. MmsApn is installed as a shadow for every test in the class.
 */
package com.galnovel.tx.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovel.tx.MmsInfoActivity;
import com.galnovel.tx.R;
import com.galnovel.tx.SingleMsgRoom;
import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.activity.PopupWindowActivity;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.pdu.EncodedStringValue;
import com.galnovel.tx.mms.pdu.PduBody;
import com.galnovel.tx.mms.pdu.PduComposer;
import com.galnovel.tx.mms.pdu.PduParser;
import com.galnovel.tx.mms.pdu.PduPart;
import com.galnovel.tx.mms.pdu.PduPersister;
import com.galnovel.tx.mms.pdu.SendReq;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.sms.HttpUtils;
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

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsApn.class)
public class TransactionServiceTest {

	/** Another phone sends a picture and a text to 13900000000: the centre keeps it as its message 1. */
	public static void post(Context c, MmsCenter centre) throws Exception {
		SendReq req = new SendReq();
		req.addTo(new EncodedStringValue("13900000000"));
		PduBody body = new PduBody();
		PduPart picture = new PduPart();
		picture.setContentType("image/jpeg".getBytes());
		picture.setName("photo".getBytes());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 64×48 bitmap compressed as JPEG at quality 90 gives a small real image part, which the
		// announced message must later carry as m.bitmap.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		picture.setData(jpeg.toByteArray());
		body.addPart(picture);
		PduPart text = new PduPart();
		text.setContentType("text/plain".getBytes());
		text.setCharset(106);
		// The text is sent as UTF-8 bytes and compared after download with the decoded body.
		text.setData("周末见".getBytes(StandardCharsets.UTF_8));
		body.addPart(text);
		req.setBody(body);
		// The composed PDU goes to the centre's URL through the app's own HTTP helper; any status
		// but 200 fails the test before the phone side starts.
		assertEquals(200, HttpUtils.httpConnection(c, 10, centre.getUrl(), new PduComposer(c, req).make(), 1, false, null, 0)
				.getStatusCode());
	}

	/** The phone's MMS store holds a notification not yet downloaded (m_type 130). */
	private static boolean waiting(Context c) {
		Cursor n = c.getContentResolver().query(Telephony.Mms.CONTENT_URI, null, "m_type=130", null, null);
		// moveToFirst is true only if at least one such row exists; the cursor is closed before
		// the result is returned.
		boolean waiting = n.moveToFirst();
		n.close();
		return waiting;
	}

	@Test
	public void mmsNotificationInTheInboxIsDownloadedAndAnnouncedWithTheContactsName() throws Exception {
		TxData app = (TxData) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		// The sender's number is put in the address book so the announcement can show a contact
		// name instead of the number.
		ImSession.addContact("李四", "13800000002");
		app.getSharedPreferences(TxData.PREFS_NAME, 0).edit().putString("startfirst", "100001").commit();
		// The launcher is reported as the front activity, so the popup is allowed to open.
		ImSession.setTopActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		Robolectric.setupService(TuixinService.class);
		MmsCenter centre = new MmsCenter("13800000002");
		post(app, centre);
		TXMessage[] downloaded = new TXMessage[1];
		// The receiver takes the downloaded message from the download-ok broadcast; a one-element
		// array lets the anonymous class write it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				downloaded[0] = intent.getParcelableExtra("txMsg");
			}
		}, new IntentFilter("com.tuixin11.mms.download.ok"));
		// the centre's push, stored by the phone: the observer hands it to TransactionService, which fetches it
		PduPersister.getPduPersister(app).persist(new PduParser(centre.getNotification(1)).parse(), Telephony.Mms.Inbox.CONTENT_URI);
		// Idling delivers the store change to the observer, which starts TransactionService;
		// Robolectric only records that start, so the next line builds the service from the
		// recorded intent and runs its command directly.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(TransactionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// its text is read after its picture, and the MMS connection ends with the download
		ImSession.until(() -> downloaded[0] != null);
		assertEquals("周末见", downloaded[0].msg_body);
		// The wake lock is read by reflection from MmsUtils' static field; it must be released
		// once the download has ended.
		Field lock = MmsUtils.class.getDeclaredField("wakeLock");
		lock.setAccessible(true);
		assertFalse(((PowerManager.WakeLock) lock.get(null)).isHeld());
		// the fetched message, stored in the inbox, is handed to it in turn and announced
		Intent[] fetched = new Intent[1];
		// Waits until no undownloaded notification is left and a second service start has been
		// recorded; the assignment inside the condition keeps that intent.
		ImSession.until(() -> !waiting(app) && (fetched[0] = shadowOf(app).getNextStartedService()) != null);
		centre.stop();
		Robolectric.buildService(TransactionService.class, fetched[0]).create().startCommand(0, 1);
		Intent announced = null;
		// Scans every broadcast sent so far and keeps the last one with the new-message action.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().equals("com.tuixin11.sms.getsms.msg")) {
				announced = i;
			}
		}
		TXMessage m = announced.getParcelableExtra("new_message");
		assertEquals(7, m.msg_type);
		assertEquals("李四", m.contacts_person_name);
		assertEquals(2, m.parts.length);
		assertNotNull(m.bitmap);
		// Notification 10's ticker joins the contact name and the MMS label with a colon.
		assertEquals("李四:彩信", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(10).tickerText.toString());

		// the popup opens its thread; a tap on the MMS there shows its text and picture
		PopupWindowActivity p = Robolectric.buildActivity(PopupWindowActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		p.findViewById(R.id.mOpen).performClick();
		SingleMsgRoom room = Robolectric.buildActivity(SingleMsgRoom.class, shadowOf(app).getNextStartedActivity()).setup().pause().get();
		ListView rows = (ListView) room.findViewById(R.id.msgroom_list);
		// The thread's first row is the MMS; a click on its body starts MmsInfoActivity, recorded
		// on the room activity.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.msgroom_item_body).performClick();
		MmsInfoActivity info = Robolectric.buildActivity(MmsInfoActivity.class, shadowOf(room).getNextStartedActivity()).setup().get();
		ListView list = (ListView) info.findViewById(R.id.mms_info_list);
		// The detail list fills asynchronously, so the test waits until both parts are listed.
		ImSession.until(() -> list.getAdapter().getCount() == 2);
		TextView text = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.MmsInfo_ItemText);
		assertEquals("周末见", text.getText().toString());
		// Row 0 is the picture, whose text view is not VISIBLE; row 1 holds the text checked
		// above.
		assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.MmsInfo_ItemText).getVisibility() != 0);
	}
}
