/*
 * Account settings screen for the display name, phone binding, email binding and a password, plus
 * two help entries. A user edit enters through onPreferenceClick or onPreferenceChange, which
 * validate the input, send a request through the bound TuixinService, show the shared progress
 * dialog and arm a 30-second Timer. Server replies arrive as JSON broadcasts to UpdateReceiver.
 * dealMsg cancels the timer and progress, then maps the reply's "mt" and "d" codes to message
 * codes posted to handler. handler writes SharedPreferences and refreshes summaries on the UI
 * thread. The keys "telephone", "obd", "tel_bind_state", "email", "ebd" and "realname" are the
 * state these paths share.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.download.AutoUpdater;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.Utils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both clicks and value changes, but only on the preferences that
 * onCreate registers it on; any other key makes both callbacks return false.
 */
public class LoginPreference extends PreferenceActivity  implements
Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener{

	private static final String TAG = LoginPreference.class.getSimpleName();
	/**
	 * Besides its change listener, this preference also gets a click listener, which replaces its
	 * built-in edit dialog with a custom phone dialog.
	 */
	public EditTextPreference bindPhonePreference;
	private EditTextPreference EditTextPreference_name, EditTextPreference_mail,EditTextPreference_password;
	private PreferenceScreen Preference_tuixingj;
	private String login_username_key,login_bind_phone_key,login_bind_mail_key,login_bind_password_key;
	private String login_help_doing_key, login_help_tuixingj_key;
	private int adapterCount = 16;

	/**
	 * Cached copies of the stored profile values, reloaded from prefs in onCreate, in the
	 * FLUSH_ADAPTER case and by some reply cases in handler.
	 */
	private String name, tel,email;
	/**
	 * Mirror the stored booleans "obd" (phone bound) and "ebd" (email verified).
	 */
	private boolean tel_bind_state, email_bind_state;
	/**
	 * One dialog shared by every request. onResume creates it; a timeout task or an incoming reply
	 * in dealMsg closes it.
	 */
	private ProgressDialog progress;
	/**
	 * At most one timeout is pending. Every request cancels the previous Timer before scheduling
	 * its own, so only the latest request's timeout can fire, and dealMsg cancels it when any
	 * reply arrives.
	 */
	private Timer outtime;
	/**
	 * Parsed from the stored string "userid", which defaults to "-1"; a non-numeric stored value
	 * would make Long.parseLong throw in onCreate.
	 */
	private long user_id;
	/**
	 * Values carried by the pending request; handler copies them into prefs only when the matching
	 * success or repeat reply arrives.
	 */
	private String newNameStr, newTelStr, newEmailStr;
	private TextView emailTitle;
	private TextView nameSummary;
	private TextView telSummary;
	private TextView telTitle;

	private final static int NAME_SETTING = 0;
	private final static int TEL_SETTING = 1;
	private final static int EMAIL_SETTING = 2;
	private final static int PROMPT = 3;
	private final static int PASSWORD_SETTING_ON_PC_VERSION = 4;
	private final static int SOUND_SETTING = 5;
	private final static int VIBRATE_SETTING = 6;
	private final static int TRAFFIC = 7;
	private final static int INVITE = 8;
	private final static int SHARE_WEIBO = 9;
	private final static int TUIXIN_ACTIVITIES = 10;
	private final static int CONTACT_TUIXIN_MANAGER = 11;
	private final static int HELP = 12;
	private final static int FEEDBACK = 13;
	private final static int SYS_DECLARE = 14;
	private final static int UPDATA = 15;

	/**
	 * Mirrors the int "tel_bind_state": 1 means verified, 2 code sent but not verified, 3 SMS send
	 * failed, 4 already bound, and 100 is the default when nothing is stored.
	 */
	private int tel_state_code;
	private AlertDialog telDialog;
	private int setItemState;
	private long cur_time=0;
	/**
	 * Filled by the VERSION reply in dealMsg just before CHECK_VER is posted, then read by handler
	 * to start the update.
	 */
	private String appurl,applog;
	private int appver;
	private SharedPreferences prefs = null;
	/**
	 * Null until serviceConnection reports the connection; isbindTS gates the unbind in onDestroy.
	 */
	private TuixinService tuixinService;
	private boolean isbindTS;
	private UpdateReceiver updatereceiver;
	/**
	 * Lets a second password attempt inside the one-minute window through: the first fast attempt
	 * only prompts and clears this flag, and the next attempt skips the check.
	 */
	private boolean needcheckchargepassword = true;
	
	/**
	 * Built once from Utils.country and reused each time the phone dialog is rebuilt.
	 */
	private ArrayAdapter<String> adapter;
	
	/**
	 * Recomputed from the SIM's IMSI every time the phone dialog is built; the dialog's get-code
	 * button reads it to choose the domestic or the foreign flow.
	 */
	private boolean isCN;

	private final Object lock = new Object();

	// check tel
	private final static int TEL_CHECK_SUCCESS = 1;
	/**
	 * Message codes for handler, not server codes: dealMsg translates the server's "d" values into
	 * them. Each group sits in its own range (0-6, 10-12, 20-26, 30, 40-42, 50-53, 60-62) because
	 * one switch handles them all.
	 */
	private final static int TEL_CHECK_TIMEOUT = 0;
	private final static int TEL_CHECK_SERVER_BUSYING = 2;
	private final static int TEL_FORMAT_ERROR = 3;
	private final static int TEL_CHECK_REPEAT = 4;
	private final static int TEL_HAVE_EXIST = 5;
	private final static int TEL_CHECK_BEYOND_LIMIT = 6;

	// name check
	private final static int NAME_CHANGE_TIMEOUT = 10;
	private final static int NAME_CHANGE_SUCCESS = 11;
	private final static int NAME_CHANGE_FAILED = 12;

	// email check
	private final static int EMAIL_CHECK_TIMEOUT = 20;
	private final static int EMAIL_CHECK_SUCCESS = 21;
	private final static int EMAIL_FORMAT_ERROR = 22;
	private final static int EMAIL_HAVE_EXIST = 23;
	private final static int EMAIL_CHECK_REPEAT = 24;
	private final static int EMAIL_HAVE_BINDED = 25;
	private final static int EMAIL_CHECK_SERVER_BUSYING = 26;
	/**
	 * Posted by onResume and by the EMAIL_STATE reply; reloads every cached field from prefs and
	 * redraws both summaries.
	 */
	private final static int FLUSH_ADAPTER = 30;
	private final static int SEND_CHECK_MESSAGE_TIMEOUT = 40;
	/**
	 * Carries the SMS result as the bundle boolean "send_message_state".
	 */
	private final static int DEAL_SEND_SMS_MESSAGE = 41;
	private final static int NET_NO = 42;

	// 密码操作
	private final static int PASSWORD_SETTING_SUCCESS = 50;
	/**
	 * Server password codes 0, 1, 3 and 5 map to these four; the 30-second password timeout also
	 * posts PASSWORD_REQUEST_FAIL, so a timeout and a server failure show the same toast.
	 */
	private final static int PASSWORD_FORMAT_ERROR = 51;	//密码格式错误
	private final static int PASSWORD_REQUEST_TIME_LIMIT = 52;  	// 请求频繁
	private final static int PASSWORD_REQUEST_FAIL = 53;  	// 更新失败

	//检查版本更新
	private static final int CHECK_VER = 60;
	/**
	 * CHECK_VER starts the updater, and the other two only show prompts.
	 */
	private static final int CHECK_VER_NOT_NEEDUP = 61;
	private static final int CHECK_VER_TIMEOUT = 62;
	
	/**
	 * The cast to LocalBinder only works because the service runs in this process and returns its
	 * local binder.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			tuixinService = ((TuixinService.LocalBinder) service).getService();
			isbindTS = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			tuixinService = null;
			isbindTS = false;
		}
	};

	/**
	 * requestWindowFeature has to come before super.onCreate adds any content, or the custom title
	 * cannot be set; setFeatureInt then installs the title layout.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		// Paired with TxData.popActivityRemove in onDestroy.
		TxData.checkPopActivity(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.login_title);
		addPreferencesFromResource(R.xml.login_preference);
	 
	    // Binds through the application context with an explicit package so that only this app's
	    // service resolves; onDestroy unbinds through the same context.
	    getApplicationContext()
		.bindService(new Intent("com.galnovel.tx.TuixinService").setPackage(getPackageName()),
				serviceConnection, Context.BIND_AUTO_CREATE);

		prefs = getSharedPreferences(TxData.PREFS_NAME,
				Context.MODE_PRIVATE);
		// This first editor is replaced by a fresh one in most handler cases before writing.
		editor = prefs.edit();
		user_id = Long.parseLong(prefs.getString("userid", "-1"));
		if (user_id == -1) {
			BLog.i(TAG, "没有用户id!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
		name = prefs.getString("realname", "");
		tel = prefs.getString("telephone", "");
		tel_bind_state = prefs.getBoolean("obd", false);
		email = prefs.getString("email", "");
		email_bind_state = prefs.getBoolean("ebd", false);

		// The permission argument means only broadcasters that hold that permission can deliver
		// messages; onDestroy unregisters the receiver.
		if(updatereceiver==null)
		{
			updatereceiver  = new UpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tuixin11.sms.receive.msg");
			LoginPreference.this.registerReceiver(updatereceiver, filter,
					"com.galnovel.tx.permission.RECEIVE_MSG", null);
		}
		
		ListView listView = getListView();
		listView.setDivider(null);	
		// A cache color hint of 0 together with Color.alpha(0), which returns 0 (fully
		// transparent), keeps the list background transparent, also while it scrolls.
		listView.setCacheColorHint(0);  
		int color = Color.alpha(0);  
		listView.setBackgroundColor(color);  
		login_username_key = getResources().getString(
				R.string.pref_key_login_username);
		 
		login_bind_phone_key = getResources().getString(
				R.string.pref_key_login_bind_phone);
		login_bind_mail_key = getResources().getString(R.string.pref_key_login_bind_mail);
		login_bind_password_key= getResources().getString(R.string.pref_key_login_bind_password);
		login_help_doing_key = getResources().getString(R.string.pref_key_login_help_doing);
		login_help_tuixingj_key = getResources().getString(R.string.pref_key_login_help_tuixingj);
		// The two help entries only open pages, so they get click listeners and no change
		// listeners.
		findPreference(login_help_doing_key).setOnPreferenceClickListener(this);
		findPreference(login_help_tuixingj_key).setOnPreferenceClickListener(this);
		
		EditTextPreference_name = (EditTextPreference) findPreference(login_username_key);
		bindPhonePreference = (EditTextPreference) findPreference(login_bind_phone_key);
		EditTextPreference_mail = (EditTextPreference)findPreference(login_bind_mail_key);
		EditTextPreference_password = (EditTextPreference)findPreference(login_bind_password_key);
		// 设置EditTextPreference_name监听事件
		EditTextPreference_name.setOnPreferenceChangeListener(this);
		// A stored name containing "tx_" (for example "tx_1024") shows the generic name_summary
		// text instead of the raw value; any other name is shown as is, including an empty one.
		String marker = "tx_";//加字段
		if (name.indexOf(marker) == -1) {//name中不包含tx_
			BLog.i("TAG", "tx_不存在");
			EditTextPreference_name.setSummary(name);
		} else {
			BLog.i("TAG", "tx_存在");
			EditTextPreference_name.setSummary(R.string.name_summary);
		}
		// 设置bindPhonePreference监听事件
		bindPhonePreference.setOnPreferenceChangeListener(this);
		
		// The click listener runs before the preference's own dialog and swaps in the custom phone
		// dialog.
		bindPhonePreference.setOnPreferenceClickListener(this);
		
		// 设置EditTextPreference_mail监听事件
		EditTextPreference_mail.setOnPreferenceChangeListener(this);
		EditTextPreference_password.setOnPreferenceChangeListener(this);
		
		// Single-line inputs keep Enter from inserting line breaks; the password field also masks
		// what is typed.
		EditTextPreference_name.getEditText().setSingleLine(true);  
		EditTextPreference_mail.getEditText().setSingleLine(true);
		EditTextPreference_password.getEditText().setSingleLine(true);
		EditTextPreference_password.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}  	

	/**
	 * Returns true when the key was handled; the phone branch either opens TelCheckActivity
	 * directly or builds a dialog whose buttons start the domestic or foreign request.
	 */
	public boolean onPreferenceClick(Preference preference) {

		BLog.i("TAG", "setingspreference is clicked");

		BLog.i("TAG", preference.getKey());
		if (preference.getKey().equals(login_bind_phone_key)) {//绑定手机

			BLog.i("TAG", "点击手机验证");
			// Closes the preference's built-in edit dialog so that only the custom dialog built
			// below stays on screen.
			bindPhonePreference.getDialog().dismiss();
			
			// Read again because handler may have updated these keys since onCreate.
			tel = prefs.getString("telephone", "");
			tel_bind_state = prefs.getBoolean("obd", false);
			
			BLog.i("TAG", "绑定手机");
				long receive_time = prefs.getLong("tel_check_time", 0);
				long current_time = System.currentTimeMillis();
				long elapsed = current_time - receive_time;

				// Shortcut to code entry: a number is stored, the last code was sent under 24
				// hours (86,400,000 ms) ago and the phone is not yet bound. For example, a code
				// sent two hours ago gives elapsed 7,200,000, which is below the limit, so
				// TelCheckActivity opens.
				if (!"".equals(tel) && elapsed < 86400000 && (!tel_bind_state)) {
					Intent intent = new Intent();
					intent.setClass(this, TelCheckActivity.class);
					startActivity(intent);
				} else {
					telDialog = (new AlertDialog.Builder(this)).create();
					// A bound phone gets a different title, but the same flow below re-sends a
					// code.
					if(tel_bind_state)
					{
						telDialog.setTitle(R.string.charge_tel_code);
					} else {
						telDialog.setTitle(R.string.check_tel_button);
					}
					LinearLayout layout = new LinearLayout(this);
					layout.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(10, 10, 10, 10);
					//测试国家代码和国家
					String imsi=Utils.getIMSI(this);
					// With no IMSI, the MCC stays "460", isCN stays true and the spinner keeps
					// item 0; an IMSI whose first three digits differ switches to the foreign flow
					// and preselects the position from Utils.getMccPos.
					String mcc="460";
					isCN=true;
					if(imsi!=null)
						mcc=imsi.substring(0,3);
					Log.i(TAG,"mcc========="+mcc);
					int itemid=0;
					if(imsi!=null&&!imsi.startsWith("460")){//当前的sim卡为国外卡
						//获取MCC对应的国家编码
						isCN=false;
				    	// The looked-up code and country are only logged; the spinner position
				    	// comes from getMccPos alone.
				    	HashMap<Integer, String> mccCode=Utils.getMccCode();
				    	String code=(mccCode.get(Integer.parseInt(mcc)));
				    	Log.i(TAG,"code========="+code);
				    	//获取MCC所对应的国家
				    	//获得国家列表
				    	HashMap<Integer, String> mccCountry=Utils.getMccCountry();
				    	String country=(mccCountry.get(Integer.parseInt(mcc)));
				    	Log.i(TAG,"country========="+country);
				    	itemid=Utils.getMccPos(Integer.parseInt(mcc));
				    }						
					
					//设置国家选择下拉框
					Spinner mySpinner=new  Spinner(this); 	
					
					if(adapter==null){
						adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Utils.country);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					}
					String countryStr =getString(R.string.country);
					mySpinner.setPrompt(countryStr);

					//将可选内容与ArrayAdapter连接起来
					mySpinner.setAdapter(adapter);
					// Applies the default chosen above, item 0 for domestic SIMs.
					mySpinner.setSelection(itemid,true);//设置默认选择的项目

					
					//添加事件Spinner事件监听   
					mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
						public void onItemSelected(AdapterView parent, View view, int position, long id) {
							Log.i(TAG, "============================="+adapter.getItem(position));
							Utils.getCountryCode();
						}
						public void onNothingSelected(AdapterView parent) {						
						}
						
					});
					
					final EditText telText = new EditText(this);
					telText.setSingleLine(true);			
					TextView couText=new TextView(this);
					couText.setText(R.string.country);
					couText.setTextSize(12);
					layout.addView(telText);
					//添加国家
					layout.addView(couText);
					layout.addView(mySpinner);
					telDialog.setView(layout);
					// Prefills any stored number so a repeat request needs no retyping.
					if ("".equals(tel) == false) {
						telText.setText(tel);
					}

					final String getCodeStr = getResources().getString(
							R.string.get_check_code);
					final String cancelStr = getResources().getString(
							R.string.cancel);
					// This one button serves both flows and branches on isCN at click time.
					telDialog.setButton(getCodeStr,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

					if(isCN){									
						
												String telStr = telText
														.getText().toString()
														.trim();
												if ("".equals(telStr) == false
														&& telStr.trim()
																.length() > 0) {
													// Strips spaces, dashes and a leading country prefix
													// before the number is validated and sent.
													String telephone = getNumber(telStr);
													String telValidation = getResources()
															.getString(
																	R.string.regex_telephone_validation);
													Pattern telPattern = Pattern
															.compile(telValidation);
													Matcher telMatcher = telPattern
															.matcher(telephone);
													// find() accepts a match anywhere in the number, so
													// how strict the check is depends on how
													// regex_telephone_validation is anchored.
													if (telMatcher.find()) {
														long current_time = System
																.currentTimeMillis();
														long last_click_time = prefs
																.getLong(
																		"tel_check_click_time",
																		0);
														// Throttle of one request per 60 s; for example, a
														// last click stored at 1,000,000 ms and a click now
														// at 1,045,000 ms gives 45,000, which is at most
														// 60,000, so only the prompt appears.
														if (current_time
																- last_click_time <= 60000) // 点击时间在一分钟内
														{
															// 提示用户发送频率限制
															startPromptDialog(
																	(R.string.prompt),
																	(R.string.check_tel_fast));
														} else {
															String telCheckPrompt = getResources()
																	.getString(
																			R.string.request_check_code);
															bindPhonePreference
																	.setSummary(R.string.tel_summary_change); 
														
														
															progress.setMessage(telCheckPrompt);
															progress.show();
															// The reply comes back as a broadcast and is handled
															// by dealMsg's PHONE case; newTelStr keeps the
															// number until a success or repeat reply stores it.
															tuixinService.sendBindPhone(telephone);
															newTelStr = telephone;
															if (editor == null) {
																editor = prefs
																		.edit();
															}
															current_time = System
																	.currentTimeMillis();
															// The click time is saved only after a request is
															// actually sent, so rejected input does not start
															// the one-minute window.
															editor.putLong(
																	"tel_check_click_time",
																	current_time);
															editor.commit();

															// Cancels any earlier request's timeout so that its
															// task cannot fire against this request.
															if (outtime != null) {
																try {
																	outtime.cancel();
																} catch (Exception e) {
																}
																outtime = null;
															}
															outtime = new Timer();
															// The task runs on the Timer's own thread; posting
															// TEL_CHECK_TIMEOUT hands the prompt and summary
															// refresh to the UI thread.
															outtime.schedule(
																			new TimerTask() {
																				@Override
																				public void run() {
																					progress.dismiss();
																					Message msg = new Message();
																					msg.what = TEL_CHECK_TIMEOUT;
																					handler.sendMessage(msg);
																				}
																			},
																	30000);

														}
													} else {
														startPromptDialog(
																(R.string.error),
																(R.string.tel_format_error));
													}

												} else {
													startPromptDialog(
															(R.string.prompt),
															(R.string.insert_tel_prompt));
												}
					}else{
						
						// Foreign SIMs skip number entry: the first dialog closes and an
						// explanation dialog offers to send a verification SMS from the device.
						telDialog.cancel();		
						
						AlertDialog.Builder newTelDialog = new AlertDialog.Builder(
								LoginPreference.this);

						newTelDialog.setTitle(R.string.check_tel_button);
						newTelDialog.setMessage(R.string.foreign_check_tel_text);						
						newTelDialog.setPositiveButton(
										R.string.foreign_check_button_text,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												boolean networkState = Utils
														.checkNetworkAvailable(LoginPreference.this);

												if (networkState) {

													String foreignCheckPrompt = getResources()
															.getString(
																	R.string.foreign_check_code_request);
													progress.setMessage(foreignCheckPrompt);
													progress.show();
													long current_time = System
															.currentTimeMillis();
													long forgien_check_time = prefs
															.getLong(
																	"forgien_check_time",
																	0);
													// A target number and text saved by dealMsg's SMS_ID
													// case within the last 24 hours are reused;
													// otherwise the service is asked for new ones, and
													// the SMS_ID reply stores and sends them.
													if (current_time
															- forgien_check_time <= 86400000) {//判断时间间隔
														String smsNumber = prefs
																.getString(
																		"foreign_check_sms_number",
																		"");
														String smsContent = prefs
																.getString(
																		"foreign_check_sms_text",
																		"");
														// True only when the stored number is empty; then
														// nothing is sent here, and the timeout armed below
														// ends the wait.
														if (("").endsWith(smsNumber)) {
														} else {
															// 发送短信

															if (Utils
																	.checkSIMCardState(LoginPreference.this)) {
																// The send result goes to handler as
																// DEAL_SEND_SMS_MESSAGE, which records state 2 or 3
																// and prompts.
																boolean sendState = Utils
																		.sendSmsMessage(
																				smsNumber,
																				smsContent);
																Bundle bundle = new Bundle();
																bundle.putBoolean(
																		"send_message_state",
																		sendState);
																Message message = new Message();
																message.setData(bundle);
																message.what = DEAL_SEND_SMS_MESSAGE;
																handler.sendMessage(message);
															} else {
																new AlertDialog.Builder(
																		LoginPreference.this)
																		.setTitle(
																				R.string.error)
																		.setMessage(
																				R.string.sim_error)
																		.setPositiveButton(
																				R.string.confirm,
																				new DialogInterface.OnClickListener() {
																					public void onClick(
																							DialogInterface dialog,
																							int which) {
																						dialog.cancel();
																					}
																				})
																		.show();
															}
														}
													} else {

														tuixinService
																.sendSmsIdentification();
													}
													// Armed in every branch above, including after a
													// cached SMS was sent, with
													// SEND_CHECK_MESSAGE_TIMEOUT as the expiry message.
													if (outtime != null) {
														try {
															outtime.cancel();
														} catch (Exception e) {
														}
														outtime = null;
													}
													outtime = new Timer();
													outtime.schedule(
																	new TimerTask() {
																		@Override
																		public void run() {
																			progress.dismiss();
																			Message msg = new Message();
																			msg.what = SEND_CHECK_MESSAGE_TIMEOUT;
																			handler.sendMessage(msg);

																		}
																	},
															30000);

												} else {
													startPromptDialog(
															R.string.prompt,
															R.string.net_not_support);
												}
												
											}
										});

						newTelDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});

						newTelDialog.show();
						
					}
					
										}
								});

					telDialog.setButton2(cancelStr,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Only closes the dialog; no request has been sent at this
									// point.
									telDialog.cancel();
								}
							});
					telDialog.show();
				}
			
		} else if (preference.getKey().equals(login_help_doing_key)) {//推信活动

			BLog.i("TAG", "点击推信活动");
			// Opens the activities page, built from Utils.WEB_SITE plus a resource path, in
			// whatever app handles VIEW on that URI.
			Uri uri = Uri.parse(Utils.WEB_SITE + getResources().getString(
					R.string.url_tuixin_activities));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else if (preference.getKey().equals(login_help_tuixingj_key)) {//联系推信管家

			BLog.i("TAG", "点击联系推信管家");

			String manager_name = getResources().getString(R.string.tuixinman);

			Intent contactManagerIntent = new Intent(this, MsgRoom.class);

			long id = 9999997;
			// Builds a TX record for the fixed contact id and manager name; MsgRoom receives it as
			// the "tx" extra along with the display name.
			TX tx = TX.creatTB(id, manager_name, "", "", "", false, false,
					"tuixinguanjia");

			contactManagerIntent.putExtra("tx", tx);
			contactManagerIntent.putExtra("disname", manager_name);
			startActivity(contactManagerIntent);
		} else {
			// Unknown keys are reported as not handled, so the framework's default click behavior
			// applies.
			return false;
		}
		return true;
	}

	/**
	 * Unregisters the receiver and cancels the pending timeout so that no reply or timeout reaches
	 * a destroyed screen; unbinding is skipped unless connected, and IllegalArgumentException from
	 * an unbound connection is ignored.
	 */
	public void onDestroy() {
		if(updatereceiver!=null)
			this.unregisterReceiver(updatereceiver);
		if (outtime != null) {
			outtime.cancel();
			outtime = null;
		}
		if(serviceConnection != null && isbindTS)
		{
			try{
				getApplicationContext().unbindService(serviceConnection);
			}catch(IllegalArgumentException e)
			{
				
			}
		}
		TxData.popActivityRemove(this);
		super.onDestroy();
	}

	/**
	 * Returning true lets the preference accept newValue and false rejects it; the name and email
	 * branches also turn persistence off, so the typed value is not written before the server
	 * confirms it.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		BLog.i("TAG", "preference is Change");
		BLog.i("TAG", preference.getKey());

		if (preference.getKey().equals(login_username_key)) {//改变名字

			BLog.i("TAG", "改变名字");
			
			// Offline edits are rejected at once, and handler shows the network prompt.
			if (Utils.checkNetworkAvailable(LoginPreference.this) == false) {
				
				Message msg = new Message();
				msg.what = NET_NO;
				handler.sendMessage(msg);
				
				return false;
			}
			
			// Reads the dialog's text field rather than newValue; both carry what was typed, and
			// surrounding spaces are trimmed.
			String nameStr = EditTextPreference_name.getEditText().getEditableText().toString().trim();

			BLog.i("TAG", "获得内容"+nameStr);

			int len = nameStr.length();
			// Checks run in this order: empty, unchanged (only when a name is already stored),
			// then over 20 characters. For example, a 21-character name gets name_too_long, and an
			// empty one gets insert_name_prompt.
			if (len <= 0) {
				startPromptDialog((R.string.prompt),(R.string.insert_name_prompt));
				
			} else if (!"".equals(name) && nameStr.equals(name)) {
				startPromptDialog((R.string.prompt), (R.string.name_no_change));
				
			} else if (len > 20) {
				startPromptDialog((R.string.prompt),(R.string.name_too_long));
			
			} else if (len < 1) {
				startPromptDialog((R.string.prompt), (R.string.name_too_short));
				
			} else {
				String nameChangePrompt = getResources().getString(R.string.name_change_dialog);
				// A name containing the reserved word checked here is refused with name_sys_error
				// before any request is sent.
				if(nameStr.indexOf("推信") != -1)
				{
					startPromptDialog(R.string.error, R.string.name_sys_error);
					return false;
				}
				EditTextPreference_name.setSummary(R.string.name_changing);
				progress.setMessage(nameChangePrompt);
				progress.show();
				
				newNameStr = nameStr;
				// The reply is handled by dealMsg's NAME case, and NAME_CHANGE_SUCCESS then stores
				// newNameStr as "realname".
				tuixinService.sendNameChange(nameStr);
				
				if (outtime != null) {
					try {
						outtime.cancel();
					} catch (Exception e) {
					}
					outtime = null;
				}

				outtime = new Timer();
				outtime.schedule(new TimerTask() {
							@Override
							public void run() {
								progress.dismiss();
								Message msg = new Message();
								msg.what = NAME_CHANGE_TIMEOUT;
								handler.sendMessage(msg);

							}
						}, 30000);
			}
			
			// Also runs after a rejected validation; the success handler turns persistence back
			// on.
			EditTextPreference_name.setPersistent(false);
		} else if (preference.getKey().equals(login_bind_phone_key)) {//绑定手机

			// Phone binding is driven by the click handler, so a change event needs no work here.
			BLog.i("TAG", "绑定手机");
 
			
		} else if (preference.getKey().equals(login_bind_mail_key)) {//绑定邮箱

			BLog.i("TAG", "点击邮箱验证");
			
			email = prefs.getString("email", "");
			email_bind_state = prefs.getBoolean("ebd", false);

			// An email that is already stored and verified is accepted without a request;
			// emailstate records whether a check went ahead.
			if ((!"".equals(email)) && email_bind_state == true) {
	
				emailstate = false;
				return true;
			}
			emailstate = true;

			if (Utils.checkNetworkAvailable(LoginPreference.this) == false) {
				
				Message msg = new Message();
				msg.what = NET_NO;
				handler.sendMessage(msg);
				
				return false;
			}
			
			String emailValue = EditTextPreference_mail.getEditText()
					.getEditableText().toString();
			emailValue = emailValue.replace(" ", "");
 
			int len = emailValue.length();
			if (len <= 0) {
				startPromptDialog((R.string.prompt), (R.string.insert_email_prompt));
				
			} else if (len < 6 || len > 50) {
				startPromptDialog((R.string.prompt),(R.string.email_illegal));
	
			} else {
				String emailCheckPrompt = getResources().getString(R.string.send_email_prompt);
				String emailValidation = getResources().getString(R.string.regex_email_validation);
				Pattern emailPattern = Pattern.compile(emailValidation);
				Matcher emailMatcher = emailPattern.matcher(emailValue);
				// find() succeeds on a match anywhere in the value, as in the phone check.
				if (emailMatcher.find() == false) {
					startPromptDialog((R.string.error), (R.string.email_format_error));
					
				} else {
					EditTextPreference_mail.setSummary(R.string.email_summary_change);
					progress.setMessage(emailCheckPrompt);
					progress.show();
					
					
					// The reply is handled by dealMsg's EMAIL case; newEmailStr is stored only on
					// success or repeat.
					tuixinService.sendCheckEmail(emailValue);
					newEmailStr = emailValue;
					
					if (outtime != null) {
						try {
							outtime.cancel();
						} catch (Exception e) {
						}
						outtime = null;
					}

					outtime = new Timer();
					outtime.schedule(
									 new TimerTask() {
										@Override
										public void run() {
											progress.dismiss();
											Message msg = new Message();
											msg.what = EMAIL_CHECK_TIMEOUT;
											handler.sendMessage(msg);

										}
									},
							30000);
				}
				 
			}
			EditTextPreference_mail.setPersistent(false);// 提交完成后邮箱恢复原来样子
		} else if (preference.getKey().equals(login_bind_password_key)) {//设置电脑管家

			BLog.i("TAG", "点击设置电脑管家");
			
			// 判断是否对手机验证  设置密码前需要先验证手机
			int code = prefs.getInt("tel_bind_state", 100);
			// A password requires a verified phone, meaning "tel_bind_state" is 1, which only the
			// TEL_CHECK_REPEAT reply writes; a missing key reads 100 and is refused.
			if(code != 1){
				//设置密码前请先绑定手机并验证
				Toast.makeText(LoginPreference.this, R.string.tel_not_verified_prompt, Toast.LENGTH_LONG).show();	 
				return false;
			}
			
			
			// 是否对密码设置频率进行限制  1分钟之内最多只能修改1次
			long current_time = System.currentTimeMillis();
			long last_click_time = prefs.getLong("password_check_click_time", 0);
			long elapsed = current_time - last_click_time;
			// Trace: an attempt at time t stores t; a second attempt at t+20 s has elapsed 20,000,
			// at most 60,000, with the flag true, so it prompts and clears the flag; a third
			// attempt at t+30 s skips this check and goes on.
			if(needcheckchargepassword && elapsed <= 60000){
				// 提示用户发送频率限制
				startPromptDialog(
						(R.string.prompt),
						(R.string.check_tel_fast));
				needcheckchargepassword = false;
				return false;
			}
			
			if (editor == null) {
				editor = prefs
						.edit();
			}
			// Stored before the password is validated, so even an empty or invalid entry restarts
			// the one-minute window.
			editor.putLong(
					"password_check_click_time",
					current_time);
			editor.commit();
			
			// 密码合法性判断
			String password = EditTextPreference_password.getEditText().getEditableText().toString();
			// Rules: non-empty, no spaces, 6 to 20 characters. For example, "abc12" is 5
			// characters and gets pw_min_length_prompt, and "abc 123" is refused for its space.
			if(password == null || "".equals(password) || password.length() < 1){
				//设置的密码不能为空
				Toast.makeText(LoginPreference.this, R.string.pw_needed_prompt, Toast.LENGTH_LONG).show();	 
				return false;
			}
			
			int space_index = password.indexOf(" ");
			if(space_index != -1){
				//密码含有空格!
				Toast.makeText(LoginPreference.this, R.string.pw_has_space_prompt, Toast.LENGTH_LONG).show();
				return false;
			}
			
			
			// 密码长度判断   
			if(password.length() < 6){
				//设置密码至少填写6位以上！
				Toast.makeText(LoginPreference.this, R.string.pw_min_length_prompt, Toast.LENGTH_LONG).show();
				return false;
			}
			
			if(password.length() > 20){
				// 密码不能大于20位!
				Toast.makeText(LoginPreference.this, R.string.pw_max_length_prompt, Toast.LENGTH_LONG).show();
				return false;
			}
			
			// 上传密码
			String pw_is_uploading_prompt = getString(R.string.pw_is_uploading_prompt);
			progress.setMessage(pw_is_uploading_prompt);
			progress.show();
			// The reply is handled by dealMsg's PASSWORD case; if none arrives within 30 s, the
			// timeout posts PASSWORD_REQUEST_FAIL.
			tuixinService.sendPassword(password); 
			// 定时器
			if (outtime != null) {
				try {
					outtime.cancel();
				} catch (Exception e) {
				}
				outtime = null;
			}

			outtime = new Timer();
			outtime.schedule(new TimerTask() {
				@Override
				public void run() {
					progress.dismiss();
					Message msg = new Message();
					msg.what = PASSWORD_REQUEST_FAIL;
					handler.sendMessage(msg);
				}
				},	30000);
			// Re-arms the throttle after a request is actually sent.
			needcheckchargepassword = true;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Both arguments are string resource ids; the dialog only shows a message and has a single
	 * confirm button that closes it.
	 */
	private void startPromptDialog(int titleSource, int msg) {
		AlertDialog.Builder promptDialog = new AlertDialog.Builder(
				this);
		promptDialog.setTitle(titleSource);
		promptDialog.setMessage(msg);
		promptDialog.setNegativeButton(R.string.confirm,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		promptDialog.show();
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so every case runs
	 * on the UI thread even when Timer tasks post to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLUSH_ADAPTER: // 更新。。。。。
				// Reloads everything, because replies and other screens write these keys directly.
				name = prefs.getString("realname", "");
				tel = prefs.getString("telephone", "");
				tel_state_code = prefs.getInt("tel_bind_state", 100);
				tel_bind_state = prefs.getBoolean("obd", false);
				email = prefs.getString("email", "");
				email_bind_state = prefs.getBoolean("ebd", false);
				flush();
				break;

			case EMAIL_CHECK_SUCCESS: // 邮箱验证成功
				Toast.makeText(LoginPreference.this,R.string.email_check_success, Toast.LENGTH_LONG).show();
				// A success reply means the check was sent, not that it is complete: the address
				// is stored with "ebd" false and persistence is turned back on.
				email = newEmailStr;
				email_bind_state = false;
				editor = prefs
						.edit();
				editor.putString("email", email);
				editor.putBoolean("ebd", email_bind_state);
				editor.commit();
				EditTextPreference_mail.setPersistent(true);
				
				EditTextPreference_mail.setSummary(R.string.email_check_success);
				break;

			case EMAIL_CHECK_TIMEOUT: // 邮箱验证过程超时
				flush();
				startPromptDialog((R.string.prompt),(R.string.email_check_outtime));
				break;

			case EMAIL_FORMAT_ERROR: // 邮箱格式错误
				flush();
				startPromptDialog((R.string.error),(R.string.email_format_error));
				
				break;

			case EMAIL_HAVE_EXIST: // 邮箱已经存在
				flush();
				startPromptDialog((R.string.prompt),(R.string.email_have_exist));
				break;

			// A repeat reply means the address was already verified, so it is stored with "ebd"
			// true before the summaries refresh.
			case EMAIL_CHECK_REPEAT: // 邮箱重复验证

				email = newEmailStr;
				email_bind_state = true;
				editor = prefs
						.edit();
				editor.putString("email", email);
				editor.putBoolean("ebd", email_bind_state);
				editor.commit();
				flush();
				startPromptDialog((R.string.prompt),(R.string.email_check_repeat));
				

				break;

			case EMAIL_CHECK_SERVER_BUSYING: // 推信繁忙
				flush();
				startPromptDialog((R.string.prompt), (R.string.server_busying));
				break;

			case TEL_CHECK_SUCCESS:// 发送短信成功
				
				BLog.i("TAG", "......................1");
				BLog.i("TAG", "......................2");
				// The stored time drives the 24-hour shortcut to TelCheckActivity in
				// onPreferenceClick; state 2 makes telSummaryInit show the unverified summary.
				long receive_time = System.currentTimeMillis();

				tel = newTelStr;
				tel_bind_state = false;
				editor = prefs
						.edit();
				editor.putString("telephone", newTelStr);
				editor.putLong("tel_check_time", receive_time);
				editor.putBoolean("obd", false);
				editor.putInt("tel_bind_state", 2);// 电话绑定未验证
				editor.commit();

				// A custom dialog with no title whose confirm button opens TelCheckActivity to
				// enter the received code.
				final Dialog confirmDialog = new Dialog(LoginPreference.this);
				confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				confirmDialog.setContentView(R.layout.telephone_check_dialog);
				Button check_tel_confirm = (Button) confirmDialog
						.findViewById(R.id.check_tel_confirm);
				check_tel_confirm.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						confirmDialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(LoginPreference.this,TelCheckActivity.class);
						startActivity(intent);
					}
				});
				confirmDialog.show();

				break;

			case TEL_CHECK_SERVER_BUSYING:// 短信通道繁忙
				// Writes back the value just read, so the state stays unchanged; if the key was
				// absent, the default 100 becomes stored.
				int code = prefs.getInt("tel_bind_state", 100);
				editor = prefs
						.edit();
				editor.putInt("tel_bind_state", code);
				editor.commit();
				
				startPromptDialog((R.string.prompt),(R.string.server_busying));
				
				break;

			case TEL_FORMAT_ERROR:// 电话格式错误
				
				int code_ = prefs.getInt("tel_bind_state", 100);
				editor = prefs
						.edit();
				editor.putInt("tel_bind_state", code_);
				editor.commit();
				
				startPromptDialog((R.string.error), (R.string.telephone_wrong));
				break;
			case TEL_CHECK_REPEAT:// 手机重复验证
				// The number was already verified, so it is stored as bound (state 1, "obd" true),
				// which also unlocks password setting.
				tel = newTelStr;
				tel_bind_state = true;
				editor = prefs
						.edit();
				editor.putString("telephone", tel);
				editor.putInt("tel_bind_state", 1);// 电话绑定已经验证
				editor.putBoolean("obd", true);// 电话绑定已经验证
				editor.commit();
				startPromptDialog((R.string.prompt),(R.string.telephone_check_repeat));
				
				bindPhonePreference.setTitle(tel);//设置电话绑定的标题
				bindPhonePreference.setSummary(R.string.tel_bind_success);
				break;
			case TEL_HAVE_EXIST:// 手机号码被别人绑定过
				
				int code_1 = prefs.getInt("tel_bind_state", 100);
				editor = prefs
						.edit();
				editor.putInt("tel_bind_state", code_1);
				editor.commit();
				
				startPromptDialog((R.string.prompt),(R.string.tel_have_exist));
				break;
			case TEL_CHECK_BEYOND_LIMIT:// 超限
				
				int code_2 = prefs.getInt("tel_bind_state", 100);
				editor = prefs
						.edit();
				editor.putInt("tel_bind_state", code_2);
				editor.commit();
				
				startPromptDialog((R.string.prompt),(R.string.tel_check_beyond_limit));
				break;
			case TEL_CHECK_TIMEOUT: // 验证手机超时
				flush();
				startPromptDialog((R.string.prompt),(R.string.request_tel_code_outtime));
				break;

			case NAME_CHANGE_TIMEOUT: // 更改名字超时
				flush();
				startPromptDialog((R.string.prompt),(R.string.change_name_outtime));
				
				break;

			case NAME_CHANGE_SUCCESS: // 更改名字成功

				Toast.makeText(LoginPreference.this,R.string.change_name_success, Toast.LENGTH_LONG).show();

				// If no new name was recorded, the screen is only refreshed; otherwise the new
				// name becomes "realname".
				if (newNameStr == null || newNameStr.length() <= 0) {
					flush();
				}else{
					name = newNameStr;
					editor = prefs
							.edit();
					editor.putString("realname", newNameStr);
					editor.commit();
					String real_name= prefs.getString("realname", "");
				}
				// Restores the persistence that onPreferenceChange turned off.
				EditTextPreference_name.setPersistent(true);// 提交完成后恢复原来样子
				EditTextPreference_name.setSummary(name);
				break;

			case NAME_CHANGE_FAILED: // 更改名字失败
				flush();
				startPromptDialog((R.string.prompt),(R.string.change_name_failed));
				break;

			case SEND_CHECK_MESSAGE_TIMEOUT: // 请求短信验证超时
				flush();
				startPromptDialog((R.string.prompt),(R.string.foreign_check_code_outtime));
				break;

			case DEAL_SEND_SMS_MESSAGE: // 处理短信发送结果

				// The SMS path can finish without a server reply, so the progress dialog has to be
				// closed here.
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}

				Bundle bundle = msg.getData();
				boolean sendState = bundle
						.getBoolean("send_message_state");

				// Either way the stored number is cleared and "obd" is false; state 2 means sent
				// and awaiting verification, and 3 means the send failed, which telSummaryInit
				// shows as tel_bind_failed.
				if (sendState) {
					editor = prefs
							.edit();
					editor.putString("telephone", "");
					editor.putInt("tel_bind_state", 2);// 未验证
					editor.putBoolean("obd", false);
					editor.commit();
				} else {
					editor = prefs
							.edit();
					editor.putString("telephone", "");
					editor.putInt("tel_bind_state", 3);// 短信发送失败
					editor.putBoolean("obd", false);
					editor.commit();
				}

				startPromptDialog((R.string.prompt),
						(sendState ? R.string.foreign_sms_sent : R.string.foreign_sms_failed));
				break;

			case NET_NO: // 网络不可以用
				startPromptDialog((R.string.prompt),
						(R.string.net_not_available));
				break;
			
			case PASSWORD_SETTING_SUCCESS: // 密码设置成功
				Toast.makeText(LoginPreference.this, R.string.pw_update_success_prompt, Toast.LENGTH_LONG).show();	 
				break;
				
			case PASSWORD_FORMAT_ERROR: // 密码格式错误
				Toast.makeText(LoginPreference.this, R.string.pw_format_error_prompt, Toast.LENGTH_LONG).show();	 
				break;
				
			case PASSWORD_REQUEST_TIME_LIMIT: // 请求频繁
				Toast.makeText(LoginPreference.this, R.string.pw_request_time_limit_prompt, Toast.LENGTH_LONG).show();	 
				break;
				
			case PASSWORD_REQUEST_FAIL: // 更新失败
				Toast.makeText(LoginPreference.this, R.string.pw_request_failed_prompt, Toast.LENGTH_LONG).show();	 
				break;
				
		    //版本更新
		    case CHECK_VER_TIMEOUT:
		    	startPromptDialog((R.string.prompt),(R.string.request_check_ver_outtime));
			break;
		    case CHECK_VER_NOT_NEEDUP:
		    	startPromptDialog((R.string.prompt),(R.string.check_new_versoin_not_need_updata));
			break;
		    case CHECK_VER:
		    	// AutoUpdater.isUping is a static guard: it is set before CheckForUpdate so that a
		    	// second CHECK_VER does not start another update while the flag stays true.
		    	if(AutoUpdater.isUping == false)
		    	{
		    		AutoUpdater.isUping = true;
		    		// 自动更新下载APK准备
		    		AutoUpdater.CheckForUpdate(LoginPreference.this,
					appurl, applog, appver);
		    	}
				break;
			default:
				break;

			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Removes spaces and dashes, then one leading "+86" or "86". For example, "+86 123-4567" gives
	 * "1234567", "8612" gives "12", and null gives "".
	 */
	private String getNumber(String num)
	{
		String tel = "";
		if(num != null)
		{
			tel = num.replace(" ", "").replace("-", "");
			if(tel.startsWith("+86"))
			{
				tel = tel.substring(3);
			}
			else if(tel.startsWith("86"))
			{
				tel = tel.substring(2);
			}
		}
		return tel;
	}

	/**
	 * Redraws both binding summaries from current state; the phone part reads prefs itself, and
	 * the email part uses the cached field.
	 */
	private void flush() {
		telSummaryInit();
		emailSummaryInit();
	}

	private void emailSummaryInit() {
		// Uses the cached email_bind_state, so callers reload it from prefs first when it may have
		// changed.
		if (email_bind_state) {
			EditTextPreference_mail.setSummary(R.string.summary_checked);// 已验证
		} else {
			EditTextPreference_mail
					.setSummary(R.string.summary_unchecked);// 未验证
		}
	}

	private void telSummaryInit() {
		// This local reads "obd" fresh and shadows the field, so the field is left untouched; the
		// title uses the cached tel field.
		boolean tel_bind_state = prefs.getBoolean("obd", false);
		tel_state_code = prefs.getInt("tel_bind_state", 100);		
		BLog.i("TAG","tel_state_code:"+tel_state_code+"tel_bind_state:"+tel_bind_state);
		if (tel_bind_state) {
			BLog.i("TAG", "已绑定");
			bindPhonePreference.setTitle(tel);//绑定手机标题
			bindPhonePreference.setSummary(R.string.tel_bind_success);
		} else {
			// Summary mapping: 2 gives unverified, 3 gives send failed, 4 gives already bound, and
			// 100, 0 or any other value gives unbound.
			if (tel_state_code == 100) {
				bindPhonePreference.setSummary(R.string.tel_unbind);
			} else if (tel_state_code == 2) {
				bindPhonePreference.setSummary(R.string.tel_no_check);
				
			} else if (tel_state_code == 0) {
				bindPhonePreference.setSummary(R.string.tel_unbind);
				
			} else if (tel_state_code == 3) {
				bindPhonePreference.setSummary(R.string.tel_bind_failed);// 短信发送失败
				
			} else if (tel_state_code == 4) {
				bindPhonePreference.setSummary(R.string.tel_have_binded);// 已经绑定
				
			} else {
				bindPhonePreference.setSummary(R.string.tel_unbind);
				
			}
		}
	}
	
	/**
	 * Only text starting with "{" is parsed; text that does not parse is dropped silently, and any
	 * other text is shown in a toast after illegal_information.
	 */
	public void dealMsg(String msg) {
		if(msg.startsWith("{"))
		{
			JSONObject json = null;
			try {
				json = new JSONObject(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (json != null) {
				
				try {
					int type = json.getInt("mt");
					// Any reply that carries "mt" cancels the pending timeout and progress before
					// dispatch, whatever its type; a reply without "mt" throws and is caught
					// below, leaving them running.
					if (outtime != null) {
						try {
							outtime.cancel();
						} catch (Exception e) {
						}
						outtime = null;
					}
					
					if (progress != null && progress.isShowing()) {
						progress.cancel();
					}
					
					BLog.i("TAG" , "type:" + type);
					switch (type) {

					case SocketHelper.PHONE:// 手机验证结果
						// Server codes: 0 maps to success, 1 to format error, 4 to already
						// verified, 5 to bound elsewhere, 6 to limit exceeded, and anything else
						// to busy.
						int phoneResult = json.getInt("d");
						BLog.i("TAG" , "bindmt:" + type + ", d:" + json.getInt("d"));
						if (phoneResult == 0) {
							Message message = new Message();
							message.what = TEL_CHECK_SUCCESS;
							handler.sendMessage(message);
						} else if (1 == phoneResult) {
							Message message = new Message();
							message.what = TEL_FORMAT_ERROR;
							handler.sendMessage(message);
							 
						} else if (4 == phoneResult) {
							Message message = new Message();
							message.what = TEL_CHECK_REPEAT;
							handler.sendMessage(message);
						} else if (5 == phoneResult) {
							Message message = new Message();
							message.what = TEL_HAVE_EXIST;
							handler.sendMessage(message);
						} else if (6 == phoneResult) {
							Message message = new Message();
							message.what = TEL_CHECK_BEYOND_LIMIT;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = TEL_CHECK_SERVER_BUSYING;
							handler.sendMessage(message);
						}

						break;

					case SocketHelper.EMAIL:// 邮箱指令返回
						// Server codes: 0 maps to success, 1 to format error, 2 to exists, 5 to
						// already verified, and anything else to busy.
						int emailResult = json.getInt("d");
						if (emailResult == 0) {
							Message message = new Message();
							message.what = EMAIL_CHECK_SUCCESS;
							handler.sendMessage(message);
						} else if (1 == emailResult) {
							Message message = new Message();
							message.what = EMAIL_FORMAT_ERROR;
							handler.sendMessage(message);

						} else if (2 == emailResult) {
							Message message = new Message();
							message.what = EMAIL_HAVE_EXIST;
							handler.sendMessage(message);
						} else if (5 == emailResult) {
							Message message = new Message();
							message.what = EMAIL_CHECK_REPEAT;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = EMAIL_CHECK_SERVER_BUSYING;
							handler.sendMessage(message);
						}
						break;

					case SocketHelper.NAME:// 改名返回
						int nameResult = json.getInt("d");
						BLog.i("TAG" , "mt:"+type+", d:"+json.getInt("d"));
						if (nameResult == 0) {
							Message message = new Message();
							message.what = NAME_CHANGE_SUCCESS;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = NAME_CHANGE_FAILED;
							handler.sendMessage(message);
						}
						
						break;

					case SocketHelper.SMS_ID:// 获取短信验证短信号码
						// Both keys must be present, or getString throws and the whole reply is
						// dropped; an empty number means nothing is stored or sent.
						String smsNumber = json.getString("o");
						String smsContent = json.getString("sn");
						if ("".equals(smsNumber)) {
						} else {
							// The stored time starts the 24-hour window in which the foreign flow
							// reuses this number and text.
							long foreign_check_time = System
									.currentTimeMillis();
							editor = prefs
									.edit();
							editor.putLong("forgien_check_time",
									foreign_check_time);
							editor.putString("foreign_check_sms_number",
									smsNumber);
							editor.putString("foreign_check_sms_text",
									smsContent);
							editor.commit();
							if (Utils.checkSIMCardState(LoginPreference.this)) {
								boolean sendState = Utils.sendSmsMessage(smsNumber, smsContent);
								Bundle bundle = new Bundle();
								bundle.putBoolean("send_message_state", sendState);
								Message message = new Message();
								message.setData(bundle);
								message.what = DEAL_SEND_SMS_MESSAGE;
								handler.sendMessage(message);
							} else {
								new AlertDialog.Builder(LoginPreference.this)
										.setTitle(R.string.error)
										.setMessage(R.string.sim_error)
										.setPositiveButton(R.string.confirm,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												})
										.show();
							}
						}
						break;

					case SocketHelper.EMAIL_STATE:// email 同步
						int syncResult = json.getInt("d");
						if (syncResult==0) {
							// These keys are required by getString and getInt even though only
							// "ml" and "mv" are used, so a reply missing any of them is dropped.
							String psw = json.getString("p");// 密码
							int passwordVersion = json.getInt("pv");// 电脑管家密码版本
							
							String email = json.getString("ml");// 邮箱
							int emailState = json.getInt("mv");// 邮箱验证状态

							boolean newEmailBindState = true;
							if (emailState == 1) {
								newEmailBindState = true;
							} else {
								newEmailBindState = false;
							}

							// Writes and refreshes only when the verified state changes; this
							// local email shadows the field, which FLUSH_ADAPTER reloads.
							if (newEmailBindState != email_bind_state) { // 状态改变，通知显示界面,写文件
								editor = prefs
										.edit();
								editor.putString("email", email);
								editor.putBoolean("ebd",
										newEmailBindState);
								editor.commit();

								Message message = new Message();
								message.what = FLUSH_ADAPTER;
								handler.sendMessage(message);
							}
						}
						break;

					// 设置密码指令返回
					case SocketHelper.PASSWORD:
						// Only codes 0, 1, 3 and 5 post a message; other codes leave no prompt,
						// since the timeout and progress were already cancelled above.
						int passwordResult = json.getInt("d");
						if (passwordResult == 0) {
							Message message = new Message();
							message.what = PASSWORD_SETTING_SUCCESS;
							handler.sendMessage(message);
							
						} else if (1 == passwordResult) {
							Message message = new Message();
							message.what = PASSWORD_FORMAT_ERROR;
							handler.sendMessage(message);
						} else if (3 == passwordResult) {
							Message message = new Message();
							message.what = PASSWORD_REQUEST_TIME_LIMIT;
							handler.sendMessage(message);
						} else if (5 == passwordResult) {
							Message message = new Message();
							message.what = PASSWORD_REQUEST_FAIL;
							handler.sendMessage(message);
						} 
						break;
					//App版本信息
					case SocketHelper.VERSION:
					{
						try
						{
							int ver = json.getInt("ver");
							String url = json.getString("url");
							json.getString("log");
							StringBuffer sb = new StringBuffer().append("");
							// "log" must be an array; its entries are joined with no separator, so
							// ["a","b"] becomes "ab".
							JSONArray logs = json.getJSONArray("log");
							if(logs != null)
							{
								for(int i = 0; i < logs.length(); i++)
								{
									String log = logs.getString(i);
									sb.append(log);// 更新日志
								}
							}
							
							// The update is offered only when the server version differs from
							// Utils.appver and Utils.isNull reports the URL as present.
							if(ver != Utils.appver && (!Utils.isNull(url)))	
							{
								Message verMsg = new Message();
								appver = ver;
								appurl = url;
								applog = sb.toString();	
								verMsg.what = CHECK_VER;
								handler.sendMessage(verMsg);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
					// This type only repeats the timer cancel already done above.
					case 46:
						if(outtime != null){
							try
							{
								outtime.cancel();
							}catch(Exception e)
							{
								
							}
							outtime = null;
						}
					break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		} else {
			// Echoes the raw text after the illegal_information prefix.
			String illegalInfor = getResources().getString(R.string.illegal_information);
			String message = illegalInfor + msg;
			Toast.makeText(LoginPreference.this, message, Toast.LENGTH_LONG).show();	 
		}
	}
	
	protected void onResume() {
		// Created before any request can be made from this screen, since every request path calls
		// progress.show.
		if(progress == null)
		{
			progress = new ProgressDialog(this);
		}
		// Posted on every return to the screen, so summaries reflect prefs written while it was
		// hidden.
		Message msg = new Message();
		msg.what = FLUSH_ADAPTER;
		handler.sendMessage(msg);
		
		super.onResume();
	}
	
	/**
	 * Reassigned to a fresh editor by most writers; each write path calls commit itself.
	 */
	private SharedPreferences.Editor editor;
	private boolean emailstate;
	
	/**
	 * Registered with a null scheduler in onCreate, so onReceive and therefore dealMsg run on the
	 * main thread; blank messages are ignored.
	 */
	public class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String msg = intent.getStringExtra("msg");
			if (msg.trim().length() == 0)
				return;
			dealMsg(msg);
		}
	}

}
