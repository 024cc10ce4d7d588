/*
 * Backs a swipe-enabled contact list of GroupChatInfo items and keeps a QuickAlphabeticBar index
 * in step with the data. setItems and updateItems replace the data and rebuild alphaIndexer, which
 * maps each section letter to the first position that carries it. getView binds either a
 * remark-only row, with swipe disabled, or a full contact row. That row takes its name and avatar
 * from the owned friends list, falling back to a stored photo id and then to the default avatar.
 * setListView must be called before rows are bound, since getView uses listView.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.circle.groupmsg.GroupChatInfo;
import app.core2.AppSession;
import app.db2.PhotoDao;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.search.ContactSearchUtil;
import app.util.FriendPhotoLoader;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.DetailImageView;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

public class ContactAdapter extends BaseAdapter {
	public Context context;
	public LayoutInflater inflater;
	public ArrayList items;
	public FriendPhotoLoader imageLoader;
	/**
	 * Maps a section letter to the first item index with that letter, and is cleared and rebuilt
	 * after each data replacement.
	 */
	public HashMap alphaIndexer = new HashMap();
	public QuickAlphabeticBar alphaBar;
	public boolean showCheck = false;
	public View.OnClickListener clickListener;
	public SwipeMenuListView listView;
	public ViewHolder holder;

	public ContactAdapter(Context context, QuickAlphabeticBar alphaBar,
			View.OnClickListener clickListener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.alphaBar = alphaBar;
		this.clickListener = clickListener;
		items = new ArrayList();
		this.imageLoader = new FriendPhotoLoader(context, ResourceIds.defaultAvatar);
	}

	public GroupChatInfo getItem(int position) {
		return (GroupChatInfo) items.get(position);
	}

	public void setShowCheck(boolean showCheck) {
		this.showCheck = showCheck;
	}

	/**
	 * Copies into the adapter's own list instead of keeping the caller's; null or empty input
	 * leaves the adapter empty. The index is rebuilt against the bar given at construction before
	 * the view is told to refresh.
	 */
	public void setItems(ArrayList items) {
		if (this.items.isEmpty() == false) {
			this.items.clear();
		}
		if (items != null && items.isEmpty() == false) {
			this.items.addAll(items);
		}
		alphaIndexer.clear();
		buildAlphaIndex(this.alphaBar);
		this.notifyDataSetChanged();
	}

	/**
	 * Marked positions on the list view are cleared once, when it is attached.
	 */
	public void setListView(SwipeMenuListView listView) {
		this.listView = listView;
		listView.clearMarkedPositions();
	}

	/**
	 * Unlike setItems, this keeps the caller's list object itself and builds the index for the bar
	 * passed in here, after notifying the view.
	 */
	public void updateItems(ArrayList items, QuickAlphabeticBar alphaBar) {
		this.items = items;
		this.notifyDataSetChanged();
		alphaIndexer.clear();
		buildAlphaIndex(alphaBar);
	}

	/**
	 * Walks items in order, skips null items and items without a displayName, and records only the
	 * first index for each section. If positions 0 and 1 fall in section A and position 2 in B,
	 * the result is A to 0 and B to 2. Without a bar, nothing is built.
	 */
	public final void buildAlphaIndex(QuickAlphabeticBar alphaBar) {

		if (null == alphaBar) {
			return;
		}

		for (int i = 0, size = items.size(); i < size; i++) {
			if (items.get(i) == null) {
				continue;
			}
			if (((GroupChatInfo) items.get(i)).displayName == null) {
				continue;
			}
			String sectionName = ContactSearchUtil
					.getSectionLetter(((GroupChatInfo) items.get(i)).displayName);
			if (alphaIndexer.containsKey(sectionName) == false) {
				alphaIndexer.put(sectionName, i);
			}
		}
		alphaBar.setAlphaIndexer(alphaIndexer);
	}

	@Override
	public int getCount() {
		if (items == null)
			return 0;

		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater
					.inflate(
							ResourceIdsGroupG.contactItem,
							null);
			holder.sectionView = (TextView) convertView
					.findViewById(ResourceIds2.contactName);
			holder.avatarView = (DetailImageView) convertView
					.findViewById(ResourceIds2.contactAvatar);
			holder.checkView = (TextView) convertView
					.findViewById(ResourceIds2.contactCheck);
			holder.nameView = (TextView) convertView
					.findViewById(ResourceIds2.contactRemark);

			holder.rootLayout = (RelativeLayout) convertView
					.findViewById(ResourceIds2.contactContent);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GroupChatInfo groupChatInfo = this.getItem(position);

		// A remark row shows only the remark text, and swipe is disabled for it. The list's row
		// numbers include header views, so with one header item 3 is list row 4.
		if (!StringUtil.isEmpty(groupChatInfo.remark)) {
			this.listView.disableSwipe(position + this.listView.getHeaderViewsCount());
			holder.rootLayout.setVisibility(View.GONE);
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(groupChatInfo.remark);
		} else {
			holder.nameView.setVisibility(View.GONE);
			holder.rootLayout.setVisibility(View.VISIBLE);
			// The resolved photo id is written back into the item as contentsId.
			groupChatInfo.contentsId = PhotoDao.findPhotoIdByTarget(
					groupChatInfo.groupId, context);
			// The friend is looked up by groupId; when found, the friend's name is written into
			// the item's displayName, so later index builds and rows see that name.
			Friend friend = AppSession.getInstance().getOwnedFriends()
					.getByKid(groupChatInfo.groupId);
			if (friend != null) {
				groupChatInfo.displayName = friend.getName();
				// A phoId of 0 means the default avatar is drawn directly instead of going through
				// the photo loader.
				if (friend.phoId != 0) {
					imageLoader.display(holder.avatarView, friend.phoId);
				} else {
					holder.avatarView.setImageDrawable(context.getResources()
							.getDrawable(ResourceIds.defaultAvatar));
				}
			} else {
				// With no matching friend, the photo id resolved from PhotoDao is used the same
				// way, with 0 again meaning the default avatar.
				if (groupChatInfo.contentsId != 0) {
					imageLoader.display(holder.avatarView,
							groupChatInfo.contentsId);
				} else {
					holder.avatarView.setImageDrawable(context.getResources()
							.getDrawable(ResourceIds.defaultAvatar));
				}
			}

			// If no name was found, the numeric groupId is shown as text, so the name view is
			// never blank.
			if (StringUtil.isEmpty(groupChatInfo.displayName)) {
				groupChatInfo.displayName = groupChatInfo.groupId + "";
			}

			holder.sectionView.setText(groupChatInfo.displayName);

			// showCheck set to true makes the check view visible on each contact row bound
			// afterwards.
			if (showCheck) {
				holder.checkView.setVisibility(View.VISIBLE);
			}
			// The row position is stored on the check view so the shared clickListener can find
			// the tapped item through getItem.
			if (clickListener != null) {
				holder.checkView.setTag(position);
				holder.checkView.setOnClickListener(clickListener);
			}

		}

		return convertView;
	}

	/**
	 * Caches the child views of one contact row, stored as the row's tag.
	 */
	public class ViewHolder {
		public TextView sectionView;
		public DetailImageView avatarView;
		public TextView checkView;
		public TextView nameView;
		public RelativeLayout rootLayout;
	}
}
