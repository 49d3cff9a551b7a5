/*
 * Shows another user's profile and lets the viewer greet, add, block, save the card or open a
 * chat. The entry mode comes from the int extra under pblicInfo, and it decides which layouts show
 * and where the profile data is read from. onCreate resolves the tx field, sends SocketHelper a
 * request for fresh details, fills the views and wires the buttons. Server replies arrive as
 * broadcasts to UpdateReceiver, which is registered in onResume and dropped in onStop. Its
 * handlers show prompts directly or post codes to the handler, which also gets the 30-second timer
 * callbacks. onStop calls finish, so leaving the page ends it.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.SmileyParser;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.model.LBSUserInfo;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.ImageLoader;
import com.galnovel.tx.utils.Utils;

public class FindTxInfoActivity extends BaseActivity {

	/**
	 * Holds one of the four mode constants below. If the intent has no pblicInfo extra, onCreate
	 * sets it to NOHAOYOUTOFINDTXINFO.
	 */
	public int pageState = 0;
	public static final int NOHAOYOUTOFINDTXINFO = 0;//不是好友
	public static final int HAOYOUTOFINDTXINFO = 1;//好友
	public static final int LBSTOFINDTXINFO = 2;//从地图过来的
	public static final int CARDNOHAOYOUTOFINDTXINFO = 3;//由名片过来的
	
	public static final String pblicInfo = "pblicinfo";
	public static final String ROOMTXMESSAGE = "txmsg";
	ImageView infoHead;
	ImageView infoSex;
	TextView infoName;
	TextView phone;
	EditText talk_edit;
	TextView location;
	TextView signature;
	TextView tuixinId;
	ImageView nextMoreInfo;
	LinearLayout sayBtn;
	Intent intent;
	
	LinearLayout signature_layout;
	LinearLayout phone_layout;
	
	/**
	 * Set from the ROOMTXMESSAGE extra; in card mode banfriend builds a contact from its fields.
	 */
	private TXMessage cardMessage;
	private TX tx;
	LBSUserInfo lbstx;
	
	LinearLayout startChat;
	LinearLayout saylayout;
	LinearLayout seach_select_layout;
	Button addfriend;
	Button banfriend;
	
	public ContactAPI api;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private TxData txdata;
	private SmileyParser sysParser;
	private UpdateReceiver updateReceiver;
	private ContentResolver cr;

	/**
	 * Codes the handler switches on: timer tasks post CHECK_TIMEOUT, dealSystemMsg posts
	 * ADD_FRIEND_SUCCESS and dealUserInfo posts REFURBISH_UI.
	 */
	private static final int CHECK_TIMEOUT = 26;		//超时
    private static final int TEL_CHECK_TIMEOUT = 27;	//超时
    private static final int ADD_FRIEND_SUCCESS = 28;	//别人同意加你为好友
	private static final int REFURBISH_UI = 64;			//刷新界面
	/**
	 * Chooses the toast for a throttled add click: 0 picks check_tel_fast and any other value
	 * picks invite_tel_fast. onResume and every accepted add click reset it to 0.
	 */
	private int inviteState;
	
	/**
	 * Created in a field initializer on the main thread, so messages from broadcast handlers and
	 * timer tasks are handled on the UI thread. cancelDialog runs first for every code, including
	 * codes no case matches.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			cancelDialog();
			switch(msg.what){
			case TEL_CHECK_TIMEOUT:
				Utils.startPromptDialog(FindTxInfoActivity.this, R.string.prompt, R.string.foreign_check_code_outtime);
				break;
			case CHECK_TIMEOUT:
				Utils.startPromptDialog(FindTxInfoActivity.this, R.string.prompt, R.string.foreign_check_code_outtime);
				break;
			// Switches to the friend layout, the same visibility set onCreate uses for
			// HAOYOUTOFINDTXINFO.
			case ADD_FRIEND_SUCCESS:
				startChat.setVisibility(View.VISIBLE);
				seach_select_layout.setVisibility(View.GONE);
				nextMoreInfo.setVisibility(View.VISIBLE);
				break;
			case REFURBISH_UI:
				refurbishUserinfo();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with TxData.popActivityRemove in onDestroy.
		TxData.addActivity(this);
		// Must run before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These preferences hold the last add-friend click time under "soket_check_click_time" and
		// the signed-in user's id under "userid", which dealUserInfo reads.
		prefs = getSharedPreferences(
				"com.galnovel.tx.sms_preferences", 
				Context.MODE_PRIVATE);
		editor = prefs.edit();
		cr = getContentResolver();
		txdata = (TxData)this.getApplication();
		intent = getIntent();
		sysParser = Utils.getSmileyParser(this);
		pageState = intent.getIntExtra(pblicInfo, NOHAOYOUTOFINDTXINFO);
		
		setContentView(R.layout.public_addfriend_info);
		
		talk_edit=(EditText)findViewById(R.id.addfir_edit);
		talk_edit.requestFocus();
		
		// Every mode except card mode tries the "tx" extra first. When that is absent it uses the
		// card message, looking the id up in findTBTXbyPartnerID, then findTXFromAllByPartnerid,
		// then building a TX from the card fields, with a null sign stored as "".
		if(pageState != CARDNOHAOYOUTOFINDTXINFO){
			tx = intent.getParcelableExtra("tx");
			
			//发送查询用户信息
			cardMessage = intent.getParcelableExtra(ROOMTXMESSAGE);
			if(tx== null && cardMessage != null){
				tx = txdata.findTBTXbyPartnerID(cardMessage.tcard_id);//根据partnerid 寻找联系人
				
				if(tx == null)
					tx = txdata.findTXFromAllByPartnerid(cardMessage.tcard_id);
				if(tx == null){
				tx = new TX();
				tx.setPartnerId(cardMessage.tcard_id);
				tx.setNickName(cardMessage.tcard_name);
				tx.setAvatarUrl(cardMessage.tcard_avatar_url);
				tx.setSign(cardMessage.tcard_sign == null ? "" : cardMessage.tcard_sign.trim());
				tx.setSex(cardMessage.tcard_sex);
				tx.setPhone(cardMessage.tcard_phone);
				}
			}
			
				// If neither extra is present, tx stays null, no request is sent and the
				// view-filling block after the switch is skipped.
				if(tx!= null){
				// Asks the server for current details; the reply arrives as
				// "com.obnelin.userinfo.rsp" and is handled in dealUserInfo.
				SocketHelper.getSocketHelper(txdata).sendGetUserInfor(tx.partner_id);
				}
		}else{
			// In card mode the intent must carry the message extra.
			cardMessage = intent.getParcelableExtra(ROOMTXMESSAGE);
			
			tx = txdata.findTBTXbyPartnerID(cardMessage.tcard_id);
			
			if(tx == null)
				tx = txdata.findTXFromAllByPartnerid(cardMessage.tcard_id);
			
			if(tx == null){
			tx = new TX();
			tx.setPartnerId(cardMessage.tcard_id);
			tx.setNickName(cardMessage.tcard_name);
			tx.setAvatarUrl(cardMessage.tcard_avatar_url);
			tx.setSign(cardMessage.tcard_sign == null ? "" : cardMessage.tcard_sign.trim());
			tx.setSex(cardMessage.tcard_sex);
			tx.setPhone(cardMessage.tcard_phone);
			}
			// The branch above always leaves tx non-null, so this request is always sent in card
			// mode.
			if(tx!= null){
			SocketHelper.getSocketHelper(txdata).sendGetUserInfor(tx.partner_id);
			}
		}
		
		// Read in every mode, but used only by the LBS branch, its avatar listener and sayBtn.
		lbstx  = intent.getParcelableExtra("lbstx");
		
		api=ContactAPI.getAPI();
		
		sayBtn = (LinearLayout)findViewById(R.id.say_helo_btn);
		saylayout = (LinearLayout)findViewById(R.id.say_hello_layout);
		phone_layout = (LinearLayout)findViewById(R.id.tui_con_phone_layout);
		signature_layout = (LinearLayout)findViewById(R.id.tuixin_con_signature_layout);
		phone = (TextView)findViewById(R.id.tui_con_phone_content);
		nextMoreInfo = (ImageView)findViewById(R.id.con_info_next);
		infoHead = (ImageView)findViewById(R.id.con_info_user_head);
		infoSex = (ImageView)findViewById(R.id.con_info_user_sex);
		infoName = (TextView)findViewById(R.id.con_info_user_name);
		tuixinId = (TextView)findViewById(R.id.con_info_tuixin_id_context);
		location = (TextView)findViewById(R.id.con_info_user_address);
		signature = (TextView)findViewById(R.id.tui_signature_content);
		startChat = (LinearLayout)findViewById(R.id.seach_tuixin_Chat_btn);
		seach_select_layout = (LinearLayout)findViewById(R.id.seach_select_layout);
		addfriend = (Button)findViewById(R.id.seach_start_Chat_btn);
		banfriend = (Button)findViewById(R.id.seach_no_Chat_btn);
		
		switch(pageState){
		case NOHAOYOUTOFINDTXINFO:
			startChat.setVisibility(View.GONE);
			seach_select_layout.setVisibility(View.VISIBLE);
			nextMoreInfo.setVisibility(View.GONE);
			
			// The avatar opens EditSendImg with tostate 99 when an avatar URL exists. With no URL,
			// only the id 9999999 still opens it; any other id does nothing.
			infoHead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Utils.isNull(tx.avatar_url)){
						Intent lbsInfo = new Intent(FindTxInfoActivity.this,EditSendImg.class);
						lbsInfo.putExtra("userid", tx.partner_id);
						lbsInfo.putExtra("user_url", tx.avatar_url);
						lbsInfo.putExtra("no_own", true);
						lbsInfo.putExtra("tostate", 99);
						startActivity(lbsInfo);
					}else if(tx.partner_id == 9999999L){
						Intent lbsInfo = new Intent(FindTxInfoActivity.this,EditSendImg.class);
						lbsInfo.putExtra("userid", tx.partner_id);
						lbsInfo.putExtra("user_url", tx.avatar_url);
						lbsInfo.putExtra("no_own", true);
						lbsInfo.putExtra("tostate", 99);
						startActivity(lbsInfo);
					}
				}
			});
			break;
			
		case HAOYOUTOFINDTXINFO:
			startChat.setVisibility(View.VISIBLE);
			seach_select_layout.setVisibility(View.GONE);
			nextMoreInfo.setVisibility(View.VISIBLE);
			
			infoHead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Utils.isNull(tx.avatar_url)){
						Intent lbsInfo = new Intent(FindTxInfoActivity.this,EditSendImg.class);
						lbsInfo.putExtra("userid", tx.partner_id);
						lbsInfo.putExtra("user_url", tx.avatar_url);
						lbsInfo.putExtra("no_own", true);
						lbsInfo.putExtra("tostate", 99);
						startActivity(lbsInfo);
					}else if(tx.partner_id == 9999999L){
						Intent lbsInfo = new Intent(FindTxInfoActivity.this,EditSendImg.class);
						lbsInfo.putExtra("userid", tx.partner_id);
						lbsInfo.putExtra("user_url", tx.avatar_url);
						lbsInfo.putExtra("no_own", true);
						lbsInfo.putExtra("tostate", 99);
						startActivity(lbsInfo);
					}
				}
			});
			break;
			
		// Fills the views from lbstx. If tx is also non-null, the block after the switch runs next
		// and overwrites these texts.
		case LBSTOFINDTXINFO:
			saylayout.setVisibility(View.VISIBLE);
			nextMoreInfo.setVisibility(View.GONE);
			
			if(lbstx != null){
				//加载头像
				if(!Utils.checkSDCard()){
		        	infoHead.setBackgroundDrawable(getResources().getDrawable( R.drawable.no_sd_img));
		        } else {
		        	ImageLoader.getInstance(txdata).loadImage(lbstx.getUid(), lbstx.getAvatar(), infoHead, R.drawable.defaultgrid);
		        }
				
				infoName.setText(sysParser.addSmileySpans(lbstx.getNickName(), true,0));
				
				tuixinId.setText(Long.valueOf(lbstx.getUid()).toString());
				
				location.setText(lbstx.getArea());
				
				if(Utils.isNull(lbstx.getSignature())){
					signature.setText(getResources().getString(R.string.sign_context));
				}else{
					signature.setText(sysParser.addSmileySpans(lbstx.getSignature(), true,0));
				}
				
				// lbstx uses 0 for the male icon and anything else for female, while the tx block
				// uses 1 for female and anything else for male.
				if(lbstx.getSex() == 0){//男
					infoSex.setImageResource(R.drawable.ic_sex_male);
				}else{//女
					infoSex.setImageResource(R.drawable.ic_sex_female);
				}
			}
			
			infoHead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Utils.isNull(lbstx.getAvatar())){
						Intent lbsInfo = new Intent(FindTxInfoActivity.this,EditSendImg.class);
						lbsInfo.putExtra("userid", (long) lbstx.getUid());
						lbsInfo.putExtra("user_url", lbstx.getAvatar());
						lbsInfo.putExtra("no_own", true);
						lbsInfo.putExtra("tostate", 99);
						startActivity(lbsInfo);
					}else if(tx != null && tx.partner_id == 9999999L){
						Intent lbsInfo = new Intent(FindTxInfoActivity.this,EditSendImg.class);
						lbsInfo.putExtra("userid", tx.partner_id);
						lbsInfo.putExtra("user_url", tx.avatar_url);
						lbsInfo.putExtra("no_own", true);
						lbsInfo.putExtra("tostate", 99);
						startActivity(lbsInfo);
					}
				}
			});
			break;
			
		case CARDNOHAOYOUTOFINDTXINFO:
			startChat.setVisibility(View.GONE);
			seach_select_layout.setVisibility(View.VISIBLE);
			nextMoreInfo.setVisibility(View.GONE);
			// In card mode the second button saves the card instead of blocking.
			banfriend.setText(R.string.find_save_card);
			
				infoHead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Utils.isNull(tx.avatar_url)){
						Intent lbsInfo = new Intent(FindTxInfoActivity.this,EditSendImg.class);
						lbsInfo.putExtra("userid", tx.partner_id);
						lbsInfo.putExtra("user_url", tx.avatar_url);
						lbsInfo.putExtra("no_own", true);
						lbsInfo.putExtra("tostate", 99);
						startActivity(lbsInfo);
					}else if(tx.partner_id == 9999999L){
						Intent lbsInfo = new Intent(FindTxInfoActivity.this,EditSendImg.class);
						lbsInfo.putExtra("userid", tx.partner_id);
						lbsInfo.putExtra("user_url", tx.avatar_url);
						lbsInfo.putExtra("no_own", true);
						lbsInfo.putExtra("tostate", 99);
						startActivity(lbsInfo);
					}
				}
			});	
			break;
		}
		// Runs after the switch in every mode, so when tx is present its values take precedence
		// over anything the switch set.
		if(tx != null){
			//加载头像
			if(!Utils.checkSDCard()){
	        	infoHead.setBackgroundDrawable(getResources().getDrawable( R.drawable.no_sd_img));
	        } else {
	        	ImageLoader.getInstance(this).loadImage(tx.partner_id, infoHead, R.drawable.tui_con_photo, true);
	        }

			
			infoName.setText(sysParser.addSmileySpans(tx.nick_name, true,0));

			tuixinId.setText(Long.valueOf(tx.partner_id).toString());
			phone.setText(tx.phone);
			
			// Area text is written only when it contains ';', and each ';' becomes a space, so
			// "A;B" shows as "A B". An area without ';' leaves the location view unchanged.
			if(tx.area != null && tx.area.indexOf(";") != -1)
				location.setText(tx.area.replace(';', ' '));
			
			signature.setText(sysParser.addSmileySpans(tx.user_sign, true,0));
			if(tx.sex == 1){//女
				infoSex.setImageResource(R.drawable.ic_sex_female);
			}else{//男
				infoSex.setImageResource(R.drawable.ic_sex_male);
			}
		}
		
		// threadId is -1 when tx or its phone is empty. Otherwise MmsUtils finds or creates a
		// thread for the phone, and the long id is narrowed to int with intValue.
		nextMoreInfo.setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v) {
	        	  Intent infoIntent = new Intent(FindTxInfoActivity.this,
	               		  UserInfoActivity.class);
	        	  infoIntent.putExtra(UserInfoActivity.pblicInfo, UserInfoActivity.TUIXINTOUSERINFO);
		  		  infoIntent.putExtra("infotx", tx);
		  		  if(tx == null || Utils.isNull(tx.phone))
		  		  {
		  			infoIntent.putExtra("threadId", -1);
		  		  }else
		  		  {
	        	  	  long threadId = MmsUtils.getOrCreateThreadId(FindTxInfoActivity.this, new String[]{tx.phone});
	        	  	
	        	  	  infoIntent.putExtra("threadId", Long.valueOf(threadId).intValue());
		  		  }
        	  	  startActivity(infoIntent);
	        }
	    });
		
		
		sayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The greeting is trimmed before checking. Empty text prompts for input, and more
				// than 20 characters is rejected, so 20 passes and 21 prompts name_too_long.
				String helloStr=talk_edit.getText().toString().trim();
				int slen=helloStr.length();
				if(slen<=0){
				//弹出提示
				Utils.startPromptDialog(FindTxInfoActivity.this, R.string.prompt,R.string.insert_name_prompt);
				}else{

						if(slen>20){
							Utils.startPromptDialog(FindTxInfoActivity.this, R.string.prompt, R.string.name_too_long);
		            	}else{
		            		
		            		// The 30000 ms timer posts CHECK_TIMEOUT. Any broadcast reply cancels
		            		// the timer first in UpdateReceiver.onReceive, so the timeout fires
		            		// only if no reply comes.
		            		showDialogTimer(FindTxInfoActivity.this,
											0,
											R.string.search_friend_send_hi, 
											30000, 
											new BaseTimerTask(){
												@Override
												public void run() {
													super.run();
													Message msg = new Message();
													msg.what = CHECK_TIMEOUT;
													handler.sendMessage(msg);
												}
									}).show();
		            		// The greeting goes to the LBS user's uid, not to tx.
		            		SocketHelper.getSocketHelper(txdata).sendGreet(lbstx.getUid(), helloStr);
		            	}
		       }
			}
		});
		
		startChat.setOnClickListener(new android.view.View.OnClickListener() {
			  public void onClick(View v) {
				Intent intent = new Intent(FindTxInfoActivity.this,SingleMsgRoom.class);
					      		  
	      		  	// Same threadId rule as the more-info button: -1 without a phone, otherwise
	      		  	// the int-narrowed MMS thread id.
	      		  	if(tx != null && tx.phone!= null && !"".equals(tx.phone)){
	      		  		long threadId = MmsUtils.getOrCreateThreadId(FindTxInfoActivity.this, new String[]{tx.phone});
						intent.putExtra("threadId", Long.valueOf(threadId).intValue());
	      		  	}else{
	      		  		intent.putExtra("threadId", -1);
	      		  	}

					intent.putExtra("tx", tx);
					startActivity(intent);
			  }
	    });
		
		addfriend.setOnClickListener(new android.view.View.OnClickListener() {
			  public void onClick(View v) {
				  // Throttles add requests. A click within 10000 ms of the stored time is refused,
				  // e.g. last 1000 and now 9000 gives 8000, which is refused. The stored time is
				  // written only after a request is sent, and onStop resets it to 0.
				  long lastAddTime = prefs.getLong("soket_check_click_time", 0);//上次点击时间 
					long nowAddTime = System.currentTimeMillis();//现在时间
					
					if(nowAddTime - lastAddTime <= 10000L){
						if(inviteState == 0){
							Toast.makeText(FindTxInfoActivity.this, R.string.check_tel_fast, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(FindTxInfoActivity.this, R.string.invite_tel_fast, Toast.LENGTH_SHORT).show();
						}
						return;
					}
					inviteState = 0;
					showDialogTimer(FindTxInfoActivity.this,
											0,
											R.string.search_friend_adding, 
											30000, 
											new BaseTimerTask(){
												@Override
												public void run() {
													super.run();
													Message msg = new Message();
													msg.what = CHECK_TIMEOUT;
													handler.sendMessage(msg);
												}
									}).show();
					
					// Sends the add request with both extra strings empty.
					SocketHelper.getSocketHelper(txdata).sendAddPartener(tx.partner_id, "", "");
					
					long oldtime = System.currentTimeMillis();
					editor.putLong("soket_check_click_time", oldtime);
					editor.commit();
					
					
			  }
	    });
		
		banfriend.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				// Card mode opens ContactslInfoActivity with a fresh TX built from the card. The
				// name goes through setContactsPersonName rather than setNickName, and a null sign
				// becomes "".
				if(pageState == CARDNOHAOYOUTOFINDTXINFO){
					Intent showcontacts = new Intent(FindTxInfoActivity.this,ContactslInfoActivity.class);
					TX cardContact = new TX();
					cardContact.setPartnerId(cardMessage.tcard_id);
					cardContact.setContactsPersonName(cardMessage.tcard_name);
					cardContact.setAvatarUrl(cardMessage.tcard_avatar_url);
					cardContact.setSign(cardMessage.tcard_sign == null ? "" : cardMessage.tcard_sign.trim());
					cardContact.setSex(cardMessage.tcard_sex);
					cardContact.setPhone(cardMessage.tcard_phone);
					showcontacts.putExtra("coninfotx", cardContact);
					showcontacts.putExtra(ContactslInfoActivity.addresspage, ContactslInfoActivity.ADDANDRESSBOOK);
					startActivity(showcontacts);
				
				}else{
				// Other modes confirm before blocking. On confirm, the request is sent and the
				// provider row is updated at once, without waiting for the reply.
				AlertDialog.Builder builder = new AlertDialog.Builder(FindTxInfoActivity.this);
				builder.setTitle("屏蔽好友");
				builder.setMessage("屏蔽后，您将不再收到对方的消息");
				builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						showDialogTimer(FindTxInfoActivity.this,
								0,
								R.string.search_friend_blacking, 
								30000, 
								new BaseTimerTask(){
									@Override
									public void run() {
										super.run();
										Message msg = new Message();
										msg.what = CHECK_TIMEOUT;
										handler.sendMessage(msg);
									}
						}).show();
		          
		          SocketHelper.getSocketHelper(txdata).sendAddBlackList(tx.partner_id);
		          ContentValues values = new ContentValues();
		         tx.in_black_list = 0;
		        values.put("in_black_list", tx.in_black_list);
		          
		          // partner_id is passed as a string selection argument to match the
		          // "partner_id=?" clause.
		          cr.update(TxDB.Tx.CONTENT_URI, values, "partner_id=?", new String[]{ tx.partner_id+""});
		    	  			
					}
		    	});
		  		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int id) {
		                 dialog.cancel();
		                 						}
		  		});
		  		builder.show();
				
				}
			}
	    });
	}
	
	@Override
	protected void onDestroy() {
		TxData.popActivityRemove(this);
		// Stops any running timer so no timeout message reaches the handler after destruction.
		cancelTimer();
		super.onDestroy();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();

	}
	
	@Override
	public void onResume(){
		// The null check keeps repeated onResume calls from registering twice. onStop unregisters
		// and clears the field, so the next onResume registers again.
		if(updateReceiver == null){
			updateReceiver = new UpdateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.obnelin.add.buddy");
			intentFilter.addAction("com.obnelin.find.friend");
			intentFilter.addAction("com.obnelin.greet.rsp");
			intentFilter.addAction("com.obnelin.opt.black.rsp");
			intentFilter.addAction("com.obnelin.sysmsg.rsp");
			intentFilter.addAction("com.obnelin.userinfo.rsp");
			registerReceiver(updateReceiver, intentFilter);
		}
		inviteState = 0;
		super.onResume();
	}
	
	
	@Override
	public void onStop(){
		if(updateReceiver!= null){
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		// Clears the throttle time so a later visit can send an add request at once. finish() then
		// ends the page whenever it stops.
		this.editor.putLong("soket_check_click_time", 0);
		this.editor.commit();
		finish();
		super.onStop();
	}
	
	/**
	 * Routes each broadcast by its action to a deal method. The timer is cancelled for every
	 * action, including ones this page did not trigger.
	 */
	public class UpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelTimer();
			ServerRsp rsp = Utils.getServerRsp(intent);
			
			if("com.obnelin.userinfo.rsp".equals(intent.getAction())){
				// The user's details are read from the same intent as the status.
				TX tx = Utils.getTX(intent);
				dealUserInfo(rsp,tx);
			}else if("com.obnelin.add.buddy".equals(intent.getAction())){
				dealAddBuddy(rsp);
			}else if("com.obnelin.find.friend".equals(intent.getAction())){
				dealFindFriend(rsp);
			}else if("com.obnelin.greet.rsp".equals(intent.getAction())){
				dealGreet(rsp);
			}else if("com.obnelin.opt.black.rsp".equals(intent.getAction())){
				dealOptBlackList(rsp);
			}else if("com.obnelin.sysmsg.rsp".equals(intent.getAction())){
				dealSystemMsg(rsp);
			}
		}
	}

	/**
	 * 处理个人信息回复
	 * @param rsp 服务器返回参数
	 * @param tx 个人信息
	 */
	private void dealUserInfo(ServerRsp rsp,TX tx){
		// Defaults to "" when no id is stored, so the self-check below matches nothing.
		String userId = prefs.getString("userid", "");
		
		// Replies for the listed ids or for the current user are ignored.
		if(tx != null && tx.partner_id != 9999999L && tx.partner_id != 9999996L && !userId.equals(Long.toString(tx.partner_id))){
			// Only a reply for the user on screen replaces tx. The views are refreshed through
			// REFURBISH_UI, which also runs cancelDialog.
			if(this.tx != null && this.tx.partner_id == tx.partner_id){
				this.tx = tx;
				Message message = new Message();
				message.what = REFURBISH_UI;
				handler.sendMessage(message);
			}
		}
	}
	
	/**
	 * 刷新界面
	 */
	private void refurbishUserinfo(){
		// Same filling as in onCreate, but the phone view is not touched.
		if(tx != null){
			//加载头像
			if(!Utils.checkSDCard()){
	        	infoHead.setBackgroundDrawable(getResources().getDrawable( R.drawable.no_sd_img));
	        } else {
	        	ImageLoader.getInstance(this).loadImage(tx.partner_id, infoHead, R.drawable.tui_con_photo, true);
	        }

			
			infoName.setText(sysParser.addSmileySpans(tx.nick_name, true,0));

			tuixinId.setText(Long.valueOf(tx.partner_id).toString());
			
			if(tx.area != null && tx.area.indexOf(";") != -1)
				location.setText(tx.area.replace(';', ' '));
			
			signature.setText(sysParser.addSmileySpans(tx.user_sign, true,0));
			
			if(tx.sex == 1){//女
				infoSex.setImageResource(R.drawable.ic_sex_female);
			}else{//男
				infoSex.setImageResource(R.drawable.ic_sex_male);
			}
		}
	}
	
	/**
	 * 处理加好友回复
	 * @param rsp 服务器返回参数
	 */
	private void dealAddBuddy(ServerRsp rsp){
		if(rsp != null){
			switch(rsp.getStatusCode()){
			case RSP_OK:
				// A missing "uid" reads as -1, so the prompt shows only when the reply names the
				// user on screen.
				if(tx != null && tx.partner_id == rsp.getInt("uid", -1)){
					cancelDialog();
					Utils.startPromptDialog(this, "加好友", "已成功发送加好友申请");
				}
				break;
			}
		}
	}
	
	private void dealFindFriend(ServerRsp rsp){
		cancelDialog();
		
		if(rsp != null){
			switch(rsp.getStatusCode()){
			// Both codes show the same title-only prompt, passing null as the message.
			case FIND_NO_FRIEND://没有找到好友
			case OPT_FAILED:
				Utils.startPromptDialog(this,
						getString(R.string.seach_fail_title),
						null);
				break;
			}
		}
	}
	
	private void dealGreet(ServerRsp rsp){
		cancelDialog();
		
		if(rsp != null){
			switch(rsp.getStatusCode()){
			case RSP_OK:
				Utils.startPromptDialog(this, "打招呼", "消息发送成功，如果对方回复您，你们会成为好友");
				break;
			}
		}
	}
	
	private void dealOptBlackList(ServerRsp rsp){
		cancelDialog();
		
		if(rsp != null){
			switch(rsp.getStatusCode()){
			case RSP_OK:
				// type 0 stores in_black_list 0 and type 1 stores -1, and txdata.addTX saves
				// either one. Any other type leaves tx unchanged.
				if(rsp.getInt("type", -1) == 0){//加进了黑名单中
					tx.in_black_list = 0;
					txdata.addTX(tx);
				}else if(rsp.getInt("type", -1) == 1){
					tx.in_black_list = -1;
					txdata.addTX(tx);
				}
				break;
			case OPT_FAILED:
				Utils.startPromptDialog(this, "屏蔽结果", "服务器忙"); 
				break;
			case BUDDY_THAN_LIMIT:
				Utils.startPromptDialog(this, "屏蔽结果", "操作到上限"); 
				break;
			}
		}
	}
	
	private void dealSystemMsg(ServerRsp rsp){
		// A null status code is skipped here, because switching on a null enum reference throws
		// NullPointerException.
		if(rsp != null && rsp.getStatusCode() != null){
			switch(rsp.getStatusCode()){
			case SYSTEM_MSG_VERIFY_FRIEND:
				// The layout switches to friend mode only when the reply carries agree=true; a
				// missing flag reads as false.
				if(rsp.getBoolean("agree", false)){
					Message message = new Message();
					message.what = ADD_FRIEND_SUCCESS;
					handler.sendMessage(message);
				}
				break;
			}
		}
	}
}
