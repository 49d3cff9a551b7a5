/*
 * Checks that contacts written through ContactAPI into the device contact provider come back by
 * phone number, after an update, and with their IM, organization and extension rows. Each test
 * first registers DeviceProvider under its authorities so the API's resolver reaches it, then
 * inserts a contact built by the helper and reads it back through the same API.
 */
package com.galnovel.tx.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Contacts;

import com.galnovel.tx.stubs.DeviceProvider;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactAPITest {

	/**
	 * Each number is paired with its 1-based position, so two numbers get 1 and 2; with no numbers
	 * the contact gets an empty phone list.
	 */
	private Contact contact(String name, String... numbers) {
		Contact contact = new Contact(RuntimeEnvironment.getApplication());
		contact.setDisplayName(name);
		ArrayList<Phone> phones = new ArrayList<Phone>();
		for (int i = 0; i < numbers.length; i++) {
			phones.add(new Phone(numbers[i], i + 1));
		}
		contact.setPhone(phones);
		return contact;
	}

	@Test
	public void insertedContactIsFoundByItsNumber() {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		ContactAPI.getAPI().insert(contact("张三", "13912345678"));

		// getIDAndNameByPhone returns the id at index 0 and the display name at index 1.
		assertEquals("张三", ContactAPI.getAPI().getIDAndNameByPhone("13912345678")[1]);
	}

	@Test
	public void updataKeepsTheNameAndEachNumber() {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		ContactAPISdk3 api = (ContactAPISdk3) ContactAPI.getAPI();
		api.insert(contact("张三", "13900000001", "13900000002"));
		Contact changed = contact("张小三", "13911111111", "13922222222");
		// The stored contact's id is found through its old first number, so updata rewrites that
		// contact instead of adding another.
		changed.setId(api.getIDAndNameByPhone("13900000001")[0]);
		api.updata(changed);

		assertEquals("张小三", api.getIDAndNameByPhone("13911111111")[1]);
		// Both new numbers must resolve to that same id, so the old numbers were replaced on the
		// one contact.
		assertEquals(changed.getId(), api.getIDAndNameByPhone("13922222222")[0]);
	}

	@Test
	public void contactWithoutPhoneKeepsHisImAndCompanyAndExtensionsGetFreshIds() {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		ContactAPISdk3 api = (ContactAPISdk3) ContactAPI.getAPI();
		Contact contact = contact("李四");
		contact.setImAddresses(new ArrayList<IM>(java.util.Arrays.asList(new IM("lisi", 5))));
		Organization org = new Organization(), titleOnly = new Organization();
		org.setOrganization("星光公司");
		org.setTitle("经理");
		titleOnly.setTitle("顾问");
		contact.setOrganizations(new ArrayList<Organization>(java.util.Arrays.asList(org, titleOnly)));
		api.insert(contact);
		// The contact has no phone, so it is found through the new-contact id list, where it is
		// the only entry.
		String id = api.newContactIdList().get(0);

		assertEquals(1, api.newContactList(RuntimeEnvironment.getApplication()).getContacts().size());
		assertEquals(1, api.newContactSimplifiedList(RuntimeEnvironment.getApplication()).getContacts().size());
		Contact read = api.newContact(api.getCr().query(Contacts.People.CONTENT_URI, null, "people._id = ?", new String[] { id }, null),
				RuntimeEnvironment.getApplication());
		assertEquals("lisi", read.getImAddresses().get(0).getName());
		assertEquals(5, read.getImAddresses().get(0).getType());
		// Only the organization with a company name is read back; the one with just a title is not
		// kept.
		assertEquals(1, read.getOrganizations().size());
		assertEquals("经理", read.getOrganizations().get(0).getTitle());

		// the first of two extension rows is deleted: the next one still gets a row of its own
		api.addTxToPhone(id, "", "1", "", null);
		api.addTxToPhone(id, "", "2", "", null);
		api.getCr().delete(Contacts.Extensions.CONTENT_URI, "value = ?", new String[] { "1" });
		assertTrue(api.addTxToPhone(id, "", "3", "", null));
		// After the delete, the rows with values "2" and "3" remain, hence a count of 2.
		assertEquals(2, api.getCr().query(Contacts.Extensions.CONTENT_URI, null, null, null, null).getCount());
	}
}
