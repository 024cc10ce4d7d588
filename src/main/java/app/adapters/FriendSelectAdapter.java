/*
 * Backs a list of friends where each row shows an avatar, a name and a check icon that toggles on
 * tap. getView binds each row from the friends list and tags its check icon with the friend's id.
 * The shared click listener reads that tag back, flips the entry in selectedMap and tells the
 * SelectionChangeListener whether more than one friend is now selected. Avatars load through one
 * FriendPhotoLoader, which the scroll callbacks pause during a fling and resume when scrolling
 * stops.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.FriendPhotoLoader;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.model.friends.Friend;

public class FriendSelectAdapter extends BaseAdapter implements OnScrollListener {

	public Context context;
	public LayoutInflater inflater;
	
	public FriendPhotoLoader imageLoader;
	public ArrayList friends;
	
	//Current selected
	public HashMap selectedMap = new HashMap();

	public SelectionChangeListener listener;
	
	//Item click listener
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			ImageView checkIcon = (ImageView)v.findViewById(ResourceIds2.checkIcon);
			// getView set this tag to the row's friend id, so the tapped row names its friend
			// without a position lookup.
			Long friendId = (Long)checkIcon.getTag();
			
			boolean isSelected = isFriendSelected(friendId);
			
			setCheckIcon(checkIcon, !isSelected);
			
			if(!isSelected) {
				selectedMap.put(friendId, friendId);				
			}
			else {
				selectedMap.remove(friendId);				
			}
			
			// Reports true only while two or more friends are checked. For example, checking a
			// second friend gives size 2 and true, and unchecking one of them gives size 1 and
			// false. The listener has to be set through setSelectionListener before the first tap.
			if(selectedMap.size()>1) {
				listener.onMultiSelectChanged(true);				
			}
			else {
				listener.onMultiSelectChanged(false);
			}
		}
	};	
	
	public FriendSelectAdapter(ArrayList friends, Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);		
		this.friends = friends;
		imageLoader = new FriendPhotoLoader(context,
				ResourceIds.defaultAvatar);
	}
		
	public HashMap getSelectedMap() {
		return selectedMap;
	}

	public final boolean isFriendSelected(long friendId) {
		// The long argument is boxed to a Long, which matches the Long keys the click listener
		// stores, so any present key means selected.
		final Object selected = selectedMap.get(friendId);
		return selected != null ? true : false;
	}
	
	public void pauseImageLoading() {
		imageLoader.pause();		
	}
	
	public void resumeImageLoading() {
		imageLoader.resume();
	}
	
	public int getCount() {
		if(friends==null) {
			return 0;
		}
		
		return friends.size();
	}

	public Object getItem(int position) {
		if(friends==null) {
			return null;
		}
		
		if(position>-1 && position<friends.size()) {
			return friends.get(position);
		}
		
		return null;
	}
	
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		FriendViewHolder holder;
		View view = null;
		
		if(convertView==null) {			
			holder = new FriendViewHolder();
			view = inflater.inflate(ResourceIdsGroupG.friendSelectItem, null);
			holder.avatarView = (ImageView) view.findViewById(ResourceIds2.avatarImage);
			holder.checkIcon = (ImageView) view.findViewById(ResourceIds2.checkIcon);
			holder.nameText = (TextView) view.findViewById(ResourceIds2.nameText);
			view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (FriendViewHolder) view.getTag();
		}
		
		final Friend friend = (Friend)getItem(position);		
		
		holder.checkIcon.setTag(friend.kID);
		// Keeping the icon non-clickable lets the tap reach the row view, whose listener does the
		// toggling.
		holder.checkIcon.setClickable(false);
		
		final boolean selected = isFriendSelected(friend.kID);
		// Rebinding from selectedMap stops a recycled row from keeping the check state of the
		// friend it showed before.
		setCheckIcon(holder.checkIcon, selected);
		
		view.setOnClickListener(clickListener);
		holder.nameText.setText(friend.getName());
		this.imageLoader.display(holder.avatarView, friend.phoId);
		
		return view;
	}
	
	public final void setCheckIcon(ImageView view, boolean isSelected) {
		if(isSelected) {
			view.setImageResource(ResourceIds.selectOn);
		}
		else {
			view.setImageResource(ResourceIds.selectOff);
		}		
	}
	
	public void setFriends(ArrayList friends) {
		this.friends = friends;
		notifyDataSetChanged();
	}
	
	public void setSelectionListener(SelectionChangeListener listener) {
		this.listener = listener;
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the idle and fling states change loading; a touch-driven scroll leaves the loader
		// as it was.
		if(scrollState== OnScrollListener.SCROLL_STATE_IDLE) {
			resumeImageLoading();
		}
		else if(scrollState==OnScrollListener.SCROLL_STATE_FLING) {
			pauseImageLoading();			
		}
	}
	
	public class FriendViewHolder {	
		public ImageView avatarView;
		public TextView nameText;
		public ImageView checkIcon;
	}
	
	public interface SelectionChangeListener {
		public void onMultiSelectChanged(boolean flag);
	}

}
