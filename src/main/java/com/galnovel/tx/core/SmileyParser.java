/*
 * Turns smiley codes in text into ImageSpans using one regex built from all the codes. The
 * constructor reads the two array resources in step, so entry i of the codes must match entry i of
 * the images. addSmileySpans then looks up each match in the map to get its drawable.
 */
package com.galnovel.tx.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.galnovel.tx.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情代码换成表情图片；代码和图片是两个一一对应的数组资源。
 */
public class SmileyParser {
	private Context context;
	private int[] smileyRes;
	private HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>();
	private Pattern pattern;
	private float scale = 1f;

	public SmileyParser(Context context, int textsArrayRes, int imagesArrayRes) {
		this.context = context;
		String[] texts = context.getResources().getStringArray(textsArrayRes);
		TypedArray images = context.getResources().obtainTypedArray(imagesArrayRes);
		smileyRes = new int[texts.length];
		for (int i = 0; i < texts.length; i++) {
			// 0 when the image array has no resource at position i.
			smileyRes[i] = images.getResourceId(i, 0);
			smileyToRes.put(texts[i], smileyRes[i]);
		}
		// recycle gives the TypedArray back, so it must not be used after this line.
		images.recycle();
		// 长的代码先匹配，如"O:-)"不会被当成"O"加":-)"
		String[] sorted = texts.clone();
		Arrays.sort(sorted, new Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		StringBuilder regex = new StringBuilder();
		for (String s : sorted) {
			// Pattern.quote makes characters such as ")" literal. With ":)" and ":))", the quoted
			// ":))" comes first in the alternation, so the text ":))" becomes a single smiley.
			regex.append(regex.length() > 0 ? "|" : "").append(Pattern.quote(s));
		}
		pattern = Pattern.compile(regex.toString());
	}

	public static int getDefaultSmileyResource() {
		return R.drawable.smiley_smile;
	}

	public int getSmileyResource(int position) {
		return smileyRes[position];
	}

	/**
	 * 聊天界面里(高密度屏的输入框)表情画大一半。
	 */
	public void setInChatView(boolean inChatView) {
		scale = inChatView ? 1.5f : 1f;
	}

	public CharSequence addSmileySpans(String text) {
		return addSmileySpans(text, true, 0);
	}

	/**
	 * inLine为true(输入框、资料)时表情与行底对齐，否则(消息气泡、名字)与基线对齐；
	 * maxLen大于0时只显示前maxLen个字，后面接"..."。
	 */
	public CharSequence addSmileySpans(String text, boolean inLine, int maxLen) {
		if (text == null) {
			return "";
		}
		// Truncation happens before matching, so a code cut off by the limit stays as plain text.
		// For example, maxLen 5 turns "abcdefg" into "abcde...".
		if (maxLen > 0 && text.length() > maxLen) {
			text = text.substring(0, maxLen) + "...";
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			Drawable d = context.getResources().getDrawable(smileyToRes.get(matcher.group()));
			// The size scales from the drawable's own size; a 40-pixel image becomes 60 pixels in
			// the chat view.
			d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * scale), (int) (d.getIntrinsicHeight() * scale));
			builder.setSpan(new ImageSpan(d, inLine ? ImageSpan.ALIGN_BOTTOM : ImageSpan.ALIGN_BASELINE), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
