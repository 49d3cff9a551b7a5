/*
 * Checks SocketHelper's requests against ImServer: profile and binding changes, reconnection after
 * a server restart, friend requests, chat messages and group joins. login opens an ImSession
 * collecting the given broadcast actions, adds two accounts and logs in the first. Each request is
 * followed by im.await on the action its reply is broadcast under, so sends and awaits must stay
 * in order. Another account takes part through an ImSession.Peer speaking the raw protocol, and
 * tearDown closes the session.
 */
package com.galnovel.tx.net;

import static com.galnovel.tx.model.ServerRsp.StatusCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.stubs.ImServer;
import com.galnovel.tx.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.channels.Selector;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocketHelperTest {
	private ImSession im;
	private long me, other;

	private SocketHelper login(String... actions) throws Exception {
		im = new ImSession(actions);
		me = im.server.addAccount("小王", "secret1", false);
		other = im.server.addAccount("小李", "secret2", false);
		assertEquals(RSP_OK, im.login(me, "secret1"));
		return SocketHelper.getSocketHelper(im.app);
	}

	/**
	 * Waits for the next broadcast with this action and unwraps its ServerRsp.
	 */
	private ServerRsp rsp(String action) {
		return Utils.getServerRsp(im.await(action));
	}

	@After
	public void tearDown() {
		im.close();
	}

	@Test
	public void profileBindingAndPasswordRepliesReachTheSettingsScreens() throws Exception {
		SocketHelper sh = login("com.obnelin.userinfo.rsp", "com.obnelin.change.username.rsp", "com.obnelin.bind.mobile.rsp",
				"com.obnelin.check.mobile.rsp", "com.obnelin.unbind.mobile.rsp", "com.obnelin.bind.email.rsp",
				"com.obnelin.mobile.email.state", "com.obnelin.unbind.email.rsp", "com.obnelin.change.pwd.rsp",
				"com.obnelin.sms.identify.rsp", "com.tuixin11.sms.receive.msg");
		SharedPreferences prefs = im.app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);

		sh.sendGetUserInfor(other);
		assertEquals("小李", Utils.getTX(im.await("com.obnelin.userinfo.rsp")).nick_name);

		// A 141-character sign is refused while the hobby is accepted; both replies share one
		// action and are told apart by status.
		prefs.edit().putString("sign", "长".repeat(141)).putString("hobby", "爬山").commit();
		sh.sendUserInforChange();
		im.await("com.obnelin.change.username.rsp", CHANGE_SIGN_NOTRULE);
		im.await("com.obnelin.change.username.rsp", CHANGE_HOBBY_SUCCESS);

		sh.sendBindPhone("12345");
		assertEquals(MOBILE_INVALID, rsp("com.obnelin.bind.mobile.rsp").getStatusCode());
		sh.sendBindPhone("13912345678");
		assertEquals(RSP_OK, rsp("com.obnelin.bind.mobile.rsp").getStatusCode());
		// The code is taken from the server's record for that number.
		sh.sendCheckPhoneCode(im.server.getPhoneCode("13912345678"));
		assertEquals(RSP_OK, rsp("com.obnelin.check.mobile.rsp").getStatusCode());
		// A successful check sets the "obd" preference.
		assertTrue(prefs.getBoolean("obd", false));
		sh.sendUnbindPhone();
		assertEquals(RSP_OK, rsp("com.obnelin.unbind.mobile.rsp").getStatusCode());

		sh.sendCheckEmail("wang@example.com");
		assertEquals(RSP_OK, rsp("com.obnelin.bind.email.rsp").getStatusCode());
		// Confirming on the server side pushes a state broadcast with the address and its
		// confirmed flag.
		im.server.confirmEmail("wang@example.com");
		ServerRsp state = rsp("com.obnelin.mobile.email.state");
		assertEquals("wang@example.com", state.getString("ml"));
		assertTrue(state.getBoolean("mlState", false));
		sh.sendUnbindEmail();
		assertEquals(RSP_OK, rsp("com.obnelin.unbind.email.rsp").getStatusCode());

		sh.sendPassword("abc");
		assertEquals(PWD_INVALID, rsp("com.obnelin.change.pwd.rsp").getStatusCode());

		// The SIM is marked ready before the request; the reply's number is then saved in
		// preferences.
		shadowOf((TelephonyManager) im.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		sh.sendSmsIdentification();
		assertEquals(RSP_OK, rsp("com.obnelin.sms.identify.rsp").getStatusCode());
		assertEquals("10690000", prefs.getString("foreign_check_sms_number", ""));

		// the old protocol: LoginPreference reads the reply itself
		TuixinService.getInstance().sendNameChange("大王");
		String reply = null;
		// Other messages on the same action are skipped until one starting with mt 17 arrives.
		while (reply == null || !reply.startsWith("{\"mt\":17")) {
			reply = im.await("com.tuixin11.sms.receive.msg").getStringExtra("msg");
		}
		assertEquals(0, new JSONObject(reply).getInt("d"));
	}

	@Test
	public void connectionIsLoggedInAgainAfterTheServerRestarts() throws Exception {
		login();
		SoketChannelConnectionImpl connection = ReflectionHelpers.getField(TuixinService.getInstance(), "connection");
		// Reflection reaches the service's private connection and cuts its reconnect wait to 200
		// ms.
		connection.waittime = 200; // the reconnect round, 30 s in the app
		// The first selector is kept to check later that reconnecting replaced it.
		Selector first = ReflectionHelpers.getField(connection, "selector");
		int port = im.server.getPort();
		im.server.stop();
		// Waits until the connection has dropped and no login is in progress.
		ImSession.until(() -> !TuixinService.loginTemp && !connection.isConnected());
		ImServer restarted = new ImServer(port);
		try {
			// The restarted server uses the same port and hands out the same first account id, so
			// the saved login matches.
			assertEquals(me, restarted.addAccount("小王", "secret1", false));
			im.await("com.obnelin.login.rsp", RSP_OK);
			assertTrue(connection.isConnected());
			// The old selector is closed, so the reconnect opened a new one.
			assertFalse(first.isOpen());
		} finally {
			restarted.stop();
		}
	}

	@Test
	public void friendRepliesReachTheProfileScreens() throws Exception {
		SocketHelper sh = login("com.obnelin.add.buddy", "com.obnelin.agree.add.buddy", "com.obnelin.sysmsg.rsp",
				"com.obnelin.greet.rsp", "com.obnelin.opt.black.rsp", "com.obnelin.find.friend", "com.obnelin.block.user");
		ImSession.Peer peer = im.new Peer(other, "secret2");

		// asked by the other side, then agreed by asking back
		peer.send(SocketHelper.json(SocketHelper.ADD_BUDDY, "u", me, "g", "认识一下"));
		JSONObject card = peer.await(SocketHelper.ADD_BUDDY);
		// The server answers the asking peer with d 0.
		assertEquals(0, card.getInt("d"));
		assertFalse(im.app.IsTxFriend(other));
		// Asking back agrees: the app gets the agree reply with the other uid and a system message
		// with agree true, and then counts the other as a friend.
		sh.sendAddPartener(other, "", "");
		assertEquals(other, rsp("com.obnelin.agree.add.buddy").getInt("uid", -1));
		assertTrue(rsp("com.obnelin.sysmsg.rsp").getBoolean("agree", false));
		assertTrue(im.app.IsTxFriend(other));

		long third = im.server.addAccount("小张", "secret3", false);
		// Asking an account that has not asked gives the plain add-buddy reply instead.
		sh.sendAddPartener(third, "", "");
		assertEquals(third, rsp("com.obnelin.add.buddy").getInt("uid", -1));
		sh.sendGreet(third, "你好");
		assertEquals(RSP_OK, rsp("com.obnelin.greet.rsp").getStatusCode());
		sh.sendAddBlackList(third);
		assertEquals(0, rsp("com.obnelin.opt.black.rsp").getInt("type", -1));

		sh.sendFindFriend("" + third);
		assertEquals("小张", Utils.getTX(im.await("com.obnelin.find.friend", RSP_OK)).nick_name);
		sh.sendFindFriend("13800000000");
		// An unknown number gives FIND_NO_FRIEND.
		im.await("com.obnelin.find.friend", FIND_NO_FRIEND);

		sh.sendBlock(third, false);
		assertEquals(NO_PERMISSION, rsp("com.obnelin.block.user").getStatusCode());
	}

	@Test
	public void chatMessageFromAnotherAccountIsStoredCountedAndAnswered() throws Exception {
		SocketHelper sh = login(SocketHelper.NEW_MSG);
		ImSession.Peer peer = im.new Peer(other, "secret2");

		// The body holds braces, which must survive the JSON framing on both sides.
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 777L, "t", 1, "b", "晚上{一起}吃饭？", "s", 1300000000L));
		TXMessage m = im.await(SocketHelper.NEW_MSG).getParcelableExtra("new_message");
		assertEquals(other, m.partner_id);
		TXMessage stored = TXMessage.findTXMessageByMsgid(im.app.getContentResolver(), "777");
		assertEquals("晚上{一起}吃饭？", stored.msg_body);
		assertEquals("小李", stored.nick_name);
		// The conversation's unread count is 1 before marking read and 0 after.
		assertEquals(1, im.app.addMsgstats(MsgStat.tmToms(stored), true, false).no_read);

		sh.updateSingleMessageToREAD(stored);
		// Marking read stores read_state 3.
		assertEquals(3, TXMessage.findTXMessageByMsgid(im.app.getContentResolver(), "777").read_state);
		assertEquals(0, im.app.addMsgstats(MsgStat.tmToms(stored), true, false).no_read);

		final TXMessage answer = TXMessage.creatCommonSms(im.app, other, "小李", null, "好的", true, 0, 1300000060L);
		// Saved first so its stored read_state can be polled after sending; it must reach 1.
		TXMessage.saveTXMessagetoDB(answer, im.app);
		sh.sendSingleMessage(answer);
		JSONObject got = peer.await(SocketHelper.MSG);
		assertEquals("好的", got.getString("b"));
		assertEquals(me, got.getLong("f"));
		ImSession.until(() -> TXMessage.findTXMessageByMsgid(im.app.getContentResolver(), "" + answer.msg_id).read_state == 1);

		// longer than the 10240-byte send buffer
		TXMessage longer = TXMessage.creatCommonSms(im.app, other, "小李", null, "x".repeat(11000), true, 0, 1300000120L);
		TXMessage.saveTXMessagetoDB(longer, im.app);
		sh.sendSingleMessage(longer);
		assertEquals("x".repeat(11000), peer.await(SocketHelper.MSG).getString("b"));
	}

	@Test
	public void groupJoinRequestIsAnsweredAndTheJoinedGroupIsLearned() throws Exception {
		im = new ImSession(SocketHelper.NEW_MSG, "com.obnelin.sysmsg.rsp", "com.obnelin.agree.group",
				"com.obnelin.agree_group_join");
		me = im.server.addAccount("小王", "secret1", false);
		other = im.server.addAccount("小李", "secret2", false);
		long mine = im.server.addGroup(me, "同学");
		long theirs = im.server.addGroup(other, "同事");
		// Made before this account logs in, so the request is held until it comes online.
		im.server.requestJoin(other, mine, "我是小李");
		assertEquals(RSP_OK, im.login(me, "secret1"));
		SocketHelper sh = SocketHelper.getSocketHelper(im.app);

		// the request kept while offline arrives as a group notice
		assertEquals(SYSTEM_MSG_REQUEST_GROUP, rsp("com.obnelin.sysmsg.rsp").getStatusCode());
		List<TXMessage> notices = TXMessage.getSLGroupNoticeList(im.app.getContentResolver());
		TXMessage request = notices.get(0);
		assertEquals(42, request.msg_type);
		assertEquals(other, request.tcard_id);
		assertEquals("我是小李", request.rs);
		// The request's own fields are passed back; the reply carries the group id and the
		// request's msg_id as clisn.
		sh.sendAgreeGroupReq(request.group_id_notice, request.tcard_id, request.sn, request.ac, true, request.msg_id);
		ServerRsp agreed = rsp("com.obnelin.agree.group");
		assertEquals(RSP_OK, agreed.getStatusCode());
		assertEquals(mine, agreed.getBundle().getInt("gid"));
		assertEquals(request.msg_id, agreed.getBundle().getLong("clisn"));

		ImSession.Peer peer = im.new Peer(other, "secret2");
		// Now this account asks to join the other's group, and the peer, as its owner, agrees.
		im.server.requestJoin(me, theirs, "");
		peer.send(SocketHelper.json(SocketHelper.AGREE_GROUP, "g", theirs, "u", me, "a", true));
		im.await("com.obnelin.agree_group_join");
		// Agreement makes the app learn the group's title; an unknown group id gives null.
		assertEquals("同事", im.app.getLocalGroupsById(theirs).group_title);
		assertNull(im.app.getLocalGroupsById(99));

		peer.send(SocketHelper.json(SocketHelper.GROUP_MSG, "gid", theirs, "i", 888L, "t", 1, "b", "欢迎", "s", 1300000000L));
		Intent in;
		// Other new-message broadcasts are skipped until message 888 arrives.
		do {
			in = im.await(SocketHelper.NEW_MSG);
		} while (((TXMessage) in.getParcelableExtra("new_message")).msg_id != 888);
		// The group message is stored under the group's id.
		assertEquals(theirs, TXMessage.findTXMessageByMsgid(im.app.getContentResolver(), "888").group_id);
	}
}
