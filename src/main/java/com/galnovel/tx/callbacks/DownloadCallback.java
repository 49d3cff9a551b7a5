/*
 * Result callback keyed by the source url instead of a numeric id.
 */
package com.galnovel.tx.callbacks;

/**
 * 按url报告的下载结果。
 */
public interface DownloadCallback<T> {
	public void onSuccess(T result, String url);

	public void onFailure(Throwable error, String url);
}
