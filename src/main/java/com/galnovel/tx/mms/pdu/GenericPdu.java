/*
 * Base PDU holding its header set; getters and setters read and write numbered header fields, 140
 * for the message type and 141 for the version, and a PDU being sent may carry its TXMessage.
 */
package com.galnovel.tx.mms.pdu;

import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.InvalidHeaderValueException;

/**
 * Base of all PDUs: the header set, and the app message a PDU being sent belongs to.
 */
public class GenericPdu {
    protected PduHeaders mPduHeaders;

    /**
     * Package-visible so other classes of this package can attach the message; it is null until
     * set.
     */
    TXMessage mTxMsg;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
    }

    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    public int getMessageType() {
        return mPduHeaders.getOctet(140);
    }

    public void setMessageType(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 140);
    }

    /**
     * The version as (major << 4) | minor, e.g. 0x12 for 1.2.
     */
    public void setMmsVersion(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 141);
    }

    public TXMessage getTxMsg() {
        return mTxMsg;
    }
}
