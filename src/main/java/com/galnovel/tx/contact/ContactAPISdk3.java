package com.galnovel.tx.contact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.Extensions;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import com.galnovel.tx.TxData;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContactAPISdk3 extends ContactAPI {
	/**
	 * Resolver for most queries and writes here. getCr hands it out, and setContactPhoto can be
	 * given a different one.
	 */
	private ContentResolver cr;

	/**
	 * Reads both SIM tables in turn, icc first and then sim. Each row becomes a TX through
	 * TX.creatCS with phone type 0, is appended to arr and is saved with TX.saveTXtoDB. The SIM
	 * row _id is passed on unchanged as the person id, so it can coincide with a phone-book person
	 * id, and an entry returned by both URIs is added twice. A null cursor from either URI just
	 * skips that table.
	 */
	private void getContentFromSIM(TxData txdata, ArrayList<TX> arr, Context ctx) {
		// 获取SIM卡联系人
		Uri uri = Uri.parse("content://icc/adn");
		Cursor simCursor = cr.query(uri, null, null, null, null);

		int personId;
		String name;
		String number;
		String namePinYin;
		if (simCursor != null) {
			if (simCursor.getCount() > 0) {
				while (simCursor.moveToNext()) {
					// 读取SIM卡联系人的号码、姓名和Id
					personId = simCursor.getInt(simCursor.getColumnIndex("_id"));
					number = simCursor.getString(simCursor.getColumnIndex("number"));
					name = simCursor.getString(simCursor.getColumnIndex("name"));
					namePinYin = CnToSpell.getFullSpell(name);
					TX tx_entity = TX.creatCS(txdata, ctx.getContentResolver(), personId, name, number, namePinYin, 0);
					arr.add(tx_entity);
					TX.saveTXtoDB(tx_entity, cr);
				}

			}
			simCursor.close();
		}

		// 获取sim卡的联系人
		uri = Uri.parse("content://sim/adn");
		simCursor = cr.query(uri, null, null, null, null);
		if (simCursor != null) {
			if (simCursor.getCount() > 0) {
				while (simCursor.moveToNext()) {
					personId = simCursor.getInt(simCursor.getColumnIndex("_id"));
					number = simCursor.getString(simCursor.getColumnIndex("number"));
					name = simCursor.getString(simCursor.getColumnIndex("name"));
					namePinYin = CnToSpell.getFullSpell(name);
					TX tx_entity = TX.creatCS(txdata, ctx.getContentResolver(), personId, name, number, namePinYin, 0);
					arr.add(tx_entity);
					TX.saveTXtoDB(tx_entity, cr);
				}
			}
			simCursor.close();
		}
	}

	/**
	 * Same two-table SIM read as the TX overload, but each row becomes a Contact holding a single
	 * Phone of type 0. The ids are prefixed by source, so row 7 of the sim table becomes sim:7,
	 * which keeps SIM entries apart from numeric phone-book ids and from each other. The callers
	 * sort the list after this returns.
	 */
	private void getContentFromSIM(ContactList contactlist, Context ctx) {
		// 获取SIM卡联系人
		Uri uri = Uri.parse("content://icc/adn");
		Cursor simCursor = cr.query(uri, null, null, null, null);

		Contact contact;
		ArrayList<Phone> phones;
		int personId;
		String name;
		String number;
		String namePinYin;
		if (simCursor != null) {
			if (simCursor.getCount() > 0) {
				while (simCursor.moveToNext()) {
					contact = new Contact(ctx);

					// 读取SIM卡联系人的号码、姓名和Id
					personId = simCursor.getInt(simCursor.getColumnIndex("_id"));
					contact.setId("icc:" + personId);
					number = simCursor.getString(simCursor.getColumnIndex("number"));
					Phone phone = new Phone(number, 0);
					phones = new ArrayList<Phone>();
					phones.add(phone);
					contact.addPhones(phones);
					name = simCursor.getString(simCursor.getColumnIndex("name"));
					contact.setDisplayName(name);
					namePinYin = CnToSpell.getFullSpell(name);
					contact.setPinyin(namePinYin);
					contactlist.addContact(contact, false);
				}
			}
			simCursor.close();
		}

		// 获取sim卡的联系人
		uri = Uri.parse("content://sim/adn");
		simCursor = cr.query(uri, null, null, null, null);
		if (simCursor != null) {
			if (simCursor.getCount() > 0) {
				while (simCursor.moveToNext()) {
					contact = new Contact(ctx);

					personId = simCursor.getInt(simCursor.getColumnIndex("_id"));
					contact.setId("sim:" + personId);

					number = simCursor.getString(simCursor.getColumnIndex("number"));
					Phone phone = new Phone(number, 0);
					phones = new ArrayList<Phone>();
					phones.add(phone);
					contact.addPhones(phones);

					name = simCursor.getString(simCursor.getColumnIndex("name"));
					contact.setDisplayName(name);

					namePinYin = CnToSpell.getFullSpell(name);
					contact.setPinyin(namePinYin);

					contactlist.addContact(contact, false);
				}
			}
			simCursor.close();
		}
	}

	/**
	 * Walks every People row, whose projection carries the person's number and type, and builds a
	 * TX for each row whose number survives Utils.filterNumber. Each TX is saved with
	 * TX.saveTXtoDB and returned in arr. The stored phone is the filtered number, not the raw one.
	 * totalCount is set from the cursor size before the loop, and an empty list comes back when
	 * the cursor is null or empty.
	 */
	@Override
	public ArrayList<TX> SyncContacts(TxData txdata, Context ctx, boolean syncAll) {
		// Snapshot of the entries already saved; it is consulted only when syncAll is false.
		ArrayList<TX> arr_localtx = txdata.getLocalList(false);// 查看本地通讯录数据库
		ArrayList<TX> arr = new ArrayList<TX>();
		// 获取手机联系人
		String[] projection = { "_id", "display_name", "number", "type" };
		Cursor phoneCursor = cr.query(People.CONTENT_URI, projection, null, null, null);

		if (phoneCursor != null) {
			if (phoneCursor.getCount() > 0) {
				int personId;
				String number = "";
				String name;
				String namePinYin;
				int phone_type;
				int syncCount = 0;
				totalCount = phoneCursor.getCount();
				while (phoneCursor.moveToNext()) {
					// _id is read as a string and parsed, so a non-numeric value would throw
					// NumberFormatException.
					personId = Integer.parseInt(phoneCursor.getString(phoneCursor.getColumnIndex("_id")));
					name = phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
					namePinYin = CnToSpell.getFullSpell(name);
					number = phoneCursor.getString(phoneCursor.getColumnIndex("number"));
					phone_type = phoneCursor.getInt(phoneCursor.getColumnIndex("type"));

					// A row whose number filters to nothing gets no TX, but it still counts toward
					// syncedCount below.
					String phonesimple = Utils.filterNumber(number);
					if (!Utils.isNull(phonesimple)) {
						// Unless syncAll is set, a person/number pair already in the local list is
						// skipped. Otherwise the MsgStat for the raw, unfiltered number is linked
						// to this person.
						if (!syncAll) {// 判断本地已保护的手机号码
							boolean saved = false;
							// Linear scan of the local list for every row, so the cost grows with
							// rows times saved entries. A match needs both the same person id and
							// the same filtered number, so the same number under another person is
							// not treated as saved.
							for (int i = 0; i < arr_localtx.size(); i++) {
								TX localTx = arr_localtx.get(i);
								if (localTx.contacts_person_id == personId && phonesimple.equals(localTx.phone)) {
									saved = true;
									break;
								}
							}
							if (saved)
								continue;
							MsgStat msgStat = txdata.findMsgStatByPhone(number);
							msgStat.contacts_person_id = personId;
							msgStat.contacts_person_name = name;
						}
						TX tx_entity = TX.creatCS(txdata, ctx.getContentResolver(), personId, name, phonesimple, namePinYin, phone_type);
						arr.add(tx_entity);
						TX.saveTXtoDB(tx_entity, cr);
					}
					// Rows skipped by the continue above are not counted and send no notification,
					// so syncedCount can finish below totalCount.
					syncedCount = ++syncCount;
					notifyChange();
				}
			}
			phoneCursor.close();
		}
		return arr;
	}

	/**
	 * Opens the system insert screen for a new person. context must be an Activity or the cast
	 * throws ClassCastException, and the outcome arrives in that Activity's onActivityResult with
	 * request code ADD_CONTACT.
	 */
	@Override
	public void addContact(Context context) {
		Uri contactUri = People.CONTENT_URI;
		Intent intent = new Intent(Intent.ACTION_INSERT, contactUri);
		((Activity) context).startActivityForResult(intent, ADD_CONTACT);
	}

	/**
	 * Adds an extension row with a fixed label and the given number as its value under the person
	 * peopleId. A true result means only that insert threw no exception.
	 */
	@Override
	public boolean addTxToPhone(String peopleId, String ktxname, String number, String txname, Bitmap txnumber) {
		// The extension row's _id is one past the largest Extensions row id.
		int extensionId = 1;
		boolean inserted = false;

		// Sorting by _ID descending puts the largest id first. For example, ids 3, 8 and 5 give 8
		// first and an extensionId of 9, while an empty table leaves the default of 1.
		Cursor con = cr.query(Extensions.CONTENT_URI, new String[] { Extensions._ID }, null, null, Extensions._ID + " DESC");
		if (con != null) {
			if (con.moveToFirst())
				extensionId = con.getInt(0) + 1;
			con.close();
		}

		ContentValues values = new ContentValues();
		values.put("_id", extensionId);
		values.put("person", peopleId);
		values.put("name", "神聊");
		values.put("value", number);

		// The row goes in through the person's extensions sub-URI, so peopleId 42 gives
		// people/42/extensions.
		Uri myPerson = Uri.withAppendedPath(People.CONTENT_URI, peopleId);
		try {
			Uri extensionsUri = Uri.withAppendedPath(myPerson, "extensions");
			cr.insert(extensionsUri, values);
			inserted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inserted;
	}

	/**
	 * When the person has exactly one phone row, the whole person is deleted from People, whatever
	 * that number is. Otherwise each phone row whose number equals phone has its number set to an
	 * empty string, and the row and its type stay in place. The comparison is exact string
	 * equality, so the same number in another format is not matched. A person with zero phone rows
	 * falls into the second branch and nothing changes.
	 */
	@Override
	public void delPhone(Context context, String phone, String contactId) {
		Cursor cursor = cr.query(Phones.CONTENT_URI, null, "person = ?", new String[] { contactId }, null);
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				context.getContentResolver().delete(People.CONTENT_URI, "_id = ?", new String[] { contactId });
			} else {
				while (cursor.moveToNext()) {
					String number = cursor.getString(cursor.getColumnIndex("number"));// 用来得到内容中的数据
					int type = cursor.getInt(cursor.getColumnIndex("type"));// 用来得到号码类型
					if (number.equals(phone)) {
						ContentValues cv = new ContentValues();
						cv.put("number", "");
						// Each matching row is updated in its own loop pass, filtered by its own
						// type.
						context.getContentResolver().update(Phones.CONTENT_URI, cv, "person = ? AND number = ? AND type =?", new String[] { contactId, phone, type + "" });
					}
				}
			}
			cursor.close();// 删除用完后记得关闭cursor
		}
	}

	/**
	 * Opens the system editor for the person with this id. It needs an Activity context, and the
	 * result comes back with EDIT_CONTACT.
	 */
	@Override
	public void editContact(Context context, long personId) {
		Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(People.CONTENT_URI, personId));
		((Activity) context).startActivityForResult(intent, EDIT_CONTACT);
	}

	/**
	 * Looks the person up by exact name and opens the editor for the first match only. No match,
	 * or a null cursor, opens nothing.
	 */
	@Override
	public void editContact(Context context, String name) {
		Cursor cursor = cr.query(People.CONTENT_URI, new String[] { People._ID }, "name=?", new String[] { name }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String key = cursor.getString(0);// 实际就是_id
				Uri uri = Uri.withAppendedPath(People.CONTENT_URI, key);
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				((Activity) context).startActivityForResult(intent, EDIT_CONTACT);
			}
			cursor.close();
		}
	}

	/**
	 * Collects the distinct filtered numbers of all People rows and makes sure each number has a
	 * local TX on the way. An unknown number gets a new TX that is saved and added to txdata. A
	 * known number is refreshed from the current row only when Utils.idNotInvalid rejects its
	 * stored contacts_person_id; otherwise it is left as it is. totalCount is set to the row
	 * count, but syncedCount is not updated here.
	 */
	@Override
	public ArrayList<String> getAllPhones(TxData txdata) {
		ArrayList<String> list = new ArrayList<String>();
		// 获取手机联系人
		String[] projection = { "_id", "display_name", "number", "type" };
		Cursor phoneCursor = cr.query(People.CONTENT_URI, projection, null, null, null);

		if (phoneCursor != null) {
			if (phoneCursor.getCount() > 0) {
				int personId;
				String number;
				String name;
				String namePinYin;
				int phone_type;
				TX tx;
				totalCount = phoneCursor.getCount();
				while (phoneCursor.moveToNext()) {
					number = phoneCursor.getString(phoneCursor.getColumnIndex("number"));
					number = Utils.filterNumber(number);
					if (!Utils.isNull(number)) {// 号码有效

						// 查看保存好的数据
						tx = txdata.findLocalTXbyPhone(number);
						if (tx == null) {// 未保护

							tx = new TX();

							personId = Integer.parseInt(phoneCursor.getString(phoneCursor.getColumnIndex("_id")));
							name = phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
							namePinYin = CnToSpell.getFullSpell(name);
							phone_type = phoneCursor.getInt(phoneCursor.getColumnIndex("type"));
							tx.contacts_person_id = personId;
							tx.contacts_person_name = name;
							tx.phone = number;
							tx.person_name_pinyin = namePinYin;
							tx.phone_type = phone_type;
							TX.saveTXtoDB(tx, cr);
							txdata.addTX(tx);

						} else {
							if (!Utils.idNotInvalid(tx.contacts_person_id)) {
								personId = Integer.parseInt(phoneCursor.getString(phoneCursor.getColumnIndex("_id")));
								name = phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
								namePinYin = CnToSpell.getFullSpell(name);
								phone_type = phoneCursor.getInt(phoneCursor.getColumnIndex("type"));
								tx.contacts_person_id = personId;
								tx.contacts_person_name = name;
								tx.phone = number;
								tx.person_name_pinyin = namePinYin;
								tx.phone_type = phone_type;
								TX.saveTXtoDB(tx, cr);
								txdata.addTX(tx);
							}
						}
						// Duplicates are dropped with a linear contains, which keeps the
						// first-seen order.
						if (!list.contains(number)) {
							list.add(number);
						}
					}
				}
			}
		}
		phoneCursor.close();
		return list;
	}

	/**
	 * Queries the given URI and builds a Contact from its rows, fetching each person's numbers
	 * from Phones. With several rows, each one overwrites contact, so the last row wins. No rows,
	 * or a null cursor, returns null. Numbers pass through Utils.GetNumber and always get type 0.
	 */
	@Override
	public Contact getContact(Context ctx, Uri uri) {
		Cursor con = ctx.getContentResolver().query(uri, null, null, null, null);
		Contact contact = null;
		ArrayList<Phone> phone = null;
		int id;
		String name;
		String number;
		if (con != null) {
			while (con.moveToNext()) {
				id = con.getInt(con.getColumnIndex("_id"));

				Cursor pCur = ctx.getContentResolver().query(Phones.CONTENT_URI, new String[] { Phones.NUMBER }, "person = ?", new String[] { String.valueOf(id) }, null);
				phone = new ArrayList<Phone>();
				if (pCur != null && pCur.getCount() > 0) {
					while (pCur.moveToNext()) {
						number = Utils.GetNumber(pCur.getString(pCur.getColumnIndex(Phones.NUMBER)));
						phone.add(new Phone(number, 0));
					}
				}
				pCur.close();
				contact = new Contact(ctx);
				contact.setId(id + "");
				name = con.getString(con.getColumnIndex("name"));
				contact.setDisplayName(name);
				contact.setPhone(phone);
				String namePinYin = CnToSpell.getFullSpell(name);
				contact.setPinyin(namePinYin);

			}
		}
		if (con != null) {
			con.close();
		}

		return contact;
	}

	// 根据id获取联系人地址数据
	public ArrayList<Address> getContactAddresses(String contactid) {
		// Postal addresses are the ContactMethods rows with KIND 2, the same kind that
		// insert(Contact) writes for addresses. An empty list, never null, comes back when there
		// are none or the cursor is null.
		ArrayList<Address> addresses = new ArrayList<Address>();
		// 获取全部地址信息
		String addressWhere = Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = ?";
		String[] addressWhereParams = new String[] { contactid, "2" };
		Cursor addrCur = cr.query(Contacts.ContactMethods.CONTENT_URI, null, addressWhere, addressWhereParams, null);
		String address;
		int type;
		if (addrCur != null) {
			if (addrCur.getCount() > 0) {
				while (addrCur.moveToNext()) {
					address = addrCur.getString(addrCur.getColumnIndex(Contacts.ContactMethods.DATA));
					type = addrCur.getInt(addrCur.getColumnIndex(Contacts.ContactMethods.TYPE));
					addresses.add(new Address(address, type));
				}
			}
			addrCur.close();
		}
		return addresses;
	}

	/**
	 * Counts People rows only, so SIM entries are not included. Returns 0 when the query gives no
	 * cursor.
	 */
	@Override
	public int getContactCount(Context context) {
		Cursor cursor = cr.query(People.CONTENT_URI, new String[] { People._ID }, null, null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Intent that asks the system to let the user pick one person from People.
	 */
	@Override
	public Intent getContactIntent() {
		return new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
	}

	// 根据id获取联系人公司职位数据
	public ArrayList<Organization> getContactOrg(String contactid) {
		// Rows are filtered by person id only, so organizations of every type are returned.
		ArrayList<Organization> organization = new ArrayList<Organization>();
		// 获取公司和职位
		String orgWhere = Contacts.Organizations.PERSON_ID + " = ?";
		String[] orgWhereParams = new String[] { contactid };
		Cursor orgCur = cr.query(Contacts.Organizations.CONTENT_URI, null, orgWhere, orgWhereParams, null);

		String company;
		String title;
		int type;
		if (orgCur != null) {
			if (orgCur.getCount() > 0) {
				while (orgCur.moveToNext()) {
					company = orgCur.getString(orgCur.getColumnIndex(Organizations.COMPANY));
					title = orgCur.getString(orgCur.getColumnIndex(Organizations.TITLE));
					type = orgCur.getInt(orgCur.getColumnIndex(Organizations.TYPE));
					// Organization rows with an empty or no company are left out.
					if (company != null && company.length() > 0) {
						Organization org = new Organization();
						org.setOrganization(company);
						org.setTitle(title);
						org.setType(type);
						organization.add(org);
					}
				}
			}
			orgCur.close();
		}
		return organization;
	}

	/**
	 * Delegates to the Uri overload with the person's URI and passes size on unchanged.
	 */
	@Override
	public Bitmap getContactPhoto(Context context, long id, Integer size) {
		Uri uri = ContentUris.withAppendedId(People.CONTENT_URI, id);
		return getContactPhoto(context, uri, size);
	}

	/**
	 * Reads the person's photo stream and decodes it with a sample size chosen from the stream's
	 * available() byte count, giving up resolution on large images to save memory. For example,
	 * 60000 bytes is below 307200, so inSampleSize is 4 and the image is decoded at about a
	 * quarter of its width and height. RGB_565 takes 2 bytes per pixel. Returns null when the
	 * person has no photo or decoding fails.
	 */
	public Bitmap getContactPhoto(Context context, Uri uri, Integer size) {
		Bitmap personPhoto = null;
		InputStream input = People.openContactPhotoInputStream(cr, uri);
		if (input != null) {
			int length = 0;
			try {
				// available() can report fewer bytes than the whole photo. If it throws, length
				// stays 0 and the smallest sample size of 1 is used.
				length = input.available();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			if (length < 20480) {// 0-20k
				options.inSampleSize = 1;
			} else if (length < 51200) {// 20-50k
				options.inSampleSize = 2;
			} else if (length < 307200) {// 50-300k
				options.inSampleSize = 4;
			} else if (length < 819200) {// 300-800k
				options.inSampleSize = 6;
			} else if (length < 1048576) {// 800-1024k
				options.inSampleSize = 8;
			} else if (length < 2097152) {// 1024-2048k
				options.inSampleSize = 9;
			} else {// 2048k
				options.inSampleSize = 10;
			}

			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);

			if (bitmap == null) {
				personPhoto = null;
			} else {
				// bitmap is still held strongly here, so get() below returns the decoded bitmap.
				WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(bitmap);
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				personPhoto = weakBitmap.get();
			}
		}
		return personPhoto;
	}

	@Override
	public Uri getContactUri() {
		return People.CONTENT_URI;
	}

	@Override
	public ContentResolver getCr() {
		return cr;
	}

	// 获取联系人所有邮箱
	public ArrayList<Email> getEmailAddresses(String contactId) {
		// Email addresses are the ContactMethods rows with KIND 1, as insert(Contact) stores them.
		// Each row becomes an Email built from its DATA and TYPE.
		ArrayList<Email> emails = new ArrayList<Email>();
		String emailWhere = Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = ?";
		String[] emailWhereParams = new String[] { contactId, "1" };
		Cursor emailCur = cr.query(Contacts.ContactMethods.CONTENT_URI, null, emailWhere, emailWhereParams, null);
		String address;
		int type;
		if (emailCur != null) {
			if (emailCur.getCount() > 0) {
				while (emailCur.moveToNext()) {
					address = emailCur.getString(emailCur.getColumnIndex(Contacts.ContactMethods.DATA));
					type = emailCur.getInt(emailCur.getColumnIndex(Contacts.ContactMethods.TYPE));
					emails.add(new Email(address, type));
				}
			}
			emailCur.close();
		}
		return emails;
	}

	/**
	 * Finds the first Phones row whose number contains phone anywhere, using SQL LIKE with % on
	 * both sides. A short input such as 123 can match many numbers, and only the first row
	 * returned is used. The array always has two slots, id then display name, and both stay null
	 * when nothing matches. A % or _ inside phone acts as a wildcard.
	 */
	@Override
	public String[] getIDAndNameByPhone(String phone) {
		String[] idAndName = new String[2];
		Cursor con = cr.query(Contacts.Phones.CONTENT_URI, new String[] { Contacts.Phones.PERSON_ID, Contacts.Phones.DISPLAY_NAME }, "number like ?", new String[] { "%" + phone + "%" }, null);
		if (con != null) {
			if (con.getCount() > 0) {
				if (con.moveToNext()) {
					idAndName[0] = con.getString(con.getColumnIndex(Contacts.Phones.PERSON_ID));
					idAndName[1] = con.getString(con.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
				}
			}
			con.close();
		}
		return idAndName;
	}

	// 根据id获取联系人IM数据
	public ArrayList<IM> getIM(String contactid) {
		// IM entries are the ContactMethods rows with KIND 3. Rows with an empty DATA value are
		// dropped.
		ArrayList<IM> im = new ArrayList<IM>();
		// 获取全部IM信息
		String imWhere = Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = ?";
		String[] imWhereParams = new String[] { contactid, "3" };
		Cursor imCur = cr.query(Contacts.ContactMethods.CONTENT_URI, null, imWhere, imWhereParams, null);

		String data;
		String auxData;
		String num;
		if (imCur != null) {
			if (imCur.getCount() > 0) {
				while (imCur.moveToNext()) {
					data = imCur.getString(imCur.getColumnIndex(Contacts.ContactMethods.DATA));
					auxData = imCur.getString(imCur.getColumnIndex(Contacts.ContactMethods.AUX_DATA));
					// AUX_DATA holds the IM protocol as "prefix:number", and only the text after
					// the first colon is parsed. For example, "pre:4" gives 4. Text that is not an
					// int throws NumberFormatException out of this method. A row without AUX_DATA,
					// as insert(Contact) stores it, gives its TYPE.
					num = auxData == null ? imCur.getInt(imCur.getColumnIndex(Contacts.ContactMethods.TYPE)) + "" : auxData.substring(auxData.indexOf(":") + 1);
					if (data.length() > 0 && num != null) {
						im.add(new IM(data, Integer.parseInt(num)));
					}
				}
			}
			imCur.close();
		}
		return im;
	}

	/**
	 * Returns every phone row of the person as a Phone of raw number and type, with no filtering
	 * of the number. Duplicates are skipped with contains, so whether two rows collapse depends on
	 * how Phone compares. An empty list comes back when the person has no phones.
	 */
	@Override
	public ArrayList<Phone> getPhoneNumbers(String contactId) {
		ArrayList<Phone> phone = new ArrayList<Phone>();
		Cursor con = cr.query(Phones.CONTENT_URI, null, "person = ?", new String[] { contactId }, null);
		if (con != null) {
			if (con.getCount() > 0) {
				while (con.moveToNext()) {
					String number = con.getString(con.getColumnIndex(People.Phones.NUMBER));
					int type = con.getInt(con.getColumnIndex(People.Phones.TYPE));

					Phone p = new Phone(number, type);
					if (!phone.contains(p)) {
						phone.add(p);
					}
				}
			}
			con.close();
		}
		return phone;
	}

	/**
	 * Like getPhoneNumbers, but returns only the raw number strings, each kept once in first-seen
	 * order. A number stored under two types therefore appears once.
	 */
	@Override
	public ArrayList<String> getPhones(String contactId) {
		ArrayList<String> phones = new ArrayList<String>();
		Cursor con = cr.query(Phones.CONTENT_URI, new String[] { Phones.NUMBER }, "person = ?", new String[] { contactId }, null);
		if (con != null) {
			if (con.getCount() > 0) {
				while (con.moveToNext()) {
					String number = con.getString(con.getColumnIndex(Phones.NUMBER));
					if (!phones.contains(number)) {
						phones.add(number);
					}
				}
			}
			con.close();
		}
		return phones;
	}

	/**
	 * Opens the system insert screen with the number prefilled. It returns true as soon as
	 * startActivityForResult returns, before the user saves or cancels, and the real outcome comes
	 * back through ADD_CONTACT.
	 */
	@Override
	public boolean insert(Context context, String phone) {
		Uri uri = People.CONTENT_URI;
		Intent intent = new Intent(Intent.ACTION_INSERT, uri);
		intent.putExtra(Contacts.Intents.Insert.PHONE, phone);
		((Activity) context).startActivityForResult(intent, ADD_CONTACT);
		return true;
	}

	/**
	 * Same as the one-argument insert, with the name prefilled as well.
	 */
	@Override
	public boolean insert(Context context, String phone, String name) {
		Uri uri = People.CONTENT_URI;
		Intent intent = new Intent(Intent.ACTION_INSERT, uri);
		intent.putExtra(Contacts.Intents.Insert.NAME, name);
		intent.putExtra(Contacts.Intents.Insert.PHONE, phone);
		((Activity) context).startActivityForResult(intent, ADD_CONTACT);
		return true;
	}

	/**
	 * Inserts the person row first, because its id is needed by every later row. Phones, emails
	 * (KIND 1), IM (KIND 3), postal addresses (KIND 2) and organizations (in Organizations) follow,
	 * then the photo. Always returns true.
	 */
	@Override
	public boolean insert(Contact contact) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, contact.getDisplayName());
		ArrayList<String> notes = contact.getNotes();
		if (notes != null && notes.size() > 0) {
			// Only the last note is stored, because People holds a single notes value.
			values.put(Contacts.People.NOTES, notes.get(notes.size() - 1));
		}
		Uri contactUri = cr.insert(Contacts.People.CONTENT_URI, values);
		// parseId reads the trailing number of the returned URI, so .../people/57 gives 57. Every
		// later row is tied to the person through this id.
		long contactId = ContentUris.parseId(contactUri);
		ArrayList<Phone> phones;

		// 再像Phone表中插入电话
		phones = contact.getPhone();
		if (phones != null && phones.size() > 0) {
			for (Phone phone : phones) {
				// values is reused for every row, so clear() keeps columns from the person row or
				// from an earlier row out of this insert.
				values.clear();
				values.put(Contacts.Phones.PERSON_ID, contactId);
				values.put(Contacts.Phones.NUMBER, phone.getNumber());
				values.put(Contacts.Phones.TYPE, phone.getType());
				cr.insert(Contacts.Phones.CONTENT_URI, values);
			}
		}
		// 然后像ContactMethods表中插入email
		ArrayList<Email> emails = contact.getEmail();
		if (emails != null && emails.size() > 0) {
			for (Email email : emails) {
				values.clear();
				values.put(Contacts.ContactMethods.PERSON_ID, contactId);
				values.put(Contacts.ContactMethods.KIND, 1);
				values.put(Contacts.ContactMethods.TYPE, email.getType());
				values.put(Contacts.ContactMethods.DATA, email.getAddress());
				values.put(Contacts.ContactMethods.ISPRIMARY, 0);
				cr.insert(Contacts.ContactMethods.CONTENT_URI, values);
			}
		}
		// 然后像ContactMethods表中插入IM
		ArrayList<IM> imAddresses = contact.getImAddresses();
		if (imAddresses != null && imAddresses.size() > 0) {
			for (IM im : imAddresses) {
				values.clear();
				values.put(Contacts.ContactMethods.PERSON_ID, contactId);
				values.put(Contacts.ContactMethods.KIND, 3);
				values.put(Contacts.ContactMethods.DATA, im.getName());
				values.put(Contacts.ContactMethods.TYPE, im.getType());
				cr.insert(Contacts.ContactMethods.CONTENT_URI, values);
			}
		}
		ArrayList<Address> addresses = contact.getAddresses();
		if (addresses != null && addresses.size() > 0) {
			for (Address address : addresses) {
				values.clear();
				values.put(Contacts.ContactMethods.PERSON_ID, contactId);
				values.put(Contacts.ContactMethods.KIND, 2);
				values.put(Contacts.ContactMethods.DATA, address.getAddr());
				values.put(Contacts.ContactMethods.TYPE, address.getType());
				values.put(Contacts.ContactMethods.ISPRIMARY, 0);
				cr.insert(Contacts.ContactMethods.CONTENT_URI, values);
			}
		}
		// 然后像Organizations表中插入公司和职位
		ArrayList<Organization> organizations = contact.getOrganizations();
		if (organizations != null && organizations.size() > 0) {
			for (Organization organization : organizations) {
				values.clear();
				values.put(Contacts.Organizations.PERSON_ID, contactId);
				values.put(Contacts.Organizations.TYPE, organization.getType());
				values.put(Contacts.Organizations.COMPANY, organization.getOrganization());
				values.put(Contacts.Organizations.TITLE, organization.getTitle());
				cr.insert(Contacts.Organizations.CONTENT_URI, values);
			}
		}
		// The photo is written last, through setContactPhoto, once the person id exists.
		setContactPhoto(cr, contact.getPhotoBytes(), contactId);

		return true;
	}

	/**
	 * Opens the system view screen for the person. It uses startActivity, so no result comes back.
	 */
	@Override
	public void lookContact(Context context, long id) {
		Uri contactUri = Uri.withAppendedPath(People.CONTENT_URI, id + "");
		Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
		context.startActivity(intent);
	}

	/**
	 * Fills one Contact from the given cursor and then closes that cursor, so the caller must not
	 * use it afterwards. Every row overwrites the same Contact, so with several rows the last one
	 * wins. For each row, emails, addresses, IM and organizations are queried by id, and phones
	 * are queried only when PRIMARY_PHONE_ID shows a primary phone. A null or empty cursor gives
	 * an empty Contact, not null.
	 */
	@Override
	public Contact newContact(Cursor con, Context ctx) {
		Contact contact = new Contact(ctx);
		// 循环遍历
		String id;
		if (con != null) {
			if (con.getCount() > 0) {
				while (con.moveToNext()) {
					id = con.getString(con.getColumnIndex(People._ID));
					contact.setId(id);
					contact.setDisplayName(con.getString(con.getColumnIndex(People.DISPLAY_NAME)));
					// PRIMARY_PHONE_ID above 0 means the person has a primary phone. Only then are
					// the phone rows queried. A person without a phone has none (null, read as 0).
					int hasNumber = con.getInt(con.getColumnIndex(People.PRIMARY_PHONE_ID));
					if (hasNumber > 0) {
						contact.setPhone(getPhoneNumbers(id));
					}

					// 获取所有Email
					contact.setEmail(getEmailAddresses(id));

					// 备注
					ArrayList<String> note = new ArrayList<String>();
					// notes always holds exactly one entry, and it is null when the person has no
					// notes.
					note.add(con.getString(con.getColumnIndex(People.NOTES)));
					contact.setNotes(note);

					// 获得地址
					contact.setAddresses(getContactAddresses(id));

					// IM
					contact.setImAddresses(getIM(id));

					// 获得公司职位
					contact.setOrganizations(getContactOrg(id));
				}
			}
			con.close();
		}
		return contact;
	}

	/**
	 * Loads one person by id with the same per-field queries as the cursor overload. An unknown id
	 * returns an empty Contact with no id set, because setId runs only inside the loop.
	 */
	@Override
	public Contact newContact(String contactId, Context ctx) {
		Cursor con = cr.query(People.CONTENT_URI, null, "people._id = ?", new String[] { contactId }, null);
		Contact contact = new Contact(ctx);
		// 循环遍历
		if (con != null) {
			if (con.getCount() > 0) {
				while (con.moveToNext()) {
					contact.setId(contactId);
					contact.setDisplayName(con.getString(con.getColumnIndex(People.DISPLAY_NAME)));
					int hasNumber = con.getInt(con.getColumnIndex(People.PRIMARY_PHONE_ID));
					if (hasNumber > 0) {
						contact.setPhone(getPhoneNumbers(contactId));
					}

					// 获取所有Email
					contact.setEmail(getEmailAddresses(contactId));

					// 备注
					ArrayList<String> note = new ArrayList<String>();
					note.add(con.getString(con.getColumnIndex(People.NOTES)));
					contact.setNotes(note);

					// 获得地址
					contact.setAddresses(getContactAddresses(contactId));

					// IM
					contact.setImAddresses(getIM(contactId));

					// 获得公司职位
					contact.setOrganizations(getContactOrg(contactId));
				}
			}
			con.close();
		}
		return contact;
	}

	/**
	 * Ids of all People rows as strings, in the order the provider returns them. SIM entries are
	 * not included.
	 */
	@Override
	public List<String> newContactIdList() {
		List<String> list = new ArrayList<String>();
		Cursor con = cr.query(People.CONTENT_URI, new String[] { People._ID }, null, null, null);
		if (con != null) {
			if (con.getCount() > 0) {
				while (con.moveToNext()) {
					list.add(con.getString(con.getColumnIndex(People._ID)));
				}
			}
			con.close();
		}
		return list;
	}

	/**
	 * Builds the full list: each People row becomes a Contact through the same per-field queries
	 * as newContact, so each person costs up to five extra queries. SIM entries are appended
	 * afterwards, and the whole list is sorted once at the end. In this method pinyin is set only
	 * for the SIM entries, not for the phone-book rows.
	 */
	@Override
	public ContactList newContactList(Context ctx) {
		ContactList contactlist = new ContactList();
		Cursor con = cr.query(People.CONTENT_URI, null, null, null, null);
		Contact contact;
		if (con != null) {
			if (con.getCount() > 0) {
				String id;
				while (con.moveToNext()) {
					contact = new Contact(ctx);
					id = con.getString(con.getColumnIndex(People._ID));
					contact.setId(id);
					contact.setDisplayName(con.getString(con.getColumnIndex(People.DISPLAY_NAME)));
					int hasNumber = con.getInt(con.getColumnIndex(People.PRIMARY_PHONE_ID));
					if (hasNumber > 0) {
						contact.setPhone(getPhoneNumbers(id));
					}
					// 获取所有Email
					contact.setEmail(getEmailAddresses(id));

					// 备注
					ArrayList<String> note = new ArrayList<String>();
					note.add(con.getString(con.getColumnIndex(People.NOTES)));
					contact.setNotes(note);

					// 获得地址
					contact.setAddresses(getContactAddresses(id));

					// IM
					contact.setImAddresses(getIM(id));

					// 获得公司职位
					contact.setOrganizations(getContactOrg(id));
					contactlist.addContact(contact, false);
				}

			}
			con.close();
		}

		getContentFromSIM(contactlist, ctx);
		contactlist.sort();
		return contactlist;
	}

	/**
	 * Light version of newContactList that fetches only id, name and PRIMARY_PHONE_ID. hasPhone is
	 * true when PRIMARY_PHONE_ID is above 0, and pinyin is computed from the display name. No
	 * per-person queries are made, so the cost is one People query plus the SIM reads.
	 */
	@Override
	public ContactList newContactSimplifiedList(Context ctx) {
		ContactList contactlist = new ContactList();
		Cursor con = cr.query(People.CONTENT_URI, new String[] { People._ID, People.DISPLAY_NAME, People.PRIMARY_PHONE_ID }, null, null, null);
		Contact contact;
		if (con != null) {
			if (con.getCount() > 0) {

				String name;
				while (con.moveToNext()) {
					contact = new Contact(ctx);

					contact.setId(con.getString(con.getColumnIndex(People._ID)));

					name = con.getString(con.getColumnIndex(People.DISPLAY_NAME));
					contact.setDisplayName(name);
					contact.setHasPhone(con.getInt(con.getColumnIndex(People.PRIMARY_PHONE_ID)) > 0);

					String namePinYin = CnToSpell.getFullSpell(name);
					contact.setPinyin(namePinYin);
					contactlist.addContact(contact, false);

				}

			}
			con.close();
		}

		getContentFromSIM(contactlist, ctx);
		contactlist.sort();
		return contactlist;
	}

	/**
	 * SyncContacts calls this after each counted row, once syncedCount has been updated.
	 */
	@SuppressWarnings("deprecation")
	public void notifyChange() {
		setChanged();
		notifyObservers();
	}

	@Override
	public void setContactPhoto(ContentResolver cr, byte[] photo, long id) {
		Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI, id);
		People.setPhotoData(cr, personUri, photo);
	}

	/**
	 * Must be called before the other methods, because they use cr without a null check.
	 */
	@Override
	public void setCr(ContentResolver cr) {
		this.cr = cr;
	}

	// 更新联系人的电话号码
	public void updata(Contact contact) {
		// Writes back only the name and the phone numbers, leaving emails, addresses, IM,
		// organizations, notes and the photo as they were. The update matches on _id =
		// contact.getId(), so an id that is not a People id changes no row.
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, contact.getDisplayName());
		cr.update(Contacts.People.CONTENT_URI, values, "_id = ?", new String[] { contact.getId() });

		ArrayList<Phone> phones;

		// 更新Phone表中的电话：每个号码写到该联系人同类型中还没写过的下一行
		phones = contact.getPhone();
		if (phones != null && phones.size() > 0) {
			// done records the phone row ids already written in this call. For example, with two
			// mobile numbers A and B and mobile rows 5 and 9, A goes to row 5, and B finds 5 in
			// done and goes to row 9. A third mobile number finds no free row and is not written,
			// because nothing is inserted, and rows that are not reached keep their old numbers.
			ArrayList<String> done = new ArrayList<String>();
			for (Phone phone : phones) {
				values.clear();
				values.put(Contacts.Phones.NUMBER, phone.getNumber());
				Cursor con = cr.query(Contacts.Phones.CONTENT_URI, new String[] { Contacts.Phones._ID }, "person = ? AND type = ?", new String[] { contact.getId(), phone.getType() + "" }, Contacts.Phones._ID);
				if (con != null) {
					while (con.moveToNext()) {
						String rowId = con.getString(0);
						if (!done.contains(rowId)) {
							done.add(rowId);
							cr.update(Contacts.Phones.CONTENT_URI, values, "_id = ?", new String[] { rowId });
							break;
						}
					}
					con.close();
				}
			}
		}
	}

}
