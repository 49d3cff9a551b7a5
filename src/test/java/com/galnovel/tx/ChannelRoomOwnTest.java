/*
 * Checks that ChannelRoomOwn shows the channel-creation text with one link covering its tail.
 * Clicking that link must start a send intent whose subject carries the stored user id.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelRoomOwnTest {

	@Test
	public void linkStartsTheMailWithTheUserId() {
		// The user id is read from shared preferences, so it has to be written before the activity
		// starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("userid", "1024").commit();
		ChannelRoomOwn room = Robolectric.buildActivity(ChannelRoomOwn.class).setup().get();
		TextView text = (TextView) room.findViewById(R.id.channel_create_email_content);
		Spanned spanned = (Spanned) text.getText();
		ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
		// The single link runs from offset 27 to the end of the text.
		assertEquals(27, spanned.getSpanStart(link));
		assertEquals(spanned.length(), spanned.getSpanEnd(link));

		// The span is clicked directly with the TextView, as a tap on it would do.
		link.onClick(text);
		Intent mail = shadowOf(room).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("ID:1024 申请创建频道", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("channel@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
