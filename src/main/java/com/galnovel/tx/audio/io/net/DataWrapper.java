/*
 * Builds request packets as byte arrays with an 8-byte head holding the body size and a message
 * type, followed by the body fields in a fixed order. Each wrap method converts its fields with
 * Utils, sums their lengths into bodySize, and lists the head ints and then the fields. wrapData
 * copies those parts back to back into one array. The layout fits only when getBytesFromInt yields
 * 4 bytes, so that the two head ints exactly fill PACKAGE_HEAD_SIZE. Message types used here are
 * 1, 2, 3, 5, 6 and 50.
 */
package com.galnovel.tx.audio.io.net;

import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DataWrapper {

	public static final int TS_VERSION = 1;

	public static final int PACKAGE_HEAD_SIZE = 8;

	public DataWrapper() {
	}

	public byte[] wrapData(List<byte[]> list, int bodySize) {
		// Sized from the declared head and bodySize, not from the list: if the parts add up to
		// more, arraycopy throws, and if they add up to less, the tail stays zero.
		byte[] response = new byte[PACKAGE_HEAD_SIZE + bodySize];
		int offset = 0;
		// List order is the order the bytes appear on the wire.
		for (byte[] param : list) {
			System.arraycopy(param, 0, response, offset, param.length);
			offset += param.length;
		}
		return response;
	}

	public byte[] wrapLoginTS(final int uid, final int sid, final int us_type,
			final int device_type, final String token) {
		// On the wire the body runs uid, sid, app version, TS_VERSION, us_type, device_type,
		// token; the sum below adds the same parts in another order, which gives the same total.
		byte[] uidByte = Utils.getBytesFromInt(uid);
		byte[] sidByte = Utils.getBytesFromInt(sid);
		byte[] appverByte = Utils.getBytesFromInt(Utils.appver);
		byte[] tsVerByte = Utils.getBytesFromInt(TS_VERSION);
		byte[] us_typeByte = Utils.getBytesFromInt(us_type);
		byte[] device_typeByte = Utils.getBytesFromInt(device_type);

		// The token's byte length comes straight from Utils.getBytesFromString and counts toward
		// bodySize as is.
		byte[] tokenByte = Utils.getBytesFromString(token);
		int bodySize = uidByte.length + sidByte.length + tsVerByte.length
				+ us_typeByte.length + tokenByte.length
				+ device_typeByte.length + appverByte.length;
		byte[] bodySizeByte = Utils.getBytesFromInt(bodySize);
		// Message type 1, the same type the two-argument wrapLoginTSM uses.
		byte[] msgByte = Utils.getBytesFromInt(1);
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(bodySizeByte);
		list.add(msgByte);
		list.add(uidByte);
		list.add(sidByte);
		list.add(appverByte);
		list.add(tsVerByte);
		list.add(us_typeByte);
		list.add(device_typeByte);
		list.add(tokenByte);
		return wrapData(list, bodySize);
	}

	/**
	 * Type 1 body: uid, app version, us_type fixed at 1, then token; there is no sid, TS_VERSION
	 * or device_type.
	 */
	public byte[] wrapLoginTSM(int uid, String token) {
		byte[] uidByte = Utils.getBytesFromInt(uid);
		byte[] tokenByte = Utils.getBytesFromString(token);
		byte[] appverByte = Utils.getBytesFromInt(Utils.appver);

		byte[] us_typeByte = Utils.getBytesFromInt(1);
		int bodySize = uidByte.length + us_typeByte.length + tokenByte.length
				+ appverByte.length;
		byte[] bodySizeByte = Utils.getBytesFromInt(bodySize);
		byte[] msgByte = Utils.getBytesFromInt(1);
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(bodySizeByte);
		list.add(msgByte);
		list.add(uidByte);
		list.add(appverByte);
		list.add(us_typeByte);
		list.add(tokenByte);
		return wrapData(list, bodySize);
	}

	/**
	 * Type 2 body: the same fields as the type-1 wrapLoginTSM, followed by a data string and a ttl
	 * int at the end.
	 */
	public byte[] wrapLoginTSM(int uid, String token, String data, int ttl) {
		byte[] uidByte = Utils.getBytesFromInt(uid);
		byte[] tokenByte = Utils.getBytesFromString(token);
		byte[] appverByte = Utils.getBytesFromInt(Utils.appver);

		byte[] us_typeByte = Utils.getBytesFromInt(1);

		byte[] dataByte = Utils.getBytesFromString(data);
		byte[] ttlByte = Utils.getBytesFromInt(ttl);

		int bodySize = uidByte.length + us_typeByte.length + tokenByte.length
				+ appverByte.length + dataByte.length + ttlByte.length;
		byte[] bodySizeByte = Utils.getBytesFromInt(bodySize);
		byte[] msgByte = Utils.getBytesFromInt(2);
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(bodySizeByte);
		list.add(msgByte);
		list.add(uidByte);
		list.add(appverByte);
		list.add(us_typeByte);
		list.add(tokenByte);
		list.add(dataByte);
		list.add(ttlByte);
		return wrapData(list, bodySize);
	}

	/**
	 * Type 50. The body is URL, offset, length, time.
	 */
	public byte[] wrapStartDownload(String fileUrl, final int offset,
			final int length, final int time) {
		byte[] fileUrlByte = Utils.getBytesFromString(fileUrl);
		byte[] offsetByte = Utils.getBytesFromInt(offset);
		byte[] lengthByte = Utils.getBytesFromInt(length);
		byte[] timeByte = Utils.getBytesFromInt(time);
		int bodysize = fileUrlByte.length + offsetByte.length + lengthByte.length
				+ timeByte.length;
		byte[] bodySizeByte = Utils.getBytesFromInt(bodysize);
		byte[] msgByte = Utils.getBytesFromInt(50);
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(bodySizeByte);
		list.add(msgByte);
		list.add(fileUrlByte);
		list.add(offsetByte);
		list.add(lengthByte);
		list.add(timeByte);
		return wrapData(list, bodysize);
	}

	/**
	 * Type 3 body: file name, file type, uid, tsurl, then time.
	 */
	public byte[] wrapStartTrans(String fileName, final int fileType,
			final int uid, String tsurl, final int time) {
		byte[] file_nameByte = Utils.getBytesFromString(fileName);
		byte[] fileTypeByte = Utils.getBytesFromInt(fileType);
		byte[] uidByte = Utils.getBytesFromInt(uid);
		byte[] tsurlByte = Utils.getBytesFromString(tsurl);
		byte[] timeByte = Utils.getBytesFromInt(time);
		int bodysize = file_nameByte.length + fileTypeByte.length
				+ uidByte.length + timeByte.length + tsurlByte.length;
		byte[] bodySizeByte = Utils.getBytesFromInt(bodysize);
		byte[] msgByte = Utils.getBytesFromInt(3);
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(bodySizeByte);
		list.add(msgByte);
		list.add(file_nameByte);
		list.add(fileTypeByte);
		list.add(uidByte);
		list.add(tsurlByte);
		list.add(timeByte);
		return wrapData(list, bodysize);
	}

	/**
	 * Type 5. The whole fileData array is sent regardless of fileLength. If each int encodes to 4
	 * bytes, 100 data bytes give bodySize 108 and a 116-byte packet.
	 */
	public byte[] wrapTransData(final int fileOffset, final int fileLength,
			byte[] fileData) {
		byte[] fileOffsetByte = Utils.getBytesFromInt(fileOffset);
		byte[] fileLengthByte = Utils.getBytesFromInt(fileLength);
		int bodySize = fileOffsetByte.length + fileLengthByte.length
				+ fileData.length;
		byte[] bodySizeByte = Utils.getBytesFromInt(bodySize);
		byte[] msgByte = Utils.getBytesFromInt(5);
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(bodySizeByte);
		list.add(msgByte);
		list.add(fileOffsetByte);
		list.add(fileLengthByte);
		list.add(fileData);
		return wrapData(list, bodySize);
	}

	/**
	 * Type 6 with bodySize 0, so the packet is only the head.
	 */
	public byte[] wrapTransFinish() {
		byte[] bodySizeByte = Utils.getBytesFromInt(0);
		byte[] msgByte = Utils.getBytesFromInt(6);
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(bodySizeByte);
		list.add(msgByte);
		return wrapData(list, 0);
	}
}
