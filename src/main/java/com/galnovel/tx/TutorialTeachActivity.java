/*
 * Help screen whose content is the tutorial text resource, supplied to HelpActivity.
 */
package com.galnovel.tx;

/**
 * 新手引导。
 */
public class TutorialTeachActivity extends HelpActivity {

	@Override
	protected CharSequence content() {
		return getText(R.string.tutorial_text);
	}
}
