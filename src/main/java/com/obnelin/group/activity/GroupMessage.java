/*
 * Shows the group notices read through the content resolver and lets the user answer pending join
 * requests or delete every notice. The activity keeps the notices in the tList field, which
 * GroupMessageAdapter reads directly. For each row, getView picks a layout by msg_type, calls a
 * set*Message helper to build text with a clickable group name, and calls a set*Head helper to
 * load the avatar asynchronously. Agree and refuse taps send a request through SocketHelper and
 * show a timed dialog. The answer comes back as a broadcast to UpdateReceiver, which updates the
 * stored notice and reloads the list. The receiver is registered in onResume and unregistered in
 * onStop.
 */
package com.obnelin.group.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnelin.group.util.GroupHolder;
import com.obnelin.group.util.GroupUtils;
import com.galnovel.tx.GroupMsgRoom;
import com.galnovel.tx.R;
import com.galnovel.tx.TxData;
import com.galnovel.tx.UserInfoActivity;
import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.sms.NotificationPopupWindow;
import com.galnovel.tx.utils.AsyncCallback;
import com.galnovel.tx.utils.AsyncImageLoader;
import com.galnovel.tx.utils.Utils;

import java.util.List;

public class GroupMessage extends BaseActivity implements OnClickListener {

	static final public String REFRESH_NOTICE = "refresh_notice";

	/**
	 * Wraps a plain View.OnClickListener as a ClickableSpan, so a text span runs the same kind of
	 * click code as a button. Clicks reach the span only while the TextView uses
	 * LinkMovementMethod, which each set*Message helper installs.
	 */
	public class IntentSpan extends ClickableSpan {
		private final OnClickListener listener;

		public IntentSpan(View.OnClickListener l) {
			listener = l;
		}

		@Override
		public void onClick(View widget) {
			listener.onClick(widget);
		}

	}

	private ListView listView;
	private Button delButton;
	private GroupMessageAdapter adapter;
	private List<TXMessage> tList;
	/**
	 * time, date and millis are scratch values shared by setMessage, setJoinedMessage,
	 * setOtherMessage and the type-47 branch of getView. Each writes send_time in seconds, the
	 * same value in milliseconds, then the formatted text, and reads them back at once, so they
	 * carry nothing from one row to the next.
	 */
	private String time;
	private long date;
	private long millis;
	private int type = 0;
	GroupHolder holder = null;
	UpdateReceiver updateReceiver;

	/**
	 * Must run after setContentView, because it looks views up by id. The notices are loaded
	 * before the adapter is bound, and the whole loaded set is then marked read in txData.
	 */
	private void init() {
		listView = (ListView) findViewById(R.id.group_message_listView);
		delButton = (Button) findViewById(R.id.group_message_delbtn);
		adapter = new GroupMessageAdapter(txData);
		tList = TXMessage.getSLGroupNoticeList(getContentResolver());
		adapter.setData(tList);
		listView.setAdapter(adapter);
		txData.clearMessageUnread(tList);
		delButton.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sl_group_message);
		init();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with registReceiver in onResume. updateReceiver is set back to null, so the next
		// onResume registers a fresh receiver.
		unregistReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// registReceiver does nothing while a receiver is still held, so a resume without a stop
		// in between does not register twice.
		registReceiver();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.group_message_delbtn:
			GroupUtils.showDialog(this, "警告", "是否删除所有信息？", R.string.dialog_okbtn, R.string.dialog_nobtn,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Deletes the stored notices through MsgStat, then empties the
							// in-memory list and refreshes the adapter, so no deleted rows are
							// drawn before finish closes the screen.
							MsgStat.delGroupNoticeMsgStat(txData);
							tList.clear();
							adapter.notifyDataSetChanged();
							Toast.makeText(GroupMessage.this, "删除成功", Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
			break;

		default:
			break;
		}
	}

	/**
	 * Colours and links only the first occurrence of groupName in s, which may sit inside text
	 * before the substituted placeholder. If groupName is absent, s comes back with no spans.
	 */
	private SpannableString linkGroup(String s, String groupName, TxGroup group) {
		SpannableString ss = new SpannableString(s);

		// Example: for s "Ann left Team" and groupName "Team", pos is 9, so both spans cover 9 to
		// 13.
		int pos = s.indexOf(groupName);
		if (pos != -1) {
			ss.setSpan(new ForegroundColorSpan(Color.BLUE), pos, pos
					+ groupName.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

			final Intent msgroom = new Intent(this, GroupMsgRoom.class);
			// The click handler starts the intent from txData, the TxData application object, not
			// from the activity. Starting an activity from a non-activity context needs
			// FLAG_ACTIVITY_NEW_TASK.
			msgroom.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// When the caller has no local group, group is null and the room receives a null
			// txgroup extra.
			msgroom.putExtra("txgroup", group);

			ss.setSpan(new IntentSpan(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					txData.startActivity(msgroom);
				}
			}), pos, pos + groupName.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * Highlights and links groupName to the group room. It does not link userName. If no local TX
	 * row exists for cardid, it asks the server for that user's info.
	 */
	private SpannableString linkUser(String s, String userName, long cardid, String groupName, TxGroup group) {
		SpannableString ss = new SpannableString(s);
		int pos = s.indexOf(groupName);
		if (pos != -1) {
			ss.setSpan(new ForegroundColorSpan(Color.BLUE), pos, pos + groupName.length(),
					SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			final Intent msgroom = new Intent(this, GroupMsgRoom.class);
			msgroom.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			msgroom.putExtra("txgroup", group);
			ss.setSpan(new IntentSpan(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					txData.startActivity(msgroom);
				}
			}), pos, pos + groupName.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			// getView calls this on every bind, so a server request is sent each time a row is
			// drawn while no local TX row exists for cardid.
			TX tx = TX.findTXByPartnerID4DB(cardid, txData.getContentResolver());
			if (tx == null) {
				SocketHelper.getSocketHelper(txData).sendGetUserInfor(cardid);
			}
		}

		return ss;
	}

	/**
	 * Holds no list of its own. getCount and getView read the activity's tList, and setData
	 * replaces that field, so a reload must go through setData or assign tList before
	 * notifyDataSetChanged.
	 */
	public class GroupMessageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Bitmap bm;
		private TxData txData;
		/**
		 * Overwritten on every bind with the group of the row being drawn.
		 */
		private TxGroup txGroup;

		public GroupMessageAdapter(TxData txData) {
			this.txData = txData;
			inflater = LayoutInflater.from(txData);
		}

		@Override
		public int getCount() {
			return tList.size();
		}

		public void setData(List<TXMessage> list) {
			tList = list;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			GroupHolder holder;
			// Standard view recycling: a new row inflates the item layout and caches its child
			// views in a GroupHolder stored as the tag, and a reused row takes that holder back
			// from the tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.sl_group_message_listview_items, null);
				holder = new GroupHolder();
				holder.message = (TextView) view.findViewById(R.id.group_message_content);
				holder.time = (TextView) view.findViewById(R.id.group_message_listView_time);
				holder.agreeBtn = (Button) view.findViewById(R.id.group_message_okbtn);
				holder.refuseBtn = (Button) view.findViewById(R.id.group_message_nobtn);
				holder.headimg = (ImageView) view
						.findViewById(R.id.group_message_listView_item_photo);
				holder.messageusername = ((TextView) view
						.findViewById(R.id.group_message_userName));
				holder.resultState = (TextView) view.findViewById(R.id.group_message_btnresult);
				view.setTag(holder);

			} else {

				view = convertView;
				holder = (GroupHolder) convertView.getTag();

			}

			final TXMessage txMessage = tList.get(position);
			NotificationPopupWindow.showNotification(txMessage.msg_id, false);
			// A reused row may come from a type-42 row, so the result label and the avatar click
			// listener are reset here before the type branch sets them again.
			holder.resultState.setVisibility(View.GONE);
			holder.headimg.setOnClickListener(null);
			// Types 41, 43, 44 and 45 share one path: no buttons, text from setOtherMessage and
			// the group avatar. Type 42 is the only one with agree/refuse buttons and a member
			// avatar, 46 uses setJoinedMessage, and 47 shows the raw body with a fixed icon. Any
			// other type leaves the row as inflated or recycled.
			switch (txMessage.msg_type) {
			case 43:
				holder.agreeBtn.setVisibility(View.GONE);
				holder.refuseBtn.setVisibility(View.GONE);
				// group_id_notice is narrowed to int for the lookup. The set*Message helpers
				// accept a null group and use the numeric id as the name instead.
				txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
				setOtherMessage(txGroup, txMessage, holder);
				setGroupHead(txMessage, holder);
				break;
			case 44:
				holder.agreeBtn.setVisibility(View.GONE);
				holder.refuseBtn.setVisibility(View.GONE);
				txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
				setOtherMessage(txGroup, txMessage, holder);
				setGroupHead(txMessage, holder);
				break;
			case 45:
				holder.agreeBtn.setVisibility(View.GONE);
				holder.refuseBtn.setVisibility(View.GONE);
				txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
				setOtherMessage(txGroup, txMessage, holder);
				setGroupHead(txMessage, holder);
				break;
			case 42: // 申请加入群
				txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
				setMessage(txGroup, txMessage, holder);
				setMemberHead(txMessage, holder);
				// -1: not yet handled, 1: agreed, 2: refused
				if (txMessage.op == -1) {
					holder.resultState.setVisibility(View.GONE);
					holder.agreeBtn.setVisibility(View.VISIBLE);
					holder.refuseBtn.setVisibility(View.VISIBLE);
					// Agree and refuse send the same request, with true or false. The dialog timer
					// is given 10000 ms, and cancelDialogTimer in UpdateReceiver cancels it when a
					// matching broadcast arrives.
					holder.agreeBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showDialogTimer(GroupMessage.this, R.string.prompt,
									R.string.group_sending, 10000).show();
							// Both listeners capture txMessage, so the request carries the ids of
							// the row as it was bound. A recycled row gets new listeners on its
							// next bind.
							SocketHelper
									.getSocketHelper((TxData) getApplication())
									.sendAgreeGroupReq(txMessage.group_id_notice,
											txMessage.tcard_id, txMessage.sn, txMessage.ac, true,
											txMessage.msg_id);
						}
					});
					holder.refuseBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showDialogTimer(GroupMessage.this, R.string.prompt,
									R.string.group_sending, 10000).show();
							SocketHelper
									.getSocketHelper((TxData) getApplication())
									.sendAgreeGroupReq(txMessage.group_id_notice,
											txMessage.tcard_id, txMessage.sn, txMessage.ac, false,
											txMessage.msg_id);
						}
					});

				} else {
					// An op other than -1, 1 or 2 leaves the buttons and the result label all
					// hidden.
					holder.agreeBtn.setVisibility(View.GONE);
					holder.refuseBtn.setVisibility(View.GONE);
					holder.resultState.setVisibility(View.GONE);
					if (txMessage.op == 1) {
						holder.resultState.setVisibility(View.VISIBLE);
						holder.resultState.setText("已通过");
						holder.resultState.setTextColor(Color.BLACK);

					} else if (txMessage.op == 2) {

						holder.resultState.setVisibility(View.VISIBLE);
						holder.resultState.setText("已拒绝");
						holder.resultState.setTextColor(Color.RED);
					}

				}
				break;
			case 46:
				holder.agreeBtn.setVisibility(View.GONE);
				holder.refuseBtn.setVisibility(View.GONE);
				txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
				setJoinedMessage(txGroup, txMessage, holder);
				setGroupHead(txMessage, holder);
				break;
			case 41:
				holder.agreeBtn.setVisibility(View.GONE);
				holder.refuseBtn.setVisibility(View.GONE);
				txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
				setOtherMessage(txGroup, txMessage, holder);
				setGroupHead(txMessage, holder);
				break;
			case 47:
				holder.agreeBtn.setVisibility(View.GONE);
				holder.refuseBtn.setVisibility(View.GONE);
				holder.message.setText(txMessage.msg_body);
				date = txMessage.send_time;
				// send_time is in seconds; for example, 1500 becomes 1500000 ms before formatting.
				millis = date * 1000;
				time = GroupUtils.dealDate(millis, txData);

				holder.time.setText(time);
				holder.headimg.setImageResource(R.drawable.slgroupnotice);
				break;
			default:
				break;
			}

			return view;
		}

	}

	/**
	 * Tags the image view with "group_" plus the group id, so groupAvatarCallback can find it
	 * later; the prefix keeps group tags apart from member tags. A cached bitmap is shown at once
	 * with rounded corners; otherwise the default image stays until the callback replaces it.
	 */
	private void setGroupHead(TXMessage msg, GroupHolder holder) {

		holder.headimg.setTag("group_" + msg.group_id_notice);
		Bitmap bitmap = AsyncImageLoader.getInstance(txData).loadGroupImage(msg.group_avatars_url,
				msg.group_id_notice, groupAvatarCallback);
		if (bitmap != null) {
			holder.headimg.setImageBitmap(Utils.getRoundedCornerBitmap(bitmap));
		} else {
			holder.headimg.setImageResource(R.drawable.sl_group_default_head);
		}
	}

	/**
	 * Tags the view with tcard_id for avatarCallback, shows the cached avatar or a default, and
	 * opens the user's info screen on tap. The TX row is looked up at tap time, so it includes any
	 * info stored after the row was drawn. The page mode depends on whether txData counts the user
	 * as a friend.
	 */
	private void setMemberHead(TXMessage msg, GroupHolder holder) {
		final TXMessage txMessage = msg;
		holder.headimg.setTag(msg.tcard_id);
		Bitmap bitmap = AsyncImageLoader.getInstance(txData).loadImage(msg.tcard_id, avatarCallback);
		if (bitmap != null) {
			holder.headimg.setImageBitmap(Utils.getRoundedCornerBitmap(bitmap));
		} else {
			holder.headimg.setImageResource(R.drawable.tui_con_photo);
		}
		holder.headimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				TX dataTX = TX.findTXByPartnerID4DB(txMessage.tcard_id,
						txData.getContentResolver());
				Intent intentPrivateInfor = new Intent(txData, UserInfoActivity.class);
				intentPrivateInfor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				int pageMode = txData.IsTxFriend(txMessage.tcard_id) ? UserInfoActivity.TUIXINTOUSERINFO
						: UserInfoActivity.NOTUIXINTOUSERINFO;
				intentPrivateInfor.putExtra("pblicinfo", pageMode);
				intentPrivateInfor.putExtra("infotx", dataTX);
				txData.startActivity(intentPrivateInfor);
			}
		});
	}

	/**
	 * Builds join-request text as name(id), then the body with its placeholder replaced by the
	 * group name, then links that name through linkUser. Example: tcard_name "Ann", tcard_id 7,
	 * group title "Team", group_id_notice 3 and a body of " asks to join " plus the placeholder
	 * give "Ann(7) asks to join Team(3)". With no local group, the numeric id takes the name's
	 * place, and a non-empty rs is appended in single quotes instead of the trailing group id.
	 */
	private void setMessage(TxGroup group, TXMessage msg, GroupHolder holder) {

		if (group != null) {
			String name;
			// When Utils.isNull reports the title, the numeric group_id is used as the linked
			// name.
			if (Utils.isNull(group.group_title)) {
				name = group.group_id + "";
			} else {
				name = group.group_title;
			}
			if (msg.rs != null && !msg.rs.equals("")) {
				String s = msg.tcard_name + "(" + msg.tcard_id + ")"
						+ msg.msg_body.replace("\ufffdslgroup\ufffd", name) + "("
						+ msg.group_id_notice + ")";
				holder.message.setText(linkUser(s, msg.tcard_name, msg.tcard_id, name, group));
				holder.message.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				String s = msg.tcard_name + "(" + msg.tcard_id + ")"
						+ msg.msg_body.replace("\ufffdslgroup\ufffd", name) + "("
						+ msg.group_id_notice + ")";
				holder.message.setText(linkUser(s, msg.tcard_name, msg.tcard_id, name, group));
				holder.message.setMovementMethod(LinkMovementMethod.getInstance());
			}
		} else {
			if (msg.rs != null && !msg.rs.equals("")) {
				String s = msg.tcard_name + "(" + msg.tcard_id + ")"
						+ msg.msg_body.replace("\ufffdslgroup\ufffd", msg.group_id_notice + "") + "'"
						+ msg.rs + "'";
				holder.message.setText(linkUser(s, msg.tcard_name, msg.tcard_id, msg.group_id_notice + "",
						group));
				holder.message.setMovementMethod(LinkMovementMethod.getInstance());

			} else {
				String s = msg.tcard_name + "(" + msg.tcard_id + ")"
						+ msg.msg_body.replace("\ufffdslgroup\ufffd", msg.group_id_notice + "");
				holder.message.setText(linkUser(s, msg.tcard_name, msg.tcard_id, msg.group_id_notice + "",
						group));
				holder.message.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		date = msg.send_time;
		millis = date * 1000;
		time = GroupUtils.dealDate(millis, txData);

		holder.time.setText(time);
	}

	/**
	 * Works like setMessage without the sender prefix: the body with its placeholder replaced,
	 * plus "(group id)" only when the group is known, linked through linkGroup.
	 */
	private void setJoinedMessage(TxGroup group, TXMessage msg, GroupHolder holder) {
		if (group != null) {
			String name;
			if (Utils.isNull(group.group_title)) {
				name = group.group_id + "";
			} else {
				name = group.group_title;
			}
			String s = msg.msg_body.replace("\ufffdslgroup\ufffd", name) + "("
					+ msg.group_id_notice + ")";
			holder.message.setText(linkGroup(s, name, group));
			holder.message.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			String s = msg.msg_body.replace("\ufffdslgroup\ufffd", msg.group_id_notice + "");
			holder.message.setText(linkGroup(s, msg.group_id_notice + "", group));
			holder.message.setMovementMethod(LinkMovementMethod.getInstance());
		}

		date = msg.send_time;
		millis = date * 1000;
		time = GroupUtils.dealDate(millis, txData);

		holder.time.setText(time);
	}

	/**
	 * Puts tcard_name directly before the body with no id or separator, and appends no group id in
	 * either branch.
	 */
	private void setOtherMessage(TxGroup group, TXMessage msg, GroupHolder holder) {

		if (group != null) {
			String name;
			if (Utils.isNull(group.group_title)) {
				name = group.group_id + "";
			} else {
				name = group.group_title;
			}
			String s = msg.tcard_name + msg.msg_body.replace("\ufffdslgroup\ufffd", name);
			holder.message.setText(linkGroup(s, name, group));
			holder.message.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			String s = msg.tcard_name
					+ msg.msg_body.replace("\ufffdslgroup\ufffd", msg.group_id_notice + "");
			holder.message.setText(linkGroup(s, msg.group_id_notice + "", group));
			holder.message.setMovementMethod(LinkMovementMethod.getInstance());
		}

		date = msg.send_time;
		millis = date * 1000;
		time = GroupUtils.dealDate(millis, txData);
		holder.time.setText(time);
	}

	/**
	 * AsyncImageLoader calls this with the member id. findViewWithTag searches the list's current
	 * rows, so a row rebound to another member or group carries a different tag and keeps its own
	 * image. A failure leaves the default image in place.
	 */
	AsyncCallback<Bitmap> avatarCallback = new AsyncCallback<Bitmap>() {
		@Override
		public void onSuccess(Bitmap result, long id) {
			ImageView photo = (ImageView) listView.findViewWithTag(id);
			if (photo != null && result != null) {
				photo.setImageDrawable(new BitmapDrawable(Utils.getRoundedCornerBitmap(result)));
			}
		}

		@Override
		public void onFailure(Throwable t, long id) {

		}
	};
	/**
	 * Works like avatarCallback, but matches the "group_"-prefixed tag set in setGroupHead.
	 */
	AsyncCallback<Bitmap> groupAvatarCallback = new AsyncCallback<Bitmap>() {
		@Override
		public void onSuccess(Bitmap result, long id) {
			ImageView photo = (ImageView) listView.findViewWithTag("group_" + id);
			if (photo != null && result != null) {
				photo.setImageDrawable(new BitmapDrawable(Utils.getRoundedCornerBitmap(result)));
			}
		}

		@Override
		public void onFailure(Throwable t, long id) {

		}
	};

	/**
	 * Handles the server answer to an agree or refuse request. On success, each cached notice from
	 * that user for that group gets op 1 or 2 and is saved. The list is then reloaded from
	 * storage, so getView shows the result label instead of the buttons. The listed error codes
	 * show a prompt; any other code is ignored.
	 */
	public void dealAgreeGroup(ServerRsp rsp) {
		cancelDialogTimer();
		switch (rsp.getStatusCode()) {
		case RSP_OK:
			boolean agree = rsp.getBundle().getBoolean("agree");
			int groupId = rsp.getBundle().getInt("gid");
			long uid = rsp.getBundle().getLong("uid");
			rsp.getBundle().getLong("clisn");
			// Rows are matched on user and group, not msg_id, so every notice from the same user
			// for the same group is marked answered.
			for (int i = 0; i < tList.size(); i++) {
				TXMessage notice = tList.get(i);
				if (notice.tcard_id == uid && notice.group_id_notice == groupId) {
					if (agree) {
						notice.op = 1;
					} else {
						notice.op = 2;
					}
					TXMessage.saveTXMessagetoDB(notice, txData.getContentResolver());
				}
			}
			tList = TXMessage.getSLGroupNoticeList(getContentResolver());
			adapter.setData(tList);
			adapter.notifyDataSetChanged();

			break;

		case GROUP_FULL:
			Utils.startPromptDialog(this, R.string.prompt, R.string.group_join_full);
			break;
		case GROUP_MODIFY_GROUP_NOT_EXIST:
			Utils.startPromptDialog(this, R.string.prompt, R.string.group_not_exists);
			break;
		case OPT_FAILED:
			Utils.startPromptDialog(this, R.string.prompt, R.string.opt_failed);
			break;
		case GROUP_MEMBER_OPT_NO_PERMISSION:
			Utils.startPromptDialog(this, R.string.prompt, R.string.cannot_slience);
			break;

		default:
			break;
		}
	}

	public void dealSystem(ServerRsp rsp) {
		// Returns early on a null response or status, because a switch on a null enum throws
		// NullPointerException.
		if (rsp == null || rsp.getStatusCode() == null) {
			return;
		}
		switch (rsp.getStatusCode()) {
		case SYSTEM_MSG_SET_ADMIN:
		case SYSTEM_MSG_REQUEST_GROUP:
			ref();
			break;

		default:
			break;
		}
	}

	/**
	 * Reloads the notices from storage, rebinds them through setData and marks the reloaded set
	 * read, so notices that arrive while the screen is open do not stay unread.
	 */
	private void ref() {
		tList = TXMessage.getSLGroupNoticeList(getContentResolver());
		adapter.setData(tList);
		adapter.notifyDataSetChanged();
		txData.clearMessageUnread(tList);
	}

	private void registReceiver() {
		if (updateReceiver == null) {
			updateReceiver = new UpdateReceiver();
			// Five actions: the agree answer goes to dealAgreeGroup, system messages go to
			// dealSystem, and the three membership actions reload the list through ref.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obnelin.agree.group");
			filter.addAction("com.obnelin.sysmsg.rsp");
			filter.addAction("com.obnelin.agree_group_join");
			filter.addAction("com.obnelin.add.group.member");
			filter.addAction("com.obnelin.del.group.member");
			registerReceiver(updateReceiver, filter);
		}
	}

	private void unregistReceiver() {
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}

	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog timer is cancelled for every received action, not only the agree answer,
			// so any of these broadcasts ends a pending wait.
			cancelDialogTimer();
			ServerRsp rsp = Utils.getServerRsp(intent);
			if ("com.obnelin.agree.group".equals(intent.getAction())) {
				dealAgreeGroup(rsp);
			} else if ("com.obnelin.sysmsg.rsp".equals(intent
					.getAction())) {
				dealSystem(rsp);
			} else if ("com.obnelin.agree_group_join".equals(intent.getAction())
					|| "com.obnelin.add.group.member".equals(intent.getAction())
					|| "com.obnelin.del.group.member".equals(intent.getAction())) {
				ref();
			}

		}
	}
}
