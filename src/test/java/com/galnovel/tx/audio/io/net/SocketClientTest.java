/*
 * Runs SocketClient uploads and downloads against a FileServer on this machine, checking that an
 * image pair and a voice file come back intact. The static helpers startServer, waitFor and
 * uploadImage are also used by other tests. Every server port the client uses is pointed at the
 * one server, and the user id and token it sends come from the preferences. Download completion is
 * detected by TXMessage.msg_path being set, so the SocketListener callbacks stay empty.
 */
package com.galnovel.tx.audio.io.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.galnovel.tx.TxData;
import com.galnovel.tx.callbacks.SocketListener;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.stubs.FileServer;
import com.galnovel.tx.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocketClientTest implements SocketListener {
	private final Application app = RuntimeEnvironment.getApplication();
	private FileServer server;

	/** A logged-in user, mounted storage, and the transfer servers on this machine, storing in dir. */
	public static FileServer startServer(File dir) throws IOException {
		// Downloads are written to external storage, which must report as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The client sends user 1001 with this token; other tests rely on the 1001 id.
		RuntimeEnvironment.getApplication().getSharedPreferences(TxData.PREFS_NAME, 0).edit()
				.putString("userid", "1001").putString("token", "t0k").commit();
		FileServer server = new FileServer(dir, 0, 0);
		// All four ports point at the one server's directory port, so every file type reaches the
		// same place.
		Utils.VCARD_SERVER_PORT = Utils.IMAGE_SERVER_PORT = Utils.AUDIO_SERVER_PORT = Utils.AVATAR_SERVER_PORT = server
				.getDirectoryPort();
		return server;
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round;
		// the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Uploads a 64x48 image with its 16x12 thumbnail; returns the url a message carries. */
	public static String uploadImage(int fileType) throws InterruptedException {
		Bitmap big = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		SocketClient client = new SocketClient();
		client.setFileType(fileType);
		client.setFileName("photo.jpg");
		// The listener is called from the client's own thread, hence a list that tolerates
		// concurrent access.
		List<Integer> results = new CopyOnWriteArrayList<Integer>();
		client.setUploadListener(results::add);
		client.uploadImage(big, Bitmap.createScaledBitmap(big, 16, 12, false));
		waitFor(() -> results.contains(SocketClient.RESULT_OK));
		return client.getFileUrl();
	}

	@Before
	public void setUp() throws IOException {
		server = startServer(new File(app.getCacheDir(), "server"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String download(String url, int mode, int fileType, int msgType) throws InterruptedException {
		SocketClient client = new SocketClient();
		client.setMode(mode);
		client.setFileType(fileType);
		// Id 7 names the downloaded file, as in 7_big.jpg.
		client.setId(7);
		client.setContext(app);
		client.setSocketListener(this);
		TXMessage msg = new TXMessage();
		msg.msg_type = msgType;
		client.setTxMsg(msg);
		client.download(url);
		// msg_path is set only when the file is stored, so it marks completion.
		waitFor(() -> msg.msg_path != null);
		return msg.msg_path;
	}

	@Test
	public void imagePairComesBackAsThumbnailAndAsBigImage() throws Exception {
		String url = uploadImage(SocketClient.FILE_TYPE_IMAGE);
		// Small mode returns the 16-wide thumbnail; big mode below returns the 64-wide original.
		String small = download(url, SocketClient.DOWNLOAD_SMALL_IMG, SocketClient.FILE_TYPE_IMAGE, 22);
		assertEquals(16, BitmapFactory.decodeFile(small).getWidth());
		String big = download(url, SocketClient.DOWNLOAD_BIG_IMG, SocketClient.FILE_TYPE_IMAGE, 22);
		assertTrue(big.endsWith("/image/7_big.jpg"));
		assertEquals(64, BitmapFactory.decodeFile(big).getWidth());
	}

	@Test
	public void voiceFileIsUploadedAndDownloadedWhole() throws Exception {
		File clip = new File(app.getExternalFilesDir(null), "clip.spx");
		byte[] data = new byte[20000];
		// A fixed seed gives the same 20000 bytes on every run.
		new Random(1).nextBytes(data);
		Files.write(clip.toPath(), data);
		SocketClient client = new SocketClient();
		List<Integer> results = new CopyOnWriteArrayList<Integer>();
		client.setUploadListener(results::add);
		client.uploadAudio(clip.getPath());
		waitFor(() -> results.contains(SocketClient.RESULT_OK));

		String path = download(client.getFileUrl(), SocketClient.DOWNLOAD_MODE, SocketClient.FILE_TYPE_AUDIO, 23);
		assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
		// The upload reported exactly one result, and it was OK.
		assertEquals(Arrays.asList(SocketClient.RESULT_OK), results);
	}

	public void onStartUpload() {
	}

	public void onStartDownload() {
	}

	public void onDownloadFinish(TXMessage msg) {
	}

	public void downloadProgress(int percent) {
	}

	public void dataException(TXMessage msg) {
	}
}
