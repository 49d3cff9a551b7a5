/*
 * Static helpers for the group screens: confirmation dialogs whose positive button runs a given
 * listener, a formatter for notice times, and a reader for avatar images stored in app storage.
 */
package com.obnelin.group.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnovel.tx.TxData;
import com.galnovel.tx.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GroupUtils {

	/**
	 * 确认框：确定执行onOk，取消只关闭。
	 */
	public static void showDialog(Context context, String title, String msg, int okRes, int cancelRes,
			DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(okRes, onOk)
				.setNegativeButton(cancelRes, null).show();
	}

	public static void showDialog(Context context, int msgRes, int okRes, int cancelRes, DialogInterface.OnClickListener onOk) {
		// Same dialog as above but without a title, its message taken from a string resource.
		new AlertDialog.Builder(context).setMessage(msgRes).setPositiveButton(okRes, onOk).setNegativeButton(cancelRes, null).show();
	}

	/**
	 * 通知时间：今天的只显示时分，否则带日期。
	 */
	public static String dealDate(long millis, Context context) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		// Both the year and the day of the year must match, because the same day of the year in
		// another year is not today.
		boolean today = now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
		// Uses the default locale and time zone; a time from today prints as, e.g., 14:05.
		return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/**
	 * 已下载的头像avatar/<key>.jpg，没有时为null。
	 */
	public static Bitmap getHeadImage(TxData txData, String key) {
		String path = Utils.getStoragePath(txData);
		// With no storage path there can be no avatar, so null is returned without touching the
		// file system.
		if (Utils.isNull(path)) {
			return null;
		}
		File file = new File(path, "avatar/" + key + ".jpg");
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}
}
