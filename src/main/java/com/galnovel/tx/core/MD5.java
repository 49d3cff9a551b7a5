/*
 * Turns text into its MD5 digest written as hex.
 */
package com.galnovel.tx.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public MD5() {
	}

	/**
	 * UTF-8文字的MD5，32位小写十六进制。
	 */
	public String getMD5ofStr(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes each byte non-negative, so -1 prints as "ff". The 16
				// digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both failures are wrapped in RuntimeException. Java platforms must support MD5 and
			// UTF-8, so callers need no checked handling.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
