package com.galnovel.tx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnovel.tx.contact.ContactAPI;

import java.io.File;
import java.io.IOException;

/**
 * Loads an avatar off the GUI thread and reports the bitmap or the error to the callback, tagged
 * with the user id.
 */
public class ReadImageTask implements GUITask {
	private static final String TAG = "ReadImageTask";
	private String path;	//头像路径
	private AsyncCallback<Bitmap> callback;
	private Bitmap bitmap;
	private Context context;	//上下文对象
	private ContactAPI api;	//联系人头像管理
	private long id;	//用户ID
	public ReadImageTask(String path, AsyncCallback<Bitmap> callback,
			Context context, ContactAPI api,long id) {
		this.path = path;
		this.callback = callback;
		this.context = context;
		this.api = api;
		this.id = id;
	}

	@Override
	public void afterExecute() {
		callback.onSuccess(bitmap, id);
	}

	@Override
	public void executeNonGuiTask() throws Exception {
		// With an api, the path must parse as a long contact id. Otherwise Long.valueOf throws and
		// the task fails.
		if (api != null)
			bitmap = api.getContactPhoto(context, Long.valueOf(path), 0);
		else {
			if (new File(path).exists())
				bitmap = BitmapFactory.decodeFile(path);
		}
		// A missing bitmap becomes an IOException, so the callback gets onFailure instead of
		// onSuccess with null.
		if (bitmap == null)
			throw new IOException(path + " image not exist");

	}

	@Override
	public void onFailure(Throwable error) {
		callback.onFailure(error,id);
	}
}
