/*
 * Holds one message of any kind and moves it between three forms: factory methods build new ones,
 * saveTXMessagetoDB and fetchOneMsg map fields to and from TxDB.Messages columns, and
 * writeToParcel with CREATOR passes them between components. The creat helpers stamp a fresh
 * msg_id from the stored user id, while the SMS and MMS factories leave msg_id at 0 and set
 * partner_id to -1. Column lists and parcel order are kept in step by hand, so a new field must be
 * added to save, fetch, write and read alike. uri, parts, bitmap and partData travel only by
 * parcel, and the two cache fields only in memory.
 */
package com.galnovel.tx.message;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovel.tx.TxData;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 一条消息(聊天、频道、群、短信/彩信)。
 * msg_type：1 文字，2 位置，3 图片，4 语音，5 名片，6 短信，7 彩信；频道/群 20 文字，21 位置，22 图片，23 语音，
 * 24 通讯录名片，25 用户名片，26 系统提示，28 本地定位提示；41-47 群通知；103 外层，内层类型为msg_type2。
 * 收到的消息read_state为2时未读，标为已读是3。
 */
public class TXMessage implements Parcelable {
	/**
	 * Key for saveTXMessagetoDB's update-or-insert and for findTXMessageByMsgid; creat fills it
	 * from Utils.createMsgId.
	 */
	public long msg_id;
	public int msg_type;
	public int msg_type2;
	public String msg_body;
	public String msg_path;
	public String msg_url; // tsHost:tsPort:path:time
	public String msg_subject;
	public String geo; // "纬度,经度"
	public int read_state;
	public boolean was_me;
	public long send_time; // 应用消息为秒，短信/彩信为毫秒
	public long partner_id; // -1 = 短信/彩信
	public String partner_name;
	public String partner_phone;
	public String nick_name;
	public String avatar_url;
	public long group_id;
	public String group_name;
	public String group_avatars_url;
	public long group_id_notice;
	public String rs; // 入群申请的附言
	public String sn;
	public String ac;
	public int op = -1; // 入群申请：-1 待处理，1 已同意，2 已拒绝
	public long sns_id;
	public long tcard_id;
	public String tcard_name;
	public String tcard_avatar_url;
	public String tcard_sign;
	public String tcard_phone;
	public int tcard_sex;
	public int contacts_person_id;
	public String contacts_person_name;
	public String sms_address;
	public int threadId;
	public int mmssmsId;
	public int upDataState; // 0 无，1 传输中，2 完成，3 失败，4 未下载
	public int upDataProgress; // 传输进度(百分比)
	public int PlayAudio;
	public int audio_times;
	public int lbs_direction;
	public double lbs_distance;
	/**
	 * Parceled but not stored, like upDataProgress and PlayAudio, so a message read back from the
	 * database has it false.
	 */
	public boolean isShowDate;
	/**
	 * Stored and parceled; MsgStat.filterTXList reads only rows where it is 0.
	 */
	private int channelId;

	// 以下不存库
	public SoftReference<Bitmap> cacheImg;
	/**
	 * Neither cache field is written to the parcel or the database, so both are null on any copy
	 * made by CREATOR or fetchOneMsg.
	 */
	public CharSequence cache_charSequence;
	/**
	 * uri, parts, bitmap and partData cross parcels but are never saved to the database.
	 */
	public Uri uri;
	public Uri[] parts;
	public Bitmap bitmap;
	public byte[] partData;

	public TXMessage() {
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public int getChannelId() {
		return channelId;
	}

	/**
	 * 自己的用户id。
	 */
	public static String getUser_id(Context c) {
		// Reads "userid" from the app preferences, giving "-1" when none is stored.
		return c.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).getString("userid", "-1");
	}

	/**
	 * Only id, type, body, direction, read state and time are set; every other field keeps its
	 * default, e.g. op stays -1.
	 */
	private static TXMessage creat(Context c, int type, String body, boolean wasMe, int readState, long time) {
		TXMessage m = new TXMessage();
		m.msg_id = Utils.createMsgId(getUser_id(c));
		m.msg_type = type;
		m.msg_body = body;
		m.was_me = wasMe;
		m.read_state = readState;
		m.send_time = time;
		return m;
	}

	private static TXMessage creatGroup(Context c, int type, long groupId, String groupName, String groupAvatarUrl, String body,
			int readState, long time) {
		// Always marked as sent by me; only creatGroupCommonSms changes was_me afterwards, so geo,
		// image, audio and card group messages from these factories are outgoing.
		TXMessage m = creat(c, type, body, true, readState, time);
		m.group_id = groupId;
		m.group_name = groupName;
		m.group_avatars_url = groupAvatarUrl;
		return m;
	}

	public static TXMessage creatGroupCommonSms(Context c, long groupId, String groupName, String groupAvatarUrl, String body,
			boolean wasMe, int readState, long time) {
		TXMessage m = creatGroup(c, 20, groupId, groupName, groupAvatarUrl, body, readState, time);
		m.was_me = wasMe;
		return m;
	}

	public static TXMessage creatGroupGeoSms(Context c, long groupId, String groupName, String groupAvatarUrl, String geo,
			int readState, long time) {
		// Body is empty rather than null; the content lives in geo.
		TXMessage m = creatGroup(c, 21, groupId, groupName, groupAvatarUrl, "", readState, time);
		m.geo = geo;
		return m;
	}

	public static TXMessage creatGroupImageEms(Context c, long groupId, String groupName, String groupAvatarUrl, String imgPath,
			String url, int readState, long time) {
		TXMessage m = creatGroup(c, 22, groupId, groupName, groupAvatarUrl, "", readState, time);
		m.msg_path = imgPath;
		m.msg_url = url;
		return m;
	}

	/**
	 * 语音消息；format为文件格式(如"amr")，录音文件由录音结束后填入msg_path。
	 */
	public static TXMessage creatGroupAudioEms(Context c, long groupId, String groupName, String groupAvatarUrl, String path,
			String url, long size, long audioTimes, String format, int readState, long time) {
		TXMessage m = creatGroup(c, 23, groupId, groupName, groupAvatarUrl, "", readState, time);
		m.msg_path = path;
		m.msg_url = url;
		// Narrowed to int since audio_times is an int field.
		m.audio_times = (int) audioTimes;
		return m;
	}

	/**
	 * 通讯录名片(vcf文件)。
	 */
	public static TXMessage creatGroupCardEms(Context c, String personName, long groupId, String groupName, String groupAvatarUrl,
			String vcfPath, String url, int readState, long time) {
		// The person name doubles as the body, so text-based views show it.
		TXMessage m = creatGroup(c, 24, groupId, groupName, groupAvatarUrl, personName, readState, time);
		m.contacts_person_name = personName;
		m.msg_path = vcfPath;
		m.msg_url = url;
		return m;
	}

	/**
	 * 应用用户名片。
	 */
	public static TXMessage creatGroupTCardEms(Context c, String name, long groupId, String groupName, String groupAvatarUrl,
			String nick, long partnerId, String sign, int sex, String phone, String avatarUrl, int readState, long time) {
		// name becomes the body while nick becomes tcard_name; partnerId is stored as tcard_id.
		TXMessage m = creatGroup(c, 25, groupId, groupName, groupAvatarUrl, name, readState, time);
		m.tcard_name = nick;
		m.tcard_id = partnerId;
		m.tcard_sign = sign;
		m.tcard_sex = sex;
		m.tcard_phone = phone;
		m.tcard_avatar_url = avatarUrl;
		return m;
	}

	/**
	 * 一对一的文字消息。
	 */
	public static TXMessage creatCommonSms(Context c, long partnerId, String partnerName, String partnerPhone, String body,
			boolean wasMe, int readState, long time) {
		TXMessage m = creat(c, 1, body, wasMe, readState, time);
		m.partner_id = partnerId;
		m.partner_name = partnerName;
		m.partner_phone = partnerPhone;
		return m;
	}

	public static TXMessage createSmsMsg(int personId, String address, String personName, String body, boolean wasMe,
			int readState, long date) {
		// No msg_id is generated, so it stays 0; partner_id -1 marks SMS/MMS and date is in
		// milliseconds.
		TXMessage m = new TXMessage();
		m.msg_type = 6;
		m.partner_id = -1;
		m.contacts_person_id = personId;
		m.sms_address = address;
		m.contacts_person_name = personName;
		m.msg_body = body;
		m.was_me = wasMe;
		m.read_state = readState;
		m.send_time = date;
		return m;
	}

	public static TXMessage createMmsMsg(int personId, String address, String personName, String subject, String body,
			boolean wasMe, int readState, long date) {
		// Built as an SMS, then retyped to 7 with its subject.
		TXMessage m = createSmsMsg(personId, address, personName, body, wasMe, readState, date);
		m.msg_type = 7;
		m.msg_subject = subject;
		return m;
	}

	/**
	 * 按msg_id更新，没有则插入。
	 */
	public static void saveTXMessagetoDB(TXMessage m, ContentResolver cr) {
		// Writes every persisted field; partner_name goes to column partner_display_name, while
		// upDataProgress, PlayAudio, isShowDate and the cache and attachment fields are left out.
		ContentValues values = new ContentValues();
		values.put("msg_id", m.msg_id);
		values.put("msg_type", m.msg_type);
		values.put("msg_type2", m.msg_type2);
		values.put("msg_body", m.msg_body);
		values.put("msg_path", m.msg_path);
		values.put("msg_url", m.msg_url);
		values.put("msg_subject", m.msg_subject);
		values.put("geo", m.geo);
		values.put("read_state", m.read_state);
		values.put("was_me", m.was_me ? 1 : 0);
		values.put("send_time", m.send_time);
		values.put("partner_id", m.partner_id);
		values.put("partner_display_name", m.partner_name);
		values.put("partner_phone", m.partner_phone);
		values.put("nick_name", m.nick_name);
		values.put("avatar_url", m.avatar_url);
		values.put("group_id", m.group_id);
		values.put("group_name", m.group_name);
		values.put("group_avatars_url", m.group_avatars_url);
		values.put("group_id_notice", m.group_id_notice);
		values.put("rs", m.rs);
		values.put("sn", m.sn);
		values.put("ac", m.ac);
		values.put("op", m.op);
		values.put("sns_id", m.sns_id);
		values.put("tcard_id", m.tcard_id);
		values.put("tcard_name", m.tcard_name);
		values.put("tcard_avatar_url", m.tcard_avatar_url);
		values.put("tcard_sign", m.tcard_sign);
		values.put("tcard_phone", m.tcard_phone);
		values.put("tcard_sex", m.tcard_sex);
		values.put("contacts_person_id", m.contacts_person_id);
		values.put("contacts_person_name", m.contacts_person_name);
		values.put("sms_address", m.sms_address);
		values.put("thread_id", m.threadId);
		values.put("mmssms_id", m.mmssmsId);
		values.put("updata_state", m.upDataState);
		values.put("audio_times", m.audio_times);
		values.put("lbs_direction", m.lbs_direction);
		values.put("lbs_distance", m.lbs_distance);
		values.put("channel_id", m.channelId);
		// Update first; when no row has this msg_id, e.g. msg_id 42 not yet stored, the values are
		// inserted as a new row.
		if (cr.update(TxDB.Messages.CONTENT_URI, values, "msg_id=?", new String[] { "" + m.msg_id }) == 0) {
			cr.insert(TxDB.Messages.CONTENT_URI, values);
		}
	}

	public static void saveTXMessagetoDB(TXMessage m, TxData d) {
		saveTXMessagetoDB(m, d.getContentResolver());
	}

	public static TXMessage findTXMessageByMsgid(ContentResolver cr, String msgId) {
		// Returns the first matching row, or null when none matches or the query gives no cursor;
		// fetchAllDBMsgs closes any cursor it gets.
		ArrayList<TXMessage> list = fetchAllDBMsgs(cr.query(TxDB.Messages.CONTENT_URI, null, "msg_id=?", new String[] { msgId }, null));
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 全部群通知(41-47)，新的在前。
	 */
	public static List<TXMessage> getSLGroupNoticeList(ContentResolver cr) {
		return fetchAllDBMsgs(cr.query(TxDB.Messages.CONTENT_URI, null, "msg_type>=? and msg_type<=?", new String[] { "41", "47" },
				"send_time desc"));
	}

	/**
	 * 游标当前行的消息。
	 */
	public static TXMessage fetchOneMsg(Cursor c) {
		// Reads the columns saveTXMessagetoDB writes, from the cursor's current row without moving
		// it; fields without a column keep defaults, e.g. upDataProgress 0.
		TXMessage m = new TXMessage();
		m.msg_id = c.getLong(c.getColumnIndex("msg_id"));
		m.msg_type = c.getInt(c.getColumnIndex("msg_type"));
		m.msg_type2 = c.getInt(c.getColumnIndex("msg_type2"));
		m.msg_body = c.getString(c.getColumnIndex("msg_body"));
		m.msg_path = c.getString(c.getColumnIndex("msg_path"));
		m.msg_url = c.getString(c.getColumnIndex("msg_url"));
		m.msg_subject = c.getString(c.getColumnIndex("msg_subject"));
		m.geo = c.getString(c.getColumnIndex("geo"));
		m.read_state = c.getInt(c.getColumnIndex("read_state"));
		m.was_me = c.getInt(c.getColumnIndex("was_me")) == 1;
		m.send_time = c.getLong(c.getColumnIndex("send_time"));
		m.partner_id = c.getLong(c.getColumnIndex("partner_id"));
		m.partner_name = c.getString(c.getColumnIndex("partner_display_name"));
		m.partner_phone = c.getString(c.getColumnIndex("partner_phone"));
		m.nick_name = c.getString(c.getColumnIndex("nick_name"));
		m.avatar_url = c.getString(c.getColumnIndex("avatar_url"));
		m.group_id = c.getLong(c.getColumnIndex("group_id"));
		m.group_name = c.getString(c.getColumnIndex("group_name"));
		m.group_avatars_url = c.getString(c.getColumnIndex("group_avatars_url"));
		m.group_id_notice = c.getLong(c.getColumnIndex("group_id_notice"));
		m.rs = c.getString(c.getColumnIndex("rs"));
		m.sn = c.getString(c.getColumnIndex("sn"));
		m.ac = c.getString(c.getColumnIndex("ac"));
		m.op = c.getInt(c.getColumnIndex("op"));
		m.sns_id = c.getLong(c.getColumnIndex("sns_id"));
		m.tcard_id = c.getLong(c.getColumnIndex("tcard_id"));
		m.tcard_name = c.getString(c.getColumnIndex("tcard_name"));
		m.tcard_avatar_url = c.getString(c.getColumnIndex("tcard_avatar_url"));
		m.tcard_sign = c.getString(c.getColumnIndex("tcard_sign"));
		m.tcard_phone = c.getString(c.getColumnIndex("tcard_phone"));
		m.tcard_sex = c.getInt(c.getColumnIndex("tcard_sex"));
		m.contacts_person_id = c.getInt(c.getColumnIndex("contacts_person_id"));
		m.contacts_person_name = c.getString(c.getColumnIndex("contacts_person_name"));
		m.sms_address = c.getString(c.getColumnIndex("sms_address"));
		m.threadId = c.getInt(c.getColumnIndex("thread_id"));
		m.mmssmsId = c.getInt(c.getColumnIndex("mmssms_id"));
		m.upDataState = c.getInt(c.getColumnIndex("updata_state"));
		m.audio_times = c.getInt(c.getColumnIndex("audio_times"));
		m.lbs_direction = c.getInt(c.getColumnIndex("lbs_direction"));
		m.lbs_distance = c.getDouble(c.getColumnIndex("lbs_distance"));
		m.channelId = c.getInt(c.getColumnIndex("channel_id"));
		return m;
	}

	/**
	 * 全部行，读完关闭游标。
	 */
	public static ArrayList<TXMessage> fetchAllDBMsgs(Cursor c) {
		// A null cursor yields an empty list; a non-null cursor is closed here, so the caller must
		// not use it afterwards.
		ArrayList<TXMessage> list = new ArrayList<TXMessage>();
		if (c != null) {
			while (c.moveToNext()) {
				list.add(fetchOneMsg(c));
			}
			c.close();
		}
		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match createFromParcel exactly, field by field; a mismatch shifts every
		// later read.
		dest.writeLong(msg_id);
		dest.writeInt(msg_type);
		dest.writeInt(msg_type2);
		dest.writeString(msg_body);
		dest.writeString(msg_path);
		dest.writeString(msg_url);
		dest.writeString(msg_subject);
		dest.writeString(geo);
		dest.writeInt(read_state);
		// Booleans travel as ints, 1 for true.
		dest.writeInt(was_me ? 1 : 0);
		dest.writeLong(send_time);
		dest.writeLong(partner_id);
		dest.writeString(partner_name);
		dest.writeString(partner_phone);
		dest.writeString(nick_name);
		dest.writeString(avatar_url);
		dest.writeLong(group_id);
		dest.writeString(group_name);
		dest.writeString(group_avatars_url);
		dest.writeLong(group_id_notice);
		dest.writeString(rs);
		dest.writeString(sn);
		dest.writeString(ac);
		dest.writeInt(op);
		dest.writeLong(sns_id);
		dest.writeLong(tcard_id);
		dest.writeString(tcard_name);
		dest.writeString(tcard_avatar_url);
		dest.writeString(tcard_sign);
		dest.writeString(tcard_phone);
		dest.writeInt(tcard_sex);
		dest.writeInt(contacts_person_id);
		dest.writeString(contacts_person_name);
		dest.writeString(sms_address);
		dest.writeInt(threadId);
		dest.writeInt(mmssmsId);
		dest.writeInt(upDataState);
		dest.writeInt(upDataProgress);
		dest.writeInt(PlayAudio);
		dest.writeInt(audio_times);
		dest.writeInt(lbs_direction);
		dest.writeDouble(lbs_distance);
		dest.writeInt(isShowDate ? 1 : 0);
		dest.writeInt(channelId);
		dest.writeParcelable(uri, flags);
		// A null array is written with a marker that createTypedArray turns back into null.
		dest.writeTypedArray(parts, flags);
		dest.writeParcelable(bitmap, flags);
		dest.writeByteArray(partData);
	}

	public static final Parcelable.Creator<TXMessage> CREATOR = new Parcelable.Creator<TXMessage>() {
		public TXMessage createFromParcel(Parcel in) {
			// Reads back in the same order writeToParcel wrote.
			TXMessage m = new TXMessage();
			m.msg_id = in.readLong();
			m.msg_type = in.readInt();
			m.msg_type2 = in.readInt();
			m.msg_body = in.readString();
			m.msg_path = in.readString();
			m.msg_url = in.readString();
			m.msg_subject = in.readString();
			m.geo = in.readString();
			m.read_state = in.readInt();
			m.was_me = in.readInt() == 1;
			m.send_time = in.readLong();
			m.partner_id = in.readLong();
			m.partner_name = in.readString();
			m.partner_phone = in.readString();
			m.nick_name = in.readString();
			m.avatar_url = in.readString();
			m.group_id = in.readLong();
			m.group_name = in.readString();
			m.group_avatars_url = in.readString();
			m.group_id_notice = in.readLong();
			m.rs = in.readString();
			m.sn = in.readString();
			m.ac = in.readString();
			m.op = in.readInt();
			m.sns_id = in.readLong();
			m.tcard_id = in.readLong();
			m.tcard_name = in.readString();
			m.tcard_avatar_url = in.readString();
			m.tcard_sign = in.readString();
			m.tcard_phone = in.readString();
			m.tcard_sex = in.readInt();
			m.contacts_person_id = in.readInt();
			m.contacts_person_name = in.readString();
			m.sms_address = in.readString();
			m.threadId = in.readInt();
			m.mmssmsId = in.readInt();
			m.upDataState = in.readInt();
			m.upDataProgress = in.readInt();
			m.PlayAudio = in.readInt();
			m.audio_times = in.readInt();
			m.lbs_direction = in.readInt();
			m.lbs_distance = in.readDouble();
			m.isShowDate = in.readInt() == 1;
			m.channelId = in.readInt();
			// Uri and Bitmap are read with their own class loaders so readParcelable can find
			// their creators.
			m.uri = in.readParcelable(Uri.class.getClassLoader());
			m.parts = in.createTypedArray(Uri.CREATOR);
			m.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
			m.partData = in.createByteArray();
			return m;
		}

		public TXMessage[] newArray(int size) {
			return new TXMessage[size];
		}
	};
}
