/*
 * Receives the smiley dialogue's dismiss message and appends the smiley text stored under
 * SMILEY_KEY to the edit box it was built with. A message with no text, or an empty one, leaves
 * the box unchanged.
 */
package com.galnovel.tx.core;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

public class SmileyHandler extends Handler {
	
    public static String SMILEY_KEY = "smiley_key";
    private EditText _textView;
    
    public SmileyHandler(EditText textView) {
        _textView = textView;
    }
    @Override
    public void handleMessage(Message msg) {
        String smileyText = msg.getData().getString(SMILEY_KEY);
        if (smileyText != null && !"".equals(smileyText)) {
            _textView.append(smileyText);
        }                
    }
}
