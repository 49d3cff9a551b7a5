package com.galnovel.tx.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovel.tx.TxData;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;

/**
 * 联系人/用户：推信用户(partner_id)或通讯录中的一个号码(contacts_person_id + phone)。
 */
public class TX implements Parcelable {
	public long partner_id;
	public String avatar_url;
	public int in_black_list = -1; // 0 = 已屏蔽
	public String phone;
	public int contacts_person_id;
	public String contacts_person_name;
	public String person_name_pinyin;
	public int phone_type;

	public TX() {
	}

	/**
	 * 通讯录联系人：已存的同号码记录(如同号码的推信用户)补上通讯录信息，否则新建；放入缓存。
	 */
	public static TX creatCS(TxData txdata, ContentResolver cr, int personId, String name, String number, String pinyin, int phoneType) {
		ArrayList<TX> list = fetchAllContacts(cr.query(TxDB.Tx.CONTENT_URI, null, "phone=?", new String[] { number }, null));
		TX tx;
		if (list.size() > 0) {
			tx = list.get(0);
		} else {
			tx = new TX();
			tx.phone = number;
		}
		tx.contacts_person_id = personId;
		tx.contacts_person_name = name;
		tx.person_name_pinyin = pinyin;
		tx.phone_type = phoneType;
		txdata.addTX(tx);
		return tx;
	}

	public static TX findTXByPartnerID4DB(long partnerId, ContentResolver cr) {
		ArrayList<TX> list = fetchAllContacts(cr.query(TxDB.Tx.CONTENT_URI, null, "partner_id=?", new String[] { "" + partnerId }, null));
		return list.size() > 0 ? list.get(0) : null;
	}

	public static void saveTXtoDB(TX tx, ContentResolver cr) {
		ContentValues values = new ContentValues();
		values.put("partner_id", tx.partner_id);
		values.put("avatar_url", tx.avatar_url);
		values.put("in_black_list", tx.in_black_list);
		values.put("phone", tx.phone);
		values.put("contacts_person_id", tx.contacts_person_id);
		values.put("contacts_person_name", tx.contacts_person_name);
		values.put("person_name_pinyin", tx.person_name_pinyin);
		values.put("phone_type", tx.phone_type);
		int rows;
		if (Utils.idNotInvalid(tx.partner_id)) {
			rows = cr.update(TxDB.Tx.CONTENT_URI, values, "partner_id=?", new String[] { "" + tx.partner_id });
		} else {
			rows = cr.update(TxDB.Tx.CONTENT_URI, values, "partner_id<=0 and contacts_person_id=? and phone=?", new String[] { "" + tx.contacts_person_id, tx.phone });
		}
		if (rows == 0) {
			cr.insert(TxDB.Tx.CONTENT_URI, values);
		}
	}

	/**
	 * 游标当前行的TX。
	 */
	public static TX fetchOneContacts(Cursor c) {
		TX tx = new TX();
		tx.partner_id = c.getLong(c.getColumnIndex("partner_id"));
		tx.avatar_url = c.getString(c.getColumnIndex("avatar_url"));
		tx.in_black_list = c.getInt(c.getColumnIndex("in_black_list"));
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
		if (c != null) {
			while (c.moveToNext()) {
				list.add(fetchOneContacts(c));
			}
			c.close();
		}
		return list;
	}

	/**
	 * 推信用户按partner_id，通讯录号码按联系人id和号码区分。
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TX)) {
			return false;
		}
		TX tx = (TX) o;
		if (Utils.idNotInvalid(partner_id) || Utils.idNotInvalid(tx.partner_id)) {
			return partner_id == tx.partner_id;
		}
		return contacts_person_id == tx.contacts_person_id && String.valueOf(phone).equals(String.valueOf(tx.phone));
	}

	@Override
	public int hashCode() {
		return Utils.idNotInvalid(partner_id) ? (int) partner_id : contacts_person_id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(partner_id);
		dest.writeString(avatar_url);
		dest.writeInt(in_black_list);
		dest.writeString(phone);
		dest.writeInt(contacts_person_id);
		dest.writeString(contacts_person_name);
		dest.writeString(person_name_pinyin);
		dest.writeInt(phone_type);
	}

	public static final Parcelable.Creator<TX> CREATOR = new Parcelable.Creator<TX>() {
		public TX createFromParcel(Parcel in) {
			TX tx = new TX();
			tx.partner_id = in.readLong();
			tx.avatar_url = in.readString();
			tx.in_black_list = in.readInt();
			tx.phone = in.readString();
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
