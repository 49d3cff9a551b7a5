/*
 * Android service that owns the one IM connection. It creates the connection, and on every connect
 * it resets both RC4 cipher states and sends the stored login. All outgoing JSON goes through one
 * synchronized send, which drops messages while not connected. A permission-protected broadcast
 * receiver hands incoming JSON to SocketHelper.dealMsg, and observers watch the system SMS and MMS
 * stores. Shared state lives in static fields (running instance, login flags, ciphers, activity
 * map), so other classes reach the service through getInstance or sendMsg without binding.
 */
package com.galnovel.tx;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.galnovel.tx.net.LoginSessionManager;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.net.SoketChannelConnectionImpl;
import com.galnovel.tx.sms.MMSObserver;
import com.galnovel.tx.sms.MmsSmsHandler;
import com.galnovel.tx.sms.SMSObserver;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IM连接的服务：建立连接(Utils.IM_SERVER)、登录、发出请求，把收到的每条消息交给SocketHelper。
 */
public class TuixinService extends Service {
	private static final String RC4_KEY = "tx-im-2012";

	/** 发出和收到的数据各用一个RC4状态，每次登录(连接后)重新开始 */
	public static RC4 sendRc4 = new RC4(RC4_KEY);
	/**
	 * Both cipher states advance with every byte they process, so bytes must be handled in exactly
	 * the order they are sent or received; sendLogin replaces both objects so a new connection
	 * starts again from the start of the keystream.
	 */
	public static RC4 receiveRc4 = new RC4(RC4_KEY);
	/** 已登录 */
	public static boolean loginTemp;
	/** 连接线程只在为true时重连 */
	public static boolean needLogin;
	/** 不检查是否有应用的界面在前台(打开相机、相册、切换标签时) */
	public static boolean notNeedCheckActivityState;
	/** 打开的界面：类名 → 打开着 */
	public static Map<String, Boolean> activityState = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Set in onCreate and cleared in onDestroy; sendMsg reads it, so messages sent while no
	 * service is running are silently dropped.
	 */
	private static TuixinService instance;
	private SoketChannelConnectionImpl connection;
	private final IBinder binder = new LocalBinder();
	/** 系统短信、彩信库的变化：新收到的交给MmsSmsHandler */
	private SMSObserver smsObserver;
	private MMSObserver mmsObserver;

	/**
	 * Registered in onCreate with a broadcast permission, so only senders holding that permission
	 * can deliver; a msg extra that is not valid JSON is ignored.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				SocketHelper.getSocketHelper((TxData) getApplication()).dealMsg(new JSONObject(intent.getStringExtra("msg")));
			} catch (JSONException e) {
			}
		}
	};

	public class LocalBinder extends Binder {
		public TuixinService getService() {
			return TuixinService.this;
		}
	}

	/** 运行中的服务，没有时为null */
	public static TuixinService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerReceiver(receiver, new IntentFilter("com.tuixin11.sms.receive.msg"), "com.galnovel.tx.permission.RECEIVE_MSG", null);
		MmsSmsHandler handler = new MmsSmsHandler(this);
		getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver = new SMSObserver(getContentResolver(), handler));
		getContentResolver().registerContentObserver(Telephony.Mms.CONTENT_URI, true, mmsObserver = new MMSObserver(getContentResolver(), handler));
		// Connects at start only if a login was already requested or an account is stored;
		// otherwise nothing connects until connect is called.
		if (needLogin || LoginSessionManager.getLoginSessionManager(this).hasAccount()) {
			connect();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stop();
		unregisterReceiver(receiver);
		getContentResolver().unregisterContentObserver(smsObserver);
		getContentResolver().unregisterContentObserver(mmsObserver);
		instance = null;
		super.onDestroy();
	}

	/**
	 * 连接并登录；连接线程已停止时新建一个。
	 */
	public synchronized void connect() {
		needLogin = true;
		// A live connection is reused; a new one is made only when none exists or its thread has
		// stopped. If construction throws, the exception is swallowed and the field keeps its
		// previous value.
		if (connection == null || !connection.running) {
			try {
				connection = new SoketChannelConnectionImpl("socket://" + Utils.IM_SERVER + ":" + Utils.IM_SERVER_PORT, this);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 断开，不再重连。
	 */
	public synchronized void stop() {
		needLogin = false;
		loginTemp = false;
		if (connection != null) {
			// running is cleared before clean, and the reference is then dropped so that a later
			// connect builds a new connection instead of reusing this one.
			connection.running = false;
			connection.clean();
			connection = null;
		}
	}

	/**
	 * 每次连上后由连接线程调用：两个方向的RC4重新开始，发出保存的帐号的登录(或注册)。
	 */
	public void sendLogin() {
		// Fresh RC4 objects restart both keystreams before the login goes out, so the login is the
		// first message sent on the new state.
		sendRc4 = new RC4(RC4_KEY);
		receiveRc4 = new RC4(RC4_KEY);
		SocketHelper.net_type = Utils.getNetworkType(this);
		send(LoginSessionManager.getLoginSessionManager(this).getLoginMsg());
	}

	/**
	 * 发出一条消息；没有连上时丢弃。加密和放入发送缓冲要一条接一条，所以同步。聊天消息(单聊、群聊)在流量统计中记一条。
	 */
	public synchronized void send(JSONObject json) {
		if (connection != null && connection.isConnected()) {
			// optInt gives 0 when mt is missing; only MSG and GROUP_MSG pass 1 as the second
			// argument, and every other type passes 0.
			int mt = json.optInt("mt");
			connection.SendMessage(json.toString(), mt == SocketHelper.MSG || mt == SocketHelper.GROUP_MSG ? 1 : 0, SocketHelper.net_type);
		}
	}

	/** 经运行中的服务发出 */
	public static void sendMsg(JSONObject json) {
		TuixinService service = instance;
		if (service != null) {
			service.send(json);
		}
	}

	/**
	 * These helpers each build a small JSON under one SocketHelper type code and go through send,
	 * so they are dropped while not connected.
	 */
	public void sendNameChange(String name) {
		send(SocketHelper.json(SocketHelper.NAME, "n", name));
	}

	public void sendBindPhone(String tel) {
		send(SocketHelper.json(SocketHelper.PHONE, "tel", tel));
	}

	public void sendSmsIdentification() {
		send(SocketHelper.json(SocketHelper.SMS_ID));
	}

	public void sendCheckEmail(String email) {
		send(SocketHelper.json(SocketHelper.EMAIL, "ml", email));
	}

	public void sendPassword(String pw) {
		send(SocketHelper.json(SocketHelper.PASSWORD, "pw", pw));
	}

	/**
	 * RC4流加密，保持密钥流的位置；加密和解密相同。
	 */
	public static class RC4 {
		/**
		 * Cipher state: the permutation s of 0..255 plus the indices i and j. All three persist
		 * between calls, so consecutive calls continue one keystream.
		 */
		private final int[] s = new int[256];
		private int i, j;

		public RC4(String key) {
			// The key must be non-empty, because k.length is the divisor in the modulo below; the
			// bytes use the platform default charset.
			byte[] k = key.getBytes();
			for (i = 0; i < 256; i++) {
				s[i] = i;
			}
			for (i = 0, j = 0; i < 256; i++) {
				// Key schedule: j accumulates s[i] plus the key byte modulo 256. The & 0xff on the
				// byte turns a negative signed value such as -1 into 255 before adding.
				j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
				swap();
			}
			// Both indices restart at 0, so the first output byte in decrypt uses i = 1 after its
			// increment.
			i = j = 0;
		}

		private void swap() {
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}

		public byte[] encrypt(String text) {
			try {
				// Encryption is the same XOR as decryption, so encrypt only converts the text to
				// UTF-8 bytes; it shares and advances the same keystream as decrypt.
				return decrypt(text.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				return new byte[0];
			}
		}

		/**
		 * Synchronized because s, i and j change on every byte, and two interleaved calls would
		 * split one keystream between them. For each byte: i = (i+1)&0xff, j += s[i], swap, then
		 * XOR with s[(s[i]+s[j])&0xff]. An empty array returns empty and leaves the state
		 * unchanged.
		 */
		public synchronized byte[] decrypt(byte[] data) {
			byte[] out = new byte[data.length];
			for (int n = 0; n < data.length; n++) {
				i = (i + 1) & 0xff;
				j = (j + s[i]) & 0xff;
				swap();
				out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
			}
			return out;
		}
	}
}
