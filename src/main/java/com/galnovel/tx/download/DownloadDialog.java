/*
 * Builds a horizontal progress dialog with the given title and text, which the back key cannot
 * cancel.
 */
package com.galnovel.tx.download;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 显示进度条的等待框。
 */
public class DownloadDialog extends ProgressDialog {

	public DownloadDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		setMessage(message);
		setProgressStyle(STYLE_HORIZONTAL);
		setCancelable(false);
	}
}
