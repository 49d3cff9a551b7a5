/*
 * Runs a receive loop over a socket's data stream and dispatches on framed responses (a length
 * int, a command int, then that many payload bytes) from the server. Upload responses make the
 * SocketClient send its next request. Download responses stream file data into a local file,
 * report progress, and on completion update the client's TXMessage and notify the listener.
 * Thumbnail downloads take two rounds: the first returns a 24-byte header with small and big image
 * offsets and sizes, and the completion response then requests one range and switches the client
 * to DOWNLOAD_MODE. Any IOException goes to exception(), which clears the state flag, and once the
 * loop ends the output stream and socket are closed.
 */
package com.galnovel.tx.audio.io.net;

import android.os.Environment;
import android.util.Log;

import com.galnovel.tx.TxData;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.utils.BLog;
import com.galnovel.tx.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Socket接收线程
 * 
 */
public class SocketReceiver implements Runnable {
	private static final String TAG = "SocketReceiver";
	private static final String SUFFIX_BIG = "_big";

	private DataInputStream dis;
	private SocketClient socketClient;
	/**
	 * The loop runs while this is true; it is cleared by exception(), by a finished download, by
	 * stopReceive() or by setState() from outside.
	 */
	private boolean state = true;
	/**
	 * Holds the save directory first and then the target file, whose length is counted as received
	 * traffic when the download finishes.
	 */
	private File file;

	// 数据包计数器
	private int count = 1;

	// 小缩略图的size和pos
	private int smallImageSize = 0;
	/**
	 * Set from the thumbnail header in case 52 and used in case 53 to request the small image
	 * range.
	 */
	private int smallImagePos = 0;

	// 大缩略图的size和pos
	private int bigImageSize = 0;
	/**
	 * Set from the same header and used when the mode is DOWNLOAD_BIG_IMG.
	 */
	private int bigImagePos = 0;

	// 图片文件的后缀
	private String suffix = "";

	// 下载文件的状态码
	private int downloadStatusCode = 0;

	// 下载文件的链接
	private String downloadUrl = "";

	public SocketReceiver(SocketClient socketClient, DataInputStream dis) {
		this.socketClient = socketClient;
		this.dis = dis;
	}

	/**
	 * 创建异常日志文件
	 * 
	 * @return
	 */
	private String createExLogFile(String name) {
		// Stays null when external storage is not mounted, so the caller gets null instead of a
		// path.
		String path = null;
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/obnelin/logs";
			File logFileDir = new File(path);
			if (!logFileDir.exists()) {
				logFileDir.mkdirs(); // 创建日志文件的文件夹路径
			}
			// The result is the log directory joined with the given name; the directory is created
			// first if it is missing.
			path = logFileDir.getAbsolutePath() + "/" + name;
		}
		return path;
	}

	/**
	 * 下载文件 异常处理
	 */
	private void downLoadExceptionLogic() {
		// Works only when a listener is set; otherwise the message is neither marked nor saved.
		if (socketClient.getSocketListener() != null) {
            TXMessage msg = socketClient.getTxMsg(); 
            if (msg != null){
                // Types 3/22 and 4/23, given directly or as msg_type2 of a type 103 message, are
                // marked failed (state 3); other types are saved unchanged.
                switch (msg.msg_type) {
                case 3:
                case 22:
                    msg.upDataState = 3; // 传输失败
                    break;
                case 4:
                case 23:
                    msg.upDataState = 3; // 传输失败
                    break;
                case 103:
                    long msg_type_2 = msg.msg_type2;
                    if(msg_type_2 == 22 || msg_type_2 == 3)
                        msg.upDataState = 3;
                    if(msg_type_2 == 4 || msg_type_2 == 23)
                        msg.upDataState = 3;
                    break;
                default:
                    break;
                }
                socketClient.saveTxMsg();
            }
			// Reached even when msg is null, so the listener receives null in that case.
			socketClient.getSocketListener().dataException(msg);
		}
	}

	/**
	 * 异常处理
	 * 
	 * @param e
	 */
	private void exception(Exception e) {
		e.printStackTrace();
		// Removes the download URL from the shared map before the failure is reported.
		removeUrl();

		// Clearing state ends the run loop after the current iteration.
		if (isState()) {
			setState(false);
		}
		// Only an upload that has been fully sent goes back through sendTxMsg; all other cases,
		// including unfinished uploads, take the download failure path.
		if (socketClient.getMode() == SocketClient.UPLOAD_MODE
				&& socketClient.isSentFinish()) { // 上传模式
			socketClient.sendTxMsg();
		} else {
			downLoadExceptionLogic();
		}
	}

	/**
	 * 读取4个字节并转换成int
	 * 
	 * @param array
	 * @return
	 * @throws IOException
	 */
	private int getInt(ByteArrayInputStream array) throws IOException {
		// If fewer than four bytes remain, the rest of the array stays zero; the byte order is
		// whatever Utils.getINTFromByte uses.
		byte[] data = new byte[4];
		array.read(data);
		return Utils.getINTFromByte(data);
	}

	/**
	 * 获取保存地址
	 * 
	 * @param type
	 * @return
	 */
	private String getSaveDir(int type) {
		String remoteDir = "";
		// Unknown types yield an empty directory name.
		switch (type) {
		case SocketClient.FILE_TYPE_VCARD: // 数据包
			remoteDir = "cvf";
			break;
		case SocketClient.FILE_TYPE_IMAGE: // 图片
			remoteDir = "image";
			break;
		case SocketClient.FILE_TYPE_AUDIO: // 音频
			remoteDir = "audio";
			break;
		case SocketClient.FILE_TYPE_AVATAR: // 头像
			remoteDir = "avatar";
			break;
		default:
			break;
		}
		return remoteDir;
	}

	/**
	 * 读取字节数组中的字节直到碰到0
	 * 
	 * @param array
	 * @return
	 * @throws IOException
	 */
	private byte[] getString(ByteArrayInputStream array) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
		int read;
		// Stops at a 0 byte, which is consumed but not returned, or at end of data; for example
		// bytes 97, 98, 0, 5 give {97, 98} and leave 5 to read.
		while ((read = array.read()) != 0 && read != -1) {
			data.write(read);
		}
		return data.toByteArray();
	}

	/**
	 * 从输入流中分块读取指定长度的数据包
	 * 
	 * @param length
	 * @return
	 * @throws IOException
	 */
	private byte[] readPacket(int length) throws IOException {
		// The initial capacity is capped at BUFFERSIZE, so a large declared length does not
		// allocate everything up front.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, SocketClient.BUFFERSIZE));
		byte[] chunk = new byte[SocketClient.BUFFERSIZE];
		int remaining = length;
		while (remaining > 0) {
			// Each read asks for at most the remaining count, so bytes of the next frame are never
			// consumed.
			int i = dis.read(chunk, 0, Math.min(chunk.length, remaining));
			// At end of stream the loop stops early and the returned array is shorter than length.
			if (i == -1) {
				break;
			}
			buffer.write(chunk, 0, i);
			remaining -= i;
		}
		return buffer.toByteArray();
	}

	/**
	 * 移除队列中的链接文件
	 */
	private void removeUrl() {
		if (TxData.downloadMap.containsKey(downloadUrl)) {
			TxData.downloadMap.remove(downloadUrl);
		}
	}
	
	/**
	 * 停止接受数据
	 */
	private void stopReceive() {
		Log.i(TAG, "stop service");
		setState(false);
		// Shutting down input is best effort; close always runs and dis is nulled, so a later
		// run() on this instance would fail on the null stream.
		try {
			socketClient.shutdownIn();
		} catch (IOException e) {
		} finally{
			socketClient.close();
			dis = null;
		}
	}

	public boolean isState() {
		return state;
	}

	@Override
	public void run() {
		// Bytes of file data written so far; drives the progress percentage and is reset when the
		// download completes.
		int downloadSize = 0;
		OutputStream out = null;
		DataOutputStream headFile = null;
		byte[] data = null;
		while (isState()) {
			try {
				// Frame header: payload length and then command, both read before the length is
				// checked.
				int length = dis.readInt();
				int cmd = dis.readInt();
				if (length < 0) {
					throw new IOException("invalid packet length: " + length);
				}
				data = readPacket(length);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				switch (cmd) {
				case 2:
					// 开始上传文件返回结果
                    int mode;
					// Only a result of 0 triggers the next request; any other result is ignored.
					if (getInt(bais) == 0) {
						mode = socketClient.getMode();
						if (mode == SocketClient.UPLOAD_MODE) { // put
							// Avatars are switched to the image type before the start-transfer
							// request is built.
							if(socketClient.getFileType() == SocketClient.FILE_TYPE_AVATAR){ // 头像
								socketClient.setFileType(SocketClient.FILE_TYPE_IMAGE);
							}
                            byte[] fileData = socketClient
                                    .getWrapper()
                                    .wrapStartTrans(socketClient
                                                    .getFileName(),
                                            socketClient
                                                    .getFileType(),
                                            0,
                                            "", 456);
							socketClient.sendData(fileData);
						} else if (mode == SocketClient.DOWNLOAD_MODE
								|| mode == SocketClient.DOWNLOAD_SMALL_IMG
								|| mode == SocketClient.DOWNLOAD_BIG_IMG) { // get
                            // Every download mode requests the range that starts at getPos() and
                            // runs for getFsize() bytes.
                            byte[] fileData = socketClient.getWrapper()
                                    .wrapStartDownload(socketClient.getPath(),
                                            socketClient.getPos(),
                                            socketClient.getFsize(),
                                            1);
							socketClient.sendData(fileData);
						}
					}
					break;
				case 4: // 上传文件数据返回
					// The layout is a result int, a 0-terminated URL, then the time. The path and
					// time are only stored when the result is 0.
					int result = getInt(bais);
					byte[] url = getString(bais);
					int time = getInt(bais);
					if (result == 0) {
                        socketClient.setPath(new String(url));
						socketClient.setTime(time);
                        // Marks the client connected only after a successful response.
                        socketClient.setConnected(true);
						if (socketClient.getSocketListener() != null) {
							socketClient.getSocketListener().onStartUpload();
						}
					}
					break;
				case 7: // 文件传输完成命令返回
					BLog.i(TAG, "upload finish rsp");
					// Closes the socket only; the loop flag is not cleared here.
					socketClient.close();
					break;
                    case 51: { // 开始下载文件返回结果
                        int resCode = getInt(bais);
                        // Kept for case 53, which reports success only when this code was 0.
                        downloadStatusCode = resCode;
                        BLog.i(TAG, "start download rsp status is:" + resCode);
                        // A non-zero code reports failure but does not stop the loop.
                        if (resCode != 0) {
                            downLoadExceptionLogic();
                        }

                        break;
                    }
                    case 52: { // 下载文件数据返回
                        int offset = getInt(bais);
                        int packageSize = getInt(bais);

                        // In thumbnail modes, a 24-byte block is the header: six 4-byte ints (file
                        // type, total size, small pos, small size, big pos, big size). It is only
                        // recorded, not written to the file or counted in downloadSize.
                        if (packageSize == SocketClient.FILE_HEAD_SIZE && (socketClient.getMode() == SocketClient.DOWNLOAD_SMALL_IMG
                                || socketClient.getMode() == SocketClient.DOWNLOAD_BIG_IMG)) { // 缩略图信息
                            int fileType = getInt(bais);
                            int totalSize = getInt(bais);
                            smallImagePos = getInt(bais);// position
                            smallImageSize = getInt(bais);// 小图size
                            bigImagePos = getInt(bais);// position
                            bigImageSize = getInt(bais);// 大图size
                            break;
                        }

                        // Rejects sizes larger than what remains in the payload, so the copy never
                        // reads past the packet.
                        if (packageSize < 0 || packageSize > bais.available()) {
                            throw new IOException("invalid package size: " + packageSize);
                        }
                        downloadSize += packageSize;
                        data = new byte[packageSize]; // 字节数
                        bais.read(data);

                        // The first data packet chooses the output file: the client file name is
                        // the server path after its first '-', the directory comes from the file
                        // type, and the name is group_ plus id, the album file name, or the id,
                        // followed by suffix and the server path's extension; for example, group
                        // id 42, suffix _big and path a-b.jpg give image/group_42_big.jpg.
                        if (count == 1) {
                            socketClient.setFileName(socketClient.getPath().substring(
                                            socketClient.getPath().indexOf("-") + 1));
                            String path = Utils
                                    .getStoragePath(socketClient.getContext());
                            file = new File(path, getSaveDir(socketClient
                                    .getFileType()));
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            String retPath;
                            if (socketClient.isGroup()) { // 群组信息
                                retPath = file.getAbsolutePath() + "/group_"
                                        + socketClient.getId() + suffix
                                        + socketClient.getPath().substring(socketClient.getPath().lastIndexOf("."));
                            } else if (socketClient.isAlbum()) { // 相册信息
                                retPath = file.getAbsolutePath() + "/" + socketClient.getAlbumFileName()
                                        + suffix
                                        + socketClient.getPath().substring(socketClient.getPath().lastIndexOf("."));
                            } else {
                                retPath = file.getAbsolutePath() + "/" + socketClient.getId() + suffix
                                        + socketClient.getPath().substring(socketClient.getPath().lastIndexOf("."));
                            }
                            file = new File(retPath);
                            out = new FileOutputStream(file);
                            // The client path now points at the local file, which case 53 stores
                            // in the message.
                            socketClient.setPath(retPath);
                            // The suffix applies to this one file only.
                            suffix = "";
                        }
                        out.write(data, 0, packageSize);
                        // Progress is reported only when a total size is known, which avoids
                        // dividing by zero.
                        if (socketClient.getTotalSize() > 0) {
                            // The ratio as a whole percentage, e.g. 512 of 2048 gives 25.
                            TXMessage msg = socketClient.getTxMsg();
                            final int progress = Math.round(downloadSize * 100f
                                    / socketClient.getTotalSize());
                            if (msg != null){
                                msg.upDataProgress = progress;
                            }
                            socketClient.getSocketListener().downloadProgress(progress);
                        }
                        count++;
                        break;
                    }
                    case 53: { // 下载完成后的相应，注意有两次下载
                        // In DOWNLOAD_MODE this response ends the transfer: streams and socket are
                        // closed and the loop stops.
                        if (socketClient.getMode() == SocketClient.DOWNLOAD_MODE) {
                            if (out != null) {
                                out.close();
                            }
                            if (headFile != null) {
                                headFile.close();
                            }
                            if (bais != null) {
                                bais.close();
                            }
                            socketClient.close(); // 下载文件完成，关闭socket
                            setState(false); // 结束接收线程

                            // A failed start response (a non-zero status) skips the message update
                            // and the finish callback.
                            if (downloadStatusCode == 0) {
                                final TXMessage msg = socketClient.getTxMsg();
                                if (msg != null) {
                                    // 文件路径
                                    switch (msg.msg_type) {
                                        // Types 3/22 get the local path and state 2, types 4/23
                                        // get the path and state 0, and type 103 applies the same
                                        // rules by msg_type2.
                                        case 3:
                                        case 22:
                                            msg.msg_path = socketClient.getPath();
                                            msg.upDataState = 2; // 传输完成
                                            break;
                                        case 4:
                                        case 23:
                                            msg.msg_path = socketClient.getPath();
                                            msg.upDataState = 0;
                                            break;
                                        case 103:
                                            long msg_type_2 = msg.msg_type2;
                                            if (msg_type_2 == 22 || msg_type_2 == 3) {
                                                msg.msg_path = socketClient.getPath();
                                                msg.upDataState = 2;
                                            }
                                            if (msg_type_2 == 4 || msg_type_2 == 23) {
                                                msg.msg_path = socketClient.getPath();
                                                msg.upDataState = 0;
                                            }
                                            break;
                                    }

                                    socketClient.saveTxMsg();
                                }
                                // Fires even when msg is null.
                                socketClient.getSocketListener().onDownloadFinish(msg);
                            }
                            // 存储流量
                            if (file != null && file.length() != 0) {
                                // Counts the saved file's size as received traffic.
                                socketClient.statisticRevData(file.length());
                            }
                            downloadSize = 0;

                            removeUrl();
                        } else if (socketClient.getMode() == SocketClient.DOWNLOAD_SMALL_IMG
                                || socketClient.getMode() == SocketClient.DOWNLOAD_BIG_IMG) {
                            // 下载缩略图
                            if (socketClient.getMode() == SocketClient.DOWNLOAD_SMALL_IMG) {
                                // Requests smallImageSize bytes from smallImagePos as read from
                                // the header; setting totalSize makes the progress percentage use
                                // the thumbnail size.
                                data = socketClient.getWrapper()
                                        .wrapStartDownload(
                                                socketClient.getPath(),
                                                smallImagePos,
                                                smallImageSize, 1);
                                socketClient.setTotalSize(smallImageSize);
                            } else if (socketClient.getMode() == SocketClient.DOWNLOAD_BIG_IMG) {
                                // Setting the suffix makes the first data packet of the next round
                                // create a file with _big before the extension.
                                suffix = SUFFIX_BIG;
                                data = socketClient.getWrapper()
                                        .wrapStartDownload(
                                                socketClient.getPath(),
                                                bigImagePos,
                                                bigImageSize, 1);
                                socketClient.setTotalSize(bigImageSize);
                            }

                            // Switching to DOWNLOAD_MODE makes the next 53 response finish the
                            // transfer instead of sending another request.
                            socketClient.setMode(SocketClient.DOWNLOAD_MODE);
                            socketClient.sendData(data);
                        }
                        break;
                    }

				default:
					break;
				}
			} catch (EOFException e) {
				exception(e);
			} catch (IOException e) {
				exception(e);
			}
		}
		// Closes the file stream if the loop ended while a download was still open.
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
		stopReceive();
	}
 
	/**
	 * This key is removed from TxData.downloadMap on failure or on completion.
	 */
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * 设置线程状态
	 * 
	 * @param state
	 */
	public void setState(boolean state) {
		this.state = state;
	}

}
