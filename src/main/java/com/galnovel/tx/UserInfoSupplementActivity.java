/*
 * Form for the user's own profile fields, loaded from and saved to the shared preferences file,
 * then pushed to the server through SocketHelper.sendUserInforChange. The birthday is held as one
 * yyyyMMdd integer and edited through a DatePickerDialog. Blood type uses a spinner whose first
 * entry means unset. After a successful save, if the intent carried a channeldata extra and
 * Utils.isUserInfoComplete passes, AccostMsgRoom opens for that channel; the form closes in either
 * case.
 */
package com.galnovel.tx;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.model.ChatChannel;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 自己的其余资料：昵称、性别、生日、血型、地区，存入设置并发给服务器。从频道页来时(channeldata)，资料完整后进入那个频道。
 */
public class UserInfoSupplementActivity extends BaseActivity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener {
	private EditText nickname;
	private EditText area;
	private RadioButton female;
	private Button birthdayBtn;
	private Spinner bloodtype;
	private int birthday; // yyyyMMdd，0为未填

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_supplement);
		SharedPreferences prefs = getSharedPreferences(TxData.PREFS_NAME, MODE_PRIVATE);
		nickname = (EditText) findViewById(R.id.sup_nickname);
		nickname.setText(prefs.getString("nickname", ""));
		female = (RadioButton) findViewById(R.id.sup_female);
		// sex 1 checks female and any other value checks male; the default 1 matches
		// TxData.getTxMe.
		female.setChecked(prefs.getInt("sex", 1) == 1);
		((RadioButton) findViewById(R.id.sup_male)).setChecked(!female.isChecked());
		birthday = prefs.getInt("birthday", 0);
		birthdayBtn = (Button) findViewById(R.id.sup_birthday);
		birthdayBtn.setOnClickListener(this);
		showBirthday();
		// 第0项为未填(-1)，之后是血型
		ArrayList<String> types = new ArrayList<String>();
		types.add(getString(R.string.supplement_no_bloodtype));
		types.addAll(Arrays.asList(getResources().getStringArray(R.array.bloodtype_dialog_items)));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bloodtype = (Spinner) findViewById(R.id.sup_bloodtype);
		bloodtype.setAdapter(adapter);
		// A stored -1 (unset) maps to position 0, and a stored 0 to position 1, the first blood
		// type.
		bloodtype.setSelection(prefs.getInt("bloodtype", -1) + 1);
		area = (EditText) findViewById(R.id.sup_area);
		// Area parts are stored separated by ';' and shown separated by spaces; onClick reverses
		// this by turning each whitespace run into ';'.
		area.setText(prefs.getString("area", "").replace(";", " "));
		findViewById(R.id.sup_save).setOnClickListener(this);
	}

	private void showBirthday() {
		if (birthday != 0) {
			// Splits yyyyMMdd with integer arithmetic: /10000 gives the year, /100%100 the month
			// and %100 the day. While birthday is 0, nothing is written and the button keeps its
			// layout text.
			birthdayBtn.setText(birthday / 10000 + getString(R.string.year_prompt) + birthday / 100 % 100
					+ getString(R.string.month_prompt) + birthday % 100 + getString(R.string.day_prompt));
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// DatePicker months count from 0, so 1 is added; month index 2 with day 5 adds 305 to
		// year*10000.
		birthday = year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth;
		showBirthday();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sup_birthday) {
			// The month is reduced by 1 back to the picker's 0-based form; an unset birthday opens
			// the picker on a fixed default date.
			int date = birthday == 0 ? 19900101 : birthday;
			new DatePickerDialog(this, this, date / 10000, date / 100 % 100 - 1, date % 100).show();
			return;
		}
		String name = nickname.getText().toString().trim();
		if (Utils.isNull(name)) {
			Toast.makeText(this, R.string.insert_name_prompt, Toast.LENGTH_SHORT).show();
			return;
		}
		// The trimmed name must be non-empty and at most 20 characters; either failure shows a
		// toast and leaves the form open with nothing saved.
		if (name.length() > 20) {
			Toast.makeText(this, R.string.name_too_long, Toast.LENGTH_SHORT).show();
			return;
		}
		// Spinner position minus 1 restores the stored index, so position 0 saves -1, and
		// firstCommondata becomes true on every save. commit completes before sendUserInforChange
		// and isUserInfoComplete run.
		getEditor().putString("nickname", name).putInt("sex", female.isChecked() ? 1 : 0).putInt("birthday", birthday)
				.putInt("bloodtype", bloodtype.getSelectedItemPosition() - 1)
				.putString("area", area.getText().toString().trim().replaceAll("\\s+", ";")).putBoolean("firstCommondata", true)
				.commit();
		SocketHelper.getSocketHelper(txData).sendUserInforChange();
		ChatChannel channel = getIntent().getParcelableExtra("channeldata");
		if (channel != null && Utils.isUserInfoComplete(this)) {
			startActivity(new Intent(this, AccostMsgRoom.class).putExtra("channel_data", channel));
		}
		finish();
	}
}
