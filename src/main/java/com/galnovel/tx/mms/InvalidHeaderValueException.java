/*
 * Checked exception type, a subclass of MmsException, made with or without a message.
 */
package com.galnovel.tx.mms;

public class InvalidHeaderValueException extends MmsException {
    private static final long serialVersionUID = -2053384496042052262L;

    public InvalidHeaderValueException() {
        super();
    }

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
