/*
 * Pairs a StatusCode with a Bundle of response data and offers typed lookups into that Bundle. The
 * empty constructor gives a null status with an empty Bundle; the other constructor takes both as
 * given.
 */
package com.galnovel.tx.model;

import android.os.Bundle;

/**
 * com.obnelin.* 广播带来的服务器应答：状态和数据。
 */
public class ServerRsp {

	/**
	 * The server response outcomes, from general results such as RSP_OK to errors specific to
	 * binding, profile changes and groups.
	 */
	public enum StatusCode {
		RSP_OK, DONE, OPT_FAILED, SERVER_BUSY, NO_PERMISSION, USER_NO_EXIST, BLOCK_FAILED, BUDDY_THAN_LIMIT,
		REQ_THAN_LIMIT, PWD_INVALID, EMAIL_INVALID, EMAIL_HAS_BINDED, OTHER_BIND_THIS_EMAIL, MOBILE_INVALID,
		MOBILE_HAS_BINDED, OTHER_BIND_THIS_MOBILE, CHANGE_SIGN_SUCCESS, CHANGE_SIGN_FAILED, CHANGE_SIGN_NOTRULE,
		CHANGE_HOBBY_SUCCESS, CHANGE_HOBBY_FAILED, CHANGE_HOBBY_NOTRULE, CHANGE_JOB_SUCCESS, CHANGE_JOB_FAILED,
		CHANGE_JOB_NOTRULE, SYSTEM_MSG_VERIFY_FRIEND, SYSTEM_MSG_SET_ADMIN, SYSTEM_MSG_REQUEST_GROUP, FIND_NO_FRIEND,
		GROUP_FULL, GROUP_MODIFY_GROUP_NOT_EXIST, GROUP_MEMBER_OPT_NO_PERMISSION
	}

	private StatusCode statusCode;
	private Bundle bundle;

	public ServerRsp() {
		// The Bundle is created here so that the lookups below have a map to read.
		this(null, new Bundle());
	}

	public ServerRsp(StatusCode statusCode, Bundle bundle) {
		this.statusCode = statusCode;
		this.bundle = bundle;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Returns def when the key is missing or holds a value of another type.
	 */
	public int getInt(String key, int def) {
		return bundle.getInt(key, def);
	}

	/**
	 * Returns def when the key is missing or holds a value of another type.
	 */
	public boolean getBoolean(String key, boolean def) {
		return bundle.getBoolean(key, def);
	}

	/**
	 * Returns null when the key is missing.
	 */
	public String getString(String key) {
		return bundle.getString(key);
	}
}
