/*
 * Caps an editable field at maxLength characters by trimming any excess after each change.
 */
package com.galnovel.tx.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入框最多maxLength个字，多出的删掉。
 */
public class ContentTextWatcher implements TextWatcher {
	private int maxLength;

	public ContentTextWatcher(int maxLength, Context context, EditText editText) {
		this.maxLength = maxLength;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// The delete fires afterTextChanged again, but the length then equals maxLength, so the
		// second pass does nothing. Pasted text that is too long is cut, not rejected.
		if (s.length() > maxLength) {
			s.delete(maxLength, s.length());
		}
	}
}
