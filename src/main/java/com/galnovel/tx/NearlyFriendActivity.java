/*
 * Lists the people of a channel, received as a parcelable list, sorted in place by
 * UserDistComparator so the nearest come first. The optional channel extra gives the title.
 * Tapping a row opens FindTxInfoActivity in its LBS mode, carrying that person as "lbstx".
 */
package com.galnovel.tx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.model.ChatChannel;
import com.galnovel.tx.model.LBSUserInfo;
import com.galnovel.tx.utils.ImageLoader;
import com.galnovel.tx.utils.UserDistComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 频道里的人(accost_comein)，近的在前；点一个人看他的资料并打招呼(FindTxInfoActivity的地图方式)。
 */
public class NearlyFriendActivity extends BaseActivity {
	/**
	 * Same key string that MessageActivity uses when it passes a ChatChannel to AccostMsgRoom.
	 */
	public static final String CHANNEL_DATA = "channel_data";
	private ArrayList<LBSUserInfo> people;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearly_friend);
		// The list comes under AccostMsgRoom's key, and the adapter reads this same list
		// afterwards.
		people = getIntent().getParcelableArrayListExtra(AccostMsgRoom.ACCOST_PERSON_INFO);
		Collections.sort(people, new UserDistComparator());
		ChatChannel channel = getIntent().getParcelableExtra(CHANNEL_DATA);
		// Without a channel the title keeps the text from the layout.
		if (channel != null) {
			((TextView) findViewById(R.id.nearly_title)).setText(channel.getSubject());
		}
		ListView list = (ListView) findViewById(R.id.nearly_list);
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return people.size();
			}

			public Object getItem(int position) {
				return people.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses convertView, otherwise inflates a new row; all fields are set again on
				// each call.
				View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.nearly_friend_item, null);
				LBSUserInfo user = people.get(position);
				// The avatar loads by uid and URL, with defaultgrid shown until it arrives.
				ImageLoader.getInstance(txData).loadImage(user.getUid(), user.getAvatar(), (ImageView) view.findViewById(R.id.nearly_head),
						R.drawable.defaultgrid);
				((TextView) view.findViewById(R.id.nearly_name)).setText(user.getNickName());
				((TextView) view.findViewById(R.id.nearly_sign)).setText(user.getSignature());
				((TextView) view.findViewById(R.id.nearly_dist)).setText((int) user.getDist() + getString(R.string.nearly_meter));
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NearlyFriendActivity.this, FindTxInfoActivity.class);
				// LBSTOFINDTXINFO tells FindTxInfoActivity to read the person from the "lbstx"
				// extra.
				intent.putExtra(FindTxInfoActivity.pblicInfo, FindTxInfoActivity.LBSTOFINDTXINFO);
				intent.putExtra("lbstx", people.get(position));
				startActivity(intent);
			}
		});
	}
}
