/*
 * Builds the main screen as a TabHost with three tabs, each hosting another activity started by an
 * Intent. It repaints the tab backgrounds so only the current tab looks selected. onCreate
 * registers the activity with TxData, adds the tabs, then installs the change listener. Because
 * the listener arrives after the first tab is already current, the initial look is painted by an
 * explicit call. onDestroy removes the activity from TxData's list again.
 */
package com.galnovel.tx;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * 主界面：每个功能一个标签(在下边)，标签的内容是它的界面。
 */
public class TuiXinMainTab extends TabActivity {
	/**
	 * Static so that other classes can call updateTabBackground on it; it refers to the host of
	 * the most recently created instance.
	 */
	public static TabHost tHost;
	/** 刚登录：频道界面提示分享 */
	public static boolean sendWeibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TxData.addActivity(this);
		setContentView(R.layout.main_tab);
		tHost = (TabHost) findViewById(android.R.id.tabhost);
		addTab("message", R.string.tab_message, MessageActivity.class);
		addTab("channel", R.string.tab_channel, ChannelRoom.class);
		addTab("settings", R.string.tab_settings, MainPreference1.class);
		tHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				updateTabBackground(tHost);
			}
		});
		updateTabBackground(tHost);
	}

	/**
	 * 加一个标签：名字和它的界面。
	 */
	private void addTab(String tag, int labelRes, Class<?> cls) {
		tHost.addTab(tHost.newTabSpec(tag).setIndicator(getString(labelRes)).setContent(new Intent(this, cls)));
	}

	/**
	 * 当前标签显示为选中，其他为未选中。
	 */
	public static void updateTabBackground(TabHost tabHost) {
		TabWidget tabs = tabHost.getTabWidget();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Child index i matches tab index because tabs are added in order; for example, with
			// the second tab current, child 1 gets tab_selected and children 0 and 2 get
			// tab_normal.
			tabs.getChildAt(i).setBackgroundResource(i == tabHost.getCurrentTab() ? R.drawable.tab_selected : R.drawable.tab_normal);
		}
	}

	@Override
	protected void onDestroy() {
		TxData.popActivityRemove(this);
		super.onDestroy();
	}
}
