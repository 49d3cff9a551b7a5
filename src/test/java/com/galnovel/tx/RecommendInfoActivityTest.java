/*
 * Checks that a friend request from another account appears in RecommendInfoActivity, opens that
 * account's profile and can be accepted. A logged-in ImSession and a Peer on the same server carry
 * the request and the reply; tearDown closes the session even when an assertion fails.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.SocketHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecommendInfoActivityTest {
	private ImSession im;

	@After
	public void tearDown() {
		im.close();
	}

	@Test
	public void recommendationOpensTheProfileAndIsAdded() throws Exception {
		im = new ImSession();
		long me = im.server.addAccount("小王", "secret1", false);
		long other = im.server.addAccount("小李", "secret2", false);
		assertEquals(ServerRsp.StatusCode.RSP_OK, im.login(me, "secret1"));
		RecommendInfoActivity a = Robolectric.buildActivity(RecommendInfoActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.recommend_listView);
		ImSession.Peer phone = im.new Peer(other, "secret2");
		// The request names me under u and carries the greeting under g, which the row shows as
		// its body.
		phone.send(SocketHelper.json(SocketHelper.ADD_BUDDY, "u", me, "s", "", "g", "想认识你"));

		// The request arrives asynchronously, so the test polls for the row.
		ImSession.until(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("想认识你", ((TextView) row.findViewById(R.id.recommend_body)).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(101, profile.getIntExtra("pblicinfo", 0));
		assertEquals("小李", ((TX) profile.getParcelableExtra("infotx")).nick_name);

		// The add button on the same row view accepts the request.
		row.findViewById(R.id.recommend_add).performClick();
		// await blocks until the peer receives a FRIEND message; its u.partner_id must be me.
		assertEquals(me, phone.await(SocketHelper.FRIEND).getJSONObject("u").getLong("partner_id"));
		ImSession.until(() -> a.getString(R.string.recommend_add_success).equals(ShadowToast.getTextOfLatestToast()));
		// A fresh view is taken from the adapter so the button reflects the accepted state, which
		// is disabled.
		Button add = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.recommend_add);
		assertFalse(add.isEnabled());
	}
}
