/*
 * Draws a horizontal progress bar with one line of text centred over it; setText stores the string
 * and asks for a redraw, and onDraw paints the text after the bar.
 */
package com.galnovel.tx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 横向进度条，中间写着文字(资料完整度)。
 */
public class ProgressTextBar extends ProgressBar {
	private String text = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProgressTextBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Text size is 12 density-independent pixels, so at density 2 it is 24 px.
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public synchronized void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Ascent is negative, so (height - ascent - descent) / 2 is the baseline that centres the
		// glyphs; e.g. height 20, ascent -11 and descent 3 give 14.
		canvas.drawText(text, getWidth() / 2, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
	}
}
