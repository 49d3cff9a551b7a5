/*
 * Keeps the header fields of one PDU in a map keyed by field code, with typed getters and setters
 * that cast the stored value back to its type. PduParser fills it, SendReq sets its defaults, and
 * PduPersister copies it to and from provider rows. Absent fields read as 0 for octets, -1 for
 * longs and null for the rest. PduPersister relies on these defaults to tell unset fields apart.
 * To, Cc and Bcc are growable lists so that repeated headers can be appended one at a time.
 */
package com.galnovel.tx.mms.pdu;

import com.galnovel.tx.mms.InvalidHeaderValueException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Header fields by their code (OMA MMS encapsulation, e.g. 137 From, 151 To). A field holds an
 * octet (Integer), a long, a text string (byte[]), an EncodedStringValue, or a list of them
 * (To, Cc, Bcc).
 */
public class PduHeaders {
    /**
     * A TreeMap keeps fields in ascending code order; each key's value type depends on which
     * setter stored it.
     */
    final TreeMap<Integer, Object> mHeaderMap = new TreeMap<Integer, Object>();

    public int getOctet(int field) {
        Integer value = (Integer) mHeaderMap.get(field);
        // 0 stands for absent, so an octet really set to 0 cannot be told apart from a missing
        // one.
        return value == null ? 0 : value;
    }

    public void setOctet(int value, int field) throws InvalidHeaderValueException {
        // Rejects anything outside one unsigned octet; for example 256 throws and leaves the field
        // unchanged.
        if (value < 0 || value > 255) {
            throw new InvalidHeaderValueException("Invalid octet value: " + value);
        }
        mHeaderMap.put(field, value);
    }

    public long getLongInteger(int field) {
        Long value = (Long) mHeaderMap.get(field);
        // -1 marks an absent long, which PduPersister.persist skips.
        return value == null ? -1 : value;
    }

    public void setLongInteger(long value, int field) {
        mHeaderMap.put(field, value);
    }

    public byte[] getTextString(int field) {
        return (byte[]) mHeaderMap.get(field);
    }

    public void setTextString(byte[] value, int field) {
        mHeaderMap.put(field, value);
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        return (EncodedStringValue) mHeaderMap.get(field);
    }

    public void setEncodedStringValue(EncodedStringValue value, int field) {
        mHeaderMap.put(field, value);
    }

    @SuppressWarnings("unchecked")
    public EncodedStringValue[] getEncodedStringValues(int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        // Returns a new array on each call, or null when the field was never set or was set to
        // null.
        return list == null ? null : list.toArray(new EncodedStringValue[list.size()]);
    }

    public void setEncodedStringValues(EncodedStringValue[] value, int field) {
        // The array is copied into a growable ArrayList, because Arrays.asList alone is fixed-size
        // and appendEncodedStringValue could not add to it.
        mHeaderMap.put(field, value == null ? null : new ArrayList<EncodedStringValue>(Arrays.asList(value)));
    }

    @SuppressWarnings("unchecked")
    public void appendEncodedStringValue(EncodedStringValue value, int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        // The first append for a field creates and stores its list; later appends add to that same
        // list.
        if (list == null) {
            list = new ArrayList<EncodedStringValue>();
            mHeaderMap.put(field, list);
        }
        list.add(value);
    }
}
