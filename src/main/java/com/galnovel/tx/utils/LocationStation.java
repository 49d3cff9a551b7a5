/*
 * Runs one location request at a time against every enabled provider, with callbacks on the main
 * looper. The first fix from any provider stops all updates and the pending timeout, stores the
 * coordinates in TxData's static fields and broadcasts success. If no fix arrives in time, the
 * timeout stops the updates and broadcasts failure. Both broadcasts are limited to this app's
 * package.
 */
package com.galnovel.tx.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galnovel.tx.TxData;

/**
 * 定位：得到位置后记入TxData.public_*并广播com.tuixin11.sms.get.ok，超时广播com.tuixin11.sms.get.failed。
 */
public class LocationStation implements LocationListener {
	private static LocationStation instance;
	private final TxData txData;
	private final LocationManager lm;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable() {
		public void run() {
			timeCancel();
			txData.sendBroadcast(new Intent("com.tuixin11.sms.get.failed").setPackage(txData.getPackageName()));
		}
	};

	private LocationStation(TxData txData) {
		this.txData = txData;
		lm = (LocationManager) txData.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationStation getInstance(TxData txData) {
		if (instance == null) {
			// The TxData from the first call is kept; later arguments are ignored.
			instance = new LocationStation(txData);
		}
		return instance;
	}

	/**
	 * 向能用的定位方式要一次位置，timeout毫秒内没有结果算失败。
	 */
	public void getLocation(Context c, long timeoutMillis) {
		// Any earlier request is cancelled first, so only one timeout is ever pending. With no
		// enabled provider only the timeout can fire, which gives the failure broadcast.
		timeCancel();
		for (String provider : lm.getProviders(true)) {
			lm.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
		handler.postDelayed(timeout, timeoutMillis);
	}

	/** 停止定位 */
	public void timeCancel() {
		handler.removeCallbacks(timeout);
		lm.removeUpdates(this);
	}

	public void onLocationChanged(Location location) {
		timeCancel();
		TxData.public_latitude = location.getLatitude();
		TxData.public_longitude = location.getLongitude();
		// Four decimals: for example 31.23041, 121.47379 gives "31.2304, 121.4738".
		TxData.public_location_info = String.format("%.4f, %.4f", location.getLatitude(), location.getLongitude());
		txData.sendBroadcast(new Intent("com.tuixin11.sms.get.ok").setPackage(txData.getPackageName()));
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
