package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import app.util.ContactPhotoLoader2;
import app.util.FriendPhotoLoader;
import app.util.ImageLoader;

import app.contact.Contact;
import app.search.ContactSearchUtil;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

/**
 * List adapter for friends, groups and contacts with a check icon per row. Rows run as friends
 * from 0, groups from headerCount, contacts from headerCount + extraCount. Selection keys are
 * ContactItem.id values, which the range checks use as indices into allItems.
 */
public class SelectableContactAdapter extends BaseAdapter implements OnScrollListener {
	
	public Context context;
	public ArrayList<ContactItem> items;
	
	public LayoutInflater inflater;
	public int headerCount; //Position of the first group item.
	
	/**
	 * Unlike headerCount, updateData never changes this, so the selection ranges keep their
	 * construction-time bounds.
	 */
	public int originalHeaderCount;//Position of the first group item at construction, bounds the selection ranges.
	
	public int extraCount; //Item count between the first group item and the first contact.
	
	public ContactPhotoLoader2 contactLoader;
	public ImageLoader groupLoader;
	public FriendPhotoLoader imageLoader;
	
	public SelectionListener listener;
	
	//Current selected
	public HashMap selectedMap = new HashMap();
	/**
	 * Section letter to the position of the first contact with that letter; the alphabetic bar
	 * reads it.
	 */
	public HashMap alphaIndexMap = new HashMap();
	
	public ArrayList allItems;
	public int checkedCount = 0;	
	
	//Item click listener
	public View.OnClickListener clickListener = new View.OnClickListener() {
		
		// The item's key is read from the check icon's tag, which bindView sets to the item id.
		public void onClick(View v) {
			
			ImageView checkIcon = (ImageView)v.findViewById(ResourceIds2.checkIcon);
			Integer position = (Integer)checkIcon.getTag();
			
			boolean isSelected = isSelected(position);
			
			// The icon is redrawn at once, since the click does not rebind the row.
			setCheckIcon(checkIcon, !isSelected);
			
			if(!isSelected) {
				selectedMap.put(position, position);
			}
			else {
				selectedMap.remove(position);
			}
			
			// Rows below originalHeaderCount toggle their selection but never reach the listener
			// or checkedCount.
			if(!isInRange(position)) {
				return;
			}
			
			// checkedCount is still the value from before this click, so zero means nothing in
			// range was checked before it.
			if(checkedCount==0) {
				
				if(listener!=null) {
					listener.onAllDeselected();
				}
								
			} else {
				
				// selectedMap already reflects this click, so a zero here with isSelected true
				// means this click removed the last selection in range.
				int selectedCount = countSelectedInRange();
			
				if(selectedCount==0 && isSelected) {
					if(listener!=null) {
						listener.onFirstSelected();
					}					
				}				
			}							
			
			// Updated last so the checks above see the count from before the click.
			if(!isSelected) {
				checkedCount++;				
			}
			else {
				checkedCount--;				
			}
		}
	};
	
	/**
	 * Interface to selection events.
	 */
	public static interface SelectionListener {
		
		/**
		 * Invoked when the last selected item from the group start on is deselected.
		 */
		public void onFirstSelected();
		
		/**
		 * Invoked when an item from the group start on is clicked while none was checked.
		 */
		public void onAllDeselected();
	}
	
	/**
	 * A constructor of SelectableContactsAdapter.
	 * 
	 * @param context, the context of UI try to use SelectableContactsAdapter.
	 * @param contacts, all of this being used.
	 * @param groupCount, position of the first group item, which is used to calculate actual 
	 *                    index of items.
	 * @param friendCount, item count between the first group item and the first contact, 
	 *                     which is used to calculate actual index of items.
	 */
	public SelectableContactAdapter(Context context, ArrayList contacts,int groupCount,int friendCount,QuickAlphabeticBar alphabeticBar) {
		this.context = context;
		this.items = contacts;
		
		imageLoader = new FriendPhotoLoader(this.context, ResourceIds.defaultAvatar);
		contactLoader = new ContactPhotoLoader2(this.context, ResourceIds.defaultAvatar);
		groupLoader = new ImageLoader(this.context, ResourceIds.defaultAvatar);
		
		this.headerCount = groupCount;
		this.originalHeaderCount = groupCount;
		this.extraCount = friendCount;
		this.allItems = contacts;
		
		this.inflater = LayoutInflater.from(context);
		
		// Builds the index only when contacts follow the friends and groups, e.g. 3 groups + 2
		// friends with 5 items skips it.
		if(groupCount + friendCount < contacts.size()) {
			buildAlphaIndex(alphabeticBar);
		}		
	}
	
	public int getCount() {
		if(items==null) {
			return 0;
		}
		
		return items.size();
	}

	public Object getItem(int position) {
		if(items==null) {
			return null;
		}
		
		if(position>-1 && position<items.size()) {
			return items.get(position);
		}
		
		return null;
	}

	/**
	 * Out of range or no items gives -1.
	 */
	public long getItemId(int position) {
		if(items==null) {
			return -1;
		}
		
		if(position>-1 && position<items.size()) {
			return items.get(position).id;
		}
		
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = obtainView(convertView);
		ContactViewHolder holder = (ContactViewHolder)view.getTag();		
		bindView(position, view, holder);
		
		return view;
	}
	
	/**
	 * A recycled row gets its section and action layouts shown again, since bindView hid them for
	 * an earlier item.
	 */
	public final View obtainView(View view) {
		
		if(view==null) {
			ContactViewHolder holder = new ContactViewHolder();
			view = inflater.inflate(ResourceIdsGroupG.selectableContactItem, null);
			
			holder.nameText = (TextView) view.findViewById(ResourceIds2.nameText);
			holder.avatarView = (ImageView) view.findViewById(ResourceIds2.avatarImage);
			holder.checkIcon = (ImageView) view.findViewById(ResourceIds2.checkIcon);
			holder.sectionLayout = (RelativeLayout) view.findViewById(ResourceIds2.sectionLayout); 
			holder.sectionText = (TextView) view.findViewById(ResourceIds2.sectionText);
			holder.actionLayout = (RelativeLayout) view.findViewById(ResourceIds2.headerLayout);
			holder.actionText = (TextView) view.findViewById(ResourceIds2.headerText);
			
			view.setTag(holder);
		} else {
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			holder.sectionLayout.setVisibility(View.VISIBLE);
			holder.actionLayout.setVisibility(View.VISIBLE);
		}		
		return view;
	}
	
	/**
	 * Count of the selected items from the group start on.
	 */
	public final int countSelectedInRange() {
			
		// Returns 0 when no items follow the group start or nothing is selected.
		if(allItems.size()==originalHeaderCount || selectedMap.isEmpty()) {
			return 0;
		}
			
		int count = 0;
				
		Iterator it = selectedMap.keySet().iterator();
		int totalCount = allItems.size();
				
		while(it.hasNext()) {
			int value = (Integer)it.next();
					
			if(value>=originalHeaderCount && value<totalCount) {
				count++;
			}					
		}
				
		return count;
	}	
		
	
	/**
	 * Get the currently selected items from the group start on.
	 */
	public ArrayList<ContactItem> getSelectedItems() {
		
		// Returns null, not an empty list, when there is nothing in range, so callers must check
		// for null.
		if(allItems.size()==originalHeaderCount || selectedMap.isEmpty()) {
			return null;
		}
		
		ArrayList result = new ArrayList<ContactItem>();
		
		final Iterator it = selectedMap.keySet().iterator();
		final int totalCount = allItems.size();
		
		while(it.hasNext()) {
			int value = (Integer)it.next();
			
			if(value>=originalHeaderCount && value<totalCount) {
				result.add(allItems.get(value));
			}					
		}
		
		return result;
	}
	
	public int getSelectedCount(){
		
		// Counts keys in both ranges, below and from originalHeaderCount on.
		return selectedMap.size();
	}
	
	public ArrayList<ContactItem> getSelectedContacts(){
		
		// Covers only keys below originalHeaderCount; returns null when that range is empty or
		// nothing is selected.
		if(originalHeaderCount==0 || selectedMap.isEmpty()) {
			return null;
		}
		
		ArrayList<ContactItem> result = new ArrayList<ContactItem>();
		
		final Set keys = selectedMap.keySet();		
				
		for(Object i : keys) {			
			final int position = (Integer)i;
			
			if(position>-1 && position<originalHeaderCount) {
				ContactItem record = (ContactItem)allItems.get(position);				
				result.add(record);
			}
		}
		
		return result;
		
	}
	
	
	public final boolean isSelected(int index) {
		final Object selected = selectedMap.get(index);
		return selected != null ? true : false;
	}
	
	public final void setCheckIcon(ImageView view, boolean isSelected) {
		if(isSelected) {
			view.setImageResource(ResourceIds.checkboxOn);
		}
		else {
			view.setImageResource(ResourceIds.checkboxOff);
		}		
	}
	
	public void pauseAllLoading() {
		// groupLoader is not stopped here.
		contactLoader.shutdown();
		imageLoader.release();
	}
	
	public void pauseImageLoading() {
		contactLoader.pause();
		imageLoader.pause();
	}
	
	public void resumeImageLoading() {
		contactLoader.resume();
		imageLoader.resume();
	}
	
	/**
	 * Loading pauses only on a fling and resumes at idle; touch scrolling keeps the current state.
	 */
	public void onScrollStateChanged(AbsListView view, int state) {
		if(state==OnScrollListener.SCROLL_STATE_IDLE) {
			resumeImageLoading();
		}
		else if(state==OnScrollListener.SCROLL_STATE_FLING) {
			pauseImageLoading();			
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}	
	
	//Drops the selections from the group start on.
	public void clearSelection() {
		checkedCount = 0;
		
		Iterator it = selectedMap.keySet().iterator();
		int totalCount = allItems.size();
		
		while(it.hasNext()) {
			int value = (Integer)it.next();
			
			if(value>=originalHeaderCount && value<totalCount) {
				it.remove();
			}
		}
		
		this.notifyDataSetChanged();
	}
	
	public void updateData(ArrayList contacts, 
			               int groupCount, 
			               int friendCount,
			               QuickAlphabeticBar alphabeticBar){
		// allItems and originalHeaderCount keep their construction values; only display and index
		// fields change.
		this.items = contacts;
		this.headerCount = groupCount;
		this.extraCount = friendCount;
		
		this.notifyDataSetChanged();
		// The old index is cleared first, because buildAlphaIndex only adds letters it has not
		// seen.
		this.alphaIndexMap.clear();		
		buildAlphaIndex(alphabeticBar);		
	}
	
	/**
	 * Bind list items.
	 */
	public final void bindView(int position, View view, ContactViewHolder holder) {		
		
		final ContactItem record = (ContactItem)getItem(position);		
		
		// The id doubles as the selection key and the click listener reads it back from this tag.
		holder.checkIcon.setTag(record.id);
		// Not clickable, so a tap on the icon goes to the row's click listener.
		holder.checkIcon.setClickable(false);
		
		final boolean selected = isSelected(record.id);
		setCheckIcon(holder.checkIcon, selected);
		
		view.setOnClickListener(clickListener);
		
		final int type = record.type;
		
		if(type==1) { //Friend
			final Friend friend = record.friend;
			holder.sectionLayout.setVisibility(View.GONE);
			// Friends start at position 0, so only that row shows the friends title.
			this.setSectionHeader(position, 0, ResourceIds3.friendsTitle, holder);
			this.imageLoader.display(holder.avatarView, friend.phoId);
			holder.nameText.setText(friend.getName());
		}
		else if(type==2) {//Group
			final Contact group =  record.contact;			
			this.setSectionHeader(position, headerCount, ResourceIds3.groupsTitle, holder);
			holder.sectionLayout.setVisibility(View.GONE);			
			this.groupLoader.loadImage(holder.avatarView, group.contactId);
			holder.nameText.setText(group.getDisplayName(context));
		}
		else if(type==3) { //Contact
			
			final Contact contact = record.contact;			
			// Contacts start after the groups and friends, so the title shows at headerCount +
			// extraCount.
			this.setSectionHeader(position, headerCount + extraCount, ResourceIds3.contactsTitle, holder);
			this.bindSectionLabel(contact, position, holder);
			
			contactLoader.loadImage(holder.avatarView, contact.photoId);
			
			
			holder.nameText.setText(contact.getDisplayName(context));			
		}
	}
	
	public final boolean isInRange(int position) {
		// Uses construction-time bounds: from originalHeaderCount up to allItems.size() - 1.
		return position>=originalHeaderCount && position<allItems.size();
	}
	
	/**
	 * Shows the section title on the first item of a section such as Friend, Group etc.
	 * 
	 * @param position
	 * @param sectionPos
	 * @param actionId
	 * @param holder
	 */
	public final void setSectionHeader(int position, int sectionPos, int actionId, ContactViewHolder holder) {
		
		if(position==sectionPos) {
			holder.actionLayout.setVisibility(View.VISIBLE);
			holder.actionText.setText(actionId);
			
		} else {
			holder.actionLayout.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Just show the first letter of a contact's name at first item and where 
	 * it changes. 
	 * 
	 * @param contact
	 * @param position
	 * @param holder
	 */	
	public final void bindSectionLabel(Contact contact,int position,ContactViewHolder holder) {
		final String currentStr = ContactSearchUtil.getSectionLetter(contact.sortKey);		
		String previousStr = "";
		
		// At headerCount + extraCount no previous item is read and the current letter is compared
		// against the initial value.
		if(position!=headerCount + extraCount) {
						
			final int previousIndex = position - 1;			
		
			if(previousIndex>=0) {
				previousStr = ContactSearchUtil.getSectionLetter(items.get(previousIndex).contact.sortKey);
			}
			else {
				// A negative previous index compares against a single space instead.
				previousStr = " ";
			}
		}
		
		if(!previousStr.equals(currentStr)) {
			holder.sectionLayout.setVisibility(View.VISIBLE);
			holder.sectionText.setText(currentStr);
		}		
		else {
			holder.sectionLayout.setVisibility(View.GONE);
		}				
	}
	
	//Build alphabet index map, key is alphabet, value is first position 
	//of contact.
	public final void buildAlphaIndex(QuickAlphabeticBar alphabeticBar) {
		
		if(alphabeticBar==null) {
			return;
		}
		
		final int total = items.size();
		
		// Assumes contacts are sorted by sortKey: letters A, A, B at 5, 6, 7 give A→5 and B→7.
		for(int i=headerCount + extraCount; i<total;i++) {
			final ContactItem item = items.get(i);            
			final String firstLetter = ContactSearchUtil.getSectionLetter(item.contact.sortKey);
			
			// The first position per letter wins; later rows with that letter leave it unchanged.
			if(!alphaIndexMap.containsKey(firstLetter)) {
				alphaIndexMap.put(firstLetter, i);
			}						
		}	
		
		alphabeticBar.setAlphaIndexer(alphaIndexMap);
	}
	
	public class ContactViewHolder {
		public TextView nameText;
		public ImageView avatarView;
		public ImageView checkIcon;		
		public RelativeLayout sectionLayout;
		public TextView sectionText;
		public RelativeLayout actionLayout;
		public TextView actionText;
	}
	
	public static class ContactItem {
		public int id;//Item position, used as the selection key.
		public int type;//1:friend, 2:group, 3:contact.
		public Contact contact;
		public Friend friend;
	}

}
