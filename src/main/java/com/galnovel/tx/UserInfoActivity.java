/*
 * Shows one user's profile and, for the signed-in user, lets them edit it. The pblicInfo extra
 * picks the mode: SETINGTOUSERINFO (the default) for one's own profile, TUIXINTOUSERINFO for a
 * contact and NOTUIXINTOUSERINFO for someone who can be added. In own mode the page reads and
 * writes the preferences file com.galnovel.tx.sms_preferences, which holds the profile fields, the
 * phone and email binding flags and the throttle times, and it scores profile completeness from
 * them. Requests go out through SocketHelper and replies come back as broadcasts to
 * UpdateReceiver, whose deal methods either act at once or turn the status code into a message
 * code for handler. handler updates preferences, views and dialogs, and the receiver is registered
 * in onResume (and in onCreate for other users' pages) and unregistered in onStop, so replies that
 * arrive while the page is stopped are not seen here.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnelin.group.activity.GroupTip;
import com.obnelin.group.util.GroupUtils;
import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.SmileyParser;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.ContentTextWatcher;
import com.galnovel.tx.utils.DialogButtonHandler;
import com.galnovel.tx.utils.ImageLoader;
import com.galnovel.tx.utils.Utils;
import com.galnovel.tx.view.ProgressTextBar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户资料页面
 */
public class UserInfoActivity extends BaseActivity implements OnClickListener {
	/**
	 * Holds whichever input dialog was opened last: the phone, email, sign, hobby or job editor.
	 * The handler's success cases cancel it through this field, so each opener assigns it before
	 * its request can be answered.
	 */
	private AlertDialog telDialog;

	/**
	 * Message codes for handler. The TEL_ codes double as values of the tel_bind_state preference:
	 * telSummaryInit compares the stored value against them, and 100 there means that no binding
	 * attempt is recorded.
	 */
	private final static int TEL_CHECK_SUCCESS = 1;

	private final static int TEL_CHECK_TIMEOUT = 0;

	private final static int TEL_CHECK_SERVER_BUSYING = 2;

	private final static int TEL_FORMAT_ERROR = 3;

	private final static int TEL_CHECK_REPEAT = 4;

	private final static int TEL_HAVE_EXIST = 5;// 该手机号码已绑定了用户

	private final static int TEL_CHECK_BEYOND_LIMIT = 6;

	private final static int NAME_CHANGE_SUCCESS = 11;

	private final static int NAME_CHANGE_FAILED = 12;

	// 邮箱验证
	private final static int EMAIL_CHECK_TIMEOUT = 20;

	private final static int EMAIL_CHECK_SUCCESS = 21;

	private final static int EMAIL_FORMAT_ERROR = 22;

	private final static int EMAIL_HAVE_EXIST = 23;

	private final static int EMAIL_CHECK_REPEAT = 24;

	private final static int EMAIL_CHECK_SERVER_BUSYING = 26;

	// 修改密码
	private final static int PASSWORD_SETTING_SUCCESS = 50;

	private final static int PASSWORD_FORMAT_ERROR = 51;

	private final static int PASSWORD_REQUEST_TIME_LIMIT = 52;

	private final static int PASSWORD_REQUEST_FAIL = 53;

	// 解绑
	private final static int UNBIND_FAILED = 74;

	private final static int EMAIL_UNBIND_TIMEOUT = 70;

	private final static int PHONE_UNBIND_TIMEOUT = 71;

	private final static int EMAIL_UNBIND_SUCCESS = 72;

	private final static int PHONE_UNBIND_SUCCESS = 73;

	private final static int DEAL_SEND_SMS_MESSAGE = 41;

	private final static int CHECK_TIMEOUT = 75;

	private final static int SEND_CHECK_MESSAGE_TIMEOUT = 40;

	private final static int NET_NO = 42;

	private final static int REFURBISH_UI = 64;

	/**
	 * Posted whenever stored profile data changes (date picker, text editor, email state reply);
	 * its handler case only calls flushData, so any thread can ask for a redraw through it.
	 */
	public static final int FLUSH_ADAPTER = 30;

	/**
	 * Posted by dealAgreeAddBuddy and dealSystemMsg; the handler then turns this page into the
	 * contact view.
	 */
	public static final int ADD_FRIEND_SUCCESS = 76;

	public static final int ADD_FRIEND_FAIL = 77;

	private TextView backbtn;

	private Button moreBtn;

	private Display display; // 定义显示器对象

	private SharedPreferences prefs;

	private SharedPreferences.Editor editor;

	private ProgressTextBar mProgressTextBar;

	private TextView mSettingSign;

	private View mUserscore;

	private View mUserInfo;

	private View mUserFace;

	private View mUserInfoSign;

	private View mUserInfoPhone;

	private View mUserInfoEmail;

	private TextView mSettingEmail;

	private TextView mSettingPhone;

	private TextView mBirthday;

	private View mUserInfoBirthday;

	private View mUserInfoBloodtype;

	private View mUserInfoFavourite;

	private TextView mFavouriteDes;

	private TextView mProfessionDes;

	private View mUserInfoProfession;

	/**
	 * Phone number cached from the telephone preference. telSummaryInit masks this field rather
	 * than the preference, so it has to be refreshed first, as flushData and the phone row click
	 * do.
	 */
	private String tel;

	private String email;

	/**
	 * Recomputed each time the unbound phone dialog opens: true unless an IMSI is available and
	 * does not start with 460. It chooses between the number-entry check and the SMS-based foreign
	 * check in that dialog's confirm button.
	 */
	private boolean isCN;

	private View mEmailUnChecked;

	private View mEmailChecked;

	private View mPhoneUnChecked;

	private View mPhoneChecked;

	/**
	 * Mirror of the obd preference: true once the phone is confirmed bound.
	 */
	private boolean tel_bind_state;

	/**
	 * Mirror of the ebd preference for the email binding.
	 */
	private boolean email_bind_state;

	/**
	 * Last read value of tel_bind_state, with 100 when the key is absent.
	 */
	private int tel_state_code;

	/**
	 * Number sent with the latest bind request; the handler copies it into tel and the preferences
	 * only when TEL_CHECK_SUCCESS or TEL_CHECK_REPEAT arrives.
	 */
	private String newTelStr;

	/**
	 * Address sent with the latest email bind request; EMAIL_CHECK_SUCCESS and EMAIL_CHECK_REPEAT
	 * commit it.
	 */
	private String newEmailStr;

	/**
	 * Selects which toast the add-friend throttle shows; onResume and each sent request reset it
	 * to 0.
	 */
	private int inviteState;

	// 上传照片定义变量
	// 获取图片路径 Activity
	public static final int ACTIVITY_ACTION_PHOTO_CAPTURE = 4; // 拍照

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: camera (4), gallery
	 * (5) and the EditHeadIcon cropper (7), which both picture paths feed into.
	 */
	public static final int ACTIVITY_ACTION_PIC_VIEW = 5; // 自定义图片

	/**
	 * Wildcard type for the gallery picker, so any image format can be chosen.
	 */
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*";

	public static final int ACTION_PICK = 6; // 选择图片

	public static final int ACTION_EDIT_PICK = 7; // 截取图片

	/**
	 * The launching intent, read once in onCreate for the mode, the profile, the thread id and the
	 * search flag.
	 */
	private Intent intent;

	private TextView titleName;

	private ImageView infoHead;

	private ImageView infoSex;

	private TextView infoName;

	private TextView mNickName;

	private TextView mTuixinNumber;

	private ImageView infoMore;

	private TextView infoLocation;

	private TextView mSettingInfo_Title_context; // "基本信息"标题"

	private ImageView mSettingSex; // 性别

	private TextView mSettingConstellation;// 星座

	private ImageView mSettingConstellation_Src;// 星座

	private ImageView mSettingAge_one_src;// 年龄

	private ImageView mSettingAge_two_src;// 年龄

	private ImageView mSettingAge_three_src;// 年龄

	private ImageView mSettingBloodtype; // 血型

	private TextView mSettingFavourite; // 爱好

	private TextView mSettingProfession; // 职业

	private Button mSettingChatBtn;

	// 星座名称
	public static String[] constellationArr;

	/**
	 * Static arrays loaded from resources in each onCreate. constellationArr and
	 * constellationArrSrc are indexed together, 0..11, by showBirthdayAge, and
	 * constellationEdgeDay gives per month index the first day that belongs to the sign at that
	 * index; an earlier day falls to the previous sign.
	 */
	public static TypedArray constellationArrSrc;

	// 星座开始的日期
	public static final int[] constellationEdgeDay = { 20, 19, 21, 20, 21, 22,
			23, 23, 23, 24, 23, 22 };

	// 年龄的资源图
	public static TypedArray AgeTypeSrc;

	/**
	 * Blood type icons indexed by blood_type; -1 means none, and a value at or past the length of
	 * bloodtypes falls back to entry 0.
	 */
	public static TypedArray BloodTypeSrc;

	/**
	 * Only the length of this array is read, as the upper bound for a valid blood type index.
	 */
	String[] bloodtypes;

	/**
	 * Today's date, captured once in onCreate. currentMonth comes from Calendar.MONTH and is
	 * 0-based, which is why showBirthdayAge compares currentMonth + 1 with the 1-based birth
	 * month.
	 */
	private int currentYear;

	private int currentMonth;

	private int currentDay;

	private TextView pbText;

	private TextView jbText;

	private RelativeLayout uplistReport;

	private RelativeLayout uplistfid;
	private RelativeLayout uplistfsb;
	/**
	 * Intent extra keys: infoTX carries the profile to show, pblicInfo the page mode, threadId the
	 * chat thread forwarded to SingleMsgRoom and seachtouser a search flag.
	 */
	public static final String infoTX = "infotx";

	public static final String pblicInfo = "pblicinfo";
	public static final String threadId="threadId";

	public static  final String seachtouser="seachtouser";
	
	/**
	 * Page modes stored in goInPageState. onCreate, onClick and refurbishUserinfo branch on 99 and
	 * 101; every other value follows the own-profile branches.
	 */
	public static final int TUIXINTOUSERINFO=99;
	public static final int SETINGTOUSERINFO=100;
	public static final int NOTUIXINTOUSERINFO= 101;
	public static final int SEACHTOUSER=102;
	/**
	 * Starts as the pblicInfo extra and switches to TUIXINTOUSERINFO once a friend request is
	 * accepted, which changes what the chat button does.
	 */
	public int goInPageState=100;
	public int seachToUserState=0;

	/**
	 * The profile being shown: the infoTX extra in other-user modes, TxData.getTxMe() in own mode,
	 * and replaced as a whole by dealUserInfo when a fresh copy arrives.
	 */
	private TX tx;

	/**
	 * Used to write in_black_list back to the TxDB.Tx row whose partner_id matches.
	 */
	private ContentResolver cr;

	private RelativeLayout uplistBlackList;

	/**
	 * Created on the first tap of the more button and kept; later taps toggle it, and onDestroy
	 * dismisses it.
	 */
	private PopupWindow upMorePopWindow; // 浮动窗口

	private ImageView photoicon;// 头像更改图标
	private ImageView icon_sign_edit;//
	private TextView textedit;//
	private ImageView con_info_next;

	private TextView user_info_title_context;
	/**
	 * Non-null exactly while registered: registReceiver only registers when it is null, and onStop
	 * unregisters and clears it, so onCreate and onResume can both call registReceiver without a
	 * double registration.
	 */
	private UpdateReceiver updatereceiver;// 注册接收广播
	private SmileyParser sParser;
	/**
	 * Gate for the save-on-leave in onStop and onKeyDown. onStart sets it to true, and only the
	 * tap that opens UserInfoSupplementActivity clears it, so leaving for that page does not send
	 * sendUserInforChange.
	 */
	public boolean isOnStop=true;
	/**
	 * Country list adapter over Utils.country, built on the first unbound phone dialog and reused
	 * by every later one.
	 */
	private ArrayAdapter<String> adapter;

	private TxData txdata;
	private TextView mAddress;
	/**
	 * Its trimmed text is sent as the greeting with sendAddPartener.
	 */
	private EditText sayHiText;//搜索该用户，该用户不是自己的好友的时候显示该字段
	private String birthday;
	/**
	 * Chat thread id from the threadId extra, 0 when absent, handed on to SingleMsgRoom.
	 */
	private int threadid=0;
	/**
	 * Label text placed before every displayed user id.
	 */
	private String ObnelinIdContext;

	/**
	 * Created with the activity on the main thread, so it runs on the main looper; timer tasks,
	 * receivers and callbacks post codes here instead of touching views themselves. Every message
	 * first goes through cancelDialogTimer, whether or not the switch has a case for it.
	 */
	private Handler handler = new Handler()

	{
		@Override
		public void handleMessage(Message msg) {
			cancelDialogTimer();
			switch (msg.what) {
			
			// Posted by dealUserInfo after tx has been replaced.
			case REFURBISH_UI:
				refurbishUserinfo();
				break;
			// Posted by the bind-email timer task after 10000 ms. The typed address was stored
			// before the request, so flush redraws the row with it.
			case EMAIL_CHECK_TIMEOUT:
				flush();
				startPromptDialog(R.string.prompt, R.string.email_check_outtime);
				break;
			
			case EMAIL_FORMAT_ERROR:
				flush();
				startPromptDialog(R.string.error,
						R.string.email_format_error);
				break;
			
			case EMAIL_CHECK_SERVER_BUSYING:
				flush();
				startPromptDialog(R.string.prompt, R.string.server_busying);
				break;
			// This case, TEL_HAVE_EXIST, TEL_CHECK_BEYOND_LIMIT and TEL_CHECK_SERVER_BUSYING write
			// tel_bind_state back with its current value, or 100 when it was missing, so the
			// recorded state stays as it was and only the prompt is new.
			case TEL_FORMAT_ERROR:
				int whatcode = prefs.getInt("tel_bind_state", 100);
				editor = prefs.edit();
				editor.putInt("tel_bind_state", whatcode);
				editor.commit();
				startPromptDialog(R.string.error, R.string.telephone_wrong);
				break;
			case SEND_CHECK_MESSAGE_TIMEOUT:
				flush();
				startPromptDialog(R.string.prompt,
						R.string.foreign_check_code_outtime);
				break;
			case UNBIND_FAILED:
				flush();
				startPromptDialog(R.string.unbind_failed,
						R.string.unbind_failed_net);
				break;
			// A successful unbind resets the three phone keys to the unbound state, an empty
			// number, tel_bind_state 100 and obd false, which flush then shows as the unchecked
			// row.
			case PHONE_UNBIND_SUCCESS:
				// 如果绑定都没有做，会进入到空指针
				if (prefs == null) {
					prefs = getSharedPreferences(
							"com.galnovel.tx.sms_preferences",
							Context.MODE_PRIVATE);
				}
				prefs.edit().putString("telephone", "")
						.putInt("tel_bind_state", 100)
						.putBoolean("obd", false).commit();
				showTel("");
				flush();
				Toast.makeText(UserInfoActivity.this,
						R.string.phone_unbind_success, Toast.LENGTH_LONG)
						.show();
				break;
			// Clears the stored address and the ebd flag so emailSummaryInit shows the unbound
			// row.
			case EMAIL_UNBIND_SUCCESS:
				if (prefs == null) {
					prefs = getSharedPreferences(
							"com.galnovel.tx.sms_preferences",
							Context.MODE_PRIVATE);
				}
				prefs.edit().putString("email", "")
						.putBoolean("ebd", false).commit();
				mSettingEmail.setText("");
				flush();
				Toast.makeText(UserInfoActivity.this,
						R.string.email_unbind_success, Toast.LENGTH_LONG)
						.show();
				break;
			case TEL_HAVE_EXIST:
				int whatcode_exist = prefs.getInt("tel_bind_state", 100);
				editor = prefs.edit();
				editor.putInt("tel_bind_state", whatcode_exist);
				editor.commit();
				startPromptDialog(R.string.prompt, R.string.tel_have_exist);
				break;
			case TEL_CHECK_BEYOND_LIMIT:
				int what = prefs.getInt("tel_bind_state", 100);
				editor = prefs.edit();
				editor.putInt("tel_bind_state", what);
				editor.commit();
				startPromptDialog(R.string.prompt,
						R.string.tel_check_beyond_limit);
				break;
			case EMAIL_HAVE_EXIST:
				flush();
				startPromptDialog(R.string.prompt, R.string.email_have_exist);
				break;
			// Posted by the email dialog when Utils.checkNetworkAvailable reports no network.
			case NET_NO:
				startPromptDialog(R.string.prompt,
						R.string.net_not_available);
				break;
			// The server reports this number as already bound to this user, so it is recorded as
			// bound, with obd true and tel_bind_state TEL_CHECK_SUCCESS, and the row switches to
			// the checked view.
			case TEL_CHECK_REPEAT:
				tel = newTelStr;
				tel_bind_state = true;
				editor = prefs.edit();
				editor.putString("telephone", tel);
				// 已绑定状态
				editor.putInt("tel_bind_state", TEL_CHECK_SUCCESS);
				editor.putBoolean("obd", true);
				editor.commit();
				startPromptDialog(R.string.prompt,
						R.string.telephone_check_repeat);
				showTel(tel);
				mPhoneUnChecked.setVisibility(View.GONE);
				mPhoneChecked.setVisibility(View.VISIBLE);
				break;
			case TEL_CHECK_SERVER_BUSYING: // 服务器繁忙
				int needWhatcode_serverBusying = prefs.getInt("tel_bind_state",
						100);
				editor = prefs.edit();
				editor.putInt("tel_bind_state", needWhatcode_serverBusying);
				editor.commit();
				startPromptDialog(R.string.prompt, R.string.server_busying);
				break;
			case TEL_CHECK_TIMEOUT:
				flush();
				startPromptDialog(R.string.prompt,
						R.string.request_tel_code_outtime);
				break;
			// Code sent to the number: it is stored with the current time in tel_check_time, obd
			// stays false and tel_bind_state becomes 2. For the next 86400000 ms a tap on the
			// phone row goes straight to TelCheckActivity instead of opening the dialog.
			case TEL_CHECK_SUCCESS:
				BLog.i("TAG", "......................1");
				BLog.i("TAG", "......................2");
			{
				long now = System.currentTimeMillis();
				tel = newTelStr;
				tel_bind_state = false;
				editor = prefs.edit();
				editor.putString("telephone", newTelStr);
				editor.putLong("tel_check_time", now);
				editor.putBoolean("obd", false);

				editor.putInt("tel_bind_state", 2);
				editor.commit();
				// The confirm button closes both this dialog and the phone dialog held in
				// telDialog, then opens TelCheckActivity.
				final Dialog confirmDialog = new Dialog(UserInfoActivity.this);
				confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				confirmDialog
						.setContentView(R.layout.telephone_check_dialog);
				Button confirmDialogButton = (Button) confirmDialog
						.findViewById(R.id.check_tel_confirm);
				confirmDialogButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmDialog.cancel();
						if (telDialog.isShowing()) {
							telDialog.cancel();
						}
						Intent intent = new Intent(UserInfoActivity.this,
								TelCheckActivity.class);
						startActivity(intent);
					}
				});
				confirmDialog.show();
				break;
			}
			// Already bound to this user: recorded as bound with ebd true.
			case EMAIL_CHECK_REPEAT: // 已绑定
				email = newEmailStr;
				email_bind_state = true;
				editor = prefs.edit();
				editor.putString("email", email);
				editor.putBoolean("ebd", true);
				editor.commit();
				flush();
				startPromptDialog(R.string.prompt,
						R.string.email_check_repeat);
				break;
			// The address is stored but ebd stays false; dealMobileEmailState later writes the
			// server's bound state when it differs from the cached one.
			case EMAIL_CHECK_SUCCESS:
				Toast.makeText(UserInfoActivity.this,
						R.string.email_check_success, Toast.LENGTH_LONG).show();
				if (telDialog.isShowing()) {
					telDialog.cancel();
				}
				email = newEmailStr;
				email_bind_state = false;
				editor = prefs.edit();
				editor.putString("email", email);
				editor.putBoolean("ebd", false);
				editor.commit();
				break;
			case NAME_CHANGE_FAILED:
				String result = (String) msg.obj;

				Toast.makeText(UserInfoActivity.this, result,
						Toast.LENGTH_LONG).show();
				break;
			case EMAIL_UNBIND_TIMEOUT:
				flush();
				startPromptDialog(R.string.prompt,
						R.string.email_unbind_outtime);
				break;
			case PHONE_UNBIND_TIMEOUT:
				flush();
				startPromptDialog(R.string.prompt,
						R.string.phone_unbind_outtime);
				break;
			case CHECK_TIMEOUT:
				Utils.startPromptDialog(UserInfoActivity.this, R.string.prompt,
						R.string.foreign_check_code_outtime);
				break;
			// Hides the greeting box, relabels the button and sets the contact mode, so the chat
			// button's next tap opens SingleMsgRoom instead of sending another request.
			case ADD_FRIEND_SUCCESS:
				
				sayHiText.setVisibility(View.GONE);
				
				mSettingChatBtn.setText(R.string.tuixin_chat_btn);
			mSettingChatBtn.invalidate();
				goInPageState=TUIXINTOUSERINFO;
				Toast.makeText(UserInfoActivity.this, "成功加为好友", Toast.LENGTH_SHORT).show();
				break;
			case ADD_FRIEND_FAIL:
				txdata.showToast(R.string.recommended_failed);
				break;
			// Result of sending the verification SMS, carried in the bundle key
			// send_message_state. Both branches clear telephone and obd; success records
			// tel_bind_state 2 and failure records TEL_FORMAT_ERROR.
			case DEAL_SEND_SMS_MESSAGE:
				cancelDialog();
				Bundle bundle = msg.getData();
				boolean send_message_state = bundle
						.getBoolean("send_message_state");
				Dialog wait_check_message_dialog = new Dialog(
						UserInfoActivity.this);
				wait_check_message_dialog
				.requestWindowFeature(Window.FEATURE_NO_TITLE);
				TextView stateText = new TextView(UserInfoActivity.this);
				stateText.setText(send_message_state ? R.string.foreign_sms_sent : R.string.foreign_sms_failed);
				wait_check_message_dialog.setContentView(stateText);
				if (send_message_state) {
					editor = prefs.edit();
					editor.putString("telephone", "");
					editor.putInt("tel_bind_state",2);
					editor.putBoolean("obd",false);

					editor.commit(); 
				} else {
					editor = prefs.edit();
					editor.putString("telephone", "");
					editor.putInt("tel_bind_state",TEL_FORMAT_ERROR);
					editor.putBoolean("obd",false);

					editor.commit();
				}
				
				wait_check_message_dialog.show();
				break;
			case FLUSH_ADAPTER:
				flushData();
				break;
			// The text was already stored and shown when OK was tapped in showDialog, so a success
			// reply only closes the edit dialog.
			case SIGN_CHANGE_SUCCESS:
				if(telDialog!=null&& telDialog.isShowing())
				{
					telDialog.cancel();
				}
				break;
			case HOBBY_CHANGE_SUCCESS:
				if(telDialog!=null&& telDialog.isShowing())
				{
					telDialog.cancel();
				}
				break;
			case JOB_CHANGE_SUCCESS:
				if(telDialog!=null&& telDialog.isShowing())
				{
					telDialog.cancel();
				}
				break;
			// The server refused the change: the locally stored value is cleared, the view emptied
			// and the server's fbret text, passed in msg.obj, is shown. Hobby and job failures
			// below follow the same pattern.
			case SIGN_CHANGE_FAILED:
				String name=(String) msg.obj;
				editor.putString("sign",null).commit();
				mSettingSign.setText("");
				flushData();
				Toast.makeText(UserInfoActivity.this,name, Toast.LENGTH_LONG).show();
				break;
			// Rule violations only toast; the locally stored text stays as typed.
			case SIGN_CHANGE_NOTRULE:
				Toast.makeText(UserInfoActivity.this,"签名不符合规则", Toast.LENGTH_LONG).show();
				break;
			case HOBBY_CHANGE_FAILED:
				String fail=(String) msg.obj;
				editor.putString("hobby",null).commit();
				mSettingFavourite.setText("");
				flushData();
				Toast.makeText(UserInfoActivity.this, fail, Toast.LENGTH_LONG).show();
				break;
			case HOBBY_CHANGE_NOTRULE:
				Toast.makeText(UserInfoActivity.this,"爱好不符合规则", Toast.LENGTH_LONG).show();
				break;
			case JOB_CHANGE_FAILED:
				String job =(String) msg.obj;
				editor.putString("job",null).commit();
				mSettingProfession.setText("");
				flushData();
				Toast.makeText(UserInfoActivity.this,job, Toast.LENGTH_LONG).show();
				break;
			case JOB_CHANGE_NOTRULE:
				Toast.makeText(UserInfoActivity.this,"职业不符合规则", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private TextView infoTuiXinId;

	private ImageView bloodtypeChecked;

	private ImageView favouriteChecked;

	private ImageView professionChecked;

	private ImageView birthdayChecked;
	
	/**
	 * These are compile-time constants, so the handler above can use them as case labels although
	 * they are declared later in the class; dealChangeUserName posts them.
	 */
	public static final int SIGN_CHANGE_FAILED=78;

	public static final int SIGN_CHANGE_NOTRULE=79;
	
	public static final int JOB_CHANGE_SUCCESS=86;
	
	public static final int HOBBY_CHANGE_SUCCESS=85;
	
	public static final int SIGN_CHANGE_SUCCESS=84;
	
	public static final int HOBBY_CHANGE_FAILED=80;
	
	public static final int HOBBY_CHANGE_NOTRULE=81;
	
	public static final int JOB_CHANGE_FAILED=82;

	public static final int JOB_CHANGE_NOTRULE=83;
	/**
	 * Stores the picked date as an int in yyyyMMdd form under birthday and asks handler to redraw.
	 * Example: year 1990, monthOfYear 0 and dayOfMonth 5 give "1990" + "01" + "05", stored as
	 * 19900105.
	 */
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// DatePicker months are 0-based, so one is added, and month and day are zero-padded to
			// two digits so a four-digit year always yields eight characters.
			String mon = (monthOfYear+1)<10?"0"+(monthOfYear+1):""+(monthOfYear+1);
			String day = dayOfMonth<10?"0"+dayOfMonth:""+dayOfMonth;
			// An eight-digit value stays below Integer.MAX_VALUE (2147483647), so it fits;
			// flushData reads it back with getInt and showBirthdayAge parses its decimal string.
			editor.putInt("birthday", Integer.valueOf(year + "" + mon + ""+ day)).commit();
			Message msg = new Message();
			msg.what = FLUSH_ADAPTER;
			handler.sendMessage(msg);

		}
	};
	private View mUserInfoSign_Head;
	private View mUserInfoSign_Sign;

	/**
	 * Registered by registReceiver for the actions listed there; each branch hands the ServerRsp
	 * taken from the intent to a deal method. A receiver registered this way runs onReceive on the
	 * main thread, so the deal methods that open dialogs directly do so on the UI thread.
	 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs for every action before dispatch, including replies this page did not request.
			cancelTimer();
			ServerRsp rsp=Utils.getServerRsp(intent);
			if ("com.obnelin.sysmsg.rsp".equals(intent.getAction())) {
				dealSystemMsg(rsp);
			} else if ("com.obnelin.userinfo.rsp".equals(intent.getAction())) {
				// Only the user-info reply also carries a profile, taken with Utils.getTX.
				TX nowTx=Utils.getTX(intent);
				dealUserInfo(rsp,nowTx);
			} else if ("com.obnelin.opt.black.rsp".equals(intent.getAction())) {
				dealOptBlackList(rsp);
			} else if ("com.obnelin.mobile.email.state".equals(intent
					.getAction())) {
				dealMobileEmailState(rsp);
			} else if ("com.obnelin.change.username.rsp".equals(intent
					.getAction())) {
				dealChangeUserName(rsp);
			} else if ("com.obnelin.bind.mobile.rsp".equals(intent.getAction())) {
				dealBindMobile(rsp);
			} else if ("com.obnelin.bind.email.rsp".equals(intent.getAction())) {
				dealBindEmail(rsp);
			} else if ("com.obnelin.change.pwd.rsp".equals(intent.getAction())) {
				dealChangePwd(rsp);
			} else if ("com.obnelin.sms.identify.rsp".equals(intent.getAction())) {
				dealSmsIdentify(rsp);
			} else if ("com.obnelin.unbind.mobile.rsp".equals(intent.getAction())) {
				dealUnbindMobile(rsp);
			} else if ("com.obnelin.unbind.email.rsp".equals(intent.getAction())) {
				dealUnbindEmail(rsp);
			} else if("com.obnelin.add.buddy".equals(intent.getAction()))
			{
				dealAddBuddy(rsp);
			}else if("com.obnelin.agree.add.buddy".equals(intent.getAction()))
			{
				dealAgreeAddBuddy(rsp);
			}else if("com.obnelin.block.user".equals(intent.getAction()))
			{
				dealBlockUser(rsp);
			}else if("com.obnelin.greet.rsp".equals(intent.getAction())){
				dealAddfriend(rsp);
			}
		}

		
	}

	/**
	 * Confirms a sent friend request only when the reply's uid matches the user on screen; a
	 * missing uid reads as -1 and matches nothing, and other status codes are ignored.
	 */
	private void dealAddBuddy(ServerRsp rsp) {
		if(rsp !=null)
		{
			switch(rsp.getStatusCode())
			{
			case RSP_OK:
				if(tx !=null)
				{
					int uid=rsp.getInt("uid", -1);
					if(tx.partner_id == uid)
					{
						cancelDialog();
						Utils.startPromptDialog(UserInfoActivity.this,"加好友","已成功发送加好友申请");
					}
				}
				break;
			default:
				break;
			}
		}
		
	}
	/**
	 * Reply to a greeting: only RSP_OK and OPT_FAILED produce a toast.
	 */
	public void dealAddfriend(ServerRsp rsp) {
		cancelDialogTimer();
		switch(rsp.getStatusCode())
		{
		case RSP_OK:
			Toast.makeText(UserInfoActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
			break;
		case OPT_FAILED:
			Toast.makeText(UserInfoActivity.this, R.string.opt_failed, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		
	}

	/**
	 * Posts codes to handler rather than touching views, so ADD_FRIEND_SUCCESS updates the page in
	 * one place for both this reply and dealSystemMsg.
	 */
	private void dealAgreeAddBuddy(ServerRsp rsp) {
		if(rsp !=null)
		{
			switch(rsp.getStatusCode())
			{
			case RSP_OK:
				sendMsg(ADD_FRIEND_SUCCESS);
				break;
			case OPT_FAILED:
				sendMsg(ADD_FRIEND_FAIL);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Closes the waiting dialog, then maps the bind-email status to a handler code. Example:
	 * OTHER_BIND_THIS_EMAIL becomes EMAIL_HAVE_EXIST and a prompt; a status with no case only
	 * closes the dialog.
	 */
	private void dealBindEmail(ServerRsp rsp) {
		cancelDialog();
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				handleMessage(EMAIL_CHECK_SUCCESS);
				break;
			case SERVER_BUSY:
				handleMessage(EMAIL_CHECK_SERVER_BUSYING);
				break;
			case EMAIL_INVALID:
				handleMessage(EMAIL_FORMAT_ERROR);
				break;
			case OTHER_BIND_THIS_EMAIL:
				handleMessage(EMAIL_HAVE_EXIST);
				break;
			case EMAIL_HAS_BINDED:
				handleMessage(EMAIL_CHECK_REPEAT);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Same mapping for the phone bind reply. Example: REQ_THAN_LIMIT becomes
	 * TEL_CHECK_BEYOND_LIMIT, which keeps tel_bind_state and shows the limit prompt, while RSP_OK
	 * becomes TEL_CHECK_SUCCESS, which leads on to TelCheckActivity.
	 */
	private void dealBindMobile(ServerRsp rsp) {
		cancelDialog();
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				handleMessage(TEL_CHECK_SUCCESS);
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
			case REQ_THAN_LIMIT:
				handleMessage(TEL_CHECK_BEYOND_LIMIT);
				break;
			default:
				break;
			}
		}
	}

	private void dealChangePwd(ServerRsp rsp) {
		cancelDialog();
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				handleMessage(PASSWORD_SETTING_SUCCESS);
				break;
			case OPT_FAILED:
				handleMessage(PASSWORD_REQUEST_FAIL);
				break;
			case REQ_THAN_LIMIT:
				handleMessage(PASSWORD_REQUEST_TIME_LIMIT);
				break;
			case PWD_INVALID:
				handleMessage(PASSWORD_FORMAT_ERROR);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * RSP_OK forwards the sendState flag, false when absent, to DEAL_SEND_SMS_MESSAGE; OPT_FAILED
	 * shows the SIM error dialog here directly, which works because onReceive runs on the main
	 * thread.
	 */
	private void dealSmsIdentify(ServerRsp rsp) {
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				boolean send_message_state = rsp.getBoolean("sendState", false);
				Bundle bundle = new Bundle();
				bundle.putBoolean("send_message_state", send_message_state);
				Message msg = new Message();
				msg.setData(bundle);
				msg.what = DEAL_SEND_SMS_MESSAGE;
				handler.sendMessage(msg);
				break;
			case OPT_FAILED:
				new AlertDialog.Builder(UserInfoActivity.this)
						.setTitle(R.string.error)
						.setMessage(R.string.sim_error)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Any status other than RSP_OK, including unknown ones, is reported as UNBIND_FAILED; a null
	 * reply does nothing.
	 */
	private void dealUnbindEmail(ServerRsp rsp) {
		if (rsp != null) {
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				handleMessage(EMAIL_UNBIND_SUCCESS);
				break;
			default:
				handleMessage(UNBIND_FAILED);
				break;
			}
		}
	}

	/**
	 * Phone counterpart of dealUnbindEmail, with the same rule that every status but RSP_OK is a
	 * failure.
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

	/**
	 * Posts an empty message with this code to handler; it handles nothing itself and is unrelated
	 * to Handler.handleMessage.
	 */
	private void handleMessage(int what) {
		Message message=handler.obtainMessage();
		message.what=what;
		handler.sendMessage(message);
	}

	/**
	 * On RSP_OK the sn field chooses the text: 0, which is also the default, shows the ID-block
	 * message and any other value the device-block message.
	 */
	public void dealBlockUser(ServerRsp rsp) {

		switch (rsp.getStatusCode()) {
		case RSP_OK:
			int sn=rsp.getInt("sn", 0);
			if(sn==0)
			{
				Utils.startPromptDialog(UserInfoActivity.this, R.string.prompt,R.string.seal_id_success);
			}else
			{
				Utils.startPromptDialog(UserInfoActivity.this, R.string.prompt,R.string.seal_moible_success);
			}
			
			break;
		case OPT_FAILED:
			Utils.startPromptDialog(UserInfoActivity.this, R.string.prompt,R.string.opt_failed);
			break;
		case NO_PERMISSION:
			Utils.startPromptDialog(UserInfoActivity.this, R.string.prompt,R.string.cannot_slience);
			break;
		case USER_NO_EXIST:
			Utils.startPromptDialog(UserInfoActivity.this, R.string.prompt,R.string.user_no_exists);
			break;
		case DONE:
			Utils.startPromptDialog(UserInfoActivity.this, R.string.prompt,R.string.seal_done);
			break;
		case BLOCK_FAILED:
			Utils.startPromptDialog(UserInfoActivity.this, R.string.prompt,R.string.seal_moible_failed);
			break;
		}
	}

	/**
	 * Redraws own-mode views from the preferences and TxData.getTxMe(), then scores profile
	 * completeness out of 100. Called from onResume and from the FLUSH_ADAPTER and failure cases
	 * of handler; in other modes it only sets the fixed avatar for id 9999999.
	 */
	private void flushData() {
		if(goInPageState==SETINGTOUSERINFO)
		{
			sayHiText.setVisibility(View.GONE);
			if(!Utils.isNull(TxData.getTxMe().nick_name))
			{
				titleName.setText(sParser.addSmileySpans(TxData.getTxMe().nick_name, true,0));
			}
			mSettingSign.setText(sParser.addSmileySpans(TxData.getTxMe().user_sign,true,0));
			// Defaults: no blood type (-1) and sex 1.
			showSexblood(prefs.getInt("bloodtype", -1), prefs.getInt("sex", 1));
			// An empty or missing constellation shows the placeholder string instead.
			if("".equals(prefs.getString("constellation", "")))
			{
				mSettingConstellation.setText(getResources().getString(R.string.constellation_str));
			}else
			{
				mSettingConstellation.setText(prefs.getString("constellation", ""));
			}
			mSettingFavourite.setText(sParser.addSmileySpans(prefs.getString(
					"hobby", ""),true,0));
			mSettingProfession.setText(sParser.addSmileySpans(prefs.getString("job", ""),true,0));
			// Each hint text is shown only while its field is empty.
			if (mSettingFavourite.getText().length() != 0) {
				mFavouriteDes.setVisibility(View.GONE);
			} else {
				mFavouriteDes.setVisibility(View.VISIBLE);
			}
			if (mSettingProfession.getText().length() != 0) {
				mProfessionDes.setVisibility(View.GONE);
			} else {
				mProfessionDes.setVisibility(View.VISIBLE);
			}
			
				// Refreshes the cached phone and email fields before flush, which reads tel
				// through telSummaryInit.
				tel = prefs.getString("telephone", "");
				tel_state_code = prefs.getInt("tel_bind_state", 100);
				tel_bind_state = prefs.getBoolean("obd", false);

					email = prefs.getString("email", "");
					email_bind_state = prefs.getBoolean("ebd", false);
					
					showTel(prefs.getString("telephone", ""));
			
			mNickName.setText(prefs.getString("nickname", ""));
			// An unset birthday reads as 0 and becomes "0", which showBirthdayAge treats as unset;
			// 19900115 becomes "19900115".
			int birthday = prefs.getInt("birthday", 0);
			showBirthdayAge(birthday+"");
			String userId = prefs.getString("userid", "");
			// With no stored user id the number is hidden rather than shown as the bare label.
			if(Utils.isNull(userId))
			{
				mTuixinNumber.setVisibility(View.INVISIBLE);
			}else{
				mTuixinNumber.setText(ObnelinIdContext+userId);
			}
			String areaStr=prefs.getString("area", "");
			if(areaStr !=null && !"".equals(areaStr))
			{
				// Area parts are stored with ';' separators and shown with spaces, so "a;b"
				// displays as "a b".
				mAddress.setText(areaStr.replace(";", " "));
			}
			// 资料完整度
			int statusLevel = 0;

			// The weights add up to exactly 100: basic data 10, sign 10, phone 20, email 5,
			// birthday 10, hobby 5, blood type 5, job 5 and avatar 30. Example: a sign, a birthday
			// and an avatar give 10 + 10 + 30 = 50, shown as the score text followed by 50%. The
			// sex icon is set only once firstCommondata is true.
			if (prefs.getBoolean("firstCommondata", false)) {

				int sex = prefs.getInt("sex", 1);

				if (sex == 1) {
					infoSex.setImageResource(R.drawable.ic_sex_female);
				} else {
					infoSex.setImageResource(R.drawable.ic_sex_male);
				}

				statusLevel = statusLevel + 10;
			}

			if (!mSettingSign.getText().toString().equals("")) {
				statusLevel = statusLevel + 10;
			}

			// Phone counts only when obd is true and email only when ebd is true; a stored but
			// unconfirmed value adds nothing.
			if (tel_bind_state) {
				showTel(prefs.getString("telephone", ""));
				statusLevel = statusLevel + 20;
			}
			if (email_bind_state) {
				mSettingEmail.setText(prefs.getString("email", ""));
				statusLevel = statusLevel + 5;
			}
			if (prefs.getInt("birthday", 0) != 0) {
				statusLevel = statusLevel + 10;
			}
			if (!prefs.getString("hobby", "").equals("")) {
				statusLevel = statusLevel + 5;
			}
			if (prefs.getInt("bloodtype", -1) != -1) {
				statusLevel = statusLevel + 5;
			}
			if (!prefs.getString("job", "").equals("")) {
				statusLevel = statusLevel + 5;
			}
			// Any non-empty avatar_url scores 30 points; the image is loaded only if Utils.isNull
			// also accepts the value.
			String avatar_url = prefs.getString("avatar_url", "");
			if (!"".equals(avatar_url)) {
				statusLevel = statusLevel + 30;
				if (!Utils.isNull(avatar_url)) {
					ImageLoader.getInstance(txdata).loadImage(txdata.getUserID(), avatar_url, infoHead,
							R.drawable.defaultgrid);
				}

			}
			mProgressTextBar.setProgress(statusLevel);
			mProgressTextBar.setText(getResources().getString(R.string.userinfo_score)+statusLevel+"%");
			// Applies the phone and email rows last, after tel and email_bind_state were refreshed
			// above.
			flush();
		}else if (tx.partner_id == 9999999L) {
			// Other modes keep what onCreate and refurbishUserinfo drew; only id 9999999 gets its
			// fixed icon here.
			infoHead.setBackgroundResource(R.drawable.tuixin_manage);
		}
		
	}

	/**
	 * Same as handleMessage(int): posts an empty message with the code.
	 */
	private void sendMsg(int what) {
		Message message=handler.obtainMessage();
		message.what=what;
		handler.sendMessage(message);
	}

	/**
	 * On RSP_OK the type field says which way the list changed: 0 stores in_black_list 0 and 1
	 * stores -1, the same values the block-list click writes. Each writes the in-memory copy
	 * through txdata.addTX and the TxDB.Tx row keyed by partner_id; failures only prompt.
	 */
	private void dealOptBlackList(ServerRsp rsp) {
		cancelDialog();
		if(rsp !=null)
		{
		switch(rsp.getStatusCode())
		{
		case RSP_OK:
			if(rsp.getInt("type", -1)==0)
			{
				tx.in_black_list = 0;
				txdata.addTX(tx);
				ContentValues values = new ContentValues();
				values.put("in_black_list", tx.in_black_list);
				cr.update(TxDB.Tx.CONTENT_URI, values, "partner_id=?", new String[] {
						tx.partner_id + "" });
			}else if(rsp.getInt("type", -1)==1)
			{
				 tx.in_black_list = -1;
					txdata.addTX(tx);
					ContentValues values = new ContentValues();
					values.put("in_black_list", tx.in_black_list);
					cr.update(TxDB.Tx.CONTENT_URI, values, "partner_id=?", new String[] {
							tx.partner_id + "" });
			}
			
			break;
		case OPT_FAILED:
			Utils.startPromptDialog(UserInfoActivity.this,
					R.string.userinfo_black_friend_result2,R.string.userinfo_server_busy);
			break;
		case BUDDY_THAN_LIMIT:
			Utils.startPromptDialog(UserInfoActivity.this,R.string.userinfo_black_friend_result2,R.string.userinfo_server_more);
			break;
		}
		}
		
	}

	private void dealUserInfo(ServerRsp rsp,TX nowTx) {
		// Accepts a profile only for the user on screen, never for the listed reserved ids or the
		// logged-in user.
		if (nowTx != null
				&& nowTx.partner_id != 9999999L
				&& nowTx.partner_id != 9999996L
				&& nowTx.partner_id != 9999992L
				&& nowTx.partner_id != 9999993L
				&& nowTx.partner_id != txdata.getUserID()
				&& tx!=null&&tx.partner_id==nowTx.partner_id)
		{
			// Replaces the whole object, so the in_black_list copied in onCreate is replaced by
			// the reply's value too; the redraw runs through handler.
			tx=nowTx;
			sendMsg(REFURBISH_UI);
		}
		
	}

	private void dealRefresh(ServerRsp rsp) {
			Message msg = new Message();
			msg.what = FLUSH_ADAPTER;
			handler.sendMessage(msg);
	}

	/**
	 * One reply action covers sign, hobby and job changes; a null status or one with no case is
	 * ignored. Failure codes pass the server's fbret text along as msg.obj.
	 */
	private void dealChangeUserName(ServerRsp rsp) {
		if(rsp != null && rsp.getStatusCode()!=null)
		{
			switch(rsp.getStatusCode())
			{
			case CHANGE_SIGN_SUCCESS:
				handler.sendEmptyMessage(SIGN_CHANGE_SUCCESS);
				break;
			case CHANGE_SIGN_FAILED:
				String error=rsp.getBundle().getString("fbret");
				Message message=handler.obtainMessage(SIGN_CHANGE_FAILED, error);
				handler.sendMessage(message);
				break;
			case CHANGE_SIGN_NOTRULE:
				handler.sendEmptyMessage(SIGN_CHANGE_NOTRULE);
				break;
				
			case CHANGE_HOBBY_SUCCESS:
				handler.sendEmptyMessage(HOBBY_CHANGE_SUCCESS);
				break;
			case CHANGE_HOBBY_FAILED:
				String failString=rsp.getBundle().getString("fbret");
				Message failMessage=handler.obtainMessage(HOBBY_CHANGE_FAILED, failString);
				handler.sendMessage(failMessage);
				break;
			case CHANGE_HOBBY_NOTRULE:
				handler.sendEmptyMessage(HOBBY_CHANGE_NOTRULE);
				break;
				
			case CHANGE_JOB_SUCCESS:
				handler.sendEmptyMessage(JOB_CHANGE_SUCCESS);
				break;
			case CHANGE_JOB_FAILED:
				String jobString=rsp.getBundle().getString("fbret");
				Message jobMessage=handler.obtainMessage(JOB_CHANGE_FAILED, jobString);
				handler.sendMessage(jobMessage);
				break;
			case CHANGE_JOB_NOTRULE:
				handler.sendEmptyMessage(JOB_CHANGE_NOTRULE);
				break;
			
			}
		}
		
	}

	/**
	 * Writes the server's email and ebd only when the bound state differs from the cached
	 * email_bind_state. Example: cached false and server true, so ebd becomes true and the
	 * FLUSH_ADAPTER redraw adds the email's 5 points.
	 */
	private void dealMobileEmailState(ServerRsp rsp) {
		if(rsp !=null)
		{
			switch(rsp.getStatusCode())
			{
			case RSP_OK:
			{
				String emailStr= rsp.getString("ml");
				boolean emailState= rsp.getBoolean("mlState", false);
				if(emailState !=email_bind_state)
				{
					editor = prefs.edit();
					editor.putString("email", emailStr);
					editor.putBoolean("ebd", emailState);
					editor.commit();
					Message msg = new Message();
					msg.what = FLUSH_ADAPTER;
					handler.sendMessage(msg);
				}
				break;
			}
			}
		}
		
	}

	/**
	 * Of the system messages only a friend verification with agree true is handled; it reuses the
	 * ADD_FRIEND_SUCCESS path.
	 */
	private void dealSystemMsg(ServerRsp rsp) {
		if(rsp != null && rsp.getStatusCode()!=null)
		{
			switch(rsp.getStatusCode())
			{
			case SYSTEM_MSG_VERIFY_FRIEND:
				if(rsp.getBoolean("agree", false))
				{
					sendMsg(ADD_FRIEND_SUCCESS);
				}
				break;
			
			}
		}
		
	}

	/**
	 * Shared editor for sign, hobby and job: key names the preference, textView the view to update
	 * and maxLength the limit in characters. OK stores the text locally first and then notifies
	 * the server; if the server rejects it, the handler's failure case clears the preference
	 * again.
	 */
	private void showDialog(int titleStr, String usedText, final String key,
			final TextView textView, final int maxLength) {
		telDialog = new AlertDialog.Builder(this).create();
		telDialog.setTitle(titleStr);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText mEditText = new EditText(this);
		mEditText.setLines(4);
		mEditText.setGravity(Gravity.TOP);
		mEditText.setText(usedText);
		// ContentTextWatcher receives maxLength, the activity and the field; the OK handler still
		// checks the length itself.
		mEditText.addTextChangedListener(new ContentTextWatcher(maxLength,this, mEditText));
		// Puts the cursor after the existing text.
		int len=mEditText.getText().toString().length();
		mEditText.setSelection(len < 0 ? 0:len);
		layout.addView(mEditText);

		telDialog.setView(layout);
		telDialog.setButton(getResources()
				.getString(R.string.chatroom_gps_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Over the limit, the toast shows the limit, for example 999, between the
						// two resource strings, and nothing is stored.
						if (mEditText.getText().toString().length() > maxLength) {
							Toast.makeText(
									UserInfoActivity.this,
									getResources().getString(
											R.string.userinfo_more_start)
											+ maxLength
											+ getResources().getString(
													R.string.userinfo_more_end),
									Toast.LENGTH_SHORT).show();
						} else {
							// Uses the editor created in onCreate; commit writes synchronously
							// before the redraw message is posted.
							editor.putString(key,
									mEditText.getText().toString())
									.commit();
							textView.setText(mEditText.getText().toString());
							Message msg = new Message();
							msg.what = FLUSH_ADAPTER;
							handler.sendMessage(msg);
							SocketHelper.getSocketHelper(txdata).sendUserInforChange();
						}
					}
				});
		telDialog.setButton2(getResources().getString(
				R.string.chatroom_gps_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
		// Reflection reaches the AlertDialog's private mAlert object and replaces its mHandler
		// with a DialogButtonHandler for this dialog. Any exception, such as a platform whose
		// fields are named differently, is swallowed and the dialog keeps its stock button
		// handling. The same block recurs for the phone and email dialogs.
		try {
			/** 反射 */
			Field field = telDialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);
			Object obj = field.get(telDialog);
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			field.set(obj, new DialogButtonHandler(telDialog));
		} catch (Exception ignored) {
		}

		// The keyboard is requested right away, and again 500 ms later from a Timer thread by
		// toggling the soft input.
		telDialog.show();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditText, 0);
		Timer timer=new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager 	imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
			    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}

	/**
	 * Order matters: the window feature is requested before setContentView, mode and profile are
	 * read from the intent before any view is filled, and prefs and the static resource arrays are
	 * loaded before the mode branches, because showBirthdayAge and showSexblood index them.
	 * Listeners and visibility are set per mode at the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		TxData.addActivity(this);
		isOnStop=true;
		txdata = (TxData) getApplication();
		cr=getContentResolver();
		setContentView(R.layout.userinfo_settings);
		display = getWindowManager().getDefaultDisplay();
		bloodtypes = getResources().getStringArray(R.array.bloodtype_dialog_items);
		ObnelinIdContext = getResources().getString(R.string.recommended_obnelin_number);
		intent = getIntent();
		// A missing extra means the own profile.
		goInPageState=intent.getIntExtra(pblicInfo, SETINGTOUSERINFO);
		seachToUserState=intent.getIntExtra(seachtouser, 0);
		sParser=Utils.getSmileyParser(this);
		if(goInPageState!=SETINGTOUSERINFO)
		{
			tx=intent.getParcelableExtra(infoTX);
			// Ids 9999999 and 9999996 take the in-memory objects from txdata; any other id that
			// passes Utils.idNotInvalid is looked up in the database. Only in_black_list is copied
			// from the found object, and nothing when none is found.
			if (tx != null&& Utils.idNotInvalid(tx.partner_id)) {
				TX tempTX=null;
				if(tx.partner_id== 9999999L){
					tempTX=txdata.getTxMan();
				}else if(tx.partner_id == 9999996L){
					tempTX=txdata.getTxFriend();
				}else
				{
					tempTX=TX.findTXByPartnerID4DB(tx.partner_id, getContentResolver());
				}
				if(tempTX !=null)
					tx.in_black_list=tempTX.in_black_list;
				// Registered here too so the reply to the request below is caught; onResume calls
				// registReceiver again, and the null check there prevents a second registration.
				registReceiver();
			}
			// 0 when the extra is missing.
			threadid=intent.getIntExtra(threadId, 0);
			if(tx != null)
			{
				// The reply arrives as com.obnelin.userinfo.rsp and is applied by dealUserInfo.
				SocketHelper.getSocketHelper(txdata).sendGetUserInfor(tx.partner_id);
			}
		}
		
		mUserscore = this.findViewById(R.id.userinfo_settings_score);

		// 用户信息基本资料
		mUserInfo = this.findViewById(R.id.userinfo_settings_userinfo);
		// 头像
		mUserFace = this.findViewById(R.id.userinfo_settings_photo);
		// 签名
		mUserInfoSign = this.findViewById(R.id.userinfo_settings_sign);
		// 手机
		mUserInfoPhone = this.findViewById(R.id.userinfo_settings_phone);
		// 邮箱
		mUserInfoEmail = this.findViewById(R.id.userinfo_settings_email);
		// 生日
		mUserInfoBirthday = this
				.findViewById(R.id.userinfo_settings_birthday);
		// 血型
		mUserInfoBloodtype = this
				.findViewById(R.id.userinfo_settings_bloodtype);
		// 爱好
		mUserInfoFavourite = this
				.findViewById(R.id.userinfo_settings_favourite);
		// 职业
		mUserInfoProfession = this
				.findViewById(R.id.userinfo_settings_profession);
		
		
		sayHiText=(EditText)this.findViewById(R.id.addfir_edit);
		
		sayHiText.setSelection(sayHiText.getText().length());

		mUserInfoSign_Head=this.findViewById(R.id.user_head_layout);
		mUserInfoSign_Sign=this.findViewById(R.id.user_sigin_layout);

		mNickName = (TextView) this.findViewById(R.id.con_info_user_name);
		mTuixinNumber = (TextView) this
				.findViewById(R.id.con_info_tuixin_id_context);
		mAddress = (TextView) this.findViewById(R.id.con_info_user_address);
		mProgressTextBar = (ProgressTextBar) this
				.findViewById(R.id.mProgressTextBar);
		mSettingSign = (TextView) this.findViewById(R.id.textsign);

		// 邮箱验证-->未绑定与已绑定--->判断
		mSettingEmail = (TextView) this.findViewById(R.id.mSettingEmail);

		mEmailChecked = this.findViewById(R.id.mEmailChecked);

		mEmailUnChecked = this.findViewById(R.id.mEmailUnChecked);

		// 手机验证--> 未绑定与已绑定--->判断
		mSettingPhone = (TextView) this.findViewById(R.id.mSettingPhone);
		mPhoneChecked = this.findViewById(R.id.phoneChecked);

		mPhoneUnChecked = this.findViewById(R.id.phoneUnChecked);
		mBirthday = (TextView) this.findViewById(R.id.mBirthday);

		// "基本信息"标题"
		mSettingInfo_Title_context = (TextView) this
				.findViewById(R.id.user_info_title_context);
		// 性别
		mSettingSex = (ImageView) this.findViewById(R.id.con_info_user_tsex);
		// 星座
		mSettingConstellation = (TextView) this
				.findViewById(R.id.con_info_user_constellation);// 星座

		// 星座
		mSettingConstellation_Src = (ImageView) this
				.findViewById(R.id.user_constellation_info);

		// 年龄
		mSettingAge_one_src = (ImageView) this
				.findViewById(R.id.user_age_one_info);
		// 年龄2
		mSettingAge_two_src = (ImageView) this
				.findViewById(R.id.user_age_two_info);
		// 年龄3
		mSettingAge_three_src = (ImageView) this
				.findViewById(R.id.user_age_three_info);

		// 血型
		mSettingBloodtype = (ImageView) this
				.findViewById(R.id.con_info_user_blood);

		// 爱好
		mSettingFavourite = (TextView) this
				.findViewById(R.id.mSettingFavourite);

		// 职业
		mSettingProfession = (TextView) this
				.findViewById(R.id.mSettingProfession);
		// 职业内容
		mProfessionDes = (TextView) this.findViewById(R.id.mProfessionDes);

		// 爱好内容
		mFavouriteDes = (TextView) this.findViewById(R.id.mFavouriteDes);
		mSettingChatBtn = (Button) this.findViewById(R.id.user_Chat_btn);

		infoHead = (ImageView) findViewById(R.id.con_info_user_head);
		infoName = (TextView) findViewById(R.id.con_info_user_name);
		infoTuiXinId = (TextView) findViewById(R.id.con_info_tuixin_id_context);
		infoSex = (ImageView) findViewById(R.id.con_info_user_sex);
		infoMore = (ImageView) findViewById(R.id.con_info_next);
		infoLocation = (TextView) findViewById(R.id.con_info_user_address);
		titleName = (TextView) findViewById(R.id.con_info_title_name);
		backbtn = (TextView) findViewById(R.id.back_btn);

		bloodtypeChecked = (ImageView) this.findViewById(R.id.bloodtypeChecked);
		birthdayChecked = (ImageView) this.findViewById(R.id.birthdayChecked);
		favouriteChecked = (ImageView) this.findViewById(R.id.favouriteChecked);
		professionChecked = (ImageView) this
				.findViewById(R.id.professionChecked);
		moreBtn = (Button) this.findViewById(R.id.tab_moreBtn);
		backbtn = (TextView) findViewById(R.id.back_btn);

		bloodtypeChecked = (ImageView) this.findViewById(R.id.bloodtypeChecked);

		favouriteChecked = (ImageView) this.findViewById(R.id.favouriteChecked);
		professionChecked = (ImageView) this
				.findViewById(R.id.professionChecked);
		moreBtn = (Button) this.findViewById(R.id.tab_moreBtn);


		photoicon = (ImageView)  findViewById(R.id.photoicon);
		icon_sign_edit = (ImageView)  findViewById(R.id.icon_sign_edit);
		textedit = (TextView)  findViewById(R.id.textedit);
		con_info_next = (ImageView)  findViewById(R.id.con_info_next);

		user_info_title_context = (TextView)  findViewById(R.id.user_info_title_context);
		// The same preferences file the handler falls back to; editor is created once here and
		// reused by most writers in the class.
		prefs = getSharedPreferences("com.galnovel.tx.sms_preferences",
				MODE_PRIVATE);
		editor = prefs.edit();
		constellationArr = getResources().getStringArray(
				R.array.constellation_dialog_items);
		// 　初始化星座

		constellationArrSrc = getResources().obtainTypedArray(
				R.array.constellation_dialog_items_src);

		BloodTypeSrc = getResources().obtainTypedArray(
				R.array.bloodtype_dialog_items_src);

		AgeTypeSrc = getResources().obtainTypedArray(R.array.age_item_num_src);

		// Age ===================>
		Calendar now = Calendar.getInstance();

		// Captured once per creation, so ages stay relative to the day the page opened.
		currentYear = now.get(Calendar.YEAR);
		currentMonth = now.get(Calendar.MONTH);
		currentDay = now.get(Calendar.DATE);
		// Contact mode requires the infoTX extra: tx is read here without a null check.
		if (goInPageState ==TUIXINTOUSERINFO) {

			if (tx.partner_id == 9999999L) {
				infoHead.setBackgroundResource(R.drawable.tuixin_manage);
			} else {

				// Without an SD card a fixed placeholder is shown instead of loading the avatar.
				if (!Utils.checkSDCard()) {
					infoHead.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.no_sd_img));
				} else {
					ImageLoader.getInstance(this).loadImage(tx.partner_id,
							infoHead, R.drawable.tui_con_photo,false);
				}
			}
			if (!Utils.isNull(tx.nick_name)) {
				infoName.setText(tx.nick_name);
			}else
			{
				infoName.setText(tx.contacts_person_name);
			}
			infoTuiXinId.setText(ObnelinIdContext + Long.toString(tx.partner_id));

			String area = tx.area;
			if (area != null && !"".equals(area)) {
				infoLocation.setText(area.replace(";", " "));
			}

			infoMore.setVisibility(View.GONE);
			mUserscore.setVisibility(View.GONE);
			mSettingSign.setText(sParser.addSmileySpans(tx.user_sign,true,0));

			int blood_type = tx.blood_type;
			if (blood_type == -1) {
				mSettingBloodtype.setBackgroundDrawable(null);
			} else {
				// Same blood type rule as showSexblood: -1 shows none, out-of-range values use
				// entry 0.
				if (blood_type >= bloodtypes.length) {
					mSettingBloodtype.setBackgroundDrawable(BloodTypeSrc.getDrawable(0));
				}else{
					mSettingBloodtype.setBackgroundDrawable(BloodTypeSrc.getDrawable(blood_type));	
				}
			}
            
			int 	sex = tx.sex;
			if (sex == 1) {
				mSettingSex.setBackgroundResource(R.drawable.set_user_info_f);
			} else {
				mSettingSex.setBackgroundResource(R.drawable.set_user_info_s);
			}

			mSettingFavourite.setText(sParser.addSmileySpans(tx.hobby,true,0));
			mSettingProfession.setText(sParser.addSmileySpans(tx.job,true,0));

			showBirthdayAge(tx.birthday);
			if (!Utils.isNull(tx.nick_name)) {
				titleName.setText(sParser.addSmileySpans(tx.nick_name, true,0));
			} 
			mSettingFavourite.setText(sParser.addSmileySpans(tx.hobby,true,0));
			mSettingProfession.setText(sParser.addSmileySpans(tx.job,true,0));
			sayHiText.setVisibility(View.GONE);
			
		} else if(goInPageState == NOTUIXINTOUSERINFO)
		{
			// Non-contact mode turns the chat button into the add button; phone and email are
			// shown only when the profile's bind flags are set.
			mSettingChatBtn.setText(R.string.seach_select_ok);
			if(tx!=null)
			{
				if (!Utils.isNull(tx.nick_name)) {
					infoName.setText(tx.nick_name);
				}
				
				infoTuiXinId.setText(ObnelinIdContext+Long.toString(tx.partner_id));
				mUserscore.setVisibility(View.GONE);

				String area = tx.area;
				if (area != null && !"".equals(area)) {
					infoLocation.setText(area.replace(";", " "));
				}

				showBirthdayAge(tx.birthday);
				infoMore.setVisibility(View.GONE);

				mSettingSign.setText(sParser.addSmileySpans(tx.user_sign,true,0));

				mSettingFavourite.setText(sParser.addSmileySpans(tx.hobby,true,0));
				mSettingProfession.setText(sParser.addSmileySpans(tx.job,true,0));
				showSexblood(tx.blood_type, tx.sex);
				if(tx.is_phone_bind)
				{
					showTel(tx.phone);
				}else
				{
					showTel("");
				}
				if(tx.is_email_bind)
				{
					mSettingEmail.setText(tx.email);
				}else
				{
					mSettingEmail.setText("");
				}

				if (!Utils.isNull(tx.nick_name)) {
					titleName.setText(sParser.addSmileySpans(tx.nick_name, true,0));
				}
			
			}
			
		}else {
			// Own profile. Without the application object the page closes and the rest of onCreate
			// is skipped.
			if(txdata==null)
			{
				finish();
				return;
			}else {
				// Only started when the network is available; it receives handler to post its
				// results.
				if (Utils.checkNetworkAvailable(this)) {
					txdata.showSyncSinaData(this,handler);
				}
				tx = TxData.getTxMe();
				titleName.setText(sParser.addSmileySpans(tx.nick_name,true,0));
				birthday=tx.birthday;
				showBirthdayAge(birthday);
				showSexblood(tx.blood_type, tx.sex);
				mSettingFavourite.setText(sParser.addSmileySpans(tx.hobby,true,0));
				mSettingProfession.setText(sParser.addSmileySpans(tx.job,true,0));
				String avatar_url = prefs.getString("avatar_url", "");
				if (!Utils.isNull(avatar_url)) {
					ImageLoader.getInstance(txdata).loadImage(txdata.getUserID(), avatar_url, infoHead,
							R.drawable.defaultgrid);
				}
			}
		
		}
		
		
		// Other-user pages listen only on back, the header, the chat button and the avatar; own
		// mode also listens on every editable row.
		backbtn.setOnClickListener(this);
		mUserInfoSign_Head.setOnClickListener(this);
		if(goInPageState==TUIXINTOUSERINFO){
			mSettingChatBtn.setOnClickListener(this);
			infoHead.setOnClickListener(this);
		}else if(goInPageState == NOTUIXINTOUSERINFO)
		{
			mSettingChatBtn.setOnClickListener(this);
			infoHead.setOnClickListener(this);
		}else
		{
			mUserInfoSign_Sign.setOnClickListener(this);
			
			mUserInfo.setOnClickListener(this);
			mUserInfoSign.setOnClickListener(this);
			mUserFace.setOnClickListener(this);
			mUserInfoPhone.setOnClickListener(this);
			mUserInfoEmail.setOnClickListener(this);
			mUserInfoBirthday.setOnClickListener(this);
			mUserInfoBloodtype.setOnClickListener(this);
			mUserInfoFavourite.setOnClickListener(this);
			mUserInfoProfession.setOnClickListener(this);
			infoHead.setOnClickListener(this);
		}
		// Other-user pages hide the phone and email rows, the edit markers and the info title; own
		// mode shows the edit icons and starts phone and email unchecked until flush corrects
		// them.
		if(goInPageState == TUIXINTOUSERINFO){
			mUserInfoPhone.setVisibility(View.GONE);
			mUserInfoEmail.setVisibility(View.GONE);
			mSettingChatBtn.setVisibility(View.VISIBLE);
			birthdayChecked.setVisibility(View.GONE);
			bloodtypeChecked.setVisibility(View.GONE);
			favouriteChecked.setVisibility(View.GONE);
			professionChecked.setVisibility(View.GONE);
			mSettingInfo_Title_context.setVisibility(View.GONE);
		}else if(goInPageState == NOTUIXINTOUSERINFO)
		{
			mSettingChatBtn.setVisibility(View.VISIBLE);
			mUserInfoPhone.setVisibility(View.GONE);
			mUserInfoEmail.setVisibility(View.GONE);
			birthdayChecked.setVisibility(View.GONE);
			bloodtypeChecked.setVisibility(View.GONE);
			favouriteChecked.setVisibility(View.GONE);
			professionChecked.setVisibility(View.GONE);
			mEmailChecked.setVisibility(View.GONE);
			mEmailUnChecked.setVisibility(View.GONE);
			mPhoneChecked.setVisibility(View.GONE);
			mPhoneUnChecked.setVisibility(View.GONE);
			mSettingInfo_Title_context.setVisibility(View.GONE);
		}
		
		else {
			photoicon.setVisibility(View.VISIBLE);
			icon_sign_edit.setVisibility(View.VISIBLE);
			textedit.setVisibility(View.VISIBLE);
			con_info_next.setVisibility(View.VISIBLE);
			user_info_title_context.setVisibility(View.VISIBLE);
			
			mSettingChatBtn.setVisibility(View.GONE);
			mEmailChecked.setVisibility(View.GONE);
			mEmailUnChecked.setVisibility(View.VISIBLE);
			mPhoneUnChecked.setVisibility(View.VISIBLE);
			mPhoneChecked.setVisibility(View.GONE);
			mSettingInfo_Title_context.setVisibility(View.VISIBLE);
		}
		
		// The more menu is offered only for someone else; this compares the signed-in id with tx,
		// which must be non-null by this point.
		if(TxData.getTxMe().partner_id==tx.partner_id)
		{
			moreBtn.setVisibility(View.GONE);	
		}else{
			moreBtn.setVisibility(View.VISIBLE);	
			moreBtn.setOnClickListener(this);
		}
		

	}
	
	/**
	 * Fills the birthday text, constellation and age digits from a yyyyMMdd string. "0" or any
	 * length other than 8 resets them to empty text, age digit 0 and the constellation
	 * placeholder; the string must not be null.
	 */
	private void showBirthdayAge(String myBirthday) {
		
		if(  "0".equals(myBirthday)|| myBirthday.length() !=8)
		{
			mBirthday.setText("");
			mSettingAge_one_src.setBackgroundDrawable(AgeTypeSrc.getDrawable(0));
			mSettingAge_two_src.setVisibility(View.GONE);
			mSettingAge_three_src.setVisibility(View.GONE);
			mSettingConstellation.setText(getResources().getString(R.string.constellation_str));
			return;
		}
		// 生日格式为yyyyMMdd
		int year = Integer.valueOf(myBirthday.substring(0, 4));
		// 0-based for the arrays, while month keeps the 1-based value for display and the age
		// check.
		int monthIndex = Integer.valueOf(myBirthday.substring(4, 6))-1;
		int month = Integer.valueOf(myBirthday.substring(4, 6));
		int day = Integer.valueOf(myBirthday.substring(6, 8));
		
		// Built from the parsed ints, so leading zeros disappear: 19900105 shows as 1990, 1 and 5,
		// each followed by its localized suffix.
		mBirthday.setText(year+getResources().getString(R.string.year_prompt)+month+getResources().getString(R.string.month_prompt)+day+getResources().getString(R.string.day_prompt));
		
		// Sign index from the birth date: a day before that month's edge day in
		// constellationEdgeDay goes back one index, and January wraps to 11. E.g. "19900115" gives
		// monthIndex 0, and 15 < 20, so index 11; "19900125" stays at index 0. The same index
		// picks both the name in constellationArr and the icon in constellationArrSrc.
		if(day<constellationEdgeDay[monthIndex]){
			monthIndex-=1;
			if(monthIndex<0){monthIndex=11;}
		}
		// After the wrap above, monthIndex is always 0..11, so this guard always passes.
		if(monthIndex >= 0){
			mSettingConstellation.setText(constellationArr[monthIndex]);
			mSettingConstellation_Src.setBackgroundDrawable(constellationArrSrc.getDrawable(monthIndex));
		}

		int age = 0;
		// Age is the year difference, minus one if this year's birthday hasn't come yet. Example:
		// difference 30, birth month 7 and currentMonth 5: 5 + 1 = 6 < 7, so the age is 29. A
		// birth year after currentYear leaves age 0.
		if (year <= currentYear) {
			age = currentYear - year;
			if(age != -1)
			{
				if (currentMonth + 1 < month) {
					age = age - 1;
				} else {
					if (currentMonth + 1 == month) {
						if (currentDay < day) {
							age = age - 1;
						}
					}
				}
			}
			
			// Born this year with the birthday still ahead gives 0 - 1 = -1, shown as 0.
			if(age==-1)
			{
				age=0;
			}
		}
		if("".equals(myBirthday)) age=0;

		// Age is drawn as digit images. Example: 45 gives AgeTypeSrc entries 4 and 5; 123 gives 1,
		// then (123 - 100) / 10 = 2 and (123 - 100) % 10 = 3; 7 gives the single entry 7 and hides
		// the other two.
		if ( age >=100) {
			mSettingAge_one_src.setBackgroundDrawable(AgeTypeSrc.getDrawable(age/100));
			mSettingAge_two_src.setVisibility(View.VISIBLE);
			mSettingAge_two_src.setBackgroundDrawable(AgeTypeSrc.getDrawable((age-100)/10));
			mSettingAge_three_src.setVisibility(View.VISIBLE);
			mSettingAge_three_src.setBackgroundDrawable(AgeTypeSrc.getDrawable((age-100)%10));
		}else if (age>=10&& age<100){
			mSettingAge_one_src.setBackgroundDrawable(AgeTypeSrc.getDrawable(age/10));
			mSettingAge_two_src.setVisibility(View.VISIBLE);
			mSettingAge_two_src.setBackgroundDrawable(AgeTypeSrc.getDrawable(age%10));
			mSettingAge_three_src.setVisibility(View.GONE);
		}else{
			mSettingAge_one_src.setBackgroundDrawable(AgeTypeSrc.getDrawable(age));
			mSettingAge_two_src.setVisibility(View.GONE);
			mSettingAge_three_src.setVisibility(View.GONE);
		}
		
	
	}

	/**
	 * A blood type of -1 clears the icon, and one past the list uses entry 0. sex 1 (female) selects
	 * set_user_info_f, and anything else selects set_user_info_s.
	 */
	private void showSexblood(int blood_type, int sex) {
		if (blood_type == -1) {
			mSettingBloodtype.setBackgroundDrawable(null);
		} else {
			if (blood_type >= bloodtypes.length) {
				mSettingBloodtype.setBackgroundDrawable(BloodTypeSrc.getDrawable(0));
			}else{
				mSettingBloodtype.setBackgroundDrawable(BloodTypeSrc.getDrawable(blood_type));	
			}
		}

		if (sex == 1) {
			mSettingSex.setBackgroundResource(R.drawable.set_user_info_f);
		} else {
			mSettingSex.setBackgroundResource(R.drawable.set_user_info_s);
		}
		
	}

	/**
	 * Local prompt with a single confirm button, placed in the negative slot, that only closes the
	 * dialog.
	 */
	private void startPromptDialog(int promptTitle, int promptContent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UserInfoActivity.this);
		builder.setTitle(promptTitle);
		builder.setMessage(promptContent);
		builder.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	private void syncSinaData() {
		stopService(new Intent(this, ObnelinOtherLoginService.class));
		startService(new Intent(this, ObnelinOtherLoginService.class));
		showDialogTimer(this, 0, R.string.login_syn_sina, 6000,
				new BaseTimerTask() {

					public void run() {
						super.run();
						Looper.prepare();
						AlertDialog.Builder builder = new AlertDialog.Builder(
								UserInfoActivity.this);
						builder.setTitle(R.string.prompt);
						builder.setMessage(R.string.login_syn_sina_faild);
						builder.setPositiveButton(R.string.login_again,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										syncSinaData();
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										editor.putString("nickname",
												getString(R.string.login_sina_unknow)).commit();
										handler.sendEmptyMessage(FLUSH_ADAPTER);
										dialog.cancel();
									}
								});
						builder.show();
						Looper.loop();
					}
				}).show();
	}

	/**
	 * Confirm handler for the email dialog. With bind true it checks the typed address and sends a
	 * bind request; with bind false it asks for confirmation and sends an unbind. mEmail is read
	 * only when bind is true, so the unbind caller passes null.
	 */
	private class EmailDialogB1Click implements DialogInterface.OnClickListener {
		private EditText mEmail;

		private boolean bind;

		public EmailDialogB1Click(EditText mEmail, boolean bind) {
			this.mEmail = mEmail;
			this.bind = bind;
		}

		public void onClick(DialogInterface dialog, int which) {

			BLog.i("TAG", "点击邮箱验证");

			// No network is reported through NET_NO before anything else, in either mode.
			if (!Utils.checkNetworkAvailable(UserInfoActivity.this)) {
				Message msg = handler.obtainMessage();
				msg.what = NET_NO;
				handler.sendMessage(msg);
			} else if (bind) {
				String email = mEmail.getEditableText().toString()
						.replace(" ", "");
				int length = email.length();
				if (length <= 0) {
					Toast.makeText(UserInfoActivity.this,
							R.string.insert_email_prompt, Toast.LENGTH_SHORT).show();
				} else {
					if (length < 6 || length > 50) {
						Toast.makeText(UserInfoActivity.this,
								R.string.email_format_error, Toast.LENGTH_SHORT).show();
					} else {
						String message = getResources().getString(
								R.string.send_email_reset);
						String emailFormater = getResources().getString(
								R.string.regex_email_validation);
						// The pattern comes from resources, and find() accepts a match anywhere in
						// the text, so the resource pattern itself decides whether the whole
						// address has to match.
						Pattern pattern = Pattern.compile(emailFormater);
						Matcher matcher = pattern.matcher(email);

						if (matcher.find()) {
							// Stored before the request, so the email row shows the typed address
							// even if the reply times out.
							prefs.edit().putString("email", email).commit();
							// After 10000 ms the task posts EMAIL_CHECK_TIMEOUT; the reply itself
							// is handled by dealBindEmail.
							showDialogTimer(UserInfoActivity.this, 0, message,
									10000, new BaseTimerTask() {

										public void run() {
											super.run();
											Message msg = handler
													.obtainMessage();
											msg.what = EMAIL_CHECK_TIMEOUT;
											handler.sendMessage(msg);
										}
									}).show();

							SocketHelper.getSocketHelper(txdata).sendCheckEmail(email);

							// Kept for the handler, which commits it as the bound address on
							// success or repeat.
							newEmailStr = email;
							dialog.cancel();
						} else {
							Toast.makeText(UserInfoActivity.this,
									R.string.email_format_error, Toast.LENGTH_SHORT).show();
						}

					}
				}
			} else {
				// Unbind path: the message names the signed-in user's nickname, id and current
				// email.
				dialog.cancel();
				AlertDialog alertDialog = new AlertDialog.Builder(
						UserInfoActivity.this).create();
				Resources res = getResources();
				alertDialog.setTitle(R.string.pref_login_unbind_email_dialog_title);
				alertDialog
						.setMessage(res.getString(R.string.unbind_prompt_1)
								+ TxData.getTxMe().nick_name
								+ "("
								+ res.getString(R.string.unbind_prompt_2)
								+ TxData.getTxMe().partner_id
								+ ")"
								+ res
										.getString(R.string.unbind_prompt_3_email)
								+ TxData.getTxMe().email
								+ res.getString(R.string.unbind_prompt_4));
				alertDialog.setButton(res.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								arg0.cancel();
								// The wait lasts 10000 ms before EMAIL_UNBIND_TIMEOUT is posted;
								// dealUnbindEmail handles the reply.
								showDialogTimer(
										UserInfoActivity.this,
										0,
										R.string.pref_login_unbind_mail_dialog_prompt,
										10000, new BaseTimerTask() {

											public void run() {
												super.run();
												Message msg = handler
														.obtainMessage();
												msg.what = EMAIL_UNBIND_TIMEOUT;
												handler.sendMessage(msg);
											}
										}).show();
								SocketHelper.getSocketHelper(txdata).sendUnbindEmail();
							}
						});
				alertDialog.setButton2(
						UserInfoActivity.this.getResources().getString(
								R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				alertDialog.show();
			}
		}
	}

	/**
	 * Builds the more menu on the first call and toggles it on later ones. The popup is 55 percent
	 * of the display width and sits below moreBtn, shifted left by 40 percent of the width: on a
	 * 720-pixel display it is 396 pixels wide at x offset -288. Users for whom TxData.isCloOP()
	 * holds or whose auth is 4 see the two block entries; everyone else sees the report entry.
	 */
	public void creatUpMorePop(){
		if (upMorePopWindow == null) {
			View popView = LayoutInflater.from(this).inflate(
					R.layout.sl_group_userinfo_more_pop,null);
			upMorePopWindow = new PopupWindow(popView,
					(int) (display.getWidth() * 0.55),
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
			upMorePopWindow.setAnimationStyle(R.style.chat_up_anim);
			upMorePopWindow.setFocusable(true);
			// An empty background drawable is set so outside touches can dismiss the focusable
			// popup.
			upMorePopWindow.setBackgroundDrawable(new BitmapDrawable());
			jbText= (TextView)popView.findViewById(R.id.userinfo_more_item1_text);
			uplistReport= (RelativeLayout)popView.findViewById(R.id.userinfo_more_item1);
			uplistfid=(RelativeLayout)popView.findViewById(R.id.userinfo_more_fid);
			uplistfsb=(RelativeLayout)popView.findViewById(R.id.userinfo_more_fsb);
			if (TxData.isCloOP()||TxData.getTxMe().auth  ==4) {
			uplistfid.setVisibility(View.VISIBLE);
			uplistfsb.setVisibility(View.VISIBLE);
			uplistReport.setVisibility(View.GONE);
			}else{
				uplistReport.setVisibility(View.VISIBLE);
				uplistfid.setVisibility(View.GONE);
				uplistfsb.setVisibility(View.GONE);
			}
			// Device block: asks for confirmation, then calls sendBlock with true; the result
			// comes back to dealBlockUser.
			uplistfsb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				if (upMorePopWindow != null) {							
							upMorePopWindow.dismiss();
						}
				GroupUtils.showDialog(UserInfoActivity.this,
						"警告", "是否确定将" + tx.nick_name
								+"处以封设备的处罚?", R.string.dialog_okbtn,
								R.string.dialog_nobtn,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										SocketHelper.getSocketHelper(txData).sendBlock(tx.partner_id, true);
									}
								});
				
				
				}
			});
		// ID block: same flow, with false.
		uplistfid.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				if (upMorePopWindow != null) {							
							upMorePopWindow.dismiss();
						}
				GroupUtils.showDialog(UserInfoActivity.this,
						"警告", "是否确定将" + tx.nick_name
								+"处以封ID的处罚?", R.string.dialog_okbtn,
								R.string.dialog_nobtn,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										SocketHelper.getSocketHelper(txData).sendBlock(tx.partner_id, false);
									}
								});
				
				
				}
			});
					
		// Report opens GroupTip with the shown user's id under uid.
		uplistReport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this,	GroupTip.class);
				intent.putExtra("uid", tx.partner_id);
				startActivity(intent);
				upMorePopWindow.dismiss();

			}
		});
		if (uplistBlackList != null) {
		uplistBlackList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tx != null && tx.in_black_list == -1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							UserInfoActivity.this);
					builder.setTitle(R.string.userinfo_black_friend);
					builder.setMessage(R.string.userinfo_black_friend_result);
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									//屏蔽好友的协议 
									SocketHelper.getSocketHelper(txdata).sendAddBlackList(tx.partner_id);
									
									tx.in_black_list = 0;
									ContentValues values = new ContentValues();
									values.put("in_black_list",tx.in_black_list);
									cr.update(
											TxDB.Tx.CONTENT_URI,
											values,
											"partner_id=?",
											new String[] { tx.partner_id + "" });
									TX.findTXByPartnerID4DB(tx.partner_id,
											getContentResolver());
									pbText.setText(R.string.no_black_btn);
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.show();
				} else {

					SocketHelper.getSocketHelper(txdata).sendRmvBlackList(tx.partner_id);
					tx.in_black_list = -1;
					ContentValues values = new ContentValues();
					values.put("in_black_list", tx.in_black_list);
					cr.update(TxDB.Tx.CONTENT_URI, values,
							"partner_id=?",
							new String[] { tx.partner_id + "" });
					TX.findTXByPartnerID4DB(tx.partner_id,
							getContentResolver());
					pbText.setText(R.string.black_btn);
				}
				upMorePopWindow.dismiss();
			}
		});
		}
		
			

			// Returns false for every event, so touches reach the popup normally.
			upMorePopWindow.setTouchInterceptor(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {}
					return false;
				}
			});

			upMorePopWindow.update();

			upMorePopWindow.showAsDropDown(moreBtn,

			-(int) (display.getWidth() * 0.4), 0);
		} else {

			// On later calls a tap closes a showing menu, otherwise shows it again at the same
			// offset.
			if (upMorePopWindow.isShowing()) {
				upMorePopWindow.dismiss();
			} else {
				upMorePopWindow.update();
				upMorePopWindow.showAsDropDown(moreBtn,
						-(int) (display.getWidth() * 0.4), 0);
			}
		}
	}
	/**
	 * Confirmation for unbinding the phone, built from the signed-in user's nickname, id and
	 * phone. Confirm starts a 10000 ms wait that ends in PHONE_UNBIND_TIMEOUT and sends
	 * sendUnbindPhone, whose reply goes to dealUnbindMobile.
	 */
	private class PhoneDialogClick implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {

			dialog.cancel();
			AlertDialog alertDialog = new AlertDialog.Builder(
					UserInfoActivity.this).create();
			alertDialog.setTitle(R.string.pref_login_unbind_phone_dialog_title);
			Resources res = getResources();
			alertDialog.setMessage(res.getString(R.string.unbind_prompt_1)
					+ TxData.getTxMe().nick_name
					+ "("
					+ res.getString(R.string.unbind_prompt_2)
					+ TxData.getTxMe().partner_id
					+ ")"
					+ res.getString(R.string.unbind_prompt_3_phone)
					+ TxData.getTxMe().phone
					+ res.getString(R.string.unbind_prompt_4));
			alertDialog.setButton(UserInfoActivity.this.getResources()
					.getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
							showDialogTimer(UserInfoActivity.this, 0,
									R.string.pref_login_unbind_mail_dialog_prompt,
									10000, new BaseTimerTask() {

										public void run() {
											super.run();
											Message msg = handler
													.obtainMessage();
											msg.what = PHONE_UNBIND_TIMEOUT;
											handler.sendMessage(msg);
										}
									}).show();
							SocketHelper.getSocketHelper(txdata).sendUnbindPhone();
						}
					});
			alertDialog.setButton2(
					UserInfoActivity.this.getResources().getString(
							R.string.cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Sets the phone row's checked and unchecked markers from obd and tel_bind_state. obd true
	 * wins; otherwise 100 means unbound and TEL_CHECK_REPEAT shows bound, while server busy,
	 * timeout and format error leave the markers as they were. It masks the tel field, not the
	 * preference, so callers refresh tel first.
	 */
	private void telSummaryInit() {
		boolean obd = prefs.getBoolean("obd", false);
		tel_state_code = prefs.getInt("tel_bind_state", 100);
		BLog.i("TAG", "tel_state_code:" + tel_state_code + "tel_bind_state:"
				+ obd);

		if (obd) {
			BLog.i("TAG", "已绑定");
			showTel(tel);
			mPhoneUnChecked.setVisibility(View.GONE);
			mPhoneChecked.setVisibility(View.VISIBLE);
		} else if (tel_state_code == 100) {
			mPhoneUnChecked.setVisibility(View.VISIBLE);
			mPhoneChecked.setVisibility(View.GONE);
		} else if (tel_state_code == TEL_CHECK_SERVER_BUSYING) {

		} else if (tel_state_code == TEL_CHECK_TIMEOUT) {

		} else if (tel_state_code == TEL_FORMAT_ERROR) {

		} else if (tel_state_code == TEL_CHECK_REPEAT) {
			
			mPhoneUnChecked.setVisibility(View.GONE);
			mPhoneChecked.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Masks a number of 11 or more characters to its first three and last four: "12345678901"
	 * shows as "123****8901". Null or empty clears the text; a shorter non-empty number leaves the
	 * text unchanged.
	 */
	private void showTel(String tel) {
		if (tel == null || "".equals(tel)) {
			mSettingPhone.setText("");
		} else {

			if (tel.length() >= 11) {

				String first3 = tel.substring(0, 3);
				String last4 = tel.substring(tel.length() - 4, tel.length());
				
				mSettingPhone.setText(first3 + "****" + last4);
			}

		}

	}

	/**
	 * Unlike the phone row, the email row follows only the ebd flag, and it always shows the
	 * stored address.
	 */
	private void emailSummaryInit() {
		if (prefs.getBoolean("ebd", false)) {
			mEmailChecked.setVisibility(View.VISIBLE);
			mEmailUnChecked.setVisibility(View.GONE);
		} else {
			mEmailChecked.setVisibility(View.GONE);
			mEmailUnChecked.setVisibility(View.VISIBLE);
		}
		mSettingEmail.setText(prefs.getString("email", ""));
	}

	/**
	 * Called after most phone and email replies to redraw both rows from the preferences.
	 */
	private void flush() {
		telSummaryInit();
		emailSummaryInit();

	}

	/**
	 * One click handler for every view that registered this activity; onCreate decides per mode
	 * which views register.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.con_info_user_head:
			// Own profile: a two-item chooser from R.array.msgroom_pic, item 0 the gallery and
			// item 1 the camera. Other users: the avatar viewer opens only when avatar_url is
			// longer than Utils.CAN_NOT_DOWNLOAD_LENGTH, or for id 9999999.
			if(goInPageState==SETINGTOUSERINFO){
			AlertDialog.Builder builder = new AlertDialog.Builder(
					UserInfoActivity.this);
			builder.setTitle("更多选项");
			builder.setItems(R.array.msgroom_pic,	new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
						int which) {
							if (which == 0) {
								// Without a storage path nothing is started.
								if (Utils.isNull(Utils.getStoragePath(UserInfoActivity.this))) {
								} else {
									Intent picIntent = new Intent(
											Intent.ACTION_GET_CONTENT);
									picIntent
											.addCategory(Intent.CATEGORY_OPENABLE);
									picIntent.setType(MIME_TYPE_IMAGE_JPEG);
									startActivityForResult(picIntent, ACTIVITY_ACTION_PIC_VIEW);
									dialog.dismiss();
									// Set while the picker is away; onActivityResult clears it on
									// RESULT_OK.
									Utils.inPhoto=true;
								}
							} else if (which == 1) {
								if (!Utils.checkSDCard()) {
									BLog.i("TAG", "无SD卡");
								} else {
									String filePath=Utils.getStoragePath(UserInfoActivity.this);
									if (Utils.isNull(filePath))
									{
									}else
									{
										File imgFilePath=new File(filePath);
										if (!imgFilePath.exists()) { 
											imgFilePath.mkdirs();
										} 	
										// The photo path is the storage path plus "/" + userid +
										// ".jpg", with -1 when no user id is stored;
										// onActivityResult rebuilds the same path, so both must
										// stay in step.
										long userid= Long.parseLong(prefs.getString("userid", "-1"));
										StringBuffer sb=new StringBuffer();
										sb.append(filePath).append("/").append(userid).append(".jpg");
										Intent intent = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										BLog.i("TAG", "+++++++++++++++++++++"
												+ sb.toString());
										// EXTRA_OUTPUT makes the camera write the full-size photo
										// to that file.
										Uri uri = Uri.fromFile(new File(sb.toString()));
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
												uri);
										intent.putExtra("image_camra",sb.toString());
										startActivityForResult(intent,ACTIVITY_ACTION_PHOTO_CAPTURE);
										
										Utils.inPhoto=true;
									}
									
								}

							}
						}
					}).show();
				break;
			}
			if (!Utils.isNull(tx.avatar_url) && tx.avatar_url.length()>Utils.CAN_NOT_DOWNLOAD_LENGTH) {
				Intent intent = new Intent(UserInfoActivity.this,	EditSendImg.class);
				intent.putExtra("userid", tx.partner_id);
				intent.putExtra("user_url", tx.avatar_url);
				intent.putExtra("no_own", true);
				intent.putExtra("tostate",TUIXINTOUSERINFO);
				startActivity(intent);
			}else if(tx.partner_id==9999999L){
				Intent intent = new Intent(UserInfoActivity.this,EditSendImg.class);
				intent.putExtra("userid", tx.partner_id);
				intent.putExtra("user_url", tx.avatar_url);
				intent.putExtra("no_own", true);
				intent.putExtra("tostate", TUIXINTOUSERINFO);
				startActivity(intent);
			}
			
			break;

		case R.id.userinfo_settings_userinfo:

			 Intent info_intent = new Intent(this,
			 UserInfoSupplementActivity.class);
			 // Clears isOnStop so this trip to the supplement page does not trigger the save in
			 // onStop.
			 isOnStop = false;
			 startActivity(info_intent);
			

			break;
		case R.id.userinfo_settings_phone:

			// A stored number checked less than 86400000 ms ago and not yet bound goes straight to
			// TelCheckActivity. Example: a tel_check_time one hour old gives 3600000 < 86400000;
			// with no stored time it reads 0, the difference is far larger and the dialog opens.
			tel = prefs.getString("telephone", "");
			tel_bind_state = prefs.getBoolean("obd", false);
			long check_click_time = prefs.getLong("tel_check_time", 0);
			long easedTime = System.currentTimeMillis() - check_click_time;
			if (!"".equals(tel) && easedTime < 86400000 && !tel_bind_state) {
				Intent tel_check_activity_intent = new Intent(
						UserInfoActivity.this, TelCheckActivity.class);
				startActivity(tel_check_activity_intent);
			} else {

				telDialog = new AlertDialog.Builder(this).create();

				// Bound: the number is shown read-only and the button leads to PhoneDialogClick
				// for unbinding.
				if (tel_bind_state) {
					EditText edit = new EditText(this);
					edit.setSingleLine();
					edit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
					edit.setText(prefs.getString("telephone", ""));
					edit.setEnabled(false);
					telDialog.setTitle(R.string.prompt);
					telDialog.setView(edit);
					telDialog.setButton(getResources().getString(
							R.string.pref_login_unbind_dialog_title),
							new PhoneDialogClick());
					telDialog.setButton2(getResources().getString(
							R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					telDialog.show();
				} else {
					telDialog.setTitle(R.string.check_tel_button);
					// The first three IMSI digits default to 460; an IMSI that doesn't start with
					// 460 switches to the foreign flow and preselects the country through
					// Utils.getMccPos.
					String mcc_s = "460";

					String imsi = Utils.getIMSI(UserInfoActivity.this);
					isCN = true;
					if (imsi != null) {
						mcc_s = imsi.substring(0, 3);
					}
					int index = 0;
					if (imsi != null) {
						if (!imsi.startsWith("460")) {
							isCN = false;
							index = Utils.getMccPos(Integer.parseInt(mcc_s));
						}
					}
					Spinner spinner = new Spinner(UserInfoActivity.this);
					if (adapter == null) {
						adapter = new ArrayAdapter<String>(
								UserInfoActivity.this,
								android.R.layout.simple_spinner_item, Utils.country);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					}
					spinner.setPrompt(getString(R.string.country));
					spinner.setAdapter(adapter);
					spinner.setSelection(index, true);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView parent,
								View view, int position, long id) {

						}

						@Override
						public void onNothingSelected(AdapterView parent) {

						}
					});
					LinearLayout layout = new LinearLayout(this);
					layout.setLayoutParams(new ViewGroup.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(10, 10, 10, 10);
					final EditText telText = new EditText(this);
					telText.setSingleLine(true);
					telText.setInputType(InputType.TYPE_CLASS_NUMBER);
					TextView tv = new TextView(this);
					tv.setText(R.string.country);
					tv.setTextSize(12);
					layout.addView(telText);
					layout.addView(tv);
					layout.addView(spinner);

					telDialog.setView(layout);

					// Prefills the last stored number.
					if (!"".equals(tel)) {
						telText.setText(tel);
					}

					String confirmStr = getResources().getString(
							R.string.get_check_code);
					String cancelStr = getResources().getString(R.string.cancel);
					telDialog.setButton(confirmStr,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									
									// Domestic flow: the trimmed input goes through
									// Utils.get11Number and the resource pattern before anything
									// is sent.
									if (isCN) {
										String tel = telText.getText()
												.toString().trim();
										if (!"".equals(tel)&&tel.trim().length()>0) {
											

											String validation_tel = Utils
													.get11Number(tel);
											String telephoneFormater = getResources()
													.getString(
															R.string.regex_telephone_validation);
											Pattern pattern = Pattern
													.compile(telephoneFormater);
											Matcher matcher = pattern
													.matcher(validation_tel);

											if (matcher.find()) {

												// Requests are throttled to one per 60000 ms through
												// tel_check_click_time. Example: a request 45000 ms
												// ago gives 45000 <= 60000, so only the toast
												// appears.
												long checkTime = System
														.currentTimeMillis()
														- prefs.getLong(
																"tel_check_click_time",
																0l);
												if (checkTime <= 60000L) {
													Toast.makeText(
															UserInfoActivity.this,
															R.string.check_tel_fast,
															Toast.LENGTH_SHORT)
															.show();
												} else {
													telDialog.cancel();
													
													String message = getResources()
															.getString(
																	R.string.request_check_code);
													// The number is stored and shown before the request,
													// so it survives a timeout; the 30000 ms wait ends
													// in TEL_CHECK_TIMEOUT, and dealBindMobile handles
													// the reply.
													prefs.edit()
															.putString(
																	"telephone",
																	validation_tel)
															.commit();
													showTel(validation_tel);
													showDialogTimer(
															UserInfoActivity.this,
															0,
															message,
															30000,
															new BaseTimerTask() {

																public void run() {
																	super.run();
																	Message msg = new Message();
																	msg.what = TEL_CHECK_TIMEOUT;
																	handler.sendMessage(msg);
																}
															}).show();

													SocketHelper.getSocketHelper(txdata).sendBindPhone(validation_tel);
													newTelStr = validation_tel;

													// editor is normally set in onCreate; this covers it
													// being missing.
													if (editor == null) {
														editor = prefs.edit();
													}

													// Records the time of this request for the 60000 ms
													// throttle above.
													long now = System
															.currentTimeMillis();
													editor.putLong(
															"tel_check_click_time",
															now);
													editor.commit();

												}

											} else {
												Toast.makeText(
														UserInfoActivity.this,
														R.string.tel_format_error,
														Toast.LENGTH_SHORT)
														.show();

											}

										} else {
											Toast.makeText(
													UserInfoActivity.this,
													R.string.insert_tel_prompt,
													Toast.LENGTH_SHORT).show();

										}

									} else {
										// Foreign flow: explains the SMS check, then on confirm
										// waits up to 30000 ms and either sends an SMS itself or
										// asks the server for the SMS details.
										telDialog.cancel();
										AlertDialog alertDialog = new AlertDialog.Builder(
												UserInfoActivity.this).create();
										alertDialog
												.setTitle(R.string.check_tel_button);
										alertDialog
												.setMessage(getResources()
														.getString(
																R.string.foreign_check_tel_text));
										alertDialog
												.setButton(
														getResources()
																.getString(
																		R.string.foreign_check_button_text),
														new DialogInterface.OnClickListener() {

															public void onClick(
																	DialogInterface dialog,
																	int which) {
																if (Utils
																		.checkNetworkAvailable(UserInfoActivity.this)) {

																	String message = getResources()
																			.getString(
																					R.string.foreign_check_code_request);
																	showDialogTimer(
																			UserInfoActivity.this,
																			0,
																			message,
																			30000,
																			new BaseTimerTask() {

																				public void run() {
																					super.run();
																					Message msg = new Message();
																					msg.what = SEND_CHECK_MESSAGE_TIMEOUT;
																					handler.sendMessage(msg);
																				}
																			})
																			.show();
																	long foreign_check_time = prefs
																			.getLong(
																					"forgien_check_time",
																					0);
																	long given_time = System
																			.currentTimeMillis()
																			- foreign_check_time;
																	// An SMS number and text stored less than 86400000
																	// ms after forgien_check_time are reused without
																	// asking the server; otherwise sendSmsIdentification
																	// asks for them and dealSmsIdentify handles the
																	// reply.
																	if (given_time <= 86400000) {
																		String foreign_check_sms_number = prefs
																				.getString(
																						"foreign_check_sms_number",
																						"");
																		String foreign_check_sms_text = prefs
																				.getString(
																						"foreign_check_sms_text",
																						"");
																		// "".endsWith(s) is true only when s is empty, so
																		// this branch runs exactly when a number is stored.
																		if (!"".endsWith(foreign_check_sms_number)) {
																			showTel(foreign_check_sms_number);
																			// The SMS is sent only when Utils.checkSIMCardState
																			// passes, and its boolean result goes to
																			// DEAL_SEND_SMS_MESSAGE; otherwise a SIM error
																			// dialog appears.
																			if (Utils
																					.checkSIMCardState(UserInfoActivity.this)) {
																				boolean send_message_state = Utils
																						.sendSmsMessage(
																								foreign_check_sms_number,
																								foreign_check_sms_text);
																				Bundle bundle = new Bundle();
																				bundle.putBoolean(
																						"send_message_state",
																						send_message_state);
																				Message msg = new Message();
																				msg.setData(bundle);
																				msg.what = DEAL_SEND_SMS_MESSAGE;
																				handler.sendMessage(msg);
																			} else {
																				AlertDialog.Builder builder = new AlertDialog.Builder(
																						UserInfoActivity.this);
																				builder.setTitle(R.string.error);
																				builder.setMessage(R.string.sim_error);
																				builder.setPositiveButton(
																						R.string.confirm,
																						new DialogInterface.OnClickListener() {
																							@Override
																							public void onClick(
																									DialogInterface dialog,
																									int which) {
																								dialog.cancel();
																							}
																						});
																				builder.show();
																			}
																		}
																	} else {

																		SocketHelper.getSocketHelper(txdata)
																				.sendSmsIdentification();
																	}
																} else {
																	Toast.makeText(
																			UserInfoActivity.this,
																			R.string.net_not_support,
																			Toast.LENGTH_SHORT)
																			.show();
																}
															}
														});
										alertDialog
												.setButton2(
														getResources()
																.getString(
																		R.string.cancel),
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.cancel();
															}
														});
										try {
											/** 反射 */
											Field field = alertDialog.getClass()
													.getDeclaredField("mAlert");
											field.setAccessible(true);
											Object obj = field.get(alertDialog);
											field = obj.getClass()
													.getDeclaredField(
															"mHandler");
											field.setAccessible(true);
											field.set(
													obj,
													new DialogButtonHandler(
															alertDialog));
										} catch (Exception ignored) {
										}

										alertDialog.show();
									}
								}

							});

					telDialog.setButton2(cancelStr,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									telDialog.cancel();
								}
							});
					try {
						/** 反射 */
						Field field = telDialog.getClass().getDeclaredField(
								"mAlert");
						field.setAccessible(true);
						Object obj = field.get(telDialog);
						field = obj.getClass().getDeclaredField("mHandler");
						field.setAccessible(true);
						field.set(obj, new DialogButtonHandler(telDialog));
					} catch (Exception ignored) {
					}

					telDialog.show();
				}

			}

			break;
		// Email row: an empty or unbound address gets an editable field with a bind button, a
		// bound one a read-only field with an unbind button; both go through EmailDialogB1Click.
		case R.id.userinfo_settings_email:
			email = prefs.getString("email", "");
			email_bind_state = prefs.getBoolean("ebd", false);

			telDialog = new AlertDialog.Builder(this).create();
			telDialog.setTitle(R.string.email_check_title);
			EditText edit = new EditText(this);
			edit.setSingleLine();
			edit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			edit.setText(prefs.getString("email", ""));
			telDialog.setView(edit);
			
			if("".equals(email)|| !email_bind_state)
			{
				telDialog.setButton(getResources().getString(R.string.confirm),
						new EmailDialogB1Click(edit, true));
				telDialog.setButton2(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
			}else{
				edit.setEnabled(false);
				telDialog.setButton(getResources().getString(
						R.string.pref_login_unbind_dialog_title),
						new EmailDialogB1Click(null, false));
				telDialog.setButton2(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
			}

			try {
				/** 反射 */
				Field field = telDialog.getClass().getDeclaredField("mAlert");
				field.setAccessible(true);
				Object obj = field.get(telDialog);
				field = obj.getClass().getDeclaredField("mHandler");
				field.setAccessible(true);
				field.set(obj, new DialogButtonHandler(telDialog));
			} catch (Exception ignored) {
			}

			telDialog.show();
			// Toggles the soft keyboard 500 ms after showing, from a Timer thread, as showDialog
			// does.
			Timer timer=new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager 	imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
				    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 500);

			break;
		// Hobby and job use the shared editor with a 999-character limit, keyed by the preference
		// names that flushData reads.
		case R.id.userinfo_settings_favourite:
			
			showDialog(R.string.user_favourite2, prefs.getString("hobby", ""),
					"hobby", mSettingFavourite, 999);
		
			break;
		case R.id.userinfo_settings_profession:
			
			showDialog(R.string.user_profession2,
					prefs.getString("job", ""), "job", mSettingProfession, 999);
				
			break;
	
		// Contact mode opens the chat with tx and threadid and closes this page. Otherwise the
		// button sends a friend request, throttled to one per 10000 ms through
		// soket_check_click_time.
		case R.id.user_Chat_btn:
			BLog.i("TAG", "开始聊天");
			if(goInPageState == TUIXINTOUSERINFO)
			{
				Intent intent = new Intent(this, SingleMsgRoom.class);
				intent.putExtra("tx", tx);
				intent.putExtra("threadId", threadid);
				startActivity(intent);
				finish();
			}else
			{
				long currentTime = System.currentTimeMillis();
				long lastClickTime = prefs.getLong("soket_check_click_time",0);
				// Example: a request 4000 ms ago gives 4000 <= 10000, so a toast is shown, and
				// inviteState 0 picks check_tel_fast.
				if((currentTime - lastClickTime) <= 10000){
					if(inviteState==0)
					{
						Toast.makeText(UserInfoActivity.this,R.string.check_tel_fast, Toast.LENGTH_SHORT).show();
					}else
					{
						Toast.makeText(UserInfoActivity.this,R.string.invite_tel_fast, Toast.LENGTH_SHORT).show();
					}
				}else 
				{
					inviteState=0;
					
					showDialogTimer(UserInfoActivity.this, R.string.prompt, R.string.weibo_send_ing, 10000).show();
					// The trimmed greeting goes with the request; the reply arrives as
					// com.obnelin.add.buddy and is handled by dealAddBuddy.
					SocketHelper.getSocketHelper(txdata).sendAddPartener(tx.partner_id, "",sayHiText.getText().toString().trim());
					long now = System.currentTimeMillis();
					editor.putLong("soket_check_click_time", now);
					editor.commit();
				}
			}
			
			break;
		case R.id.user_sigin_layout:
			
			showDialog(R.string.user_sign2, prefs.getString("sign", ""),
					"sign", mSettingSign, 999);
			
		
			break;
		
		case R.id.tab_moreBtn:
			creatUpMorePop();
			
			break;
		}

	}

	/**
	 * Camera and gallery results both lead to EditHeadIcon, requested with ACTION_EDIT_PICK, whose
	 * cropped bitmap becomes the rounded avatar. Results other than RESULT_OK do nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap=null;
		switch (requestCode) {
		case ACTIVITY_ACTION_PHOTO_CAPTURE:
			switch (resultCode) {
			case RESULT_OK:
				Utils.inPhoto=false;	
				
				try {
					// Rebuilds the same userid.jpg path the camera intent was given.
					String filePath = Utils.getStoragePath(this);
					long imgName = Long.parseLong(prefs.getString("userid", "-1"));
					StringBuffer sb=new StringBuffer();
					String fileName = sb.append(filePath).append("/").append(imgName).append(".jpg").toString();
					new File(fileName);
					
					String imgPath = fileName;
					
					// When Utils.fitSizeAutoImg returns null for that file and data was returned,
					// the camera's data extra bitmap is saved through Utils.createPhotoFile, or,
					// without extras, the returned content URI is resolved to a file path.
					if (Utils.fitSizeAutoImg(fileName, Utils.msgroom_list_resolution) == null && data != null) {
						Bundle cameraExtras =data.getExtras();
						if (cameraExtras != null) {
							bitmap = (Bitmap) cameraExtras.get("data");

							// If saving fails, break leaves the result switch and no editor opens.
							if (Utils.createPhotoFile(bitmap, imgName + ".jpg") == null) {
								break;
							}
						} else {
							String filePaths = data.getDataString();
							if (!Utils.isNull(filePaths)) {
								imgPath = getRealPathFromURI(Uri.parse(filePaths));
							}
						}
					}
					// imgPath is the expected file, or the path resolved from the content URI.
					Intent intent = new Intent(this,EditHeadIcon.class);
					intent.putExtra(EditHeadIcon.GET_IMG_PATH,imgPath);
					intent.putExtra(EditHeadIcon.STATE_COME, EditHeadIcon.PHOTO_COME);
					startActivityForResult(intent, ACTION_EDIT_PICK);
					
				} catch (Exception e) {
			
				}
				break;
			}
			break;
		case ACTIVITY_ACTION_PIC_VIEW:
			switch (resultCode) {
			case RESULT_OK: {
				Utils.inPhoto=false;	
				// The chosen URI is queried and column 1 of its first row is taken as the image
				// path; a null or empty cursor shows the upload-failed prompt instead.
				Uri chooseUri = data.getData();
				Cursor cursor = getContentResolver().query(chooseUri, null,
						null, null, null);
				if ((cursor != null)
						&& ((cursor != null) && (cursor.getCount() > 0))) {
					cursor.moveToFirst();
					String imgPath= cursor.getString(1);
					cursor.close();
					try {
						Intent intent = new Intent(this, EditHeadIcon.class);
						intent.putExtra(EditHeadIcon.GET_IMG_PATH,imgPath);
						intent.putExtra(EditHeadIcon.STATE_COME, EditHeadIcon.PIC_COME);
						startActivityForResult(intent,ACTION_EDIT_PICK);
					} catch (Exception e) {
						
					}
				} else {
					if (cursor != null) {
						cursor.close();
					}
					Utils.startPromptDialog(this, R.string.prompt,R.string.userinfo_upload_failed_unknow);
				}
				break;
			}
			}
			break;
		case ACTION_EDIT_PICK:
			if (resultCode == RESULT_OK) {
				// The cropped bitmap comes back under EditHeadIcon.GIVE_IMG and is shown with
				// rounded corners.
				Bitmap croppedBitmap = data.getParcelableExtra(EditHeadIcon.GIVE_IMG);
				infoHead.setBackgroundDrawable(new BitmapDrawable(Utils.getRoundedCornerBitmap(croppedBitmap)));
			}
			break;
		}
		
	}

	
	/**
	 * The cursor is not managed by this activity, so closing it here leaves nothing for a restart
	 * to requery. It throws if the provider has no DATA column.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Queries only the DATA column and returns its value from the first row.
		Cursor cursor = getContentResolver().query(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}
	
	/**
	 * Each of the 15 actions added here has a branch in UpdateReceiver.onReceive; a new reply type
	 * needs both.
	 */
	private void registReceiver() {
		if (updatereceiver == null) {
			updatereceiver = new UpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obnelin.sysmsg.rsp");
			filter.addAction("com.obnelin.userinfo.rsp");
			filter.addAction("com.obnelin.mobile.email.state");
			filter.addAction("com.obnelin.opt.black.rsp");
			filter.addAction("com.obnelin.change.username.rsp");
			filter.addAction("com.obnelin.bind.mobile.rsp");
			filter.addAction("com.obnelin.bind.email.rsp");
			filter.addAction("com.obnelin.change.pwd.rsp");
			filter.addAction("com.obnelin.unbind.mobile.rsp");
			filter.addAction("com.obnelin.unbind.email.rsp");
			filter.addAction("com.obnelin.sms.identify.rsp");
			
			filter.addAction("com.obnelin.agree.add.buddy");
			filter.addAction("com.obnelin.add.buddy");
			filter.addAction("com.obnelin.block.user");
			filter.addAction("com.obnelin.greet.rsp");
			registerReceiver(updatereceiver, filter);
		}

	}

	/**
	 * Re-arms isOnStop after returning from UserInfoSupplementActivity, so the next stop saves
	 * again.
	 */
	@Override
	protected void onStart() {
		isOnStop=true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Own mode sends sendUserInforChange when leaving, except when going to the supplement
		// page.
		if(goInPageState==SETINGTOUSERINFO&&isOnStop)
		{
			SocketHelper.getSocketHelper(txdata).sendUserInforChange();
		}
		// Once unregistered, replies that arrive while stopped never reach this page; onResume
		// registers again and flushData redraws from the preferences.
		if (updatereceiver != null) {
			unregisterReceiver(updatereceiver);
			updatereceiver = null;
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		
		// A showing PopupWindow has to be dismissed before its activity's window goes away;
		// popActivityRemove pairs with TxData.addActivity in onCreate.
		if(upMorePopWindow != null){
			upMorePopWindow.dismiss();
		}
		
		TxData.popActivityRemove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// In own mode the back key sends sendUserInforChange under the same isOnStop condition
			// as onStop; the key is then passed on.
			if(goInPageState==SETINGTOUSERINFO&&isOnStop)
		{
			SocketHelper.getSocketHelper(txdata).sendUserInforChange();
		}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Re-registers the receiver removed in onStop, redraws from the preferences and resets the
		// invite toast state.
		registReceiver();
		flushData();
		inviteState=0;
		super.onResume();
	}

	/**
	 * Redraws another user's page from tx after dealUserInfo replaced it; own mode is left to
	 * flushData.
	 */
	public void refurbishUserinfo() {
		if (goInPageState == TUIXINTOUSERINFO) {

			if (tx.partner_id== 9999999L) {
				infoHead.setBackgroundResource(R.drawable.tuixin_manage);
			} else {
				
				// Passes true to loadImage when avatar_url has "0," starting at index 2 or
				// contains no comma at all, e.g. "ab0,c" or "abc"; "ab1,c" passes false.
				if(tx.avatar_url!=null&&(tx.avatar_url.startsWith("0,", 2)||tx.avatar_url.indexOf(",")==-1)){
					ImageLoader.getInstance(this).loadImage(tx.partner_id,
							infoHead, R.drawable.tui_con_photo,true);
				}else{
					ImageLoader.getInstance(this).loadImage(tx.partner_id,
							infoHead, R.drawable.tui_con_photo,false);
				}
				
			}
			if (!Utils.isNull(tx.nick_name)) {
				infoName.setText(sParser.addSmileySpans(tx.nick_name, true,0));
			}else
			{
				infoName.setText(sParser.addSmileySpans(tx.contacts_person_name, true,0));
			}
			infoTuiXinId.setText(ObnelinIdContext
					+ Long.toString(tx.partner_id));
			// sex 1 selects the female icon and any other value the male one.
			mSettingSex.setBackgroundResource(tx.sex == 1 ? R.drawable.set_user_info_f //女
					: R.drawable.set_user_info_s); //男

			String area = tx.area;
			if (area != null && !"".equals(area)) {
				infoLocation.setText(area.replace(";", " "));
			}

			infoMore.setVisibility(View.GONE);
			mUserscore.setVisibility(View.GONE);
			String user_sign = tx.user_sign;
			if (user_sign != null && !user_sign.equals("")) {
				mSettingSign.setText(sParser.addSmileySpans(user_sign,true,0));
			} else {
				mSettingSign.setText("");
			}

			int blood_type = tx.blood_type;
			if (blood_type == -1) {
				mSettingBloodtype.setBackgroundDrawable(null);
			} else {
				if (blood_type >= bloodtypes.length) {
					mSettingBloodtype.setBackgroundDrawable(BloodTypeSrc.getDrawable(0));
				}else{
					mSettingBloodtype.setBackgroundDrawable(BloodTypeSrc.getDrawable(blood_type));	
				}
			}
             
			mSettingFavourite.setText(sParser.addSmileySpans(tx.hobby,true,0));
			mSettingProfession.setText(sParser.addSmileySpans(tx.job,true,0));

			showBirthdayAge(tx.birthday);
			if (!Utils.isNull(tx.nick_name)) {
				titleName.setText(sParser.addSmileySpans(tx.nick_name, true,0));
			}
		} else if(goInPageState == NOTUIXINTOUSERINFO)
		{
			// Non-contact page: the same redraw, plus phone and email shown only when their bind
			// flags are set.
			if (tx.partner_id == 9999999L) {
				infoHead.setBackgroundResource(R.drawable.tuixin_manage);
			} else {
				
				if(tx.avatar_url!=null&&(tx.avatar_url.startsWith("0,", 2)||tx.avatar_url.indexOf(",")==-1)){
					ImageLoader.getInstance(this).loadImage(tx.partner_id,
							infoHead, R.drawable.tui_con_photo,true);
				}else{
					ImageLoader.getInstance(this).loadImage(tx.partner_id,
							infoHead, R.drawable.tui_con_photo,false);
				}
				
			}
			if (!Utils.isNull(tx.nick_name)) {
				infoName.setText(sParser.addSmileySpans(tx.nick_name, true,0));
			}
			infoTuiXinId.setText(ObnelinIdContext
					+ Long.toString(tx.partner_id));
			mSettingSex.setBackgroundResource(tx.sex == 1 ? R.drawable.set_user_info_f //女
					: R.drawable.set_user_info_s); //男
			mUserscore.setVisibility(View.GONE);
			String area = tx.area;
			if (area != null && !"".equals(area)) {
				infoLocation.setText(area.replace(";", " "));
			}

			infoMore.setVisibility(View.GONE);
			String user_sign = tx.user_sign;
			if (user_sign != null && !user_sign.equals("")) {
				mSettingSign.setText(sParser.addSmileySpans(user_sign,true,0));
			} else {
				mSettingSign.setText("");
			}

			int blood_type = tx.blood_type;
			if (blood_type == -1) {
				mSettingBloodtype.setBackgroundDrawable(null);
			} else {
				if (blood_type >= bloodtypes.length) {
					mSettingBloodtype.setBackgroundDrawable(BloodTypeSrc.getDrawable(0));
				}else{
					mSettingBloodtype.setBackgroundDrawable(BloodTypeSrc.getDrawable(blood_type));	
				}
			}
             
			mSettingFavourite.setText(sParser.addSmileySpans(tx.hobby,true,0));
			mSettingProfession.setText(sParser.addSmileySpans(tx.job,true,0));

			showBirthdayAge(tx.birthday);
			
			if(tx.is_phone_bind)
				showTel(tx.phone);
			else
				showTel("");
			if(tx.is_email_bind)
				mSettingEmail.setText(tx.email);
			else
				mSettingEmail.setText("");
			
			if (!Utils.isNull(tx.nick_name)) {
				titleName.setText(sParser.addSmileySpans(tx.nick_name, true,0));
			}
		}
	}
	
}
