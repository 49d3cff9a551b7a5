/*
 * Shows the parts of one MMS as a list of images and text. If the launching intent carries a
 * "path", only that file is shown, as a scaled image. Otherwise a background thread queries the
 * MMS part provider for the message id, decodes plain-text parts and png, jpg, jpeg and bmp parts,
 * and hands the results to mHandler. mHandler appends them to info on the main thread and
 * refreshes the adapter. The adapter reads info directly, so info is only modified on the main
 * thread.
 */
package com.galnovel.tx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovel.tx.sms.Telephony;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MmsInfoActivity extends Activity {
	ListView mmsInfoList;
	MmsInfoAdapter mmsAdapter;
	ArrayList<infoData> info;

	/**
	 * Values for infoData.State. getView uses them to decide whether a row shows its image or its
	 * text.
	 */
	private static int MMSINFO_IMG = 0;
	private static int MMSINFO_TEXT = 1;
	private static final int FLUSH_ADAPTER = 1;

	int mmssmsId;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mms_info);
		Intent mmsInfoIntent = this.getIntent();
		// A missing extra gives -1, and the part query is then built with mid=-1.
		mmssmsId = mmsInfoIntent.getIntExtra("mmssmsId", -1);
		imgPath = mmsInfoIntent.getStringExtra("path");
		info = new ArrayList<infoData>();

		// In this branch the image is decoded on the main thread. flush() sends a message with no
		// object, so the handler only refreshes the list.
		if (null != imgPath && !imgPath.equals("")) {
			info.add(new infoData(MMSINFO_IMG, fitSizeImg(imgPath), null));
			flush();
		} else
			new Thread() {
				@Override
				public void run() {
					// 读出的部分在主线程加入info：列表的数据只在UI线程改变
					ArrayList<infoData> parts = new ArrayList<infoData>();
					// The selection limits the query to parts whose mid equals this message id.
					Cursor cursorPart = Telephony.Mms.Part.query(
							getContentResolver(), null, "mid=" + mmssmsId,
							null);
					if (cursorPart != null) {
						while (cursorPart.moveToNext()) {
							int partId = cursorPart.getInt(cursorPart.getColumnIndex("_id"));
							Uri partURI = Uri
									.parse(Telephony.Mms.Part.CONTENT_URI + "/"
											+ partId);
							String contentType = cursorPart.getString(cursorPart
									.getColumnIndex("ct"));
							System.out.println("contentType is:" + contentType);
							// Parts of other content types, including image/gif, are skipped.
							if ("text/plain".equals(contentType)) {
								String data = cursorPart.getString(cursorPart
										.getColumnIndex("text"));
								parts.add(new infoData(MMSINFO_TEXT, null, data));
							} else if ("image/png".equals(contentType)
									|| "image/jpg".equals(contentType)
									|| "image/jpeg".equals(contentType)
									|| "image/bmp".equals(contentType)) {
								InputStream is;

								try {
									is = getContentResolver().openInputStream(
											partURI);
									// decodeStream returns null for data it cannot decode. That
									// null is still added, so the row shows no image.
									Bitmap bm = BitmapFactory.decodeStream(is);
									System.out.println("bm===" + bm);
									is.close();

									parts
											.add(new infoData(MMSINFO_IMG, bm,
													null));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						cursorPart.close();
						// This message is sent only when the cursor is not null; otherwise the
						// list stays empty.
						mHandler.obtainMessage(FLUSH_ADAPTER, parts).sendToTarget();
					}
				}
			}.start();
		// The adapter can be created after the thread starts because the handler runs on the main
		// thread. Its message cannot be handled until onCreate returns, and by then mmsAdapter is
		// set.
		mmsAdapter = new MmsInfoAdapter(this);
		mmsInfoList = (ListView) findViewById(R.id.mms_info_list);
		mmsInfoList.setAdapter(mmsAdapter);
	}

	public void flush() {
		Message m = new Message();
		m.what = FLUSH_ADAPTER;
		mHandler.sendMessage(m);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLUSH_ADAPTER:
				// obj is null for flush() and holds the decoded part list when sent from the
				// reader thread.
				if (msg.obj != null) {
					info.addAll((ArrayList<infoData>) msg.obj);
				}
				mmsAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	String imgPath;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns null for a null or empty path, a missing file, or an undecodable image. Otherwise
	 * the sample size grows with file size: a 900 KB file (921600 bytes) gets 4, decoding at a
	 * quarter of the width and height. Values that are not powers of two, 6 and 7, are rounded
	 * down by the decoder to 4.
	 */
	public static Bitmap fitSizeImg(String filePath) {
		Bitmap disImg = null;
		BitmapFactory.Options options = null;
		WeakReference<Bitmap> wBitmap = null;
		if (filePath == null || filePath.length() < 1) {
			return disImg;
		}
		File file = new File(filePath);
		if (file.exists()) {
			options = new BitmapFactory.Options();
			if (file.length() < 20480) { // 0-20k
				options.inSampleSize = 1;
			} else if (file.length() < 51200) { // 20-50k
				options.inSampleSize = 1;
			} else if (file.length() < 307200) { // 50-300k
				options.inSampleSize = 1;
			} else if (file.length() < 819200) { // 300-800k
				options.inSampleSize = 2;
			} else if (file.length() < 1048576) { // 800k-1M
				options.inSampleSize = 4;
			} else if (file.length() < 2097152) { // 1-2M
				options.inSampleSize = 6;
			} else {
				options.inSampleSize = 7;
			}
			wBitmap = new WeakReference<Bitmap>(BitmapFactory.decodeFile(file
					.getPath(), options));
			disImg = wBitmap.get();
		}

		return disImg;
	}

	class MmsInfoAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MmsInfoAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			// 根据context上下文加载布局
		}

		@Override
		public int getCount() {
			return info.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 工具或者布局装载器LayoutInflater类去“填充”一个View
			View v = mInflater.inflate(R.layout.mmslist, null);
			// 使用inflate方法来正式加载XML布局。第一个参数是布局资源ID
			int type = info.get(position).State;
			ImageView imgView = (ImageView) v.findViewById(R.id.MmsInfo_ItemImage);
			TextView textView = (TextView) v.findViewById(R.id.MmsInfo_ItemText);

			if (type == MMSINFO_IMG) {
				imgView.setImageBitmap(info.get(position).img);
				textView.setVisibility(View.GONE);
			} else if (type == MMSINFO_TEXT) {
				textView.setText(info.get(position).Text);
				imgView.setVisibility(View.GONE);
			} 
			return v;
		}
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView text;
	}

	/**
	 * One row of the list. State selects whether img or Text is displayed.
	 */
	class infoData {
		public Bitmap img;
		public String Text;
		public int State;

		public infoData(int state, Bitmap bm, String text) {
			img = bm;
			Text = text;
			State = state;
		}
	}

}
