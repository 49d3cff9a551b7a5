/*
 * Test helper that connects the app to an ImServer on a local port and lets tests wait for the
 * app's broadcasts or for server messages. The constructor points Utils.IM_SERVER_PORT at the
 * server before starting TuixinService, registers one receiver that collects every broadcast with
 * the login action or any given action, and marks the main tab as the front activity. login, await
 * and until then turn the main looper and poll that collection. Peer opens a second socket to the
 * same server and speaks the encrypted JSON protocol directly. close must be called after each
 * test to detach the receiver and stop the server.
 */
package com.galnovel.tx.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galnovel.tx.TuiXinMainTab;
import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.contact.Contact;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.Phone;
import com.galnovel.tx.model.ServerRsp;
import com.galnovel.tx.stubs.ImServer;
import com.galnovel.tx.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the IM stand-in with the service, logs the app in and collects the broadcasts with the given actions.
 */
public class ImSession {
	public final ImServer server = new ImServer(0);
	public final TxData app = (TxData) RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	public ImSession(String... actions) throws IOException {
		// Set before the service starts, so the service's connection goes to this server.
		Utils.IM_SERVER_PORT = server.getPort();
		// The login reply action is always collected, so login works whatever actions were asked
		// for.
		IntentFilter filter = new IntentFilter("com.obnelin.login.rsp");
		for (String a : actions) {
			filter.addAction(a);
		}
		app.registerReceiver(receiver, filter);
		Robolectric.setupService(TuixinService.class);
		setTopActivity(new ComponentName(app, TuiXinMainTab.class));
	}

	/** A contact of the phone's address book with one mobile number. */
	public static void addContact(String name, String phone) {
		Contact contact = new Contact(RuntimeEnvironment.getApplication());
		contact.setDisplayName(name);
		contact.setPhone(new ArrayList<Phone>(Arrays.asList(new Phone(phone, 2))));
		ContactAPI.getAPI().insert(contact);
	}

	/** The activity in front as ActivityManager tells it (MmsSmsHandler pops up only over other apps). */
	public static void setTopActivity(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		Context c = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	public ServerRsp.StatusCode login(long uid, String password) {
		LoginSessionManager.getLoginSessionManager(app).login("" + uid, password);
		// Blocks until the next login reply and returns its status code.
		return Utils.getServerRsp(await("com.obnelin.login.rsp")).getStatusCode();
	}

	/** The next broadcast with this action, waiting up to 15 s. */
	public Intent await(String action) {
		return await(action, null);
	}

	/** The next broadcast with this action and status. */
	public Intent await(String action, ServerRsp.StatusCode status) {
		// 300 rounds of 50 ms give the 15 s limit; each round idles the main looper first so
		// pending broadcasts reach the receiver.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				ServerRsp rsp = Utils.getServerRsp(intent);
				// A null status matches any reply; the match is removed, so the next call with the
				// same action returns the next broadcast in arrival order.
				if (intent.getAction().equals(action) && (status == null || rsp != null && rsp.getStatusCode() == status)) {
					received.remove(intent);
					return intent;
				}
			}
			sleep(50);
		}
		throw new AssertionError("no " + action + " " + status);
	}

	/** Turns the main looper until done holds, up to 15 s. */
	public static void until(BooleanSupplier done) {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			sleep(50);
		}
		throw new AssertionError("timed out");
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public void close() {
		SocketHelper.getSocketHelper(null).recovery();
		app.unregisterReceiver(receiver);
		server.stop();
	}

	/** Another phone: its own connection, logged in as uid. */
	public class Peer {
		/**
		 * Connects as soon as a Peer is created, before its constructor body sends the login.
		 */
		private final Socket socket = new Socket("127.0.0.1", server.getPort());
		/**
		 * One cipher object per direction, both built from the same key.
		 */
		private final TuixinService.RC4 out = new TuixinService.RC4("tx-im-2012"), in = new TuixinService.RC4("tx-im-2012");
		/**
		 * Decrypted text received but not yet consumed, kept across calls.
		 */
		private final StringBuilder text = new StringBuilder();

		public Peer(long uid, String password) throws IOException {
			// Waits for the login reply, so the Peer is online when the constructor returns.
			send(SocketHelper.json(SocketHelper.LOGIN, "id", uid, "pw", password));
			await(SocketHelper.LOGIN);
		}

		public void send(JSONObject j) throws IOException {
			socket.getOutputStream().write(out.encrypt(j.toString()));
		}

		/** The next message with this mt, waiting up to 15 s. */
		public JSONObject await(int mt) throws IOException {
			// A read that gets no data for 15 s throws SocketTimeoutException, which ends the
			// test.
			socket.setSoTimeout(15000);
			InputStream is = socket.getInputStream();
			byte[] buf = new byte[4096];
			while (true) {
				// The trailing comma keeps, for instance, mt 1 from matching a message that starts
				// with mt 17.
				int at = text.indexOf("{\"mt\":" + mt + ",");
				if (at >= 0) {
					try {
						JSONObject j = (JSONObject) new JSONTokener(text.substring(at)).nextValue();
						// Deletes everything up to and including the match's opening brace, so
						// this message cannot match again; earlier messages of other mt are
						// dropped with it.
						text.delete(0, at + 1);
						return j;
					} catch (JSONException e) {
						// not all of it yet
					}
				}
				int n = is.read(buf);
				if (n < 0) {
					throw new AssertionError("closed before mt " + mt);
				}
				byte[] b = new byte[n];
				System.arraycopy(buf, 0, b, 0, n);
				// Only the n bytes actually read are decrypted and appended as UTF-8 text.
				text.append(new String(in.decrypt(b), "UTF-8"));
			}
		}
	}
}
