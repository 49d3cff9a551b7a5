/*
 * Decodes a drawable resource into a Bitmap; BitmapFactory returns null when it cannot decode it.
 */
package com.galnovel.tx.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	public static Bitmap CreatImage(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
