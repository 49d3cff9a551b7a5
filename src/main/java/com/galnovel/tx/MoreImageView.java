/*
 * An ImageView that draws exactly as its superclass does, because onDraw only delegates.
 */
package com.galnovel.tx;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class MoreImageView extends ImageView{

	public MoreImageView(Context context) {
		super(context);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}

}
