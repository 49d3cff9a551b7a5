/*
 * A PDU whose public constructor sets message type 134 and whose accessors each read or write one
 * key in the inherited mPduHeaders; each getter and setter pair uses the same key, so a set value
 * reads back.
 */
package com.galnovel.tx.mms.pdu;

import com.galnovel.tx.mms.InvalidHeaderValueException;

public class DeliveryInd extends GenericPdu {
    public DeliveryInd() throws InvalidHeaderValueException {
        super();
        setMessageType(134);
    }

    /**
     * Wraps ready headers without setting a type, so the type is whatever those headers hold.
     */
    DeliveryInd(PduHeaders headers) {
        super(headers);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(139);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }

    public int getStatus() {
        return mPduHeaders.getOctet(149);
    }

    /**
     * Unlike the other setters, declares InvalidHeaderValueException, so callers must catch or
     * rethrow it.
     */
    public void setStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 149);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, 151);
    }
}
