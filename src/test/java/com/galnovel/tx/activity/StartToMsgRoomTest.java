/*
 * Opens an smsto link through StartToMsgRoom and follows it into MsgRoom. The number is matched to
 * a saved contact and to its SMS thread, the thread's message is listed, and since the room was
 * reached from outside the app, Back leads to the main tabs.
 */
package com.galnovel.tx.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovel.tx.MsgRoom;
import com.galnovel.tx.R;
import com.galnovel.tx.TuiXinMainTab;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.stubs.DeviceProvider;
import com.galnovel.tx.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class StartToMsgRoomTest {

	@Test
	public void numberOpensItsPhoneThreadInMsgRoom() {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		// The contact name is what MsgRoom gets as disname.
		ImSession.addContact("张三", "13912345678");
		Telephony.Sms.Inbox.addMessage(RuntimeEnvironment.getApplication().getContentResolver(), "13912345678", "在吗", null,
				1300000000000L, false);

		Activity start = Robolectric.buildActivity(StartToMsgRoom.class,
				new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:139-1234-5678"))).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MsgRoom.class.getName(), next.getComponent().getClassName());
		assertEquals("张三", next.getStringExtra("disname"));
		assertArrayEquals(new String[] { "13912345678" }, next.getStringArrayExtra("phones"));
		// The thread id must equal the one the phone store gives for the same single number.
		assertEquals(MmsUtils.getOrCreateThreadId(start, new String[] { "13912345678" }), next.getIntExtra("threadId", 0));
		// StartToMsgRoom only forwards, so it finishes right after starting the room.
		assertTrue(start.isFinishing());

		MsgRoom room = Robolectric.buildActivity(MsgRoom.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("张三", ((TextView) room.findViewById(R.id.msgroom_person_name)).getText().toString());
		ListView list = (ListView) room.findViewById(R.id.msgroom_list);
		// The inbox message added above is the list's first item.
		assertEquals("在吗", ((TXMessage) list.getAdapter().getItem(0)).msg_body);

		// opened from outside the app: Back goes to the main tabs
		room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(TuiXinMainTab.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
		// Leaves the static flag true for whatever runs next in the same process.
		Utils.isNotificationShow = true;
	}
}
