/*
 * Plays back a file of length-prefixed Speex frames through an 8 kHz mono 16-bit AudioTrack.
 * Callers set the file name, the Speex decoder, the running flag and a consumer before calling
 * readPcm. readPcm reads each frame, decodes it into a shared sample buffer and writes the samples
 * to the track. At the end of the file, on an oversized frame or on any exception, it reports
 * playback finished to the consumer's record listener and releases the track; on the error paths
 * it also clears the consumer's running flag.
 */
package com.galnovel.tx.audio.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.galnovel.tx.audio.encode.Speex;
import com.galnovel.tx.audio.manager.ClientManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class PcmReader {
	private static final String TAG = "PcmReader";
	private String fileName;
	private boolean isRunning;
	/**
	 * Shared output buffer that every decode writes into before its samples go to the track.
	 */
	private short[] processedData = new short[256];
	private AudioTrack audioTrack;
	private Consumer consumer;
	private Speex speex = null;

	public PcmReader() {
	}

	public PcmReader(Consumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Requires the consumer to be a ClientManager, or the cast throws; the listener receives the
	 * manager's current message.
	 */
	private void playFinish() {
		ClientManager clientManager = (ClientManager) consumer;
		if (clientManager.getRecordListener() != null) {
			clientManager.getRecordListener().onPlayFinish(
					clientManager.getTxMsg());

		}
	}

	private void startAudioTrack() {
		// The track's buffer is twice the minimum size the platform reports for 8000 Hz mono
		// 16-bit.
		int minBufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2,
				AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	private void stop() {
		setRunning(false);

		if (audioTrack != null) {
			// Only a playing or paused track is stopped, but release runs either way, so the track
			// cannot be reused after stop().
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
					|| audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
				audioTrack.stop();
			}
			audioTrack.release();
		}
	}

	public Consumer getConsumer() {
		return consumer;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void readPcm() {
		File input = new File(fileName);
		DataInputStream in = null;
		try {
			startAudioTrack();
			in = new DataInputStream(new FileInputStream(input));
			// Ends when setRunning(false) is called from elsewhere or the stream reports no more
			// bytes.
			while (isRunning && in.available() > 0) {

				byte[] frame = null;
				// frame length is stored little-endian
				int frameLen = in.readInt();
				frameLen = Integer.reverseBytes(frameLen);
				// A length over 256 bytes is taken as the end of usable data: playback is reported
				// finished and the consumer stops running.
				if (frameLen > 256) {
					playFinish();
					getConsumer().setRunning(false);
					break;
				}

				if (frameLen > 0) {
					frame = new byte[frameLen];
					in.read(frame);
					int numSamples = speex.decode(frame, processedData,
							frameLen);
					audioTrack.write(processedData, 0, numSamples);
				}

			}
			// Reports completion when the file was read to the end, so a stop requested mid-file
			// ends without the callback.
			if (in.available() == 0) {
				playFinish();
			}
			stop();
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "play audio Exception");
			playFinish();
			getConsumer().setRunning(false);
			stop();
		}

	}

	public void setConsumer(Consumer consumer) {
		this.consumer = consumer;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public void setSpeex(Speex speex) {
		this.speex = speex;
	}
}
