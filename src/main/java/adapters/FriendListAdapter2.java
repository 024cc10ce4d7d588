/*
 * Flattens pending invites, friends and recent contacts into one list of TaggedValue items, each
 * tagged with a type code (2, 1 and 6), and renders them in a single shared row layout. getView
 * first resets every part of the row to a default state, because rows are recycled across types,
 * and then dispatches on the type to one bind method that reveals and fills the parts that type
 * needs. Search mode changes the output in three ways: invites are left out of the list, names are
 * highlighted against searchKeyword, and the badge is hidden on the last row of a run. Action
 * buttons share one click listener and carry an id tag plus an item-type tag, 1 for friends and 2
 * for recent contacts. The photo and cover loaders are paused, resumed and released by the host
 * through the loader methods.
 */
package adapters;

import android.content.Context;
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
import crypto.CryptoUtil;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.ContactPhotoLoader2;
import app.util.FriendPhotoLoader2;
import app.util.ImageLoader;
import app.util.StringHelper;
import util.Tracer;

import ws.cysano.im.model.friends.Friend;

public class FriendListAdapter2 extends BaseAdapter {
    public Context context;
    public List friendList;
    public List inviteList;
    public List recentList;
    /**
     * The flattened list that getCount, getItem and getView read. It is rebuilt from the source
     * lists by rebuildItems.
     */
    public List items;
    public boolean searchMode;
    public List cachedList = null;
    public HashMap tagMap = null;
    public String searchKeyword = "";
    public android.view.View.OnClickListener clickListener;

    /**
     * Loads contact thumbnails for header and recent rows. photoLoader serves invite and friend
     * avatars.
     */
    public ImageLoader thumbLoader;
    public FriendPhotoLoader2 photoLoader;
    public ContactPhotoLoader2 coverLoader;
    /**
     * Its hasFriendPubKey result decides whether a friend row's add and call buttons are enabled.
     */
    public CryptoUtil friendStatus;

    /**
     * One holder per inflated row, stored in the view's tag. userId, ownerId and threadId carry
     * per-row ids set during binding; friend rows store kID in userId, while invite rows store the
     * model's userId.
     */
    public class ViewHolder
    {
        public TextView nameView;
        public RelativeLayout rootView;
        public LinearLayout inviteRow;
        public ImageView leftBadge;
        public ImageView rightBadge;
        public ImageView avatarView;
        public RelativeLayout recentRow;
        public TextView inviteTextView;
        public FrameLayout callButton;
        public FrameLayout addButton;
        public FrameLayout chatButton;
        public RelativeLayout footerRow;
        public RelativeLayout inviteButtons;
        public Button declineButton;
        public Button acceptButton;
        public long userId;
        public long ownerId;
        public long threadId;
        public ImageView badgeView;
    } 

    /**
     * Friend-and-invite variant; recentList stays null, so no recent rows appear until
     * setRecentItems is called.
     */
    public FriendListAdapter2(Context context, List friendList, List inviteList, android.view.View.OnClickListener clickListener) {
        this.context = context;
        this.friendList = friendList;
        this.inviteList = inviteList;
        items = new ArrayList();
        this.clickListener = clickListener;
        thumbLoader = new ImageLoader(context, ResourceIds.defaultAvatar);
        photoLoader = new FriendPhotoLoader2(context, ResourceIds.defaultAvatar);
        coverLoader = new ContactPhotoLoader2(context, ResourceIds.defaultAvatar);
        friendStatus = new CryptoUtil();
        rebuildItems();
    }

    /**
     * Recent-contacts variant; friendList and inviteList stay null.
     */
    public FriendListAdapter2(Context context, List recentList, android.view.View.OnClickListener clickListener) {
        this.context = context;
        items = new ArrayList();
        this.clickListener = clickListener;
        thumbLoader = new ImageLoader(context, ResourceIds.defaultAvatar);
        photoLoader = new FriendPhotoLoader2(context, ResourceIds.defaultAvatar);
        coverLoader = new ContactPhotoLoader2(context, ResourceIds.defaultAvatar);
        friendStatus = new CryptoUtil();
        this.recentList = recentList;
        rebuildItems();
    }

    /**
     * Order is invites, then friends, then recent contacts. The for-loop update clause appends
     * each item after its body fills it. With 2 invites and 3 friends, items is [2,2,1,1,1], and
     * in search mode it is [1,1,1] because invites are skipped. Only types 2, 1 and 6 are created
     * here.
     */
    public final void rebuildItems() {
        items.clear();
        if (inviteList != null && inviteList.size() > 0 && !searchMode) {
            TaggedValue tagTmp;
            for (Iterator iterator = inviteList.iterator(); iterator.hasNext(); items.add(tagTmp)) {
                Friend bean = (Friend) iterator.next();
                tagTmp = new TaggedValue();
                tagTmp.type = 2;
                tagTmp.payload = bean;
            }

        }
        if (friendList != null && friendList.size() > 0) {
            TaggedValue beanTmp;
            for (Iterator iterator1 = friendList.iterator(); iterator1.hasNext(); items.add(beanTmp)) {
                Friend friendBean = (Friend) iterator1.next();
                beanTmp = new TaggedValue();
                beanTmp.type = 1;
                beanTmp.payload = friendBean;
            }

        }
        if (recentList != null && recentList.size() > 0) {
            TaggedValue recentBean;
            for (Iterator iterator2 = recentList.iterator(); iterator2.hasNext(); items.add(recentBean)) {
                Contact contact = (Contact) iterator2.next();
                recentBean = new TaggedValue();
                recentBean.type = 6;
                recentBean.payload = contact;
            }

        }
    }
    /**
     * Hides the name view and shows the invite row. When StringHelper.isBlankOrDigits(name) is true, the text
     * becomes the invitePrefix string followed by kID; kID 42 gives the prefix then "42".
     */
    public final void bindInvite(Friend model, ViewHolder holder, int pos) {
        holder.nameView.setVisibility(View.GONE);
        holder.inviteRow.setVisibility(View.VISIBLE);
        int count = getCount();
        TaggedValue prev = null;
        TaggedValue next = null;
        int prevPos = pos - 1;
        if (prevPos >= 0)
            prev = (TaggedValue) getItem(prevPos);
        int nextPos = pos + 1;
        if (nextPos < count)
            next = (TaggedValue) getItem(nextPos);
        holder.inviteButtons.setVisibility(View.VISIBLE);
        holder.recentRow.setVisibility(View.GONE);
        if (StringHelper.isBlankOrDigits(model.getName())) {
            holder.inviteTextView.setText((new StringBuilder()).append(context.getString(ResourceIds3.invitePrefix)).append(String.valueOf(model.kID)).toString());
        } else {
            holder.inviteTextView.setText(model.getName());
        }
        if (model.phoId == 0L) {
            holder.avatarView.setImageResource(ResourceIds.defaultAvatar);
        } else {
            photoLoader.requestPhoto(holder.avatarView, model.phoId);
        }
        // This userId is also used as the tag on both accept and decline, so the two buttons carry
        // the same value and share one listener.
        holder.userId = model.userId;
        if (clickListener != null) {
            holder.acceptButton.setOnClickListener(clickListener);
            holder.acceptButton.setTag(Long.valueOf(model.userId));
            holder.declineButton.setOnClickListener(clickListener);
            holder.declineButton.setTag(Long.valueOf(model.userId));
        }
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View view, ViewGroup group) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(LayoutIds.friendListItem, null);
            holder.rootView = (RelativeLayout) view.findViewById(ResourceIds2.friendItemRoot);
            holder.nameView = (TextView) view.findViewById(ResourceIds2.friendItemName);
            holder.inviteRow = (LinearLayout) view.findViewById(ResourceIds2.friendItemInviteRow);
            holder.inviteTextView = (TextView) view.findViewById(ResourceIds2.friendItemInviteText);
            holder.leftBadge = (ImageView) view.findViewById(ResourceIds2.friendItemLeftBadge);
            holder.rightBadge = (ImageView) view.findViewById(ResourceIds2.friendItemRightBadge);
            holder.avatarView = (ImageView) view.findViewById(ResourceIds2.friendItemAvatar);
            holder.recentRow = (RelativeLayout) view.findViewById(ResourceIds2.friendItemRecentRow);
            holder.inviteButtons = (RelativeLayout) view.findViewById(ResourceIds2.friendItemInviteButtons);
            holder.badgeView = (ImageView) view.findViewById(ResourceIds2.friendItemBadge);
            holder.acceptButton = (Button) view.findViewById(ResourceIds2.friendItemAccept);
            holder.declineButton = (Button) view.findViewById(ResourceIds2.friendItemDecline);
            holder.addButton = (FrameLayout) view.findViewById(ResourceIds2.friendItemAdd);
            holder.callButton = (FrameLayout) view.findViewById(ResourceIds2.friendItemCall);
            holder.chatButton = (FrameLayout) view.findViewById(ResourceIds2.friendItemChat);
            holder.footerRow = (RelativeLayout) view.findViewById(ResourceIds2.friendItemFooter);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Every property a bind method may change is reset first, so a recycled row that showed
        // one type does not keep another type's visibility, background, enabled state or avatar
        // tag.
        holder.rootView.setBackgroundResource(ResourceIds.itemBackground);
        TaggedValue item = (TaggedValue) getItem(pos);
        holder.inviteRow.setVisibility(View.GONE);
        holder.nameView.setVisibility(View.VISIBLE);
        holder.inviteButtons.setVisibility(View.GONE);
        holder.badgeView.setVisibility(View.VISIBLE);
        holder.recentRow.setVisibility(View.GONE);
        holder.avatarView.setTag(null);
        holder.rootView.setVisibility(View.VISIBLE);
        holder.avatarView.setVisibility(View.VISIBLE);
        holder.footerRow.setVisibility(View.VISIBLE);
        holder.chatButton.setVisibility(View.GONE);
        holder.addButton.setEnabled(true);
        holder.callButton.setEnabled(true);
        // Codes 101, 99, 100, 102, 7 and 103 are skipped outside search mode. Each such row is
        // returned with only the reset state applied.
        int i = item.type;
        if (101 != i || searchMode) {
        	// An invite row is bound only when isInviteFriend is set; otherwise it falls through
        	// with only the reset layout.
        	if(2 == i){
        		
        		Friend model = (Friend) item.payload;
        		holder.rootView.setBackgroundResource(ResourceIds.itemBackground);
        		  if (model.isInviteFriend) {
        			  bindInvite(model, holder, pos);
                      return view;
        		  } 
        		
        	}else if (1 == i) {
                Friend model = (Friend) item.payload;
                holder.userId = model.kID; 
                bindFriend(model, holder, pos);
                // Only isNew == 1 switches to the new-item background; any other value keeps the
                // normal one.
                if(model.isNew==1){
                	holder.rootView.setBackgroundResource(ResourceIds.newItemBackground);
                	return view;
                }else{
                                holder.rootView.setBackgroundResource(ResourceIds.itemBackground);
                                return view;
                        }
            } else if (99 != i || searchMode) {
                if (6 == i) {
                	
                	Contact model = (Contact) item.payload;
                    // Recent rows store lastCallTime in ownerId and contactId in threadId.
                    holder.ownerId = model.lastCallTime;
                    holder.threadId = model.contactId;
                    bindRecentItem(model, holder, pos);
                    return view;
                } else if (100 != i || searchMode) {
                	
                	if (3 == i) {
                		
                		Contact model = (Contact) item.payload;
                        holder.rootView.setBackgroundResource(ResourceIds.itemBackground);
                        bindHeader(model, holder, pos);
                        return view;
                    } else if ((102 != i || searchMode) && (7 != i || searchMode) && (103 != i || searchMode)) {
                    	// Unknown type codes are logged and the row keeps only the reset state.
                    	Tracer.debug("FriendAdapter" , "other type  friendBean.type ="+item.type);
                    	return view;
                    }
                } 
            } 
        }
        return view;
        
    }


    /**
     * Pauses only the photo and cover loaders; thumbLoader is left running.
     */
    public void pauseLoaders() {
        if (photoLoader != null)
            photoLoader.pause();
        if (coverLoader != null)
            coverLoader.pause();
    }
    public void onStart() {
    }
    public void resumeLoaders() {
        if (photoLoader != null)
            photoLoader.resume();
        if (coverLoader != null)
            coverLoader.resume();
    }

    /**
     * The photo loader is released and the cover loader shut down; after this both are unusable
     * until the adapter is rebuilt.
     */
    public void releaseLoaders() {
        if (photoLoader != null)
            photoLoader.release();
        if (coverLoader != null)
            coverLoader.shutdown();
    }

    /**
     * Replaces both lists and the search flag, then rebuilds items. No change notification is sent
     * from here.
     */
    public void setFriends(List friendList, List inviteList, boolean isSearch) {
        this.friendList = friendList;
        this.inviteList = inviteList;
        searchMode = isSearch;
        rebuildItems();
    }


    /**
     * Replaces only the recent list; friend and invite lists stay as they were, and the rebuild
     * keeps their rows.
     */
    public void setRecentItems(boolean isSearch, List recentList) {
        searchMode = isSearch;
        this.recentList = recentList;
        rebuildItems();
    }

    /**
     * Highlights only in search mode and when StringHelper.isBlankOrDigits(searchKeyword) is false; otherwise
     * the view shows the text plain. The match ignores case and colours only the first hit. Keyword
     * "an" in "Joan" colours indices 2 to 4. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
     */
    public final void setHighlightedText(TextView view, String text) {
        if (searchMode && !StringHelper.isBlankOrDigits(searchKeyword)) {
            String keyword = searchKeyword.toLowerCase();
            String fullText = text.toLowerCase();
            int startIndex = fullText.indexOf(keyword);
            SpannableString spanned = new SpannableString(text);
            if (-1 != startIndex)
                spanned.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorRes.searchHighlight)), startIndex, startIndex + searchKeyword.length(), 33);
            view.setText(spanned);
        } else {
            view.setText(text);
        }
    }

    /**
     * Shows the name row and badges, loads the avatar by phoId, and when a listener exists tags
     * add and call with kID and item type 1.
     */
    public final void bindFriend(Friend model, ViewHolder holder, int pos) {
        holder.recentRow.setVisibility(View.VISIBLE);
        TaggedValue prev = null;
        TaggedValue next = null;
        int prevPos = pos - 1;
        if (prevPos >= 0)
            prev = (TaggedValue) getItem(prevPos);
        int nextPos = pos + 1;
        if (nextPos < getCount())
            next = (TaggedValue) getItem(nextPos);
        // In search mode the badge is hidden on the last friend row of its run. With items
        // [1,1,6], position 1 sees type 6 next, so its badge goes.
        if (searchMode && (next == null || next.type != 1))
            holder.badgeView.setVisibility(View.GONE);
        holder.leftBadge.setVisibility(View.VISIBLE);
        holder.rightBadge.setVisibility(View.VISIBLE);
        if (searchMode)
            setHighlightedText(holder.nameView, model.getName());
        else
            holder.nameView.setText(model.getName());
        // The avatar view is tagged with phoId before the photo request, and getView clears that
        // tag on every bind.
        holder.avatarView.setTag(Long.valueOf(model.phoId));  
        photoLoader.requestPhoto(holder.avatarView, model.phoId);
        if (clickListener != null) {
            holder.addButton.setOnClickListener(clickListener);
            holder.addButton.setTag(Long.valueOf(model.kID));
            holder.addButton.setTag(ResourceIds2.itemTypeTag, Integer.valueOf(1));
            holder.callButton.setOnClickListener(clickListener);
            holder.callButton.setTag(Long.valueOf(model.kID));
            holder.callButton.setTag(ResourceIds2.itemTypeTag, Integer.valueOf(1));
            // Without the friend's public key both buttons are disabled. Both branches set the
            // same badge backgrounds, so only the enabled state differs. With no listener, the
            // buttons keep the enabled state from getView.
            boolean has_friend = friendStatus.hasFriendPubKey(model.userId);
            if (has_friend) {
                holder.addButton.setEnabled(true);
                holder.callButton.setEnabled(true);
                holder.leftBadge.setBackgroundResource(ResourceIds.leftBadgeBackground);
                holder.rightBadge.setBackgroundResource(ResourceIds.rightBadgeBackground);
                return;
            }
            holder.addButton.setEnabled(false);
            holder.callButton.setEnabled(false);
            holder.leftBadge.setBackgroundResource(ResourceIds.leftBadgeBackground);
            holder.rightBadge.setBackgroundResource(ResourceIds.rightBadgeBackground);
        }
    }

   

    /**
     * When StringHelper.isBlankOrDigits(displayName) is true, the name falls back to the noName string. The
     * avatar is loaded by contactId.
     */
    public final void bindHeader(Contact group, ViewHolder holder, int pos) {
        holder.inviteButtons.setVisibility(View.GONE);
        holder.recentRow.setVisibility(View.VISIBLE);
        TaggedValue prev = null;
        TaggedValue next = null;
        int prevPos = pos - 1;
        if (prevPos >= 0)
            prev = (TaggedValue) getItem(prevPos);
        int nextPos = pos + 1;
        if (nextPos < getCount())
            next = (TaggedValue) getItem(nextPos);
        holder.leftBadge.setVisibility(View.VISIBLE);
        holder.rightBadge.setVisibility(View.VISIBLE);
        // A blank or all-digit name falls back to noName before search is checked, so such rows
        // are never highlighted.
        if (StringHelper.isBlankOrDigits(group.displayName))
            holder.nameView.setText(ResourceIds3.noName);
        else if (searchMode)
            setHighlightedText(holder.nameView, group.displayName);
        else
            holder.nameView.setText(group.displayName);
        thumbLoader.loadImage(holder.avatarView, group.contactId);
    }

    public final void bindRecentItem(Contact model, ViewHolder holder, int pos) {
        // This is the only bind method that shows the chat button, which getView hides on every
        // bind.
        holder.chatButton.setVisibility(View.VISIBLE);
        holder.leftBadge.setVisibility(View.VISIBLE);
        holder.rightBadge.setVisibility(View.VISIBLE);
        holder.inviteButtons.setVisibility(View.GONE);
        holder.recentRow.setVisibility(View.VISIBLE);
        holder.rootView.setVisibility(View.VISIBLE);
        TaggedValue prev = null;
        TaggedValue next = null;
        int prevPos = pos - 1;
        if (prevPos >= 0)
            prev = (TaggedValue) getItem(prevPos);
        int nextPos = pos + 1;
        // next is null only when pos is the last item, so in search mode only the final row hides
        // its badge.
        if (nextPos > items.size() - 1 ) {
            next = null;
        } else {
            next = (TaggedValue) getItem(nextPos);
        }
       
        if (searchMode && next == null)
            holder.badgeView.setVisibility(View.GONE);
        bindRecentText(model, pos, holder);
        // Chat, add and call all carry contactId with item type 2, so the shared listener can tell
        // recent rows from friend rows, which carry type 1.
        if (clickListener != null) {
            holder.chatButton.setOnClickListener(clickListener);
            holder.chatButton.setTag(Long.valueOf(model.contactId));
            holder.chatButton.setTag(ResourceIds2.itemTypeTag, Integer.valueOf(2));
            holder.addButton.setOnClickListener(clickListener);
            holder.addButton.setTag(Long.valueOf(model.contactId));
            holder.addButton.setTag(ResourceIds2.itemTypeTag, Integer.valueOf(2));
            holder.callButton.setOnClickListener(clickListener);
            holder.callButton.setTag(Long.valueOf(model.contactId));
            holder.callButton.setTag(ResourceIds2.itemTypeTag, Integer.valueOf(2));
        }
    }
    /**
     * Search mode highlights the displayName field, or getDisplayName(context) when that field
     * is null. Otherwise the row shows getDisplayName(context).
     */
    public final void bindRecentText(Contact model, int pos, ViewHolder holder) {
        String displayName = model.getDisplayName(context);
        if (searchMode) {
            setHighlightedText(holder.nameView, model.displayName != null ? model.displayName : displayName);
        } else {
            holder.nameView.setText(displayName);
        }
        // A contact with a photo has its background drawable cleared before the cached image is
        // shown.
        if (model.photoId != 0L) {
            holder.avatarView.setBackgroundDrawable(null);
        }
        thumbLoader.showCachedImage(holder.avatarView, model);
    }
}
