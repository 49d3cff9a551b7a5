/*
 * Points the app's IM and file ports at in-process servers, registers the service, then walks
 * screens in the order a user meets them, printing each screen's visible text through texts and
 * show. Each step waits on the one before: registration must finish (the login activity finishing)
 * before the main tab is built from the intent it started, and the join request is made before the
 * message tab is read so the list has a notice. The top activity is set to the main tab at first
 * and to a launcher before the SMS, which is what lets the popup appear.
 */
package com.galnovel.tx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnovel.tx.activity.PopupWindowActivity;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.receiver.SMSReceiverTest;
import com.galnovel.tx.stubs.DeviceProvider;
import com.galnovel.tx.stubs.FileServer;
import com.galnovel.tx.stubs.ImServer;
import com.galnovel.tx.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start (not a test): the stand-ins on this machine, the manifest's LAUNCHER activity, a demo account
 * registered on it, the tabs, the message list with a notice for the demo account and the channel tab; prints what each
 * screen shows.
 * mvn -B -q test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	/**
	 * Depth-first over visible views only, so a hidden parent hides its whole subtree. A list or
	 * grid is tested before ViewGroup because it is one: its rows are built from the adapter, each
	 * flattened into one "- a | b" line, and its real children are skipped. A TextView, buttons
	 * and edit fields included, gives its text, or its hint in parentheses when empty.
	 */
	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof AbsListView) {
			AbsListView list = (AbsListView) v;
			for (int i = 0; i < list.getCount(); i++) {
				List<String> row = new ArrayList<String>();
				texts(list.getAdapter().getView(i, null, list), row);
				out.add("- " + String.join(" | ", row));
			}
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			out.add(t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static void show(String title, Activity a) {
		List<String> out = new ArrayList<String>();
		// Starts at the decor view so the title bar and every layout under it are included.
		texts(a.getWindow().getDecorView(), out);
		System.out.println("== " + title + " (" + a.getClass().getSimpleName() + ")");
		for (String s : out) {
			System.out.println("   " + s);
		}
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
		ImServer im = new ImServer(0);
		FileServer files = new FileServer(new File(app.getCacheDir(), "files"), 0, 0);
		// Every later connection the app opens reads these statics, so they are set before any
		// activity is built; all four file kinds share the one file server's directory port.
		Utils.IM_SERVER_PORT = im.getPort();
		Utils.VCARD_SERVER_PORT = Utils.IMAGE_SERVER_PORT = Utils.AUDIO_SERVER_PORT = Utils.AVATAR_SERVER_PORT = files
				.getDirectoryPort();
		// what the system would do: the service exists (Robolectric creates none on startService)
		Robolectric.setupService(TuixinService.class);
		// The main tab counts as the app in front until the SMS step below replaces it.
		ImSession.setTopActivity(new ComponentName(app, TuiXinMainTab.class));

		// The LAUNCHER activity from the manifest is loaded by name, so the runner starts whatever
		// the manifest names.
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity login = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class),
				main).setup().get();
		show("启动", login);

		((EditText) login.findViewById(R.id.register_nickname)).setText("演示");
		((EditText) login.findViewById(R.id.login_password)).setText("demo123");
		login.findViewById(R.id.register_btn).performClick();
		// Registration completes asynchronously; the login screen finishing marks it done, and
		// only then does the app hold the new user id.
		ImSession.until(login::isFinishing);
		long id = ((TxData) app).getUserID();
		System.out.println("== 注册了帐号 " + id + "(演示 / demo123)");

		// someone asks to join the demo account's group: a notice arrives
		im.requestJoin(im.addAccount("小李", "secret2", false), im.addGroup(id, "演示群"), "我是小李");
		// Built from the intent the login screen started, so the tabs get whatever extras
		// registration passed.
		Robolectric.buildActivity(TuiXinMainTab.class, shadowOf(login).getNextStartedActivity()).setup().get();
		ShadowTabHost host = shadowOf(TuiXinMainTab.tHost);
		// The shadow keeps the specs in a private field, read here by reflection to list every
		// tab's label.
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(host, "tabSpecs");
		List<String> labels = new ArrayList<String>();
		for (TabHost.TabSpec spec : specs) {
			labels.add(shadowOf(spec).getIndicatorLabel());
		}
		System.out.println("== 主界面 (TuiXinMainTab) 标签: " + String.join(" | ", labels) + "; 当前: "
				+ shadowOf(host.getCurrentTabSpec()).getIndicatorLabel());
		Activity messages = Robolectric.buildActivity(MessageActivity.class,
				shadowOf(host.getCurrentTabSpec()).getContentAsIntent()).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.message_list);
		// Messages load in the background, so the list is printed only once it has a row.
		ImSession.until(() -> list.getCount() > 0);
		show("消息", messages);

		for (String city : new String[] { "北京", "上海", "广州" }) {
			im.addChannel(city, "同城聊天", id, null);
		}
		Activity channels = Robolectric.buildActivity(ChannelRoom.class,
				shadowOf(host.getSpecByTag("channel")).getContentAsIntent()).setup().get();
		GridView grid = (GridView) channels.findViewById(R.id.channelRoom_grid);
		// Three channels are added above; the grid is expected to reach 5 items before it is
		// printed.
		ImSession.until(() -> grid.getCount() == 5);
		show("频道", channels);

		// an SMS arrives while another app is in front: the popup shows it
		ImSession.setTopActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		// An ordered broadcast with one PDU in "pdus", the shape the SMS receiver reads.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
				new Object[] { SMSReceiverTest.pdu("+8613912345678", "今晚七点开会") }), null);
		// A one-element array lets the lambda hand the started intent out of the wait.
		Intent[] popup = new Intent[1];
		ImSession.until(() -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null);
		show("新短信", Robolectric.buildActivity(PopupWindowActivity.class, popup[0]).setup().get());
		im.stop();
		files.stop();
	}
}
