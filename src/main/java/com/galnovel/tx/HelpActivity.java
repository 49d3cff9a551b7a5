/*
 * Shows a help page built in code: a padded TextView inside a ScrollView, whose text comes from
 * content() so subclasses can replace it.
 */
package com.galnovel.tx;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 常见问题；子类换上自己的文字。
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(10, 10, 10, 10);
		text.setText(content());
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}

	/**
	 * Default text; getText keeps any styling spans in the string resource.
	 */
	protected CharSequence content() {
		return getText(R.string.help_text);
	}
}
