/*
 * Shows one contact in one of four modes chosen by the addresspage extra: contact info, contact
 * info offering an add button, adding an address-book entry, or editing one. onCreate reads the
 * mode and the parcelled TX from the launching intent, picks the layout, finds the views and sets
 * this activity as the click listener. onClick then dispatches on view ID to place a call, open a
 * chat in SingleMsgRoom, save through ContactAPI, or reopen this activity in add mode. The
 * activity registers itself with TxData on creation and removes itself on destroy.
 */
package com.galnovel.tx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.tx.activity.BaseActivity;
import com.galnovel.tx.contact.Contact;
import com.galnovel.tx.contact.ContactAPI;
import com.galnovel.tx.contact.Phone;
import com.galnovel.tx.contact.TX;
import com.galnovel.tx.utils.Utils;

import java.util.ArrayList;

public class ContactslInfoActivity extends BaseActivity implements View.OnClickListener{
	private TextView contactsName;
	private TextView contactsPhone;
	private Button invateTxBtn;
	private TextView backBtn;
	private EditText addBookName;
	private EditText addBookPhone;
	private Button okButton;
	private Button cannelButton;
	private RelativeLayout calllayout;
	private RelativeLayout newChatlayout;
	private TextView invite_friend_content;
	private TextView info_title;
	
	public ContactAPI api; 
	/**
	 * Mode taken from the addresspage extra, 0 (CONTACTSINFO) when absent; it decides both the
	 * layout and what the OK and invite buttons do.
	 */
	private int pageState = 0;
	
	/**
	 * Extra keys shared with callers and with SingleMsgRoom.
	 */
	public static final String threadId = "threadId";
	public static final String addresspage = "addresspage";
	public static final String conInfoTx = "coninfotx";
	/**
	 * Values of the addresspage extra.
	 */
	public static final int CONTACTSINFO = 0;
	public static final int ADDANDRESSBOOK = 1;
	public static final int TCARDANDRESSBOOK = 2;
	public static final int EDITANDRESSBOOK = 3;
	
	TxData txdata;
	TX tx;
	/**
	 * The launching intent, kept so onClick can read its threadId extra later.
	 */
	Intent intent;
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			this.finish();
			break;
		case R.id.call_layout:
			// ACTION_CALL places the call directly instead of opening the dialer.
			Uri uri = Uri.parse("tel:"+tx.phone);
			Intent callIntent = new Intent(Intent.ACTION_CALL,uri);
			startActivity(callIntent);
			break;
		case R.id.con_info_call_phone:
			Uri callPhoneUri = Uri.parse("tel:"+tx.phone);
			Intent callPhoneIntent = new Intent(Intent.ACTION_CALL, callPhoneUri);
			startActivity(callPhoneIntent);
			break;
		case R.id.msg_layout:
			
			// threadId travels as an int extra, is widened to long here and narrowed back when
			// forwarded; it is 0 when the extra is absent.
			long thredId = intent.getIntExtra(threadId,0);
			Intent chatIntent = new Intent(this,SingleMsgRoom.class);
			chatIntent.putExtra("tx", tx)
					.putExtra(threadId, (int)thredId);
			startActivity(chatIntent);
			
			break;
		case R.id.create_fir_message:
			long fireThreadId = intent.getIntExtra(threadId,0);
			Intent fireChatIntent = new Intent(this,SingleMsgRoom.class);
			fireChatIntent.putExtra("tx", tx)
					.putExtra(threadId, (int)fireThreadId);
			startActivity(fireChatIntent);
			break;
		case R.id.addressbook_ok:

			// Edit mode saves the fields to the contact of tx. Both fields must be non-empty,
			// otherwise nothing happens and the page stays open.
			if(pageState == ContactslInfoActivity.EDITANDRESSBOOK){
				String name = addBookName.getText().toString();
				String phone = addBookPhone.getText().toString();
				if(!"".equals(name) && !"".equals(phone)){
					// The ID from tx.contacts_person_id tells updata which existing contact to
					// change, and the phone keeps the type tx already had, so edit mode needs a
					// non-null tx.
					Contact con = new Contact(this);
					con.setDisplayName(name);
					ArrayList<Phone> phones = new ArrayList<Phone>();
					Phone p = new Phone(phone, tx.phone_type);
					p.setNumber(phone);
					phones.add(p);
					con.setPhone(phones);
					con.setId("" + tx.contacts_person_id);
					api.updata(con);
					Toast.makeText(this, R.string.add_addressbook_succee, Toast.LENGTH_LONG).show();
					Utils.hideSoftInput(this, this);
					this.finish();
				}
			}else{
			    // 在这里处理添加地址簿相关的操作
				String name = addBookName.getText().toString();
				String phone = addBookPhone.getText().toString();
				if(!"".equals(name) && !"".equals(phone)){
					Contact con = new Contact(this);
					con.setDisplayName(name);
					ArrayList<Phone> phones = new ArrayList<Phone>();
					// A new entry gets a Phone with no explicit type.
					Phone p = new Phone();
					p.setNumber(phone);
					phones.add(p);
					con.setPhone(phones);
					api.insert(con);
					// 向数据库添加tx
			        String [] cType = api.getIDAndNameByPhone(phone);
			        if(cType != null){
			        	TX newTX = new TX();
			    		if (!Utils.isNull(cType[0])) {
			    			newTX.contacts_person_id = Integer.parseInt(cType[0]);
			    		}
			    		newTX.contacts_person_name = name;
			    		newTX.phone = phone;
			    		txdata.addTX(newTX);
			    		TX.saveTXtoDB(newTX,getContentResolver());
			        }
					Toast.makeText(this, R.string.add_addressbook_succee, Toast.LENGTH_LONG).show();
					// 隐藏软键盘
					Utils.hideSoftInput(this, this);
					this.finish();
				}
			}
			break;
		case R.id.addressbook_cannel:
			Utils.hideSoftInput(this, this);
			this.finish();
			break;
		case R.id.invite_friend_invite_btn:
			// In TCARDANDRESSBOOK mode this button is labelled as add, so it closes this page and
			// reopens the activity in ADDANDRESSBOOK mode with the same TX, which prefills the
			// name and phone.
			if(pageState == TCARDANDRESSBOOK){
				this.finish();
				Intent addIntent = new Intent(ContactslInfoActivity.this,ContactslInfoActivity.class);
				addIntent.putExtra(conInfoTx, tx);
				addIntent.putExtra(addresspage, ADDANDRESSBOOK);
				startActivity(addIntent);
				break;
			}
			// Otherwise the chat opens with the invitation text passed as pushstr.
			String pushstr = getResources().getString(R.string.invate_liaoliao);
			long threadIds = intent.getIntExtra(threadId, 0);
			// This local intent shadows the field, which is why the threadId extra is read on the
			// line before it.
			Intent intent = new Intent(this,SingleMsgRoom.class);
			intent.putExtra("tx", tx);
			intent.putExtra(threadId, (int)threadIds);
			intent.putExtra("pushstr", pushstr);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TxData.addActivity(this);
		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		txdata = (TxData)this.getApplication();
		
		intent = getIntent();
		pageState = intent.getIntExtra(addresspage, 0);
		
		// May be null; both info modes read tx.phone and tx.contacts_person_name below, so they
		// need this extra.
		tx = intent.getParcelableExtra(conInfoTx);
		
		if (pageState == CONTACTSINFO || pageState == TCARDANDRESSBOOK) {
			setContentView(R.layout.contacts_info);
		}else if(pageState == ADDANDRESSBOOK || pageState == EDITANDRESSBOOK){
			setContentView(R.layout.add_addressbook);
			addBookName = (EditText) this.findViewById(R.id.addressbookname);
			addBookPhone = (EditText) this.findViewById(R.id.addressbookphone);
			okButton = (Button) findViewById(R.id.addressbook_ok);
			cannelButton = (Button) findViewById(R.id.addressbook_cannel);
			backBtn = (TextView)this.findViewById(R.id.back_btn);
			info_title = (TextView)this.findViewById(R.id.ad_tuixin_info_title);
			
			// On a plain add launch tx is null and the fields stay empty; the title switches to
			// the edit wording only when both prefilled values are non-empty.
			if(tx != null){
				addBookName.setText(tx.contacts_person_name);
				addBookPhone.setText(tx.phone);
				if(!Utils.isNull(addBookName.getText().toString()) && !Utils.isNull(addBookPhone.getText().toString())){
					info_title.setText(getResources().getString(R.string.msg_menu_edit_content));
				}
			}
		}
		api = ContactAPI.getAPI();
		if (pageState == CONTACTSINFO) {
			backBtn = (TextView)this.findViewById(R.id.back_btn);
			contactsName = (TextView)this.findViewById(R.id.con_info_user_name);
			invateTxBtn = (Button)this.findViewById(R.id.invite_friend_invite_btn);
			contactsPhone = (TextView)this.findViewById(R.id.con_info_user_phone);
			calllayout = (RelativeLayout)this.findViewById(R.id.call_layout);
			newChatlayout = (RelativeLayout)this.findViewById(R.id.msg_layout);
			
			contactsPhone.setText(tx.phone);
			contactsName.setText(tx.contacts_person_name);
			
			backBtn.setOnClickListener(this);//返回按钮的处理
			invateTxBtn.setOnClickListener(this);
			calllayout.setOnClickListener(this);
			newChatlayout.setOnClickListener(this);
		}else if(pageState == TCARDANDRESSBOOK){
			backBtn = (TextView)this.findViewById(R.id.back_btn);
			contactsName = (TextView)this.findViewById(R.id.con_info_user_name);
			invateTxBtn = (Button)this.findViewById(R.id.invite_friend_invite_btn);
			contactsPhone = (TextView)this.findViewById(R.id.con_info_user_phone);
			calllayout = (RelativeLayout)this.findViewById(R.id.call_layout);
			newChatlayout = (RelativeLayout)this.findViewById(R.id.msg_layout);
			
			invite_friend_content = (TextView) this.findViewById(R.id.invite_friend_content);
			invite_friend_content.setVisibility(View.INVISIBLE);
			
			contactsPhone.setText(tx.phone);
			contactsName.setText(tx.contacts_person_name);
			invateTxBtn.setText(R.string.msg_menu_add_content);
			
			backBtn.setOnClickListener(this);//返回按钮的处理
			invateTxBtn.setOnClickListener(this);
			calllayout.setOnClickListener(this);
			newChatlayout.setOnClickListener(this);
		}else{
			okButton.setOnClickListener(this);
			cannelButton.setOnClickListener(this);
			backBtn.setOnClickListener(this);
			
		}
		
		
	}

	@Override
	protected void onDestroy() {
		// Unregisters from TxData before the superclass tears the activity down.
		TxData.popActivityRemove(this);
	    super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the page and is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ContactslInfoActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
