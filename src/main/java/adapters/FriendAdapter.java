/*
 * Shows one scrolling list that mixes friend requests, invited friends, friends, an add-friend
 * entry, phone numbers, an import entry, phone contacts and a closing contacts entry. buildItems
 * flattens the source lists into items, wrapping each row in a TaggedValue whose numeric type
 * picks its binder. getView inflates a single shared row layout, resets the parts binders toggle,
 * then dispatches on type. Most binders choose whether to draw a section header by looking at the
 * neighbouring item's type. The searching flag and keyword, set through updateData,
 * setFilteredList and setSearchKeyword, change both which rows exist and how names are drawn.
 */
package adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.circle.TaggedValue;
import app.contact.Contact;
import app.core2.AppSession;
import app.guide2.GuideManager;
import app.product.PaySubsHelper;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.ContactPhotoLoader2;
import app.util.DateUtil;
import app.util.FriendPhotoLoader2;
import app.util.ImageLoader;
import app.util.StringUtil;
import util.Tracer;
import crypto.CryptoUtil;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Every row type reuses the same inflated layout, so the binders differ only in which child views
 * they show, fill or hide.
 */
public class FriendAdapter extends BaseAdapter {
	public Context context;
	public ImageLoader contactLoader;
	public FriendPhotoLoader2 avatarLoader;
	public ContactPhotoLoader2 actionHelper;
	/**
	 * Holds Friend objects, which buildItems casts and wraps as type 1 rows.
	 */
	public List friends;
	/**
	 * Holds Friend objects wrapped as type 2 rows; they are dropped while searching.
	 */
	public List inviteFriends;
	/**
	 * Holds the TaggedValue rows the list actually draws, in display order, so every getView and
	 * neighbour lookup indexes into it.
	 */
	public List items;
	/**
	 * Holds Contact objects wrapped as type 6 rows; they are kept while searching.
	 */
	public List groups;
	/**
	 * Holds PhoneBean objects wrapped as type 7 rows; it stays null when the five-argument
	 * constructor is used.
	 */
	public List phoneBeans;
	/**
	 * Only stored and returned here; getView never reads it.
	 */
	public boolean editMode;
	public View.OnClickListener clickListener;
	/**
	 * Its hasFriendPubKey result decides whether a friend row's add and remove frames are enabled.
	 */
	public CryptoUtil friendChecker;
	/**
	 * When true, buildItems leaves out the fixed entries, invites and phone numbers, and getView
	 * skips binding those types.
	 */
	public boolean searching = false;
	public List pendingList = null;
	public HashMap cache = null;
	/**
	 * An empty keyword turns highlightKeyword into a no-op.
	 */
	public String keyword = "";

	/**
	 * One holder is created per inflated row and kept as the view's tag. Because a recycled row
	 * may last have shown any type, getView resets many of these views before binding. userId,
	 * lastCallTime and contactId are written while binding and are not read anywhere in this
	 * class.
	 */
	public class ViewHolder {
		public TextView headerText;
		public RelativeLayout headerLayout;
		public RelativeLayout rowBackground;
		public TextView subtitleText;
		public TextView nameText;
		public LinearLayout inviteHintLayout;
		public ImageView avatarImage;
		public ImageView callIcon;
		public ImageView smsIcon;
		public long userId;
		public RelativeLayout noticeLayout;
		public RelativeLayout inviteLayout;
		public FrameLayout inviteContainer;
		public ImageView arrowIcon;
		public TextView statusText;
		public FrameLayout actionFrame;
		public Button actionButton;
		public FrameLayout addButtonFrame;
		public FrameLayout removeButtonFrame;
		public RelativeLayout addFriendLayout;
		public RelativeLayout importLayout;
		public RelativeLayout reviewLayout;
		public RelativeLayout phoneBeanLayout;
		public TextView expiryText;
		public long lastCallTime;
		public long contactId;
		public RelativeLayout bottomLayout;
		public RelativeLayout phoneLayout;
		public RelativeLayout dividerLayout;
		public TextView inviteDescText;
	}

	/**
	 * Creates the two photo loaders and the contact image loader, all falling back to the default
	 * avatar. buildItems runs last because it reads every list and the searching flag assigned
	 * above.
	 */
	public FriendAdapter(Context context, List friends, List inviteFriends,
			List groups, View.OnClickListener cl, List phoneBeans) {
		this.context = context;
		this.friends = friends;
		this.inviteFriends = inviteFriends;
		this.items = new ArrayList();
		this.clickListener = cl;
		contactLoader = new ImageLoader(context,
				ResourceIds.defaultAvatar);
		avatarLoader = new FriendPhotoLoader2(context, ResourceIds.defaultAvatar);
		actionHelper = new ContactPhotoLoader2(context,
				ResourceIds.defaultAvatar);
		friendChecker = new CryptoUtil();
		this.groups = groups;
		this.phoneBeans = phoneBeans;

		buildItems();
	}

	/**
	 * Same as the other constructor, but phoneBeans stays null. That means no type 7 rows are
	 * built and bindImportItem never shows its bottom layout.
	 */
	public FriendAdapter(Context context, List friends, List inviteFriends,
			List groups, View.OnClickListener cl) {
		this.context = context;
		this.friends = friends;
		this.inviteFriends = inviteFriends;
		this.items = new ArrayList();
		this.clickListener = cl;
		contactLoader = new ImageLoader(context,
				ResourceIds.defaultAvatar);
		avatarLoader = new FriendPhotoLoader2(context, ResourceIds.defaultAvatar);
		actionHelper = new ContactPhotoLoader2(context,
				ResourceIds.defaultAvatar);
		friendChecker = new CryptoUtil();
		this.groups = groups;
		buildItems();
	}

	// Rebuilds the row list; the fixed entries are only added outside search mode.
	public final void buildItems() {
		// items may be the very list a caller handed to setFilteredList, in which case that
		// caller's list is emptied and refilled here.
		items.clear();
		
		// Worked example, not searching, guide allowed, 2 invites, 3 friends, 1 phone number and 4
		// contacts: the types come out as 102, 101, 2, 2, 1, 1, 1, 99, 7, 103, 6, 6, 6, 6, 100,
		// which is 15 rows. While searching, only the 3 friends and 4 contacts remain, giving 7
		// rows.
		Friend requestItem = null;
		TaggedValue tagedValue1 =null;
		// The guide row is added only outside search, since getView does not bind it while
		// searching.
		if(GuideManager.canShowAutoNumberGuide(context) && !searching){
			requestItem= new Friend();
			tagedValue1 = new TaggedValue();
			tagedValue1.type = 102;
			tagedValue1.payload = requestItem;
			items.add(tagedValue1);
		}
		
		if (!searching){
			// This Friend is an empty placeholder; bindSyncItem never reads the payload and fills
			// the row from AppSession instead.
			Friend requestItem1 = new Friend();

			TaggedValue tagedValue = new TaggedValue();
			tagedValue.type = 101;
			tagedValue.payload = requestItem1;
			items.add(tagedValue);		
		}
				

		// Invites come before friends, so the first friend row's header check sees a type 2 row
		// rather than 101 and hides its header.
		if (inviteFriends != null && inviteFriends.size() > 0 && !searching) {
			Iterator iterator = inviteFriends.iterator();
			while (iterator.hasNext()) {
				Friend friendBean = (Friend) iterator.next();
				TaggedValue taggedFriend = new TaggedValue();
				taggedFriend.type = 2;
				taggedFriend.payload = friendBean;
				items.add(taggedFriend);
			}
		}

		// Friend rows are added in both modes. In search mode they come first, and bindFriendItem
		// then draws the friends header on position 0.
		if (friends != null && friends.size() > 0) {
			Iterator iterator = friends.iterator();
			while (iterator.hasNext()) {
				Friend friendBean = (Friend) iterator.next();			
				TaggedValue taggedFriend = new TaggedValue();
				taggedFriend.type = 1;
				taggedFriend.payload = friendBean;
				items.add(taggedFriend);
			}
		}
		
		// The add-friend row (99) follows the friends. bindAddFriendItem shows the friends header
		// on it only when it sits directly after the requests row.
		if (!searching){
			Friend adds = new Friend();
			TaggedValue addValue = new TaggedValue();
			addValue.type = 99;
			addValue.payload = adds;
			items.add(addValue);	
		}
		
		
		// Phone rows sit between the add-friend row and the import row. bindImportItem hides its
		// header when the row just before it is a type 7.
		if (phoneBeans != null && phoneBeans.size() > 0 && !searching) {
			Iterator iterator = phoneBeans.iterator();
			while (iterator.hasNext()) {
				PhoneBean phoneBeanBean = (PhoneBean) iterator.next();
				TaggedValue taggedPhoneBean = new TaggedValue();
				taggedPhoneBean.type = 7;
				taggedPhoneBean.payload = phoneBeanBean;
				items.add(taggedPhoneBean);
			}
		}
		
		if (!searching){
			// The import row (103) always follows the phone rows. It shows the phone numbers
			// header itself only when no type 7 row precedes it.
			Friend contactImportBean = new Friend();
			TaggedValue taggedContactImport = new TaggedValue();
			taggedContactImport.type = 103;
			taggedContactImport.payload = contactImportBean;
			items.add(taggedContactImport);		
		}			
		
		// Contacts are wrapped as Contact payloads. getView casts type 6 rows to Contact, so this
		// list must hold only Contact objects.
		if (groups != null && groups.size() > 0) {
			Iterator iterator = groups.iterator();
			while (iterator.hasNext()) {
				Contact groupBean = (Contact) iterator.next();
				TaggedValue taggedGroup = new TaggedValue();
				taggedGroup.type = 6;
				taggedGroup.payload = groupBean;
				items.add(taggedGroup);
			}
		}	

		if (!searching){
			// The closing contacts row (100) comes last. bindSectionItem hides its header when the
			// row just before it is a contact.
			Friend phones = new Friend();
			TaggedValue phoneContact = new TaggedValue();
			phoneContact.type = 100;
			phoneContact.payload = phones;
			items.add(phoneContact);
		}
	}

	/**
	 * Calls notifyDataSetChanged so the list view redraws all visible rows after the flag changes.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		this.notifyDataSetChanged();
	}

	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public int getCount() {
		// The null guard matters because setFilteredList can replace items, although it swaps a
		// null argument for an empty list.
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// No bounds check is done here. The binders check position ± 1 against the range before
		// calling this for neighbours.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions are used as ids, so an id names a different row after any rebuild shifts the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The layout is inflated and its children looked up only on first use. The holder is then
		// stored as the tag so recycled rows skip the findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(LayoutIds.friendListItem, null);

			holder.headerLayout = (RelativeLayout) convertView
					.findViewById(ResourceIds2.headerLayout);
			holder.rowBackground = (RelativeLayout) convertView
					.findViewById(ResourceIds2.rowBackground);
			holder.headerText = (TextView) convertView
					.findViewById(ResourceIds2.headerText);
			holder.nameText = (TextView) convertView
					.findViewById(ResourceIds2.nameText);
			holder.inviteHintLayout = (LinearLayout) convertView
					.findViewById(ResourceIds2.inviteHintLayout);
			holder.subtitleText = (TextView) convertView
					.findViewById(ResourceIds2.subtitleText);
			holder.callIcon = (ImageView) convertView
					.findViewById(ResourceIds2.callIcon);
			holder.smsIcon = (ImageView) convertView
					.findViewById(ResourceIds2.smsIcon);
			holder.avatarImage = (ImageView) convertView
					.findViewById(ResourceIds2.avatarImage);

			holder.noticeLayout = (RelativeLayout) convertView
					.findViewById(ResourceIds2.noticeLayout);
			holder.inviteLayout = (RelativeLayout) convertView
					.findViewById(ResourceIds2.inviteLayout);
			holder.inviteContainer = (FrameLayout) convertView
					.findViewById(ResourceIds2.inviteContainer);
			holder.arrowIcon = (ImageView) convertView
					.findViewById(ResourceIds2.arrowIcon);
			holder.statusText = (TextView) convertView
					.findViewById(ResourceIds2.statusText);
			holder.actionFrame = (FrameLayout) convertView
					.findViewById(ResourceIds2.actionFrame);
			holder.actionButton = (Button) convertView
					.findViewById(ResourceIds2.actionButton);

			holder.addButtonFrame = (FrameLayout) convertView
					.findViewById(ResourceIds2.addButtonFrame);
			holder.removeButtonFrame = (FrameLayout) convertView
					.findViewById(ResourceIds2.removeButtonFrame);
			holder.addFriendLayout = (RelativeLayout) convertView
					.findViewById(ResourceIds2.addFriendLayout);

			holder.importLayout = (RelativeLayout) convertView
					.findViewById(ResourceIds2.importLayout);
			holder.reviewLayout = (RelativeLayout) convertView
					.findViewById(ResourceIds2.reviewLayout);
			holder.phoneBeanLayout = (RelativeLayout) convertView
					.findViewById(ResourceIds2.phoneBeanLayout);
			holder.expiryText = (TextView) convertView
					.findViewById(ResourceIds2.expiryText);
			holder.bottomLayout = (RelativeLayout) convertView.findViewById(ResourceIds2.bottomLayout);
			holder.phoneLayout=(RelativeLayout) convertView.findViewById(ResourceIds2.phoneLayout);
			holder.dividerLayout = (RelativeLayout) convertView.findViewById(ResourceIds2.dividerLayout);
			holder.inviteDescText = (TextView) convertView.findViewById(ResourceIds2.inviteDescText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Clears any new-item background left on a recycled row from a friend drawn earlier.
		holder.rowBackground.setBackgroundResource(ResourceIds.itemBackground);
		TaggedValue bean = (TaggedValue) getItem(position);

		// A recycled row may still show parts from another type. Each part that a binder shows
		// conditionally is put back to its default here, so a binder only has to turn on what its
		// own type needs.
		holder.addFriendLayout.setVisibility(View.GONE);
		holder.importLayout.setVisibility(View.GONE);
		holder.inviteHintLayout.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.VISIBLE);
		holder.inviteLayout.setVisibility(View.GONE);
		holder.arrowIcon.setVisibility(View.VISIBLE);
		holder.noticeLayout.setVisibility(View.GONE);
		holder.statusText.setVisibility(View.GONE);
		holder.avatarImage.setTag(null);
		holder.rowBackground.setVisibility(View.VISIBLE);
		holder.reviewLayout.setVisibility(View.GONE);
		holder.phoneBeanLayout.setVisibility(View.GONE);
		holder.avatarImage.setVisibility(View.VISIBLE);
		holder.bottomLayout.setVisibility(View.GONE);
		holder.dividerLayout.setVisibility(View.VISIBLE);
		holder.phoneLayout.setVisibility(View.GONE);

		// Types 101, 99, 100, 102, 7 and 103 are bound only outside search. buildItems omits them
		// while searching, so only a list from setFilteredList could bring one here and fall
		// through to the log below.
		if ((bean.type == 101) && !searching) {
			bindSyncItem(holder, position);
		} 
		else if(bean.type==2){
			Friend friendBean = (Friend)bean.payload;
			holder.rowBackground.setBackgroundResource(ResourceIds.itemBackground);
			// A type 2 row whose Friend is not marked as an invite keeps only the reset defaults
			// from above.
			if(friendBean.isInviteFriend){
				bindInviteFriendItem(friendBean,holder,position);
			}
			
		}
		else if (bean.type == 1) {
			Friend friendBean = (Friend) bean.payload;
			holder.userId = friendBean.kID;// record userId
			bindFriendItem(friendBean, holder, position);
			// The background is chosen after bindFriendItem, because that binder does not touch
			// rowBackground; isNew equal to 1 gets the highlighted background.
			if (friendBean.isNew == 1) {// background color
				holder.rowBackground.setBackgroundResource(ResourceIds.newItemBackground);
			} else {
				holder.rowBackground.setBackgroundResource(ResourceIds.itemBackground);
			}

		} else if ((bean.type == 99)&& !searching) {
			Friend contactImportBean = (Friend) bean.payload;
			bindAddFriendItem(contactImportBean, holder, position);

		} 
		else if (bean.type == 6) {
			Contact groupBean = (Contact) bean.payload;
			// The Contact's call time and id are copied onto the holder, so they can be read back
			// from the row view.
			holder.lastCallTime = groupBean.lastCallTime;
			holder.contactId = groupBean.contactId;
			bindPhoneContactItem(groupBean, holder, position);
		} 
		else if ((bean.type == 100)&& !searching) {
			Friend sectionBean = (Friend) bean.payload;
			bindSectionItem(sectionBean, holder, position);

		} else if (bean.type == 3) {
			Contact groupBean = (Contact) bean.payload;
			holder.rowBackground.setBackgroundResource(ResourceIds.itemBackground);
			bindGroupItem(groupBean, holder, position);

		}
		
		else if (102 == bean.type&& !searching) {
			bindInviteEntryItem(holder);
		} 
		else if (7 == bean.type&& !searching) {
			PhoneBean phoneBean = (PhoneBean) bean.payload;
			// The PhoneBean is stored on phoneLayout as its tag, so the row's number can be read
			// back from the view.
			holder.phoneLayout.setTag(phoneBean);
			bindPhoneItem(phoneBean,position, holder);
		} 
		else if (103 == bean.type&& !searching) {
			bindImportItem((Friend) bean.payload,position, holder);

		}else {
			Tracer.debug("FriendAdapter", "other type  friendBean.type ="
					+ bean.type);
		}

		return convertView;
	}

	
	/**
	 * && binds tighter than ||, so the header is hidden whenever searching is true, or when a type
	 * 7 row precedes this one and phoneBeans is set. Example: with two phone numbers the row
	 * before is type 7, so the phone section header is already drawn. With an empty phoneBeans
	 * list the row before is 99, so this row shows the phone numbers header itself.
	 */
	public final void bindImportItem(Friend fb, int position, ViewHolder holder) {
		holder.phoneLayout.setVisibility(View.VISIBLE);
		holder.dividerLayout.setVisibility(View.GONE);

		TaggedValue preBean = null;
		if (position - 1 >= 0)
			preBean = (TaggedValue) getItem(position - 1);
		if (preBean != null && preBean.type == 7
				&& (phoneBeans != null) || searching) {
			holder.headerLayout.setVisibility(View.GONE);
		} else {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.headerText.setText(context.getString(ResourceIds3.phoneNumbersHeader));
		}
		
		// bottomLayout is shown only for a non-null, empty phoneBeans list; a null list leaves it
		// hidden from the reset in getView.
		if (phoneBeans != null&&phoneBeans.size()==0)
			holder.bottomLayout.setVisibility(View.VISIBLE);
		
		// getDimensionPixelSize converts the dimension resource to whole pixels for the margin
		// passed to setLeftMargin.
		int leftMargin=context.getResources().getDimensionPixelSize(
				DimenRes.phoneEntryMargin);
	
		setLeftMargin(holder.inviteDescText, leftMargin);
		holder.actionFrame.setVisibility(View.GONE);
		holder.avatarImage.setImageResource(ResourceIds.phoneNumberIcon);
		holder.inviteDescText.setText(context.getResources().getString(ResourceIds3.phoneNumberEntry));
		holder.noticeLayout.setVisibility(View.GONE);
		holder.statusText.setVisibility(View.GONE);
		holder.arrowIcon.setVisibility(View.GONE);
	
	}

	/**
	 * Draws the add-friend row with the contacts icon. It carries the friends header only when no
	 * invite or friend row sits between it and the requests row.
	 */
	public final void bindAddFriendItem(Friend fb, ViewHolder holder, int position) {
		TaggedValue preBean = null;
		if (position - 1 >= 0)
			preBean = (TaggedValue) getItem(position - 1);
		holder.statusText.setVisibility(View.GONE);
		holder.nameText.setText(context.getResources().getString(
				ResourceIds3.addFriend));
		holder.noticeLayout.setVisibility(View.GONE);
		// Example: with no invites and no friends, the row before is 101, so the header is drawn
		// here. With three friends the row before is type 1, and the header is hidden because the
		// first friend row already showed it.
		if (preBean != null
				&& preBean.type == 101 && !searching) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.headerText.setText(context.getString(ResourceIds3.friendsHeader));
		} else {
			holder.headerLayout.setVisibility(View.GONE);
		}
		// The add-friend prompt layout appears only when both the friends and the invites lists
		// are null or empty.
		if (friends == null || friends.size() == 0) {
			if(inviteFriends==null||inviteFriends.size()==0){
			holder.addFriendLayout.setVisibility(View.VISIBLE);
			}
		}
		holder.avatarImage.setImageResource(ResourceIds.contactsIcon);
		holder.arrowIcon.setVisibility(View.GONE);
	}

	/**
	 * Pauses the two photo loaders; contactLoader is not paused here.
	 */
	public void onPause() {
		if (avatarLoader != null) {
			avatarLoader.pause();
		}
		if (actionHelper != null) {
			actionHelper.pause();
		}
	}

	public void onResume() {
		if (avatarLoader != null) {
			avatarLoader.resume();
		}
		if (actionHelper != null) {
			actionHelper.resume();
		}
	}

	/**
	 * Replaces the lists and the search flag, then rebuilds items. phoneBeans keeps its current
	 * value, and no redraw is requested here.
	 */
	public void updateData(List friends, List inviteFriends, boolean searching,
			List groups) {
		this.friends = friends;
		this.inviteFriends = inviteFriends;
		this.searching = searching;
		this.groups = groups;
		buildItems();
	}

	/**
	 * Like updateData but also replaces phoneBeans before the rebuild.
	 */
	public void updateDataWithPhones(List friends, List inviteFriends,
			boolean searching, List groups, List phoneBeans) {
		this.friends = friends;
		this.inviteFriends = inviteFriends;
		this.searching = searching;
		this.groups = groups;
		this.phoneBeans = phoneBeans;
		buildItems();
	}

	public void onStart() {
		
		
	}
	
	
	
	

	/**
	 * The avatar loader is released and the contact photo helper shut down; contactLoader is left
	 * as is.
	 */
	public void onDestroy() {
		if (avatarLoader != null) {
			avatarLoader.release();
		}
		if (actionHelper != null) {
			actionHelper.shutdown();
		}
	}



	/**
	 * Draws the friend-requests row. Its status text is visible only while the session's
	 * friend-request state reports hasSharedCircle as true.
	 */
	public final void bindSyncItem(ViewHolder holder, final int position) {
		holder.headerLayout.setVisibility(View.GONE);
		holder.statusText.setVisibility(View.VISIBLE);
		holder.noticeLayout.setVisibility(View.GONE);
		boolean pending = AppSession.getInstance().getFriendRequests()
				.hasSharedCircle();
		holder.nameText.setText(context.getResources().getString(
				ResourceIds3.friendRequests));
		holder.avatarImage.setImageResource(ResourceIds.friendRequestIcon);
		holder.arrowIcon.setVisibility(View.GONE);
		if (pending) {
			holder.statusText.setVisibility(View.VISIBLE);
		} else {
			holder.statusText.setVisibility(View.GONE);
		}
	}

	/**
	 * As in bindImportItem, && binds before ||, so searching alone hides the header. Example: with
	 * four contacts the row before is type 6 and the header is hidden. With an empty groups list
	 * the row before is the import row 103, so this row draws the contacts header.
	 */
	public final void bindSectionItem(Friend cb, ViewHolder holder,
			final int position) {
		TaggedValue preBean = null;
		if (position - 1 >= 0)
			preBean = (TaggedValue) getItem(position - 1);
		if (preBean != null && preBean.type == 6
				&& (groups != null) || searching) {
			holder.headerLayout.setVisibility(View.GONE);
		} else {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.headerText.setText(context.getString(ResourceIds3.contactsHeader));
		}
		// A null or empty groups list shows the import prompt.
		if (groups == null || groups.size() == 0) {
			holder.importLayout.setVisibility(View.VISIBLE);
		}
		// The invite container shares the adapter-wide click listener, so the handler has to tell
		// this row's clicks apart from the others.
		holder.inviteLayout.setVisibility(View.VISIBLE);
		holder.inviteContainer.setVisibility(View.VISIBLE);
		holder.actionFrame.setVisibility(View.GONE);
		holder.avatarImage.setImageResource(ResourceIds.contactsIcon);
		holder.nameText.setText(context.getResources().getString(
				ResourceIds3.phoneContacts));
		holder.noticeLayout.setVisibility(View.GONE);
		holder.statusText.setVisibility(View.GONE);
		holder.arrowIcon.setVisibility(View.GONE);
		holder.inviteContainer.setOnClickListener(clickListener);
	}

	/**
	 * Draws one invite row: a hint layout replaces the name, and the action frame is shown. The
	 * friends header appears only on the first invite. The cast of the previous payload to Friend
	 * holds because buildItems puts only Friend placeholders (types 101 and 102) before invites.
	 */
	public final void bindInviteFriendItem(Friend fb, ViewHolder holder,
			final int position) {
		holder.nameText.setVisibility(View.GONE);
		holder.inviteHintLayout.setVisibility(View.VISIBLE);
		TaggedValue preBean = null;
		TaggedValue nextBean = null;
		
		getCount();
		if (position - 1 >= 0){
			preBean = (TaggedValue) getItem(position - 1);
		}
		if (position + 1 < getCount()){
				nextBean = (TaggedValue) getItem(position + 1);
		}   
		if ((preBean != null && ((Friend)preBean.payload).isInviteFriend)) {
			holder.headerLayout.setVisibility(View.GONE);
		} else {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.headerText.setText(context.getString(ResourceIds3.friendsHeader));
		}
		holder.inviteContainer.setVisibility(View.GONE);
		holder.inviteLayout.setVisibility(View.VISIBLE);
		holder.actionFrame.setVisibility(View.VISIBLE);
		holder.noticeLayout.setVisibility(View.GONE);
	
		// With no name, the row falls back to the id prefix string plus kID.
		if (!StringUtil.isEmpty(fb.getName())) {
			holder.subtitleText.setText(fb.getName());
		} else {
			holder.subtitleText.setText(
					context.getString(ResourceIds3.idPrefix) + fb.kID);
		}
		// A phoId of 0 means there is no photo, so the default avatar is set directly instead of
		// asking the loader.
		if (fb.phoId == 0) {
			holder.avatarImage.setImageResource(ResourceIds.defaultAvatar);
		} else {
			avatarLoader.requestPhoto(holder.avatarImage, fb.phoId);
		}

		holder.userId = fb.userId;

		// The button and its frame are both tagged with the userId, boxed as a Long, so the shared
		// listener can tell which invite was tapped.
		if (clickListener != null) {
			holder.actionButton.setOnClickListener(clickListener);
			holder.actionButton.setTag(fb.userId);
			holder.actionFrame.setOnClickListener(clickListener);
			holder.actionFrame.setTag(fb.userId);

		}
	}

	/**
	 * Draws a contact row. The header appears only on the first contact, and while searching the
	 * arrow is hidden on the last row. The name and photo are then filled by bindContactItem.
	 */
	public final void bindPhoneContactItem(Contact cb, ViewHolder holder,
			final int position) {
		holder.statusText.setVisibility(View.GONE);
		holder.inviteLayout.setVisibility(View.GONE);
		holder.noticeLayout.setVisibility(View.GONE);
		holder.rowBackground.setVisibility(View.VISIBLE);
		TaggedValue preBean = null;
		TaggedValue nextBean = null;
		if (position - 1 >= 0)
			preBean = (TaggedValue) getItem(position - 1);
		if (position + 1 <= items.size() - 1)
			nextBean = (TaggedValue) getItem(position + 1);

		if (preBean != null && preBean.type == 6) {
			holder.headerLayout.setVisibility(View.GONE);
		} else {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.headerText.setText(context.getString(ResourceIds3.contactsHeader));
		}

		// nextBean is null only at the end of items, so this hides the arrow on the final row of
		// search results.
		if (searching && nextBean == null) {
			holder.arrowIcon.setVisibility(View.GONE);
		}
		bindContactItem(cb, position, holder);
	}

	/**
	 * Draws one phone number row with no avatar. It shows the phone numbers header on the first of
	 * a run of type 7 rows, then the formatted number and an expiry label.
	 */
	public final void bindPhoneItem(PhoneBean phoneBean, final int position,
			ViewHolder holder) {
		holder.phoneBeanLayout.setVisibility(View.VISIBLE);
	holder.avatarImage.setVisibility(View.GONE);
	holder.phoneLayout.setVisibility(View.VISIBLE);
	holder.dividerLayout.setVisibility(View.GONE);
	
		
		int leftMargin=context.getResources().getDimensionPixelSize(
				DimenRes.phoneNumberMargin);
	
		setLeftMargin(holder.inviteDescText, leftMargin);
		

		TaggedValue preBean = null;
		TaggedValue nextBean = null;
		if (position - 1 >= 0)
			preBean = (TaggedValue) getItem(position - 1);
		if (position + 1 <= items.size() - 1)
			nextBean = (TaggedValue) getItem(position + 1);

		if (preBean != null && preBean.type == 7) {
			holder.headerLayout.setVisibility(View.GONE);
		} else {
			holder.headerLayout.setVisibility(View.VISIBLE);
			
			holder.headerText.setText(context.getString(ResourceIds3.phoneNumbersHeader));

		}
	

		// International numbers use the international form and the rest use the national format. A
		// null or empty number shows empty text.
		if (!StringUtil.isEmpty(phoneBean.phoneNumber)) {
			if (phoneBean.isInternational()) {
				holder.inviteDescText.setText(phoneBean.getInternationalNumber());
			} else {
				holder.inviteDescText.setText(phoneBean.formatNationalNumber());
			}
		} else {
			holder.inviteDescText.setText("");
		}

		// Plans whose code matches the group prefix show no expiry label, and the method returns
		// early, skipping the expiry logic below.
		if(PaySubsHelper.isArGroupPrefix(phoneBean.planCode)){
			holder.expiryText.setVisibility(View.GONE);
			return;
		}else{
			holder.expiryText.setVisibility(View.VISIBLE);
		}
		// expiry time
		long expireMs = phoneBean.expireTime;
		int retentionDay = phoneBean.retentionDays;
		// Zero or a negative expireTime counts as expired, and the label shows the expired text in
		// the warning colour.
		if (expireMs <= 0) {// expire
			holder.expiryText.setTextColor(context.getResources().getColor(ColorRes.expiryWarning));
			holder.expiryText.setText(context.getString(ResourceIds3.numberExpired));
		} else {// not expire
			// Worked examples: with 3 days left the label shows the days in the warning colour.
			// With 20 days and retentionDays of 60, it shows the days in the normal colour. With
			// 20 days, retentionDays of 30 and a plan that matches neither test, it shows "30" and
			// the retention text in the warning colour.
			int expireDay = DateUtil.msToDays(expireMs);
			if (expireDay < 7
					|| retentionDay >= 50 || PaySubsHelper.isCallplan11Product(phoneBean.planCode)
					|| "CM_AND_NEWCALLINGPLAN_01".equals(phoneBean.planCode)) {
				if (expireDay <= 7) {
					holder.expiryText.setTextColor(context.getResources().getColor(ColorRes.expiryWarning));
					holder.expiryText.setText(context.getString(ResourceIds3.daysLeft, expireDay));
				} else {
					holder.expiryText.setTextColor(context.getResources().getColor(ColorRes.expiryNormal));
					holder.expiryText.setText(context.getString(ResourceIds3.daysLeft, expireDay));
				}
			} else {
				holder.expiryText.setTextColor(context.getResources().getColor(ColorRes.expiryWarning));
				holder.expiryText.setText(retentionDay + " " + context.getString(ResourceIds3.retentionDays));
			}
		}
	}

	/**
	 * Draws a friend row with call and message icons. The friends header is shown on the first
	 * search result, or outside search right after the requests row.
	 */
	public final void bindFriendItem(Friend fb, ViewHolder holder, final int position) {
		holder.noticeLayout.setVisibility(View.VISIBLE);
		holder.statusText.setVisibility(View.GONE);
		TaggedValue preBean = null;
		TaggedValue nextBean = null;
		
		if (position - 1 >= 0)
			preBean = (TaggedValue) getItem(position - 1);
		if (position + 1 < getCount())
			nextBean = (TaggedValue) getItem(position + 1);
		
		if ((searching && preBean == null)
				|| ((preBean != null && preBean.type == 101) && !searching)) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.headerText.setText(context.getString(ResourceIds3.friendsHeader));
		} else {
			holder.headerLayout.setVisibility(View.GONE);
		}
		
		// While searching, the arrow is hidden on the last friend row, which is the one followed
		// by a non-friend row or by nothing at all.
		if (searching && (nextBean == null || nextBean.type != 1)) {
			holder.arrowIcon.setVisibility(View.GONE);
		}
		holder.callIcon.setVisibility(View.VISIBLE);
		holder.smsIcon.setVisibility(View.VISIBLE);

		holder.nameText.setText(fb.getName());
		if (searching) {
			highlightKeyword(holder.nameText, fb.getName());
		}
		// The avatar's tag is set to phoId just before requestPhoto; getView clears the tag for
		// every other row type.
		holder.avatarImage.setTag(fb.phoId);
		avatarLoader.requestPhoto(holder.avatarImage, fb.phoId);
		// Both frames are tagged with kID plus a click-type tag of 1 under a separate key, so the
		// shared listener can tell these taps apart from others.
		if (clickListener != null) {
			holder.addButtonFrame.setOnClickListener(clickListener);
			holder.addButtonFrame.setTag(fb.kID);
			holder.addButtonFrame.setTag(ResourceIds2.clickTypeTag, 1);
			holder.removeButtonFrame.setOnClickListener(clickListener);
			holder.removeButtonFrame.setTag(fb.kID);
			holder.removeButtonFrame.setTag(ResourceIds2.clickTypeTag, 1);

			// The frames are enabled only when a public key is held for this friend's userId. Both
			// branches set the same icon backgrounds.
			if (friendChecker
					.hasFriendPubKey(fb.userId)) {
				holder.addButtonFrame.setEnabled(true);
				holder.removeButtonFrame.setEnabled(true);
				holder.callIcon.setBackgroundResource(ResourceIds.callButtonBackground);
				holder.smsIcon.setBackgroundResource(ResourceIds.messageButtonBackground);
			} else {
				holder.addButtonFrame.setEnabled(false);
				holder.removeButtonFrame.setEnabled(false);
				holder.callIcon.setBackgroundResource(ResourceIds.callButtonBackground);
				holder.smsIcon.setBackgroundResource(ResourceIds.messageButtonBackground);
			}
		}
	}

	/**
	 * Draws a type 3 row. The header shows on the first of a run of type 3 rows, and setText gets
	 * resource ids for the header and for an empty name.
	 */
	public final void bindGroupItem(Contact cb, ViewHolder holder, final int position) {
		holder.inviteLayout.setVisibility(View.GONE);
		holder.noticeLayout.setVisibility(View.VISIBLE);

		TaggedValue preBean = null;
		TaggedValue nextBean = null;
		if (position - 1 >= 0)
			preBean = (TaggedValue) getItem(position - 1);
		if (position + 1 < getCount())
			nextBean = (TaggedValue) getItem(position + 1);

		if (preBean != null && preBean.type == 3) {
			holder.headerLayout.setVisibility(View.GONE);
		} else {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.headerText.setText(ResourceIds3.groupsHeader);
		}

		holder.callIcon.setVisibility(View.VISIBLE);
		holder.smsIcon.setVisibility(View.VISIBLE);

		if (StringUtil.isEmpty(cb.displayName)) {
			holder.nameText.setText(ResourceIds3.unnamedGroup);
		} else {
			// While searching, highlightKeyword sets the name text itself. With an empty keyword
			// it returns early, and the text then stays whatever this recycled view last showed.
			if (searching) {
				highlightKeyword(holder.nameText, cb.displayName);
			} else {
				holder.nameText.setText(cb.displayName);
			}
		}
		contactLoader.loadImage(holder.avatarImage, cb.contactId);
	}

	/**
	 * Sets the contact's display name, then repeats it with the match coloured when searching. The
	 * cached photo is shown through contactLoader.
	 */
	public final void bindContactItem(Contact cb, final int position,
			ViewHolder holder) {
		String displayName = cb.getDisplayName(context);
		holder.nameText.setText(displayName);
		if (searching) {
			highlightKeyword(holder.nameText, displayName);
		}
		// A non-zero photoId clears the view's background drawable before the image is set.
		if (cb.photoId != 0) {
			holder.avatarImage.setBackgroundDrawable(null);
		}
		contactLoader.showCachedImage(holder.avatarImage, cb);
	}

	/**
	 * Installs the caller's list as items itself, not a copy. Its entries must be TaggedValue,
	 * since getView casts them. A later buildItems clears this same list, and no redraw is
	 * requested here.
	 */
	public void setFilteredList(List filteredFriends, boolean searching) {
		if (filteredFriends == null) {
			this.items = new ArrayList();
		} else {
			this.items = filteredFriends;
		}
		this.searching = searching;
	}

	/**
	 * Colours the first case-insensitive match of keyword in name. Example: keyword "an" and name
	 * "Joan" give index 2, so the span covers characters 2 to 4. With no match the plain name is
	 * still set as a SpannableString.
	 */
	public final void highlightKeyword(TextView tv, String name) {
		if (!searching || StringUtil.isEmpty(keyword)) {
			return;
		}
		String tmpKey = keyword.toLowerCase();
		String tmpName = name.toLowerCase();
		int position = tmpName.indexOf(tmpKey);
		SpannableString spannableString = new SpannableString(name);
		if (-1 != position) {
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(
					context.getResources().getColor(ColorRes.searchHighlight));
			spannableString.setSpan(colorSpan, position,
					position + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(spannableString);
	}

	public void setSearchKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * Hides the row background and header for the guide entry row. The review layout, wired to the
	 * shared listener, is shown only when AppSession.isLocked is false.
	 */
	public final void bindInviteEntryItem(ViewHolder holder) {
		holder.headerLayout.setVisibility(View.GONE);
		holder.rowBackground.setVisibility(View.GONE);
		if (!AppSession.isLocked) {
			holder.reviewLayout.setVisibility(View.VISIBLE);
			holder.reviewLayout.setOnClickListener(clickListener);
		}
	}
	
	/**
	 * Replaces the TextView's layout params outright with wrap-content, a left margin and left
	 * alignment. Any other RelativeLayout rules the view had are dropped.
	 */
	public final void setLeftMargin(TextView tv, int marginLeft){
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(marginLeft, 0, 0, 0);
		para.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tv.setLayoutParams(para);
	}

	/** Whether the account holds any private number; the list is drawn again with it. */
	public boolean hasTelviVex;

	/**
	 * Stores the flag and redraws the list. getView does not read the flag.
	 */
	public void setHasTelviVex(boolean hasTelviVex) {
		this.hasTelviVex = hasTelviVex;
		notifyDataSetChanged();
	}
}
