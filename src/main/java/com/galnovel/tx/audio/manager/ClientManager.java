/*
 * Records voice into a local file while PcmRecorder works on the shared executor, and plays such
 * files back through PcmReader on the same executor. startRecord must come before stopRecord,
 * because stopRecord uses the recorder that startRecord created. isRunning is set on the caller's
 * thread and cleared by the playback worker, so it is volatile. Both paths keep the last message
 * in txMsg for getTxMsg.
 */
package com.galnovel.tx.audio.manager;

import android.content.Context;

import com.galnovel.tx.TxData;
import com.galnovel.tx.audio.encode.Speex;
import com.galnovel.tx.audio.io.Consumer;
import com.galnovel.tx.audio.io.PcmReader;
import com.galnovel.tx.audio.io.PcmRecorder;
import com.galnovel.tx.audio.io.file.FileClient;
import com.galnovel.tx.callbacks.RecordListener;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.Utils;

import java.io.IOException;

/**
 * 语音的录制和播放。录音时PcmRecorder把每帧交给NetTask边录边上传，同时由FileClient存成本地文件；
 * 播放时PcmReader解码本地文件。结果经RecordListener报告。
 */
public class ClientManager implements Consumer {
	private Context context;
	private RecordListener recordListener;
	private PcmRecorder recorder;
	private PcmReader reader;
	private TXMessage txMsg;
	private volatile boolean isRunning;
	// SocketClient.setClientManager时传来的上传地址
	private String tsUrl;
	private String publishName;
	private int time;

	public ClientManager(Context context, RecordListener recordListener) {
		this.context = context;
		this.recordListener = recordListener;
	}

	/**
	 * 开始录音，本地文件为fileName。
	 */
	public void startRecord(String fileName) {
		FileClient fileClient = new FileClient();
		try {
			// The file is opened before any recorder exists. If the open fails, recordError is
			// reported and recorder and both running flags stay untouched.
			fileClient.start(fileName);
		} catch (IOException e) {
			recordListener.recordError();
			return;
		}
		recorder = new PcmRecorder(this);
		recorder.setContext(context);
		recorder.setFileClient(fileClient);
		recorder.setRecordListener(recordListener);
		// The flags are raised before the recorder is handed to the executor, so they are already
		// set when its thread starts.
		setRunning(true);
		TxData.isRecording = true;
		Utils.executorService.execute(recorder);
	}

	/**
	 * 停止录音。msg是这段语音的消息：记下时长和本地文件，上传完成后由NetTask发出。
	 */
	public void stopRecord(TXMessage msg) {
		txMsg = msg;
		// The message goes to the recorder before stop(), so the recorder already holds it when
		// the recording ends.
		recorder.setTxMsg(msg);
		recorder.stop();
		setRunning(false);
	}

	/**
	 * 播放msg的本地语音文件(msg_path)，播完报告onPlayFinish。
	 */
	public void play(TXMessage msg) {
		txMsg = msg;
		// Each call builds a new reader. The field keeps only the latest one, so stopPlay reaches
		// only the most recent playback.
		final PcmReader pcmReader = new PcmReader(this);
		pcmReader.setSpeex(new Speex());
		pcmReader.setFileName(msg.msg_path);
		pcmReader.setRunning(true);
		reader = pcmReader;
		setRunning(true);
		Utils.executorService.execute(new Runnable() {
			@Override
			public void run() {
				pcmReader.readPcm();
				// The flag is cleared on the worker thread once readPcm returns.
				setRunning(false);
			}
		});
	}

	public void stopPlay() {
		// This only clears the reader's flag, and the worker picks it up on its own. Nothing
		// happens if nothing has been played yet.
		if (reader != null) {
			reader.setRunning(false);
		}
	}

	public RecordListener getRecordListener() {
		return recordListener;
	}

	public TXMessage getTxMsg() {
		return txMsg;
	}

	/**
	 * 录音和播放都不经过这里传送数据。
	 */
	@Override
	public void putData(long time, short[] data, int offset) {
	}

	@Override
	public void putData(long time, byte[] data, int offset) {
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public void setTsUrl(String tsUrl) {
		this.tsUrl = tsUrl;
	}

	public void setPublishName(String publishName) {
		this.publishName = publishName;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
