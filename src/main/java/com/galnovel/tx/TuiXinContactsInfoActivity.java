/*
 * Shows one contact's profile (avatar, name, id, sex, location, signature, phone) from a `TX`
 * passed in the launching intent, and routes taps to a details page, an avatar viewer or a chat
 * room. `onCreate` reads the extras, asks the server for fresh user info and fills the views.
 * `onResume` registers a receiver and reloads the `TX` from the local database. When a user-info
 * broadcast for the partner on screen arrives, the receiver replaces `tx` and posts `REFURBISH_UI`
 * to `handler`, which redraws the views. `pageState` decides which rows are visible and which taps
 * act. The receiver is removed in `onStop`, so updates arrive only between `onResume` and
 * `onStop`.
 */
package com.galnovel.tx;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.ImageLoader;
import com.galnovel.tx.utils.Utils;

public class TuiXinContactsInfoActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Page-state values sent under the `pblicInfo` extra; a missing extra means `CONTACTSTOINFO`.
	 */
	public static final int CONTACTSTOINFO = 0;
	public static final int NEARLYFRIENDTOINFO = 1;
	public static final int TUIXINCONTACTSTOINFO = 2;
	/**
	 * 标识是由走 pop页面过来 还是走群聊记录查看信息 还是直接由显示名片信息页面进入
	 */
	public static final int GROUPCHATINFOTOINFO = 3;
	private static final int TEL_CHECK_TIMEOUT = 0x00001a;// 验证超时
	private static final int REFURBISH_UI = 0x00000040;// 更新界面
	/**
	 * Extra keys shared with the activities started from `onClick`, which receive `pblicInfo`,
	 * `infoTX` and `threadId` under the same names.
	 */
	public static final String pblicInfo = "pblicinfo";// 页面跳转的标识
	public static final String infoTX = "infotx";
	public static final String threadId = "threadId";// 从哪里来的信息
	public static final String fromContact = "fromContact";// true 联系人来源
	private TxData txdata = null;
	private ContentResolver cr;
	private SharedPreferences prefs;
	private int pageState = CONTACTSTOINFO;
	Intent intent;
	int threadid;
	/**
	 * Set from the launch intent's `avatar_ver`; `refurbishUserinfo` compares the server's version
	 * against it to choose how the avatar is loaded.
	 */
	int tempAvatar = 0;// 本地传入的头像号
	boolean isFromContact;

	View tuixinInfoView;
	LinearLayout laoutPhone, laoutSigin;
	TextView backBtn;
	ImageView infoHead, infoSex, infoMore;
	TextView infoName, infoTuiXinId, infoLocation, infoSignature, infoPhone;
	TX tx;
	LinearLayout chatBtn;
	private UpdateReceiver updateReceiver;

	/**
	 * Created on the main thread when the activity is constructed, so `refurbishUserinfo` runs
	 * there even though the request comes from the receiver.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TEL_CHECK_TIMEOUT:
				Utils.startPromptDialog(TuiXinContactsInfoActivity.this,
						R.string.prompt, R.string.foreign_check_code_outtime);
				break;
			case REFURBISH_UI:
				refurbishUserinfo();
				break;
			default:
				break;
			}
		}
	};

	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			ServerRsp rsp = Utils.getServerRsp(intent);
			if ("com.obnelin.userinfo.rsp".equals(intent.getAction())) {// 用户信息的回应
				TX tx = Utils.getTX(intent);
				dealUserInfo(rsp, tx);
			} else if ("com.obnelin.find.friend".equals(intent.getAction())) {// 查找好友
				dealFindFriend(rsp);
			}
		}
	}

	/**
	 * A null response is ignored; `RSP_OK` does nothing, and every other status shows the
	 * search-failure dialog.
	 */
	private void dealFindFriend(ServerRsp rsp) {// 查找好友的返回值
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				break;
			default:
				Utils.startPromptDialog(TuiXinContactsInfoActivity.this,
						getString(R.string.seach_fail_title), null);
			}
		}
	}

	/**
	 * Drops a null `tx`, partner ids 9999999L and 9999996L, and the signed-in user's own id (from
	 * prefs "userid"). It also drops responses for a partner other than the one shown, so while
	 * showing 42, a reply for 57 is discarded.
	 */
	private void dealUserInfo(ServerRsp rsp, TX tx) {
		String userId = prefs.getString("userid", "");
		if (tx != null && tx.partner_id != 9999999L
				&& tx.partner_id != 9999996L
				&& !userId.equals(Long.toString(tx.partner_id))) {

			if (this.tx == null || this.tx.partner_id != tx.partner_id) {
				return;
			}
			// Replaces the whole object, so every field shown afterwards comes from the server
			// reply.
			this.tx = tx;
			Message message = new Message();
			message.what = REFURBISH_UI;
			handler.sendMessage(message);
		}
	}

	/**
	 * Repeats the field filling of `onCreate` with the server data; an empty signature leaves the
	 * current text unchanged.
	 */
	private void refurbishUserinfo() {
		if (tx != null) {
			if (isFromContact && tx.contacts_person_name != null
					&& !tx.contacts_person_name.equals("")) {
				infoName.setText(tx.contacts_person_name);
			} else {
				infoName.setText(tx.nick_name);
			}
			infoTuiXinId.setText(Long.toString(tx.partner_id));
			// Only 1 selects the female icon; any other value shows the male icon.
			if (tx.sex == 1) {// 女性
				this.infoSex.setImageResource(R.drawable.ic_sex_female);
			} else {
				this.infoSex.setImageResource(R.drawable.ic_sex_male);
			}
			// "A;B" is shown as "A B"; a null area or one without ';' falls back to a fixed
			// location text.
			if ((tx.area != null) && (tx.area.indexOf(";") != -1)) {
				this.infoLocation.setText(tx.area.replace(';', ' '));
			} else {
				this.infoLocation.setText("北京 朝阳");
			}
			if (!"".equals(tx.user_sign)) {
				this.infoSignature.setText(tx.user_sign);
			}
			this.infoPhone.setText(tx.phone);

			if (tx.partner_id == 9999999L) {
				this.infoHead.setBackgroundResource(R.drawable.tuixin_manage);
			} else {
				if (!Utils.checkSDCard()) {
					this.infoHead.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.no_sd_img));
				} else {
					// Launched with version 3: a reply of 3 passes false; a reply of 4 or 0 passes
					// true.
					if (tx.avatar_ver == tempAvatar && tx.avatar_ver != 0) {// 自己的头像和数据库的头像号一样,通过缓存显示
						ImageLoader.getInstance(this).loadImage(tx.partner_id,
								this.infoHead, R.drawable.tui_con_photo, false);
					} else {
						ImageLoader.getInstance(this).loadImage(tx.partner_id,
								this.infoHead, R.drawable.tui_con_photo, true);
					}
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.con_info_next:
		case R.id.tuixin_info_item:
			// Both targets open `UserInfoActivity`; only the mode differs, `NOTUIXINTOUSERINFO`
			// for `CONTACTSTOINFO` and `TUIXINTOUSERINFO` for every other state.
			if (pageState == CONTACTSTOINFO) {
				intent = new Intent(TuiXinContactsInfoActivity.this,
						UserInfoActivity.class);
				intent.putExtra(pblicInfo, UserInfoActivity.NOTUIXINTOUSERINFO);
				intent.putExtra(infoTX, tx);
				intent.putExtra(threadId, threadid);
				startActivity(intent);
			} else {
				intent = new Intent(TuiXinContactsInfoActivity.this,
						UserInfoActivity.class);
				intent.putExtra(pblicInfo, UserInfoActivity.TUIXINTOUSERINFO);
				intent.putExtra(infoTX, tx);
				intent.putExtra(threadId, threadid);
				startActivity(intent);
			}
			break;
		// This listener is set only in the `TUIXINCONTACTSTOINFO` and `GROUPCHATINFOTOINFO`
		// states. A tap opens the image view when an avatar URL exists, or for partner 9999999L
		// even without one.
		case R.id.con_info_user_head:
			if (!Utils.isNull(tx.avatar_url)) {
				intent = new Intent(TuiXinContactsInfoActivity.this,
						EditSendImg.class);
				intent.putExtra("userid", tx.partner_id);
				intent.putExtra("user_url", tx.avatar_url);// 路径
				intent.putExtra("no_own", true);
				intent.putExtra("tostate", 99);
				startActivity(intent);
			} else {// 没有头像 系统信息
				if (tx.partner_id == 9999999L) {
					intent = new Intent(TuiXinContactsInfoActivity.this,
							EditSendImg.class);
					intent.putExtra("userid", tx.partner_id);
					intent.putExtra("user_url", tx.avatar_url);// 路径
					intent.putExtra("no_own", true);
					intent.putExtra("tostate", 99);
					startActivity(intent);
				}
			}
			break;
		case R.id.back_btn:
			TuiXinContactsInfoActivity.this.finish();
			break;
		// Chat opens only from the `TUIXINCONTACTSTOINFO` and `CONTACTSTOINFO` states; in other
		// states the tap does nothing.
		case R.id.tuixin_Chat_btn:
			if (pageState == TUIXINCONTACTSTOINFO) {
				intent = new Intent(TuiXinContactsInfoActivity.this,
						SingleMsgRoom.class);
				intent.putExtra("tx", tx);// 我们保留从哪里过来的信息
				intent.putExtra("threadId", threadid);
				startActivity(intent);
			} else if (pageState == CONTACTSTOINFO) {
				intent = new Intent(TuiXinContactsInfoActivity.this,
						SingleMsgRoom.class);
				intent.putExtra("tx", tx);// 我们保留从哪里过来的信息
				intent.putExtra("threadId", threadid);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with `popActivityRemove` in `onDestroy`.
		TxData.addActivity(this);
		// Must come before `setContentView`, or the platform throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		txdata = (TxData) getApplication();
		cr = getContentResolver();
		prefs = this.getSharedPreferences("com.galnovel.tx.sms_preferences",
				Context.MODE_PRIVATE);
		intent = getIntent();
		pageState = intent.getIntExtra(pblicInfo, CONTACTSTOINFO);
		// When `tx` is null, no request is sent, no views are filled and no click listeners are
		// set.
		tx = intent.getParcelableExtra(infoTX);
		if (tx != null) {
			tempAvatar = tx.avatar_ver;
			// Sent before the receiver exists; the reply is handled only if it arrives after
			// `onResume` registers it.
			SocketHelper.getSocketHelper(txdata).sendGetUserInfor(
					tx.partner_id);
		}
		threadid = intent.getIntExtra(threadId, 0);
		isFromContact = intent.getBooleanExtra(fromContact, false);
		setContentView(R.layout.contacts_tuixin_info);
		tuixinInfoView = findViewById(R.id.tuixin_info_item);
		laoutPhone = (LinearLayout) findViewById(R.id.linearlayout_phone);
		laoutSigin = (LinearLayout) findViewById(R.id.linearlayout_signature);

		infoHead = (ImageView) findViewById(R.id.con_info_user_head);
		infoName = (TextView) findViewById(R.id.con_info_user_name);
		infoTuiXinId = (TextView) findViewById(R.id.con_info_tuixin_id_context);
		infoSex = (ImageView) findViewById(R.id.con_info_user_sex);
		infoLocation = (TextView) findViewById(R.id.con_info_user_address);
		infoSignature = (TextView) findViewById(R.id.tui_signature_content);
		infoPhone = (TextView) findViewById(R.id.tui_con_phone_content);
		infoMore = (ImageView) findViewById(R.id.con_info_next);
		chatBtn = (LinearLayout) findViewById(R.id.tuixin_Chat_btn);
		backBtn = (TextView) findViewById(R.id.back_btn);
		if(tx != null){
			if (tx.partner_id == 9999999L) {
				this.infoHead.setBackgroundResource(R.drawable.tuixin_manage);
			} else {
				if (!Utils.checkSDCard()) {
					this.infoHead.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.no_sd_img));
				} else {
					ImageLoader.getInstance(this).loadImage(tx.partner_id,
							this.infoHead, R.drawable.tui_con_photo, false);
				}
			}
			if (isFromContact && tx.contacts_person_name != null
					&& !tx.contacts_person_name.equals("")) {
				infoName.setText(tx.contacts_person_name);
			} else {
				infoName.setText(tx.nick_name);
			}
			infoTuiXinId.setText(Long.toString(tx.partner_id));
			if (tx.sex == 1) {
				this.infoSex.setImageResource(R.drawable.ic_sex_female);
			} else {
				this.infoSex.setImageResource(R.drawable.ic_sex_male);
			}
			if ((tx.area != null) && (tx.area.indexOf(";") != -1)) {
				this.infoLocation.setText(tx.area.replace(';', ' '));
			} else {
				this.infoLocation.setText("北京 朝阳");
			}

			if (!"".equals(tx.user_sign)) {
				this.infoSignature.setText(tx.user_sign);
			}
			this.infoPhone.setText(tx.phone);

			infoMore.setOnClickListener(this);
			chatBtn.setOnClickListener(this);
			backBtn.setOnClickListener(this);
			tuixinInfoView.setOnClickListener(this);

			// Chat state hides the phone row; group-chat state shows it. Other states show the
			// phone row only when a phone number exists, and give the signature row the single-row
			// background otherwise.
			if (pageState == TUIXINCONTACTSTOINFO) {// 走哪个界面不一样
				infoHead.setOnClickListener(this);
				laoutPhone.setVisibility(View.GONE);
				laoutSigin
						.setBackgroundResource(R.drawable.preference_single_background);
			} else if (pageState == GROUPCHATINFOTOINFO) {
				infoHead.setOnClickListener(this);
				laoutPhone.setVisibility(View.VISIBLE);
				// The more arrow is shown only when `Utils.idNotInvalid` accepts the partner id.
				if (Utils.idNotInvalid(tx.partner_id))
					infoMore.setVisibility(View.VISIBLE);
				else
					infoMore.setVisibility(View.GONE);
			} else {// 走的联系人界面第三方显示和推信用户显示不一样
				if (tx.phone != null && !"".equals(tx.phone)) {
					laoutPhone.setVisibility(View.VISIBLE);
				} else {
					laoutPhone.setVisibility(View.GONE);
					laoutSigin
							.setBackgroundResource(R.drawable.preference_single_background);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		TxData.popActivityRemove(this);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// The null check keeps repeated resumes from registering a second receiver.
		if (null == updateReceiver) {
			updateReceiver = new UpdateReceiver();
			IntentFilter f = new IntentFilter();
			f.addAction("com.obnelin.find.friend");
			f.addAction("com.obnelin.userinfo.rsp");
			registerReceiver(updateReceiver, f);
		}

		// Prefers the stored record for the avatar and signature; if none is found, the intent's
		// copy stays.
		if (tx != null && tx.partner_id != 9999999L) {
			TX stored = TX.findTXByPartnerID4DB(tx.partner_id, cr);// 取头像和签名
			tx = stored != null ? stored : tx;
		}
		if (tx != null) {
			if (tx.partner_id == 9999999L) {
				this.infoHead.setBackgroundResource(R.drawable.tuixin_manage);
			} else {
				if (!Utils.checkSDCard()) {
					this.infoHead.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.no_sd_img));
				} else {
					ImageLoader.getInstance(this).loadImage(tx.partner_id,
							this.infoHead, R.drawable.tui_con_photo, false);
				}

			}

			// Unlike `onCreate`, an empty signature is replaced here by a fixed default text.
			if (!"".equals(tx.user_sign)) {
				this.infoSignature.setText(tx.user_sign);
			} else {
				this.infoSignature.setText("哎哟,神聊不错哦~");
			}
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (null != updateReceiver) {
			// Setting the field to null lets the next `onResume` register the receiver again.
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		super.onStop();
	}
}
