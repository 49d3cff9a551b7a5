/*
 * Follows a search from the suggestion cursor to the room it opens. The test saves one chat
 * message through TXMessage and inserts one SMS, both containing 吃饭, then asks the search service
 * for suggestions using the SearchableInfo of the manifest's ACTION_SEARCH activity. pick sends a
 * chosen row's intent data into MessageActivity and returns what it started: the chat row must
 * open SingleMsgRoom for partner 1024, the SMS row MsgRoom for the number.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.stubs.DeviceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {

	/** The room that the searchable activity opens for the suggestion picked in the search box. */
	private static Intent pick(SearchableInfo searchable, Cursor c) {
		// The manifest's searchable activity must be MessageActivity.
		assertEquals(MessageActivity.class.getName(), searchable.getSearchActivity().getClassName());
		// The intent uses the searchable's suggest action and activity, with the row's
		// SUGGEST_COLUMN_INTENT_DATA as its data.
		Intent picked = new Intent(searchable.getSuggestIntentAction()).setComponent(searchable.getSearchActivity())
				.setData(Uri.parse(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))));
		// Returns null if MessageActivity started nothing for that data.
		return shadowOf(Robolectric.buildActivity(MessageActivity.class, picked).setup().get()).getNextStartedActivity();
	}

	@Test
	public void pickedSuggestionOpensTheRoomOfItsChatMessageOrSms() {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		Context app = RuntimeEnvironment.getApplication();
		// load_contacts is true so MessageActivity does not run its first-start address-book
		// import.
		app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("load_contacts", true).commit();
		ContentResolver cr = app.getContentResolver();
		TXMessage m = new TXMessage();
		m.msg_id = 7;
		m.msg_body = "今晚一起吃饭";
		m.partner_id = 1024;
		m.partner_name = "小王";
		TXMessage.saveTXMessagetoDB(m, cr);
		ContentValues sms = new ContentValues();
		// Type 1 is the inbox in Android's SMS columns.
		sms.put("type", 1);
		// Stored with +86; the room later receives 13912345678 without it.
		sms.put("address", "+8613912345678");
		sms.put("body", "吃饭了吗");
		cr.insert(Uri.parse("content://sms"), sms);

		// the searchable activity that the manifest declares, and the suggestions that the search box asks it for
		ActivityInfo info = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA).activityInfo;
		// getActivityMetaData and getSuggestions are not public API, so they are called by
		// reflection.
		SearchableInfo searchable = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
				ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0));
		Cursor c = ReflectionHelpers.callInstanceMethod(app.getSystemService(Context.SEARCH_SERVICE), "getSuggestions",
				ClassParameter.from(SearchableInfo.class, searchable), ClassParameter.from(String.class, "吃饭"));
		// Two suggestions: the chat message first, then the SMS, as the checks below step through.
		assertEquals(2, c.getCount());
		int text = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
		// The cursor starts before its first row, so moveToNext reaches row 0.
		assertTrue(c.moveToNext());
		assertEquals("今晚一起吃饭", c.getString(text));
		Intent room = pick(searchable, c);
		assertEquals(SingleMsgRoom.class.getName(), room.getComponent().getClassName());
		assertEquals(1024, ((TX) room.getParcelableExtra("tx")).partner_id);
		assertTrue(c.moveToNext());
		assertEquals("吃饭了吗", c.getString(text));
		room = pick(searchable, c);
		assertEquals(MsgRoom.class.getName(), room.getComponent().getClassName());
		assertEquals("13912345678", room.getStringArrayExtra("phones")[0]);
	}
}
