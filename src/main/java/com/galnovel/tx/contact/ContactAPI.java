/*
 * Abstract facade over the phone address book: contact lookup, editing, insertion, photos, and
 * syncing into TX records. getAPI hands out one lazily created shared instance. Sync progress is
 * published through the Observable base together with the public counters.
 */
package com.galnovel.tx.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.galnovel.tx.TxData;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * 手机通讯录接口；同步进度(totalCount/syncedCount)通过Observable通知。
 */
public abstract class ContactAPI extends Observable {
	public static final int ADD_CONTACT = 1;
	public static final int EDIT_CONTACT = 2;

	/**
	 * Created on the first getAPI call and then kept in this static field; it is never replaced
	 * afterwards.
	 */
	private static ContactAPI api;

	/**
	 * Public mutable counters with no locking; implementations and observers share them directly.
	 */
	public int totalCount;
	public int syncedCount;

	/**
	 * synchronized so that concurrent first calls cannot create two instances. Every caller gets
	 * the same ContactAPISdk3.
	 */
	public static synchronized ContactAPI getAPI() {
		if (api == null) {
			api = new ContactAPISdk3();
		}
		return api;
	}

	/**
	 * The abstract members carry no behaviour here; their meaning comes from the subclass that
	 * getAPI returns.
	 */
	public abstract ArrayList<TX> SyncContacts(TxData txdata, Context ctx, boolean syncAll);
	public abstract void addContact(Context context);
	public abstract boolean addTxToPhone(String peopleId, String ktxname, String number, String txname, Bitmap txnumber);
	public abstract void delPhone(Context context, String phone, String contactId);
	public abstract void editContact(Context context, long personId);
	public abstract void editContact(Context context, String name);
	public abstract ArrayList<String> getAllPhones(TxData txdata);
	public abstract Contact getContact(Context ctx, Uri uri);
	public abstract int getContactCount(Context context);
	public abstract Intent getContactIntent();
	public abstract Bitmap getContactPhoto(Context context, long id, Integer size);
	public abstract Uri getContactUri();
	public abstract ContentResolver getCr();
	public abstract String[] getIDAndNameByPhone(String phone);
	public abstract ArrayList<Phone> getPhoneNumbers(String contactId);
	public abstract ArrayList<String> getPhones(String contactId);
	public abstract boolean insert(Context context, String phone);
	public abstract boolean insert(Context context, String phone, String name);
	public abstract boolean insert(Contact contact);
	public abstract void lookContact(Context context, long id);
	public abstract Contact newContact(Cursor con, Context ctx);
	public abstract Contact newContact(String contactId, Context ctx);
	public abstract List<String> newContactIdList();
	public abstract ContactList newContactList(Context ctx);
	public abstract ContactList newContactSimplifiedList(Context ctx);
	public abstract void setContactPhoto(ContentResolver cr, byte[] photo, long id);
	public abstract void setCr(ContentResolver cr);
	public abstract void updata(Contact contact);
}
