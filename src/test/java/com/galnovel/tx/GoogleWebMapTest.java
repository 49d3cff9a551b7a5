/*
 * Checks that a geo: intent resolves to GoogleWebMap, and that the map's WebView loads a maps URL
 * built from the point's latitude and longitude only, with the ";u=35" uncertainty parameter
 * dropped.
 */
package com.galnovel.tx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleWebMapTest {

	@Test
	public void geoIntentOpensTheMapOfItsPoint() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:39.9,116.4;u=35"));
		assertEquals(GoogleWebMap.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		GoogleWebMap map = Robolectric.buildActivity(GoogleWebMap.class, intent).setup().get();
		// The WebView is expected to be the first child of the content root, so the activity sets
		// it directly as its content view.
		WebView web = (WebView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://maps.google.com/maps?q=loc:39.9,116.4", shadowOf(web).getLastLoadedUrl());
	}
}
