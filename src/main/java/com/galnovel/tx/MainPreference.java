/*
 * Implements the app's main menu as a preference screen. onCreate loads the preference layout and
 * finds each entry by a key read from string resources. It labels the version entry with either
 * the running version or an available update, and registers this activity as the click listener
 * for all eight entries. onPreferenceClick dispatches on the clicked key: the version entry may
 * start an update through AutoUpdater, the feedback entry builds and sends an email with device
 * details, and the others open their own activities. Update info is read from shared preferences
 * only in onCreate, so later writes are not seen until the activity is recreated.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovel.tx.contact.TX;
import com.galnovel.tx.download.AutoUpdater;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.Utils;

import java.io.File;

public class MainPreference extends PreferenceActivity implements
		OnPreferenceClickListener, OnPreferenceChangeListener {

	private static final String TAG = MainPreference.class.getSimpleName();
	private static final int FLUSH_ADAPTER = 30;

	private long user_id;

	private TuixinService tuixinService;

	private TextView telSummary; // 手机帐号栏上的文字
	private AlertDialog telDialog;
	private TextView telTitle;
	private boolean tel_bind_state; // 绑定状态
	private TextView emailSummary; // 邮箱帐号栏上的文字
	private TextView emailTitle;
	private boolean email_bind_state; // 绑定状态
	private TextView nameSummary;

	private Preference pref_about;
	private Preference pref_help;
	private Preference pref_invite;
	private Preference pref_count;
	private Preference pref_feedback;
	private VersionPreference pre_version;
	private Preference pre_settings;
	private Preference pref_login;
	private final Object lock = new Object();

	/**
	 * Filled from string resources in onCreate. onPreferenceClick compares the clicked key against
	 * these, so each must equal the key declared in main_preference.
	 */
	String version_key = null;
	String settings_key = null;
	String login_key = null;
	String invite_key = null;
	String count_key = null;
	String help_key = null;
	String feedback_key = null;
	String about_key = null;

	/**
	 * newappver, appurl and applog describe a stored update and start as 0, "" and "" when nothing
	 * is stored. appver is the running version taken from Utils.appver. The version entry's label
	 * and click behaviour both come from comparing them.
	 */
	private int newappver;
	private String appurl;
	private String applog;
	private int appver;

	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A window feature must be requested before any content is set, and
		// addPreferencesFromResource sets content. Moving this call later makes the window throw.
		// setFeatureInt then installs the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		// Paired with TxData.popActivityRemove in onDestroy.
		TxData.checkPopActivity(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.pre_title);
		addPreferencesFromResource(R.xml.main_preference);
		prefs = getSharedPreferences(TxData.PREFS_NAME,
				MODE_PRIVATE);
		editor = prefs.edit();

		// The keys are read exactly as spelled here ("updata_ver", "updta_url"). A key spelled
		// differently silently yields the default of 0 or "".
		newappver = prefs.getInt("updata_ver", 0);
		appurl = prefs.getString("updta_url", "");
		applog = prefs.getString("updata_log", "");
		BLog.i("TAG", "newappver" + newappver);
		BLog.i("TAG", "appurl" + appurl);
		BLog.i("TAG", "applog" + applog);
		
		final ListView listView = this.getListView();
		listView.setDivider(null);
		// A cache colour hint of 0 stops the list painting an opaque background while scrolling.
		listView.setCacheColorHint(0);
		listView.setSelector(R.color.gray_per);
		
		// Color.alpha(0) is 0, so the list background becomes fully transparent colour 0.
		int alpha = Color.alpha(0);
		listView.setBackgroundColor(alpha);

		version_key = getResources().getString(R.string.pref_key_version);
		settings_key = getResources().getString(R.string.pref_key_settings);
		login_key = getResources().getString(R.string.pref_key_login);
		invite_key = getResources().getString(R.string.pref_key_invite);
		about_key = getResources().getString(R.string.pref_key_about);
		feedback_key = getResources().getString(R.string.pref_key_feedback);
		help_key = getResources().getString(R.string.pref_key_help);
		count_key = getResources().getString(R.string.pref_key_count);

		pre_settings = findPreference(settings_key);
		pref_login = findPreference(login_key);
		pref_about = findPreference(about_key);
		pref_count = findPreference(count_key);
		// The cast needs the XML entry to be declared as a VersionPreference; any other type
		// throws ClassCastException here.
		pre_version = (VersionPreference) findPreference(version_key);
		pref_invite = findPreference(invite_key);
		pref_feedback = findPreference(feedback_key);
		pref_help = findPreference(help_key);

		appver = Utils.appver;

		String softVersion = getResources().getString(R.string.version_show);
		String newsoftVersion = getResources().getString(R.string.new_version_show);
		
		// If stored version 12 differs from running version 11 and a URL is stored, the title is
		// blanked and the summary announces 12. With nothing stored, newappver 0 still differs,
		// but the empty URL sends control to the else branch, which shows the running version.
		if (newappver != Utils.appver && !Utils.isNull(appurl)) {
			pre_version.setTitle(" ");
			pre_version.setSummary(newsoftVersion + Utils.ChangVerString(newappver));
		} else {
			pre_version.setTitle(softVersion + Utils.ChangVerString(appver));
			pre_version.setSummary(" ");
		}
		
		// findPreference returns null for a key missing from the XML, and that would throw
		// NullPointerException in these calls.
		pre_version.setOnPreferenceClickListener(this);
		pre_settings.setOnPreferenceClickListener(this);
		pref_login.setOnPreferenceClickListener(this);
		pref_about.setOnPreferenceClickListener(this);
		pref_count.setOnPreferenceClickListener(this);
		pref_invite.setOnPreferenceClickListener(this);
		pref_feedback.setOnPreferenceClickListener(this);
		pref_help.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		TxData.popActivityRemove(this);
		super.onDestroy();
		
	}

	
	public void getPreference(final String pername, int id, Preference pref) {
		findPreference(getResources().getString(id));
	}

	/**
	 * Accepts every new value by returning true.
	 */
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		
		return true;
	}

	/**
	 * Returns true when the key matched a known entry and its action ran. It returns false for any
	 * other key so that default handling applies.
	 */
	public boolean onPreferenceClick(Preference preference) {
		BLog.i("TAG", "preference is clicked");
		BLog.i("TAG", preference.getKey());
		if (preference.getKey().equals(version_key)) {
			BLog.i("TAG", "点击更新最新版本");
			// isUping is set to true before CheckForUpdate runs, which blocks a second start while
			// it is true. This method never clears it.
			if (!AutoUpdater.isUping) {
				BLog.i("TAG", "0:" + appurl + "1:" + applog + "2:" + appver);
				// Unlike the check in onCreate, this one also requires a non-empty log. The entry
				// can therefore advertise an update and still do nothing on click when no log is
				// stored.
				if (appver != newappver && !appurl.equals("")
						&& !applog.equals("")) {
					AutoUpdater.isUping = true;
					AutoUpdater.CheckForUpdate(MainPreference.this, appurl,
							applog, appver);
				}
			}
		} else if (preference.getKey().equals(settings_key)) {
			BLog.i("TAG", "点击设置");
			Intent intent = new Intent(MainPreference.this,
					SettingsPreference.class);
			startActivity(intent);
		} else if (preference.getKey().equals(login_key)) {
			BLog.i("TAG", "账户设置");
			Intent intent = new Intent(MainPreference.this, LoginPreference.class);
			startActivity(intent);
		} else if (preference.getKey().equals(about_key)) {
			BLog.i("TAG", "关于");
			Intent intent = new Intent(MainPreference.this, AboutActivity.class);
			startActivity(intent);
		} else if (preference.getKey().equals(invite_key)) {
			BLog.i("TAG", "邀请管家");
			String manager_name = getResources().getString(R.string.tuixinman);
			Intent contactManagerIntent = new Intent(this, MsgRoom.class);
			long id = 9999997;
			// Builds a contact for the manager locally, with a fixed id, and passes it to MsgRoom
			// as the "tx" extra together with the display name.
			TX tx = TX.creatTB(id, manager_name, "", "", "", false, false,
					"tuixinguanjia");
			contactManagerIntent.putExtra("tx", tx);
			contactManagerIntent.putExtra("disname", manager_name);
			startActivity(contactManagerIntent);
		} else if (preference.getKey().equals(count_key)) {
			BLog.i("TAG", "流量统计");
			Intent trafficIntent = new Intent(this, TrafficActivity.class);
			startActivity(trafficIntent);
		} else if (preference.getKey().equals(help_key)) {
			BLog.i("TAG", "常见问题");
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
		} else if (preference.getKey().equals(feedback_key)) {
			// onCreate already sets prefs; this reload only matters if it is somehow null.
			if (prefs == null) {
				prefs = getSharedPreferences(TxData.PREFS_NAME, MODE_PRIVATE);
			}
			String realname = prefs.getString("realname", "");
			String feedbackSubject = "";
			// With a stored real name, each "$" in the subject template is replaced by it, so
			// "Feedback from $" with "Li" becomes "Feedback from Li". Without one, the plain
			// feedback subject is used.
			if (!"".equals(realname)) {
				feedbackSubject = getResources().getString(
						R.string.settings_feedback_subject);
				feedbackSubject = feedbackSubject.replace("$", realname);
			}
			else
				feedbackSubject = getResources().getString(R.string.feedback);
			String feedbackText = getResources().getString(
					R.string.settings_feedback_text);
			// 此处为获得的系统版本
			String sysVersion = Build.VERSION.RELEASE;
			// 此处为终端型号
			String mobileModel = Build.MODEL;
			String softVersion;
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId requires the READ_PHONE_STATE permission and throws SecurityException
			// without it.
			String device_id = tm.getDeviceId();
			String packageName = getPackageName();
			// softVersion is a label followed by the package's versionName. If the package lookup
			// fails it becomes "", and the body below then omits the version line.
			try {
				softVersion = getResources().getString(R.string.soft_version);
				String version = getPackageManager().getPackageInfo(packageName,
						0).versionName;
				softVersion += version;
			} catch (PackageManager.NameNotFoundException e) {
				softVersion = "";
				e.printStackTrace();
			}
			String hardwareCategory = getResources().getString(
					R.string.hardware_category);
			String operatingSystem = getResources().getString(
					R.string.operating_system);
			String deviceIdLabel = getResources().getString(R.string.device_id);
			String feedbackUsername = getResources().getString(
					R.string.feedback_username);

			StringBuffer sb = new StringBuffer();
			// The two branches differ only in whether the software version line is included. The
			// rest of the body has the same order: text, model, OS and release, device id.
			if ("".equals(softVersion)) {
				sb.append(feedbackText).append("\n").append(hardwareCategory)
						.append(mobileModel).append("\n").append(
								operatingSystem).append("Android").append(" ")
						.append(sysVersion).append("\n").append(deviceIdLabel)
						.append(device_id).append("\n");
			}
			else 
				sb.append(feedbackText).append("\n").append(softVersion).append(
						"\n").append(hardwareCategory).append(mobileModel)
						.append("\n").append(operatingSystem).append("Android")
						.append(" ").append(sysVersion).append("\n").append(
								deviceIdLabel).append(device_id).append("\n");
			
			// The user name line is appended only when a real name is stored.
			if (!"".equals(realname)) {
				sb.append(feedbackUsername).append(realname).append("\n");
			}

			String text = sb.toString();
			
			String debug_email = getResources().getString(R.string.debug_email);

			Intent feedbackIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to apps that handle email.
			feedbackIntent.setType("message/rfc822");
			feedbackIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { debug_email });
			feedbackIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					feedbackSubject);
			feedbackIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	        // Console.log is attached only when the app directory can be created and the file
	        // already exists. Otherwise the email carries no attachment.
	        File sddir = Utils.createDirectory(this);
	        if (sddir != null) {
				File console_file = new File(sddir, "Console.log");
				if (console_file.exists()) {
					feedbackIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(console_file));
				}
	        }
			// ActivityNotFoundException occurs when no app can send the email, and the user then
			// sees a prompt dialog instead.
			try {
				startActivity(Intent.createChooser(feedbackIntent,
						"Choose Email Client"));
			} catch (ActivityNotFoundException e) {
				startPromptDialog(R.string.prompt, R.string.send_email_failed);
				e.printStackTrace();
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Shows a title and message with a single confirm button that only cancels the dialog.
	 */
	private void startPromptDialog(int titleSource, int msg) {
		AlertDialog.Builder promptDialog = new AlertDialog.Builder(this);
		promptDialog.setTitle(titleSource);
		promptDialog.setMessage(msg);
		promptDialog.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		promptDialog.show();
	} 
	
}
