/*
 * Plain Preference subclass that adds only the two-argument constructor needed to inflate it from
 * preference XML.
 */
package com.galnovel.tx;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * 设置中的版本一行(标题和说明由MainPreference写入)。
 */
public class VersionPreference extends Preference {

	public VersionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
