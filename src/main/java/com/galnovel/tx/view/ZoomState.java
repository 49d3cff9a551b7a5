/*
 * Observable holder of pan and zoom for the image viewer. Each setter marks the state changed only
 * when its value differs, and observers hear of it only after notifyObservers is called.
 */
package com.galnovel.tx.view;

import java.util.Observable;

/**
 * 看图的缩放和位置：pan为图上对着屏幕中心的点(0到1)，zoom为在适合屏幕的大小上再放大的倍数。
 */
public class ZoomState extends Observable {
	private float mPanX;
	private float mPanY;
	private float mZoom = 1f;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}
}
