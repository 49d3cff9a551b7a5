/*
 * Robolectric tests for ChannelRoom, the channel tab of the main screen. They cover its home grid,
 * the all-channel and last-visited lists, search by id, ad images, the profile check before
 * entering a channel, the share prompt and the options menu. A WebView shadow fetches pages
 * itself, so the page reading that ChannelRoom does through a WebView works against a local
 * WebSite. Every room built is kept and destroyed in tearDown along with the session and the
 * static sendWeibo flag. Tests log in with login, open the tab with open, and read the entered
 * channel from the next started activity.
 */
package com.galnovel.tx;

import static com.galnovel.tx.UserInfoActivityTest.answer;
import static com.galnovel.tx.UserInfoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.galnovel.tx.model.ChatChannel;
import com.galnovel.tx.net.ImSession;
import com.galnovel.tx.net.LBSSocketHelper;
import com.galnovel.tx.stubs.WebSite;
import com.galnovel.tx.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ChannelRoomTest.Browser.class)
public class ChannelRoomTest {
	private ImSession im;
	/**
	 * Account id that login signs in with.
	 */
	private long me;
	/**
	 * Preferences of the app under test, opened by login.
	 */
	private SharedPreferences prefs;

	/**
	 * What a browser does for a WebView: fetches the page and finishes it later; the prompt that ChannelRoom runs on the
	 * finished page comes back to its chrome client with the page's HTML.
	 */
	@Implements(WebView.class)
	public static class Browser extends ShadowWebView {
		/**
		 * The WebView this shadow belongs to, handed to the client callbacks.
		 */
		@RealObject
		private WebView real;
		/**
		 * HTML of the last fetched page, empty if the fetch failed; it becomes the answer to the
		 * later prompt.
		 */
		private String page = "";

		@Implementation
		@Override
		protected void loadUrl(final String url) {
			// The shadow still records the URL, so getLastLoadedUrl reports it.
			super.loadUrl(url);
			// A javascript prompt URL is not fetched: the chrome client gets the stored page
			// wrapped in a head element, Methods.getHTML as the default value, and a result that
			// ignores its answer.
			if (url.startsWith("javascript:prompt(")) {
				getWebChromeClient().onJsPrompt(real, getOriginalUrl(), "<head>" + page + "</head>", "Methods.getHTML",
						new JsPromptResult(r -> {
						}));
				return;
			}
			// Any other URL is read in full and decoded as UTF-8; an IOException leaves an empty
			// page.
			try (InputStream in = new URL(url).openStream()) {
				page = new String(in.readAllBytes(), "UTF-8");
			} catch (IOException e) {
				page = "";
			}
			// onPageFinished is posted to the main looper instead of being called here, so it runs
			// after loadUrl has returned.
			new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, url));
		}
	}

	/** Rooms closed after each test, so that no room's channel-list timer shows its dialog in a later test. */
	private final List<ActivityController<ChannelRoom>> rooms = new ArrayList<ActivityController<ChannelRoom>>();

	/**
	 * setup runs the activity up to resumed and visible; the controller is kept so tearDown can
	 * destroy it.
	 */
	private ChannelRoom room(Intent intent) {
		ActivityController<ChannelRoom> room = Robolectric.buildActivity(ChannelRoom.class, intent).setup();
		rooms.add(room);
		return room.get();
	}

	@After
	public void tearDown() {
		for (ActivityController<ChannelRoom> room : rooms) {
			// Pause, stop and destroy are done in that order for each room built.
			room.pause().stop().destroy();
		}
		// sendWeibo is static, so a value set by one test must not carry into the next.
		TuiXinMainTab.sendWeibo = false;
		im.close();
	}

	private void login(boolean profileComplete) throws Exception {
		im = new ImSession();
		me = im.server.addAccount("小王", "secret1", false);
		im.login(me, "secret1");
		prefs = im.app.getSharedPreferences(TxData.PREFS_NAME, Context.MODE_PRIVATE);
		// The profileComplete argument is stored under firstCommondata.
		prefs.edit().putBoolean("firstCommondata", profileComplete).commit();
	}

	/** The channel tab of the main screen, its home grid filled. */
	private ChannelRoom open() {
		// The main tab is built first so TuiXinMainTab.tHost exists, and the room is opened from
		// the channel tab's content intent.
		Robolectric.buildActivity(TuiXinMainTab.class).setup();
		Intent tab = shadowOf(shadowOf(TuiXinMainTab.tHost).getSpecByTag("channel")).getContentAsIntent();
		final ChannelRoom a = room(tab);
		// More than three tiles means at least one channel tile has joined the three fixed ones.
		ImSession.until(() -> a.channelRoomGrid.getAdapter().getCount() > 3);
		return a;
	}

	private static View item(AbsListView v, int i) {
		// Builds a fresh row view for position i straight from the adapter, without needing
		// layout.
		return v.getAdapter().getView(i, null, v);
	}

	private static ChatChannel entered(Activity a) {
		// The next started activity must be AccostMsgRoom, and its channel_data extra is the
		// channel that was entered.
		Intent room = shadowOf(a).getNextStartedActivity();
		assertEquals(AccostMsgRoom.class.getName(), room.getComponent().getClassName());
		return room.getParcelableExtra("channel_data");
	}

	@Test
	public void homeGridTilesLoadMoreAndSearchById() throws Exception {
		login(true);
		// 25 channels, all owned by account 1 except the fourth, which the logged-in account owns.
		for (int i = 1; i <= 25; i++) {
			im.server.addChannel("频道" + i, "", i == 4 ? me : 1, null);
		}
		ChannelRoom a = open();
		// Six tiles: three channels, then all channels, last visited and my channels.
		ImSession.until(() -> a.channelRoomGrid.getAdapter().getCount() == 6);
		String[] titles = { "频道1", "频道3", "频道5", "全部频道", "上次访问", "我的频道" };
		for (int i = 0; i < 6; i++) {
			assertEquals(titles[i], text(item(a.channelRoomGrid, i), R.id.channelList_title));
		}

		// all channels, a page at a time
		item(a.channelRoomGrid, 3).performClick();
		// The first page holds 20 channels.
		ImSession.until(() -> a.channelRoomList.getAdapter().getCount() == 20);
		// The list gets a size and a layout before its scroll listener is told the list went idle,
		// which must load the last 5 channels.
		a.channelRoomList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		a.channelRoomList.layout(0, 0, 480, 10000);
		// The listener that the room set is read from AbsListView's private field.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(a.channelRoomList, "mOnScrollListener");
		scroll.onScrollStateChanged(a.channelRoomList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ImSession.until(() -> a.channelRoomList.getAdapter().getCount() == 25);
		assertEquals("频道21", text(item(a.channelRoomList, 20), R.id.channelList_title));
		// The loading indicator is hidden once the second page is in.
		assertEquals(View.GONE, a.findViewById(R.id.channel_loading).getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ImSession.until(() -> a.channelRoomGrid.getVisibility() == View.VISIBLE);

		// the own channel; the last visited ones, kept while the channel data changes
		item(a.channelRoomGrid, 5).performClick();
		assertEquals(4, entered(a).getChannelId());
		// Joining channel 7 through LBSSocketHelper puts it on the last-visited list.
		LBSSocketHelper.getLBSSocketHelper(null).joinChannel(7, true);
		ImSession.until(() -> !LBSSocketHelper.getLBSSocketHelper(null).getLastAccessChannels().isEmpty());
		item(a.channelRoomGrid, 4).performClick();
		ImSession.until(() -> a.channelRoomList.getAdapter().getCount() == 1);
		// SendHandleMsg(7792) is run and the main looper idled, after which the list must still
		// show the channel.
		a.SendHandleMsg(7792);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("频道7", text(item(a.channelRoomList, 0), R.id.channelList_title));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// by id: a channel the list does not hold yet is asked for; an unknown one is told
		final int added = im.server.addChannel("新频道", "", 1, null);
		EditText search = (EditText) a.findViewById(R.id.channel_search_input);
		search.setText("" + added);
		a.findViewById(R.id.mChannelGo).performClick();
		ImSession.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("新频道", entered(a).getSubject());
		search.setText("99");
		a.findViewById(R.id.mChannelGo).performClick();
		// An unknown id ends in an alert that shows the not-found message.
		ImSession.until(() -> a.getString(R.string.channelroom_search_not)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Resetting the dialog record means the next wait can only see a new dialog.
		ShadowAlertDialog.reset();
		search.setText("12345678901234567890"); // longer than any channel id
		a.findViewById(R.id.mChannelGo).performClick();
		ImSession.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && a.getString(R.string.channelroom_search_not)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		// Back on the home grid selects the first tab
		TuiXinMainTab.tHost.setCurrentTab(1);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, TuiXinMainTab.tHost.getCurrentTab());
	}

	@Test
	public void channelIsEnteredWithACompleteProfileElseTheProfileIsCompletedFirst() throws Exception {
		login(false);
		im.server.addChannel("频道1", "聊天", 1, null);
		ChannelRoom a = open();
		item(a.channelRoomGrid, 0).performClick();
		Intent supplement = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoSupplementActivity.class.getName(), supplement.getComponent().getClassName());
		// pblicinfo 1, defultToInfo 5 and the channel itself are passed to the supplement screen.
		assertEquals(1, supplement.getIntExtra("pblicinfo", 0));
		assertEquals(5, supplement.getIntExtra("defultToInfo", 0));
		assertEquals("频道1", ((ChatChannel) supplement.getParcelableExtra("channeldata")).getSubject());
		UserInfoSupplementActivity s = Robolectric.buildActivity(UserInfoSupplementActivity.class, supplement).setup().get();
		((EditText) s.findViewById(R.id.sup_nickname)).setText("小王");
		// Saving with a nickname enters the channel straight from the supplement screen.
		s.findViewById(R.id.sup_save).performClick();
		assertEquals("频道1", entered(s).getSubject());

		// The profile now counts as complete, so the grid tile enters the channel directly.
		item(a.channelRoomGrid, 0).performClick();
		assertEquals("频道1", entered(a).getSubject());
		item(a.channelRoomGrid, 1).performClick(); // all channels
		ImSession.until(() -> a.channelRoomList.getAdapter().getCount() == 1);
		// A channel nobody has joined shows a count of 0.
		assertEquals("0人", text(item(a.channelRoomList, 0), R.id.channelList_num));
		item(a.channelRoomList, 0).performClick();
		assertEquals(1, entered(a).getChannelId());

		// completed without a birthday, it stays complete at the next login
		im.login(me, "secret1");
		// After the second login the list row still enters the channel without the supplement
		// step.
		item(a.channelRoomList, 0).performClick();
		assertEquals(1, entered(a).getChannelId());
	}

	private static byte[] png(int w, int h, int color) {
		// Solid-colour PNG of the given size, served as an ad image.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void adImagesAreShownAndATapOpensTheAdPage() throws Exception {
		// WEB_SITE is static; it is pointed at the local WebSite and restored in finally.
		String site = Utils.WEB_SITE;
		WebSite web = new WebSite(0);
		try {
			Utils.WEB_SITE = web.getUrl();
			// A page listing two ads, the first with relative links and the second with absolute
			// ones.
			web.put("siteOperation/adviseImg.jsp", ("<a href=\"ad1.html\"><img src=\"ad1.png\"></a>"
					+ "<a href=\"" + web.getUrl() + "ad2.html\"><img src=\"" + web.getUrl() + "ad2.png\"></a>").getBytes("UTF-8"));
			// ad1.png lies under siteOperation/, where the relative src resolves; ad2.png lies at
			// the site root.
			web.put("siteOperation/ad1.png", png(4, 2, 0xFFFF0000));
			web.put("ad2.png", png(3, 3, 0xFF0000FF));
			login(true);
			im.server.addChannel("频道1", "", 1, null);
			ChannelRoom a = open();
			final ImageView ad1 = (ImageView) a.findViewById(R.id.ad1), ad2 = (ImageView) a.findViewById(R.id.ad2);
			// Both images arrive asynchronously.
			ImSession.until(() -> ad1.getDrawable() != null && ad2.getDrawable() != null);
			// Each ImageView shows its own image: width 4 for ad1 and the second image's colour
			// for ad2.
			assertEquals(4, ((BitmapDrawable) ad1.getDrawable()).getBitmap().getWidth());
			assertEquals(0xFF0000FF, ((BitmapDrawable) ad2.getDrawable()).getBitmap().getPixel(0, 0));

			ad1.performClick();
			Intent page = shadowOf(a).getNextStartedActivity();
			// The relative href resolves against siteOperation/.
			assertEquals(web.getUrl() + "siteOperation/ad1.html", page.getStringExtra("url"));
			ADActivity ad = Robolectric.buildActivity(ADActivity.class, page).setup().get();
			WebView view = (WebView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
			// ADActivity's only content child is a WebView that loads the url extra.
			assertEquals(web.getUrl() + "siteOperation/ad1.html", shadowOf(view).getLastLoadedUrl());
			ad2.performClick();
			assertEquals(web.getUrl() + "ad2.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
		} finally {
			Utils.WEB_SITE = site;
			web.stop();
		}
	}

	@Test
	public void cardIsSharedOnceAndTheMenuSearchesSwitchesAccountAndLogsOut() throws Exception {
		login(true);
		im.server.addChannel("频道1", "", 1, null);
		// sendWeibo together with a stored weibo login id and account_type 1 makes the room ask to
		// share a card as soon as it opens.
		TuiXinMainTab.sendWeibo = true;
		prefs.edit().putLong("weibo_obnelin_login_id", 5).putInt("account_type", 1).commit();
		ChannelRoom a = open();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.login_sina_share), shadowOf(share).getMessage());
		// Confirming sets weibo_send and starts WeiboCardActivity.
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("weibo_send", false));
		Intent card = shadowOf(a).getNextStartedActivity();
		WeiboCardActivity w = Robolectric.buildActivity(WeiboCardActivity.class, card).setup().get();
		// WeiboCardActivity starts an intent that carries an ACTION_SEND in EXTRA_INTENT, whose
		// text names the user and the id, and then finishes.
		Intent send = shadowOf(w).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("小王") && text.contains("" + me));
		assertTrue(w.isFinishing());

		shadowOf(a).clickMenuItem(R.id.tseach_firend_menu);
		assertEquals(SearchFriendActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Logging out asks for confirmation; confirming starts RegisterOrLoginActivity with
		// needinit, stores user_exit under progress_exit and finishes the room.
		shadowOf(a).clickMenuItem(R.id.tlogin_menu);
		answer(null, AlertDialog.BUTTON_POSITIVE);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterOrLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("needinit", false));
		assertEquals("user_exit", prefs.getString("progress_exit", ""));
		assertTrue(a.isFinishing());

		// progress_exit is cleared so that the write made by the exit menu can be checked on its
		// own.
		prefs.edit().remove("progress_exit").commit();
		// A second room, built with no intent.
		a = room(null);
		// The exit menu item also finishes the room and records user_exit.
		shadowOf(a).clickMenuItem(R.id.texit_menu);
		assertTrue(a.isFinishing());
		assertEquals("user_exit", prefs.getString("progress_exit", ""));
	}
}
