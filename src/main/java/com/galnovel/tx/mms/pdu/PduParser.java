/*
 * Decodes binary MMS PDU bytes into PduHeaders, and into a PduBody for multipart content. A single
 * cursor, mPos, walks the array, and every helper reads from it and moves it forward. Each header
 * is one code octet followed by a value in one of a few encodings: text, short or long integer,
 * value-length, or uintvar. Reading stops at Content-Type, which is always the last header, and
 * the parts are decoded after it. Running past the end of the array throws, and parse turns that
 * into null. The type octet, field 140, decides which PDU class is returned.
 */
package com.galnovel.tx.mms.pdu;

import com.galnovel.tx.mms.InvalidHeaderValueException;

import java.util.Arrays;

/**
 * Decodes an m-notification-ind or an m-retrieve-conf with its multipart body (OMA MMS
 * encapsulation). Other headers with a one-octet value are kept as octets; the rest are skipped.
 */
public class PduParser {
    /**
     * Held by reference and never modified; parts are copied out of it with copyOfRange.
     */
    private final byte[] mData;
    /**
     * The read position shared by every helper; each helper leaves it just past whatever it
     * consumed.
     */
    private int mPos;

    public PduParser(byte[] pduDataStream) {
        mData = pduDataStream;
    }

    /**
     * The PDU, or null when it is of another type or cannot be read.
     */
    public GenericPdu parse() {
        PduHeaders headers = new PduHeaders();
        PduBody body = null;
        try {
            // The loop ends once Content-Type is stored, so nothing after the body is read as a
            // header.
            while (mPos < mData.length && headers.getTextString(132) == null) {
                int field = next();
                switch (field) {
                case 129: // Bcc
                case 130: // Cc
                case 151: // To
                    // These headers may repeat, one address each, so every occurrence is appended.
                    headers.appendEncodedStringValue(encodedString(), field);
                    break;
                case 150: // Subject
                    headers.setEncodedStringValue(encodedString(), field);
                    break;
                case 137: { // From: an address, or the insert-address token (no address)
                    // The end is computed after the length octets are read, so it points just past
                    // this header's value.
                    int end = valueLength() + mPos;
                    // Only the 0x80 token is followed by an address; any other token leaves From
                    // unset.
                    if (next() == 0x80) {
                        headers.setEncodedStringValue(encodedString(), field);
                    }
                    // Jumps to the end whatever was read, so an unexpected token cannot shift the
                    // headers that follow.
                    mPos = end;
                    break;
                }
                case 131: // Content-Location
                case 139: // Message-ID
                case 152: // Transaction-ID
                    headers.setTextString(text(), field);
                    break;
                case 133: // Date
                case 142: // Message-Size
                    headers.setLongInteger(integer(), field);
                    break;
                case 136: { // Expiry: absolute or relative token, then seconds
                    int end = valueLength() + mPos;
                    // Skips the absolute or relative token and keeps only the seconds that follow
                    // it.
                    mPos++;
                    headers.setLongInteger(integer(), field);
                    mPos = end;
                    break;
                }
                case 138: // Message-Class
                    // An octet with its top bit set is an index into MESSAGE_CLASSES; for example,
                    // 0x81 selects entry 1. Any other octet starts a text class name.
                    headers.setTextString((mData[mPos] & 0x80) != 0
                            ? PduComposer.MESSAGE_CLASSES[next() - 0x80].getBytes() : text(), field);
                    break;
                case 141: // MMS-Version
                    // Keeps the low seven bits; for example, 0x92 is stored as 0x12.
                    headers.setOctet(next() & 0x7F, field);
                    break;
                case 132: // Content-Type, the last header: the body follows
                    headers.setTextString(contentType(null), field);
                    // Only multipart types are followed by parts; any other type returns with a
                    // null body.
                    if (new String(headers.getTextString(field)).startsWith("application/vnd.wap.multipart.")) {
                        body = body();
                    }
                    break;
                default:
                    // A code below 0x80 is the first byte of the header's name text, so the cursor
                    // steps back to read the whole name.
                    if (field < 0x80) { // an application header: its name, then its value
                        mPos--;
                        text();
                    }
                    // Known codes with a one-octet value are kept as octets. Values of application
                    // headers, and every other encoding, are skipped.
                    if (field >= 0x80 && (mData[mPos] & 0x80) != 0) {
                        headers.setOctet(next(), field);
                    } else {
                        skip();
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        } catch (InvalidHeaderValueException e) {
            return null;
        }
        // If field 140 is absent it reads as 0, so the PDU is treated as unknown and null is
        // returned.
        switch (headers.getOctet(140)) {
        case 130:
            return new NotificationInd(headers);
        case 132:
            return new RetrieveConf(headers, body);
        default:
            return null;
        }
    }

    private PduBody body() {
        PduBody body = new PduBody();
        // Each part is a header length and a data length, both uintvars, followed by the headers
        // and then the data.
        for (long n = uintvar(); n > 0; n--) {
            int headersLength = (int) uintvar();
            int dataLength = (int) uintvar();
            // Measured from just after the two lengths, which is where the part's headers begin.
            int end = mPos + headersLength;
            PduPart part = new PduPart();
            part.setContentType(contentType(part));
            // the part's other headers are not kept
            mPos = end;
            // Copies exactly dataLength bytes; a length that runs past the array throws and parse
            // returns null.
            part.setData(Arrays.copyOfRange(mData, mPos, mPos + dataLength));
            mPos += dataLength;
            body.addPart(part);
        }
        return body;
    }

    // the media type; the charset and name parameters go to part when it is given
    private byte[] contentType(PduPart part) {
        // An octet of 31 or below starts the value-length form, which can carry parameters.
        // Otherwise end is -1, so the parameter loop is skipped and mPos is not reset.
        int end = (mData[mPos] & 0xFF) <= 31 ? valueLength() + mPos : -1;
        int first = mData[mPos] & 0xFF;
        // The first octet is read again after any length. For example, 0x83 becomes integer 3,
        // which is an index into CONTENT_TYPES.
        byte[] type = first >= 32 && first < 128 ? text() : PduComposer.CONTENT_TYPES[(int) integer()].getBytes();
        while (mPos < end) {
            int parameter = next();
            // An untyped parameter is a name text followed by any value; both are consumed and
            // dropped.
            if (parameter < 0x80) { // an untyped parameter: its name, then its value
                mPos--;
                text();
                skip();
            } else if (parameter == 0x81 && part != null) {
                part.setCharset((int) integer());
            } else if ((parameter == 0x85 || parameter == 0x97) && part != null) {
                part.setName(text());
            } else {
                skip();
            }
        }
        // Resets the cursor to the declared end so that a partly read parameter cannot throw off
        // what follows.
        if (end >= 0) {
            mPos = end;
        }
        return type;
    }

    // a text string, or a value-length, a charset and a text string
    private EncodedStringValue encodedString() {
        // An octet above 31 means plain text with no charset, which is stored as charset 0.
        if ((mData[mPos] & 0xFF) > 31) {
            return new EncodedStringValue(0, text());
        }
        int end = valueLength() + mPos;
        int charset = (int) integer();
        byte[] text = text();
        // Honours the value-length even if bytes follow the text.
        mPos = end;
        return new EncodedStringValue(charset, text);
    }

    private byte[] text() {
        // A leading 0x7F is a quote octet and is not part of the text.
        if (mData[mPos] == 0x7F) {
            mPos++;
        }
        int start = mPos;
        while (mData[mPos] != 0) {
            mPos++;
        }
        // Returns the bytes before the NUL and leaves mPos after it; for example, "ab\0" gives
        // "ab".
        return Arrays.copyOfRange(mData, start, mPos++);
    }

    // a short integer (one octet above 127) or a long integer (length, then octets)
    private long integer() {
        int first = next();
        if (first >= 0x80) {
            // A short integer is the low seven bits; for example, 0x81 gives 1.
            return first & 0x7F;
        }
        long value = 0;
        for (int i = 0; i < first; i++) {
            // The first octet is the count of big-endian bytes that follow; for example, 02 01 00
            // gives 256.
            value = (value << 8) | next();
        }
        return value;
    }

    private int valueLength() {
        int first = next();
        // An octet below 31 is the length itself; otherwise a uintvar follows it.
        return first < 31 ? first : (int) uintvar();
    }

    private long uintvar() {
        long value = 0;
        int octet;
        do {
            octet = next();
            // Seven bits per octet, with the top bit set on every octet but the last; for example,
            // 0x81 0x00 gives 128.
            value = (value << 7) | (octet & 0x7F);
        } while ((octet & 0x80) != 0);
        return value;
    }

    // any value: a length and its data, a text, or one octet
    private void skip() {
        // The first octet picks the form without consuming it, because valueLength and text read
        // it themselves.
        int first = mData[mPos] & 0xFF;
        if (first <= 31) {
            int length = valueLength();
            mPos += length;
        } else if (first < 128) {
            text();
        } else {
            mPos++;
        }
    }

    private int next() {
        // Masks the byte to 0–255 so that codes can be compared with values such as 0x80.
        return mData[mPos++] & 0xFF;
    }
}
