package com.galnovel.tx.contact;

import static org.junit.Assert.assertEquals;

import com.galnovel.tx.stubs.DeviceProvider;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactAPITest {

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

		assertEquals("张三", ContactAPI.getAPI().getIDAndNameByPhone("13912345678")[1]);
	}

	@Test
	public void updataKeepsTheNameAndEachNumber() {
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		ContactAPISdk3 api = (ContactAPISdk3) ContactAPI.getAPI();
		api.insert(contact("张三", "13900000001", "13900000002"));
		Contact changed = contact("张小三", "13911111111", "13922222222");
		changed.setId(api.getIDAndNameByPhone("13900000001")[0]);
		api.updata(changed);

		assertEquals("张小三", api.getIDAndNameByPhone("13911111111")[1]);
		assertEquals(changed.getId(), api.getIDAndNameByPhone("13922222222")[0]);
	}
}
