/*
 * Renders MessageItem messages as a chat-style list with a date header, an optional notice icon
 * and a text bubble in each row. Sizes come from the screen width and height passed to the
 * constructor, and TextBubbleMeasure derives its limits from the same fields. getView reuses rows
 * through SecretaryViewHolder and tags the icon and content views with the MessageItem, so the
 * click and long-click listeners can find it. It then calls bindDateHeader with the previous row's
 * date, then layoutBubble, then bindContent. setItems swaps the list and refreshes the view.
 */
package app.secretary;

import android.graphics.Paint;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.chat.support.DateUtils2;
import app.chat.support.ScreenAdapter;
import app.chat.view2.WebLinkMovement;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.util.StringHelper;

import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;

public class SecretaryAdapter extends BaseAdapter {

	public LayoutInflater inflater;
	public ArrayList items; // message items;
	public SecretaryListViewActivity activity;
	public View.OnClickListener clickListener;
	public View.OnLongClickListener longClickListener;
	public int width, height;
	public int bubblePadding, gutter;
	
	public SecretaryAdapter(ArrayList items, SecretaryListViewActivity activity, int width, int height) {
		this.items = items;
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.width = width;
		this.height = height;
		// Both spacings come from the width; for example, a width of 480 gives (int) 9.0 = 9.
		this.bubblePadding = this.gutter = (int) (width * 0.01875f);
	}
	
	/**
	 * notifyDataSetChanged makes the list view rebind its rows against the new list.
	 */
	public void setItems(ArrayList items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	public void setLongClickListener(View.OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	/**
	 * items must not be null here, because size() is called on it directly.
	 */
	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SecretaryViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(ResourceIdsGroupG.secretaryItemLayout, null);
			holder = new SecretaryViewHolder();
			holder.dateContainer = (RelativeLayout) convertView.findViewById(ResourceIds2.secretaryDateContainer);
			holder.dateText = (TextView) convertView.findViewById(ResourceIds2.secretaryDateText);
			holder.contentText = (TextView) convertView.findViewById(ResourceIds2.secretaryContent);
			// The long-click listener is attached only when a row is inflated, so
			// setLongClickListener has to be called before rows are created to reach them.
			holder.contentText.setOnLongClickListener(longClickListener);
			holder.statusIcon = (TextView) convertView.findViewById(ResourceIds2.secretaryNoticeIcon);
			holder.bubble = (RelativeLayout) convertView.findViewById(ResourceIds2.secretaryBubble);
			convertView.setTag(holder);
		}
		else{
			holder = (SecretaryViewHolder) convertView.getTag();
		}
		MessageItem item = (MessageItem) items.get(position);
		// Shows the system notice icon for the message type, if it has one.
		int icon;
		holder.statusIcon.setOnClickListener(activity);
		// The tag holds the MessageItem, so the click listener can tell which message's icon was
		// tapped.
		holder.statusIcon.setTag(item);
		holder.statusIcon.setOnClickListener(clickListener);
		// -1 means the type has no notice icon. Any other value is a string resource id, shown as
		// the icon's text.
		icon = SecretaryAlarms.getNoticeIconRes(item.messageType);
		if (icon == -1) {
			holder.statusIcon.setVisibility(View.GONE);
		}
		else {
			holder.statusIcon.setText(icon);
			holder.statusIcon.setVisibility(View.VISIBLE);
		}
		holder.contentText.setTag(item);
		// The first row passes an empty previous date, so it always gets a header.
		if (position == 0) {
			bindDateHeader(item.date, holder, "");
		}
		else {
			MessageItem previousItem = (MessageItem) items.get(position - 1);
			bindDateHeader(item.date, holder, previousItem.date);
		}
		
		layoutBubble(holder, item);
		bindContent(holder, item);
		
		return convertView;
	}
	public final void bindContent(SecretaryViewHolder holder, MessageItem item) {
		 // Type 181 content is parsed as HTML and its links get the secretary link colour; other
		 // types are shown as plain text. Both use WebLinkMovement for link handling.
		 if (181 == item.messageType) {
			 holder.contentText.setMovementMethod(WebLinkMovement.getInstance(activity));
			 holder.contentText.setLinkTextColor(activity.getResources().getColor(ColorRes.secretaryLink));
			 holder.contentText.setText(Html.fromHtml(item.getContent()));
		 } else {
			 holder.contentText.setMovementMethod(WebLinkMovement.getInstance(activity));
			 holder.contentText.setText(item.getContent());
		 }
	}
	
	/**
	 * Bind date header to convertView.
	 * @param holder view holder
	 */							  
	public final void bindDateHeader(String itemDate, SecretaryViewHolder holder, String lastDate) {
		if (StringHelper.isEmpty(lastDate)) {
			holder.dateContainer.setVisibility(View.VISIBLE);
			holder.dateText.setText(DateUtils2.formatDateTimeUs(itemDate, activity));
		} else {
			int minuteFrequent = 5; // show date every 5 minutes
			// The header repeats once at least 5 minutes separate a message from the one above.
			// For example, previous 10:00 and current 10:04 hides it, while 10:05 shows it.
			if (DateUtils2.minutesBetweenDateTimes(lastDate, itemDate) >= minuteFrequent) {
				holder.dateContainer.setVisibility(View.VISIBLE);
				holder.dateText.setText(DateUtils2.formatDateTimeUs(itemDate, activity));
			} else {
				holder.dateContainer.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Get item height and width for drawing the background bubble.
	 */
	public final void layoutBubble(SecretaryViewHolder holder, MessageItem item) {
		TextPaint tp = holder.contentText.getPaint();
		TextBubbleMeasure measurer = new TextBubbleMeasure();
		measurer.measure(item.getContent(), tp);
		
		// This replaces the width measure() computed, so the bubble becomes maxWidth plus
		// bubblePadding. With width 480 that is 320 + 9 = 329, and the text area below is 329 − 9
		// = 320.
		measurer.bubbleWidth = measurer.maxWidth + bubblePadding;
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setMargins(gutter, 0, 0, 0);
		holder.bubble.setLayoutParams(layout);

		holder.bubble.setBackgroundResource(ResourceIds.secretaryBubbleBackground);
		// the text area is the bubble width minus the left margin
		RelativeLayout.LayoutParams layout2 = new RelativeLayout.LayoutParams((int)(measurer.bubbleWidth - gutter), ViewGroup.LayoutParams.WRAP_CONTENT);
		holder.contentText.setLayoutParams(layout2);
	}
										  
	public class SecretaryViewHolder {
		public RelativeLayout dateContainer;
		public TextView  dateText;
		public TextView  contentText;
		public TextView  statusIcon;
		public RelativeLayout bubble;
	}
	
	/**
	 * Field initializers read the adapter's current width and height, and layoutBubble creates a
	 * new instance on every call.
	 */
	public class TextBubbleMeasure {
		
		
		/**
		 * Integer division happens first, so width 480 gives minWidth 96 × 2 = 192 and maxWidth
		 * 160 × 2 = 320.
		 */
		public int minWidth = width / 5 * 2;
		public int maxWidth = width / 3 * 2;
		/**
		 * This is about one twenty-fourth of the width, roughly 20 for width 480.
		 */
		public int padding = (int) (width * 0.041666666667f);
		public float textWidth = 0;
		public float bubbleWidth = 0;
		public int lineHeight = 0;
		public void measure(String plainText, Paint p) {
			// calculate line heights
			int firstLineHeight = (int) (height * 0.04875f);
			// Line heights scale with screen height; height 800 gives a first line of 39 and later
			// lines of 30.
			int subLineHeight = (int) (height * 0.0375f);
			textWidth = p.measureText(plainText);
			
			// measure bubble's width and height
			if (plainText.contains("\n")) { // check multiline text
				// Text with a line break takes the full maxWidth. Its height is the first line
				// plus one subLineHeight per extra line counted by ScreenAdapter.countLines, so 3
				// lines at height 800 give 39 + 2 × 30 = 99.
				bubbleWidth = maxWidth;
				lineHeight = (ScreenAdapter.countLines(plainText, ScreenAdapter.scaleHeight(33.0f, width), 
						p, (int) (bubbleWidth - (int) (width * 0.004166667f))) - 1) * subLineHeight + firstLineHeight;
			} else {
				// Short single-line text is widened to minWidth plus padding, so small messages
				// keep a minimum bubble size.
				if (textWidth < minWidth) {
					bubbleWidth = minWidth + padding;
					lineHeight = firstLineHeight;
					
				} else if (textWidth > maxWidth) {
					bubbleWidth = maxWidth;
					lineHeight = (ScreenAdapter.countLines(plainText, ScreenAdapter.scaleHeight(33.0f, width), 
							p, (int) (bubbleWidth - (int) (width * 0.004166667f))) - 1) * subLineHeight + firstLineHeight;
				} else {
					// Mid-length text gets its own width plus padding, capped at maxWidth plus
					// padding. With padding 20 and maxWidth 320, a text width of 250 gives 270,
					// while 310 gives 340.
					bubbleWidth = (textWidth + padding > maxWidth) ? (maxWidth + padding) : (textWidth + padding);
					lineHeight = firstLineHeight;
				}
			}
		}
	}
}
