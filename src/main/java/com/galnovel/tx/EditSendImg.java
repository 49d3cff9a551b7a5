/*
 * Shows one image full screen with pinch zoom, in three modes chosen by intent extras: "local"
 * previews an image before sending and returns it as "srcurl"; "txMessage" shows a chat image and
 * downloads its big copy; otherwise avatar/<id>.jpg and avatar/<id>_big.jpg under storage are
 * used, downloading the big one when missing. Downloads run off the main thread and report to
 * handler, whose codes 1, 2 and 3 redraw, close or warn. onDestroy recycles the bitmap and sets
 * destroy, which every late result checks before touching views. MsgHelperReceiver is registered
 * between onStart and onStop to show server notices.
 */
package com.galnovel.tx;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.callbacks.SocketListener;
import com.galnovel.tx.data.TxDB;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.Utils;
import com.galnovel.tx.view.TouchZoomView;
import com.galnovel.tx.view.ZoomState;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Full-screen zoomable viewer for one big image, keyed by the "userid" extra; shows a small copy
 * first and downloads the big one when it is not on disk.
 */
public class EditSendImg extends Activity {
	private static final String TAG = EditSendImg.class.getSimpleName();
	private TouchZoomView imgview;
	private ZoomState mZoomState;
	Display display;
	private String selectImgPath;
	private Bitmap bm;
	private long userid;
	private String imgpath;
	private String biglocal;
	private long msgid;
	private boolean destroy;
	private ProgressDialog progress;
	private String local;
	private MsgHelperReceiver msgreceiver;

	/**
	 * Created on the main thread, so download results posted here touch views safely. what 1 means
	 * the download finished, 2 means it failed and closes the screen, 3 means there is no network
	 * and the screen stays open.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every outcome ends the download wait, so the dialog is dismissed before any branch.
			progress.cancel();
			switch (msg.what) {
			case 1:
				// destroy is set in onDestroy; a late download result must not touch views or show
				// dialogs once the activity is gone.
				if (!destroy) {
					// The downloaded file is read back from disk by id, not taken from the
					// callback.
					bm = getBigImg(msgid);
					if (bm != null) {

						// Images narrower than the screen are scaled up to the display width;
						// wider ones are left as they are.
						if (bm.getWidth() < display.getWidth()) {
							bm = Utils.ResizeBitmap(
									bm,
									display.getWidth());
						}

						imgview.setDrawable(new BitmapDrawable(bm));
						// A new ZoomState per image, so the earlier zoom and pan do not carry
						// over.
						mZoomState = new ZoomState();
						imgview.setZoomState(mZoomState);

						resetZoomState();

						// The view is told the screen size so it can place the image initially.
						imgview.setInitPos(display.getWidth(),
								display.getHeight());
						imgview.setVisibility(View.VISIBLE);

					}
				}

				break;
			case 2:
				if (!destroy) {
					new AlertDialog.Builder(EditSendImg.this).setTitle(
							R.string.prompt).setMessage(
							R.string.img_download_fail).setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									// Confirming a failed download closes the screen, since there
									// is nothing to show.
									finish();
								}
							}).show();
				}

				break;
			case 3:
				if (!destroy) {
					new AlertDialog.Builder(EditSendImg.this).setTitle(
							R.string.prompt).setMessage(
							R.string.net_not_available).setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// No network only dismisses the notice; whatever image was
									// shown stays.
									dialog.cancel();

								}
							}).show();
				}

				break;
			}
		}

	};

	public static Drawable drawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Decodes a large image with a sample size chosen from the file length in bytes. Files under 1
	 * MiB load at full size, files under 2 MiB at 2, and anything larger at 3. Example: a
	 * 1,500,000-byte file uses 2, so each side is halved and a quarter of the pixels are kept.
	 * Returns null for a null or empty path or a missing file.
	 */
	public static Bitmap fitSizeBigImg(String str) {
		if (str == null || str.length() < 1) {
			return null;
		}
		File file = new File(str);
		if (!file.exists()) {
			return null;
		}
		WeakReference<Bitmap> bm;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (file.length() < 20480) {
			opts.inSampleSize = 1;
		} else if (file.length() < 51200) {
			opts.inSampleSize = 1;
		} else if (file.length() < 307200) {
			opts.inSampleSize = 1;
		} else if (file.length() < 819200) {
			opts.inSampleSize = 1;
		} else if (file.length() < 1048576) {
			opts.inSampleSize = 1;
		} else if (file.length() < 2097152) {
			opts.inSampleSize = 2;
		} else {
			opts.inSampleSize = 3;
		}
		// decodeFile returns null for an unreadable file, so null also means the decode failed.
		bm = new WeakReference<Bitmap>(BitmapFactory.decodeFile(file.getPath(),
				opts));
		return bm.get();
	}

	/**
	 * Same contract as fitSizeBigImg, but it shrinks sooner: 2 from 300 KiB, 4 from 800 KiB, 6
	 * from 1 MiB, 7 from 2 MiB.
	 */
	public static Bitmap fitSizeImg(String str) {
		if (str == null || str.length() < 1) {
			return null;
		}
		File file = new File(str);
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// For example a 900,000-byte file is at least 819,200 but under 1,048,576, so it uses 4:
		// each side a quarter, one sixteenth of the pixels.
		if (file.length() < 20480) {
			opts.inSampleSize = 1;
		} else if (file.length() < 51200) {
			opts.inSampleSize = 1;
		} else if (file.length() < 307200) {
			opts.inSampleSize = 1;
		} else if (file.length() < 819200) {
			opts.inSampleSize = 2;
		} else if (file.length() < 1048576) {
			opts.inSampleSize = 4;
		} else if (file.length() < 2097152) {
			opts.inSampleSize = 6;
		} else {
			opts.inSampleSize = 7;
		}
		WeakReference<Bitmap> bm = new WeakReference<Bitmap>(BitmapFactory
				.decodeFile(file.getPath(), opts));

		return bm.get();
	}

	/**
	 * Looks for any stored message with the same URL whose big image is already on disk, and
	 * returns the first one that decodes. The cursor is closed on both the early return and the
	 * fall-through.
	 */
	private Bitmap receiveSameImg(String url) {
		// Another message with the same URL may already have its big image on disk, which saves a
		// download.
		Cursor cur = getContentResolver().query(TxDB.Messages.CONTENT_URI,
				null, "msg_url=?", new String[] { url }, null);
		Bitmap bmp = null;
		TXMessage msg;
		while (cur.moveToNext()) {
			msg = TXMessage.fetchOneMsg(cur);
			// Each row's big image is read from avatar/<msg_id>_big.jpg through getBigImg.
			bmp = getBigImg(msg.msg_id);
			if (bmp != null) {
				cur.close();
				return bmp;
			}
		}
		cur.close();
		return null;
	}

	/**
	 * Centres the pan at (0.5, 0.5). The bundled-resource id shows at zoom 1, every other image at
	 * 1.5. Observers are notified last, so the view redraws once with all three values set.
	 */
	private void resetZoomState() {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		imgview.getWidth();
		// This id is the one shown from a bundled drawable in onCreate.
		if (msgid == 9999999) {
			mZoomState.setZoom(1f);
		} else {
			mZoomState.setZoom(1.5f);
		}
		mZoomState.notifyObservers();
	}

	/**
	 * Runs the socket download on the shared executor, off the main thread. Only onDownloadFinish
	 * reports back, as message 1; the other callbacks do nothing.
	 */
	public void dowloadBigImg(final String url, final long msgid) {
		Utils.executorService.submit(new Runnable() {

			@Override
			public void run() {
				SocketClient client = new SocketClient();
				client.setMode(SocketClient.DOWNLOAD_BIG_IMG);
				// Set up from the msgid passed in, the same id getBigImg later reads back in
				// message 1.
				client.setFileType(SocketClient.FILE_TYPE_AVATAR);
				client.setId(msgid);
				client.setContext(EditSendImg.this);
				client.setSocketListener(new SocketListener() {

					@Override
					public void onStartUpload() {

					}

					@Override
					public void onStartDownload() {

					}

					@Override
					public void onDownloadFinish(TXMessage msg) {
						// Message 1 carries nothing; the handler reads the file back by msgid.
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}

					@Override
					public void downloadProgress(int percent) {

					}

					@Override
					public void dataException(TXMessage msg) {
						// Message 2 shows the failure dialog, which closes the screen when
						// confirmed.
						handler.sendEmptyMessage(2);
					}
				});
				client.download(url);
			}
		});
	}

	/**
	 * Reads <storage>/avatar/<id>_big.jpg. Returns null when there is no storage path, when the
	 * file is missing, or when decoding throws.
	 */
	public Bitmap getBigImg(long id) {
		String storagePath = Utils.getStoragePath(this);
		if (Utils.isNull(storagePath)) {
			return null;
		} else {
			Bitmap bm = null;
			StringBuffer filebuf = new StringBuffer(storagePath).append(
					"/avatar/").append(id).append("_big.jpg");
			try {
				File file = new File(filebuf.toString());
				if (!file.exists()) {
					return null;
				}
				// Decoded at the big-image resolution, the same setting the other viewers here
				// use.
				bm = Utils.fitSizeAutoImg(filebuf.toString(), Utils.big_image_resolution);

				WeakReference<Bitmap> temp = new WeakReference<Bitmap>(bm);
				bm = temp.get();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return bm;
		}

	}

	public Bitmap getBitmap(Bitmap src) {
		WeakReference<Bitmap> bm = new WeakReference<Bitmap>(src);
		return bm.get();
	}

	/**
	 * OutOfMemoryError is caught as well, so an image too large to decode yields null instead of
	 * crashing.
	 */
	public Bitmap getImgByPath(String str) {
		Bitmap bitmap = null;
		// A null path gives null without touching storage.
		if (str == null) {
			return null;
		} else {
			try {
				bitmap = Utils.fitSizeAutoImg(str, Utils.big_image_resolution);
				if (bitmap == null) {
					return null;
				}
				WeakReference<Bitmap> temp = new WeakReference<Bitmap>(bitmap);
				bitmap = temp.get();
			} catch (Exception e) {
				bitmap = null;
			} catch (OutOfMemoryError e) {
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * data is only checked for null; the bitmap comes from selectImgPath.
	 */
	public Bitmap getSelectSendImg(Intent data) {
		Bitmap bm = null;
		if (data == null) {
			return null;
		}
		try {
			bm = fitSizeImg(selectImgPath);
			WeakReference<Bitmap> ref = new WeakReference<Bitmap>(bm);
			bm = ref.get();
		} catch (Exception e) {
			e.printStackTrace();
			bm = null;
		}
		return bm;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The bare Activity base needs the registration done here.
		TxData.addActivity(this);
		display = getWindowManager().getDefaultDisplay();
		// A window feature must be requested before setContentView adds content, so this call has
		// to stay above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.editimage);
		Intent intent = getIntent();
		imgview = (TouchZoomView) findViewById(R.id.img_src);
		// Created before any branch, so the handler and every branch can cancel it safely.
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		// 发送前看要发的图(local)，或看消息中的图(txMessage)
		if (intent.getStringExtra("local") != null) {
			// The "local" extra takes priority over "txMessage"; each mode returns without running
			// the avatar path.
			showSendImg(intent.getStringExtra("local"));
			return;
		}
		if (intent.hasExtra("txMessage")) {
			showMsgImg(intent.getParcelableExtra("txMessage"));
			return;
		}

		// Without the extra the id is -1 and the paths end in -1.
		userid = intent.getLongExtra("userid", -1);
		biglocal = intent.getStringExtra("user_url");
		// local is the big image path and thumbPath the thumbnail path, both derived from the same
		// id.
		msgid = userid;
		StringBuffer filebuf = new StringBuffer().append(Utils.getStoragePath(this))
				.append("/avatar/").append(msgid).append("_big.jpg");
		StringBuffer thumbBuf = new StringBuffer().append(Utils.getStoragePath(this))
		.append("/avatar/").append(msgid).append(".jpg");
		local = filebuf.toString();
		String thumbPath = thumbBuf.toString();
		// The "user_url" extra is both the download URL and the key for the same-URL lookup.
		imgpath = biglocal;
		// This id is shown from a bundled drawable and never touches storage or the network.
		if (msgid == 9999999) {
			bm = getBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tuixin_manager_320));
			imgview.setDrawable(new BitmapDrawable(bm));
			mZoomState = new ZoomState();
			imgview.setZoomState(mZoomState);

			resetZoomState();

			imgview.setInitPos(display.getWidth(), display.getHeight());
			imgview.setVisibility(View.VISIBLE);
		} else if (!Utils.isNull(local)) {
			// The big file is tried first; only if it cannot be decoded is the thumbnail used.
			bm = getImgByPath(local);
			// No big image yet: show the thumbnail now and fetch the big one. Message 1 replaces
			// the thumbnail when the download completes.
			if (bm == null) {
				bm = Utils.fitSizeAutoImg(thumbPath, Utils.big_image_resolution);
			}
			// Reached when the big file is missing but a thumbnail decoded: it is shown at once,
			// then either the no-network notice or a download follows.
			if (bm != null && !new File(local).exists()) {
				if (bm.getWidth() < display.getWidth()) {
					bm = Utils.ResizeBitmap(
							bm,
							display.getWidth());
				}
				imgview.setDrawable(new BitmapDrawable(bm));
				mZoomState = new ZoomState();
				imgview.setZoomState(mZoomState);

				resetZoomState();

				imgview.setInitPos(display.getWidth(), display.getHeight());
				imgview.setVisibility(View.VISIBLE);
				progress.cancel();
				if (Utils.getNetworkType(this) == 0) {
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
					progress.cancel();
					return;
				} else {
					dowloadBigImg(imgpath, msgid);
				}	
				return;
			}
			// The big file exists and decoded, so it is shown and no download starts.
			if (bm != null) {

				if (bm.getWidth() < display.getWidth()) {
					bm = Utils.ResizeBitmap(
							bm,
							display.getWidth());
				}

				imgview.setDrawable(new BitmapDrawable(bm));
				mZoomState = new ZoomState();
				imgview.setZoomState(mZoomState);

				resetZoomState();

				imgview.setInitPos(display.getWidth(), display.getHeight());
				imgview.setVisibility(View.VISIBLE);
				progress.cancel();
			} else {
				// The earlier dialog is replaced with a fresh one before the downloading message
				// is shown.
				if (progress != null) {
					progress.cancel();
					progress = new ProgressDialog(this);
				}
				progress.setMessage(getString(R.string.img_downloading));
				progress.show();


				// Without network, message 3 shows a notice and the dialog is dismissed here.
				if (Utils.getNetworkType(this) == 0) {
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
					progress.cancel();
				}else{
					dowloadBigImg(imgpath, msgid);
				}	
			}
		} else {
			// Big image first, then another message with the same URL, then the thumbnail with a
			// download.
			bm =  getBigImg(msgid);		
			if (bm == null) {
				bm =receiveSameImg(imgpath);
			}
			if (bm != null) {
				if (bm.getWidth() < display.getWidth()) {
					bm = Utils.ResizeBitmap(
							bm,
							display.getWidth());
				}
				imgview.setDrawable(new BitmapDrawable(bm));
				mZoomState = new ZoomState();
				imgview.setZoomState(mZoomState);

				resetZoomState();

				imgview.setInitPos(display.getWidth(), display.getHeight());
				imgview.setVisibility(View.VISIBLE);
				progress.cancel();
			} else {
				// Falls back to the thumbnail decoded by file size, then downloads the big image
				// unless there is no network.
				bm = fitSizeBigImg(thumbPath);
			
				if ( bm .getWidth() < display.getWidth()) {
					bm = Utils.ResizeBitmap(
							bm,
							display.getWidth());
				}
				imgview.setDrawable(new BitmapDrawable(bm));
				mZoomState = new ZoomState();
				imgview.setZoomState(mZoomState);

				resetZoomState();

				imgview.setInitPos(display.getWidth(), display.getHeight());
				imgview.setVisibility(View.VISIBLE);
				progress.cancel();

				if (Utils.getNetworkType(this) == 0) {
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
					progress.cancel();
				}else{
					dowloadBigImg(imgpath, msgid);
				}	
			}
		}
	}

	private void showImg(Bitmap b) {
		// A null image leaves whatever is already shown.
		if (b == null) {
			return;
		}
		// Narrower images are widened to the screen width; wider ones are kept as they are.
		bm = b.getWidth() < display.getWidth() ? Utils.ResizeBitmap(b, display.getWidth()) : b;
		imgview.setDrawable(new BitmapDrawable(bm));
		mZoomState = new ZoomState();
		imgview.setZoomState(mZoomState);
		resetZoomState();
		imgview.setInitPos(display.getWidth(), display.getHeight());
		imgview.setVisibility(View.VISIBLE);
	}

	/**
	 * 要发的图：点发送时返回它的路径srcurl。
	 */
	private void showSendImg(final String path) {
		showImg(getImgByPath(path));
		View send = findViewById(R.id.editimg_send);
		send.setVisibility(View.VISIBLE);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns the same path it was given; the chat room reads "srcurl" for request 7.
				setResult(RESULT_OK, new Intent().putExtra("srcurl", path));
				finish();
			}
		});
	}

	/**
	 * 消息中的图：自己发的原图，或收到的大图(image/<msg_id>_big)；没有大图时先显示缩略图，再下载大图。
	 */
	private void showMsgImg(TXMessage m) {
		// Shows msg_path first: the sender's original, or the received thumbnail.
		showImg(getImgByPath(m.msg_path));
		// Own messages and messages without a URL have nothing bigger to fetch.
		if (m.was_me || Utils.isNull(m.msg_url)) {
			return;
		}
		// The third colon-separated field of msg_url supplies the file extension; for example a
		// last field ending in .png gives image/<msg_id>_big.png.
		String path = m.msg_url.split(":")[2];
		String big = Utils.getStoragePath(this) + "/image/" + m.msg_id + "_big" + path.substring(path.lastIndexOf("."));
		if (new File(big).exists()) {
			showImg(getImgByPath(big));
		} else if (Utils.getNetworkType(this) == 0) {
			handler.sendEmptyMessage(3);
		} else {
			progress.setMessage(getString(R.string.img_downloading));
			progress.show();
			final SocketClient client = new SocketClient();
			client.setMode(SocketClient.DOWNLOAD_BIG_IMG);
			client.setFileType(SocketClient.FILE_TYPE_IMAGE);
			client.setId(m.msg_id);
			client.setContext(this);
			client.setSocketListener(new SocketListener() {
				public void onStartUpload() {
				}

				public void onStartDownload() {
				}

				public void onDownloadFinish(TXMessage msg) {
					// Runs on the main thread; the image read from client.getPath() is shown only
					// if the screen still exists.
					runOnUiThread(new Runnable() {
						public void run() {
							progress.cancel();
							if (!destroy) {
								showImg(getImgByPath(client.getPath()));
							}
						}
					});
				}

				public void downloadProgress(int percent) {
				}

				public void dataException(TXMessage msg) {
					// Message 2 shows the failure dialog, which closes the screen when confirmed.
					handler.sendEmptyMessage(2);
				}
			});
			client.download(m.msg_url);
		}
	}

	@Override
	protected void onDestroy() {
		// Recycling here frees the bitmap memory; the view lets go of it first, so a frame drawn
		// after this never touches a recycled bitmap. The download dialog is dismissed with the
		// window. destroy is then set so pending handler messages become no-ops.
		TuixinService.activityState.remove(TAG);
		imgview.setDrawable(null);
		progress.dismiss();
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		destroy = true;
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu does nothing; Back finishes. Both keys still go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a dialog for a non-blank "notify" extra, and a second-login dialog when the "msg"
	 * extra is "otherlogin".
	 */
	public class MsgHelperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String notify = intent.getStringExtra("notify");
			String content = "";
			String[] title = null;
			if (notify != null && notify.trim().length() != 0) {
				// The notice is split on a separator character: the first part is the message and
				// the second, if present, the title; for example "A", separator, "B" gives message
				// A and title B.
				title = notify.split("\ufffd");
				if (title.length > 0) {
					content = title[0];
				}
				AlertDialog.Builder notifyBuilder = new AlertDialog.Builder(
						EditSendImg.this);
				if (title.length > 1) {
					notifyBuilder.setTitle(title[1]);
				}
				notifyBuilder
						.setMessage(content)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).show();
			}
			String msg = intent.getStringExtra("msg");
			// Both buttons dismiss the dialog, but only the negative one restarts the package.
			if ("otherlogin".equals(msg)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
				EditSendImg.this);
				builder.setTitle(R.string.other_login_title);
				builder.setMessage(R.string.other_login);
				builder.setPositiveButton(R.string.login_retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
								am.restartPackage(getPackageName());
							}
						});
				builder.show();
			}
		}
	}

	protected void onStart() {
		// The null check prevents a second registration. onStop clears the field so the next
		// onStart registers again.
		if (msgreceiver == null) {
			msgreceiver = new MsgHelperReceiver();
			IntentFilter filter = new IntentFilter();
			// Only this one action is delivered to the receiver.
			filter.addAction("com.tuixin11.sms.msghelper.msg");
			registerReceiver(msgreceiver, filter);
		}
		super.onStart();
	}

	protected void onStop() {
		if (msgreceiver != null) {
			unregisterReceiver(msgreceiver);
			msgreceiver = null;
		}
		super.onStop();
	}

}
