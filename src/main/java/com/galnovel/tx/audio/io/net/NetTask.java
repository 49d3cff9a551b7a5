/*
 * Uploads encoded audio frames over a SocketClient while recording continues, then sends the chat
 * message that points at the uploaded file. The recorder thread calls putData to queue copies of
 * frames in a synchronized list. run, on its own thread, takes at most one frame per 20 ms pass,
 * prefixes the frame's length and writes it at the running byte offset pos. Once running is
 * cleared and the queue drains, or a write fails, stop finishes the upload, fills in msg_url and
 * sends the message. The constructor connects the socket at once, before any context is set.
 */
package com.galnovel.tx.audio.io.net;

import android.content.Context;
import android.media.AudioRecord;
import android.util.Log;

import com.galnovel.tx.callbacks.RecordListener;
import com.galnovel.tx.callbacks.SocketListener;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.net.LBSSocketHelper;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NetTask implements Runnable {
	private static final String TAG = "NetTask";
	/**
	 * Set true by the recorder before the task starts and false when recording ends; run continues
	 * while it is true or frames remain.
	 */
	private boolean isRunning;
	private AudioRecord record;
	private TXMessage txMsg;
	private RecordListener recordListener;
	private String localPath;
	private Context context;
	private SocketClient socketClient = new SocketClient();
	/**
	 * Byte offset of the next upload write; each frame advances it by its length plus the 4-byte
	 * prefix, and stop reports it as the amount sent.
	 */
	private int pos = 0;
	/**
	 * Set by the recorder after a device error; it suppresses building and sending the message and
	 * the uploadFinish callback.
	 */
	private boolean isRecordError;

	/**
	 * Written by putData on the recorder thread and read by run on this task's thread, hence the
	 * synchronized wrapper.
	 */
	private List<byte[]> list = Collections
			.synchronizedList(new LinkedList<byte[]>());

	private SocketListener socketListener = new SocketListener() {
		@Override
		public void onStartUpload() {

		}

		@Override
		public void onStartDownload() {
		}

		@Override
		public void onDownloadFinish(TXMessage message) {
		}

		@Override
		public void downloadProgress(int downProgress) {
		}

		@Override
		public void dataException(TXMessage message) {
			// A data failure reported by the socket marks the message with state 3 and notifies
			// the listener; it does not change the running flag.
			if (message != null) {
				if (message != null) {
					message.upDataState = 3;
				}
				uploadFinish();
			}
		}
	};

	public NetTask() {
		socketClient.setMode(SocketClient.UPLOAD_MODE);
		socketClient.setFileType(SocketClient.FILE_TYPE_AUDIO);
		// The upload is named by the current time in milliseconds plus a .spx extension.
		socketClient.setFileName(String.valueOf(System.currentTimeMillis())
				+ ".spx");
		socketClient.setContext(context);
		socketClient.setSocketListener(socketListener);
		socketClient.connect();

	}

	/**
	 * Runs once after the send loop. It finishes the upload and reports pos bytes sent. Unless
	 * recording failed, it builds msg_url as tsUrl:path:time and, unless the upload failed
	 * (state 3), sends the message, trying channel, then group, then single chat.
	 */
	private void stop() {
		try {
			socketClient.finishUpload();
			socketClient.statisticSendData(pos, SocketClient.FILE_TYPE_AUDIO, false);
		} catch (IOException e) {
			e.printStackTrace();
			if (txMsg != null) {
				txMsg.upDataState = 3;
			}
		}
		if (txMsg != null && !isRecordError) {
			if (!Utils.isNull(socketClient.getTsUrl())
					&& !Utils.isNull(socketClient.getPath())) {
				txMsg.msg_url = socketClient.getTsUrl() + ":"
						+ socketClient.getPath() + ":" + socketClient.getTime();
			}
			if (!Utils.isNull(txMsg.msg_url) && txMsg.upDataState != 3) {
				txMsg.upDataState = 2;
				if (txMsg.getChannelId() > 0) {
					LBSSocketHelper.getLBSSocketHelper(null).sentChannelMsg(
							txMsg);
				} else if (txMsg.group_id > 0) {
					SocketHelper.getSocketHelper(null).sendGroupMsg(txMsg);
				} else {
					SocketHelper.getSocketHelper(null).sendSingleMessage(txMsg);
				}
			}
			// msg_path is set after sending, so the message that was sent carries whatever path it
			// already had.
			txMsg.msg_path = localPath;
		}

		uploadFinish();

	}

	private void uploadFinish() {
		// Skipped after a recording error, so a failed recording produces no uploadFinish callback
		// from here.
		if (recordListener != null && !isRecordError) {
			recordListener.uploadFinish(txMsg);
		}
	}

	private void writeTag(byte[] payloadData, int size) throws IOException {
		// The size is reversed before conversion, so if getBytesFromInt is big-endian the prefix
		// is little-endian, as in the local file; a 33-byte frame then becomes a 37-byte payload
		// and pos grows by 37.
		byte[] sizeBytes = Utils.getBytesFromInt(Integer.reverseBytes(size));

		byte[] payload = new byte[size + 4];
		System.arraycopy(sizeBytes, 0, payload, 0, 4);
		System.arraycopy(payloadData, 0, payload, 4, size);

		socketClient.writeTag(pos, payload.length, payload);
		pos += payload.length;

	}

	public AudioRecord getRecord() {
		return record;
	}

	public RecordListener getRecordListener() {
		return recordListener;
	}

	public TXMessage getTxMsg() {
		return txMsg;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void putData(byte[] processedData, int length) {
		// Copies the bytes because the recorder reuses its encoder buffer for the next frame.
		byte[] copy = new byte[length];
		System.arraycopy(processedData, 0, copy, 0, length);
		list.add(copy);
	}

	@Override
	public void run() {
		// Keeps sending after setRunning(false) until the queue is empty. Frames wait while the
		// socket is not connected (at most 500 passes once recording stopped), and at most one is
		// sent per 20 ms pass.
		int waits = 0;
		while (isRunning || list.size() > 0) {
			if (socketClient.isConnected() && list.size() > 0) {
				byte[] tag = list.remove(0);
				try {
					writeTag(tag, tag.length);

				} catch (IOException e) {
					// After a write failure the remaining queued frames are dropped, the message
					// is marked state 3, and stop() still runs and reports it.
					Log.e(TAG, "net data exception:" + e.getMessage());
					setRunning(false);
					if (txMsg != null) {
						txMsg.upDataState = 3;
					}

					break;
				}

			} else if (!isRunning && ++waits > 500) {// 连接超时
				list.clear();
				if (txMsg != null) {
					txMsg.upDataState = 3;
				}
			}
			try {
				// An interrupt is only logged, and the loop carries on.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		stop();
	}

	public void setContext(Context context) {
		this.context = context;
		// Forwarded because the constructor gave the socket client a null context.
		socketClient.setContext(context);
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setRecord(AudioRecord record) {
		this.record = record;
	}

	public void setRecordError(boolean isRecordError) {
		this.isRecordError = isRecordError;
	}

	public void setRecordListener(RecordListener recordListener) {
		this.recordListener = recordListener;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	/**
	 * Fills msg_url from the socket's tsUrl, path and time when both are already known, and marks
	 * state 2 whenever a URL exists. msg_path takes the localPath held at call time, and
	 * PcmRecorder.record sets msg_path itself right after.
	 */
	public void setTxMsg(TXMessage txMsg) {
		this.txMsg = txMsg;
		if (this.txMsg != null) {

			if (!Utils.isNull(socketClient.getTsUrl())
					&& !Utils.isNull(socketClient.getPath())) {
				this.txMsg.msg_url = socketClient.getTsUrl() + ":"
						+ socketClient.getPath() + ":" + socketClient.getTime();
			}
			if (!Utils.isNull(txMsg.msg_url)) {
				this.txMsg.upDataState = 2;
			}
			this.txMsg.msg_path = localPath;
		}
	}
}
