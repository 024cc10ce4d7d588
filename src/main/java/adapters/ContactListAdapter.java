/*
 * Feeds contact rows to a ListView and keeps a letter index for a quick alphabetic bar. getView
 * reuses a row or inflates one through createRowView, sets the action and count views by whether
 * the contact is local, then bindRow fills the name, section header and avatar. buildAlphaIndex
 * maps each section letter to the first position holding it and hands that map to the bar, so it
 * has to run again whenever the list changes, as setItems and refreshItemsAndIndex do. badgeItems
 * and groupCounts start null and are only read once something outside fills them in.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.contact.Contact;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.search.ContactSearchUtil;
import app.util.ContactAvatarLoader;
import app.util.ImageLoader;
import app.util.StringHelper;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class ContactListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    public List items;
    /**
     * Contacts whose type value getBadgeCount reports as the badge number for a matching
     * contactId; null until assigned from outside.
     */
    public List badgeItems = null;
    public ImageLoader avatarLoader;
    public Context context;
    /**
     * Section letter to the first list position carrying that letter, replaced by each
     * buildAlphaIndex call.
     */
    public HashMap alphaIndexer;
    /**
     * Keyed by contactId, each value a List whose size countGroupMembers reports as the group
     * count.
     */
    public HashMap groupCounts = null;
    public View.OnClickListener clickListener;

    public ContactListAdapter(Context context, List items, QuickAlphabeticBar alphaBar, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.avatarLoader = new ImageLoader(context, ResourceIds.defaultContactAvatar);
        // With null items buildAlphaIndex returns early and alphaIndexer stays null; with non-null
        // items alphaBar must not be null, since the map is pushed into it.
        buildAlphaIndex(items, alphaBar);
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = (Contact) getItem(position);
        ContactHolder holder;

        // Rows only come from createRowView, which stores a ContactHolder as the tag, so a
        // recycled convertView already carries one.
        if (convertView == null) {
            convertView = createRowView();
            holder = (ContactHolder) convertView.getTag();
        } else {
            holder = (ContactHolder) convertView.getTag();
        }

        // Every optional view is reset to a known state first because a recycled row may still
        // show another contact's counts. The two count views start hidden and are shown only when
        // the looked-up count is above zero. Both icons are tagged with the position so the shared
        // clickListener can tell which row was tapped.
        if (contact.local) {
            holder.muteIcon.setVisibility(View.VISIBLE);
            holder.leftAction.setVisibility(View.VISIBLE);
            holder.leftActionIcon.setVisibility(View.VISIBLE);
            holder.leftActionIcon.setTag(position);
            holder.leftActionIcon.setImageResource(ResourceIds.contactLeftActionImage);
            holder.groupCountText.setVisibility(View.GONE);
            holder.rightAction.setVisibility(View.VISIBLE);
            holder.rightActionIcon.setVisibility(View.VISIBLE);
            holder.rightActionIcon.setTag(position);
            holder.rightActionIcon.setImageResource(ResourceIds.contactRightActionImage);
            holder.memberCountText.setVisibility(View.GONE);
            holder.bottomAction.setVisibility(View.VISIBLE);
            holder.leftActionIcon.setOnClickListener(clickListener);
            holder.rightActionIcon.setOnClickListener(clickListener);
            if (groupCounts != null && !groupCounts.isEmpty()) {
                int count = countGroupMembers(contact.contactId);
                if (count > 0) {
                    holder.groupCountText.setVisibility(View.VISIBLE);
                    holder.groupCountText.setText("" + count);
                }
            }
            if (badgeItems != null && !badgeItems.isEmpty()) {
                int badge = getBadgeCount(contact.contactId);
                if (badge > 0) {
                    holder.memberCountText.setVisibility(View.VISIBLE);
                    holder.memberCountText.setText("" + badge);
                }
            }
        } else {
            // Non-local rows hide every action and count view; bindRow also skips avatar loading
            // for them.
            holder.muteIcon.setVisibility(View.GONE);
            holder.groupCountText.setVisibility(View.GONE);
            holder.memberCountText.setVisibility(View.GONE);
            holder.rightAction.setVisibility(View.GONE);
            holder.leftAction.setVisibility(View.GONE);
            holder.bottomAction.setVisibility(View.GONE);
        }

        bindRow(contact, position, holder);
        return convertView;
    }

    /**
     * Linear scan that returns the type of the first contact with this id, or 0. For example, with
     * a badge entry of contactId 7 and type 3, id 7 gives 3 and any other id gives 0.
     */
    public final int getBadgeCount(long id) {
        if (badgeItems == null || badgeItems.isEmpty()) {
            return 0;
        }
        Iterator it = badgeItems.iterator();
        while (it.hasNext()) {
            Contact c = (Contact) it.next();
            if (c.contactId == id) {
                return c.type;
            }
        }
        return 0;
    }

    public final int countGroupMembers(long id) {
        if (groupCounts == null || groupCounts.isEmpty()) {
            return 0;
        }
        // The long id is autoboxed to Long, so the map keys must be Long values for containsKey to
        // find them.
        if (groupCounts.containsKey(id)) {
            return ((List) groupCounts.get(id)).size();
        }
        return 0;
    }

    public void buildAlphaIndex(List list, QuickAlphabeticBar alphaBar) {
        if (list == null) {
            return;
        }
        alphaIndexer = new HashMap();

        // Only the first position per letter is kept. For example, letters A, A, B at positions 0,
        // 1, 2 give A→0 and B→2, which is the row the bar jumps to.
        for (int i = 0; i < list.size(); i++) {
            Contact contact = (Contact) list.get(i);
            String briefSortKey = ContactSearchUtil.getSectionLetter(contact.sortKey);
            if (!alphaIndexer.containsKey(briefSortKey)) {
                alphaIndexer.put(briefSortKey, i);
            }
        }
        alphaBar.setAlphaIndexer(alphaIndexer);
    }

    public final void bindRow(Contact contact, int position, ContactHolder holder) {
        String displayName = contact.displayName;
        // An empty display name falls back to the localized placeholder string.
        if (StringHelper.isEmpty(displayName)) {
            displayName = context.getResources().getString(StringIds.unnamedContact);
        }
        holder.nameText.setText(displayName);
        updateSectionHeader(contact, position, holder);
        // A contact with a nonzero photoId has the avatar background cleared.
        if (contact.photoId != 0) {
            holder.avatar.setBackgroundDrawable(null);
        }

        // Only local contacts get an avatar loaded by contactId.
        if (!contact.local) {
            return;
        }

        avatarLoader.loadImage(holder.avatar, contact.contactId);
    }

    public final void updateSectionHeader(Contact contact, int position, ContactHolder holder) {
        // The header shows when this row's letter differs from the previous row's, and " " stands
        // for a missing neighbour at either end of the list. For example, with letters A, A, B:
        // row 0 shows header A with its divider visible; row 1 hides the header and hides the
        // divider because the next letter is B; row 2 shows header B and its divider is visible
        // because it has no next row.
        String sortKey = ContactSearchUtil.getSectionLetter(contact.sortKey);

        String sortKeyPrevious = " ";
        String sortKeyNext = " ";
        if (position - 1 >= 0) {
            Contact contactPrevious = (Contact) items.get(position - 1);
            sortKeyPrevious = ContactSearchUtil.getSectionLetter(contactPrevious.sortKey);
        }
        if (position + 1 < getCount()) {
            Contact contactNext = (Contact) items.get(position + 1);
            sortKeyNext = ContactSearchUtil.getSectionLetter(contactNext.sortKey);
        }

        if (!sortKeyPrevious.equals(sortKey)) {
            holder.sectionLayout.setVisibility(View.VISIBLE);
            holder.sectionLetter.setText(sortKey);
            if (sortKey.equals(sortKeyNext) || sortKeyNext.equals(" ")) {
                holder.dividerIcon.setVisibility(View.VISIBLE);
            } else {
                holder.dividerIcon.setVisibility(View.GONE);
            }
        } else {
            holder.sectionLayout.setVisibility(View.GONE);
            if (sortKeyNext.equals(sortKey) || sortKeyNext.equals(" ")) {
                holder.dividerIcon.setVisibility(View.VISIBLE);
            } else {
                holder.dividerIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The scroll callbacks do nothing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Rebuilds the index and swaps the list without calling notifyDataSetChanged, so the caller
     * has to trigger the redraw.
     */
    public void setItems(List items, QuickAlphabeticBar alphaBar) {
        buildAlphaIndex(items, alphaBar);
        this.items = items;
    }

    /**
     * Rebuilds the letter index before swapping the list and redrawing, so the bar and the rows
     * match.
     */
    public void refreshItemsAndIndex(List items, QuickAlphabeticBar alphaBar, boolean isNeedRecreateDataProcessor) {
        buildAlphaIndex(items, alphaBar);
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Swaps the list and redraws without rebuilding the letter index, so the bar keeps the
     * positions of the previous list.
     */
    public void replaceItems(List items, boolean isNeedRecreateDataProcessor) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void resetAvatarLoader(ContactAvatarLoader loader) {
        this.avatarLoader = new ImageLoader(context, ResourceIds.defaultContactAvatar);
    }


    /**
     * Inflates with no parent and caches every child lookup in a holder set as the view's tag, so
     * getView skips findViewById on reused rows.
     */
    public final View createRowView() {
        ContactHolder holder = new ContactHolder();
        View rowView = LayoutInflater.from(context).inflate(LayoutIds.contactListItem, null);

        holder.sectionLayout = (RelativeLayout) rowView.findViewById(ViewIds.sectionLayout);
        holder.nameText = (TextView) rowView.findViewById(ViewIds.contactName);
        holder.sectionLetter = (TextView) rowView.findViewById(ViewIds.sectionLetter);
        holder.groupCountText = (TextView) rowView.findViewById(ViewIds.groupCountText);
        holder.memberCountText = (TextView) rowView.findViewById(ViewIds.memberCountText);

        holder.leftActionIcon = (ImageView) rowView.findViewById(ViewIds.leftActionIcon);
        holder.rightActionIcon = (ImageView) rowView.findViewById(ViewIds.rightActionIcon);
        holder.avatar = (ImageView) rowView.findViewById(ViewIds.contactAvatar);
        holder.leftAction = (FrameLayout) rowView.findViewById(ViewIds.leftAction);
        holder.rightAction = (FrameLayout) rowView.findViewById(ViewIds.rightAction);
        holder.bottomAction = (FrameLayout) rowView.findViewById(ViewIds.bottomAction);

        holder.onlineIcon = (ImageView) rowView.findViewById(ViewIds.onlineIcon);
        holder.dividerIcon = (ImageView) rowView.findViewById(ViewIds.dividerIcon);
        holder.muteIcon = (ImageView) rowView.findViewById(ViewIds.markIcon);

        rowView.setTag(holder);
        return rowView;
    }

    public class ContactHolder {
        public TextView nameText;
        public TextView sectionLetter;
        public RelativeLayout sectionLayout;
        public ImageView avatar;
        public ImageView muteIcon;
        public ImageView onlineIcon;
        public ImageView dividerIcon;
        public FrameLayout leftAction;
        public ImageView leftActionIcon;
        public FrameLayout rightAction;
        public ImageView rightActionIcon;
        public FrameLayout bottomAction;
        public TextView groupCountText;
        public TextView memberCountText;
    }
}
