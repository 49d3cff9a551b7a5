package com.galnovel.tx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovel.tx.R;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowActivityTest {
	private static final long SENT = 1300000000L;
	private ImSession im;
	private ImSession.Peer peer;
	private long me;

	/** A message from the peer while another app is in front: the popup it starts. */
	private PopupWindowActivity receive(long id, String text) throws Exception {
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", id, "t", 1, "b", text, "s", SENT));
		Intent[] popup = new Intent[1];
		ImSession.until(() -> (popup[0] = shadowOf(im.app).getNextStartedActivity()) != null);
		assertEquals(PopupWindowActivity.class.getName(), popup[0].getComponent().getClassName());
		return Robolectric.buildActivity(PopupWindowActivity.class, popup[0]).setup().get();
	}

	@Test
	public void appMessageIsAnsweredFromThePopupAndTheNextMarkedRead() throws Exception {
		im = new ImSession();
		me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		peer = im.new Peer(other, "secret2");
		ImSession.setTopActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		ShadowNotificationManager notices = shadowOf((NotificationManager) im.app.getSystemService(Context.NOTIFICATION_SERVICE));

		PopupWindowActivity p = receive(801L, "在吗");
		assertEquals("[" + new SimpleDateFormat("HH:mm").format(new Date(SENT * 1000)) + "] 在吗",
				((TextView) p.findViewById(R.id.mContent)).getText().toString());
		// one notice for the message: the app messages' own (11)
		assertEquals(1, notices.size());
		assertNotNull(notices.getNotification(11));
		((EditText) p.findViewById(R.id.mMessage)).setText("在，什么事");
		p.findViewById(R.id.mSend).performClick();
		assertEquals("在，什么事", peer.await(SocketHelper.MSG).getString("b"));
		assertEquals(im.app.getString(R.string.msg_send_success2), ShadowToast.getTextOfLatestToast());
		assertEquals(3, TXMessage.findTXMessageByMsgid(im.app.getContentResolver(), "801").read_state);
		assertTrue(p.isFinishing());

		p = receive(802L, "晚上见");
		p.findViewById(R.id.mIknow).performClick();
		assertEquals(3, TXMessage.findTXMessageByMsgid(im.app.getContentResolver(), "802").read_state);
		assertEquals(0, notices.size());
		assertTrue(p.isFinishing());
		im.close();
	}
}
