package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.ImSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuiXinContactsInfoActivityTest {
	private ImSession im;

	@After
	public void tearDown() {
		im.close();
	}

	@Test
	public void partnersCardFromTheRoomIsRefreshedAndOpensProfileAndChat() throws Exception {
		im = new ImSession();
		long me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		assertEquals(ServerRsp.StatusCode.RSP_OK, im.login(me, "secret1"));
		TX tx = new TX();
		tx.partner_id = other;
		tx.nick_name = "旧名字";
		SingleMsgRoom room = Robolectric.buildActivity(SingleMsgRoom.class,
				new Intent(im.app, SingleMsgRoom.class).putExtra("tx", tx).putExtra("threadId", 3)).setup().get();
		room.moreButton.performClick();
		room.checkGroupInfoText.performClick();
		TuiXinContactsInfoActivity a = Robolectric.buildActivity(TuiXinContactsInfoActivity.class,
				shadowOf(room).getNextStartedActivity()).setup().get();
		final TextView name = (TextView) a.findViewById(R.id.con_info_user_name);
		assertEquals("旧名字", name.getText().toString());

		ImSession.until(() -> "小李".equals(name.getText().toString()));

		a.findViewById(R.id.con_info_next).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(99, profile.getIntExtra("pblicinfo", 0));
		assertEquals(other, ((TX) profile.getParcelableExtra("infotx")).partner_id);

		a.findViewById(R.id.tuixin_Chat_btn).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(SingleMsgRoom.class.getName(), chat.getComponent().getClassName());
		assertEquals(other, ((TX) chat.getParcelableExtra("tx")).partner_id);
		assertEquals(3, chat.getIntExtra("threadId", 0));
	}
}
