/*
 * Lays out an EllipsizingTextView capped at two lines in a 300x600 box and draws it. It then
 * checks the text the view ends up holding and how often its ellipsize listeners were told.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EllipsizingTextViewTest {

	/**
	 * A fresh view is built per call, and every listener callback is appended to told. The full
	 * measure, layout and draw pass runs so any cutting the view does has happened before its text
	 * is read.
	 */
	private EllipsizingTextView show(String text, List<Boolean> told) {
		EllipsizingTextView view = new EllipsizingTextView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "2").build());
		view.addEllipsizeListener(told::add);
		view.setLayoutParams(new ViewGroup.LayoutParams(300, 600));
		view.setText(text);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 600);
		view.draw(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)));
		return view;
	}

	@Test
	public void longTextIsCutAtAWordAndShortTextStaysWhole() {
		List<Boolean> told = new ArrayList<Boolean>();
		StringBuilder text = new StringBuilder();
		// Sixty tokens "word0 " through "word59 " give far more text than two 300-pixel lines can
		// hold.
		for (int i = 0; i < 60; i++) {
			text.append("word").append(i).append(' ');
		}
		String full = text.toString().trim();
		EllipsizingTextView view = show(full, told);
		String shown = view.getText().toString();
		assertTrue(view.isEllipsized());
		assertEquals(1, told.size());
		assertTrue(told.get(0));
		assertTrue(shown.endsWith("..."));
		// The three-character "..." is stripped. The rest must be a prefix of the full text,
		// shorter than it, and followed there by a space, so the cut fell between words. For
		// example, kept "word0 word1" requires full.charAt(11) == ' '.
		String kept = shown.substring(0, shown.length() - 3);
		assertTrue(full.startsWith(kept));
		assertTrue(kept.length() < full.length());
		assertEquals(' ', full.charAt(kept.length()));

		// The list is cleared so that the short-text case proves no callback at all. Exactly one
		// true callback was expected for the long text.
		told.clear();
		view = show("short words", told);
		assertEquals("short words", view.getText().toString());
		assertFalse(view.isEllipsized());
		assertTrue(told.isEmpty());
	}
}
