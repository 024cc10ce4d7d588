package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import resources.LayoutIds;
import resources.ViewIds;

/**
 * Like ChoiceListAdapter and using the same row layout, but only the selection icon is bound.
 */
public class ChoiceIconAdapter extends BaseAdapter {
	
	public LayoutInflater inflater = null;
	public Context context = null;
	public String[] values = null;
	public int selectedIndex = 1;
	
	public ChoiceIconAdapter(Context context, String[] values, int selectedIndex) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.values = values;
		// An index outside 0 to values.length - 1, such as -1, leaves every row unmarked.
		this.selectedIndex = selectedIndex;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
    public int getCount() {
	    return values == null ? 0 : values.length;
    }

	@Override
    public Object getItem(int position) {
	    return values[position];
    }

	@Override
    public long getItemId(int position) {
	    return position;
    }

	@SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    
		ChoiceIconHolder holder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(LayoutIds.choice_list_item, null);
			
			holder = new ChoiceIconHolder();
			holder.textView = (TextView) convertView.findViewById(ViewIds.value_textview);
			holder.iconView = (ImageView) convertView.findViewById(ViewIds.selected_icon_imageview);
			
			// check_textview is never set here, so it stays as the layout defines it.
			convertView.setTag(holder);
			
		} else {
			holder = (ChoiceIconHolder) convertView.getTag();
		}
		
		holder.textView.setText(values[position]);
		
		if (position == selectedIndex) {
			holder.iconView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so the text does not shift with the selection.
			holder.iconView.setVisibility(View.INVISIBLE);
		}
	    return convertView;
    }

	public class ChoiceIconHolder {
		public TextView textView;
		public ImageView iconView;
	}
}
