/*
 * Drives LoginPreference while logged in to an ImSession test server. It covers renaming, binding
 * an email, binding a phone then changing the password, the help links, and the SMS-binding
 * prompt. Edits go straight to onPreferenceChange, and phone binding goes through the phone
 * preference's click and the dialogs it raises. Outcomes are read from the shared prefs the server
 * replies update, polled with ImSession.until. The bound TuixinService is wired in setUp, so every
 * test needs a login first.
 */
package com.galnovel.tx;

import static com.galnovel.tx.UserInfoActivityTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LoginPreferenceTest {
	private ImSession im;
	private SharedPreferences prefs;
	private ActivityController<LoginPreference> screen;
	private LoginPreference a;

	@Before
	public void setUp() throws Exception {
		im = new ImSession();
		long me = im.server.addAccount("小王", "secret1", false);
		im.login(me, "secret1");
		prefs = im.app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);
		// bindService for TuixinService is answered with the running instance's binder.
		// TuixinService.getInstance() is therefore expected to exist once login has run.
		shadowOf(im.app).setComponentNameAndServiceForBindService(new ComponentName(im.app, TuixinService.class),
				TuixinService.getInstance().onBind(null));
		screen = Robolectric.buildActivity(LoginPreference.class).setup();
		a = screen.get();
		// Drains queued main-looper work so the screen's startup tasks have run before a test
		// touches it.
		UserInfoActivityTest.idle();
	}

	@After
	public void tearDown() {
		im.close();
	}

	/** Types text into an EditTextPreference and submits it. */
	private EditTextPreference change(int key, String text) {
		EditTextPreference p = (EditTextPreference) a.findPreference(a.getString(key));
		p.getEditText().setText(text);
		a.onPreferenceChange(p, text);
		return p;
	}

	@Test
	public void nameAndEmailChangesAreAnswered() {
		final EditTextPreference name = change(R.string.pref_key_login_username, "老王");
		ImSession.until(() -> "老王".equals(prefs.getString("realname", "")));
		ImSession.until(() -> "老王".equals(String.valueOf(name.getSummary())));

		final EditTextPreference mail = change(R.string.pref_key_login_bind_mail, "wang@example.com");
		ImSession.until(() -> "wang@example.com".equals(prefs.getString("email", "")));
		// The summary is read without polling, because by the time the email pref is stored the
		// summary has already been set.
		assertEquals(a.getString(R.string.email_check_success), mail.getSummary());
	}

	@Test
	public void nameChangeUnansweredWhenTheScreenClosesShowsNoTimeout() throws Exception {
		// With the server stopped the rename is never answered, and the screen is gone before the
		// timeout elapses.
		im.server.stop();
		change(R.string.pref_key_login_username, "老王");
		screen.pause().stop().destroy();
		Thread.sleep(31000); // the request timeout
		UserInfoActivityTest.idle();
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// Passes if no alert was shown at all, or if the latest one is not the rename-timeout
		// message.
		assertTrue(last == null || !a.getString(R.string.change_name_outtime).equals(shadowOf(last).getMessage().toString()));
	}

	private void clickPhone() {
		Preference phone = a.findPreference(a.getString(R.string.pref_key_login_bind_phone));
		// Reflection reaches Preference.performClick(PreferenceScreen), the path a real tap takes,
		// which the test cannot call directly.
		ReflectionHelpers.callInstanceMethod(phone, "performClick",
				ClassParameter.from(PreferenceScreen.class, a.getPreferenceScreen()));
		UserInfoActivityTest.idle();
	}

	@Test
	public void phoneBindThenPassword() {
		clickPhone();
		// Fills the dialog's text with the number and presses its positive button. The check-phone
		// dialog appears only after the server answers, hence the poll.
		answer("13912345678", AlertDialog.BUTTON_POSITIVE);
		ImSession.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.check_tel_confirm) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.check_tel_confirm).performClick();
		assertEquals(TelCheckActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("13912345678", prefs.getString("telephone", ""));

		// what TelCheckActivity sends, then the password needs the verified phone
		SocketHelper.getSocketHelper(im.app).sendCheckPhoneCode(im.server.getPhoneCode("13912345678"));
		// The default 100 means a missing key can never match. State 1 is the verified state the
		// password change needs.
		ImSession.until(() -> prefs.getInt("tel_bind_state", 100) == 1);
		change(R.string.pref_key_login_bind_password, "newpass1");
		ImSession.until(() -> ShadowToast.showedToast(a.getString(R.string.pw_update_success_prompt)));

		a.onPreferenceClick(a.findPreference(a.getString(R.string.pref_key_login_help_tuixingj)));
		assertEquals("com.galnovel.tx.MsgRoom", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.onPreferenceClick(a.findPreference(a.getString(R.string.pref_key_login_help_doing)));
		assertEquals(Utils.WEB_SITE + "activities.html", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void foreignPhoneIsToldTheSmsWasSent() {
		TelephonyManager tm = (TelephonyManager) im.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("310260000000000");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(im.app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		clickPhone();
		// Two dialogs are confirmed in order before the bind state reaches 2.
		answer(null, AlertDialog.BUTTON_POSITIVE);
		answer(null, AlertDialog.BUTTON_POSITIVE);
		ImSession.until(() -> prefs.getInt("tel_bind_state", 100) == 2);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.foreign_sms_sent), shadowOf(shown).getMessage().toString());
		// Here the acknowledging button is the negative one, labelled confirm.
		assertEquals(a.getString(R.string.confirm), shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}
}
