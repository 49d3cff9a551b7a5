/*
 * Searches for a second account by its numeric id and then by its nickname, expecting
 * FindTxInfoActivity with NOHAOYOUTOFINDTXINFO and that account's TX each time, and an alert for a
 * name no account has. The session logs in as me first, and tearDown closes it after every run.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.net.ImSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchFriendActivityTest {
	private ImSession im;

	@After
	public void tearDown() {
		im.close();
	}

	@Test
	public void userIsFoundByIdOrNameElseTold() throws Exception {
		im = new ImSession();
		long me = im.server.addAccount("小王", "secret1", false);
		long li = im.server.addAccount("小李", "secret2", false);
		im.login(me, "secret1");
		final SearchFriendActivity a = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		EditText input = (EditText) a.findViewById(R.id.search_friend_input);
		// Both keys must find li; each loop takes its started intent, so the next peek waits for a
		// new one.
		for (String key : new String[] { "" + li, "小李" }) {
			input.setText(key);
			a.findViewById(R.id.search_friend_btn).performClick();
			// The search answers asynchronously, so the test polls; peek leaves the intent for the
			// next line.
			ImSession.until(() -> shadowOf(a).peekNextStartedActivity() != null);
			Intent info = shadowOf(a).getNextStartedActivity();
			assertEquals(FindTxInfoActivity.class.getName(), info.getComponent().getClassName());
			assertEquals(FindTxInfoActivity.NOHAOYOUTOFINDTXINFO, info.getIntExtra(FindTxInfoActivity.pblicInfo, -1));
			assertEquals(li, ((TX) info.getParcelableExtra("tx")).partner_id);
		}

		// No account is named 小张, so the search ends in the search_friend_none alert.
		input.setText("小张");
		a.findViewById(R.id.search_friend_btn).performClick();
		ImSession.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && a.getString(R.string.search_friend_none)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
