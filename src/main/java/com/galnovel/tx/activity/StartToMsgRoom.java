/*
 * Opened with a data URI whose scheme-specific part is a phone number, it turns that number into a
 * contact id and display name, finds the matching TX record and forwards all of it to MsgRoom,
 * then finishes so it never shows a screen of its own. It registers itself with
 * TxData.checkPopActivity on create and removes itself with popActivityRemove on destroy.
 */
package com.galnovel.tx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galnovel.tx.MsgRoom;
import com.galnovel.tx.TxData;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.mms.utils.MmsUtils;

public class StartToMsgRoom extends Activity{
	private static final String TAG ="StartToMsgRoom";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		TxData.checkPopActivity(this);
		Intent data = getIntent();
		System.out.println("intent="+data);
		// With no data URI, dataStr stays null, person_id 0 and display_name empty, and that null
		// is still passed to the TX lookup and thread creation below.
		String dataStr = data.getData() == null ? null : data.getData().getSchemeSpecificPart();
		System.out.println("dataStr="+dataStr);
		int person_id=0;
		String display_name = "";
		if(dataStr!=null){
			// Dashes are stripped before the 11-character trim, so separators do not use up part
			// of the kept tail; the number is looked up as it is then.
			dataStr = dataStr.replaceAll("-", "");
			// Only the last 11 characters are kept, e.g. the 14-character "+8613912345678" becomes
			// "13912345678".
			if(dataStr.length()>11){
				dataStr = dataStr.substring(dataStr.length()-11);
			}
			ContactAPI api = ContactAPI.getAPI();
			api.setCr(getContentResolver());
			String[] nativeinfo = api.getIDAndNameByPhone(dataStr);
			if(nativeinfo != null){
				if(nativeinfo[0]!= null){
					// A non-numeric id string makes parseInt throw NumberFormatException.
					person_id = Integer.parseInt(nativeinfo[0]);
				}
				if(nativeinfo[1] != null){
					display_name = nativeinfo[1];
				}else{
					display_name = dataStr;
				}
			}else{
				//TODO 这里不能以数据格式来显示，应该去显示从API里面能够取到的信息: title、address、company、department等。
				display_name = dataStr;
			}
		}
		Log.d(TAG, "personId is:"+person_id);
		Log.d(TAG, "person Name is:"+display_name);

		// When no TX matches, MsgRoom gets a null "tx" extra and relies on the other extras.
		TX tx = TX.findTXByphone(getContentResolver(), person_id, dataStr);
		if(tx != null){
			tx.contacts_person_name = display_name;
			tx.display_name = display_name;
			tx.contacts_person_id = person_id;
			if(tx.phone == null || "".equals(tx.phone)){// 该TX没有电话，则补上电话
				tx.phone = dataStr;
			}
		}
		Intent intent = new Intent(this, MsgRoom.class);
		intent.putExtra("tx", tx);
		// The long thread id is cast to int before it is put in the extras.
		int thread_id = (int) MmsUtils.getOrCreateThreadId(this,new String[] {dataStr});
		intent.putExtra("threadId", thread_id );
		intent.putExtra("disname", display_name);
		intent.putExtra("phones", new String[]{dataStr});
		intent.putExtra("launch_tuixin", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onDestroy() {
		TxData.popActivityRemove(this);
		super.onDestroy();
	}

}
