package com.galnovel.tx.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.galnovel.tx.TuixinService;
import com.galnovel.tx.TxData;
import com.galnovel.tx.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SoketChannelConnectionImpl implements Runnable {
	/**
	 * splitUrl requires the URL to start with this prefix at index 0.
	 */
	static final String SOCKET_PREFIX = "socket://";
	private static final String TAG = SoketChannelConnectionImpl.class
			.getSimpleName();
	private SocketChannel socketchannel = null;
	private TuixinService tuixinservice;
	private Selector selector;
	/**
	 * sendBuffer is kept in write mode, so its position is the count of queued but unsent bytes.
	 * SendBytes may replace it with a larger buffer, and clean() always replaces it.
	 */
	private ByteBuffer sendBuffer = ByteBuffer.allocate(10240);
	private ByteBuffer receiverBuffer = ByteBuffer.allocate(10240);
	private InetSocketAddress address = null;
	private String dstName;
	private int dstPort;
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor;

	/**
	 * Holds decrypted text from earlier reads that did not end on a complete message set. It is
	 * emptied after a full set is broadcast, or discarded when it does not start with {"mt".
	 */
	private StringBuffer receiveStr = new StringBuffer();
	/**
	 * Pause in milliseconds between passes of run(), which is 30 seconds.
	 */
	long waittime = 30000;

	public boolean running;
	private Thread thread;

	/**
	 * splitUrl can throw IllegalArgumentException or NumberFormatException before the thread is
	 * created, so a bad URL never starts a thread. The IPv6 property is JVM-wide and is set before
	 * the first address lookup.
	 */
	public SoketChannelConnectionImpl(String url, TuixinService tuixinservice)
			throws Exception {
		this.tuixinservice = tuixinservice;
		prefs = this.tuixinservice.getSharedPreferences(
				TxData.PREFS_NAME,
				Context.MODE_PRIVATE);
		editor = prefs.edit();
		splitUrl(url);
		System.setProperty("java.net.preferIPv6Addresses", "false");
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Unlike isConnected, this does not check whether the channel or its socket has been closed.
	 */
	public boolean checkConnect() {

		Log.i(TAG, "socketchannel" + socketchannel);
		if (socketchannel != null) {
			Log.i(TAG,
					socketchannel.isConnectionPending() + "socketchannel"
							+ socketchannel.isConnected());
		}
		Log.i(TAG, "socketchannel" + socketchannel);
		if (socketchannel != null) {
			if (socketchannel.isConnected()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true only if the channel is open and connected and its socket is not closed. Any
	 * exception counts as not connected, and run() uses this result to decide whether to
	 * reconnect.
	 */
	public boolean isConnected() {
		
		try {
			if (socketchannel != null) {

				Log.i(TAG,
						"socketchannel.isOpen()" + socketchannel.isOpen()
								+ "socketchannel.isConnected()"
								+ socketchannel.isConnected()
								+ "socketchannel.socket().isClosed()"
								+ socketchannel.socket().isClosed());
				if (socketchannel.isOpen() && socketchannel.isConnected()
						&& !socketchannel.socket().isClosed()) {
					return true;
				}
			} else {
				Log.i(TAG, "11111111socketchannel is null");
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	// reconnect
	public void reConnect() throws Exception {

		// Acts only on a channel with a pending connect. finishConnect is polled every 300 ms
		// until the channel connects, and any failure it throws propagates to the caller.
		if (!this.isConnected() && socketchannel != null
				&& socketchannel.isConnectionPending()) {
			socketchannel.finishConnect();
			while (!socketchannel.isConnected()) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				socketchannel.finishConnect();
			}
		}
	}

	/**
	 * 获得连接地址
	 * 
	 * @param url
	 */
	private void splitUrl(String url) {
		if ((url.indexOf(SOCKET_PREFIX) != 0)
				|| url.equals(SOCKET_PREFIX)) {
			throw new IllegalArgumentException("invalid URL");
		}
		String s = url.substring(SOCKET_PREFIX.length());
		int splitIdx = s.indexOf(":");
		if (splitIdx == -1 || s.length() <= splitIdx + 2) {
			throw new IllegalArgumentException("Invalid URL format");
		}
		dstName = s.substring(0, splitIdx);
		dstPort = Integer.parseInt(s.substring(splitIdx + 1));
	}

	/**
	 * closes the connection
	 */
	public void close() {
		// Each step has its own try block, so a failure in one does not skip the rest. The fields
		// are left set; only clean() nulls them.
		if (socketchannel != null) {
			Socket socket = socketchannel.socket();
			try {
				socket.shutdownInput();
			} catch (IOException e) {
			} catch (NullPointerException e) {
			}
			try {
				socket.shutdownOutput();
			} catch (IOException e) {
			} catch (NullPointerException e) {
			}
			try {
				socketchannel.close();
			} catch (IOException e) {
			} catch (NullPointerException e) {
			}

		}
	}

	/**
	 * Call this only between connect() and clean(); at other times address is null.
	 */
	public String getAddress() {
		return address.getAddress().getHostAddress();
	}

	/**
	 * 发送或者接收数据
	 * 
	 * @throws Exception
	 */
	public void SendAndReceive() throws Exception {

		// select() blocks until some key is ready, and the loop returns when select() yields 0 or
		// the selector is null. Each key is removed from the selected set so the same event is not
		// handled twice.
		if (selector != null) {
			Set<SelectionKey> readyKeys = null;
			Iterator<SelectionKey> it = null;
			SelectionKey key = null;
			try {
				while (selector != null && selector.select() > 0) {
					readyKeys = selector.selectedKeys();
					it = readyKeys.iterator();
					while (it.hasNext()) {
						key = null;
						try {
							key = it.next();
							it.remove();
							synchronized (key) {
								if (key.isConnectable()) {
									SocketChannel sc = (SocketChannel) key
											.channel();
									if (sc.isConnectionPending()) {
										sc.finishConnect();
									}
								}
								// The channel is always registered for OP_WRITE, so a write
								// happens only when bytes are queued.
								if (key.isWritable()
										&& sendBuffer.position() > 0) {
									send(key);
								}
								if (key.isReadable()) {
									receive(key);
								}
								// With OP_WRITE registered, the channel is nearly always writable
								// and select() returns at once. This 500 ms pause per key paces
								// the loop.
								Thread.sleep(500);
							}
						} catch (IOException e) {
							e.printStackTrace();
							try {
								if (key != null) {
									key.cancel();
									key.channel().close();
								}
								clean();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							throw e;
						}
					}
				}
			} catch (ClosedChannelException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} catch (Error e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * 发送数据
	 * 
	 * @param key
	 * @throws IOException
	 */
	private void send(SelectionKey key) throws IOException {

		// The buffer is flipped to read mode and written until it is drained or write returns 0.
		// compact() then moves any unsent bytes to the front. Example: with 100 queued, writes of
		// 60 then 0 leave 40 bytes at the front and position 40.
		SocketChannel socketchannel = (SocketChannel) key.channel();
		synchronized (sendBuffer) {
			sendBuffer.flip();
			while (sendBuffer.hasRemaining()) {
				int len = socketchannel.write(sendBuffer);
				Log.i(TAG, "SendMessageToServer" + len);
				if (len < 0) {
					throw new EOFException();
				}
				if (len == 0) {
					key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
					selector.wakeup();
					break;
				}
			}
			sendBuffer.compact();
		}
	}

	/**
	 * Queues the message only; the selector thread sends it later. The encrypted length is
	 * recorded through Utils.putSend even if queueing threw.
	 */
	public void SendMessage(String msg, int infortype, int nettype) {
		if (msg != null) {

			byte[] sendmsg = TuixinService.sendRc4.encrypt(msg);
			long len = sendmsg.length;
			try {
				synchronized (sendBuffer) {
					Log.i(TAG, "11111111111111111111111111SendMessageToServer:"
							+ msg + ":" + sendBuffer.isReadOnly());
					SendBytes(sendmsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.putSend(prefs, editor, len, infortype, nettype, true);
		}
	}

	public void SendBytes(byte[] bytes) {
		if (bytes != null) {
			try {
				synchronized (sendBuffer) {
					// Example: position 10230 in a 10240 buffer and 50 new bytes. The flip sets
					// the limit to 10230, a 10280-byte buffer receives the old bytes and then the
					// new ones, and it ends full, so the next add grows it again.
					if (sendBuffer.remaining() < bytes.length) {
						// 放不下时换一个放得下的缓冲区，先放入还没发出的数据
						sendBuffer.flip();
						sendBuffer = ByteBuffer.allocate(sendBuffer.limit() + bytes.length).put(sendBuffer).put(bytes);
					} else {
						sendBuffer.put(bytes);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * There is no growth path here. A full buffer makes put throw, and the exception is logged and
	 * the byte dropped.
	 */
	public void SendByte(byte aByte) {
		try {
			synchronized (sendBuffer) {
				sendBuffer.put(aByte);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example with prefix {"mt" and text {"mt"1}{"mt"2}: the empty piece before index 0 is
	 * skipped, then "1}" and "2}" each get the prefix back, giving two pieces. Text before the
	 * first match also gets the prefix, and the final piece is always added.
	 */
	public static String[] splitOnPrefix(String original, String prefix) {
		Vector pieces = new Vector();
		int index = 0;
		for (int startIndex = original.indexOf(prefix); startIndex < original
				.length() && startIndex != -1; startIndex = original.indexOf(
				prefix, startIndex + prefix.length())) {
			String temp = original.substring(index, startIndex);
			if (temp.length() > 0) {
				pieces.addElement(prefix + temp);
			}
			index = startIndex + prefix.length();
		}
		pieces.addElement(prefix + original.substring(index));
		String result[] = new String[pieces.size()];
		for (int i = 0; i < pieces.size(); i++) {
			result[i] = (String) pieces.elementAt(i);
		}
		return result;
	}

	/**
	 * Searching from -1 starts at 0, and stepping one character past each match counts overlapping
	 * occurrences.
	 */
	public static int getOccur(String src, String find) {
		int count = 0;
		int index = -1;
		while (true) {
			index = src.indexOf(find, index);
			if (index > -1) {
				index++;
				count++;
			} else {
				break;
			}
		}
		Log.i(TAG, "getOccur:" + count);
		return count;
	}

	/**
	 * 接收数据
	 * 
	 * @param key
	 * @throws IOException
	 */

	private void receive(SelectionKey key) throws IOException {

		synchronized (receiverBuffer) {
			SocketChannel socketchannel = (SocketChannel) key.channel();
			int len = 0;
			int read;
			String receive = "";
			// Each chunk is flipped, copied out, decrypted and decoded as UTF-8 on its own before
			// being appended.
			while ((read = socketchannel.read(receiverBuffer)) > 0) {
				receiverBuffer.flip();
				byte[] b = new byte[receiverBuffer.limit()];
				receiverBuffer.get(b);
				receive = receive + new String(TuixinService.receiveRc4.decrypt(b), "UTF-8");
			}
			// This counts bytes of the trimmed decoded text in the default charset, not raw bytes
			// read, and the count goes to Utils.putReceive.
			len = receive.trim().getBytes().length;
			if (receive.trim().length() > 0) {

				Log.i(TAG, "receive:" + receive);
				// Fast path: a read that is by itself a complete, balanced set is broadcast
				// directly and leaves receiveStr alone. Braces are counted as plain characters
				// wherever they appear.
				if (receive.startsWith("{\"mt\"") && receive.endsWith("}")
						&& getOccur(receive, "{") == getOccur(receive, "}")) {
					Log.i(TAG, "11:" + receive);
					String[] receives = splitOnPrefix(receive, "{\"mt\"");
					for (int i = 0; i < receives.length; i++) {
						Log.i(TAG, "********************" + receives[i]);
						broadcastMsg(receives[i]);
						try {
							// Waits 500 ms between broadcasts of the pieces from one read.
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
				} else {
					// Otherwise the text is accumulated. It is broadcast and cleared only once the
					// whole buffer starts with {"mt", ends with } and has balanced braces.
					Log.i(TAG, "append：" + receive);
					receiveStr.append(receive);
					String buffered = receiveStr.toString();
					if (buffered.startsWith("{\"mt\"")) {
						if (buffered.endsWith("}")
								&& getOccur(buffered, "{") == getOccur(buffered, "}")) {
							Log.i(TAG, "22:" + buffered);
							String[] receives = splitOnPrefix(buffered, "{\"mt\"");
							for (int i = 0; i < receives.length; i++) {
								Log.i(TAG, "********************" + receives[i]);
								broadcastMsg(receives[i]);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
							}
							receiveStr.delete(0, receiveStr.length());
						}
					} else {
						Log.i(TAG, "******************************bad String");
						receiveStr.delete(0, receiveStr.length());
					}
				}
			}
			// Returns the buffer to write mode for the next read.
			receiverBuffer.compact();
			Utils.putReceive(prefs, editor, len);
			// 读到流的末尾：服务器已关闭连接
			if (read < 0) {
				throw new EOFException();
			}
		}
	}

	/**
	 * sending broadcast to other activity througth intent and show the
	 * information that socket receive
	 * 
	 * @param msg
	 */
	private void broadcastMsg(String msg) {
		// Blank pieces are skipped, and setPackage limits delivery to this application's package.
		if (!msg.trim().equals("")) {

			Log.i(TAG, "broadcastMsg" + msg);
			Intent intent = new Intent("com.tuixin11.sms.receive.msg");
			intent.setPackage(tuixinservice.getPackageName());
			intent.putExtra("msg", msg);
			tuixinservice.sendBroadcast(intent);
		}
	}

	// 清除资源
	public void clean() {
		// Queued unsent bytes are discarded with the old buffers. receiveStr is not cleared, and
		// TuixinService.loginTemp is reset.
		close();

		try {
			if (selector != null)
				selector.close();
		} catch (IOException e) {
		}
		selector = null;
		socketchannel = null;
		address = null;
		if (sendBuffer != null) {
			sendBuffer.clear();
		}
		if (receiverBuffer != null) {
			receiverBuffer.clear();
		}
		sendBuffer = ByteBuffer.allocate(10240);
		receiverBuffer = ByteBuffer.allocate(10240);
		TuixinService.loginTemp = false;

	}

	/**
	 * connect is called while the channel is still blocking, so it returns only once connected or
	 * throws. The channel is switched to non-blocking before register, which requires that mode.
	 */
	private void connect() throws Exception {
		selector = Selector.open();
		socketchannel = SocketChannel.open();
		address = new InetSocketAddress(dstName, dstPort);
		this.socketchannel.connect(address);
		this.socketchannel.configureBlocking(false);
		this.socketchannel.register(selector, SelectionKey.OP_CONNECT
				| SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}

	/**
	 * This counter is incremented only on SocketException and is never reset. The other catch
	 * blocks only compare it with 3.
	 */
	int connectFailures = 0;

	@Override
	public void run() {
		while (running) {
			if(!isConnected() && TuixinService.needLogin){
				int type=Utils.isNetworkAvailable(tuixinservice);
				// Only types 1 and 3 from Utils.isNetworkAvailable lead to a connect attempt. Any
				// other value stops the loop for good.
				if ( type== 3||type==1) {
					Log.i(TAG, "Connect()...");
					try {
						this.connect();
						Log.i(TAG, "Connect()..." + socketchannel.isConnected());
						while (!socketchannel.isConnected()) {
							Log.i(TAG, "new finishConnect()...");
							socketchannel.finishConnect();
						}
						Log.i(TAG, "Connect()...sendLogin");
						// sendLogin runs before the selector loop starts, so anything it queues
						// goes out on the first writable event.
						tuixinservice.sendLogin();
						// This call blocks for the life of the connection and returns only when
						// select() yields 0 or an exception is thrown.
						this.SendAndReceive();
					} catch (java.net.SocketException e) {
						Log.i(TAG, "++++++++++++++++++++++++++++++" + e.getMessage());
						e.printStackTrace();

						connectFailures++;
						if (connectFailures >= 3) {
							running = false;
						}
						this.clean();
					} catch (AsynchronousCloseException e) {
						Log.i(TAG, "++++++++++++++++++++++++++++++" + e);
						if (connectFailures >= 3) {
							running = false;
						}
						this.clean();
					} catch (Exception e) {
						Log.i(TAG, "++++++++++++++++++++++++++++++" + e);
						if (connectFailures >= 3) {
							running = false;
						}

						this.clean();
					} catch (Error e) {
						Log.i(TAG, "++++++++++++++++++++++++++++++" + e);
						if (connectFailures >= 3) {
							running = false;
						}
						this.clean();
					}
				} else {

					Log.i(TAG, " net error");
					running = false;
					this.clean();

				}
			}
			try {
				// The sleep follows every pass, including one whose connection just ended, so
				// reconnect attempts are at least waittime apart.
				Thread.sleep(waittime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
