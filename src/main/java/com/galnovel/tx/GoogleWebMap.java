/*
 * Shows a map location in a JavaScript-enabled WebView. It takes the scheme-specific part of the
 * launching intent's data URI and keeps only what comes before the first ';'. It then loads a
 * Google Maps query for that location, so "12,34;u=5" becomes q=loc:12,34.
 */
package com.galnovel.tx;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galnovel.tx.activity.BaseActivity;

public class GoogleWebMap extends BaseActivity {
    private WebView mMapView;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mMapView = new WebView(this);
        setContentView(mMapView);
        WebSettings settings = mMapView.getSettings();
        settings.setJavaScriptEnabled(true);

        Uri uri = getIntent().getData();
        String schemeSpecific = uri.getSchemeSpecificPart();
        int i = schemeSpecific.indexOf(';', 0);
        if (i >= 0) {
            schemeSpecific = schemeSpecific.substring(0, i);
        }
        mMapView.loadUrl("http://maps.google.com/maps?q=loc:" + schemeSpecific);       
    }
}
