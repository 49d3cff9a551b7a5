/*
 * Started with the content URI of one stored MMS, it reads that message's row, address and parts
 * from the provider, builds a TXMessage from them and hands it to MmsSmsHandler as message code
 * 20. A row of type 130 takes another path: it is downloaded on a background thread and the
 * service stops once that ends. The handler is called directly rather than posted, so all work
 * except the download runs inside onStart. Each path that completes ends with stopSelf(startId),
 * which stops the service only if no later start is pending.
 */
package com.galnovel.tx.mms;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.sms.MmsSmsHandler;
import com.galnovel.tx.sms.Telephony;
import com.galnovel.tx.utils.BLog;

import java.util.Calendar;

public class TransactionService extends Service {
    private static final String TAG = "TransactionService";
    /**
     * Built anew on every onStart; nothing outside onStart uses it.
     */
    private MmsSmsHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handler = new MmsSmsHandler(this);
        Uri uri = intent.getData();
        Log.i(TAG, "uri is:" + uri);
        // The message id is the last path segment, e.g. a URI ending in "/42" gives 42; a
        // non-numeric segment throws NumberFormatException before any query.
        int msgId = Integer.parseInt(uri.getLastPathSegment());
        // Thread id and subject of this message's row; with no row, threadId stays -1 and the
        // subject stays empty.
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        int threadId = -1;
        String msg_subject = "";
        if (c != null && c.moveToFirst()) {
            threadId = c.getInt(c.getColumnIndex("thread_id"));
            msg_subject = c.getString(c.getColumnIndex("sub"));// subject
            // 还是通知(m-notification-ind)：先从彩信中心取来，存入收件箱的彩信由MMSObserver再交给这里
            if (c.getInt(c.getColumnIndex("m_type")) == 130) {
                // Closed here because the close below is never reached after this early return.
                c.close();
                final TXMessage ind = new TXMessage();
                ind.mmssmsId = msgId;
                // The download runs off the calling thread, and stopSelf waits until it ends; the
                // TXMessage carries only the message id.
                new Thread() {
                    public void run() {
                        try {
                            MmsUtils.downloadMms(uri, ind);
                        } catch (MmsException e) {
                            // A failed download is only logged, and the service still stops.
                            Log.e(TAG, "download failed", e);
                        }
                        stopSelf(startId);
                    }
                }.start();
                return;
            }
        }
        if (c != null) {
            c.close();
        }

        Cursor addrC = Telephony.Mms.Addr.query(getContentResolver(), null, msgId);
        String address = "";
        // With several address rows the last one wins; with none, address stays empty.
        if (addrC.moveToLast()) {
            address = addrC.getString(addrC.getColumnIndex("address"));// phone
                                                                       // num
        }
        addrC.close();

        Cursor partC = Telephony.Mms.Part.query(getContentResolver(), null, "mid=" + msgId, null);
        Uri[] parts = null;
        Bitmap bitmap = null;
        if (partC != null) {
            // Sized by the row count, so each row fills one slot in cursor order.
            parts = new Uri[partC.getCount()];
            int i = 0;
            boolean findImage = true;
            while (partC.moveToNext()) {
                String contentType = partC.getString(partC.getColumnIndex("ct"));
                parts[i] = Uri.parse(Telephony.Mms.Part.CONTENT_URI.toString() + "/"
                        + partC.getInt(partC.getColumnIndex("_id")));
                Log.i(TAG, "contentType is:" + contentType);
                // only the first image part becomes the preview bitmap
                if (findImage
                        && contentType != null
                        && (contentType.equals("image/png") || contentType.equals("image/jpg")
                                || contentType.equals("image/bmp")
                                || contentType.equals("image/gif") || contentType
                                .equals("image/jpeg"))) {
                    bitmap = MmsUtils.getMmsImage(parts[i]);
                    findImage = false;
                }
                i++;
            }
            partC.close();
        }
        int person_id = 0;
        ContactAPI api = ContactAPI.getAPI();
        api.setCr(getContentResolver());

        String tempNumber;
        // Only the last 11 characters go to the contact lookup, while the full address is kept in
        // the message.
        if (address != null && address.length() > 11) {
            tempNumber = address.substring(address.length() - 11);
        } else {
            tempNumber = address;
        }
        String personName = "";
        Log.d(TAG, "temp Number is:" + tempNumber);
        String[] nativeinfo = api.getIDAndNameByPhone(tempNumber);
        // When no contact matches, person_id stays 0 and personName stays empty.
        if (nativeinfo != null) {
            if (nativeinfo[0] != null) {
                person_id = Integer.parseInt(nativeinfo[0]);
            } // nativeinfo[0] 为联系人的注册ID
            if (nativeinfo[1] != null) {
                personName = nativeinfo[1];
            } else {// 如果联系人姓名为空，则直接给予号码
                // The fallback is the full address, not the trimmed lookup number.
                personName = address;
            }
            BLog.i(TAG, "personName is:" + address);
        }
        // Several fields set here are overwritten right after, including the send time, which is
        // taken again below.
        TXMessage txMsg = TXMessage.createMmsMsg(person_id, address, "", "", "", false,
                2, Calendar.getInstance().getTime()
                        .getTime());
        txMsg.msg_id = msgId;
        txMsg.mmssmsId = msgId;
        txMsg.msg_type = 7;
        txMsg.parts = parts;
        txMsg.contacts_person_name = personName;
        txMsg.bitmap = bitmap;
        txMsg.read_state = 10;// unread
        txMsg.uri = uri;
        txMsg.partner_id = -1L;
        txMsg.threadId = threadId;
        txMsg.msg_subject = msg_subject;
        txMsg.send_time = Calendar.getInstance().getTime().getTime();
        Message msg = handler.obtainMessage();
        msg.what = 20;
        Log.w(TAG, "txMsg is" + txMsg);
        Log.d(TAG, "personName is:" + txMsg.contacts_person_name);
        msg.obj = txMsg;
        // handleMessage runs synchronously, so the message is fully handled before stopSelf.
        this.handler.handleMessage(msg);
        stopSelf(startId);
    }

}
