/*
 * Opens FindTxInfoActivity in its three modes: a non-friend TX, a nearby-user LBSUserInfo, and a
 * friend TX. Each opening puts the mode under FindTxInfoActivity.pblicInfo and the parcel under
 * its own extra key. The online tests log one account into an ImSession test server and use a
 * second account's Peer to send the server-side answer the screen waits for. Because replies
 * arrive asynchronously, results are polled with ImSession.until rather than asserted at once.
 */
package com.galnovel.tx;

import static com.galnovel.tx.UserInfoActivityTest.answer;
import static com.galnovel.tx.UserInfoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.model.LBSUserInfo;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.stubs.DeviceProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FindTxInfoActivityTest {
	private ImSession im;
	private long me;

	@After
	public void tearDown() {
		// im stays null in the friend test, which never logs in.
		if (im != null) {
			im.close();
		}
	}

	private static FindTxInfoActivity open(int mode, String extra, android.os.Parcelable value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindTxInfoActivity.class)
				.putExtra(FindTxInfoActivity.pblicInfo, mode).putExtra(extra, value);
		return Robolectric.buildActivity(FindTxInfoActivity.class, intent).setup().get();
	}

	private static String prompt() {
		return (String) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	/**
	 * Creates two accounts, logs in only the first (stored in me), and returns the second
	 * account's id for the screen to show.
	 */
	private long login() throws Exception {
		im = new ImSession();
		me = im.server.addAccount("小王", "secret1", false);
		im.login(me, "secret1");
		return im.server.addAccount("小李", "secret2", false);
	}

	@Test
	public void strangerIsAddedAsFriendAndAnotherBlocked() throws Exception {
		long li = login();
		TX tx = new TX();
		tx.partner_id = li;
		final FindTxInfoActivity a = open(FindTxInfoActivity.NOHAOYOUTOFINDTXINFO, "tx", tx);
		// The profile is filled in after the server answers, so the name is polled instead of read
		// at once.
		ImSession.until(() -> "小李".equals(text(a.getWindow().getDecorView(), R.id.con_info_user_name)));

		a.findViewById(R.id.seach_start_Chat_btn).performClick();
		ImSession.until(() -> "已成功发送加好友申请".equals(prompt()));
		// The second account logs in as a Peer and sends ADD_BUDDY naming me. Only after that does
		// the screen swap to the chat button and hide the selection layout.
		ImSession.Peer peer = im.new Peer(li, "secret2");
		peer.send(SocketHelper.json(SocketHelper.ADD_BUDDY, "u", me, "g", ""));
		ImSession.until(() -> a.findViewById(R.id.seach_tuixin_Chat_btn).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.seach_select_layout).getVisibility());

		final long wang = im.server.addAccount("老王", "secret3", false);
		tx = new TX();
		tx.partner_id = wang;
		FindTxInfoActivity b = open(FindTxInfoActivity.NOHAOYOUTOFINDTXINFO, "tx", tx);
		b.findViewById(R.id.seach_no_Chat_btn).performClick();
		// Confirms the dialog raised by the "no" button. The poll then waits until the app's list
		// holds a record for that partner with in_black_list 0.
		answer(null, AlertDialog.BUTTON_POSITIVE);
		ImSession.until(() -> im.app.findTXFromAllByPartnerid(wang) != null
				&& im.app.findTXFromAllByPartnerid(wang).in_black_list == 0);
	}

	@Test
	public void someoneInTheChannelIsGreeted() throws Exception {
		long li = login();
		FindTxInfoActivity a = open(FindTxInfoActivity.LBSTOFINDTXINFO, "lbstx",
				new LBSUserInfo((int) li, "", "小李", "北京", "", 1, 20, 30));
		assertEquals("小李", text(a.getWindow().getDecorView(), R.id.con_info_user_name));
		assertEquals(a.getString(R.string.sign_context), text(a.getWindow().getDecorView(), R.id.tui_signature_content));
		// With the edit box still empty, the first click only raises the insert-name prompt. The
		// second click, after text is entered, actually sends.
		a.findViewById(R.id.say_helo_btn).performClick();
		assertEquals(a.getString(R.string.insert_name_prompt), prompt());

		((EditText) a.findViewById(R.id.addfir_edit)).setText("你好");
		a.findViewById(R.id.say_helo_btn).performClick();
		ImSession.until(() -> "消息发送成功，如果对方回复您，你们会成为好友".equals(prompt()));
		// The greeting must reach the other account as a MSG whose "b" field is the typed text.
		assertEquals("你好", im.new Peer(li, "secret2").await(SocketHelper.MSG).getString("b"));
	}

	@Test
	public void friendsChatAndProfileUseTheirSmsThread() {
		// No session is needed here. The provider is registered so the screen can find or create
		// an SMS thread for the phone.
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		TX tx = new TX();
		tx.partner_id = 100002;
		tx.phone = "13800000000";
		FindTxInfoActivity a = open(FindTxInfoActivity.HAOYOUTOFINDTXINFO, "tx", tx);
		a.findViewById(R.id.seach_tuixin_Chat_btn).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(SingleMsgRoom.class.getName(), chat.getComponent().getClassName());
		int thread = chat.getIntExtra("threadId", -1);
		assertTrue(thread > 0);
		a.findViewById(R.id.con_info_next).performClick();
		// The profile button must carry the same thread id the chat button used. That id must be
		// positive, so -1 (missing) fails.
		assertEquals(thread, shadowOf(a).getNextStartedActivity().getIntExtra("threadId", -1));
	}
}
