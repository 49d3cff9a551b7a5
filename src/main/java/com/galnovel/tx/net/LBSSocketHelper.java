/*
 * Runs channels over the shared IM connection. Request methods only send a JSON message, and every
 * answer comes back later through dealMsg. dealMsg updates the shared channel list, the recent
 * list, the per-channel message lists and the joined set, then posts a Message to the most
 * recently registered Handler. Per-channel messages live in ChannelListManager objects that are
 * made on demand and kept until cleared. txData must be set by a non-null getLBSSocketHelper call
 * before any history loading, sending or incoming message touches the database.
 */
package com.galnovel.tx.net;

import android.content.ContentValues;
import android.location.Location;
import android.os.Handler;

import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.MessageDateComparator;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.model.ChatChannel;
import com.galnovel.tx.model.LBSUserInfo;
import com.galnovel.tx.utils.CommonData;
import com.galnovel.tx.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 频道：列表、进出、消息，经同一条IM连接。结果发给登记的Handler：
 * ChannelRoom 7789 一页到了，7790 没有更多，7791 查找结果(obj为ChatChannel或null)，7792 数据变了；
 * AccostMsgRoom -1234(arg1：0 重画，1 新消息(obj为msg_id)，2 重画并到底，3 历史(arg2为新增条数)，4 发送结果(arg2为10时响声))，
 * -1233 公告，-1232 提示文字，3211 频道已关闭(arg1为3)，7 频道不存在。
 */
public class LBSSocketHelper {
	/**
	 * A channel list reply with exactly PAGE entries means another page may exist, and a local
	 * history page holds at most PAGE messages.
	 */
	private static final int PAGE = 20;

	private static LBSSocketHelper instance;
	private TxData txData;
	/**
	 * Order matters: post delivers only to the last entry, and unRegisterHandler removes the
	 * first.
	 */
	private final ArrayList<Handler> handlers = new ArrayList<Handler>();
	private final ArrayList<ChatChannel> channelList = new ArrayList<ChatChannel>();
	private final ArrayList<ChatChannel> lastAccess = new ArrayList<ChatChannel>();
	private final Map<Integer, ChannelListManager> managers = new HashMap<Integer, ChannelListManager>();
	/**
	 * Each listener reply replaces it as a whole; it stays null before the first reply and after
	 * clear.
	 */
	private ArrayList<LBSUserInfo> talkPersons;

	/**
	 * 一个频道的消息，按时间排列；与上一条显示时间的消息相隔一小时以上的显示时间。
	 */
	public static class ChannelListManager {
		/**
		 * This list is also the lock that find and add hold, so code that iterates getMessageList
		 * should hold it too.
		 */
		private final List<TXMessage> messages = new ArrayList<TXMessage>();

		public List<TXMessage> getMessageList() {
			return messages;
		}

		/**
		 * The lock is reentrant, so add and getHistoryMsgFromNative can call find while they
		 * already hold it.
		 */
		TXMessage find(long msgId) {
			synchronized (messages) {
				for (TXMessage m : messages) {
					if (m.msg_id == msgId) {
						return m;
					}
				}
				return null;
			}
		}

		/** 放入(替换同msg_id的)，返回新增的条数 */
		int add(List<TXMessage> list) {
			synchronized (messages) {
				int added = 0;
				for (TXMessage m : list) {
					// A message whose msg_id is already present replaces the old object and is not
					// counted, so replaying a server page that was already merged returns 0.
					TXMessage old = find(m.msg_id);
					if (old == null) {
						added++;
					}
					messages.remove(old);
					messages.add(m);
				}
				// Sorting after all inserts, then recomputing every isShowDate, keeps the time
				// markers right even when older history is merged in front.
				Collections.sort(messages, new MessageDateComparator());
				// Starting far in the past makes the first message always show its time, and the
				// subtraction cannot overflow. Example with times 0, 1800, 3600, 5000: 0 shows;
				// 1800 is under an hour after 0; 3600 is exactly an hour and shows; 5000 is only
				// 1400 after 3600.
				long shown = Long.MIN_VALUE / 2;
				for (TXMessage m : messages) {
					m.isShowDate = m.send_time - shown >= 3600;
					if (m.isShowDate) {
						shown = m.send_time;
					}
				}
				return added;
			}
		}
	}

	private LBSSocketHelper() {
	}

	/**
	 * 唯一的实例；d为null时返回已有的。
	 */
	public static synchronized LBSSocketHelper getLBSSocketHelper(TxData d) {
		if (instance == null) {
			instance = new LBSSocketHelper();
		}
		if (d != null) {
			instance.txData = d;
		}
		return instance;
	}

	/**
	 * 登记接收结果的Handler(最后登记的收到结果)。
	 */
	public void registerHandler(Handler h) {
		// Removing first means a Handler that registers again moves to the end and becomes the
		// receiver once more.
		synchronized (handlers) {
			handlers.remove(h);
			handlers.add(h);
		}
	}

	/**
	 * 去掉最早登记的Handler：聊天室关闭时频道页已重新登记，去掉的是聊天室的。
	 */
	public void unRegisterHandler() {
		synchronized (handlers) {
			if (!handlers.isEmpty()) {
				handlers.remove(0);
			}
		}
	}

	/**
	 * Only the newest Handler gets the result, and with none registered the result is dropped.
	 */
	private void post(int what, int arg1, int arg2, Object obj) {
		synchronized (handlers) {
			if (!handlers.isEmpty()) {
				handlers.get(handlers.size() - 1).obtainMessage(what, arg1, arg2, obj).sendToTarget();
			}
		}
	}

	private static void send(int mt, Object... kv) {
		TuixinService.sendMsg(SocketHelper.json(mt, kv));
	}

	// ---- 频道列表 ----

	/** 请求一页，放入共用列表(同id的替换)；b未用 */
	public void getChannelList(int page, boolean b) {
		send(SocketHelper.CH_LIST, "p", page);
	}

	/** 共用的频道列表(同一个对象，使用时同步) */
	public ArrayList<ChatChannel> getChannelList() {
		return channelList;
	}

	/** 最近进过的频道，新的在前 */
	public List<ChatChannel> getLastAccessChannels() {
		return lastAccess;
	}

	/** 自己创建的频道，放入共用列表 */
	public void getMyChannel() {
		send(SocketHelper.CH_MY);
	}

	public void getChannelDetail(int channelId) {
		send(SocketHelper.CH_DETAIL, "c", channelId);
	}

	private static ChatChannel readChannel(JSONObject c) {
		return c == null ? null : new ChatChannel(c.optInt("id"), c.optString("subject"), c.optString("content"),
				c.optInt("people"), c.optString("icon"), c.optLong("creator"));
	}

	/** 放入list，替换同id的 */
	private static void putChannel(List<ChatChannel> list, ChatChannel c, boolean first) {
		// This locks on the list itself, the same lock clear takes for channelList. An entry with
		// the same id is removed first, so each channel appears once; for example, rejoining a
		// channel moves it to the front of lastAccess.
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getChannelId() == c.getChannelId()) {
					list.remove(i);
					break;
				}
			}
			list.add(first ? 0 : list.size(), c);
		}
	}

	// ---- 进出频道 ----

	/** 加入频道；b未用 */
	public void joinChannel(int channelId, boolean b) {
		send(SocketHelper.CH_JOIN, "c", channelId);
	}

	public void leaveChannel(int channelId) {
		// The channel is marked offline at once; dealMsg has no CH_LEAVE case, so any reply is
		// ignored.
		LBSSessionManager.getLBSSessionManager().online.remove(channelId);
		send(SocketHelper.CH_LEAVE, "c", channelId);
	}

	/**
	 * The manager is created on first use, so callers never get null, and the same object comes
	 * back until it is cleared.
	 */
	public synchronized ChannelListManager getChannelListManager(int channelId) {
		ChannelListManager lm = managers.get(channelId);
		if (lm == null) {
			lm = new ChannelListManager();
			managers.put(channelId, lm);
		}
		return lm;
	}

	public synchronized void clearChannelListManager(int channelId) {
		managers.remove(channelId);
	}

	/** 频道里的人，没有时为null */
	public ArrayList<LBSUserInfo> getTalkPersons() {
		return talkPersons;
	}

	public void loadChannelNotice(int channelId) {
		send(SocketHelper.CH_NOTICE, "c", channelId);
	}

	public void sentLocationInfo(double lat, double lon) {
		send(SocketHelper.LOCATION, "g", lat + "," + lon);
	}

	// ---- 消息 ----

	/**
	 * 本地保存的一页历史(firstPage时从最新的开始)。
	 */
	public void getHistoryMsgFromNative(int channelId, boolean firstPage) {
		// Every stored message of the channel is read, newest first; at most PAGE that the list
		// does not hold yet are then taken.
		ChannelListManager lm = getChannelListManager(channelId);
		List<TXMessage> all = TXMessage.fetchAllDBMsgs(txData.getContentResolver().query(TxDB.Messages.CONTENT_URI, null,
				"channel_id=?", new String[] { "" + channelId }, "send_time desc"));
		List<TXMessage> page = new ArrayList<TXMessage>();
		synchronized (lm.messages) {
			// The first page starts from an empty list, so it holds the newest PAGE messages;
			// later calls skip ids already loaded and reach older ones. With 45 stored, successive
			// calls add 20, 20, 5, then 0.
			if (firstPage) {
				lm.messages.clear();
			}
			for (TXMessage m : all) {
				if (page.size() < PAGE && lm.find(m.msg_id) == null) {
					m.setChannelId(channelId);
					page.add(m);
				}
			}
		}
		post(-1234, 3, lm.add(page), null);
	}

	public void getHistoryMsgFromServer(int channelId, int page) {
		send(SocketHelper.CH_HISTORY, "c", channelId, "p", page);
	}

	/**
	 * 发出自己的消息：保存、放入列表，回执改read_state(1 已发，4 失败，5 被禁言)。
	 */
	public void sentChannelMsg(TXMessage m) {
		// The message is saved before it is sent, so the later ack can update its read_state row
		// by msg_id.
		TXMessage.saveTXMessagetoDB(m, txData);
		getChannelListManager(m.getChannelId()).add(Collections.singletonList(m));
		TuixinService.sendMsg(SocketHelper.putMsg(SocketHelper.json(SocketHelper.CH_MSG, "c", m.getChannelId()), m));
		post(-1234, 2, 0, null);
	}

	/** 只放入列表(本地提示、正在上传的) */
	public void addSelfMsg(TXMessage m) {
		getChannelListManager(m.getChannelId()).add(Collections.singletonList(m));
		post(-1234, 2, 0, null);
	}

	public void changeMessageState(int channelId, long msgId, int readState) {
		setState(channelId, msgId, readState);
		post(-1234, 0, 0, null);
	}

	/**
	 * The database row is updated even when the message is no longer in memory.
	 */
	private void setState(int channelId, long msgId, int readState) {
		TXMessage m = getChannelListManager(channelId).find(msgId);
		if (m != null) {
			m.read_state = readState;
		}
		ContentValues values = new ContentValues();
		values.put("read_state", readState);
		txData.getContentResolver().update(TxDB.Messages.CONTENT_URI, values, "msg_id=?", new String[] { "" + msgId });
	}

	/** 自己的位置到geo("纬度,经度")的距离(米)和方位角(北0°、东90°)；没有位置时为null */
	private static float[] measure(String geo) {
		if (Utils.isNull(geo) || Utils.isGeoNull()) {
			return null;
		}
		// geo must be "lat,lon"; distanceBetween fills r[0] with metres and r[1] with the initial
		// bearing in degrees.
		String[] g = geo.split(",");
		float[] r = new float[2];
		Location.distanceBetween(TxData.public_latitude, TxData.public_longitude, Double.parseDouble(g[0]),
				Double.parseDouble(g[1]), r);
		return r;
	}

	/** 服务器发来的频道消息；自己发的已送达 */
	private TXMessage readMsg(JSONObject j, int channelId) {
		TXMessage m = SocketHelper.readMsg(j);
		m.setChannelId(channelId);
		m.group_id = CommonData.ACCOST_ID;
		m.was_me = m.partner_id == txData.getUserID();
		if (m.was_me) {
			m.read_state = 1;
		}
		float[] r = measure(m.geo);
		// Adding 45 centres each 90° sector on a compass point, and 405 keeps negative bearings
		// positive. North 0 → 45 → 0 → 3; east 90 → 135 → 1 → 0; west -90 → 315 → 3 → 2. A bearing
		// of 44° still counts as north, and 46° counts as east.
		if (r != null) {
			m.lbs_distance = r[0];
			// 方位北、东、南、西对应图标 3 上、0 右、1 下、2 左
			m.lbs_direction = ((int) ((r[1] + 405) % 360) / 90 + 3) % 4;
		}
		// Every channel message, history included, is written here, so that
		// getHistoryMsgFromNative can find it later.
		TXMessage.saveTXMessagetoDB(m, txData);
		return m;
	}

	/**
	 * 切换帐号时清掉。
	 */
	public synchronized void clear() {
		LBSSessionManager.getLBSSessionManager().online.clear();
		synchronized (channelList) {
			channelList.clear();
		}
		lastAccess.clear();
		managers.clear();
		talkPersons = null;
	}

	/**
	 * 处理服务器发来的频道消息。
	 */
	void dealMsg(int mt, JSONObject j) {
		// A missing c or d reads as 0, so an answer without d counts as success.
		int c = j.optInt("c");
		int d = j.optInt("d");
		switch (mt) {
		case SocketHelper.CH_LIST: {
			JSONArray l = j.optJSONArray("l");
			for (int i = 0; l != null && i < l.length(); i++) {
				putChannel(channelList, readChannel(l.optJSONObject(i)), false);
			}
			// A full page of 20 posts 7789, so the screen may ask for more; 13 entries, or no list
			// at all, posts 7790.
			post(l != null && l.length() == PAGE ? 7789 : 7790, 0, 0, null);
			break;
		}
		case SocketHelper.CH_DETAIL:
			post(7791, 0, 0, readChannel(j.optJSONObject("ch")));
			break;
		case SocketHelper.CH_MY:
			if (j.optJSONObject("ch") != null) {
				putChannel(channelList, readChannel(j.optJSONObject("ch")), false);
				post(7792, 0, 0, null);
			}
			break;
		case SocketHelper.CH_JOIN:
			// On success the channel joins the online set, the speak right from sr is recorded,
			// and the channel moves to the head of lastAccess. d 3 reports the channel closed; any
			// other d reports it as not existing.
			if (d == 0) {
				LBSSessionManager.getLBSSessionManager().online.add(c);
				TuiboSlienceManager.getInstance().setRight(c, j.optBoolean("sr"));
				putChannel(lastAccess, readChannel(j.optJSONObject("ch")), true);
			} else if (d == 3) {
				post(3211, d, 0, null);
			} else {
				post(7, 0, 0, null);
			}
			break;
		case SocketHelper.CH_CLOSED:
			LBSSessionManager.getLBSSessionManager().online.remove(c);
			post(3211, d, 0, null);
			break;
		case SocketHelper.CH_PEOPLE: {
			JSONArray l = j.optJSONArray("l");
			// The distance is 0 when no position is known. Nothing is posted, so readers call
			// getTalkPersons themselves.
			ArrayList<LBSUserInfo> people = new ArrayList<LBSUserInfo>();
			for (int i = 0; l != null && i < l.length(); i++) {
				JSONObject u = l.optJSONObject(i);
				float[] r = measure(u.optString("g", null));
				people.add(new LBSUserInfo(u.optInt("partner_id"), u.optString("avatar_url"), u.optString("nick_name"),
						u.optString("area"), u.optString("user_sign"), u.optInt("sex"), u.optInt("age"),
						r == null ? 0 : r[0]));
			}
			talkPersons = people;
			break;
		}
		case SocketHelper.CH_HISTORY: {
			JSONArray l = j.optJSONArray("l");
			List<TXMessage> page = new ArrayList<TXMessage>();
			for (int i = 0; l != null && i < l.length(); i++) {
				page.add(readMsg(l.optJSONObject(i), c));
			}
			post(-1234, 3, getChannelListManager(c).add(page), null);
			break;
		}
		case SocketHelper.CH_MSG: {
			TXMessage m = readMsg(j, c);
			getChannelListManager(c).add(Collections.singletonList(m));
			MsgStat.tmToms(m, txData, 4);
			post(-1234, 1, 0, m.msg_id);
			break;
		}
		case SocketHelper.CH_ACK:
			// d 0 becomes 1 (sent), d 5 becomes 5 (silenced), and anything else becomes 4
			// (failed). Only success sets arg2 to 10 for the sound.
			setState(c, j.optLong("i"), d == 0 ? 1 : d == 5 ? 5 : 4);
			post(-1234, 4, d == 0 ? 10 : 0, null);
			if (!Utils.isNull(j.optString("fb"))) {
				post(-1232, 0, 0, j.optString("fb"));
			}
			break;
		case SocketHelper.CH_NOTICE:
			if (!Utils.isNull(j.optString("n"))) {
				post(-1233, 0, 0, j.optString("n"));
			}
			break;
		case SocketHelper.CH_SILENCE:
			TuiboSlienceManager.getInstance().dealSlience(d);
			break;
		default:
			break;
		}
	}
}
