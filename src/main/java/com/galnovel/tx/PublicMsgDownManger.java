/*
 * Declares constants and fields for audio recording, a popup window, microphone animations and a
 * large image path. The only code that assigns anything is the constructor, which stores the given
 * view and sets isTurnSend.
 */
package com.galnovel.tx;

import android.media.MediaRecorder;
import android.view.View;
import android.view.animation.Animation;
import android.widget.PopupWindow;

public class PublicMsgDownManger { 
	private final static int SEND_MESSAGE = 0;
	private final static int SEND_TX = 1;
	private final static int SHIFT_MESSAGE = 0;
	private final static int SHIFT_RECORD = 1;
	private static String storagePath = "";
	
	/** Audio Recording State **/
	public final static int AUDIO_START = 1;
	public final static int AUDIO_STOP = 2;
	public final static String MIME_TYPE_IMAGE_JPEG = "image/*";
	public final static int ACTION_EDIT_PICK 	= 7;
	public  final static int ACTIVITY_ACTION_PIC_VIEW  = 5;
	private String user_id;
	public int shiftState;
	
	public int AudioState;
	public int TurnState ;
	boolean isTurnSend = true;

	MediaRecorder recorder;
	
	/** popupwindow **/
	PopupWindow popupWindow;
	
	/** 动画 **/
	Animation Animation_micLeft;
	Animation Animation_micRight;
	
	/** 要发送的大图 **/
	String sendBigPath;
	
	View view;
	/**
	 * isTurnSend is already true from its initializer; the constructor sets it to true again.
	 */
	public PublicMsgDownManger(View v) {
		view = v;
		isTurnSend = true;
		
	}
	
}
