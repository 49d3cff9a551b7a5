// The channels of the IM server stand-in (ImServer): pages of the list, detail, the own channel, join and leave, the
// history, a message sent on to everyone in the channel, the people in it, its notice and silencing. Written from
// LBSSocketHelper's requests; created through ImServer.addChannel.
package com.galnovel.tx.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

class ImChannels {
	static final int CH_LIST = 70, CH_DETAIL = 71, CH_MY = 72, CH_JOIN = 73, CH_LEAVE = 74, CH_HISTORY = 75, CH_MSG = 76,
			CH_ACK = 77, CH_PEOPLE = 78, CH_NOTICE = 79, CH_SILENCE = 80, LOCATION = 81, CH_CLOSED = 82;
	static final int PAGE = 20;

	class Channel {
		int id;
		long creator;
		String subject, content, notice;
		boolean closed;
		final Set<Long> members = new LinkedHashSet<Long>(), silenced = new HashSet<Long>();
		final List<JSONObject> history = new ArrayList<JSONObject>();

		JSONObject json() {
			return ImServer.put(new JSONObject(), "id", id, "subject", subject, "content", content, "people", members.size(),
					"creator", creator);
		}
	}

	private final ImServer server;
	private final TreeMap<Integer, Channel> channels = new TreeMap<Integer, Channel>();

	ImChannels(ImServer server) {
		this.server = server;
	}

	int add(String subject, String content, long creator, String notice) {
		Channel c = new Channel();
		c.id = channels.isEmpty() ? 1 : channels.lastKey() + 1;
		c.subject = subject;
		c.content = content;
		c.creator = creator;
		c.notice = notice;
		channels.put(c.id, c);
		return c.id;
	}

	void close(int id) {
		Channel c = channels.get(id);
		c.closed = true;
		for (long m : c.members) {
			send(m, ImServer.json(CH_CLOSED, "c", id, "d", 3));
		}
		c.members.clear();
	}

	private void send(long uid, JSONObject j) {
		ImServer.Conn conn = server.accounts.get(uid).conn;
		if (conn != null) {
			conn.send(j);
		}
	}

	/** The people in the channel, with their last position, to everyone in it. */
	private void people(Channel c) {
		JSONArray l = new JSONArray();
		for (long m : c.members) {
			ImServer.Account a = server.accounts.get(m);
			l.put(ImServer.put(server.profile(a, a), "g", a.geo));
		}
		for (long m : c.members) {
			send(m, ImServer.json(CH_PEOPLE, "c", c.id, "l", l));
		}
	}

	void leaveAll(ImServer.Account a) {
		for (Channel c : channels.values()) {
			if (c.members.remove(a.id)) {
				people(c);
			}
		}
	}

	void handle(ImServer.Conn conn, ImServer.Account a, int mt, JSONObject j) {
		Channel c = channels.get(j.optInt("c"));
		boolean open = c != null && !c.closed;
		switch (mt) {
		case CH_LIST: {
			int p = j.optInt("p"), i = 0;
			JSONArray l = new JSONArray();
			for (Channel ch : channels.values()) {
				if (!ch.closed && i++ / PAGE == p) {
					l.put(ch.json());
				}
			}
			conn.send(ImServer.json(mt, "p", p, "l", l));
			break;
		}
		case CH_DETAIL:
			conn.send(ImServer.json(mt, "ch", open ? c.json() : null));
			break;
		case CH_MY: {
			JSONObject own = null;
			for (Channel ch : channels.values()) {
				if (!ch.closed && ch.creator == a.id && own == null) {
					own = ch.json();
				}
			}
			conn.send(ImServer.json(mt, "ch", own));
			break;
		}
		case CH_JOIN: {
			int d = c == null ? 1 : c.closed ? 3 : 0;
			if (d == 0) {
				c.members.add(a.id);
			}
			conn.send(ImServer.json(mt, "c", j.optInt("c"), "d", d, "ch", d == 0 ? c.json() : null, "sr",
					d == 0 && (c.creator == a.id || a.operator)));
			if (d == 0) {
				people(c);
			}
			break;
		}
		case CH_LEAVE:
			if (c != null && c.members.remove(a.id)) {
				people(c);
			}
			break;
		case CH_HISTORY:
			if (c != null) {
				int to = Math.max(0, c.history.size() - j.optInt("p") * PAGE);
				conn.send(ImServer.json(mt, "c", c.id, "p", j.optInt("p"), "l",
						new JSONArray(c.history.subList(Math.max(0, to - PAGE), to))));
			}
			break;
		case CH_MSG: {
			int d = !open || !c.members.contains(a.id) ? 4 : c.silenced.contains(a.id) ? 5 : 0;
			if (d == 0) {
				JSONObject r = server.relay(mt, j, a);
				if (r.optString("g").length() == 0) {
					ImServer.put(r, "g", a.geo);
				}
				JSONObject kept = new JSONObject(); // without "mt": the client splits its stream before each {"mt"
				for (Iterator<String> it = r.keys(); it.hasNext();) {
					String k = it.next();
					if (!k.equals("mt")) {
						ImServer.put(kept, k, r.opt(k));
					}
				}
				c.history.add(kept);
				if (c.history.size() > 100) {
					c.history.remove(0);
				}
				for (long m : c.members) {
					if (m != a.id) {
						send(m, r);
					}
				}
			}
			conn.send(ImServer.json(CH_ACK, "c", j.optInt("c"), "i", j.optLong("i"), "d", d, "fb", d == 5 ? "你已被禁言" : null));
			break;
		}
		case CH_NOTICE:
			conn.send(ImServer.json(mt, "c", j.optInt("c"), "n", open ? c.notice : null));
			break;
		case CH_SILENCE: {
			boolean ok = open && (c.creator == a.id || a.operator);
			if (ok) {
				c.silenced.add(j.optLong("u"));
			}
			conn.send(ImServer.json(mt, "c", j.optInt("c"), "d", ok ? 0 : 1));
			break;
		}
		case LOCATION:
			a.geo = j.optString("g");
			break;
		default:
			break;
		}
	}
}
