/*
 * Shows a chooser list built from one flat list of ListItem rows of four kinds: friends (type 1),
 * circles (type 4), and two kinds of contacts (types 2 and 3). The three section sizes give the
 * position where each block starts, and the row at that position gets the block's section header.
 * A click on a friend or circle opens the chat screen and finishes the activity. A click on a
 * contact records it as selected and opens a phone-number screen chosen by selectMode. Avatar
 * loading pauses during a fling, and names can show the search keyword in colour.
 */
package app.chat.list;

import android.app.Activity;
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

import app.db2.CallPlanDao;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.ContactPhotoLoader2;
import app.util.FriendPhotoLoader;
import app.util.ImageLoader;
import app.util.StringHelper;

import app.contact.Contact;
import app.contact.PhoneEntry;
import app.circle.Circle;
import app.core2.AppSession;
import app.search.ContactSearchUtil;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChooseAllContactsActivity;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;

/**
 * Also acts as the list's scroll listener, so the hosting list must register it for the pause and
 * resume of image loading to happen.
 */
public class ChooseContactsAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    public Activity activity;
    /**
     * Holds ChooseAllContactsActivity.ListItem objects, which are cast on read. A null entry is
     * allowed and renders as an empty row that does nothing when clicked.
     */
    public ArrayList items;
    /**
     * Set only when a type 2 or type 3 row is clicked, just before the phone screen opens, so
     * callers can read it back through getSelected.
     */
    public Contact selected;
    /**
     * Friend rows load by phoId through this loader, type 3 contacts by photoId through
     * circlePhotoLoader, and type 2 contacts by contactId through groupPhotoLoader.
     */
    public FriendPhotoLoader friendPhotoLoader;
    public ContactPhotoLoader2 circlePhotoLoader;
    public ImageLoader groupPhotoLoader;
    /**
     * Maps each section letter to the position of the first row carrying that letter. The sidebar
     * receives it to jump the list.
     */
    public HashMap alphaIndex = new HashMap();
    /**
     * Counts of the leading rows. Friends start at 0, circles at sectionOneSize, type 2 contacts
     * at sectionOneSize + sectionThreeSize, and type 3 contacts after all three.
     */
    public int sectionOneSize, sectionThreeSize, sectionTwoSize;
    /**
     * Passed as a string to CallPlanDao.getPhoneList when the phone selection screen is built.
     */
    public int ownerId;
    public boolean highlightMatch = false;
    public String keyword = "";
    // 0 opens the private number picker, anything else the phone selection screen
    public int selectMode;

    /**
     * This form takes no sidebar, so no alphabet index is built and selectMode keeps its default
     * of 0.
     */
    public ChooseContactsAdapter(
            Activity activity,
            ArrayList items,
            int sectionOneSize,
            int sectionTwoSize,
            int sectionThreeSize,
            int userId) {

        this.activity = activity;
        this.items = items;

        this.friendPhotoLoader = new FriendPhotoLoader(activity, ResourceIds.default_avatar);
        this.circlePhotoLoader = new ContactPhotoLoader2(activity, ResourceIds.default_avatar);
        this.groupPhotoLoader = new ImageLoader(activity, ResourceIds.default_avatar);

        this.sectionOneSize = sectionOneSize;
        this.sectionTwoSize = sectionTwoSize;
        this.sectionThreeSize = sectionThreeSize;
        this.ownerId = userId;
    }

    /**
     * Stores the sidebar only indirectly, by handing it the index built here.
     */
    public ChooseContactsAdapter(
            Activity activity,
            ArrayList items,
            int sectionOneSize,
            int sectionTwoSize,
            int sectionThreeSize,
            QuickAlphabeticBar sidebar,
            int userId,
            int selectMode) {

        this.activity = activity;
        this.items = items;

        this.friendPhotoLoader = new FriendPhotoLoader(activity, ResourceIds.default_avatar);
        this.circlePhotoLoader = new ContactPhotoLoader2(activity, ResourceIds.default_avatar);
        this.groupPhotoLoader = new ImageLoader(activity, ResourceIds.default_avatar);

        this.sectionOneSize = sectionOneSize;
        this.sectionTwoSize = sectionTwoSize;
        this.sectionThreeSize = sectionThreeSize;
        this.ownerId = userId;

        this.selectMode = selectMode;

        // The index is built only when rows exist past the three leading blocks. For example, with
        // sizes 2, 3 and 1 and 10 items, positions 6 to 9 are indexed, while with exactly 6 items
        // the sidebar gets nothing.
        if ((sectionOneSize + sectionTwoSize + sectionThreeSize) < items.size()) {
            this.buildAlphaIndex(sidebar);
        }
    }

    private void setSelected(Contact c) {
        this.selected = c;
    }

    public Contact getSelected() {
        return this.selected;
    }

    /**
     * Walks the rows after the three leading blocks and records the first position of each section
     * letter taken from the contact's sortKey. The map is never cleared, so a later call adds
     * letters but keeps any earlier position.
     */
    public final void buildAlphaIndex(QuickAlphabeticBar sidebar) {
        if (sidebar == null) {
            return;
        }
        int size = this.items.size();

        for (int i = sectionTwoSize + sectionOneSize + sectionThreeSize; i < size; i++) {
            // Rows that are null or carry no contact are skipped and add no letter.
            if (this.items != null && this.items.get(i) != null && ((ChooseAllContactsActivity.ListItem)this.items.get(i)).contact != null) {
                String letter = ContactSearchUtil.getSectionLetter(((ChooseAllContactsActivity.ListItem)this.items.get(i)).contact.sortKey);
                // The first occurrence wins. If rows 6 and 7 both map to "A", the index keeps 6.
                if (!alphaIndex.containsKey(letter)) {
                    alphaIndex.put(letter, i);
                }
            }
        }
        sidebar.setAlphaIndexer(this.alphaIndex);
    }

    // when scroll state changed, pause and resume image loading task
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A touch scroll changes nothing. Loading stops only on a fling and restarts once the list
        // is idle.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            this.resumeImageLoading();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            this.pauseImageLoading();
        }
    }

    /**
     * Only the friend loader and circlePhotoLoader are paused; groupPhotoLoader keeps loading.
     */
    public void pauseImageLoading() {
        this.circlePhotoLoader.pause();
        this.friendPhotoLoader.pause();
    }

    public void resumeImageLoading() {
        this.circlePhotoLoader.resume();
        this.friendPhotoLoader.resume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Gets a recycled or new row with its holder, then fills it for this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = inflateItemView(convertView);
        ContactViewHolder holder = (ContactViewHolder)item.getTag();
        bindItem(position, item, holder);
        return item;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightMatch = enabled;
    }

    /**
     * The three block sizes change here. The alphabet index keeps its earlier values.
     */
    public void updateItems(ArrayList newItems, int newFriendSize, int newCircleSize, int newGroupSize) {
        this.items = newItems;
        sectionOneSize = newFriendSize;
        sectionTwoSize = newCircleSize;
        sectionThreeSize = newGroupSize;
        notifyDataSetChanged();
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    // cache element in view
    public static class ContactViewHolder {
        public TextView nameView;
        public ImageView avatarView;
        public RelativeLayout headerLayout;
        public TextView headerText;
        public RelativeLayout rowLayout;
    }

    private Activity getActivity() {
        return this.activity;
    }

    /**
     * A new row is inflated and gets a holder as its tag. A recycled row has its header made
     * visible again, and bindItem then hides or shows it for the new position.
     */
    public final View inflateItemView(View convertView) {
        View resultView = convertView;
        if (convertView == null) {
            ContactViewHolder holder = new ContactViewHolder();
            resultView = LayoutInflater.from(this.activity).inflate(ResourceIdsGroupG.list_contacts_item_group, null);
            holder.nameView = (TextView)resultView.findViewById(ResourceIds2.public_boardcast_name);
            holder.avatarView = (ImageView)resultView.findViewById(ResourceIds2.public_boardcast_avatar);
            holder.headerLayout = (RelativeLayout)resultView.findViewById(ResourceIds2.choose_contact_title_layout);
            holder.headerText = (TextView)resultView.findViewById(ResourceIds2.choose_contact_title_name);
            holder.rowLayout = (RelativeLayout)resultView.findViewById(ResourceIds2.choose_contact_item_row);
            resultView.setTag(holder);
        } else {
            ContactViewHolder holder = (ContactViewHolder)resultView.getTag();
            holder.headerLayout.setVisibility(View.VISIBLE);
        }
        return resultView;
    }

    public final void setSectionHeader(int position, int firstItemOffset, int headerText, ContactViewHolder holder) {
        if (position == firstItemOffset) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.headerText.setText(headerText);
        } else {
            holder.headerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the ListItem that bindItem stored as the row's tag, so this one listener serves every
     * row.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChooseAllContactsActivity.ListItem item = (ChooseAllContactsActivity.ListItem)v.getTag();
            Intent intent;
            // Type 1 and type 4 rows open the chat screen and finish this activity. Type 2 rows
            // open phone selection with is_show_sim true, type 3 rows with false. Other types do
            // nothing.
            switch (item.type) {
                case 1:
                    Friend friend = item.friend;
                    if (friend != null) {
                        long userId = friend.userId;
                        intent = new Intent(ChooseContactsAdapter.this.getActivity(), ChatListViewActivity.class);
                        intent.putExtra("groupType", 0);
                        // The chat target id is sent as a string: the friend's userId with
                        // groupType 0, or the circle's circleId with groupType 3.
                        intent.putExtra("groupId", friend.userId + "");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ChooseContactsAdapter.this.getActivity().startActivity(intent);
                        ChooseContactsAdapter.this.getActivity().finish();
                    }
                    break;

                case 2:
                    Contact contact = item.contact;
                    ChooseContactsAdapter.this.setSelected(contact);
                    ChooseContactsAdapter.this.openPhoneSelection(contact, true);
                    break;

                case 3:
                    contact = item.contact;
                    ChooseContactsAdapter.this.setSelected(contact);
                    ChooseContactsAdapter.this.openPhoneSelection(contact, false);
                    break;

                case 4:
                    Circle group = item.group;
                    if (group != null) {
                        intent = new Intent(ChooseContactsAdapter.this.getActivity(), ChatListViewActivity.class);
                        intent.putExtra("from", false);
                        intent.putExtra("groupType", 3);
                        intent.putExtra("groupId", group.circleId + "");
                        intent.putExtra("groupName", group.name);
                        // The owner id sent is the signed-in user's id from the session, not a
                        // value read from the circle.
                        intent.putExtra("groupOwnerId", AppSession.getInstance().getMyProfile().userId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ChooseContactsAdapter.this.getActivity().startActivity(intent);
                        ChooseContactsAdapter.this.getActivity().finish();
                    }
                    break;
                default:
            }
        }
    };

    /**
     * With selectMode 0, PrivateSelectPhoneNumberActivity starts with no extras and this activity
     * finishes, so contact and isShowSim are not used in that branch. Any other mode starts
     * PrivatePhoneNumberSelectToUseActivity for a result with request code 2, so its answer
     * arrives in the hosting activity's onActivityResult.
     */
    public final void openPhoneSelection(Contact contact, boolean isShowSim) {
        switch (selectMode) {
            case 0:
                Intent selectPhoneNumberIntent = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
                activity.startActivity(selectPhoneNumberIntent);
                activity.finish();
                break;
            default:
                Intent phoneSelectionIntent = new Intent(this.activity, PrivatePhoneNumberSelectToUseActivity.class);
                phoneSelectionIntent.putExtra("from", "ChooseFriendActivity");
                phoneSelectionIntent.putExtra("is_show_sim", isShowSim);
                phoneSelectionIntent.putExtra("title", "query_text");
                // The phone list is fetched for ownerId with the same fixed title string that is
                // sent as "title".
                phoneSelectionIntent.putParcelableArrayListExtra("phone_list", CallPlanDao.getPhoneList("" + this.ownerId, "query_text"));
                this.activity.startActivityForResult(phoneSelectionIntent, 2);
                break;
        }

    }

    /**
     * Tag, click listener and bitmap are reset before the null check. A recycled row for a null
     * item therefore shows no stale avatar and ignores clicks.
     */
    public final void bindItem(int position, View view, ContactViewHolder holder) {
        ChooseAllContactsActivity.ListItem item = (ChooseAllContactsActivity.ListItem)getItem(position);
        holder.rowLayout.setTag(item);
        holder.rowLayout.setOnClickListener(null);
        holder.avatarView.setImageBitmap(null);

        if (item == null) {
            return;
        }
        holder.rowLayout.setOnClickListener(itemClickListener);
        switch (item.type) {
            case 1:
                Friend friend = item.friend;
                setSectionHeader(position, 0, ResourceIds3.group_title_biaoqian, holder);

                // A phoId of zero means no photo, so the default avatar is set without calling the
                // loader.
                if (friend.phoId == 0l) {
                    holder.avatarView.setImageResource(ResourceIds.default_avatar);
                } else {
                    this.friendPhotoLoader.display(holder.avatarView, friend.phoId);
                }
                if (highlightMatch) {
                    highlightText(holder.nameView, friend.getName());
                } else {
                    holder.nameView.setText(friend.getName());
                }

                break;

            case 2:
                Contact contact = item.contact;
                // The contacts header shows only on the row at sectionOneSize + sectionThreeSize.
                // With sizes 2, 3 and 1 that is row 3.
                setSectionHeader(position, sectionOneSize + sectionThreeSize, ResourceIds3.forward_dialog_friend_list_header, holder);

                groupPhotoLoader.loadImage(holder.avatarView, contact.contactId);

                if (highlightMatch) {
                    highlightText(holder.nameView, contact.displayName);
                } else {
                    holder.nameView.setText(contact.displayName);
                }

                // The contact must have at least one number, or get(0) throws while binding.
                PhoneEntry entry = (PhoneEntry) contact.numbers.get(0);
                break;

            case 3:
                contact = item.contact;
                setSectionHeader(position, sectionOneSize + sectionThreeSize + sectionTwoSize, ResourceIds3.contacts_list_header, holder);

                this.circlePhotoLoader.loadImage(holder.avatarView, contact.photoId);
                if (highlightMatch) {
                    highlightText(holder.nameView, contact.displayName);
                } else {
                    holder.nameView.setText(contact.displayName);
                }

                entry = (PhoneEntry) contact.numbers.get(0);
                break;

            case 4:
                Circle group = item.group;
                // Circles follow the friend block directly, so with sectionOneSize 2 the group
                // header appears on row 2.
                setSectionHeader(position, sectionOneSize, ResourceIds3.forward_dialog_group_list_header, holder);

                holder.avatarView.setImageResource(ResourceIds.group_avatar);
                holder.nameView.setText(group.name);

                break;

            default:
                break;
        }
    }


    /**
     * Colours the first case-insensitive match of keyword inside textSource. For keyword "an" and
     * name "Daniel", the match starts at 1 and positions 1 to 3 are coloured. Without a match the
     * plain text is set, and an empty keyword sets the text unchanged. When highlighting is off,
     * the view is left untouched.
     */
    public final void highlightText(TextView view, String textSource) {
        if (highlightMatch) {
            if (!StringHelper.isEmpty(keyword)) {
                String lowerKeyword = keyword.toLowerCase();
                int beginIndex = textSource.toLowerCase().indexOf(lowerKeyword);
                SpannableString sps = new SpannableString(textSource);
                if (-1 != beginIndex) {
                    sps.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ColorRes.search_text_color)),
                            beginIndex, beginIndex + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                view.setText(sps);
            } else {
                view.setText(textSource);
            }
        }
    }
}
