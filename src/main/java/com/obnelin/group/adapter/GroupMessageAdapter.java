/*
 * Binds a list of group notice messages to list rows: setData swaps in the list, getCount reports
 * its size, and getView inflates or reuses a row, then fills in its text, time, buttons and head
 * image according to msg_type. For types 41 to 46 a fixed marker string in the body is replaced by
 * the group's title, or by its id when the group or its title is missing, and send_time is scaled
 * by 1000 before GroupUtils.dealDate formats it. The fields txMessage, txGroup, bm, date, millis
 * and time are scratch values that every getView call overwrites, so they only ever hold what the
 * last row drawn used.
 */
package com.obnelin.group.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelin.group.util.GroupHolder;
import com.obnelin.group.util.GroupUtils;
import com.galnovel.tx.R;
import com.galnovel.tx.TxData;
import com.galnovel.tx.group.TxGroup;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GroupMessageAdapter extends BaseAdapter{
	private static final String TAG = "GroupMessageAdapter";

	private List<TXMessage> tList = new ArrayList<TXMessage>();
	
	private TxData txData;
	
	TXMessage txMessage;
	
	private TxGroup txGroup;
	
	private Bitmap bm;
	
	private long date;
	
	private long millis;
	
	private String time;
	
	private Context context;
	
	private LayoutInflater inflater;

	/**
	 * txData is passed to LayoutInflater.from, so it serves as the Context both for inflating rows
	 * and for the group and image lookups in getView.
	 */
	public GroupMessageAdapter(TxData txData) {
		this.txData = txData;
		this.inflater = LayoutInflater.from(txData);
	}
	
	@Override
	public int getCount() {
		return tList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		GroupHolder holder;
		
		// A new row is inflated and its child views are looked up only once; the GroupHolder
		// stored in the view's tag lets recycled rows skip findViewById.
		if (v == null) {
			v = inflater.inflate(R.layout.sl_group_message_listview_items, null);
			holder = new GroupHolder();
			holder.message = (TextView) v.findViewById(R.id.group_message_content);
			holder.time = (TextView) v.findViewById(R.id.group_message_listView_time);
			holder.agreeBtn = (Button) v.findViewById(R.id.group_message_okbtn);
			holder.refuseBtn = (Button) v.findViewById(R.id.group_message_nobtn);
			holder.headimg = (ImageView) v.findViewById(R.id.group_message_listView_item_photo);
			v.setTag(holder);
		} else {
			holder = (GroupHolder) v.getTag();
		}
		
		// position comes from the list view and must be below getCount, so tList has to be the
		// same list whose size was last reported.
		txMessage = tList.get(position);
		
		// Both buttons are hidden first so that a recycled row that last showed a type 42 item
		// does not keep them; only case 42 turns them back on.
		holder.agreeBtn.setVisibility(View.GONE);
		holder.refuseBtn.setVisibility(View.GONE);
		// Types outside 41 to 46 change nothing else, so a recycled row keeps whatever the last item
		// drawn in it set.
		switch (txMessage.msg_type) {
		case 41:
			// group_id_notice is narrowed to int only for the lookup; the fallback text below
			// prints the unnarrowed value.
			txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
			if (txGroup != null) {
				// When Utils.isNull reports no title, the numeric id is shown instead, e.g. a
				// group_id of 12 puts "12" in place of the marker.
				String title = Utils.isNull(txGroup.group_title)?("" + txGroup.group_id):txGroup.group_title;
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", title));
			} else {
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", ""+txMessage.group_id_notice));
			}
			// send_time is scaled by 1000 into millis before formatting, e.g. 5 becomes 5000.
			date = txMessage.send_time;
			millis = date * 1000;
			time = GroupUtils.dealDate(millis, txData);
			holder.time.setText(time);
			
			break;
		case 42:
			txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
			if (txGroup != null) {
				String title = Utils.isNull(txGroup.group_title)?("" + txGroup.group_id):txGroup.group_title;
				// tcard_name is prepended with no separator, so the name runs straight into the
				// substituted body text.
				holder.message.setText(txMessage.tcard_name + txMessage.msg_body.replace("\ufffdslgroup\ufffd", title));
			} else {
				holder.message.setText(txMessage.tcard_name + txMessage.msg_body.replace("\ufffdslgroup\ufffd", ""+txMessage.group_id_notice));
			}
			date = txMessage.send_time;
			millis = date * 1000;
			time = GroupUtils.dealDate(millis, txData);
			holder.time.setText(time);
			
			holder.agreeBtn.setVisibility(View.VISIBLE);
			holder.refuseBtn.setVisibility(View.VISIBLE);
			// Only the tag is set in this case; the image itself keeps whatever the row last
			// displayed.
			holder.headimg.setTag("member_" + txMessage.sns_id);
			
			holder.agreeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

				}
			});
			
			break;
		case 43:
			txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
			if (txGroup != null) {
				String title = Utils.isNull(txGroup.group_title)?("" + txGroup.group_id):txGroup.group_title;
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", title));
				// The tag is the same key used to fetch the bitmap; a null result shows the
				// default group head, otherwise the bitmap is drawn with rounded corners.
				holder.headimg.setTag("group_" + txGroup.group_id);
				bm = GroupUtils.getHeadImage(txData, "group_" + txGroup.group_id);
				if (bm == null){
					holder.headimg.setImageResource(R.drawable.sl_group_default_head);
				} else {
					holder.headimg.setImageBitmap(Utils.getRoundedCornerBitmap(bm));
				}
			} else {
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", ""+txMessage.group_id_notice));
			}
			date = txMessage.send_time;
			millis = date * 1000;
			time = GroupUtils.dealDate(millis, txData);
			holder.time.setText(time);
			
			break;
		case 44:
			txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
			if (txGroup != null) {
				String title = Utils.isNull(txGroup.group_title)?("" + txGroup.group_id):txGroup.group_title;
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", title));
			} else {
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", ""+txMessage.group_id_notice));
			}
			date = txMessage.send_time;
			millis = date * 1000;
			time = GroupUtils.dealDate(millis, txData);
			holder.time.setText(time);

			break;
		case 45:
			txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
			if (txGroup != null) {
				String title = Utils.isNull(txGroup.group_title)?("" + txGroup.group_id):txGroup.group_title;
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", title));
			} else {
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", ""+txMessage.group_id_notice));
			}
			date = txMessage.send_time;
			millis = date * 1000;
			time = GroupUtils.dealDate(millis, txData);
			holder.time.setText(time);
			
			break;

		case 46:
			txGroup = TxGroup.findGroupById(txData, (int) txMessage.group_id_notice);
			if (txGroup != null) {
				String title = Utils.isNull(txGroup.group_title)?("" + txGroup.group_id):txGroup.group_title;
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", title));
			} else {
				holder.message.setText(txMessage.msg_body.replace("\ufffdslgroup\ufffd", ""+txMessage.group_id_notice));
			}
			date = txMessage.send_time;
			millis = date * 1000;
			time = GroupUtils.dealDate(millis, txData);
			holder.time.setText(time);

			break;
		default:
			break;
		}
		return v;
	}

	/**
	 * Stores the caller's list reference without copying it and without calling
	 * notifyDataSetChanged; a null list would make getCount throw.
	 */
	public void setData(List<TXMessage> tList) {
		this.tList = tList;
	}
	
}
