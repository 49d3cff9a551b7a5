/*
 * Produces traffic, two incoming texts, two replies and one downloaded picture, then opens
 * TrafficActivity from the settings screen and checks its counters, the history toggle and the
 * reset. The room is reached from the message list as a user would, and every wait finishes before
 * the traffic screen opens, so its counts are final. An "otherlogin" broadcast at the end must
 * raise the other-login alert.
 */
package com.galnovel.tx;

import static com.galnovel.tx.UserInfoActivityTest.answer;
import static com.galnovel.tx.UserInfoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.audio.io.net.SocketClientTest;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.stubs.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficActivityTest {

	/**
	 * Types and sends text, then checks the partner got exactly that body.
	 */
	private static void chat(SingleMsgRoom room, ImSession.Peer peer, String text) throws Exception {
		room.msgEdit.setText(text);
		room.SendButton.performClick();
		assertEquals(text, peer.await(SocketHelper.MSG).getString("b"));
	}

	@Test
	public void chatsEachWayAndAReceivedPictureAreCountedShownAndReset() throws Exception {
		ImSession im = new ImSession();
		FileServer files = SocketClientTest.startServer(new File(im.app.getCacheDir(), "server"));
		long me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		im.app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("load_contacts", true).commit();
		ImSession.Peer peer = im.new Peer(other, "secret2");
		// Both texts come from the same partner with times a second apart, so the message list
		// shows one conversation row for them.
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 777L, "t", 1, "b", "在吗", "s", 1300000000L));
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 778L, "t", 1, "b", "晚上吃饭", "s", 1300000001L));

		// answered twice in the room opened from the message list, then a picture comes and is downloaded there
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.message_list);
		ImSession.until(() -> list.getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		SingleMsgRoom room = Robolectric.buildActivity(SingleMsgRoom.class, shadowOf(messages).getNextStartedActivity()).setup().get();
		chat(room, peer, "在");
		chat(room, peer, "几点？");
		// The picture is uploaded first and announced with a time a minute ahead, so it is the
		// newest message in the room.
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 779L, "t", 3, "u",
				SocketClientTest.uploadImage(SocketClient.FILE_TYPE_IMAGE), "s", System.currentTimeMillis() / 1000 + 60));
		SingleMsgRoomTest.until(() -> room.txMsgs.stream().anyMatch(m -> m.msg_id == 779));
		TXMessage picture = room.txMsgs.stream().filter(m -> m.msg_id == 779).findFirst().get();
		// Building the row starts the download; the wait holds until the bitmap is cached.
		room.msgRoomList.getAdapter().getView(room.txMsgs.indexOf(picture), null, room.msgRoomList);
		SingleMsgRoomTest.until(() -> picture.cacheImg != null);

		// the traffic screen from the settings tab
		MainPreference1 settings = Robolectric.buildActivity(MainPreference1.class).setup().get();
		settings.findViewById(R.id.pre_count_style).performClick();
		TrafficActivity a = Robolectric.buildActivity(TrafficActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		View v = a.getWindow().getDecorView();
		// Two sent texts and three received items (the two texts and the picture) at 0.1 each give
		// 0.2 and 0.3.
		assertEquals("发出免费短信2条，节省0.2元\n收到免费短信3条，节省0.3元", text(v, R.id.free_sms_page));
		// The received picture's byte size varies, so only the text before it is fixed.
		assertTrue(text(v, R.id.free_photo_page), text(v, R.id.free_photo_page).startsWith("发出图片0张，共0 B\n收到图片1张，共"));
		assertTrue(text(v, R.id.todaysend).endsWith(" B"));
		assertEquals("上次清零：从未清零", text(v, R.id.reset));

		a.findViewById(R.id.mHistory).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.traffic_history).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.traffic_today).getVisibility());

		// The reset row asks first; answer presses the latest dialog's positive button.
		a.findViewById(R.id.resetrl).performClick();
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals("0 B", text(v, R.id.todaysend));
		assertEquals("0 B", text(v, R.id.moblic_send_page));
		assertTrue(text(v, R.id.free_sms_page).startsWith("发出免费短信0条"));
		// After a reset the line shows a time instead of "never".
		assertTrue(text(v, R.id.reset).startsWith("上次清零：20"));

		// logged in on another phone
		im.app.sendBroadcast(new Intent("com.tuixin11.sms.msghelper.msg").putExtra("msg", "otherlogin"));
		UserInfoActivityTest.idle();
		assertEquals(im.app.getString(R.string.other_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		files.stop();
		im.close();
	}
}
