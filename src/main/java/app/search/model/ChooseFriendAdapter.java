/*
 * Backs a chooser list that mixes friends, contacts and secure-call contacts, each a
 * FriendListAdapter.ListItem whose type (1, 2 or 3) decides how its row is bound and what a tap
 * does. getView reuses or inflates a row tagged with a RowViewHolder, and bindRow fills it,
 * showing a section header only at that section's start index. Tapping a friend toggles its
 * Boolean in selectedMap. Tapping a contact stores it in currentRecord, then opens a dialog or
 * starts a number-picker activity, depending on callCount. As a scroll listener it pauses two
 * photo loaders during a fling, and buildAlphaIndex maps section letters to rows for the alphabet
 * bar.
 */
package app.search.model;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.circle.FriendList;

import app.db2.CallPlanDao;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.DialogUtils;
import app.util.FriendPhotoLoader;
import app.util.ImageLoader;
import app.util.StringHelper;
import app.util.ContactPhotoLoader2;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseForRestActivity;

import app.contact.Contact;
import app.contact.PhoneEntry;
import app.search.ContactSearchUtil;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

public class ChooseFriendAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	public ChooseFriendActivity activity;
	/**
	 * Keys are friend userIds and values are Boolean selection flags. Every friend starts at
	 * false.
	 */
	public HashMap selectedMap;
	public ArrayList items;
	/**
	 * Index of the first contact row. Secure-call rows start at sectionStart + sectionCount.
	 */
	public int sectionStart;
	public int sectionCount;
	public FriendPhotoLoader contactPhotoLoader;
	public FriendList friends;
	public Contact currentRecord;
	/**
	 * Maps each section letter to the first row index with that letter, counting only rows at or
	 * after sectionCount.
	 */
	public HashMap alphaIndexer= new HashMap();
	/**
	 * Zero sends a contact tap to the chooser or dialog path, and any other value starts the
	 * number-picker activity.
	 */
	public int callCount;//电话
	public ImageLoader numberAvatarLoader;
	public ContactPhotoLoader2 callPhotoLoader;
	/**
	 * Highlighting happens only when searchMode is true and filterText is not empty.
	 */
	public String filterText="";
	public boolean searchMode=false;

	/**
	 * friends must not be null, because initSelectedMap iterates it.
	 */
	public ChooseFriendAdapter(ChooseFriendActivity context, ArrayList contactRecordList,
							   int sectionStart, int sectionCount, FriendList friends, QuickAlphabeticBar quickAlphaBeticBar) {
		activity=context;
		items=contactRecordList;
		contactPhotoLoader = new FriendPhotoLoader(activity, ResourceIds.defaultAvatar);
		callPhotoLoader= new ContactPhotoLoader2(activity,ResourceIds.defaultAvatar);
		numberAvatarLoader=new ImageLoader(activity,ResourceIds.defaultAvatar);
		this.sectionStart=sectionStart;
		this.sectionCount=sectionCount;

		this.friends=friends;
		initSelectedMap();

		// The letter index is built only when some rows lie past the first sectionCount. Otherwise
		// the scan would find nothing.
		if(this.sectionCount<contactRecordList.size()){
			buildAlphaIndex(quickAlphaBeticBar);
		}
	}
	public HashMap getSelectedMap(){
		return selectedMap;
	}


	@Override
	public int getCount() {
		if (items == null)
			return 0;
		return items.size();
	}

	/**
	 * Out-of-range positions return null, and bindRow then leaves that row's content unbound.
	 */
	@Override
	public Object getItem(int position) {
		if (items == null)
			return null;
		if (position > -1 && position < items.size()) {
			return items.get(position);
		}
		return null;
	}


	/**
	 * The position itself serves as the id, and -1 marks an invalid position.
	 */
	@Override
	public long getItemId(int position) {
		if (items == null)
			return -1;
		if (position > -1 && position < items.size()) {
			return position;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView=createRowView(convertView);
		RowViewHolder holder=(RowViewHolder) convertView.getTag();
		bindRow(position, convertView, holder);
		return convertView;
	}

	/**
	 * A reused row has its header forced visible here. bindSectionHeader then hides it again for
	 * rows that are not a section start.
	 */
	public final View createRowView(View row) {
		if (row==null) {
			RowViewHolder headerHolder = new RowViewHolder();
			LayoutInflater inflater=LayoutInflater.from(activity);
			row = inflater.inflate(LayoutIds.chooseFriendItem, null);
			headerHolder.nameText=(TextView) row.findViewById(ResourceIds2.nameText);
			headerHolder.photoView=(ImageView) row.findViewById(ResourceIds2.photoView);
			headerHolder.headerLayout=(RelativeLayout) row.findViewById(ResourceIds2.headerLayout);
			headerHolder.headerText=(TextView) row.findViewById(ResourceIds2.headerText);
			headerHolder.selectLayout = (RelativeLayout) row.findViewById(ResourceIds2.selectLayout);
			headerHolder.checkImage=(ImageView) row.findViewById(ResourceIds2.checkImage);
			headerHolder.clickArea = (RelativeLayout) row.findViewById(ResourceIds2.clickArea);
			headerHolder.divider = (ImageView) row.findViewById(ResourceIds2.divider);
			row.setTag(headerHolder);
		} else {
			RowViewHolder headerHolder = (RowViewHolder) row.getTag();
			headerHolder.headerLayout.setVisibility(View.VISIBLE);
		}
		return row;
	}

	public Contact getCurrentRecord(){
		return currentRecord;
	}
	/**
	 * 列表中朋友默认是未选中，故把列表中朋友加入{@link #selectedMap}中，并默认为false
	 */
	public final void initSelectedMap() {
		// Replacing the map discards any earlier selections.
		selectedMap=new HashMap();
		for (int i = 0; i < friends.size(); i++) {
			Friend friend=(Friend)friends.get(i);
			selectedMap.put(friend.userId, false);
		}
	}
	
	/**
	 * The click listener is cleared first, so a recycled row with a null item does not keep its
	 * old listener. In every section, the divider stays visible only when the next row has the
	 * same type, so the last friend before the contacts has none.
	 */
	public final void bindRow(int position, View view, RowViewHolder holder){
		FriendListAdapter.ListItem item=(FriendListAdapter.ListItem)getItem(position);
		holder.clickArea.setOnClickListener(null);
		FriendListAdapter.ListItem nextItem=null;
		if(position+1<items.size()){
			nextItem=(FriendListAdapter.ListItem)getItem(position+1);
		}
		if (item!=null) {
			setRowVisibility(item.type,holder);
			holder.checkImage.setTag(item);
			holder.clickArea.setOnClickListener(clickListener);
			holder.divider.setVisibility(View.VISIBLE);
			switch (item.type) {
				case 1: // friend
					Friend friend=item.friend;
					bindSectionHeader(position, 0, ResourceIds3.friendsHeader, holder);
					//set photo
					if (friend.phoId==0) {
						holder.photoView.setImageResource(ResourceIds.defaultAvatar);
					}else {
						contactPhotoLoader.display(holder.photoView,friend.phoId);
					}
					setHighlightedText(holder.nameText, friend.getName());
					holder.checkImage.setClickable(false);
					boolean isSelectedId=isSelectedId(friend.userId);
					setCheckImage(holder.checkImage,isSelectedId);
					if (nextItem!=null && nextItem.type==1) {
						holder.divider.setVisibility(View.VISIBLE);
					}else{
						holder.divider.setVisibility(View.GONE);
					}

					break;
				// The secure-call header appears at sectionStart + sectionCount. For example, with
				// start 2 and count 5, it sits on row 7.
				case 3: // secure call
					Contact contact2=item.contact;
					bindSectionHeader(position, sectionStart+sectionCount, ResourceIds3.secureCallHeader, holder);
					prepareCallNumbers(contact2,position,holder);
					//set photo
					callPhotoLoader.loadImage(holder.photoView, contact2.photoId);
					setHighlightedText(holder.nameText, contact2.displayName);
					PhoneEntry entry2=(PhoneEntry) contact2.numbers.get(0);
					if (nextItem!=null && nextItem.type==3) {
						holder.divider.setVisibility(View.VISIBLE);
					}else{
						holder.divider.setVisibility(View.GONE);
					}
					break;
				case 2: // contact
					Contact contact=item.contact;
					bindSectionHeader(position, sectionStart, ResourceIds3.contactsHeader, holder);
					//set photo
					numberAvatarLoader.loadImage(holder.photoView, contact.contactId);
					setHighlightedText(holder.nameText, contact.displayName);

					PhoneEntry entry=(PhoneEntry) contact.numbers.get(0);
					if (nextItem!=null && nextItem.type==2) {
						holder.divider.setVisibility(View.VISIBLE);
					}else{
						holder.divider.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}

		}
	}


	/**
	 * The long is boxed to a Long for lookup, so it matches the Long keys that friend.userId
	 * creates in the map. A missing id counts as not selected.
	 */
	public final boolean isSelectedId(long userId) {
		Boolean result=(Boolean) selectedMap.get(userId);
		if (result==null) {
			return false;
		}
		return result;
	}

	public void pauseImageLoading() {
		callPhotoLoader.pause();
		contactPhotoLoader.pause();
	}


	public void resumeImageLoading() {
		callPhotoLoader.resume();
		contactPhotoLoader.resume();
	}	


	/**
	 * With position 5 and start 5, the header shows strId. Every other position in the section
	 * hides it.
	 */
	public final void bindSectionHeader(int position, int start, int strId, RowViewHolder holder) {
		if (position == start) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.headerText.setText(strId);
		} else {
			holder.headerLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only idle and fling change anything. A touch scroll leaves the loaders in whatever state
		// they were already in.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

			resumeImageLoading();

		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			pauseImageLoading();
		}
	}

	public static class RowViewHolder {
		public TextView nameText;
		public ImageView photoView;
		public RelativeLayout headerLayout;
		public TextView headerText;
		public RelativeLayout selectLayout;
		public ImageView checkImage;
		public RelativeLayout clickArea;
		public ImageView divider;
	}

	public final void setCheckImage(ImageView image,boolean isCheck){
		if(isCheck){
			image.setImageResource(ResourceIds.checkboxOn);
		}else{
			image.setImageResource(ResourceIds.checkboxOff);
		}
	}

	/**
	 * The clicked view is a row's click area. Its check image carries the ListItem tag that
	 * bindRow set, which tells the listener what was tapped.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			ImageView isSelect_ImageView= (ImageView)v.findViewById(ResourceIds2.checkImage);
			FriendListAdapter.ListItem item=(FriendListAdapter.ListItem)isSelect_ImageView.getTag();
			switch (item.type) {
				case 1: // friend
					Friend _friend=item.friend;
					long friendUserId=_friend.userId;
					// A friend's flag flips, for example from false to true, and the check image
					// updates at once without notifyDataSetChanged.
					boolean selected=!isSelectedId(friendUserId);
					selectedMap.put(friendUserId, selected);
					setCheckImage(isSelect_ImageView, selected);
					break;
				case 3: // secure call
					Contact contact=item.contact;
					currentRecord=contact;
					// The result of the started activity comes back to the activity with request
					// code 2. Secure-call taps pass is_show_sim false, and plain contact taps pass
					// true.
					if (callCount==0) {
						activity.showPhoneNumberChooser();
					}else{
						Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseForRestActivity.class);
						intent.putExtra("from", "ChooseFriendActivity");
						intent.putExtra("is_show_sim", false);
						intent.putExtra("title", "query_text");
						intent.putParcelableArrayListExtra("phone_list",
								CallPlanDao.getPhoneList(activity.authorityId + "", "query_text"));

						activity.startActivityForResult(intent, 2);
					}


					break;
				case 2: // contact
					Contact contact2=item.contact;
					currentRecord=contact2;
					if (callCount==0) {
						// This returns contact2, which was just stored. The dialog is given that
						// contact's first number and is skipped when the numbers list is null.
						Contact secureCallRecord = getCurrentRecord();
						if (secureCallRecord!=null && secureCallRecord.numbers!=null) {
							PhoneEntry phone = (PhoneEntry) secureCallRecord.numbers.get(0);
							DialogUtils.showTelviVexDialog(activity,phone.number);
						}
					}else{

						Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseForRestActivity.class);
						intent.putExtra("from", "ChooseFriendActivity");
						intent.putExtra("is_show_sim", true);
						intent.putExtra("title", "query_text");
						intent.putParcelableArrayListExtra("phone_list",
								CallPlanDao.getPhoneList(activity.authorityId + "", "query_text"));

						activity.startActivityForResult(intent, 2);
					}
					break;
			}

		}
	};

	public void setSearchMode(boolean mode) {
		searchMode=mode;
	}

	/**
	 * Swaps in a new list, notifies, then rebuilds the letter index from scratch. selectedMap is
	 * not reset, so friend selections survive the update.
	 */
	public void updateItems(ArrayList items, int sectionStart2, int sectionCount2,
							QuickAlphabeticBar quickAlphaBeticBar) {
		this.items=items;
		sectionStart=sectionStart2;
		sectionCount=sectionCount2;
		notifyDataSetChanged();

		alphaIndexer.clear();
		buildAlphaIndex(quickAlphaBeticBar);
	}


	public void setFilterText(String filterText) {
		this.filterText=filterText;
	}
	public void setCallCount(int count) {
		callCount = count;
	}

	public final void prepareCallNumbers(Contact record,int position,RowViewHolder holder) {
		String header = ContactSearchUtil.getSectionLetter(record.sortKey);
		String lastHeader = "";
		if (position != sectionStart && position-1>=0) {
			Contact previous=((FriendListAdapter.ListItem)items.get(position-1)).contact;
			lastHeader = ContactSearchUtil.getSectionLetter(previous.sortKey);
		}
	}

	/**
	 * Matching is case-insensitive and colours only the first match. With filter "an" and name
	 * "Diana", indexOf gives 2, so the span covers characters 2 to 4.
	 */
	public final void setHighlightedText(TextView nameText, String matchString) {
		if (searchMode && !StringHelper.isEmpty(filterText)) {
			String lowerCase = filterText.toLowerCase();
			String lowerCaseMatchString = matchString.toLowerCase();
			int index=lowerCaseMatchString.indexOf(lowerCase);
			SpannableString spannableString = new SpannableString(matchString);
			if (-1!=index) {
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(activity.getResources().getColor(ColorRes.searchHighlight));
				spannableString.setSpan(colorSpan, index, index+filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			nameText.setText(spannableString);
		}else {
			nameText.setText(matchString);
		}
	}

	/**
	 * Only friend rows show selectLayout, which holds the check box. Contact and secure-call rows
	 * hide it.
	 */
	public final void setRowVisibility(int type, RowViewHolder holder) {
		switch (type) {
			case 2: // contact
				holder.selectLayout.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.VISIBLE);
				break;
			case 3: // secure call
				holder.selectLayout.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.VISIBLE);
				break;
			case 1: // friend
				holder.selectLayout.setVisibility(View.VISIBLE);
				holder.nameText.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	/**
	 * A null bar exits before any scan. The map is not cleared here, and containsKey keeps the
	 * earliest row for each letter. If rows 4 and 5 both start with "B", then B maps to 4. Rows
	 * with no contact, such as friends, are skipped.
	 */
	@SuppressWarnings("unchecked")
	public final void buildAlphaIndex(QuickAlphabeticBar quickAlphaBeticBar) {
		if (quickAlphaBeticBar==null) {
			return;
		}
		int size = items.size();
		for (int i=sectionCount;i<size;i++) {
			if (items!=null) {
				if (items.get(i)!=null) {
					Contact cWrap = ((FriendListAdapter.ListItem)items.get(i)).contact;
					if (cWrap!=null) {
						String ch = ContactSearchUtil.getSectionLetter(cWrap.sortKey);
						if (!alphaIndexer.containsKey(ch))
							alphaIndexer.put(ch, i);
					}
				}
			}
		}
		quickAlphaBeticBar.setAlphaIndexer(alphaIndexer);
	}

}
