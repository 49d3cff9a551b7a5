/*
 * Keeps the account and password, first read from the saved settings, and drives login or
 * registration. login and register store the credentials, reset the old connection and make
 * TuixinService connect with needLogin set. Once connected, the request is built by getLoginMsg,
 * and SocketHelper hands the reply to dealLogin. dealLogin saves the profile and broadcasts the
 * outcome. A non-null nickName is what turns the next request into a registration.
 */
package com.galnovel.tx.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.model.ServerRsp.StatusCode;
import com.galnovel.tx.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帐号的登录和注册。结果以广播com.obnelin.login.rsp送出：RSP_OK(数据uid为帐号)、PWD_INVALID(帐号或密码错)、
 * NO_PERMISSION(帐号或设备被封)、OPT_FAILED(注册的昵称或密码不合规则)。
 */
public class LoginSessionManager {
	private static LoginSessionManager instance;
	private Context context;
	private String account, password;
	private String nickName; // 不为null时连上后注册新帐号

	private LoginSessionManager(Context app) {
		context = app;
		SharedPreferences prefs = app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);
		account = prefs.getString("userid", "");
		password = prefs.getString("password", "");
	}

	/**
	 * 每个应用对象一个，开始时为保存的帐号。
	 */
	public static synchronized LoginSessionManager getLoginSessionManager(Context c) {
		Context app = c.getApplicationContext();
		// A different application context builds a fresh instance, which reloads the account and
		// password from settings and drops any pending nickName.
		if (instance == null || instance.context != app) {
			instance = new LoginSessionManager(app);
		}
		return instance;
	}

	/**
	 * 用帐号和密码登录；没有能用的网络时返回false。
	 */
	public boolean login(String account, String password) {
		return start(account, password, null);
	}

	/**
	 * 用昵称和密码注册新帐号并登录；没有能用的网络时返回false。
	 */
	public boolean register(String nickName, String password) {
		// The account stays empty until dealLogin stores the partner_id the server returns.
		return start("", password, nickName);
	}

	private boolean start(String account, String password, String nickName) {
		if (!Utils.checkNetworkUsable(context)) {
			return false;
		}
		// recovery() stops the service and sets needLogin to false, so it must run before
		// needLogin is set to true below.
		SocketHelper.getSocketHelper(null).recovery();
		this.account = account;
		this.password = password;
		this.nickName = nickName;
		TuixinService.needLogin = true;
		// A running service is asked to reconnect; otherwise the service is started.
		if (TuixinService.getInstance() != null) {
			TuixinService.getInstance().connect();
		} else {
			context.startService(new Intent(context, TuixinService.class));
		}
		return true;
	}

	/** 有保存的帐号 */
	public boolean hasAccount() {
		// An empty account is checked as id -1, so both a valid id and a non-empty password are
		// needed.
		return Utils.idNotInvalid(Utils.isNull(account) ? -1 : Long.parseLong(account)) && !Utils.isNull(password);
	}

	/**
	 * 更新保存的登录密码。
	 */
	public void changePassword(String password) {
		this.password = password;
		context.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("password", password).commit();
	}

	/** 连上后发出的登录或注册 */
	public JSONObject getLoginMsg() {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Registration is chosen only while nickName is set, that is, between register and a
		// successful reply.
		if (nickName != null) {
			return SocketHelper.json(SocketHelper.REGISTER, "n", nickName, "pw", password, "v", Utils.appver, "dv", device);
		}
		return SocketHelper.json(SocketHelper.LOGIN, "id", account, "pw", password, "v", Utils.appver, "dv", device);
	}

	/**
	 * 登录或注册的回应：成功时保存帐号和资料(TxData.getTxMe读的设置)，记下自己的群；失败时断开。
	 */
	void dealLogin(JSONObject j, TxData txData) {
		StatusCode status;
		Bundle b = new Bundle();
		int d = j.optInt("d");
		if (d == 0) {
			JSONObject u = j.optJSONObject("u");
			account = "" + u.optLong("partner_id");
			// nickName is cleared so that a later reconnect logs in with the new account instead
			// of registering again.
			nickName = null;
			SharedPreferences prefs = context.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);
			// Prefixing "0" makes an empty birthday parse as 0; for example, "1234" becomes
			// "01234", which parses as 1234.
			int birthday = Integer.parseInt("0" + u.optString("birthday"));
			// st is stored as the server clock minus the local clock in seconds, so 1000 against a
			// local 990 gives 10.
			SharedPreferences.Editor e = prefs.edit().putString("userid", account).putString("password", password)
					.putString("inputname", account).putString("inputpassword", password).putString("token", j.optString("tk"))
					.putInt("auth", u.optInt("auth")).putBoolean("clo_op", j.optBoolean("op"))
					.putLong("st", j.optLong("st") - System.currentTimeMillis() / 1000)
					.putString("nickname", u.optString("nick_name")).putString("realname", u.optString("nick_name"))
					.putString("sign", u.optString("user_sign")).putString("hobby", u.optString("hobby"))
					.putString("job", u.optString("job")).putInt("sex", u.optInt("sex", 1)).putInt("birthday", birthday)
					.putBoolean("firstCommondata", !Utils.isNull(u.optString("nick_name"))).putInt("bloodtype", u.optInt("blood_type", -1))
					.putString("constellation", j.optString("cs")).putString("area", u.optString("area"))
					.putString("avatar_url", u.optString("avatar_url")).putString("email", j.optString("ml"))
					.putBoolean("ebd", j.optBoolean("mv")).putBoolean("obd", u.optBoolean("is_phone_bind"))
					.putString("startfirst", account);
			// A bound phone stores its number and state 1. An unbound reply resets a stored state
			// 1 to 100, the default read here, and leaves other values alone.
			if (u.optBoolean("is_phone_bind")) {
				e.putString("telephone", j.optString("ph")).putInt("tel_bind_state", 1);
			} else if (prefs.getInt("tel_bind_state", 100) == 1) {
				e.putInt("tel_bind_state", 100);
			}
			e.commit();
			JSONArray groups = j.optJSONArray("g");
			for (int i = 0; groups != null && i < groups.length(); i++) {
				TxGroup g = new TxGroup();
				g.group_id = groups.optJSONObject(i).optLong("gid");
				g.group_title = groups.optJSONObject(i).optString("gn");
				txData.addGroup(g);
			}
			TuixinService.loginTemp = true;
			status = StatusCode.RSP_OK;
			b.putLong("uid", Long.parseLong(account));
		} else {
			// Failure stops the connection; d 1 maps to PWD_INVALID, d 2 to NO_PERMISSION, and
			// anything else to OPT_FAILED.
			TuixinService.getInstance().stop();
			status = d == 1 ? StatusCode.PWD_INVALID : d == 2 ? StatusCode.NO_PERMISSION : StatusCode.OPT_FAILED;
		}
		Intent intent = new Intent("com.obnelin.login.rsp").putExtra("status", status).putExtra("bundle", b);
		// setPackage limits the broadcast to this application's own receivers.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
