/*
 * Drives the main settings screen under Robolectric and checks where each preference row leads.
 * The click helper fires onPreferenceClick on the row found by its key string and takes the next
 * activity the shadow recorded, so every call consumes one started intent and rows are checked one
 * after another. The first test stores a phone-state grant, a real name and a console log file
 * before building the screen, because the feedback mail is built from them. The second test seeds
 * update prefs that point at a WebSite and follows the confirm dialog through to the install
 * intent.
 */
package com.galnovel.tx;

import static com.galnovel.tx.UserInfoActivityTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.download.AutoUpdater;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.stubs.WebSite;
import com.galnovel.tx.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainPreferenceTest {
	/**
	 * The Robolectric application, cast to TxData so its string resources and PREFS_NAME prefs can
	 * be reached.
	 */
	private final TxData app = (TxData) RuntimeEnvironment.getApplication();

	/**
	 * Returns null when the row started nothing; getNextStartedActivity also removes the intent
	 * from the shadow's queue, so each click sees only what it started itself.
	 */
	private Intent click(MainPreference a, int key) {
		a.onPreferenceClick(a.findPreference(app.getString(key)));
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Throws NullPointerException when the row started no activity or started one with no
	 * component.
	 */
	private String opened(MainPreference a, int key) {
		return click(a, key).getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirScreensAndTheFeedbackMail() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// commit, not apply, so the name is stored before setup builds the screen that reads it.
		app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("realname", "老王").commit();
		// The feedback mail attaches this file, so it must exist in the directory
		// Utils.createDirectory returns before the click.
		new File(Utils.createDirectory(app), "Console.log").createNewFile();
		MainPreference a = Robolectric.buildActivity(MainPreference.class).setup().get();
		assertEquals(SettingsPreference.class.getName(), opened(a, R.string.pref_key_settings));
		assertEquals(LoginPreference.class.getName(), opened(a, R.string.pref_key_login));
		assertEquals(AboutActivity.class.getName(), opened(a, R.string.pref_key_about));
		assertEquals(TrafficActivity.class.getName(), opened(a, R.string.pref_key_count));
		assertEquals(HelpActivity.class.getName(), opened(a, R.string.pref_key_help));
		Intent invite = click(a, R.string.pref_key_invite);
		assertEquals("com.galnovel.tx.MsgRoom", invite.getComponent().getClassName());
		assertEquals(9999997L, ((TX) invite.getParcelableExtra("tx")).partner_id);

		// The started intent carries the mail under EXTRA_INTENT; only that inner intent is
		// checked.
		Intent mail = click(a, R.string.pref_key_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { app.getString(R.string.debug_email) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Subject and body both come from the realname pref saved above, here 老王.
		assertEquals("老王的意见反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("名字：老王"));
		assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Console.log"));
	}

	@Test
	public void newVersionIsDownloadedAndInstalled() throws Exception {
		WebSite site = new WebSite(0);
		byte[] apk = "PK new version".getBytes("UTF-8");
		site.put("tx.apk", apk);
		// no newer version: the row does nothing, and later clicks are not blocked
		MainPreference a = Robolectric.buildActivity(MainPreference.class).setup().get();
		click(a, R.string.pref_key_version);
		assertFalse(AutoUpdater.isUping);

		// One version above Utils.appver marks an update as available; these prefs must be
		// committed before a new activity is built, since the summary is read at setup.
		app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("updata_ver", Utils.appver + 1)
				.putString("updta_url", site.getUrl() + "tx.apk").putString("updata_log", "修正了错误").commit();
		// A fresh activity is needed because the first one was set up before the update prefs
		// existed.
		a = Robolectric.buildActivity(MainPreference.class).setup().get();
		assertEquals(app.getString(R.string.new_version_show) + Utils.ChangVerString(Utils.appver + 1),
				a.findPreference(app.getString(R.string.pref_key_version)).getSummary());
		click(a, R.string.pref_key_version);
		assertEquals("修正了错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// answer comes from UserInfoActivityTest; pressing the positive button of the change-log
		// dialog starts the download.
		answer(null, AlertDialog.BUTTON_POSITIVE);
		final MainPreference m = a;
		// The download completes asynchronously, so the test polls; peek leaves the intent in
		// place for the next line to take.
		ImSession.until(() -> shadowOf(m).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must hold exactly the bytes the site served for tx.apk.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// isUping is back to false once the download has finished.
		assertFalse(AutoUpdater.isUping);
		site.stop();
	}
}
