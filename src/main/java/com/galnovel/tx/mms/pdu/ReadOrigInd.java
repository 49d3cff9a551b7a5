/*
 * A PDU whose public constructor sets message type 136; each accessor maps to one key of
 * mPduHeaders, and a getter and setter pair share that key. Key 137 holds one encoded value, while
 * key 151 holds an array.
 */
package com.galnovel.tx.mms.pdu;

import com.galnovel.tx.mms.InvalidHeaderValueException;

public class ReadOrigInd extends GenericPdu {
    public ReadOrigInd() throws InvalidHeaderValueException {
        super();
        setMessageType(136);
    }

    /**
     * Takes ready headers and sets no type, so the type is whatever they carry.
     */
    ReadOrigInd(PduHeaders headers) {
        super(headers);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }

    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(137);
    }

    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, 137);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(139);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }

    public int getReadStatus() {
        return mPduHeaders.getOctet(155);
    }

    /**
     * Declares InvalidHeaderValueException, so callers must handle it.
     */
    public void setReadStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 155);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, 151);
    }
}
