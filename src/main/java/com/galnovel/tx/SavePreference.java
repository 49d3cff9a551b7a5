/*
 * Preference screen inflated from save_preference. The activity keeps no state of its own, and the
 * framework stores each value.
 */
package com.galnovel.tx;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 节省流量：自动下载图片、语音(Utils.isAutoDownLoadImg/isAutoDownLoadAdiou读)，存入默认设置文件(com.galnovel.tx_preferences)。
 */
public class SavePreference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.save_preference);
	}
}
