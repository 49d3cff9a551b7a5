/*
 * A callback pair that reports either a result or an error, each with the id of the request.
 */
package com.galnovel.tx.utils;

/**
 * 异步结果，id为请求的对象(如用户id)。
 */
public interface AsyncCallback<T> {
	public void onSuccess(T result, long id);

	public void onFailure(Throwable error, long id);
}
