/*
 * Records a generated tone through ClientManager, uploads it to a FileServer on this machine and
 * plays it back. Volumes are reported per recorded frame, played samples are counted by a shadow
 * AudioTrack, and the tests check the frame count, the file copy on the server and the reported
 * volume. feedTone must be installed before recording starts.
 */
package com.galnovel.tx.audio.manager;

import static com.galnovel.tx.audio.io.net.SocketClientTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.galnovel.tx.audio.io.net.SocketClientTest;
import com.galnovel.tx.callbacks.RecordListener;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.stubs.FileServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClientManagerTest.CountingAudioTrack.class)
public class ClientManagerTest implements RecordListener {
	/**
	 * Counts doRecordVolume calls, one per recorded frame.
	 */
	private final AtomicInteger frames = new AtomicInteger();
	private volatile TXMessage uploaded;
	private volatile TXMessage played;
	private volatile float volume;

	/** Counts the samples played. */
	@Implements(AudioTrack.class)
	public static class CountingAudioTrack extends ShadowAudioTrack {
		/**
		 * Static, so the count keeps growing across the tests of one class load.
		 */
		public static final AtomicInteger samples = new AtomicInteger();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Claiming that all samples were written lets playback move on without real audio.
			samples.addAndGet(size);
			return size;
		}
	}

	/** The microphone: a 20 ms tone for each read while recording, nothing once stopped. */
	public static void feedTone() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Returns 0 once recording has stopped, so the recorder's loop gets no further
				// data.
				if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					return 0;
				}
				for (int i = 0; i < size; i++) {
					// Every read fills from index 0, so each frame holds the same samples at
					// amplitude 8000.
					data[offset + i] = (short) (8000 * Math.sin(i * 0.3));
				}
				try {
					// The 20 ms pause keeps reads at roughly real-time pace.
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	@Test
	public void clipIsRecordedAsSpeexFramesUploadedAndPlayedBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File serverDir = new File(app.getCacheDir(), "server");
		FileServer server = SocketClientTest.startServer(serverDir);
		feedTone();
		ClientManager manager = new ClientManager(app, this);
		String local = new File(app.getExternalFilesDir(null), "clip.spx").getPath();
		TXMessage msg = new TXMessage();
		msg.msg_type = 23;
		manager.startRecord(local);
		// About 25 frames are recorded before stopping, roughly half a second at the 20 ms pace.
		waitFor(() -> frames.get() >= 25);
		manager.stopRecord(msg);
		waitFor(() -> uploaded == msg);
		// upDataState 2 follows a finished upload, and msg_path keeps the local file.
		assertEquals(2, msg.upDataState);
		assertEquals(local, msg.msg_path);
		// the upload ends without waiting for the server, which may still be storing the last frames
		File copy = new File(serverDir, msg.msg_url.split(":")[2]);
		waitFor(() -> copy.length() == new File(local).length());
		assertArrayEquals(Files.readAllBytes(Paths.get(local)), Files.readAllBytes(copy.toPath()));

		manager.play(msg);
		waitFor(() -> played == msg);
		// Playback writes 160 samples for each recorded frame.
		assertEquals(frames.get() * 160, CountingAudioTrack.samples.get());
		server.stop();
	}

	@Test
	public void volumeOfALoudToneIsItsMeanSquare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FileServer server = SocketClientTest.startServer(new File(app.getCacheDir(), "server"));
		feedTone();
		ClientManager manager = new ClientManager(app, this);
		TXMessage msg = new TXMessage();
		manager.startRecord(new File(app.getExternalFilesDir(null), "loud.spx").getPath());
		waitFor(() -> frames.get() >= 2);
		manager.stopRecord(msg);
		waitFor(() -> uploaded == msg);
		long sum = 0;
		// Since every frame holds the same 160 samples, the mean of their squares is what the last
		// reported volume should be, within 1.
		for (int i = 0; i < 160; i++) {
			short sample = (short) (8000 * Math.sin(i * 0.3));
			sum += sample * sample;
		}
		assertEquals(sum / 160f, volume, 1f);
		server.stop();
	}

	public void uploadFinish(TXMessage msg) {
		uploaded = msg;
	}

	public void recordError() {
	}

	public void deviceInitOK() {
	}

	public void doRecordVolume(float volume) {
		this.volume = volume;
		frames.incrementAndGet();
	}

	public void onPlayFinish(TXMessage msg) {
		played = msg;
	}
}
