/*
 * Runs a one-off background sync of contacts, plus an SMS step that only announces itself, for a
 * MessageActivity, and shows progress in a DownloadDialog. The static entry point builds an
 * instance, which sets the static Syncing flag and registers as an observer of the shared
 * ContactAPI. autoSync then runs the requested steps on Utils.executorService. While contact sync
 * runs, update relays each ContactAPI notification to the dialog handler as a progress message
 * with synced and total counts. At the end the dialog gets a completion message, a "complete"
 * broadcast goes out with action INTENT_ACTION_SEND_MSG, the observer is removed and Syncing is
 * cleared.
 */
package com.galnovel.tx.download;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galnovel.tx.MessageActivity;
import com.galnovel.tx.R;
import com.galnovel.tx.TxData;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.CommonData;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 同步联系人和短信，并在对话框中显示进度
 */
public class AutoSyncContactsAndSms extends Observable implements Observer {
	
	private static final String TAG = AutoSyncContactsAndSms.class.getSimpleName();
	
	private DownloadDialogHandler mDownloadHandler = null;
	
	private Resources mResources = null;
	public static final String INTENT_ACTION_SEND_MSG = "com.tuixin11.smstx.autosynccs";
	
	public static final String SEND_KEY = "autosynccs";
	/**
	 * The flag is static, so it is shared across instances. It turns true in the constructor and
	 * false only at the end of the background run.
	 */
	public static boolean Syncing = false;
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	private Context context;
	private MessageActivity activity;
	TxData txdata;
	
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor;
	ContactAPI contactapi;
	ContentResolver cr;
	
	/**
	 * This is true only while autoSyncContacts is inside its sync, so update forwards ContactAPI
	 * progress just in that window.
	 */
	private boolean syncContactsing = false;
	private boolean syncSmsing = false;
	
	private AutoSyncContactsAndSms(Context context, MessageActivity activity){
		this.context = context;
		this.activity = activity;
		
		this.txdata = (TxData)activity.getApplication();
		
		Syncing = true;
		
		mResources = activity.getResources();
		mDownloadHandler = new DownloadDialogHandler(new DownloadDialog(context, mResources.getString(R.string.prompt),
				mResources.getString(R.string.auto_sync)));
		
		prefs = context.getSharedPreferences(TxData.PREFS_NAME,
				Context.MODE_PRIVATE);
		 editor = prefs.edit();
		 
		contactapi = ContactAPI.getAPI();
		cr = activity.getContentResolver(); 
		contactapi.setCr(cr);
		// Registering in the constructor makes the observer active before autoSync starts. The
		// background run removes it when it finishes.
		contactapi.addObserver(this);
		
	}
	
	/**
	 * 自动同步联系人和短信
	 */
	public static void CheckForSyncContactsAndSms(Context context, MessageActivity activity, boolean needSyncContant, boolean needSyncSms) {
		
		new AutoSyncContactsAndSms(context, activity).autoSync(needSyncContant, needSyncSms);
	}
	
	/**
	 * Both steps and the completion handling run on one executor task, so the caller returns at
	 * once.
	 */
	private void autoSync(final boolean needSyncContant, final boolean needSyncSms){
		
		Utils.executorService.submit(new Runnable(){
			public void run() {
				
				if(needSyncContant){
					if(autoSyncContacts()){
						// The load_contacts preference is written only when autoSyncContacts
						// returns true, which it does whenever it runs to the end.
						AutoSyncContactsAndSms.this.editor.putBoolean("load_contacts", true);
						AutoSyncContactsAndSms.this.editor.commit();
					}
				}
				if(needSyncSms){
					if(autoSyncSms()){
					}
				}
					
				// The completion message is sent after both optional steps, so the dialog handler
				// receives it even when neither step was requested.
				Message msg = Message.obtain();
				msg.obj = DownloadStates.MESSAGE_DOWNLOAD_COMPLETE;
				mDownloadHandler.sendMessage(msg);
				
				System.gc();
				broadcastMsg(AutoSyncContactsAndSms.this.context, "complete");
				// Removing the observer stops ContactAPI notifications from reaching this
				// instance. Syncing is cleared last.
				contactapi.deleteObserver(AutoSyncContactsAndSms.this);
				Syncing = false;
			}
		});
		
	}
	
	/**
	 * Announces the contact step to the dialog and rebuilds the message statistics in a separate
	 * executor task. It then calls ContactAPI.SyncContacts, whose notifications update turns into
	 * progress messages while syncContactsing is true.
	 */
	private boolean autoSyncContacts(){
		
		syncContactsing = true;
		Message msg = Message.obtain();
		msg.obj = DownloadStates.MESSAGE_DOWNLOAD_STARTING;
		Bundle b = new Bundle();
		b.putString("msg", mResources.getString(R.string.auto_sync_start_contacts));
		msg.setData(b);
		mDownloadHandler.sendMessage(msg);
				
		BLog.i(TAG, "+autoSyncContacts++++++");
		
		// This task goes to the same executor and is not awaited, so message statistics may be
		// rebuilt while SyncContacts is still running.
		Utils.executorService.submit(new Runnable(){
			public void run() {
		     	
		     	txdata = (TxData)activity.getApplication();
		     	
		        ArrayList<MsgStat> arr = MsgStat.filterTXList(activity.txdata);
		        txdata.setMsgstats(arr, true);
		        arr.clear();
			}
			
		});
		
         CommonData.hasSync = true;
         
		BLog.i(TAG, "+autoSyncContacts++++11++");
		
        // SyncContacts runs on this worker thread and blocks it. The returned list is only
        // cleared, because progress reaches the dialog through the observer instead.
        ArrayList<TX> gottxs = contactapi.SyncContacts(txdata, activity, true);
        BLog.i(TAG, "+autoSyncContacts++++22++");
        
        gottxs.clear();
		
		System.gc();
		syncContactsing = false;
		return true;
	}
	
	/**
	 * 显示短信同步开始的提示，短信同步尚未实现，始终返回false
	 */
	private boolean autoSyncSms(){
		
		syncSmsing = true;
		
		Message msg = Message.obtain();
		msg.obj = DownloadStates.MESSAGE_DOWNLOAD_STARTING;
		Bundle b = new Bundle();
		b.putString("msg", mResources.getString(R.string.auto_sync_start_sms));
		msg.setData(b);
		mDownloadHandler.sendMessage(msg);
		
		// TODO: 同步短信
		
		syncSmsing = false;
		return false;
	}
	
	private void broadcastMsg(Context context, String sendmsg) {
		// Nothing is broadcast for blank text; trim makes whitespace-only text count as blank.
		if (sendmsg.trim().equals("")) return;
		
		Intent intent = new Intent(INTENT_ACTION_SEND_MSG);
		intent.putExtra(SEND_KEY, sendmsg);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 把ContactAPI的同步进度转发给下载对话框
	 */
	public void update(Observable observable, Object data) {

		// The ContactAPI counts go straight into arg1 and arg2. For example, 30 synced of 120
		// gives arg1 30 and arg2 120. The contact and SMS branches differ only in the message
		// text.
		if(syncContactsing){
			ContactAPI api = (ContactAPI) observable;
			
			Message msg = Message.obtain();
			msg.obj = DownloadStates.MESSAGE_DOWNLOAD_PROGRESS;
			msg.arg1 = api.syncedCount;
			msg.arg2 = api.totalCount;
			
			String str = mResources.getString(R.string.auto_sync_start_contactsing);
			Bundle b = new Bundle();
			b.putString("msg", str);
			
			msg.setData(b);
			
			mDownloadHandler.sendMessage(msg);
		}else if(syncSmsing){
			
			ContactAPI api = (ContactAPI) observable;
			
			Message msg = Message.obtain();
			msg.obj = DownloadStates.MESSAGE_DOWNLOAD_PROGRESS;
			msg.arg1 = api.syncedCount;
			msg.arg2 = api.totalCount;
			
			String str = mResources.getString(R.string.auto_sync_start_smsing);
			Bundle b = new Bundle();
			b.putString("msg", str);
			
			msg.setData(b);
			
			mDownloadHandler.sendMessage(msg);
		}
	}
}
