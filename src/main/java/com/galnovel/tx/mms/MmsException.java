/*
 * A checked exception for failures of the MMS codec or store, made with or without a message.
 */
package com.galnovel.tx.mms;

/**
 * A failure of the MMS codec or of the MMS store.
 */
public class MmsException extends Exception {
    private static final long serialVersionUID = 2390384775127564539L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }
}
