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
 * Single-choice list: the selected row shows an icon, and rows matching the first value show a
 * check.
 */
public class ChoiceListAdapter extends BaseAdapter {
	
	public LayoutInflater inflater = null;
	public Context context = null;
	public String[] values = null;
	public int selectedIndex = 1;
	
	public ChoiceListAdapter(Context context, String[] values, int selectedIndex) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.values = values;
		this.selectedIndex = selectedIndex;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
    public int getCount() {
	    // Null values give an empty list, so getItem is never called with null values.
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

	@SuppressLint({ "InflateParams", "UseValueOf" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    
		ChoiceHolder holder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(LayoutIds.choice_list_item, null);
			
			holder = new ChoiceHolder();
			holder.textView = (TextView) convertView.findViewById(ViewIds.value_textview);
			holder.iconView = (ImageView) convertView.findViewById(ViewIds.selected_icon_imageview);
			holder.checkView = (TextView) convertView.findViewById(ViewIds.check_textview);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ChoiceHolder) convertView.getTag();
		}
		
		holder.textView.setText(values[position]);
	
		// Compares text, not position, so any row that duplicates values[0] is checked too.
		if(holder.textView.getText().equals(values[0])){
			holder.checkView.setVisibility(View.VISIBLE);
		}else{
			holder.checkView.setVisibility(View.GONE);
		}
		if (position == selectedIndex) {
			holder.iconView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so row text does not shift when the selection
			// moves.
			holder.iconView.setVisibility(View.INVISIBLE);
		}
	    return convertView;
    }

	public class ChoiceHolder {
		public TextView textView;
		public ImageView iconView;
		public TextView checkView;
	}
}
