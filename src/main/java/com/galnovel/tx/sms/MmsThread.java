/*
 * Runs a single background worker that sends queued MMS PDUs one at a time. addPdu adds a PDU to
 * the shared queue and wakes run. When the queue is empty, run ends MMS connectivity and waits.
 * For each PDU, run opens connectivity, composes the bytes, saves the PDU to the outbox and posts
 * it to the service center. On HTTP 200 it moves the stored PDU to the sent box and broadcasts
 * success with updated stats; any other status or caught exception broadcasts failure. setTxData
 * must be called before the first PDU is taken, because run uses the static txData for every PDU.
 */
package com.galnovel.tx.sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galnovel.tx.TxData;
import com.galnovel.tx.message.MsgStat;
import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.MmsException;
import com.galnovel.tx.mms.pdu.GenericPdu;
import com.galnovel.tx.mms.pdu.PduComposer;
import com.galnovel.tx.mms.pdu.PduPersister;
import com.galnovel.tx.mms.utils.MmsUtils;
import com.galnovel.tx.utils.BLog;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MmsThread extends Thread {

    /**
     * FIFO queue shared by addPdu callers and the worker; it is also the monitor for
     * wait/notifyAll, so every access goes through a lock on it.
     */
    private LinkedList<GenericPdu> mmsPool = new LinkedList<GenericPdu>();

    private Context context;

    private MmsSetting mmsSetting;

    private static TxData txData;

    private static final String TAG = "MmsThread";

    public MmsThread(Context context) {
        this.context = context;
        // Supplies the service center address, the proxy flag, the proxy host and the proxy port
        // for each HTTP post in run.
        mmsSetting = new MmsSetting(context, null);
    }

    private Map<String, TXMessage> txMap = new HashMap<String, TXMessage>();

    public void run() {
        while (true) {
            GenericPdu pdu;
            // Only taking a PDU off the queue holds the lock, so addPdu does not wait for a send.
            synchronized (mmsPool) {
                // With only this thread taking PDUs, ending connectivity here releases the channel
                // only once the queue is drained; after a wake-up or an interrupt, continue
                // re-checks the size rather than assuming a PDU is there.
                if (mmsPool.size() == 0) {
                    try {
                        MmsUtils.endMmsConnectivity();
                        Log.i(TAG, "close mms chanel");
                        mmsPool.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "InterruptedException");

                        e.printStackTrace();
                    }
                    continue;
                }
                pdu = mmsPool.removeFirst();
            }

            TXMessage txMsg = pdu.getTxMsg();
            MsgStat ms = MsgStat.tmToms(txMsg);
            // Stats are recorded before any send attempt; on success the same MsgStat is filled
            // with the sent fields and recorded again.
            txData.addMsgstats(ms, true, true);
            Log.d(TAG, "txMsg is" + txMsg);
            // Stays 0 if a failure happens before the outbox row id is parsed, so such failure
            // broadcasts carry newId 0.
            int msgId = 0;
            try {
                int result = MmsUtils.beginMmsConnectivity();
                // For any other connectivity result, nothing is sent and nothing is broadcast, and
                // the loop moves on to the next PDU.
                if (result == MmsUtils.APN_ALREADY_ACTIVE
                        || result == MmsUtils.APN_REQUEST_STARTED) {
                    Log.i(TAG, "mms connect result is:" + result);
                    // Connectivity still being set up: give it time before sending
                    if (result == MmsUtils.APN_REQUEST_STARTED) {
                        sleep(5000);
                    }

                    byte[] pduByte = new PduComposer(context, pdu)
                            .make();

                    // The PDU is persisted before the post, so an outbox row exists whatever the
                    // HTTP outcome, and its URI gives the message id.
                    Uri pduDraftUri = PduPersister.getPduPersister(
                            context).persist(pdu,
                            Telephony.Mms.Outbox.CONTENT_URI);
                    Rsp rsp = HttpUtils.httpConnection(context, 10L, mmsSetting
                            .getServiceCenter(), pduByte,
                            HttpUtils.HTTP_POST_METHOD, mmsSetting.isProxySet(), mmsSetting
                                    .getProxyAddress(), mmsSetting
                                    .getProxyPort());

                    // The last path segment of the outbox URI becomes the id, so a URI ending in
                    // "/37" gives msgId 37; a non-numeric segment throws NumberFormatException,
                    // which is handled as a failure below.
                    msgId = Integer.parseInt(pduDraftUri
                            .getLastPathSegment());
                    txMsg.mmssmsId = msgId;

                    Log.d(TAG, "txMsg mmssmsId is:" + txMsg.mmssmsId);

                    // Only an exact 200 counts as sent; a status such as 500 leaves the PDU in the
                    // outbox and broadcasts failure.
                    if (rsp.getStatusCode() == 200) {

                        Uri pduUri = PduPersister.getPduPersister(
                                context).move(pduDraftUri,
                                Telephony.Mms.Sent.CONTENT_URI);
                        Log.i(TAG, "sent ok:" + pduUri.toString());
                        txMsg.send_time = Calendar.getInstance()
                                .getTime().getTime();

                        Intent intent = new Intent();
                        intent.setAction("com.tuixin11.sms.sent.ok");
                        // Limiting the broadcast to this app's package keeps txMsg from reaching
                        // receivers in other apps.
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("txMsg", txMsg);
                        intent.putExtra("newId", msgId);

                        context.sendBroadcast(intent);

                    	ms.read_state=1;
                    	ms.msg_date = txMsg.send_time; // 与短信一样为毫秒
                    	ms.wasme = true;
                    	ms.partner_display_name=txMsg.contacts_person_name;
                    	BLog.i(TAG, "addMsgstats mmsthread 2");
                    	txData.addMsgstats(ms, true, false);
                    } else {
                        Log.i(TAG, "mms send result is:"
                                + rsp.getStatusCode());
                        sendFailedBroadcast(txMsg, msgId);
                    }

                }
                Log.i(TAG, "mms thread execute finish");
            } catch (NumberFormatException e) {
                sendFailedBroadcast(txMsg, msgId);
                e.printStackTrace();
            } catch (IOException e) {
                sendFailedBroadcast(txMsg, msgId);
                e.printStackTrace();
            } catch (MmsException e) {
                sendFailedBroadcast(txMsg, msgId);
                e.printStackTrace();
            } catch (InterruptedException e) {
                sendFailedBroadcast(txMsg, msgId);
                e.printStackTrace();
            }
        }
    }

    /**
     * May be called from any thread; notifyAll wakes run if it is waiting on the empty queue.
     */
    public void addPdu(GenericPdu pdu) {
        synchronized (mmsPool) {
            mmsPool.add(pdu);
            mmsPool.notifyAll();
        }
    }

    public void addTxMsg(TXMessage txMsg) {
        // Keyed by the decimal string of msg_id, so a later message with the same id replaces the
        // earlier one.
        txMap.put(String.valueOf(txMsg.msg_id), txMsg);
    }

    /**
     * Sets read_state to 0 and sends the same extras as the success broadcast, but under the
     * failure action.
     */
    private void sendFailedBroadcast(TXMessage txMsg, int msgId) {
        Intent intent = new Intent();
        txMsg.read_state = 0;
        intent.setAction("com.tuixin11.sms.sent.faield");
        intent.setPackage(context.getPackageName());
        intent.putExtra("txMsg", txMsg);
        intent.putExtra("newId", msgId);

        context.sendBroadcast(intent);
    }

    public static void setTxData(TxData txData) {
        MmsThread.txData = txData;
    }
}
