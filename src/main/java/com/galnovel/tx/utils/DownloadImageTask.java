/*
 * Fetches an avatar-style image for a partner, a group or an album as a GUITask. executeNonGuiTask
 * does the file and network work, and afterExecute or onFailure hand the result to an
 * AsyncCallback keyed by an id. Which id is set decides the local file path, the SocketClient
 * target and the callback key. With flag 1, an existing local jpg is decoded and returned without
 * any download. Results from the socket listener pass through imageHandler, so the callback runs
 * on the thread that built the task.
 */
package com.galnovel.tx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.galnovel.tx.TxData;
import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.callbacks.SocketListener;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.MD5;
import com.galnovel.tx.message.TXMessage;

import java.io.File;
import java.io.IOException;

/**
 * 图片下载...
 */

public class DownloadImageTask implements GUITask {
	
    private static final String TAG = DownloadImageTask.class
            .getSimpleName();
    private long partnerId;
    private Context context;
    private String url;
    private AsyncCallback<Bitmap> resultReceiver;
    private Bitmap bitmap;
    private static final int HANDLE_EXCEPTION = 0x001337;
    
	private static final int HANDLE_AFTER_EXECUTE = 0x1338;
	
	private long gid;
	private boolean isNormal;
	private String storagePath;
	private File avatarDir;
	private String fileName;
	/**
	 * Only the first constructor sets this. Value 1 enables the local-file shortcut in
	 * executeNonGuiTask.
	 */
	private int flags = 0;
	/**
	 * It defaults to -1, so partner and group tasks never take the album branches.
	 */
	private long albumId = -1L;
	public DownloadImageTask(long partnerId ,String url, AsyncCallback<Bitmap> resultReceiver, boolean isNormal,Context context,int flag) {
		this.flags = flag;
		this.partnerId = partnerId;
		this.url = url;
		this.resultReceiver = resultReceiver;
		this.context = context;
		this.isNormal = isNormal;
		storagePath = Utils.getStoragePath(context);
		avatarDir = new File(storagePath,"avatar");
	}
	
	/**
	 * This works like the first constructor but leaves flags at 0, so a download always happens.
	 */
	public DownloadImageTask(long partnerId, String url, AsyncCallback<Bitmap> resultReceiver, boolean isNormal,Context context) {
		this.partnerId = partnerId;
		this.url = url;
		this.resultReceiver = resultReceiver;
		this.context = context;
		this.isNormal = isNormal;
		storagePath = Utils.getStoragePath(context);
		avatarDir = new File(storagePath,"avatar");
	}

	/**
	 * A group task names its file group_<gid> and leaves partnerId at 0.
	 */
	public DownloadImageTask(String url, AsyncCallback<Bitmap> resultReceiver, boolean isNormal,Context context,long gid) {
		this.gid = gid;
		this.url = url;
		this.resultReceiver = resultReceiver;
		this.context = context;
		this.isNormal = isNormal;
		storagePath = Utils.getStoragePath(context);
		avatarDir = new File(storagePath,"avatar");
		fileName = "group_"+gid;
	}
	
	public DownloadImageTask(String url, AsyncCallback<Bitmap> resultReceiver, boolean isNormal,Context context,String fileName,long partnerId) {
		this.partnerId = partnerId;
		this.url = url;
		this.resultReceiver = resultReceiver;
		this.context = context;
		this.isNormal = isNormal;
		storagePath = Utils.getStoragePath(context);
		avatarDir = new File(storagePath,"avatar");
		this.fileName = fileName;
	}
	
	/**
	 * An album task leaves isNormal false, so small-image mode is used. It names the file by the
	 * MD5 of the url.
	 */
	public DownloadImageTask(String url, AsyncCallback<Bitmap> resultReceiver, Context context,long albumId) {
		this.albumId = albumId;
		this.url = url;
		this.resultReceiver = resultReceiver;
		this.context = context;
		storagePath = Utils.getStoragePath(context);
		avatarDir = new File(storagePath,"avatar");
		fileName = new MD5().getMD5ofStr(url);
	}
	
	private void postMessage(int type) {
        Message msg = new Message();
        msg.what = type;
        imageHandler.sendMessage(msg);
    }
	
	Handler imageHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                
            case DownloadImageTask.HANDLE_AFTER_EXECUTE:
                afterExecute();
                break;
            case DownloadImageTask.HANDLE_EXCEPTION:
                onFailure(new IOException(url+" is't image"));
            default:
                break;
            }
            super.handleMessage(msg);
        }
		
	};
	

    /**
     * The key is the first positive id in the order album, group, partner. If none is positive,
     * the callback is not called at all.
     */
    @Override
    public void afterExecute() {
    	if (albumId > 0) {
    		resultReceiver.onSuccess(bitmap, albumId);
    	}else if (gid > 0) {
			resultReceiver.onSuccess(bitmap, gid);
		}else if(partnerId > 0){
			resultReceiver.onSuccess(bitmap, partnerId);
		}
    }

    @Override
    public void executeNonGuiTask() throws Exception {

        // FIXME 头像地址有可能为空
        if (Utils.isNull(url)) {
            // An empty url is replaced by the partner's stored avatar_url. If no TX row is found,
            // the url stays empty and the task fails further down.
            TX tx = TX.findTXByPartnerID4DB(partnerId,
                    context.getContentResolver());
            if (tx != null) {
                url = tx.avatar_url;
                
            }
        }
        // Groups use avatar/group_<gid>.jpg and partners use avatar/<partnerId>.jpg, so partner 42
        // gives avatar/42.jpg. Albums get no local path here.
        String file = "";
        if (gid > 0) {
        	 file = avatarDir.getAbsolutePath()+"/"+"group_"+gid+".jpg";
        }else if (albumId > -1) {
			
		}else {
			file = avatarDir.getAbsolutePath()+"/"+partnerId+".jpg";
		}

        
        File f = new File(file);
        // With flag 1, a decodable local file is returned without touching the network. Since that
        // flag comes only from the partner constructor, the bitmap is cached under partnerId.
        if (flags == 1) {
        	if (f.exists()) {
				bitmap = BitmapFactory.decodeFile(file);
				if (bitmap != null) {
					AsyncImageLoader.cacheBitmap(partnerId, bitmap);
					postMessage(HANDLE_AFTER_EXECUTE);
					return;
					
				}
			}
		}
       
        // Before a new download, an existing group file or another partner's file is deleted. The
        // current user's own avatar file is kept.
        if (gid > 0 || (partnerId != TxData.getTxMe().partner_id && partnerId > 0)) {
        	if(f.exists()){
           	 	f.delete();
           	}
		}
        // Small-image mode is the default, and isNormal switches to the normal download mode.
        final SocketClient socketClient = new SocketClient();
        socketClient.setMode(SocketClient.DOWNLOAD_SMALL_IMG);
        if (isNormal) {
            socketClient.setMode(SocketClient.DOWNLOAD_MODE);
        }
        
        // Partner takes precedence over group when both ids are set. The album settings apply only
        // when neither id is positive.
        if (partnerId > 0) {
        	socketClient.setId(partnerId);
        	socketClient.setGroup(false);
        }else if (gid > 0) {
        	socketClient.setId(gid);
        	socketClient.setGroup(true);
		}else if (albumId > 0) {
			socketClient.setAlbumFileName(fileName);
			socketClient.setAlbum(true);
		}
        
        // A set file name overrides the client's default: group_<gid>, an album MD5, or a name the
        // caller gave.
        if (!Utils.isNull(fileName)) {
			socketClient.setFileName(fileName);
		}
        socketClient.setFileType(SocketClient.FILE_TYPE_AVATAR);
        socketClient.setContext(context);
        
        socketClient.setSocketListener(new SocketListener() {

            @Override
            public void onStartDownload() {
            }

            @Override
            public void dataException(TXMessage msg) {
                postMessage(DownloadImageTask.HANDLE_EXCEPTION);
            }

            @Override
            public void downloadProgress(int percent) {

            }

            @Override
            public void onDownloadFinish(TXMessage msg) {

                
                String imagePath = socketClient.getPath();
                
                // Running out of memory while decoding is treated as a failed image.
                try {
                    bitmap = BitmapFactory.decodeFile(imagePath);
                } catch (OutOfMemoryError o) {
                    System.gc();
                    bitmap = null;
                }
                if (bitmap == null) {
                    postMessage(DownloadImageTask.HANDLE_EXCEPTION);
                } else {
                    postMessage(DownloadImageTask.HANDLE_AFTER_EXECUTE);
                }
                // After a partner download, the stored avatar url is updated with the value "1".
                // Any old avatar/<partnerId>_big.jpg is then deleted, so partner 42 loses
                // 42_big.jpg. The avatar directory is created first if it is missing.
                if (partnerId > 0) {
                	
                    TX.updateAvatarUrl(partnerId,context.getContentResolver(), url, "1");
                    
                    if (!avatarDir.exists()) {
                        if (!avatarDir.mkdirs()) {
                            avatarDir.mkdir();
                        }
                    }
                    String bigFile = avatarDir.getAbsolutePath()+"/"+partnerId+"_big.jpg";
                    File bigAvatar = new File(bigFile);
                    if (bigAvatar.exists()) {
						bigAvatar.delete();
					}
                }
                
            }

            @Override
            public void onStartUpload() {

            }

        });
        // A url that is still empty after the lookup fails immediately. Otherwise, a ',' as the
        // second character strips a two-character prefix before the download.
        if (Utils.isNull(url)) {
            postMessage(DownloadImageTask.HANDLE_EXCEPTION);
        } else {
            socketClient.download(url.substring(1,2).equals(",") ? url.substring(2) : url);
        }
        
    }
    
    /**
     * Failures are always keyed by partnerId, which stays 0 for group and album tasks.
     */
    public void onFailure(Throwable error) {
        resultReceiver.onFailure(error, partnerId);
    }
    
}
