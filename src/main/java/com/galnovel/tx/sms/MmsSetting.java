package com.galnovel.tx.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class MmsSetting {

	private static final String TAG = "MmsSetting";
	
	private String mServiceCenter;
	private String mProxyAddress;
	private int mProxyPort = -1;
	
	private static final String[] APN_PROJECTION = {"type",      
        "mmsc","mmsproxy",
        "mmsport"};
	private static final int COLUMN_TYPE = 0;
	private static final int COLUMN_MMSC = 1;
	private static final int COLUMN_MMSPROXY = 2;
	private static final int COLUMN_MMSPORT = 3;
	/**
	 * Rows for the APN currently in use.
	 */
	private Uri uri = Uri.parse("content://telephony/carriers/current");
	

	/**
	 * Takes MMSC, proxy and port from the first row whose type allows MMS and has a non-empty
	 * MMSC. Rows of that type with an empty MMSC are passed over.
	 */
	public MmsSetting(Context context, String apn){
	
		Cursor cursor = context.getContentResolver().query(uri, APN_PROJECTION, null, null, null);
		if (cursor == null) {
			Log.e(TAG,"Apn is not found in Database!");
		}else {
			boolean foundMmsSettings = false;
			try {
				// The loop stops as soon as an MMSC has been read.
				while (cursor.moveToNext() && TextUtils.isEmpty(mServiceCenter)) {
					if (isValidApnType(cursor.getString(COLUMN_TYPE),"mms")) {
						foundMmsSettings = true;
						mServiceCenter = cursor.getString(COLUMN_MMSC);
						mProxyAddress = cursor.getString(COLUMN_MMSPROXY); 
						if (isProxySet()) {
							String portString = cursor.getString(COLUMN_MMSPORT);
			                try {
			                    // mProxyPort stays -1 when no proxy is set or the port text is not
			                    // a number.
			                    mProxyPort = Integer.parseInt(portString);
			                } catch (NumberFormatException e) {
			                    Log.e(TAG, "Bad port number format: " + portString, e);
			                }
						}
						
					}
					Log.e(TAG, "data is:"+getProxyAddress()+"|"+getProxyPort()+"|"+getServiceCenter());
					}
				
			} finally{
				cursor.close();
			}
			
			// An MMS-capable row was found, but none of them gave an MMSC.
			if (foundMmsSettings && TextUtils.isEmpty(mServiceCenter)) {
				Log.e(TAG, "Invalid APN setting: MMSC is empty");
			}
		}
		
		
	}
	
	public boolean isProxySet() {
		return (mProxyAddress != null) && (mProxyAddress.trim().length() != 0);
	}

	/**
	 * A null or empty type list matches any request, as does "*". Entries are not trimmed, so
	 * "default,mms" matches "mms" but "default, mms" does not.
	 */
	private static boolean isValidApnType(String types, String requestType){
		if (!TextUtils.isEmpty(types)) {
			for (String type : types.split(",")) {
				if (type.equals(requestType) || type.equals("*")) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public String getServiceCenter() {
		return mServiceCenter;
	}

	public String getProxyAddress() {
		return mProxyAddress;
	}

	public int getProxyPort() {
		return mProxyPort;
	}

	

}
