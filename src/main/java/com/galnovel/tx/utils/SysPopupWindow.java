package com.galnovel.tx.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnovel.tx.R;
import com.galnovel.tx.core.SmileyParser;

/**
 * Emoticon panel placed inside the given RelativeLayout. Its height is a third of the height
 * passed in, and it starts hidden.
 */
public class SysPopupWindow {

	Context chatRoom;
	public RelativeLayout mPop;
	private int densityDpi;

	EditText editText;
	private int panelWidth;
	private int panelHeight;
	private SmileyParser sParser;
	private SmileyParser sParser_edittext_hdpi;
	private String[] _smileyTexts;

	public SysPopupWindow(Context context, RelativeLayout view, int width,
			int height, EditText editText, int densityDpi) {
		this.densityDpi = densityDpi;
		this.chatRoom = context;
		this.panelWidth = width;
		// For example, a height of 900 gives a panel 300 pixels tall.
		this.panelHeight = height / 3;

		this.editText = editText;

		sParser = new SmileyParser(chatRoom, R.array.default_smiley_texts1,
				R.array.system_smiley_images);
		sParser_edittext_hdpi = new SmileyParser(chatRoom,
				R.array.default_smiley_texts1, R.array.system_smiley_images);
		sParser_edittext_hdpi.setInChatView(true);
		_smileyTexts = context.getResources().getStringArray(
				R.array.default_smiley_texts1);

		initPopMenu(view);
	}

	public SmileyParser getHdpiSParser() {
		return sParser_edittext_hdpi;
	}

	public RelativeLayout getPopupWindow() {
		return mPop;
	}

	public SmileyParser getSParser() {
		return sParser;
	}

	private void initPopMenu(RelativeLayout view) {
		// Builds the grid only once, when mPop is unset. It adds the inflated grid to the given
		// layout and sizes it to the full width and panelHeight.
		if (mPop == null) {
			inflater = (LayoutInflater) chatRoom
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.view = inflater.inflate(R.layout.gridview_emotion, null);

			gridview = (GridView) this.view.findViewById(R.id.smiley_gridview);
			SmileyAdapter adapter = new SmileyAdapter(chatRoom);
			gridview.setAdapter(adapter);

			mPop = view;
			mPop.addView(this.view);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, panelHeight);
			mPop.setLayoutParams(lp);
			background = chatRoom.getResources().getDrawable(
					R.drawable.expression_back);
			if (background != null) {
				mPop.setBackgroundDrawable(background);
			}

		}

		// Hides the panel, so it stays hidden until onClick shows it.
		if (mPop.getVisibility() == View.VISIBLE) {
			mPop.setVisibility(View.GONE);
		}

	}

	public void onClick() {
		// Shows the panel only when it is GONE. Any other state, INVISIBLE included, hides it.
		if (mPop.getVisibility() == View.GONE) {
			mPop.setVisibility(View.VISIBLE);
		} else {
			/* 如果PopupWindow显示则隐藏 */
			mPop.setVisibility(View.GONE);
		}
	}

	public void reset() {
	}

	LayoutInflater inflater;
	Drawable background;
	View view;
	int x = 1;

	GridView gridview;

	public class SmileyAdapter extends BaseAdapter {
		private Context mContext;

		public SmileyAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			// Fixed at 17 cells. The position indexes both _smileyTexts and the parser's images,
			// so both need at least 17 entries.
			return 17;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// The listener is attached only when the view is created. It reads the position from
			// the tag on each click, so a recycled view inserts the text for its current cell.
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Integer i = (Integer) v.getTag();
						// 把表情插在当前光标后
						String text = _smileyTexts[i];
						int cursorPosition = editText.getSelectionStart();
						Editable editable = editText.getEditableText();
						// getSelectionStart is negative when there is no selection. In that case,
						// or at the end of the text, the smiley is appended.
						if (cursorPosition < 0
								|| cursorPosition >= editable.length()) { // 如果游标编号小于0，或者大于等于editText的长度再把表情添加到结尾
							// Above 160 dpi the text uses the parser that is set up for the chat
							// view.
							if (SysPopupWindow.this.densityDpi > 160)
								editable.append(SysPopupWindow.this.sParser_edittext_hdpi
										.addSmileySpans(text, true, 0));
							else
								editable.append(SysPopupWindow.this.sParser
										.addSmileySpans(text, true, 0));
						} else {
							if (SysPopupWindow.this.densityDpi > 160) {
								editable.insert(cursorPosition,
										SysPopupWindow.this.sParser_edittext_hdpi
												.addSmileySpans(text, true, 0));
							} else {
								editable.insert(cursorPosition,
										SysPopupWindow.this.sParser.addSmileySpans(
												text, true, 0));
							}
						}
						isShow = true;
					}
				});

			} else {
				imageView = (ImageView) convertView;
			}
			// The grid icon always comes from sParser, whatever the density.
			imageView.setImageResource(sParser.getSmileyResource(position));
			imageView.setTag(position);
			return imageView;
		}
	}

	private boolean isShow = true;
	private Handler handler = new Handler() {
		// Message 1 moves focus back to the edit text. Other messages are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				editText.requestFocus();
				break;
			default:
				break;
			}
		}
	};
}
