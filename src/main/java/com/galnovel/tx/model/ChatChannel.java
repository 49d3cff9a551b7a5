/*
 * A parcelable value object for one chat channel, with an id, texts, a people count, an icon URL
 * and the creator's uid. writeToParcel and CREATOR must keep the same field order for a channel to
 * survive being passed between components.
 */
package com.galnovel.tx.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 频道(按位置的聊天室)。
 */
public class ChatChannel implements Parcelable {
	private int channelId;
	private String subject;
	private String content;
	private int peopleNum;
	private String iconUrl;
	private long createUid;

	public ChatChannel() {
	}

	/**
	 * Only channelId can be changed after construction; the other fields have no setters.
	 */
	public ChatChannel(int channelId, String subject, String content, int peopleNum, String iconUrl, long createUid) {
		this.channelId = channelId;
		this.subject = subject;
		this.content = content;
		this.peopleNum = peopleNum;
		this.iconUrl = iconUrl;
		this.createUid = createUid;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public int getPeopleNum() {
		return peopleNum;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/** 创建者的用户id */
	public long getCreateUid() {
		return createUid;
	}

	@Override
	public int describeContents() {
		// There are no file descriptors, so the value is 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order and types written here must match the reads in createFromParcel exactly; a
		// mismatch shifts every later field.
		dest.writeInt(channelId);
		dest.writeString(subject);
		dest.writeString(content);
		dest.writeInt(peopleNum);
		dest.writeString(iconUrl);
		dest.writeLong(createUid);
	}

	public static final Parcelable.Creator<ChatChannel> CREATOR = new Parcelable.Creator<ChatChannel>() {
		public ChatChannel createFromParcel(Parcel in) {
			// Starts from the empty constructor and assigns the private fields directly, which is
			// allowed because the creator is nested in the class.
			ChatChannel c = new ChatChannel();
			c.channelId = in.readInt();
			c.subject = in.readString();
			c.content = in.readString();
			c.peopleNum = in.readInt();
			c.iconUrl = in.readString();
			c.createUid = in.readLong();
			return c;
		}

		// Used by Parcel to build typed arrays of channels.
		public ChatChannel[] newArray(int size) {
			return new ChatChannel[size];
		}
	};
}
