/*
 * Checks TelCheckActivity, the phone verification screen: after a bind request the server holds a
 * code for the number; a wrong code shows the wrong-code alert and leaves "obd" false, and the
 * right one finishes the activity, sets "obd" true and moves tel_bind_state from 2 to 1.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovel.tx.model.ServerRsp.StatusCode;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TelCheckActivityTest {

	@Test
	public void rightCodeBindsThePhoneAndAWrongOneIsTold() throws Exception {
		// The session is created with the same action name that await below waits on.
		ImSession im = new ImSession("com.obnelin.bind.mobile.rsp");
		long me = im.server.addAccount("小王", "secret1", false);
		assertEquals(StatusCode.RSP_OK, im.login(me, "secret1"));
		SocketHelper.getSocketHelper(im.app).sendBindPhone("13912345678");
		im.await("com.obnelin.bind.mobile.rsp", StatusCode.RSP_OK);
		SharedPreferences prefs = im.app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);
		// Stored as the bind step would leave them, so the screen opens showing this number and
		// its state is 2.
		prefs.edit().putString("telephone", "13912345678").putInt("tel_bind_state", 2).commit();

		Activity a = Robolectric.buildActivity(TelCheckActivity.class).setup().get();
		assertTrue(((TextView) a.findViewById(R.id.tel_check_number)).getText().toString().endsWith("13912345678"));
		EditText code = (EditText) a.findViewById(R.id.tel_check_code);
		// Appending a digit makes the code differ from the server's for sure.
		code.setText(im.server.getPhoneCode("13912345678") + "0");
		a.findViewById(R.id.tel_check_confirm).performClick();
		// The check answers over the network, so the test waits for the alert rather than reading
		// it at once.
		ImSession.until(() -> a.getString(R.string.tel_check_wrong).equals(
				"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(prefs.getBoolean("obd", false));

		code.setText(im.server.getPhoneCode("13912345678"));
		a.findViewById(R.id.tel_check_confirm).performClick();
		ImSession.until(a::isFinishing);
		assertTrue(prefs.getBoolean("obd", false));
		// The default 100 makes a missing key fail the assert instead of passing.
		assertEquals(1, prefs.getInt("tel_bind_state", 100));
		im.close();
	}
}
