/*
 * An ordered list of parts; PduComposer reads mParts directly and writes them in insertion order.
 */
package com.galnovel.tx.mms.pdu;

import java.util.ArrayList;

/**
 * The parts of a multipart message body, in order.
 */
public class PduBody {
    final ArrayList<PduPart> mParts = new ArrayList<PduPart>();

    public void addPart(PduPart part) {
        mParts.add(part);
    }
}
