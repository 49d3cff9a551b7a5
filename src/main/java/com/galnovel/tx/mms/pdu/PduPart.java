/*
 * Holds one body part: a content type, an optional name and charset, and data given either inline
 * or as a Uri. PduParser fills the inline form, and PduPersister reads the package-private fields
 * and calls loadData when storing a part.
 */
package com.galnovel.tx.mms.pdu;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One body part: its content type, name and charset, and its data, given inline or as a Uri read
 * when the part is encoded or stored.
 */
public class PduPart {
    /**
     * The following three fields are package-private so that PduPersister can read them directly.
     */
    byte[] mContentType;
    byte[] mName;
    int mCharset;
    private byte[] mData;
    private Uri mDataUri;

    public void setContentType(byte[] contentType) {
        mContentType = contentType;
    }

    public void setName(byte[] name) {
        mName = name;
    }

    public void setCharset(int charset) {
        mCharset = charset;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public void setDataUri(Uri uri) {
        mDataUri = uri;
    }

    /**
     * Inline data wins whenever it is set; the Uri is opened only when no inline data is present.
     */
    byte[] loadData(ContentResolver resolver) throws IOException {
        if (mData != null) {
            return mData;
        }
        InputStream in = resolver.openInputStream(mDataUri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream on both success and failure.
            in.close();
        }
    }
}
