/*
 * Shows a fetched bitmap in an optional ImageView and falls back to a fixed image on failure.
 */
package com.galnovel.tx.callbacks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.galnovel.tx.utils.AsyncCallback;

/**
 * 把取到的头像放进ImageView；取不到时显示nonePhoto或defaultResId。view可为null，下载还没完成时
 * 报来的null图片不改变显示。
 */
public class ImageViewCallback implements AsyncCallback<Bitmap> {
	private ImageView view;
	private int defaultResId;
	/**
	 * Null unless the four-argument constructor was used; when set, onFailure shows it instead of
	 * defaultResId.
	 */
	private Drawable nonePhoto;

	public ImageViewCallback(ImageView view, int defaultResId) {
		this.view = view;
		this.defaultResId = defaultResId;
	}

	public ImageViewCallback(ImageView view, int defaultResId, boolean verChanged, Drawable nonePhoto) {
		this(view, defaultResId);
		this.nonePhoto = nonePhoto;
	}

	@Override
	public void onSuccess(Bitmap result, long id) {
		if (view != null && result != null) {
			view.setImageBitmap(result);
		}
	}

	@Override
	public void onFailure(Throwable error, long id) {
		// Without a view, a failure has nothing to show.
		if (view == null) {
			return;
		}
		if (nonePhoto != null) {
			view.setImageDrawable(nonePhoto);
		} else {
			view.setImageResource(defaultResId);
		}
	}
}
