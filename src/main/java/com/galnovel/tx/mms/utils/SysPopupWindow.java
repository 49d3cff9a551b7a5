/*
 * Shows a grid of system smiley icons in a focusable popup anchored to an emotion button, and
 * inserts the text of the tapped smiley, rendered as spans, into a chat EditText. The popup is
 * built once in the constructor, sized from a background bitmap, and onClick toggles it, with
 * isShow tracking whether the next click opens or closes it. Opening waits 200 ms on a worker
 * thread and is finished by the handler. Picking a smiley or a closing click dismisses the popup
 * and sets isShow back to true.
 */
package com.galnovel.tx.mms.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galnovel.tx.R;
import com.galnovel.tx.core.BitmapHelper;
import com.galnovel.tx.core.SmileyParser;
import com.galnovel.tx.utils.Utils;

public class SysPopupWindow {

	public PopupWindow mPop;
	private Bitmap bmp;
	LayoutInflater inflater;
	private float b_x = -1;
	private float e_x = -1;
	View view;
	Drawable background;
	Context chatRoom;
	private ImageButton button;
	private SmileyParser sParser;
	private SmileyParser sParser_edittext_hdpi;

	public PopupWindow getPopupWindow() {
		return mPop;
	}

	EditText editText;

	GridView gridview;

	private String[] _smileyTexts;

	private int densityDpi;

	/**
	 * Created on the constructing thread, so its messages run there; message 1 focuses the
	 * EditText and shows the popup at x 5 and y equal to the bitmap height plus a third of it (300
	 * px gives 400), then marks the next click as a close.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				editText.requestFocus();
				mPop.showAtLocation(button, Gravity.LEFT | Gravity.TOP, 5,
						bmp.getHeight() + bmp.getHeight() / 3);
				isShow = false;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * True means the next onClick opens the popup.
	 */
	private boolean isShow = true;

	public SysPopupWindow(Context activity, EditText editText,
			ImageButton btn_emotion_system, int densityDpi) {
		this.densityDpi = densityDpi;
		chatRoom = activity;
		button = btn_emotion_system;
		bmp = BitmapHelper.CreatImage(chatRoom, R.drawable.popo); // 计算高宽
		this.editText = editText;
		sParser = new SmileyParser(chatRoom, R.array.default_smiley_texts1,
				R.array.system_smiley_images);
		sParser_edittext_hdpi = new SmileyParser(chatRoom,
				R.array.default_smiley_texts1, R.array.system_smiley_images);
		sParser_edittext_hdpi.setInChatView(true);
		this._smileyTexts = chatRoom.getResources().getStringArray(
				R.array.default_smiley_texts1);
		initPopMenu();
	}

	public void onClick() {
		{
			// A popup dismissed elsewhere would leave isShow false; resetting it here makes this
			// click open the popup again.
			if (!mPop.isShowing()) {
				isShow = true;
			}
			if (isShow) {
				// The 200 ms sleep runs off the UI thread, and the show is posted back through the
				// handler.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);

					}
				}.start();
			} else {
				mPop.dismiss();
				isShow = true;
				Utils.popSoftInput(chatRoom);
			}
		}
	}

	public void reset() {
	}

	private void initPopMenu() {
		if (mPop == null) {

			inflater = (LayoutInflater) chatRoom
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.gridview_emotion, null);

			gridview = (GridView) view.findViewById(R.id.smiley_gridview);
			
			SmileyAdapter smileyadapter=new SmileyAdapter(chatRoom);
			gridview.setAdapter(smileyadapter);
			
			// Width and height come from the popo bitmap, and passing true makes the popup
			// focusable.
			mPop = new PopupWindow(view, bmp.getWidth(), bmp.getHeight(), true);

			background = chatRoom.getResources().getDrawable(R.drawable.popo);

			if (background != null) {
				mPop.setBackgroundDrawable(background);
			}

		}
		if (mPop.isShowing()) {
			mPop.dismiss();
		}
	}

	public void ClosePop() {
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
		}
	}

	public class SmileyAdapter extends BaseAdapter {
		private Context mContext;

		public SmileyAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Fixed at 17 icons; positions 0..16 index both the parser's resources and _smileyTexts.
		 */
		public int getCount() {
			return 17;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				// The listener is attached only to new views, but it reads the tag set on every
				// getView, so a recycled view inserts the smiley for its current position.
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int id = (Integer) v.getTag();
						String smiley = _smileyTexts[id]; // 图标对应的文字字符串

						int index = editText.getSelectionStart();
						Editable ed = editText.getEditableText();
						// Inserts at the cursor only when it is inside the text; a cursor at the
						// end (index equal to length) or no selection (-1) takes the append
						// branch.
						if (index >= 0 && index < ed.length()) {
							// Densities above 160 dpi use the parser set to chat-view mode; the
							// grid icons always come from sParser.
							if (densityDpi > 160) {
								ed.insert(index,
										sParser_edittext_hdpi
												.addSmileySpans(smiley));
							} else {
								ed.insert(index,
										sParser.addSmileySpans(smiley));

							}
						} else {
							if (densityDpi > 160) {
								ed.append(sParser_edittext_hdpi
										.addSmileySpans(smiley));
							} else {
								ed.append(sParser.addSmileySpans(smiley));
							}
						}
						isShow = true;
						mPop.dismiss();
					}
				});
			} else {
				imageView = (ImageView) convertView;
			}

			int res = sParser.getSmileyResource(position);
			imageView.setImageResource(res);
			imageView.setTag(position);
			return imageView;
		}

	}

	public SmileyParser getSParser() {
		return sParser;
	}

	public SmileyParser getHdpiSParser() {

		return sParser_edittext_hdpi;
	}

	int x = 1;


}
