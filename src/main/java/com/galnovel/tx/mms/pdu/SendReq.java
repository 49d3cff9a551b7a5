/*
 * Builds an outgoing message PDU whose constructor presets the type, the version, a transaction
 * id, a multipart/related content type and From. Callers then add the message class and the two TX
 * message links.
 */
package com.galnovel.tx.mms.pdu;

import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.InvalidHeaderValueException;

/**
 * m-send-req (type 128), version 1.2, a new transaction id, a multipart/related body, and From as
 * the insert-address token that the MMS centre replaces with the sender's number.
 */
public class SendReq extends MultimediaMessagePdu {
    private long mTxMsgId;

    public SendReq() {
        super();
        try {
            setMessageType(128);
            setMmsVersion(0x12);
        } catch (InvalidHeaderValueException e) {
            // both values are valid octets
            throw new RuntimeException(e);
        }
        // The id is "T" followed by the hexadecimal current time in milliseconds; for example, 255
        // ms gives "Tff". Two requests made within the same millisecond get the same id.
        mPduHeaders.setTextString(("T" + Long.toHexString(System.currentTimeMillis())).getBytes(), 152);
        mPduHeaders.setTextString("application/vnd.wap.multipart.related".getBytes(), 132);
        // From holds the insert-address token rather than a real address.
        mPduHeaders.setEncodedStringValue(new EncodedStringValue(PduComposer.INSERT_ADDRESS_TOKEN), 137);
    }

    public void setMessageClass(byte[] value) {
        mPduHeaders.setTextString(value, 138);
    }

    public void setTxMsgId(long txMsgId) {
        mTxMsgId = txMsgId;
    }

    public void setTxMsg(TXMessage txMsg) {
        // mTxMsg is declared in a superclass.
        mTxMsg = txMsg;
    }
}
