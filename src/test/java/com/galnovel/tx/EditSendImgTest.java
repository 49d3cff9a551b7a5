package com.galnovel.tx;

import static com.galnovel.tx.audio.io.net.SocketClientTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditSendImgTest {
	private final TxData app = (TxData) RuntimeEnvironment.getApplication();
	private FileServer server;

	@Before
	public void setUp() throws Exception {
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
		client.uploadImage(red(64, 48), red(16, 12));
		waitFor(() -> results.contains(SocketClient.RESULT_OK));
		return client.getFileUrl();
	}

	/** The colour in the middle of what the viewer draws. */
	private static int shown(Activity a) {
		Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		a.findViewById(R.id.img_src).draw(new Canvas(screen));
		return screen.getPixel(100, 100);
	}

	private static boolean isRed(int c) {
		return Color.red(c) > 200 && Color.green(c) < 60 && Color.alpha(c) == 255;
	}

	@Test
	public void avatarIsDownloadedAndShown() throws Exception {
		String url = upload(SocketClient.FILE_TYPE_AVATAR);
		final EditSendImg a = Robolectric.buildActivity(EditSendImg.class,
				new Intent(app, EditSendImg.class).putExtra("userid", 7L).putExtra("user_url", url)).setup().get();
		waitFor(() -> isRed(shown(a)));
		assertTrue(new File(Utils.getStoragePath(app), "avatar/7_big.jpg").exists());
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
		assertTrue(new File(Utils.getStoragePath(app), "image/55_big.jpg").exists());
	}
}
