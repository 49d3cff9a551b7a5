/*
 * Makes two accounts friends, lets the partner rename himself, opens the chat room with him and
 * reaches TuiXinContactsInfoActivity through the more menu. It checks that the card shows the new
 * name, that the profile intent carries 99 and the partner, still with the new name after a full
 * restart cycle, and that the chat button sends the same partner and threadId back.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TuiXinContactsInfoActivityTest {
	/**
	 * A field so tearDown can close the session even when an assert fails.
	 */
	private ImSession im;

	@After
	public void tearDown() {
		im.close();
	}

	@Test
	public void friendsCardFromTheRoomKeepsHisNewNameAndOpensProfileAndChat() throws Exception {
		im = new ImSession();
		long me = im.server.addAccount("小王", "secret1", false);
		final long other = im.server.addAccount("小李", "secret2", false);
		assertEquals(ServerRsp.StatusCode.RSP_OK, im.login(me, "secret1"));
		ImSession.Peer phone = im.new Peer(other, "secret2");
		// Each side adds the other: the partner sends ADD_BUDDY and sees it answered, the app
		// sends its own request, and the wait holds until the app counts the partner as a friend.
		phone.send(SocketHelper.json(SocketHelper.ADD_BUDDY, "u", me, "s", "", "g", ""));
		phone.await(SocketHelper.ADD_BUDDY);
		SocketHelper.getSocketHelper(im.app).sendAddPartener(other, "", "");
		ImSession.until(() -> im.app.IsTxFriend(other));
		// The partner's rename is confirmed before the room opens, but the card still gets the new
		// name asynchronously, hence the wait below.
		phone.send(SocketHelper.json(SocketHelper.NAME, "n", "李四"));
		phone.await(SocketHelper.NAME);
		SingleMsgRoom room = Robolectric.buildActivity(SingleMsgRoom.class, new Intent(im.app, SingleMsgRoom.class)
				.putExtra("tx", im.app.findTXFromAllByPartnerid(other)).putExtra("threadId", 3)).setup().get();
		room.moreButton.performClick();
		room.checkGroupInfoText.performClick();
		ActivityController<TuiXinContactsInfoActivity> card = Robolectric.buildActivity(TuiXinContactsInfoActivity.class,
				shadowOf(room).getNextStartedActivity()).setup();
		TuiXinContactsInfoActivity a = card.get();
		final TextView name = (TextView) a.findViewById(R.id.con_info_user_name);
		ImSession.until(() -> "李四".equals(name.getText().toString()));

		a.findViewById(R.id.con_info_next).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(99, profile.getIntExtra("pblicinfo", 0));
		assertEquals(other, ((TX) profile.getParcelableExtra("infotx")).partner_id);
		// A full pause to resume cycle on the controller; the profile intent built afterwards must
		// still carry the new name.
		card.pause().stop().restart().start().resume();
		a.findViewById(R.id.con_info_next).performClick();
		assertEquals("李四", ((TX) shadowOf(a).getNextStartedActivity().getParcelableExtra("infotx")).nick_name);

		a.findViewById(R.id.tuixin_Chat_btn).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(SingleMsgRoom.class.getName(), chat.getComponent().getClassName());
		assertEquals(other, ((TX) chat.getParcelableExtra("tx")).partner_id);
		assertEquals(3, chat.getIntExtra("threadId", 0));
	}
}
