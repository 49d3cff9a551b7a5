// Stands in for the IM server that TuixinService connects to (Utils.IM_SERVER:IM_SERVER_PORT): one TCP connection per
// client carrying JSON objects {"mt":N,...} back to back, each direction encrypted with its own RC4 state keyed when the
// connection opens. It keeps accounts (registration gives a new id; login by id and password), profiles, phone binding
// by a code that the SMS gateway would send (getPhoneCode) or by an SMS the user sends (receiveSms), e-mail binding
// (confirmEmail is the mail link), passwords, friends, blacklists, blocks by operator accounts, groups with join
// requests, chat messages relayed or kept until the receiver logs in, read marks, the version push and, in ImChannels,
// the channels. Written from the requests of TuixinService, SocketHelper, LoginSessionManager and LBSSocketHelper; the
// mt numbers are this server's own copies of SocketHelper's. Start: new ImServer(0) takes a free port, then point
// Utils.IM_SERVER_PORT at getPort().
package com.galnovel.tx.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ImServer {
	static final int LOGIN = 1, REGISTER = 2, OTHER_LOGIN = 3, USER_INFO = 10, USER_SET = 11, UNBIND_PHONE = 12,
			CHECK_CODE = 13, UNBIND_EMAIL = 14, NAME = 17, ADD_BUDDY = 20, GREET = 21, FRIEND = 22, BLACK = 23, BLOCK = 24,
			FIND = 25, REPORT = 26, MSG = 30, PASSWORD = 31, MSG_ACK = 32, GROUP_MSG = 33, READ = 34, AGREE_GROUP = 36,
			EMAIL = 52, EMAIL_STATE = 54, PHONE = 56, SMS_ID = 61, VERSION = 65;
	static final String KEY = "tx-im-2012";
	/** The system account whose card messages carry friend requests. */
	static final long RECOMMEND = 9999996;
	static final String SMS_GATEWAY = "10690000";
	static final String PLACE = "\ufffdslgroup\ufffd";

	class Account {
		final long id;
		String pw, phone, pendingPhone, email, device, smsText, geo;
		boolean phoneOk, emailOk, operator, blocked;
		int avatarVer, codeTimes, pwTimes;
		final JSONObject info = new JSONObject(); // profile fields, keyed by the client's TX field names
		final Set<Long> friends = new HashSet<Long>(), asked = new HashSet<Long>(), black = new HashSet<Long>();
		final List<JSONObject> queue = new ArrayList<JSONObject>();
		Conn conn;

		Account(long id, String nick, String pw) {
			this.id = id;
			this.pw = pw;
			put(info, "nick_name", nick, "sex", 1, "birthday", 0, "blood_type", -1);
		}

		String nick() {
			return info.optString("nick_name");
		}
	}

	class Group {
		long id, owner;
		String title;
		final Set<Long> members = new LinkedHashSet<Long>(), requests = new LinkedHashSet<Long>();
	}

	class Conn implements Runnable {
		final Socket socket;
		final Rc4 rx = new Rc4(), tx = new Rc4(); // one state per direction
		Account user;

		Conn(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				Reader r = new InputStreamReader(new FilterInputStream(socket.getInputStream()) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						int n = super.read(b, off, len);
						rx.crypt(b, off, n);
						return n;
					}
				}, StandardCharsets.UTF_8);
				// objects are split by their braces, skipping braces inside strings
				StringBuilder obj = new StringBuilder();
				int depth = 0;
				boolean str = false, esc = false;
				for (int c; (c = r.read()) >= 0;) {
					if (depth == 0 && c != '{') {
						continue;
					}
					obj.append((char) c);
					if (str) {
						if (esc) {
							esc = false;
						} else if (c == '\\') {
							esc = true;
						} else if (c == '"') {
							str = false;
						}
					} else if (c == '"') {
						str = true;
					} else if (c == '{') {
						depth++;
					} else if (c == '}' && --depth == 0) {
						handle(this, new JSONObject(obj.toString()));
						obj.setLength(0);
					}
				}
			} catch (IOException | JSONException e) {
			} finally {
				closed(this);
			}
		}

		/** Braces inside strings go out escaped: the client splits its stream on the braces it counts. */
		synchronized void send(JSONObject j) {
			if (j == null) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			boolean str = false, esc = false;
			for (char c : j.toString().toCharArray()) {
				if (str) {
					if (esc) {
						esc = false;
					} else if (c == '\\') {
						esc = true;
					} else if (c == '"') {
						str = false;
					} else if (c == '{' || c == '}') {
						sb.append(c == '{' ? "\\u007b" : "\\u007d");
						continue;
					}
				} else if (c == '"') {
					str = true;
				}
				sb.append(c);
			}
			byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
			tx.crypt(b, 0, b.length);
			try {
				socket.getOutputStream().write(b);
			} catch (IOException e) {
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static class Rc4 {
		private final int[] s = new int[256];
		private int i, j;

		Rc4() {
			byte[] k = KEY.getBytes();
			for (i = 0; i < 256; i++) {
				s[i] = i;
			}
			for (i = 0, j = 0; i < 256; i++) {
				j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
				int t = s[i];
				s[i] = s[j];
				s[j] = t;
			}
			i = j = 0;
		}

		void crypt(byte[] b, int off, int len) {
			for (int n = off; n < off + len; n++) {
				i = (i + 1) & 0xff;
				j = (j + s[i]) & 0xff;
				int t = s[i];
				s[i] = s[j];
				s[j] = t;
				b[n] ^= s[(s[i] + s[j]) & 0xff];
			}
		}
	}

	private final ServerSocket server;
	final Map<Long, Account> accounts = new HashMap<Long, Account>();
	private final Map<Long, Group> groups = new HashMap<Long, Group>();
	private final Map<String, String> phoneCodes = new HashMap<String, String>();
	private final Set<String> blockedDevices = new HashSet<String>();
	private final Set<Long> readMarks = new HashSet<Long>();
	private final List<String> reports = new ArrayList<String>();
	private final ImChannels channels = new ImChannels(this);
	private final Random random = new Random();
	private long nextId = 100001, nextGroup = 1, seq;
	private int version;
	private String versionUrl;
	private String[] versionLog;

	/** Port 0 takes a free one. */
	public ImServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Thread c = new Thread(new Conn(server.accept()));
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Account a : accounts.values()) {
			if (a.conn != null) {
				a.conn.close();
			}
		}
	}

	// ---- what a test or the start sets up, and what the SMS gateway and the mail link would do ----

	/** A new account; operators may block users and silence in every channel. */
	public synchronized long addAccount(String nick, String password, boolean operator) {
		Account a = new Account(nextId++, nick, password);
		a.operator = operator;
		accounts.put(a.id, a);
		return a.id;
	}

	/** The reports of users received, each "reporter>user:reason". */
	public synchronized List<String> getReports() {
		return new ArrayList<String>(reports);
	}

	/** The last verification code sent to phone, or null. */
	public synchronized String getPhoneCode(String phone) {
		return phoneCodes.get(phone);
	}

	/** The gateway received an SMS: the text given by an SMS identification binds the sender's number. */
	public synchronized void receiveSms(String from, String text) {
		for (Account a : accounts.values()) {
			if (text.equals(a.smsText)) {
				a.phone = from;
				a.phoneOk = true;
				a.smsText = null;
			}
		}
	}

	/** The mail link was opened: the address is verified and its owner told (mt 54). */
	public synchronized void confirmEmail(String email) {
		for (Account a : accounts.values()) {
			if (email.equals(a.email)) {
				a.emailOk = true;
				deliver(a, json(EMAIL_STATE, "d", 0, "p", "", "pv", 0, "ml", email, "mv", 1));
			}
		}
	}

	public synchronized long addGroup(long owner, String title) {
		Group g = new Group();
		g.id = nextGroup++;
		g.owner = owner;
		g.title = title;
		g.members.add(owner);
		groups.put(g.id, g);
		return g.id;
	}

	/** uid asks to join the group; its owner gets the request notice (type 42). */
	public synchronized void requestJoin(long uid, long gid, String text) {
		Group g = groups.get(gid);
		Account a = accounts.get(uid);
		g.requests.add(uid);
		deliver(accounts.get(g.owner), put(notice(42, g, "申请加入" + PLACE), "ci", uid, "cn", a.nick(), "rs", text, "sn",
				"" + ++seq, "ac", ""));
	}

	public synchronized int addChannel(String subject, String content, long creator, String notice) {
		return channels.add(subject, content, creator, notice);
	}

	/** The channel is closed; its listeners are told. */
	public synchronized void closeChannel(int id) {
		channels.close(id);
	}

	/** Pushed (mt 65) at each login of a client with an older version. */
	public synchronized void setVersion(int ver, String url, String... log) {
		version = ver;
		versionUrl = url;
		versionLog = log;
	}

	// ---- messages ----

	static JSONObject put(JSONObject j, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) {
				j.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return j;
	}

	static JSONObject json(int mt, Object... kv) {
		return put(put(new JSONObject(), "mt", mt), kv);
	}

	long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** A chat message sent on by the server, from the sender, without the routing key "to". */
	JSONObject relay(int mt, JSONObject j, Account from) {
		JSONObject r = json(mt);
		for (Iterator<String> it = j.keys(); it.hasNext();) {
			String k = it.next();
			if (!k.equals("mt") && !k.equals("to")) {
				put(r, k, j.opt(k));
			}
		}
		return put(r, "f", from.id, "n", from.nick(), "av", from.info.optString("avatar_url"));
	}

	private JSONObject message(long from, String nick, int type, String body) {
		return json(MSG, "i", 900000000000000000L + ++seq, "t", type, "b", body, "s", now(), "f", from, "n", nick);
	}

	private JSONObject notice(int type, Group g, String body) {
		return put(message(0, null, type, body), "gi", g.id, "gn", g.title);
	}

	JSONObject profile(Account a, Account viewer) {
		JSONObject p = put(new JSONObject(), "partner_id", a.id, "avatar_ver", a.avatarVer, "auth", a.operator ? 4 : 0,
				"in_black_list", viewer.black.contains(a.id) ? 0 : -1, "is_phone_bind", a.phoneOk, "is_email_bind", a.emailOk);
		for (String k : new String[] { "nick_name", "user_sign", "hobby", "job", "avatar_url", "area", "sex", "blood_type" }) {
			put(p, k, a.info.opt(k));
		}
		int birthday = a.info.optInt("birthday");
		return put(p, "birthday", "" + birthday, "age", birthday > 0 ? Calendar.getInstance().get(Calendar.YEAR) - birthday / 10000 : 0);
	}

	/** To an online account at once, else kept until it logs in. */
	void deliver(Account a, JSONObject j) {
		if (a.conn != null) {
			a.conn.send(j);
		} else {
			a.queue.add(j);
		}
	}

	private Account find(String key) {
		for (Account a : accounts.values()) {
			if (key.equals("" + a.id) || key.equals(a.nick()) || a.phoneOk && key.equals(a.phone) || a.emailOk && key.equals(a.email)) {
				return a;
			}
		}
		return null;
	}

	private synchronized void closed(Conn conn) {
		if (conn.user != null && conn.user.conn == conn) {
			conn.user.conn = null;
			channels.leaveAll(conn.user);
		}
	}

	private synchronized void handle(Conn conn, JSONObject j) throws JSONException {
		int mt = j.optInt("mt");
		Account a = conn.user;
		if (mt == LOGIN || mt == REGISTER) {
			login(conn, mt, j);
		} else if (a == null) {
			return;
		} else if (mt >= ImChannels.CH_LIST) {
			channels.handle(conn, a, mt, j);
		} else {
			conn.send(answer(a, mt, j));
		}
	}

	private void login(Conn conn, int mt, JSONObject j) {
		Account a;
		String pw = j.optString("pw");
		if (mt == REGISTER) {
			String nick = j.optString("n");
			if (nick.length() < 1 || nick.length() > 20 || pw.length() < 6 || pw.length() > 20) {
				conn.send(json(mt, "d", 3));
				return;
			}
			a = accounts.get(addAccount(nick, pw, false));
		} else {
			a = accounts.get(j.optLong("id"));
			if (a == null || !a.pw.equals(pw)) {
				conn.send(json(mt, "d", 1));
				return;
			}
		}
		String device = j.optString("dv");
		if (a.blocked || blockedDevices.contains(device)) {
			conn.send(json(mt, "d", 2));
			return;
		}
		if (a.conn != null && a.conn != conn) {
			a.conn.send(json(OTHER_LOGIN));
			a.conn.user = null;
			channels.leaveAll(a);
		}
		a.conn = conn;
		a.device = device;
		conn.user = a;
		JSONArray g = new JSONArray();
		for (Group group : groups.values()) {
			if (group.members.contains(a.id)) {
				g.put(put(new JSONObject(), "gid", group.id, "gn", group.title));
			}
		}
		conn.send(json(mt, "d", 0, "tk", Long.toHexString(random.nextLong()), "op", a.operator, "st", now(), "u",
				profile(a, a), "ml", a.email, "mv", a.emailOk, "ph", a.phone, "cs", a.info.optString("constellation"), "g", g));
		for (JSONObject kept : a.queue) {
			conn.send(kept);
		}
		a.queue.clear();
		if (version > j.optInt("v")) {
			conn.send(json(VERSION, "ver", version, "url", versionUrl, "log", new JSONArray(Arrays.asList(versionLog))));
		}
	}

	/** The reply to a request of a logged-in account (mt 32 acknowledges chat messages). */
	private JSONObject answer(Account a, int mt, JSONObject j) throws JSONException {
		Account t = accounts.get(j.optLong("u"));
		switch (mt) {
		case USER_INFO:
			return json(mt, "u", t == null ? null : profile(t, a));
		case USER_SET:
			return setProfile(a, j);
		case NAME: {
			String n = j.optString("n");
			boolean ok = n.length() >= 1 && n.length() <= 20;
			if (ok) {
				a.info.put("nick_name", n);
			}
			return json(mt, "d", ok ? 0 : 1);
		}
		case PHONE: {
			String tel = j.optString("tel");
			int d = !tel.matches("1\\d{10}") ? 1 : a.phoneOk && tel.equals(a.phone) ? 4 : find(tel) != null ? 5 : ++a.codeTimes > 5 ? 6 : 0;
			if (d == 0) {
				phoneCodes.put(tel, String.format("%06d", random.nextInt(1000000)));
				a.pendingPhone = tel;
			}
			return json(mt, "d", d);
		}
		case CHECK_CODE: {
			boolean ok = a.pendingPhone != null && j.optString("c").equals(phoneCodes.get(a.pendingPhone));
			if (ok) {
				a.phone = a.pendingPhone;
				a.phoneOk = true;
				a.pendingPhone = null;
			}
			return json(mt, "d", ok ? 0 : 1);
		}
		case UNBIND_PHONE: {
			boolean ok = a.phoneOk;
			a.phone = null;
			a.phoneOk = false;
			return json(mt, "d", ok ? 0 : 1);
		}
		case SMS_ID:
			a.smsText = "BD" + a.id + String.format("%04d", random.nextInt(10000));
			return json(mt, "o", SMS_GATEWAY, "sn", a.smsText);
		case EMAIL: {
			String ml = j.optString("ml");
			Account other = find(ml);
			int d = !ml.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 1 : other != null && other != a ? 2 : a.emailOk && ml.equals(a.email) ? 5 : 0;
			if (d == 0) {
				a.email = ml;
				a.emailOk = false;
			}
			return json(mt, "d", d);
		}
		case UNBIND_EMAIL: {
			boolean ok = a.email != null;
			a.email = null;
			a.emailOk = false;
			return json(mt, "d", ok ? 0 : 1);
		}
		case PASSWORD: {
			String pw = j.optString("pw");
			int d = !pw.matches("\\S{6,20}") ? 1 : ++a.pwTimes > 5 ? 3 : 0;
			if (d == 0) {
				a.pw = pw;
			}
			return json(mt, "d", d);
		}
		case ADD_BUDDY:
		case GREET: {
			if (t == null || t == a) {
				return json(mt, "d", 1, "uid", j.optLong("u"));
			}
			boolean friends = false;
			if (!t.black.contains(a.id)) {
				// a request answered by one the other way makes friends
				if (t.asked.remove(a.id)) {
					a.friends.add(t.id);
					t.friends.add(a.id);
					deliver(a, json(FRIEND, "u", profile(t, a)));
					deliver(t, json(FRIEND, "u", profile(a, t)));
					friends = true;
				} else {
					a.asked.add(t.id);
				}
				if (mt == GREET) {
					deliver(t, put(message(a.id, a.nick(), 1, j.optString("b")), "av", a.info.optString("avatar_url")));
				} else if (!friends) {
					String g = j.optString("g");
					deliver(t, put(message(RECOMMEND, "好友推荐", 5, g.length() > 0 ? g : "请求加你为好友"), "ci", a.id, "cn",
							a.nick(), "ca", a.info.optString("avatar_url"), "cs", a.info.optString("user_sign"), "cx",
							a.info.optInt("sex")));
				}
			}
			return json(mt, "d", 0, "uid", t.id, "f", friends);
		}
		case BLACK: {
			int d = 0;
			if (j.optInt("t") == 1) {
				a.black.remove(j.optLong("u"));
			} else if (a.black.size() >= 100) {
				d = 2;
			} else {
				a.black.add(j.optLong("u"));
			}
			return json(mt, "d", d, "t", j.optInt("t"));
		}
		case BLOCK: {
			boolean device = j.optBoolean("dv");
			int d = !a.operator ? 2 : t == null ? 3 : device && t.device == null ? 5
					: (device ? blockedDevices.contains(t.device) : t.blocked) ? 4 : 0;
			if (d == 0) {
				if (device) {
					blockedDevices.add(t.device);
				} else {
					t.blocked = true;
				}
				if (t.conn != null) {
					t.conn.close();
				}
			}
			return json(mt, "d", d, "sn", device ? 1 : 0);
		}
		case REPORT:
			reports.add(a.id + ">" + j.optLong("u") + ":" + j.optString("r"));
			return null;
		case FIND: {
			Account f = find(j.optString("k"));
			return json(mt, "u", f == null ? null : profile(f, a));
		}
		case MSG: {
			Account to = accounts.get(j.optLong("to"));
			if (to != null && !to.black.contains(a.id)) {
				deliver(to, relay(MSG, j, a));
			}
			return json(MSG_ACK, "i", j.optLong("i"), "d", to == null ? 1 : 0);
		}
		case GROUP_MSG: {
			Group g = groups.get(j.optLong("gid"));
			boolean ok = g != null && g.members.contains(a.id);
			if (ok) {
				for (long m : g.members) {
					if (m != a.id) {
						deliver(accounts.get(m), put(relay(MSG, j, a), "gn", g.title));
					}
				}
			}
			return json(MSG_ACK, "i", j.optLong("i"), "d", ok ? 0 : 1);
		}
		case READ:
			readMarks.add(j.optLong("i"));
			return null;
		case AGREE_GROUP: {
			Group g = groups.get(j.optLong("g"));
			long uid = j.optLong("u");
			boolean agree = j.optBoolean("a");
			int d = g == null ? 3 : g.owner != a.id ? 4 : !g.requests.contains(uid) ? 1 : agree && g.members.size() >= 100 ? 2 : 0;
			if (d == 0) {
				g.requests.remove(uid);
				if (agree) {
					g.members.add(uid);
				}
				deliver(accounts.get(uid), notice(agree ? 46 : 47, g, agree ? "你已加入" + PLACE : "加入群" + g.title + "的申请未通过"));
			}
			return json(mt, "d", d, "g", j.optLong("g"), "u", uid, "a", agree, "cs", j.optLong("cs"));
		}
		default:
			return null;
		}
	}

	/** Stores the profile; each changed sign, hobby or job is answered, longer than 140 characters refused. */
	private JSONObject setProfile(Account a, JSONObject j) throws JSONException {
		String[] texts = { "user_sign", "hobby", "job" }, kinds = { "sign", "hobby", "job" };
		for (int i = 0; i < texts.length; i++) {
			String v = j.optString(texts[i]);
			if (!v.equals(a.info.optString(texts[i]))) {
				int d = v.length() > 140 ? 1 : 0;
				if (d == 0) {
					a.info.put(texts[i], v);
				}
				a.conn.send(json(USER_SET, "k", kinds[i], "d", d));
			}
		}
		if (!j.optString("avatar_url").equals(a.info.optString("avatar_url"))) {
			a.avatarVer++;
		}
		for (String k : new String[] { "nick_name", "sex", "birthday", "blood_type", "constellation", "area", "avatar_url" }) {
			a.info.put(k, j.opt(k));
		}
		return null;
	}
}
