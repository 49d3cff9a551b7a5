/*
 * Lists conversations from txdata.getMsgstats(), newest first, and opens the matching chat screen
 * when a row is tapped. A broadcast receiver and onResume both call adapter.refresh, which sorts
 * the list and redraws it. On first launch onCreate starts the contacts and SMS import; otherwise
 * it rebuilds the stats from stored data. A search result arriving as ACTION_VIEW is resolved by
 * searched and opened through the same getRoomIntent that row taps use.
 */
package com.galnovel.tx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.SmileyParser;
import com.galnovel.tx.download.AutoSyncContactsAndSms;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.model.ChatChannel;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.Utils;
import com.obnelin.group.activity.GroupMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * 消息列表(主界面的第一个标签)：每个会话一行(名字、最后一条消息、时间、未读数)，新的在前，收到或发出消息时刷新；
 * 点一行进入它的聊天界面。第一次启动时导入通讯录。
 */
public class MessageActivity extends BaseActivity {
	public TxData txdata;
	private MsgAdapter adapter;
	private SmileyParser smileyParser;
	/**
	 * Formats times as month-day hour:minute; the value is first passed through millis.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the list also refreshes while the
	 * activity is in the background.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txdata = (TxData) getApplication();
		setContentView(R.layout.message_list);
		smileyParser = Utils.getSmileyParser(this);
		adapter = new MsgAdapter();
		ListView list = (ListView) findViewById(R.id.message_list);
		list.setEmptyView(findViewById(R.id.message_empty));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(getRoomIntent(adapter.getItem(position)));
			}
		});
		// Refreshes on new IM messages, on sent SMS and on the sync's send action.
		IntentFilter filter = new IntentFilter(SocketHelper.NEW_MSG);
		filter.addAction("com.tuixin11.sms.sent.ok");
		filter.addAction(AutoSyncContactsAndSms.INTENT_ACTION_SEND_MSG);
		registerReceiver(receiver, filter);
		// The "load_contacts" flag defaults to false, so a fresh install always takes the import
		// path.
		if (!getSharedPreferences(TxData.PREFS_NAME, MODE_PRIVATE).getBoolean("load_contacts", false)) {
			AutoSyncContactsAndSms.CheckForSyncContactsAndSms(this, this, true, true);
		} else {
			txdata.setMsgstats(MsgStat.filterTXList(txdata), true);
		}
		// 搜索中选中的一条(SearchProvider：partner_id @@@ partner_name @@@ sms_address @@@ msg_id)：进入它的会话
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// The data string must split into four parts on " @@@ ", matching the order in the
			// comment above.
			startActivity(getRoomIntent(searched(getIntent().getDataString().split(" @@@ "))));
		}
	}

	/** 选中的消息所在的会话：列表中的那一个，没有时由这条消息(短信按号码)得出 */
	private MsgStat searched(String[] data) {
		// Default for an SMS result: no partner, keyed only by the phone in data[2].
		MsgStat ms = new MsgStat();
		ms.partner_id = -1;
		ms.phones = new String[] { data[2] };
		// A partner id of "-1" marks an SMS, which skips the msg_id lookup; a null lookup leaves
		// the phone-only default.
		TXMessage m = "-1".equals(data[0]) ? null : TXMessage.findTXMessageByMsgid(getContentResolver(), data[3]);
		if (m != null) {
			ms = MsgStat.tmToms(m);
			// Type 4 marks a channel conversation, so getRoomIntent opens it in AccostMsgRoom.
			ms.type = m.getChannelId() > 0 ? 4 : 0;
		}
		// Prefers the existing list entry so that the room receives its real threadId and names.
		for (MsgStat old : txdata.getMsgstats()) {
			if (TxData.sameConversation(old, ms)) {
				return old;
			}
		}
		return ms;
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.refresh();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** 应用消息的时间为秒，短信、彩信的为毫秒 */
	private static long millis(long time) {
		// Example: 1,400,000,000 is below 1e11, so it is read as seconds and becomes
		// 1,400,000,000,000; a value already in milliseconds is far above 1e11 and stays as it is.
		return time < 100000000000L ? time * 1000 : time;
	}

	/**
	 * Picks the first name available: group notice label, then partner display name, then contact
	 * name, then the first phone, and as a last resort the partner id as text.
	 */
	private String getName(MsgStat ms) {
		if (ms.isGroupNotice()) {
			return getString(R.string.group_notice);
		}
		if (!Utils.isNull(ms.partner_display_name)) {
			return ms.partner_display_name;
		}
		if (!Utils.isNull(ms.contacts_person_name)) {
			return ms.contacts_person_name;
		}
		return ms.phones != null && ms.phones.length > 0 ? ms.phones[0] : "" + ms.partner_id;
	}

	/**
	 * 会话的界面：群通知、好友推荐、频道、群聊、应用用户、短信会话。
	 */
	Intent getRoomIntent(MsgStat ms) {
		// The branches are checked in order and the first match wins. For example, a conversation
		// with type 4 opens as a channel even if it also has a group_id.
		Intent intent = new Intent();
		if (ms.isGroupNotice()) {
			intent.setClass(this, GroupMessage.class);
		} else if (ms.partner_id == 9999996L) {
			intent.setClass(this, RecommendInfoActivity.class);
		} else if (ms.type == 4) {
			intent.setClass(this, AccostMsgRoom.class);
			intent.putExtra("channel_data", new ChatChannel(ms.channel_id, ms.partner_display_name, "", 0, null, 0));
		} else if (ms.group_id > 0) {
			// If the group is not stored locally, a minimal group is built from the conversation's
			// id and display name.
			TxGroup group = txdata.getLocalGroupsById(ms.group_id);
			if (group == null) {
				group = new TxGroup();
				group.group_id = ms.group_id;
				group.group_title = ms.partner_display_name;
			}
			intent.setClass(this, GroupMsgRoom.class);
			intent.putExtra("txgroup", group);
		} else if (Utils.idNotInvalid(ms.partner_id)) {
			// Falls back to a bare TX carrying only the id and display name when the partner is
			// not known.
			TX tx = txdata.findTXFromAllByPartnerid(ms.partner_id);
			if (tx == null) {
				tx = new TX();
				tx.partner_id = ms.partner_id;
				tx.nick_name = ms.partner_display_name;
			}
			intent.setClass(this, SingleMsgRoom.class);
			intent.putExtra("tx", tx);
			intent.putExtra("threadId", ms.threadId);
		} else {
			// With no phone the lookup uses "", and the room is built from getName instead.
			String phone = ms.phones != null && ms.phones.length > 0 ? ms.phones[0] : "";
			TX tx = txdata.findTxByPersonIDAndPhone(ms.contacts_person_id, phone);
			if (tx == null) {
				tx = new TX();
				tx.setPhone(phone);
				tx.setContactsPersonName(getName(ms));
			}
			intent.setClass(this, MsgRoom.class);
			intent.putExtra("tx", tx);
			intent.putExtra("threadId", ms.threadId);
			intent.putExtra("disname", getName(ms));
			intent.putExtra("phones", ms.phones);
		}
		return intent;
	}

	private class MsgAdapter extends BaseAdapter {
		private ArrayList<MsgStat> list = new ArrayList<MsgStat>();

		void refresh() {
			// Sorts whatever list getMsgstats returns, in place, newest first. Both dates are
			// normalized by millis so that second and millisecond times compare correctly.
			list = txdata.getMsgstats();
			Collections.sort(list, new Comparator<MsgStat>() {
				public int compare(MsgStat a, MsgStat b) {
					return Long.compare(millis(b.msg_date), millis(a.msg_date));
				}
			});
			// Without this call the ListView keeps showing the old rows.
			notifyDataSetChanged();
		}

		public int getCount() {
			return list.size();
		}

		public MsgStat getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given; every field is set again each time, so recycled rows
		 * never show stale values.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.message_list_item, parent, false);
			}
			MsgStat ms = list.get(position);
			((TextView) convertView.findViewById(R.id.message_item_name)).setText(getName(ms));
			// 群通知中的群名是占位的
			String body = ms.isGroupNotice() && ms.msg_body != null ? ms.msg_body.replace("\ufffdslgroup\ufffd", "" + ms.partner_display_name) : ms.msg_body;
			((TextView) convertView.findViewById(R.id.message_item_body)).setText(smileyParser.addSmileySpans(body, false, 0));
			((TextView) convertView.findViewById(R.id.message_item_time)).setText(dateFormat.format(new Date(millis(ms.msg_date))));
			TextView unread = (TextView) convertView.findViewById(R.id.message_item_unread);
			unread.setText("" + ms.no_read);
			// The badge is hidden when nothing is unread, leaving no "0" on screen.
			unread.setVisibility(ms.no_read > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
