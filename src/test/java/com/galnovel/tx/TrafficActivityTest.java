package com.galnovel.tx;

import static com.galnovel.tx.UserInfoActivityTest.answer;
import static com.galnovel.tx.UserInfoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrafficActivityTest {

	@Test
	public void figuresAreShownAndReset() {
		Context app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("today_send", 1536)
				.putLong("today_send_date", now).putLong("today_receive", 500).putLong("today_receive_date", now)
				.putLong("free_mobile_send_total", 2621440).putLong("free_wifi_receive_total", 2048).putInt("free_sms_send", 25)
				.putLong("free_photo_send", 3072).putInt("free_photo_send_cot", 2).commit();
		TrafficActivity a = Robolectric.buildActivity(TrafficActivity.class).setup().get();
		View v = a.getWindow().getDecorView();
		assertEquals("1.5 KB", text(v, R.id.todaysend));
		assertEquals("500 B", text(v, R.id.tadayreceive));
		assertEquals("2.5 M", text(v, R.id.moblic_send_page));
		assertEquals("2 KB", text(v, R.id.wifi_receive_page));
		assertTrue(text(v, R.id.free_sms_page).startsWith("发出免费短信25条，节省2.5元"));
		assertTrue(text(v, R.id.free_photo_page).startsWith("发出图片2张，共3 KB"));
		assertEquals("上次清零：从未清零", text(v, R.id.reset));

		a.findViewById(R.id.mHistory).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.traffic_history).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.traffic_today).getVisibility());

		a.findViewById(R.id.resetrl).performClick();
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals("0 B", text(v, R.id.todaysend));
		assertEquals("0 B", text(v, R.id.moblic_send_page));
		assertTrue(text(v, R.id.reset).startsWith("上次清零：20"));

		// logged in on another phone
		app.sendBroadcast(new Intent("com.tuixin11.sms.msghelper.msg").putExtra("msg", "otherlogin"));
		UserInfoActivityTest.idle();
		assertEquals(app.getString(R.string.other_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
