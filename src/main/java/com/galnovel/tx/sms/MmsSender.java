package com.galnovel.tx.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galnovel.tx.message.TXMessage;
import com.galnovel.tx.mms.pdu.EncodedStringValue;
import com.galnovel.tx.mms.pdu.PduBody;
import com.galnovel.tx.mms.pdu.PduPart;
import com.galnovel.tx.mms.pdu.SendReq;
import com.galnovel.tx.mms.utils.MmsUtils;

/**
 * @purpose This class is interface to send MMS
 */
public final class MmsSender {
	private Context context;
	private final static String TAG = "MmsSender";
	/**
	 * Lazily created singleton. The context from the first call is kept, and later calls ignore
	 * their argument.
	 */
	private static MmsSender mmsSender = null;
	private MmsThread mmsThread;

	/**
	 * @purpose private constructor use getInstance()
	 * 
	 * @param context
	 *            get the context
	 */
	private MmsSender(Context context) {
		this.context = context;
		MmsUtils.init(context);
		mmsThread=new MmsThread(context);
		mmsThread.start();
	}

	/**
	 * @purpose get the MmsSender instance
	 * @param context
	 *            get the context
	 * @return an instance MmsSender
	 */
	public static MmsSender getInstance(Context context) {
		if (mmsSender == null) {
			mmsSender = new MmsSender(context);
		}
		return mmsSender;
	}

	/**
	 * @purpose send an MMS
	 * @param phoneNumbers
	 *            the addresses string array
	 * @param messageText
	 *            the message's subject
	 */
	public void sendMMS(final TXMessage txMsg,String[] phoneNumbers,String messageText,Uri dataUri) {
		String address = "";
		// Numbers are joined with ';' and the trailing ';' is cut off below, e.g. {"a","b"} gives
		// "a;b;" and then "a;b". An empty array makes that substring(0, -1) throw, so at least one
		// number is required.
		for (String item : phoneNumbers) {
			address = address.concat(item).concat(";");
		}
		long threadId=MmsUtils.getOrCreateThreadId(context, phoneNumbers);
		// The thread id is narrowed to int, so an id above Integer.MAX_VALUE would wrap.
		txMsg.threadId=(int) threadId;
		address = address.substring(0, address.length() - 1);

		SendReq sendReq = new SendReq();
		sendReq.setMessageClass("personal".getBytes());
		// Only the first extracted value becomes the subject.
		EncodedStringValue[] subject = EncodedStringValue
				.extract(messageText);
		if (subject != null && subject.length > 0) {
			sendReq.setSubject(subject[0]);
		}
		EncodedStringValue[] phoneNumbersStringValue = EncodedStringValue
				.extract(address);
		if (phoneNumbersStringValue != null) {
			for (int i = 0; i < phoneNumbersStringValue.length; i++) {
				sendReq.addTo(phoneNumbersStringValue[i]);
			}
		}

		PduBody body = new PduBody();
		// Create part
		PduPart part = new PduPart();
		
		// With a Uri, name and type come from that row's title and mime_type columns. Without one,
		// txMsg.partData is sent inline, labelled as a JPEG image.
		if (dataUri!=null) {
			part.setDataUri(dataUri);
			
			final Cursor cursor = context.getContentResolver().query(dataUri,new String[]{"title","mime_type"},null,null,null);
			if(cursor.moveToFirst()){
				part.setName(cursor.getString(cursor.getColumnIndex("title")).getBytes());//image file name
				part.setContentType(cursor.getString(cursor.getColumnIndex("mime_type")).getBytes());//mime_type
			}
			cursor.close();
			
		}else {
			part.setData(txMsg.partData);
			part.setName("image".getBytes());//image file name
			part.setContentType("image/jpg".getBytes());//mime_type
		}
		
		// 106 = UTF-8
		part.setCharset(106);
		// Add part to body
		body.addPart(part);
		sendReq.setBody(body);
		
		sendReq.setTxMsgId(txMsg.msg_id);
		sendReq.setTxMsg(txMsg);
		// Sending happens on mmsThread; this method only queues the request and the message.
		mmsThread.addPdu(sendReq);	
		mmsThread.addTxMsg(txMsg);
	}

	
	/**
	 * Deletes the Mms row whose _id is mmssmsId, then broadcasts the message whether or not a row
	 * was deleted.
	 */
	public void delMms(final TXMessage txMsg){
		context.getContentResolver().delete(Telephony.Mms.CONTENT_URI, "_id="+txMsg.mmssmsId, null);
		Intent intent = new Intent();
		intent.setAction("com.tuixin11.sms.delete.ok");
		intent.putExtra("txMsg", txMsg);
		context.sendBroadcast(intent);
		
	}
	
	/**
	 * Each message is deleted and broadcast separately.
	 */
	public void delMms(final TXMessage[] txMsg){
		for (TXMessage item: txMsg) {
			delMms(item);
		}
	}
}
