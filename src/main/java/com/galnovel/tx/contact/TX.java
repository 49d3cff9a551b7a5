/*
 * One record type serves both app users and address-book numbers. It is stored in the tx table of
 * TxDB, cached through TxData, and passed between components as a Parcelable. The static helpers
 * query the table with a ContentResolver and turn each cursor row into a TX through
 * fetchOneContacts. They write back through saveTXtoDB, which updates a matching row or inserts a
 * new one. Identity follows two keys: a valid partner_id, or, when there is none, the address-book
 * person id together with the phone number. equals, hashCode and the database match all use the
 * same split.
 */
package com.galnovel.tx.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovel.tx.TxData;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;

/**
 * 联系人/用户：应用用户(partner_id)或通讯录中的一个号码(contacts_person_id + phone)。
 */
public class TX implements Parcelable {
	/**
	 * Values that Utils.idNotInvalid rejects mark an entry that exists only in the address book.
	 */
	public long partner_id;
	public String nick_name;
	public String user_sign;
	public String hobby;
	public String job;
	public String email;
	public String avatar_url;
	public int avatar_ver;
	public String area; // "省;市"
	public String birthday = ""; // yyyyMMdd，"0"或""为未填
	public int age;
	public int sex; // 1 = 女
	public int blood_type = -1;
	public int auth; // 4 = 管理员
	public int in_black_list = -1; // 0 = 已屏蔽
	public boolean is_phone_bind;
	public boolean is_email_bind;
	public boolean is_friend = true; // false = 只因查看资料存下的用户，不是好友
	/**
	 * Travels in the parcel but is never written to or read from the database.
	 */
	public String token; // 登录令牌，只有TxData.getTxMe()有
	public String phone;
	public String display_name;
	public int contacts_person_id;
	public String contacts_person_name;
	/**
	 * Filled from the pinyin argument of creatTB or creatCS; neither method converts the name
	 * itself.
	 */
	public String person_name_pinyin;
	public int phone_type;

	public TX() {
	}

	/**
	 * 没有通讯录的应用用户：id、名字、电话、头像、签名、手机和邮箱是否绑定、名字的拼音。
	 */
	public static TX creatTB(long id, String name, String phone, String avatarUrl, String sign, boolean phoneBind,
			boolean emailBind, String pinyin) {
		TX tx = new TX();
		tx.partner_id = id;
		tx.nick_name = name;
		tx.phone = phone;
		tx.avatar_url = avatarUrl;
		tx.user_sign = sign;
		tx.is_phone_bind = phoneBind;
		tx.is_email_bind = emailBind;
		tx.person_name_pinyin = pinyin;
		return tx;
	}

	public void setPartnerId(long partnerId) {
		partner_id = partnerId;
	}

	public void setNickName(String nickName) {
		nick_name = nickName;
	}

	public void setAvatarUrl(String avatarUrl) {
		avatar_url = avatarUrl;
	}

	public void setSign(String sign) {
		user_sign = sign;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setContactsPersonName(String name) {
		contacts_person_name = name;
	}

	/**
	 * 通讯录联系人：已存的同号码记录(如同号码的应用用户)补上通讯录信息，否则新建；放入缓存。
	 */
	public static TX creatCS(TxData txdata, ContentResolver cr, int personId, String name, String number, String pinyin, int phoneType) {
		// Matches the number exactly as passed. The first stored row wins, even if it belongs to
		// another person.
		ArrayList<TX> list = fetchAllContacts(cr.query(TxDB.Tx.CONTENT_URI, null, "phone=?", new String[] { number }, null));
		TX tx;
		if (list.size() > 0) {
			tx = list.get(0);
		} else {
			tx = new TX();
			tx.phone = number;
		}
		// The address-book fields are overwritten on the found or new object in memory only;
		// nothing is written to the database here.
		tx.contacts_person_id = personId;
		tx.contacts_person_name = name;
		tx.person_name_pinyin = pinyin;
		tx.phone_type = phoneType;
		txdata.addTX(tx);
		return tx;
	}

	public static TX findTXByPartnerID4DB(long partnerId, ContentResolver cr) {
		// partnerId is bound as a string parameter. When several rows match, only the first is
		// returned.
		ArrayList<TX> list = fetchAllContacts(cr.query(TxDB.Tx.CONTENT_URI, null, "partner_id=?", new String[] { "" + partnerId }, null));
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 号码(按filterNumber比较)的TX，同号码多条时取该联系人的；没有时为null。
	 */
	public static TX findTXByphone(ContentResolver cr, int contactsPersonId, String phone) {
		// The query binds the filtered number, and findByPersonAndPhone filters again before
		// comparing, so both sides use the same form.
		return findByPersonAndPhone(fetchAllContacts(cr.query(TxDB.Tx.CONTENT_URI, null, "phone=?", new String[] { Utils.filterNumber(phone) }, null)),
				contactsPersonId, phone);
	}

	/**
	 * list中号码相同的TX，优先取contactsPersonId的。
	 */
	public static TX findByPersonAndPhone(ArrayList<TX> list, int contactsPersonId, String phone) {
		// Stored phones are compared as they are, so an entry matches only if it holds the
		// filtered number. Example: rows A (person 7) and B (person 9) hold the same number.
		// Searching with person 9 returns B; searching with person 5 returns A, the first match.
		String number = Utils.filterNumber(phone);
		TX found = null;
		for (TX tx : list) {
			if (number.equals(tx.phone)) {
				if (tx.contacts_person_id == contactsPersonId) {
					return tx;
				}
				if (found == null) {
					found = tx;
				}
			}
		}
		// Null for an empty list or when no number matches.
		return found;
	}

	/**
	 * 消息的对方：已存的应用用户或号码，没有时按消息内容新建。
	 */
	public static TX findTxByTxMessage(Context context, TXMessage m) {
		TX tx;
		// A valid partner id decides the lookup. Otherwise the SMS address and the address-book
		// person id are used.
		if (Utils.idNotInvalid(m.partner_id)) {
			tx = findTXByPartnerID4DB(m.partner_id, context.getContentResolver());
		} else {
			tx = findTXByphone(context.getContentResolver(), m.contacts_person_id, m.sms_address);
		}
		if (tx == null) {
			// The fallback TX is built from the message and not saved. display_name takes the
			// address-book name, or the nick name when Utils.isNull accepts that name.
			tx = new TX();
			tx.partner_id = m.partner_id;
			tx.nick_name = m.nick_name;
			tx.avatar_url = m.avatar_url;
			tx.phone = m.sms_address;
			tx.contacts_person_id = m.contacts_person_id;
			tx.contacts_person_name = m.contacts_person_name;
			tx.display_name = Utils.isNull(m.contacts_person_name) ? m.nick_name : m.contacts_person_name;
		}
		return tx;
	}

	public static void saveTXtoDB(TX tx, ContentResolver cr) {
		// Every column except token is written, with booleans as 1 or 0. A save therefore replaces
		// all stored fields with this object's values, nulls included.
		ContentValues values = new ContentValues();
		values.put("partner_id", tx.partner_id);
		values.put("nick_name", tx.nick_name);
		values.put("user_sign", tx.user_sign);
		values.put("hobby", tx.hobby);
		values.put("job", tx.job);
		values.put("email", tx.email);
		values.put("avatar_url", tx.avatar_url);
		values.put("avatar_ver", tx.avatar_ver);
		values.put("area", tx.area);
		values.put("birthday", tx.birthday);
		values.put("age", tx.age);
		values.put("sex", tx.sex);
		values.put("blood_type", tx.blood_type);
		values.put("auth", tx.auth);
		values.put("in_black_list", tx.in_black_list);
		values.put("is_phone_bind", tx.is_phone_bind ? 1 : 0);
		values.put("is_email_bind", tx.is_email_bind ? 1 : 0);
		values.put("is_friend", tx.is_friend ? 1 : 0);
		values.put("display_name", tx.display_name);
		values.put("phone", tx.phone);
		values.put("contacts_person_id", tx.contacts_person_id);
		values.put("contacts_person_name", tx.contacts_person_name);
		values.put("person_name_pinyin", tx.person_name_pinyin);
		values.put("phone_type", tx.phone_type);
		int rows;
		// The update uses the same key split as equals. For an address-book entry the row must
		// also have partner_id<=0, so a row already linked to an app user is never changed by this
		// branch.
		if (Utils.idNotInvalid(tx.partner_id)) {
			rows = cr.update(TxDB.Tx.CONTENT_URI, values, "partner_id=?", new String[] { "" + tx.partner_id });
		} else {
			rows = cr.update(TxDB.Tx.CONTENT_URI, values, "partner_id<=0 and contacts_person_id=? and phone=?", new String[] { "" + tx.contacts_person_id, tx.phone });
		}
		// If no row was updated there is no record yet, so one is inserted. A second save of the
		// same TX then updates that row.
		if (rows == 0) {
			cr.insert(TxDB.Tx.CONTENT_URI, values);
		}
	}

	/**
	 * 下载头像后记下它的地址。flag("1"为已下载)没有对应的列，不保存。
	 */
	public static int updateAvatarUrl(long partnerId, ContentResolver cr, String url, String flag) {
		ContentValues values = new ContentValues();
		values.put("avatar_url", url);
		// Returns the number of rows updated, which is 0 when partnerId has no row.
		return cr.update(TxDB.Tx.CONTENT_URI, values, "partner_id=?", new String[] { "" + partnerId });
	}

	/**
	 * 游标当前行的TX。
	 */
	public static TX fetchOneContacts(Cursor c) {
		TX tx = new TX();
		// The query must select every column read here; a missing column gives index -1.
		tx.partner_id = c.getLong(c.getColumnIndex("partner_id"));
		tx.nick_name = c.getString(c.getColumnIndex("nick_name"));
		tx.user_sign = c.getString(c.getColumnIndex("user_sign"));
		tx.hobby = c.getString(c.getColumnIndex("hobby"));
		tx.job = c.getString(c.getColumnIndex("job"));
		tx.email = c.getString(c.getColumnIndex("email"));
		tx.avatar_url = c.getString(c.getColumnIndex("avatar_url"));
		tx.avatar_ver = c.getInt(c.getColumnIndex("avatar_ver"));
		tx.area = c.getString(c.getColumnIndex("area"));
		String birthday = c.getString(c.getColumnIndex("birthday"));
		// A null birthday becomes "", keeping the field's default.
		tx.birthday = birthday == null ? "" : birthday;
		tx.age = c.getInt(c.getColumnIndex("age"));
		tx.sex = c.getInt(c.getColumnIndex("sex"));
		tx.blood_type = c.getInt(c.getColumnIndex("blood_type"));
		tx.auth = c.getInt(c.getColumnIndex("auth"));
		tx.in_black_list = c.getInt(c.getColumnIndex("in_black_list"));
		// A flag is true only for a stored 1, matching how saveTXtoDB writes it.
		tx.is_phone_bind = c.getInt(c.getColumnIndex("is_phone_bind")) == 1;
		tx.is_email_bind = c.getInt(c.getColumnIndex("is_email_bind")) == 1;
		tx.is_friend = c.getInt(c.getColumnIndex("is_friend")) == 1;
		tx.display_name = c.getString(c.getColumnIndex("display_name"));
		tx.phone = c.getString(c.getColumnIndex("phone"));
		tx.contacts_person_id = c.getInt(c.getColumnIndex("contacts_person_id"));
		tx.contacts_person_name = c.getString(c.getColumnIndex("contacts_person_name"));
		tx.person_name_pinyin = c.getString(c.getColumnIndex("person_name_pinyin"));
		tx.phone_type = c.getInt(c.getColumnIndex("phone_type"));
		return tx;
	}

	/**
	 * 全部行，读完关闭游标。
	 */
	public static ArrayList<TX> fetchAllContacts(Cursor c) {
		ArrayList<TX> list = new ArrayList<TX>();
		// A null cursor yields an empty list.
		if (c != null) {
			while (c.moveToNext()) {
				list.add(fetchOneContacts(c));
			}
			// The cursor is closed here, so callers must not use it afterwards.
			c.close();
		}
		return list;
	}

	/**
	 * 应用用户按partner_id，通讯录号码按联系人id和号码区分。
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TX)) {
			return false;
		}
		TX tx = (TX) o;
		// If either side has a valid partner id, only the partner ids are compared, so an app user
		// never equals an entry that exists only in the address book. Otherwise the person id and
		// the phone must both match, and two null phones count as equal through String.valueOf.
		if (Utils.idNotInvalid(partner_id) || Utils.idNotInvalid(tx.partner_id)) {
			return partner_id == tx.partner_id;
		}
		return contacts_person_id == tx.contacts_person_id && String.valueOf(phone).equals(String.valueOf(tx.phone));
	}

	@Override
	public int hashCode() {
		// Uses the same split as equals. Casting the long id to int can cause collisions but never
		// breaks the equals contract.
		return Utils.idNotInvalid(partner_id) ? (int) partner_id : contacts_person_id;
	}

	@Override
	public int describeContents() {
		// 0, because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match createFromParcel exactly, because a Parcel is read back
		// by position. A new field must go in at the same place in both.
		dest.writeLong(partner_id);
		dest.writeString(nick_name);
		dest.writeString(user_sign);
		dest.writeString(hobby);
		dest.writeString(job);
		dest.writeString(email);
		dest.writeString(avatar_url);
		dest.writeInt(avatar_ver);
		dest.writeString(area);
		dest.writeString(birthday);
		dest.writeInt(age);
		dest.writeInt(sex);
		dest.writeInt(blood_type);
		dest.writeInt(auth);
		dest.writeInt(in_black_list);
		dest.writeInt(is_phone_bind ? 1 : 0);
		dest.writeInt(is_email_bind ? 1 : 0);
		dest.writeInt(is_friend ? 1 : 0);
		dest.writeString(token);
		dest.writeString(phone);
		dest.writeString(display_name);
		dest.writeInt(contacts_person_id);
		dest.writeString(contacts_person_name);
		dest.writeString(person_name_pinyin);
		dest.writeInt(phone_type);
	}

	public static final Parcelable.Creator<TX> CREATOR = new Parcelable.Creator<TX>() {
		public TX createFromParcel(Parcel in) {
			TX tx = new TX();
			tx.partner_id = in.readLong();
			tx.nick_name = in.readString();
			tx.user_sign = in.readString();
			tx.hobby = in.readString();
			tx.job = in.readString();
			tx.email = in.readString();
			tx.avatar_url = in.readString();
			tx.avatar_ver = in.readInt();
			tx.area = in.readString();
			tx.birthday = in.readString();
			tx.age = in.readInt();
			tx.sex = in.readInt();
			tx.blood_type = in.readInt();
			tx.auth = in.readInt();
			tx.in_black_list = in.readInt();
			tx.is_phone_bind = in.readInt() == 1;
			tx.is_email_bind = in.readInt() == 1;
			tx.is_friend = in.readInt() == 1;
			tx.token = in.readString();
			tx.phone = in.readString();
			tx.display_name = in.readString();
			tx.contacts_person_id = in.readInt();
			tx.contacts_person_name = in.readString();
			tx.person_name_pinyin = in.readString();
			tx.phone_type = in.readInt();
			return tx;
		}

		public TX[] newArray(int size) {
			return new TX[size];
		}
	};
}
