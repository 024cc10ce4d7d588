/*
 * Shows one page of emoji as a grid of views that are all inflated up front, one per code, and
 * wires each cell to edit a shared EditText. Tapping an emoji inserts its six-character escape at
 * the cursor, then rebuilds the whole text through toSpannable so that known escapes render as
 * inline images. Tapping a delete cell removes a whole escape when the six characters before the
 * cursor match one, or a single character otherwise. Image resources come from one of two
 * EmojiManager tables, chosen by comparing this page's code count with the portrait column count
 * and indexed by page offset.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.chat.support.EmojiManager;
import app.chat.toolbar.ChatEmojiPanel;
import resources.LayoutIds;
import app.resources.ResourceIds2;

/**
 * Every view is created in the constructor, and getView only hands back the stored view for a
 * position, so all three arrays stay parallel to emojiCodes.
 */
public class EmojiGridAdapter extends BaseAdapter {
    public Context context;
    public EditText inputView;
    public String[] emojiCodes;

    public EmojiManager emojiTable;
    public int screenWidth;
    public float scaleFactor;
    public int pageOffset;
    public View itemViews[];
    public RelativeLayout itemLayouts[];
    public ImageView itemImages[];
    public int screenHeight;

    /**
     * EmojiManager.init runs before getInstance, so the shared table is ready before any cell is
     * wired.
     */
    public EmojiGridAdapter(Context context, EditText inputView, String[] emojiCodes,
                            int screenWidth, int screenHeight, int pageOffset) {
        this.context = context;
        this.inputView = inputView;
        this.emojiCodes = emojiCodes;
        EmojiManager.init(context);
        emojiTable = EmojiManager.getInstance();
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Rounds the height above 800 to hundreds, so a 1280 height gives round(4.8) = 5 and a
        // scaleFactor of 50, while an 800 height gives 55.
        int tmp = Math.round((screenHeight - 800) / 100f);
        scaleFactor = (float) (55 - tmp);
        
       
        this.pageOffset = pageOffset;
        
        itemViews = new View[this.emojiCodes.length];
        itemLayouts = new RelativeLayout[emojiCodes.length];
        itemImages = new ImageView[this.emojiCodes.length];
        Log.i("ImageFaceAdapter", "relativeWidth = "+((int)(screenWidth/6.5) - 2)+
        		" relativeHeight = "+ (int)((scaleFactor/800)*screenHeight) + " sHeight = " + screenHeight);
       
      
        // Holds the number of codes on this page, not a column count; it is compared with
        // ChatEmojiPanel.portraitColumnCount to choose which resource table applies.
        final int columnCount = emojiCodes.length;
        for (int index=0; index<this.emojiCodes.length; index++) {
        	final String code = this.emojiCodes[index];
        	
        	itemViews[index] = LayoutInflater.from(this.context).inflate(LayoutIds.emojiItem, null);
        	itemLayouts[index] = (RelativeLayout)itemViews[index].findViewById(ResourceIds2.emojiItemLayout);
        	itemImages[index] = (ImageView)itemViews[index].findViewById(ResourceIds2.emojiItemImage);
        		// An empty code gets neither an image nor a click listener, so its cell stays
        		// blank and inert.
        		if (!"".equals(code)) {
        			if(ChatEmojiPanel.portraitColumnCount == columnCount){
        				// The table index is pageCount * pageOffset + index. If a portrait page
        				// holds 20 codes, cell 3 on page offset 2 reads resIdsFirst[43].
        				itemImages[index].setImageResource(EmojiManager.resIdsFirst[ChatEmojiPanel.portraitColumnCount * pageOffset + index]);
        			}else {
        				itemImages[index].setImageResource(EmojiManager.resIdsSecond[ChatEmojiPanel.landscapeColumnCount * pageOffset + index]);
        			}
        			
        			itemLayouts[index].setOnClickListener(new View.OnClickListener() {
        					public void onClick(View v) {
        						if (code.contains("delete")) {
        							int position = inputView.getSelectionStart();
        							Editable text = inputView.getText();
        							boolean isDel = false;
        							// Looks back six characters, the length of one escape, so that
        							// a whole emoji is deleted at once.
        							int start = position - 6;
        							if (start >= 0) {
        								String key = text.subSequence(start, 
        										position).toString();
        								for (String escapeKey : EmojiManager.unicodeEscapes) {
        									if (key.equals(escapeKey)) {
        										isDel = true;
        										break;
        									}
        								}
        							}
        							// A cursor at 0 deletes nothing. When the escape is not
        							// matched, only the character just before the cursor is
        							// removed.
        							if (position > 0) {
        								if (isDel) {
        									text.delete(start, position);
        								} else {
        									text.delete(position - 1, position);
        								}
        							}
        						} else {
        							Editable text = inputView.getEditableText();
        							int position = inputView.getSelectionStart();
        							// getSelectionStart is -1 when the field has no selection, so
        							// the insert is skipped.
        							if (position < 0)
        								return;
        							if ((position < 0) || (position > text.length())) {
        								return;
        							} else {        									
        								inputView.getText().insert(position, code);
        								// Replacing the text with a fresh spannable re-renders
        								// every escape in the field, not only the new one. setText
        								// moves the cursor, which is why the selection is restored
        								// on the next line.
        								inputView.setText(toSpannable(inputView.getText().toString()));
        								inputView.setSelection(position+6); //6---->length of one Emoji facial expression
        								inputView.invalidate();
        							}
        						}
        					}
        				});
        		}
        }
    }
       
    /**
     * Scans for the literal backslash-u-e prefix and takes six characters from each hit. Escapes
     * found in escapeToResId become bottom-aligned ImageSpans, and unknown ones are left as plain
     * text. For "hi" followed by one known escape, the span covers 2 to 8 and the next search
     * starts at 8.
     */
    public final SpannableString toSpannable(String text) {
        SpannableString str = new SpannableString(text);
        int index = 0;
        int startIndex = -1;
        try{
            while(index < text.length()){
                startIndex = text.indexOf("\\ue",index);
                // When indexOf returns -1, startIndex is -1 and the loop breaks on the next check.
                // A prefix that sits fewer than six characters from the end makes substring throw,
                // and the catch below ends the scan.
                index = startIndex + 6;
                if(startIndex != -1 && index != -1){
                    String unicode = text.substring(startIndex,index);
                    Integer  resId = null;
                    if(unicode != null && EmojiManager.escapeToResId.containsKey(unicode)){
                      resId= (Integer)EmojiManager.escapeToResId.get(unicode);
                      str.setSpan(new ImageSpan(context , resId.intValue(),DynamicDrawableSpan.ALIGN_BOTTOM ), startIndex, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }  
                    continue;
                }
                break;
            }
          
        } catch (Exception exception){
            // keep the spans built so far
        }
        return str;
    }

	@Override
	public int getCount() {
		return emojiCodes.length;
	}

	@Override
	public Object getItem(int position) {
		return emojiCodes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The prebuilt view for this position is always used, whatever convertView is passed
		// in.
		if(convertView != itemViews[position]){
			convertView = itemViews[position];
		}
		return convertView;
	}
}
