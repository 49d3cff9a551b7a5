/*
 * Pairs raw text bytes with a MIBenum character set. The String constructor always uses UTF-8
 * (106), and getString decodes by looking the number up in a small table, falling back to UTF-8.
 * extract turns a ';'-separated list into values.
 */
package com.galnovel.tx.mms.pdu;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A text with its character set, given by its MIBenum (106 UTF-8, 0 any).
 */
public class EncodedStringValue {
    /**
     * MIB[i] is the MIBenum for the charset name NAMES[i]; the two arrays must keep the same
     * length and order.
     */
    private static final int[] MIB = { 3, 4, 113, 1000, 2025, 2026 };
    private static final String[] NAMES = { "US-ASCII", "ISO-8859-1", "GBK", "UTF-16BE", "GB2312", "Big5" };

    private final int mCharacterSet;
    private final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharacterSet = charset;
        mData = data;
    }

    public EncodedStringValue(String data) {
        this(106, data.getBytes(StandardCharsets.UTF_8));
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    /**
     * Returns the stored array itself, which the constructor took from the caller, so changes show
     * through.
     */
    public byte[] getTextString() {
        return mData;
    }

    /**
     * E.g. charset 4 decodes as ISO-8859-1; 106, 0, any number not in MIB, or a name the platform
     * lacks decodes as UTF-8.
     */
    public String getString() {
        for (int i = 0; i < MIB.length; i++) {
            if (MIB[i] == mCharacterSet) {
                try {
                    return new String(mData, NAMES[i]);
                } catch (UnsupportedEncodingException e) {
                    break;
                }
            }
        }
        return new String(mData, StandardCharsets.UTF_8);
    }

    /**
     * One value for each non-empty piece of src between ';'; null when there is none.
     */
    public static EncodedStringValue[] extract(String src) {
        // E.g. "a;;b" gives two values, while "" or ";" gives null rather than an empty array.
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        if (src != null) {
            for (String value : src.split(";")) {
                if (value.length() > 0) {
                    list.add(new EncodedStringValue(value));
                }
            }
        }
        return list.isEmpty() ? null : list.toArray(new EncodedStringValue[list.size()]);
    }
}
