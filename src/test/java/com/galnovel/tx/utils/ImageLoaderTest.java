/*
 * Tests ImageLoader against a local file server. An avatar saved for a contact is downloaded and
 * set on the view asynchronously, while a channel image shows the given default drawable at once.
 */
package com.galnovel.tx.utils;

import static com.galnovel.tx.audio.io.net.SocketClientTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galnovel.tx.R;
import com.galnovel.tx.audio.io.net.SocketClient;
import com.galnovel.tx.audio.io.net.SocketClientTest;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.stubs.FileServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics keeps the real size in decoded bitmaps, which the width check of 16 depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

	@Test
	public void avatarIsShownAfterItsDownload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FileServer server = SocketClientTest.startServer(new File(app.getCacheDir(), "server"));
		TX tx = new TX();
		tx.partner_id = 42;
		tx.avatar_url = SocketClientTest.uploadImage(SocketClient.FILE_TYPE_AVATAR);
		TX.saveTXtoDB(tx, app.getContentResolver());

		ImageView view = new ImageView(app);
		// loadImage returns before the download completes; waitFor polls until the view holds a
		// bitmap 16 pixels wide.
		ImageLoader.getInstance(app).loadImage(42L, view, R.drawable.tui_con_photo, false);
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 16);
		server.stop();
	}

	@Test
	public void channelImageWhoseFileNameHasNoExtensionShowsTheDefaultPhotoWhileItLoads() {
		Application app = RuntimeEnvironment.getApplication();
		ImageView view = new ImageView(app);
		ImageLoader.getInstance(app).loadChannelImage(7, "127.0.0.1:9000:3-channel7:0", view, R.drawable.tui_con_photo);
		// Checked right after the call with no wait, so the placeholder resource must already be
		// set.
		assertEquals(R.drawable.tui_con_photo, shadowOf(view.getDrawable()).getCreatedFromResId());
	}
}
