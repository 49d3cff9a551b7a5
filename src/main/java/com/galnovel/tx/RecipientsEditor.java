/*
 * A MultiAutoCompleteTextView with only the inflation constructor and no behavior of its own.
 */
package com.galnovel.tx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class RecipientsEditor extends MultiAutoCompleteTextView {
    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
