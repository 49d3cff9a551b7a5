/*
 * Shows the release notes in a dialog that cannot be dismissed. On confirm, it downloads the
 * package on the shared executor, then returns to the main thread to open the installer. isUping
 * is reset on cancel and after every download, whether it succeeded or not.
 */
package com.galnovel.tx.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.galnovel.tx.R;
import com.galnovel.tx.net.HttpHelper;
import com.galnovel.tx.utils.Utils;

import java.io.File;

/**
 * 升级：显示更新说明，确定后下载url上的安装包，再打开安装界面。
 */
public class AutoUpdater {
	/** 正在升级：调用者调用前设为true，下载结束或取消时回到false */
	public static boolean isUping;

	public static void CheckForUpdate(final Context c, final String url, String log, final int ver) {
		// The dialog is not cancelable, so one of the two buttons always runs. Cancel resets
		// isUping at once; confirm resets it only after the download ends.
		new AlertDialog.Builder(c).setTitle(R.string.up_prompt).setMessage(log).setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						download(c, url, ver);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isUping = false;
					}
				}).show();
	}

	private static void download(final Context c, final String url, final int ver) {
		final ProgressDialog progress = ProgressDialog.show(c, null, c.getString(R.string.update_downloading));
		// Created on the calling thread, which is the main thread running onClick. The posted
		// result therefore runs there and can dismiss the dialog and start the activity.
		final Handler handler = new Handler();
		Utils.executorService.execute(new Runnable() {
			public void run() {
				final String path = HttpHelper.getInstance(c).downSinaAvatar(url, ver);
				handler.post(new Runnable() {
					public void run() {
						progress.dismiss();
						isUping = false;
						// A null path means the download failed.
						if (path == null) {
							Toast.makeText(c, R.string.update_failed, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
							c.startActivity(intent);
						}
					}
				});
			}
		});
	}
}
