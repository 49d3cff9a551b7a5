/*
 * Checks that NearlyFriendActivity lists the people it is given by distance, nearest first, and
 * that a row opens that person's profile. The intent carries a ChatChannel under CHANNEL_DATA and
 * the people under ACCOST_PERSON_INFO; rows are read through the adapter with the text helper from
 * UserInfoActivityTest.
 */
package com.galnovel.tx;

import static com.galnovel.tx.UserInfoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.galnovel.tx.model.ChatChannel;
import com.galnovel.tx.model.LBSUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NearlyFriendActivityTest {

	@Test
	public void peopleAreListedNearestFirstAndARowOpensTheirProfile() {
		// The last LBSUserInfo argument is the distance; 3000, 20.5 and 500 are passed out of
		// order so only sorting yields 近, 中, 远.
		ArrayList<LBSUserInfo> people = new ArrayList<LBSUserInfo>(Arrays.asList(
				new LBSUserInfo(100001, "", "远", "", "", 0, 20, 3000), new LBSUserInfo(100002, "", "近", "", "", 1, 20, 20.5),
				new LBSUserInfo(100003, "", "中", "", "", 0, 20, 500)));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearlyFriendActivity.class)
				.putExtra(NearlyFriendActivity.CHANNEL_DATA, new ChatChannel(1, "附近", "", 3, "", 100001))
				.putParcelableArrayListExtra(AccostMsgRoom.ACCOST_PERSON_INFO, people);
		NearlyFriendActivity a = Robolectric.buildActivity(NearlyFriendActivity.class, intent).setup().get();
		assertEquals("附近", text(a.getWindow().getDecorView(), R.id.nearly_title));
		ListView list = (ListView) a.findViewById(R.id.nearly_list);
		String[] names = { "近", "中", "远" };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], text(list.getAdapter().getView(i, null, list), R.id.nearly_name));
		}
		// 20.5 is shown as 20米, so the fraction is dropped.
		assertEquals("20米", text(list.getAdapter().getView(0, null, list), R.id.nearly_dist));

		// After sorting, row 1 is 中 with uid 100003, not the second person passed in.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(FindTxInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(FindTxInfoActivity.LBSTOFINDTXINFO, info.getIntExtra(FindTxInfoActivity.pblicInfo, -1));
		assertEquals(100003, ((LBSUserInfo) info.getParcelableExtra("lbstx")).getUid());
	}
}
