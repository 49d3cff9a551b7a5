/*
 * Performs one blocking HTTP exchange with the MMS centre and returns the status and the whole
 * body as a Rsp. A POST streams the given PDU at a fixed length; any other method value just reads
 * url. The connection is always disconnected in finally, so a Rsp never refers to an open
 * connection.
 */
package com.galnovel.tx.sms;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 与彩信中心的 HTTP 交互
 */
public class HttpUtils {
	public static final int HTTP_POST_METHOD = 1;

	/**
	 * method 1: POST the PDU to url (the MMS centre); 2: GET url (a message's content location).
	 * The proxy is used only when isProxySet.
	 */
	public static Rsp httpConnection(Context c, long token, String url, byte[] pdu, int method,
			boolean isProxySet, String proxyHost, int proxyPort) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) (isProxySet
				? u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)))
				: u.openConnection());
		try {
			conn.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
			if (method == HTTP_POST_METHOD) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
				// Fixed-length streaming sends the PDU unbuffered with its Content-Length set; pdu
				// must be non-null on POST.
				conn.setFixedLengthStreamingMode(pdu.length);
				OutputStream out = conn.getOutputStream();
				out.write(pdu);
				out.close();
			}
			int status = conn.getResponseCode();
			// Statuses of 400 and above read getErrorStream, which may be null, so a failed
			// request still returns its status, with an empty body, instead of throwing.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				// The loop stops when read returns -1, and also on 0.
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return new Rsp(status, body.toByteArray());
		} finally {
			conn.disconnect();
		}
	}
}
