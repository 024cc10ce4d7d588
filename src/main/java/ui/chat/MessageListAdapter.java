/*
 * List adapter that draws ListRow items as an indented tree, each row showing either a plain title
 * or a link-enabled subtitle. The items list backs count, item and id lookups, while
 * secondaryItems is only stored and returned. keyword, flag and tag are fed to LinkSpanBuilder on
 * every bind, so changes take effect when rows are redrawn. Rows are recycled through a ViewHolder
 * kept as the view's tag.
 */
package ui.chat;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.ListRow;

import java.util.ArrayList;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import resources.LayoutIds;
import app.resources.ResourceIds3;

import app.ui.LinkSpanBuilder;

public class MessageListAdapter extends BaseAdapter {
	/**
	 * Raw list whose elements are cast to ListRow in getView; getCount dereferences it, so it must
	 * be non-null once the adapter is bound.
	 */
	public ArrayList items = null;
	public ArrayList secondaryItems = null;
	// 缩进
	public int indent;
	public Context context = null;
	/**
	 * Passed to every buildLinkSpan call; rows already on screen only pick up a new value when
	 * getView runs again for them.
	 */
	public String keyword = "";
	/**
	 * flag and tag go to LinkSpanBuilder.setLinkParams before each row's spans are built; the
	 * three-argument constructor sets them to false and empty.
	 */
	public boolean flag;
	public String tag = "";

	public MessageListAdapter(ArrayList items, ArrayList secondaryItems,
			Context context) {
		this.items = items;
		this.secondaryItems = secondaryItems;
		// indent is multiplied by depth + 1 for the icon's left margin, so group id 2 gives 20 * 3
		// = 60.
		this.indent = 20;
		this.context = context;
		this.flag = false;
		this.tag = "";

	}

	public MessageListAdapter(ArrayList items, ArrayList secondaryItems,
			Context context, boolean flag, String tag) {
		this.items = items;
		this.secondaryItems = secondaryItems;
		this.indent = 20;
		this.context = context;
		this.flag = flag;
		this.tag = tag;
	}

	public Context getContext() {
		return context;
	}

	public ArrayList getItems() {
		return items;
	}

	public ArrayList getSecondaryItems() {
		return secondaryItems;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// A null convertView means a fresh inflate and lookup of the five child views; otherwise
		// the holder stored on the recycled view is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater factory = LayoutInflater.from(context);
			view = factory.inflate(LayoutIds.message_list_item, null);
			holder.icon = (ImageView) view.findViewById(ResourceIds2.message_item_icon);
			holder.title = (TextView) view.findViewById(ResourceIds2.message_item_title);
			holder.subtitle = (TextView) view.findViewById(ResourceIds2.message_item_subtitle);
			holder.detail = (TextView) view.findViewById(ResourceIds2.message_item_detail);
			holder.badge = (ImageView) view.findViewById(ResourceIds2.message_item_badge);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		ListRow data = (ListRow) items.get(position);
		// The row's group id is used as its tree depth for indentation.
		int depth = data.getGroupId();
		holder.title.setText(data.getTitle());
		// Rows with a child count other than -1, or expandable rows, that are not checked get a
		// right margin of 10 here; all others get 0. The visibility set in this block is always
		// replaced further down, so only the margins from this step last.
		if ((data.getChildCount() != -1 || data.isExpandable())
				&& !data.isChecked()) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(indent * (depth + 1),
					holder.icon.getPaddingTop(), 10,
					holder.icon.getPaddingBottom());
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.icon.setLayoutParams(params);
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(indent * (depth + 1),
					holder.icon.getPaddingTop(), 0,
					holder.icon.getPaddingBottom());
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.icon.setLayoutParams(params);
			holder.icon.setVisibility(View.GONE);
		}

		// The badge marks checked rows and is reset to GONE otherwise because views are recycled.
		if (data.isChecked()) {
			holder.badge.setVisibility(View.VISIBLE);
		} else {
			holder.badge.setVisibility(View.GONE);
		}

		LinkSpanBuilder builder = LinkSpanBuilder.getInstance(context);
		builder.setLinkParams(tag, flag);
		// Rows at positions 30 and 21 show two linked lines built from fixed string resources with
		// ids 25/26 and 9/10. Every other row builds one line from its own title, using its
		// position as the id.
		if (data.getPosition() == 30) {
			holder.detail.setVisibility(View.VISIBLE);
			holder.subtitle.setText(builder.buildLinkSpan(
					25,
					context.getString(ResourceIds3.cp_close_macro_version_30),
					keyword));
			holder.detail.setText(builder.buildLinkSpan(
					26,
					context.getString(ResourceIds3.cp_close_macro_version_31),
					keyword));
			// 使超链接可点击
			holder.subtitle.setMovementMethod(LinkMovementMethod.getInstance());
			holder.detail.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (data.getPosition() == 21) {
			holder.detail.setVisibility(View.VISIBLE);
			holder.subtitle.setText(builder.buildLinkSpan(
					9,
					context.getString(ResourceIds3.close_setting_option_1),
					keyword));
			holder.detail.setText(builder.buildLinkSpan(
					10,
					context.getString(ResourceIds3.close_setting_option_2),
					keyword));
			// 使超链接可点击
			holder.subtitle.setMovementMethod(LinkMovementMethod.getInstance());
			holder.detail.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			// Detail must be hidden here because a recycled view may have come from a position 30
			// or 21 row where it was shown.
			holder.detail.setVisibility(View.GONE);
			holder.subtitle.setText(builder.buildLinkSpan(data.getPosition(),
					data.getTitle(), keyword));
			// 使超链接可点击
			holder.subtitle.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Expandable rows show the title with a collapsed or expanded arrow and hide the subtitle.
		// Non-expandable rows keep the icon's space but invisible, and show the title only when
		// checked, otherwise the linked subtitle.
		if (data.isExpandable() && !data.isExpanded()) {
			holder.icon.setImageResource(ResourceIds.arrow_collapsed);
			holder.icon.setVisibility(View.VISIBLE);
			holder.subtitle.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
		} else if (data.isExpandable() && data.isExpanded()) {
			holder.icon.setImageResource(ResourceIds.arrow_expanded);
			holder.icon.setVisibility(View.VISIBLE);
			holder.subtitle.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
		} else if (!data.isExpandable()) {
			holder.icon.setImageResource(ResourceIds.indicator_none);
			holder.icon.setVisibility(View.INVISIBLE);
			if (data.isChecked()) {
				holder.subtitle.setVisibility(View.GONE);
				holder.title.setVisibility(View.VISIBLE);
			} else {
				holder.title.setVisibility(View.GONE);
				holder.subtitle.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	/**
	 * Holds the five child views found once at inflation so recycled rows skip the findViewById
	 * calls.
	 */
	public static class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView subtitle;
		public TextView detail;
		public ImageView badge;
	}
}
