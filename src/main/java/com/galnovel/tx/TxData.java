package com.galnovel.tx;

import android.app.Application;

import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.MsgStat;

import java.util.ArrayList;

/**
 * 应用对象：登录用户、联系人缓存和会话摘要。
 */
public class TxData extends Application {
	public static final String PREFS_NAME = "com.galnovel.tx.sms_preferences";

	private ArrayList<TX> txList; // 已知的全部TX，首次使用时从数据库读入
	private ArrayList<MsgStat> msgStats = new ArrayList<MsgStat>();

	@Override
	public void onCreate() {
		super.onCreate();
		ContactAPI.getAPI().setCr(getContentResolver());
	}

	public long getUserID() {
		return Long.parseLong(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("userid", "-1"));
	}

	private ArrayList<TX> getTxList() {
		if (txList == null) {
			txList = TX.fetchAllContacts(getContentResolver().query(TxDB.Tx.CONTENT_URI, null, null, null, null));
		}
		return txList;
	}

	/**
	 * 放入缓存，替换同一个TX(TX.equals)。
	 */
	public synchronized void addTX(TX tx) {
		ArrayList<TX> list = getTxList();
		int i = list.indexOf(tx);
		if (i >= 0) {
			list.set(i, tx);
		} else {
			list.add(tx);
		}
	}

	/**
	 * 本地保存的通讯录TX；reload为true时先重读数据库。
	 */
	public synchronized ArrayList<TX> getLocalList(boolean reload) {
		if (reload) {
			txList = null;
		}
		ArrayList<TX> list = new ArrayList<TX>();
		for (TX tx : getTxList()) {
			if (tx.contacts_person_id > 0) {
				list.add(tx);
			}
		}
		return list;
	}

	public synchronized TX findLocalTXbyPhone(String number) {
		for (TX tx : getTxList()) {
			if (number.equals(tx.phone)) {
				return tx;
			}
		}
		return null;
	}

	/**
	 * 该号码的会话摘要；没有会话时返回一个不保存的新摘要。
	 */
	public synchronized MsgStat findMsgStatByPhone(String number) {
		for (MsgStat ms : msgStats) {
			for (String phone : ms.phones) {
				if (number.equals(phone)) {
					return ms;
				}
			}
		}
		MsgStat ms = new MsgStat();
		ms.phones = new String[] { number };
		return ms;
	}
}
