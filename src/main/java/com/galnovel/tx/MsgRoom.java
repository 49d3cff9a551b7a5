/*
 * Opens a one-to-one chat like SingleMsgRoom, but builds the partner from the "phones" and
 * "disname" extras when no TX was passed, and lets "disname" override the shown name.
 */
package com.galnovel.tx;

import com.galnovel.tx.contact.TX;

/**
 * 与一个人的聊天(旧名)：另有额外数据disname(显示的名字)、phones(号码)，没有tx时按它们建对方。
 */
public class MsgRoom extends SingleMsgRoom {

	@Override
	TX readPartner() {
		// May be null when the caller sent only phones; in that case the first phone is used with
		// partner_id -1.
		TX tx = super.readPartner();
		String[] phones = mainIntent.getStringArrayExtra("phones");
		if (tx == null) {
			tx = new TX();
			tx.partner_id = -1;
			tx.phone = phones != null && phones.length > 0 ? phones[0] : null;
		}
		// A given "disname" wins even over the name of a passed TX.
		if (mainIntent.getStringExtra("disname") != null) {
			tx.display_name = mainIntent.getStringExtra("disname");
		}
		return tx;
	}
}
