/*
 * A TextView that does its own end truncation by keeping the caller's full text and showing a
 * shortened copy that ends in an ellipsis and fits the line limit. Text change callbacks record
 * the full text and mark it stale, as setMaxLines does. The next onDraw rebuilds the shown text
 * through resetText. Listeners hear only when the truncated state flips.
 */
package com.galnovel.tx;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {
	private static final String ELLIPSIS = "...";

	public interface EllipsizeListener {
		void ellipsizeStateChanged(
				boolean ellipsized);
	}

	private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
	private boolean isEllipsized;
	private boolean isStale;
	/**
	 * True only around resetText's own setText, so that onTextChanged keeps fullText as the
	 * caller's text rather than the truncated copy.
	 */
	private boolean programmaticChange;
	private String fullText;
	/**
	 * -1 or 0 (never set) means no limit. Kept here so resetText can read the limit the caller set.
	 * It has no initializer, which would run after TextView's constructor and undo the limit that
	 * the constructor set from the layout's maxLines.
	 */
	private int maxLines;
	private float lineSpacingMultiplier = 1.0f;
	private float lineAdditionalVerticalPadding = 0.0f;

	public EllipsizingTextView(final Context context) {
		super(context);
	}

	public EllipsizingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Lays text out with the view's paint, its width minus horizontal padding, and its line
	 * spacing, so the line breaks follow the ones the view draws.
	 */
	private Layout createWorkingLayout(String workingText) {

		return new StaticLayout(workingText, getPaint(), getWidth()
				- getPaddingLeft() - getPaddingRight(),
				Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
				lineAdditionalVerticalPadding, false );
	}

	private void resetText() {
		int maxLines = getMaxLines();
		String workingText = fullText;
		boolean ellipsized = false;
		if (maxLines != -1) {
			Layout layout = createWorkingLayout(workingText);
			if (layout.getLineCount() > maxLines) {

				// Keeps the characters of the first maxLines lines: with maxLines 2 and four
				// laid-out lines, it keeps the text up to the end of line index 1.
				workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
				// Drops trailing words until the text plus ellipsis fits; a last word with no
				// spaces stays even if it still overflows.
				while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
					int lastSpace = workingText.lastIndexOf(' ');
					if (lastSpace == -1) {
						break;
					}
					workingText = workingText.substring(0, lastSpace);
				}
				workingText = workingText + ELLIPSIS;
				ellipsized = true;
			}
		}
		if (!workingText.equals(getText())) {
			programmaticChange = true;
			try {
				setText(workingText);
			} finally {
				programmaticChange = false;
			}
		}
		isStale = false;
		// Listeners are told only when the state changes, not on every recompute.
		if (ellipsized != isEllipsized) {
			isEllipsized = ellipsized;
			for (EllipsizeListener listener : ellipsizeListeners) {
				listener.ellipsizeStateChanged(ellipsized);
			}
		}
	}

	public void addEllipsizeListener(
			final EllipsizeListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		ellipsizeListeners.add(listener);
	}

	public int getMaxLines() {
		return maxLines == 0 ? -1 : maxLines;
	}

	public boolean isEllipsized() {
		return isEllipsized;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (isStale) {

			// Calls the superclass directly because this class's override ignores every call,
			// which clears built-in truncation so only resetText shortens the text.
			super.setEllipsize(null);
			resetText();
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		if (!programmaticChange) {
			fullText = text.toString();
			isStale = true;
		}
	}

	public void removeEllipsizeListener(
			final EllipsizeListener listener) {
		ellipsizeListeners.remove(listener);
	}

	/**
	 * Ignored, so callers cannot turn the platform's own ellipsizing back on.
	 */
	@Override
	public void setEllipsize(final TextUtils.TruncateAt where) {
	}

	@Override
	public void setLineSpacing(final float add, final float mult) {

		this.lineAdditionalVerticalPadding = add;
		this.lineSpacingMultiplier = mult;
		super.setLineSpacing(add, mult);
	}

	@Override
	public void setMaxLines(final int maxlines) {
		super.setMaxLines(maxlines);
		this.maxLines = maxlines;
		isStale = true;
	}
}
