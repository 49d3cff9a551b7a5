/*
 * A java.util.Timer that also holds a message id, which callers set and read.
 */
package com.galnovel.tx.core;

import java.util.Timer;

public class MsgTimer extends Timer {
    private long msgid;

    public long getMsgId() {
        return msgid;
    }

    public void setMsgId(long msgId) {
        this.msgid = msgId;
    }
}
