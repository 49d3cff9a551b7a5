/*
 * Supplies HelpActivity's text: the version label, the formatted app version, a newline, then the
 * about text.
 */
package com.galnovel.tx;

import com.galnovel.tx.utils.Utils;

/**
 * 关于：版本和介绍。
 */
public class AboutActivity extends HelpActivity {

	@Override
	protected CharSequence content() {
		return getString(R.string.version_show) + Utils.ChangVerString(Utils.appver) + "\n" + getString(R.string.about_text);
	}
}
