/*
 * Wraps a JSpeex encoder and decoder that are both initialized once for narrowband mono at 8000
 * Hz, with encoder quality 8. One instance therefore encodes and decodes frame by frame and keeps
 * codec state between frames.
 */
package com.galnovel.tx.audio.encode;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * 窄带Speex：8000 Hz单声道，每帧160个样本(20 ms)，由JSpeex编码和解码。
 */
public class Speex {
	private static final int NARROWBAND = 0;
	private static final int QUALITY = 8;
	private SpeexEncoder encoder = new SpeexEncoder();
	private SpeexDecoder decoder = new SpeexDecoder();

	public Speex() {
		encoder.init(NARROWBAND, QUALITY, 8000, 1);
		decoder.init(NARROWBAND, 8000, 1, false);
	}

	public int getFrameSize() {
		return encoder.getFrameSize();
	}

	/**
	 * 编码pcm中从offset起的一帧(size个样本)，返回写入out的字节数。
	 */
	public int encode(short[] pcm, int offset, byte[] out, int size) {
		encoder.processData(pcm, offset, size);
		return encoder.getProcessedData(out, 0);
	}

	/**
	 * 解码一帧，返回写入out的样本数；坏帧为0。
	 */
	public int decode(byte[] in, short[] out, int inLen) {
		try {
			decoder.processData(in, 0, inLen);
		} catch (StreamCorruptedException e) {
			// A corrupt frame yields 0 samples instead of an exception, so the caller receives an
			// empty frame and can carry on.
			return 0;
		}
		return decoder.getProcessedData(out, 0);
	}
}
