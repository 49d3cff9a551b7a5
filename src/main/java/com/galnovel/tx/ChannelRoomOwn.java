/*
 * Shows the channel-creation screen, whose message text ends in a tappable span that starts a send
 * intent prefilled with a recipient, a subject carrying the user's ID, and a body. onCreate builds
 * the intent first. It then wraps a listener that starts it in IntentSpan and attaches that span
 * to the text view. LinkMovementMethod is what lets the span receive taps.
 */
package com.galnovel.tx;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.galnovel.tx.activity.BaseActivity;

public class ChannelRoomOwn extends BaseActivity{
	private TextView channelEmail;
	
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.channel_create);
	    TxData txdata = (TxData)getApplication();
		channelEmail = (TextView)findViewById(R.id.channel_create_email_content);
		
		SpannableString spn = new SpannableString(getString(R.string.msg_channel_create_email));
		final Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] sendmail= {getString(R.string.msg_channel_create_email_addr)};
		// The message/rfc822 type limits the chooser to apps that handle mail messages.
		mailIntent.setType("message/rfc822");
		mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,sendmail);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "ID:"+txdata.getUserID()+" " + getString(R.string.msg_channel_create_email_title));
        mailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_channel_create_content2));
        // Only the text from character offset 27 to the end of the string responds to taps.
        spn.setSpan(new IntentSpan(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				startActivity(mailIntent);
			}	    	
        }), 27, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
   
		channelEmail.setText(spn);
		// Without this movement method the TextView does not route taps to ClickableSpan.onClick.
		channelEmail.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Forwards span taps to the listener given at construction, so the caller decides what a tap
	 * does.
	 */
	public class IntentSpan extends ClickableSpan {
	    private final View.OnClickListener listener;

	    public IntentSpan(View.OnClickListener listener) {
	      this.listener = listener;
	    }
	    
	    @Override  
        public void onClick(View widget) {
	    	listener.onClick(widget);
	    }
	}
}
