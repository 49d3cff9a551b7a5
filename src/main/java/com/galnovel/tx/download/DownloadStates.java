/*
 * States DownloadDialogHandler reads from Message.obj: start, progress, completion.
 */
package com.galnovel.tx.download;

/**
 * 进度对话框的消息(放在Message.obj中)：开始、进度、完成。
 */
public enum DownloadStates {
	MESSAGE_DOWNLOAD_STARTING, MESSAGE_DOWNLOAD_PROGRESS, MESSAGE_DOWNLOAD_COMPLETE
}
