/*
 * Help-style page whose only content is the sell_text resource.
 */
package com.galnovel.tx;

/**
 * 精品推荐。
 */
public class SellActivity extends HelpActivity {

	@Override
	protected CharSequence content() {
		return getText(R.string.sell_text);
	}
}
