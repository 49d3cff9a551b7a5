package com.galnovel.tx.message;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovel.tx.data.TxDB;

/**
 * 一条消息(聊天、频道、群、短信/彩信)。
 */
public class TXMessage implements Parcelable {
	public long msg_id;
	public int msg_type;
	public String msg_body;
	public String msg_path;
	public String msg_url;
	public int read_state;
	public boolean was_me;
	public long send_time; // 推信消息为秒，短信/彩信为毫秒
	public long partner_id; // -1 = 短信/彩信
	public String partner_name;
	public String contacts_person_name;
	public String sms_address;

	public TXMessage() {
	}

	/**
	 * 按msg_id更新，没有则插入。
	 */
	public static void saveTXMessagetoDB(TXMessage m, ContentResolver cr) {
		ContentValues values = new ContentValues();
		values.put("msg_id", m.msg_id);
		values.put("msg_type", m.msg_type);
		values.put("msg_body", m.msg_body);
		values.put("msg_path", m.msg_path);
		values.put("msg_url", m.msg_url);
		values.put("read_state", m.read_state);
		values.put("was_me", m.was_me ? 1 : 0);
		values.put("send_time", m.send_time);
		values.put("partner_id", m.partner_id);
		values.put("partner_display_name", m.partner_name);
		values.put("contacts_person_name", m.contacts_person_name);
		if (cr.update(TxDB.Messages.CONTENT_URI, values, "msg_id=?", new String[] { "" + m.msg_id }) == 0) {
			cr.insert(TxDB.Messages.CONTENT_URI, values);
		}
	}

	public static TXMessage findTXMessageByMsgid(ContentResolver cr, String msgId) {
		TXMessage m = null;
		Cursor c = cr.query(TxDB.Messages.CONTENT_URI, null, "msg_id=?", new String[] { msgId }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				m = fetchOneMsg(c);
			}
			c.close();
		}
		return m;
	}

	/**
	 * 游标当前行的消息。
	 */
	public static TXMessage fetchOneMsg(Cursor c) {
		TXMessage m = new TXMessage();
		m.msg_id = c.getLong(c.getColumnIndex("msg_id"));
		m.msg_type = c.getInt(c.getColumnIndex("msg_type"));
		m.msg_body = c.getString(c.getColumnIndex("msg_body"));
		m.msg_path = c.getString(c.getColumnIndex("msg_path"));
		m.msg_url = c.getString(c.getColumnIndex("msg_url"));
		m.read_state = c.getInt(c.getColumnIndex("read_state"));
		m.was_me = c.getInt(c.getColumnIndex("was_me")) == 1;
		m.send_time = c.getLong(c.getColumnIndex("send_time"));
		m.partner_id = c.getLong(c.getColumnIndex("partner_id"));
		m.partner_name = c.getString(c.getColumnIndex("partner_display_name"));
		m.contacts_person_name = c.getString(c.getColumnIndex("contacts_person_name"));
		return m;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(msg_id);
		dest.writeInt(msg_type);
		dest.writeString(msg_body);
		dest.writeString(msg_path);
		dest.writeString(msg_url);
		dest.writeInt(read_state);
		dest.writeInt(was_me ? 1 : 0);
		dest.writeLong(send_time);
		dest.writeLong(partner_id);
		dest.writeString(partner_name);
		dest.writeString(contacts_person_name);
		dest.writeString(sms_address);
	}

	public static final Parcelable.Creator<TXMessage> CREATOR = new Parcelable.Creator<TXMessage>() {
		public TXMessage createFromParcel(Parcel in) {
			TXMessage m = new TXMessage();
			m.msg_id = in.readLong();
			m.msg_type = in.readInt();
			m.msg_body = in.readString();
			m.msg_path = in.readString();
			m.msg_url = in.readString();
			m.read_state = in.readInt();
			m.was_me = in.readInt() == 1;
			m.send_time = in.readLong();
			m.partner_id = in.readLong();
			m.partner_name = in.readString();
			m.contacts_person_name = in.readString();
			m.sms_address = in.readString();
			return m;
		}

		public TXMessage[] newArray(int size) {
			return new TXMessage[size];
		}
	};
}
