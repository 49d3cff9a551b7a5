/*
 * Downloads a URL to a file and lets another thread cancel the transfers in progress. A single
 * shared instance keeps the application context and a synchronized list of open connections. Each
 * download adds its connection to the list while running and removes it when done. stopSendTask
 * disconnects whatever is in the list at that moment.
 */
package com.galnovel.tx.net;

import android.content.Context;

import com.galnovel.tx.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * HTTP下载(频道页的广告图等)。
 */
public class HttpHelper {
	private static HttpHelper instance;
	private Context context;
	private final List<HttpURLConnection> tasks = Collections.synchronizedList(new ArrayList<HttpURLConnection>());

	/**
	 * The context is replaced on every call with the application context, so an Activity passed in
	 * is never kept.
	 */
	public static synchronized HttpHelper getInstance(Context c) {
		if (instance == null) {
			instance = new HttpHelper();
		}
		instance.context = c.getApplicationContext();
		return instance;
	}

	/**
	 * 把url下载为存储目录(没有存储卡时为缓存目录)下的download/id，返回路径；失败时为null。
	 */
	public String downSinaAvatar(String url, int id) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Registered before any I/O so that stopSendTask can disconnect it during the
			// transfer.
			tasks.add(conn);
			String dir = Utils.getStoragePath(context);
			// When Utils.isNull(dir) holds, the file is written under the app cache directory. An
			// existing file with the same id is overwritten.
			File file = new File(Utils.isNull(dir) ? context.getCacheDir().getPath() : dir, "download/" + id);
			// Creates the download directory if it is missing.
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			// Copies in 4 KiB chunks until read returns -1.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return file.getPath();
		} catch (IOException e) {
			// Any I/O failure, including a cancelled transfer, is reported as null.
			return null;
		} finally {
			// Runs on success and failure alike, so a finished download never stays in the list.
			if (conn != null) {
				tasks.remove(conn);
				conn.disconnect();
			}
		}
	}

	/**
	 * 中断进行中的传输。
	 */
	public void stopSendTask() {
		// Iterating a synchronized list requires holding its lock; otherwise a concurrent add or
		// remove could throw during the loop.
		synchronized (tasks) {
			for (HttpURLConnection conn : tasks) {
				conn.disconnect();
			}
		}
	}
}
