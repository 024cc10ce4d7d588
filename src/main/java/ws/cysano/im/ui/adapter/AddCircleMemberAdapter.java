/*
 * Lists friends from a FriendList as rows with an avatar, a name and a check mark, and lets the
 * user tick any number of them. Selection lives in chooseMap, keyed by userId. Each row's check
 * image carries its userId as a tag. A row click reads that tag, flips the map entry, redraws the
 * mark and then tells the TopBarRightBtn callback whether at least one entry is now true. getView
 * only reads the map, so a recycled row shows the state stored for the friend it is currently
 * bound to.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ws.cysano.im.R;
import ws.cysano.im.model.friends.Friend;
import app.circle.FriendList;
import app.util.FriendPhotoLoader;

public class AddCircleMemberAdapter extends BaseAdapter {
	private FriendList tFriendList;
	private Context context;
	/**
	 * Maps userId to whether that friend is ticked; it starts with one false entry per friend and
	 * can be replaced wholesale through setIsSelected.
	 */
	private HashMap<Long, Boolean> chooseMap;
	private TopBarRightBtn topBarRightBtnInterface;
	private FriendPhotoLoader friendPhotoLoader;
	/**
	 * Holds the row most recently bound; getView reassigns it on every call, so it only refers to
	 * the current row within a single getView call.
	 */
	private ViewHolder viewHolder;
	
	public AddCircleMemberAdapter(Context context, 
			FriendList tFriendList, TopBarRightBtn topBarRightBtnInterface){
		super();
		this.context = context;
		this.tFriendList = tFriendList;
		friendPhotoLoader = new FriendPhotoLoader(context, R.drawable.friend);
		this.topBarRightBtnInterface = topBarRightBtnInterface;
		// Must run after tFriendList is assigned, because it iterates that list to seed chooseMap.
		initDate();
	}
	
	/**
	 * Seeds one false entry per friend, so a list of 3 friends yields 3 unticked entries; friends
	 * sharing a userId collapse into one entry.
	 */
	private void initDate() {
		chooseMap = new HashMap<Long, Boolean>();
		for (int i = 0; i < tFriendList.size(); i++) {
			Friend friend = tFriendList.get(i);
			chooseMap.put(friend.userId, false);
		}
	}
	
	/**
	 * Only the list is swapped; chooseMap keeps its old keys, and friends not in it read as
	 * unticked through isSelectImageViewChecked.
	 */
	public void setDataList(FriendList dataList) {
		tFriendList = dataList;
	}
	

	@Override
	public int getCount() {
		return tFriendList == null ? 0 :tFriendList.size();
	}

	@Override
	public Object getItem(int position) {
		return tFriendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.group_add_member_item, null);
			viewHolder.name_TextView = (TextView) convertView
					.findViewById(R.id.group_add_member_item_textview);
			viewHolder.head_ImageView = (ImageView) convertView
					.findViewById(R.id.group_add_member_item_imageView);
			viewHolder.select_ImageView = (ImageView) convertView
					.findViewById(R.id.group_add_member_item_iv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Friend friend = (Friend) getItem(position);
		friendPhotoLoader.display(viewHolder.head_ImageView, friend.phoId);
		viewHolder.name_TextView.setText(friend.getName());
		// The click listener reads this userId tag back to know which friend the row shows.
		viewHolder.select_ImageView.setTag(friend.userId);
		// The mark itself is not clickable, so taps reach the row view, whose listener toggles the
		// mark.
		viewHolder.select_ImageView.setClickable(false);

		boolean isChecked = isSelectImageViewChecked(friend.userId);
		setImageForSelectImageView(viewHolder.select_ImageView, isChecked);
		convertView.setOnClickListener(mListener);

		return convertView;
	}

	public HashMap<Long, Boolean> getIsSelected() {
		return chooseMap;
	}

	public void setIsSelected(HashMap<Long, Boolean> isSelected) {
		this.chooseMap = isSelected;
	}

	/**
	 * Stops at the first true entry; for example, {1=false, 2=true} gives true, and an empty map
	 * gives false.
	 */
	private boolean isShowTopBarRightBtn() {
		boolean result =  false;
		
		Set<Map.Entry<Long, Boolean>> entrySet = chooseMap.entrySet();
		Iterator<Map.Entry<Long, Boolean>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, Boolean> next = iterator.next();
			if (next.getValue()) {
				result = true;
				break;
			}
		}	
		
		return result;
	}
	/**
	 * Whether the select image view of the given user is checked.
	 */
	private boolean isSelectImageViewChecked (long userID) {
		// A userId absent from the map counts as unticked instead of failing when the null Boolean
		// is unboxed.
		Boolean hit= chooseMap.get(userID);
		return (hit==null) ? false : hit;
	}
	
	private void setImageForSelectImageView(ImageView view, boolean isChecked) {
		if (isChecked ) {
			view.setImageResource(R.drawable.group_check_on);
		} else {
			view.setImageResource(R.drawable.group_check);
		}
	}

	/**
	 * One listener is shared by every row; it finds the row's check image by id and relies on the
	 * userId tag set in getView.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {
			ImageView selectImageView = (ImageView) v.findViewById(R.id.group_add_member_item_iv);
			Long userId = (Long) selectImageView.getTag();
			
			boolean isChecked = isSelectImageViewChecked(userId);
			isChecked = isChecked ? false : true;
			chooseMap.put(userId, isChecked);
			
			setImageForSelectImageView(selectImageView, isChecked);
			
			// Recomputed after each toggle, so the top bar button is shown while any friend is
			// ticked and hidden once the last one is unticked.
			boolean showTopBarRightBtn = isShowTopBarRightBtn();
			topBarRightBtnInterface.showOrHiddenTopBarRightBtn(showTopBarRightBtn);
		}

	};

	class ViewHolder {
		TextView name_TextView;
		ImageView head_ImageView;
		ImageView select_ImageView;
	}	
	
	/**
	 * Implemented by the host screen to show or hide its top bar right button.
	 */
	public interface TopBarRightBtn {
		public void showOrHiddenTopBarRightBtn(boolean show);
	}
}
