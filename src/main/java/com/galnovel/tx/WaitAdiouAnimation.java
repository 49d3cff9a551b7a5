/*
 * TextView that shows a wait animation beside its text. startAdiouPlayAn loads the frame
 * animation, sizes it to its intrinsic bounds, and places it on the left for others' messages or
 * on the right for one's own. stopAdiouPlayAn removes all compound drawables.
 */
package com.galnovel.tx;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 语音气泡：上传、下载时显示等待动画(在气泡左边或右边)。
 */
public class WaitAdiouAnimation extends TextView {

	public WaitAdiouAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAdiouPlayAn(boolean wasMe) {
		AnimationDrawable an = (AnimationDrawable) getResources().getDrawable(R.drawable.adiou_wait_an);
		an.setBounds(0, 0, an.getIntrinsicWidth(), an.getIntrinsicHeight());
		setCompoundDrawables(wasMe ? null : an, null, wasMe ? an : null, null);
		an.start();
	}

	public void stopAdiouPlayAn(boolean wasMe) {
		setCompoundDrawables(null, null, null, null);
	}
}
