/*
 * Checks ContactslInfoActivity, reached either from a SingleMsgRoom's info menu or opened directly
 * with an "addresspage" mode and a TX under "coninfotx". The tests click its rows and read back
 * the intents it starts, or the contacts it writes through the DeviceProvider content provider.
 * Results are checked with ContactAPI.getIDAndNameByPhone, whose index 0 is the person id and
 * index 1 the name. Every test therefore needs the provider registered in setUp before any
 * activity is built.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.Contacts;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.stubs.DeviceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ContactslInfoActivityTest {
	private TxData app;

	@Before
	public void setUp() {
		app = (TxData) RuntimeEnvironment.getApplication();
		// Registered before each test so that ContactAPI lookups and the resolver insert in
		// editFormSavesTheContact reach a provider under DeviceProvider.AUTHORITIES.
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
	}

	/**
	 * setup() runs the whole create/start/resume sequence, so the returned activity has its layout
	 * and listeners ready. The tests use page 2 for the contact card and page 3 for the edit form.
	 */
	private ContactslInfoActivity open(int page, TX tx) {
		Intent intent = new Intent(app, ContactslInfoActivity.class).putExtra("addresspage", page).putExtra("coninfotx", tx);
		return Robolectric.buildActivity(ContactslInfoActivity.class, intent).setup().get();
	}

	private TX contact(String name, String phone) {
		TX tx = new TX();
		tx.contacts_person_name = name;
		tx.phone = phone;
		return tx;
	}

	/**
	 * The opened screen must contain the name and phone fields. If it does not, findViewById
	 * returns null and setText throws before the ok click happens.
	 */
	private void save(ContactslInfoActivity a, String name, String phone) {
		((EditText) a.findViewById(R.id.addressbookname)).setText(name);
		((EditText) a.findViewById(R.id.addressbookphone)).setText(phone);
		a.findViewById(R.id.addressbook_ok).performClick();
	}

	@Test
	public void phoneRoomsContactCallsMessagesAndInvites() {
		SingleMsgRoom room = Robolectric.buildActivity(SingleMsgRoom.class, new Intent(app, SingleMsgRoom.class)
				.putExtra("tx", contact("张三", "13912345678")).putExtra("threadId", 7)).setup().get();
		// The more menu has to be opened first. The assertion then confirms the info entry carries
		// the show-info label before it is clicked.
		room.moreButton.performClick();
		assertEquals(room.getString(R.string.msgroom_show_info), room.checkGroupInfoText.getText().toString());
		room.checkGroupInfoText.performClick();
		// The intent the room started is replayed to build the info screen, so the screen sees
		// exactly the extras the room passed. Here that is the TX and thread 7.
		ContactslInfoActivity a = Robolectric.buildActivity(ContactslInfoActivity.class, shadowOf(room).getNextStartedActivity())
				.setup().get();
		assertEquals("张三", ((TextView) a.findViewById(R.id.con_info_user_name)).getText().toString());

		// getNextStartedActivity consumes one started intent per call. Each click must therefore
		// be read before the next click, or the reads shift by one.
		a.findViewById(R.id.call_layout).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13912345678", call.getDataString());

		a.findViewById(R.id.msg_layout).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(SingleMsgRoom.class.getName(), chat.getComponent().getClassName());
		assertEquals(7, chat.getIntExtra("threadId", 0));
		assertEquals("13912345678", ((TX) chat.getParcelableExtra("tx")).phone);

		a.findViewById(R.id.invite_friend_invite_btn).performClick();
		Intent invite = shadowOf(a).getNextStartedActivity();
		assertEquals(SingleMsgRoom.class.getName(), invite.getComponent().getClassName());
		// The invite button also opens a SingleMsgRoom, but it carries the invite text under
		// "pushstr" instead of a thread.
		assertEquals(a.getString(R.string.invate_liaoliao), invite.getStringExtra("pushstr"));
	}

	@Test
	public void cardBecomesAnAddressBookEntry() {
		ContactslInfoActivity card = open(2, contact("王五", "13700002222"));
		Button add = (Button) card.findViewById(R.id.invite_friend_invite_btn);
		assertEquals(card.getString(R.string.msg_menu_add_content), add.getText().toString());
		// Started as a card (page 2), the activity finishes itself when the add button starts the
		// address-book form.
		add.performClick();
		assertTrue(card.isFinishing());

		Intent form = shadowOf(card).getNextStartedActivity();
		ContactslInfoActivity a = Robolectric.buildActivity(ContactslInfoActivity.class, form).setup().get();
		assertEquals("王五", ((EditText) a.findViewById(R.id.addressbookname)).getText().toString());
		a.findViewById(R.id.addressbook_ok).performClick();

		// After the form's ok, the phone resolves to a contact whose name is the one the form was
		// pre-filled with.
		assertEquals("王五", ContactAPI.getAPI().getIDAndNameByPhone("13700002222")[1]);
	}

	@Test
	public void editFormSavesTheContact() {
		// The contact is created first so its provider id can be read back. parseInt then needs
		// that id to be a decimal string.
		ImSession.addContact("赵六", "13600003333");
		String id = ContactAPI.getAPI().getIDAndNameByPhone("13600003333")[0];
		TX tx = contact("赵六", "13600003333");
		tx.contacts_person_id = Integer.parseInt(id);
		tx.phone_type = 2;
		// his second mobile stays as it is
		ContentValues second = new ContentValues();
		// A second row of the same type 2 is linked to the same person id. It checks that saving
		// replaces only the edited number.
		second.put("person", id);
		second.put("type", 2);
		second.put("number", "13600005555");
		app.getContentResolver().insert(Contacts.Phones.CONTENT_URI, second);

		save(open(3, tx), "赵小六", "13600004444");
		// The untouched second number must still point to the same person after the save.
		assertEquals(id, ContactAPI.getAPI().getIDAndNameByPhone("13600005555")[0]);

		// The edited number now resolves to the unchanged id with the new name, so the save
		// updated the existing contact rather than adding one.
		String[] found = ContactAPI.getAPI().getIDAndNameByPhone("13600004444");
		assertEquals(id, found[0]);
		assertEquals("赵小六", found[1]);
	}
}
