/*
 * Collects the app's static helpers and the global state that other classes read and write
 * directly. This covers server addresses, user switches, id and phone-number formatting, network
 * classification, traffic counters in SharedPreferences, storage paths, file-transfer byte
 * encoding, bitmap shaping and small UI helpers. Most fields are unlocked statics; only
 * createMsgId, the traffic counters and getSmileyParser synchronize on the class. createPhotoFile
 * depends on the storagePath cached by getStoragePath.
 */
package com.galnovel.tx.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.R;
import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.core.SmileyParser;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.sms.NotificationPopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * 公用的静态方法。
 */
public class Utils {

	/** 服务器地址：测试和启动时可改，默认本机 */
	public static String IM_SERVER = "127.0.0.1";
	public static int IM_SERVER_PORT = 7001;
	/** 文件传输的目录服务器：名片、图片、语音、头像 */
	public static String VCARD_SERVER = "127.0.0.1";
	public static int VCARD_SERVER_PORT = 7100;
	public static String IMAGE_SERVER = "127.0.0.1";
	public static int IMAGE_SERVER_PORT = 7100;
	public static String AUDIO_SERVER = "127.0.0.1";
	public static int AUDIO_SERVER_PORT = 7100;
	public static String AVATAR_SERVER = "127.0.0.1";
	public static int AVATAR_SERVER_PORT = 7100;
	/** 频道页广告和升级文件所在的网站 */
	public static String WEB_SITE = "http://127.0.0.1:7200/";

	/** 后台任务，线程数不限(录音上传时一个任务会等另外几个) */
	public static final ExecutorService executorService = Executors.newCachedThreadPool();

	/** 版本号，TxData启动时从包信息读入 */
	public static int appver;
	/** 文件传输登录时发送的客户端类型(Android) */
	private static final int CID = 2;

	/** 图片解码的最大边长：聊天列表、看图 */
	public static int msgroom_list_resolution = 240;
	public static int big_image_resolution = 960;

	/** 频道聊天室在AsyncImageLoader上的标记 */
	public static int accost_tag = 1;

	/** 头像url短于此长度时不能下载 */
	public static int CAN_NOT_DOWNLOAD_LENGTH = 10;

	public static boolean inPhoto;
	/**
	 * NotificationPopupWindow posts only while this is true. Clearing it still lets an empty
	 * unread list remove the notification.
	 */
	public static boolean isNotificationShow = true;
	// 听筒播放、自动播放语音、文字输入；TxData启动时读入，saveAutoPlayAdiouData保存
	public static boolean isHandset;
	public static boolean isOpenPlayAdiou;
	public static boolean isSendText = true;

	public static int roomstate;
	public static int roomid = -1;
	public static int exitStep;

	// 国家：MCC、国际区号、名称，下标一一对应
	private static final int[] MCC = { 460, 454, 455, 466, 440, 450, 525, 502, 520, 310, 302, 234, 262, 208, 505, 250 };
	private static final String[] COUNTRY_CODE = { "86", "852", "853", "886", "81", "82", "65", "60", "66", "1", "1", "44", "49", "33", "61", "7" };
	public static String[] country = { "中国", "香港", "澳门", "台湾", "日本", "韩国", "新加坡", "马来西亚", "泰国", "美国", "加拿大", "英国",
			"德国", "法国", "澳大利亚", "俄罗斯" };

	private static String storagePath; // getStoragePath最近一次的结果
	/**
	 * The last id handed out. It keeps ids strictly increasing within one millisecond and when the
	 * clock moves back.
	 */
	private static long lastMsgId;
	/**
	 * The parser built for smileyContext; a different application context gets a new one.
	 */
	private static SmileyParser smileyParser;
	private static Context smileyContext;

	// ---- 文字和id ----

	public static boolean isNull(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 可用的id(大于0)。
	 */
	public static boolean idNotInvalid(long id) {
		return id > 0;
	}

	/**
	 * 新消息id：用户id的后5位接当前毫秒数，同一毫秒内递增。
	 */
	public static synchronized long createMsgId(String userId) {
		String n = GetNumber(userId);
		// Only the last five digits of the user id are kept. With no digits at all the user part
		// is 0, and the id is just the clock value.
		long uid = isNull(n) ? 0 : Long.parseLong(n.length() > 5 ? n.substring(n.length() - 5) : n);
		long id = System.currentTimeMillis();
		// Two calls in the same millisecond, or a call after the clock moves back, get lastMsgId +
		// 1 instead of a repeated value.
		if (id <= lastMsgId) {
			id = lastMsgId + 1;
		}
		lastMsgId = id;
		// The user part sits above thirteen decimal digits. For example, "+86 139-1234-5678" keeps
		// 45678, giving 45678 × 10^13 + millis. The largest user part, 99999 × 10^13, still fits
		// in a long.
		return uid * 10000000000000L + id;
	}

	/**
	 * 版本号的显示形式，如251得"2.5.1"。
	 */
	public static String ChangVerString(int ver) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(ver).toCharArray()) {
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 用作replaceAll的模式，匹配原文。
	 */
	public static String filterSpecial(String s) {
		// Quoting makes regex characters such as '.' or '*' match literally; null or empty input
		// gives "".
		return isNull(s) ? "" : Pattern.quote(s);
	}

	// ---- 电话号码 ----

	/**
	 * 只保留号码中的数字，如"+86 139-1234-5678"得"8613912345678"；null得""。
	 */
	public static String GetNumber(String number) {
		// A non-null input with no digits gives "". A leading '+' is dropped, but the country
		// digits stay.
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	/**
	 * GetNumber后去掉手机号前的国家码86，如"+86 139-1234-5678"得"13912345678"。
	 */
	public static String filterNumber(String number) {
		String n = GetNumber(number);
		// Only exactly 13 digits starting with 861 are trimmed. A 15-digit "008613912345678" or an
		// 11-digit number comes back unchanged.
		if (n.length() == 13 && n.startsWith("861")) {
			n = n.substring(2);
		}
		return n;
	}

	public static String get11Number(String number) {
		return filterNumber(number);
	}

	// ---- SIM卡、短信、国家 ----

	/**
	 * SIM卡的IMSI，取不到时为null。
	 */
	public static String getIMSI(Context context) {
		try {
			// Any exception, such as a missing permission, gives null; getSubscriberId may also
			// return null itself.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean checkSIMCardState(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts; absent, locked or unknown states give false.
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean sendSmsMessage(String number, String text) {
		try {
			// The text is sent as one message with no sent or delivery intents, so true only means
			// the call did not throw, not that the message arrived.
			SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * MCC在country中的下标，未知的为0(中国)。
	 */
	public static int getMccPos(int mcc) {
		for (int i = 0; i < MCC.length; i++) {
			if (MCC[i] == mcc) {
				return i;
			}
		}
		return 0;
	}

	/** MCC → 国际区号 */
	public static HashMap<Integer, String> getMccCode() {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		for (int i = 0; i < MCC.length; i++) {
			map.put(MCC[i], COUNTRY_CODE[i]);
		}
		return map;
	}

	/** MCC → 国家名称 */
	public static HashMap<Integer, String> getMccCountry() {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		for (int i = 0; i < MCC.length; i++) {
			map.put(MCC[i], country[i]);
		}
		return map;
	}

	/** 与country对应的国际区号 */
	public static String[] getCountryCode() {
		return COUNTRY_CODE.clone();
	}

	// ---- 网络和登录状态 ----

	/**
	 * 0 无网络，1 WIFI，2 WAP(不能用)，3 其他移动网络。
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No default network, or one not yet connected, gives 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		String apn = info.getExtraInfo();
		// Every non-WiFi type is classed by its extra info. An APN name containing "wap" in any
		// case, such as "3gwap", gives 2; "3gnet" or a null extra gives 3.
		return apn != null && apn.toLowerCase().contains("wap") ? 2 : 3;
	}

	/** 同getNetworkType，IM连接只在1或3时连 */
	public static int isNetworkAvailable(Context context) {
		return getNetworkType(context);
	}

	/** 有连上的网络 */
	public static boolean checkNetworkAvailable(Context context) {
		return getNetworkType(context) != 0;
	}

	/** 有能用的网络(不是WAP) */
	public static boolean checkNetworkUsable(Context context) {
		int type = getNetworkType(context);
		return type == 1 || type == 3;
	}

	/** 没有登录的帐号 */
	public static boolean isOffLine(Context context) {
		// The application context must be TxData. A user id of 0 or below means nobody is logged
		// in.
		return !idNotInvalid(((TxData) context.getApplicationContext()).getUserID());
	}

	/**
	 * 用户退出：断开连接并停止服务，关闭全部界面和通知；下次启动时先到登录界面(progress_exit)。
	 */
	public static void exitProcessLogic(TxData txData, Activity activity, SharedPreferences.Editor editor) {
		// commit writes the exit marker synchronously, before the connection, service,
		// notification and screens are torn down.
		editor.putString("progress_exit", "user_exit").commit();
		SocketHelper.getSocketHelper(txData).recovery();
		txData.stopService(new Intent(txData, TuixinService.class));
		NotificationPopupWindow.cancelNotification(txData);
		TxData.finishAll();
		activity.finish();
	}

	/** 基本资料已填写，可以进频道 */
	public static boolean isUserInfoComplete(Context context) {
		// This defaults to false, so the profile counts as incomplete until firstCommondata is
		// saved as true.
		return context.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("firstCommondata", false);
	}

	/** 能用的网络下自动下载图片，除非在节省流量(SavePreference)中关掉了 */
	public static boolean isAutoDownLoadImg(Context context) {
		// Both the usable-network check and the preference must pass, and the preference defaults
		// to on.
		return checkNetworkUsable(context) && PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.pref_key_auto_img), true);
	}

	/** 能用的网络下自动下载语音，除非在节省流量(SavePreference)中关掉了 */
	public static boolean isAutoDownLoadAdiou(Context context) {
		return checkNetworkUsable(context) && PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.pref_key_auto_adiou), true);
	}

	public static void saveAutoPlayAdiouData(Context context) {
		context.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("isOpenPlayAdiou", isOpenPlayAdiou)
				.putBoolean("isHandset", isHandset).putBoolean("isSendText", isSendText).commit();
	}

	/** TxData启动时读入saveAutoPlayAdiouData保存的开关 */
	public static void loadAutoPlayAdiouData(SharedPreferences prefs) {
		isOpenPlayAdiou = prefs.getBoolean("isOpenPlayAdiou", false);
		isHandset = prefs.getBoolean("isHandset", false);
		isSendText = prefs.getBoolean("isSendText", true);
	}

	// ---- 服务器的应答 ----

	/**
	 * com.obnelin.*广播中的应答(SocketHelper放入的状态status和数据bundle)；没有状态时为null。
	 */
	public static ServerRsp getServerRsp(Intent intent) {
		ServerRsp.StatusCode status = (ServerRsp.StatusCode) intent.getSerializableExtra("status");
		Bundle bundle = intent.getBundleExtra("bundle");
		// A missing status gives null whatever the bundle holds. A missing bundle becomes an empty
		// one, so callers can read from it without a null check.
		return status == null ? null : new ServerRsp(status, bundle != null ? bundle : new Bundle());
	}

	/** 广播中的用户资料，没有时为null */
	public static TX getTX(Intent intent) {
		return intent.getParcelableExtra("tx");
	}

	// ---- 流量统计(TrafficActivity显示) ----

	/** 今天的计数：记下的日期不是今天时从0开始 */
	private static long today(SharedPreferences p, SharedPreferences.Editor e, String key) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(p.getLong(key + "_date", 0));
		Calendar now = Calendar.getInstance();
		// The date is rewritten on every call through the caller's editor, and it is stored only
		// when the caller commits.
		e.putLong(key + "_date", now.getTimeInMillis());
		// The stored count is kept only on the same local calendar day. For example, a last write
		// at 23:59 and a call at 00:01 differ in DAY_OF_YEAR, so the count restarts from 0.
		return then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
				? p.getLong(key, 0) : 0;
	}

	/**
	 * 发出的字节：今天、按网络(1 WIFI，其他为移动网络)的总数；infoType 2 图片、3 语音另计大小和个数，
	 * isMsg为IM连接上的一条消息，其中infoType 1 为聊天消息，记一条。
	 */
	public static synchronized void putSend(SharedPreferences p, SharedPreferences.Editor e, long bytes, int infoType, int netType,
			boolean isMsg) {
		// putReceive uses the same class lock, so concurrent read-add-write updates to the
		// counters are not lost.
		e.putLong("today_send", today(p, e, "today_send") + bytes);
		// netType 1 counts as WiFi; every other value, including 0, goes to the mobile total.
		String total = netType == 1 ? "free_wifi_send_total" : "free_mobile_send_total";
		e.putLong(total, p.getLong(total, 0) + bytes);
		// For example, 500 bytes with infoType 2 and netType 3 add 500 to today_send,
		// free_mobile_send_total and free_photo_send, and add 1 to free_photo_send_cot.
		String kind = infoType == 2 ? "free_photo_send" : infoType == 3 ? "free_media_send" : null;
		if (kind != null) {
			e.putLong(kind, p.getLong(kind, 0) + bytes).putInt(kind + "_cot", p.getInt(kind + "_cot", 0) + 1);
		}
		// free_sms_send counts messages, not bytes, and only chat messages sent over the IM
		// connection.
		if (isMsg && infoType == 1) {
			e.putInt("free_sms_send", p.getInt("free_sms_send", 0) + 1);
		}
		e.commit();
	}

	/**
	 * 收到的字节：今天、按当前网络的总数。
	 */
	public static void putReceive(SharedPreferences p, SharedPreferences.Editor e, long bytes) {
		putReceive(p, e, bytes, 0);
	}

	/**
	 * 同上；infoType 1 为一条聊天消息，2 图片、3 语音另计大小和个数。
	 */
	public static synchronized void putReceive(SharedPreferences p, SharedPreferences.Editor e, long bytes, int infoType) {
		e.putLong("today_receive", today(p, e, "today_receive") + bytes);
		// The network comes from SocketHelper.net_type rather than from a parameter, with 1
		// meaning WiFi.
		String total = SocketHelper.net_type == 1 ? "free_wifi_receive_total" : "free_mobile_receive_total";
		e.putLong(total, p.getLong(total, 0) + bytes);
		String kind = infoType == 2 ? "free_photo_receive" : infoType == 3 ? "free_media_receive" : null;
		if (kind != null) {
			e.putLong(kind, p.getLong(kind, 0) + bytes).putInt(kind + "_cot", p.getInt(kind + "_cot", 0) + 1);
		}
		if (infoType == 1) {
			e.putInt("free_sms_receive", p.getInt("free_sms_receive", 0) + 1);
		}
		e.commit();
	}

	// ---- 位置 ----

	/** 还没有自己的位置 */
	public static boolean isGeoNull() {
		// 0,0 means there is no fix yet; a real fix at exactly 0,0 also reads as none.
		return TxData.public_latitude == 0 && TxData.public_longitude == 0;
	}

	/** 需要重新定位 */
	public static boolean isReLocation() {
		return isGeoNull();
	}

	// ---- 存储 ----

	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 应用在存储卡上的目录；没有存储卡时为""。
	 */
	public static String getStoragePath(Context context) {
		// The cached storagePath is refreshed on every call. A null from getExternalFilesDir also
		// gives "".
		File dir = checkSDCard() ? context.getExternalFilesDir(null) : null;
		storagePath = dir == null ? "" : dir.getAbsolutePath();
		return storagePath;
	}

	/**
	 * 应用目录(已建好)，没有存储卡时为null。
	 */
	public static File createDirectory(Context context) {
		String path = getStoragePath(context);
		if (isNull(path)) {
			return null;
		}
		File dir = new File(path);
		// Gives null when the directory neither exists nor can be made, for example when a plain
		// file already has that path.
		return dir.isDirectory() || dir.mkdirs() ? dir : null;
	}

	/**
	 * 删除存储目录下缓存的文件(头像、图片、语音)，目录留下；完成后广播obnelin.clear.avatar.ok。
	 */
	public static void clearSdFile(final TxData txData) {
		// The delete runs on executorService, off the caller's thread, and the broadcast is
		// limited to this app's package.
		executorService.execute(new Runnable() {
			public void run() {
				deleteFiles(new File(getStoragePath(txData)));
				txData.sendBroadcast(new Intent("obnelin.clear.avatar.ok").setPackage(txData.getPackageName()));
			}
		});
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteFiles(files[i]);
			} else if (!".nomedia".equals(files[i].getName())) {
				files[i].delete();
			}
		}
	}

	/**
	 * 把图片存成存储目录下的fileName(jpg)，失败返回null。
	 */
	public static File createPhotoFile(Bitmap bitmap, String fileName) {
		// Uses the storagePath cached by the last getStoragePath call, so the result is null until
		// that call has run with storage mounted.
		if (bitmap == null || isNull(storagePath)) {
			return null;
		}
		File file = new File(storagePath, fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// The file is always JPEG at quality 90, whatever fileName's extension; an existing
			// file is overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 存储目录下的dir(建好)放一个.nomedia，图库不收其中的图片。
	 */
	public static void creatNoPhoto(Context context, String dir) {
		File file = new File(getStoragePath(context), dir);
		try {
			if (file.isDirectory() || file.mkdirs()) {
				new File(file, ".nomedia").createNewFile();
			}
		} catch (IOException e) {
		}
	}

	// ---- 文件传输 ----

	/** 4个字节，高位在前 */
	public static byte[] getBytesFromInt(int i) {
		// For example, 258 gives {0, 0, 1, 2}.
		return ByteBuffer.allocate(4).putInt(i).array();
	}

	public static int getINTFromByte(byte[] b) {
		// Reads the first four bytes in the same order. Extra bytes are ignored, and fewer than
		// four throw BufferUnderflowException.
		return ByteBuffer.wrap(b).getInt();
	}

	/** UTF-8字节后接一个0；null只有0 */
	public static byte[] getBytesFromString(String s) {
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		// copyOf adds the zero byte: "ab" gives {0x61, 0x62, 0}. Multi-byte characters keep all
		// their UTF-8 bytes.
		return Arrays.copyOf(b, b.length + 1);
	}

	public static int getCid() {
		return CID;
	}

	// ---- 图片 ----

	/**
	 * ext为"png"时存成PNG，否则JPEG。
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap, String ext) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null ext picks JPEG. PNG is lossless, so the quality of 90 only affects JPEG.
		bitmap.compress("png".equalsIgnoreCase(ext) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * 按2的幂缩小解码，使长边不超过maxSize；读不出时为null。
	 */
	public static Bitmap fitSizeAutoImg(String path, int maxSize) {
		if (isNull(path)) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// A missing or undecodable file leaves the size non-positive and gives null.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// sample doubles until the long side fits, and maxSize must be positive. For 3000×2000
		// with 960: 3000 and 1500 exceed it, 750 fits, so a sample of 4 decodes about 750×500.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > maxSize) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 缩放到newWidth宽，保持比例。
	 */
	public static Bitmap ResizeBitmap(Bitmap bitmap, int newWidth) {
		// Integer math: 400×300 scaled to width 200 gives 300×200/400 = 150. A 1000×1 image scaled
		// to width 200 gives 0, which is raised to 1 below.
		int newHeight = bitmap.getHeight() * newWidth / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, newWidth, Math.max(newHeight, 1), true);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		// ARGB_8888 keeps an alpha channel so the cut corners can be transparent; the source
		// bitmap is left as it is.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The radius is an eighth of the shorter side, for example 10 px for an 80×80 avatar.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps source pixels only where the rounded mask was drawn, so the mask must be
		// drawn before this mode is set.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 共用的表情解析器。
	 */
	public static synchronized SmileyParser getSmileyParser(Context context) {
		// Contexts are compared by identity: the same application context reuses the parser, and a
		// different one builds a new parser.
		if (smileyContext != context.getApplicationContext()) {
			smileyContext = context.getApplicationContext();
			smileyParser = new SmileyParser(smileyContext, R.array.default_smiley_texts, R.array.default_smiley_images);
		}
		return smileyParser;
	}

	// ---- 提示 ----

	public static void startPromptDialog(Context context, int titleRes, int msgRes) {
		startPromptDialog(context, context.getString(titleRes), context.getString(msgRes));
	}

	public static void startPromptDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
	}

	/**
	 * 确定后清空输入框并让它取得焦点。
	 */
	public static void startPromptDialog(Context context, int titleRes, int msgRes, final EditText edit) {
		new AlertDialog.Builder(context).setTitle(titleRes).setMessage(msgRes)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						edit.setText("");
						edit.requestFocus();
					}
				}).show();
	}

	public static Toast creatNoSdCardInfo(Context context) {
		Toast toast = Toast.makeText(context, R.string.no_sdcard, Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	/**
	 * 图标加文字的提示。
	 */
	public static void creatMsgRoomUpToolsInfo(Context context, int stringRes, int drawableRes) {
		LinearLayout layout = new LinearLayout(context);
		ImageView icon = new ImageView(context);
		icon.setImageResource(drawableRes);
		TextView text = new TextView(context);
		text.setText(stringRes);
		layout.addView(icon);
		layout.addView(text);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	// ---- 输入法 ----

	public static void hideSoftInput(Context context, Activity activity) {
		View focus = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void popSoftInput(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput toggles, so if the keyboard is already showing, this call hides it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
