/*
 * Drives the one-to-one chat room, and once the group room, under Robolectric against an
 * in-process IM session, a file server and a second logged-in connection, checking that text,
 * picture, voice, location and card messages go out from the room and come back into its list.
 * setUp starts the session and the file server, registers two accounts, logs in as the first and
 * connects `peer` as the second; tearDown puts shared statics back and stops both servers, so each
 * test starts from the same state. A test opens the room, acts on its views, reads what left with
 * `peer.await`, feeds answers with `peer.send`, then polls with `until` until the room's `txMsgs`
 * holds them. `row` builds a list row through the adapter, which is also what starts a row's
 * loading work.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.audio.io.net.SocketClientTest;
import com.galnovel.tx.audio.manager.ClientManagerTest;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.SmileyDialogue;
import com.galnovel.tx.core.SmileyHandler;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.stubs.DeviceProvider;
import com.galnovel.tx.stubs.FileServer;
import com.galnovel.tx.stubs.MediaProvider;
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

/**
 * Native graphics let the bitmaps below be encoded and decoded with real pixels, whose width the
 * picture test checks; the counting AudioTrack shadow lets the voice test see how many samples
 * were played.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ClientManagerTest.CountingAudioTrack.class)
public class SingleMsgRoomTest {
	private ImSession im;
	/**
	 * Reassigned inside a test that restarts the server, so tearDown stops the running one.
	 */
	private FileServer files;
	/**
	 * Directory the file server stores uploads in; the album test looks up the uploaded file here.
	 */
	private File serverDir;
	private long me, other;
	/**
	 * The partner's own connection: it receives what the room sends and sends what the room should
	 * receive.
	 */
	private ImSession.Peer peer;

	@Before
	public void setUp() throws Exception {
		im = new ImSession();
		// Kept under the app's cache dir so it is rebuilt and readable in every test.
		serverDir = new File(im.app.getCacheDir(), "server");
		files = SocketClientTest.startServer(serverDir);
		me = im.server.addAccount("小王", "secret1", false);
		other = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		peer = im.new Peer(other, "secret2");
	}

	@After
	public void tearDown() {
		// The location test sets these statics, and they would otherwise leak into later tests in
		// the same JVM.
		TxData.public_latitude = TxData.public_longitude = 0;
		Utils.isNotificationShow = true; // the rooms are left open
		files.stop();
		im.close();
	}

	/** Turns the main looper, with its clock, until done holds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds, each moving the main looper's clock 50 ms and sleeping 20 ms of real
		// time so socket threads can deliver: about 15 s of fake time and 6 s of wall time before
		// the final assert fails.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private SingleMsgRoom open() {
		// Only the partner id and nick name are filled; threadId 0 goes in as an extra, and
		// setup() runs create, start and resume.
		TX tx = new TX();
		tx.partner_id = other;
		tx.nick_name = "小李";
		return Robolectric.buildActivity(SingleMsgRoom.class,
				new Intent(im.app, SingleMsgRoom.class).putExtra("tx", tx).putExtra("threadId", 0)).setup().get();
	}

	/**
	 * Linear search by msg_id; returns null while the message has not arrived, which is what the
	 * `until` conditions poll on.
	 */
	private static TXMessage find(BaseMsgRoom room, long id) {
		for (TXMessage m : room.txMsgs) {
			if (m.msg_id == id) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Current time in seconds plus 60, used as the "s" field of messages the peer sends, so each
	 * one carries a time a minute ahead of the clock.
	 */
	private static long later() {
		return System.currentTimeMillis() / 1000 + 60;
	}

	/** The row of the message drawn by the room's list. */
	private static android.view.View row(BaseMsgRoom room, TXMessage m) {
		// A null convertView makes the adapter inflate a fresh row each call, so the row reflects
		// the message's current state; call it again after that state changes.
		return room.msgRoomList.getAdapter().getView(room.txMsgs.indexOf(m), null, room.msgRoomList);
	}

	@Test
	public void textSentReachesThePartnerAndTheReplyShows() throws Exception {
		final SingleMsgRoom room = open();
		room.msgEdit.setText("你好");
		room.SendButton.performClick();
		assertEquals("你好", peer.await(SocketHelper.MSG).getString("b"));
		// The room's own message must reach read_state 1 before the reply is fed in.
		until(() -> room.txMsgs.get(0).read_state == 1);

		// json takes the command then key/value pairs; "t" 1 is the type the room showed as text
		// above.
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 777L, "t", 1, "b", "你也好", "s", later()));
		until(() -> find(room, 777) != null);
		TXMessage reply = find(room, 777);
		// An incoming message lands with read_state 3.
		assertEquals(3, reply.read_state);
		assertEquals("你也好", ((TextView) row(room, reply).findViewById(R.id.msgroom_item_text)).getText().toString());
	}

	/** A 64x48 picture at path. */
	private static void photo(String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		// Writes a 64x48 ARGB bitmap as JPEG at quality 90.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Chooses the item of the latest dialog that starts with text. */
	static void choose(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// No break: every item whose label starts with text is clicked, not only the first.
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (dialog.getListView().getItemAtPosition(i).toString().startsWith(text)) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
	}

	@Test
	public void albumPictureIsUploadedThenAnnouncedAndAReceivedOneIsDownloadedAndShown() throws Exception {
		final SingleMsgRoom room = open();
		File photo = new File(im.app.getExternalFilesDir(null), "photo.jpg");
		photo(photo.getPath());
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		// The more button opens the pop window; its album item starts a picker, answered below
		// with a content URI from the registered media provider.
		room.downMoreButton.performClick();
		room.downMorePopWindow.getContentView().findViewById(R.id.msgroom_down_album).performClick();
		shadowOf(room).receiveResult(shadowOf(room).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(media.add(photo.getPath())));
		// After the pick the room starts EditSendImg; its send button sets a result that is handed
		// back to the room, and only then is the picture sent.
		Intent edit = shadowOf(room).getNextStartedActivity();
		EditSendImg e = Robolectric.buildActivity(EditSendImg.class, edit).setup().get();
		e.findViewById(R.id.editimg_send).performClick();
		shadowOf(room).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		JSONObject sent = peer.await(SocketHelper.MSG);
		assertEquals(3, sent.getInt("t"));
		// The "u" field splits on ':' and its third part names the file the upload stored under
		// serverDir.
		assertTrue(new File(serverDir, sent.getString("u").split(":")[2]).exists());

		// This picture is uploaded straight to the file server, so the room has to download it
		// when the peer announces it.
		String url = SocketClientTest.uploadImage(SocketClient.FILE_TYPE_IMAGE);
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 778L, "t", 3, "u", url, "s", later()));
		until(() -> find(room, 778) != null);
		final TXMessage got = find(room, 778);
		// The first row build starts the download; the second, after cacheImg is set, shows the
		// cached bitmap.
		row(room, got);
		until(() -> got.cacheImg != null);
		ImageView img = (ImageView) row(room, got).findViewById(R.id.msgroom_item_img);
		// The shown bitmap is expected to be 16 px wide.
		assertEquals(16, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void voiceClipIsRecordedSentAndPlayed() throws Exception {
		// Called before the room opens, since recording starts as soon as the button is pressed.
		ClientManagerTest.feedTone();
		final SingleMsgRoom room = open();
		// Press, hold 1.5 s of real time, release; the sent clip's "a" must then be at least 1.
		room.RecordAduio_Button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1500);
		room.RecordAduio_Button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		JSONObject sent = peer.await(SocketHelper.MSG);
		assertEquals(4, sent.getInt("t"));
		assertTrue(sent.getInt("a") >= 1);
		final TXMessage clip = room.txMsgs.get(0);
		// The clip is played only after its upload state reaches 2.
		until(() -> clip.upDataState == 2);

		// Tapping the row body starts playback, shown by PlayAudio 1; it returns to 0 when done,
		// and the shadow must have counted samples.
		row(room, clip).findViewById(R.id.msgroom_item_body).performClick();
		assertEquals(1, clip.PlayAudio);
		until(() -> clip.PlayAudio == 0);
		assertTrue(ClientManagerTest.CountingAudioTrack.samples.get() > 0);
	}

	@Test
	public void smileyTappedInTheDialogueIsAppendedToTheInput() throws Exception {
		SingleMsgRoom room = open();
		room.msgEdit.setText("好");
		// The handler writes into msgEdit, so the smiley text is appended after what is already
		// typed.
		SmileyDialogue d = new SmileyDialogue(room, new SmileyHandler(room.msgEdit));
		d.show();
		GridView grid = (GridView) d.findViewById(R.id.smiley_gridview);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
		// The tap's effect is posted, so the main looper is idled before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("好" + room.getResources().getStringArray(R.array.default_smiley_texts)[1], room.msgEdit.getText().toString());
	}

	@Test
	public void locationAndCardAreSent() throws Exception {
		SingleMsgRoom room = open();
		// The geo item reads these statics when tapped; "g" is expected as "latitude,longitude",
		// e.g. "39.9,116.4".
		TxData.public_latitude = 39.9;
		TxData.public_longitude = 116.4;
		// Builds the pop window directly, the same call the more button makes, so its items can be
		// clicked.
		room.creatDownMorePop(true);
		room.downMorePopWindow.getContentView().findViewById(R.id.msgroom_down_geo).performClick();
		JSONObject geo = peer.await(SocketHelper.MSG);
		assertEquals(2, geo.getInt("t"));
		assertEquals("39.9,116.4", geo.getString("g"));

		// The contact is saved through the content resolver so the card picker lists it; choose
		// then picks it by name.
		TX card = new TX();
		card.partner_id = 100099;
		card.nick_name = "老张";
		card.phone = "13800000000";
		TX.saveTXtoDB(card, im.app.getContentResolver());
		room.creatDownMorePop(true);
		room.downMorePopWindow.getContentView().findViewById(R.id.msgroom_down_card).performClick();
		choose("老张");
		JSONObject sent = peer.await(SocketHelper.MSG);
		// A card goes out with "t" 5, the name in "cn" and the partner id in "ci".
		assertEquals(5, sent.getInt("t"));
		assertEquals("老张", sent.getString("cn"));
		assertEquals(100099, sent.getLong("ci"));
	}

	@Test
	public void cardTappedOpensItAndIsSavedToTheAddressBookWithItsName() throws Exception {
		// Registered before the room opens so saving to the address book at the end has a provider
		// to write to.
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		final SingleMsgRoom room = open();
		// A card message with "t" 5 carrying name, partner id and phone in "cn", "ci" and "cp".
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 780L, "t", 5, "b", "老张", "ci", 100099L, "cn", "老张",
				"cp", "13800000000", "s", later()));
		until(() -> find(room, 780) != null);
		row(room, find(room, 780)).findViewById(R.id.msgroom_item_body).performClick();
		// Tapping the card starts FindTxInfoActivity, whose button starts ContactslInfoActivity;
		// its OK button saves the contact, found again by phone with the name at index 1.
		FindTxInfoActivity card = Robolectric.buildActivity(FindTxInfoActivity.class, shadowOf(room).getNextStartedActivity())
				.setup().get();
		assertEquals("13800000000", ((TextView) card.findViewById(R.id.tui_con_phone_content)).getText().toString());
		card.findViewById(R.id.seach_no_Chat_btn).performClick();
		ContactslInfoActivity form = Robolectric.buildActivity(ContactslInfoActivity.class,
				shadowOf(card).getNextStartedActivity()).setup().get();
		form.findViewById(R.id.addressbook_ok).performClick();
		assertEquals("老张", ContactAPI.getAPI().getIDAndNameByPhone("13800000000")[1]);
	}

	@Test
	public void longPressCopiesATextAndResendsAFailedPicture() throws Exception {
		final SingleMsgRoom room = open();
		peer.send(SocketHelper.json(SocketHelper.MSG, "to", me, "i", 781L, "t", 1, "b", "记下来", "s", later()));
		until(() -> find(room, 781) != null);
		// A long press opens the item dialog; choosing copy puts the message body on the
		// clipboard.
		row(room, find(room, 781)).findViewById(R.id.msgroom_item_body).performLongClick();
		choose(room.getString(R.string.chatroom_longclick_copy));
		assertEquals("记下来", ((ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// With the file server down the picture upload cannot finish, so it ends in upDataState 3,
		// the state offered for resend.
		files.stop();
		Robolectric.setupContentProvider(MediaProvider.class, "media"); // the camera's file goes through the media store
		room.downMoreButton.performClick();
		room.downMorePopWindow.getContentView().findViewById(R.id.msgroom_down_photo).performClick();
		// The camera intent has already named room.sendimgPath, so the file is written there
		// before the result is delivered with no data.
		Intent camera = shadowOf(room).getNextStartedActivity();
		photo(room.sendimgPath);
		shadowOf(room).receiveResult(camera, Activity.RESULT_OK, null);
		// The new picture is the last message in the list.
		final TXMessage picture = room.txMsgs.get(room.txMsgs.size() - 1);
		until(() -> picture.upDataState == 3);
		// Started again on the same directory before resending, so the resend can upload.
		files = SocketClientTest.startServer(serverDir);
		row(room, picture).findViewById(R.id.msgroom_item_body).performLongClick();
		choose(room.getString(R.string.chatroom_item_resend));
		assertEquals(3, peer.await(SocketHelper.MSG).getInt("t"));
	}

	@Test
	public void groupTextReachesAMemberAndAMembersMessageShows() throws Exception {
		// The group is created with the partner as owner; the logged-in account asks to join it.
		long gid = im.server.addGroup(other, "同学");
		im.server.requestJoin(me, gid, "我是小王");
		peer.await(SocketHelper.MSG); // the owner's join request notice
		// The partner, as owner, agrees, which makes the logged-in account a member before the
		// group room opens.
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
		// A group text goes out with the group id in "gid".
		assertEquals(gid, sent.getLong("gid"));

		// A member's message comes as GROUP_MSG with "t" 20 and must appear in the room with its
		// body.
		peer.send(SocketHelper.json(SocketHelper.GROUP_MSG, "gid", gid, "i", 779L, "t", 20, "b", "欢迎", "s", later()));
		until(() -> find(room, 779) != null);
		assertEquals("欢迎", find(room, 779).msg_body);
	}
}
