/*
 * Runs one location-based chat channel screen. It joins the channel, loads its history from the
 * device or the server, renders the messages and sends text, image, location, card and voice
 * messages stamped with the channel id. LBSSocketHelper owns the channel's message list
 * (synchronizedMsgs); each refresh copies that list into txMsgs under its lock, and the adapter is
 * pointed at txMsgs, so both read the same list. Work from the socket helper, image loaders,
 * timers and background threads comes back as codes to the main `handler`, which refreshes the
 * list, plays voice messages or shows dialogs. The lifecycle methods register and unregister the
 * location receiver and the handler, and onDestroy leaves the channel and clears its list manager.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.callbacks.SocketListener;
import com.galnovel.tx.contact.Contact;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.SmileyParser;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.MessageDateComparator;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.model.ChatChannel;
import com.galnovel.tx.model.LBSUserInfo;
import com.galnovel.tx.net.HttpHelper;
import com.galnovel.tx.net.LBSSessionManager;
import com.galnovel.tx.net.LBSSocketHelper;
import com.galnovel.tx.net.TuiboSlienceManager;
import com.galnovel.tx.sms.NotificationPopupWindow;
import com.galnovel.tx.utils.AsyncCallback;
import com.galnovel.tx.utils.AsyncImageLoader;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.CommonData;
import com.galnovel.tx.utils.ImageLoader;
import com.galnovel.tx.utils.LocationStation;
import com.galnovel.tx.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends BaseMsgRoom, which supplies txMsgs, synchronizedMsgs, msgRoomList, the popups, the input
 * widgets, playback helpers and flush; this class adds channel joining, sending and per-row
 * rendering. It is its own touch listener, so touches on rows and on the list can close the tool
 * popups.
 */
public class AccostMsgRoom extends BaseMsgRoom implements View.OnTouchListener {

	/**
	 * 附近的人传入的数据
	 */
	public static final String ACCOST_PERSON_INFO = "accost_comein";
	public static final int CONTACT_CREATE_FAIL = 5;
	public static final int LAYOUT_HEIGHT_BIG = 0;
	public static final int LAYOUT_HEIGHT_SMALL = 1;
	public static final String NEWCREAT_GROUP_KEY = "newCreat_Group_Key";
	public static final int SHOW_GID_NOT_DIALOG = 7;
	public static final int SHOW_IMG_NOSDCAED = 3;
	/**
	 * Handler message codes. They only need to differ from each other and from the literal codes
	 * matched in handleMessage, because one switch dispatches all of them.
	 */
	public static final int SHOW_PERNUM_TOAST = 898767;
	private static final int UPDATE_MSGLIST = 564;
	private static final String TAG = AccostMsgRoom.class.getSimpleName();

	// 离开频道
	static Handler channelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Static, so it does not hold this activity. The channel to leave travels as the
			// message code `what`, and the socket helper is looked up from `obj`; onDestroy posts
			// here with the channel id as the code.
			LBSSocketHelper.getLBSSocketHelper((TxData) msg.obj).leaveChannel(
					msg.what);
		}
	};

	ImageView autoplayIcon;
	AlertDialog channelExitDialog;
	public GroupContectListAdapter contectlist;
	private String dayPrompt;
	int densityDpi;
	LinearLayout downTools;
	ImageView fail_back_img_view;
	int fistItem;
	/**
	 * Created at most once by creatFlushDateTimer and cancelled and nulled in onDestroy.
	 */
	Timer flushDateTimer;
	TextView groupName;
	ImageView handsetIcon;
	AlertDialog.Builder headViewDialog;
	public boolean isComMsglist;
	/**
	 * While false, a finished load of older messages (case 3 of -1234) puts the header back to its
	 * "click to update" text and hides its progress bar.
	 */
	boolean isFistAddOld;
	/**
	 * Set when a location resend starts, so a second resend of a location message only shows a
	 * toast.
	 */
	boolean isLocationing;
	/**
	 * True between the start of a touch scroll or fling and the idle state. Image rows skip
	 * decoding while it is set, and the idle transition triggers a refresh so the skipped rows
	 * load.
	 */
	boolean isScroll;
	boolean isTxSearch;
	/**
	 * When set, ReturnLogic opens TuiXinMainTab before finishing, so leaving this screen lands on
	 * the main tabs.
	 */
	boolean isWindowCome;
	boolean isprompt;
	TextView lbsName;
	View listHeadView;
	/**
	 * First visible list row, header included, kept up to date by the scroll listener. It is the
	 * base for keeping the view steady when older messages are inserted above.
	 */
	int load_msg_select_loc;
	// 接收广播，更新地理位置
	private LocationReceiver locationReceiver;
	private String monthPrompt;
	/**
	 * Cleared in onCreate and set in onStop.
	 */
	boolean needInitData;
	PopupWindow noticePopWindow;
	// 时间相关
	private SimpleDateFormat preDayFormat;
	int read_message_begin_count;
	public int screeScoW;
	// 传感器侦听
	private MySensorEventListener sensorEventListener;
	private SensorManager sensorManager;
	private SmileyParser smileyParser;
	/**
	 * Last text reported by onTextChanged. afterTextChanged uses it to enforce the 255-character
	 * limit.
	 */
	CharSequence lastText;
	RelativeLayout updateBackView;
	ProgressBar updateBar;
	TextView updateTextView;
	private String yearPrompt;
	/**
	 * Cleared when a 3211 message with arg1 3 or 4 arrives, just before the dialog saying the
	 * channel is gone is shown.
	 */
	boolean isChannelLife = true;
	/**
	 * Makes the listener-count toast appear only on the first window-focus gain after creation.
	 */
	boolean isShowPersonNum = true;
	/**
	 * 更新分页
	 */
	int msgPage = 0;
	/**
	 * 是否更新
	 */
	boolean isUpdataData = true;
	/**
	 * 是否控制刷新
	 */
	boolean isFlushBottem = true;
	/*
	 * 默认加载的历史记录条数
	 */
	int message_max_count = 30;
	public final int FLUSH_TEXT = 3089;
	public final int FLUSH_ACCOST_INIT = 61789;
	/**
	 * Set while the mute dialog from a head-image long press is open; the head tap handler ignores
	 * taps while it is true.
	 */
	boolean headViewDialogIsShowing = false;
	/**
	 * Time of the last send attempt, used by send() for its one-second repeat guard. It starts at
	 * construction time, so a send within one second of creating the activity is also ignored.
	 */
	private Long lastClickTime = System.currentTimeMillis();
	/**
	 * Snapshot of the socket helper's talk-person list. It is rebuilt before each use, so later
	 * changes in the helper do not alter an open screen.
	 */
	public ArrayList<LBSUserInfo> lbs_msg = new ArrayList<LBSUserInfo>();
	int dianceItemNum = 3;
	String txFreeStr = "";
	/**
	 * Replaced by the "channel_data" extra in initLbsData when the intent carries one; its channel
	 * id is stamped on every outgoing message.
	 */
	ChatChannel channelData = new ChatChannel();
	boolean isFist = true;
	long SearchMsgId = -1L;
	/**
	 * Shared by the head-image taps and the 200 ms thread to tell a single tap from a double tap;
	 * true means no first tap is waiting.
	 */
	boolean waitDouble = true;

	/**
	 * All UI updates funnel through this handler on the main thread. Refresh codes 101/10111
	 * rebind without scrolling, and 107/10117 rebind and jump to the bottom.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1234: {
				// Message list changed. txMsgs is rebuilt from the shared channel list, and arg1
				// then picks how the view refreshes.
				int type = msg.arg1;
				// txMsgs is cleared before the copy so the copy replaces its contents instead of
				// appending. The copy is made under the lock of synchronizedMsgs because other
				// threads change that list.
				txMsgs.clear();
				synchronized (synchronizedMsgs) {
					txMsgs.addAll(synchronizedMsgs);
				}
				switch (type) {
				case 0:
					flush(101);
					break;
				case 1:
					// The view follows new messages only when the user is already at the bottom,
					// as computed in onScroll; otherwise it refreshes in place so reading older
					// messages is not interrupted.
					if (isFlushBottem) {
						flush(107);
					} else {
						flush(101);
					}
					// 自动播放新到的语音
					if (Utils.isOpenPlayAdiou && !isRecordAudio) {
						long newMsgId;
						if (msg.obj != null) {
							newMsgId = (Long) msg.obj;
						} else {
							newMsgId = 0L;
						}
						if (newMsgId > 0L) {
							for (TXMessage audioMsg : txMsgs) {
								// Only a voice message (type 23) with that id is queued, and it is
								// played right away only if its audio file path is already known.
								if (audioMsg.msg_id == newMsgId && audioMsg.msg_type == 23) {
									addTalkCache(audioMsg);
									if (!Utils.isNull(audioMsg.msg_path)) {
										playTalkCache(audioMsg);
									}
									break;
								}
							}
						}
					}
					break;
				case 2:
					flush(107);
					break;
				case 3:
					// Older history was inserted. Selecting the old first row plus arg2 keeps the
					// same content in view: with row 2 visible and arg2 = 10 new rows above, row
					// 12 is selected. A negative arg2 skips the whole step.
					if (msg.arg2 >= 0) {
						msgRoomList.setSelection(load_msg_select_loc + msg.arg2);
						flush(101);
						if (!isFistAddOld) {
							updateTextView.setText(R.string.channelroom_click_update);
							updateBar.setVisibility(View.GONE);
						}
					}
					break;
				case 4:
					// An arg2 of 10 also plays a sound before the in-place refresh.
					if (msg.arg2 == 10) {
						musicUtils.PlaySound(4, 1, 3);
					}
					flush(10111);
					break;
				default:
					break;
				}
				break;
			}
			case -1233:
				// -1233 shows `obj` as the channel notice popup, and -1232 shows it as a short
				// toast.
				creatNoticePop((String) msg.obj);
				break;
			case -1232:
				Toast.makeText(AccostMsgRoom.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case SHOW_GID_NOT_DIALOG:
				// Shows a plain dialog that only closes itself; the activity stays open.
				new AlertDialog.Builder(AccostMsgRoom.this)
						.setTitle(R.string.prompt)
						.setMessage("聊天室不存在")
						.setPositiveButton(
								AccostMsgRoom.this.getResources().getString(
										R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).show();
				break;
			case 101:
				// Pending messages with the same code are dropped first, so a burst of refresh
				// requests becomes a single rebind.
				removeMessages(msg.what);
				flushme(false);
				break;
			case 107:
				removeMessages(msg.what);
				flushme(true);
				break;
			case 423: {
				// Playback of one voice message finished. Every play icon is reset, the finished
				// message leaves the talk queue and the next queued message, if any, starts, so
				// queued voices play one after another.
				if (txMsgs != null) {
					for (TXMessage txmsg : txMsgs) {
						txmsg.PlayAudio = 0;
					}
				}
				TXMessage finishMsg = (TXMessage) msg.obj;
				removeTalkCache(finishMsg);
				if (talkMsgsCache.size() > 0) {
					playTalkCache(talkMsgsCache.get(0));
				}
				musicUtils.PlaySound(3, 1, 2);
				flush(10111);
				break;
			}
			case 581:
				// Sent on window focus; the flag makes the listener-count toast show once only.
				if (isShowPersonNum) {
					SendHandleMsg(SHOW_PERNUM_TOAST);
					isShowPersonNum = false;
				}
				break;
			case 911:
				// An image-loader callback: invalidates the rows only when arg1 carries this
				// screen's tag, as set through setHandler in onStart/onResume.
				if (msg.arg1 == Utils.accost_tag) {
					msgRoomList.invalidateViews();
					msgRoomList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				}
				break;
			case 2089:
				// Shows the resource id in arg1 on the volume indicator while recording, if the
				// indicator exists.
				if (volumeImgView != null) {
					volumeImgView.setImageResource(msg.arg1);
					volumeImgView.invalidate();
				}
				break;
			case 3211:
				// Only arg1 values 3 and 4 end the channel's life here; other values are ignored.
				switch (msg.arg1) {
				case 3:
				case 4:
					isChannelLife = false;
					channelExistDialog();
					break;
				default:
					break;
				}
				break;
			case 6089:
				// 重新定位下方弹出菜单
				if (downMorePopWindow != null && downMorePopWindow.isShowing()) {
					// Puts the lower popup back above the bottom tool bar after a layout change.
					// The offset is the screen height minus the bar's top y, clamped at 0: for an
					// 800 px screen and a bar at y = 720 the popup sits 80 px from the bottom.
					RelativeLayout downLayout = (RelativeLayout) findViewById(R.id.publicmsg_DownTools);
					int[] location = new int[2];
					downLayout.getLocationInWindow(location);
					int bottom = display.getHeight() - location[1];
					int offsetY = bottom < 0 ? 0 : bottom;
					downMorePopWindow.dismiss();
					downMorePopWindow.update();
					downMorePopWindow.showAtLocation(downMoreButton,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, offsetY);
				}
				break;
			case 6789:
				// Restores the record button label.
				RecordAduio_Button.setText(R.string.publicmsg_record);
				break;
			case 10111:
				// 10111 and 10117 behave like 101 and 107; they are separate codes, so
				// removeMessages on one does not cancel the other.
				removeMessages(msg.what);
				flushme(false);
				break;
			case 10117:
				removeMessages(msg.what);
				flushme(true);
				break;
			case FLUSH_ACCOST_INIT:
				// First display after initLbsData. The list is rebound and scrolled to the bottom,
				// the empty-state image is hidden and any voice already queued starts playing.
				flushme(true);
				fail_back_img_view.setVisibility(View.GONE);
				if (talkMsgsCache.size() > 0) {
					playTalkCache(talkMsgsCache.get(0));
				}
				break;
			case SHOW_PERNUM_TOAST:
				creatPersonNumToast();
				break;
			case SHOW_IMG_NOSDCAED:
				// The no-SD-card toast is kept in toastList along with the other toasts created
				// here.
				toastList.add(Utils.creatNoSdCardInfo(AccostMsgRoom.this));
				break;
			case CONTACT_CREATE_FAIL:
				Toast.makeText(AccostMsgRoom.this, R.string.contact_create_fail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shared by every getView call on the main thread and replaced on each call; it is only valid
	 * for the row being bound at that moment.
	 */
	ViewHolder holder = null;
	Timer flushDateTimerUnused;
	/**
	 * One hour in milliseconds; the period at which creatFlushDateTimer sets isShowDate back to
	 * true.
	 */
	long flushDateTimes = 3600000L;
	boolean isShowDate = true;
	/**
	 * Where the last touch on the send button went down; set on ACTION_DOWN.
	 */
	float downx = 0, downy = 0;
	/**
	 * Makes LocationReceiver act only on the first location broadcast after creation; later
	 * broadcasts are ignored.
	 */
	boolean isReceiverLocation = true;

	/**
	 * Compresses the bitmap to JPEG at quality 100 into memory and returns the bytes. It does not
	 * recycle the bitmap.
	 */
	public static byte[] BitmapToBytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Redraws the visible rows without rebinding the adapter. Transcript mode is reset to normal
	 * first, so auto-scroll is enabled only for the bottom case.
	 */
	private void flushView(boolean isBottem) {
		msgRoomList.invalidateViews();
		msgRoomList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		if (isBottem) {
			msgRoomList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			msgRoomList.setSelection(contectlist.getCount());
		}
	}

	/**
	 * Points the adapter at txMsgs again before notifying, so the adapter and the activity read
	 * the same list. Callers must create contectlist before this runs.
	 */
	private void flushme(boolean isBottem) {
		contectlist.setData(txMsgs);
		contectlist.notifyDataSetChanged();
		msgRoomList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		if (isBottem) {
			msgRoomList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			// The list has a header, so the row index of the last message equals the message
			// count: with 30 messages, rows 1 to 30 hold messages and setSelection(30) lands on
			// the last one.
			msgRoomList.setSelection(contectlist.getCount());
		}
	}

	/**
	 * 初始化日期字符串
	 */
	private void initDateStr() {
		// Loads the year, month and day suffixes used to build the date patterns in dealDate. They
		// are inserted into SimpleDateFormat patterns without quotes, so any Latin letters in them
		// would be read as pattern letters.
		yearPrompt = getResources().getString(R.string.year_prompt);
		monthPrompt = getResources().getString(R.string.month_prompt);
		dayPrompt = getResources().getString(R.string.day_prompt);
		// A day suffix of "-" is dropped, so the pattern does not end the date part with a
		// dangling dash before the time.
		if ("-".equals(dayPrompt)) {
			dayPrompt = "";
		}
	}

	/**
	 * Sends one message to the channel. If sendimgPath holds an image path, an image message is
	 * sent and the path is cleared; otherwise a text message with `str` is sent. Both carry a
	 * timestamp in seconds plus the "st" preference (0 when absent).
	 */
	private void send(String str) {
		if (!txdata.dataChange) {
			txdata.dataChange = true;
		}
		// Calls less than one second apart are dropped, and each dropped call also moves
		// lastClickTime. With calls at 5.0 s, 5.6 s and 6.4 s, only the first sends, because each
		// gap is under 1000 ms.
		Long currentTime = System.currentTimeMillis();
		// 一秒内的重复点击不发送
		if (currentTime - lastClickTime < 1000) {
			lastClickTime = currentTime;
			return;
		}
		lastClickTime = currentTime;
		if (sendimgPath == null) {
			// A text message is handed straight to the socket helper once it has the channel id;
			// it is not added locally here.
			TXMessage txmsg = TXMessage.creatGroupCommonSms(this,
					CommonData.ACCOST_ID, "", "这里是自己的头像地址", str, true,
					0,
					(System.currentTimeMillis() / 1000 + prefs.getLong("st",
							0)));

			txmsg.setChannelId(channelData.getChannelId());
			LBSSocketHelper.getLBSSocketHelper(txdata).sentChannelMsg(txmsg);
		} else {
			final TXMessage txmsg = TXMessage.creatGroupImageEms(this,
					CommonData.ACCOST_ID, "", "自己头像地址", sendimgPath,
					"", 0,
					(currentTime / 1000 + prefs.getLong("st", 0)));
			// The state ends at 1, which the rows show as uploading, before the upload starts on
			// the executor.
			txmsg.upDataState = 0;

			txmsg.setChannelId(channelData.getChannelId());
			txmsg.upDataState = 1;
			Utils.executorService.submit(new Runnable() {
				@Override
				public void run() {
					postImgSocket(txmsg);
				}
			});
			// The image message is added to the channel list right away, so it shows while the
			// upload on the executor runs.
			LBSSocketHelper.getLBSSocketHelper(txdata).addSelfMsg(txmsg);
			// Clearing the path makes the next send() a text send again.
			sendimgPath = null;
		}
	}

	private void showInputMethodDialog() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The list of enabled input methods is fetched but not used; the system input method
		// picker is then shown.
		imm.getEnabledInputMethodList();
		imm.showInputMethodPicker();
	}

	/**
	 * 下载名片文件
	 */
	public void DownContackSocket(final TXMessage txmsg) {
		// Downloads the vCard attached to txmsg and reports through the listener. Progress and
		// errors update fields on the message and request an in-place refresh. Completion stores
		// the path and the contact name on the message and in the messages table.
		final SocketClient socketClient = new SocketClient();
		socketClient.setMode(SocketClient.DOWNLOAD_MODE);
		socketClient.setFileType(SocketClient.FILE_TYPE_VCARD);
		socketClient.setId(txmsg.msg_id);
		socketClient.setContext(this);
		socketClient.setSocketListener(new SocketListener() {
			@Override
			public void dataException(TXMessage message) {
				// State 3 makes the row show its failure icon on the next bind.
				txmsg.upDataState = 3;
				flush(10111);
			}

			@Override
			public void downloadProgress(int percent) {
				txmsg.upDataProgress = percent;
				flush(10111);
			}

			@Override
			public void onDownloadFinish(TXMessage message) {
				txmsg.msg_path = socketClient.getPath();
				txmsg.upDataState = 2;
				// The file name is the part after the last slash: "/sdcard/app/cvf/123.vcf" gives
				// "123.vcf", which Contact.readFromFile is given.
				String fileName = txmsg.msg_path.substring(
						txmsg.msg_path.lastIndexOf("/") + 1,
						txmsg.msg_path.length());
				Contact contact = new Contact(AccostMsgRoom.this);
				contact.readFromFile(fileName, AccostMsgRoom.this);
				txmsg.contacts_person_name = contact.getDisplayName();
				ContentValues values = new ContentValues();
				values.put("msg_path", txmsg.msg_path);
				values.put("contacts_person_name", txmsg.contacts_person_name);
				// Persists the path and the name against the same msg_id, so the card does not
				// download again after a reload.
				cr.update(TxDB.Messages.CONTENT_URI, values, "msg_id=?",
						new String[] { "" + txmsg.msg_id });
				flush(10111);
			}

			@Override
			public void onStartDownload() {
			}

			@Override
			public void onStartUpload() {
			}
		});
		socketClient.download(txmsg.msg_url);
	}

	/*
	 * 隐藏输入法键盘
	 */
	public void HideInputMethod(EditText edit) {
		// Hides the soft keyboard tied to the window of `edit`; the flag 0 passes no extra hide
		// options.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	/**
	 * 监听布局高度变化（软键盘弹出）
	 */
	public void ListenLayoutHeightChange() {
		((ResizeLayout) findViewById(R.id.msgRoom_mainLayout))
				.setOnResizeListener(new ResizeLayout.OnResizeListener() {
					@Override
					public void OnResize(int w, int h, int oldw, int oldh) {
						// The layout counts as resized when its height differs from the display
						// height by more than 10 px, and as smaller when it also shrank. For an
						// 800 px display going from 780 to 450, both are 1 and 6089 is posted with
						// arg1 = 1.
						int changed = Math.abs(display.getHeight() - h) > 10 ? 1 : 0;
						Message msg = new Message();
						int smaller = changed != 0 && h < oldh ? 1 : 0;
						msg.what = 6089;
						msg.arg1 = smaller;
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * 返回逻辑
	 */
	public void ReturnLogic() {
		// Back first closes mPop if it is visible. Otherwise the last message is saved to the
		// conversation summary, the main tabs open if the screen came from a window, and the
		// activity finishes.
		if (mPop != null && mPop.getVisibility() == View.VISIBLE) {
			mPop.setVisibility(View.GONE);
			return;
		}
		updataNewMessage();
		if (isWindowCome) {
			Intent intent = new Intent(this, TuiXinMainTab.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Keeps the channel list manager's copy of the message state in step with a played voice
	 * message, using the message's current read_state.
	 */
	@Override
	public void SaveAdiouState(TXMessage txmsg) {
		LBSSocketHelper.getLBSSocketHelper(txdata).changeMessageState(
				channelData.getChannelId(), txmsg.msg_id, txmsg.read_state);
	}

	/**
	 * Sending happens on finger up, not on click. The listener returns false, so the button still
	 * gets its normal touch handling.
	 */
	public void SendButtonMsg() {
		SendButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downx = event.getX();
					downy = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// No connection and network type code 2 (isWap) each show an info message
					// instead of sending. Only trimmed, non-empty text is sent, and the box is
					// cleared only after a send.
					if (!isConnect()) {
						creatMsgInfo(false, R.string.msg_nonetstr);
					} else {
						if (!isWap()) {
							String msgtxt = trimSendStr(msgEdit.getText().toString());
							if (!msgtxt.equals("") && msgtxt != null) {
								send(msgtxt);
								msgEdit.setText(null);
							}
						} else {
							creatMsgInfo(false, R.string.msg_wapstr);
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * The channel id is stamped first, so the socket helper files the message under this channel
	 * before the base class handles it.
	 */
	@Override
	public void addMsg(TXMessage txmsg) {
		txmsg.setChannelId(channelData.getChannelId());
		LBSSocketHelper.getLBSSocketHelper(txdata).addSelfMsg(txmsg);
		super.addMsg(txmsg);
	}

	/**
	 * Updates the read state in the channel list manager before the base class applies its own
	 * change.
	 */
	@Override
	public void changeMsg(TXMessage txmsg) {
		LBSSocketHelper.getLBSSocketHelper(txdata).changeMessageState(
				channelData.getChannelId(), txmsg.msg_id, txmsg.read_state);
		super.changeMsg(txmsg);
	}

	/**
	 * Shown when the channel no longer exists. Confirming clears txMsgs and finishes; the key
	 * listener swallows Back and Search, so confirming is the only way to close it.
	 */
	public void channelExistDialog() {
		channelExitDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.channel_exit_titile)
				.setMessage(R.string.channel_exit_body)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (txMsgs != null) {
									txMsgs.clear();
								}
								dialog.dismiss();
								finish();
							}
						}).show();
		channelExitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// 屏蔽搜索键和返回键
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						|| keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Starts, at most once, a timer that sets isShowDate to true every flushDateTimes ms. The flag
	 * is written from the timer thread.
	 */
	public void creatFlushDateTimer() {
		if (flushDateTimer == null) {
			flushDateTimer = new Timer();
			flushDateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					isShowDate = true;
				}
			}, flushDateTimes, flushDateTimes);
		}
	}

	/**
	 * @param txmsg
	 *            长按显示
	 */
	public void creatListWindow(final TXMessage txmsg) {
		// Builds the long-press menu for one message from its type and upload state. Labels are
		// compared by string equality, so the resource strings must differ or the first matching
		// branch wins.
		final String[] labels;
		final String copy = getResources().getString(
				R.string.chatroom_longclick_copy);
		final String del = getResources().getString(
				R.string.delete_confirm);
		final String forwardTb = getResources().getString(
				R.string.chatroom_item_forword_by_tb);
		final String forwardSms = getResources().getString(
				R.string.chatroom_item_forword_by_sms);
		final String forword = getResources().getString(
				R.string.chatroom_item_forword);
		final String resend = getResources().getString(
				R.string.chatroom_item_resend);
		final String redown = getResources().getString(
				R.string.chatroom_item_redown);
		// The default pair of forwarding choices stays only for a text message whose state is not
		// 0, 1, 2 or 3.
		String[] csitems = { forwardTb, forwardSms };

		// Text (type 20): a failed own message offers resend and copy, a failed received one only
		// copy, a finished or idle one forward and copy, one in progress only copy.
		if (txmsg.msg_type == 20) {
			if (txmsg.upDataState == 3) {
				if (txmsg.was_me) {
					csitems = new String[2];
					csitems[0] = resend;
					csitems[1] = copy;
				} else {
					csitems = new String[1];
					csitems[0] = copy;
				}
			} else if (txmsg.upDataState == 2 || txmsg.upDataState == 0) {
				csitems = new String[2];
				csitems[0] = forword;
				csitems[1] = copy;
			} else if (txmsg.upDataState == 1) {
				csitems = new String[1];
				csitems[0] = copy;
			}
		} else {
			// Other types: a failed message offers resend if it is the user's own or re-download
			// if not; states 0, 2 and 4 offer forward; in-progress messages and type 25 cards get
			// no menu.
			if (txmsg.upDataState == 3) {
				if (txmsg.was_me) {
					csitems = new String[1];
					csitems[0] = resend;
				} else {
					csitems = new String[1];
					csitems[0] = redown;
				}
			} else if (txmsg.upDataState == 2 || txmsg.upDataState == 0
					|| txmsg.upDataState == 4) {
				csitems = new String[1];
				csitems[0] = forword;

				if (txmsg.msg_type == 25) {
					csitems = null;
				}
			} else if (txmsg.upDataState == 1) {
				csitems = null;
			}
		}

		labels = csitems;
		// A null label array means no dialog is shown at all.
		if (labels != null) {
			longItemDialog = new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(
									R.string.chatroom_longclick_titile))
					.setItems(csitems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BLog.i(TAG, "item" + labels[which]);
							if (labels[which].equals(copy)) {
								// 得到系统剪贴板
								ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								clipboard.setText(txmsg.msg_body);
							} else if (labels[which].equals(resend)) {
								// 重发
								txmsg.upDataState = 0;
								// Resend puts the message back to idle and unread under this
								// channel, then uses the path for its type. Location waits for a
								// fresh fix, image and voice upload again, and any other type is
								// resent over the socket.
								txmsg.read_state = 0;
								txmsg.setChannelId(channelData.getChannelId());
								switch (txmsg.msg_type) {
								case 21:
									// Only one location request runs at a time; the request asks
									// LocationStation for a fix with a 30-second limit.
									if (isLocationing) {
										Toast.makeText(
												AccostMsgRoom.this,
												R.string.msgroom_locationing_toast,
												Toast.LENGTH_SHORT).show();
										return;
									}
									ls = LocationStation
											.getInstance(AccostMsgRoom.this.txdata);
									ls.getLocation(AccostMsgRoom.this, 30000L);
									isLocationing = true;
									break;
								case 22:
									// State 1 is set before the upload so the row shows progress
									// at once.
									txmsg.upDataState = 1;
									postImgSocket(txmsg);
									break;
								case 23:
									txmsg.upDataState = 1;
									postAudioSocket(txmsg);
									break;
								default:
									LBSSocketHelper
											.getLBSSocketHelper(txdata)
											.sentChannelMsg(txmsg);
									break;
								}
								flush(101);
							} else if (labels[which].equals(redown)) {
								// 重新下载
								txmsg.upDataState = 0;
								// Re-download only resets the state to 0; the next bind sees state
								// 0 and starts the download again.
								flush(101);
							} else if (labels[which].equals(del)) {
								new AlertDialog.Builder(AccostMsgRoom.this)
										.setTitle(R.string.delete_confirm)
										.setMessage(
												R.string.delete_confirm_message)
										.setPositiveButton(
												R.string.delete_confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														if (txMsgs != null) {
															for (TXMessage msg : txMsgs) {
																if (txmsg.msg_id == msg.msg_id) {
																	txMsgs.remove(msg);
																	flush(101);
																	break;
																}
															}
														}
														Toast.makeText(
																AccostMsgRoom.this,
																R.string.del_success,
																Toast.LENGTH_LONG)
																.show();
													}
												})
										.setNegativeButton(R.string.cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												})

										.show();

							} else if (labels[which].equals(forword)) {
								// 转发
								shareMsg(txmsg);
							}
						}
					}).show();
		}
	}

	/**
	 * 创建公告弹窗
	 * 
	 * @param content
	 */
	public void creatNoticePop(String content) {
		// Only one notice popup exists at a time: an open one is dismissed before the new one is
		// built.
		if (noticePopWindow != null) {
			noticePopWindow.dismiss();
		}
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.MsgRoom_personInfo);
		// 创建popwindow
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.msgroom_notice, null);
		// -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout constants, so the popup spans the
		// width and wraps its height. The last argument makes it non-focusable, so the input box
		// keeps the keyboard.
		noticePopWindow = new PopupWindow(view, -1, -2, false);
		TextView notice = (TextView) view.findViewById(R.id.msgRoom_notice_msg);
		notice.setText(content);
		TextView noticeClose = (TextView) view.findViewById(R.id.notice_close);
		noticeClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (noticePopWindow != null) {
					noticePopWindow.dismiss();
				}
			}
		});
		// 设置非焦点
		noticePopWindow.setFocusable(false);
		noticePopWindow.setBackgroundDrawable(new BitmapDrawable());
		noticePopWindow.update();
		// Anchored directly under the person-info bar at offset 0, 0.
		noticePopWindow.showAsDropDown(layout, 0, 0);
	}

	/**
	 * Shows the channel's listener count in a full-width custom toast placed just under the
	 * person-info bar.
	 */
	public void creatPersonNumToast() {
		if (toastList == null) {
			toastList = new ArrayList<Toast>();
		}
		Toast toast = new Toast(getApplicationContext());
		// The bar's height is the toast's y offset, so the toast lines up under the bar; before
		// layout this height can be 0.
		int tHeight = ((RelativeLayout) findViewById(R.id.MsgRoom_personInfo)).getHeight();
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		// Fixed packed color ints for the toast's background and text.
		text.setBackgroundColor(-5066062);
		text.setTextColor(-16761508);
		RelativeLayout relayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams parentParms = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relayout.setLayoutParams(parentParms);
		relayout.addView(text, parentParms);
		StringBuffer sbBuffer = new StringBuffer();
		if (channelData != null) {
			// The text is the people count followed by the listener suffix; with no channel data
			// the toast is empty.
			sbBuffer.append(channelData.getPeopleNum()).append("位听众");
		}
		text.setText(sbBuffer.toString());
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, tHeight);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(relayout);
		toast.show();
		// The toast is kept in toastList with the other toasts created here.
		toastList.add(toast);
	}

	/**
	 * Formats a millisecond time for a row's date line, omitting the year when it matches the
	 * current year. If the month prompt were "-" and the day prompt had been emptied, 7 March
	 * 14:05 of this year would show as "03-07 14:05".
	 */
	String dealDate(Long date) {
		Long currentTime = System.currentTimeMillis();
		Date pretime = new Date(date);
		Date currentDate = new Date(currentTime);
		// Date.getYear is year minus 1900 for both dates, so comparing the two values still tells
		// whether they share a calendar year.
		int preYear = pretime.getYear();
		int currentYear = currentDate.getYear();
		if (currentYear - preYear == 0) {
			preDayFormat = new SimpleDateFormat("MM" + monthPrompt + "dd"
					+ dayPrompt + " " + "HH:mm");

		} else {
			preDayFormat = new SimpleDateFormat("yyyy" + yearPrompt + "MM"
					+ monthPrompt + "dd" + dayPrompt + " " + "HH:mm");
		}
		return preDayFormat.format(pretime);
	}

	/**
	 * Always formats only the hour and minute, e.g. "14:05", whichever branch runs. It is used for
	 * the small time next to the distance on received rows.
	 */
	String dealSimpleDate(Long date) {
		Long currentTime = System.currentTimeMillis();
		Date pretime = new Date(date);
		Date currentDate = new Date(currentTime);
		int preYear = pretime.getYear();
		int currentYear = currentDate.getYear();
		if (currentYear - preYear == 0) {
			preDayFormat = new SimpleDateFormat("HH:mm");

		} else {
			preDayFormat = new SimpleDateFormat("HH:mm");
		}
		return preDayFormat.format(pretime);
	}

	/**
	 * 线控播放时屏蔽触摸
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While wire-control playback is active, every touch is dropped before reaching any view.
		if (wireControl == WIRECONTROL_PLAY) {
			return false;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * 下方按钮和输入框的逻辑
	 */
	public void downClickLogic() {
		// Sets up the bottom "more" button, the focus handling of the message box and its
		// long-press menu.
		downMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				creatDownMorePop(true);
			}
		});

		// Screen density is stored in densityDpi.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		densityDpi = dm.densityDpi;
		msgEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the box while mPop is showing hides mPop. If the input method reports
				// inactive, the soft keyboard is toggled so typing can start.
				if (mPop.getVisibility() == View.VISIBLE) {
					if (msgEdit.isFocused()) {
						mPop.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (!imm.isActive()) {
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}
				return false;
			}
		});
		// 长按事件
		msgEdit.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press offers copy, paste and the input method picker instead of the system
				// text menu; returning true keeps the default menu from opening too.
				final EditText et = (EditText) v;
				final String paste = getResources().getString(
						R.string.chatroom_editText_paste);
				final String copy = getResources().getString(
						R.string.chatroom_longclick_copy);
				final String inputMethod = getResources().getString(
						R.string.chatroom_editText_inputMethod);
				final String[] items = { copy, paste, inputMethod };
				longEditTextDialog = new AlertDialog.Builder(
						AccostMsgRoom.this)
						.setTitle(R.string.chatroom_longclick_titile)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 得到系统剪贴板
								if (items[which].equals(copy)) {

									ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									clipboard.setText(et.getText()
											.toString());

								} else if (items[which].equals(paste)) {
									ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									String pasteText = new StringBuffer().append(
											clipboard.getText()).toString();
									// Pasted text is run through the smiley parser, so emoticon
									// codes in it show as images, and it is appended after the
									// current text.
									et.append(smileyParser
													.addSmileySpans(pasteText,
														true, 0));
									et.requestFocus();
								} else if (items[which]
										.equals(inputMethod)) {
									showInputMethodDialog();
								}
							}
						}).show();
				return true;
			}
		});
	}

	@Override
	public TXMessage getAudioTxMsg() {
		return super.getAudioTxMsg();
	}

	@Override
	public TXMessage getAudioTxmsg() {
		// Template for a new own voice message in the accost channel with format "amr". Its
		// timestamp uses the same seconds-plus-"st" offset as the other messages.
		return TXMessage.creatGroupAudioEms(this, CommonData.ACCOST_ID,
				"", "", "", "", 0L, 1L, "amr", 0,
				(System.currentTimeMillis() / 1000 + prefs.getLong("st", 0)));
	}

	/**
	 * Maps the four direction codes to arrow drawables. Any other code gives 0, which removes the
	 * row's background when passed to setBackgroundResource.
	 */
	public int getDirectionIcon(int direction) {
		int iconRes = 0;
		if (direction == 0) {// 正右边
			iconRes = R.drawable.lbs_icon_right;
		} else if (direction == 1) {// 正下边
			iconRes = R.drawable.lbs_icon_down;
		} else if (direction == 2) {// 正左边
			iconRes = R.drawable.lbs_icon_left;
		} else if (direction == 3) {
			iconRes = R.drawable.lbs_icon_up;
		}
		return iconRes;

	}

	/**
	 * Buckets a distance in metres: 30 gives "50m", 80 gives "100m", 345.6 gives "345m" and 2500
	 * gives "2km".
	 */
	public String getDistance(double distance) {
		String dis = "";
		if (distance <= 50) {
			dis = "50m";
		} else if (distance > 50 && distance <= 100) {
			dis = "100m";
		} else if (distance > 100 && distance <= 999) {
			// Dividing by 100 and multiplying back leaves the double unchanged, so this is the
			// whole-metre truncation of the distance.
			dis = (int) (distance / 100 * 100) + "m";
		} else if (distance >= 1000) {
			dis = (int) (distance / 1000) + "km";
		}
		return dis;

	}

	@Override
	public TXMessage getGeoTxMsg(String geo) {
		return super.getGeoTxMsg(geo);
	}

	@Override
	public TXMessage getImgTxMsg() {
		return super.getImgTxMsg();
	}

	/**
	 * Formats seconds as minutes and seconds: 75 gives "1'15“" and 42 gives "42“".
	 */
	public String getRecordTime(long time) {
		StringBuffer sb = new StringBuffer();
		if (time >= 60) {
			sb.append(time / 60 + "'");
		}
		sb.append(time % 60 + "“");
		return sb.toString();
	}

	@Override
	public TXMessage getTextTxMsg() {
		return super.getTextTxMsg();
	}

	/**
	 * Opens the profile of the user behind a message. An invalid id returns at once.
	 */
	public void inTxInfoActivity(Long partner_id) {
		if (!Utils.idNotInvalid(partner_id)) {
			return;
		}
		// The local database is tried first. If it has no record, a TX is built from the channel's
		// talk-person snapshot; with several matching entries the last one wins.
		TX tx = TX.findTXByPartnerID4DB(partner_id,
				getContentResolver());
		lbs_msg = null;
		ArrayList<LBSUserInfo> lbs_msgTemp = LBSSocketHelper.getLBSSocketHelper(txdata).getTalkPersons();
		lbs_msg = new ArrayList<LBSUserInfo>();
		if (lbs_msgTemp != null) {
			lbs_msg.addAll(lbs_msgTemp);
		}
		if (tx == null) {
			tx = new TX();
			for (LBSUserInfo info : lbs_msg) {
				if (info.getUid() == partner_id.longValue()) {
					tx.partner_id = info.getUid();
					tx.age = info.getAge();
					tx.area = info.getArea();
					tx.nick_name = info.getNickName();
					tx.avatar_url = info.getAvatar();
					tx.sex = info.getSex();
				}
			}
		}
		// If no talk person matched either, the partner id stays invalid and nothing opens.
		if (tx == null || !Utils.idNotInvalid(tx.partner_id)) {
			return;
		}
		Intent intent = new Intent(AccostMsgRoom.this,
				UserInfoActivity.class);
		// The "pblicinfo" extra is 99 for an existing friend and 101 otherwise.
		intent.putExtra("pblicinfo",
				txdata.IsTxFriend(partner_id.longValue()) ? 99 : 101);
		intent.putExtra("infotx", tx);
		startActivity(intent);
	}

	/**
	 * Sets up location and channel data and fills the list. It needs mainIntent and the inherited
	 * message lists and is called once from onCreate.
	 */
	public void initLbsData() {
		boolean isRight = false;
		// When Utils.isReLocation() is true, a fresh location fix is requested; otherwise the
		// stored location is used and a location prompt is added at once.
		if (Utils.isReLocation()) {
			isRight = false;
		} else {
			isRight = true;
		}
		if (!isRight) {
			// 开启地理定位
			if (locationReceiver == null) {
				// The receiver is registered only if not already held, keeping the rule that
				// locationReceiver is non-null exactly while it is registered.
				locationReceiver = new LocationReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.tuixin11.sms.get.ok");
				filter.addAction("com.tuixin11.sms.get.failed");
				AccostMsgRoom.this.registerReceiver(locationReceiver, filter);
			}
			ls = LocationStation.getInstance(txdata);
			// The fix is requested with a 15-second limit; the result comes back through
			// LocationReceiver.
			ls.getLocation(this, 15000L);
		}
		// 初始化lbs聊天室数据
		if (mainIntent.hasExtra("channel_data")) {
			// Without the extra, the default empty ChatChannel is kept.
			channelData = mainIntent.getParcelableExtra("channel_data");
		}
		if (channelData != null) {
			// 初始化消息容器
			synchronizedMsgs = LBSSocketHelper.getLBSSocketHelper(txdata)
					.getChannelListManager(channelData.getChannelId())
					.getMessageList();
			// synchronizedMsgs becomes the channel's own list in the socket helper. The channel is
			// joined in both branches; a channel that is already online loads history from the
			// device and a new one asks the server for page 0.
			if (LBSSessionManager.getLBSSessionManager().isChannelOnline(channelData.getChannelId())) {
				// 已在频道中，获取本地历史记录
				LBSSocketHelper.getLBSSocketHelper(txdata).joinChannel(channelData.getChannelId(), true);
				LBSSocketHelper.getLBSSocketHelper(txdata).getHistoryMsgFromNative(channelData.getChannelId(),true);
			} else {
				// 未曾在当前频道，加入并从后台获取历史记录
				LBSSocketHelper.getLBSSocketHelper(txdata).joinChannel(channelData.getChannelId(), true);
				LBSSocketHelper.getLBSSocketHelper(txdata).getHistoryMsgFromServer(channelData.getChannelId(), 0);
			}
		}
		if (txMsgs != null) {
			// 发送地理信息
			if (isRight) {
				// A type-28 message is the location prompt row; it is added as the user's own
				// message in this channel, with seconds as its time.
				TXMessage txMessage = new TXMessage();
				txMessage.msg_id = Utils.createMsgId(TXMessage.getUser_id(this));
				txMessage.msg_type = 28;
				txMessage.send_time = System.currentTimeMillis() / 1000;
				txMessage.setChannelId(channelData.getChannelId());
				LBSSocketHelper.getLBSSocketHelper(txdata).addSelfMsg(txMessage);
				isprompt = true;
			}
			Collections.sort(txMsgs, new MessageDateComparator());
			if(txMsgs.size()>0){
				txMsgs.get(0).isShowDate = true;
			}
			//清空原数据，从历史数据中加载
			txMsgs.clear();
			// txMsgs is refilled from the channel list under its lock, then the first display is
			// requested through FLUSH_ACCOST_INIT.
			synchronized (synchronizedMsgs) {
				txMsgs.addAll(synchronizedMsgs);
			}
			SendHandleMsg(FLUSH_ACCOST_INIT);
		}
	}

	public boolean isWap() {
		// True when Utils.getNetworkType returns 2; SendButtonMsg then refuses to send.
		return Utils.getNetworkType(this) == 2;
	}

	/**
	 * Handles the results of the camera (4), the media picker (5), the image editor (7) and the
	 * card chooser (44). Each path that ends in a send goes through send() or the socket helper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 4) {// 相机返回
			// Service activity checks resume for both the camera and the picker results.
			TuixinService.notNeedCheckActivityState = false;
			switch (resultCode) {
			case RESULT_OK:
				Bitmap bitmap = null;

				// A full-size file at sendimgPath is tried first; only if it cannot be decoded are
				// the result's thumbnail or gallery URI used.
				bitmap = Utils.fitSizeAutoImg(sendimgPath,
						Utils.msgroom_list_resolution);
				if (bitmap == null) {
					if (intent != null) {
						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							bitmap = (Bitmap) bundle.get("data");
							String fileName = img_msg_id + ".jpg";
							// The thumbnail is saved as "<img_msg_id>.jpg"; if saving fails, the
							// case ends without sending.
							if (Utils.createPhotoFile(bitmap, fileName) == null) {
								break;
							}
						}
						// 从相册选择
						else {
							// Without extras the result is a gallery pick; its URI is resolved to
							// a file path and stored in sendimgPath.
							String uriStr = intent.getDataString();
							if (!Utils.isNull(uriStr)) {
								sendimgPath = getRealPathFromURI(Uri.parse(uriStr));
							}
						}
					}
				}
				// send("") with a set sendimgPath sends an image; an empty path means nothing is
				// sent.
				if (!Utils.isNull(sendimgPath)) {
					send("");
				}
				Utils.inPhoto = false;
				break;
			}
		} else if (requestCode == 5) {
			TuixinService.notNeedCheckActivityState = false;
			switch (resultCode) {
			case RESULT_OK:
				Uri uri = intent.getData();
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				cursor.moveToFirst();
				// Reads column 1 of the picked media row as the file path, then opens EditSendImg
				// on it with request code 7.
				String urlpath = cursor.getString(1);
				cursor.close();
				try {
					Intent it = new Intent(AccostMsgRoom.this, EditSendImg.class);
					it.putExtra("local", urlpath);
					startActivityForResult(it, 7);
				} catch (Exception ex) {

				}
				Utils.inPhoto = false;
				break;
			}
		} else if (requestCode == 7) {
			// The editor returns the final file in "srcurl", which is then sent as an image.
			if (resultCode == RESULT_OK && intent != null) {
				sendimgPath = intent.getStringExtra("srcurl");
				send("");
			}
		} else if (44 == requestCode && resultCode == 44) {
			// 如果返回数据
			TX tx = intent.getParcelableExtra("chatTypeCardObj");
			// The card chooser answers with result code 44 and the chosen TX in "chatTypeCardObj".
			if (tx != null) {
				// Without an SD card the card is appended to the message box as plain text, name
				// and phone on separate lines, instead of being sent.
				if (!Utils.checkSDCard()) {
					final StringBuffer strNum = new StringBuffer();
					strNum.append(msgEdit.getText().toString() + "\n");
					strNum.append(tx.contacts_person_name + "\n" + tx.phone);
					msgEdit.setText(strNum.toString());
				} else {
					if (Utils.idNotInvalid(tx.partner_id)) {
						// A card with a valid partner id is sent over the socket as a user card
						// built from the TX fields.
						TXMessage txmsg = TXMessage.creatGroupTCardEms(this,
								tx.nick_name, CommonData.ACCOST_ID, "", "",
								tx.nick_name, tx.partner_id, tx.user_sign,
								tx.sex, tx.phone,
								tx.avatar_url, 0,
								(System.currentTimeMillis() / 1000 + prefs
										.getLong("st", 0)));
						txmsg.upDataState = 0;
						txmsg.setChannelId(channelData.getChannelId());
						LBSSocketHelper.getLBSSocketHelper(txdata).sentChannelMsg(txmsg);
					} else {
						// Otherwise the contact is written to a vCard named after a new message
						// id. A write failure posts CONTACT_CREATE_FAIL, which shows a toast.
						long msgId = Utils.createMsgId("" + user_id);
						Contact contact = api.newContact(
								"" + tx.contacts_person_id, this);
						contact.setMsgid("" + msgId);
						if (!contact.writeToFile(this)) {
							Message msg = new Message();
							msg.what = CONTACT_CREATE_FAIL;
							handler.sendMessage(msg);
						} else {
							String fileName = msgId + ".vcf";
							String storagePath = Utils
									.getStoragePath(AccostMsgRoom.this);
							File vf = new File(storagePath);
							// The file path is "<storage path>/cvf/<msgId>.vcf", and the message
							// is added locally in state 1 before the upload.
							String filePath = vf.getAbsolutePath() + "/cvf/" + fileName;
							vf = new File(filePath);
							final TXMessage txmsg = TXMessage
									.creatGroupCardEms(
											this,
											tx.contacts_person_name,
											CommonData.ACCOST_ID, "",
											tx.avatar_url, filePath,
											"", 0,
											(System.currentTimeMillis() / 1000 + prefs
													.getLong("st", 0)));
							txmsg.upDataState = 1;
							txmsg.setChannelId(channelData.getChannelId());
							LBSSocketHelper.getLBSSocketHelper(txdata).addSelfMsg(txmsg);
							postAudioSocket(txmsg);
						}
					}
				}
			}
		}
	}

	/**
	 * Order matters: the handler is registered with the base class and the socket helper before
	 * initLbsData joins the channel, so history replies have a receiver. The header is added
	 * before setAdapter, which header views require on older platforms.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerHandler(handler);
		LBSSocketHelper.getLBSSocketHelper(txdata).registerHandler(handler);
		// Set false here, set true again in onStop.
		needInitData = false;
		GetRecordWindowWH();
		downClickLogic();
		initLbsData();
		headView.setVisibility(View.GONE);

		// Created after initLbsData; any refresh must run after this line, because flushme uses
		// contectlist.
		contectlist = new GroupContectListAdapter();

		smileyParser = new SmileyParser(this,
				R.array.default_smiley_texts, R.array.default_smiley_images);

		// 调用数据
		if (txMsgs != null) {
			contectlist.setData(txMsgs);
		}
		View headerView = mInflate.inflate(R.layout.channelroom_head_updata, null);
		msgRoomList.addHeaderView(headerView);
		// 初始化数据
		msgRoomList.setAdapter(contectlist);

		// The activity's onTouch closes the tool popups when the list is touched outside the two
		// buttons.
		msgRoomList.setOnTouchListener(this);

		msgRoomList
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// The +1 is the header row: with 30 messages the list has 31 rows, so
						// first 21 plus 10 visible reaches 31 and counts as the bottom.
						load_msg_select_loc = firstVisibleItem;
						if (txMsgs != null) {
							if (firstVisibleItem + visibleItemCount >= txMsgs.size() + 1) {
								isFlushBottem = true;
							} else {
								isFlushBottem = false;
							}
						} else {
							isFlushBottem = false;
						}
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
							// After a scroll that was skipping image loads, one in-place refresh
							// lets the visible rows load their images.
							if (isScroll) {
								flush(101);
							}
							isScroll = false;
						}
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
							isScroll = true;
						}
							break;
						}
					}
				});
		RecorderLogic();// 录音处理
		SendButtonMsg();
		initDateStr();
		personName.setVisibility(View.GONE);
		groupName = (TextView) findViewById(R.id.MsgRoom_groupName);
		groupName.setVisibility(View.GONE);
		lbsName = (TextView) findViewById(R.id.MsgRoom_lbs_Name);
		lbsName.setVisibility(View.VISIBLE);

		downTools = (LinearLayout) findViewById(R.id.publicmsg_layout);
		// 切换发送方式
		sendTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lower popup is moved again 200 ms after the input mode switches, once the
				// new layout has settled; the chosen mode is then saved through Utils.
				handler.sendEmptyMessageDelayed(6089, 200);
				changeType(true, true);
				Utils.saveAutoPlayAdiouData(AccostMsgRoom.this);
			}
		});
		// The start mode follows the global Utils.isSendText flag: text box or record button.
		if (Utils.isSendText) {
			msgEdit.setVisibility(View.VISIBLE);
			RecordAduio_Button.setVisibility(View.GONE);
		} else {
			msgEdit.setVisibility(View.GONE);
			RecordAduio_Button.setVisibility(View.VISIBLE);
		}

		handsetIcon = (ImageView) findViewById(R.id.MsgRoom_handset_icon);
		// The handset and auto-play icons mirror the global Utils flags.
		handsetIcon.setVisibility(Utils.isHandset?View.VISIBLE:View.GONE);

		autoplayIcon = (ImageView) findViewById(R.id.MsgRoom_autoplay_icon);
		autoplayIcon.setVisibility(Utils.isOpenPlayAdiou? View.VISIBLE:View.GONE);
		if (channelData != null) {
			lbsName.setText(channelData.getSubject());
		}

		fail_back_img_view = (ImageView) findViewById(R.id.msgroom_accost_fail_img);
		fail_back_img_view.setBackgroundResource(R.drawable.nearly_empty);
		fail_back_img_view.setVisibility(View.GONE);

		updateTextView = (TextView) headerView.findViewById(R.id.channelRoom_update_title);
		updateBar = (ProgressBar) headerView.findViewById(R.id.channelRoom_update_load);
		updateBar.setVisibility(View.GONE);
		updateBackView = (RelativeLayout) headerView.findViewById(R.id.channelRoom_Tishi);
		updateBackView.setVisibility(View.VISIBLE);
		updateBackView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the header loads one more page of older local history. It is ignored
				// while the progress bar shows, so one load runs at a time.
				if (updateBar.getVisibility() == View.GONE) {
					updateTextView.setText(R.string.channelroom_updateing);
					updateBar.setVisibility(View.VISIBLE);
					msgPage++;
					isFistAddOld = false;
					// The result comes back as -1234 with arg1 = 3, which keeps the view in place
					// and resets this header.
					LBSSocketHelper.getLBSSocketHelper(txdata).getHistoryMsgFromNative(channelData.getChannelId(), false);
					msgRoomList.invalidateViews();
				}
			}
		});

		ListenLayoutHeightChange();
		// 限制输入长度
		msgEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				msgEdit.getSelectionStart();
				int selectionEnd = msgEdit.getSelectionEnd();
				// Text longer than 255 characters is cut back to 255, put back in the box and the
				// cursor put at the end. A paste making 300 characters keeps the first 255.
				if (lastText.length() > 255) {
					s.delete(255, s.length());
					msgEdit.setText(s);
					msgEdit.setSelection(255);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				lastText = s;

			}
		});

		// 设置下一级的小菜单
		moreButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the background changes on press; the upper popup opens on release, and
				// returning true consumes the whole gesture.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moreButton.setBackgroundResource(R.drawable.msgroom_more_select_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					moreButton.setBackgroundResource(R.drawable.msgroom_more_select);
					creatUpMorePop();
				}
				return true;
			}
		});

		// The input state is set up, without saving, once the views are bound, and then the
		// recording overlay is created.
		changeType(false, false);
		creatRecorderScreen();

	}

	/**
	 * Leaves the channel through the static handler and then releases what this screen started:
	 * receiver, sensor listener, location timer, sounds, date timer, HTTP sending, handler
	 * registration, the channel list and the recording timers. super.onDestroy() runs last.
	 */
	@Override
	public void onDestroy() {
		if (channelData != null) {
			channelHandler.sendEmptyMessage(channelData.getChannelId());
		}
		if (locationReceiver != null) {
			this.unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		if (ls != null) {
			ls.timeCancel();
			ls = null;
		}
		musicUtils.release();
		if (flushDateTimer != null) {
			flushDateTimer.cancel();
			flushDateTimer = null;
		}
		// 地理定位
		if (ls != null) {
			ls.timeCancel();
			ls = null;
		}
		HttpHelper.getInstance(AccostMsgRoom.this).stopSendTask();
		Utils.isNotificationShow = true;
		// The socket helper stops sending to this handler, then this channel's list manager is
		// cleared so its messages are dropped.
		LBSSocketHelper.getLBSSocketHelper(txdata).unRegisterHandler();
		LBSSocketHelper.getLBSSocketHelper(txdata).clearChannelListManager(channelData.getChannelId());
		cancelRecordTims();
		super.onDestroy();
	}

	/**
	 * Back closes an open upper or lower popup first and returns false; only with no popup open
	 * does ReturnLogic run. The volume keys always drive the music stream with the system volume
	 * UI.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (upMorePopWindow != null && upMorePopWindow.isShowing()) {
				upMorePopWindow.dismiss();
				return false;
			}
			if (downMorePopWindow != null && downMorePopWindow.isShowing()) {
				downMorePopWindow.dismiss();
				return false;
			}
			ReturnLogic();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
					AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
					AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Home is handled by starting the launcher as a new task.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Every key handled above except the popup-closing Back returns true, so the system does
		// not handle it again.
		return true;
	}

	/**
	 * Unregisters and nulls the location receiver so onStart, onRestart or onResume can register a
	 * fresh one.
	 */
	@Override
	protected void onPause() {
		if (locationReceiver != null) {
			this.unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// No options menu while wire-control playback is active.
		if (wireControl == WIRECONTROL_PLAY) {
			return false;
		} else {
			super.onPrepareOptionsMenu(menu);
			return true;
		}
	}

	/**
	 * Registers the location receiver again if needed, and re-attaches the handler to the socket
	 * helper and the image loader with this screen's tag.
	 */
	@Override
	protected void onRestart() {
		isPhone = false;
		if (locationReceiver == null) {
			locationReceiver = new LocationReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tuixin11.sms.get.ok");
			filter.addAction("com.tuixin11.sms.get.failed");
			AccostMsgRoom.this.registerReceiver(locationReceiver, filter);
		}
		if (handler != null) {
			LBSSocketHelper.getLBSSocketHelper(txdata).registerHandler(handler);
			AsyncImageLoader.getInstance(txdata).setHandler(this.handler, Utils.accost_tag);
		}
		super.onRestart();
	}

	/**
	 * Besides re-registering like onStart, it reloads the channel notice 2 seconds later on a
	 * Timer thread, restores the record label and requests an in-place refresh.
	 */
	@Override
	protected void onResume() {
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				if (channelData != null) {
					LBSSocketHelper.getLBSSocketHelper(txdata).loadChannelNotice(channelData.getChannelId());
				}
			}
		}, 2000);
		isPhone = false;
		RecordAduio_Button.setText(R.string.publicmsg_record);
		if (locationReceiver == null) {
			locationReceiver = new LocationReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tuixin11.sms.get.ok");
			filter.addAction("com.tuixin11.sms.get.failed");
			AccostMsgRoom.this.registerReceiver(locationReceiver, filter);
		}
		Utils.inPhoto = false;
		Utils.isNotificationShow = true;
		if (handler != null) {
			LBSSocketHelper.getLBSSocketHelper(txdata).registerHandler(handler);
			AsyncImageLoader.getInstance(txdata).setHandler(this.handler, Utils.accost_tag);
		}
		flush(101);
		super.onResume();
	}

	/**
	 * Each of onStart, onRestart and onResume re-registers the receiver only when locationReceiver
	 * is null, so a repeated callback never registers it twice.
	 */
	@Override
	protected void onStart() {
		isPhone = false;
		if (locationReceiver == null) {
			locationReceiver = new LocationReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tuixin11.sms.get.ok");
			filter.addAction("com.tuixin11.sms.get.failed");
			AccostMsgRoom.this.registerReceiver(locationReceiver, filter);
		}
		Utils.isNotificationShow = true;
		if (handler != null) {
			LBSSocketHelper.getLBSSocketHelper(txdata).registerHandler(handler);
			AsyncImageLoader.getInstance(txdata).setHandler(this.handler, Utils.accost_tag);
		}

		super.onStart();
	}

	/**
	 * Clears the global current-room markers (roomstate 0, roomid -1) and saves the last message
	 * to the conversation summary, so the conversation list is current while this screen is
	 * hidden.
	 */
	@Override
	protected void onStop() {
		if (locationReceiver != null) {
			this.unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		Utils.roomstate = 0;
		Utils.roomid = -1;
		needInitData = true;
		updataNewMessage();
		super.onStop();
	}

	/**
	 * On touch down outside both the send-type and the lower "more" buttons, open popups close.
	 * Touches on those buttons are left to their own handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Rect frame = new Rect();
			sendTypeButton.getGlobalVisibleRect(frame);
			Rect moreFrame = new Rect();
			downMoreButton.getGlobalVisibleRect(moreFrame);
			// 点击在两个按钮之外时关闭弹出菜单
			if (!frame.contains((int) event.getRawX(), (int) event.getRawY())
					&& !moreFrame.contains((int) event.getRawX(), (int) event.getRawY())) {
				if (upMorePopWindow != null && upMorePopWindow.isShowing()) {
					upMorePopWindow.dismiss();
				}
				if (downMorePopWindow != null && downMorePopWindow.isShowing()) {
					downMorePopWindow.dismiss();
				}
			}
		}
		// Returns false, so the touch still reaches the list or row for scrolling and clicks.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not taken by any view get the same popup-closing logic; the null view is not
		// read.
		return onTouch(null, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Every focus gain sends 581, but the handler shows the count toast only the first
			// time.
			SendHandleMsg(581);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Sets the head image of a card row. Without an SD card a placeholder is shown; id 9999999
	 * gets a fixed drawable; other valid partner ids load their avatar and contact ids go through
	 * ImageLoader.
	 */
	public void readCardHeadImg(final ImageView headImg, final long partner_id, int contact_id) {
		if (!Utils.checkSDCard()) {
			headImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_sd_img));
			return;
		}
		if (Utils.idNotInvalid(partner_id)) {
			if (partner_id == 9999999) {
				headImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.tuixin_manage));
				return;
			}
			// The view is tagged with a boxed Long so the async callback can find it with
			// findViewWithTag(id). A tag of another type would never match the long id.
			headImg.setTag(Long.valueOf(partner_id));

			Bitmap bmp = AsyncImageLoader.getInstance(AccostMsgRoom.this).loadImage(partner_id, new AsyncCallback<Bitmap>() {
				@Override
				public void onSuccess(Bitmap image, long id) {
					ImageView v = (ImageView) msgRoomList.findViewWithTag(id);
					if (v != null && image != null) {
						v.setBackgroundDrawable(new BitmapDrawable(Utils
								.getRoundedCornerBitmap(image)));
					}
				}

				@Override
				public void onFailure(Throwable t, long id) {

				}
			});
			// A cached bitmap is shown at once; otherwise the default photo stays until the
			// callback sets the avatar.
			if (bmp == null) {
				headImg.setBackgroundResource(R.drawable.tui_con_photo);
			} else {
				headImg.setBackgroundDrawable(new BitmapDrawable(Utils.getRoundedCornerBitmap(bmp)));
			}
		} else {
			if (Utils.idNotInvalid(contact_id)) {
				ImageLoader.getInstance(this).loadImage(contact_id, headImg, R.drawable.tui_con_photo);
			} else {
				headImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.tui_con_photo));
			}
		}
	}

	/**
	 * Same tag-based avatar loading as readCardHeadImg, for message senders, with the URL passed
	 * to the loader.
	 */
	public void readHeadImg(final ImageView headImg, final long partner_id, String url_head) {
		if (!Utils.checkSDCard()) {
			headImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_sd_img));
			return;
		}
		headImg.setTag(Long.valueOf(partner_id));
		Bitmap bmp = AsyncImageLoader.getInstance(AccostMsgRoom.this).loadImage(partner_id, url_head, new AsyncCallback<Bitmap>() {
					@Override
					public void onSuccess(Bitmap image, long id) {
						if (image != null) {
							// 同一用户的头像可能出现多次，逐个设置并清除标记
							while (true) {
								// One sender can appear in several rows. Each found view is set
								// and then retagged as Integer 0 so the next search skips it;
								// without the retag the loop would find the same view forever.
								ImageView v = (ImageView) msgRoomList.findViewWithTag(id);
								if (v == null) {
									return;
								}
								v.setBackgroundDrawable(new BitmapDrawable(Utils.getRoundedCornerBitmap(image)));
								v.setTag(Integer.valueOf(0));
							}
						}
					}

					@Override
					public void onFailure(Throwable t, long id) {
					}
				});
		if (bmp == null) {
			headImg.setBackgroundResource(R.drawable.tui_con_photo);
		} else {
			headImg.setBackgroundDrawable(new BitmapDrawable(Utils.getRoundedCornerBitmap(bmp)));
		}
	}

	/**
	 * Stamps the channel and sends over the socket before the base class handles the message.
	 */
	@Override
	public void sendMsg(TXMessage txmsg) {
		txmsg.setChannelId(channelData.getChannelId());
		LBSSocketHelper.getLBSSocketHelper(txdata).sentChannelMsg(txmsg);
		super.sendMsg(txmsg);
	}

	@Override
	public void startPhotoCapture() {
		// A new image message id is made before the SD check, so the camera result file name is
		// ready when the capture starts.
		img_msg_id = Utils.createMsgId("" + user_id);
		if (!Utils.checkSDCard()) {
			Message msg = new Message();
			msg.what = SHOW_IMG_NOSDCAED;
			handler.sendMessage(msg);
			return;
		} else {
			super.startPhotoCapture();
		}
	}

	@Override
	public void startSendMeGeo() {
		TXMessage txmsg = TXMessage.creatGroupGeoSms(this, CommonData.ACCOST_ID, "", "自己头像地址", "", 0, (System
				.currentTimeMillis()
				/ 1000 + prefs.getLong("st", 0L)));
		// The location is sent as "latitude,longitude" from TxData's current public coordinates,
		// straight to the socket.
		txmsg.geo = TxData.public_latitude + "," + TxData.public_longitude;
		txmsg.setChannelId(channelData.getChannelId());
		LBSSocketHelper.getLBSSocketHelper(txdata).sentChannelMsg(txmsg);
	}

	@Override
	public void startSendPickContacts() {

	}

	/**
	 * Trims surrounding whitespace; null passes through as null.
	 */
	public String trimSendStr(String str) {
		if (str != null) {
			return str.trim();
		} else {
			return null;
		}
	}

	/**
	 * Opens the nearby-people screen with the channel and a fresh snapshot of its talk persons. A
	 * toast is shown when the helper has none. The base method runs in both cases.
	 */
	@Override
	public void upToolList1Logic() {
		ArrayList<LBSUserInfo> lbs_msgTemp = LBSSocketHelper.getLBSSocketHelper(txdata).getTalkPersons();
		lbs_msg = new ArrayList<LBSUserInfo>();
		if (lbs_msgTemp != null) {
			lbs_msg.addAll(lbs_msgTemp);
			Intent intent = new Intent(this, NearlyFriendActivity.class);
			if (channelData != null) {
				intent.putExtra(NearlyFriendActivity.CHANNEL_DATA, channelData);
			}
			intent.putParcelableArrayListExtra(ACCOST_PERSON_INFO, lbs_msg);
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.msgroom_lbs_no_data,
					Toast.LENGTH_SHORT).show();
		}
		super.upToolList1Logic();
	}

	@Override
	public void upToolList1Text() {
		checkGroupInfoText.setText(R.string.channelroom_show);
		super.upToolList1Text();
	}

	/**
	 * Saves the newest real message as the channel's entry in the conversation summary with zero
	 * unread. Location prompts (type 28) are skipped, and a list with only prompts saves nothing.
	 */
	public void updataNewMessage() {
		if (txMsgs != null && txMsgs.size() > 0) {
			TXMessage txMsg = null;
			// 取最后一条非定位提示的消息
			for (int i = txMsgs.size() - 1; i >= 0; i--) {
				TXMessage current = txMsgs.get(i);
				if (current.msg_type == 28) {
					continue;
				} else {
					txMsg = current;
					break;
				}
			}

			if (txMsg == null) {
				return;
			}
			txMsg.setChannelId(channelData.getChannelId());
			txMsg.group_avatars_url = channelData.getIconUrl();
			txMsg.group_name = channelData.getSubject();
			// The message is stamped with the channel's icon and subject before being converted
			// with MsgStat.tmToms and category 4.
			MsgStat msgStat = MsgStat.tmToms(txMsg, txdata, 4);
			msgStat.no_read = 0;
		}
	}

	/**
	 * Handles the success and the failure location broadcasts alike: either one adds the location
	 * prompt once, sends the current coordinates and reloads txMsgs from the channel list.
	 */
	class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.tuixin11.sms.get.ok")
					|| intent.getAction().equals("com.tuixin11.sms.get.failed")) {
				// 更新数据
				if (isReceiverLocation) {
					// Acts only when a LocationStation was created, since the prompt stands for
					// that request.
					if (ls != null) {
						TXMessage txMessage = new TXMessage();
						txMessage.msg_id = Utils.createMsgId(TXMessage
								.getUser_id(AccostMsgRoom.this));
						txMessage.msg_type = 28;
						txMessage.setChannelId(channelData.getChannelId());
						txMessage.send_time = System.currentTimeMillis() / 1000;
						LBSSocketHelper.getLBSSocketHelper(AccostMsgRoom.this.txdata).addSelfMsg(txMessage);
						flush(101);
						isprompt = true;
						// 发送地理位置
						LBSSocketHelper.getLBSSocketHelper(txdata).sentLocationInfo(TxData.public_latitude, TxData.public_longitude);
						// Cleared after the first broadcast, so repeated broadcasts do not add
						// more prompts or send the location again.
						isReceiverLocation = false;
						//更新数据源：
						txMsgs.clear();
						// Same locked copy as the -1234 refresh, so the new prompt appears in
						// txMsgs.
						synchronized (synchronizedMsgs) {
							txMsgs.addAll(synchronizedMsgs);
						}
					}
				}
			}
		}
	}

	/**
	 * 传感器监听
	 */
	private final class MySensorEventListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float X_lateral = event.values[0];
			// 距离感应器
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			}
			// 光线感应器
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			}
			// 加速度感应器
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			}

		}

	}

	/**
	 * Adapter of 3 rows, or 4 for the user's own message whose read_state is still 0. Every row
	 * inflates a new msg_list_poplist view; convertView is not reused, and positions serve as both
	 * item and id.
	 */
	class popListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private TXMessage txmsg;

		public popListAdapter(TXMessage txmsg) {
			mInflater = LayoutInflater.from(AccostMsgRoom.this);
			this.txmsg = txmsg;
		}

		@Override
		public int getCount() {
			if (txmsg.was_me && txmsg.read_state == 0) {
				return 4;
			} else {
				return 3;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			convertView = mInflater.inflate(R.layout.msg_list_poplist, null);
			return convertView;
		}
	}

	/**
	 * Returns false from onDoubleTap, so a double tap is not consumed.
	 */
	public class OnDoubleClick extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Renders each message in one of 13 row sections chosen by sender and type. Rows start with
	 * every section hidden, show exactly one and bind its views and listeners from the message.
	 */
	class GroupContectListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Replaced by setData with the activity's txMsgs, after which both read the same list.
		 */
		ArrayList<TXMessage> txMsgs = new ArrayList<TXMessage>();

		public GroupContectListAdapter() {
			mInflater = LayoutInflater.from(AccostMsgRoom.this);
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return txMsgs != null ? txMsgs.size() : 0;
		}

		public ArrayList<TXMessage> getData() {
			return txMsgs;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 根据类型判断，改变
			View v = null;
			// A new row inflates the layout and stores its sections in a ViewHolder tag; a
			// recycled row reads the holder back.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.channel_msgroom_mainlist, null);
				holder = new ViewHolder();
				holder.leftlist_type1 = v
						.findViewById(R.id.msgroom_leftlist_type1);
				holder.leftlist_type2 = v
						.findViewById(R.id.msgroom_leftlist_type2);
				holder.leftlist_type3 = v
						.findViewById(R.id.msgroom_leftlist_type3);
				holder.leftlist_type4 = v
						.findViewById(R.id.msgroom_leftlist_type4);
				holder.leftlist_type5 = v
						.findViewById(R.id.msgroom_leftlist_type5);
				holder.rightlist_type1 = v
						.findViewById(R.id.msgroom_rightlist_type1);
				holder.rightlist_type2 = v
						.findViewById(R.id.msgroom_rightlist_type2);
				holder.rightlist_type3 = v
						.findViewById(R.id.msgroom_rightlist_type3);
				holder.rightlist_type4 = v
						.findViewById(R.id.msgroom_rightlist_type4);
				holder.rightlist_type5 = v
						.findViewById(R.id.msgroom_rightlist_type5);
				holder.list_type10 = v.findViewById(R.id.msgroom_list_type10);
				holder.list_type11 = v.findViewById(R.id.msgroom_list_type11);
				holder.list_type12 = v.findViewById(R.id.msgroom_list_type12);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				v = convertView;
			}
			// Recycled rows keep the section shown for their previous message, so every section is
			// hidden first and the chosen one is shown afterwards.
			holder.leftlist_type1.setVisibility(View.GONE);
			holder.leftlist_type2.setVisibility(View.GONE);
			holder.leftlist_type3.setVisibility(View.GONE);
			holder.leftlist_type4.setVisibility(View.GONE);
			holder.leftlist_type5.setVisibility(View.GONE);
			holder.rightlist_type1.setVisibility(View.GONE);
			holder.rightlist_type2.setVisibility(View.GONE);
			holder.rightlist_type3.setVisibility(View.GONE);
			holder.rightlist_type4.setVisibility(View.GONE);
			holder.rightlist_type5.setVisibility(View.GONE);
			holder.list_type10.setVisibility(View.GONE);
			holder.list_type11.setVisibility(View.GONE);
			holder.list_type12.setVisibility(View.GONE);
			// Sections get the activity as touch listener, so touching a row also closes the tool
			// popups.
			holder.leftlist_type1.setOnTouchListener(AccostMsgRoom.this);
			holder.leftlist_type2.setOnTouchListener(AccostMsgRoom.this);
			holder.leftlist_type3.setOnTouchListener(AccostMsgRoom.this);
			holder.leftlist_type4.setOnTouchListener(AccostMsgRoom.this);
			holder.leftlist_type5.setOnTouchListener(AccostMsgRoom.this);

			holder.rightlist_type1.setOnTouchListener(AccostMsgRoom.this);
			holder.rightlist_type2.setOnTouchListener(AccostMsgRoom.this);
			holder.rightlist_type3.setOnTouchListener(AccostMsgRoom.this);
			holder.rightlist_type4.setOnTouchListener(AccostMsgRoom.this);
			holder.rightlist_type5.setOnTouchListener(AccostMsgRoom.this);

			holder.list_type10.setOnTouchListener(AccostMsgRoom.this);

			TextView dateText = null;
			TextView nameText = null;
			if (txMsgs == null) {
				return v;
			}
			final TXMessage msg = txMsgs.get(position);

			// Location prompts show the current public location text, and system prompts show the
			// body with smileys. Both return early with no date, name or distance.
			if (msg.msg_type == 28) {
				// 定位提示
				holder.list_type11.setVisibility(View.VISIBLE);
				TextView systemGeo = (TextView) holder.list_type11
						.findViewById(R.id.msgroomitem_geo_text);
				systemGeo.setText(TxData.public_location_info);
				return v;
			} else if (msg.msg_type == 26) {
				// 系统提示
				holder.list_type12.setVisibility(View.VISIBLE);
				TextView promptText = (TextView) holder.list_type12
						.findViewById(R.id.msgroomitem_list12_MsgText);
				promptText.setText(smileyParser.addSmileySpans(msg.msg_body, true, 0));
				return v;
			}

			ImageView lbsIcon;
			TextView lbsText;
			// Own messages use the right-hand sections. Each shows a send status from read_state:
			// 0 waiting with a grey bubble, 1 none, 4 failed, 5 forbidden.
			if (msg.was_me) {
				switch (msg.msg_type) {
				// 文字
				case 20: {
					holder.rightlist_type1.setVisibility(View.VISIBLE);
					TextView msgText = (TextView) holder.rightlist_type1
							.findViewById(R.id.msgroomitem_RList1_MsgText);

					// The smiley spans are parsed once and cached on the message, so later binds
					// reuse them.
					if (msg.cache_charSequence == null) {
						msg.cache_charSequence = smileyParser.addSmileySpans(msg.msg_body,
								false, 0);
					}
					msgText.setText(msg.cache_charSequence);
					TextView sendTypeText = (TextView) holder.rightlist_type1
							.findViewById(R.id.msgroomitem_RList1_SendTypeText);
					dateText = (TextView) holder.rightlist_type1
							.findViewById(R.id.msgroomitem_RList1_Date);
					msgText.setBackgroundResource(R.drawable.myself_pao);
					msgText.setPadding(txdata.dip2px(10), txdata
							.dip2px(10), txdata.dip2px(11), txdata
							.dip2px(5));
					sendTypeText.setTextColor(getResources().getColor(
							R.color.msg_send_color));
					switch (msg.read_state) {
					case 0:
						sendTypeText.setText(R.string.msg_wait_send);
						// 改背景
						msgText.setBackgroundResource(R.drawable.wait_pao);
						sendTypeText.setTextColor(getResources().getColor(
								R.color.msg_send_wait_color));
						msgText.setPadding(txdata.dip2px(10), txdata
								.dip2px(10), txdata.dip2px(11), txdata
								.dip2px(5));
						break;
					case 1:
						sendTypeText.setText(null);
						break;
					case 4:
						sendTypeText.setText(R.string.msg_fail);
						break;
					case 5:
						sendTypeText.setText(R.string.msg_forbid);
						break;
					default:
						break;
					}
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);
					// A long press on the bubble opens the same message menu as the whole row.
					msgText.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							creatListWindow(msg);
							return false;
						}
					});
					break;
				}
				// 地理位置
				case 21: {
					holder.rightlist_type5.setVisibility(View.VISIBLE);
					TextView sendTypeText = (TextView) holder.rightlist_type5
							.findViewById(R.id.msgroomitem_RList5_SendType);
					ImageView failImg = (ImageView) holder.rightlist_type5
							.findViewById(R.id.msgroomitem_RList5_failImg);
					ProgressBar load = (ProgressBar) holder.rightlist_type5
							.findViewById(R.id.msgroomitem_RList5_loading);
					load.setVisibility(View.GONE);
					failImg.setVisibility(View.GONE);
					// A location message in state 0 moves to 1 with a spinner while its geo is
					// empty, and to 2 once it has one.
					if (msg.upDataState == 0) {
						if (Utils.isNull(msg.geo)) {
							msg.upDataState = 1;
							load.setVisibility(View.VISIBLE);
						} else {
							msg.upDataState = 2;
						}
					} else if (msg.upDataState == 3) {
						failImg.setVisibility(View.VISIBLE);
					} else if (msg.upDataState == 1) {
						load.setVisibility(View.VISIBLE);
					} else if (msg.upDataState == 2) {
					}
					dateText = (TextView) holder.rightlist_type5
							.findViewById(R.id.msgroomitem_RList5_Date);

					FrameLayout contentLayout = (FrameLayout) holder.rightlist_type5
							.findViewById(R.id.msgroomitem_RList5_dateLayout11);
					contentLayout.setBackgroundResource(R.drawable.myself_pao);
					contentLayout.setPadding(txdata.dip2px(8), txdata
							.dip2px(5), txdata.dip2px(9), txdata.dip2px(5));

					sendTypeText.setTextColor(getResources().getColor(
							R.color.msg_send_color));
					switch (msg.read_state) {
					case 0:
						sendTypeText.setText(R.string.msg_wait_send);
						// 改背景
						contentLayout.setBackgroundResource(R.drawable.wait_pao);
						sendTypeText.setTextColor(getResources().getColor(
								R.color.msg_send_wait_color));
						contentLayout.setPadding(txdata.dip2px(5), txdata
								.dip2px(5), txdata.dip2px(10), txdata
								.dip2px(5));
						break;
					case 1:
						sendTypeText.setText(null);
						break;
					case 4:
						sendTypeText.setText(R.string.msg_fail);
						break;
					case 5:
						sendTypeText.setText(R.string.msg_forbid);
						break;
					default:
						break;
					}
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);
					ImageView msgImg = (ImageView) holder.rightlist_type5
							.findViewById(R.id.msgroomitem_RList5_MsgImg);
					msgImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The map opens through a "geo:" intent only for messages past
							// read_state 0. Utils.inPhoto is set because the user leaves to
							// another app.
							if (msg.read_state != 0) {
								Uri uri = Uri.parse("geo:" + msg.geo);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(it);
								Utils.inPhoto = true;
							}
						}
					});
					msgImg.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							creatListWindow(msg);
							return false;
						}
					});
					break;
				}
				// 图片
				case 22: {
					holder.rightlist_type2.setVisibility(View.VISIBLE);
					final ProgressBar load = (ProgressBar) holder.rightlist_type2
							.findViewById(R.id.msgroomitem_RList2_loading);
					ImageView failImg = (ImageView) holder.rightlist_type2
							.findViewById(R.id.msgroomitem_RList2_failImg);
					TextView sendTypeText = (TextView) holder.rightlist_type2
							.findViewById(R.id.msgroomitem_RList2_SendType);
					ImageView msgImg = (ImageView) holder.rightlist_type2
							.findViewById(R.id.msgroomitem_RList2_MsgImg);
					load.setVisibility(View.GONE);
					failImg.setVisibility(View.GONE);
					Bitmap drawable = null;
					// The decoded image is held through a SoftReference on the message, so it may
					// be gone on a later bind.
					if (msg.cacheImg != null) {
						drawable = msg.cacheImg.get();
						load.setVisibility(View.GONE);
					}
					// A missing image is decoded off the main thread at list resolution and
					// cached, then an in-place refresh shows it. No decode starts during a scroll;
					// the idle refresh starts it.
					if (drawable == null && !isScroll) {
						load.setVisibility(View.VISIBLE);
						Utils.executorService.submit(new Runnable() {
							@Override
							public void run() {
								Bitmap img = getImgByPath(msg.msg_path,
										Utils.msgroom_list_resolution);
								if (img != null) {
									msg.cacheImg = new SoftReference<Bitmap>(img);
									flush(10111);
								}
							}
						});
					}
					msgImg.setImageBitmap(drawable);
					msgImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping opens the image viewer only when there is an SD card and no
							// load in progress.
							if (!Utils.checkSDCard()) {
								toastList.add(Utils.creatNoSdCardInfo(AccostMsgRoom.this));
							} else if (load.getVisibility() == View.GONE) {
								Intent it = new Intent();
								it.setClass(AccostMsgRoom.this, EditSendImg.class);
								it.putExtra("txMessage", msg);
								it.putExtra("userId", user_id);
								startActivity(it);
							}
						}
					});
					load.setVisibility(View.GONE);
					if (msg.upDataState == 0) {
						// In state 0: no URL but a local file means the upload never finished, so
						// state 3 offers resend; no local file starts a download; otherwise it is
						// done (2).
						if (Utils.isNull(msg.msg_url) && !Utils.isNull(msg.msg_path)) {
							msg.upDataState = 3;
						} else if (Utils.isNull(msg.msg_path)) {
							msg.upDataState = 1;
							downloadImg(msg);
							load.setVisibility(View.VISIBLE);
						} else {
							msg.upDataState = 2;
						}
					} else if (msg.upDataState == 3) {
						if (drawable == null) {
							msgImg.setImageResource(R.drawable.downloadfail);
						}
						sendTypeText.setText(null);
						failImg.setVisibility(View.VISIBLE);
					} else if (msg.upDataState == 1) {
						load.setVisibility(View.VISIBLE);
					} else if (msg.upDataState == 2) {
					}
					dateText = (TextView) holder.rightlist_type2
							.findViewById(R.id.msgroomitem_RList2_Date);
					FrameLayout contentLayout = (FrameLayout) holder.rightlist_type2
							.findViewById(R.id.msgroomitem_RList2_dateLayout11);
					contentLayout.setBackgroundResource(R.drawable.myself_pao);
					contentLayout.setPadding(txdata.dip2px(9), txdata
							.dip2px(6), txdata.dip2px(10), txdata.dip2px(7));
					sendTypeText.setTextColor(getResources().getColor(
							R.color.msg_send_color));
					switch (msg.read_state) {
					case 0:
						sendTypeText.setText(R.string.msg_wait_send);
						// 改背景
						contentLayout.setBackgroundResource(R.drawable.wait_pao);
						contentLayout.setPadding(txdata.dip2px(7), txdata
								.dip2px(6), txdata.dip2px(11), txdata
								.dip2px(7));
						sendTypeText.setTextColor(getResources().getColor(
								R.color.msg_send_wait_color));
						break;
					case 1:
						sendTypeText.setText(null);
						break;
					case 4:
						sendTypeText.setText(R.string.msg_fail);
						break;
					case 5:
						sendTypeText.setText(R.string.msg_forbid);
						break;
					default:
						break;
					}
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);
					contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							creatListWindow(msg);
							return false;
						}
					});
					msgImg.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							creatListWindow(msg);
							return false;
						}
					});
					break;
				}
				// 语音
				case 23: {
					// Own voice row. The bubble animation is stopped first, so a recycled row
					// never keeps animating for the wrong message.
					final PlayAdiouAnimation playIcon = (PlayAdiouAnimation) holder.rightlist_type3
							.findViewById(R.id.msgroomitem_RList3_PlayRecordImg);
					final WaitAdiouAnimation recordBubble = (WaitAdiouAnimation) holder.rightlist_type3
							.findViewById(R.id.msgroomitem_RList3_dateLayout111);
					// 关闭动画
					recordBubble.stopAdiouPlayAn(msg.was_me);
					holder.rightlist_type3.setVisibility(View.VISIBLE);
					TextView sendTypeText = (TextView) holder.rightlist_type3
							.findViewById(R.id.msgroomitem_RList3_SendTypeText);
					ImageView failImg = (ImageView) holder.rightlist_type3
							.findViewById(R.id.msgroomitem_RList3_failImg);
					final ProgressBar load = (ProgressBar) holder.rightlist_type3
							.findViewById(R.id.msgroomitem_RList3_loading);
					failImg.setVisibility(View.GONE);
					load.setVisibility(View.GONE);

					// 关闭动画
					recordBubble.stopAdiouPlayAn(msg.was_me);
					playIcon.setVisibility(View.VISIBLE);

					// 处理下载状态
					if (msg.upDataState == 0) {
						// In state 0: no URL with a local file marks the upload as running; no
						// local file starts a download on the executor and animates the bubble.
						if (Utils.isNull(msg.msg_url) && !Utils.isNull(msg.msg_path)) {
							msg.upDataState = 1;
						} else if (Utils.isNull(msg.msg_path)) {
							msg.upDataState = 1;
							Utils.executorService.submit(new Runnable() {
								@Override
								public void run() {
									DownAduioScoket(msg);
								}
							});
							recordBubble.startAdiouPlayAn(msg.was_me);
							playIcon.setVisibility(View.GONE);
						} else {
							msg.upDataState = 2;
						}
						// An own voice message with no URL ends this pass in state 3 and requests
						// a refresh, whichever branch ran above.
						if (Utils.isNull(msg.msg_url)) {
							msg.upDataState = 3;
							SendHandleMsg(10111);
						}
					} else if (msg.upDataState == 3) {
						failImg.setVisibility(View.VISIBLE);
						sendTypeText.setText(null);
					} else if (msg.upDataState != 1 && msg.upDataState == 2) {
					}
					dateText = (TextView) holder.rightlist_type3
							.findViewById(R.id.msgroomitem_RList3_Date);
					sendTypeText.setTextColor(getResources().getColor(
							R.color.msg_send_color));
					// Waiting to send (read_state 0) also animates the bubble and hides the play
					// icon.
					switch (msg.read_state) {
					case 0:
						sendTypeText.setText(R.string.msg_wait_send);
						sendTypeText.setTextColor(getResources().getColor(
								R.color.msg_send_wait_color));
						recordBubble.startAdiouPlayAn(msg.was_me);
						playIcon.setVisibility(View.GONE);
						break;
					case 1:
						sendTypeText.setText(null);
						break;
					case 4:
						sendTypeText.setText(R.string.msg_fail);
						break;
					case 5:
						sendTypeText.setText(R.string.msg_forbid);
						break;
					default:
						break;
					}
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);
					if (msg.upDataState == 3) {
						sendTypeText.setText(null);
					}

					// PlayAudio drives the play icon: 0 stopped, 1 animating.
					if (msg.PlayAudio == 0) {
						playIcon.stopAdiouPlayAn(msg.was_me);
					} else if (msg.PlayAudio == 1) {
						playIcon.startAdiouPlayAn(msg.was_me);
					}

					// Playback clicks are attached only for states other than uploading (1) and
					// failed (3).
					if (msg.upDataState != 1 && msg.upDataState != 3) {
						recordBubble.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!Utils.checkSDCard()) {
									toastList.add(Utils
											.creatNoSdCardInfo(AccostMsgRoom.this));
									return;
								}

								if (load.getVisibility() == View.GONE) {
									switch (msg.PlayAudio) {
									case 0:
										// Starting one voice stops the player's running flag,
										// marks every other message not playing and this one
										// playing, and refreshes before playback begins.
										playManager.setRunning(false);
										clickPlayTalkCache(msg);
										for (TXMessage txmsg : txMsgs) {
											txmsg.PlayAudio = 0;
										}
										SendHandleMsg(10111);

										msg.PlayAudio = 1;
										// Broadcasts the standard music-service pause command so
										// another music player pauses while the voice plays.
										Intent intentPause = new Intent(
												"com.android.music.musicservicecommand.pause");
										sendBroadcast(intentPause);

										playAudioRecord(msg);
										if (Utils.isHandset) {
											Utils.creatMsgRoomUpToolsInfo(
													AccostMsgRoom.this,
													R.string.msgroom_toast_handset,
													R.drawable.msgroom_more_pop_handset);
										}
										break;
									case 1:
										// A second tap stops playback and empties the talk queue,
										// so the next queued voice does not start.
										msg.PlayAudio = 0;
										removeAllTalkCache();
										stopPlayAudioRecord();
										SendHandleMsg(10111);
										break;
									default:
										break;
									}
								}
							}
						});
					}

					// 按语音时长计算气泡宽度
					long bubbleWidth = 80 + msg.audio_times * 10;
					// Bubble width grows 10 px per second from 80 px and is capped at the screen
					// width minus 130/480 of it. On a 480 px screen, 20 s gives 280 px and 30 s
					// gives 380, capped to 350.
					int iconLayoutWidth = display.getWidth() * 130 / 480;

					if (bubbleWidth > display.getWidth() - iconLayoutWidth) {
						bubbleWidth = display.getWidth() - iconLayoutWidth;
					}

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							(int) bubbleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

					params.addRule(RelativeLayout.BELOW,
							R.id.msgroomitem_RList3_dateLayout);
					params.addRule(RelativeLayout.LEFT_OF,
							R.id.msgroomitem_RList3_faillayout);
					params.topMargin = txdata.dip2px(15);
					recordBubble.setPadding(txdata.dip2px(10), txdata
							.dip2px(10), txdata.dip2px(10), txdata.dip2px(10));
					recordBubble.setLayoutParams(params);
					TextView recordTimeText = (TextView) holder.rightlist_type3
							.findViewById(R.id.msgroomitem_RList3_recordTime);
					recordTimeText.setText(getRecordTime(msg.audio_times));

					recordBubble
							.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									creatListWindow(msg);
									return false;
								}
							});
					break;
				}
				// 名片
				case 24:
				case 25: {
					holder.rightlist_type4.setVisibility(View.VISIBLE);
					ImageView msgImg = (ImageView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_card_head);
					// Card row: type 24 is a contact card and type 25 a user card; only user cards
					// show the sex icon.
					msgImg.setBackgroundResource(R.drawable.tui_con_photo);
					ImageView sex = (ImageView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_card_sex);
					if (msg.msg_type == 25) {
						sex.setVisibility(View.VISIBLE);
					} else {
						sex.setVisibility(View.GONE);
					}
					TextView jianText = (TextView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_tuijian);
					TextView sendTypeText = (TextView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_SendType);
					ImageView failImg = (ImageView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_failImg);
					ProgressBar load = (ProgressBar) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_loading);
					load.setVisibility(View.GONE);
					failImg.setVisibility(View.GONE);

					// A user card in state 0 counts as done (2); a contact card keeps its state
					// here.
					if (msg.upDataState == 0) {
						if (msg.msg_type != 24) {
							msg.upDataState = 2;
						}
					} else if (msg.upDataState == 3) {
						failImg.setVisibility(View.VISIBLE);
						sendTypeText.setText(null);
					} else if (msg.upDataState == 1) {
						load.setVisibility(View.VISIBLE);
					} else if (msg.upDataState == 2) {
					}
					dateText = (TextView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_Date);
					FrameLayout contentLayout = (FrameLayout) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_Layout1);
					contentLayout.setBackgroundResource(R.drawable.myself_pao);
					sendTypeText.setTextColor(getResources().getColor(
							R.color.msg_send_color));
					switch (msg.read_state) {
					case 0:
						sendTypeText.setText(R.string.msg_wait_send);
						// 改背景
						contentLayout.setBackgroundResource(R.drawable.wait_pao);
						sendTypeText.setTextColor(getResources().getColor(
								R.color.msg_send_wait_color));
						break;
					case 1:
						sendTypeText.setText(null);
						break;
					case 4:
						sendTypeText.setText(R.string.msg_fail);
						break;
					case 5:
						sendTypeText.setText(R.string.msg_forbid);
						break;
					default:
						break;
					}

					contentLayout.setPadding(txdata.dip2px(10), txdata
							.dip2px(15), txdata.dip2px(15), txdata.dip2px(15));
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);
					String name = "";
					String txId = "";
					// Contact cards show the contact name and the contact photo. User cards show
					// the card name, a code label followed by the card id, and the card user's
					// avatar.
					if (msg.msg_type == 24) {
						name = msg.contacts_person_name.trim();
						jianText.setText(R.string.msg_card_title_content);
						readCardHeadImg(msgImg, -1L,
								msg.contacts_person_id);
						txId = "";
					} else if (msg.msg_type == 25) {
						name = msg.tcard_name;
						txId = getResources().getString(
								R.string.msg_card_obnelin_code)
								+ msg.tcard_id;
						name = name.trim();
						jianText.setText(R.string.msg_card_title_obnelin);
						readCardHeadImg(msgImg, msg.tcard_id, -1);
					}
					TextView cardName = (TextView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_cardName);
					cardName.setText(name);

					TextView cardTxId = (TextView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_cardtxId);
					// The id line shows only when there is text, and is hidden otherwise.
					if (!txId.equals("")) {
						cardTxId.setText(txId);
						cardTxId.setVisibility(View.VISIBLE);
					} else {
						cardTxId.setText(null);
						cardTxId.setVisibility(View.GONE);
					}
					TextView phone = (TextView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_card_phone);
					phone.setText(null);
					RelativeLayout cardLayout = (RelativeLayout) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_Layout22);
					cardLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping a contact card opens the contact editor by name. Tapping a
							// user card opens the profile from the friend list, then from all
							// known users, and finally from a TX built from the card's own fields.
							if (msg.msg_type == 24) {
								api.editContact(
										AccostMsgRoom.this,
										msg.contacts_person_name);
							} else {
								TX tx = null;
								if (tx == null && msg != null) {
									tx = txdata
											.findTBTXbyPartnerID(msg.tcard_id);
									if (tx == null) {
										tx = txdata
												.findTXFromAllByPartnerid(msg.tcard_id);
									}

									if (tx == null) {
										tx = new TX();
										tx.setPartnerId(msg.tcard_id);
										tx.setNickName(msg.tcard_name);
										tx.setAvatarUrl(msg.tcard_avatar_url);
										tx.setSign(msg.tcard_sign == null ? null : msg.tcard_sign.trim());
										tx.setSex(msg.tcard_sex);
										tx.setPhone(msg.tcard_phone);
									}
								}
								Intent intent = new Intent(AccostMsgRoom.this,
										UserInfoActivity.class);
								intent.putExtra(
										"pblicinfo",
										txdata.IsTxFriend(msg.tcard_id) ? 99
												: 101);
								intent.putExtra("infotx", tx);
								startActivity(intent);
							}
						}
					});

					sex = (ImageView) holder.rightlist_type4
							.findViewById(R.id.msgroomitem_RList4_card_sex);
					// A card sex value of 0 shows the female icon; any other value shows the male
					// one.
					sex.setBackgroundResource(msg.tcard_sex == 0 ? R.drawable.ic_sex_female
							: R.drawable.ic_sex_male);

					cardLayout
							.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									creatListWindow(msg);
									return false;
								}
							});
					break;
				}
				default:
					break;
				}
				// Own rows show no name or distance, so these are cleared to skip the shared
				// binding below.
				lbsIcon = null;
				nameText = null;
				lbsText = null;
			} else {
				// Received messages use the left-hand sections. Each also binds the sender's head
				// image and the distance and direction to the sender.
				ImageView headImg;
				switch (msg.msg_type) {
				// 文字
				case 20: {
					lbsIcon = (ImageView) holder.leftlist_type1
							.findViewById(R.id.msgroomitem_List1_lbs_icon);
					lbsText = (TextView) holder.leftlist_type1
							.findViewById(R.id.msgroomitem_List1_lbs_text);
					nameText = (TextView) holder.leftlist_type1
							.findViewById(R.id.msgroomitem_List1_Name);
					TextView sendTypeText = (TextView) holder.leftlist_type1
							.findViewById(R.id.msgroomitem_List1_SendChannelTypeText);
					holder.leftlist_type1.setVisibility(View.VISIBLE);
					sendTypeText.setText("");

					TextView msgText = (TextView) holder.leftlist_type1
							.findViewById(R.id.msgroomitem_List1_MsgText);
					if (msg.cache_charSequence == null) {
						msg.cache_charSequence = smileyParser.addSmileySpans(msg.msg_body,
								false, 0);
					}
					msgText.setText(msg.cache_charSequence);
					dateText = (TextView) holder.leftlist_type1
							.findViewById(R.id.msgroomitem_List1_Date);
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);
					msgText.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							creatListWindow(msg);
							return false;
						}
					});

					headImg = (ImageView) holder.leftlist_type1
							.findViewById(R.id.msgroomitem_List1_head);
					TextView lbsDate = (TextView) holder.leftlist_type1
							.findViewById(R.id.msgroomitem_List1_lbs_date);
					// The short time next to the distance always shows, whatever isShowDate says.
					lbsDate.setText(dealSimpleDate(msg.send_time * 1000L) + txFreeStr);
					break;
				}
				// 地理位置
				case 21: {
					lbsIcon = (ImageView) holder.leftlist_type5
							.findViewById(R.id.msgroomitem_List5_lbs_icon);
					lbsText = (TextView) holder.leftlist_type5
							.findViewById(R.id.msgroomitem_List5_lbs_text);
					nameText = (TextView) holder.leftlist_type5
							.findViewById(R.id.msgroomitem_List5_Name);
					holder.leftlist_type5.setVisibility(View.VISIBLE);
					ProgressBar load = (ProgressBar) holder.leftlist_type5
							.findViewById(R.id.msgroomitem_List5_loading);
					load.setVisibility(View.GONE);
					dateText = (TextView) holder.leftlist_type5
							.findViewById(R.id.msgroomitem_List5_Date);
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);

					ImageView msgImg = (ImageView) holder.leftlist_type5
							.findViewById(R.id.msgroomitem_List5_MsgImg);
					// Same rule as own location rows: the map opens only past read_state 0.
					msgImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (msg.read_state != 0) {// 到别的程序查看该数据
								Uri uri = Uri.parse("geo:" + msg.geo);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(it);
								Utils.inPhoto = true;
							}
						}
					});
					msgImg.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							creatListWindow(msg);
							return false;
						}
					});
					headImg = (ImageView) holder.leftlist_type5
							.findViewById(R.id.msgroomitem_List5_head);
					TextView lbsDate = (TextView) holder.leftlist_type5
							.findViewById(R.id.msgroomitem_List5_lbs_date);
					lbsDate.setText(dealSimpleDate(msg.send_time * 1000L) + txFreeStr);
					break;
				}
				// 图片
				case 22: {
					lbsIcon = (ImageView) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_lbs_icon);
					lbsText = (TextView) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_lbs_text);
					TextView loadText = (TextView) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_LoadText);
					ImageView failImg = (ImageView) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_failImg);
					ProgressBar load = (ProgressBar) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_loading);
					load.setVisibility(View.GONE);
					loadText.setVisibility(View.GONE);
					failImg.setVisibility(View.GONE);

					nameText = (TextView) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_Name);
					ImageView msgImg = (ImageView) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_MsgImg);
					holder.leftlist_type2.setVisibility(View.VISIBLE);
					loadText.setText(null);
					Bitmap drawable = null;
					// Image state machine for received images: 0 idle, 1 loading, 2 shown, 3
					// failed, 4 waiting for a tap to download.
					switch (msg.upDataState) {
					case 0:
						// A cached bitmap moves the row straight to 2. With no cache and no scroll
						// in progress, the local file is decoded in the background.
						if (msg.cacheImg != null) {
							drawable = msg.cacheImg.get();
							msg.upDataState = 2;
						}
						if (drawable == null && !isScroll) {
							msg.upDataState = 1;
							Utils.executorService.submit(new Runnable() {
								@Override
								public void run() {
									Bitmap img = getImgByPath(msg.msg_path,
											Utils.msgroom_list_resolution);
									if (img != null) {
										msg.cacheImg = new SoftReference<Bitmap>(img);
										msg.upDataState = 2;
									} else {
										// When the local file cannot be decoded, its path is
										// cleared in memory and in the messages table, so later
										// binds treat the image as not stored.
										msg.msg_path = "";
										ContentValues values = new ContentValues();
										values.put("msg_path", msg.msg_path);
										cr.update(TxDB.Messages.CONTENT_URI, values,
												"msg_id=?",
												new String[] { "" + msg.msg_id });
										// 本地没有图片时按设置决定是否自动下载
										if (Utils.isAutoDownLoadImg(AccostMsgRoom.this)) {
											// With auto-download on, the download starts, or the
											// row fails at once without an SD card. With it off,
											// state 4 shows the tap-to-download image.
											msg.upDataState = 1;
											if (!Utils.checkSDCard()) {
												msg.upDataState = 3;
												flush(10111);
											} else {
												downloadImg(msg);
											}
										} else {
											msg.upDataState = 4;
										}
									}
									flush(10111);
								}
							});
						}
						break;
					case 1:
						msgImg.setImageBitmap(null);
						break;
					case 2:
						if (msg.cacheImg != null) {
							drawable = msg.cacheImg.get();
							msgImg.setImageBitmap(drawable);
						}
						// The soft cache was cleared by the system, so the file is decoded again
						// and the row goes back to 2 once it loads.
						if (drawable == null) {
							msg.upDataState = 1;
							Utils.executorService.submit(new Runnable() {
								@Override
								public void run() {
									Bitmap img = getImgByPath(msg.msg_path,
											Utils.msgroom_list_resolution);
									if (img != null) {
										msg.cacheImg = new SoftReference<Bitmap>(img);
										msg.upDataState = 2;
										flush(10111);
									}
								}
							});
						}
						break;
					case 3:
						msgImg.setImageResource(R.drawable.downloadfail);
						break;
					case 4:
						msgImg.setImageResource(R.drawable.msgroom_click_download_img);
						break;
					default:
						break;
					}

					// A second pass over the possibly changed state adds the spinner for 1 and the
					// failure icon for 3.
					switch (msg.upDataState) {
					case 1:
						load.setVisibility(View.VISIBLE);
						msgImg.setImageBitmap(null);
						break;
					case 3:
						failImg.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
					msgImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!Utils.checkSDCard()) {
								toastList.add(Utils.creatNoSdCardInfo(AccostMsgRoom.this));
								return;
							}
							// In state 4 a tap starts the download when no file is stored and then
							// always sets state 1, so the spinner shows; it does not open the
							// viewer.
							if (msg.upDataState == 4) {
								if (Utils.isNull(msg.msg_path)) {
									msg.upDataState = 1;
									if (!Utils.checkSDCard()) {
										msg.upDataState = 3;
										flush(10111);
									} else {
										downloadImg(msg);
									}
								}
								msg.upDataState = 1;
								flush(10111);
								return;
							}

							Intent it = new Intent();
							it.setClass(AccostMsgRoom.this, EditSendImg.class);
							it.putExtra("txMessage", msg);
							it.putExtra("userId", user_id);
							startActivity(it);
						}
					});
					dateText = (TextView) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_Date);
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);
					msgImg.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							creatListWindow(msg);
							return false;
						}
					});

					headImg = (ImageView) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_head);
					TextView lbsDate = (TextView) holder.leftlist_type2
							.findViewById(R.id.msgroomitem_List2_lbs_date);
					lbsDate.setText(dealSimpleDate(msg.send_time * 1000L) + txFreeStr);
					break;
				}
				// 语音
				case 23: {
					lbsIcon = (ImageView) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_lbs_icon);
					lbsText = (TextView) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_lbs_text);
					final WaitAdiouAnimation recordBubble = (WaitAdiouAnimation) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_dateLayout178);
					// Received voice row: the bubble animation is stopped and the normal bubble
					// background restored, since a recycled row may still show the tap-to-download
					// look.
					recordBubble.stopAdiouPlayAn(msg.was_me);
					final PlayAdiouAnimation playIcon = (PlayAdiouAnimation) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_PlayRecordImg);
					recordBubble.setBackgroundResource(R.drawable.other_adiou_pao);
					playIcon.setVisibility(View.VISIBLE);
					nameText = (TextView) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_Name);
					holder.leftlist_type3.setVisibility(View.VISIBLE);
					ImageView failImg = (ImageView) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_failImg);
					ProgressBar load = (ProgressBar) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_loading);
					load.setVisibility(View.GONE);
					failImg.setVisibility(View.GONE);
					// 处理下载状态
					if (msg.upDataState == 0) {
						// A received voice with no local file is downloaded at once when
						// auto-download is on. With it off it stays in state 0 and shows the
						// tap-to-download bubble; without an SD card it fails (3).
						if (Utils.isNull(msg.msg_path)) {
							// 判断自动下载
							if (Utils.isAutoDownLoadAdiou(AccostMsgRoom.this)) {
								if (!Utils.checkSDCard()) {
									msg.upDataState = 3;
									flush(10111);
								} else {
									msg.upDataState = 1;
									DownAduioScoket(msg);
								}

								recordBubble.startAdiouPlayAn(msg.was_me);
								playIcon.setVisibility(View.GONE);
							} else if (!Utils.checkSDCard()) {
								msg.upDataState = 3;
								flush(10111);
							} else {
								msg.upDataState = 0;
								recordBubble
										.setBackgroundResource(R.drawable.msgroom_click_download_adiou);
								playIcon.setVisibility(View.GONE);
							}
						} else {
							msg.upDataState = 2;
						}
					} else if (msg.upDataState == 3) {
						failImg.setVisibility(View.VISIBLE);
						playIcon.setVisibility(View.GONE);
					} else if (msg.upDataState == 1) {
						recordBubble.startAdiouPlayAn(msg.was_me);
						playIcon.setVisibility(View.GONE);
					} else if (msg.upDataState == 2) {
					}
					dateText = (TextView) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_Date);
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);

					// The play icon follows PlayAudio only for a downloaded, idle message, and
					// animates only while the player is actually running.
					if (msg.upDataState != 1
							&& msg.upDataState != 3
							&& !Utils.isNull(msg.msg_path)) {
						if (msg.PlayAudio == 0) {
							playIcon.stopAdiouPlayAn(msg.was_me);
						} else if (msg.PlayAudio == 1) {
							if (playManager.isRunning()) {
								playIcon.startAdiouPlayAn(msg.was_me);
							} else {
								playIcon.stopAdiouPlayAn(msg.was_me);
							}
						}
					}

					recordBubble.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!Utils.checkSDCard()) {
								toastList.add(Utils
										.creatNoSdCardInfo(AccostMsgRoom.this));
								return;
							}
							// Tapping a state-0 bubble starts the download manually and restores
							// the normal bubble.
							if (msg.upDataState == 0) {
								clickPlayTalkCache(msg);
								recordBubble
										.setBackgroundResource(R.drawable.other_adiou_pao);
								msg.upDataState = 1;
								DownAduioScoket(msg);
								flush(10111);
							} else if (msg.upDataState != 1
									&& msg.upDataState != 3
									&& !Utils.isNull(msg.msg_path)) {
								switch (msg.PlayAudio) {
								case 0:
									playManager.setRunning(false);
									clickPlayTalkCache(msg);
									// Playing marks the message read (read_state 3), which hides
									// its play-status icon, and tells the notification popup about
									// this message id.
									msg.read_state = 3;
									NotificationPopupWindow.showNotification(
											Long.valueOf(msg.msg_id), false);
									playAudioRecord(msg);
									flush(10111);
									for (TXMessage txmsg : txMsgs) {
										txmsg.PlayAudio = 0;
									}
									msg.PlayAudio = 1;
									Intent intentPause = new Intent(
											"com.android.music.musicservicecommand.pause");
									sendBroadcast(intentPause);
									if (Utils.isHandset) {
										Utils.creatMsgRoomUpToolsInfo(
												AccostMsgRoom.this,
												R.string.msgroom_toast_handset,
												R.drawable.msgroom_more_pop_handset);
									}
									break;
								case 1:
									msg.PlayAudio = 0;
									removeAllTalkCache();
									stopPlayAudioRecord();
									flush(10111);
									break;
								default:
									break;
								}
							}
						}
					});
					// The width is fixed only after download starts. In state 0 the bubble wraps
					// its tap-to-download image. The cap here uses 170/480 of the screen, e.g. 310
					// px on a 480 px screen.
					if (msg.upDataState != 0) {
						// 按语音时长计算气泡宽度
						long bubbleWidth = 80 + msg.audio_times * 10;
						int iconLayoutWidth = display.getWidth() * 170 / 480;

						if (bubbleWidth > display.getWidth() - iconLayoutWidth) {
							bubbleWidth = display.getWidth() - iconLayoutWidth;
						}
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								(int) bubbleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

						params.addRule(RelativeLayout.BELOW,
								R.id.msgroomitem_List3_dateLayout);
						params.addRule(RelativeLayout.RIGHT_OF,
								R.id.msgroomitem_List3_faillayout);
						params.topMargin = txdata.dip2px(10);
						params.leftMargin = txdata.dip2px(5);
						recordBubble.setPadding(txdata.dip2px(10), txdata
								.dip2px(10), txdata.dip2px(10), txdata
								.dip2px(10));
						recordBubble.setLayoutParams(params);
					} else {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);

						params.addRule(RelativeLayout.BELOW,
								R.id.msgroomitem_List3_dateLayout);
						params.addRule(RelativeLayout.RIGHT_OF,
								R.id.msgroomitem_List3_faillayout);
						params.topMargin = txdata.dip2px(10);
						params.leftMargin = txdata.dip2px(5);
						recordBubble.setPadding(txdata.dip2px(10), txdata
								.dip2px(10), txdata.dip2px(10), txdata
								.dip2px(10));
						recordBubble.setLayoutParams(params);
					}

					TextView recordTimeText = (TextView) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_recordTime);
					recordTimeText.setText("" + getRecordTime(msg.audio_times));
					recordTimeText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping the duration of a failed voice (3) puts it back to 0, so the
							// next bind tries again.
							if (msg.upDataState == 3) {
								msg.upDataState = 0;
								flush(10111);
							}
						}
					});
					ImageView playStatusIcon = (ImageView) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_PlayType);
					// The play-status icon stays visible until the voice is played (read_state 3).
					playStatusIcon
							.setVisibility(msg.read_state == 3 ? View.GONE
									: View.VISIBLE);
					recordBubble
							.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									creatListWindow(msg);
									return false;
								}
							});
					headImg = (ImageView) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_head);
					TextView lbsDate = (TextView) holder.leftlist_type3
							.findViewById(R.id.msgroomitem_List3_lbs_date);
					lbsDate.setText(dealSimpleDate(msg.send_time * 1000L) + txFreeStr);
					break;
				}
				// 名片
				case 24:
				case 25: {
					lbsIcon = (ImageView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_lbs_icon);
					lbsText = (TextView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_lbs_text);
					holder.leftlist_type4.setVisibility(View.VISIBLE);

					ImageView sex = (ImageView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_card_sex);
					ImageView msgImg = (ImageView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_card_head);
					msgImg.setBackgroundResource(R.drawable.tui_con_photo);
					if (msg.msg_type == 25) {
						sex.setVisibility(View.VISIBLE);
					} else {
						sex.setVisibility(View.GONE);
					}

					nameText = (TextView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_Name);
					TextView jianText = (TextView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_tuijian);
					ImageView failImg = (ImageView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_failImg);
					ProgressBar load = (ProgressBar) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_loading);
					load.setVisibility(View.GONE);
					failImg.setVisibility(View.GONE);
					// 名片文件获取
					if (msg.upDataState == 0) {
						// A received card is done when it has no URL or is already stored;
						// otherwise the vCard downloads on the executor, or the row fails without
						// an SD card.
						if (Utils.isNull(msg.msg_url) || !Utils.isNull(msg.msg_path)) {
							msg.upDataState = 2;
						} else {
							if (!Utils.checkSDCard()) {
								msg.upDataState = 3;
								flush(10111);
							} else {
								Utils.executorService.submit(new Runnable() {
									@Override
									public void run() {
										DownContackSocket(msg);
									}
								});
								msg.upDataState = 1;
								load.setVisibility(View.VISIBLE);
							}
						}
					} else if (msg.upDataState == 3) {
						failImg.setVisibility(View.VISIBLE);
					} else if (msg.upDataState == 1) {
						load.setVisibility(View.VISIBLE);
					} else if (msg.upDataState == 2) {
					}
					dateText = (TextView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_Date);
					dateText.setText(dealDate(msg.send_time * 1000L) + txFreeStr);
					String name = "";
					String txId = "";
					if (msg.msg_type == 24) {
						name = msg.contacts_person_name.trim();
						jianText.setText(R.string.msg_card_title_content);
						readCardHeadImg(msgImg, -1L,
								msg.contacts_person_id);
						txId = "";
					} else if (msg.msg_type == 25) {
						name = msg.tcard_name;
						txId = getResources().getString(
								R.string.msg_card_obnelin_code)
								+ msg.tcard_id;
						name = name.trim();
						jianText.setText(R.string.msg_card_title_obnelin);
						readCardHeadImg(msgImg, msg.tcard_id, -1);
					}
					TextView cardName = (TextView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_cardName);
					cardName.setText(name);

					TextView cardTxId = (TextView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_cardtxId);
					// An empty id line is cleared and hidden; a non-empty one gets its text.
					if (!txId.equals("")) {
						cardTxId.setText(txId);
					} else {
						cardTxId.setText(null);
						cardTxId.setVisibility(View.GONE);
					}

					TextView phone = (TextView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_card_phone);
					phone.setText(null);
					LinearLayout cardLayout = (LinearLayout) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_Layout22);
					cardLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (msg.msg_type == 24) {
								api.editContact(
										AccostMsgRoom.this,
										msg.contacts_person_name);
							} else {
								TX tx = null;
								if (tx == null && msg != null) {
									tx = txdata
											.findTBTXbyPartnerID(msg.tcard_id);
									if (tx == null) {
										tx = txdata
												.findTXFromAllByPartnerid(msg.tcard_id);
									}

									if (tx == null) {
										tx = new TX();
										tx.setPartnerId(msg.tcard_id);
										tx.setNickName(msg.tcard_name);
										tx.setAvatarUrl(msg.tcard_avatar_url);
										tx.setSign(msg.tcard_sign == null ? null : msg.tcard_sign.trim());
										tx.setSex(msg.tcard_sex);
										tx.setPhone(msg.tcard_phone);
									}
								}
								Intent intent = new Intent(AccostMsgRoom.this,
										UserInfoActivity.class);
								intent.putExtra(
										"pblicinfo",
										txdata.IsTxFriend(msg.tcard_id) ? 99
												: 101);
								intent.putExtra("infotx", tx);
								startActivity(intent);
							}
						}

					});
					sex = (ImageView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_card_sex);
					sex.setBackgroundResource(msg.tcard_sex == 0 ? R.drawable.ic_sex_female
							: R.drawable.ic_sex_male);
					cardLayout
							.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									creatListWindow(msg);
									return false;
								}
							});

					headImg = (ImageView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_head);
					TextView lbsDate = (TextView) holder.leftlist_type4
							.findViewById(R.id.msgroomitem_List4_lbs_date);
					lbsDate.setText(dealSimpleDate(msg.send_time * 1000L) + txFreeStr);
					break;
				}
				default:
					// For an unknown type nothing is bound and the shared steps below are skipped,
					// since every view reference is null.
					headImg = null;
					lbsIcon = null;
					dateText = null;
					lbsText = null;
					break;
				}
				// 头像
				if (headImg != null) {
					// Tells a single tap from a double tap on the head image within 200 ms. One
					// tap opens the sender's profile; two taps add "@nickname " to the message
					// box.
					headImg.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (!headViewDialogIsShowing
									&& event.getAction() == MotionEvent.ACTION_UP) {
								// 单击查看资料，双击@对方
								if (waitDouble) {
									// The first tap clears waitDouble and starts a thread. If no
									// second tap sets it back within 200 ms, the thread sets it
									// and calls inTxInfoActivity from that thread.
									waitDouble = false;
									new Thread() {
										@Override
										public void run() {
											try {
												sleep(200);
												if (!waitDouble) {
													waitDouble = true;
													inTxInfoActivity(msg.partner_id);
												}
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}.start();

								} else {
									// The second tap within the window resets the flag, so the
									// waiting thread does nothing.
									waitDouble = true;

									if (msgEdit != null) {
										String oldStr = msgEdit.getText().toString();
										// The mention is appended with a trailing space, the
										// cursor goes to the end, and the input switches to text
										// mode.
										String newStr = oldStr + "@"
												+ msg.nick_name + " ";

										msgEdit.setText(smileyParser.addSmileySpans(newStr,
												true, 0));
										msgEdit.setSelection(newStr.length());

										Utils.isSendText = true;
										changeType(true, false);
									}
								}
							}
							return false;
						}
					});

					headImg.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// The mute dialog opens only when TuiboSlienceManager grants mute
							// rights in this channel.
							if (TuiboSlienceManager.getInstance()
									.hasSlienceRight(
											AccostMsgRoom.this.channelData
													.getChannelId())) {
								headViewDialogIsShowing = true;
								headViewDialog = new AlertDialog.Builder(
										AccostMsgRoom.this)
										.setTitle(R.string.slience_handle)
										.setItems(R.array.slience,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// headViewDialogIsShowing is cleared on an item
														// click or a cancel, so taps on head images work
														// again.
														headViewDialogIsShowing = false;
														dialog.dismiss();
														// Item 0 sends the mute request for this sender in
														// this channel; the observer shows success for flag
														// 0 and failure for any other flag, on the UI
														// thread.
														switch (which) {
														case 0:
															TuiboSlienceManager.SlienceObserver o = new TuiboSlienceManager.SlienceObserver() {
																@Override
																public void slience(
																		final int flag) {
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			if (flag == 0) {
																				Toast.makeText(
																						AccostMsgRoom.this,
																						R.string.slience_success,
																						Toast.LENGTH_SHORT)
																						.show();
																			} else {
																				Toast.makeText(
																						AccostMsgRoom.this,
																						R.string.slience_failed,
																						Toast.LENGTH_SHORT)
																						.show();
																			}
																		}
																	});
																}
															};
															TuiboSlienceManager
																	.getInstance()
																	.slienceOpt(
																			AccostMsgRoom.this.channelData
																					.getChannelId(),
																			msg.partner_id,
																			o);
															break;
														default:
															break;
														}
													}
												});
								headViewDialog
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												headViewDialogIsShowing = false;
											}
										});
								headViewDialog.show();
							}
							return false;
						}
					});

					// Tagged loading lets the avatar arrive later, even when the row has been
					// reused.
					readHeadImg(headImg, msg.partner_id,
							msg.avatar_url);
				}
			}
			// 时间
			if (dateText != null) {
				// Per-message isShowDate decides whether the full date line shows.
				if (msg.isShowDate) {
					dateText.setVisibility(View.VISIBLE);
				} else {
					dateText.setVisibility(View.GONE);
				}
			}

			if ((nameText != null)) {
				nameText.setVisibility(View.VISIBLE);
				nameText.setText("");
				if (!Utils.isNull(msg.nick_name)) {
					// The nickname is limited to nickNameMaxNum ems, and smiley parsing gets the
					// same limit.
					nameText.setMaxEms(nickNameMaxNum);
					nameText.setText(smileyParser.addSmileySpans(msg.nick_name, false,
							nickNameMaxNum));

				}
			}
			if (lbsIcon != null) {

				// Direction and distance are shown only when both the message and this device have
				// a location; otherwise they are cleared.
				lbsIcon.setBackgroundResource(getDirectionIcon(msg.lbs_direction));
				if (Utils.isNull(msg.geo) || Utils.isGeoNull()) {
					lbsIcon.setBackgroundDrawable(null);
				}
			}
			if (lbsText != null) {
				lbsText.setText(getDistance(msg.lbs_distance));
				if (Utils.isNull(msg.geo) || Utils.isGeoNull()) {
					lbsText.setText(null);
				}
			}

			if (v != null) {
				// A long press anywhere on the row opens the message menu, besides the long
				// presses on individual bubbles.
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						creatListWindow(msg);
						return false;
					}
				});
			}
			return v;
		}

		/**
		 * Keeps the reference instead of copying, so changes made to the caller's list show on the
		 * next notifyDataSetChanged.
		 */
		public void setData(ArrayList<TXMessage> txMsgs) {
			this.txMsgs = txMsgs;
		}
	}

	/**
	 * Holds the 13 row sections: five for received messages, five for own messages and three
	 * shared, of which 11 shows location prompts and 12 system prompts.
	 */
	static class ViewHolder {
		View leftlist_type1;
		View leftlist_type2;
		View leftlist_type3;
		View leftlist_type4;
		View leftlist_type5;
		View list_type10;
		View list_type11;
		View list_type12;
		View rightlist_type1;
		View rightlist_type2;
		View rightlist_type3;
		View rightlist_type4;
		View rightlist_type5;
	}
}
