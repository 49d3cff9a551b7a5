/*
 * Keeps a contact list sorted with FirstCharComparator(0) and a list of TX records, and links each
 * TX to every contact that has a phone number equal to the TX's phone field. Every method except
 * updataTx is synchronized on this instance, and getContacts returns the internal list itself
 * rather than a copy.
 */
package com.galnovel.tx.contact;

import android.content.Context;
import android.database.Cursor;

import com.galnovel.tx.data.TxDB;

import java.util.ArrayList;
import java.util.Collections;

public class ContactList{
	private ArrayList<Contact> contacts=new ArrayList<Contact>();
	private ArrayList<TX> txs=new ArrayList<TX>();
	
	/**
	 * 增加一条联系人
	 * @param contact
	 */
	public synchronized void  addContact(Contact contact,boolean isSort){
		// A contact already present (by equals) is not added again, but the list is still sorted
		// when isSort is true.
		if(!contacts.contains(contact)){
			contacts.add(contact);
		}
		if(isSort) {
			Collections.sort(contacts,new FirstCharComparator(0));
		}
	}

	/**
	 * 检查一条tx
	 * @param tx
	 */
	public synchronized void checkTx(TX tx){
		// Matching against contacts runs even when tx was already in the list.
		if(!txs.contains(tx)){
			txs.add(tx);
		}
		for(Contact contact:contacts){
			ArrayList<Phone> phones=contact.getPhone();
			for(Phone phone:phones){
				if(phone.getNumber().equals(tx.phone)){
					contact.addTXs(tx);
				}
			}
		}
	}
	
	/**
	 * 检查数据库中已经存在的联系人
	 * @param txs
	 */
	public synchronized void checkTxs(ArrayList<TX> txs){
		// Adopts the caller's list as the new txs, then matches every phone of every contact
		// against it.
		this.txs=txs;
		for(Contact contact:contacts){
			ArrayList<Phone> phones=contact.getPhone();
			for(Phone phone:phones){
				for(TX tx:txs){
					if(phone.getNumber().equals(tx.phone)){
						contact.addTXs(tx);
					}
				}
			}
		}
	}
	
	/**
	 * 排序
	 */
	public synchronized void sort(){
		Collections.sort(contacts,new FirstCharComparator(0));
	}
	
	/**
	 * 获得联系人列表
	 * @return
	 */
	public synchronized ArrayList<Contact> getContacts() {
		return contacts;
	}

	/**
	 * 设置联系人
	 * @param contacts
	 */
	public synchronized void setContacts(ArrayList<Contact> contacts) {
		// Sorts the given list in place before adopting it.
		Collections.sort(contacts,new FirstCharComparator(0));
		this.contacts = contacts;
	}

	/**
	 * Not synchronized; replaces txs with every row from the Tx content URI without linking any of
	 * them to contacts.
	 */
	public void updataTx(Context c){
		Cursor cur = c.getContentResolver().query(TxDB.Tx.CONTENT_URI, null, null,
				null, null);
		txs = TX.fetchAllContacts(cur);
	}
}
