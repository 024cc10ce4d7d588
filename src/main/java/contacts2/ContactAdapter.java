/*
 * Backs a contact list whose rows are either friends (item type 2, avatar loaded by contact id) or
 * contacts (type 3, photo loaded by photo id and grouped under section-letter headers). getView
 * inflates a row or reuses a recycled one, keeping its child views in a ContactViewHolder, and
 * bindItem fills the row according to the item type. buildAlphaIndex maps each section letter to
 * its first position at or after sectionStart and hands that map to the alphabet bar; updateData
 * replaces the list and rebuilds the map. As the list's scroll listener, the adapter pauses the
 * photo loader while the list flings and resumes it when the list goes idle.
 */
package contacts2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.contact.Contact;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.search.ContactSearchUtil;
import app.search.model.FriendListAdapter;
import app.util.AvatarLoader;
import app.util.ContactPhotoLoader2;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class ContactAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    public ArrayList items;
    public Context context;
    public ContactPhotoLoader2 imageLoader;
    public AvatarLoader avatarLoader;
    /**
     * Position of the first contacts row: the contacts badge appears only on this row, and the
     * alphabet index scans from here to the end of the list.
     */
    public int sectionStart;
    /**
     * Maps a section letter to the first position that has it; it is filled in list order, so
     * later rows with the same letter never replace an entry.
     */
    public HashMap alphaIndex = new HashMap();

    /**
     * The index is built only when at least one item lies at or past sectionStart; with
     * sectionStart 5 and 5 items it is skipped, which leaves alphaIndex empty and the bar
     * untouched.
     */
    public ContactAdapter(Context context, ArrayList data, int sectionStart, QuickAlphabeticBar indexerBar) {
        this.context = context;
        this.items = data;
        this.imageLoader = new ContactPhotoLoader2(context, ResourceIds.contactAvatarPlaceholder);
        this.avatarLoader = new AvatarLoader(context, ResourceIds.contactAvatarPlaceholder);
        this.sectionStart = sectionStart;
        if (sectionStart < data.size()) {
            buildAlphaIndex(indexerBar);
        }
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list or an out-of-range position yields null instead of throwing, and bindItem
        // relies on this to skip binding.
        if (items == null)
            return null;

        if (position > -1 && position < items.size())
            return items.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        // A new row is inflated and its child views are looked up once; a recycled row reuses the
        // holder kept in its tag, so every row passed back here must come from this same layout
        // for the cast to hold.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LayoutIds.contactListItem, null);
            holder = new ContactViewHolder();
            holder.badgeLayout = (RelativeLayout) convertView.findViewById(ViewIds.contactBadgeLayout);
            holder.badgeText = (TextView) convertView.findViewById(ViewIds.contactBadgeText);
            holder.sectionLayout = (RelativeLayout) convertView.findViewById(ViewIds.contactSectionLayout);
            holder.sectionText = (TextView) convertView.findViewById(ViewIds.contactSectionText);
            holder.avatarView = (ImageView) convertView.findViewById(ViewIds.contactAvatar);
            holder.statusView = (ImageView) convertView.findViewById(ViewIds.contactStatus);
            holder.nameView = (TextView) convertView.findViewById(ViewIds.contactName);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        bindItem(position, convertView, holder);
        return convertView;
    }

    public final void bindItem(int position, View view, ContactViewHolder holder) {
        FriendListAdapter.ListItem listItem = (FriendListAdapter.ListItem) getItem(position);
        // The tag is set before the null check, so a recycled avatar view drops its previous item
        // even when nothing is bound.
        holder.avatarView.setTag(listItem);
        if (listItem == null)
            return;

        // Types other than 2 and 3 leave the row's views exactly as the recycled row last set
        // them.
        switch (listItem.type) {
        case 2: {
            Contact contact = listItem.contact;
            // A friends row shows the friends badge only at position 0, never shows a section
            // header, and keeps the status icon visible.
            setBadge(position, 0, StringIds.friendsTitle, holder);
            holder.sectionLayout.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            avatarLoader.loadImage(holder.avatarView, contact.contactId);
            holder.nameView.setText(contact.displayName);
            break;
        }

        case 3:
            Contact contact = listItem.contact;
            // A contacts row shows its badge only at sectionStart and shows a letter header
            // whenever its section differs from the row above.
            setBadge(position, sectionStart, StringIds.contactsTitle, holder);
            updateSectionHeader(contact, position, holder);
            imageLoader.loadImage(holder.avatarView, contact.photoId);
            holder.statusView.setVisibility(View.GONE);
            holder.nameView.setText(contact.displayName);
            break;
        }

    }

    /**
     * Shows the badge with text resId only when position equals sectionPosition and hides it
     * otherwise, so a recycled row does not carry a stale badge.
     */
    public final void setBadge(int position, int sectionPosition, int resId, ContactViewHolder holder) {
        if (position == sectionPosition) {
            holder.badgeLayout.setVisibility(View.VISIBLE);
            holder.badgeText.setText(resId);
        } else {
            holder.badgeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * alphaIndex is cleared before rebuilding because buildAlphaIndex only adds letters it has not
     * seen; without the clear, positions from the old list would survive. Unlike the constructor,
     * this rebuilds even when sectionStart is past the end, in which case the loop runs zero times
     * and the bar gets an empty map.
     */
    public void updateData(ArrayList data, int sectionStart, QuickAlphabeticBar indexerBar) {
        this.items = data;
        this.sectionStart = sectionStart;
        this.notifyDataSetChanged();
        alphaIndex.clear();
        buildAlphaIndex(indexerBar);
    }

    /**
     * Compares this row's section letter with that of the row above and shows a header only when
     * they differ. Position 0 is compared against an empty string. Example: if rows 4, 5 and 6 get
     * letters A, A and B and row 3 is not A, headers appear on rows 4 and 6 only.
     */
    public final void updateSectionHeader(Contact contact, int position, ContactViewHolder holder) {
        String curSortKey = contact.sortKey;
        String curSection = ContactSearchUtil.getSectionLetter(curSortKey);

        String preSection = "";
        if (position != 0) {
            int nPrePos = position - 1;
            if (nPrePos >= 0) {
                // The previous item is read straight from items and its contact is dereferenced,
                // so the item above any contacts row must hold a non-null contact.
                FriendListAdapter.ListItem preListItem = (FriendListAdapter.ListItem) items.get(nPrePos);
                Contact preContack = preListItem.contact;
                String preSortKey = preContack.sortKey;
                preSection = ContactSearchUtil.getSectionLetter(preSortKey);
            } else {
                preSection = " ";
            }
        }

        if (!preSection.equals(curSection)) {
            holder.sectionLayout.setVisibility(View.VISIBLE);
            holder.sectionText.setText(curSection);
        } else {
            holder.sectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is built without a bar. The scan runs from sectionStart to the end and keeps the
     * first position for each letter: letters A, A and B at positions 3, 4 and 5 produce A to 3
     * and B to 5.
     */
    public final void buildAlphaIndex(QuickAlphabeticBar indexerBar) {
        if (indexerBar == null)
            return;

        int len = items.size();
        for (int i = sectionStart; i < len; i++) {
            FriendListAdapter.ListItem listItem = (FriendListAdapter.ListItem) items.get(i);
            Contact contact = listItem.contact;
            String sortKey = contact.sortKey;
            String section = ContactSearchUtil.getSectionLetter(sortKey);

            if (!alphaIndex.containsKey(section)) {
                alphaIndex.put(section, i);
            }
        }
        indexerBar.setAlphaIndexer(alphaIndex);
    }

    /**
     * Only imageLoader is shut down here; avatarLoader is left running.
     */
    public void releaseImages() {
        imageLoader.shutdown();
    }

    public void pauseImages() {
        imageLoader.pause();
    }

    public void resumeImages() {
        imageLoader.resume();
    }

    /**
     * Loading pauses only during a fling and resumes only on idle; touch scrolling changes
     * nothing, so a fling that turns into a touch scroll stays paused until the list goes idle.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            resumeImages();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            pauseImages();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Holds a row's child views so that binding avoids repeated findViewById lookups; it is stored
     * in the row's tag.
     */
    public static class ContactViewHolder {
        public RelativeLayout badgeLayout;
        public TextView badgeText;
        public RelativeLayout sectionLayout;
        public TextView sectionText;
        public ImageView avatarView;
        public ImageView statusView;
        public TextView nameView;
    }

}
