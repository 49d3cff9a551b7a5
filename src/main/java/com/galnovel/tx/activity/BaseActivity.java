/*
 * Base activity that caches the TxData application, a lazily created preferences editor, and one
 * progress dialog paired with a daemon Timer. showDialogTimer first cancels any earlier dialog and
 * timer, so at most one of each exists at a time. When the timeout fires, the task runs on the
 * timer thread and calls cancelDialog, which posts the dismiss to the UI thread.
 */
package com.galnovel.tx.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galnovel.tx.TxData;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用界面的基类：等待框和它的超时。
 */
public class BaseActivity extends Activity {
	protected TxData txData;
	private Dialog waitDialog;
	private Timer timer;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txData = (TxData) getApplication();
	}

	/**
	 * 超时任务，在计时线程上运行；先关闭等待框。
	 */
	public class BaseTimerTask extends TimerTask {
		@Override
		public void run() {
			cancelDialog();
		}
	}

	/**
	 * 等待框(titleRes为0时没有标题)，timeout毫秒后执行task；由调用者show()。
	 */
	public Dialog showDialogTimer(Context context, int titleRes, String msg, int timeout, BaseTimerTask task) {
		cancelDialogTimer();
		ProgressDialog dialog = new ProgressDialog(context);
		if (titleRes != 0) {
			dialog.setTitle(titleRes);
		}
		dialog.setMessage(msg);
		waitDialog = dialog;
		// A daemon timer does not keep the process alive, and a TimerTask can be scheduled only
		// once, so each call needs a fresh task.
		timer = new Timer(true);
		timer.schedule(task, timeout);
		return dialog;
	}

	public Dialog showDialogTimer(Context context, int titleRes, int msgRes, int timeout, BaseTimerTask task) {
		return showDialogTimer(context, titleRes, context.getString(msgRes), timeout, task);
	}

	/**
	 * 超时只关闭等待框。
	 */
	public Dialog showDialogTimer(Context context, int titleRes, int msgRes, int timeout) {
		return showDialogTimer(context, titleRes, msgRes, timeout, new BaseTimerTask());
	}

	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 关闭等待框，可以在其他线程调用。
	 */
	public void cancelDialog() {
		final Dialog dialog = waitDialog;
		// The field is cleared before the dismiss is posted, so a concurrent second call finds
		// null and does not dismiss the same dialog twice.
		waitDialog = null;
		if (dialog != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}

	public void cancelDialogTimer() {
		cancelTimer();
		cancelDialog();
	}

	/**
	 * 主设置文件的编辑器，同一个界面共用一个。
	 */
	public SharedPreferences.Editor getEditor() {
		if (editor == null) {
			editor = getSharedPreferences(TxData.PREFS_NAME, MODE_PRIVATE).edit();
		}
		return editor;
	}
}
