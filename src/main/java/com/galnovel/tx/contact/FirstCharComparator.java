/*
 * Comparator over Contact pinyin, case-insensitive at a single position.
 */
package com.galnovel.tx.contact;

import java.util.Comparator;

/**
 * 按姓名拼音中第index个字母排序(不分大小写)，拼音较短的在前。
 */
public class FirstCharComparator implements Comparator<Contact> {
	private int index;

	public FirstCharComparator(int index) {
		this.index = index;
	}

	@Override
	public int compare(Contact c1, Contact c2) {
		String s1 = c1.getPinyin() == null ? "" : c1.getPinyin();
		String s2 = c2.getPinyin() == null ? "" : c2.getPinyin();
		// If either pinyin is too short, length decides. With index 3, "li" against "zhang" gives
		// 2 - 5 = -3, so "li" sorts first.
		if (s1.length() <= index || s2.length() <= index) {
			return s1.length() - s2.length();
		}
		return Character.toUpperCase(s1.charAt(index)) - Character.toUpperCase(s2.charAt(index));
	}
}
