/*
 * Shows the page at the "url" intent extra in a full-screen WebView with JavaScript on; the plain
 * WebViewClient keeps followed links inside this view.
 */
package com.galnovel.tx;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovel.tx.activity.BaseActivity;

/**
 * 广告页：频道页上的广告图点开后，在页面里显示它的链接(url)。
 */
public class ADActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView wv = new WebView(this);
		setContentView(wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(getIntent().getStringExtra("url"));
	}
}
