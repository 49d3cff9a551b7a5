/*
 * Serializes a GenericPdu's headers, and for a MultimediaMessagePdu its body, into one byte array.
 * make copies the header map into a sorted map and writes type, transaction id and version first.
 * The other fields follow in ascending code order, and content type comes last because the body
 * follows it directly. header picks a field encoding by code or value type, and small static
 * writers produce the shared text, integer, length and uintvar forms. Part data is loaded through
 * the Context's ContentResolver while the body is written.
 */
package com.galnovel.tx.mms.pdu;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes a PDU as the OMA MMS encapsulation says: message type, transaction id and version
 * first, the other headers by field code, the content type last, then the multipart body, whose
 * part data given as a Uri is read through the Context.
 */
public class PduComposer {
    static final String INSERT_ADDRESS_TOKEN = "insert-address-token";

    /**
     * Index in this array gives the class octet, e.g. "auto" at 3 encodes as 0x83.
     */
    static final String[] MESSAGE_CLASSES = { "personal", "advertisement", "informational", "auto" };

    // the WSP well-known media types, by their code
    static final String[] CONTENT_TYPES = { "*/*", "text/*", "text/html", "text/plain",
            "text/x-hdml", "text/x-ttml", "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml",
            "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed",
            "multipart/form-data", "multipart/byterantes", "multipart/alternative", "application/*",
            "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
            "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
            "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
            "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
            "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
            "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
            "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
            "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
            "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
            "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
            "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
            "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
            "text/vnd.wap.co", "application/vnd.wap.coc", "application/vnd.wap.multipart.related" };

    private final Context mContext;
    private final GenericPdu mPdu;

    public PduComposer(Context context, GenericPdu pdu) {
        mContext = context;
        mPdu = pdu;
    }

    /**
     * The encoded PDU, or null when the data of a part cannot be read.
     */
    public byte[] make() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A sorted copy, so removals here leave the PDU's own header map untouched and the rest
        // iterates by ascending field code.
        TreeMap<Integer, Object> headers = new TreeMap<Integer, Object>(mPdu.mPduHeaders.mHeaderMap);
        try {
            // Fixed order: type 140, transaction id 152, version 141; an absent field is passed as
            // null and writes nothing.
            for (int field : new int[] { 140, 152, 141 }) {
                header(out, field, headers.remove(field));
            }
            // Held back and written last because the multipart body must come right after it.
            Object contentType = headers.remove(132);
            for (Map.Entry<Integer, Object> entry : headers.entrySet()) {
                header(out, entry.getKey(), entry.getValue());
            }
            header(out, 132, contentType);
        } catch (IOException e) {
            // Any write or part-loading failure gives null rather than a partial PDU.
            return null;
        }
        return out.toByteArray();
    }

    private void header(ByteArrayOutputStream out, int field, Object value) throws IOException {
        // A List repeats the field code once per item; null items write nothing.
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                header(out, field, item);
            }
            return;
        }
        if (value == null) {
            return;
        }
        // Field codes here already carry the high bit, e.g. 140 is 0x8C, so they go out unchanged.
        out.write(field);
        if (field == 132) {
            // The header's content type carries no charset or name parameter, so it is written in
            // short form.
            contentType(out, (byte[]) value, 0, null);
            // The body is written only for a MultimediaMessagePdu that has one, immediately after
            // its content type.
            if (mPdu instanceof MultimediaMessagePdu && ((MultimediaMessagePdu) mPdu).getBody() != null) {
                body(out, ((MultimediaMessagePdu) mPdu).getBody());
            }
        } else if (field == 137) {
            // Value-length, then the insert-address token or an address-present token and the address
            EncodedStringValue from = (EncodedStringValue) value;
            ByteArrayOutputStream v = new ByteArrayOutputStream();
            if (INSERT_ADDRESS_TOKEN.equals(from.getString())) {
                v.write(0x81);
            } else {
                v.write(0x80);
                encodedString(v, from);
            }
            // E.g. the insert-address token gives 0x01 0x81; a real address gives a length, 0x80,
            // then its encoded string.
            valueLength(out, v.toByteArray());
        } else if (field == 141) {
            // E.g. version 0x12 becomes 0x92.
            out.write(0x80 | (Integer) value);
        } else if (field == 138) {
            // Known classes become one octet, e.g. "personal" 0x80; any other class is written as
            // text.
            int c = Arrays.asList(MESSAGE_CLASSES).indexOf(new String((byte[]) value));
            if (c >= 0) {
                out.write(0x80 + c);
            } else {
                text(out, (byte[]) value);
            }
        } else if (value instanceof Integer) {
            out.write((Integer) value);
        } else if (value instanceof Long) {
            integer(out, (Long) value, false);
        } else if (value instanceof byte[]) {
            text(out, (byte[]) value);
        } else {
            encodedString(out, (EncodedStringValue) value);
        }
    }

    // multipart: number of parts, then each part's header and data lengths, content type, data
    private void body(ByteArrayOutputStream out, PduBody body) throws IOException {
        // Part count as a uintvar, e.g. 2 parts give 0x02.
        uintvar(out, body.mParts.size());
        for (PduPart part : body.mParts) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // The part header goes into its own buffer first so its length can be written before
            // it.
            contentType(head, part.mContentType, part.mCharset, part.mName);
            // Each part's whole data is read into memory before being written.
            byte[] data = part.loadData(mContext.getContentResolver());
            uintvar(out, head.size());
            uintvar(out, data.length);
            head.writeTo(out);
            out.write(data, 0, data.length);
        }
    }

    // a well-known or textual media type, with the charset and name parameters in the general form
    private static void contentType(ByteArrayOutputStream out, byte[] type, int charset, byte[] name) {
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        // E.g. "text/plain" matches code 3 and becomes 0x83; an unknown type is written as text.
        int code = Arrays.asList(CONTENT_TYPES).indexOf(new String(type));
        if (code >= 0) {
            v.write(0x80 | code);
        } else {
            text(v, type);
        }
        // With neither parameter only the bare code or text is written, without a length.
        if (charset == 0 && name == null) {
            out.write(v.toByteArray(), 0, v.size());
            return;
        }
        if (charset != 0) {
            v.write(0x81);
            // E.g. charset 106 fits a short integer, giving 0x81 0xEA.
            integer(v, charset, true);
        }
        if (name != null) {
            v.write(0x85);
            text(v, name);
        }
        // E.g. "image/jpeg" with charset 106 writes 0x03 0x9E 0x81 0xEA.
        valueLength(out, v.toByteArray());
    }

    private static void encodedString(ByteArrayOutputStream out, EncodedStringValue value) {
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        // E.g. UTF-8 "ab" writes 0x04 0xEA 0x61 0x62 0x00.
        integer(v, value.getCharacterSet(), true);
        text(v, value.getTextString());
        valueLength(out, v.toByteArray());
    }

    // a text string ends with 0; one starting with an octet above 127 is preceded by a quote (127)
    private static void text(ByteArrayOutputStream out, byte[] value) {
        // An empty value writes only the 0 terminator.
        if (value.length > 0 && (value[0] & 0x80) != 0) {
            out.write(0x7F);
        }
        out.write(value, 0, value.length);
        out.write(0);
    }

    // a short integer (value | 0x80) when allowed and below 128, else a long integer: length, octets
    private static void integer(ByteArrayOutputStream out, long value, boolean shortAllowed) {
        // E.g. 5 in short form becomes 0x85; 300 takes the long form 0x02 0x01 0x2C, and 0 without
        // short form is 0x01 0x00.
        if (shortAllowed && value < 0x80) {
            out.write(0x80 | (int) value);
            return;
        }
        int n = 1;
        // n counts octets up to the highest non-zero one, at most 8.
        while (n < 8 && (value >>> (8 * n)) != 0) {
            n++;
        }
        out.write(n);
        for (int i = n - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void valueLength(ByteArrayOutputStream out, byte[] value) {
        // Lengths up to 30 fit in one octet; longer ones write 31 then a uintvar, e.g. 40 gives
        // 0x1F 0x28.
        if (value.length < 31) {
            out.write(value.length);
        } else {
            out.write(31);
            uintvar(out, value.length);
        }
        out.write(value, 0, value.length);
    }

    // 7 bits an octet, most significant first, the high bit set on all but the last
    private static void uintvar(ByteArrayOutputStream out, long value) {
        int n = 1;
        // E.g. 200 becomes 0x81 0x48 and 0 a single 0x00; at most five octets are written.
        while (n < 5 && (value >>> (7 * n)) != 0) {
            n++;
        }
        for (int i = n - 1; i >= 0; i--) {
            out.write((int) ((value >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }
}
