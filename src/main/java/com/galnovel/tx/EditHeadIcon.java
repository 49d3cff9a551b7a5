/*
 * Crops the chosen image to a centred square, scales it to 120 px and shows it. OK uploads it with
 * a 48 px icon through SocketClient while a timed dialog waits. On success it stores the returned
 * URL as avatar_url, caches the bitmap under the user id, calls sendUserInforChange and returns
 * the bitmap in GIVE_IMG; on failure it shows a toast and stays open. Cancel just closes.
 */
package com.galnovel.tx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.callbacks.UploadListener;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.ImageLoader;
import com.galnovel.tx.utils.Utils;

/**
 * 自己的头像：把选中的图片(相册或拍照)截成正方形，上传到头像服务器，记下它的地址(avatar_url)，返回截好的图。
 */
public class EditHeadIcon extends BaseActivity implements View.OnClickListener {
	/** 图片路径 */
	public static final String GET_IMG_PATH = "img_path";
	/** 图片来自哪里：PHOTO_COME 拍照，PIC_COME 相册 */
	public static final String STATE_COME = "state_come";
	public static final int PHOTO_COME = 1;
	public static final int PIC_COME = 2;
	/** 返回的头像(Bitmap) */
	public static final String GIVE_IMG = "give_img";

	private static final int HEAD_SIZE = 120;
	private static final int ICON_SIZE = 48;

	private Bitmap head;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_head_icon);
		// A missing path or failed decode shows a toast and closes before any view is set.
		Bitmap src = Utils.fitSizeAutoImg(getIntent().getStringExtra(GET_IMG_PATH), Utils.big_image_resolution);
		if (src == null) {
			Toast.makeText(this, R.string.userinfo_upload_failed_unknow, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The square side is the shorter edge, centred; for example 640 × 480 gives side 480, x
		// offset 80 and y offset 0.
		int side = Math.min(src.getWidth(), src.getHeight());
		head = Bitmap.createScaledBitmap(Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2,
				side, side), HEAD_SIZE, HEAD_SIZE, true);
		((ImageView) findViewById(R.id.head_img)).setImageBitmap(head);
		findViewById(R.id.head_ok).setOnClickListener(this);
		findViewById(R.id.head_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.head_cancel) {
			finish();
			return;
		}
		// A wait dialog stays up during the upload; 30000 is passed as its time.
		showDialogTimer(this, 0, R.string.head_uploading, 30000).show();
		final SocketClient client = new SocketClient();
		client.setFileType(SocketClient.FILE_TYPE_AVATAR);
		client.setFileName("head.jpg");
		client.setContext(this);
		client.setUploadListener(new UploadListener() {
			public void uploadFinish(final int resultCode) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The callback may run off the main thread; a non-OK result passes null,
						// which uploaded treats as failure.
						uploaded(resultCode == SocketClient.RESULT_OK ? client.getFileUrl() : null);
					}
				});
			}
		});
		client.uploadImage(head, Bitmap.createScaledBitmap(head, ICON_SIZE, ICON_SIZE, true));
	}

	private void uploaded(String url) {
		// A result arriving after the screen is closing is ignored.
		if (isFinishing()) {
			return;
		}
		cancelDialogTimer();
		if (url == null) {
			Toast.makeText(this, R.string.head_upload_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		// The URL is committed before the cache and change notice, so later reads of avatar_url
		// see the new value.
		getEditor().putString("avatar_url", url).commit();
		ImageLoader.getInstance(this).cacheBitmap(txData.getUserID(), head);
		SocketHelper.getSocketHelper(txData).sendUserInforChange();
		setResult(RESULT_OK, new Intent().putExtra(GIVE_IMG, head));
		finish();
	}
}
