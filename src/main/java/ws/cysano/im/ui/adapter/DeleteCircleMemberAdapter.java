/*
 * Shows GroupMember rows, each with an avatar, a name and a delete button. While binding a row,
 * getView fills in the member's phoId from PhotoDao and looks the member up by kexinID in the
 * session's friend list. A matching friend supplies the name and photo; otherwise the member's own
 * photo is used, and kexinID serves as the name when none is known. Every delete button shares the
 * listener passed to the constructor and carries the member's userID as its tag, so that listener
 * decides what happens on delete.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.R;
import app.db2.PhotoDao;
import app.core2.AppSession;
import app.circle.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.group.GroupMember;
import app.util.FriendPhotoLoader;
import app.util.StringUtil;

public class DeleteCircleMemberAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<GroupMember> mGroupMemberList;
	private View.OnClickListener mListener;
	private ViewHolder viewHolder;
	private FriendPhotoLoader friendPhotoLoader;
	
	public DeleteCircleMemberAdapter(Context context,
			ArrayList<GroupMember> mGroupMemberList, Circle circle ,
			View.OnClickListener mListener) {
		this.context = context;
		this.mGroupMemberList = mGroupMemberList;
		this.mListener = mListener;
		friendPhotoLoader = new FriendPhotoLoader(context, R.drawable.friend);
	}
	
	@Override
	public int getCount() {
		return mGroupMemberList == null ? 0 : mGroupMemberList.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroupMemberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.group_delete_member_item, null);
			viewHolder.name_TextView = (TextView)convertView.findViewById(R.id.group_delete_member_item_textview);
			viewHolder.head_ImageView = (ImageView)convertView.findViewById(R.id.group_delete_member_item_imageView);
			viewHolder.delete_button = (Button)convertView.findViewById(R.id.group_delete_member_item_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// getView writes phoId and name back into the GroupMember, so the list passed in is
		// modified as rows are displayed.
		GroupMember groupMember = (GroupMember)getItem(position);
		
		// photoID
		groupMember.phoId =PhotoDao.findPhotoIdByTarget(groupMember.kexinID, context);
		
		// A null result means the member is not in the session's friend list, and the else branch
		// below falls back to the member's own photo.
		Friend mFriend=AppSession.getInstance().getFriendList().getFriend(groupMember.kexinID);
		
		// set name and photo
		if(mFriend!=null) {
			groupMember.name =mFriend.getName();
			// A photo id of 0 means no photo, so the default image is displayed.
			if (mFriend.phoId != 0) {
				friendPhotoLoader.display(viewHolder.head_ImageView, mFriend.phoId);
			} else {
				viewHolder.head_ImageView.setImageResource(R.drawable.friend);
			}
		} else {
			if (groupMember.phoId != 0) {
				friendPhotoLoader.display(viewHolder.head_ImageView, groupMember.phoId);
			} else {
				viewHolder.head_ImageView.setImageResource(R.drawable.friend);
			}
		}
		
		// set name
		if(StringUtil.isEmpty(groupMember.name))
			groupMember.name=groupMember.kexinID+"";
		viewHolder.name_TextView.setText(groupMember.name);

		// The shared listener reads this userID tag from the clicked button to identify the
		// member.
		viewHolder.delete_button.setTag(groupMember.userID);
		viewHolder.delete_button.setOnClickListener(mListener);
		
		return convertView;
	}

	
	
	class ViewHolder {
		TextView name_TextView;
		ImageView head_ImageView;
		Button delete_button;
	}
}
