/*
 * Exercises the MainPreference1 settings screen. Its rows start their screens, the cache row
 * deletes cached files, and Back on a TuiXinMainTab tab returns to the first tab. It also covers
 * password change, phone binding by SMS and logging out. Tests that need the server log in through
 * ImSession first and only then build the activity. State is checked in the TxData shared prefs,
 * and started intents are read one per row click.
 */
package com.galnovel.tx;

import static com.galnovel.tx.UserInfoActivityTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainPreference1Test {
	/**
	 * Both fields are set when JUnit creates the test instance, from the application the runner
	 * prepared for this test.
	 */
	private final TxData app = (TxData) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);
	private ImSession im;
	private long me;

	@After
	public void tearDown() {
		if (im != null) {
			im.close();
		}
	}

	/**
	 * The activity is built only after login so it starts with the session in place.
	 */
	private MainPreference1 login() throws Exception {
		im = new ImSession();
		me = im.server.addAccount("小王", "secret1", false);
		im.login(me, "secret1");
		return Robolectric.buildActivity(MainPreference1.class).setup().get();
	}

	/**
	 * Clicks a row and returns the class of the activity it started. Each call consumes one
	 * started intent.
	 */
	private String opened(MainPreference1 a, int row) {
		a.findViewById(row).performClick();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirScreensAndTheCacheIsCleared() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A stored version of appver + 1 means a newer build is on offer, which makes the aboutver
		// view visible.
		prefs.edit().putInt("updata_ver", Utils.appver + 1).putString("updta_url", Utils.WEB_SITE + "tx.apk").commit();
		// This test never logs in, which is why tearDown checks im for null.
		MainPreference1 a = Robolectric.buildActivity(MainPreference1.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.aboutver).getVisibility());

		a.findViewById(R.id.userinfo_settings_userinfo).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(UserInfoActivity.SETINGTOUSERINFO, profile.getIntExtra(UserInfoActivity.pblicInfo, 0));
		assertEquals(SettingsPreference.class.getName(), opened(a, R.id.pre_settings_style));
		assertEquals(SavePreference.class.getName(), opened(a, R.id.pre_save_style));
		assertEquals(TutorialTeachActivity.class.getName(), opened(a, R.id.pre_new_style));
		assertEquals(HelpActivity.class.getName(), opened(a, R.id.pre_help_style));
		assertEquals(SellActivity.class.getName(), opened(a, R.id.pre_sell_style));
		assertEquals(TrafficActivity.class.getName(), opened(a, R.id.pre_count_style));
		assertEquals(AboutActivity1.class.getName(), opened(a, R.id.pre_about_style));

		// turning off the image download in SavePreference
		SavePreference save = Robolectric.buildActivity(SavePreference.class).setup().get();
		// The auto-download setting is expected to be on before the checkbox is cleared.
		assertTrue(Utils.isAutoDownLoadImg(app));
		((CheckBoxPreference) save.findPreference(app.getString(R.string.pref_key_auto_img))).setChecked(false);
		assertFalse(Utils.isAutoDownLoadImg(app));

		// a tab of the main screen: Back goes to the first tab
		Robolectric.buildActivity(TuiXinMainTab.class).setup();
		assertEquals(MainPreference1.class.getName(), shadowOf(shadowOf(TuiXinMainTab.tHost).getSpecByTag("settings"))
				.getContentAsIntent().getComponent().getClassName());
		TuiXinMainTab.tHost.setCurrentTab(1);
		// a was built before the tab host, yet its Back still switches the shared host from tab 1
		// to tab 0.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, TuiXinMainTab.tHost.getCurrentTab());

		File cached = new File(Utils.getStoragePath(app), "avatar/42.jpg");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		a.findViewById(R.id.pre_delete_style).performClick();
		// The toast is polled because the delete runs off the main thread; the file is checked
		// only after it.
		ImSession.until(() -> ShadowToast.showedToast(app.getString(R.string.delele_success)));
		assertFalse(cached.exists());
	}

	@Test
	public void passwordChangeUpdatesTheSavedAccount() throws Exception {
		MainPreference1 a = login();
		// Fields of the saved-account record are joined by U+FFFD. The final assertion shows only
		// the last field, the password, is replaced.
		prefs.edit().putString("more_user_251", "100\ufffdold\ufffd#\ufffd" + me + "\ufffdsecret1").commit();
		a.findViewById(R.id.pre_password_style).performClick();
		answer("newpass1", AlertDialog.BUTTON_POSITIVE);
		ImSession.until(() -> "newpass1".equals(prefs.getString("password", "")));
		// Both the stored password and the remembered login input take the new value.
		assertEquals("newpass1", prefs.getString("inputpassword", ""));
		assertEquals("100\ufffdold\ufffd#\ufffd" + me + "\ufffdnewpass1", prefs.getString("more_user_251", ""));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.pw_update_success_prompt)));
	}

	@Test
	public void foreignPhoneIsBoundByAVerificationSms() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("310260000000000");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		MainPreference1 a = login();
		a.findViewById(R.id.pre_phone_style).performClick();
		answer(null, AlertDialog.BUTTON_POSITIVE);
		answer(null, AlertDialog.BUTTON_POSITIVE);
		ImSession.until(() -> prefs.getInt("tel_bind_state", 100) == 2);
		// The verification SMS goes through SmsManager, and its text must equal the one stored
		// under foreign_check_sms_text.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10690000", sms.getDestinationAddress());
		assertEquals(prefs.getString("foreign_check_sms_text", ""), sms.getText());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.prompt), shadowOf(shown).getTitle().toString());
		assertEquals(app.getString(R.string.foreign_sms_sent), shadowOf(shown).getMessage().toString());
		// In this screen the acknowledging button is the positive one, unlike LoginPreference's
		// negative one.
		assertEquals(app.getString(R.string.confirm), shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// the gateway gets the SMS from the phone: its number is bound at the next login
		im.server.receiveSms("+12025550123", sms.getText());
		// The number bound on the server side reaches the prefs only when the next login returns
		// it, setting telephone and obd.
		im.login(me, "secret1");
		assertEquals("+12025550123", prefs.getString("telephone", ""));
		assertTrue(prefs.getBoolean("obd", false));
	}

	@Test
	public void logOutAndSwitchAccount() throws Exception {
		MainPreference1 a = login();
		shadowOf(a).clickMenuItem(R.id.tlogin_menu);
		answer(null, AlertDialog.BUTTON_POSITIVE);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterOrLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("needinit", false));
		assertEquals("user_exit", prefs.getString("progress_exit", ""));
		// Logging out through the menu clears TuixinService.needLogin and marks progress_exit with
		// "user_exit".
		assertFalse(TuixinService.needLogin);

		// The mark is removed so that the second assertion proves the logout row sets it again on
		// its own.
		prefs.edit().remove("progress_exit").commit();
		a = Robolectric.buildActivity(MainPreference1.class).setup().get();
		a.findViewById(R.id.pre_logout_style_2).performClick();
		answer(null, AlertDialog.BUTTON_POSITIVE);
		// The second logout path finishes the screen instead of opening the login activity.
		assertTrue(a.isFinishing());
		assertEquals("user_exit", prefs.getString("progress_exit", ""));
	}
}
