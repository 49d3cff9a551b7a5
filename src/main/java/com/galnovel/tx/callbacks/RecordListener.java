/*
 * Callback set handed to ClientManager and its recorder to report voice recording, upload and
 * playback.
 */
package com.galnovel.tx.callbacks;

import com.galnovel.tx.message.TXMessage;

/**
 * 录音、上传和播放语音的结果，在录音、上传或播放的线程上调用。
 */
public interface RecordListener {
	public void uploadFinish(TXMessage msg);

	public void recordError();

	public void deviceInitOK();

	public void doRecordVolume(float volume);

	public void onPlayFinish(TXMessage msg);
}
