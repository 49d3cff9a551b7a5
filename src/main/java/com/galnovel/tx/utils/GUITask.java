/*
 * Splits a task into background work, a success step and a failure step.
 */
package com.galnovel.tx.utils;

public interface GUITask {
    public void afterExecute();

    public void executeNonGuiTask() throws Exception;

    public void onFailure(Throwable error);
}
