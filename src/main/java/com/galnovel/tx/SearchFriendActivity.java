/*
 * Sends a typed account or nickname to the server through SocketHelper and waits for the reply
 * broadcast. A reply with RSP_OK and a TX opens FindTxInfoActivity in friend or non-friend mode,
 * chosen by txData. Any other reply shows a not-found prompt. The receiver is live only between
 * onResume and onPause, so replies arriving while the screen is hidden are not handled.
 */
package com.galnovel.tx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.Utils;

/**
 * 查找好友：按帐号或昵称向服务器找人，找到就打开他的资料(FindTxInfoActivity)，找不到就提示。
 */
public class SearchFriendActivity extends BaseActivity {
	private EditText input;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelDialogTimer();
			TX tx = Utils.getTX(intent);
			ServerRsp rsp = Utils.getServerRsp(intent);
			// Both a success status and a TX are needed. A null reply or a missing TX counts as
			// not found.
			if (rsp != null && rsp.getStatusCode() == ServerRsp.StatusCode.RSP_OK && tx != null) {
				Intent info = new Intent(SearchFriendActivity.this, FindTxInfoActivity.class);
				// The mode decides whether the profile shows as an existing friend, based on
				// txData.IsTxFriend for the partner id.
				info.putExtra(FindTxInfoActivity.pblicInfo, txData.IsTxFriend(tx.partner_id)
						? FindTxInfoActivity.HAOYOUTOFINDTXINFO : FindTxInfoActivity.NOHAOYOUTOFINDTXINFO);
				info.putExtra("tx", tx);
				startActivity(info);
			} else {
				Utils.startPromptDialog(SearchFriendActivity.this, getString(R.string.seach_fail_title),
						getString(R.string.search_friend_none));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friend);
		input = (EditText) findViewById(R.id.search_friend_input);
		findViewById(R.id.search_friend_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String key = input.getText().toString().trim();
				// Blank or whitespace-only input sends nothing and shows no dialog.
				if (key.length() > 0) {
					showDialogTimer(SearchFriendActivity.this, 0, R.string.search_friend_searching, 30000).show();
					SocketHelper.getSocketHelper(txData).sendFindFriend(key);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, new IntentFilter("com.obnelin.find.friend"));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}
}
