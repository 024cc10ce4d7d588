/*
 * Adapter that shows a string-array resource as a list of labels. An icon appears only on the
 * first row, and the row chosen through setSelectedPosition is drawn in blue. getView reads the
 * selection on every bind, so callers must redraw the list after changing it.
 */
package ui.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import resources.LayoutIds;
import app.resources.ResourceIds2;

public class StringArrayAdapter extends BaseAdapter {
	// 字符串数组
	public String[] items;
	public Context context = null;
	/**
	 * -1 means no row is highlighted; any other value colors only the row at that position.
	 */
	public int selectedPosition = -1;

	public StringArrayAdapter(int array, Context context) {
		this.context = context;
		items = (context.getResources().getStringArray(array));
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public int getCount() {
		// getCount, getItem and getItemId tolerate a null array or an out-of-range position,
		// returning 0, an empty string or id 0. getView indexes items directly, though.
		return items == null ? 0 : items.length;
	}

	@Override
	public Object getItem(int position) {
		return (items != null && position >= 0 && position < items.length) ? items[position]
				: "";
	}

	@Override
	public long getItemId(int position) {
		return (items != null && position >= 0 && position < items.length) ? position
				: 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater factory = LayoutInflater.from(context);
			view = factory.inflate(LayoutIds.string_array_item, null);
			holder.icon = (ImageView) view.findViewById(ResourceIds2.string_array_item_icon);
			holder.label = (TextView) view.findViewById(ResourceIds2.string_array_item_label);
			// The label's original colors are captured at inflation so a recycled row that was
			// blue can be restored.
			holder.defaultColors = holder.label.getTextColors();
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		
		// Only row 0 shows the icon; setting GONE on other rows matters because a recycled view
		// may come from row 0.
		holder.icon.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		if(selectedPosition != -1 &&  position == selectedPosition)
			holder.label.setTextColor(Color.BLUE);
		else
			holder.label.setTextColor(holder.defaultColors);
		holder.label.setText(items[position]);
		return view;
	}

	public class ViewHolder {
		public ImageView icon;
		public TextView label;
		public ColorStateList defaultColors;
	}
}
