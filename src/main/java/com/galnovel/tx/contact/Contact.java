/*
 * Holds one address-book contact and moves its name and numbers to and from a minimal vCard file
 * under the app storage directory. Lists start empty, and the setters replace them wholesale.
 * Equality rests on id alone.
 */
package com.galnovel.tx.contact;

import android.content.Context;

import com.galnovel.tx.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * 手机通讯录中的一个联系人。
 */
public class Contact {
	private String id;
	private String displayName;
	private String pinyin = ""; // 姓名拼音，排序用
	private boolean hasPhone;
	private ArrayList<Phone> phone = new ArrayList<Phone>();
	private ArrayList<Email> email = new ArrayList<Email>();
	private ArrayList<String> notes = new ArrayList<String>();
	private ArrayList<Address> addresses = new ArrayList<Address>();
	private ArrayList<IM> imAddresses = new ArrayList<IM>();
	private ArrayList<Organization> organizations = new ArrayList<Organization>();
	private ArrayList<TX> txs = new ArrayList<TX>();
	private byte[] photoBytes;
	private String msgid; // 名片文件名

	public Contact(Context context) {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setHasPhone(boolean hasPhone) {
		this.hasPhone = hasPhone;
	}

	public ArrayList<Phone> getPhone() {
		return phone;
	}

	public void setPhone(ArrayList<Phone> phone) {
		this.phone = phone;
	}

	/**
	 * Appends to the current list, unlike setPhone, which replaces it.
	 */
	public void addPhones(ArrayList<Phone> phones) {
		phone.addAll(phones);
	}

	public ArrayList<Email> getEmail() {
		return email;
	}

	public void setEmail(ArrayList<Email> email) {
		this.email = email;
	}

	public ArrayList<String> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<String> notes) {
		this.notes = notes;
	}

	public ArrayList<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(ArrayList<Address> addresses) {
		this.addresses = addresses;
	}

	public ArrayList<IM> getImAddresses() {
		return imAddresses;
	}

	public void setImAddresses(ArrayList<IM> imAddresses) {
		this.imAddresses = imAddresses;
	}

	public ArrayList<Organization> getOrganizations() {
		return organizations;
	}

	public void setOrganizations(ArrayList<Organization> organizations) {
		this.organizations = organizations;
	}

	public byte[] getPhotoBytes() {
		return photoBytes;
	}

	public void addTXs(TX tx) {
		txs.add(tx);
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	/**
	 * 写成名片文件(vCard：姓名和号码)<存储目录>/cvf/<msgid>.vcf，失败返回false。
	 */
	public boolean writeToFile(Context context) {
		// The result of mkdirs is ignored. If the directory still does not exist, opening the file
		// throws and the method returns false.
		File dir = new File(Utils.getStoragePath(context), "cvf");
		try {
			dir.mkdirs();
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, msgid + ".vcf")), "UTF-8");
			// Lines end in CRLF as vCard requires. An unset displayName is written as the text
			// "null" by string concatenation.
			w.write("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:" + displayName + "\r\n");
			for (Phone p : phone) {
				// One TEL line per number with no type parameter, so phone types are not kept in
				// the file.
				w.write("TEL:" + p.getNumber() + "\r\n");
			}
			w.write("END:VCARD\r\n");
			w.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 读名片文件<存储目录>/cvf/<fileName>的姓名和号码。
	 */
	public void readFromFile(String fileName, Context context) {
		// Numbers are appended to the existing list, so reading twice adds them twice. An I/O
		// error stops reading silently and keeps whatever was read so far.
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(Utils.getStoragePath(context)
					+ "/cvf", fileName)), "UTF-8"));
			for (String line; (line = r.readLine()) != null;) {
				if (line.startsWith("FN:")) {
					displayName = line.substring(3);
				} else if (line.startsWith("TEL")) {
					phone.add(new Phone(line.substring(line.indexOf(':') + 1), 2));
				}
			}
			r.close();
		} catch (IOException e) {
		}
	}

	/**
	 * 同一个id(SIM卡联系人带"icc:"/"sim:"前缀)即同一个联系人。
	 */
	@Override
	public boolean equals(Object o) {
		// A null id makes equals return false for every argument.
		return o instanceof Contact && id != null && id.equals(((Contact) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
