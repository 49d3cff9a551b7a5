package com.galnovel.tx.message;

/**
 * 一个会话的摘要。
 */
public class MsgStat {
	public String[] phones;
	public int contacts_person_id;
	public String contacts_person_name;

	public MsgStat() {
	}
}
