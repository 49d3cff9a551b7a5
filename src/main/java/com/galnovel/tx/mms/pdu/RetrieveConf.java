/*
 * Marks a retrieved message PDU that carries its headers and decoded body.
 */
package com.galnovel.tx.mms.pdu;

/**
 * m-retrieve-conf (type 132): a message fetched from the MMS centre, with its body.
 */
public class RetrieveConf extends MultimediaMessagePdu {
    /**
     * Package-private; PduParser creates it when field 140 is 132.
     */
    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }
}
