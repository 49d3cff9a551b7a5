/*
 * Plain container for the text, button and image views of one row in the group notice list.
 */
package com.obnelin.group.util;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 群通知列表的一行。
 */
public class GroupHolder {
	public TextView message, time, messageusername, resultState;
	public Button agreeBtn, refuseBtn;
	public ImageView headimg;
}
