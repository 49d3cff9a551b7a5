/*
 * Writes encoded audio frames to a local file, each as a 4-byte little-endian length followed by
 * the frame bytes, which is the layout PcmReader reads back. start replaces any existing file and
 * opens a buffered stream, writeTag appends frames, and stop closes the stream. The timestamped
 * writeTag also adds 20 ms per frame toward the duration that getAudioTime reports.
 */
package com.galnovel.tx.audio.io.file;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileClient {
	private static final String TAG = "FileClient";
	private String saveAsFileName;
	private int frameCount = 0;
	private int audioTime;

	DataOutputStream dataOutputStreamInstance;


	private void init() throws IOException {
		File file = new File(saveAsFileName);
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		BufferedOutputStream outputStreamInstance = new BufferedOutputStream(
				new FileOutputStream(file));
		dataOutputStreamInstance = new DataOutputStream(outputStreamInstance);

	}

	public int getAudioTime() {
		// Whole seconds rounded down, with a minimum of 1: 30 frames give 600 ms and return 1, and
		// 130 frames give 2600 ms and return 2.
		if (audioTime < 1000) {
			return 1;
		}
		return audioTime / 1000;
	}

	public String getSaveAsFileName() {
		return saveAsFileName;
	}

	public void start(String name) throws IOException {
		this.saveAsFileName = name;
		audioTime = 0;
		init();

	}

	public void stop() {
		frameCount = 0;
		if (dataOutputStreamInstance != null) {
			try {
				dataOutputStreamInstance.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void writeTag(byte[] payloadData, int size) {

		try {
			frameCount += 1;
			// writeInt writes big-endian, so reversing first stores the length little-endian.
			dataOutputStreamInstance.writeInt(Integer.reverseBytes(size));
			dataOutputStreamInstance.write(payloadData, 0, size);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void writeTag(byte[] payloadData, int size, long timestamp) {
		try {
			audioTime += 20;
			frameCount += 1;
			dataOutputStreamInstance.writeInt(Integer.reverseBytes(size));
			dataOutputStreamInstance.write(payloadData, 0, size);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
