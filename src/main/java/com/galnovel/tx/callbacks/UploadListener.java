/*
 * Completion callback for an upload that reports only a result code.
 */
package com.galnovel.tx.callbacks;

/**
 * 上传结束：SocketClient.RESULT_OK(200)或RESULT_FAILED(500)。
 */
public interface UploadListener {
	public void uploadFinish(int resultCode);
}
