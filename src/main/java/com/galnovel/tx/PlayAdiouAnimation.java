/*
 * A voice-bubble play icon with two image sets, one for your own messages (right) and one for
 * others' (left); the animated set runs while playing.
 */
package com.galnovel.tx;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 语音条上的播放图标：播放时动画，自己的(右边)和别人的(左边)各一套。
 */
public class PlayAdiouAnimation extends ImageView {

	public PlayAdiouAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAdiouPlayAn(boolean wasMe) {
		// The resource must be an animation-list, because getDrawable is cast to AnimationDrawable
		// before start is called.
		setImageResource(wasMe ? R.drawable.adiou_play_right_an : R.drawable.adiou_play_left_an);
		((AnimationDrawable) getDrawable()).start();
	}

	public void stopAdiouPlayAn(boolean wasMe) {
		// Swapping in the still image replaces the running animation, so no explicit stop call is
		// needed.
		setImageResource(wasMe ? R.drawable.adiou_play_right : R.drawable.adiou_play_left);
	}
}
