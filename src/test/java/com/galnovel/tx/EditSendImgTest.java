/*
 * Uploads a solid red bitmap to a local FileServer through SocketClient, then opens EditSendImg
 * with the returned url, either as an avatar (userid, user_url) or inside a TXMessage. Each test
 * polls what the img_src view draws until its centre pixel is red, and checks the "_big.jpg" file
 * saved under the storage path. Native graphics mode makes drawing produce real pixels. A fresh
 * server is started before each test and stopped after it, so uploads never outlive their test.
 */
package com.galnovel.tx;

import static com.galnovel.tx.audio.io.net.SocketClientTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;

import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.audio.io.net.SocketClientTest;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.stubs.FileServer;
import com.galnovel.tx.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditSendImgTest {
	private final TxData app = (TxData) RuntimeEnvironment.getApplication();
	private FileServer server;

	@Before
	public void setUp() throws Exception {
		// The server keeps its files under "server" in the app cache dir.
		server = SocketClientTest.startServer(new File(app.getCacheDir(), "server"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Bitmap red(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		return b;
	}

	/** Uploads a red image with its thumbnail; the url a message or an avatar carries. */
	private static String upload(int fileType) throws InterruptedException {
		SocketClient client = new SocketClient();
		client.setFileType(fileType);
		client.setFileName("photo.jpg");
		final List<Integer> results = new ArrayList<Integer>();
		client.setUploadListener(results::add);
		// Both the 64x48 image and its 16x12 thumbnail are solid red, so whichever one the viewer
		// shows, the centre test passes.
		client.uploadImage(red(64, 48), red(16, 12));
		waitFor(() -> results.contains(SocketClient.RESULT_OK));
		return client.getFileUrl();
	}

	/** The colour in the middle of what the viewer draws. */
	private static int shown(Activity a) {
		// The view is drawn into a 200x200 canvas and only (100,100) is sampled. A view not yet
		// drawn that far leaves the pixel transparent.
		Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		a.findViewById(R.id.img_src).draw(new Canvas(screen));
		return screen.getPixel(100, 100);
	}

	private static boolean isRed(int c) {
		// Slack in the channels lets slightly shifted reds pass, for example red 250 with green
		// 10. The alpha check keeps an undrawn transparent pixel (alpha 0) from ever matching.
		return Color.red(c) > 200 && Color.green(c) < 60 && Color.alpha(c) == 255;
	}

	@Test
	public void avatarIsDownloadedAndShown() throws Exception {
		String url = upload(SocketClient.FILE_TYPE_AVATAR);
		final EditSendImg a = Robolectric.buildActivity(EditSendImg.class,
				new Intent(app, EditSendImg.class).putExtra("userid", 7L).putExtra("user_url", url)).setup().get();
		waitFor(() -> isRed(shown(a)));
		// The saved file name is the userid plus "_big.jpg", so user 7 gives avatar/7_big.jpg.
		assertTrue(new File(Utils.getStoragePath(app), "avatar/7_big.jpg").exists());
	}

	@Test
	public void leavingTheViewerDropsTheDownloadDialogAndThePicture() throws Exception {
		String url = upload(SocketClient.FILE_TYPE_AVATAR);
		// AVATAR_SERVER_PORT is a static field. It is saved here and restored below so the second
		// half of this test, and later tests, reach the real server again.
		int port = Utils.AVATAR_SERVER_PORT;
		// Port 0 binds any free port. Nothing ever accepts or answers on it, so the download stays
		// pending and its wait dialog stays up.
		ServerSocket silent = new ServerSocket(0); // a file server that has not answered yet
		Utils.AVATAR_SERVER_PORT = silent.getLocalPort();
		ActivityController<EditSendImg> c = Robolectric.buildActivity(EditSendImg.class,
				new Intent(app, EditSendImg.class).putExtra("userid", 8L).putExtra("user_url", url)).setup();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Destroying the activity while the download is pending must dismiss the dialog.
		c.destroy(); // left during the download
		assertFalse(wait.isShowing());
		silent.close();
		Utils.AVATAR_SERVER_PORT = port;

		c = Robolectric.buildActivity(EditSendImg.class,
				new Intent(app, EditSendImg.class).putExtra("userid", 9L).putExtra("user_url", url)).setup();
		final EditSendImg a = c.get();
		waitFor(() -> isRed(shown(a)));
		// Back is pressed and then the full pause/stop/destroy sequence runs. The final draw must
		// still succeed afterwards.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.pause().stop().destroy();
		shown(a); // a frame after Back draws no recycled bitmap
	}

	@Test
	public void messagePictureIsDownloadedBigAndShown() throws Exception {
		TXMessage m = new TXMessage();
		m.msg_id = 55;
		m.msg_type = 3;
		m.msg_url = upload(SocketClient.FILE_TYPE_IMAGE);
		final EditSendImg a = Robolectric.buildActivity(EditSendImg.class,
				new Intent(app, EditSendImg.class).putExtra("txMessage", m).putExtra("userId", 1001L)).setup().get();
		waitFor(() -> isRed(shown(a)));
		// Message pictures are saved by msg_id, so 55 gives image/55_big.jpg.
		assertTrue(new File(Utils.getStoragePath(app), "image/55_big.jpg").exists());
	}
}
