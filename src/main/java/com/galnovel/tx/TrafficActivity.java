/*
 * Shows traffic and usage counters kept in shared preferences: today's sent and received bytes,
 * mobile and Wi-Fi totals, free SMS, photo and media counts, and the last reset date. onCreate
 * binds the views, opens the preferences and one shared editor, then calls init. init rolls the
 * daily counters over when their stored day has passed, formats byte values as B, KB or M, and
 * fills the text views. The reset button asks for confirmation, zeroes every counter through reset
 * and calls init again to redraw. Two radio buttons switch between a today panel and a history
 * panel, and while the activity is started a broadcast receiver shows a dialog on an "otherlogin"
 * message.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnovel.tx.activity.BaseActivity;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TrafficActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = TrafficActivity.class.getSimpleName();
	/**
	 * Stays null until onCreate; init and reset both depend on it being set first.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Created once in onCreate and shared by init's date writes and by reset, so anything put
	 * through it is flushed by the next commit on it.
	 */
	private SharedPreferences.Editor editor;

	private Button resetrl;
	/**
	 * Non-null exactly while registered: set in onStart and cleared in onStop.
	 */
	private MsgHelperReceiver msgreceiver;

	private TextView todaysend;
	private TextView tadayreceive;

	private TextView moblic_send_page;
	private TextView moblic_receive_page;

	private TextView reset;

	/**
	 * The two panels switched by onClick; only one is made visible at a time after a radio click.
	 */
	private LinearLayout mTrafficToday;
	private LinearLayout mTrafficHistory;
	private RadioButton mToday;
	private RadioButton mHistory;

	/**
	 * Reads every counter and writes formatted text into the views, so onCreate must bind
	 * todaysend, tadayreceive and the moblic_* views before calling it. It also runs again after a
	 * reset, so it must tolerate all-zero values.
	 */
	private void init() {
		reset = (TextView) findViewById(R.id.reset);
		long todayTrafficSend = prefs.getLong("today_send", 0);
		long sendTodayTime = prefs.getLong("today_send_date", 0);
		// A zero date means today's send counter was never stamped; the else branch stamps it now
		// and keeps the stored count.
		if (sendTodayTime != 0) {
			Date date = new Date(sendTodayTime);
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTime(date);
			int dateYear = mCalendar.get(Calendar.YEAR);
			// The +1 on the zero-based month changes nothing here, since the fields are only
			// compared for equality in the default time zone. Example: a stamp from 23:50 and a
			// check at 00:10 the next day differ in day, so the counter is zeroed and the stamp
			// moved to now. On the same day the stamp is left unchanged.
			int dateMonth = mCalendar.get(Calendar.MONTH) + 1;
			int dateDay = mCalendar.get(Calendar.DAY_OF_MONTH);
			long nowTime = System.currentTimeMillis();
			Date nowDate = new Date(nowTime);
			Calendar nowCalendar = Calendar.getInstance();
			nowCalendar.setTime(nowDate);
			int nowYear = nowCalendar.get(Calendar.YEAR);
			int nowMonth = nowCalendar.get(Calendar.MONTH) + 1;
			int nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH);
			// a new day started: clear today's counter
			if (dateYear != nowYear || dateMonth != nowMonth
					|| dateDay != nowDay) {
				prefs.edit().putLong("today_send", 0).commit();
				todayTrafficSend = 0;
				editor.putLong("today_send_date", nowTime).commit();
			}

		} else {
			long nowTime = System.currentTimeMillis();
			editor.putLong("today_send_date", nowTime).commit();
		}
		// Shared by all size and money formatting below; it uses the default locale's grouping and
		// keeps at most one fraction digit.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(1);
		String sendTimes = "";
		// Both bounds are strict: 1536 bytes gives "1.5 KB", exactly 1024 gives "1024 B", and
		// exactly 1048576 gives 1024 KB (with locale grouping) rather than 1 M.
		if (todayTrafficSend > 1048576) {
			sendTimes = nf.format(todayTrafficSend * 1.0 / 1048576) + " M";
		} else if (todayTrafficSend > 1024) {
			sendTimes = nf.format(todayTrafficSend * 1.0 / 1024) + " KB";
		} else {
			sendTimes = todayTrafficSend + " B";
		}
		todaysend.setText(sendTimes);
		// today_receive
		long todayTrafficReceive = prefs.getLong("today_receive", 0);
		long receiveTodayTime = prefs.getLong("today_receive_date", 0);
		if (receiveTodayTime != 0) {
			Date date = new Date(receiveTodayTime);
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTime(date);
			int dateYear = mCalendar.get(Calendar.YEAR);
			int dateMonth = mCalendar.get(Calendar.MONTH) + 1;
			int dateDay = mCalendar.get(Calendar.DAY_OF_MONTH);
			long nowTime = System.currentTimeMillis();
			Date nowDate = new Date(nowTime);
			Calendar nowCalendar = Calendar.getInstance();
			nowCalendar.setTime(nowDate);
			int nowYear = nowCalendar.get(Calendar.YEAR);
			int nowMonth = nowCalendar.get(Calendar.MONTH) + 1;
			int nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH);
			if (dateYear != nowYear || dateMonth != nowMonth
					|| dateDay != nowDay) {
				prefs.edit().putLong("today_receive", 0).commit();
				todayTrafficReceive = 0;
				editor.putLong("today_receive_date", nowTime).commit();
			}

		} else {
			long nowTime = System.currentTimeMillis();
			editor.putLong("today_receive_date", nowTime).commit();
		}
		String receiveTimes = "";
		if (todayTrafficReceive > 1048576) {
			receiveTimes = nf.format(todayTrafficReceive * 1.0 / 1048576) + " M";
		} else if (todayTrafficReceive > 1024) {
			receiveTimes = nf.format(todayTrafficReceive * 1.0 / 1024) + " KB";
		} else {
			receiveTimes = todayTrafficReceive + " B";
		}
		tadayreceive.setText(receiveTimes);

		// The resource text uses "$" for the count; String.replace substitutes every occurrence.
		String sms_send_text = getString(R.string.send_free_sms_count);
		// Stored as an int and only widened to long here; reset must write this key with putInt,
		// or getInt would fail with a type mismatch.
		long sms_mobile_send_count = prefs.getInt("free_sms_send", 0);
		sms_send_text = sms_send_text.replace("$", "" + sms_mobile_send_count);
		// "#" receives the count times 0.1, so 25 messages give "2.5".
		String sendMoney = getString(R.string.send_free_sms_count_money)
				.replace("#", nf.format(sms_mobile_send_count * 0.1));

		String sms_receive_text = getString(R.string.receive_free_sms_count);
		long sms_mobile_receive_count = prefs.getInt("free_sms_receive", 0);

		sms_receive_text = sms_receive_text.replace("$", ""
				+ sms_mobile_receive_count);

		String sms_receiveMoney = getString(R.string.receive_free_sms_count_money)
				.replace("#",
						nf.format(sms_mobile_receive_count * 0.1));

		String free_photo_send_text = getString(R.string.send_free_photo_count);
		long free_photo_send_count = prefs.getLong("free_photo_send", 0);
		// Each media category has two keys: a byte total (long) and an item count (int, "_cot").
		// "$" takes the count and "#" takes the formatted size.
		int free_photo_send_cot_count = prefs.getInt("free_photo_send_cot", 0);
		String free_photo_send = "";
		if (free_photo_send_count > 1048576) {
			free_photo_send = nf
					.format(free_photo_send_count * 1.0 / 1048576) + " M";
			free_photo_send_text = free_photo_send_text
					.replace("$", "" + free_photo_send_cot_count).replace("#",
							free_photo_send);
		} else if (free_photo_send_count > 1024) {
			free_photo_send = nf.format(free_photo_send_count * 1.0 / 1024)
					+ " KB";
			free_photo_send_text = free_photo_send_text
					.replace("$", "" + free_photo_send_cot_count).replace("#",
							free_photo_send);
		} else {
			// For totals up to 1024 bytes, the raw byte number with " B" goes straight into "#".
			free_photo_send_text = free_photo_send_text
					.replace("$", "" + free_photo_send_cot_count).replace("#",
							free_photo_send_count + " B");
		}

		String free_photo_receive_text = getString(R.string.receive_free_photo_count);
		long free_photo_receive_count = prefs.getLong("free_photo_receive", 0);
		int free_photo_receive_cot_count = prefs.getInt(
				"free_photo_receive_cot", 0);
		String free_photo_receive = "";
		if (free_photo_receive_count > 1048576) {
			free_photo_receive = nf.format(free_photo_receive_count * 1.0
					/ 1048576)
					+ " M";
			free_photo_receive_text = free_photo_receive_text.replace("$",
					"" + free_photo_receive_cot_count).replace("#",
					free_photo_receive);

		} else if (free_photo_receive_count > 1024) {
			free_photo_receive = nf
					.format(free_photo_receive_count * 1.0 / 1024) + " KB";
			free_photo_receive_text = free_photo_receive_text
					.replace("$", "" + free_photo_receive_cot_count).replace(
							"#", free_photo_receive);
		} else {
			free_photo_receive_text = free_photo_receive_text
					.replace("$", "" + free_photo_receive_cot_count).replace(
							"#", free_photo_receive_count + " B");
		}

		String free_media_send_text = getString(R.string.send_free_media_count);
		long free_media_send_count = prefs.getLong("free_media_send", 0);
		int free_media_send_cot_count = prefs.getInt("free_media_send_cot", 0);
		String free_media_send = "";
		if (free_media_send_count > 1048576) {
			free_media_send = nf.format(free_media_send_count * 1.0 / 1048576)
					+ " M";
			free_media_send_text = free_media_send_text.replace("$",
					"" + free_media_send_cot_count).replace("#",
					free_media_send);
		} else if (free_media_send_count > 1024) {
			free_media_send = nf.format(free_media_send_count * 1.0 / 1024)
					+ " KB";
			free_media_send_text = free_media_send_text.replace("$",
					"" + free_media_send_cot_count).replace("#",
					free_media_send);
		} else {
			free_media_send_text = free_media_send_text.replace("$",
					"" + free_media_send_cot_count).replace("#",
					free_media_send_count + " B");
		}

		String free_media_receive_text = getString(R.string.receive_free_media_count);
		long free_media_receive_count = prefs.getLong("free_media_receive", 0);
		int free_media_receive_cot_count = prefs.getInt("free_media_receive_cot",
				0);
		String free_media_receive = "";
		if (free_media_receive_count > 1048576) {
			free_media_receive = nf.format(free_media_receive_count * 1.0
					/ 1048576)
					+ " M";
			free_media_receive_text = free_media_receive_text.replace("$",
					"" + free_media_receive_cot_count).replace("#",
					free_media_receive);
		} else if (free_media_receive_count > 1024) {
			free_media_receive = nf.format(free_media_receive_count * 1.0 / 1024)
					+ " KB";
			free_media_receive_text = free_media_receive_text.replace("$",
					"" + free_media_receive_cot_count).replace("#",
					free_media_receive);
		} else {
			free_media_receive_text = free_media_receive_text.replace("$",
					"" + free_media_receive_cot_count).replace("#",
					free_media_receive_count + " B");
		}

		// The mobile totals use views bound in onCreate, while the Wi-Fi views below are looked up
		// on each call.
		long free_mobile_send_total = prefs.getLong("free_mobile_send_total", 0);

		String mobile_send = "";
		if (free_mobile_send_total > 1048576) {
			mobile_send = nf.format(free_mobile_send_total * 1.0 / 1048576)
					+ " M";

		} else if (free_mobile_send_total > 1024) {
			mobile_send = nf.format(free_mobile_send_total * 1.0 / 1024)
					+ " KB";

		} else {
			mobile_send = free_mobile_send_total + " B";
		}
		moblic_send_page.setText(mobile_send);

		long free_mobile_receive_total = prefs.getLong("free_mobile_receive_total", 0);

		String mobile_receive = "";
		if (free_mobile_receive_total > 1048576) {
			mobile_receive = nf.format(free_mobile_receive_total * 1.0
					/ 1048576)
					+ " M";
		} else if (free_mobile_receive_total > 1024) {
			mobile_receive = nf.format(free_mobile_receive_total * 1.0 / 1024)
					+ " KB";
		} else {
			mobile_receive = free_mobile_receive_total + " B";
		}
		moblic_receive_page.setText(mobile_receive);

		long free_wifi_send_total = prefs.getLong("free_wifi_send_total", 0);

		String wifi_send = "";
		if (free_wifi_send_total > 1048576) {
			wifi_send = nf.format(free_wifi_send_total * 1.0 / 1048576) + " M";

		} else if (free_wifi_send_total > 1024) {
			wifi_send = nf.format(free_wifi_send_total * 1.0 / 1024) + " KB";

		} else {
			wifi_send = free_wifi_send_total + " B";
		}

		long free_wifi_receive_total = prefs.getLong("free_wifi_receive_total", 0);

		String wifi_receive = "";
		if (free_wifi_receive_total > 1048576) {
			wifi_receive = nf.format(free_wifi_receive_total * 1.0 / 1048576)
					+ " M";
		} else if (free_wifi_receive_total > 1024) {
			wifi_receive = nf.format(free_wifi_receive_total * 1.0 / 1024)
					+ " KB";
		} else {
			wifi_receive = free_wifi_receive_total + " B";
		}

		((TextView) findViewById(R.id.wifi_send_page)).setText(wifi_send);
		((TextView) findViewById(R.id.wifi_receive_page)).setText(wifi_receive);
		((TextView) findViewById(R.id.free_sms_page)).setText(sms_send_text + sendMoney + "\n" + sms_receive_text
				+ sms_receiveMoney);
		((TextView) findViewById(R.id.free_photo_page)).setText(free_photo_send_text + "\n" + free_photo_receive_text);
		((TextView) findViewById(R.id.free_media_page)).setText(free_media_send_text + "\n" + free_media_receive_text);

		String reset_page = getString(R.string.reset_page);
		// Zero means reset has never run; otherwise the stamp written by reset is shown as a date.
		long historyTime = prefs.getLong("history_date", 0);
		if (historyTime == 0) {
			reset.setText(reset_page + getString(R.string.never_reset));

		} else {
			Date date = new Date(historyTime);
			// Formats in the default time zone and locale, so the shown day matches the calendar
			// checks above.
			SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd");
			String historyDate = time.format(date);
			reset.setText(reset_page + historyDate);
		}

	}

	/**
	 * Zeroes every counter init reads and stamps history_date, but leaves today_send_date and
	 * today_receive_date untouched, so the next rollover check still uses the old stamps. Each key
	 * keeps the same put type as its getter in init, because a mismatched type makes getInt or
	 * getLong throw. commit writes synchronously, so the init that follows already sees the zeros.
	 */
	private void reset(SharedPreferences.Editor edit) {
		edit.putLong("history_date", System.currentTimeMillis());
		edit.putLong("today_send", 0);
		edit.putLong("today_receive", 0);
		edit.putInt("free_sms_send", 0);
		edit.putInt("free_sms_receive", 0);
		edit.putLong("free_photo_send", 0);
		edit.putInt("free_photo_send_cot", 0);
		edit.putLong("free_photo_receive", 0);
		edit.putInt("free_photo_receive_cot", 0);
		edit.putLong("free_media_send", 0);
		edit.putInt("free_media_send_cot", 0);
		edit.putLong("free_media_receive", 0);
		edit.putInt("free_media_receive_cot", 0);
		edit.putLong("free_mobile_send_total", 0);
		edit.putLong("free_mobile_receive_total", 0);
		edit.putLong("free_wifi_send_total", 0);
		edit.putLong("free_wifi_receive_total", 0);
		edit.commit();	}


	@Override
	public void onClick(View v) {
		// Only the two radio ids are handled; clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.mToday:
			mTrafficHistory.setVisibility(View.GONE);
			mTrafficToday.setVisibility(View.VISIBLE);
			mToday.setChecked(true);
			break;
		case R.id.mHistory:
			mTrafficHistory.setVisibility(View.VISIBLE);
			mTrafficToday.setVisibility(View.GONE);
			mHistory.setChecked(true);
			break;
		}
		
	}

	/**
	 * Binds views and preferences, then calls init last, because init writes into the views found
	 * here.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView; Android throws if a window feature is requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		TxData.addActivity(TrafficActivity.this);
		setContentView(R.layout.traffic);
		// Uses the same preference file that init and reset read and write.
		prefs = TrafficActivity.this.getSharedPreferences(
				TxData.PREFS_NAME, Context.MODE_PRIVATE);
		this.editor = this.prefs.edit();
		resetrl = (Button) findViewById(R.id.resetrl);
		resetrl.setClickable(true);
		resetrl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TrafficActivity.this);

				builder.setTitle(R.string.reset_title)
						.setMessage(R.string.reset_text)
						.setPositiveButton(R.string.reset_bun,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Redraws right after zeroing, so the screen shows zeros
										// and the new reset date without leaving the activity.
										reset(editor);
										init();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									// Does nothing on purpose; the dialog dismisses itself when
									// this button is pressed.
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).show();
			}

		});
		todaysend = (TextView) findViewById(R.id.todaysend);
		tadayreceive = (TextView) findViewById(R.id.tadayreceive);


		moblic_send_page = (TextView) findViewById(R.id.moblic_send_page);
		moblic_receive_page = (TextView) findViewById(R.id.moblic_receive_page);
		mTrafficToday = (LinearLayout) findViewById(R.id.traffic_today);
		mTrafficHistory = (LinearLayout) findViewById(R.id.traffic_history);
		mHistory = (RadioButton) findViewById(R.id.mHistory);
		mToday = (RadioButton) findViewById(R.id.mToday);
		mHistory.setOnClickListener(this);
		mToday.setOnClickListener(this);
		// Only checks the today radio; panel visibility stays as the layout sets it until onClick
		// runs.
		mToday.setChecked(true);
		init();
	}

	@Override
	protected void onDestroy() {
		// This pairs with TxData.addActivity in onCreate and drops this class's entry from
		// TuixinService.activityState.
		TxData.popActivityRemove(TrafficActivity.this);
		TuixinService.activityState.remove(TrafficActivity.class.getSimpleName());
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key finishes the activity, and the event is still passed on to super.
			this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		// The null check keeps repeated onStart calls from registering a second receiver.
		if (this.msgreceiver == null) {
			this.msgreceiver = new MsgHelperReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tuixin11.sms.msghelper.msg");
			registerReceiver(this.msgreceiver, filter);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (this.msgreceiver != null) {
			// Clearing the field lets the next onStart register a fresh receiver.
			unregisterReceiver(this.msgreceiver);
			this.msgreceiver = null;
		}
		super.onStop();
	}

	/**
	 * Built on the enclosing activity as dialog context. It is only registered between onStart and
	 * onStop, so its dialog appears only while the activity is started.
	 */
	public class MsgHelperReceiver extends BroadcastReceiver {
		public MsgHelperReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");

			// Calling equals on the literal also covers an intent with no "msg" extra, which is
			// ignored.
			if ("otherlogin".equals(msg)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TrafficActivity.this);

				builder.setTitle(R.string.other_login_title);

				builder.setMessage(R.string.other_login);

				// Both buttons only cancel the dialog; neither one acts further on the message.
				builder.setPositiveButton(R.string.login_retry,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		}
	}

}
