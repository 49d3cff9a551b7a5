/*
 * Loads avatar bitmaps for partners, system contacts and channels. Each kind has its own map of
 * SoftReference bitmaps, keyed by the id as a string. A load looks in memory first. For partners
 * and channels it then decodes the file under avatarDir on the calling thread. Only after that
 * does it queue a ReadImageTask or DownloadImageTask on GUITaskQueue. The caller's callback is
 * paired with an inner callback, which fills the cache when a result arrives and, after a failed
 * read, looks up an avatar URL and chains a download. The singleton's context is replaced on every
 * getInstance call.
 */
package com.galnovel.tx.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.galnovel.tx.R;
import com.galnovel.tx.TxData;
import com.galnovel.tx.callbacks.AsyncCallbackPair;
import com.galnovel.tx.callbacks.ImageViewCallback;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.data.TxDB;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
	private Context context;
	/**
	 * Partner avatars, written by cacheBitmap(long); the garbage collector may clear soft
	 * references, so a lookup can return null even after caching.
	 */
	private HashMap<String,SoftReference<Bitmap>> txContactHpCache;
	/**
	 * System contact photos, written by cacheBitmap(String).
	 */
	private HashMap<String,SoftReference<Bitmap>> sysContactHpCache;
	private HashMap<String,SoftReference<Bitmap>> channelImageCache;
	private ContactAPI api;
	/**
	 * Partner ids with a download in flight; only the keys matter.
	 */
	private Map<String,String> downloadMap;
	private String avatarDir;
	private static ImageLoader instance;
	private static final String TAG = "ImageLoader";

	/**
	 * context is not set here; getInstance assigns it right after, and every method reading
	 * context depends on that.
	 */
	private ImageLoader(Context context){
		txContactHpCache = new HashMap<String, SoftReference<Bitmap>>();
		sysContactHpCache = new HashMap<String, SoftReference<Bitmap>>();
		channelImageCache = new HashMap<String, SoftReference<Bitmap>>();
		api = ContactAPI.getAPI();
		File file = new File(Utils.getStoragePath(context),
				"avatar");
		if (!file.exists()) {
			file.mkdirs();
		}
		avatarDir = file.getAbsolutePath();
		Utils.creatNoPhoto(context,"avatar");
		downloadMap = new HashMap<String, String>();
	}
	
	private void cacheBitmap(String contactId,Bitmap bitmap) {
		sysContactHpCache.put(contactId, new SoftReference<Bitmap>(bitmap));
	}
	
	private void cacheChannelImage(int channelId,Bitmap bitmap) {
		channelImageCache.put(String.valueOf(channelId), new SoftReference<Bitmap>(bitmap));
	}
	
	/**
	 * The first request for id 42 queues a download and marks "42". A second request before
	 * DownloadCacheCallback clears the mark queues nothing, so its callback gets no result from
	 * that download. A URL is passed only for the current user's own partner id, otherwise null.
	 */
	private void doDownload(long partnerId,AsyncCallback<Bitmap> callback) {
		callback = new AsyncCallbackPair<Bitmap>(new DownloadCacheCallback(partnerId),callback);
		String key = String.valueOf(partnerId);
		String avatar = null;
		if (partnerId == TxData.getTxMe().partner_id) {
			avatar = TxData.getTxMe().avatar_url;
		}
		if (!downloadMap.containsKey(key)) {
			GUITaskQueue.getInstance().addTask(new DownloadImageTask(partnerId,avatar,callback,false,context));	
		}
		downloadMap.put(key, key);
	}
	
	/**
	 * Suffix from the third colon-separated part of the URL: "a:b:face.png" gives ".png"; fewer
	 * than three parts or no dot keeps ".jpg".
	 */
	private void doRead(long partnerId,String avatarUrl,AsyncCallback<Bitmap> callback,boolean verChanged) {
		callback = new AsyncCallbackPair<Bitmap>(new ReadCacheCallback(avatarUrl,callback,null,partnerId,verChanged),callback);
		String suffix = ".jpg";
		if (avatarUrl!=null) {
			String[] splits = avatarUrl.split(":");
			if (splits!=null && splits.length>2 && splits[2].lastIndexOf(".")>=0){
				suffix = splits[2].substring(splits[2].lastIndexOf("."));
			}
		}
		final String filename = avatarDir + "/" + partnerId + suffix;
		GUITaskQueue.getInstance().addTask(new ReadImageTask(filename, callback,null,null,partnerId));
	}
	
	/**
	 * contactId must parse as a long; its callers pass String.valueOf of an int, so it always
	 * does.
	 */
	private void doRead(String contactId,AsyncCallback<Bitmap> callback) {
		callback = new AsyncCallbackPair<Bitmap>(new ReadCacheCallback(null,callback,contactId,0,false),callback);
		GUITaskQueue.getInstance().addTask(new ReadImageTask(contactId,callback,context, api,Long.parseLong(contactId)));
	}
	
	/**
	 * Same suffix rule as doRead, but the file is named by channel id.
	 */
	private void doReadChannelImage(int channelId,String avatarUrl,AsyncCallback<Bitmap> callback) {
		callback = new AsyncCallbackPair<Bitmap>(new ReadCallback(avatarUrl,callback,channelId),callback);
		String suffix = ".jpg";
		if (avatarUrl!=null) {
			String[] splits = avatarUrl.split(":");
			if (splits!=null && splits.length>2 && splits[2].lastIndexOf(".")>=0){
				suffix = splits[2].substring(splits[2].lastIndexOf("."));
			}
		}
		final String filename = avatarDir + "/" + channelId + suffix;
		GUITaskQueue.getInstance().addTask(new ReadImageTask(filename, callback,null,null,channelId));
	}
	
	/**
	 * "a:b:face.png" gives ".png". For "a:b:face", lastIndexOf returns -1, substring throws and
	 * the catch keeps ".jpg". Null or "" also gives ".jpg", so id 42 then maps to avatarDir +
	 * "/42.jpg".
	 */
	private String getAvatarFilePath(long id,String avatarUrl) {
		String suffix = ".jpg";
		try {
			if (avatarUrl!=null) {
				String[] splits = avatarUrl.split(":");
				if (splits!=null && splits.length>2){
					suffix = splits[2].substring(splits[2].lastIndexOf("."));
				}
			}
		} catch (Exception e) {}
	
		return avatarDir + "/" + id + suffix;
	}
	
	/**
	 * The singleton keeps whichever context was passed last.
	 */
	public static ImageLoader getInstance(Context context){
		if(instance == null){
			instance = new ImageLoader(context);
		}
		instance.context = context;
		return instance;
	}
	/**
	 * Returns the bitmap only on a memory hit; otherwise returns null and the queued read answers
	 * through the callback later.
	 */
	private Bitmap loadContactImage(final String contactId,AsyncCallback<Bitmap> callback) {
		if (Utils.isNull(contactId)) {
			callback.onFailure(new IOException("Bad Contact Id"), Long.parseLong(contactId));
			return null;
		} else {
			Bitmap bitmap = null;
			SoftReference<Bitmap> ref = sysContactHpCache.get(contactId);
			if (ref != null) {
				bitmap = ref.get();
			} 
			if (bitmap != null) {
				callback.onSuccess(bitmap, Long.parseLong(contactId));
			} else {
				doRead(contactId, callback);
			}
			return bitmap;
		}
	}
	
	/**
	 * Memory, then a synchronous decode of the file on disk, then a queued read. If the file
	 * exists but decodes to null, no callback is made and null is returned.
	 */
	private Bitmap readChannelImage(int channelId,String avatarUrl, AsyncCallback<Bitmap> callback) {
		
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = channelImageCache.get(String.valueOf(channelId));
		if (ref != null) {
			bitmap = ref.get();
		}
		if (bitmap != null) {
			callback.onSuccess(bitmap, channelId);
		} else {
			final String filename = getAvatarFilePath(channelId,avatarUrl);
			final File file = new File(filename);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(filename);
				if (bitmap != null) {
					callback.onSuccess(bitmap, channelId);
					cacheChannelImage(channelId, bitmap);
				}
			}else{
				// The callback first gets a failure with a null throwable. The queued read then
				// reports again through the same paired callback.
				callback.onFailure(null, channelId);
				doReadChannelImage(channelId,avatarUrl,callback);
			}
		}
		return bitmap;
	}
	
	/**
	 * Same order as readChannelImage, except that a missing file triggers a download rather than a
	 * read, and refresh also queues one.
	 */
	private Bitmap readLocalImage(final long partnerId, String avatarUrl, AsyncCallback<Bitmap> callback,boolean refresh) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = txContactHpCache.get(String.valueOf(partnerId));
		if (ref != null) {
			bitmap = ref.get();
		} 
		if (bitmap != null) {
			callback.onSuccess(bitmap, partnerId);
			// With refresh set, a download is queued even on a cache hit, and the same callback is
			// handed to it.
			if (refresh)
			doDownload(partnerId, callback);
		} else {
			
			final String filename = getAvatarFilePath(partnerId,avatarUrl);
			final File file = new File(filename);
			if (file.exists()) {
				if (refresh)
				doDownload(partnerId, callback);
				bitmap = BitmapFactory.decodeFile(filename);
				if (bitmap != null) {
					callback.onSuccess(bitmap, partnerId);
					cacheBitmap(partnerId, bitmap);
				} 
			}else{
				callback.onFailure(null, partnerId);
				doDownload(partnerId, callback);
			}
		}
		return bitmap;
	}
	
	/**
	 * Also written by the inner callbacks when a partner read or download succeeds.
	 */
	public void cacheBitmap(long partnerId,Bitmap bitmap) {
		txContactHpCache.put(String.valueOf(partnerId), new SoftReference<Bitmap>(bitmap));
	}
	
	/**
	 * Takes only the first row whose avatar_url is neither null nor empty; returns null if there
	 * is none.
	 */
	public TX findTXByPartnerID4DB(long partnerId) {
		TX tx = null;
		Cursor cursor = context.getContentResolver().query(TxDB.Tx.CONTENT_URI, null, 
				"partner_id = ? AND avatar_url is not null AND avatar_url<>''", new String[]{""+partnerId}, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				tx = TX.fetchOneContacts(cursor);
				break;
			}
			cursor.close();
		}
		return tx;
	}
	
	/**
	 * This and the next three methods check memory only, with no disk or network access.
	 */
	public Bitmap getContactHeader(String contactId) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = sysContactHpCache.get(contactId);
		if (ref != null) {
			bitmap = ref.get();
		}
		return bitmap;
	}

	public Bitmap getTXHeader(long partnerID) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = txContactHpCache.get(String.valueOf(partnerID));
		if (ref != null) {
			bitmap = ref.get();
		} 
		return bitmap;
	}
	
	
	public boolean hasContactHeader(String contactId) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = sysContactHpCache.get(contactId);
		if (ref != null) {
			bitmap = ref.get();
		} 
		return bitmap!=null;
	}
	
	public boolean hasTXHeader(long partnerID) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = txContactHpCache.get(String.valueOf(partnerID));
		if (ref != null) {
			bitmap = ref.get();
		} 
		return bitmap!=null;
	}
	
	/**
	 * Ids rejected by Utils.idNotInvalid are dropped without any callback.
	 */
	public void loadChannelImage(int channelId,String avatarUrl,ImageView view,int defaultResId) {
		if (Utils.idNotInvalid(channelId)) {
			readChannelImage(channelId, avatarUrl, new ImageViewCallback(view, defaultResId));
		}
	}
	
	public Bitmap loadImage(int contactId,AsyncCallback<Bitmap> callback) {
		if (Utils.idNotInvalid(contactId)) {
			return loadContactImage(String.valueOf(contactId), callback);
		} else {
			return null;
		}
	}
	
	/**
	 * 加载本地联系人图片
	 * @param partnerId
	 * @param view
     */
	public Bitmap loadImage(long partnerId,ImageView view,int defaultResId,boolean refresh) {
		if (Utils.idNotInvalid(partnerId)) {
			return readLocalImage(partnerId, null, new ImageViewCallback(view, defaultResId),refresh);
		} else {
			return null;
		}
	}
	
	
	public Bitmap loadImage(long partnerId,AsyncCallback<Bitmap> callback,boolean refresh) {
		if (Utils.idNotInvalid(partnerId)) {
			return readLocalImage(partnerId, null, callback,refresh);
		} else {
			return null;
		}
	}
	
	
	/**
	 * 加载系统联系人图片
	 * @param contactId
	 * @param view
	 */
	public void loadImage(int contactId,ImageView view,int defaultResId) {
		if (Utils.idNotInvalid(contactId)) {
			loadContactImage(String.valueOf(contactId), new ImageViewCallback(view, defaultResId));
		}
	}
	
	/**
	 * 加载本地联系人图片
	 * @param partnerId
	 * @param avatarUrl
	 * @param view
     */
	public void loadImage(long partnerId,String avatarUrl,ImageView view,int defaultResId) {
		if (Utils.idNotInvalid(partnerId)) {
			readLocalImage(partnerId, avatarUrl, new ImageViewCallback(view, defaultResId),false);
		}
	}
	
	/**
	 * Passing "" as avatarUrl makes the file suffix ".jpg".
	 */
	public Bitmap loadImageMore(long partnerId,ImageView view,int defaultResId,boolean verChanged,Drawable nonePhoto,boolean refresh) {
		if (Utils.idNotInvalid(partnerId)) {
			return readLocalImage(partnerId, "", new ImageViewCallback(view, defaultResId,verChanged, nonePhoto),refresh);
		} else {
			return null;
		}
	}
	
	public Bitmap loadImageMore(long partnerId,boolean refresh,AsyncCallback<Bitmap> callback) {
		if (Utils.idNotInvalid(partnerId)) {
			return readLocalImage(partnerId, "", callback,refresh);
		} else {
			return null;
		}
	}
	
	public void loadImageMore(long partnerId,String avatarUrl,ImageView view,int defaultResId,boolean verChanged,Drawable nonePhoto) {
		if (Utils.idNotInvalid(partnerId)) {
			readLocalImage(partnerId, avatarUrl, new ImageViewCallback(view, defaultResId,verChanged, nonePhoto),false);
		}
	}
	
	/**
	 * Only the memory entry goes; the file on disk stays, so the next load decodes it again.
	 */
	public void removeImage(long partnerId) {
		if (txContactHpCache.containsKey(String.valueOf(partnerId))) {
			txContactHpCache.remove(String.valueOf(partnerId));
		}
	}
	
	public void removeChannelImage(int channelId) {
		if (channelImageCache.containsKey(String.valueOf(channelId))) {
			channelImageCache.remove(String.valueOf(channelId));
		}
	}
	
	private class DownloadCacheCallback implements AsyncCallback<Bitmap> {
		long partnerId;
		DownloadCacheCallback(long partnerId) {
			this.partnerId = partnerId;
		}

		@Override
		public void onSuccess(Bitmap result, long id) {
			// The pending mark is cleared on success and on failure, so a later request can
			// download again. A null comes while the download still runs.
			if (result == null) {
				return;
			}
			downloadMap.remove(String.valueOf(partnerId));
			cacheBitmap(partnerId,result);
			// Also drops the entry AsyncImageLoader holds for this id.
			AsyncImageLoader.getInstance(context).removeCachedAvatar(id);
		}

		@Override
		public void onFailure(Throwable t, long id) {
			downloadMap.remove(String.valueOf(partnerId));
		}
		
	}
	
	
	/**
	 * Failures are ignored; channel downloads pass true as the fourth task argument, where partner
	 * downloads pass false.
	 */
	private class DownloadChannelCallback implements AsyncCallback<Bitmap> {
		int channelId;
		DownloadChannelCallback(int channelId) {
			this.channelId = channelId;
		}

		@Override
		public void onSuccess(Bitmap result, long id) {
			cacheChannelImage(channelId,result);
		}

		@Override
		public void onFailure(Throwable t, long id) {
		}
		
	}
	
	/**
	 * Serves two kinds of read: with url null and a personId it is a system contact read;
	 * otherwise it is a partner read.
	 */
	private class ReadCacheCallback implements AsyncCallback<Bitmap> {
		long partnerId;
		String personId;
		AsyncCallback<Bitmap> callback;
		String url;
		boolean verChanged;
		ReadCacheCallback(String url,AsyncCallback<Bitmap> callback,String personId,long partnerId,boolean verChanged) {
			this.url = url;
			this.callback = callback;
			this.personId = personId;
			this.partnerId = partnerId;
			this.verChanged = verChanged;
		}

		@Override
		public void onSuccess(Bitmap result, long id) {
			// System contact result: cache it under personId and stop.
			if (url == null && !Utils.isNull(personId)) {
				cacheBitmap(personId,result);
				return;
			}
			cacheBitmap(partnerId,result);
			if (!verChanged) {
				return;
			}
			// verChanged forces a fresh download with the URL stored in the database, or with url
			// if no row is found.
			TX tx = TX.findTXByPartnerID4DB(partnerId,context.getContentResolver());
			if (tx!=null) {
				url = tx.avatar_url;
			}
			if (!Utils.isNull(url)) {
				// The wrapped callback is stored back in the field before it is handed to the
				// download.
				callback = new AsyncCallbackPair<Bitmap>(new DownloadCacheCallback(partnerId),callback);
				GUITaskQueue.getInstance().addTask(new DownloadImageTask(partnerId, url, callback,false,context));
			}
		}

		@Override
		public void onFailure(Throwable t, long id) {
			// A failed read falls back to a download when a URL is known.
			TX tx = findTXByPartnerID4DB(partnerId);
			if (tx!=null) {
				url = tx.avatar_url;
			}
			if (!Utils.isNull(url)) {
				callback = new AsyncCallbackPair<Bitmap>(new DownloadCacheCallback(partnerId),callback);
			  	GUITaskQueue.getInstance().addTask(new DownloadImageTask(partnerId, url, callback,false,context));
			} else {
				// With no URL, the bundled placeholder is decoded and cached under personId.
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.tui_con_photo);
				cacheBitmap(personId,bitmap);
			}
		}
	}
	
	/**
	 * Channel counterpart of ReadCacheCallback: it caches successful reads and, on failure,
	 * downloads from url or caches the placeholder.
	 */
	private class ReadCallback implements AsyncCallback<Bitmap> {
		AsyncCallback<Bitmap> callback;
		String url;
		int channelId;
		ReadCallback(String url,AsyncCallback<Bitmap> callback,int channelId) {
			this.url = url;
			this.callback = callback;
			this.channelId = channelId;
		}

		@Override
		public void onSuccess(Bitmap result, long id) {
			cacheChannelImage(channelId,result);
		}
		
		@Override
		public void onFailure(Throwable t, long id) {
			if (!Utils.isNull(url)) {
				callback = new AsyncCallbackPair<Bitmap>(new DownloadChannelCallback(channelId),callback);
				GUITaskQueue.getInstance().addTask(new DownloadImageTask(channelId, url, callback, true,context));
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.tui_con_photo);
				cacheChannelImage(channelId,bitmap);
			}
		}

	}
	
	/**
	 * Affects only paths built later; the directory is not created here and cached bitmaps stay.
	 */
	public void setAvatarDir(final String dir){
		avatarDir = dir;
	}
}
