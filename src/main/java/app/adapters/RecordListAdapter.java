/*
 * Lists circle member records, each row with a photo, a name, an action icon and a divider.
 * setRecords copies the given records into the adapter's own list, so later changes to the
 * caller's list do not reach it, and clear empties that list. For each row getView looks up the
 * member's photo id through PhotoDao, stores it on the record, and shows it through
 * FriendPhotoLoader or else the default avatar.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.db2.PhotoDao;

import java.util.ArrayList;

import app.util.ContactPhotoLoader2;
import app.util.FriendPhotoLoader;

import app.circle.groupmsg.CircleMemberRecord;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

public class RecordListAdapter extends BaseAdapter {

	public Context context;
	public ArrayList records;
	
	public LayoutInflater inflater;
	public FriendPhotoLoader imageLoader;
	public ContactPhotoLoader2 contactLoader;
	
	public View.OnClickListener clickListener;

	/**
	 * Constructor of RecordListAdapter. Using ViewHolder pattern.
	 * 
	 * @param context - Which activity use RecordListAdapter
	 * @param clickListener
	 */
	public RecordListAdapter(Context context,
			                           View.OnClickListener clickListener) {
		this.context = context;		
		this.inflater = LayoutInflater.from(context);
		// Starting with an empty list lets getCount and clear work before the first setRecords
		// call.
		this.records = new ArrayList();
		this.clickListener = clickListener;
		contactLoader = new ContactPhotoLoader2(context, ResourceIds.defaultAvatar);
		imageLoader = new FriendPhotoLoader(context, ResourceIds.defaultAvatar);
	}
	
	public void clear(){
		if(!records.isEmpty()){
			records.clear();
		}
		
		this.notifyDataSetChanged();
	}
	
	public CircleMemberRecord getItem(int position) {
		return (CircleMemberRecord)records.get(position);
	}
	
	public void setRecords(ArrayList records) {
		
		if(!this.records.isEmpty()){
			this.records.clear();
		}
		
		// A null or empty argument leaves the list empty, and the notify still refreshes the view.
		if(records!=null && !records.isEmpty()) {			
			this.records.addAll(records);
		}		
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return records.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		RecordViewHolder holder;
		View view = null;	
		
		if (convertView == null) {
			
			holder = new RecordViewHolder();			
			view = this.inflater.inflate(ResourceIdsGroupG.memberRecordItem, null);
			
			holder.thumbView = (ImageView) view.findViewById(ResourceIds2.memberPhoto);
			holder.selectIcon = (ImageView) view.findViewById(ResourceIds2.memberAction);
			holder.titleText = (TextView) view.findViewById(ResourceIds2.memberName);
			holder.arrowIcon = (ImageView) view.findViewById(ResourceIds2.memberDivider);			
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (RecordViewHolder) view.getTag();
		}
		final CircleMemberRecord record = (CircleMemberRecord)records.get(position);
		
		// The last row hides its divider icon.
		if(this.getCount()-1==position) {
			holder.arrowIcon.setVisibility(View.GONE);
		} else {
			holder.arrowIcon.setVisibility(View.VISIBLE);
		}
		
		// The lookup runs on every bind, and its result overwrites whatever photo id the record
		// already carried.
		final long photoId = PhotoDao.findPhotoId(record.publicUserId, 4, context);
		
		record.photoId = photoId;
		
		
		// Only a positive id goes to the loader; zero or a negative id shows the default avatar
		// directly.
		if(record.photoId > 0) {
			imageLoader.display(holder.thumbView, photoId);
		}else {
			holder.thumbView.setImageResource(ResourceIds.defaultAvatar);
		}
		
		holder.titleText.setText(record.name);
		
		if(clickListener != null){
			// Tagging the icon with its record lets the shared click listener find the member that
			// was tapped; with no listener the icon gets neither a tag nor a listener.
			holder.selectIcon.setTag(record);
			holder.selectIcon.setOnClickListener(clickListener);
		}		
		
		return view;
	}	
	
	public final class RecordViewHolder  {
		public TextView titleText;
		public ImageView thumbView;
		public ImageView selectIcon;	
		public ImageView arrowIcon;
	}	
}
