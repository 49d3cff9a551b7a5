package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.audio.io.net.SocketClientTest;
import com.galnovel.tx.audio.manager.ClientManagerTest;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.stubs.FileServer;
import com.galnovel.tx.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ClientManagerTest.CountingAudioTrack.class)
public class SingleMsgRoomTest {
	private ImSession im;
	private FileServer files;
	private File serverDir;
	private long me, other;
	private ImSession.Peer peer;

	@Before
	public void setUp() throws Exception {
		im = new ImSession();
		serverDir = new File(im.app.getCacheDir(), "server");
		files = SocketClientTest.startServer(serverDir);
		me = im.server.addAccount("小王", "secret1", false);
		other = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		peer = im.new Peer(other, "secret2");
	}

	@After
	public void tearDown() {
		TxData.public_latitude = TxData.public_longitude = 0;
		Utils.isNotificationShow = true; // the rooms are left open
		files.stop();
		im.close();
	}

	/** Turns the main looper, with its clock, until done holds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private SingleMsgRoom open() {
		TX tx = new TX();
		tx.partner_id = other;
		tx.nick_name = "小李";
		return Robolectric.buildActivity(SingleMsgRoom.class,
				new Intent(im.app, SingleMsgRoom.class).putExtra("tx", tx).putExtra("threadId", 0)).setup().get();
	}

	private static TXMessage find(BaseMsgRoom room, long id) {
		for (TXMessage m : room.txMsgs) {
			if (m.msg_id == id) {
				return m;
			}
		}
		return null;
	}

	private static long later() {
		return System.currentTimeMillis() / 1000 + 60;
	}

	/** The row of the message drawn by the room's list. */
	private static android.view.View row(BaseMsgRoom room, TXMessage m) {
		return room.msgRoomList.getAdapter().getView(room.txMsgs.indexOf(m), null, room.msgRoomList);
	}

	@Test
	public void textSentReachesThePartnerAndTheReplyShows() throws Exception {
		final SingleMsgRoom room = open();
		room.msgEdit.setText("你好");
		room.SendButton.performClick();
		assertEquals("你好", peer.await(SocketHelper.MSG).getString("b"));
		until(() -> room.txMsgs.get(0).read_state == 1);

		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 777L, "t", 1, "b", "你也好", "s", later()));
		until(() -> find(room, 777) != null);
		TXMessage reply = find(room, 777);
		assertEquals(3, reply.read_state);
		assertEquals("你也好", ((TextView) row(room, reply).findViewById(R.id.msgroom_item_text)).getText().toString());
	}

	@Test
	public void imageSentIsUploadedThenAnnouncedAndAReceivedOneIsDownloadedAndShown() throws Exception {
		final SingleMsgRoom room = open();
		File photo = new File(im.app.getExternalFilesDir(null), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		room.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("srcurl", photo.getPath()));
		JSONObject sent = peer.await(SocketHelper.MSG);
		assertEquals(3, sent.getInt("t"));
		assertTrue(new File(serverDir, sent.getString("u").split(":")[2]).exists());

		String url = SocketClientTest.uploadImage(SocketClient.FILE_TYPE_IMAGE);
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 778L, "t", 3, "u", url, "s", later()));
		until(() -> find(room, 778) != null);
		final TXMessage got = find(room, 778);
		row(room, got);
		until(() -> got.cacheImg != null);
		ImageView img = (ImageView) row(room, got).findViewById(R.id.msgroom_item_img);
		assertEquals(16, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void voiceClipIsRecordedSentAndPlayed() throws Exception {
		ClientManagerTest.feedTone();
		final SingleMsgRoom room = open();
		room.RecordAduio_Button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1500);
		room.RecordAduio_Button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		JSONObject sent = peer.await(SocketHelper.MSG);
		assertEquals(4, sent.getInt("t"));
		assertTrue(sent.getInt("a") >= 1);
		final TXMessage clip = room.txMsgs.get(0);
		until(() -> clip.upDataState == 2);

		row(room, clip).findViewById(R.id.msgroom_item_body).performClick();
		assertEquals(1, clip.PlayAudio);
		until(() -> clip.PlayAudio == 0);
		assertTrue(ClientManagerTest.CountingAudioTrack.samples.get() > 0);
	}

	@Test
	public void locationAndCardAreSent() throws Exception {
		SingleMsgRoom room = open();
		TxData.public_latitude = 39.9;
		TxData.public_longitude = 116.4;
		room.creatDownMorePop(true);
		room.downMorePopWindow.getContentView().findViewById(R.id.msgroom_down_geo).performClick();
		JSONObject geo = peer.await(SocketHelper.MSG);
		assertEquals(2, geo.getInt("t"));
		assertEquals("39.9,116.4", geo.getString("g"));

		TX card = new TX();
		card.partner_id = 100099;
		card.nick_name = "老张";
		card.phone = "13800000000";
		TX.saveTXtoDB(card, im.app.getContentResolver());
		room.creatDownMorePop(true);
		room.downMorePopWindow.getContentView().findViewById(R.id.msgroom_down_card).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (dialog.getListView().getItemAtPosition(i).toString().startsWith("老张")) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		JSONObject sent = peer.await(SocketHelper.MSG);
		assertEquals(5, sent.getInt("t"));
		assertEquals("老张", sent.getString("cn"));
		assertEquals(100099, sent.getLong("ci"));
	}

	@Test
	public void groupTextReachesAMemberAndAMembersMessageShows() throws Exception {
		long gid = im.server.addGroup(other, "同学");
		im.server.requestJoin(me, gid, "我是小王");
		peer.await(SocketHelper.MSG); // the owner's join request notice
		peer.send(SocketHelper.json(SocketHelper.AGREE_GROUP, "g", gid, "u", me, "a", true));
		TxGroup group = new TxGroup();
		group.group_id = gid;
		group.group_title = "同学";
		final GroupMsgRoom room = Robolectric.buildActivity(GroupMsgRoom.class,
				new Intent(im.app, GroupMsgRoom.class).putExtra("txgroup", group)).setup().get();
		room.msgEdit.setText("大家好");
		room.SendButton.performClick();
		JSONObject sent = peer.await(SocketHelper.MSG);
		assertEquals("大家好", sent.getString("b"));
		assertEquals(gid, sent.getLong("gid"));

		peer.send(SocketHelper.json(SocketHelper.GROUP_MSG, "gid", gid, "i", 779L, "t", 20, "b", "欢迎", "s", later()));
		until(() -> find(room, 779) != null);
		assertEquals("欢迎", find(room, 779).msg_body);
	}
}
