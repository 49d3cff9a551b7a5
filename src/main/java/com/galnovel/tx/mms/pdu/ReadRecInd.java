/*
 * Builds in one constructor call a PDU of type 135 holding sender, message id, version, recipient
 * array and read status, using the same header keys as ReadOrigInd. The date is not set by the
 * constructor and stays unset until setDate is called.
 */
package com.galnovel.tx.mms.pdu;

import com.galnovel.tx.mms.InvalidHeaderValueException;

public class ReadRecInd extends GenericPdu {
    public ReadRecInd(EncodedStringValue from,
                      byte[] messageId,
                      int mmsVersion,
                      int readStatus,
                      EncodedStringValue[] to)
            throws InvalidHeaderValueException {
        // The type is set first, then each field; setReadStatus runs last, and if it throws, the
        // constructor fails and no object is returned.
        super();
        setMessageType(135);
        setFrom(from);
        setMessageId(messageId);
        // setMmsVersion is inherited from GenericPdu; no getter for it is declared here.
        setMmsVersion(mmsVersion);
        setTo(to);
        setReadStatus(readStatus);
    }

    /**
     * Wraps ready headers without setting a type.
     */
    ReadRecInd(PduHeaders headers) {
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

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, 151);
    }

    public int getReadStatus() {
        return mPduHeaders.getOctet(155);
    }

    public void setReadStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 155);
    }
}
