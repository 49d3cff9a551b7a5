/*
 * Downloads one album image through SocketClient in big-image mode and reports the decoded Bitmap
 * to a DownloadCallback. download configures the client, and its listener decodes the saved file
 * when the download finishes. The listener then posts a result code to imageHandler, so onSuccess
 * or onFailure runs on the handler's thread. A url that Utils.isNull rejects, a data exception, or
 * a file that does not decode all end in onFailure with an IOException naming the url.
 */
package com.galnovel.tx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.callbacks.DownloadCallback;
import com.galnovel.tx.callbacks.SocketListener;
import com.galnovel.tx.core.MD5;
import com.galnovel.tx.message.TXMessage;

import java.io.IOException;

public class DownloadAlbum {
    
    private Context context;
    /**
     * These private codes tell imageHandler whether to report success or failure.
     */
    private static final int HANDLE_EXCEPTION = 4919;
	private static final int HANDLE_AFTER_EXECUTE = 4920;
	private DownloadCallback<Bitmap> downloadCallback;
	private Bitmap bitmap;
	private String url;

	
	public DownloadAlbum(DownloadCallback<Bitmap> downloadCallback,String url,Context context) {
		this.downloadCallback = downloadCallback;
		this.url = url;
		this.context = context;
	}
	
	private void postMessage(int type) {
        Message msg = new Message();
        msg.what = type;
        imageHandler.sendMessage(msg);
    }
    
	/**
	 * The handler is created during construction, so it binds to the constructing thread's Looper;
	 * that thread must have one. Both callbacks are delivered there.
	 */
	Handler imageHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                
            case DownloadAlbum.HANDLE_AFTER_EXECUTE:
                afterExecute();
                break;
            case DownloadAlbum.HANDLE_EXCEPTION:
                onFailure(new IOException(url+" is't image"));
            default:
                break;
            }
            super.handleMessage(msg);
        }
		
	}; 
	public void afterExecute() {
		downloadCallback.onSuccess(bitmap, url);
		
	}
	
	public void download() {
		final SocketClient socketClient = new SocketClient();
        socketClient.setMode(SocketClient.DOWNLOAD_BIG_IMG);
        socketClient.setFileType(SocketClient.FILE_TYPE_AVATAR);
        socketClient.setContext(context);
        socketClient.setAlbum(true);
        // The album file is named by the MD5 of the full url, taken before any prefix is removed,
        // so the same url always maps to the same file name.
        socketClient.setAlbumFileName(new MD5().getMD5ofStr(url));
        
        socketClient.setSocketListener(new SocketListener() {

            @Override
            public void onStartDownload() {
            }

            @Override
            public void dataException(TXMessage msg) {
                postMessage(DownloadAlbum.HANDLE_EXCEPTION);
            }

            @Override
            public void downloadProgress(int percent) {

            }

            @Override
            public void onStartUpload() {

            }

            @Override
            public void onDownloadFinish(TXMessage msg) {

                
                String imagePath = socketClient.getPath();
                try {
                    // A decode that runs out of memory leaves bitmap null. That case is then
                    // reported as a failure, the same as an unreadable file.
                    bitmap = BitmapFactory.decodeFile(imagePath);
                } catch (OutOfMemoryError o) {
                    System.gc();
                    bitmap = null;
                }
                if (bitmap == null) {
                    postMessage(DownloadAlbum.HANDLE_EXCEPTION);
                } else {
                    postMessage(DownloadAlbum.HANDLE_AFTER_EXECUTE);
                }
                
                
            }

        });
        // An empty url fails at once. Otherwise, a ',' as the second character marks a
        // two-character prefix that is dropped, so "1,abc.jpg" is fetched as "abc.jpg".
        if (Utils.isNull(url)) {
            postMessage(DownloadAlbum.HANDLE_EXCEPTION);
        }else {
            // 去掉形如"x,"的前缀
            socketClient.download(url.substring(1,2).equals(",") ? url.substring(2) : url);
        }
	}
	public void onFailure(Throwable error) {
		downloadCallback.onFailure(error, url);
	}
}
