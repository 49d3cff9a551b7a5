/*
 * Activity with no layout of its own: it builds a plain-text share intent from the current user's
 * nickname and partner id, hands it to the system chooser and finishes at once, so the user is
 * back on the previous screen afterwards.
 */
package com.galnovel.tx;

import android.content.Intent;
import android.os.Bundle;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.TX;

/**
 * 分享自己的名片(名字和号码)：交给系统的分享(ACTION_SEND)，由用户选发到哪里。
 */
public class WeiboCardActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TX me = TxData.getTxMe();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_card_title_obnelin) + "：" + me.nick_name + " "
				+ getString(R.string.msg_card_obnelin_code) + me.partner_id);
		startActivity(Intent.createChooser(send, getString(R.string.login_sina_share_title)));
		finish();
	}
}
