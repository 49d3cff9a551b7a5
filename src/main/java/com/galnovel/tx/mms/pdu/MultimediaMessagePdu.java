/*
 * Adds a body and header accessors to GenericPdu; the body sits in its own field, apart from
 * mPduHeaders. No constructor sets a message type, so it comes from the headers passed in or from
 * a later setMessageType call.
 */
package com.galnovel.tx.mms.pdu;

import com.galnovel.tx.mms.InvalidHeaderValueException;

public class MultimediaMessagePdu extends GenericPdu {
    /**
     * Stays null unless the two-argument constructor or setBody supplies it.
     */
    private PduBody mMessageBody;

    public MultimediaMessagePdu() {
        super();
    }

    public MultimediaMessagePdu(PduHeaders headers, PduBody body) {
        super(headers);
        mMessageBody = body;
    }

    MultimediaMessagePdu(PduHeaders headers) {
        super(headers);
    }

    public PduBody getBody() {
        return mMessageBody;
    }
    
    public void setBody(PduBody body) {
        mMessageBody = body;
    }

    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(150);
    }

    public void setSubject(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, 150);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    /**
     * Appends under key 151 instead of replacing, so repeated calls build up the list that getTo
     * returns.
     */
    public void addTo(EncodedStringValue value) {
        mPduHeaders.appendEncodedStringValue(value, 151);
    }

    public int getPriority() {
        return mPduHeaders.getOctet(143);
    }

    /**
     * Declares InvalidHeaderValueException, unlike the other setters here.
     */
    public void setPriority(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 143);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }

}
