/*
 * Progress callbacks for file transfers; downloadProgress receives a percentage.
 */
package com.galnovel.tx.callbacks;

import com.galnovel.tx.message.TXMessage;

/**
 * 文件传输的进度，由SocketReceiver在接收线程上调用。
 */
public interface SocketListener {
	public void onStartUpload();

	public void onStartDownload();

	public void onDownloadFinish(TXMessage msg);

	public void downloadProgress(int percent);

	public void dataException(TXMessage msg);
}
