/*
 * Moves a file to or from a server in two network steps. First a short-lived connection to a
 * per-type TSM server receives a "host:port" reply, then a lasting connection is made to that TS
 * address. connect() picks the TSM host from fileType and runs ConTSMTask on the shared executor;
 * that task logs in and passes the reply to receiveTSM, which calls connectTS to start a
 * SocketReceiver and send the TS login. Uploads install a SocketListener before connect(); its
 * onStartUpload streams chunks through writeData, and failures reach its dataException through
 * exception(). Fields such as fileType, mode, txMsg and clientManager are read on the executor
 * thread, so set them before connect() or download().
 */
package com.galnovel.tx.audio.io.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.galnovel.tx.TxData;
import com.galnovel.tx.audio.manager.ClientManager;
import com.galnovel.tx.callbacks.SocketListener;
import com.galnovel.tx.callbacks.UploadAlbumCallback;
import com.galnovel.tx.callbacks.UploadListener;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.net.LBSSocketHelper;
import com.galnovel.tx.net.SocketHelper;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class SocketClient {
	private static final String TAG = "SocketClient";
	private Context context;
	private SocketListener socketListener;
	/**
	 * mode decides which TSM login ConTSMTask sends: UPLOAD_MODE gets the short login, and every
	 * other value gets the one that also carries tsUrl and time.
	 */
	public static final int UPLOAD_MODE = 1;// 发送模式
	public static final int DOWNLOAD_MODE = 2;// 接收模式 预览文件
	public static final int DOWNLOAD_SMALL_IMG = 3;// 接收模式 快速发送 发送小图，本地打开预览小图
	public static final int DOWNLOAD_BIG_IMG = 4;// 接收模式 快速发送 发送大图，本地点击打开原图
	public static final int BUFFERSIZE = 8192;
	public static final int FILE_TYPE_DEFAULT = 0;// 默认没有设置是什么文件
	public static final int FILE_TYPE_VCARD = 1;
	public static final int FILE_TYPE_IMAGE = 2;
	public static final int FILE_TYPE_AUDIO = 3;
	public static final int FILE_TYPE_AVATAR = 4;
	public static final int RESULT_OK = 200;
	public static final int RESULT_FAILED = 500;
	/**
	 * Six 4-byte ints make up the image packet header built by wrapImageData; download() also uses
	 * this as the first block size for both image modes.
	 */
	public static final int FILE_HEAD_SIZE = 24;
	/**
	 * Builds the login, finish and tagged-data packets; only the chunk frames in writeData are
	 * written by hand.
	 */
	private DataWrapper wrapper = new DataWrapper();
	private Socket socket;
	private DataOutputStream dos;
	private DataInputStream dis;
	private ClientManager clientManager;
	private boolean isConnected;// 是否已连接
	private String fileName;
	private int mode = 0;// 上传或下载
	private UploadListener uploadListener;
	/**
	 * Opened by ConTSMTask and closed by receiveTSM in its finally block, so it lives only for the
	 * single TSM exchange.
	 */
	private Socket tsmSocket;
	/**
	 * Holds "host:port" of the TS, taken either from the download url or from the TSM reply, and
	 * is sent back to the TSM in the non-upload login.
	 */
	private String tsUrl = "";
	private int fileType = FILE_TYPE_DEFAULT;// 传的文件类型 默认是没有设置传的文件是什么
	private int pos = 0;
	private int totalSize;// 总的大小
	private int fsize = 0;// 每块内容的大小
	private int time = 0;
	private String downloadUrl = "";// 用于进度条回调
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor;
	private boolean isGroup = false;// 是否为群聊
	private String albumFileName;
	private boolean isAlbum = false;// 是否来自相册
	private UploadAlbumCallback upAlbumCallback;
	private boolean isSentFinish = false;// 发完数据为true 否则为false
	private TXMessage txMsg;
	private long id;
	private String path = "";// 网络地址
	Selector selector = null;
	SocketChannel channel = null;
	InetSocketAddress server = null;
	ByteBuffer sendBuffer = ByteBuffer.allocateDirect(524288);
	ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(524288);

	public SocketClient() {

	}

	/**
	 * cdTS is an attempt budget: a value of 0 or less does nothing. Only a SocketTimeoutException
	 * retries, by recursing with cdTS - 1, so 3 allows at most three attempts; other errors are
	 * reported once through exception().
	 */
	private void connectTS(String host, int port, int cdTS) {
		if (cdTS > 0) {
			try {
				// 连接TS
				long ctsTime = System.currentTimeMillis();
				socket = new Socket();
				socket.setSendBufferSize(BUFFERSIZE);
				socket.setTcpNoDelay(true);
				socket.connect(new InetSocketAddress(host, port));
				BLog.i(TAG, "ts connect cost time is:"
						+ (System.currentTimeMillis() - ctsTime) + "ms");
				BLog.i(TAG, "socket send buffersize:"
						+ socket.getSendBufferSize());
				BLog.i(TAG, "socket receive buffer size:"
						+ socket.getReceiveBufferSize());
				dos = new DataOutputStream(socket.getOutputStream());
				dis = new DataInputStream(socket.getInputStream());

				// The receiver is started before the login is written, so the TS reply is read by
				// it. It gets downloadUrl, which therefore has to be set before this point.
				SocketReceiver receiver = new SocketReceiver(this, dis);
				receiver.setDownloadUrl(downloadUrl);
				Utils.executorService.submit(receiver);
				// The same login is sent for uploads and downloads, built from the current user's
				// id and token in TxData.
				sendData(wrapper.wrapLoginTS(
						Long.valueOf(TxData.getTxMe().partner_id).intValue(),
						SocketClient.DOWNLOAD_MODE, 600, Utils.getCid(),
						TxData.getTxMe().token));
			} catch (UnknownHostException e) {
				exception(e);
			} catch (SocketTimeoutException e) {
				exception(e);
				if (cdTS > 1) {
					connectTS(host, port, cdTS - 1);
				}
			} catch (IOException e) {
				exception(e);
			}
		}
	}

	/**
	 * Runs on the executor so connect() returns at once. tsTimes is not used here; it is only
	 * carried through receiveTSM as the retry budget for connectTS.
	 */
	private final class ConTSMTask implements Runnable {

		public String dstName;
		public int port;
		public int tsmTimes;// 连接TSM失败重连的次数
		public int tsTimes;// 连接TS失败重连的次数

		@Override
		public void run() {
			service();
		}

		private void service() {
			try {
				// With a budget of 0 nothing is attempted and no error callback fires.
				if (tsmTimes > 0) {
					// 连接TSM
					long ctmTime = System.currentTimeMillis();
					tsmSocket = new Socket(dstName, port);
					BLog.i(TAG, "connect tsm cost time is:"
							+ (System.currentTimeMillis() - ctmTime) + "ms");
					DataInputStream tdis = new DataInputStream(
							tsmSocket.getInputStream());
					byte[] bytes = null;
					if (getMode() == UPLOAD_MODE) {
						// 客户端身份验证协议
						bytes = wrapper.wrapLoginTSM(Long.valueOf(
								TxData.getTxMe().partner_id).intValue(),
								TxData.getTxMe().token);
					} else {
						bytes = wrapper.wrapLoginTSM(Long.valueOf(
								TxData.getTxMe().partner_id).intValue(),
								TxData.getTxMe().token, tsUrl, time);
					}

					// 写数据给TSM
					OutputStream tos = tsmSocket.getOutputStream();
					tos.write(bytes);

					// receiveTSM
					receiveTSM(tdis, tsTimes);
				}
			} catch (UnknownHostException e) {
				exception(e);
			} catch (SocketTimeoutException e) {
				exception(e);
				// Retries by recursing on the same thread with one fewer attempt. Each timeout
				// also calls exception(), so the listener's dataException can fire once per failed
				// attempt.
				if (tsmTimes > 1) {
					tsmTimes--;
					service();
				}
			} catch (IOException e) {
				exception(e);
			}
		}
	}

	private void connectTSM(String dstName, int port, int times, int cTSTimes) {
		ConTSMTask task = new ConTSMTask();
		task.dstName = dstName;
		task.port = port;
		task.tsmTimes = times;
		task.tsTimes = cTSTimes;
		Utils.executorService.execute(task);
	}

	/**
	 * 创建程序异常日志文件 name
	 * */
	private String createExLogFile(String name) {
		// Returns null when external storage is not mounted; otherwise it creates the logs
		// directory if needed and returns that directory's path with name appended.
		String filePath = null;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/obnelin/logs";// 文件路径
			File logFile = new File(filePath);// 创建File对象
			if (!logFile.exists()) {
				logFile.mkdirs();
			}
			filePath = logFile.getAbsolutePath() + "/" + name;
		}
		return filePath;
	}

	/**
	 * The Throwable is ignored; only the current txMsg is passed to the listener, and nothing
	 * happens when no listener is set.
	 */
	private void exception(Throwable e) {
		if (getSocketListener() != null) {
			getSocketListener().dataException(txMsg);
		}
	}

	private void receiveTSM(DataInputStream dis, int tsTimes) {
		try {
			// The reply starts with three ints: a length, a command and a result. The body that
			// follows is read as length - 5 bytes.
			int length = dis.readInt();
			int cmd = dis.readInt();
			int result = dis.readInt();
			if (length < 5) {
				throw new IOException("invalid packet length: " + length);
			}
			byte[] bytes = readBody(dis, length - 5);
			if (cmd == 3 && result == 0) {// 获取TS的地址
				tsUrl = new String(bytes);
				String[] array = tsUrl.split(":");
				if (clientManager != null) {
					clientManager.setTsUrl(tsUrl);
				}
				if (array.length >= 2) {
					// An empty port field leaves the port at 0 instead of failing the parse.
					int tsPort = 0;
					if (!Utils.isNull(array[1])) {
						tsPort = Integer.parseInt(array[1]);
					}
					// 连接TS

					connectTS(array[0], tsPort, tsTimes);
				}
			}

		} catch (IOException e) {
			exception(e);
		} finally {
			// Runs on success too. The TS connection uses the separate socket field, so closing
			// the TSM stream and socket here does not affect it.
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (tsmSocket != null) {
				try {
					tsmSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stops early at end of stream, so the returned array may be shorter than size. A size of 0 or
	 * less gives an empty array.
	 */
	private byte[] readBody(DataInputStream in, int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[BUFFERSIZE];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n == -1) {
				break;
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * size must be at least the sum of the array lengths or arraycopy throws. Any bytes past the
	 * sum stay zero.
	 */
	private byte[] wrapData(List<byte[]> list, int size) {
		byte[] data = new byte[size];
		int destPos = 0;
		for (byte[] bytes : list) {
			System.arraycopy(bytes, 0, data, destPos, bytes.length);
			destPos += bytes.length;
		}
		return data;
	}

	/**
	 * 把大图和小图的字节数组包装一下
	 * */
	private byte[] wrapImageData(Bitmap src, Bitmap icon) {
		// The extension is everything after the last dot, or the whole name when there is no dot.
		// The name is then replaced by msg_id.ext, or by img_android.ext when there is no message.
		String fileType = getFileName().substring(
				getFileName().lastIndexOf(".") + 1);
		if (txMsg != null) {
			setFileName(txMsg.msg_id + "." + fileType);
		} else {
			setFileName("img_android." + fileType);
		}

		// 把大图和小图Bitmap转换为字节数组
		byte[] bigBytes = Utils.bitmapToBytes(src, fileType);
		byte[] smallBytes = Utils.bitmapToBytes(icon, fileType);
		int size = bigBytes.length + smallBytes.length;
		BLog.i(TAG, "upload total size is:" + size);
		// For example, with a 1000-byte big image and a 200-byte small one, the total is 1200,
		// smallStart is 24 + 1000 = 1024, and packetSize is 1224. The big image sits at offset 24
		// and the small one at 1024.
		int smallStart = FILE_HEAD_SIZE + bigBytes.length;
		int packetSize = FILE_HEAD_SIZE + size;
		// 文件类型的字节数组
		byte[] typeBytes = Utils.getBytesFromInt(1);
		// 总大小的字节数组
		byte[] totalBytes = Utils.getBytesFromInt(size);
		// 大图大小的字节数组
		byte[] bigSizeBytes = Utils.getBytesFromInt(bigBytes.length);
		// 大图起始位置的字节数组
		byte[] bigStartBytes = Utils.getBytesFromInt(FILE_HEAD_SIZE);
		// 小图大小的字节数组
		byte[] smallSizeBytes = Utils.getBytesFromInt(smallBytes.length);
		// 小图起始位置的字节数组
		byte[] smallStartBytes = Utils.getBytesFromInt(smallStart);
		// Wire order is type, total, small start, small size, big start, big size, as
		// SocketReceiver reads it. Each start comes before its size.
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(typeBytes);
		list.add(totalBytes);
		list.add(smallStartBytes);
		list.add(smallSizeBytes);
		list.add(bigStartBytes);
		list.add(bigSizeBytes);
		list.add(bigBytes);
		list.add(smallBytes);
		return wrapData(list, packetSize);
	}

	/**
	 * For example, an 8192-byte chunk at pos 16384 is written as ints 8200, 5, 16384, 8192
	 * followed by the 8192 bytes. Unlike sendData, this writes straight to dos without checking
	 * the socket state.
	 */
	private void writeData(int pos, int len, byte[] bytes) throws IOException {
		// 4 + 4 + datalen（要发送的数据包的长度）
		dos.writeInt(len + 8);
		dos.writeInt(5);
		dos.writeInt(pos);
		dos.writeInt(len);
		dos.write(bytes, 0, len);
	}

	/**
	 * 关闭socket
	 * */
	public void close() {
		// Closes only the TS socket; the TSM socket is closed by receiveTSM.
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each known type tries up to three TSM connections and passes a budget of three TS attempts.
	 * An unset or unknown type starts nothing and fires no callback.
	 */
	public void connect() {
		switch (fileType) {
		case FILE_TYPE_VCARD:
			connectTSM(Utils.VCARD_SERVER, Utils.VCARD_SERVER_PORT, 3, 3);
			break;
		case FILE_TYPE_IMAGE:
			connectTSM(Utils.IMAGE_SERVER, Utils.IMAGE_SERVER_PORT, 3, 3);
			break;
		case FILE_TYPE_AUDIO:
			connectTSM(Utils.AUDIO_SERVER, Utils.AUDIO_SERVER_PORT, 3, 3);
			break;
		case FILE_TYPE_AVATAR:
			// 发送头像
			connectTSM(Utils.AVATAR_SERVER, Utils.AVATAR_SERVER_PORT, 3, 3);
			break;
		default:
			break;
		}
	}

	/**
	 * 下载 zipname tsurl:path:time
	 * */
	public void download(String url) {
		// A url whose second character is a comma loses its first two characters. A url shorter
		// than two characters throws here.
		if (url.substring(1, 2).equals(",")) {
			url = url.substring(2);
		}
		if (mode == DOWNLOAD_SMALL_IMG || mode == DOWNLOAD_BIG_IMG) {
			setFsize(FILE_HEAD_SIZE);// 头块大小为8+4+4+4+4
		}
		// 保存zipName
		TxData.downloadMap.put(url, url);
		// Handed to the SocketReceiver in connectTS for progress callbacks, so it is assigned
		// before connect() runs.
		downloadUrl = url;
		String[] array = url.split(":");
		if (array.length == 4) {
			tsUrl = array[0] + ":" + array[1];// tsUrl
			setPath(array[2]);// zipName

			try {
				setTime(Integer.parseInt(array[3]));// 时间
			} catch (Exception e) {
				// A time that does not parse falls back to the current epoch seconds.
				setTime(Long.valueOf(System.currentTimeMillis() / 1000)
						.intValue());

			}
			connect();
		}
	}

	/**
	 * Goes through sendData, so it is silently skipped if the TS socket is not connected or
	 * already closed.
	 */
	public void finishUpload() throws IOException {
		// 已发送完协议和数据，最后发送完传包完成协议
		sendData(wrapper.wrapTransFinish());
	}

	public String getAlbumFileName() {
		return albumFileName;
	}

	public Context getContext() {
		return context;
	}

	public SharedPreferences.Editor getEditor() {
		return editor;
	}

	public String getFileName() {
		return fileName;
	}

	public int getFileType() {
		return fileType;
	}

	/**
	 * tsUrl:zipName:time
	 * */
	public String getFileUrl() {
		// Because tsUrl is itself host:port, this yields the four colon-separated parts that
		// download() splits.
		return tsUrl + ":" + path + ":" + time;
	}

	public int getFsize() {
		return fsize;
	}

	public long getId() {
		return id;
	}

	public int getMode() {
		return mode;
	}

	public String getPath() {
		return path;
	}

	public int getPos() {
		return pos;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public SocketListener getSocketListener() {
		return socketListener;
	}

	public int getTime() {
		return time;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public String getTsUrl() {
		return tsUrl;
	}

	public TXMessage getTxMsg() {
		return txMsg;
	}

	public UploadListener getUploadListener() {
		return uploadListener;
	}

	public DataWrapper getWrapper() {
		return wrapper;
	}

	public boolean isAlbum() {
		return isAlbum;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public boolean isSentFinish() {
		return isSentFinish;
	}

	/**
	 * Does nothing until setContext has supplied a non-null context.
	 */
	public void saveTxMsg() {
		if (context != null) {
			TXMessage.saveTXMessagetoDB(txMsg, context.getContentResolver());
		}
	}

	/**
	 * Drops the packet without error when there is no stream or the socket is not open. dos is
	 * only assigned after socket, so socket is non-null here.
	 */
	protected void sendData(byte[] data) throws IOException {
		// send msg
		if (dos != null && socket.isConnected() && !socket.isClosed()) {
			Log.i(TAG, "write:" + data.length);
			dos.write(data);
			Log.i(TAG, "write finish");
		}
	}

	/**
	 * Stores the TS location in the message, marks it uploaded and saves it. A channel id takes
	 * priority over a group id; with neither, it goes out as a single message.
	 */
	protected void sendTxMsg() {
		if (txMsg != null) {
			txMsg.msg_url = getTsUrl() + ":" + getPath() + ":" + getTime();
			txMsg.upDataState = 2;// 已上传成功
			saveTxMsg();
			if (txMsg.getChannelId() > 0) {
				LBSSocketHelper.getLBSSocketHelper(null).sentChannelMsg(txMsg);
			} else {
				if (txMsg.group_id > 0) {
					SocketHelper.getSocketHelper(null).sendGroupMsg(txMsg);
				} else {
					SocketHelper.getSocketHelper(null).sendSingleMessage(txMsg);
				}
			}
		}
	}

	public void setAlbum(boolean isAlbum) {
		this.isAlbum = isAlbum;
	}

	public void setAlbumFileName(String albumFileName) {
		this.albumFileName = albumFileName;
	}

	public void setClientManager(ClientManager clientManager) {
		this.clientManager = clientManager;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * prefs and editor stay null for a null context, and then both statistics methods do nothing.
	 */
	public void setContext(Context context) {
		this.context = context;
		if (context != null) {
			prefs = context.getSharedPreferences("com.galnovel.tx.sms_preferences",
					Context.MODE_PRIVATE);
			editor = prefs.edit();
		}

	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileType(int type) {
		this.fileType = type;
	}

	public void setFsize(int fsize) {
		this.fsize = fsize;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Also passed to clientManager, so setClientManager must come first for the value to reach it.
	 * setTime follows the same rule.
	 */
	public void setPath(String zipName) {
		this.path = zipName;
		if (clientManager != null) {
			clientManager.setPublishName(zipName);
		}
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public void setSocketListener(SocketListener socketListener) {
		this.socketListener = socketListener;
	}

	public void setTime(int time) {
		this.time = time;
		if (clientManager != null) {
			clientManager.setTime(time);
		}
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public void setTxMsg(TXMessage txMsg) {
		this.txMsg = txMsg;
	}

	public void setUpAlbumCallback(UploadAlbumCallback upAlbumCallback) {
		this.upAlbumCallback = upAlbumCallback;
	}

	public void setUploadListener(UploadListener uploadListener) {
		this.uploadListener = uploadListener;
	}

	public void shutdownIn() throws IOException {
		if (socket != null) {
			socket.shutdownInput();
		}
	}

	/**
	 * Counts under this client's own fileType, unlike statisticSendData, which takes the type as
	 * an argument.
	 */
	public void statisticRevData(long count) {
		if (prefs != null && editor != null) {
			Utils.putReceive(prefs, editor, count, fileType);
		}
	}

	public void statisticSendData(long count, int fileType, boolean isGet) {
		if (prefs != null && editor != null) {
			Utils.putSend(prefs, editor, count, fileType, SocketHelper.net_type, false);
		}
	}

	/**
	 * 发送音频文件
	 * */
	public void uploadAudio(final String filePath) {
		setMode(UPLOAD_MODE);
		// 没有指定时为语音(通讯录名片也由这里上传)
		if (fileType == FILE_TYPE_DEFAULT) {
			setFileType(FILE_TYPE_AUDIO);
		}
		// A null path sets no listener and never connects, so no callback fires.
		if (filePath != null) {
			setFileName(filePath.substring(filePath.lastIndexOf("/") + 1,
					filePath.length()));
			setSocketListener(new SocketListener() {

				@Override
				public void onStartUpload() {
					byte[] bytes = new byte[BUFFERSIZE];
					File file = new File(filePath);
					int len = 0;
					int pos = 0;
					InputStream bis = null;
					try {
						bis = new FileInputStream(file);
						// Each read of up to 8192 bytes becomes one writeData frame. pos advances
						// by the bytes actually read, so the last, shorter chunk is framed with
						// its true length.
						while ((len = bis.read(bytes)) != -1) {
							writeData(pos, len, bytes);
							pos += len;
						}
						finishUpload();
						// The saved url has the same form that getFileUrl builds.
						if(txMsg != null){
							txMsg.msg_url = getTsUrl() + ":"
									+ getPath() + ":" + getTime();
							txMsg.upDataState = 2;// 已上传成功
							saveTxMsg();
						}
						if (uploadListener != null) {
							uploadListener.uploadFinish(RESULT_OK);
						}
						isSentFinish = true;
					} catch (IOException e) {
						// Calls this listener's own dataException directly with the message,
						// rather than going through exception().
						dataException(txMsg);
					} finally {
						if (bis != null) {
							try {
								bis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				}

				@Override
				public void onStartDownload() {

				}

				@Override
				public void dataException(TXMessage msg) {
					if (uploadListener != null) {
						uploadListener.uploadFinish(RESULT_FAILED);
					}
					if(msg != null){
						msg.read_state = 4;
						msg.upDataState = 3;//  上传失败
						saveTxMsg();
					}
				}

				@Override
				public void downloadProgress(int percent) {

				}

				@Override
				public void onDownloadFinish(TXMessage txMsg) {

				}
			});
			connect();
		}
	}

	/**
	 * 发送图片
	 * */
	public void uploadImage(final Bitmap src, final Bitmap icon) {
		// Null bitmaps go to whatever listener is currently set, since this method's own listener
		// has not been installed yet.
		if (src == null || icon == null) {
			exception(new NullPointerException("bitmap is null"));// 上传异常处理
		} else {
			// The packet is built now, which also renames fileName. The listener sends these
			// prepared bytes later.
			final byte[] bytes = wrapImageData(src, icon);
			final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			// available() here equals the full packet size, header included.
			statisticSendData(bis.available(), FILE_TYPE_IMAGE, false);
			setMode(UPLOAD_MODE);
			setSocketListener(new SocketListener() {

				@Override
				public void onStartUpload() {
					byte[] bytes = new byte[BUFFERSIZE];
					int pos = 0;
					int len = 0;
					try {
						// The stream is read only once; after it runs to the end, further reads
						// send nothing.
						while ((len = bis.read(bytes)) != -1) {
							writeData(pos, len, bytes);
							pos += len;
						}
						finishUpload();
						if (uploadListener != null) {
							uploadListener.uploadFinish(RESULT_OK);
						}
						if (upAlbumCallback != null) {
							upAlbumCallback.uploadFinish(id, RESULT_OK);
						}
						BLog.i(TAG, "upload image finish");
						isSentFinish = true;
					} catch (IOException e) {
						exception(e);
					}
				}

				@Override
				public void onStartDownload() {

				}

				@Override
				public void dataException(TXMessage msg) {
					if(msg != null){
						msg.read_state = 4;
						msg.upDataState = 3;//  上传图片失败
						saveTxMsg();
					}
					if (uploadListener != null) {
						uploadListener.uploadFinish(RESULT_FAILED);
					}
					if (upAlbumCallback != null) {
						upAlbumCallback.uploadFinish(id, RESULT_FAILED);
					}
				}

				@Override
				public void downloadProgress(int percent) {

				}

				@Override
				public void onDownloadFinish(TXMessage txMsg) {

				}
			});
			connect();
		}
	}

	/**
	 * Unlike writeData, this goes through sendData, so it is silently skipped when the socket is
	 * not open.
	 */
	public void writeTag(int pos, int dataLen, byte[] bytes) throws IOException {
		sendData(wrapper.wrapTransData(pos, dataLen, bytes));
	}

}
