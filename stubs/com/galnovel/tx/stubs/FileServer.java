// Stands in for the file-transfer servers SocketClient talks to: the directory server (TSM) that
// names the transfer server, and the transfer server (TS) that stores uploads on disk and serves
// them back by the path it answered. Written from SocketClient, SocketReceiver and DataWrapper.
package com.galnovel.tx.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public class FileServer {
	private final File dir;
	private final ServerSocket tsm;
	private final ServerSocket ts;
	private final AtomicLong seq = new AtomicLong();

	/** Ports 0 take free ones; uploads are kept in dir. */
	public FileServer(File dir, int tsmPort, int tsPort) throws IOException {
		this.dir = dir;
		dir.mkdirs();
		tsm = new ServerSocket(tsmPort);
		ts = new ServerSocket(tsPort);
		accept(tsm, true);
		accept(ts, false);
	}

	public int getDirectoryPort() {
		return tsm.getLocalPort();
	}

	public int getTransferPort() {
		return ts.getLocalPort();
	}

	public void stop() {
		try {
			tsm.close();
			ts.close();
		} catch (IOException e) {
		}
	}

	private void accept(final ServerSocket server, final boolean directory) {
		daemon(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						daemon(new Runnable() {
							public void run() {
								try {
									if (directory) {
										direct(s);
									} else {
										transfer(s);
									}
								} catch (IOException e) {
								} finally {
									try {
										s.close();
									} catch (IOException e) {
									}
								}
							}
						});
					} catch (IOException e) {
					}
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Reads one [int bodySize][int type][body] packet; the type is left at position 0. */
	private static ByteBuffer read(DataInputStream in) throws IOException {
		int size = in.readInt();
		byte[] b = new byte[4 + size];
		in.readFully(b);
		return ByteBuffer.wrap(b);
	}

	/** A string field: UTF-8 bytes ended by a 0. */
	private static String str(ByteBuffer b) {
		int start = b.position();
		while (b.get() != 0) {
		}
		return new String(b.array(), start, b.position() - start - 1,
				StandardCharsets.UTF_8);
	}

	/** Login type 1 (upload) or 2 (download): answers cmd 3, result 0, "host:port" of the TS. */
	private void direct(Socket s) throws IOException {
		read(new DataInputStream(s.getInputStream()));
		byte[] url = (s.getLocalAddress().getHostAddress() + ":" + getTransferPort())
				.getBytes(StandardCharsets.US_ASCII);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(url.length + 5);
		out.writeInt(3);
		out.writeInt(0);
		out.write(url);
		out.flush();
	}

	private static void reply(DataOutputStream out, int cmd, byte[] body) throws IOException {
		out.writeInt(body.length);
		out.writeInt(cmd);
		out.write(body);
		out.flush();
	}

	private static byte[] intBytes(int r) {
		return ByteBuffer.allocate(4).putInt(r).array();
	}

	private void transfer(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		RandomAccessFile upload = null;
		try {
			while (true) {
				ByteBuffer b = read(in);
				switch (b.getInt()) {
				case 1: // login
					reply(out, 2, intBytes(0));
					break;
				case 3: { // start upload: name, type, uid, tsurl, time
					String name = new File(str(b)).getName();
					File f;
					while (!(f = new File(dir, seq.incrementAndGet() + "-" + name)).createNewFile()) {
					}
					upload = new RandomAccessFile(f, "rw");
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					body.write(intBytes(0));
					body.write(f.getName().getBytes(StandardCharsets.UTF_8));
					body.write(0);
					body.write(intBytes((int) (System.currentTimeMillis() / 1000)));
					reply(out, 4, body.toByteArray());
					break;
				}
				case 5: { // data: offset, length, bytes
					int offset = b.getInt();
					int len = b.getInt();
					upload.seek(offset);
					upload.write(b.array(), b.position(), len);
					break;
				}
				case 6: // upload finished
					upload.close();
					upload = null;
					reply(out, 7, intBytes(0));
					break;
				case 50: // download: path, offset, length (0 = to the end), 1
					send(out, new File(dir, new File(str(b)).getName()), b.getInt(), b.getInt());
					break;
				default:
					break;
				}
			}
		} finally {
			if (upload != null) {
				upload.close();
			}
		}
	}

	/** 51 with the result, the range as 52 blocks of [int offset][int n][n bytes], then 53. */
	private static void send(DataOutputStream out, File f, int offset, int len) throws IOException {
		if (!f.isFile() || offset < 0 || offset > f.length()) {
			reply(out, 51, intBytes(1));
		} else {
			reply(out, 51, intBytes(0));
			RandomAccessFile file = new RandomAccessFile(f, "r");
			try {
				long end = len == 0 ? f.length() : Math.min(f.length(), (long) offset + len);
				for (long pos = offset; pos < end; pos += 8192) {
					byte[] block = new byte[(int) Math.min(8192, end - pos)];
					file.seek(pos);
					file.readFully(block);
					ByteBuffer body = ByteBuffer.allocate(8 + block.length);
					body.putInt((int) pos).putInt(block.length).put(block);
					reply(out, 52, body.array());
				}
			} finally {
				file.close();
			}
		}
		reply(out, 53, new byte[0]);
	}
}
