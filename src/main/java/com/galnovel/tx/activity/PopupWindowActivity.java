package com.galnovel.tx.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.GroupMsgRoom;
import com.galnovel.tx.MessageActivity;
import com.galnovel.tx.R;
import com.galnovel.tx.RecommendInfoActivity;
import com.galnovel.tx.SingleMsgRoom;
import com.galnovel.tx.TxData;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.SmileyParser;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.sms.NotificationPopupWindow;
import com.galnovel.tx.sms.SmsSender;
import com.galnovel.tx.utils.ImageLoader;
import com.galnovel.tx.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PopupWindowActivity extends Activity {
	
	private TextView mContactName;
	private TextView mPhone;
	public TxData txdata;
	private TextView mIsGroupMsg;
	private TextView mContent;
	private EditText mMessage;
	private Button mSend;
	private Button mOpen;
	private Button mNext;
	private Button mClose;
	private Button mIknow;
	private WakeLock mWakelock;
	private TextView mCount;
	private TextView mMoreLeft;
	private TextView mMoreRight;
	private ImageView mContactPic;
	private KeyguardLock mKeyguardLock;

	private SharedPreferences tuixin_setting;
	private SharedPreferences prefs;
	private SharedPreferences pres;

	private Set<TXMessage> readMsgs;
	private Timer tLock;
	private boolean isScreenLock;
	
	private SmileyParser smileyParser;
	private SmileyParser smsParser;
	private Animation slideInLeft; // 向左进入的效果
	private Animation slideOutLeft; // 向左滑出的效果
	private Animation slideOutRight; // 向右滑出的效果
	private Animation slideInRight; // 向右滑入的效果
	private List<TXMessage> unreadMessageList;
	private TXMessage txMessage;
	private Drawable defaltHeaderImg;
	private int screenOffTime;

	private int index = 0;
	private String Tag = "PopupWindowActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txdata = (TxData) getApplication();

		tuixin_setting = this.getSharedPreferences("com.galnovel.tx_preferences",
				0);
		prefs = getSharedPreferences("com.galnovel.tx.sms_preferences",
				Context.MODE_PRIVATE);

		pres = getSharedPreferences("com.tuixin11.lasttime", 0);
		try {
			screenOffTime = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (SettingNotFoundException e) {
			screenOffTime = 60 * 1000;
		}
		if (screenOffTime == -1) {
			screenOffTime = 60 * 1000;
		}
		if (!pres.getBoolean("show_popup", false)) {
			this.startActivity(new Intent(PopupWindowActivity.this,
					MessageActivity.class));
			finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.popuwindow);
		this.initViews();

		tuixin_setting = this.getSharedPreferences("com.galnovel.tx_preferences",
				0);
		prefs = getSharedPreferences("com.galnovel.tx.sms_preferences",
				Context.MODE_PRIVATE);

		pres = getSharedPreferences("com.tuixin11.lasttime", 0);
		getNewUnreadMessage(getIntent());
		readMsgs.add(txMessage);
		
		setContent(unreadMessageList.get(index), false);
		this.unlock();
	}
	

	private void initViews() {
		readMsgs = new HashSet<TXMessage>();

		// 表情解析
		smileyParser = new SmileyParser(this,
				R.array.default_smiley_texts, R.array.default_smiley_images);
		smsParser = new SmileyParser(this,
				R.array.default_smiley_texts1,
				R.array.system_smiley_images);

		// 关闭
		mClose = (Button) this.findViewById(R.id.mClose);
		mOpen = (Button) this.findViewById(R.id.mOpen);
		mSend = (Button) this.findViewById(R.id.mSend);
		// 知道了
		mIknow = (Button) this.findViewById(R.id.mIknow);
		mNext = (Button) this.findViewById(R.id.mNext);
		mContactPic = (ImageView) this.findViewById(R.id.mContactPic);
		defaltHeaderImg = this.getResources().getDrawable(R.drawable.xiaoji_logo_67);

		// 输入框内容
		mMessage = (EditText) this.findViewById(R.id.mMessage);

		// 消息内容
		mContent = (TextView) this.findViewById(R.id.mContent);

		// 未读消息条数
		mCount = (TextView) this.findViewById(R.id.mCount);

		// 电话
		mPhone = (TextView) this.findViewById(R.id.mPhone);

		//群消息标签
		mIsGroupMsg = (TextView) this.findViewById(R.id.mIsGroupMsg);
		
		//联系人
		mContactName = (TextView) this.findViewById(R.id.mContactName);
		
		//滚动信息标记
		mMoreLeft = (TextView) this.findViewById(R.id.mMoreLeft);
		mMoreRight = (TextView) this.findViewById(R.id.mMoreRight);

		slideInLeft = AnimationUtils
				.loadAnimation(this, R.anim.slide_left_in);
		slideOutLeft = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		slideInRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		slideOutRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);

		// 消息内容可滚动
		mContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		mContent.setOnTouchListener(new mContentTouch());
		mClose.setOnClickListener(new mCloseClick());
		mSend.setOnClickListener(new mSendClick());
		mOpen.setOnClickListener(new mOpenClick());
		mNext.setOnClickListener(new mNextClick());
		mIknow.setOnClickListener(new mIknowClick());
		mMessage.addTextChangedListener(watcher);
	}

	/**
	 * 上一条下一条的菜单左右滑动
	 */
	private GestureDetector mVfDetector = new GestureDetector(
			new SimpleOnGestureListener() {
				private static final int SWIPE_MIN_DISTANCE = 100;
				private static final int SWIPE_THRESHOLD_VELOCITY = 70;

				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						index = index + 1;
						if (index >= unreadMessageList.size()) {
							index = unreadMessageList.size() - 1;
						} else {
							applyAnimation(slideOutLeft, slideInLeft,
									index);
						}
						return true;
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						index = index - 1;
						if (index < 0) {
							index = 0;
						} else {
							applyAnimation(slideOutRight, slideInRight,
									index);
						}
						return true;
					}
					return false;
				}

			});

	/**
	 * 给左右滑动布局应用动画
	 */
	private void applyAnimation(Animation out, final Animation in,
			final int index) {
		
		final TXMessage itemMsg = unreadMessageList.get(index);
		readMsgs.add(itemMsg);
		out.setFillAfter(true);
		in.setFillAfter(true);
		out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setContentByMsgType(itemMsg);
				mContent.startAnimation(in);
			}
		});
		mContent.startAnimation(out);
		setContent(unreadMessageList.get(index), true);
	}
	
	private void cancelLock() {
		if (tLock != null) {
			tLock.cancel();
		}
	}

	/**
	 * 得到一条新的未读短信,并将其放入未读消息集合中去
	 */
	private void getNewUnreadMessage(Intent intent) {
		if (unreadMessageList == null) {
			unreadMessageList = new ArrayList<TXMessage>();
		}
		Bundle data = intent.getBundleExtra("msgInfo");
		txMessage = (TXMessage) data.getParcelable("unread_message");
		unreadMessageList.add(txMessage);
	}

	/**
	 * 将之前所有阅读过的短信标记为已读,关闭本Activity
	 */
	private void handleReadMsgs() {
		// 将取消标记为未读的未读消息全部标记为已读消息
		
		if (readMsgs != null) {
			for (TXMessage message : readMsgs) {
				if (message.group_id > 0) {// 是群信息
					SocketHelper.getSocketHelper(txdata).updateGroupMessageToREAD(message);
				} else {
					SocketHelper.getSocketHelper(txdata).updateSingleMessageToREAD(message);
				}
				NotificationPopupWindow.showNotification(message.msg_id, false);
			}
			
		}
		finish();
	}


	/**
	 * 编辑框变化监听器
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!s.toString().equals("")) {
				cancelLock();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		public void afterTextChanged(Editable s) {
			
		}
	};

	/**
	 * 每次设置内容，都调用此方法，参数modifyContent为true时不在此设置消息内容（由动画结束时设置）
	 * @param message
	 * @param modifyContent
	 */
	private void setContent(TXMessage message, boolean modifyContent) {
		if(!modifyContent) {
			setContentByMsgType(message);
		}
		if (readMsgs.size() > 1) {
			cancelLock();
		}

		if (unreadMessageList.size() <= 1) {
			mCount.setVisibility(View.INVISIBLE);
		} else {
			mCount.setVisibility(View.VISIBLE);
			mCount.setText((index + 1) + "/" + unreadMessageList.size());
		}

		if (message.group_id > 0) {
			mIsGroupMsg.setVisibility(View.VISIBLE);
		}else	{
			mIsGroupMsg.setVisibility(View.GONE);
		}
		
		if (message.group_id > 0) {
			mPhone.setText(smileyParser.addSmileySpans(message.contacts_person_name, false, 0));
		} else if (message.partner_id == 9999999L 
				|| message.partner_id == 9999996L) {
			mPhone.setText("");
		} else {
			mPhone.setText(message.sms_address);
		}

		
		if (message.group_id > 0) {
			mContactName.setText(smileyParser.addSmileySpans(message.group_name, false, 0));
		} else {
			mContactName.setText(smileyParser.addSmileySpans(message.contacts_person_name, false, 0));
		}

		if (Utils.idNotInvalid(message.partner_id)) {
			mSend.setBackgroundResource(R.drawable.publicdown_txsend_selector);
		} else {
			mSend.setBackgroundResource(R.drawable.popupwindow_send_selector);
		}
		mContactPic.setBackgroundDrawable(defaltHeaderImg);
		if (Utils.idNotInvalid(message.partner_id)) {
			if(message.partner_id == 9999996L) {
				mContactPic.setBackgroundResource(R.drawable.friend_manage);
			} else if(message.partner_id == 9999999L) {
				mContactPic.setBackgroundResource(R.drawable.tuixin_manage);
			} else {
				Bitmap bm = ImageLoader.getInstance(PopupWindowActivity.this).loadImage(message.partner_id, null,
						R.drawable.xiaoji_logo_67, false);
				if (bm != null) {
					mContactPic
					.setBackgroundDrawable(new BitmapDrawable(Utils.getRoundedCornerBitmap(bm)));
				}
			}
		} 

		if (unreadMessageList.size() <= 0) {
			finish();
		} else {
			if (unreadMessageList.size() < 2) {
				mMoreLeft.setVisibility(View.GONE);
				mMoreRight.setVisibility(View.GONE);
				mIknow.setVisibility(View.VISIBLE);
				mNext.setVisibility(View.GONE);
			} else {
				mMoreLeft.setVisibility(View.VISIBLE);
				mMoreRight.setVisibility(View.VISIBLE);
				mIknow.setVisibility(View.GONE);
				mNext.setVisibility(View.VISIBLE);
			}

			if (index == unreadMessageList.size() - 1 && unreadMessageList.size() > 1) {
				mMoreRight.setVisibility(View.GONE);
				mMoreLeft.setVisibility(View.VISIBLE);

				mIknow.setVisibility(View.VISIBLE);
				mNext.setVisibility(View.GONE);
			}
			if (unreadMessageList.size() > 1 && index == 0) {
				mMoreRight.setVisibility(View.VISIBLE);
				mMoreLeft.setVisibility(View.GONE);
			}
		}
	}

	private void setContentByMsgType(final TXMessage message) {
		Date time = new Date(message.partner_id > 0 ? message.send_time * 1000 : message.send_time);
		if(message.partner_id > 0) { //微信短信
			mContent.setText(new SpannableStringBuilder("["
					+ new SimpleDateFormat("HH:mm").format(time) + "] ")
					.append(smileyParser.addSmileySpans(message.msg_body, true, 0)));
		} else {//系统短信
			mContent.setText(new SpannableStringBuilder("["
					+ new SimpleDateFormat("HH:mm").format(time) + "] ")
					.append(smsParser.addSmileySpans(message.msg_body, true, 0)));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		getNewUnreadMessage(intent);
		setContent(unreadMessageList.get(index), false);
	}

	/**
	 * 提示消息
	 */
	private void showToast(int id) {
		Toast t = Toast.makeText(this, id, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	private void unlock() {
		boolean unlock = tuixin_setting.getBoolean(this.getResources()
				.getString(R.string.pref_notify_title_unlock), true); // Default
		// unlock
		try {
			if (unlock) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				mWakelock = powerManager.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
								"SimpleTimer");
				mWakelock.acquire();
				// Unlock if locked
				KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				mKeyguardLock = km.newKeyguardLock("SimpleTimer");
				if (km.inKeyguardRestrictedInputMode()) {
					mKeyguardLock.disableKeyguard();
					isScreenLock = true;
				} else {
					isScreenLock = false;
				}

				if (tLock == null) {
					tLock = new Timer();
				} else {
					cancelLock();
					tLock = new Timer();
				}
				tLock.schedule(new TimerTask() {

					@Override
					public void run() {
						PopupWindowActivity.this.finish();
					}
				}, screenOffTime);
			}
		} catch (Exception e) {
		}
	}

	public void releaseUnlock() {
		if (isScreenLock) {
			mKeyguardLock.reenableKeyguard();
			isScreenLock = false;
		}
		if (mWakelock != null && mWakelock.isHeld()) {
			mWakelock.release();
		}
	}

	private int doWhat;
	@Override
	protected void onDestroy() {
		cancelLock();
		index = 0;
		if (unreadMessageList != null) {
			unreadMessageList.clear();
		}
		if (readMsgs != null) {
			readMsgs.clear();
		}
		pres.edit().putBoolean("show_popup", false).commit();
		boolean unlock = tuixin_setting.getBoolean(this.getResources()
				.getString(R.string.pref_notify_title_unlock), true);
		if (unlock && doWhat != DO_OPEN) {
			this.releaseUnlock();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 将之前所有阅读过的短信标记为已读,关闭本Activity
			handleReadMsgs();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mWakelock != null) {
			mWakelock.release();
		}
		finish();
	}

	private class mCloseClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}

	}
	
	// 点击进入会话后不在onDestroy中释放解锁
	private static final int DO_OPEN = 1;
	private class mOpenClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			doWhat = DO_OPEN;
			
			TXMessage txMessage = unreadMessageList.get(index);
			if (txMessage != null) {
				Intent intent;
				SocketHelper.getSocketHelper(txdata).updateSingleMessageToREAD(txMessage);
				intent = new Intent(PopupWindowActivity.this, SingleMsgRoom.class);
				
				if(txMessage.partner_id == 9999999L) {
					intent.putExtra("tx", txdata.getTxMan());
				}
				if(txMessage.partner_id == 9999996L) {
					intent = new Intent(PopupWindowActivity.this, RecommendInfoActivity.class);
				} else {
					if (Utils.idNotInvalid(txMessage.partner_id) 
							|| Utils.idNotInvalid(txMessage.group_id)) {// 是微信群短信，或者微信好友短信
						if (txMessage.group_id > 0) {// 是群信息
							TxGroup txgroup = txdata.getLocalGroupsById(txMessage.group_id);
							intent = new Intent(PopupWindowActivity.this, GroupMsgRoom.class);
							intent.putExtra("txgroup", txgroup);
						} else {
							TX record = TX.findTXByPartnerID4DB(txMessage.partner_id, 
									PopupWindowActivity.this.getContentResolver());
							if (record != null) {
								intent.putExtra("tx", record);
							} else {
								intent.putExtra("tx", txdata.findTxByTxMessage(txMessage));
							}
						}
					} else {// 打开系统短信
						TX record = txdata.findTxByPersonIDAndPhone(
								txMessage.contacts_person_id, txMessage.sms_address);
						intent.putExtra("threadId", (int) MmsUtils.getOrCreateThreadId(
								PopupWindowActivity.this, new String[] { txMessage.sms_address }));
						if (record == null) {
							record = new TX();
							record.setPhone(txMessage.sms_address);
							record.setContactsPersonName(txMessage.contacts_person_name);
						}
						intent.putExtra("tx", record);
					}
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("launch_tuixin", true);
				PopupWindowActivity.this.startActivity(intent);
				handleReadMsgs();
				finish();
			}
		}

	}

	private class mSendClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (!Utils.checkNetworkUsable(PopupWindowActivity.this)) {
				Toast.makeText(PopupWindowActivity.this,
						R.string.weibo_tongbu_net_bad, Toast.LENGTH_SHORT)
						.show();
			} else {
				TXMessage txMessage = null;
				if (unreadMessageList != null &&
						index < unreadMessageList.size()) {
					txMessage = unreadMessageList.get(index);
				}
				
				if (mMessage.getText().toString().trim().length() >= 1
						&& txMessage != null) {
					TXMessage sendMsg = null;
					long now = System.currentTimeMillis() / 1000;
					if (txMessage.group_id > 0) {// 是群信息
						SocketHelper.getSocketHelper(txdata).updateGroupMessageToREAD(txMessage);
						sendMsg = TXMessage.creatGroupCommonSms(PopupWindowActivity.this, 
								txMessage.group_id,
								txMessage.group_name,
								txMessage.group_avatars_url,
								mMessage.getText().toString(), true, 0,
								now + prefs.getLong("st", 0));
						SocketHelper.getSocketHelper(txdata).sendGroupMsg(sendMsg);
					} else {
						SocketHelper.getSocketHelper(txdata).updateSingleMessageToREAD(txMessage);
						sendMsg = TXMessage.creatCommonSms(PopupWindowActivity.this,
								txMessage.partner_id,
								txMessage.partner_name,
								txMessage.partner_phone,
								mMessage.getText().toString(), 
								true, 0, now + prefs.getLong("st", 0));
						if (Utils.idNotInvalid(txMessage.partner_id)) {
							SocketHelper.getSocketHelper(txdata).sendSingleMessage(sendMsg);
						} else {// 系统短信：发到它的号码，不存入应用数据库
							SmsSender.sendSMS(new TXMessage[] { sendMsg }, txdata, new String[] { txMessage.sms_address }, sendMsg.msg_body);
						}
					}
					if (txMessage.group_id > 0 || Utils.idNotInvalid(txMessage.partner_id)) {
						TXMessage.saveTXMessagetoDB(sendMsg, txdata);
					}
					NotificationPopupWindow.showNotification(
							txMessage.msg_id, false);
					TXMessage record = TXMessage.findTXMessageByMsgid(
							PopupWindowActivity.this.getContentResolver(),
							sendMsg.msg_id + "");
					if (record != null) {
						Intent intent = new Intent("obnelin.popwindow.send");
						intent.putExtra("obnelin.popwindow.send.msg", record);
						sendBroadcast(intent);
					}
					unreadMessageList.remove(txMessage);
					readMsgs.remove(txMessage);
					showToast(R.string.msg_send_success2);
					mMessage.setText("");
					if(unreadMessageList.size() > 0) {
						showNextMsg();
					} else {
						finish();
					}
				}
			}
		}
	}

	private class mNextClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			index = index + 1;
			if (index >= unreadMessageList.size()) {
				index = unreadMessageList.size() - 1;
			} else {
				applyAnimation(slideOutLeft, slideInLeft, index);
			}
		}

	}

	private class mIknowClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			handleReadMsgs();
		}

	}

	public void showNextMsg() {
		int num = unreadMessageList.size();
		if (num <= 0) {
			finish();
		} else {
			if (index >= num) {
				index = num - 1;
			}
			setContent(unreadMessageList.get(index), false);
			readMsgs.add(unreadMessageList.get(index));
		}
	}

	private class mContentTouch implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (unreadMessageList.size() <= 1) {
				return false;
			}
			return mVfDetector.onTouchEvent(event);
		}

	}
}
