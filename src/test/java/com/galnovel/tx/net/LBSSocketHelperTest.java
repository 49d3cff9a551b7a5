/*
 * Tests LBSSocketHelper's location-based channels against ImServer: channel lists, details,
 * messages, history, notices, silencing and closing. login opens an ImSession with two accounts
 * and logs in the first; the second joins through an ImSession.Peer where a test needs another
 * member. LBSSocketHelper reports to registered Handlers, so each test registers a Screen and
 * waits on the Messages it records, matched by what and arg1. tearDown resets the static
 * coordinates and closes the session.
 */
package com.galnovel.tx.net;

import static com.galnovel.tx.model.ServerRsp.StatusCode.RSP_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnovel.tx.TxData;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.model.ChatChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LBSSocketHelperTest {
	private ImSession im;
	private long me, other;
	private LBSSocketHelper lbs;

	/** Records what LBSSocketHelper posts, as ChannelRoom's and AccostMsgRoom's handlers get it. */
	private static class Screen extends Handler {
		final List<Message> got = new ArrayList<Message>();

		Screen() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles the original Message once handleMessage returns.
			got.add(Message.obtain(msg));
		}

		/**
		 * An arg1 of -1 matches any arg1; the match is removed so a later await finds a later
		 * message, and the wait fails after about 15 s.
		 */
		Message await(final int what, final int arg1) {
			final Message[] found = new Message[1];
			ImSession.until(() -> {
				for (Message m : got) {
					if (m.what == what && (arg1 == -1 || m.arg1 == arg1)) {
						found[0] = m;
						got.remove(m);
						return true;
					}
				}
				return false;
			});
			return found[0];
		}
	}

	private void login() throws Exception {
		im = new ImSession();
		me = im.server.addAccount("小王", "secret1", false);
		other = im.server.addAccount("小李", "secret2", false);
		assertEquals(RSP_OK, im.login(me, "secret1"));
		lbs = LBSSocketHelper.getLBSSocketHelper(im.app);
	}

	@After
	public void tearDown() {
		// The coordinates are static, so a value set by one test would otherwise carry into the
		// next.
		TxData.public_latitude = TxData.public_longitude = 0;
		im.close();
	}

	@Test
	public void channelPagesDetailAndOwnChannelReachTheChannelScreen() throws Exception {
		login();
		// 20 channels by the other account plus one by this account make 21, more than the first
		// page holds.
		for (int i = 1; i <= 20; i++) {
			im.server.addChannel("频道" + i, "", other, null);
		}
		im.server.addChannel("我的频道", "", me, null);
		Screen room = new Screen(), page = new Screen();
		lbs.registerHandler(page);
		lbs.registerHandler(room);
		// the channel page registers again before the closing room unregisters: the page keeps the results
		lbs.registerHandler(page);
		lbs.unRegisterHandler();

		lbs.getChannelList(0, true);
		page.await(7789, -1);
		// The first page holds 20 channels; page 1 appends the rest, giving 21.
		assertEquals(20, lbs.getChannelList().size());
		lbs.getChannelList(1, true);
		page.await(7790, -1);
		assertEquals(21, lbs.getChannelList().size());

		// The channels were added in order, so id 3 is the third one.
		lbs.getChannelDetail(3);
		assertEquals("频道3", ((ChatChannel) page.await(7791, -1).obj).getSubject());
		lbs.getChannelDetail(99);
		// An unknown id still gets an answer, with a null obj.
		assertNull(page.await(7791, -1).obj);
		lbs.getChannelList(0, true);
		page.await(7789, -1);
		// The list is reloaded from page 0 first; the own channel is then looked for in that same
		// list.
		lbs.getMyChannel();
		page.await(7792, -1);
		boolean own = false;
		for (ChatChannel c : lbs.getChannelList()) {
			own |= c.getCreateUid() == me && c.getSubject().equals("我的频道");
		}
		assertTrue(own);
		// The room, registered second and then replaced by the page, received nothing.
		assertTrue(room.got.isEmpty());
	}

	@Test
	public void channelMessageReachesTheOtherListener() throws Exception {
		login();
		int c = im.server.addChannel("附近", "", other, null);
		ImSession.Peer peer = im.new Peer(other, "secret2");
		peer.send(SocketHelper.json(SocketHelper.CH_JOIN, "c", c));
		Screen room = new Screen();
		lbs.registerHandler(room);
		// This account's position; the peer's message below carries a position 0.01° further
		// north.
		TxData.public_latitude = 39.90;
		TxData.public_longitude = 116.40;
		lbs.joinChannel(c, true);
		ImSession.until(() -> LBSSessionManager.getLBSSessionManager().isChannelOnline(c));

		peer.send(SocketHelper.json(SocketHelper.CH_MSG, "c", c, "i", 555L, "t", 20, "b", "有人吗", "s", 1300000000L, "g",
				"39.91,116.40"));
		// The received message's id arrives as obj.
		assertEquals(555L, room.await(-1234, 1).obj);
		TXMessage got = lbs.getChannelListManager(c).getMessageList().get(0);
		assertEquals("有人吗", got.msg_body);
		assertEquals("小李", got.nick_name);
		assertTrue(got.isShowDate);
		// 0.01° of latitude is about 0.01 × 111,200 m ≈ 1112 m, with 5 m allowed either way.
		assertEquals(1112, got.lbs_distance, 5);
		assertEquals(3, got.lbs_direction); // north: the "up" icon
		assertEquals(c, TXMessage.findTXMessageByMsgid(im.app.getContentResolver(), "555").getChannelId());

		// Sent 100 s after the received message.
		TXMessage mine = TXMessage.creatGroupCommonSms(im.app, -1, "", "", "我在", true, 0, 1300000100L);
		mine.setChannelId(c);
		lbs.sentChannelMsg(mine);
		JSONObject heard = peer.await(SocketHelper.CH_MSG);
		assertEquals("我在", heard.getString("b"));
		assertEquals(me, heard.getLong("f"));
		assertEquals(10, room.await(-1234, 4).arg2);
		assertEquals(1, mine.read_state);
		assertFalse(mine.isShowDate); // within the hour of the message above
	}

	@Test
	public void roomGetsItsNoticePeopleHistorySilenceAndClosing() throws Exception {
		login();
		int c = im.server.addChannel("附近", "", me, "欢迎光临");
		ImSession.Peer peer = im.new Peer(other, "secret2");
		peer.send(SocketHelper.json(SocketHelper.CH_JOIN, "c", c));
		// The peer waits for the ACK so its message is on the server before this account joins.
		peer.send(SocketHelper.json(SocketHelper.CH_MSG, "c", c, "i", 556L, "t", 20, "b", "早", "s", 1300000000L));
		peer.await(SocketHelper.CH_ACK);
		Screen room = new Screen();
		lbs.registerHandler(room);
		lbs.joinChannel(c, true);
		// Both members, this account and the peer, must be listed before the test goes on.
		ImSession.until(() -> lbs.getTalkPersons() != null && lbs.getTalkPersons().size() == 2);
		// As the channel's creator, this account may silence others.
		assertTrue(TuiboSlienceManager.getInstance().hasSlienceRight(c));

		lbs.getHistoryMsgFromServer(c, 0);
		assertEquals(1, room.await(-1234, 3).arg2);
		// After the in-memory list is cleared, the local store still yields the message, so the
		// server history was saved.
		lbs.clearChannelListManager(c);
		lbs.getHistoryMsgFromNative(c, true);
		assertEquals(1, room.await(-1234, 3).arg2);
		assertEquals("早", lbs.getChannelListManager(c).getMessageList().get(0).msg_body);

		lbs.loadChannelNotice(c);
		assertEquals("欢迎光临", room.await(-1233, -1).obj);

		final int[] flag = { -1 };
		// The callback gets 0 on success; the test waits for it before the silenced peer speaks.
		TuiboSlienceManager.getInstance().slienceOpt(c, other, f -> flag[0] = f);
		ImSession.until(() -> flag[0] == 0);
		peer.send(SocketHelper.json(SocketHelper.CH_MSG, "c", c, "i", 557L, "t", 20, "b", "还在", "s", 1300000100L));
		// The silenced peer's message is answered with d 5 instead of being accepted.
		assertEquals(5, peer.await(SocketHelper.CH_ACK).getInt("d"));

		im.server.closeChannel(c);
		// A close on the server side reaches the room as what 3211 with arg1 3 and takes the
		// channel offline.
		assertEquals(3, room.await(3211, -1).arg1);
		assertFalse(LBSSessionManager.getLBSSessionManager().isChannelOnline(c));
	}
}
