/*
 * Writes a PDU to the MMS content provider as one pdu row plus part and addr rows under its id,
 * and reads notification rows back into headers. COLUMNS and FIELDS are parallel arrays whose
 * index ranges decide whether a value is treated as an octet, a long or text. persist inserts the
 * pdu row first because parts and addresses need its id. move only rewrites msg_box.
 * getPendingMessages lists downloads that are due.
 */
package com.galnovel.tx.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galnovel.tx.mms.MmsException;
import com.galnovel.tx.sms.Telephony;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores PDUs in the device's MMS provider (a pdu row, its addr and part rows) and reads them
 * back.
 */
public class PduPersister {
    // pdu columns and the header fields they hold: octets, then longs, then text strings
    private static final String[] COLUMNS = { "m_type", "v", "pri", "rr", "d_rpt", "st", "retr_st",
            "resp_st", "date", "exp", "m_size", "ct_l", "ct_t", "m_id", "tr_id", "m_cls" };
    /**
     * Must stay index-aligned with COLUMNS; for example, index 0 pairs m_type with field 140.
     */
    private static final int[] FIELDS = { 140, 141, 143, 144, 134, 149, 153, 146, 133, 136, 142,
            131, 132, 139, 152, 138 };
    /**
     * Indexes 0–7 are octets, 8–10 are longs and 11–15 are text strings.
     */
    private static final int OCTETS = 8, LONGS = 11;

    // To, Cc, Bcc, and From last: readers take the last addr row as the sender
    private static final int[] ADDRESS_FIELDS = { 151, 130, 129, 137 };

    private final Context mContext;
    private final ContentResolver mContentResolver;

    private PduPersister(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    public static PduPersister getPduPersister(Context context) {
        // Creates a new instance on each call; no state is shared apart from the Context.
        return new PduPersister(context);
    }

    /**
     * Stores pdu in the box uri (e.g. Telephony.Mms.Outbox.CONTENT_URI) and returns its row Uri.
     * Its thread is the one of the sender for the inbox, else of the recipients.
     */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        PduHeaders headers = pdu.mPduHeaders;
        ContentValues values = new ContentValues();
        for (int i = 0; i < FIELDS.length; i++) {
            // Unset fields are left out of the row: 0 for octets, -1 for longs and null for text.
            if (i < OCTETS && headers.getOctet(FIELDS[i]) != 0) {
                values.put(COLUMNS[i], headers.getOctet(FIELDS[i]));
            } else if (i >= OCTETS && i < LONGS && headers.getLongInteger(FIELDS[i]) != -1) {
                values.put(COLUMNS[i], headers.getLongInteger(FIELDS[i]));
            } else if (i >= LONGS && headers.getTextString(FIELDS[i]) != null) {
                // Text is stored as a String decoded with the platform default charset.
                values.put(COLUMNS[i], new String(headers.getTextString(FIELDS[i])));
            }
        }
        // The subject is stored in its own pair of columns, with its charset alongside.
        EncodedStringValue subject = headers.getEncodedStringValue(150);
        if (subject != null) {
            values.put("sub", subject.getString());
            values.put("sub_cs", subject.getCharacterSet());
        }
        boolean inbox = uri.equals(Telephony.Mms.Inbox.CONTENT_URI);
        Set<String> recipients = new HashSet<String>();
        for (int field : ADDRESS_FIELDS) {
            // For the inbox only From counts; for any other box only To, Cc and Bcc count.
            if ((field == 137) == inbox) {
                for (EncodedStringValue address : addresses(headers, field)) {
                    recipients.add(address.getString());
                }
            }
        }
        if (!recipients.isEmpty()) {
            // With no addresses, no thread_id is set.
            values.put("thread_id", Telephony.Threads.getOrCreateThreadId(mContext, recipients));
        }
        Uri res = mContentResolver.insert(uri, values);
        // The parts and addresses that follow need the new row's id, so a failed insert stops
        // here.
        if (res == null) {
            throw new MmsException("persist() failed: return null.");
        }
        long msgId = ContentUris.parseId(res);
        if (pdu instanceof MultimediaMessagePdu && ((MultimediaMessagePdu) pdu).getBody() != null) {
            for (PduPart part : ((MultimediaMessagePdu) pdu).getBody().mParts) {
                persistPart(part, msgId);
            }
        }
        // Addresses are written after the parts, in ADDRESS_FIELDS order, so From is always the
        // last row.
        Uri addrUri = Uri.parse("content://mms/" + msgId + "/addr");
        for (int field : ADDRESS_FIELDS) {
            for (EncodedStringValue address : addresses(headers, field)) {
                ContentValues v = new ContentValues();
                v.put("address", address.getString());
                // The type column holds the header code itself, for example 151 for To.
                v.put("type", field);
                v.put("charset", address.getCharacterSet());
                mContentResolver.insert(addrUri, v);
            }
        }
        return res;
    }

    private static EncodedStringValue[] addresses(PduHeaders headers, int field) {
        EncodedStringValue[] values = field == 137
                ? new EncodedStringValue[] { headers.getEncodedStringValue(field) }
                : headers.getEncodedStringValues(field);
        // Gives an empty array when the field is unset, so callers can loop without checking for
        // null. From is a one-element array holding null when it was never parsed.
        return values == null || values[0] == null ? new EncodedStringValue[0] : values;
    }

    // text and SMIL go in the row, other data into the part's file
    private void persistPart(PduPart part, long msgId) throws MmsException {
        String type = new String(part.mContentType);
        ContentValues values = new ContentValues();
        values.put("ct", type);
        if (part.mName != null) {
            values.put("name", new String(part.mName));
        }
        // A charset of 0 means none was given and is not stored.
        if (part.mCharset != 0) {
            values.put("chset", part.mCharset);
        }
        // Only these two types are kept as text in the row; every other part is written to the
        // file behind the part Uri.
        boolean text = type.equals("text/plain") || type.equals("application/smil");
        try {
            byte[] data = part.loadData(mContentResolver);
            if (text) {
                values.put("text", new EncodedStringValue(part.mCharset, data).getString());
            }
            Uri partUri = mContentResolver.insert(Uri.parse("content://mms/" + msgId + "/part"), values);
            if (!text) {
                OutputStream out = mContentResolver.openOutputStream(partUri);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            // Failing to read or write the data is reported as MmsException, but the rows inserted
            // so far remain.
            throw new MmsException("Failed to store part: " + e.getMessage());
        }
    }

    /**
     * Moves the stored message from to the box to (e.g. Telephony.Mms.Sent.CONTENT_URI).
     */
    public Uri move(Uri from, Uri to) throws MmsException {
        long msgId = ContentUris.parseId(from);
        // Only the inbox, sent and outbox Uris map to a msg_box value; any other target gives -1.
        int box = to.equals(Telephony.Mms.Inbox.CONTENT_URI) ? 1 : to.equals(Telephony.Mms.Sent.CONTENT_URI) ? 2
                : to.equals(Telephony.Mms.Outbox.CONTENT_URI) ? 4 : -1;
        if (msgId == -1 || box == -1) {
            throw new MmsException("Cannot move " + from + " to " + to);
        }
        ContentValues values = new ContentValues(1);
        values.put("msg_box", box);
        mContentResolver.update(from, values, null, null);
        // The row keeps its id, so the new Uri is the target box Uri with that same id.
        return ContentUris.withAppendedId(to, msgId);
    }

    /**
     * Rebuilds a stored m-notification-ind from its pdu row.
     */
    public GenericPdu load(Uri uri) throws MmsException {
        PduHeaders headers = new PduHeaders();
        Cursor c = mContentResolver.query(uri, null, null, null, null);
        try {
            if (c == null || !c.moveToFirst()) {
                throw new MmsException("Bad uri: " + uri);
            }
            for (int i = 0; i < FIELDS.length; i++) {
                int column = c.getColumnIndex(COLUMNS[i]);
                // Null columns are skipped, so those fields keep the PduHeaders defaults.
                if (c.isNull(column)) {
                    continue;
                }
                if (i < OCTETS) {
                    headers.setOctet(c.getInt(column), FIELDS[i]);
                } else if (i < LONGS) {
                    headers.setLongInteger(c.getLong(column), FIELDS[i]);
                } else {
                    headers.setTextString(c.getString(column).getBytes(), FIELDS[i]);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Only rows of type 130 are rebuilt; anything else throws.
        if (headers.getOctet(140) != 130) {
            throw new MmsException("Not a notification: " + uri);
        }
        return new NotificationInd(headers);
    }

    /**
     * Pending downloads due by dueTime that have not failed for good (columns msg_id, msg_type,
     * err_type).
     */
    public Cursor getPendingMessages(long dueTime) {
        // The due time is bound as an argument, and the results are sorted with the earliest due
        // first.
        return mContentResolver.query(Uri.parse("content://mms-sms/pending"), null,
                "err_type < 10 AND due_time <= ?", new String[] { String.valueOf(dueTime) }, "due_time");
    }
}
