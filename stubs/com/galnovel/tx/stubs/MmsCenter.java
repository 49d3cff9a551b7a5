// Stands in for the operator's MMS centre (MMSC) that HttpUtils talks to: an HTTP server that
// keeps each posted m-send-req and answers it with an m-send-conf, and returns a kept message as an
// m-retrieve-conf to a GET of its content location. getNotification gives the m-notification-ind
// the centre pushes to a recipient. Written from the OMA MMS encapsulation, at the byte level.
package com.galnovel.tx.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class MmsCenter {
	private final HttpServer server;
	private final String from;
	private final List<byte[]> kept = new ArrayList<byte[]>();

	/** Starts on a free port of 127.0.0.1; from is the number that replaces the sender's insert-address token. */
	public MmsCenter(String from) throws IOException {
		this.from = from;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mms", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/** The MMSC address (mmsc of the APN row). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/mms";
	}

	public synchronized int getCount() {
		return kept.size();
	}

	/** Content location of the n-th kept message (from 1): getUrl() + "/" + n. */
	public String getLocation(int n) {
		return getUrl() + "/" + n;
	}

	/** The n-th m-send-req as it was posted. */
	public synchronized byte[] getSent(int n) {
		return kept.get(n - 1);
	}

	/**
	 * The m-notification-ind of the n-th message: transaction id "N" + n, the sender, class
	 * personal, its size, expiry in 7 days, its content location.
	 */
	public byte[] getNotification(int n) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x8C);
		o.write(0x82);
		text(o, 0x98, "N" + n);
		o.write(0x8D);
		o.write(0x92);
		from(o);
		o.write(0x8A);
		o.write(0x80);
		o.write(0x8E);
		// The size given is that of the posted m-send-req, not of the m-retrieve-conf a GET
		// returns, which carries another From and added headers.
		longInteger(o, getSent(n).length);
		o.write(0x88);
		o.write(6);
		o.write(0x81);
		// Kept messages never expire here; a GET still returns them after this time, until stop().
		longInteger(o, 7 * 24 * 3600);
		text(o, 0x83, getLocation(n));
		return o.toByteArray();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] reply = null;
		if (exchange.getRequestMethod().equals("POST")) {
			byte[] req = readAll(exchange.getRequestBody());
			if (req.length > 1 && (req[0] & 0xFF) == 0x8C && (req[1] & 0xFF) == 0x80) {
				int n;
				synchronized (this) {
					kept.add(req);
					n = kept.size();
				}
				// Every kept request is confirmed as accepted, whatever its recipients or content,
				// where a real MMSC can answer with an error status.
				reply = sendConf(req, n);
			}
		} else {
			String path = exchange.getRequestURI().getPath();
			try {
				reply = retrieveConf(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
			} catch (RuntimeException e) {
				// no such message
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
		if (reply != null) {
			exchange.getResponseBody().write(reply);
		}
		exchange.close();
	}

	// m-send-conf: the request's transaction id, response status ok, the message id
	private byte[] sendConf(byte[] req, int n) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x8C);
		o.write(0x81);
		for (int i = 0; i < req.length && (req[i] & 0xFF) != 0x84; i = end(req, i + 1)) {
			if ((req[i] & 0xFF) == 0x98) {
				o.write(req, i, end(req, i + 1) - i);
			}
		}
		o.write(0x8D);
		o.write(0x92);
		o.write(0x92);
		o.write(0x80);
		text(o, 0x8B, "msg" + n);
		return o.toByteArray();
	}

	// the kept m-send-req with type 132, the message id and date after the version, and the sender
	// in From; the content type and the body as posted
	private byte[] retrieveConf(int n) {
		byte[] req = getSent(n);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < req.length;) {
			int field = req[i] & 0xFF;
			if (field == 0x84) {
				o.write(req, i, req.length - i);
				break;
			}
			int end = end(req, i + 1);
			if (field == 0x8C) {
				o.write(0x8C);
				o.write(0x84);
			} else if (field == 0x89) {
				from(o);
			} else {
				o.write(req, i, end - i);
			}
			if (field == 0x8D) {
				text(o, 0x8B, "msg" + n);
				o.write(0x85);
				// The date is the time of this retrieval, not of the submission, so two GETs of
				// one message can differ.
				longInteger(o, System.currentTimeMillis() / 1000);
			}
			i = end;
		}
		return o.toByteArray();
	}

	// From: value length (a short one: the number stays under 29 characters), address-present
	// token, the number as a text string
	private void from(ByteArrayOutputStream o) {
		byte[] a = from.getBytes();
		o.write(0x89);
		o.write(a.length + 2);
		o.write(0x80);
		o.write(a, 0, a.length);
		o.write(0);
	}

	private static void text(ByteArrayOutputStream o, int field, String value) {
		byte[] a = value.getBytes();
		o.write(field);
		o.write(a, 0, a.length);
		o.write(0);
	}

	private static void longInteger(ByteArrayOutputStream o, long value) {
		o.write(4);
		for (int shift = 24; shift >= 0; shift -= 8) {
			o.write((int) (value >> shift));
		}
	}

	// where the header value starting at i ends: a length and its data, a text, or one octet
	private static int end(byte[] b, int i) {
		int first = b[i] & 0xFF;
		if (first < 31) {
			return i + 1 + first;
		}
		if (first == 31) {
			int length = 0;
			do {
				length = (length << 7) | (b[++i] & 0x7F);
			} while ((b[i] & 0x80) != 0);
			return i + 1 + length;
		}
		if (first < 128) {
			while (b[i] != 0) {
				i++;
			}
			return i + 1;
		}
		return i + 1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			o.write(buffer, 0, n);
		}
		return o.toByteArray();
	}
}
