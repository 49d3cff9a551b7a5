/*
 * Screen for reporting a user. The send button reads the trimmed reason and shows a hint toast if
 * it is empty. Otherwise it sends the report through SocketHelper for the uid passed in the
 * intent, confirms with a toast and closes.
 */
package com.obnelin.group.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galnovel.tx.R;
import com.galnovel.tx.TxData;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.Utils;

/**
 * 举报用户(uid)：写下理由，经SocketHelper发给服务器。
 */
public class GroupTip extends Activity implements View.OnClickListener {
	private EditText reason;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_tip);
		reason = (EditText) findViewById(R.id.tip_reason);
		findViewById(R.id.tip_send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String text = reason.getText().toString().trim();
		if (Utils.isNull(text)) {
			Toast.makeText(this, R.string.tip_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		// A missing uid extra is sent as 0.
		SocketHelper.getSocketHelper((TxData) getApplication()).sendReport(getIntent().getLongExtra("uid", 0), text);
		Toast.makeText(this, R.string.tip_sent, Toast.LENGTH_SHORT).show();
		finish();
	}
}
