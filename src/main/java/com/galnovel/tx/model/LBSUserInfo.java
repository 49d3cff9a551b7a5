/*
 * A parcelable, read-only record of a nearby user, with identity, profile texts, sex, age and
 * distance. All fields are set by the constructor or by unparcelling; there are no setters.
 * writeToParcel and CREATOR must keep the same order of the eight fields.
 */
package com.galnovel.tx.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 频道里的附近用户。
 */
public class LBSUserInfo implements Parcelable {
	private int uid;
	private String avatar;
	private String nickName;
	private String area;
	private String signature;
	private int sex; // 0 = 男
	private int age;
	private double dist; // 距离，米

	public LBSUserInfo() {
	}

	/**
	 * The only way to set the fields, apart from unparcelling.
	 */
	public LBSUserInfo(int uid, String avatar, String nickName, String area, String signature, int sex, int age, double dist) {
		this.uid = uid;
		this.avatar = avatar;
		this.nickName = nickName;
		this.area = area;
		this.signature = signature;
		this.sex = sex;
		this.age = age;
		this.dist = dist;
	}

	public int getUid() {
		return uid;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getNickName() {
		return nickName;
	}

	public String getArea() {
		return area;
	}

	public String getSignature() {
		return signature;
	}

	public int getSex() {
		return sex;
	}

	public int getAge() {
		return age;
	}

	public double getDist() {
		return dist;
	}

	@Override
	public int describeContents() {
		// There are no file descriptors, so the value is 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The sequence is int, four strings, int, int, double; createFromParcel must read in this
		// same sequence.
		dest.writeInt(uid);
		dest.writeString(avatar);
		dest.writeString(nickName);
		dest.writeString(area);
		dest.writeString(signature);
		dest.writeInt(sex);
		dest.writeInt(age);
		// Written as a double, so fractional metres are kept.
		dest.writeDouble(dist);
	}

	public static final Parcelable.Creator<LBSUserInfo> CREATOR = new Parcelable.Creator<LBSUserInfo>() {
		public LBSUserInfo createFromParcel(Parcel in) {
			// Fields are assigned directly, in the same order they were written.
			LBSUserInfo u = new LBSUserInfo();
			u.uid = in.readInt();
			u.avatar = in.readString();
			u.nickName = in.readString();
			u.area = in.readString();
			u.signature = in.readString();
			u.sex = in.readInt();
			u.age = in.readInt();
			u.dist = in.readDouble();
			return u;
		}

		public LBSUserInfo[] newArray(int size) {
			// Used by Parcel to build typed arrays of users.
			return new LBSUserInfo[size];
		}
	};
}
