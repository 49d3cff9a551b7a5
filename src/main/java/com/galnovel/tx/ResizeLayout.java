/*
 * Root layout that passes every size change to one optional listener, such as when the soft
 * keyboard opens or closes.
 */
package com.galnovel.tx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 聊天室的根布局：大小变化(软键盘弹出、收起)时告诉监听者。
 */
public class ResizeLayout extends RelativeLayout {
	private OnResizeListener mListener;

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs after super, so the layout already has its new size. With no listener set, the
		// change is ignored.
		if (mListener != null) {
			mListener.OnResize(w, h, oldw, oldh);
		}
	}
}
