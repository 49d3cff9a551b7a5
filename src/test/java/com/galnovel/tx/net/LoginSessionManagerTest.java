/*
 * Logs in through ImSession against ImServer and checks what a successful login leaves behind: the
 * current user with a token, the account's groups and the offered update in preferences. A second
 * login of the same account elsewhere must push this one out, and a wrong password must be refused
 * without setting a user. Each test builds its own ImSession, closed in tearDown.
 */
package com.galnovel.tx.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.model.ServerRsp.StatusCode;
import com.galnovel.tx.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSessionManagerTest {
	private ImSession im;

	@After
	public void tearDown() {
		im.close();
	}

	@Test
	public void loginThroughTheCipherStoresTheAccountItsGroupsAndTheNewVersion() throws Exception {
		im = new ImSession("com.tuixin11.sms.msghelper.msg");
		long id = im.server.addAccount("小王", "secret1", true);
		long gid = im.server.addGroup(id, "同学");
		im.server.setVersion(300, Utils.WEB_SITE + "tx.apk", "修正", "提速");

		assertEquals(StatusCode.RSP_OK, im.login(id, "secret1"));
		assertEquals(id, TxData.getTxMe().partner_id);
		assertEquals("小王", TxData.getTxMe().nick_name);
		assertFalse(Utils.isNull(TxData.getTxMe().token));
		assertTrue(TxData.isCloOP());
		assertEquals("同学", im.app.getLocalGroupsById(gid).group_title);
		final SharedPreferences prefs = im.app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);
		// The update details arrive after the login reply, so the test polls the preferences
		// instead of reading them at once.
		ImSession.until(() -> prefs.getInt("updata_ver", 0) == 300);
		assertEquals(Utils.WEB_SITE + "tx.apk", prefs.getString("updta_url", ""));
		// The two log lines are joined with no separator.
		assertEquals("修正提速", prefs.getString("updata_log", ""));

		// the same account logging in on another phone pushes this one out
		im.new Peer(id, "secret1");
		assertEquals("otherlogin", im.await("com.tuixin11.sms.msghelper.msg").getStringExtra("msg"));
		assertFalse(TuixinService.needLogin);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		im = new ImSession();
		long id = im.server.addAccount("小王", "secret1", false);

		assertEquals(StatusCode.PWD_INVALID, im.login(id, "secret9"));
		// partner_id is still -1, so no user was set.
		assertEquals(-1, TxData.getTxMe().partner_id);
		assertFalse(TuixinService.needLogin);
	}
}
