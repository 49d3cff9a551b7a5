/*
 * Runs GUITask work through a TaskQueue, then reports the outcome through a Handler, so
 * afterExecute or onFailure runs on the Looper of the thread that first called getInstance.
 * GUITaskAdapter turns each GUITask into a Runnable. That Runnable calls executeNonGuiTask and
 * posts either the task or the throwable to MyHandler. Keyed tasks, by task id or group id, share
 * taskMap and taskList. A new key is handed to taskQ at once only while taskMap holds fewer than
 * six keys, counting the new one; otherwise it waits in taskList. Each removeTask(long) or
 * removeGroupTask call then dispatches the head of that list. Unkeyed tasks skip all of this.
 */
package com.galnovel.tx.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

public class GUITaskQueue {
	   
	 	/**
	 	 * Message codes telling MyHandler whether msg.obj is a finished GUITask or a
	 	 * GUITaskWithSomething holding a throwable; they only need to differ from each other.
	 	 */
	 	private final static int HANDLE_AFTER_EXECUTE = 4920;
	    private final static int HANDLE_EXCEPTION = 4919;
	    private final static String TAG = "GUITaskQueue";
	    private TaskQueue taskQ ;
	    private Handler handler ;
	    
	    /**
	     * Keys are the task id as a decimal string or "group_" plus the group id, so a task id and
	     * a group id with the same number do not collide. An entry stays after dispatch until it
	     * is removed, and that is what the size check counts.
	     */
	    private HashMap<String,Runnable> taskMap ;
	    /**
	     * Keyed adapters not yet handed to taskQ, newest first; reads and writes happen under the
	     * lock on taskMap.
	     */
	    private LinkedList<Runnable> taskList ;
	    
	    /**
	     * MyHandler is built during the first call and binds to that thread's Looper. The thread
	     * must have a Looper, or the Handler constructor throws.
	     */
	    public static GUITaskQueue getInstance(){
	    	if(singleton == null){
	    		Log.d(TAG,"construct GUITaskQueue");
	    		singleton = new GUITaskQueue();
	    		singleton.start();
	    	}
	    	return singleton;
	    } private GUITaskQueue() {
	        taskQ = new TaskQueue();
	        handler = new MyHandler();
	        taskMap = new HashMap<String,Runnable>();
	        taskList = new LinkedList<Runnable>();
	    }

	    
	    private static GUITaskQueue singleton = null;
	    /**
	     * Carries a task and one extra value through a single Message.obj; only the failure path
	     * uses it, with a Throwable.
	     */
	    private static class GUITaskWithSomething<T> {
	        GUITask guiTask;
	        T something;
	        
	        GUITaskWithSomething(GUITask gt, T t){
	            guiTask = gt;
	            something = t;
	        }
	    }

	    /**
	     * Shows the indicator as soon as it is built, on the calling thread, and hides it before
	     * handing afterExecute or onFailure to the wrapped task.
	     */
	    private static class GUITaskWithProgress implements GUITask {
	        private GUITask delegate;
	        private ProgressIndicator progressIndicator;

	        GUITaskWithProgress(GUITask delegate, ProgressIndicator pi) {
	            this.delegate = delegate;
	            progressIndicator = pi;
	            progressIndicator.showProgressIndicator();
	        }

	        public void executeNonGuiTask() throws Exception {
	            delegate.executeNonGuiTask();
	        }

	        public void afterExecute() {
	            progressIndicator.hideProgressIndicator();
	            delegate.afterExecute();
	        }

	        public void onFailure(Throwable t) {
	            progressIndicator.hideProgressIndicator();
	            delegate.onFailure(t);
	        }
	    }

	    private class MyHandler extends Handler {
	        public void handleMessage(Message msg) {
	            switch(msg.what) {
	                case HANDLE_AFTER_EXECUTE:
	                    GUITask guiTask = (GUITask) msg.obj;
	                    // An exception from afterExecute is logged and kept from the Looper. The
	                    // onFailure call below has no such guard.
	                    try {
	                        guiTask.afterExecute();
	                    } catch (Throwable t) {
	                        Log.e(TAG, "afterExecute failed", t);
	                    }
	                    break;
	                case HANDLE_EXCEPTION:
	                    GUITaskWithSomething<Throwable> sth = (GUITaskWithSomething<Throwable>) msg.obj;
	                    sth.guiTask.onFailure(sth.something);
	                    break;
	            }
	            super.handleMessage(msg);
	        }
	    }

	    private class GUITaskAdapter implements Runnable {
	        private GUITask task;

	        GUITaskAdapter(GUITask t) {
	            task = t;
	        }

	        /**
	         * Both steps sit inside the try, so a throwable from executeNonGuiTask or from posting
	         * is delivered to onFailure on the Handler thread instead of leaving run.
	         */
	        public void run() {
	            try {
	                task.executeNonGuiTask();
	                postMessage(HANDLE_AFTER_EXECUTE, task);
	            } catch (Throwable t) {
	                postException(task, t);
	            }
	        }
	    }

	    private void postException(GUITask t, Throwable e) {
	        postMessage(HANDLE_EXCEPTION, new GUITaskWithSomething<Throwable>(t, e));
	    }

	    
	    
	    private void postMessage(int what, Object obj) {
	        Message msg = new Message();
	        msg.obj = obj;
	        msg.what = what;
	        handler.sendMessage(msg);
	    }
	   
	    /**
	     * A known id adds nothing: the waiting adapter is only moved to the front of taskList, or
	     * nothing happens if it was already dispatched. For a new id with four keys present, the
	     * map reaches five, 5 < 6, so the new adapter goes straight to taskQ. With five present it
	     * reaches six and waits at the head of taskList.
	     */
	    public void addTask(GUITask task, long taskid) {
	        synchronized (taskMap) {
	            if (taskMap.containsKey(String.valueOf(taskid))) {
	                Runnable runnable = taskMap.get(String.valueOf(taskid));
	                if (runnable != null) {
	                    if (taskList.remove(runnable)) {
	                        taskList.addFirst(runnable);
	                    }
	                }
	            } else {
	            	GUITaskAdapter adapter = new GUITaskAdapter(task);
	                taskMap.put(String.valueOf(taskid), adapter);
	                taskList.addFirst(adapter);
	                if(taskMap.size() < 6)
	                   taskQ.addTask(taskList.removeFirst());
	             
	            }
	        }
	    }
    /**
     * Same steps as addTask(task, taskid) under a "group_" key; group keys and task keys count
     * toward the same size check.
     */
    public void addGroupTask(GUITask task, long groupId) {
        synchronized (taskMap) {
        	String groupKey = "group_" + groupId ; 
            if (taskMap.containsKey(groupKey)) {
                Runnable runnable = taskMap.get(groupKey);
                if (runnable != null) {
                    if (taskList.remove(runnable)) {
                        taskList.addFirst(runnable);
                    }
                }
            } else {
            	GUITaskAdapter adapter = new GUITaskAdapter(task);
                taskMap.put(groupKey, adapter);
                taskList.addFirst(adapter);
                if(taskMap.size() < 6)
                   taskQ.addTask(taskList.removeFirst());
            }
        }
    }
	    /**
	     * Not recorded in taskMap, so it is never deduplicated or held back.
	     */
	    public void addTask(GUITask task) {
	        taskQ.addTask(new GUITaskAdapter(task));
	    }
	    
	    public void addTask(ProgressIndicator pi, GUITask task) {
	        if (pi == null) {
	            addTask(task);
	        } else {
	            addTask(new GUITaskWithProgress(task, pi));
	        }
	    }
	    
	    /**
	     * Matches by identity and drops only the map entry; unlike removeTask(long), nothing
	     * waiting in taskList is dispatched.
	     */
	    public void removeTask(Runnable runnable){
	    	Log.i(TAG,"remove runnable");
	    	synchronized (taskMap) {
	    		for (String key : taskMap.keySet()) {
	    		    Runnable run = taskMap.get(key);
	    			if(run == runnable){
	    				taskMap.remove(key);
	    				break;
	    			}
	    		}
		    }
	    }
	    
	    /**
	     * taskList is left as is, so waiting adapters run only when a later removeTask(long) or
	     * removeGroupTask pulls them.
	     */
	    public void clearMap(){
	    	synchronized (taskMap) {
	    		taskMap.clear();
		    }
	    }
	    /**
	     * One waiting adapter moves to taskQ on each call, whether or not the id was present.
	     */
	    public void removeTask(long taskid) {
	        synchronized (taskMap) {
	            Runnable runnable = taskMap.remove(String.valueOf(taskid));
	            if(runnable == null){
	            	 Log.i(TAG,"runnable is:"+runnable);
	            }
	            if (taskList.size() > 0) {
	                taskQ.addTask(taskList.removeFirst());
	            }
	        }
	    }
	    
	    public void removeGroupTask(long groupId) {
	        synchronized (taskMap) {
	            Runnable runnable = taskMap.remove("group_" + groupId);
	            if(runnable == null){
	            	 Log.i(TAG,"runnable is:"+runnable);
	            }
	            if (taskList.size() > 0) {
	                taskQ.addTask(taskList.removeFirst());
	            }
	        }
	    }

	    /**
	     * getInstance starts the queue only when it creates it, so after stop a later getInstance
	     * returns the stopped instance.
	     */
	    public void start() {
	        taskQ.start();
	    }

	    public void stop() {
	        taskQ.stop();
	    }
	
}
