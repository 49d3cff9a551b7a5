/*
 * Stands in for the phone's mobile data connection to the operator's MMS APN, which the app asks
 * for with ConnectivityManager.startUsingNetworkFeature(TYPE_MOBILE, "enableMMS"): the APN is up
 * (0, already active), so the MMS centre (MmsCenter) is reached at once. Robolectric has no radio
 * behind that request. Use it with @Config(shadows = MmsApn.class).
 */
package com.galnovel.tx.stubs;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class MmsApn extends ShadowConnectivityManager {
	@Implementation
	protected int startUsingNetworkFeature(int networkType, String feature) {
		// Always 0, whatever the type or feature; the platform can also report a started request
		// or a failure.
		return 0;
	}
}
