/*
 * Shows the number stored under telephone and sends the typed code through SocketHelper, with a
 * wait dialog. One receiver, registered for the whole life of the activity, handles the reply.
 * RSP_OK shows a toast and closes the screen. Any other status shows a wrong-code prompt, and the
 * screen stays open for another try. onDestroy closes any wait dialog and unregisters the
 * receiver.
 */
package com.galnovel.tx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.model.ServerRsp.StatusCode;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.Utils;

/**
 * 输入手机收到的验证码，验证设置中的号码(telephone)。验证通过时SocketHelper记下tel_bind_state和obd，界面关闭。
 */
public class TelCheckActivity extends BaseActivity {
	private EditText mCode;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelDialogTimer();
			// Any status other than RSP_OK counts as a wrong code.
			if (Utils.getServerRsp(intent).getStatusCode() == StatusCode.RSP_OK) {
				Toast.makeText(TelCheckActivity.this, R.string.tel_check_ok, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Utils.startPromptDialog(TelCheckActivity.this, R.string.prompt, R.string.tel_check_wrong, mCode);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tel_check);
		((TextView) findViewById(R.id.tel_check_number)).setText(getString(R.string.tel_check_number)
				+ getSharedPreferences(TxData.PREFS_NAME, MODE_PRIVATE).getString("telephone", ""));
		mCode = (EditText) findViewById(R.id.tel_check_code);
		findViewById(R.id.tel_check_confirm).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialogTimer(TelCheckActivity.this, 0, R.string.tel_check_sending, 30000).show();
				// The code is trimmed and sent even when empty, with no check here.
				SocketHelper.getSocketHelper(txData).sendCheckPhoneCode(mCode.getText().toString().trim());
			}
		});
		registerReceiver(receiver, new IntentFilter("com.obnelin.check.mobile.rsp"));
	}

	@Override
	protected void onDestroy() {
		cancelDialogTimer();
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
