/*
 * Static helpers around the device's SMS/MMS content providers: they mark and delete messages by
 * id or by thread, open the mobile MMS network feature under a partial wake lock, and download a
 * pending MMS. init must run before any helper that reads the static context, resolver,
 * connectivity manager or MMS settings it sets. A download runs downloadMms, then getPdu, which
 * brackets an HTTP fetch between beginMmsConnectivity and endMmsConnectivity. The retrieved PDU is
 * then parsed, persisted to the inbox and its notification row deleted, and the result is copied
 * into the TXMessage and broadcast within the app.
 */
package com.galnovel.tx.mms.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.MmsException;
import com.galnovel.tx.mms.pdu.GenericPdu;
import com.galnovel.tx.mms.pdu.NotificationInd;
import com.galnovel.tx.mms.pdu.PduParser;
import com.galnovel.tx.mms.pdu.PduPersister;
import com.galnovel.tx.sms.HttpUtils;
import com.galnovel.tx.sms.MmsSetting;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public final class MmsUtils {
	private static final String TAG = "MmsUtils";
	/**
	 * Set by init and read by getMmsImage, the read-flag updates and createWakeLock, so those need
	 * init to have run first.
	 */
	private static Context context;
	/**
	 * Values for the read column as passed to updateSmsRead and updateMmsRead; updateSmsByTid and
	 * updateMmsByTid write 1 directly.
	 */
	public static int UNREAD = 0;// 未读
	public static int READ = 1;// 已读
	private static ConnectivityManager connMgr;
	private static PowerManager.WakeLock wakeLock;
	private static ContentResolver cr;
	private static MmsSetting mmsSetting;
	static final String FEATURE_ENABLE_MMS = "enableMMS";
	static final String FEATURE_ENABLE_SUPL = "enableSUPL";
	/**
	 * Results of startUsingNetworkFeature that beginMmsConnectivity accepts; any other result
	 * makes it throw IOException.
	 */
	public static final int APN_ALREADY_ACTIVE = 0;
	public static final int APN_REQUEST_STARTED = 1;
	static final int APN_TYPE_NOT_AVAILABLE = 2;
	static final int APN_REQUEST_FAILED = 3;

	public static void init(Context c) {

		context = c;
		cr = context.getContentResolver();
		connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mmsSetting = new MmsSetting(context, null);
	}

	/**
	 * Start connectivity to MMSC and hold a wake lock while it is in use.
	 * 
	 * @throws IOException
	 */
	public static int beginMmsConnectivity() throws IOException {

		// Take a wake lock so we don't fall asleep before the message is
		// downloaded.
		createWakeLock();

		// Only the two success codes acquire the lock and return; createWakeLock above has already
		// built the lock, so acquireWakeLock has an object to acquire.
		int result = connMgr.startUsingNetworkFeature(
				ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);

		switch (result) {
		case APN_ALREADY_ACTIVE:
		case APN_REQUEST_STARTED:
			acquireWakeLock();
			return result;
		}

		throw new IOException("Cannot establish MMS connectivity");
	}

	/**
	 * Synchronized so concurrent first calls build only one lock; because it is not reference
	 * counted, one release frees it however many times it was acquired.
	 */
	private static synchronized void createWakeLock() {
		// Create a new wake lock if we haven't made one yet.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"MMS Connectivity");
			wakeLock.setReferenceCounted(false);
		}
	}

	private static void acquireWakeLock() {
		// It's okay to double-acquire this because we are not using it
		// in reference-counted mode.
		wakeLock.acquire();
	}

	/**
	 * Stops the MMS feature only if init has set connMgr, and releases the wake lock in finally,
	 * so the lock is freed even if stopUsingNetworkFeature throws.
	 */
	public static void endMmsConnectivity() {
		try {
			if (connMgr != null) {
				connMgr.stopUsingNetworkFeature(
						ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);
			}
		} finally {
			releaseWakeLock();
		}
	}

	private static void releaseWakeLock() {
		// Don't release the wake lock if it hasn't been created and
		// acquired.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Recipients go into a HashSet, so duplicates collapse and order is lost: {"100","100","200"}
	 * yields two recipients, and the provider returns the thread id for that set.
	 */
	public static long getOrCreateThreadId(Context context, String[] phoneNums) {
		Set<String> recipients = new HashSet<String>();

		for (String number : phoneNums) {
			recipients.add(number);
		}
		return Telephony.Threads.getOrCreateThreadId(context,
				recipients);
	}

	/**
	 * Decodes an MMS image part with a downsample factor chosen from the stream's available() byte
	 * count; returns null for 2 MB or more, or when an IOException is caught.
	 */
	public static Bitmap getMmsImage(Uri uri) {
		InputStream input = null;
		Bitmap bitmap = null;
		try {
			input = context.getContentResolver().openInputStream(uri);

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			int length = input.available();
			Log.i(TAG, "length is:" + input.available());

			Rect r = new Rect(-1, -1, -1, -1);

			// Example: 100 KB is not below 20 KB or 50 KB but is below 300 KB, so inSampleSize 4
			// decodes at a quarter of the width and height.
			if (length < (20 * 1024)) {

				bounds.inSampleSize = 1;
			} else if (length < (50 * 1024)) {
				bounds.inSampleSize = 2;
			} else if (length < (300 * 1024)) {
				bounds.inSampleSize = 4;
			} else if (length < (800 * 1024)) {
				bounds.inSampleSize = 6;
			} else if (length < (1024 * 1024)) {
				bounds.inSampleSize = 8;
			} else if (length < (2 * 1024 * 1024)) {
				bounds.inSampleSize = 9;
			} else {

				// The finally block still closes the stream on this early return.
				return null;
			}

			bitmap = BitmapFactory.decodeStream(input, r, bounds);

			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			BLog.v("MmsUtils", "读取图片异常" + e.getMessage());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					BLog.v("MmsUtils", "读取图片异常" + e.getMessage());
				}
			}
		}
		return bitmap;
	}

	/**
	 * Returns the ct column of the first row, or an empty string when the query gives no cursor or
	 * no rows.
	 */
	public static String getMmsType(Context context, Uri uri) {
		String returnValue = "";
		String[] projection = new String[] { "ct" };
		Cursor c = context.getContentResolver().query(uri, projection, null,
				null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				returnValue = c.getString(0);
			}
			c.close();
		}
		return returnValue;
	}

	/**
	 * 删除一些会话
	 * 
	 * @param context
	 * @param tid
	 */
	public static void delThread(Context context, int[] tid) {
		// For each thread id, both its SMS rows and its MMS rows are deleted; an empty array
		// deletes nothing.
		for (int i = 0; i < tid.length; i++) {
			// 删除所在的会话
			context.getContentResolver().delete(Telephony.Sms.CONTENT_URI,
					"thread_id=" + tid[i], null);
			context.getContentResolver().delete(Telephony.Mms.CONTENT_URI,
					"thread_id=" + tid[i], null);
		}
	}

	/**
	 * 標記整個會話
	 * 
	 * @param tid
	 */
	public static void updateByTid(int tid) {
		updateSmsByTid(tid);
		updateMmsByTid(tid);
	}

	public static void updateSmsByTid(int tid) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Only rows that are still unread are updated, so already-read messages are left
		// untouched.
		context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
				"thread_id=" + tid + " and read=0", null);
	}

	public static void updateMmsByTid(int tid) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		context.getContentResolver().update(Telephony.Mms.CONTENT_URI, values,
				"thread_id=" + tid + " and read=0", null);
	}

	public static void updateSmsRead(int _id, int readState) {
		ContentValues values = new ContentValues();
		values.put("read", readState);
		context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
				"_id=" + _id, null);

	}

	public static void updateMmsRead(int _id, int readState) {
		ContentValues values = new ContentValues();
		values.put("read", readState);
		context.getContentResolver().update(Telephony.Mms.CONTENT_URI, values,
				"_id=" + _id, null);

	}

	public static void delSms(int _id) {
		cr.delete(Telephony.Sms.CONTENT_URI, "_id=" + _id, null);
	}

	/**
	 * Deletes one id at a time through the static resolver, so each id is a separate provider
	 * call, and init must have run.
	 */
	public static void delBatchSms(int[] _id) {
		for (int i : _id) {
			delSms(i);
		}
	}

	public static void delMms(int _id) {
		cr.delete(Telephony.Mms.CONTENT_URI, "_id=" + _id, null);

	}

	public static void delBatchMms(int[] _id) {
		for (int i : _id) {
			delMms(i);
		}
	}

	/**
	 * 
	 * @param pduUri
	 * @param txMsg
	 * @throws MmsException
	 * @return 返回下载完成的mms uri
	 */
	public static Uri downloadMms(Uri pduUri, TXMessage txMsg)
			throws MmsException {
		// Stays null unless a retrieve succeeds; if the loop ends early on an exception, the uri
		// persisted so far is returned.
		Uri downloadedUri = null;
		PduPersister persister = PduPersister.getPduPersister(context);
		NotificationInd ind = (NotificationInd) persister.load(pduUri);

		// 从pdu表中获取待处理的mms信息,并开始下载
		Cursor c = persister.getPendingMessages(System.currentTimeMillis());
		if (c != null) {
			try {
				if (c.getCount() == 0)
					return null;
				int columnIndexOfMsgId = c
						.getColumnIndexOrThrow("msg_id");
				int columnIndexOfMsgType = c
						.getColumnIndexOrThrow("msg_type");
				while (c.moveToNext()) {
					// getTransactionType maps the stored message type: 130 gives 1, 128 gives 2,
					// 135 gives 3, and anything else gives -1, which is skipped.
					int transactionType = getTransactionType(c.getInt(columnIndexOfMsgType));
					// 只处理当前消息对应的彩信
					if (c.getLong(columnIndexOfMsgId) != txMsg.mmssmsId) {
						continue;
					}
					switch (transactionType) {

					case -1:
						break;
					// Type 1 retries only on a transient failure: err_type 5 lies in 0..9, so
					// control falls through to default and downloads, while err_type 10 breaks and
					// the row is skipped.
					case 1:
						int failureType = c.getInt(c
								.getColumnIndexOrThrow("err_type"));
						Log.d(TAG, "failureType is:" + failureType);
						if (!isTransientFailure(failureType)) {
							break;
						}
					// Types 2 and 3 arrive here directly, without the failure check.
					default:
						Log.d(TAG, "执行Default");
						Uri msgUri = ContentUris.withAppendedId(
								Telephony.Mms.CONTENT_URI,
								c.getLong(columnIndexOfMsgId));
						NotificationInd nInd = (NotificationInd) persister.load(msgUri);
						// Make sure the content location is present in the m-notification.ind.
						byte[] locationBytes = nInd.getContentLocation();
						if (locationBytes == null) {
							// This is caught by the catch below, so the loop ends and the method
							// returns the uri gathered so far.
							throw new MmsException("Content-Location may not be null.");
						}

						String contentLocation = new String(locationBytes);

						byte[] retrieveConfData = null;

						try {
							// An IOException leaves retrieveConfData null, so this row is skipped
							// without persisting and the loop goes on.
							retrieveConfData = getPdu(context, contentLocation);

						} catch (IOException e1) {
							Log.v(TAG, "retrieveConfData is exception");
						}

						if (retrieveConfData != null) {

							GenericPdu pdu = new PduParser(retrieveConfData)
									.parse();
							// 132: M-Retrieve.conf
							if ((pdu == null)
									|| (pdu.getMessageType() != 132)) {
								Log.e(TAG, "Invalid M-RETRIEVE.CONF PDU.");
							} else {
								// The new message is persisted to the inbox before the
								// notification row is deleted, so a persist that throws leaves the
								// old row in place.
								downloadedUri = persister.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI);

								// 删除原有的pdu对象
								SqliteWrapper.delete(context, cr, msgUri, null,
										null);
								Log.d(TAG, "delete old pdu ok");
								// 这里需要获取新的mms，用于发送
								int newId = Integer.parseInt(downloadedUri
										.getLastPathSegment());

								Cursor addrC = Telephony.Mms.Addr.query(cr, null, newId);
								String address = "";
								// With several address rows the last one is used; with none, the
								// address stays empty.
								if (addrC.moveToLast()) {
									address = addrC.getString(addrC
											.getColumnIndex("address"));
								}
								addrC.close();
								// 获取Image
								String msg_body = null;
								Bitmap image = null;
								Cursor partC = Telephony.Mms.Part.query(cr, null, "mid="
										+ newId, null);
								Uri[] part_uris = null;
								if (partC != null) {
									// One slot per part row, filled in cursor order, so n always
									// indexes the current row.
									part_uris = new Uri[partC.getCount()];
									int n = 0;
									boolean findImage = true, findPlain = true;
									while (partC.moveToNext()) {
										String contentType = partC
												.getString(partC
														.getColumnIndex("ct"));

										part_uris[n] = Uri.parse(Telephony.Mms.Part.CONTENT_URI
												.toString()
												+ "/"
												+ partC.getInt(partC
														.getColumnIndex("_id")));
										Log.i(TAG, "contentType is:"
												+ contentType);

										// Only the first part with one of these image types is
										// decoded, and text parts are read whether they come before
										// or after it.
										if (findImage
												&& contentType != null
												&& (contentType
														.equals("image/png")
														|| contentType
																.equals("image/jpg")
														|| contentType
																.equals("image/bmp")
														|| contentType
																.equals("image/gif") || contentType
														.equals("image/jpeg"))) {
											image = getMmsImage(part_uris[n]);
											findImage = false;
										} else if (findPlain
												&& contentType != null
												&& contentType
														.equals("text/plain")) {

											msg_body = partC
													.getString(partC
															.getColumnIndex("text"));

											// An empty text part does not end the search, so a
											// later non-empty text part can replace it.
											if (!Utils.isNull(msg_body)) {
												findPlain = false;
											}
										}
										n++;
									}
									partC.close();
								}

								// 去掉号码前缀后，在通讯录中查找发送者
								String personName = null;
								int personID = 0;
								ContactAPI api = ContactAPI.getAPI();
								api.setCr(cr);
								BLog.i(TAG, "address is:" + address);
								// A leading +86 or 12520 is removed before the contact lookup,
								// e.g. "+86123" becomes "123".
								if (address.startsWith("+86")) {
									address = address.substring(3);
								} else if (address.startsWith("12520")) {
									address = address.substring(5);
								}
								String[] names = api.getIDAndNameByPhone(address);

								// names[0] holds the contact id as a numeric string and names[1]
								// the name; either may be null.
								if (names != null) {
									if (names[0] != null) {
										personID = Integer.parseInt(names[0]);
									}

									if (names[1] != null) {
										personName = names[1];
									}
									BLog.i(TAG, "personName is:" + address);
								}

								/*
								 * 将彩信的数据赋值到TXMessage对象
								 */
								txMsg.parts = part_uris;
								txMsg.bitmap = image;
								txMsg.uri = downloadedUri;
								txMsg.msg_body = msg_body;
								txMsg.send_time = Calendar.getInstance()
										.getTime().getTime();

								// 更新界面
								Intent updateInboxUI = new Intent();
								updateInboxUI
										.setAction("com.tuixin11.mms.download.ok");
								// setPackage limits the broadcast to receivers in this app.
								updateInboxUI.setPackage(context.getPackageName());
								updateInboxUI.putExtra("txMsg", txMsg);
								updateInboxUI.putExtra("newId", newId);
								context.sendBroadcast(updateInboxUI);
							}

						}

					}
				}
			} catch (MmsException e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
		}
		return downloadedUri;
	}

	/**
	 * Blocks the caller: if the feature was only just requested it sleeps 6 seconds for the link,
	 * then fetches the url with the configured proxy settings. The finally block releases
	 * connectivity and the wake lock whether or not the fetch throws.
	 */
	protected static byte[] getPdu(Context context, String url)
			throws IOException {
		int result = MmsUtils.beginMmsConnectivity();
		if (result == APN_ALREADY_ACTIVE || result == APN_REQUEST_STARTED) {

			if (result == APN_REQUEST_STARTED) {
				try {

					Thread.sleep(1000 * 6);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 取完即结束彩信连接，释放唤醒锁
			try {
				return HttpUtils.httpConnection(context,
						10L, url, null, 2,
						mmsSetting.isProxySet(), mmsSetting.getProxyAddress(),
						mmsSetting.getProxyPort()).getBody();
			} finally {
				endMmsConnectivity();
			}
		}
		return null;
	}

	private static int getTransactionType(int messageType) {
		switch (messageType) {
		case 130:
			return 1;
		case 135:
			return 3;
		case 128:
			return 2;
		default:
			Log.w(TAG, "Unrecognized MESSAGE_TYPE: " + messageType);
			return -1;
		}
	}

	/**
	 * True for err_type 0 through 9; negative values and values from 10 up count as permanent.
	 */
	private static boolean isTransientFailure(int type) {
		return type < 10
				&& type >= 0;
	}
}
