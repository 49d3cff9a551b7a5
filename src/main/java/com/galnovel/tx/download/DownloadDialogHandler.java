/*
 * Drives one DownloadDialog from messages whose obj is a DownloadStates: any "msg" text is applied
 * first, then the state shows, updates or dismisses the dialog.
 */
package com.galnovel.tx.download;

import android.os.Handler;
import android.os.Message;

/**
 * 在界面线程上更新进度对话框：obj为DownloadStates，文字在数据"msg"中，进度为arg1/arg2。
 */
public class DownloadDialogHandler extends Handler {
	private DownloadDialog dialog;

	public DownloadDialogHandler(DownloadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		String text = msg.getData().getString("msg");
		if (text != null) {
			dialog.setMessage(text);
		}
		switch ((DownloadStates) msg.obj) {
		case MESSAGE_DOWNLOAD_STARTING:
			dialog.setProgress(0);
			dialog.show();
			break;
		case MESSAGE_DOWNLOAD_PROGRESS:
			// Max goes first so the new progress is not clamped to the old max.
			dialog.setMax(msg.arg2);
			dialog.setProgress(msg.arg1);
			break;
		case MESSAGE_DOWNLOAD_COMPLETE:
			dialog.dismiss();
			break;
		}
	}
}
