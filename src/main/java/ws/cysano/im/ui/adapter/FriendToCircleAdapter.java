/*
 * Shows a list of friends with a check box on each row for picking friends, and keeps the ticked
 * state in a map keyed by position. Each constructor fills the map with false for every position.
 * getView then draws each box from that map and tags it with the friend's kID so the supplied
 * click listener can tell which friend was clicked. The map is static and reached through
 * getIsSelected, so other classes can read and write the selection without holding the adapter.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import ws.cysano.im.R;
import ws.cysano.im.model.friends.Friend;
import app.circle.FriendList;
import app.util.FriendPhotoLoader;

public class FriendToCircleAdapter extends BaseAdapter{

	private Context context;
	private FriendList mFriendList;
	/**
	 * Static, so all instances share one map, and each new adapter replaces it with a fresh map
	 * that is all false.
	 */
	private static HashMap<Integer,Boolean> isSelected;
	/**
	 * Null when the two-argument constructor is used, so the boxes then get no click listener.
	 */
	private View.OnClickListener checkBoxClick;

	ViewHolder viewHolder;
	private FriendPhotoLoader friendPhotoLoader;

	public FriendToCircleAdapter(Context ctx,FriendList listf){
		context=ctx;
		mFriendList=listf;
		isSelected = new HashMap<Integer, Boolean>();
		friendPhotoLoader = new FriendPhotoLoader(context, R.drawable.friend);
		// 初始化数据
		initDate();
	}

	public FriendToCircleAdapter(Context ctx,FriendList listf,final View.OnClickListener listener){
		context=ctx;
		mFriendList=listf;
		checkBoxClick = listener;
		isSelected = new HashMap<Integer, Boolean>();
		friendPhotoLoader = new FriendPhotoLoader(context, R.drawable.friend);
		// 初始化数据
		initDate();
	}
	/**
	 * Needs mFriendList to be non-null, and getView needs an entry for every position it draws,
	 * which this loop gives only for the size at construction. Example: for 3 friends the map
	 * becomes {0=false, 1=false, 2=false}.
	 */
	private void initDate(){
		for(int i=0; i<mFriendList.size();i++) {
			getIsSelected().put(i, false);
		}
	}
	@Override
	public int getCount() {
		return  mFriendList == null ? 0 : mFriendList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFriendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Friend friend=(Friend) getItem(position);

		if(convertView == null) {
			viewHolder=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.add_friend_to_circle_item, null);

			viewHolder.friends_TextView =(RelativeLayout) convertView.findViewById(R.id.myfriend_relative);
			viewHolder.kID_TextView = (TextView) convertView.findViewById(R.id.friends_child_item_id_textview);
			viewHolder.num_TextView = (TextView) convertView.findViewById(R.id.friends_child_item_number_textview);
			viewHolder.name_TextView = (TextView) convertView.findViewById(R.id.friends_child_item_name_textview);
			viewHolder.head_ImageView=(ImageView) convertView.findViewById(R.id.friends_child_item_imageView);
			viewHolder.select_CheckBox=(CheckBox)convertView.findViewById(R.id.friends_child_select_imageview);

			// Attached once at inflation since one listener serves every row and tells rows apart
			// by the tag set below.
			viewHolder.select_CheckBox.setOnClickListener(checkBoxClick);	//checkbox 点击监听器
			viewHolder.null_ImageView=(ImageView)convertView.findViewById(R.id.null_imageView);

			convertView.setTag(viewHolder);
		}else {
		    viewHolder = (ViewHolder) convertView.getTag();
		}
		// The tag identifies the row's friend, so it is refreshed for recycled rows too
		viewHolder.select_CheckBox.setTag(friend.kID);

		// Only the first row shows the header layout; the else branch hides it again on recycled
		// rows.
		if (position == 0) {
			viewHolder.friends_TextView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.friends_TextView.setVisibility(View.GONE);
		}

		// The box state is read from the map, so a click handler has to write the new value into
		// getIsSelected() or the tick is lost when the row is redrawn.
		viewHolder.select_CheckBox.setChecked(getIsSelected().get(position));

		viewHolder.name_TextView.setText(friend.getName());
		// The id and number views are hidden on every row of this list.
		viewHolder.kID_TextView.setVisibility(View.GONE);
		viewHolder.num_TextView.setVisibility(View.GONE);
		friendPhotoLoader.display(viewHolder.head_ImageView, friend.phoId);
		return convertView;
	}

	class ViewHolder{
		RelativeLayout friends_TextView;
		TextView kID_TextView;
		TextView num_TextView;
		TextView name_TextView;
		ImageView head_ImageView;
		CheckBox select_CheckBox;
		ImageView null_ImageView;
	}

	public static HashMap<Integer,Boolean> getIsSelected()
	{
		return isSelected;
	}

}
