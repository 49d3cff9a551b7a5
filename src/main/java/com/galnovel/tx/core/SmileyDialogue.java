package com.galnovel.tx.core;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galnovel.tx.R;

/**
 * The smiley selector dialogue 
 */
public class SmileyDialogue extends AlertDialog {
	
    private Message _returnMessage;
    private String[] _smileyNames;
    private int _emoticonwidth;
    private AdapterView.OnItemClickListener _itemClickListener;
    private AdapterView.OnItemSelectedListener _itemHoverListener;
    private SmileyParser _smileyParser;
    /**
     * Builds a grid whose column width matches the default smiley icon. Dismissing the dialog
     * sends _returnMessage to the given handler.
     */
    public SmileyDialogue(final Context context, final SmileyHandler handler) {
        super(context);
        _returnMessage = new Message();
                
        int icon = SmileyParser.getDefaultSmileyResource();
        // The width is read from the default smiley's intrinsic size, so one icon fills each
        // column.
        _emoticonwidth = context.getResources().getDrawable(icon).getIntrinsicWidth(); 
        
        LayoutInflater factory = LayoutInflater.from(context);
        View dialogView = factory.inflate(R.layout.smiley_dialog, null);                
        setView(dialogView);    
        GridView gridview = (GridView) dialogView.findViewById(R.id.smiley_gridview);
        
        gridview.setColumnWidth(_emoticonwidth);
        _smileyNames = context.getResources().getStringArray(R.array.default_smiley_texts);
        _smileyParser = new SmileyParser(context, R.array.default_smiley_texts, R.array.default_smiley_images);
        // A tap puts the smiley's text into the dismiss message, which the handler appends to
        // its edit box.
        _itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _returnMessage.getData().putString(SmileyHandler.SMILEY_KEY, _smileyNames[position]);
                dismiss();
            }
        };
                
        final SmileyAdapter adapter = new SmileyAdapter(context);
        gridview.setAdapter(adapter);
        gridview.setOnItemSelectedListener(_itemHoverListener);
        gridview.setOnItemClickListener(_itemClickListener);
        
        _returnMessage.setTarget(handler);
        // The message goes to the handler on every dismissal, whichever way the dialog is closed.
        setDismissMessage(_returnMessage);
        setTitle("");
    }



    /**
     * Item count follows _smileyNames. Items carry no data object or id; each view shows its
     * smiley and holds its position as a tag.
     */
    public class SmileyAdapter extends BaseAdapter {
        private Context mContext;
        
        public SmileyAdapter(Context c) {
            this.mContext = c;
        }
        
        public int getCount() {
            return _smileyNames.length;
        }
        
        public Object getItem( int position ) {
            return null;
        }
        
        public long getItemId( int position ) {
            return 0;
        }
        
        // create a new ImageView for each item referenced by the Adapter
        public View getView( int position, View convertView, ViewGroup parent ) {
            ImageView imgView;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imgView = new ImageView(mContext);
                // A new view gets a fixed 45x45 layout. A recycled view keeps the size and scale
                // type it already has.
                imgView.setLayoutParams(new AbsListView.LayoutParams(45, 45));
                imgView.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                imgView = (ImageView) convertView;
            }
            
            // The image and tag are set on every call because a recycled view still holds the
            // item it showed before.
            imgView.setImageResource(_smileyParser.getSmileyResource(position));
            imgView.setTag(position);
            return imgView;
        }        
    }
}
