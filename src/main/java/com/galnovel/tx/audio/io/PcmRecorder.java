/*
 * Captures 8 kHz mono 16-bit audio, encodes it with Speex frame by frame, and sends each encoded
 * frame both to a NetTask for upload and to a FileClient for the local copy. run raises the thread
 * priority and calls record. record builds the AudioRecord, configures the NetTask and starts it
 * on the shared executor, then reads 160-sample blocks until read returns zero or less, reporting
 * each block's mean square as the volume. The file client and the listener must be set before
 * record runs, and setTxMsg also reads the file client. When reading ends, the recorder is
 * released, the file is closed, the global recording flag is cleared and the NetTask is told to
 * finish.
 */
package com.galnovel.tx.audio.io;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galnovel.tx.TxData;
import com.galnovel.tx.audio.encode.Speex;
import com.galnovel.tx.audio.io.file.FileClient;
import com.galnovel.tx.audio.io.net.NetTask;
import com.galnovel.tx.callbacks.RecordListener;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.Utils;

public class PcmRecorder implements Runnable {
	private static final String TAG = "PcmRecorder";
	private static final int frequency = 8000;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Guarded by mutex; setRunning(true) also notifies the mutex.
	 */
	private volatile boolean isRunning;
	private final Object mutex = new Object();
	private Consumer consumer;
	private Speex speex = new Speex();
	/**
	 * Samples per Speex frame, read from the encoder when record starts.
	 */
	private int frameSize;
	/**
	 * Counts successful reads: the first fires deviceInitOK, and a zero count at the end marks a
	 * failure on the very first read.
	 */
	private int count;


	private int bufferSize;
	/**
	 * Encoder output for one frame, reused for every frame; NetTask.putData copies it before
	 * queuing.
	 */
	private byte[] processedData = new byte[1024];
	/**
	 * Read by stop(), which may run on a different thread than the read loop.
	 */
	private volatile AudioRecord record;
	private NetTask netTask = new NetTask();
	private RecordListener recordListener;
	private TXMessage txMsg;
	private Context context;
	private FileClient fileClient;

	public PcmRecorder(Consumer consumer) {
		this.consumer = consumer;

	}

	private void createRecorder() {
		// The minimum size is in bytes, but record() uses it as the length of a short buffer, and
		// each read asks for only 160 samples.
		bufferSize = AudioRecord.getMinBufferSize(frequency,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, audioEncoding);
		record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, frequency,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, audioEncoding,
				bufferSize);

	}

	/**
	 * Needs record and fileClient to be non-null; it runs on both the uninitialized path and the
	 * normal exit path.
	 */
	private void stopClient() {

		record.release();
		fileClient.stop();
		TxData.isRecording = false;

	}

	public TXMessage getTxMsg() {
		return txMsg;
	}

	public boolean isRunning() {
		synchronized (mutex) {
			return isRunning;
		}
	}

	public void record() {
		frameSize = speex.getFrameSize();
		createRecorder();

		if (record != null) {
			// A recorder that failed to initialize is reported and torn down before NetTask is
			// started.
			if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
				recordListener.recordError();
				stopClient();
				return;
			} else if (record.getState() == AudioRecord.STATE_INITIALIZED) {

				int bufferReadResult;
				short[] buffer = new short[bufferSize];
				record.startRecording();
				// NetTask receives all of its state before it is submitted, and the message's
				// msg_path is pointed at the local recording file.
				netTask.setRunning(true);
				netTask.setRecord(record);
				netTask.setContext(context);
				netTask.setTxMsg(txMsg);
				netTask.setRecordListener(recordListener);
				netTask.setLocalPath(fileClient.getSaveAsFileName());
				if (txMsg != null) {
					txMsg.msg_path = fileClient.getSaveAsFileName();
				}
				Utils.executorService.execute(netTask);

				while (true) {
					// 160 samples is 20 ms at 8000 Hz.
					bufferReadResult = record.read(buffer, 0, 160);

					if (bufferReadResult <= 0) {
						break;
					}
					if (count == 0) {
						recordListener.deviceInitOK();
					}
					count++;
					long sum = 0;
					for (int i = 0; i < bufferReadResult; i++) {
						// The square is an int product: at most 32768 * 32768 = 1073741824, which
						// fits. The long sum then holds 160 such squares; for example, 160 samples
						// of 100 give sum 1600000 and volume 10000.
						sum += (buffer[i] * buffer[i]);
					}
					recordListener.doRecordVolume((float) sum / bufferReadResult);

					if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
						recordListener.recordError();
						throw new IllegalStateException(
								"read() returned AudioRecord.ERROR_INVALID_OPERATION");
					} else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
						recordListener.recordError();
						throw new IllegalStateException(
								"read() returned AudioRecord.ERROR_BAD_VALUE");
					} else if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
						recordListener.recordError();
						throw new IllegalStateException(
								"read() returned AudioRecord.ERROR_INVALID_OPERATION");
					}

					if (bufferReadResult == 0) {
						bufferReadResult = record.read(buffer, 0, 160);
					}

					short[] rawBlock = new short[frameSize];
					// Integer division drops any tail shorter than a frame: 160 samples with
					// frameSize 160 give one frame, and with frameSize 320 give none.
					int frameCount = bufferReadResult / frameSize;

					for (int offset = 0; offset < frameCount; offset++) {

						System.arraycopy(buffer, offset * frameSize, rawBlock,
								0, frameSize);
						int processedDataSize = speex.encode(rawBlock, 0,
								processedData, frameSize);

						// Only non-empty encoder output is queued for upload and appended to the
						// file, and each file write adds 20 ms to the recorded duration.
						if (processedDataSize > 0) {

							netTask.putData(processedData, processedDataSize);
							fileClient.writeTag(processedData,
									processedDataSize,
									System.currentTimeMillis());

						}
					}


				}

				// An error code from read(), or zero samples on the very first read, counts as a
				// device error, and NetTask is told not to send the message.
				if (bufferReadResult < 0 || count == 0 && bufferReadResult == 0) {
					recordListener.recordError();
					consumer.setRunning(false);
					netTask.setRecordError(true);

				}
				// The file is closed and the recording flag cleared before NetTask is told to
				// stop; NetTask then drains what is still queued.
				stopClient();
				netTask.setRunning(false);

			}
		}

	}

	@Override
	public void run() {
		// Gives the capture thread urgent-audio priority before the blocking read loop.
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		record();

	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setFileClient(FileClient fileClient) {
		this.fileClient = fileClient;
	}

	public void setRecordListener(RecordListener recordListener) {
		this.recordListener = recordListener;
	}

	public void setRunning(boolean isRunning) {
		synchronized (mutex) {
			this.isRunning = isRunning;
			if (this.isRunning) {
				mutex.notify();
			}
		}
	}

	public void setSpeex(Speex speex) {
		this.speex = speex;
	}

	public void setTxMsg(TXMessage txMsg) {
		if (txMsg != null) {
			// audio_times comes from the file client's accumulated time, so fileClient must
			// already be set whenever a message is passed in.
			txMsg.audio_times = fileClient.getAudioTime();
		}
		this.txMsg = txMsg;
		if (netTask != null) {
			netTask.setTxMsg(txMsg);
		}

	}

	/**
	 * Stops capture only if the recorder was initialized; any exception is swallowed, and the
	 * running flag is cleared regardless.
	 */
	public void stop() {
		try {
			if (record != null
					&& record.getState() == AudioRecord.STATE_INITIALIZED) {
				record.stop();
			}

		} catch (Exception e) {

		}

		setRunning(false);

	}

}
