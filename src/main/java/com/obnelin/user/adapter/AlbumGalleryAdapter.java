/*
 * Supplies album images to a Gallery, decoding and downloading them on a background HandlerThread.
 * getView builds a new AlbumImageView tagged with its position and posts a CallInfo request to
 * mAsynloader. That handler tries one stored file, then another, then a download, and posts each
 * decoded bitmap to mAvatarHandler, which runs the callback on the thread that built the adapter.
 * The constructor starts the loader thread, and stopAsyncload ends it, after which no request can
 * be posted.
 */
package com.obnelin.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.obnelin.view.AlbumImageView;
import com.galnovel.tx.model.AlbumItem;
import com.galnovel.tx.net.LoginSessionManager;
import com.galnovel.tx.task.CallInfo;
import com.galnovel.tx.task.FileTransfer;
import com.galnovel.tx.utils.AsyncCallback;
import com.galnovel.tx.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumGalleryAdapter extends BaseAdapter {
	
	protected static final String TAG = "AlbumGalleryAdapter";
	
	private List<AlbumItem> aiList = new ArrayList<AlbumItem>();
	
	private Context context;
	
	HandlerThread mHandlerThread;
	
	Handler mAsynloader;
	LoginSessionManager mSess;
	
	public AlbumGalleryAdapter(Context context) {
		mSess = LoginSessionManager.getLoginSessionManager(context);
		prepairAsyncload();
		this.context = context;
	}

	@Override
	public int getCount() {
		return aiList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	 @Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
		 
		 AlbumItem item = aiList.get(position);
		 
		 // convertView is ignored: every call builds a new view and tags it with its position so
		 // that a late result can be matched to it.
		 final AlbumImageView imageView = new AlbumImageView(context, 100, 100);

		 imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
		 imageView.setTag(position);
		 
		 loadAlbumBigImg(item.getUrl(), position, new AsyncCallback<Bitmap>() {
			
			@Override
			public void onSuccess(Bitmap r, long uid) {
				// The bitmap is applied only when the uid handed back equals the position still in
				// the view's tag and the bitmap is non-null.
				if (((Integer)imageView.getTag()) == (int) uid && r != null) {
					imageView.setImageHeight(r.getHeight());
					imageView.setImageWidth(r.getWidth());
					imageView.setImageBitmap(r);
					imageView.invalidate();
				}
			}
			
			@Override
			public void onFailure(Throwable error, long uid) {
			}
		 });
		 
		 return imageView;
	 }
	 
	 /**
	  * 异步加载相册大图
	  * 
	  * @param url 图片地址
	  * @param position 图片位置
	  * @param callback 加载完成的回调
	  */
	protected void loadAlbumBigImg(String url, long position, AsyncCallback<Bitmap> callback) {
		// CallInfo carries the request to the loader thread and later carries the decoded bitmap
		// back in mBitmap.
		CallInfo callInfo = new CallInfo(url, position, callback);
		// 向加载线程发送加载请求
		Message.obtain(mAsynloader, 1, callInfo).sendToTarget();
	}

	/**
	 * Created during field initialisation with no Looper argument, so it is bound to the thread
	 * that constructs the adapter and runs the callbacks there.
	 */
	Handler mAvatarHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 图片异步加载回调，用于更新UI
				CallInfo callInfo = (CallInfo) msg.obj;
				callInfo.mCallback.onSuccess(callInfo.mBitmap, callInfo.mUid);
				break;
			}
		}
	};
	void prepairAsyncload() {
		// 新建线程，线程中的代码在start()之后待run()执行(就绪->运行)
		mHandlerThread = new HandlerThread("Asynloader");
		mHandlerThread.start();// running(handlerThread 进入了运行状态)

		// 通过HandlerThread的Looper新建Handler，所以handleMessage函数会在handlerThread线程中执行
		mAsynloader = new Handler(mHandlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// 异步加载相册图片
					CallInfo callInfo = (CallInfo) msg.obj;
					int ver = 0;
					String baseFullName = null;
					Bitmap bm;
					// The stored file looked up with true is preferred; when it exists and
					// decodes, the request ends without a download.
					if(callInfo.mUrl!=null){
						baseFullName = mSess.mDownUpMgr.getAlbumFile(callInfo.mUrl, true);
						if (baseFullName != null && ((new File(baseFullName)).exists())) {
							bm = Utils.readBitMap(baseFullName, true);
							if (bm != null) {
								callInfo.mBitmap = bm;
								mAvatarHandler.obtainMessage(1, callInfo).sendToTarget();
								// 本地已有图片，无需再下载
								break;
							}
						}
					}
					// A bitmap from the file looked up with false is posted but does not end the
					// request, so the callback may run twice: once now and again after the
					// download finishes.
					String fullName = mSess.mDownUpMgr.getAlbumFile(callInfo.mUrl, false);
					if (fullName != null && ((new File(fullName)).exists())) {
						bm = Utils.readBitMap(fullName, false);
						if (bm != null) {
							callInfo.mBitmap = bm;
							mAvatarHandler.obtainMessage(1, callInfo).sendToTarget();
						}
					}

					// callInfo is passed along as the task's mObj so that onFinish can fill in its
					// bitmap and post it back.
					mSess.mDownUpMgr.downloadImg(callInfo.mUrl, baseFullName, ver, true, true,
							new FileTransfer.DownUploadListner() {

								        @Override
										public void onStart(FileTransfer.FileTaskInfo fileTaskInfo) {
								        	
								        }
								        @Override
								        public void onProgress(FileTransfer.FileTaskInfo fileTaskInfo, int downItemLength, int downLength){
								        	
								        }
								        @Override
								        public void onFinish(FileTransfer.FileTaskInfo fileTaskInfo) {
											// The downloaded file is decoded with the same true
											// flag as the first lookup, and it is posted only when
											// decoding succeeds.
											Bitmap bm = Utils.readBitMap(fileTaskInfo.mFullName, true);
											if(bm != null){
												((CallInfo) fileTaskInfo.mObj).mBitmap = bm;
												mAvatarHandler.obtainMessage(1, fileTaskInfo.mObj).sendToTarget();
											}
								        }

								        @Override
								        public void onError(FileTransfer.FileTaskInfo fileTaskInfo, int why, Object rep){

								        }
									}, callInfo);
					break;
				}
			}
		};
	}
	
	/**
	 * Quits the loader's Looper and drops the handler; loadAlbumBigImg must not be called
	 * afterwards, since mAsynloader is then null.
	 */
	void stopAsyncload() {
		mHandlerThread.quit();
		mHandlerThread = null;
		mAsynloader = null;
	}

	/**
	 * A null list is ignored and the previous one is kept; otherwise the caller's list is stored
	 * without copying.
	 */
	public void setData(List<AlbumItem> aiList) {
		if (aiList != null) {
			this.aiList = aiList;
		}
	}

}
