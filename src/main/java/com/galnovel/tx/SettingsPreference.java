/*
 * Preference screen built from settings_preference. The framework stores each value, and there is
 * no logic here.
 */
package com.galnovel.tx;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 提醒设置，存入默认设置文件(com.galnovel.tx_preferences)。
 */
public class SettingsPreference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_preference);
	}
}
