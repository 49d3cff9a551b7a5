/*
 * Application singleton that holds process-wide state. It tracks the open activities so they can
 * all be finished at once. It reads the logged-in user afresh from the shared preferences file and
 * lazily loads a cache of every known TX from the provider. It also keeps the groups received from
 * the server and one MsgStat summary per conversation. Cache methods lock on this object, while
 * the activity list and txMe use their own locks; clear empties the caches when the account
 * switches.
 */
package com.galnovel.tx;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.sms.MmsSmsHandler;
import com.galnovel.tx.sms.MmsThread;
import com.galnovel.tx.sms.SmsSender;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用对象：打开的界面、登录用户、联系人缓存和会话摘要。
 */
public class TxData extends Application {
	public static final String PREFS_NAME = "com.galnovel.tx.sms_preferences";

	// 自己最近一次定位的结果
	public static double public_latitude;
	public static double public_longitude;
	public static String public_location_info;

	/** 正在下载的url */
	public static Map<String, String> downloadMap = new ConcurrentHashMap<String, String>();
	public static boolean isRecording;

	private static TxData instance;
	private static final TX txMe = new TX();
	/**
	 * Guarded by synchronized(activities); activities stay referenced here until popActivityRemove
	 * or finishAll removes them.
	 */
	private static final ArrayList<Activity> activities = new ArrayList<Activity>();

	/** 发过消息，会话列表要刷新 */
	public boolean dataChange;

	/**
	 * null means not loaded yet; getTxList loads it on first use, and clear or getLocalList(true)
	 * reset it to null to force a reload.
	 */
	private ArrayList<TX> txList; // 已知的全部TX，首次使用时从数据库读入
	private ArrayList<MsgStat> msgStats = new ArrayList<MsgStat>();
	private ArrayList<TxGroup> groups = new ArrayList<TxGroup>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ContactAPI.getAPI().setCr(getContentResolver());
		try {
			Utils.appver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		Utils.loadAutoPlayAdiouData(getSharedPreferences(PREFS_NAME, MODE_PRIVATE));
		// 短信、彩信的处理用到的应用对象
		MmsSmsHandler.txData = this;
		SmsSender.txData = this;
		MmsThread.setTxData(this);
		MmsUtils.init(this);
	}

	// ---- 打开的界面 ----

	/** 运行中的应用对象 */
	public static TxData getInstance() {
		return instance;
	}

	public static void addActivity(Activity a) {
		TuixinService.activityState.put(a.getClass().getSimpleName(), true);
		synchronized (activities) {
			// The same instance is never added twice. The state map, however, is keyed by simple
			// class name, so two instances of one class share an entry.
			if (!activities.contains(a)) {
				activities.add(a);
			}
		}
	}

	/**
	 * 不是BaseActivity的界面(设置页、中转页)也记下，在onDestroy中用popActivityRemove去掉。
	 */
	public static void checkPopActivity(Activity a) {
		addActivity(a);
	}

	public static void popActivityRemove(Activity a) {
		synchronized (activities) {
			activities.remove(a);
		}
	}

	/**
	 * 关闭全部记下的界面(切换帐号)。
	 */
	public static void finishAll() {
		ArrayList<Activity> list;
		synchronized (activities) {
			// The list is copied and emptied under the lock, then finished outside it, so removals
			// made through popActivityRemove never touch the list being iterated.
			list = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (Activity a : list) {
			a.finish();
		}
	}

	// ---- 登录用户 ----

	private static long getUserID(SharedPreferences prefs) {
		// A missing key gives -1, and so does a value that Utils.isNull accepts; any other
		// non-numeric text makes parseLong throw NumberFormatException.
		String id = prefs.getString("userid", "-1");
		return Utils.isNull(id) ? -1 : Long.parseLong(id);
	}

	/**
	 * 登录用户，每次按登录时保存的设置更新(登录处理写入userid、token、auth、clo_op等)。
	 */
	public static TX getTxMe() {
		// One shared TX object is refilled on every call, so holders of an earlier result see
		// later values too; before the application is created, the last values (initially TX
		// defaults) are returned unchanged.
		synchronized (txMe) {
			if (instance != null) {
				SharedPreferences prefs = instance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				txMe.partner_id = getUserID(prefs);
				txMe.nick_name = prefs.getString("nickname", "");
				txMe.user_sign = prefs.getString("sign", "");
				txMe.email = prefs.getString("email", "");
				txMe.phone = prefs.getString("telephone", "");
				txMe.avatar_url = prefs.getString("avatar_url", "");
				txMe.area = prefs.getString("area", "");
				// Defaults to 1, the value UserInfoSupplementActivity stores when female is
				// checked.
				txMe.sex = prefs.getInt("sex", 1);
				txMe.auth = prefs.getInt("auth", 0);
				txMe.token = prefs.getString("token", "");
			}
			return txMe;
		}
	}

	/** 登录用户是运营人员 */
	public static boolean isCloOP() {
		return instance != null && instance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("clo_op", false);
	}

	public long getUserID() {
		return getUserID(getSharedPreferences(PREFS_NAME, MODE_PRIVATE));
	}

	/**
	 * 第三方帐号的资料同步(ObnelinOtherLoginService)，之后界面刷新(FLUSH_ADAPTER)。
	 */
	public void showSyncSinaData(Context ctx, Handler h) {
		if (isOtherAccount()) {
			ctx.startService(new Intent(ctx, ObnelinOtherLoginService.class));
		}
		// The refresh message is sent whether or not a sync service was started, and startService
		// does not wait, so the refresh can come before the sync finishes.
		h.sendEmptyMessage(UserInfoActivity.FLUSH_ADAPTER);
	}

	/** 用第三方帐号登录 */
	public boolean isOtherAccount() {
		// Only account_type 1 counts as a third-party login; a missing key or any other value
		// counts as a native account.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("account_type", 0) == 1;
	}

	/**
	 * 切换帐号时丢掉内存中的数据。
	 */
	public synchronized void clear() {
		txList = null;
		msgStats.clear();
		groups.clear();
		dataChange = false;
	}

	// ---- 联系人 ----

	private ArrayList<TX> getTxList() {
		if (txList == null) {
			// Reads every row of the TX table through the provider; TX.fetchAllContacts turns the
			// cursor into the list.
			txList = TX.fetchAllContacts(getContentResolver().query(TxDB.Tx.CONTENT_URI, null, null, null, null));
		}
		return txList;
	}

	/**
	 * 放入缓存，替换同一个TX(TX.equals)。
	 */
	public synchronized void addTX(TX tx) {
		ArrayList<TX> list = getTxList();
		// indexOf uses TX.equals, so an equal entry is replaced in place at the same position;
		// otherwise tx is appended at the end.
		int i = list.indexOf(tx);
		if (i >= 0) {
			list.set(i, tx);
		} else {
			list.add(tx);
		}
	}

	/**
	 * 本地保存的通讯录TX；reload为true时先重读数据库。
	 */
	public synchronized ArrayList<TX> getLocalList(boolean reload) {
		if (reload) {
			txList = null;
		}
		ArrayList<TX> list = new ArrayList<TX>();
		for (TX tx : getTxList()) {
			// Only entries linked to a phone contact (contacts_person_id above 0) are returned, in
			// a new list, so changing the result never changes the cache.
			if (tx.contacts_person_id > 0) {
				list.add(tx);
			}
		}
		return list;
	}

	public synchronized TX findLocalTXbyPhone(String number) {
		for (TX tx : getTxList()) {
			// Exact string match on phone, without the Utils.filterNumber normalisation used for
			// summaries; number must not be null.
			if (number.equals(tx.phone)) {
				return tx;
			}
		}
		return null;
	}

	public synchronized TX findTxByPersonIDAndPhone(int contactId, String phone) {
		return TX.findByPersonAndPhone(getTxList(), contactId, phone);
	}

	/**
	 * 已知的应用用户，没有时为null。
	 */
	public synchronized TX findTXFromAllByPartnerid(long partnerId) {
		for (TX tx : getTxList()) {
			if (tx.partner_id == partnerId) {
				return tx;
			}
		}
		return null;
	}

	/**
	 * 好友(已知的、没有屏蔽的应用用户，只因查看资料存下的除外)，没有时为null。
	 */
	public synchronized TX findTBTXbyPartnerID(long partnerId) {
		TX tx = findTXFromAllByPartnerid(partnerId);
		return tx != null && tx.in_black_list != 0 && tx.is_friend ? tx : null;
	}

	public boolean IsTxFriend(long partnerId) {
		return findTBTXbyPartnerID(partnerId) != null;
	}

	/**
	 * 消息的对方：先找缓存，再找数据库，都没有时按消息内容新建。
	 */
	public TX findTxByTxMessage(TXMessage m) {
		// A message with a valid partner id is looked up by that id, and any other message by
		// contact id and SMS address. Both searches use only the cache, and TX.findTxByTxMessage
		// supplies the result when neither matches.
		TX tx = Utils.idNotInvalid(m.partner_id) ? findTXFromAllByPartnerid(m.partner_id)
				: findTxByPersonIDAndPhone(m.contacts_person_id, m.sms_address);
		return tx != null ? tx : TX.findTxByTxMessage(this, m);
	}

	/** 系统帐号9999999(管家) */
	public TX getTxMan() {
		return getSystemTX(9999999L, R.string.txman_name);
	}

	/** 系统帐号9999996(好友推荐) */
	public TX getTxFriend() {
		return getSystemTX(9999996L, R.string.txfriend_name);
	}

	/**
	 * When the system account is missing, a placeholder with the localized name is created and
	 * added to the in-memory cache only, so later lookups by that id find it; nothing is written
	 * to the provider.
	 */
	private synchronized TX getSystemTX(long partnerId, int nameRes) {
		TX tx = findTXFromAllByPartnerid(partnerId);
		if (tx == null) {
			tx = new TX();
			tx.partner_id = partnerId;
			tx.nick_name = getString(nameRes);
			addTX(tx);
		}
		return tx;
	}

	public synchronized TxGroup getLocalGroupsById(long groupId) {
		for (TxGroup g : groups) {
			if (g.group_id == groupId) {
				return g;
			}
		}
		return null;
	}

	/**
	 * 放入服务器告知的群，替换同id的。
	 */
	public synchronized void addGroup(TxGroup group) {
		// remove(null) does nothing when no group has that id, so this works for both new and
		// known groups; the new group always goes to the end.
		groups.remove(getLocalGroupsById(group.group_id));
		groups.add(group);
	}

	// ---- 会话摘要 ----

	/**
	 * 同一会话：群通知算一个；其他种类(频道)各一个；否则按群、应用用户、短信会话或号码。
	 */
	public static boolean sameConversation(MsgStat a, MsgStat b) {
		// Checked in order: group notices match only each other; different types never match; any
		// non-zero type matches every summary of that type; then group id, then partner id, then
		// SMS thread id, and finally the first phone after filterNumber. For example, two type-0
		// summaries with no group, no valid partner and thread ids 0 and 12 fall through to
		// comparing phones[0].
		if (a.isGroupNotice() || b.isGroupNotice()) {
			return a.isGroupNotice() && b.isGroupNotice();
		}
		if (a.type != b.type) {
			return false;
		}
		if (a.type != 0) {
			return true;
		}
		if (a.group_id > 0 || b.group_id > 0) {
			return a.group_id == b.group_id;
		}
		if (Utils.idNotInvalid(a.partner_id) || Utils.idNotInvalid(b.partner_id)) {
			return a.partner_id == b.partner_id;
		}
		// Thread ids decide only when both are set; if either is 0, the phone comparison decides.
		if (a.threadId > 0 && b.threadId > 0) {
			return a.threadId == b.threadId;
		}
		return a.phones != null && b.phones != null && a.phones.length > 0 && b.phones.length > 0
				&& Utils.filterNumber(a.phones[0]).equals(Utils.filterNumber(b.phones[0]));
	}

	private MsgStat findMsgStat(MsgStat ms) {
		for (MsgStat old : msgStats) {
			if (sameConversation(old, ms)) {
				return old;
			}
		}
		return null;
	}

	/**
	 * 记下一条消息：isNew为新消息，否则为发送状态的变化；收到的新消息使未读数加1。返回记下的摘要。
	 */
	public synchronized MsgStat addMsgstats(MsgStat ms, boolean wasMe, boolean isNew) {
		// Linear search; the first existing summary that sameConversation accepts is the one
		// updated.
		MsgStat old = findMsgStat(ms);
		if (old == null) {
			old = ms;
			msgStats.add(ms);
		} else if (ms.msg_date >= old.msg_date) {
			old.msg_type = ms.msg_type;
			old.msg_date = ms.msg_date;
			old.msg_body = ms.msg_body;
			old.read_state = ms.read_state;
			old.wasme = ms.wasme;
			old.channel_id = ms.channel_id;
			if (ms.threadId > 0) {
				old.threadId = ms.threadId;
			}
			if (ms.phones != null) {
				old.phones = ms.phones;
			}
			if (ms.partner_display_name != null) {
				old.partner_display_name = ms.partner_display_name;
			}
		}
		// Applied after the date check, so a received new message raises the unread count even
		// when it is older than the summary.
		if (isNew && !wasMe) {
			old.no_read++;
		}
		return old;
	}

	/**
	 * 全部会话摘要(复制)。
	 */
	public synchronized ArrayList<MsgStat> getMsgstats() {
		return new ArrayList<MsgStat>(msgStats);
	}

	/**
	 * 换上新的摘要；clear为true时先去掉原有的全部摘要。
	 */
	public synchronized void setMsgstats(ArrayList<MsgStat> list, boolean clear) {
		if (clear) {
			msgStats.clear();
		}
		for (MsgStat ms : list) {
			// Each incoming summary replaces every existing one for the same conversation, so
			// duplicates within list collapse to the last one.
			delMsgStat(ms);
			msgStats.add(ms);
		}
	}

	/**
	 * 去掉与ms同一会话的摘要。
	 */
	public synchronized void delMsgStat(MsgStat ms) {
		MsgStat old;
		// Removes every match rather than only the first, because more than one stored summary can
		// satisfy sameConversation.
		while ((old = findMsgStat(ms)) != null) {
			msgStats.remove(old);
		}
	}

	/**
	 * 该号码的会话摘要；没有会话时返回一个不保存的新摘要。
	 */
	public synchronized MsgStat findMsgStatByPhone(String number) {
		// Both sides go through Utils.filterNumber. On a miss, the returned summary is not put
		// into msgStats, so changes to it are lost unless passed to addMsgstats or setMsgstats.
		String filtered = Utils.filterNumber(number);
		for (MsgStat ms : msgStats) {
			if (ms.phones != null) {
				for (String phone : ms.phones) {
					if (filtered.equals(Utils.filterNumber(phone))) {
						return ms;
					}
				}
			}
		}
		MsgStat ms = new MsgStat();
		ms.phones = new String[] { number };
		return ms;
	}

	/**
	 * 把收到的未读消息标为已读(数据库和摘要的未读数)。
	 */
	public synchronized void clearMessageUnread(List<TXMessage> list) {
		ContentValues values = new ContentValues();
		// Only received messages with read_state 2 change, to 3. Each is updated in the provider
		// by msg_id and lowers its conversation's unread count, which never goes below zero.
		values.put("read_state", 3);
		for (TXMessage m : list) {
			if (!m.was_me && m.read_state == 2) {
				m.read_state = 3;
				getContentResolver().update(TxDB.Messages.CONTENT_URI, values, "msg_id=?", new String[] { "" + m.msg_id });
				MsgStat ms = findMsgStat(MsgStat.tmToms(m));
				if (ms != null && ms.no_read > 0) {
					ms.no_read--;
				}
			}
		}
	}

	// ---- 界面 ----

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public int dip2px(int dp) {
		// Adding 0.5 before the cast rounds to nearest; for example, 10 dp at density 1.5 gives
		// 15, and 3 dp gives 4.5 + 0.5 = 5.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}
