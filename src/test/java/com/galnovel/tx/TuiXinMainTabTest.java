/*
 * Checks TuiXinMainTab: messages is the current first tab with its label and content intent, and
 * switching tabs restyles the indicator views so the current one uses tab_selected and the others
 * tab_normal.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class TuiXinMainTabTest {

	/**
	 * Resource id the view's background drawable was created from, read through its shadow.
	 */
	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void messagesAreTheFirstTabAndTheCurrentTabLooksSelected() {
		TuiXinMainTab tab = Robolectric.buildActivity(TuiXinMainTab.class).setup().get();
		ShadowTabHost host = shadowOf(TuiXinMainTab.tHost);
		assertEquals("message", host.getCurrentTabSpec().getTag());
		assertEquals(tab.getString(R.string.tab_message), shadowOf(host.getSpecByTag("message")).getIndicatorLabel());
		assertEquals(MessageActivity.class.getName(),
				shadowOf(host.getSpecByTag("message")).getContentAsIntent().getComponent().getClassName());

		// Robolectric's TabHost puts no indicator views into the TabWidget: two stand for the tabs
		TabWidget widget = TuiXinMainTab.tHost.getTabWidget();
		View first = new View(tab), second = new View(tab);
		widget.addView(first);
		widget.addView(second);
		TuiXinMainTab.tHost.addTab(TuiXinMainTab.tHost.newTabSpec("other").setIndicator("other")
				.setContent(new Intent(tab, MessageActivity.class)));
		TuiXinMainTab.tHost.setCurrentTab(1);
		assertEquals(R.drawable.tab_normal, background(first));
		assertEquals(R.drawable.tab_selected, background(second));
	}
}
