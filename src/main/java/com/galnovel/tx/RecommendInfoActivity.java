/*
 * Lists the contact cards the system account 9999996 sent (msg_type 5), newest first, and marks
 * them read each time the list is reloaded. refresh runs in onResume and whenever UpdateReceiver
 * gets a new message or a friend-request result; the receiver lives from onResume to onStop. A row
 * tap opens UserInfoActivity in friend or non-friend mode, and the row's button sends an
 * add-friend request over the socket.
 */
package com.galnovel.tx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.ImageLoader;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友推荐：系统帐号9999996发来的名片(想加你为好友的人)，新的在前。点一行看对方资料；加为好友即向对方发加好友请求，
 * 对方已请求过，两人就成为好友。
 */
public class RecommendInfoActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView;
	/**
	 * Replaced as a whole by refresh; the adapter always reads the current value.
	 */
	private List<TXMessage> tList = new ArrayList<TXMessage>();
	private RecommendAdapter adapter;
	/**
	 * Null while not registered; onResume and onStop use it to register and unregister exactly
	 * once.
	 */
	private UpdateReceiver updatareceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with popActivityRemove in onDestroy.
		TxData.addActivity(this);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_info);
		listView = (ListView) findViewById(R.id.recommend_listView);
		findViewById(R.id.back_btn).setOnClickListener(this);
		adapter = new RecommendAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TXMessage msg = tList.get(position);
				// If the card's person is unknown, a TX is built from the card's own fields.
				TX tx = txData.findTXFromAllByPartnerid(msg.tcard_id);
				if (tx == null) {
					tx = new TX();
					tx.setPartnerId(msg.tcard_id);
					tx.setNickName(msg.tcard_name);
					tx.setAvatarUrl(msg.tcard_avatar_url);
					tx.setSign(msg.tcard_sign);
					tx.setSex(msg.tcard_sex);
				}
				Intent intent = new Intent(RecommendInfoActivity.this, UserInfoActivity.class);
				// The mode depends on whether the card's person is already a friend.
				intent.putExtra(UserInfoActivity.pblicInfo,
						txData.IsTxFriend(msg.tcard_id) ? UserInfoActivity.TUIXINTOUSERINFO : UserInfoActivity.NOTUIXINTOUSERINFO);
				intent.putExtra("infotx", tx);
				startActivity(intent);
			}
		});
	}

	/**
	 * 从数据库重新读出推荐，标为已读。
	 */
	private void refresh() {
		// Cards are msg_type 5 from partner 9999996, newest first by send_time.
		tList = TXMessage.fetchAllDBMsgs(getContentResolver().query(TxDB.Messages.CONTENT_URI, null,
				"partner_id=? and msg_type=?", new String[] { "9999996", "5" }, "send_time desc"));
		adapter.notifyDataSetChanged();
		// Runs after every reload, so cards that arrive while the screen is open are marked read
		// at once.
		txData.clearMessageUnread(tList);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume can run many times; the null check stops a second registration.
		if (updatareceiver == null) {
			updatareceiver = new UpdateReceiver();
			IntentFilter filter = new IntentFilter(SocketHelper.NEW_MSG);
			filter.addAction("com.obnelin.add.buddy");
			filter.addAction("com.obnelin.agree.add.buddy");
			filter.addAction("com.obnelin.sysmsg.rsp");
			registerReceiver(updatareceiver, filter);
		}
		refresh();
	}

	@Override
	protected void onStop() {
		// Clearing the field lets the next onResume register again.
		if (updatareceiver != null) {
			unregisterReceiver(updatareceiver);
			updatareceiver = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		TxData.popActivityRemove(this);
		super.onDestroy();
	}

	/** 新的推荐、加好友的结果和成为好友的通知：提示，刷新列表 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ServerRsp rsp = Utils.getServerRsp(intent);
			// Counts as success only when a response exists and its status is RSP_OK; a missing
			// response shows the failure toast.
			boolean ok = rsp != null && rsp.getStatusCode() == ServerRsp.StatusCode.RSP_OK;
			if ("com.obnelin.agree.add.buddy".equals(intent.getAction())) {
				Toast.makeText(RecommendInfoActivity.this, ok ? R.string.recommend_add_success : R.string.opt_failed,
						Toast.LENGTH_SHORT).show();
			} else if ("com.obnelin.add.buddy".equals(intent.getAction())) {
				Toast.makeText(RecommendInfoActivity.this, ok ? R.string.recommend_add_sent : R.string.opt_failed,
						Toast.LENGTH_SHORT).show();
			}
			// Runs for every action, including plain new messages, which do not show a toast.
			refresh();
		}
	}

	private class RecommendAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return tList.size();
		}

		@Override
		public Object getItem(int position) {
			return tList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.recommend_info_item, null);
			final TXMessage msg = tList.get(position);
			ImageView head = (ImageView) view.findViewById(R.id.recommend_head);
			// The avatar is loaded by card id alone, with tui_con_photo as the placeholder.
			ImageLoader.getInstance(RecommendInfoActivity.this).loadImage(msg.tcard_id, head, R.drawable.tui_con_photo, false);
			((TextView) view.findViewById(R.id.recommend_name)).setText(msg.tcard_name + "(" + msg.tcard_id + ")");
			((TextView) view.findViewById(R.id.recommend_body)).setText(msg.msg_body);
			Button add = (Button) view.findViewById(R.id.recommend_add);
			// Friendship is checked on each redraw, so the button turns disabled and shows "added"
			// once the refresh after becoming friends runs.
			boolean friend = txData.IsTxFriend(msg.tcard_id);
			add.setEnabled(!friend);
			add.setText(friend ? R.string.recommend_added : R.string.recommend_add);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The add-friend request carries two empty strings as its extra fields; the
					// result comes back through UpdateReceiver.
					SocketHelper.getSocketHelper(txData).sendAddPartener(msg.tcard_id, "", "");
				}
			});
			return view;
		}
	}
}
