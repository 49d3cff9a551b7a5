/*
 * Shows a drawable that one finger pans and two fingers zoom, keeping pan and zoom in a shared
 * ZoomState that this view observes. Touch handling writes new values into the state and then
 * calls notifyObservers, whose update callback invalidates the view. onDraw then works out the
 * drawable's bounds from the state and the view size. Nothing draws or reacts to touch until both
 * setDrawable and setZoomState have been called; setInitPos gives a size to use before layout.
 */
package com.galnovel.tx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * 可缩放的看图：一个手指拖动，两个手指缩放，改动记入ZoomState。
 */
public class TouchZoomView extends View implements Observer {
	private Drawable mDrawable;
	private ZoomState mState;
	/**
	 * Fallback size that viewW and viewH use while getWidth or getHeight is still 0.
	 */
	private int mInitW, mInitH;
	/**
	 * Last touch point for panning and last finger distance for zooming, replaced after every move
	 * so each step applies only the change since the previous event.
	 */
	private float mLastX, mLastY, mLastDist;

	public TouchZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawable(Drawable d) {
		mDrawable = d;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Unregistering from the old state stops its changes from redrawing this view.
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	/** 还没有布局时按屏幕大小计算 */
	public void setInitPos(int screenW, int screenH) {
		mInitW = screenW;
		mInitH = screenH;
	}

	public void update(Observable o, Object arg) {
		invalidate();
	}

	private int viewW() {
		return getWidth() > 0 ? getWidth() : mInitW;
	}

	private int viewH() {
		return getHeight() > 0 ? getHeight() : mInitH;
	}

	/** 图上一个像素在屏幕上的大小 */
	private float scale() {
		int bw = mDrawable.getIntrinsicWidth(), bh = mDrawable.getIntrinsicHeight();
		// Fit-to-view scale times zoom: a 200x100 image in a 400x400 view fits at min(2, 4) = 2,
		// and zoom 1.5 gives 3 screen pixels per image pixel.
		return Math.min((float) viewW() / bw, (float) viewH() / bh) * mState.getZoom();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDrawable == null || mState == null || mDrawable.getIntrinsicWidth() <= 0) {
			return;
		}
		float s = scale();
		int w = (int) (mDrawable.getIntrinsicWidth() * s), h = (int) (mDrawable.getIntrinsicHeight() * s);
		// Pan is the fraction of the image that sits at the view centre; with a view 400 wide, w
		// 600 and panX 0.5, left = 200 - 300 = -100.
		int left = (int) (viewW() / 2 - mState.getPanX() * w), top = (int) (viewH() / 2 - mState.getPanY() * h);
		mDrawable.setBounds(left, top, left + w, top + h);
		mDrawable.draw(canvas);
	}

	private static float dist(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (mDrawable == null || mState == null || mDrawable.getIntrinsicWidth() <= 0) {
			return false;
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = e.getX();
			mLastY = e.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastDist = dist(e);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When one of two fingers lifts, the remaining finger becomes the pan anchor so the
			// next move does not jump.
			mLastX = e.getX(1 - e.getActionIndex());
			mLastY = e.getY(1 - e.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1) {
				float d = dist(e);
				// Zoom scales by the ratio of new to old finger distance and is clamped to 0.5..5.
				mState.setZoom(Math.max(0.5f, Math.min(5f, mState.getZoom() * d / mLastDist)));
				mLastDist = d;
			} else {
				float s = scale();
				// Finger travel divided by the drawn image size gives the change in pan fraction;
				// dragging right lowers panX, so the image follows the finger.
				mState.setPanX(mState.getPanX() - (e.getX() - mLastX) / (mDrawable.getIntrinsicWidth() * s));
				mState.setPanY(mState.getPanY() - (e.getY() - mLastY) / (mDrawable.getIntrinsicHeight() * s));
				mLastX = e.getX();
				mLastY = e.getY();
			}
			// The setters only mark the state as changed; this call is what delivers update to
			// observers.
			mState.notifyObservers();
			break;
		default:
			break;
		}
		return true;
	}
}
