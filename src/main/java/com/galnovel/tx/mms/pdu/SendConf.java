/*
 * A PDU whose public constructor sets message type 129 and whose accessors read or write message
 * id, response status and transaction id under three header keys; text values travel as byte
 * arrays.
 */
package com.galnovel.tx.mms.pdu;

import com.galnovel.tx.mms.InvalidHeaderValueException;

public class SendConf extends GenericPdu {
    public SendConf() throws InvalidHeaderValueException {
        super();
        setMessageType(129);
    }

    SendConf(PduHeaders headers) {
        super(headers);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(139);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }

    public int getResponseStatus() {
        return mPduHeaders.getOctet(146);
    }

    /**
     * Declares InvalidHeaderValueException, unlike the two text setters.
     */
    public void setResponseStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 146);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(152);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, 152);
    }

}
