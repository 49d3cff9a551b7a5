/*
 * Shows the login and registration form, or skips it. onCreate goes straight to startMain when all
 * of these hold: no needinit extra is set, a valid user id and a saved password exist, and
 * progress_exit is not user_exit. Otherwise the buttons call LoginSessionManager, waitFor shows a
 * wait dialog, and a single receiver handles the server reply for both login and register. A
 * successful reply saves the account through saveAccount, then starts the service and the main
 * tab. The receiver is registered only on the form path, which is why onDestroy checks mAccount
 * before unregistering.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.LoginSessionManager;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;

/**
 * 启动界面：用帐号和密码登录(可选保存过的帐号)，或用昵称和密码注册新帐号；成功后启动服务和主界面。
 * 有保存的登录、不是切换帐号(needinit)也不是用户退出的(progress_exit)时直接进入主界面。
 */
public class RegisterOrLoginActivity extends BaseActivity implements OnClickListener {
	// more_user_251：帐号之间用SEPARATOR，帐号和密码之间用SPLITTER
	private static final String SEPARATOR = "\ufffd#\ufffd", SPLITTER = "\ufffd";

	/**
	 * Opened in onCreate before any other use. It holds the login state, the last typed values and
	 * the saved account list.
	 */
	private SharedPreferences prefs;
	private EditText mAccount, mPassword, mNickName;

	/**
	 * Registered only when the form is shown. Every reply first closes the wait dialog, then its
	 * status picks the outcome.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelDialogTimer();
			ServerRsp rsp = Utils.getServerRsp(intent);
			switch (rsp.getStatusCode()) {
			case RSP_OK:
				// The account and password are read back from prefs, not from the form fields.
				// saveAccount also clears progress_exit.
				saveAccount(prefs.getString("userid", ""), prefs.getString("password", ""));
				TuiXinMainTab.sendWeibo = true;
				startMain();
				break;
			case PWD_INVALID:
				Utils.startPromptDialog(RegisterOrLoginActivity.this, R.string.prompt, R.string.login_pwd_invalid);
				break;
			case NO_PERMISSION:
				Utils.startPromptDialog(RegisterOrLoginActivity.this, R.string.prompt, R.string.login_no_permission);
				break;
			default:
				Utils.startPromptDialog(RegisterOrLoginActivity.this, R.string.prompt, R.string.register_failed);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(TxData.PREFS_NAME, MODE_PRIVATE);
		// Auto-entry needs all four conditions. A needinit extra or a user_exit marker forces the
		// form even when a password is stored.
		if (!getIntent().getBooleanExtra("needinit", false) && Utils.idNotInvalid(txData.getUserID())
				&& !Utils.isNull(prefs.getString("password", "")) && !"user_exit".equals(prefs.getString("progress_exit", ""))) {
			startMain();
			return;
		}
		setContentView(R.layout.register_login);
		mAccount = (EditText) findViewById(R.id.login_account);
		mPassword = (EditText) findViewById(R.id.login_password);
		mNickName = (EditText) findViewById(R.id.register_nickname);
		// Prefills the last typed values stored under inputname and inputpassword.
		mAccount.setText(prefs.getString("inputname", ""));
		mPassword.setText(prefs.getString("inputpassword", ""));
		findViewById(R.id.more_user_btn).setOnClickListener(this);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.register_btn).setOnClickListener(this);
		// Login and register replies both arrive on this one action, so the receiver cannot tell
		// them apart. Any status that is not OK, PWD_INVALID or NO_PERMISSION shows
		// register_failed.
		registerReceiver(receiver, new IntentFilter("com.obnelin.login.rsp"));
	}

	public void onClick(View v) {
		LoginSessionManager lsm = LoginSessionManager.getLoginSessionManager(this);
		switch (v.getId()) {
		case R.id.more_user_btn:
			showAccounts();
			break;
		case R.id.login_btn:
			// The account is trimmed but the password is not, so spaces in a password are kept.
			waitFor(lsm.login(mAccount.getText().toString().trim(), mPassword.getText().toString()), R.string.login_ing);
			break;
		case R.id.register_btn:
			waitFor(lsm.register(mNickName.getText().toString().trim(), mPassword.getText().toString()), R.string.register_ing);
			break;
		}
	}

	/**
	 * 请求已发出时显示等待框，没有网络时提示。
	 */
	private void waitFor(boolean sent, int msgRes) {
		// When sent is false nothing went out, so no wait dialog opens and only the network prompt
		// is shown.
		if (sent) {
			showDialogTimer(this, 0, msgRes, 30000).show();
		} else {
			Utils.startPromptDialog(this, R.string.prompt, R.string.net_not_available);
		}
	}

	/** 保存过的帐号：{帐号, 密码} */
	private ArrayList<String[]> getAccounts() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		// Example: stored text a1 SPLITTER p1 SEPARATOR a2 gives {a1, p1} and {a2, ""}. A record
		// without SPLITTER keeps an empty password, and records that Utils.isNull rejects are
		// skipped.
		for (String s : prefs.getString("more_user_251", "").split(SEPARATOR)) {
			if (!Utils.isNull(s)) {
				String[] fields = s.split(SPLITTER);
				list.add(new String[] { fields[0], fields.length < 2 ? "" : fields[1] });
			}
		}
		return list;
	}

	/**
	 * 选一个保存过的帐号，填入帐号和密码。
	 */
	private void showAccounts() {
		// The list is read fresh on each click, so accounts saved earlier in this session appear.
		// The chosen index maps straight back into the same list.
		final ArrayList<String[]> accounts = getAccounts();
		String[] names = new String[accounts.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = accounts.get(i)[0];
		}
		new AlertDialog.Builder(this).setTitle(R.string.more_user).setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mAccount.setText(accounts.get(which)[0]);
				mPassword.setText(accounts.get(which)[1]);
			}
		}).show();
	}

	/**
	 * 登录成功的帐号放在保存的帐号最前面；不再是用户退出的状态。
	 */
	private void saveAccount(String account, String password) {
		// Example: with a1/p1 then a2/p2 saved, logging in as a2 gives a2 with its new password,
		// followed by a1/p1. The current account moves to the front and its old entry is dropped.
		StringBuilder sb = new StringBuilder(account + SPLITTER + password);
		for (String[] saved : getAccounts()) {
			if (!saved[0].equals(account)) {
				sb.append(SEPARATOR).append(saved[0]).append(SPLITTER).append(saved[1]);
			}
		}
		// Removing progress_exit lets the next launch enter automatically again. commit writes
		// synchronously, before startMain finishes the activity.
		getEditor().putString("more_user_251", sb.toString()).remove("progress_exit").commit();
	}

	/**
	 * 启动服务(有保存的帐号时它自己登录)和主界面。
	 */
	private void startMain() {
		startService(new Intent(this, TuixinService.class));
		startActivity(new Intent(this, TuiXinMainTab.class));
		// Removes this screen, so Back from the main tab does not return to the form.
		finish();
	}

	@Override
	protected void onDestroy() {
		// mAccount is set only on the form path, the same path that registers the receiver and can
		// show the wait dialog. The auto-entry path does neither.
		if (mAccount != null) {
			cancelDialogTimer();
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
