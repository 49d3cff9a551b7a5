/*
 * A received notification PDU whose only exposed field is the content location, header 131, as raw
 * bytes.
 */
package com.galnovel.tx.mms.pdu;

/**
 * m-notification-ind (type 130): tells where a message waits at the MMS centre.
 */
public class NotificationInd extends GenericPdu {
    NotificationInd(PduHeaders headers) {
        super(headers);
    }

    public byte[] getContentLocation() {
        return mPduHeaders.getTextString(131);
    }
}
