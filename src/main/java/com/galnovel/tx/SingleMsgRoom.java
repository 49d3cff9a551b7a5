/*
 * Runs one-to-one chat on top of BaseMsgRoom. queryMsgs picks the source by whether tx has a valid
 * partner id: app messages come from TxDB, otherwise the SMS and MMS rows of threadId are merged
 * by date. loadMsgs merges those rows into txMsgs, keeping existing objects so their play and
 * transfer state survive. The handler's case 107 runs loadMsgs, redraws and scrolls to the end.
 * Outgoing messages pass through addMsg and then sendMsg, which route by group_id and partner_id
 * to group chat, single IM, or SMS/MMS. MsgAdapter draws each row, starts automatic downloads and
 * decodes thumbnails in the background.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.SmileyParser;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.MessageDateComparator;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.sms.MmsSender;
import com.galnovel.tx.sms.NotificationPopupWindow;
import com.galnovel.tx.sms.SmsSender;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.utils.Utils;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * 与一个人的聊天：应用用户的消息在应用数据库中，经IM连接发出；没有帐号的号码显示它的短信和彩信会话。
 * 额外数据：tx、threadId(短信会话)、pushstr(预先填入的文字)、launch_tuixin(从应用外打开，返回时到主界面)。
 */
public class SingleMsgRoom extends BaseMsgRoom {
	/**
	 * SMS thread of the number, or 0 when the extra is absent. It is passed on to the profile
	 * screens and copied into each SMS/MMS message.
	 */
	int threadId;
	/**
	 * True when opened from outside the app. Back then also opens the main tab.
	 */
	boolean launchTuixin;
	private SmileyParser smileyParser;
	private final MsgAdapter adapter = new MsgAdapter();
	/**
	 * One formatter per activity, used only from getView on the UI thread.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/** 新消息、发送结果 */
	private final BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 107 is the code answered by the handler's reload branch.
			flush(107);
		}
	};

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reloads from the database, redraws, and jumps to the newest row.
			case 107:
				loadMsgs();
				adapter.notifyDataSetChanged();
				msgRoomList.setSelection(adapter.getCount() - 1);
				break;
			// msg.obj is a TXMessage. All play flags are cleared, that message leaves the talk
			// cache, and the head of the cache, if any, plays next.
			case 423:
				for (TXMessage m : txMsgs) {
					m.PlayAudio = 0;
				}
				removeTalkCache((TXMessage) msg.obj);
				if (talkMsgsCache.size() > 0) {
					playTalkCache(talkMsgsCache.get(0));
				}
				musicUtils.PlaySound(3, 1, 2);
				adapter.notifyDataSetChanged();
				break;
			case 2089:
				// arg1 carries a drawable id for the volume image.
				volumeImgView.setImageResource(msg.arg1);
				break;
			case 6789:
				RecordAduio_Button.setText(R.string.publicmsg_record);
				break;
			// Any other code only redraws. The thumbnail decoder uses 10111 for this.
			default:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerHandler(handler);
		// Must run first, because the title, the queries and the send routing below all read tx.
		tx = readPartner();
		threadId = mainIntent.getIntExtra("threadId", 0);
		launchTuixin = mainIntent.getBooleanExtra("launch_tuixin", false);
		// 号码的会话：联系人的名字，没有时号码
		personName.setText(!Utils.isNull(tx.nick_name) ? tx.nick_name : !Utils.isNull(tx.display_name) ? tx.display_name
				: !Utils.isNull(tx.contacts_person_name) ? tx.contacts_person_name : tx.phone);
		smileyParser = Utils.getSmileyParser(this);
		// pushstr is only placed in the input box, not sent.
		if (mainIntent.getStringExtra("pushstr") != null) {
			msgEdit.setText(mainIntent.getStringExtra("pushstr"));
		}
		msgRoomList.setAdapter(adapter);
		SendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TXMessage txmsg = getTextTxMsg();
				// With no connection nothing is added. An empty body is ignored without a prompt.
				if (!isConnect()) {
					creatMsgInfo(false, R.string.msg_nonetstr);
				} else if (!Utils.isNull(txmsg.msg_body)) {
					// Added first so the row shows before sending. The box is cleared only after a
					// send.
					addMsg(txmsg);
					sendMsg(txmsg);
					msgEdit.setText(null);
				}
			}
		});
		sendTypeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeType(true, true);
				Utils.saveAutoPlayAdiouData(SingleMsgRoom.this);
			}
		});
		moreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				creatUpMorePop();
			}
		});
		downMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				creatDownMorePop(true);
			}
		});
		GetRecordWindowWH();
		RecorderLogic();
		creatRecorderScreen();
		changeType(false, false);
		IntentFilter filter = new IntentFilter(SocketHelper.NEW_MSG);
		// Both new messages and the SMS-sent result trigger a full reload.
		filter.addAction("com.tuixin11.sms.sent.ok");
		registerReceiver(msgReceiver, filter);
		flush(107);
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate, so messages arriving while paused still
		// refresh the list.
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	/** 在聊天界面时不更新通知 */
	@Override
	protected void onResume() {
		// Set before super so notifications are not updated while this chat is in front. onPause
		// sets the flag back.
		Utils.isNotificationShow = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		Utils.isNotificationShow = true;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the pop panel and consumes the key. Only a second Back leaves the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mPop.getVisibility() == View.VISIBLE) {
			mPop.setVisibility(View.GONE);
			return true;
		}
		// The main tab starts before the default Back handling finishes this screen, so a chat
		// opened from outside returns into the app.
		if (keyCode == KeyEvent.KEYCODE_BACK && launchTuixin) {
			startActivity(new Intent(this, TuiXinMainTab.class));
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 上方菜单的第一项：对方的资料(群聊没有) */
	@Override
	public void upToolList1Text() {
		// Only a one-to-one partner or a number has a profile to show. Otherwise the label is not
		// changed here.
		if (Utils.idNotInvalid(tx.partner_id) || !Utils.isNull(tx.phone)) {
			checkGroupInfoText.setText(R.string.msgroom_show_info);
		}
		super.upToolList1Text();
	}

	/** 应用用户的名片，或号码的联系人 */
	@Override
	public void upToolList1Logic() {
		Intent it;
		// App users open the app card screen, and numbers open the contact screen. Both receive
		// threadId.
		if (Utils.idNotInvalid(tx.partner_id)) {
			it = new Intent(this, TuiXinContactsInfoActivity.class).putExtra("infotx", tx).putExtra("pblicinfo",
					TuiXinContactsInfoActivity.TUIXINCONTACTSTOINFO);
		} else {
			it = new Intent(this, ContactslInfoActivity.class).putExtra("coninfotx", tx).putExtra("addresspage",
					ContactslInfoActivity.CONTACTSINFO);
		}
		startActivity(it.putExtra("threadId", threadId));
		super.upToolList1Logic();
	}

	/** 对方：额外数据tx */
	TX readPartner() {
		return mainIntent.getParcelableExtra("tx");
	}

	/** 应用用户的消息，或号码的短信和彩信会话，按时间排列 */
	ArrayList<TXMessage> queryMsgs() {
		if (Utils.idNotInvalid(tx.partner_id)) {
			// App messages for this partner only, with group_id and channel_id 0, oldest first by
			// send_time.
			return TXMessage.fetchAllDBMsgs(cr.query(TxDB.Messages.CONTENT_URI, null, "partner_id=? and group_id=0 and channel_id=0",
					new String[] { "" + tx.partner_id }, "send_time"));
		}
		ArrayList<TXMessage> list = new ArrayList<TXMessage>();
		Cursor c = cr.query(Telephony.Sms.CONTENT_URI, null, "thread_id=?", new String[] { "" + threadId }, "date");
		if (c != null) {
			while (c.moveToNext()) {
				// type 1 收件箱，其他为自己发的
				boolean wasMe = c.getInt(c.getColumnIndex("type")) != 1;
				// read_state for SMS: sent rows get 1, received rows get 3 when read and 2 when
				// unread.
				TXMessage m = TXMessage.createSmsMsg(tx.contacts_person_id, c.getString(c.getColumnIndex("address")),
						tx.contacts_person_name, c.getString(c.getColumnIndex("body")), wasMe, wasMe ? 1
								: c.getInt(c.getColumnIndex("read")) == 1 ? 3 : 2, c.getLong(c.getColumnIndex("date")));
				// _id goes into both msg_id and mmssmsId. loadMsgs pairs it with msg_type to match
				// existing items.
				m.msg_id = m.mmssmsId = c.getInt(c.getColumnIndex("_id"));
				m.threadId = threadId;
				list.add(m);
			}
			c.close();
		}
		c = cr.query(Telephony.Mms.CONTENT_URI, null, "thread_id=?", new String[] { "" + threadId }, null);
		if (c != null) {
			while (c.moveToNext()) {
				// msg_box 1 收件箱，2 已发出，其他还在发送；时间为秒
				int box = c.getInt(c.getColumnIndex("msg_box"));
				// read_state for MMS: box 2 gives 1, other boxes that are not the inbox give 0
				// (waiting), and inbox rows give 3 when read or 2 when unread. The text is the MMS
				// label plus the subject.
				String sub = c.getString(c.getColumnIndex("sub"));
				TXMessage m = TXMessage.createMmsMsg(tx.contacts_person_id, tx.phone, tx.contacts_person_name, sub,
						getString(R.string.msgroom_mms) + (sub == null ? "" : sub), box != 1, box == 2 ? 1 : box != 1 ? 0
								: c.getInt(c.getColumnIndex("read")) == 1 ? 3 : 2, c.getLong(c.getColumnIndex("date")) * 1000);
				m.msg_id = m.mmssmsId = c.getInt(c.getColumnIndex("_id"));
				m.threadId = threadId;
				list.add(m);
			}
			c.close();
			// Sorting merges the MMS rows into the date-ordered SMS rows. With no MMS cursor, the
			// SMS order from the query stands.
			Collections.sort(list, new MessageDateComparator());
		}
		return list;
	}

	/** 收到的未读消息标为已读 */
	void markRead(TXMessage m) {
		SocketHelper.getSocketHelper(txdata).updateSingleMessageToREAD(m);
	}

	/**
	 * 重读消息：已在列表中的保留(播放、传输状态)，只取新的发送状态；收到的未读的标为已读。
	 */
	private void loadMsgs() {
		// Example: an item with msg_id 9 already shown with its audio playing stays the same
		// object, and only its read_state is replaced. New rows are added as queried. Matching
		// needs both msg_id and msg_type.
		ArrayList<TXMessage> fresh = new ArrayList<TXMessage>();
		for (TXMessage m : queryMsgs()) {
			for (TXMessage old : txMsgs) {
				if (old.msg_id == m.msg_id && old.msg_type == m.msg_type) {
					old.read_state = m.read_state;
					m = old;
					break;
				}
			}
			// Received rows still unread (2) are marked read and their notification is hidden each
			// time they load.
			if (!m.was_me && m.read_state == 2) {
				markRead(m);
				NotificationPopupWindow.showNotification(m.msg_id, false);
			}
			fresh.add(m);
		}
		// Refilled in place, because the adapter reads this same list.
		txMsgs.clear();
		txMsgs.addAll(fresh);
	}

	/** 号码的短信、彩信在设备的短信库中，不存入应用数据库 */
	@Override
	public void addMsg(TXMessage txmsg) {
		// Group and app messages go to the base class. A number's message is only added to the
		// list, then a reload follows.
		if (txmsg.group_id > 0 || Utils.idNotInvalid(txmsg.partner_id)) {
			super.addMsg(txmsg);
		} else {
			txMsgs.add(txmsg);
			flush(107);
		}
	}

	@Override
	public void sendMsg(TXMessage txmsg) {
		// group_id > 0 takes priority, then a valid partner id, else the number. super.sendMsg
		// runs in all three cases.
		if (txmsg.group_id > 0) {
			SocketHelper.getSocketHelper(txdata).sendGroupMsg(txmsg);
		} else if (Utils.idNotInvalid(txmsg.partner_id)) {
			SocketHelper.getSocketHelper(txdata).sendSingleMessage(txmsg);
		} else {
			sendSms(txmsg);
		}
		super.sendMsg(txmsg);
	}

	/**
	 * 发给没有帐号的号码(tx.phone)：短信(位置、名片为它们的文字)，图片为彩信。
	 */
	void sendSms(TXMessage txmsg) {
		// Type 3 is an image. It is decoded at big_image_resolution, compressed to JPEG into
		// partData and sent as MMS to tx.phone.
		if (txmsg.msg_type == 3) {
			txmsg.partData = Utils.bitmapToBytes(getImgByPath(txmsg.msg_path, Utils.big_image_resolution), "jpg");
			MmsSender.getInstance(txdata).sendMMS(txmsg, new String[] { tx.phone }, "", null);
		} else {
			// Every other type goes as one SMS whose text comes from content(), so a location,
			// voice or card becomes its label text.
			SmsSender.sendSMS(new TXMessage[] { txmsg }, txdata, new String[] { tx.phone }, content(txmsg).toString());
		}
	}

	/** 号码的图片不上传，作为彩信发出 */
	@Override
	public void postImgSocket(TXMessage txmsg) {
		// A number's image skips the upload and goes through sendMsg, which sends it as MMS.
		if (txmsg.group_id > 0 || Utils.idNotInvalid(txmsg.partner_id)) {
			super.postImgSocket(txmsg);
		} else {
			sendMsg(txmsg);
		}
	}

	/** 消息的内容 */
	private CharSequence content(TXMessage m) {
		// Types 2/21 give the location, 4/23 the voice length, and 5/25 the card name and phone.
		// Everything else is the body with smiley spans.
		switch (m.msg_type) {
		case 2:
		case 21:
			return getString(R.string.msgroom_geo) + m.geo;
		case 4:
		case 23:
			return getRecordTime(m.audio_times);
		case 5:
		case 25:
			return getString(R.string.msgroom_card) + m.tcard_name + " " + (m.tcard_phone == null ? "" : m.tcard_phone);
		default:
			return smileyParser.addSmileySpans(m.msg_body, false, 0);
		}
	}

	private static String getRecordTime(int seconds) {
		// Example: 75 seconds gives 1'15" and 30 gives 30". Minutes appear only from 60 up.
		return (seconds >= 60 ? seconds / 60 + "'" : "") + seconds % 60 + "\"";
	}

	/** 发送或传输的状态 */
	private int stateText(TXMessage m) {
		// Transfer state is checked before send state, so a failed transfer shows msg_fail
		// whatever read_state is. 0 means no label.
		if (m.upDataState == 1) {
			return R.string.msgroom_loading;
		} else if (m.upDataState == 3) {
			return R.string.msg_fail;
		} else if (m.upDataState == 4) {
			return R.string.msgroom_click_download;
		} else if (m.was_me && m.read_state == 0) {
			return R.string.msg_wait_send;
		} else if (m.was_me && m.read_state == 4) {
			return R.string.msg_fail;
		} else if (m.was_me && m.read_state == 5) {
			return R.string.msg_forbid;
		}
		return 0;
	}

	/** 点一条消息：看图、播放或停止语音、看位置、看名片；没有下载的先下载 */
	private void onItemClick(final TXMessage m) {
		// Images and voices in transfer (upDataState 1) ignore clicks. A missing path starts a
		// download, otherwise the image opens.
		if ((m.msg_type == 3 || m.msg_type == 22) && m.upDataState != 1) {
			if (Utils.isNull(m.msg_path)) {
				m.upDataState = 1;
				downloadImg(m);
			} else {
				Intent it = new Intent(this, EditSendImg.class);
				it.putExtra("txMessage", m);
				it.putExtra("userId", user_id);
				startActivity(it);
			}
		} else if ((m.msg_type == 4 || m.msg_type == 23) && m.upDataState != 1) {
			// A voice with no file is queued and downloaded. A playing voice stops all playback.
			// Otherwise every flag is cleared, so only this voice shows as playing.
			if (Utils.isNull(m.msg_path)) {
				clickPlayTalkCache(m);
				m.upDataState = 1;
				DownAduioScoket(m);
			} else if (m.PlayAudio == 1) {
				m.PlayAudio = 0;
				removeAllTalkCache();
				stopPlayAudioRecord();
			} else {
				clickPlayTalkCache(m);
				for (TXMessage t : txMsgs) {
					t.PlayAudio = 0;
				}
				m.PlayAudio = 1;
				playAudioRecord(m);
			}
		} else if ((m.msg_type == 2 || m.msg_type == 21) && !Utils.isNull(m.geo)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + m.geo)));
		} else if (m.msg_type == 7) {
			startActivity(new Intent(this, MmsInfoActivity.class).putExtra("mmssmsId", m.mmssmsId));
		} else if (m.msg_type == 5 || m.msg_type == 25) {
			startActivity(new Intent(this, FindTxInfoActivity.class).putExtra(FindTxInfoActivity.pblicInfo,
					FindTxInfoActivity.CARDNOHAOYOUTOFINDTXINFO).putExtra(FindTxInfoActivity.ROOMTXMESSAGE, m));
		}
		// Redraws in every case, so changed upDataState and PlayAudio values show at once.
		adapter.notifyDataSetChanged();
	}

	/** 长按一条消息：文字可复制，自己发失败的可重新发送 */
	private boolean onItemLongClick(final TXMessage m) {
		final String copy = getString(R.string.chatroom_longclick_copy);
		final ArrayList<String> items = new ArrayList<String>();
		// Resend is offered only for own messages labelled msg_fail, from a failed transfer or
		// read_state 4.
		if (m.was_me && stateText(m) == R.string.msg_fail) {
			items.add(getString(R.string.chatroom_item_resend));
		}
		if (m.msg_type == 1 || m.msg_type == 6 || m.msg_type == 20) {
			items.add(copy);
		}
		if (items.isEmpty()) {
			return false;
		}
		longItemDialog = new AlertDialog.Builder(this).setTitle(R.string.chatroom_longclick_titile)
				.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen entry is matched by its text, because the list holds one or
						// two entries whose order varies.
						if (items.get(which).equals(copy)) {
							((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(m.msg_body);
						} else {
							resend(m);
						}
					}
				}).show();
		return true;
	}

	/** 重新发送：图片、语音重新上传(传完由SocketClient发出)，其他直接发出 */
	private void resend(final TXMessage m) {
		boolean isImg = m.msg_type == 3 || m.msg_type == 22;
		boolean isVoice = m.msg_type == 4 || m.msg_type == 23;
		// read_state 0 shows the message as waiting. Media get upDataState 1, so they show as
		// loading and ignore clicks.
		m.read_state = 0;
		m.upDataState = isImg || isVoice ? 1 : 0;
		addMsg(m);
		if (isImg) {
			// The image upload is submitted to Utils.executorService instead of running here.
			Utils.executorService.submit(new Runnable() {
				public void run() {
					postImgSocket(m);
				}
			});
		} else if (isVoice) {
			postAudioSocket(m);
		} else {
			sendMsg(m);
		}
	}

	/**
	 * 列表的一行：时间、内容(图片为缩略图，语音为时长)、状态；自己的靠右。
	 */
	class MsgAdapter extends BaseAdapter {
		public int getCount() {
			return txMsgs.size();
		}

		public Object getItem(int position) {
			return txMsgs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through convertView, so each part of the view is reset for every
			// message below.
			View v = convertView != null ? convertView : mInflate.inflate(R.layout.msgroom_item, null);
			final TXMessage m = txMsgs.get(position);
			// SMS/MMS的时间为毫秒
			long time = m.msg_type == 6 || m.msg_type == 7 ? m.send_time : m.send_time * 1000L;
			// Own messages show no name. Others show nick_name when it is present.
			String name = m.was_me ? "" : !Utils.isNull(m.nick_name) ? m.nick_name + " " : "";
			((TextView) v.findViewById(R.id.msgroom_item_date)).setText(name + dateFormat.format(new Date(time)));
			LinearLayout body = (LinearLayout) v.findViewById(R.id.msgroom_item_body);
			body.setGravity(m.was_me ? Gravity.RIGHT : Gravity.LEFT);
			TextView text = (TextView) v.findViewById(R.id.msgroom_item_text);
			// Received messages get the incoming bubble. Own messages still waiting to send
			// (read_state 0) get the waiting bubble.
			text.setBackgroundResource(!m.was_me ? R.drawable.other_pao : m.read_state == 0 ? R.drawable.wait_pao
					: R.drawable.myself_pao);
			ImageView img = (ImageView) v.findViewById(R.id.msgroom_item_img);
			// Hidden by default so a reused row does not keep an old image.
			img.setVisibility(View.GONE);
			boolean isImg = m.msg_type == 3 || m.msg_type == 22;
			boolean isVoice = m.msg_type == 4 || m.msg_type == 23;
			// Runs while drawing. A received image or voice with no file and upDataState 0 is
			// either downloaded now (state 1) or marked click-to-download (state 4). Because the
			// state changes either way, this branch runs once per message.
			if (!m.was_me && m.upDataState == 0 && Utils.isNull(m.msg_path) && (isImg || isVoice)) {
				// 收到的图片、语音：按设置自动下载，否则点击下载
				if (isImg ? Utils.isAutoDownLoadImg(SingleMsgRoom.this) : Utils.isAutoDownLoadAdiou(SingleMsgRoom.this)) {
					m.upDataState = 1;
					if (isImg) {
						downloadImg(m);
					} else {
						DownAduioScoket(m);
					}
				} else {
					m.upDataState = 4;
				}
			}
			if (isImg) {
				text.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);
				Bitmap bmp = m.cacheImg != null ? m.cacheImg.get() : null;
				// Decodes in the background only when a file exists, the soft cache is empty or
				// cleared, and no transfer is running. The bitmap is cached and the list redrawn.
				if (bmp == null && !Utils.isNull(m.msg_path) && m.upDataState != 1) {
					// 在后台解码，好了再画
					Utils.executorService.submit(new Runnable() {
						public void run() {
							Bitmap b = getImgByPath(m.msg_path, Utils.msgroom_list_resolution);
							if (b != null) {
								m.cacheImg = new SoftReference<Bitmap>(b);
								flush(10111);
							}
						}
					});
				}
				if (bmp != null) {
					img.setImageBitmap(bmp);
				} else {
					// Placeholder: the failure image for state 3, otherwise the click-to-download
					// image.
					img.setImageResource(m.upDataState == 3 ? R.drawable.downloadfail : R.drawable.msgroom_click_download_img);
				}
			} else {
				text.setVisibility(View.VISIBLE);
				text.setText(content(m));
				if (isVoice) {
					img.setVisibility(View.VISIBLE);
					// Playing voices use the animated icons, mirrored by side.
					img.setImageResource(m.PlayAudio == 1 ? (m.was_me ? R.drawable.adiou_play_right_an : R.drawable.adiou_play_left_an)
							: m.was_me ? R.drawable.adiou_play_right : R.drawable.adiou_play_left);
				}
			}
			int state = stateText(m);
			TextView stateView = (TextView) v.findViewById(R.id.msgroom_item_state);
			stateView.setText(state == 0 ? "" : getString(state));
			// Listeners are set on every bind, so a reused row acts on its current message.
			body.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onItemClick(m);
				}
			});
			body.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					return onItemLongClick(m);
				}
			});
			return v;
		}
	}
}
