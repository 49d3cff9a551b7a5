/*
 * Turns app actions into JSON messages on the IM connection, and server messages into local
 * effects. Request methods build an mt-first object with json and pass it to
 * TuixinService.sendMsg. dealMsg reads mt and d from each incoming message: channel codes go to
 * LBSSocketHelper, and login or register replies go to LoginSessionManager. Everything else writes
 * the database or settings and sends a package-limited broadcast carrying a StatusCode and a
 * Bundle. txData must be set through a non-null getSocketHelper call before any message is
 * handled. smsIdentify links sendSmsIdentification to its SMS_ID reply.
 */
package com.galnovel.tx.net;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.model.ServerRsp.StatusCode;
import com.galnovel.tx.sms.MmsSmsHandler;
import com.galnovel.tx.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import static com.galnovel.tx.model.ServerRsp.StatusCode.*;

/**
 * IM连接上的请求，以及把收到的消息变成各界面接收的com.obnelin.*广播(状态和数据由Utils.getServerRsp读出)。
 * 每条消息是一个JSON对象，第一个键mt为下面的编号，请求和它的回应用同一个编号。
 */
public class SocketHelper {
	// 旧协议(LoginPreference直接解析回应)：改名、设密码、绑定邮箱、邮箱同步、绑定手机、国外手机验证短信、版本
	public static final int NAME = 17, PASSWORD = 31, EMAIL = 52, EMAIL_STATE = 54, PHONE = 56, SMS_ID = 61, VERSION = 65;
	// 登录、注册、在别处登录、用户资料、改资料、解绑手机、手机验证码、解绑邮箱
	public static final int LOGIN = 1, REGISTER = 2, OTHER_LOGIN = 3, USER_INFO = 10, USER_SET = 11, UNBIND_PHONE = 12,
			CHECK_CODE = 13, UNBIND_EMAIL = 14;
	// 加好友、打招呼、成为好友、黑名单、封号、查找、举报
	public static final int ADD_BUDDY = 20, GREET = 21, FRIEND = 22, BLACK = 23, BLOCK = 24, FIND = 25, REPORT = 26;
	// 单聊消息(收到的单聊、群聊、群通知都是它)、发送回执、群聊消息、已读、处理入群申请
	public static final int MSG = 30, MSG_ACK = 32, GROUP_MSG = 33, READ = 34, AGREE_GROUP = 36;
	// 频道(LBSSocketHelper)：列表、详情、自己的、加入、离开、历史、消息、回执、听众、公告、禁言、位置、关闭
	public static final int CH_LIST = 70, CH_DETAIL = 71, CH_MY = 72, CH_JOIN = 73, CH_LEAVE = 74, CH_HISTORY = 75,
			CH_MSG = 76, CH_ACK = 77, CH_PEOPLE = 78, CH_NOTICE = 79, CH_SILENCE = 80, LOCATION = 81, CH_CLOSED = 82;

	/** 新消息的广播(与短信相同)，额外数据new_message */
	public static final String NEW_MSG = "com.tuixin11.sms.getsms.msg";

	/** 当前网络(Utils.getNetworkType)，登录时取得，用于流量统计 */
	public static int net_type;

	private static SocketHelper instance;
	private TxData txData;
	private boolean smsIdentify; // 等待自己请求的国外手机验证短信

	private SocketHelper() {
	}

	/**
	 * 唯一的实例；d为null时返回已有的。
	 */
	public static synchronized SocketHelper getSocketHelper(TxData d) {
		if (instance == null) {
			instance = new SocketHelper();
		}
		if (d != null) {
			instance.txData = d;
		}
		return instance;
	}

	/**
	 * 消息：mt在前，后面是成对的键和值。
	 */
	public static JSONObject json(int mt, Object... kv) {
		// kv must alternate String keys and their values. A JSONException is swallowed, so the
		// object may lack the remaining pairs, and a null value leaves its key out because
		// JSONObject.put removes a key given null.
		JSONObject j = new JSONObject();
		try {
			j.put("mt", mt);
			for (int i = 0; i < kv.length; i += 2) {
				j.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
		}
		return j;
	}

	private static void send(int mt, Object... kv) {
		TuixinService.sendMsg(json(mt, kv));
	}

	/** 消息内容写入j */
	static JSONObject putMsg(JSONObject j, TXMessage m) {
		try {
			// These are the same short keys that readMsg reads. Null fields, such as an absent
			// geo, are left out, and a failing put skips every later key.
			j.put("i", m.msg_id).put("t", m.msg_type).put("b", m.msg_body).put("u", m.msg_url).put("g", m.geo)
					.put("a", m.audio_times).put("s", m.send_time).put("ci", m.tcard_id).put("cn", m.tcard_name)
					.put("ca", m.tcard_avatar_url).put("cs", m.tcard_sign).put("cx", m.tcard_sex).put("cp", m.tcard_phone)
					.put("pn", m.contacts_person_name);
		} catch (JSONException e) {
		}
		return j;
	}

	/** 收到的消息(未读) */
	static TXMessage readMsg(JSONObject j) {
		TXMessage m = new TXMessage();
		m.msg_id = j.optLong("i");
		m.msg_type = j.optInt("t");
		// Absent strings become null rather than empty, and absent numbers become 0.
		m.msg_body = j.optString("b", null);
		m.msg_url = j.optString("u", null);
		m.geo = j.optString("g", null);
		m.audio_times = j.optInt("a");
		m.send_time = j.optLong("s");
		m.partner_id = j.optLong("f");
		m.nick_name = j.optString("n", null);
		m.partner_name = m.nick_name;
		m.avatar_url = j.optString("av", null);
		m.group_id = j.optLong("gid");
		m.group_name = j.optString("gn", null);
		m.group_id_notice = j.optLong("gi");
		m.tcard_id = j.optLong("ci");
		m.tcard_name = j.optString("cn", null);
		m.tcard_avatar_url = j.optString("ca", null);
		m.tcard_sign = j.optString("cs", null);
		m.tcard_sex = j.optInt("cx");
		m.tcard_phone = j.optString("cp", null);
		m.contacts_person_name = j.optString("pn", m.nick_name); // 发送者的名字
		m.rs = j.optString("rs", null);
		m.sn = j.optString("sn", null);
		m.ac = j.optString("ac", null);
		// 2 marks the message unread; LBSSocketHelper raises the user's own channel messages to 1.
		m.read_state = 2;
		return m;
	}

	/** 用户资料，键为TX的字段名 */
	static TX readTX(JSONObject u) {
		TX tx = readTX(new TX(), u);
		// The value is -1 when the reply carries no blocking flag.
		tx.in_black_list = u.optInt("in_black_list", -1);
		return tx;
	}

	/** 把用户资料写入tx，屏蔽标志除外 */
	static TX readTX(TX tx, JSONObject u) {
		// Only the fields below are overwritten, so an existing TX passed in keeps in_black_list
		// and all its other fields.
		tx.partner_id = u.optLong("partner_id");
		tx.nick_name = u.optString("nick_name");
		tx.user_sign = u.optString("user_sign");
		tx.hobby = u.optString("hobby");
		tx.job = u.optString("job");
		tx.avatar_url = u.optString("avatar_url");
		tx.avatar_ver = u.optInt("avatar_ver");
		tx.area = u.optString("area");
		tx.birthday = u.optString("birthday");
		tx.age = u.optInt("age");
		tx.sex = u.optInt("sex");
		tx.blood_type = u.optInt("blood_type", -1);
		tx.auth = u.optInt("auth");
		tx.is_phone_bind = u.optBoolean("is_phone_bind");
		tx.is_email_bind = u.optBoolean("is_email_bind");
		return tx;
	}

	/** d在codes中的状态，超出时为other */
	private static StatusCode status(int d, StatusCode other, StatusCode... codes) {
		// d picks codes[d], and a negative or too-large d gives other. For PHONE: d 1 gives
		// MOBILE_INVALID, d 5 gives OTHER_BIND_THIS_MOBILE, and d 9 gives SERVER_BUSY.
		return d >= 0 && d < codes.length ? codes[d] : other;
	}

	private void broadcast(Intent intent) {
		// Delivery is limited to this application's receivers.
		intent.setPackage(txData.getPackageName());
		txData.sendBroadcast(intent);
	}

	/**
	 * 广播应答：状态和成对的键值(Integer、Long、Boolean或String)。
	 */
	private void reply(String action, StatusCode status, Object... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			// Any other value type is cast to String, so values must be one of the four listed
			// types; a null is stored as a null string.
			if (v instanceof Integer) {
				b.putInt(k, (Integer) v);
			} else if (v instanceof Long) {
				b.putLong(k, (Long) v);
			} else if (v instanceof Boolean) {
				b.putBoolean(k, (Boolean) v);
			} else {
				b.putString(k, (String) v);
			}
		}
		broadcast(new Intent(action).putExtra("status", status).putExtra("bundle", b));
	}

	private SharedPreferences prefs() {
		// This is the same settings file that LoginSessionManager writes.
		return txData.getSharedPreferences(TxData.PREFS_NAME, TxData.MODE_PRIVATE);
	}

	// ---- 请求 ----

	public void sendGetUserInfor(long uid) {
		send(USER_INFO, "u", uid);
	}

	/**
	 * 把设置中的自己的资料发给服务器。
	 */
	public void sendUserInforChange() {
		SharedPreferences p = prefs();
		// The defaults match the fallbacks dealLogin uses: sex 1, blood type -1, birthday 0.
		send(USER_SET, "nick_name", p.getString("nickname", ""), "user_sign", p.getString("sign", ""), "hobby",
				p.getString("hobby", ""), "job", p.getString("job", ""), "sex", p.getInt("sex", 1), "birthday",
				p.getInt("birthday", 0), "blood_type", p.getInt("bloodtype", -1), "constellation",
				p.getString("constellation", ""), "area", p.getString("area", ""), "avatar_url", p.getString("avatar_url", ""));
	}

	public void sendCheckEmail(String email) {
		send(EMAIL, "ml", email);
	}

	public void sendUnbindEmail() {
		send(UNBIND_EMAIL);
	}

	public void sendBindPhone(String tel) {
		send(PHONE, "tel", tel);
	}

	/** 手机收到的验证码 → com.obnelin.check.mobile.rsp */
	public void sendCheckPhoneCode(String code) {
		send(CHECK_CODE, "c", code);
	}

	public void sendUnbindPhone() {
		send(UNBIND_PHONE);
	}

	/** 国外手机：取得验证短信，由这里发出 → com.obnelin.sms.identify.rsp */
	public void sendSmsIdentification() {
		// The flag is set before sending so that the SMS_ID reply is accepted; the first reply and
		// recovery reset it.
		smsIdentify = true;
		send(SMS_ID);
	}

	public void sendPassword(String pw) {
		send(PASSWORD, "pw", pw);
	}

	/** device为true时封设备，否则封帐号 */
	public void sendBlock(long uid, boolean device) {
		send(BLOCK, "u", uid, "dv", device);
	}

	/** 举报用户，reason为理由 */
	public void sendReport(long uid, String reason) {
		send(REPORT, "u", uid, "r", reason);
	}

	public void sendAddBlackList(long uid) {
		// t 0 adds the user to the blacklist and t 1 removes them; the reply's t is broadcast as
		// type.
		send(BLACK, "u", uid, "t", 0);
	}

	public void sendRmvBlackList(long uid) {
		send(BLACK, "u", uid, "t", 1);
	}

	/** 加好友；对方也加了自己时成为好友 */
	public void sendAddPartener(long uid, String s, String greeting) {
		send(ADD_BUDDY, "u", uid, "s", s, "g", greeting);
	}

	public void sendGreet(long uid, String text) {
		send(GREET, "u", uid, "b", text);
	}

	/** 按帐号、昵称、手机或邮箱找人 → com.obnelin.find.friend(找到时带tx) */
	public void sendFindFriend(String key) {
		send(FIND, "k", key);
	}

	public void sendAgreeGroupReq(long gid, long uid, String sn, String ac, boolean agree, long msgId) {
		send(AGREE_GROUP, "g", gid, "u", uid, "sn", sn, "ac", ac, "a", agree, "cs", msgId);
	}

	public void sendSingleMessage(TXMessage m) {
		TuixinService.sendMsg(putMsg(json(MSG, "to", m.partner_id), m));
	}

	public void sendGroupMsg(TXMessage m) {
		TuixinService.sendMsg(putMsg(json(GROUP_MSG, "gid", m.group_id), m));
	}

	public void updateSingleMessageToREAD(TXMessage m) {
		// Single and group messages are marked read the same way.
		markRead(m);
	}

	public void updateGroupMessageToREAD(TXMessage m) {
		markRead(m);
	}

	/** 本地标为已读(数据库和未读数)，告诉服务器；短信、彩信在手机的短信库中标为已读，更新短信通知 */
	private void markRead(TXMessage m) {
		// Local unread state is cleared first, for every message type.
		txData.clearMessageUnread(Arrays.asList(m));
		if (m.msg_type == 6) {
			// SMS and MMS use msg_id as an int row id and are never reported to the server. Only
			// they refresh the SMS notification, because other types return right after READ.
			MmsUtils.updateSmsRead((int) m.msg_id, MmsUtils.READ);
		} else if (m.msg_type == 7) {
			MmsUtils.updateMmsRead((int) m.msg_id, MmsUtils.READ);
		} else {
			send(READ, "i", m.msg_id, "f", m.partner_id, "gid", m.group_id);
			return;
		}
		MmsSmsHandler.showNotification(false);
	}

	/**
	 * 切换帐号：断开连接，清掉频道状态。
	 */
	public void recovery() {
		// The steps run in order: drop the pending SMS request, stop the connection, keep the
		// service from logging in again, then clear channel state.
		smsIdentify = false;
		TuixinService s = TuixinService.getInstance();
		if (s != null) {
			s.stop();
		}
		TuixinService.needLogin = false;
		LBSSocketHelper.getLBSSocketHelper(null).clear();
	}

	// ---- 收到的消息 ----

	/**
	 * 处理服务器发来的一条消息。
	 */
	public void dealMsg(JSONObject j) {
		int mt = j.optInt("mt");
		// d is 0 when absent, which counts as success in the d == 0 tests below.
		int d = j.optInt("d");
		// Every code from CH_LIST upward, 70 to 82, goes to the channel handler, which is also
		// given txData.
		if (mt >= CH_LIST) {
			LBSSocketHelper.getLBSSocketHelper(txData).dealMsg(mt, j);
			return;
		}
		switch (mt) {
		case LOGIN:
		case REGISTER:
			LoginSessionManager.getLoginSessionManager(txData).dealLogin(j, txData);
			break;
		case OTHER_LOGIN:
			TuixinService.getInstance().stop();
			broadcast(new Intent("com.tuixin11.sms.msghelper.msg").putExtra("msg", "otherlogin"));
			break;
		case USER_INFO: {
			Intent intent = new Intent("com.obnelin.userinfo.rsp");
			JSONObject u = j.optJSONObject("u");
			if (u != null) {
				// 存下的用户换上新的资料，保留本机的屏蔽、号码和通讯录；
				// 没有存下的(如群通知中的申请人)存为非好友，以后由partner_id找到
				TX tx = TX.findTXByPartnerID4DB(u.optLong("partner_id"), txData.getContentResolver());
				if (tx == null) {
					tx = readTX(u);
					tx.is_friend = false;
				} else {
					readTX(tx, u);
				}
				TX.saveTXtoDB(tx, txData.getContentResolver());
				txData.addTX(tx);
				intent.putExtra("tx", tx);
			}
			// The broadcast is sent even without u, in which case it carries no tx.
			broadcast(intent);
			break;
		}
		case USER_SET: {
			String k = j.optString("k");
			// k selects the status family. Hobby and job have their own codes, and anything else,
			// including a missing k, uses the sign codes. d 0, 1 and 2 pick success, not-rule and
			// failed; any other d falls back to failed.
			StatusCode[] codes = "hobby".equals(k) ? new StatusCode[] { CHANGE_HOBBY_SUCCESS, CHANGE_HOBBY_NOTRULE, CHANGE_HOBBY_FAILED }
					: "job".equals(k) ? new StatusCode[] { CHANGE_JOB_SUCCESS, CHANGE_JOB_NOTRULE, CHANGE_JOB_FAILED }
							: new StatusCode[] { CHANGE_SIGN_SUCCESS, CHANGE_SIGN_NOTRULE, CHANGE_SIGN_FAILED };
			reply("com.obnelin.change.username.rsp", status(d, codes[2], codes), "fbret", j.optString("fb"));
			break;
		}
		case PHONE:
			reply("com.obnelin.bind.mobile.rsp", status(d, SERVER_BUSY, RSP_OK, MOBILE_INVALID, SERVER_BUSY, SERVER_BUSY,
					MOBILE_HAS_BINDED, OTHER_BIND_THIS_MOBILE, REQ_THAN_LIMIT));
			break;
		case CHECK_CODE:
			if (d == 0) {
				// The binding is saved before the reply, so receivers that read the settings
				// already see the phone as bound.
				prefs().edit().putBoolean("obd", true).putInt("tel_bind_state", 1).commit();
			}
			reply("com.obnelin.check.mobile.rsp", d == 0 ? RSP_OK : OPT_FAILED);
			break;
		case UNBIND_PHONE:
			reply("com.obnelin.unbind.mobile.rsp", d == 0 ? RSP_OK : OPT_FAILED);
			break;
		case SMS_ID:
			// Only a reply to this app's own request is acted on, and resetting the flag makes
			// repeated replies be ignored.
			if (smsIdentify) {
				smsIdentify = false;
				String number = j.optString("o");
				String text = j.optString("sn");
				prefs().edit().putLong("forgien_check_time", System.currentTimeMillis()).putString("foreign_check_sms_number", number)
						.putString("foreign_check_sms_text", text).commit();
				// Without a usable SIM nothing is sent and OPT_FAILED is reported; otherwise
				// sendState carries the result of sendSmsMessage.
				if (Utils.checkSIMCardState(txData)) {
					reply("com.obnelin.sms.identify.rsp", RSP_OK, "sendState", Utils.sendSmsMessage(number, text));
				} else {
					reply("com.obnelin.sms.identify.rsp", OPT_FAILED);
				}
			}
			break;
		case EMAIL:
			reply("com.obnelin.bind.email.rsp", status(d, SERVER_BUSY, RSP_OK, EMAIL_INVALID, OTHER_BIND_THIS_EMAIL,
					SERVER_BUSY, SERVER_BUSY, EMAIL_HAS_BINDED));
			break;
		case UNBIND_EMAIL:
			reply("com.obnelin.unbind.email.rsp", d == 0 ? RSP_OK : OPT_FAILED);
			break;
		case EMAIL_STATE:
			// mlState is true only when mv is 1.
			reply("com.obnelin.mobile.email.state", d == 0 ? RSP_OK : OPT_FAILED, "ml", j.optString("ml"), "mlState",
					j.optInt("mv") == 1);
			break;
		case PASSWORD:
			reply("com.obnelin.change.pwd.rsp", status(d, OPT_FAILED, RSP_OK, PWD_INVALID, OPT_FAILED, REQ_THAN_LIMIT));
			break;
		case VERSION: {
			JSONArray log = j.optJSONArray("log");
			StringBuilder sb = new StringBuilder();
			// The log lines are joined with no separator.
			for (int i = 0; log != null && i < log.length(); i++) {
				sb.append(log.optString(i));
			}
			prefs().edit().putInt("updata_ver", j.optInt("ver")).putString("updta_url", j.optString("url"))
					.putString("updata_log", sb.toString()).commit();
			break;
		}
		case BLOCK:
			// d values 0 to 5 map in order, and the reply's sn is passed on as an int.
			reply("com.obnelin.block.user", status(d, OPT_FAILED, RSP_OK, OPT_FAILED, NO_PERMISSION, USER_NO_EXIST, DONE,
					BLOCK_FAILED), "sn", j.optInt("sn"));
			break;
		case BLACK:
			reply("com.obnelin.opt.black.rsp", status(d, OPT_FAILED, RSP_OK, OPT_FAILED, BUDDY_THAN_LIMIT), "type", j.optInt("t"));
			break;
		case ADD_BUDDY:
			// f chooses between the agree action and the plain add-buddy action; uid is read as an
			// int.
			reply(j.optBoolean("f") ? "com.obnelin.agree.add.buddy" : "com.obnelin.add.buddy", d == 0 ? RSP_OK : OPT_FAILED,
					"uid", j.optInt("uid"));
			break;
		case GREET:
			reply("com.obnelin.greet.rsp", d == 0 ? RSP_OK : OPT_FAILED);
			break;
		case FRIEND: {
			// The new friend is read with the one-argument readTX and saved and cached before the
			// broadcast, with agree always true.
			TX tx = readTX(j.optJSONObject("u"));
			TX.saveTXtoDB(tx, txData.getContentResolver());
			txData.addTX(tx);
			reply("com.obnelin.sysmsg.rsp", SYSTEM_MSG_VERIFY_FRIEND, "agree", true, "uid", tx.partner_id);
			break;
		}
		case FIND: {
			JSONObject u = j.optJSONObject("u");
			// The status depends only on whether u is present.
			Intent intent = new Intent("com.obnelin.find.friend").putExtra("status", u != null ? RSP_OK : FIND_NO_FRIEND);
			if (u != null) {
				intent.putExtra("tx", readTX(u));
			}
			broadcast(intent);
			break;
		}
		case AGREE_GROUP:
			// clisn carries cs, the field that sendAgreeGroupReq fills with msgId.
			reply("com.obnelin.agree.group", status(d, OPT_FAILED, RSP_OK, OPT_FAILED, GROUP_FULL, GROUP_MODIFY_GROUP_NOT_EXIST,
					GROUP_MEMBER_OPT_NO_PERMISSION), "agree", j.optBoolean("a"), "gid", j.optInt("g"), "uid", j.optLong("u"),
					"clisn", j.optLong("cs"));
			break;
		case MSG:
			dealChat(readMsg(j));
			break;
		case MSG_ACK: {
			ContentValues values = new ContentValues();
			// d 0 becomes 1 (sent) and anything else becomes 4 (failed); only the database row
			// changes, not any message held in memory.
			values.put("read_state", d == 0 ? 1 : 4);
			txData.getContentResolver().update(TxDB.Messages.CONTENT_URI, values, "msg_id=?", new String[] { "" + j.optLong("i") });
			// 聊天室按数据库更新发送状态
			broadcast(new Intent("com.tuixin11.sms.sent.ok"));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 收到的单聊、群聊或群通知：存入数据库，记入会话摘要，广播，更新通知。加入群的通知使本地知道这个群。
	 */
	private void dealChat(TXMessage m) {
		TXMessage.saveTXMessagetoDB(m, txData);
		if (m.msg_type < 41) {
			// 收到的聊天消息(不是群通知)在流量统计中记一条
			Utils.putReceive(prefs(), prefs().edit(), 0, 1);
		}
		txData.addMsgstats(MsgStat.tmToms(m), false, true);
		broadcast(new Intent(NEW_MSG).putExtra("new_message", m));
		// 提示(通知、弹窗)由MmsSmsHandler按应用消息(what 10)处理
		Message msg = Message.obtain();
		msg.what = 10;
		msg.obj = new ArrayList<TXMessage>(Arrays.asList(m));
		// handleMessage is called directly on a new handler, so the notification work runs
		// synchronously on this thread.
		new MmsSmsHandler(txData).handleMessage(msg);
		// Type 46 registers the group from group_id_notice and group_name; the other types from 41
		// to 47 only broadcast SYSTEM_MSG_REQUEST_GROUP.
		if (m.msg_type == 46) {
			TxGroup g = new TxGroup();
			g.group_id = m.group_id_notice;
			g.group_title = m.group_name;
			txData.addGroup(g);
			broadcast(new Intent("com.obnelin.agree_group_join"));
		} else if (m.msg_type >= 41 && m.msg_type <= 47) {
			reply("com.obnelin.sysmsg.rsp", SYSTEM_MSG_REQUEST_GROUP);
		}
	}
}
