/*
 * Shows a list of CallRecord objects as rows of the call-log item layout. Each row gets a
 * CallLogViewHolder, which takes its record from getItem, formats the time, maps the status string
 * to a label and colour, and hides the divider on the last row. All changes go through the shared
 * records list, and each one ends with notifyDataSetChanged so the list redraws.
 */
package app.search.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.calls.CallRecord;
import app.dialog2.ItemAdapter;
import app.util.DateUtil;

import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

public class CallLogAdapter extends ItemAdapter {
	
	public List records;
	public Context context10;
	public CallLogAdapter(Context context) {
		super(context, LayoutIds.callLogItem);
		context10=context;
		records = new ArrayList();
	}

	@Override
	public ViewHolder createViewHolder(View view) {
		return new CallLogViewHolder(view);
	}
	

	

	public void clearRecords() {
		if (records.size()>0) {
			records.clear();
			notifyDataSetChanged();
		}
	}	

	/**
	 * The int overload of List.remove removes by index. The size check only skips an empty list,
	 * so a position outside 0..size-1 on a non-empty list still throws IndexOutOfBoundsException.
	 */
	public void removeRecord(int position){
		if (records.size()>0) {
			records.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return records.size();
	}
	
	@Override
	public CallRecord getItem(int position) {
		return (CallRecord)records.get(position);
	}


	/**
	 * Elements are copied into the adapter's own list, so later changes to the caller's list do
	 * not show up here. Null or empty input leaves the adapter empty, but it still notifies.
	 */
	public void setRecords(List callRecords) {
		if (records.size() > 0) {
			records.clear();
		}
		if (callRecords!=null && callRecords.size()>0) {
			records.addAll(callRecords);
		}
		notifyDataSetChanged();
	}
	
	public class CallLogViewHolder extends ViewHolder {
        public TextView timeText,statusText;
        public ImageView divider;
        
		public CallLogViewHolder(View view) {
			super(view);
			divider=(ImageView) view.findViewById(ResourceIds2.callDivider);
			timeText=(TextView) view.findViewById(ResourceIds2.callTimeText);
			statusText=(TextView) view.findViewById(ResourceIds2.callStatusText);
		}

		@Override
		public void bindView(int position, View view, ViewGroup container) {
			CallRecord record=CallLogAdapter.this.getItem(position);
			timeText.setText(DateUtil.replaceTodayYesterday(context10, record.timeText));
			// The matches are exact and case-sensitive: "Declined" and "missed" both show the
			// missed label in the alert colour, and "Unanswered" gets its own label in the normal
			// colour. Any other value, such as "Missed", is shown as raw text.
			if (record.callStatus.equals("Declined")) {
				statusText.setText(ResourceIds3.callMissed);
				statusText.setTextColor(context10.getResources().getColor(ColorRes.callStatusAlert));
			} else if(record.callStatus.equals("Unanswered")){
				statusText.setText(ResourceIds3.callUnanswered);
				statusText.setTextColor(context10.getResources().getColor(ColorRes.callStatusNormal));
			}else if(record.callStatus.equals("missed")){
				statusText.setText(ResourceIds3.callMissed);
				statusText.setTextColor(context10.getResources().getColor(ColorRes.callStatusAlert));
			}else{
				statusText.setText(record.callStatus);
				statusText.setTextColor(context10.getResources().getColor(ColorRes.callStatusNormal));
			}

			// Both branches set visibility because rows are reused and would keep an old setting.
			// With 3 records, only position 2 hides its divider.
			if (position==(records.size()-1)) {
				divider.setVisibility(View.GONE);
			}else {
				divider.setVisibility(View.VISIBLE);
			}
		}
	}

    


}
