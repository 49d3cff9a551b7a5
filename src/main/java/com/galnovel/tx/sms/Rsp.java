/*
 * Pairs the HTTP status code with the body bytes HttpUtils read; getBody returns that array
 * itself.
 */
package com.galnovel.tx.sms;

/**
 * 彩信中心的 HTTP 应答
 */
public class Rsp {
	private final int statusCode;
	private final byte[] body;

	Rsp(int statusCode, byte[] body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getBody() {
		return body;
	}
}
