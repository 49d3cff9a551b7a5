/*
 * Provides the chat-room screen that subclasses extend: layout, text and smiley input, the two
 * "more" popups (photo, album, location, card), hold-to-record voice, a queue of voice messages
 * waiting to play, and image and voice upload and download through SocketClient. Messages are
 * built for one-to-one chat from tx, saved through the content resolver, kept in txMsgs, and the
 * list is redrawn by sending codes to the Handler given to registerHandler. Call registerHandler
 * before anything that reaches flush. Call GetRecordWindowWH before creatRecorderScreen or any
 * recording, since both use recordLayout. Call RecorderLogic to attach the record button.
 * playManager is replaced on every play, so callers always go through the field.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.audio.manager.ClientManager;
import com.galnovel.tx.callbacks.RecordListener;
import com.galnovel.tx.callbacks.SocketListener;
import com.galnovel.tx.callbacks.UploadListener;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.LocationStation;
import com.galnovel.tx.utils.SysPopupWindow;
import com.galnovel.tx.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 聊天室的共用部分：布局、文字和表情输入、"更多"菜单(拍照、相册、位置、名片)、录音和语音的播放队列、
 * 图片和语音的上传下载。消息的构造和发送默认为一对一聊天，子类改写与之不同的部分。
 * 界面的刷新经registerHandler登记的Handler：101/10111 重画，107 重画并到底，423 语音播完(obj为消息)，
 * 2089 录音音量(arg1为图片)，6789 录音按钮复原。
 */
public class BaseMsgRoom extends BaseActivity {
	/**
	 * Value wireControl holds while a headset-button play runs; onKeyDown reads it to choose stop
	 * or start, and both onPlayFinish and stopPlayAudioRecord reset it to 0.
	 */
	public static final int WIRECONTROL_PLAY = 1;
	/**
	 * startRecord schedules a timer with this many milliseconds that calls stopRecord, so holding
	 * the button yields at most 60 seconds of audio.
	 */
	private static final long RECORD_MAX_TIME = 60000L;
	/**
	 * Indexed 0 to 2 by doRecordVolume; index 0 is also the image set when the record screen is
	 * prepared.
	 */
	private static final int[] VOLUME_IMGS = { R.drawable.msgroom_volume_1, R.drawable.msgroom_volume_2,
			R.drawable.msgroom_volume_3 };

	/**
	 * Same object as the inherited txData; supplies the user id and carries the dataChange flag
	 * that addMsg raises.
	 */
	TxData txdata;
	/**
	 * Read by now() for the "st" time offset.
	 */
	SharedPreferences prefs;
	ContentResolver cr;
	ContactAPI api;
	Intent mainIntent;
	/** 对方(一对一聊天) */
	TX tx;
	/**
	 * Messages shown in the room; addMsg appends without duplicates, onKeyDown scans it from the
	 * end for the newest voice, and playTalkCache clears every PlayAudio flag in it.
	 */
	ArrayList<TXMessage> txMsgs = new ArrayList<TXMessage>();
	List<TXMessage> synchronizedMsgs = new ArrayList<TXMessage>();
	/** 等着播放的语音 */
	List<TXMessage> talkMsgsCache = new ArrayList<TXMessage>();
	ListView msgRoomList;
	EditText msgEdit;
	View mPop;
	Display display;
	PopupWindow upMorePopWindow;
	PopupWindow downMorePopWindow;
	Button downMoreButton;
	Button sendTypeButton;
	Button moreButton;
	Button SendButton;
	Button RecordAduio_Button;
	ImageView volumeImgView;
	TextView checkGroupInfoText;
	TextView personName;
	View headView;
	LayoutInflater mInflate;
	long user_id;
	/**
	 * Id made from the user id when a photo is taken; it becomes the photo's file name.
	 */
	long img_msg_id;
	/**
	 * Image to send: set by startPhotoCapture or by the result of request 7, read by getImgTxMsg,
	 * and cleared by sendImgMsg once the message holds the path.
	 */
	String sendimgPath;
	/**
	 * Collects the no-SD-card toasts shown by photo and record attempts.
	 */
	ArrayList<Toast> toastList = new ArrayList<Toast>();
	AlertDialog longItemDialog;
	AlertDialog longEditTextDialog;
	LocationStation ls;
	MusicUtils musicUtils;
	ClientManager playManager;
	/** 离开了界面(来电、切到别处)，不自动播放 */
	boolean isPhone;
	/**
	 * True from startRecord until stopRecord; it makes later stopRecord calls (timer, button up,
	 * onPause) do nothing.
	 */
	boolean isRecordAudio;
	/** 用耳机线控播放时为WIRECONTROL_PLAY */
	int wireControl;
	int nickNameMaxNum = 8;

	/**
	 * Target of every flush and of the volume and play-finish messages from recordListener; a null
	 * value makes those calls throw.
	 */
	private Handler roomHandler;
	private SysPopupWindow sysPopupWindow;
	private View recordLayout;
	/**
	 * A new manager per recording, separate from playManager, so stopping playback never ends a
	 * recording.
	 */
	private ClientManager recordManager;
	/**
	 * Created when recording starts; its msg_id names the .spx file.
	 */
	private TXMessage recordMsg;
	/**
	 * Wall-clock milliseconds at start, compared in stopRecord against the one-second minimum.
	 */
	private long recordStart;
	private Timer recordTimer;
	/**
	 * Non-null only while a location broadcast is awaited; onDestroy unregisters it if the answer
	 * never came.
	 */
	private BroadcastReceiver geoReceiver;

	/**
	 * 提示音：sound 4 消息发出，其他为语音播完；响times次，每次tenths个0.1秒。
	 */
	static class MusicUtils {
		/**
		 * Created on the first PlaySound at volume 60 on the notification stream; release() nulls
		 * it so a later PlaySound builds a new one.
		 */
		private ToneGenerator tone;

		public void PlaySound(int sound, int times, int tenths) {
			if (tone == null) {
				tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
			}
			// A single tone lasts times × tenths × 100 ms; for example times 2 and tenths 3 give
			// one 600 ms tone, not two beeps.
			tone.startTone(sound == 4 ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_BEEP, times * tenths * 100);
		}

		public void release() {
			if (tone != null) {
				tone.release();
				tone = null;
			}
		}
	}

	/**
	 * One listener serves both the recording and the playback managers; its callbacks can arrive
	 * off the main thread, so UI work goes through runOnUiThread or roomHandler messages.
	 */
	private final RecordListener recordListener = new RecordListener() {
		// A null message means nothing to store; otherwise changeMsg saves path, url, state and
		// length on the main thread.
		public void uploadFinish(final TXMessage msg) {
			if (msg != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						changeMsg(msg);
					}
				});
			}
		}

		public void recordError() {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(BaseMsgRoom.this, R.string.publicmsg_record_fail, Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void deviceInitOK() {
		}

		public void doRecordVolume(float volume) {
			// 样本的均方：小于10^6为1格，小于10^8为2格，否则3格
			int level = volume < 1e6f ? 0 : volume < 1e8f ? 1 : 2;
			// For example a volume of 5e7 is not below 1e6 but is below 1e8, so level 1 sends the
			// second image as arg1 of message 2089.
			roomHandler.obtainMessage(2089, VOLUME_IMGS[level], 0).sendToTarget();
		}

		public void onPlayFinish(TXMessage msg) {
			// Cleared before the finish message so the next headset press starts a play instead of
			// stopping one.
			wireControl = 0;
			roomHandler.obtainMessage(423, msg).sendToTarget();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msgroom);
		txdata = txData;
		prefs = getSharedPreferences(TxData.PREFS_NAME, MODE_PRIVATE);
		cr = getContentResolver();
		api = ContactAPI.getAPI();
		mainIntent = getIntent();
		display = getWindowManager().getDefaultDisplay();
		mInflate = LayoutInflater.from(this);
		user_id = txdata.getUserID();
		msgRoomList = (ListView) findViewById(R.id.msgroom_list);
		msgEdit = (EditText) findViewById(R.id.msgroom_edit);
		SendButton = (Button) findViewById(R.id.msgroom_send);
		sendTypeButton = (Button) findViewById(R.id.msgroom_sendtype);
		moreButton = (Button) findViewById(R.id.msgroom_more);
		downMoreButton = (Button) findViewById(R.id.msgroom_downmore);
		RecordAduio_Button = (Button) findViewById(R.id.msgroom_record);
		personName = (TextView) findViewById(R.id.msgroom_person_name);
		headView = findViewById(R.id.msgroom_head);
		// The smiley panel gets the edit box it serves plus the screen size and density; mPop is
		// its view, which changeType hides in voice mode.
		sysPopupWindow = new SysPopupWindow(this, (RelativeLayout) findViewById(R.id.msgroom_smiley_layout),
				display.getWidth(), display.getHeight(), msgEdit, getResources().getDisplayMetrics().densityDpi);
		mPop = sysPopupWindow.getPopupWindow();
		findViewById(R.id.msgroom_smiley).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The keyboard is hidden before the smiley panel toggles, so the two are not open
				// together.
				Utils.hideSoftInput(BaseMsgRoom.this, BaseMsgRoom.this);
				sysPopupWindow.onClick();
			}
		});
		musicUtils = new MusicUtils();
		// Created here so stopPlayAudioRecord in onPause never meets a null manager;
		// playAudioRecord replaces it on every play.
		playManager = new ClientManager(this, recordListener);
	}

	@Override
	protected void onResume() {
		// Back on screen, so playTalkCache may start queued voices again.
		isPhone = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Leaving the screen blocks autoplay, ends any recording (kept if it reached one second)
		// and stops playback.
		isPhone = true;
		stopRecord();
		stopPlayAudioRecord();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// onReceive already unregisters itself and nulls the field, so this only runs when the
		// screen closes before a location answer.
		if (geoReceiver != null) {
			unregisterReceiver(geoReceiver);
			geoReceiver = null;
		}
		if (ls != null) {
			ls.timeCancel();
		}
		musicUtils.release();
		super.onDestroy();
	}

	/**
	 * 耳机线控键：播放最新的一段语音，再按停止。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			if (wireControl == WIRECONTROL_PLAY) {
				stopPlayAudioRecord();
			} else {
				// Searches newest first for a voice message (types 4 and 23) that has a local
				// file; only the first match is played.
				for (int i = txMsgs.size() - 1; i >= 0; i--) {
					TXMessage m = txMsgs.get(i);
					if ((m.msg_type == 4 || m.msg_type == 23) && !Utils.isNull(m.msg_path)) {
						wireControl = WIRECONTROL_PLAY;
						// Makes this the only queued voice, then marks it playing so the redraw
						// shows it.
						clickPlayTalkCache(m);
						m.PlayAudio = 1;
						playAudioRecord(m);
						flush(10111);
						break;
					}
				}
			}
			// The key is consumed even when no voice was found.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 拍照(4)、相册(5)、看图后发送(7)、选了名片(44，结果码44)。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Clears the flags set before the camera, album or card picker was opened.
		Utils.inPhoto = false;
		TuixinService.notNeedCheckActivityState = false;
		// Checked before the RESULT_OK test because pickContacts reports result code 44, which is
		// not RESULT_OK and would otherwise be dropped.
		if (requestCode == 44 && resultCode == 44) {
			TXMessage txmsg = getCardTxMsg(intent.getParcelableExtra("chatTypeCardObj"));
			addMsg(txmsg);
			sendMsg(txmsg);
		}
		if (resultCode != RESULT_OK) {
			return;
		}
		// The camera writes to sendimgPath and returns no data, so success is judged by that file
		// existing.
		if (requestCode == 4 && new File(sendimgPath).exists()) {
			sendImgMsg();
		} else if (requestCode == 5 && intent != null) {
			// Album picks go through the EditSendImg preview; its send button returns "srcurl" as
			// request 7.
			Intent it = new Intent(this, EditSendImg.class);
			it.putExtra("local", getRealPathFromURI(intent.getData()));
			startActivityForResult(it, 7);
		} else if (requestCode == 7 && intent != null) {
			sendimgPath = intent.getStringExtra("srcurl");
			sendImgMsg();
		}
	}

	private void sendImgMsg() {
		// State 1 is set before the upload starts; postImgSocket sets 3 when the image cannot be
		// decoded.
		final TXMessage txmsg = getImgTxMsg();
		txmsg.upDataState = 1;
		addMsg(txmsg);
		// Decoding and socket transfer run on the shared executor, off the main thread.
		Utils.executorService.submit(new Runnable() {
			public void run() {
				postImgSocket(txmsg);
			}
		});
		// The upload reads txmsg.msg_path, not this field, so clearing it here leaves the running
		// upload unaffected.
		sendimgPath = null;
	}

	// ---- 刷新 ----

	public void registerHandler(Handler h) {
		roomHandler = h;
	}

	/** 发给登记的Handler，可以在其他线程调用 */
	public void flush(int what) {
		// Any thread may call this, but only after registerHandler.
		roomHandler.sendEmptyMessage(what);
	}

	public void SendHandleMsg(int what) {
		flush(what);
	}

	public boolean isConnect() {
		return Utils.getNetworkType(this) != 0;
	}

	public void creatMsgInfo(boolean isLong, int stringRes) {
		Toast.makeText(this, stringRes, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	// ---- 消息：一对一聊天的类型 1 文字，2 位置，3 图片，4 语音，5 名片 ----

	long now() {
		// Seconds since the epoch plus the stored "st" offset (0 when absent); for example a clock
		// of 1000 s and st 30 give 1030.
		return System.currentTimeMillis() / 1000 + prefs.getLong("st", 0);
	}

	/** 自己发的一条type类型的消息 */
	TXMessage newTxMsg(int type) {
		// Partner id and phone come from tx, so tx must be set before any message is built; the
		// shown name is the nick name, or the contact name when that is empty.
		TXMessage m = TXMessage.creatCommonSms(this, tx.partner_id, Utils.isNull(tx.nick_name) ? tx.contacts_person_name
				: tx.nick_name, tx.phone, "", true, 0, now());
		// Overrides whatever type creatCommonSms set.
		m.msg_type = type;
		m.sms_address = tx.phone;
		return m;
	}

	/** 输入框中的文字 */
	public TXMessage getTextTxMsg() {
		TXMessage m = newTxMsg(1);
		// The text is trimmed, so a box holding only spaces gives an empty body.
		m.msg_body = msgEdit.getText().toString().trim();
		return m;
	}

	/** sendimgPath的图片 */
	public TXMessage getImgTxMsg() {
		TXMessage m = newTxMsg(3);
		m.msg_path = sendimgPath;
		return m;
	}

	public TXMessage getGeoTxMsg(String geo) {
		TXMessage m = newTxMsg(2);
		m.geo = geo;
		return m;
	}

	public TXMessage getAudioTxMsg() {
		return newTxMsg(4);
	}

	/** 录音用的消息 */
	public TXMessage getAudioTxmsg() {
		return getAudioTxMsg();
	}

	/** 应用用户或通讯录联系人的名片 */
	TXMessage getCardTxMsg(TX card) {
		TXMessage m = newTxMsg(5);
		// Same naming rule as the sender: nick name first, contact name if empty; the result is
		// both body and tcard_name.
		m.msg_body = Utils.isNull(card.nick_name) ? card.contacts_person_name : card.nick_name;
		m.tcard_id = card.partner_id;
		m.tcard_name = m.msg_body;
		m.tcard_avatar_url = card.avatar_url;
		m.tcard_sign = card.user_sign;
		m.tcard_sex = card.sex;
		m.tcard_phone = card.phone;
		return m;
	}

	/** 放入列表并保存 */
	public void addMsg(TXMessage txmsg) {
		txdata.dataChange = true;
		// Saved on every call, even when the message is already listed; only the list add is
		// guarded against duplicates by equals.
		TXMessage.saveTXMessagetoDB(txmsg, cr);
		if (!txMsgs.contains(txmsg)) {
			txMsgs.add(txmsg);
		}
		// 107 redraws and scrolls to the newest message.
		flush(107);
	}

	/** 子类发出后调用 */
	public void sendMsg(TXMessage txmsg) {
		// Only redraws; the actual sending happens in subclasses that override this.
		flush(107);
	}

	/** 传输的结果：保存地址和状态(发送状态由回执改) */
	public void changeMsg(TXMessage txmsg) {
		// Only path, url, upload state and audio length are written, for the row whose msg_id
		// matches; the send state is left for receipts.
		ContentValues values = new ContentValues();
		values.put("msg_path", txmsg.msg_path);
		values.put("msg_url", txmsg.msg_url);
		values.put("updata_state", txmsg.upDataState);
		values.put("audio_times", txmsg.audio_times);
		cr.update(TxDB.Messages.CONTENT_URI, values, "msg_id=?", new String[] { "" + txmsg.msg_id });
		flush(10111);
	}

	/** 语音已听 */
	public void SaveAdiouState(TXMessage txmsg) {
		ContentValues values = new ContentValues();
		// Only read_state is written, so saving a heard voice never overwrites transfer fields.
		values.put("read_state", txmsg.read_state);
		cr.update(TxDB.Messages.CONTENT_URI, values, "msg_id=?", new String[] { "" + txmsg.msg_id });
	}

	public void shareMsg(TXMessage txmsg) {
		Intent it = new Intent(Intent.ACTION_SEND);
		// Types 3 and 22 are shared as the image file at msg_path; everything else as text, and a
		// location as "geo:" followed by latitude,longitude.
		if (txmsg.msg_type == 3 || txmsg.msg_type == 22) {
			it.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(txmsg.msg_path)));
		} else {
			it.setType("text/plain").putExtra(Intent.EXTRA_TEXT, Utils.isNull(txmsg.geo) ? txmsg.msg_body : "geo:" + txmsg.geo);
		}
		startActivity(Intent.createChooser(it, getString(R.string.chatroom_item_forword)));
	}

	// ---- 输入 ----

	/**
	 * 文字和语音输入的切换：isChange时换一种，isClick时文字输入取得焦点。
	 */
	public void changeType(boolean isClick, boolean isChange) {
		if (isChange) {
			// isSendText is a static field in Utils, so the chosen mode carries over to the next
			// room.
			Utils.isSendText = !Utils.isSendText;
		}
		msgEdit.setVisibility(Utils.isSendText ? View.VISIBLE : View.GONE);
		SendButton.setVisibility(Utils.isSendText ? View.VISIBLE : View.GONE);
		RecordAduio_Button.setVisibility(Utils.isSendText ? View.GONE : View.VISIBLE);
		sendTypeButton.setText(Utils.isSendText ? R.string.msgroom_type_voice : R.string.msgroom_type_text);
		// Voice mode also closes the smiley panel and the keyboard.
		if (!Utils.isSendText) {
			mPop.setVisibility(View.GONE);
			Utils.hideSoftInput(this, this);
		} else if (isClick) {
			msgEdit.requestFocus();
		}
	}

	/**
	 * 上方的菜单：第一项由子类决定(upToolList1Text/upToolList1Logic)，听筒播放，自动播放语音。
	 */
	public void creatUpMorePop() {
		// Built once; later calls only toggle it between shown and dismissed.
		if (upMorePopWindow == null) {
			View view = mInflate.inflate(R.layout.msgroom_up_more, null);
			// Half the screen wide; -2 is WRAP_CONTENT for the height.
			upMorePopWindow = new PopupWindow(view, display.getWidth() / 2, -2, true);
			upMorePopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.expression_back));
			checkGroupInfoText = (TextView) view.findViewById(R.id.msgroom_up_item1);
			checkGroupInfoText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					upToolList1Logic();
				}
			});
			// Hides the first item when the subclass gave it no text.
			upToolList1Text();
			CheckBox handset = (CheckBox) view.findViewById(R.id.msgroom_up_handset);
			handset.setChecked(Utils.isHandset);
			handset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton b, boolean isChecked) {
					Utils.isHandset = isChecked;
					// Both switches persist through saveAutoPlayAdiouData and toggle a small
					// indicator icon on the screen.
					Utils.saveAutoPlayAdiouData(BaseMsgRoom.this);
					findViewById(R.id.MsgRoom_handset_icon).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});
			CheckBox autoplay = (CheckBox) view.findViewById(R.id.msgroom_up_autoplay);
			autoplay.setChecked(Utils.isOpenPlayAdiou);
			autoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton b, boolean isChecked) {
					Utils.isOpenPlayAdiou = isChecked;
					Utils.saveAutoPlayAdiouData(BaseMsgRoom.this);
					findViewById(R.id.MsgRoom_autoplay_icon).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});
		}
		if (upMorePopWindow.isShowing()) {
			upMorePopWindow.dismiss();
		} else {
			upMorePopWindow.showAsDropDown(moreButton);
		}
	}

	/** 第一项的文字；没有文字的不显示 */
	public void upToolList1Text() {
		checkGroupInfoText.setVisibility(checkGroupInfoText.getText().length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void upToolList1Logic() {
		upMorePopWindow.dismiss();
	}

	/**
	 * 输入框上方的菜单：拍照、相册、位置、名片；show为false时只关闭。
	 */
	public void creatDownMorePop(boolean show) {
		if (downMorePopWindow == null) {
			View view = mInflate.inflate(R.layout.msgroom_down_more, null);
			// -1 is MATCH_PARENT, so the popup spans the screen width.
			downMorePopWindow = new PopupWindow(view, -1, -2, false);
			View.OnClickListener l = new View.OnClickListener() {
				public void onClick(View v) {
					downMorePopWindow.dismiss();
					switch (v.getId()) {
					case R.id.msgroom_down_photo:
						startPhotoCapture();
						break;
					case R.id.msgroom_down_album:
						Utils.inPhoto = true;
						TuixinService.notNeedCheckActivityState = true;
						startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 5);
						break;
					case R.id.msgroom_down_geo:
						startSendMeGeo();
						break;
					case R.id.msgroom_down_card:
						// 频道聊天室的startSendPickContacts为空，选名片不经它
						pickContacts();
						break;
					default:
						break;
					}
				}
			};
			for (int id : new int[] { R.id.msgroom_down_photo, R.id.msgroom_down_album, R.id.msgroom_down_geo,
					R.id.msgroom_down_card }) {
				view.findViewById(id).setOnClickListener(l);
			}
		}
		// A second tap closes it, and show false always closes it.
		if (downMorePopWindow.isShowing() || !show) {
			downMorePopWindow.dismiss();
		} else {
			int[] location = new int[2];
			findViewById(R.id.publicmsg_DownTools).getLocationInWindow(location);
			// The y offset counts up from the bottom edge, so screen height minus the toolbar's
			// top places the popup just above the toolbar; for example height 800 and top 720 give
			// 80, and a negative result is clamped to 0.
			downMorePopWindow.showAtLocation(downMoreButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
					Math.max(0, display.getHeight() - location[1]));
		}
	}

	/** 拍照，存为存储目录下的img_msg_id.jpg */
	public void startPhotoCapture() {
		if (!Utils.checkSDCard()) {
			toastList.add(Utils.creatNoSdCardInfo(this));
			return;
		}
		// The id is built from the user id and becomes the photo's file name.
		img_msg_id = Utils.createMsgId("" + user_id);
		sendimgPath = Utils.getStoragePath(this) + "/" + img_msg_id + ".jpg";
		// These flags stay set until onActivityResult clears them.
		Utils.inPhoto = true;
		TuixinService.notNeedCheckActivityState = true;
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sendimgPath)));
		startActivityForResult(it, 4);
	}

	public String getRealPathFromURI(Uri uri) {
		// A file URI already carries the path; other URIs are looked up in the media store's DATA
		// column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			// Returns null when the query gives no row; the cursor is closed either way.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 发送自己的位置；还没有位置时先定位，定位好再发。
	 */
	public void startSendMeGeo() {
		// Without a location fix, registers a one-shot receiver, starts a 30-second location
		// request and shows a toast; a success broadcast calls this method again, which then finds
		// the fix and sends it.
		if (Utils.isGeoNull()) {
			// Repeated taps while waiting do not register a second receiver.
			if (geoReceiver == null) {
				geoReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						// Unregisters first so the receiver fires once, whatever the outcome.
						unregisterReceiver(this);
						geoReceiver = null;
						if ("com.tuixin11.sms.get.ok".equals(intent.getAction())) {
							startSendMeGeo();
						} else {
							creatMsgInfo(false, R.string.msgroom_locate_fail);
						}
					}
				};
				IntentFilter filter = new IntentFilter("com.tuixin11.sms.get.ok");
				filter.addAction("com.tuixin11.sms.get.failed");
				registerReceiver(geoReceiver, filter);
			}
			ls = LocationStation.getInstance(txdata);
			ls.getLocation(this, 30000L);
			creatMsgInfo(false, R.string.msgroom_locationing_toast);
			return;
		}
		// The body is "latitude,longitude" taken from the shared TxData fields.
		TXMessage txmsg = getGeoTxMsg(TxData.public_latitude + "," + TxData.public_longitude);
		addMsg(txmsg);
		sendMsg(txmsg);
	}

	public void startSendPickContacts() {
		pickContacts();
	}

	/** 从已知的应用用户和通讯录中选一个，作为名片选择的结果(44，chatTypeCardObj)交给聊天室 */
	private void pickContacts() {
		// Lists every row of the Tx table; each label is the nick name or contact name, a space,
		// then the phone or nothing.
		final ArrayList<TX> list = TX.fetchAllContacts(cr.query(TxDB.Tx.CONTENT_URI, null, null, null, null));
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) {
			TX t = list.get(i);
			names[i] = (Utils.isNull(t.nick_name) ? t.contacts_person_name : t.nick_name) + " " + (t.phone == null ? "" : t.phone);
		}
		new AlertDialog.Builder(this).setTitle(R.string.msgroom_more_card)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen entry goes through onActivityResult with 44 and 44, the same
						// path as a picker result.
						onActivityResult(44, 44, new Intent().putExtra("chatTypeCardObj", list.get(which)));
					}
				}).show();
	}

	// ---- 录音 ----

	/** 录音时显示的音量框：屏幕宽度的一半见方 */
	public void GetRecordWindowWH() {
		// Must run before creatRecorderScreen and before any recording, since both use
		// recordLayout.
		recordLayout = findViewById(R.id.msgroom_record_layout);
		recordLayout.getLayoutParams().width = display.getWidth() / 2;
		recordLayout.getLayoutParams().height = display.getWidth() / 2;
	}

	public void creatRecorderScreen() {
		volumeImgView = (ImageView) findViewById(R.id.msgroom_record_volume);
		volumeImgView.setImageResource(VOLUME_IMGS[0]);
		recordLayout.setVisibility(View.GONE);
	}

	/** 按住录音按钮录音，松开发出；最长一分钟 */
	public void RecorderLogic() {
		RecordAduio_Button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Press starts and release or cancel stops; returning true keeps the touch stream
				// coming to this listener until release.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecord();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopRecord();
				}
				return true;
			}
		});
	}

	private void startRecord() {
		if (!Utils.checkSDCard()) {
			toastList.add(Utils.creatNoSdCardInfo(this));
			return;
		}
		// Playback is stopped so playing and recording never run at the same time.
		stopPlayAudioRecord();
		recordMsg = getAudioTxmsg();
		// Recordings go to audio/<msg_id>.spx under the storage path; mkdirs creates the folder on
		// first use.
		File dir = new File(Utils.getStoragePath(this), "audio");
		dir.mkdirs();
		recordManager = new ClientManager(this, recordListener);
		recordManager.startRecord(new File(dir, recordMsg.msg_id + ".spx").getPath());
		isRecordAudio = true;
		recordStart = System.currentTimeMillis();
		RecordAduio_Button.setText(R.string.publicmsg_record_up);
		recordLayout.setVisibility(View.VISIBLE);
		// The timer fires on its own thread, so the stop is posted to the main thread; if the user
		// already let go, the isRecordAudio guard makes it a no-op.
		recordTimer = new Timer();
		recordTimer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						stopRecord();
					}
				});
			}
		}, RECORD_MAX_TIME);
	}

	/** 不到一秒的不发 */
	private void stopRecord() {
		if (!isRecordAudio) {
			return;
		}
		isRecordAudio = false;
		// Cancelled so a manual stop is not followed by a timer-driven one.
		cancelRecordTims();
		recordLayout.setVisibility(View.GONE);
		// 6789 tells the handler to restore the record button.
		flush(6789);
		// For example an 800 ms recording is discarded with stopRecord(null) and a toast, while
		// 1500 ms is listed with state 1 and passed to the manager with its message.
		if (System.currentTimeMillis() - recordStart < 1000) {
			recordManager.stopRecord(null);
			creatMsgInfo(false, R.string.publicmsg_record_short);
		} else {
			recordMsg.upDataState = 1;
			addMsg(recordMsg);
			recordManager.stopRecord(recordMsg);
		}
	}

	public void cancelRecordTims() {
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
	}

	// ---- 语音播放 ----

	public void addTalkCache(TXMessage txmsg) {
		// The queue never holds the same message twice.
		if (!talkMsgsCache.contains(txmsg)) {
			talkMsgsCache.add(txmsg);
		}
	}

	public void removeTalkCache(TXMessage txmsg) {
		talkMsgsCache.remove(txmsg);
	}

	public void removeAllTalkCache() {
		talkMsgsCache.clear();
	}

	/** 点了一段语音：只等这一段 */
	public void clickPlayTalkCache(TXMessage txmsg) {
		talkMsgsCache.clear();
		talkMsgsCache.add(txmsg);
	}

	/** 没有在播放时播放队列中的这一段 */
	public void playTalkCache(TXMessage txmsg) {
		// Plays only when the screen is active, nothing is playing and the file is local;
		// otherwise nothing happens and the message stays queued.
		if (!isPhone && !playManager.isRunning() && !Utils.isNull(txmsg.msg_path)) {
			for (TXMessage m : txMsgs) {
				// Resets every flag so only one item shows as playing.
				m.PlayAudio = 0;
			}
			txmsg.PlayAudio = 1;
			playAudioRecord(txmsg);
			flush(10111);
		}
	}

	/** 播放(收到的记为已听)，播完发423 */
	public void playAudioRecord(TXMessage txmsg) {
		playManager.stopPlay();
		// A received voice not yet heard gets read_state 3 and is saved; own messages are left
		// alone.
		if (!txmsg.was_me && txmsg.read_state != 3) {
			txmsg.read_state = 3;
			SaveAdiouState(txmsg);
		}
		((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(Utils.isHandset ? AudioManager.MODE_IN_CALL
				: AudioManager.MODE_NORMAL);
		// A fresh manager per play; the previous one was stopped above.
		playManager = new ClientManager(this, recordListener);
		playManager.play(txmsg);
	}

	public void stopPlayAudioRecord() {
		// Also ends headset control, so the next press starts a new play.
		wireControl = 0;
		playManager.stopPlay();
	}

	// ---- 上传和下载 ----

	public Bitmap getImgByPath(String path, int resolution) {
		// A decode that runs out of memory gives null, which postImgSocket turns into state 3.
		try {
			return Utils.fitSizeAutoImg(path, resolution);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** 上传图片(大图和缩略图)，传完由SocketClient发出消息 */
	public void postImgSocket(final TXMessage txmsg) {
		// Decoded at the big resolution; a null result saves state 3 and skips the upload.
		Bitmap big = getImgByPath(txmsg.msg_path, Utils.big_image_resolution);
		if (big == null) {
			txmsg.upDataState = 3;
			changeMsg(txmsg);
			return;
		}
		SocketClient client = new SocketClient();
		client.setFileType(SocketClient.FILE_TYPE_IMAGE);
		client.setFileName(txmsg.msg_path);
		client.setContext(this);
		client.setTxMsg(txmsg);
		client.setUploadListener(new UploadListener() {
			public void uploadFinish(int resultCode) {
				flush(10111);
			}
		});
		// Uploads the big image and a list-resolution copy, both decoded from the same file.
		client.uploadImage(big, getImgByPath(txmsg.msg_path, Utils.msgroom_list_resolution));
	}

	/** 上传语音(通讯录名片同样)文件，传完由SocketClient发出消息 */
	public void postAudioSocket(final TXMessage txmsg) {
		SocketClient client = new SocketClient();
		// Type 24 is uploaded as a vcard; other types keep SocketClient's default type.
		if (txmsg.msg_type == 24) {
			client.setFileType(SocketClient.FILE_TYPE_VCARD);
		}
		client.setContext(this);
		client.setTxMsg(txmsg);
		client.setUploadListener(new UploadListener() {
			public void uploadFinish(int resultCode) {
				flush(10111);
			}
		});
		client.uploadAudio(txmsg.msg_path);
	}

	private void download(final TXMessage txmsg, int mode, int fileType) {
		// Without a URL nothing is requested: the message is marked 3 and redrawn, but not saved.
		if (Utils.isNull(txmsg.msg_url)) {
			txmsg.upDataState = 3;
			flush(10111);
			return;
		}
		SocketClient client = new SocketClient();
		client.setMode(mode);
		client.setFileType(fileType);
		client.setId(txmsg.msg_id);
		client.setContext(this);
		client.setTxMsg(txmsg);
		client.setSocketListener(new SocketListener() {
			public void onStartUpload() {
			}

			public void onStartDownload() {
			}

			public void onDownloadFinish(TXMessage msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						// A voice still queued plays as soon as its file arrives; this runs on the
						// main thread because playTalkCache changes views and playManager.
						if (talkMsgsCache.contains(txmsg)) {
							playTalkCache(txmsg);
						}
					}
				});
				flush(10111);
			}

			public void downloadProgress(int percent) {
				flush(10111);
			}

			public void dataException(TXMessage msg) {
				// Marks the message failed in memory only; the redraw shows the state.
				txmsg.upDataState = 3;
				flush(10111);
			}
		});
		client.download(txmsg.msg_url);
	}

	/** 下载图片的缩略图 */
	public void downloadImg(TXMessage txmsg) {
		download(txmsg, SocketClient.DOWNLOAD_SMALL_IMG, SocketClient.FILE_TYPE_IMAGE);
	}

	/** 下载语音，在等着播放的就播放 */
	public void DownAduioScoket(TXMessage txmsg) {
		download(txmsg, SocketClient.DOWNLOAD_MODE, SocketClient.FILE_TYPE_AUDIO);
	}
}
