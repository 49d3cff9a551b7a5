/*
 * Runs the channel lobby screen. It has a home grid of featured channels and shortcut tiles, a
 * paged list of all channels, and a list of recently visited channels. Every screen change goes
 * through one Handler as numbered messages, sent either by this class through SendHandleMsg or by
 * LBSSocketHelper, which gets the handler in onStart, onRestart and onResume. The currentView
 * field decides which of the three layouts a rebuild message produces. Two ad banners come from a
 * WebView that is never shown: the page HTML passes through a JavaScript prompt into parseAds,
 * then LOAD_AD downloads the images and AD_1 and AD_2 place them.
 */
package com.galnovel.tx;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.model.ChatChannel;
import com.galnovel.tx.net.HttpHelper;
import com.galnovel.tx.net.LBSSocketHelper;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.sms.NotificationPopupWindow;
import com.galnovel.tx.utils.AsyncCallback;
import com.galnovel.tx.utils.AsyncImageLoader;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelRoom extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
	private static final String TAG = ChannelRoom.class.getSimpleName();

	/**
	 * Fake ids for the three shortcut tiles that getSysChannels appends to the home grid. The grid
	 * adapter and its click handler recognise the tiles by these values, not by any real channel
	 * data.
	 */
	private static int CHANNELROOM_ALL = -100;
	private static int CHANNELROOM_LAST = -101;
	private static int CHANNELROOM_OWN = -102;

	ListView channelRoomList;
	GridView channelRoomGrid;

	/**
	 * A 4x5 ColorMatrix in which the red, green and blue rows all use the same weights, so every
	 * channel gets the same weighted sum and a pressed tile's icon turns gray.
	 */
	public static final float[] BT_SELECTED = new float[] { 0.3086f, 0.6094f,
			0.082f, 0, 0, 0.3086f, 0.6094f, 0.082f, 0, 0, 0.3086f, 0.6094f,
			0.082f, 0, 0, 0, 0, 0, 1, 0 };

	/**
	 * The identity ColorMatrix, which restores the icon's original colours once the touch ends.
	 */
	public static final float[] BT_NOT_SELECTED = new float[] { 1, 0, 0, 0, 0,
			0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

	ChannelListAdapter listAdapter;
	ChannelGridAdapter gridAdapter;
	View unInitView;
	Button reTryButton;
	Map<String, Object> dataMap;
	TxData txdata;
	ContentResolver cr;

	ViewHolder holder = null;

	Display display;
	LinearLayout channelLoading;

	RelativeLayout channelSearch;
	Button mChannelGo;
	EditText searchChannel;
	/**
	 * Holds the channels the current view shows. flushGrid and flushList pass this same instance
	 * to the adapters through setData, so clearing it here also empties the adapter's data until
	 * it is refilled.
	 */
	ArrayList<ChatChannel> channelData;

	// synchronizedChannelData为globaldata中的数据，toast提示和加载更多时使用此数据
	ArrayList<ChatChannel> synchronizedChannelData;

	/**
	 * 加载动态判断轮询heandler
	 */
	Timer lbsLoadOutTimer;
	/**
	 * A 15-second watchdog from initTimerData. It reports LBS_FAILE if no channels have arrived by
	 * then.
	 */
	private Timer loadTimer;

	/**
	 * A 10-second timeout for one load-more request. It is cancelled when message 7789 or 7790
	 * arrives, and replaced on the next request.
	 */
	private Timer loadMoreTimer;

	/**
	 * Set by message 7790. It stops further paging and switches the scroll listener to the "no
	 * more data" toast.
	 */
	boolean getOver;
	/**
	 * Set when the ad page fails to load. It stops the HTML from being pulled out of a failed
	 * page.
	 */
	boolean iserr;
	Toast noDataToast;
	private int currentView = 1; // 1:频道首页 2:全部列表 3:上次访问的列表
	/**
	 * The page index last requested. It is incremented before each load-more request and rolled
	 * back on timeout, never below 0.
	 */
	private int pageNum = 0;

	/**
	 * 用于展示网络数据的handler
	 */
	public final int FLUSH_LIST = 1001;
	public final int LBS_FAILE = 1002;
	public final int FLUSH_GRID = 1004;
	public final int FLUSH_LAST = 1005;
	public final int LOAD_MORE_OUTTIME = 1006;
	public final int LOAD_AD = 1007;
	public final int AD_1 = 1008;
	public final int AD_2 = 1009;
	SharedPreferences prefs = null;
	// 广告数据
	List<String> linkUrl = new ArrayList<String>();
	List<String> imgUrl = new ArrayList<String>();

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 消除进度条相关定时任务
			cancelDialogTimer();
			switch (msg.what) {
			// The search result. obj holds the matching channel, or null when search found
			// nothing. The input box is cleared either way.
			case 7791:
				searchChannel.setText("");
				ChatChannel found = (ChatChannel) msg.obj;
				if (found != null) {
					// 1判断用户信息是否完整
					if (!Utils.isUserInfoComplete(ChannelRoom.this)) {
						// 完善用户信息
						gotoUserInfo(found.getChannelId());
					} else {
						intoChannel(found);
					}
				} else {
					Utils.startPromptDialog(ChannelRoom.this,
							R.string.prompt,
							R.string.channelroom_search_not,
							searchChannel);
				}
				break;
			// Shows the list layout and hides the grid, the banners and the search bar. Used for
			// both the full list and the last-visited list.
			case FLUSH_LIST:
				reTryButton.setVisibility(View.GONE);
				channelRoomList.setVisibility(View.VISIBLE);
				channelRoomGrid.setVisibility(View.GONE);
				adlayout.setVisibility(View.GONE);
				channelSearch.setVisibility(View.GONE);
				flushList();
				break;
			// Shows the home grid with its search bar and ad banners.
			case FLUSH_GRID:
				reTryButton.setVisibility(View.GONE);
				channelRoomList.setVisibility(View.GONE);
				channelRoomGrid.setVisibility(View.VISIBLE);
				channelSearch.setVisibility(View.VISIBLE);
				adlayout.setVisibility(View.VISIBLE);
				flushGrid();
				break;

			// Replaces the shown data with the last-visited channels. It then queues FLUSH_LIST,
			// which runs after this message, so the list layout displays the new contents.
			case FLUSH_LAST:
				if (channelData == null) {
					channelData = new ArrayList<ChatChannel>();
				}
				channelData.clear();
				channelData.addAll(LBSSocketHelper.getLBSSocketHelper(txdata).getLastAccessChannels());
				SendHandleMsg(FLUSH_LIST);
				break;
			case LOAD_MORE_OUTTIME:
				// Rolls back the page that timed out. For example, pageNum 2 became 3 for the
				// request, the timeout returns it to 2, and the next scroll asks for page 3 again.
				pageNum--;
				if(pageNum < 0){
					pageNum = 0;
				}
				channelLoading.setVisibility(View.GONE);
				Toast.makeText(ChannelRoom.this, R.string.channelroom_loadmore_timeout,
						Toast.LENGTH_SHORT).show();
				break;
			// Case 7790 sets getOver and deliberately falls through. 7789 then stops the load-more
			// timeout and hides the spinner, and both continue into the 7792 rebuild.
			case 7790:
				getOver = true;
			case 7789:
				canelLoadmoreTimer();
				channelLoading.setVisibility(View.GONE);
			case 7792:
				// 按当前视图重新整理要显示的频道(上次访问的列表不随它变)
				if (currentView == 3) {
					break;
				}
				if (channelData == null) {
					channelData = new ArrayList<ChatChannel>();
				}
				channelData.clear();
				// Copies under the monitor of synchronizedChannelData, so the copy is consistent
				// with any code that locks the same list object.
				synchronized (synchronizedChannelData) {
					
					// The home view keeps channels 1, 3 and 5 in server order and then adds the
					// three shortcut tiles. Server ids [5, 2, 1, 3] give [5, 1, 3, -100, -101,
					// -102].
					if(currentView == 1){
						//挑选出1,3,5
						for (ChatChannel channel : synchronizedChannelData) {
							int channelId = channel.getChannelId();
							if(channelId == 1 || channelId == 3 || channelId == 5){
								channelData.add(channel);
							}
						}
						channelData.addAll(getSysChannels());
						SendHandleMsg(FLUSH_GRID);
					}else if(currentView == 2){
						channelData.addAll(synchronizedChannelData);
						SendHandleMsg(FLUSH_LIST);
					}
				}
				break;
			case LBS_FAILE:
				LbsFailDialog();
				cancelDialog();
				break;
			case LOAD_AD:
				// Nothing is downloaded unless parseAds found both links and images.
				if (linkUrl.size() == 0 || imgUrl.size() == 0) {
					return;
				}
				Utils.executorService.submit(new Runnable() {
					@Override
					public void run() {
						// Handles at most two ads, and never more than the shorter of the two
						// lists. Relative image paths get the site's siteOperation prefix. Each
						// saved file is posted back as AD_1 + i, so i = 0 reaches AD_1 and i = 1
						// reaches AD_2.
						for (int i = 0; i < Math.min(2, Math.min(linkUrl.size(), imgUrl.size())); i++) {
							String imgUrlItem = imgUrl.get(i).startsWith("http://")? imgUrl.get(i) : Utils.WEB_SITE + "siteOperation/" + imgUrl.get(i);
							String bitmapPath = HttpHelper.getInstance(ChannelRoom.this).downSinaAvatar(imgUrlItem,i + 1007);
							if(!Utils.isNull(bitmapPath)){
								Message.obtain(handler, AD_1 + i,bitmapPath).sendToTarget();
							}
						}
					}
				});
				break;
			case AD_1:
				// Decodes the downloaded file named in msg.obj and sizes the view for the screen
				// width. A tap opens linkUrl[0] in ADActivity, after the same relative-path
				// prefixing used for the images.
				ImageView ad1 = (ImageView) findViewById(R.id.ad1);
				ad1.setScaleType(ImageView.ScaleType.FIT_XY);
				ad1.setLayoutParams(getLayoutPar1());
				ad1.setImageBitmap(BitmapFactory.decodeFile((String)msg.obj));
				ad1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String linkUrlItem = linkUrl.get(0).startsWith("http://")? linkUrl.get(0) : Utils.WEB_SITE + "siteOperation/" + linkUrl.get(0);
						Intent intent = new Intent(ChannelRoom.this,ADActivity.class);
						intent.putExtra("url", linkUrlItem);
						startActivity(intent);
					}
				});
				ad1.postInvalidate();
				break;
			case AD_2:
				// The same as AD_1, but for the right-hand banner with linkUrl[1].
				ImageView ad2 = (ImageView) findViewById(R.id.ad2);
				ad2.setScaleType(ImageView.ScaleType.FIT_XY);
				ad2.setLayoutParams(getLayoutPar2());
				ad2.setImageBitmap(BitmapFactory.decodeFile((String)msg.obj));
				ad2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String linkUrlItem = linkUrl.get(1).startsWith("http://")? linkUrl.get(1) : Utils.WEB_SITE + "siteOperation/" + linkUrl.get(1);
						Intent intent = new Intent(ChannelRoom.this,ADActivity.class);
						intent.putExtra("url", linkUrlItem);
						startActivity(intent);
					}
				});
				ad2.postInvalidate();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The container for both ad banners. It is visible only together with the home grid.
	 */
	RelativeLayout adlayout;

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TxData.addActivity(this);
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		display = getWindowManager().getDefaultDisplay();
		setContentView(R.layout.channelroom);
		txdata = (TxData) getApplication();
		prefs = getSharedPreferences(TxData.PREFS_NAME,
				Context.MODE_PRIVATE);

		channelLoading = (LinearLayout) findViewById(R.id.channel_loading);

		channelRoomList = (ListView) findViewById(R.id.channelRoom_list);
		channelRoomGrid = (GridView) findViewById(R.id.channelRoom_grid);
		channelSearch = (RelativeLayout) findViewById(R.id.channel_search);
		mChannelGo = (Button) findViewById(R.id.mChannelGo);
		adlayout = (RelativeLayout)findViewById(R.id.adLayout);
		// Starts the hidden ad-page load, which later fills linkUrl and imgUrl through parseAds.
		webView();
		mChannelGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchChannel = (EditText) findViewById(R.id.channel_search_input);
		searchChannel.addTextChangedListener(watcher);
		searchChannel.setOnEditorActionListener(this);

		listAdapter = new ChannelListAdapter();
		gridAdapter = new ChannelGridAdapter();

		currentView = 1;
		// channelData is still null on a fresh instance, so this rebuild is skipped and
		// initTimerData below starts the first load instead.
		if (channelData != null) {
			SendHandleMsg(7792);
		}
		channelRoomList.setOnScrollListener(new ScrollListener());
		channelRoomList.setAdapter(listAdapter);
		channelRoomGrid.setAdapter(gridAdapter);
		cr = this.getContentResolver();

		unInitView = findViewById(R.id.channelRoom_uninit);
		reTryButton = (Button) findViewById(R.id.channelRoom_try);
		reTryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reTryLogic();
			}
		});
		//必防数据丢失，每次进入之前先发一次获得我的创建频道
		LBSSocketHelper.getLBSSocketHelper(txdata).getMyChannel();
		if (null == channelData) {
			initTimerData();
		}
		showShareDialog();
	}

	/**
	 * Builds placeholder channels with ids -100, -101 and -102, which match CHANNELROOM_ALL,
	 * CHANNELROOM_LAST and CHANNELROOM_OWN.
	 */
	private List<ChatChannel> getSysChannels() {
		List<ChatChannel> channels = new ArrayList<ChatChannel>(3);
		for (int i = 0; i < 3; i++) {
			ChatChannel channel = new ChatChannel();
			channel.setChannelId(CHANNELROOM_ALL - i);
			channels.add(channel);
		}
		return channels;
	}

	/**
	 * Opens the chat room directly, without the profile-completeness check made by other entry
	 * points.
	 */
	private void intoChannel(ChatChannel channel) {// 进入频道
		Intent intent = new Intent(this, AccostMsgRoom.class);
		intent.putExtra("channel_data", channel);
		startActivity(intent);
	}

	/**
	 * 搜索要进入的频道
	 */
	private void search() {

		// Ignores a search with an empty box or before any channel data has loaded.
		if (searchChannel.getText().length() <= 0 || channelData == null || channelData.size() <= 0) {
			return;
		}

		// Input too large for an int, such as 99999999999, cannot be a channel id. An empty 7791
		// carries a null obj, which produces the not-found prompt.
		if (Long.parseLong(searchChannel.getText().toString()) > Integer.MAX_VALUE) {
			//没有找到此频道，有可能是频道删除的了或则连接合法
			handler.sendEmptyMessage(7791);
			return;
		}

		int channelId = Integer.parseInt(searchChannel.getText().toString());
		// Shows a searching dialog for up to 10 seconds, after which a timeout toast appears. Any
		// handler message cancels this timer first.
		showDialogTimer(this, 0, R.string.channelroom_searching, 10000,
				new BaseActivity.BaseTimerTask() {
					@Override
					public void run() {
						super.run();
						//请求超时，请检测网络是否可用！
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ChannelRoom.this, R.string.channelroom_search_timeout,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).show();

		boolean local = false;
		//如果在全局变量中找到此频道，直接显示出来
		for (ChatChannel channel : synchronizedChannelData) {
			if (channel.getChannelId() == channelId) {
				Message msg = handler.obtainMessage();
				msg.what = 7791;
				msg.obj = channel;
				msg.sendToTarget();
				local = true;
				break;
			}
		}
		//否则到服务器上去查找
		if(!local){
			LBSSocketHelper.getLBSSocketHelper(txdata).getChannelDetail(channelId);			
		}
	}

	/**
	 * 分享
	 */
	AlertDialog sharedialog;
	/**
	 * Offers the share prompt only when TuiXinMainTab.sendWeibo is set, a nonzero weibo login id
	 * is stored, account_type is 1, and the prompt has not been answered. Both buttons store
	 * weibo_send, so it appears once.
	 */
	private void showShareDialog() {
		if(!TuiXinMainTab.sendWeibo) return;
		if (prefs.getLong("weibo_obnelin_login_id", 0) == 0 || prefs.getBoolean("weibo_send", false) || prefs.getInt("account_type", 0) != 1) {
			return;
		}
		sharedialog = new AlertDialog.Builder(this).create();
		sharedialog.setTitle(R.string.login_sina_share_title);
		sharedialog.setMessage(getString(R.string.login_sina_share));
		sharedialog.setButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("weibo_send", true).commit();
						dialog.cancel();
						Intent i = new Intent(ChannelRoom.this, WeiboCardActivity.class);
						startActivity(i);
					}
				});
		sharedialog.setButton2(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("weibo_send", true).commit();
						dialog.cancel();
					}
				});
		sharedialog.setCanceledOnTouchOutside(false);
		sharedialog.show();
	}

	/**
	 * 实例化WebView
	 */
	private void webView() {
		// The WebView is never added to the layout. It exists only to load the ad page and hand
		// its HTML to parseAds.
		final WebView wv = new WebView(this);
		runOnUiThread(new Runnable() {
			public void run() {
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setSupportZoom(true); 
				wv.getSettings().setBuiltInZoomControls(true);
				wv.setWebChromeClient(new WebChromeClient() {

					public boolean onJsPrompt(WebView view, String url, String message,
							String defaultValue, JsPromptResult result) {
						// Catches only prompts whose default value is the Methods.getHTML marker.
						// The HTML arrives in message and the prompt is confirmed at once, so no
						// dialog is shown.
						if ("Methods.getHTML".equals(defaultValue)) {
							new JavaScriptInterface().getHTML(message);
							result.confirm("");
							return true;
						}
						return super.onJsPrompt(view, url, message, defaultValue, result);
					};

				});
				wv.loadUrl(Utils.WEB_SITE + "siteOperation/adviseImg.jsp");
				WebViewClient wvclient = new WebViewClient() {

					public void onPageFinished(WebView view, String url) {
						if (!iserr) {
							// Calls prompt with the page's html innerHTML as the message and the
							// marker as the default value, which routes the markup to onJsPrompt
							// above.
							view.loadUrl("javascript:prompt('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>','Methods.getHTML');");
						}

						super.onPageFinished(view, url);
					};

					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						iserr = true;
						System.out.println("iserr=" + errorCode);
					};

				};
				wv.setWebViewClient(wvclient);
			}
		});
	}

	/**
	 * Load-more paging for the full list (currentView 2) only. It fires when scrolling stops near
	 * the end of a list of at least 20 rows.
	 */
	public class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState){     
			if(currentView == 2){
				// Needs at least 20 rows, no end-of-data flag, and the last visible row within 5
				// of the end. With 20 rows, position 15 or later qualifies. The spinner's
				// visibility keeps a second request from starting.
				if (view.getCount() >= 20 && !getOver && view.getLastVisiblePosition() >= (view.getCount() - 5)
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (channelLoading.getVisibility() == View.GONE) {
						channelLoading.setVisibility(View.VISIBLE);
						Utils.executorService.submit(new Runnable() {

							@Override
							public void run() {
								try {
									// Runs on the executor thread, so pageNum is incremented there
									// before the request is sent.
									LBSSocketHelper.getLBSSocketHelper(txdata).getChannelList(++pageNum, true);
									Log.e(TAG,"pageNum ==  " + pageNum);
									canelLoadmoreTimer();
									// Arms a 10-second timeout. If 7789 or 7790 does not cancel it
									// first, LOAD_MORE_OUTTIME rolls pageNum back.
									loadMoreTimer = new Timer();
									loadMoreTimer.schedule(new TimerTask() {
										
										@Override
										public void run() {
											SendHandleMsg(LOAD_MORE_OUTTIME);
										}
									}, 10000L);
								} catch (Exception e) {
								}
							}
						});
					}
				} else if (getOver && view.getCount() >= 20 && view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// Once all pages are loaded, scrolling to the very last row shows a single
					// reused "no more" toast.
					if (noDataToast == null) {
						noDataToast = Toast.makeText(ChannelRoom.this,
								R.string.channelroom_loadmore_nomore, Toast.LENGTH_SHORT);
					}
					noDataToast.show();
				}
			}
		}
	}

	/**
	 * Cancels and clears the load-more timeout so a stale timer cannot fire LOAD_MORE_OUTTIME
	 * after data has arrived.
	 */
	private void canelLoadmoreTimer(){
		if(loadMoreTimer != null){
			loadMoreTimer.cancel();
			loadMoreTimer = null;
		}
	}

	/**
	 * Shows the empty placeholder and the retry button, then asks whether to retry. Confirm
	 * restarts loading through reTryLogic; cancel moves on to the share prompt.
	 */
	public void LbsFailDialog() {
		unInitView.setVisibility(View.VISIBLE);
		reTryButton.setVisibility(View.VISIBLE);
		channelRoomList.setVisibility(View.GONE);
		channelRoomGrid.setVisibility(View.GONE);
		adlayout.setVisibility(View.GONE);
		new AlertDialog.Builder(ChannelRoom.this)
				.setTitle(R.string.channelroom_lbs_fail_title)
				.setMessage(R.string.channelroom_lbs_fail_message)
				.setIcon(R.drawable.alert_dialog_icon)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// new init
						reTryLogic();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						showShareDialog();
					}
				}).show();
	}

	/**
	 * Always queues the message instead of running it inline, so even when called from inside
	 * handleMessage the work runs after the current message finishes.
	 */
	public void SendHandleMsg(int msgid) {
		Message sendMsg = new Message();
		sendMsg.what = msgid;
		handler.sendMessage(sendMsg);
	}

	/**
	 * With data, binds it to the grid and hides the placeholder. With none, shows the placeholder
	 * and hides the grid and the banners.
	 */
	public synchronized void flushGrid() {
		if (channelData != null && channelData.size() > 0) {
			gridAdapter.setData(channelData);
			gridAdapter.notifyDataSetChanged();
			unInitView.setVisibility(View.GONE);
		} else {
			unInitView.setVisibility(View.VISIBLE);
			channelRoomGrid.setVisibility(View.GONE);
			adlayout.setVisibility(View.GONE);
		}
	}

	public synchronized void flushList() {
		if (channelData != null && channelData.size() > 0) {
			listAdapter.setData(channelData);
			listAdapter.notifyDataSetChanged();
			// TRANSCRIPT_MODE_NORMAL scrolls the list to the bottom on a data change only when the
			// last row was already visible.
			channelRoomList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			unInitView.setVisibility(View.GONE);

		} else {
			unInitView.setVisibility(View.VISIBLE);
			channelRoomList.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds channelData, which after setData is the activity's own list object, not a copy.
	 * getItem returns null, so clicks are handled by per-row listeners instead of item lookup.
	 */
	class ChannelListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		ArrayList<ChatChannel> channelData = new ArrayList<ChatChannel>();

		public ChannelListAdapter() {
			super();
			mInflater = LayoutInflater.from(ChannelRoom.this);
		}

		@Override
		public int getCount() {
			return channelData != null ? channelData.size() : 0;
		}

		public ArrayList<ChatChannel> getData() {
			return channelData;
		}

		public void setData(ArrayList<ChatChannel> data) {
			this.channelData = data;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.channellist, null);
				// The holder is the activity's shared field, reassigned on every bind by both
				// adapters. It is only valid within a single getView call.
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) view
						.findViewById(R.id.channelList_icon);
				holder.titleView = (TextView) view
						.findViewById(R.id.channelList_title);
				holder.person_num_View = (TextView) view
						.findViewById(R.id.channelList_num);
				holder.signView = (TextView) view
						.findViewById(R.id.channelList_sign);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// Locks the adapter's list while reading one row and checks the position against its
			// current size.
			synchronized (channelData) {
				if (channelData != null && channelData.size() > position) {
					ChatChannel clData = channelData.get(position);
					holder.titleView.setText(clData.getSubject());
					holder.signView.setText(clData.getContent());
					holder.person_num_View.setText(clData.getPeopleNum()+"人");
					readHeadImg(holder.iconImageView,
							clData.getChannelId(), clData.getIconUrl());

					// A new listener is attached on every bind, so a recycled row always opens the
					// channel it currently shows.
					view.setOnClickListener(new ConvertOnClick(clData));

				}
				return view;
			}
		}
	}

	/**
	 * Remembers the tapped row's channel. The click stores its id in joinChannelId, which
	 * intoMsgList and gotoUserInfo then resolve against channelData.
	 */
	private class ConvertOnClick implements View.OnClickListener {

		ChatChannel clData;

		public ConvertOnClick(ChatChannel clData) {
			this.clData = clData;
		}

		@Override
		public void onClick(View v) {

			joinChannelId = clData.getChannelId();

			//如果用户信息不全，跳转到完善信息的界面
			//否则直接进入聊天窗口
			if(Utils.isUserInfoComplete(ChannelRoom.this)){
				intoMsgList();
			}else{
				gotoUserInfo(joinChannelId);
			}

		}
	}

	/**
	 * The grid fills only iconImageView and titleView, so the other two fields stay null for grid
	 * cells.
	 */
	static class ViewHolder {
		ImageView iconImageView;
		TextView titleView;
		TextView person_num_View;
		TextView signView;
	}

	/**
	 * The id of the channel the user last tapped. It is read later by intoMsgList to find the
	 * channel to pass on.
	 */
	int joinChannelId;

	public void offLineDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.channelroom_offline_title)
				.setMessage(R.string.channelroom_offline_value)
				.setIcon(R.drawable.alert_dialog_icon)
				.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Opens the profile-completion screen. It attaches the channel only when its id is positive
	 * and present in channelData, so shortcut tiles never pass one.
	 */
	public void gotoUserInfo(int channelId) {
		Intent intent = new Intent(this, UserInfoSupplementActivity.class);
		intent.putExtra("pblicinfo", 1);
		intent.putExtra("defultToInfo", 5);
		if (channelId > 0 && channelData != null) {
			for (ChatChannel channel : channelData) {
				if (channel.getChannelId() == channelId) {
					intent.putExtra("channeldata", channel);
					break;
				}
			}
		}
		startActivity(intent);
	}

	/**
	 * Checks, in order, for offline state, then for no network (type 0). Only after both pass does
	 * it open the chat room with the channel that matches joinChannelId.
	 */
	public void intoMsgList() {

		if (Utils.isOffLine(ChannelRoom.this)) {
			offLineDialog();
		} else {
			if (Utils.getNetworkType(ChannelRoom.this) != 0) {
				cancelDialog();
				Intent intent = new Intent(ChannelRoom.this, AccostMsgRoom.class);
				if (joinChannelId > 0 && channelData != null) {
					for (ChatChannel channel : channelData) {
						if (channel.getChannelId() == joinChannelId) {
							intent.putExtra("channel_data", channel);
							break;
						}
					}
				}
				startActivity(intent);

			} else {
				Utils.startPromptDialog(ChannelRoom.this, R.string.prompt,
						R.string.net_not_available);
			}

		}
	}

	/**
	 * Binds the home grid. Shortcut tiles get fixed text and artwork; real channels get their
	 * subject and a downloaded icon.
	 */
	class ChannelGridAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		ArrayList<ChatChannel> channelData = new ArrayList<ChatChannel>();

		public ChannelGridAdapter() {
			super();
			mInflater = LayoutInflater.from(ChannelRoom.this);
		}

		@Override
		public int getCount() {
			return channelData != null ? channelData.size() : 0;
		}

		public ArrayList<ChatChannel> getData() {
			return channelData;
		}

		public void setData(ArrayList<ChatChannel> data) {
			this.channelData = data;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.channelgrid, null);
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) view
						.findViewById(R.id.channelList_icon);
				holder.titleView = (TextView) view
						.findViewById(R.id.channelList_title);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			synchronized (channelData) {
				if (channelData != null) {
					final ChatChannel clData = channelData.get(position);
					int channelId = clData.getChannelId();
					if (channelId == CHANNELROOM_ALL) {
						holder.titleView.setText(R.string.channelroom_all);
						holder.iconImageView
								.setBackgroundResource(R.drawable.channelroom_all);
					} else if (channelId == CHANNELROOM_LAST) {
						holder.titleView.setText(R.string.channelroom_last);
						holder.iconImageView
								.setBackgroundResource(R.drawable.channelroom_last);
					} else if (channelId == CHANNELROOM_OWN) {
						holder.titleView.setText(R.string.channelroom_own);
						holder.iconImageView
								.setBackgroundResource(R.drawable.channelroom_own);
					} else {
						holder.titleView.setText(clData.getSubject());
						readHeadImg(holder.iconImageView,
								clData.getChannelId(), clData.getIconUrl());
					}

					// Grays the icon background while a finger is down or moving, and restores it
					// on any other action. The drawable is set again so the filter change is
					// redrawn.
					view.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
								v.findViewById(R.id.channelList_icon)
										.getBackground()
										.setColorFilter(
												new ColorMatrixColorFilter(
														BT_SELECTED));
								((ImageView) v
										.findViewById(R.id.channelList_icon))
										.setBackgroundDrawable(((ImageView) v
												.findViewById(R.id.channelList_icon))
												.getBackground());
							} else {
								v.findViewById(R.id.channelList_icon)
										.getBackground()
										.setColorFilter(
												new ColorMatrixColorFilter(
														BT_NOT_SELECTED));
								((ImageView) v
										.findViewById(R.id.channelList_icon))
										.setBackgroundDrawable(((ImageView) v
												.findViewById(R.id.channelList_icon))
												.getBackground());
							}
							// Returns false so the touch is not consumed and the click listener
							// below still fires.
							return false;
						}
					});

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Shortcut tiles switch the view in place: All rebuilds into the list
							// through 7792, and Last loads visited channels through FLUSH_LAST.
							// Real channels go through the profile check.
							joinChannelId = clData.getChannelId();
							if (joinChannelId == CHANNELROOM_ALL) {
								currentView = 2;
								SendHandleMsg(7792);
							} else if (joinChannelId == CHANNELROOM_LAST) {
								currentView = 3;
								SendHandleMsg(FLUSH_LAST);
							} else if (joinChannelId == CHANNELROOM_OWN) {
								// Enters the first loaded channel created by the current user. If
								// none is found, it opens ChannelRoomOwn instead.
								boolean local = false;
								if (synchronizedChannelData != null
										&& synchronizedChannelData.size() > 0
										&& txdata != null
										&& txdata.getUserID() > 0) {
									for (ChatChannel chan : synchronizedChannelData) {
										if (chan.getCreateUid() == txdata.getUserID()) {
											intoChannel(chan);
											local = true;
											break;
										}
									}
								}
								if (!local) {
									Intent intent = new Intent(ChannelRoom.this, ChannelRoomOwn.class);
									startActivity(intent);
								}

							} else {
								// 1判断用户信息是否完整
								if (!Utils.isUserInfoComplete(ChannelRoom.this)) {
									// 完善用户信息
									Intent intent = new Intent(ChannelRoom.this, UserInfoSupplementActivity.class);
									intent.putExtra("pblicinfo", 1);
									intent.putExtra("defultToInfo", 5);
									if (joinChannelId > 0 && channelData != null) {
										for (ChatChannel channel : channelData) {
											if (channel.getChannelId() == joinChannelId) {
												intent.putExtra("channeldata", channel);
												break;
											}
										}
									}
									startActivity(intent);
								} else {
									intoMsgList();
								}
							}
						}
					});

				}
				return view;
			}
		}
	}

	public void reTryLogic() {
		initTimerData();
	}

	/**
	 * Starts or restarts loading. It shows the placeholder, requests the page at pageNum, and arms
	 * a 15-second watchdog.
	 */
	public void initTimerData() {
		isFistCome = true;
		unInitView.setVisibility(View.VISIBLE);
		reTryButton.setVisibility(View.GONE);
		cancelDialog();

		// synchronizedChannelData为globaldata中的数据，toast提示和加载更多时使用此数据
		LBSSocketHelper.getLBSSocketHelper(txdata).getChannelList(pageNum, true);
		// Keeps LBSSocketHelper's own list object, not a copy. Later rebuilds and searches read
		// whatever that list holds at the time.
		synchronizedChannelData = LBSSocketHelper.getLBSSocketHelper(txdata).getChannelList();
		if (channelData == null) {
			unInitView.setVisibility(View.VISIBLE);
		}
		if (loadTimer != null) {
			try {
				loadTimer.cancel();
			} catch (Exception e) {
			}
			loadTimer = null;
		}
		loadTimer = new Timer();
		// After 15 seconds, an empty list posts LBS_FAILE and the failure dialog. Otherwise only
		// the progress dialog is closed.
		loadTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (synchronizedChannelData.isEmpty()) {
					handler.sendEmptyMessage(LBS_FAILE);
				} else {
					cancelDialog();
				}
			}
		}, 15000);
		// Rebuilds at once from whatever data is already there, without waiting for the server.
		SendHandleMsg(7792);
	}

	/**
	 * Shows a placeholder when there is no SD card. Otherwise it uses a cached bitmap if the
	 * loader returns one right away, or the default photo while the download runs.
	 */
	public void readHeadImg(final ImageView imageView, final long channelId, final String iconUrl) {

		if (!Utils.checkSDCard()) {
			imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_sd_img));
			return;
		}

		// The id is boxed to a Long here. The callback's taskId is boxed the same way by
		// findViewWithTag, so both compare as equal Long values.
		imageView.setTag(channelId);
		Bitmap bitmap = AsyncImageLoader.getInstance(ChannelRoom.this)
				.loadChannelImage(channelId, iconUrl, new AsyncCallback<Bitmap>() {

					@Override
					public void onSuccess(Bitmap result, long taskId) {
						if (result != null) {
							// 更新所有仍带有此标记的图标
							while (true) {
								ImageView imageView = (ImageView) channelRoomList.findViewWithTag(taskId);
								if (imageView == null) {
									imageView = (ImageView) channelRoomGrid.findViewWithTag(taskId);
								}
								if (imageView == null) {
									return;
								}
								imageView.setBackgroundDrawable(new BitmapDrawable(
										result));
								imageView.setTag(0);
							}
						}
					}

					@Override
					public void onFailure(Throwable throwable, long taskId) {

					}
				});
		if (bitmap != null) {
			imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} else {
			imageView.setBackgroundResource(R.drawable.tui_con_photo);
		}
	}

	/**
	 * onStop
	 */
	@Override
	protected void onStop() {
		// Cancels the watchdog so it cannot report a failure while the screen is hidden.
		// initTimerData creates a fresh one.
		noDataToastCancel();
		if (loadTimer != null) {
			loadTimer.cancel();
		}
		super.onStop();
	}

	/**
	 * onStart
	 */
	@Override
	protected void onStart() {
		if (handler != null) {
			// Registers again each time the screen becomes visible, because onDestroy unregisters
			// the handler.
			LBSSocketHelper.getLBSSocketHelper(txdata).registerHandler(handler);
		}
		super.onStart();
	}

	/**
	 * onRestart
	 */
	@Override
	protected void onRestart() {
		if (handler != null) {
			LBSSocketHelper.getLBSSocketHelper(txdata).registerHandler(handler);
		}
		super.onRestart();
	}

	int initLbsCount = 20;
	int updateLbsCount = 5;

	boolean isFistCome;

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {

		if (handler != null) {
			LBSSocketHelper.getLBSSocketHelper(txdata).registerHandler(handler);

		}

		// isFistCome is true only between initTimerData and the next resume.
		isFistCome = false;
		
		// Redraws the current view on return, because data may have changed while another screen
		// was in front.
		if(currentView == 1){
			SendHandleMsg(FLUSH_GRID);
		}else if(currentView == 2){
			SendHandleMsg(FLUSH_LIST);
		}else if(currentView == 3){
			SendHandleMsg(FLUSH_LAST);
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (lbsLoadOutTimer != null) {
			lbsLoadOutTimer.cancel();
			lbsLoadOutTimer = null;
		}
		TxData.popActivityRemove(this);
		// Detaches the handler so LBSSocketHelper stops sending messages to this screen once it is
		// destroyed.
		LBSSocketHelper.getLBSSocketHelper(txdata).unRegisterHandler();
		noDataToastCancel();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (lbsLoadOutTimer != null) {
			lbsLoadOutTimer.cancel();
			lbsLoadOutTimer = null;
		}
		if (loadTimer != null) {
			loadTimer.cancel();
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The options menu offers friend search, app exit, and switching account.
		switch (item.getItemId()) {
		case R.id.tseach_firend_menu:
			startActivity(new Intent(ChannelRoom.this,
					SearchFriendActivity.class));
			break;
		case R.id.texit_menu:

			Utils.exitProcessLogic(txdata, ChannelRoom.this, getEditor());

			break;
		case R.id.tlogin_menu:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ChannelRoom.this);
			builder.setTitle(R.string.tchange_menu).setMessage(
					R.string.tchange_text);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Switching account resets the socket and the app data, stores the
							// user_exit marker, and opens login with needinit. It then finishes
							// all tracked activities and clears notifications.
							SocketHelper.getSocketHelper(txdata).recovery();
							txdata.clear();
							getEditor().putString("progress_exit", "user_exit");
							getEditor().commit();
							Intent intent = new Intent(ChannelRoom.this,
									RegisterOrLoginActivity.class);
							intent.putExtra("needinit", true);
							startActivity(intent);
							TxData.finishAll();
							NotificationPopupWindow
									.cancelNotification(ChannelRoom.this);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			builder.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The Go button is visible only while the search box has text.
			if (searchChannel.getText().length() == 0) {
				mChannelGo.setVisibility(View.GONE);
			} else {
				mChannelGo.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contacts_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the load-more spinner is showing, any key just hides it and is consumed.
		if(channelLoading.getVisibility() == View.VISIBLE){
			channelLoading.setVisibility(View.GONE);
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back from the list views returns to the home grid. Back from home switches the main
			// tab host to its first tab instead of closing the screen.
			if(currentView != 1){
				currentView = 1;
				SendHandleMsg(7792);
				noDataToastCancel();
				return true;
			}else{
				 if (loadTimer != null) {
					 loadTimer.cancel();
				 }
				 TuixinService.notNeedCheckActivityState = true;
				 TuiXinMainTab.tHost.setCurrentTab(0);
				 TuiXinMainTab.updateTabBackground(TuiXinMainTab.tHost);
				 return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void noDataToastCancel() {
		if (noDataToast != null) {
			noDataToast.cancel();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Runs a search on the keyboard's search action. Returning false lets the IME finish its
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			search();
		}

		return false;
	}

	/**
	 * Chooses banner size and margins from the exact screen width: 320 and 240 get smaller boxes,
	 * and any other width uses 200x120. Margins are left, top, right, bottom, and getLayoutPar2
	 * mirrors them for the right-hand banner.
	 */
	public RelativeLayout.LayoutParams getLayoutPar1() {
		RelativeLayout.LayoutParams params;
		switch (display.getWidth()) {
		default:
			params = new RelativeLayout.LayoutParams(200, 120);
			// 左，上，右，下
			params.setMargins(35, 0, 5, 67);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			break;
		case 320:
			params = new RelativeLayout.LayoutParams(135, 60);
			// 左，上，右，下
			params.setMargins(22, 0, 5, 30);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			break;
		case 240:
			params = new RelativeLayout.LayoutParams(100, 25);
			// 左，上，右，下
			params.setMargins(16, 0, 3, 10);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			break;
		}
		return params;
	}

	public RelativeLayout.LayoutParams getLayoutPar2() {
		RelativeLayout.LayoutParams params;
		switch (display.getWidth()) {
		default:
			params = new RelativeLayout.LayoutParams(200, 120);
			// 左，上，右，下
			params.setMargins(5, 0, 35, 67);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			break;
		case 320:
			params = new RelativeLayout.LayoutParams(135, 60);
			// 左，上，右，下
			params.setMargins(5, 0, 22, 30);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			break;
		case 240:
			params = new RelativeLayout.LayoutParams(100, 25);
			// 左，上，右，下
			params.setMargins(3, 0, 16, 10);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			break;
		}
		return params;
	}

	/**
	 * 正则匹配获取广告真实链接地址
	 * 
	 * @param html
	 */
	public void parseAds(String html) {
		// Takes each opening anchor tag and strips the literal prefix and suffix. For example, <a
		// href="ad.jsp"> becomes ad.jsp, and any other attributes in the tag are kept as they are.
		String regex = "<a[^>]+>";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(html);
		while (m.find()) {
			linkUrl.add(m.group().replaceAll("<a href=\"", "").replaceAll("\">",""));
		}
		// Image sources are extracted the same way. <img src="a.png"> becomes a.png, and the
		// results go to imgUrl in page order.
		String regexImg = "<img[^>]+>";
		p = Pattern.compile(regexImg);
		m = p.matcher(html);
		while (m.find()) {
			imgUrl.add(m.group().replaceAll("<img src=\"", "").replaceAll("\">",""));
		}
		// Queues the download step. LOAD_AD stops early if either list ended up empty.
		handler.sendEmptyMessage(LOAD_AD);
	}

	/**
	 * Called from onJsPrompt with the ad page's markup, which it passes straight to parseAds.
	 */
	class JavaScriptInterface {

		public void getHTML(String html) {

			System.out.println(html);
			parseAds(html);
		}
	}
}
