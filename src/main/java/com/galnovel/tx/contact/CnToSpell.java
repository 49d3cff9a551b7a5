/*
 * Converts Chinese text to lowercase pinyin without tones, one character at a time, using
 * pinyin4j.
 */
package com.galnovel.tx.contact;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音(pinyin4j)。
 */
public class CnToSpell {
	/**
	 * Shared format built once in the static block: lowercase, no tone marks, and ü written as v.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 全拼，如"张三"得"zhangsan"；非汉字原样保留，null得""。
	 */
	public static String getFullSpell(String chinese) {
		StringBuilder sb = new StringBuilder();
		if (chinese != null) {
			for (char c : chinese.toCharArray()) {
				String[] pinyin = null;
				try {
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// FORMAT是有效的组合
				}
				// A null or empty array means the character has no pinyin, so it is kept as it is.
				// For a character with several readings, only the first reading is used.
				sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
			}
		}
		return sb.toString();
	}
}
