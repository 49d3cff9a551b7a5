/*
 * Tests the GroupMessage screen, which lists group notices such as join requests, against the
 * server that ImSession holds. Each test creates accounts and groups there, logs in the owner, and
 * lets other accounts act through their own Peer connections. It then waits with ImSession.until
 * for the notices to be stored and drives the list's rows, heads and buttons. Every test sets the
 * im field, and tearDown closes it.
 */
package com.obnelin.group.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovel.tx.GroupMsgRoom;
import com.galnovel.tx.R;
import com.galnovel.tx.UserInfoActivity;
import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.audio.io.net.SocketClientTest;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.stubs.FileServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupMessageTest {
	private ImSession im;

	@After
	public void tearDown() {
		im.close();
	}

	/** The row of the request from name */
	private View row(ListView list, String name) {
		// Each row is built anew with no view to reuse, so it reflects the notices as they stand
		// now. A request row's content starts with the requester's name followed by "(". If no row
		// matches, the test ends with that name as the message.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.group_message_content)).getText().toString().startsWith(name + "(")) {
				return row;
			}
		}
		throw new AssertionError(name);
	}

	private int op(ContentResolver cr, long uid) {
		// Gives the op of the notice whose tcard_id is that user, or 0 when there is none yet. The
		// tests wait for 1 after agreeing and 2 after refusing.
		for (TXMessage m : TXMessage.getSLGroupNoticeList(cr)) {
			if (m.tcard_id == uid) {
				return m.op;
			}
		}
		return 0;
	}

	@Test
	public void joinRequestsAreListedReadAnsweredAndDeleted() throws Exception {
		im = new ImSession();
		long me = im.server.addAccount("群主", "secret1", false);
		long li = im.server.addAccount("小李", "secret2", false);
		long zhang = im.server.addAccount("小张", "secret3", false);
		long gid = im.server.addGroup(me, "爬山群");
		assertEquals(ServerRsp.StatusCode.RSP_OK, im.login(me, "secret1"));
		// Each Peer is the requester's own connection, used to receive the message that the
		// owner's answer sends.
		ImSession.Peer liPhone = im.new Peer(li, "secret2"), zhangPhone = im.new Peer(zhang, "secret3");
		im.server.requestJoin(li, gid, "我也爱爬山");
		im.server.requestJoin(zhang, gid, "");
		final ContentResolver cr = im.app.getContentResolver();
		// Requests arrive asynchronously; the screen opens only once both notices are stored.
		ImSession.until(() -> TXMessage.getSLGroupNoticeList(cr).size() == 2);

		GroupMessage a = Robolectric.buildActivity(GroupMessage.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.group_message_listView);
		assertEquals(2, list.getAdapter().getCount());
		// Showing the list leaves every notice with read_state 3.
		for (TXMessage m : TXMessage.getSLGroupNoticeList(cr)) {
			assertEquals(3, m.read_state);
		}

		row(list, "小李").findViewById(R.id.group_message_okbtn).performClick();
		// Agreeing sends 小李 a message of type 46; refusing below sends 小张 type 47.
		assertEquals(46, liPhone.await(SocketHelper.MSG).getInt("t"));
		ImSession.until(() -> op(cr, li) == 1);
		row(list, "小张").findViewById(R.id.group_message_nobtn).performClick();
		assertEquals(47, zhangPhone.await(SocketHelper.MSG).getInt("t"));
		ImSession.until(() -> op(cr, zhang) == 2);
		// row() rebuilds the view, so the answered row now shows its result text, in black.
		TextView result = (TextView) row(list, "小李").findViewById(R.id.group_message_btnresult);
		assertEquals("已通过", result.getText().toString());
		assertEquals(Color.BLACK, result.getCurrentTextColor());

		// The first clickable span in the content opens the group's room, with the TxGroup passed
		// as the txgroup extra.
		TextView text = (TextView) row(list, "小张").findViewById(R.id.group_message_content);
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		Intent room = shadowOf(im.app).getNextStartedActivity();
		assertEquals(GroupMsgRoom.class.getName(), room.getComponent().getClassName());
		assertEquals(gid, ((TxGroup) room.getSerializableExtra("txgroup")).group_id);

		// a requester the app did not know, asked for when his row was shown, opens the stranger page from his
		// head, a friend the friend page
		ImSession.until(() -> TX.findTXByPartnerID4DB(zhang, cr) != null);
		row(list, "小张").findViewById(R.id.group_message_listView_item_photo).performClick();
		Intent stranger = shadowOf(im.app).getNextStartedActivity();
		// pblicinfo 101 marks the stranger page; 99 below marks the friend page.
		assertEquals(101, stranger.getIntExtra("pblicinfo", 0));
		final UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, stranger).setup().get();
		// The profile fills in the name asynchronously, hence the wait.
		ImSession.until(() -> "小张".equals(((TextView) profile.findViewById(R.id.con_info_user_name)).getText().toString()));
		// Friendship is made both ways: 小李 sends ADD_BUDDY for the owner, then the app sends its
		// own add request. IsTxFriend must be true before his head is clicked.
		liPhone.send(SocketHelper.json(SocketHelper.ADD_BUDDY, "u", me, "s", "", "g", ""));
		liPhone.await(SocketHelper.ADD_BUDDY);
		SocketHelper.getSocketHelper(im.app).sendAddPartener(li, "", "");
		ImSession.until(() -> im.app.IsTxFriend(li));
		row(list, "小李").findViewById(R.id.group_message_listView_item_photo).performClick();
		assertEquals(99, shadowOf(im.app).getNextStartedActivity().getIntExtra("pblicinfo", 0));

		a.findViewById(R.id.group_message_delbtn).performClick();
		// Delete asks for confirmation. The positive button removes every notice, and idling lets
		// that finish before the store is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<TXMessage> left = TXMessage.getSLGroupNoticeList(cr);
		assertEquals(0, left.size());
		assertTrue(a.isFinishing());
	}

	/** A row that showed 小李's join request, reused by the list for the notice that 群主 joined his group */
	@Test
	public void aRecycledRequestRowKeepsNoHeadLinkNorButtons() throws Exception {
		im = new ImSession();
		long me = im.server.addAccount("群主", "secret1", false);
		long li = im.server.addAccount("小李", "secret2", false);
		long gid = im.server.addGroup(me, "爬山群"), hisGid = im.server.addGroup(li, "钓鱼群");
		assertEquals(ServerRsp.StatusCode.RSP_OK, im.login(me, "secret1"));
		ImSession.Peer liPhone = im.new Peer(li, "secret2");
		im.server.requestJoin(li, gid, "");
		// The owner asks to join 小李's group and 小李 agrees with a=true, which gives the owner a
		// notice that he joined. Together with 小李's request, that makes two notices.
		im.server.requestJoin(me, hisGid, "");
		liPhone.send(SocketHelper.json(SocketHelper.AGREE_GROUP, "g", hisGid, "u", me, "a", true, "cs", 1));
		final ContentResolver cr = im.app.getContentResolver();
		ImSession.until(() -> TXMessage.getSLGroupNoticeList(cr).size() == 2);
		List<TXMessage> notices = TXMessage.getSLGroupNoticeList(cr);
		// The joined notice's index is found by its msg_type of 46 rather than assumed; the
		// request is the other index.
		int joined = notices.get(0).msg_type == 46 ? 0 : 1;

		ListView list = (ListView) Robolectric.buildActivity(GroupMessage.class).setup().get().findViewById(R.id.group_message_listView);
		// The request row is passed as the view to reuse for the joined notice, as the list does
		// while scrolling. Its head must then start no activity.
		View row = list.getAdapter().getView(joined, row(list, "小李"), list);
		row.findViewById(R.id.group_message_listView_item_photo).performClick();
		assertNull(shadowOf(im.app).getNextStartedActivity());

		// A separately fed adapter checks the buttons: a row built for the request and reused for
		// the joined notice must hide both answer buttons.
		com.obnelin.group.adapter.GroupMessageAdapter plain = new com.obnelin.group.adapter.GroupMessageAdapter(im.app);
		plain.setData(notices);
		row = plain.getView(joined, plain.getView(1 - joined, null, list), list);
		assertEquals(View.GONE, row.findViewById(R.id.group_message_okbtn).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.group_message_nobtn).getVisibility());
	}

	/** 小李's avatar is not on the phone yet when his join request is shown */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRequestersAvatarIsShownOnceItIsDownloaded() throws Exception {
		im = new ImSession();
		FileServer files = SocketClientTest.startServer(new File(im.app.getCacheDir(), "server"));
		long me = im.server.addAccount("群主", "secret1", false);
		long li = im.server.addAccount("小李", "secret2", false);
		long gid = im.server.addGroup(me, "爬山群");
		assertEquals(ServerRsp.StatusCode.RSP_OK, im.login(me, "secret1"));
		// The contact is saved with an avatar URL on the file server but with no image on the
		// phone, so the row has to download it.
		TX tx = new TX();
		tx.partner_id = li;
		tx.avatar_url = SocketClientTest.uploadImage(SocketClient.FILE_TYPE_AVATAR);
		TX.saveTXtoDB(tx, im.app.getContentResolver());
		im.server.requestJoin(li, gid, "");
		final ContentResolver cr = im.app.getContentResolver();
		ImSession.until(() -> TXMessage.getSLGroupNoticeList(cr).size() == 1);

		ListView list = (ListView) Robolectric.buildActivity(GroupMessage.class).setup().get().findViewById(R.id.group_message_listView);
		// setup() lays the list out, so its first child is the row of the single request.
		final ImageView head = (ImageView) list.getChildAt(0).findViewById(R.id.group_message_listView_item_photo);
		// Waits until the downloaded 16-pixel-wide bitmap has replaced what the head showed first.
		ImSession.until(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 16);
		files.stop();
	}
}
