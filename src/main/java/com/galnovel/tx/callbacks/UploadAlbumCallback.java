/*
 * Completion callback for one album upload, identified by its id.
 */
package com.galnovel.tx.callbacks;

/**
 * 相册图片上传结束，id为SocketClient.setId的值。
 */
public interface UploadAlbumCallback {
	public void uploadFinish(long id, int resultCode);
}
