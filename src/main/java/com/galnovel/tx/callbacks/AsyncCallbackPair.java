/*
 * Sends one result to two callbacks in a fixed order.
 */
package com.galnovel.tx.callbacks;

import com.galnovel.tx.utils.AsyncCallback;

/**
 * 先通知first(缓存)，再通知second(调用者的)；second可为null。
 */
public class AsyncCallbackPair<T> implements AsyncCallback<T> {
	private AsyncCallback<T> first;
	private AsyncCallback<T> second;

	public AsyncCallbackPair(AsyncCallback<T> first, AsyncCallback<T> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public void onSuccess(T result, long id) {
		// first is called with no null check, so it must be non-null. If it throws, second is
		// never reached.
		first.onSuccess(result, id);
		if (second != null) {
			second.onSuccess(result, id);
		}
	}

	@Override
	public void onFailure(Throwable error, long id) {
		first.onFailure(error, id);
		if (second != null) {
			second.onFailure(error, id);
		}
	}
}
