/*
 * Handles the dialog's internal button messages itself, so a click runs its listener but never
 * dismisses the dialog; the caller has to dismiss it.
 */
package com.galnovel.tx.utils;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * 替换AlertDialog内部的按钮Handler：按钮照常回调，但对话框不因此关闭。
 */
public class DialogButtonHandler extends Handler {
	private DialogInterface dialog;

	public DialogButtonHandler(DialogInterface dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		// For the three button codes, msg.obj must be that button's OnClickListener.
		switch (msg.what) {
		case DialogInterface.BUTTON_POSITIVE:
		case DialogInterface.BUTTON_NEGATIVE:
		case DialogInterface.BUTTON_NEUTRAL:
			((DialogInterface.OnClickListener) msg.obj).onClick(dialog, msg.what);
			break;
		default: // 1 = 关闭对话框，不处理
			break;
		}
	}
}
