/*
 * A single worker thread runs queued Runnables one at a time, in order. Tasks added before start
 * wait in the list.
 */
package com.galnovel.tx.utils;

import java.util.LinkedList;

/**
 * 在一个后台线程上按加入顺序执行任务。
 */
public class TaskQueue {
	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	private Thread thread;

	public TaskQueue() {
	}

	public void addTask(Runnable task) {
		synchronized (tasks) {
			tasks.addLast(task);
			tasks.notify();
		}
	}

	public synchronized void start() {
		// start does nothing while a thread exists; stop clears it so that start can make a new
		// one.
		if (thread == null) {
			thread = new Thread("TaskQueue") {
				public void run() {
					while (!isInterrupted()) {
						Runnable task;
						synchronized (tasks) {
							while (tasks.isEmpty()) {
								try {
									tasks.wait();
								} catch (InterruptedException e) {
									return;
								}
							}
							task = tasks.removeFirst();
						}
						task.run();
					}
				}
			};
			thread.start();
		}
	}

	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}
}
