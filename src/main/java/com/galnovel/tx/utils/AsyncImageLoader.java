/*
 * Returns a cached avatar at once when its soft reference still holds it; otherwise it returns
 * null and queues one background load per key. Loaded wraps the caller's callback. A real bitmap
 * is cached, its key is released and the registered Handler is told to refresh; a failure only
 * releases the key. The cache is static, and the one instance shares a single Handler and tag, so
 * the last setHandler call decides who is notified.
 */
package com.galnovel.tx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 聊天室、频道和群通知列表的头像。先查内存；没有时在GUITaskQueue上读本地文件或下载(同一张图只排一次)，
 * 取到后通知回调，并给setHandler设的Handler发911(arg1为它的标记)。
 */
public class AsyncImageLoader {
	private static AsyncImageLoader instance;
	// 键：用户id、"group_"+群id、"channel_"+频道id
	private static final Map<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/**
	 * Holds the keys that already have a load queued; Set.add returning false is what stops a
	 * second task for the same key.
	 */
	private final Set<String> loading = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private Context context;
	private Handler handler;
	private int tag;

	public static synchronized AsyncImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		// Every call replaces the context with the application context, so a passed-in Activity is
		// not kept.
		instance.context = context.getApplicationContext();
		return instance;
	}

	public static void cacheBitmap(long partnerId, Bitmap bitmap) {
		put(String.valueOf(partnerId), bitmap);
	}

	private static void put(String key, Bitmap bitmap) {
		if (bitmap != null) {
			cache.put(key, new SoftReference<Bitmap>(bitmap));
		}
	}

	private Bitmap load(String key, GUITask task) {
		SoftReference<Bitmap> ref = cache.get(key);
		// A cleared soft reference counts as a miss, so a bitmap dropped by the garbage collector
		// is loaded again.
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap == null && loading.add(key)) {
			GUITaskQueue.getInstance().addTask(task);
		}
		return bitmap;
	}

	/**
	 * 用户头像：本地文件已有时读出，否则按数据库中的地址下载。
	 */
	public Bitmap loadImage(long partnerId, AsyncCallback<Bitmap> callback) {
		return loadImage(partnerId, null, callback);
	}

	/** 给了地址(不在联系人中的人，如频道里的)时按它下载 */
	public Bitmap loadImage(long partnerId, String url, AsyncCallback<Bitmap> callback) {
		String key = String.valueOf(partnerId);
		return load(key, new DownloadImageTask(partnerId, url, new Loaded(key, callback), false, context, 1));
	}

	public Bitmap loadGroupImage(String url, long groupId, AsyncCallback<Bitmap> callback) {
		String key = "group_" + groupId;
		return load(key, new DownloadImageTask(url, new Loaded(key, callback), false, context, groupId));
	}

	public Bitmap loadChannelImage(long channelId, String iconUrl, AsyncCallback<Bitmap> callback) {
		String key = "channel_" + channelId;
		return load(key, new DownloadImageTask(channelId, iconUrl, new Loaded(key, callback), true, context));
	}

	public void removeCachedAvatar(long id) {
		// Only plain user-id keys are removed; group_ and channel_ entries stay.
		cache.remove(String.valueOf(id));
	}

	public void setHandler(Handler handler, int tag) {
		this.handler = handler;
		this.tag = tag;
	}

	/**
	 * DownloadImageTask在下载完成前会先报一次null，那时还在下载。
	 */
	private class Loaded implements AsyncCallback<Bitmap> {
		private String key;
		private AsyncCallback<Bitmap> callback;

		Loaded(String key, AsyncCallback<Bitmap> callback) {
			this.key = key;
			this.callback = callback;
		}

		@Override
		public void onSuccess(Bitmap result, long id) {
			// A null result leaves the key in loading and caches nothing, but the caller's
			// callback still runs.
			if (result != null) {
				put(key, result);
				loading.remove(key);
				if (handler != null) {
					handler.obtainMessage(911, tag, 0).sendToTarget();
				}
			}
			callback.onSuccess(result, id);
		}

		@Override
		public void onFailure(Throwable error, long id) {
			// Releasing the key lets the next load for it queue a fresh task.
			loading.remove(key);
			callback.onFailure(error, id);
		}
	}
}
