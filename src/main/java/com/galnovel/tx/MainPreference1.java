/*
 * Implements the settings tab: it shows the user's profile summary and phone-binding state, lets
 * the user bind or unbind a phone number and change the password, and opens the other settings
 * screens. onClick builds the dialogs, sends requests through SocketHelper and starts a progress
 * dialog with a timeout task. Server replies arrive as broadcasts to UpdateReceiver, which is
 * registered in onResume and unregistered in onStop. The receiver parses each reply into a
 * ServerRsp and routes it to a deal* method, which posts a code to mHandler. mHandler cancels the
 * progress timer, updates the shared "telephone", "obd" and "tel_bind_state" preferences, and
 * shows the result.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnelin.group.util.GroupUtils;
import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.SmileyParser;
import com.galnovel.tx.download.AutoUpdater;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.LoginSessionManager;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.sms.NotificationPopupWindow;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.DialogButtonHandler;
import com.galnovel.tx.utils.ImageLoader;
import com.galnovel.tx.utils.Utils;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainPreference1 extends BaseActivity implements View.OnClickListener {
	private static final String TAG = MainPreference1.class.getSimpleName();
	/**
	 * These codes are msg.what values that mHandler switches on. The timer tasks and the deal*
	 * methods post them: 0–6 for the bind request, 40–41 for the foreign SMS check, 71–74 for
	 * unbind, 50–53 for the password, and 60–62 for the version check.
	 */
	private static final int TEL_CHECK_TIMEOUT = 0;
	private static final int TEL_CHECK_SUCCESS = 1;
	private static final int TEL_CHECK_SERVER_BUSYING = 2;
	private static final int TEL_FORMAT_ERROR = 3;
	private static final int TEL_CHECK_REPEAT = 4;
	private static final int TEL_HAVE_EXIST = 5;
	private static final int TEL_CHECK_BEYOND_LIMIT = 6;
	private static final int SEND_CHECK_MESSAGE_TIMEOUT = 40;
	private static final int DEAL_SEND_SMS_MESSAGE = 41;
	private static final int PHONE_UNBIND_TIMEOUT = 71;
	private static final int PHONE_UNBIND_SUCCESS = 73;
	private static final int UNBIND_FAILED = 74;
	private static final int PASSWORD_SETTING_SUCCESS = 50;// 表示更新正确
	private static final int PASSWORD_FORMAT_ERROR = 51;// 表示密码格式错误
	private static final int PASSWORD_REQUEST_TIME_LIMIT = 52;// 请求次数超过限制
	private static final int PASSWORD_REQUEST_FAIL = 53;
	private static final int CHECK_VER = 60;
	private static final int CHECK_VER_NOT_NEEDUP = 61;
	private static final int CHECK_VER_TIMEOUT = 62;

	/**
	 * Loaded from "tel_bind_state" by telSummaryInit, with 100 as the default when the key is
	 * absent.
	 */
	private int tel_state_code;
	private SharedPreferences prefs = null;
	private String tel;
	private UpdateReceiver updatereceiver;
	private DeleteReceiver deletereceiver;
	/**
	 * Set when the domestic bind request is sent. TEL_CHECK_SUCCESS and TEL_CHECK_REPEAT copy it
	 * into tel and into "telephone", so a reply handled before any send would store null.
	 */
	private String newTelStr ;
	private LinearLayout pref_userinfo_head;
	private LinearLayout pref_phone;
	private LinearLayout pref_password;
	private LinearLayout pref_settings;
	private LinearLayout pref_help;
	private RelativeLayout pref_logout;
	private LinearLayout pref_save;
	private LinearLayout pref_sell;
	private LinearLayout pref_new;
	private LinearLayout pref_count;
	private LinearLayout pref_about;
	private LinearLayout pref_delete;
	private ImageView head_photo;
	/**
	 * When true, a second password confirm within 60 seconds is stopped by a prompt and the flag
	 * is cleared. The next confirm inside the same window then goes through; a request that is
	 * sent sets the flag back to true.
	 */
	private boolean needcheckchargepassword = true;
	private TextView mAboutVer;

	/**
	 * newappver, appurl and applog are reloaded from preferences in onResume. appver is copied
	 * from Utils.appver in onCreate, and the CHECK_VER case uses all four.
	 */
	private int newappver;
	private String appurl;
	private String applog;
	private int appver;

	private TextView mNickName;
	private TextView mTuixinName;
	private TextView mTuixinNumber;
	private TextView mAddress;
	private ImageView mSex;
	private ImageView mNext;

	private TextView mSettingPhone;// 手机号码
	private View mSetPhoneChecked;
	private View mSetPhoneUnChecked;

	TX me;
	TxData txdata;

	// 提交新密码dialog逻辑
	private AlertDialog telDialog;
	/**
	 * dealChangePwd reads this field's text again when the server answers, so the stored and
	 * forwarded password is whatever the field holds at reply time.
	 */
	private EditText mPassword;
	private SmileyParser sParser;

	/**
	 * Mirrors the "obd" preference: true means the number is treated as bound.
	 */
	private boolean tel_bind_state;
	/**
	 * Created in onCreate and shared by many paths. The CHECK_VER buttons and the click throttles
	 * commit through it and rely on it being non-null.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * The handler is built in a field initializer while the activity is constructed, so it binds
	 * to the main looper and every case below runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every code, including the timeout codes, first stops the progress dialog and its
			// timer. This keeps a late timeout from firing after a reply has already been handled.
			cancelDialogTimer();
			switch (msg.what) {
			case TEL_CHECK_TIMEOUT:
				// flush re-reads the stored phone state and redraws the masked number and the
				// checked or unchecked markers.
				flush();
				Utils.startPromptDialog(MainPreference1.this, R.string.prompt,
						R.string.request_tel_code_outtime);
				break;
			case DEAL_SEND_SMS_MESSAGE:
				cancelDialog();
				// The flag comes either from dealSmsIdentify (the server's "sendState") or from
				// the local SMS send in the foreign path.
				boolean state = msg.getData().getBoolean("send_message_state");
				if (state) {
					// Both branches clear "telephone" and "obd"; they differ only in
					// tel_bind_state, which is 2 when the send succeeded and 3 when it failed.
					editor = prefs.edit();
					editor.putString("telephone", "");
					editor.putInt("tel_bind_state", 2);
					editor.putBoolean("obd", false);
					editor.commit();
				} else {
					// 发送失败
					editor = prefs.edit();
					editor.putString("telephone", "");
					editor.putInt("tel_bind_state", 3);
					editor.putBoolean("obd", false);
					editor.commit();
				}
				Utils.startPromptDialog(MainPreference1.this, R.string.prompt,
						state ? R.string.foreign_sms_sent : R.string.foreign_sms_failed);
				break;

			case SEND_CHECK_MESSAGE_TIMEOUT:
				flush();
				Utils.startPromptDialog(MainPreference1.this, R.string.prompt,
						R.string.foreign_check_code_outtime);
				break;
			case PHONE_UNBIND_TIMEOUT:
				flush();
				Utils.startPromptDialog(MainPreference1.this, R.string.prompt,
						R.string.phone_unbind_outtime);
				break;
			case UNBIND_FAILED:
				flush();
				Utils.startPromptDialog(MainPreference1.this,
						R.string.unbind_failed, R.string.unbind_failed_net);
				break;
			case PHONE_UNBIND_SUCCESS:
				// prefs is set in onCreate; this reload covers a message that arrives while the
				// field is null.
				if (prefs == null) {
					prefs = getSharedPreferences(
							TxData.PREFS_NAME,
							Context.MODE_PRIVATE);
				}
				// Unbinding resets to the default state 100, which telSummaryInit draws as
				// unbound, and an empty string, which showTel draws as a blank number.
				prefs.edit().putString("telephone", "")
						.putInt("tel_bind_state", 100)
						.putBoolean("obd", false).commit();
				showTel("");
				flush();
				Toast.makeText(MainPreference1.this,
						R.string.phone_unbind_success, Toast.LENGTH_LONG)
						.show();
				break;
			case TEL_CHECK_SUCCESS:
				BLog.i("TAG", "......................1");
				BLog.i("TAG", "......................2");
				// The time is stored as "tel_check_time". Within 24 hours of it, tapping the phone
				// row skips the input dialog and goes straight to TelCheckActivity.
				long tel_check_time = System.currentTimeMillis();
				tel = newTelStr;
				tel_bind_state = false;
				editor = prefs.edit();
				editor.putString("telephone", newTelStr);
				editor.putLong("tel_check_time", tel_check_time);
				editor.putBoolean("obd", false);
				editor.putInt("tel_bind_state", 2);
				editor.commit();
				// This dialog's OK button also cancels the still-open input dialog before starting
				// TelCheckActivity, where the code is entered.
				final Dialog confirmDialog = new Dialog(MainPreference1.this);
				confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				confirmDialog.setContentView(R.layout.telephone_check_dialog);
				Button ok = (Button) confirmDialog
						.findViewById(R.id.check_tel_confirm);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog.dismiss();
						if (telDialog != null && telDialog.isShowing())
							telDialog.cancel();
						Intent intent = new Intent(MainPreference1.this,
								TelCheckActivity.class);
						startActivity(intent);
					}
				});
				confirmDialog.show();
				break;
			case TEL_CHECK_SERVER_BUSYING:
				// The value is read and written back unchanged, so this case, like the
				// format-error, already-exists and beyond-limit cases below, only shows its
				// prompt.
				int server_busying = prefs.getInt("tel_bind_state", 100);
				editor = prefs.edit();
				editor.putInt("tel_bind_state", server_busying);
				editor.commit();
				Utils.startPromptDialog(MainPreference1.this, R.string.prompt,
						R.string.server_busying);
				break;
			case TEL_FORMAT_ERROR:
				int tel_format_error = prefs.getInt("tel_bind_state", 100);
				editor = prefs.edit();
				editor.putInt("tel_bind_state", tel_format_error);
				editor.commit();
				Utils.startPromptDialog(MainPreference1.this,
						R.string.error, R.string.telephone_wrong);
				break;
			case TEL_CHECK_REPEAT:
				// The server reports the number as already bound to this account, so it is stored
				// as bound ("obd" true, state 1) and the checked marker is shown at once.
				tel = newTelStr;
				tel_bind_state = true;
				editor = prefs.edit();
				editor.putString("telephone", tel);
				editor.putInt("tel_bind_state", 1);
				editor.putBoolean("obd", true);
				editor.commit();
				Utils.startPromptDialog(MainPreference1.this,
						R.string.prompt, R.string.telephone_check_repeat);
				showTel(tel);
				mSetPhoneUnChecked.setVisibility(View.GONE);
				mSetPhoneChecked.setVisibility(View.VISIBLE);
				break;
			case TEL_HAVE_EXIST:
				int tel_have_exist = prefs.getInt("tel_bind_state", 100);
				editor = prefs.edit();
				editor.putInt("tel_bind_state", tel_have_exist);
				editor.commit();
				Utils.startPromptDialog(MainPreference1.this, R.string.prompt,
						R.string.tel_have_exist);
				break;
			case TEL_CHECK_BEYOND_LIMIT:
				int tel_beyond_limit = prefs.getInt("tel_bind_state", 100);
				editor = prefs.edit();
				editor.putInt("tel_bind_state", tel_beyond_limit);
				editor.commit();
				Utils.startPromptDialog(MainPreference1.this, R.string.prompt,
						R.string.tel_check_beyond_limit);
				break;
			case PASSWORD_SETTING_SUCCESS:
				// telDialog here is the password dialog built by the password row, provided no
				// phone dialog was built after it.
				if (telDialog.isShowing()) {
					telDialog.cancel();
				}
				telDialog.cancel();
				Toast.makeText(MainPreference1.this, R.string.pw_update_success_prompt, Toast.LENGTH_LONG)
				.show();
				break;
			case PASSWORD_FORMAT_ERROR:
				Toast.makeText(MainPreference1.this, R.string.pw_format_error_prompt, Toast.LENGTH_LONG)
				.show();
				break;
			case PASSWORD_REQUEST_TIME_LIMIT:
				Toast.makeText(MainPreference1.this, R.string.pw_request_time_limit_prompt, Toast.LENGTH_LONG)
				.show();
				break;
			case PASSWORD_REQUEST_FAIL:
				Toast.makeText(MainPreference1.this, R.string.pw_request_failed_prompt, Toast.LENGTH_LONG)
				.show();
				break;
			case CHECK_VER_NOT_NEEDUP:
				Utils.startPromptDialog(MainPreference1.this, R.string.prompt,
						R.string.check_new_versoin_not_need_updata);
				break;
			case CHECK_VER:
				// AutoUpdater.isUping keeps two update dialogs from stacking. The confirm button
				// leaves the flag set while AutoUpdater.CheckForUpdate runs; cancel clears it.
				// Both buttons record appver under "oldver".
				if (!AutoUpdater.isUping) {
					AutoUpdater.isUping = true;
					new AlertDialog.Builder(MainPreference1.this).setTitle(
							R.string.up_prompt).setCancelable(false).setMessage(
							applog).setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AutoUpdater.CheckForUpdate(
											MainPreference1.this, appurl,
											applog, appver);
									editor.putInt("oldver", appver);
									editor.commit();
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {
									dialog.cancel();
									AutoUpdater.isUping = false;
									editor.putInt("oldver", appver);
									editor.commit();
								}
							}).show();
				}
				break;
			case CHECK_VER_TIMEOUT:
				Utils.startPromptDialog(MainPreference1.this, R.string.prompt,
						R.string.request_check_ver_outtime);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Maps the bind reply's status code to a handler code. A null reply or an unlisted status
	 * posts nothing, so the progress dialog stays until its 30-second task posts
	 * TEL_CHECK_TIMEOUT.
	 */
	private void dealBindMobile(ServerRsp rsp) {
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				handleMessage(TEL_CHECK_SUCCESS);
				break;
			case REQ_THAN_LIMIT:
				handleMessage(TEL_CHECK_BEYOND_LIMIT);
				break;
			case SERVER_BUSY:
				handleMessage(TEL_CHECK_SERVER_BUSYING);
				break;
			case MOBILE_INVALID:
				handleMessage(TEL_FORMAT_ERROR);
				break;
			case MOBILE_HAS_BINDED:
				handleMessage(TEL_CHECK_REPEAT);
				break;
			case OTHER_BIND_THIS_MOBILE:
				handleMessage(TEL_HAVE_EXIST);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs on the main thread from UpdateReceiver. It stops the progress timer itself before
	 * deciding, so a server failure and a timeout show the same PASSWORD_REQUEST_FAIL toast.
	 */
	private void dealChangePwd(ServerRsp rsp) {
		cancelDialogTimer();
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				//update password
				prefs.edit()
					.putString("password",
							mPassword.getEditableText().toString())
					.commit();
				prefs.edit()
				.putString("inputpassword",
						mPassword.getEditableText().toString())
						.commit();
				LoginSessionManager.getLoginSessionManager(txdata).changePassword(mPassword.getEditableText().toString());
				
				handleMessage(PASSWORD_SETTING_SUCCESS);
				
				//修改登录界面上的的当前帐号的密码
				String more_accounts = prefs.getString("more_user_251", "");
				
				if (!Utils.isNull(more_accounts)) {
					//easy account split way
					String separator = "\ufffd#\ufffd";

					String[] accountsArray = more_accounts.split(separator);

					for (int i = 0; i < accountsArray.length; i++) {
						if(!Utils.isNull(accountsArray[i])) {
							String splitter = "\ufffd";
							String[] account = accountsArray[i].split(splitter);
							String accountStr = account[0];			//account str
							String passwordStr = account.length<2?account[0]:account[1];	//password str
							
							// Only the entry whose account equals this user's partner_id is
							// rewritten, and the loop stops at the first match. For example,
							// account 12345 with old password "old" becomes 12345 + splitter + the
							// new text.
							if (accountStr.equals(TxData.getTxMe().partner_id + "")) {
								String value = Utils.filterSpecial(accountStr + splitter + passwordStr);

								if (!Utils.isNull(value)) {
									String newpw = accountStr + splitter + mPassword.getEditableText().toString();
									// The filtered old entry is used as the regex of replaceAll.
									// quoteReplacement keeps any '$' or '\' in the new password
									// literal in the replacement.
									more_accounts = more_accounts.replaceAll(value, Matcher.quoteReplacement(newpw));
								}
								break;
							}
						}
					}
				}
				
				// The list is written back even when no entry matched, in which case the stored
				// value does not change.
				prefs.edit()
				.putString("more_user_251", more_accounts)
				.commit();
				break;
			case PWD_INVALID:
				handleMessage(PASSWORD_FORMAT_ERROR);
				break;
			case REQ_THAN_LIMIT:
				handleMessage(PASSWORD_REQUEST_TIME_LIMIT);
				break;
			case OPT_FAILED:
				handleMessage(PASSWORD_REQUEST_FAIL);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * On RSP_OK the server's "sendState" (default false) is forwarded as DEAL_SEND_SMS_MESSAGE.
	 * OPT_FAILED stops the timer and shows the SIM error, and any other status leaves the progress
	 * dialog to time out.
	 */
	private void dealSmsIdentify(ServerRsp rsp) {
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				Message msg = mHandler.obtainMessage(DEAL_SEND_SMS_MESSAGE);
				msg.getData().putBoolean("send_message_state", rsp.getBoolean("sendState", false));
				mHandler.sendMessage(msg);
				break;
			case OPT_FAILED:
				cancelDialogTimer();
				Utils.startPromptDialog(MainPreference1.this, R.string.error, R.string.sim_error);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Any status other than RSP_OK counts as a failed unbind. A null reply posts nothing and
	 * leaves the 30-second PHONE_UNBIND_TIMEOUT to end the wait.
	 */
	private void dealUnbindMobile(ServerRsp rsp) {
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				handleMessage(PHONE_UNBIND_SUCCESS);
				break;
			default:
				handleMessage(UNBIND_FAILED);
				break;
			}
		}
	}

	private boolean isCN;
	private ArrayAdapter<String> adapter;

	public void getPreference(String pre, int value, Preference preference) {
		getResources().getString(value);
	}

	/**
	 * The handler uses this after timeouts and failures to redraw the phone row from storage
	 * instead of from in-memory fields.
	 */
	private void flush() {
		telSummaryInit();
	}

	/**
	 * Posts the code instead of running it inline, so each deal* method returns before the UI
	 * changes. The message carries only what, with no data bundle.
	 */
	private void handleMessage(int state) {
		Message msg = new Message();
		msg.what = state;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by the clicked row's view id; every row was given this listener in onCreate.
		BLog.i("TAG", "preference is clicked");
		switch (v.getId()) {
		case R.id.pre_logout_style_2:
			GroupUtils.showDialog(this, R.string.logout_prompt, R.string.dialog_okbtn,
					R.string.dialog_nobtn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Exit runs only after the user confirms the logout dialog, and it is
							// handed the shared preferences editor from getEditor.
							Utils.exitProcessLogic(txdata, MainPreference1.this, getEditor());
						}
					});
			break;
		case R.id.userinfo_settings_userinfo:// 个人资料设置
			BLog.i("TAG", "个人资料设置");
			Intent intent = new Intent(MainPreference1.this,
					UserInfoActivity.class);
			// UserInfoActivity receives the extra "pblicinfo" set to 100.
			intent.putExtra("pblicinfo", 100);
			startActivity(intent);
			break;
		case R.id.pre_phone_style:
			// State is re-read from preferences on every tap, because handler cases and other
			// screens may have changed it since onResume.
			tel = prefs.getString("telephone", "");
			tel_bind_state = prefs.getBoolean("obd", false);
			long tel_check_time = prefs.getLong("tel_check_time", 0);
			long current_time = System.currentTimeMillis();
			// a code was requested for this number within the last 24 hours and is not confirmed yet
			boolean isCheck = !"".equals(tel)
					&& (current_time - tel_check_time) < (24 * 60 * 60 * 1000)
					&& !tel_bind_state;
			// For example, a number saved 2 hours ago with "obd" false gives isCheck true and
			// opens TelCheckActivity. After 25 hours, or once bound, the dialog is built instead.
			if (isCheck) {
				Intent telCheckIntent = new Intent(MainPreference1.this,
						TelCheckActivity.class);
				startActivity(telCheckIntent);
			} else {
				telDialog = new AlertDialog.Builder(MainPreference1.this)
						.create();
				// An unbound user gets a number entry with a country spinner; a bound user gets
				// the read-only number with an unbind button.
				if (!tel_bind_state) {
					telDialog.setTitle(R.string.check_tel_button);
					// The first three IMSI digits pick the path. A null IMSI keeps cc "460" and
					// isCN true. Any other prefix sets isCN false and preselects the spinner at
					// Utils.getMccPos(cc); for example, a prefix of 310 gives getMccPos(310).
					String imsi = Utils.getIMSI(MainPreference1.this);
					String cc = "460";
					isCN = true;
					if (imsi != null) {
						cc = imsi.substring(0, 3);
					}
					int index = 0;
					if (imsi != null && !imsi.startsWith("460")) {
						isCN = false;
						index = Utils.getMccPos(Integer.parseInt(cc));
					}
					Spinner countrySpinner = new Spinner(this);
					// The adapter is built once and reused by every later dialog.
					if (adapter == null) {
						adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item,
								Utils.country);
						adapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					}
					countrySpinner.setPrompt(getString(R.string.country));
					countrySpinner.setAdapter(adapter);
					countrySpinner.setSelection(index, true);
					// Both callbacks are empty, so the selected country is not read anywhere in
					// this file.
					countrySpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {
								}
							});

					LinearLayout layout = new LinearLayout(this);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layout.setLayoutParams(lp);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(10, 10, 10, 10);

					final EditText telText = new EditText(this);
					telText.setSingleLine(true);
					telText.setInputType(InputType.TYPE_CLASS_NUMBER);
					TextView tip = new TextView(this);
					tip.setText(R.string.country);
					tip.setTextSize(12);
					layout.addView(telText);
					layout.addView(tip);
					layout.addView(countrySpinner);
					telDialog.setView(layout);

					// The stored number is pre-filled so the user can resend for it.
					if (!"".equals(tel)) {
						telText.setText(tel);
					}

					String message = getResources().getString(
							R.string.get_check_code);

					String cancel = getResources().getString(
							R.string.cancel);
					telDialog.setButton(message,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {

									// The domestic path validates and sends the number here; the
									// foreign path opens an SMS dialog instead.
									if (isCN) {
										final String tel_check = telText
												.getText().toString()
												.trim();

										if ("".equals(tel_check)
												|| tel_check.trim()
														.length() <= 0) {
											Toast
													.makeText(
															MainPreference1.this,
															R.string.insert_tel_prompt,
															Toast.LENGTH_SHORT)
													.show();
										} else {

											// The input is normalised by Utils.get11Number and
											// then tested with find() against the regex in
											// R.string.regex_telephone_validation.
											String telNumber = Utils
													.get11Number(tel_check);

											boolean tel_state = Pattern
													.compile(
															getResources()
																	.getString(
																			R.string.regex_telephone_validation))
													.matcher(telNumber).find();
											if (!tel_state) {
												Toast
														.makeText(
																MainPreference1.this,
																R.string.tel_format_error,
																Toast.LENGTH_SHORT)
														.show();
											} else {
												// This is a 60-second throttle. If the last send was
												// 45 s ago, diff 45000 ≤ 60000 shows the too-fast
												// toast and nothing is sent. The default of 0 lets
												// the first send pass.
												long tel_check_click_time = prefs
														.getLong(
																"tel_check_click_time",
																0);
												long diff = System
														.currentTimeMillis()
														- tel_check_click_time;
												if (diff <= 60 * 1000) {
													Toast
															.makeText(
																	MainPreference1.this,
																	R.string.check_tel_fast,
																	Toast.LENGTH_SHORT)
															.show();
												} else {

													telDialog.cancel();

													String request = getResources()
															.getString(
																	R.string.request_check_code);

													// The number is saved and shown before the server
													// answers; a failed reply leaves it stored with
													// "obd" unchanged.
													prefs
															.edit()
															.putString(
																	"telephone",
																	telNumber)
															.commit();

													showTel(telNumber);

													// The 30-second task posts TEL_CHECK_TIMEOUT. A
													// reply that arrives first reaches mHandler, which
													// cancels this timer.
													showDialogTimer(
															MainPreference1.this,
															0,
															request,
															30 * 1000,
															new BaseActivity.BaseTimerTask() {

																public void run() {
																	super
																			.run();
																	Message msg = new Message();
																	msg.what = TEL_CHECK_TIMEOUT;
																	mHandler
																			.sendMessage(msg);
																}
															}).show();

													SocketHelper
															.getSocketHelper(
																	txdata)
															.sendBindPhone(
																	telNumber);

													// newTelStr is set after the send, but the reply
													// broadcast is also delivered on the main thread,
													// after this click handler returns, so the handler
													// sees the new value.
													newTelStr = telNumber;

													if (editor == null)
														editor = prefs
																.edit();
													long click_time = System
															.currentTimeMillis();
													// The click time is recorded only for a request that
													// was actually sent, so failed validation does not
													// start the 60-second wait.
													editor
															.putLong(
																	"tel_check_click_time",
																	click_time);
													editor.commit();
												}
											}
										}
									} else {
										// Foreign path: the input dialog is closed and replaced by
										// a dialog that starts SMS verification.
										telDialog.cancel();
										// 处理国外用户发送验证短信
										AlertDialog.Builder foreign_telDialogBuilder = new AlertDialog.Builder(
												MainPreference1.this);
										AlertDialog foreign_telDialog = foreign_telDialogBuilder
												.create();
										foreign_telDialog
												.setTitle(R.string.check_tel_button);
										foreign_telDialog
												.setMessage(getResources()
														.getString(
																R.string.foreign_check_tel_text));
										foreign_telDialog
												.setButton(
														getResources()
																.getString(
																		R.string.foreign_check_button_text),
														new DialogInterface.OnClickListener() {

															public void onClick(
																	DialogInterface dialog,
																	int which) {
																if (Utils
																		.checkNetworkAvailable(MainPreference1.this)) {
																	String request = getResources()
																			.getString(
																					R.string.foreign_check_code_request);
																	showDialogTimer(
																			MainPreference1.this,
																			0,
																			request,
																			30 * 1000,
																			new BaseActivity.BaseTimerTask() {

																				public void run() {
																					super
																							.run();
																					Message msg = new Message();
																					msg.what = SEND_CHECK_MESSAGE_TIMEOUT;
																					mHandler
																							.sendMessage(msg);
																				}
																			})
																			.show();
																	// If "forgien_check_time" is under 24 hours old, the
																	// cached SMS number and text are used and the SMS is
																	// sent from the device. Otherwise the server is
																	// asked through sendSmsIdentification, and its reply
																	// comes back through dealSmsIdentify.
																	long foreign_check_time = prefs
																			.getLong(
																					"forgien_check_time",
																					0);
																	boolean checkExpired = (System
																			.currentTimeMillis() - foreign_check_time) > 24 * 60 * 60 * 1000;
																	if (!checkExpired) {
																		String sms_number = prefs
																				.getString(
																						"foreign_check_sms_number",
																						"");
																		String sms_text = prefs
																				.getString(
																						"foreign_check_sms_text",
																						"");
																		if (!"".endsWith(sms_number)) {
																			showTel(sms_number);

																			// Without a usable SIM, an error dialog is shown and
																			// no message is posted, so the progress dialog stays
																			// until its 30-second SEND_CHECK_MESSAGE_TIMEOUT.
																			boolean checkState = Utils
																					.checkSIMCardState(MainPreference1.this);
																			if (checkState) {
																				boolean isSuccess = Utils
																						.sendSmsMessage(
																								sms_number,
																								sms_text);
																				Bundle data = new Bundle();
																				data
																						.putBoolean(
																								"send_message_state",
																								isSuccess);
																				Message msg = new Message();
																				msg
																						.setData(data);
																				msg.what = DEAL_SEND_SMS_MESSAGE;
																				mHandler
																						.sendMessage(msg);

																			} else {
																				new AlertDialog.Builder(
																						MainPreference1.this)
																						.setTitle(
																								R.string.error)
																						.setMessage(
																								R.string.sim_error)
																						.setPositiveButton(
																								R.string.confirm,
																								new DialogInterface.OnClickListener() {
																									public void onClick(
																											DialogInterface dialog,
																											int whichButton) {
																										dialog
																												.cancel();
																									}
																								})
																						.show();
																			}
																		}
																	} else {
																		SocketHelper
																				.getSocketHelper(
																						txdata)
																				.sendSmsIdentification();
																	}
																} else {
																	Toast
																			.makeText(
																					MainPreference1.this,
																					R.string.net_not_support,
																					Toast.LENGTH_SHORT)
																			.show();
																}
															}
														});
										foreign_telDialog.setButton2(
												getResources().getString(
														R.string.cancel),
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												});

										// Reflection swaps the handler held in the dialog's
										// internal "mAlert" object for a DialogButtonHandler built
										// on this dialog. Any failure, such as a missing field, is
										// ignored and the dialog is shown with its default
										// handler.
										try {
											Field field = foreign_telDialog
													.getClass()
													.getDeclaredField(
															"mAlert");
											field.setAccessible(true);
											Object alert = field
													.get(foreign_telDialog);
											Field fieldHandler = alert
													.getClass()
													.getDeclaredField(
															"mHandler");
											fieldHandler.setAccessible(true);
											fieldHandler
													.set(
															alert,
															new DialogButtonHandler(
																	foreign_telDialog));
										} catch (Exception e) {
										}

										foreign_telDialog.show();
									}
								}
							});
					// Cancel only closes the dialog and leaves all stored phone state untouched.
					telDialog.setButton2(cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									telDialog.cancel();
								}
							});
					try {
						Field field = telDialog.getClass().getDeclaredField(
								"mAlert");
						field.setAccessible(true);
						Object alert = field.get(telDialog);
						Field fieldHandler = alert.getClass()
								.getDeclaredField("mHandler");
						fieldHandler.setAccessible(true);
						fieldHandler.set(alert, new DialogButtonHandler(
								telDialog));
					} catch (Exception e) {
					}
					telDialog.show();
				} else {
					
					// The bound number is shown from "telephone" in a disabled field, so it cannot
					// be edited here; the positive button opens PhoneDialogClick.
					EditText telText = new EditText(this);
					telText.setSingleLine();
					telText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
					telText.setText(prefs.getString("telephone", ""));
					telText.setEnabled(false);
					telDialog.setTitle(R.string.prompt);
					telDialog.setView(telText);
					telDialog
							.setButton(
									getResources()
											.getString(
													R.string.pref_login_unbind_dialog_title),
									new PhoneDialogClick());
					telDialog.setButton2(getResources().getString(
							R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
					telDialog.show();
				}
			}
			break;
		case R.id.pre_password_style:
			// 重置密码
			if (!Utils.checkNetworkUsable(MainPreference1.this)) {
				Toast.makeText(MainPreference1.this, R.string.msg_nonetstr,
						Toast.LENGTH_SHORT).show();
			} else {
				telDialog = new AlertDialog.Builder(MainPreference1.this)
						.create();
				telDialog.setTitle(R.string.pref_login_bind_password_title);
				// A fresh field is created on each tap, replacing the one dealChangePwd would read
				// for an earlier request still waiting for a reply.
				mPassword = new EditText(this);
				mPassword.setSingleLine();
				telDialog.setView(mPassword);

				String confirm = getResources().getString(R.string.confirm);
				telDialog.setButton(confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The throttle uses "password_check_click_time". A confirm within 60 s of
						// the last recorded one shows a prompt once and clears
						// needcheckchargepassword, so the following confirm goes through.
						long password_check_click_time = System
								.currentTimeMillis();
						long diff = password_check_click_time
								- prefs.getLong("password_check_click_time", 0);
						if (needcheckchargepassword && diff <= 60 * 1000) {
							Utils.startPromptDialog(MainPreference1.this,
									R.string.prompt, R.string.check_tel_fast);
							needcheckchargepassword = false;
						} else {

							// The time is recorded before validation, so an invalid entry still
							// starts a new 60-second window.
							if (editor == null)
								editor = prefs.edit();
							editor.putLong("password_check_click_time",
									password_check_click_time);
							editor.commit();
							String passw = mPassword.getEditableText()
									.toString();
							if (passw == null || "".equals(passw)
									|| passw.length() < 1) {
								Toast
										.makeText(MainPreference1.this,
												R.string.pw_needed_prompt,
												Toast.LENGTH_LONG).show();
							} else { // Check whitespace
								if (passw.indexOf(" ") == -1) {
									// Check minimum length
									if (passw.length() < 6) {
										Toast
												.makeText(MainPreference1.this,
														R.string.pw_min_length_prompt,
														Toast.LENGTH_LONG)
												.show();
										return;
									}

									if (passw.length() <= 20) {
										boolean isChineseExist = false;
										// Each character is tested on its own against the CJK
										// range, and the loop stops at the first hit.
										for (int i = 0; i < passw.length(); i++) {
											if (passw.substring(i, i + 1)
													.matches("[\\u4e00-\\u9fa5]+")) {
												isChineseExist = true;
												break;
											}
										}

										// Check Chinese in password
										if (isChineseExist) {
											Toast
													.makeText(
															MainPreference1.this,
															R.string.pw_has_chinese_prompt,
															Toast.LENGTH_LONG)
													.show();
											return;
										}

										String request = getString(R.string.pw_is_uploading_prompt);
										// On timeout the task posts PASSWORD_REQUEST_FAIL, the
										// same toast as the server's OPT_FAILED reply.
										showDialogTimer(MainPreference1.this,
												0, request, 30 * 1000,
												new BaseActivity.BaseTimerTask() {
													public void run() {
														super.run();
														Message msg = new Message();
														msg.what = PASSWORD_REQUEST_FAIL;
														mHandler
																.sendMessage(msg);
													}
												}).show();
										SocketHelper.getSocketHelper(txdata)
												.sendPassword(passw);
										needcheckchargepassword = true;

									} else {
										Toast
												.makeText(MainPreference1.this,
														R.string.pw_max_length_prompt,
														Toast.LENGTH_LONG)
												.show();
									}
								} else {
									Toast
											.makeText(MainPreference1.this,
													R.string.pw_has_space_prompt,
													Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				});

				String cancel = getResources().getString(R.string.cancel);
				telDialog.setButton2(cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Toggles the soft keyboard from a Timer thread 500 ms after the dismiss.
						new Timer().schedule(new TimerTask() {
							public void run() {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}, 500);
						dialog.dismiss();

					}
				});
				// The same reflective handler swap as the phone dialogs, with failures ignored.
				try {
					Field field = telDialog.getClass().getDeclaredField(
							"mAlert");
					field.setAccessible(true);
					Object alert = field.get(telDialog);
					Field fieldHandler = alert.getClass().getDeclaredField(
							"mHandler");
					fieldHandler.setAccessible(true);
					fieldHandler.set(alert, new DialogButtonHandler(telDialog));
				} catch (Exception e) {
				}
				telDialog.show();
				// After the dialog is shown, the soft keyboard is toggled with a 500 ms delay.
				new Timer().schedule(new TimerTask() {
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}, 500);
			}
			break;
		case R.id.pre_settings_style:
			// 设置
			BLog.i("TAG", "提醒设置");
			intent = new Intent(MainPreference1.this,
					SettingsPreference.class);
			startActivity(intent);
			break;
		case R.id.pre_save_style:
			// 节省流量
			BLog.i("TAG", "流量节省设置");
			intent = new Intent(MainPreference1.this, SavePreference.class);
			startActivity(intent);
			break;
		case R.id.pre_new_style:
			// 引导页面
			intent = new Intent(MainPreference1.this,
					TutorialTeachActivity.class);
			startActivity(intent);
			break;
		case R.id.pre_help_style:
			// 帮助文档
			BLog.i("TAG", "常见问题");
			Intent helpintent = new Intent(MainPreference1.this,
					HelpActivity.class);
			startActivity(helpintent);
			break;
		case R.id.pre_sell_style:
			intent = new Intent(MainPreference1.this, SellActivity.class);
			startActivity(intent);
			break;
		case R.id.pre_count_style:
			// 流量统计
			BLog.i("TAG", "流量统计");
			intent = new Intent(MainPreference1.this, TrafficActivity.class);
			startActivity(intent);
			break;
		// Success is reported by DeleteReceiver on "obnelin.clear.avatar.ok", which stops this
		// dialog. If no broadcast arrives within 15 s, the task shows the failure toast through
		// runOnUiThread.
		case R.id.pre_delete_style:
			showDialogTimer(this, 0, R.string.delele_file_ing, 15 * 1000,
					new BaseTimerTask() {
						public void run() {
							super.run();
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(MainPreference1.this,
											R.string.delele_failed, Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}).show();
			Utils.clearSdFile(txdata);
			break;
		case R.id.pre_about_style:
			BLog.i("TAG", "关于");
			intent = new Intent(MainPreference1.this,
					AboutActivity1.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * The null checks make repeated onResume calls no-ops. onStop unregisters both receivers and
	 * nulls them, so the next onResume registers them again.
	 */
	private void registReceiver() {
		if (updatereceiver == null) {
			updatereceiver = new UpdateReceiver();
			IntentFilter filter = new IntentFilter();
			// These four actions must match the strings that UpdateReceiver compares against when
			// it dispatches.
			filter.addAction("com.obnelin.change.pwd.rsp");
			filter.addAction("com.obnelin.bind.mobile.rsp");
			filter.addAction("com.obnelin.unbind.mobile.rsp");
			filter.addAction("com.obnelin.sms.identify.rsp");
			registerReceiver(updatereceiver, filter);
		}

		if (deletereceiver == null) {
			deletereceiver = new DeleteReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("obnelin.clear.avatar.ok");
			registerReceiver(deletereceiver, filter);
		}
	}

	/**
	 * Ends the delete progress dialog and its timer, then confirms the deletion with a toast.
	 */
	public class DeleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelDialogTimer();
			Toast.makeText(MainPreference1.this, R.string.delele_success,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Parses the intent into a ServerRsp once and dispatches on the action string. The deal*
	 * methods receive whatever getServerRsp returns, including null, and they check for null.
	 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ServerRsp rsp = Utils.getServerRsp(intent);
			if ("com.obnelin.change.pwd.rsp".equals(intent.getAction())) {
				dealChangePwd(rsp);
			} else if ("com.obnelin.bind.mobile.rsp".equals(intent.getAction())) {
				dealBindMobile(rsp);
			} else if ("com.obnelin.unbind.mobile.rsp".equals(intent.getAction())) {
				dealUnbindMobile(rsp);
			} else if ("com.obnelin.sms.identify.rsp".equals(intent.getAction())) {
				dealSmsIdentify(rsp);
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, which the platform requires for
		// window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		TxData.addActivity(this);
		txdata = (TxData) getApplication();
        // Either layout must contain every id looked up below, because the views are used without
        // null checks.
        if (txdata.isOtherAccount()) {
			setContentView(R.layout.tab_settings_otheraccount);
		} else {
			setContentView(R.layout.tab_settings);
		}

		me = TxData.getTxMe();
		prefs = getSharedPreferences(TxData.PREFS_NAME,
				Context.MODE_PRIVATE);
		editor = prefs.edit();
		sParser = Utils.getSmileyParser(this);
		mAboutVer = (TextView) this.findViewById(R.id.aboutver);
		mNext = (ImageView)findViewById(R.id.con_info_next);
		mNickName = (TextView) this.findViewById(R.id.con_info_user_name);
		mTuixinNumber = (TextView) this
				.findViewById(R.id.con_info_tuixin_id_context);
		mTuixinName = (TextView) this.findViewById(R.id.con_info_tuixin_id);
		mAddress = (TextView) this.findViewById(R.id.con_info_user_address);
		mSex = (ImageView) this.findViewById(R.id.con_info_user_sex);
		head_photo = (ImageView) this.findViewById(R.id.con_info_user_head);
		mSettingPhone = (TextView) findViewById(R.id.mSettingPhone);
		mSetPhoneChecked = findViewById(R.id.mSetPhoneChecked);
		mSetPhoneUnChecked = findViewById(R.id.mSetPhoneUnChecked);

		// here set head image;
		String photo_url = prefs.getString("avatar_url", "");
		if (!Utils.isNull(photo_url)) {
			ImageLoader.getInstance(txdata).loadImage(txdata.getUserID(),
					photo_url, head_photo, R.drawable.defaultgrid);
		}

		pref_userinfo_head = (LinearLayout) this
				.findViewById(R.id.userinfo_settings_userinfo);
		pref_phone = (LinearLayout) this.findViewById(R.id.pre_phone_style);

		pref_password = (LinearLayout) this
				.findViewById(R.id.pre_password_style);
		pref_settings = (LinearLayout) this
				.findViewById(R.id.pre_settings_style);
		pref_save = (LinearLayout) this.findViewById(R.id.pre_save_style);
		pref_about = (LinearLayout) this.findViewById(R.id.pre_about_style);
		pref_count = (LinearLayout) this.findViewById(R.id.pre_count_style);
		pref_sell = (LinearLayout) this.findViewById(R.id.pre_sell_style);
		pref_new = (LinearLayout) this.findViewById(R.id.pre_new_style);
		pref_help = (LinearLayout) this.findViewById(R.id.pre_help_style);
		pref_delete = (LinearLayout) this.findViewById(R.id.pre_delete_style);
		pref_logout = (RelativeLayout) findViewById(R.id.pre_logout_style_2);
		appver = Utils.appver;

		pref_userinfo_head.setOnClickListener(this);
		pref_phone.setOnClickListener(this);
		pref_password.setOnClickListener(this);
		pref_settings.setOnClickListener(this);
		pref_save.setOnClickListener(this);
		pref_about.setOnClickListener(this);
		pref_count.setOnClickListener(this);
		pref_sell.setOnClickListener(this);
		pref_new.setOnClickListener(this);
		pref_help.setOnClickListener(this);
		pref_delete.setOnClickListener(this);
		pref_logout.setOnClickListener(this);
	}

	/**
	 * Shows the first 3 and last 4 digits, for example "12345678901" becomes "123****8901". A
	 * non-empty number shorter than 11 leaves the previous text on screen.
	 */
	private void showTel(String tel){
		if (tel==null || "".equals(tel)) {
			mSettingPhone.setText("");
		} else if (tel.length() >= 11) {
			String head = tel.substring(0, 3);
			String tail = tel.substring(tel.length() - 4, tel.length());
			mSettingPhone.setText(head + "****" + tail);
		}
	}
	
	/**
	 * "obd" true shows the checked marker. Otherwise state 100 shows unchecked and 4 shows
	 * checked, while 0, 2, 3 and any other value leave the markers as they are.
	 */
	private void telSummaryInit(){
		tel = prefs.getString("telephone", "");
		showTel(tel);
		boolean obd = prefs.getBoolean("obd", false);
		tel_state_code = prefs.getInt("tel_bind_state", 100);
		BLog.i("TAG", "tel_state_code:" + tel_state_code + "tel_bind_state:"+obd);
		if (obd) {
			BLog.i("TAG", "已绑定");
			mSetPhoneUnChecked.setVisibility(View.GONE);
			mSetPhoneChecked.setVisibility(View.VISIBLE);
			return;
		} else {
			if (tel_state_code == 100){
				mSetPhoneUnChecked.setVisibility(View.VISIBLE);
				mSetPhoneChecked.setVisibility(View.GONE);
			}else if (tel_state_code == 2 
					|| tel_state_code == 0 
					|| tel_state_code == 3){
				// these states leave the views unchanged
			} else if (tel_state_code == 4){
				mSetPhoneUnChecked.setVisibility(View.GONE);
				mSetPhoneChecked.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		// The new-version badge appears only when an update URL is stored and "updata_ver" is
		// greater than Utils.appver.
		newappver = prefs.getInt("updata_ver", 0);
		appurl = prefs.getString("updta_url", "");
		applog = prefs.getString("updata_log", "");
		BLog.i(TAG, "newappver" + newappver);
		BLog.i(TAG, "appurl" + appurl);
		BLog.i(TAG, "applog" + applog);
		if (!Utils.isNull(appurl) && newappver > Utils.appver) {
			mAboutVer.setBackgroundResource(R.drawable.new_ver);
			mAboutVer.setVisibility(View.VISIBLE);
		} else {
			mAboutVer.setVisibility(View.GONE);
		}
		// Receivers are registered on every resume, to pair with the unregister calls in onStop.
		registReceiver();
		super.onResume();
		//更新手机信息
		telSummaryInit();
		me = TxData.getTxMe();
		if (!Utils.isNull(me.avatar_url)) {
			ImageLoader.getInstance(txdata).loadImage(txdata.getUserID(),
					me.avatar_url, head_photo, R.drawable.defaultgrid);
		}
		// The partner id is shown only when Utils.idNotInvalid accepts it; otherwise the number
		// view is hidden but keeps its layout space.
		if (Utils.idNotInvalid(me.partner_id)) {
			mTuixinNumber.setText(Long.toString(me.partner_id));
			mTuixinNumber.setVisibility(View.VISIBLE);
			mTuixinName.setText(R.string.create_obnelin_number);
			mTuixinName.setVisibility(View.VISIBLE);
		} else
			mTuixinNumber.setVisibility(View.INVISIBLE);

		// Semicolons in the stored area are shown as spaces.
		if (!Utils.isNull(me.area))
			mAddress.setText(me.area.replace(";", " "));

		if (!Utils.isNull(me.nick_name)) {
			mNickName.setText(sParser.addSmileySpans(me.nick_name, true, 0));
			mAddress.setVisibility(View.VISIBLE);
			mSex.setVisibility(View.VISIBLE);
			mNext.setVisibility(View.VISIBLE);
		} else {
			mAddress.setVisibility(View.INVISIBLE);
			mSex.setVisibility(View.INVISIBLE);
			mNext.setVisibility(View.INVISIBLE);
			// Without a nickname, the status line under the name depends on the network type value
			// from Utils.getNetworkType and on whether a name was saved without a password.
			String name = prefs.getString("inputname", "");
			String password = prefs.getString("inputpassword", "");
			int network = Utils.getNetworkType(this);
			if ((network == 3) || (network == 1 && !Utils.isNull(name) && Utils.isNull(password))){
				mTuixinName.setText(R.string.create_obnelin_numbering);
				mTuixinName.setVisibility(View.VISIBLE);
			} else if(network == 2 && !Utils.isNull(name) && Utils.isNull(password)){
				mTuixinName.setText(R.string.net_not_support_obnelin);
				mTuixinName.setVisibility(View.VISIBLE);
			} else if (!Utils.isNull(name) && Utils.isNull(password)) {
				mTuixinName.setText(R.string.nonet_mode);
				mTuixinName.setVisibility(View.VISIBLE);
			}

			mNickName.setText(name);
		}

		int sex = me.sex;
		mSex
				.setImageResource(sex == 1 ? R.drawable.ic_sex_female
						: R.drawable.ic_sex_male);
		// Resets Utils.exitStep each time this tab becomes visible.
		Utils.exitStep = 0;
	}

	@Override
	protected void onStop() {
		if (updatereceiver != null) {
			unregisterReceiver(updatereceiver);
			updatereceiver = null;
		}
		if (deletereceiver != null) {
			unregisterReceiver(deletereceiver);
			deletereceiver = null;
		}
		super.onStop();
	}

	/**
	 * Back does not finish this tab; it closes any dialog and switches the host to tab 0.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back key returns to the first tab
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelDialog();
			TuiXinMainTab.tHost.setCurrentTab(0);
			TuiXinMainTab.updateTabBackground(TuiXinMainTab.tHost);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tlogin_menu:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.tchange_menu).setMessage(R.string.tchange_text);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Switching accounts resets the socket, clears app data, marks the
							// exit as "user_exit", opens the login screen with "needinit", then
							// finishes every tracked activity and cancels notifications.
							SocketHelper.getSocketHelper(txdata).recovery();
							txdata.clear();
							getEditor().putString("progress_exit", "user_exit");
							getEditor().commit();
							
							Intent i = new Intent(MainPreference1.this,
									RegisterOrLoginActivity.class);
							i.putExtra("needinit", true);
							startActivity(i);
							TxData.finishAll();
							NotificationPopupWindow.cancelNotification(MainPreference1.this);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
						}
					});
			builder.show();
			break;
		case R.id.texit_menu:
			Utils.exitProcessLogic(txdata, this, getEditor());
			break;
		default:
			break;
		}
		// Both menu actions still fall through to the superclass's handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// Stops any pending timeout task so it cannot post to mHandler after the activity is gone.
		cancelDialogTimer();
		TxData.popActivityRemove(this);
		super.onDestroy();
	}

	/**
	 * Opens an unbind confirmation that names the user's nickname, partner_id and phone.
	 * Confirming sends the unbind request with a 30-second PHONE_UNBIND_TIMEOUT, and the server's
	 * reply comes back through dealUnbindMobile.
	 */
	private class PhoneDialogClick implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AlertDialog unbindDialog = new AlertDialog.Builder(
					MainPreference1.this).create();
			unbindDialog.setTitle(R.string.pref_login_unbind_phone_dialog_title);

			Resources res = MainPreference1.this.getResources();
			String text = res.getString(R.string.unbind_prompt_1)
					+ TxData.getTxMe().nick_name
					+ "("
					+ res.getString(R.string.unbind_prompt_2)
					+ TxData.getTxMe().partner_id
					+ ")"
					+ res.getString(R.string.unbind_prompt_3_phone)
					+ TxData.getTxMe().phone
					+ res.getString(R.string.unbind_prompt_4);
			unbindDialog.setMessage(text);

			unbindDialog.setButton(
					MainPreference1.this.getResources().getString(
							R.string.confirm), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

							showDialogTimer(MainPreference1.this,
									0,
									R.string.pref_login_unbind_mail_dialog_prompt,
									30 * 1000,
									new BaseActivity.BaseTimerTask() {
										public void run() {
											super.run();
											Message msg = new Message();
											msg.what = PHONE_UNBIND_TIMEOUT;
											mHandler.sendMessage(msg);
										}
									}).show();
							
							SocketHelper.getSocketHelper(txdata).sendUnbindPhone();
						}
					});
			unbindDialog.setButton2(MainPreference1.this.getResources()
					.getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			unbindDialog.show();
		}
	}

}
