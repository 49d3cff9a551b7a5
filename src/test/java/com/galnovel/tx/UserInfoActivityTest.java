/*
 * Drives the user profile screen through its own views, dialogs and the activities it starts,
 * checking results in the shared preferences and in the views. Most tests log in through an
 * in-process ImSession, whose server also holds phone codes, e-mail confirmations and reports. The
 * first test skips the session and seeds the preferences directly. Server replies are
 * asynchronous, so tests poll with ImSession.until instead of asserting at once. The helpers idle,
 * text and answer pump the main looper, read a label and operate the newest AlertDialog; tearDown
 * closes whatever session a test opened.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnelin.group.activity.GroupTip;

import com.galnovel.tx.audio.io.net.SocketClientTest;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.stubs.FileServer;
import com.galnovel.tx.stubs.MediaProvider;
import com.galnovel.tx.utils.Utils;
import com.galnovel.tx.view.ProgressTextBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
	/**
	 * The same store the activity reads and writes, so a test can seed the profile before
	 * launching and inspect what a save or a server reply left behind.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(TxData.PREFS_NAME,
			Context.MODE_PRIVATE);
	/**
	 * Stays null in tests that never log in, which is why tearDown checks it before closing.
	 */
	private ImSession im;
	private long me;

	@After
	public void tearDown() {
		if (im != null) {
			im.close();
		}
	}

	static void idle() {
		// Runs every task queued on the main looper, so posted view updates and dialog dismissals
		// happen before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Assumes the id names a TextView (an EditText qualifies); any other view type fails the cast.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks a button of the newest AlertDialog, after typing text into its first edit box when text is given. */
	static AlertDialog answer(String text, int button) {
		// Only the latest dialog is reachable, so this must be called right after the click that
		// opens it; two chained calls answer two dialogs in turn.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			// A dialog's custom view is either the edit box itself or a group whose first child is
			// the box.
			View v = shadowOf(d).getView();
			((EditText) (v instanceof EditText ? v : ((ViewGroup) v).getChildAt(0))).setText(text);
		}
		// The idle after the click lets the button's handler and any dismissal it posts run before
		// the caller continues.
		d.getButton(button).performClick();
		idle();
		return d;
	}

	/**
	 * The login happens before the activity is built, so the screen starts with the account
	 * already in place; the id goes into me for later assertions.
	 */
	private UserInfoActivity own() throws Exception {
		im = new ImSession();
		me = im.server.addAccount("小王", "secret1", false);
		im.login(me, "secret1");
		return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
	}

	@Test
	public void ownProfileShowsItsScoreAndOpensTheSupplement() {
		prefs.edit().putString("userid", "100001").putString("nickname", "小王").putBoolean("firstCommondata", true)
				.putInt("sex", 1).putString("sign", "你好").putString("telephone", "13912345678").putBoolean("obd", true)
				.putInt("birthday", 19900125).putString("hobby", "爬山").commit();
		// No session exists here, so everything shown comes from the preferences written just
		// above.
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		idle();
		// sex 10, sign 10, phone 20, birthday 10, hobby 5
		assertEquals(55, ((ProgressTextBar) a.findViewById(R.id.mProgressTextBar)).getProgress());
		assertEquals("你好", text(a.getWindow().getDecorView(), R.id.textsign));
		// The phone is masked to its first three and last four digits: 13912345678 becomes
		// 139****5678.
		assertEquals("139****5678", text(a.getWindow().getDecorView(), R.id.mSettingPhone));
		// The birthday int is read as yyyymmdd, so 19900125 is January 25, shown as 水瓶座.
		assertEquals("水瓶座", text(a.getWindow().getDecorView(), R.id.con_info_user_constellation));
		// Sex 1 in the preferences selects the set_user_info_f background.
		assertEquals(R.drawable.set_user_info_f, shadowOf(a.findViewById(R.id.con_info_user_tsex).getBackground())
				.getCreatedFromResId());

		a.findViewById(R.id.userinfo_settings_userinfo).performClick();
		// getNextStartedActivity removes the intent it returns, and building the supplement screen
		// from it repeats the real launch.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoSupplementActivity.class.getName(), next.getComponent().getClassName());
		UserInfoSupplementActivity s = Robolectric.buildActivity(UserInfoSupplementActivity.class, next).setup().get();
		assertEquals("小王", text(s.getWindow().getDecorView(), R.id.sup_nickname));
		((EditText) s.findViewById(R.id.sup_nickname)).setText("老王");
		s.findViewById(R.id.sup_male).performClick();
		((android.widget.Spinner) s.findViewById(R.id.sup_bloodtype)).setSelection(3);
		((EditText) s.findViewById(R.id.sup_area)).setText("北京 朝阳");
		// Saving writes the preferences and finishes: sup_male gives sex 0, spinner position 3 is
		// stored as bloodtype 2, and the space in the area becomes ';'.
		s.findViewById(R.id.sup_save).performClick();
		assertTrue(s.isFinishing());
		assertEquals("老王", prefs.getString("nickname", ""));
		assertEquals(0, prefs.getInt("sex", 1));
		assertEquals(2, prefs.getInt("bloodtype", -1));
		assertEquals("北京;朝阳", prefs.getString("area", ""));
	}

	@Test
	public void signHobbyAndJobEditsAreSentAndAnswered() throws Exception {
		UserInfoActivity a = own();
		// The sign row opens an edit dialog; the dialog stays up until the server answers, so
		// waiting for it to close means the change was accepted.
		a.findViewById(R.id.user_sigin_layout).performClick();
		final AlertDialog sign = answer("天天向上", AlertDialog.BUTTON_POSITIVE);
		ImSession.until(() -> !sign.isShowing());
		assertEquals("天天向上", prefs.getString("sign", ""));
		assertEquals("天天向上", text(a.getWindow().getDecorView(), R.id.textsign));

		a.findViewById(R.id.userinfo_settings_favourite).performClick();
		final AlertDialog hobby = answer("爬山", AlertDialog.BUTTON_POSITIVE);
		ImSession.until(() -> !hobby.isShowing());
		// The hobby is checked only in its view, not in the preferences.
		assertEquals("爬山", text(a.getWindow().getDecorView(), R.id.mSettingFavourite));

		// the server refuses a job longer than 140 characters
		a.findViewById(R.id.userinfo_settings_profession).performClick();
		answer("长".repeat(141), AlertDialog.BUTTON_POSITIVE);
		// The refusal arrives as a toast, not through the dialog.
		ImSession.until(() -> "职业不符合规则".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void phoneBindSendsACodeAndUnbindClearsIt() throws Exception {
		UserInfoActivity a = own();
		a.findViewById(R.id.userinfo_settings_phone).performClick();
		// The number is typed with spaces, yet the server keeps the code under the bare digits, so
		// the spaces must be stripped before sending.
		answer("139 1234 5678", AlertDialog.BUTTON_POSITIVE);
		// The confirm dialog appears only after the server has answered the bind request.
		ImSession.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.check_tel_confirm) != null);
		assertNotNull(im.server.getPhoneCode("13912345678"));
		// State 2 marks a code as sent; the default of 100 makes a missing key fail.
		assertEquals(2, prefs.getInt("tel_bind_state", 100));
		ShadowDialog.getLatestDialog().findViewById(R.id.check_tel_confirm).performClick();
		assertEquals(TelCheckActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// what TelCheckActivity sends
		SocketHelper.getSocketHelper(im.app).sendCheckPhoneCode(im.server.getPhoneCode("13912345678"));
		// The obd flag becomes true only once the server accepts the code.
		ImSession.until(() -> prefs.getBoolean("obd", false));
		a.findViewById(R.id.userinfo_settings_phone).performClick();
		// While bound, the phone row asks twice before unbinding, hence two confirmations.
		answer(null, AlertDialog.BUTTON_POSITIVE);
		answer(null, AlertDialog.BUTTON_POSITIVE);
		// The default is 0 here so the wait cannot pass before the state really returns to 100.
		ImSession.until(() -> prefs.getInt("tel_bind_state", 0) == 100);
		assertEquals("", prefs.getString("telephone", null));
		assertEquals(View.VISIBLE, a.findViewById(R.id.phoneUnChecked).getVisibility());
	}

	@Test
	public void emailBindIsConfirmedByTheMailAndUnbound() throws Exception {
		UserInfoActivity a = own();
		a.findViewById(R.id.userinfo_settings_email).performClick();
		answer("wang@example.com", AlertDialog.BUTTON_POSITIVE);
		// The toast only says the request went out; the bind waits for the mail.
		ImSession.until(() -> ShadowToast.showedToast(a.getString(R.string.email_check_success)));
		assertEquals("wang@example.com", prefs.getString("email", ""));
		// Confirming on the server side pushes the result to the client, which sets ebd.
		im.server.confirmEmail("wang@example.com");
		ImSession.until(() -> prefs.getBoolean("ebd", false));
		assertEquals(View.VISIBLE, a.findViewById(R.id.mEmailChecked).getVisibility());

		a.findViewById(R.id.userinfo_settings_email).performClick();
		answer(null, AlertDialog.BUTTON_POSITIVE);
		answer(null, AlertDialog.BUTTON_POSITIVE);
		// The default is null so only a stored empty string ends the wait.
		ImSession.until(() -> "".equals(prefs.getString("email", null)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.mEmailUnChecked).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPictureBecomesTheUploadedAvatar() throws Exception {
		// The file server takes the avatar upload on this machine and logs in user 1001 through
		// the preferences.
		FileServer files = SocketClientTest.startServer(new File(RuntimeEnvironment.getApplication().getCacheDir(), "server"));
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		a.findViewById(R.id.con_info_user_head).performClick();
		// Item 1 of the head dialog picks the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(a).getNextStartedActivity();
		// The picture is written where the camera would leave it, named after userid 1001 set by
		// startServer.
		FileOutputStream out = new FileOutputStream(Utils.getStoragePath(a) + "/1001.jpg");
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());

		Intent edit = shadowOf(a).getNextStartedActivity();
		// PHOTO_COME tells the editor the picture came from the camera.
		assertEquals(EditHeadIcon.PHOTO_COME, edit.getIntExtra(EditHeadIcon.STATE_COME, 0));
		EditHeadIcon e = Robolectric.buildActivity(EditHeadIcon.class, edit).setup().get();
		e.findViewById(R.id.head_ok).performClick();
		// The editor uploads on confirm and finishes only afterwards, so finishing means the
		// upload ended.
		SocketClientTest.waitFor(e::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		// The stored avatar url has four colon-separated parts.
		assertEquals(4, prefs.getString("avatar_url", "").split(":").length);
		Intent result = shadowOf(e).getResultIntent();
		// The 80x60 picture comes back as a bitmap 120 wide.
		assertEquals(120, ((Bitmap) result.getParcelableExtra(EditHeadIcon.GIVE_IMG)).getWidth());
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, result);
		assertTrue(a.findViewById(R.id.con_info_user_head).getBackground() instanceof BitmapDrawable);
		files.stop();
	}

	/**
	 * Opens another user's profile: a TX carrying only the partner id, plus the NOTUIXINTOUSERINFO
	 * value under pblicInfo.
	 */
	private UserInfoActivity other(long uid) {
		TX tx = new TX();
		tx.partner_id = uid;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
				.putExtra(UserInfoActivity.pblicInfo, UserInfoActivity.NOTUIXINTOUSERINFO).putExtra(UserInfoActivity.infoTX, tx);
		return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
	}

	@Test
	public void anotherUsersProfileIsRefreshedAndAddedAsFriendWithAGreeting() throws Exception {
		im = new ImSession();
		me = im.server.addAccount("小王", "secret1", false);
		long li = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		final UserInfoActivity a = other(li);
		// The name arrives from the server after the screen opens, so it is polled for.
		ImSession.until(() -> "小李".equals(text(a.getWindow().getDecorView(), R.id.con_info_user_name)));

		((EditText) a.findViewById(R.id.addfir_edit)).setText("我是小王");
		// While the two are not friends, the chat button sends a friend request carrying the
		// greeting typed in addfir_edit.
		a.findViewById(R.id.user_Chat_btn).performClick();
		ImSession.until(() -> "已成功发送加好友申请".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The peer logs in as 小李 and receives the request as a MSG whose body is the greeting.
		ImSession.Peer peer = im.new Peer(li, "secret2");
		assertEquals("我是小王", peer.await(SocketHelper.MSG).getString("b"));

		// asked back: friends, and the button opens the chat
		peer.send(SocketHelper.json(SocketHelper.ADD_BUDDY, "u", me, "g", ""));
		// Once the peer's ADD_BUDDY arrives, the button's label switches to the chat label and its
		// click opens SingleMsgRoom.
		ImSession.until(() -> a.getString(R.string.tuixin_chat_btn).equals(text(a.getWindow().getDecorView(), R.id.user_Chat_btn)));
		a.findViewById(R.id.user_Chat_btn).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals("com.galnovel.tx.SingleMsgRoom", chat.getComponent().getClassName());
		assertEquals(li, ((TX) chat.getParcelableExtra("tx")).partner_id);
	}

	@Test
	public void userIsReportedAndAnOperatorBlocksHisId() throws Exception {
		im = new ImSession();
		me = im.server.addAccount("小王", "secret1", false);
		// Only this account, created with true as the third argument, is later able to block.
		long op = im.server.addAccount("管理员", "secret0", true);
		long li = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		UserInfoActivity a = other(li);
		a.findViewById(R.id.tab_moreBtn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.userinfo_more_item1).performClick();
		Intent tip = shadowOf(a).getNextStartedActivity();
		GroupTip g = Robolectric.buildActivity(GroupTip.class, tip).setup().get();
		((EditText) g.findViewById(R.id.tip_reason)).setText("广告");
		g.findViewById(R.id.tip_send).performClick();
		// The server keeps each report as reporter>reported:reason.
		ImSession.until(() -> im.server.getReports().contains(me + ">" + li + ":广告"));

		// The same session logs in again as the operator, and a fresh profile screen offers the
		// block item in its menu.
		im.login(op, "secret0");
		a = other(li);
		a.findViewById(R.id.tab_moreBtn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.userinfo_more_fid).performClick();
		answer(null, AlertDialog.BUTTON_POSITIVE);
		ImSession.until(() -> "已封ID".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
