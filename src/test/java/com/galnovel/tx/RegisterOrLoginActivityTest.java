/*
 * Walks RegisterOrLoginActivity through registration, login with a saved account, a wrong
 * password, no network and stored credentials. start builds the screen with a needinit extra,
 * reachedScreen waits for it to finish and reads the activity it started, and told waits for an
 * alert with a given message. ImSession's server answers registration and login; the last test
 * works from prefs alone.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.galnovel.tx.net.ImSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterOrLoginActivityTest {
	private static Activity start(boolean needinit) {
		Intent intent = new Intent().putExtra("needinit", needinit);
		return Robolectric.buildActivity(RegisterOrLoginActivity.class, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits until the screen closes; the screen it started. */
	private static String reachedScreen(Activity a) {
		// Throws NullPointerException if the screen finished without starting an activity.
		ImSession.until(a::isFinishing);
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Waits until the latest dialog says this. */
	private static void told(Activity a, int msgRes) {
		ImSession.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& a.getString(msgRes).equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void registerThenLogInWithASavedAccountReachesTheTabs() throws Exception {
		ImSession im = new ImSession();
		Activity a = start(false);
		type(a, R.id.register_nickname, "小张");
		type(a, R.id.login_password, "secret3");
		a.findViewById(R.id.register_btn).performClick();
		assertEquals(TuiXinMainTab.class.getName(), reachedScreen(a));
		SharedPreferences prefs = im.app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString("userid", "");
		// The saved account joins the new user id and password with U+FFFD under more_user_251.
		assertEquals(id + "\ufffdsecret3", prefs.getString("more_user_251", ""));
		assertEquals("小张", prefs.getString("nickname", ""));

		// switching accounts: the saved account is picked from the list
		a = start(true);
		type(a, R.id.login_account, "");
		type(a, R.id.login_password, "");
		a.findViewById(R.id.more_user_btn).performClick();
		// The first item of the saved-accounts dialog supplies both account and password.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		a.findViewById(R.id.login_btn).performClick();
		assertEquals(TuiXinMainTab.class.getName(), reachedScreen(a));
		// The logged-in user is now the id registered above.
		assertEquals(Long.parseLong(id), TxData.getTxMe().partner_id);
		im.close();
	}

	@Test
	public void wrongPasswordAndNoNetworkAreTold() throws Exception {
		ImSession im = new ImSession();
		long id = im.server.addAccount("小王", "secret1", false);
		Activity a = start(false);
		type(a, R.id.login_account, "" + id);
		type(a, R.id.login_password, "secret9");
		a.findViewById(R.id.login_btn).performClick();
		told(a, R.string.login_pwd_invalid);
		// A rejected password keeps the screen open.
		assertFalse(a.isFinishing());

		// With no active network, the same button reports net_not_available.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.login_btn).performClick();
		told(a, R.string.net_not_available);
		im.close();
	}

	@Test
	public void storedLoginGoesStraightOnUnlessTheUserExited() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor e = app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).edit();
		// With progress_exit set to user_exit, the stored id and password do not move past the
		// screen.
		e.putString("userid", "100001").putString("password", "secret1").putString("progress_exit", "user_exit").commit();
		assertFalse(start(false).isFinishing());

		// Without the flag the same stored login goes straight to the tabs and starts
		// TuixinService.
		e.remove("progress_exit").commit();
		assertEquals(TuiXinMainTab.class.getName(), reachedScreen(start(false)));
		assertEquals(TuixinService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
