/*
 * Robolectric tests for AccostMsgRoom, the channel chat screen, run against an ImSession server
 * with separate peer connections. Each test logs in, creates a channel and opens the room with a
 * ChatChannel extra. It then waits until the channel is online before checking history, sending,
 * silencing, cards, avatars and location rows against what the peer receives. tearDown zeroes the
 * shared coordinates and closes the session.
 */
package com.galnovel.tx;

import static com.galnovel.tx.SingleMsgRoomTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.audio.io.net.SocketClientTest;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.model.ChatChannel;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.LBSSessionManager;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.stubs.DeviceProvider;
import com.galnovel.tx.stubs.FileServer;
import com.galnovel.tx.utils.LocationStation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AccostMsgRoomTest {
	/**
	 * Session of the current test; each test sets it and tearDown closes it.
	 */
	private ImSession im;

	@After
	public void tearDown() {
		// The coordinates are static on TxData, so they are zeroed to keep one test's position out
		// of the next.
		TxData.public_latitude = TxData.public_longitude = 0;
		im.close();
	}

	/**
	 * Linear search of the room's messages for the first one with the given body; null until it
	 * arrives.
	 */
	private static TXMessage find(AccostMsgRoom room, String body) {
		for (TXMessage m : room.txMsgs) {
			if (body.equals(m.msg_body)) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void channelIsJoinedWithItsHistoryMessagesPeopleAndSilence() throws Exception {
		im = new ImSession();
		long me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		final int c = im.server.addChannel("附近", "", me, null);
		ImSession.Peer peer = im.new Peer(other, "secret2");
		// The peer joins and posts before the room opens, so the message must come back as
		// history; waiting for the ack makes sure the server has stored it.
		peer.send(SocketHelper.json(SocketHelper.CH_JOIN, "c", c));
		peer.send(SocketHelper.json(SocketHelper.CH_MSG, "c", c, "i", 556L, "t", 20, "b", "早", "s", 1300000000L));
		peer.await(SocketHelper.CH_ACK);
		// A known position is in place before the room opens; the last row checked below is the
		// own location row.
		TxData.public_latitude = 39.90;
		TxData.public_longitude = 116.40;

		final AccostMsgRoom room = Robolectric.buildActivity(AccostMsgRoom.class,
				new Intent(im.app, AccostMsgRoom.class).putExtra("channel_data", new ChatChannel(c, "附近", "", 2, "", me)))
				.setup().get();
		// Waits for the channel to come online and for the history message to appear.
		until(() -> LBSSessionManager.getLBSSessionManager().isChannelOnline(c) && find(room, "早") != null);
		assertEquals(28, room.txMsgs.get(room.txMsgs.size() - 1).msg_type); // the own location row

		Thread.sleep(1100); // sends closer than a second apart are dropped
		room.msgEdit.setText("我在");
		// The send button is driven by a raw ACTION_UP touch event rather than a click.
		room.SendButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("我在", peer.await(SocketHelper.CH_MSG).getString("b"));
		// The own row must then reach read_state 1.
		until(() -> find(room, "我在") != null && find(room, "我在").read_state == 1);

		// Its timestamp is a minute ahead of now, unlike the fixed past timestamps of the other
		// messages.
		peer.send(SocketHelper.json(SocketHelper.CH_MSG, "c", c, "i", 557L, "t", 20, "b", "你好", "s",
				System.currentTimeMillis() / 1000 + 60));
		peer.await(SocketHelper.CH_ACK);
		until(() -> find(room, "你好") != null);

		// The upper pop-up's group-info entry must start NearlyFriendActivity with both members in
		// the person list.
		room.creatUpMorePop();
		room.checkGroupInfoText.performClick();
		Intent people = shadowOf(room).getNextStartedActivity();
		assertEquals(NearlyFriendActivity.class.getName(), people.getComponent().getClassName());
		assertEquals(2, people.getParcelableArrayListExtra(AccostMsgRoom.ACCOST_PERSON_INFO).size());

		TXMessage heard = find(room, "你好");
		// The adapter position of a message is its index in txMsgs plus one.
		View row = room.msgRoomList.getAdapter().getView(room.txMsgs.indexOf(heard) + 1, null, room.msgRoomList);
		row.findViewById(R.id.msgroomitem_List1_head).performLongClick();
		// The first item of the dialog opened by a long press on the peer's head silences the
		// peer, and success shows as a toast.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		until(() -> room.getString(R.string.slience_success).equals(ShadowToast.getTextOfLatestToast()));
		peer.send(SocketHelper.json(SocketHelper.CH_MSG, "c", c, "i", 558L, "t", 20, "b", "还在", "s", 1300000100L));
		JSONObject ack = peer.await(SocketHelper.CH_ACK);
		// Once the peer is silenced, the server answers its next message with an ack whose d is 5.
		assertEquals(5, ack.getInt("d"));
	}

	/** A channel of me that other has joined, and the room of it. */
	private AccostMsgRoom enter(long me, ImSession.Peer other) throws Exception {
		final int c = im.server.addChannel("附近", "", me, null);
		other.send(SocketHelper.json(SocketHelper.CH_JOIN, "c", c));
		// Waiting for the peer's own join reply means it is a member before the room opens.
		other.await(SocketHelper.CH_JOIN);
		AccostMsgRoom room = Robolectric.buildActivity(AccostMsgRoom.class,
				new Intent(im.app, AccostMsgRoom.class).putExtra("channel_data", new ChatChannel(c, "附近", "", 2, "", me)))
				.setup().get();
		// Returns only once the room's channel is online.
		until(() -> LBSSessionManager.getLBSSessionManager().isChannelOnline(c));
		return room;
	}

	@Test
	public void cardsPickedInTheChannelReachAMember() throws Exception {
		im = new ImSession();
		// A file server under the cache directory is started for this test and stopped at its end.
		FileServer files = SocketClientTest.startServer(new File(im.app.getCacheDir(), "server"));
		// DeviceProvider is registered under DeviceProvider.AUTHORITIES for this test.
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		long me = im.server.addAccount("小王", "secret1", false);
		ImSession.Peer peer = im.new Peer(im.server.addAccount("小李", "secret2", false), "secret2");
		im.login(me, "secret1");
		// A card for a partner account, stored in the local database.
		TX card = new TX();
		card.partner_id = 100099;
		card.nick_name = "老张";
		TX.saveTXtoDB(card, im.app.getContentResolver());
		// A phone contact, then a card that refers to it by the contact id ContactAPI finds for
		// its number.
		ImSession.addContact("张三", "13912345678");
		TX contact = new TX();
		contact.contacts_person_id = Integer.parseInt(ContactAPI.getAPI().getIDAndNameByPhone("13912345678")[0]);
		contact.contacts_person_name = "张三";
		contact.phone = "13912345678";
		TX.saveTXtoDB(contact, im.app.getContentResolver());
		AccostMsgRoom room = enter(me, peer);

		// The lower pop-up's card entry leads to a chooser, and SingleMsgRoomTest.choose picks the
		// named card.
		room.downMoreButton.performClick();
		room.downMorePopWindow.getContentView().findViewById(R.id.msgroom_down_card).performClick();
		SingleMsgRoomTest.choose("老张");
		JSONObject sent = peer.await(SocketHelper.CH_MSG);
		// The partner card arrives as type 25 with the partner id in ci.
		assertEquals(25, sent.getInt("t"));
		assertEquals(100099, sent.getLong("ci"));
		room.downMoreButton.performClick();
		room.downMorePopWindow.getContentView().findViewById(R.id.msgroom_down_card).performClick();
		SingleMsgRoomTest.choose("张三");
		sent = peer.await(SocketHelper.CH_MSG);
		// The contact card arrives as type 24 with a u field of four colon-separated parts.
		assertEquals(24, sent.getInt("t"));
		assertEquals(4, sent.getString("u").split(":").length);
		files.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void strangersAvatarIsShown() throws Exception {
		im = new ImSession();
		FileServer files = SocketClientTest.startServer(new File(im.app.getCacheDir(), "server"));
		long me = im.server.addAccount("小王", "secret1", false);
		ImSession.Peer peer = im.new Peer(im.server.addAccount("小李", "secret2", false), "secret2");
		im.login(me, "secret1");
		// The peer sets a nickname and an uploaded avatar on the server before the room opens.
		peer.send(SocketHelper.json(SocketHelper.USER_SET, "nick_name", "小李", "avatar_url",
				SocketClientTest.uploadImage(SocketClient.FILE_TYPE_AVATAR)));
		final AccostMsgRoom room = enter(me, peer);
		peer.send(SocketHelper.json(SocketHelper.CH_MSG, "c", room.channelData.getChannelId(), "i", 559L, "t", 20, "b", "嗨",
				"s", System.currentTimeMillis() / 1000 + 60));
		until(() -> find(room, "嗨") != null);
		// Polls until the head view of the peer's row has a bitmap background 16 pixels wide.
		until(() -> {
			View row = room.msgRoomList.getAdapter().getView(room.txMsgs.indexOf(find(room, "嗨")) + 1, null, room.msgRoomList);
			Drawable head = row.findViewById(R.id.msgroomitem_List1_head).getBackground();
			return head instanceof BitmapDrawable && ((BitmapDrawable) head).getBitmap().getWidth() == 16;
		});
		files.stop();
	}

	@Test
	public void locationFixReachesTheRoomAndTheChannel() throws Exception {
		// The session is given the user-info response action that im.await waits for below.
		im = new ImSession("com.obnelin.userinfo.rsp");
		long me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		// This time the channel belongs to the other account.
		final int c = im.server.addChannel("附近", "", other, null);
		ReflectionHelpers.setStaticField(LocationStation.class, "instance", null); // one station per application
		final AccostMsgRoom room = Robolectric.buildActivity(AccostMsgRoom.class,
				new Intent(im.app, AccostMsgRoom.class).putExtra("channel_data", new ChatChannel(c, "附近", "", 0, "", other)))
				.setup().get();
		until(() -> LBSSessionManager.getLBSSessionManager().isChannelOnline(c));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		// A simulated GPS fix must reach the room as a type-28 row and set the static latitude.
		shadowOf((LocationManager) im.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		until(() -> !room.txMsgs.isEmpty() && room.txMsgs.get(room.txMsgs.size() - 1).msg_type == 28);
		assertEquals(39.9, TxData.public_latitude, 1e-9);

		// the server has the position before it answers a later request on the same connection
		SocketHelper.getSocketHelper(null).sendGetUserInfor(me);
		im.await("com.obnelin.userinfo.rsp");
		ImSession.Peer peer = im.new Peer(other, "secret2");
		peer.send(SocketHelper.json(SocketHelper.CH_JOIN, "c", c));
		// A peer joining afterwards gets a people list whose first entry holds the position as
		// latitude,longitude.
		assertEquals("39.9,116.4", peer.await(SocketHelper.CH_PEOPLE).getJSONArray("l").getJSONObject(0).getString("g"));
	}
}
