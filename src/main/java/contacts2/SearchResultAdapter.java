/*
 * Backs the search result list, using the same two row kinds as the contact list: friends (type 2)
 * and contacts (type 3) grouped under letter headers. Each name is drawn with the current filter
 * text highlighted. getView inflates a row or reuses a recycled one through a SearchViewHolder,
 * bindItem fills it, and the row's action button gets the shared click listener and is then
 * hidden. Call setFilterText before rows are bound so the highlight matches; updateData swaps the
 * list and rebuilds the letter index given to the alphabet bar. The photo loader pauses while the
 * list flings and resumes when it goes idle.
 */
package contacts2;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.contact.Contact;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.search.ContactSearchUtil;
import app.search.model.FriendListAdapter;
import app.util.AvatarLoader;
import app.util.ContactPhotoLoader2;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class SearchResultAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener {

    public ArrayList items;
    public Context context;
    public ContactPhotoLoader2 imageLoader;
    public AvatarLoader avatarLoader;
    /**
     * Position of the first contacts row; it decides where the contacts badge goes and where the
     * alphabet index scan starts.
     */
    public int sectionStart;
    public LayoutInflater inflater;
    /**
     * Maps each section letter to the first position at or after sectionStart that has it; it is
     * cleared and refilled on each updateData.
     */
    public HashMap alphaIndex = new HashMap();
    /**
     * Starts empty and is matched case-insensitively against each displayed name; it must not be
     * null, because highlightText lower-cases it.
     */
    public String filterText = "";

    /**
     * Attached to every row's action button on each getView call; it stays null until
     * setClickListener is called.
     */
    public View.OnClickListener clickListener;

    /**
     * Like the contact list, the index is built only when an item exists at or past sectionStart.
     */
    public SearchResultAdapter(Context context, ArrayList data,
            int sectionStart, QuickAlphabeticBar indexerBar) {
        this.context = context;
        this.items = data;
        this.imageLoader = new ContactPhotoLoader2(context, ResourceIds.searchAvatarPlaceholder);
        this.avatarLoader = new AvatarLoader(context, ResourceIds.searchAvatarPlaceholder);
        this.sectionStart = sectionStart;
        this.inflater = LayoutInflater.from(this.context);
        if (sectionStart < data.size()) {
            buildAlphaIndex(indexerBar);
        }

    }

    /**
     * Returns the live list, not a copy, so any change made through it needs notifyDataSetChanged
     * before the list shows it.
     */
    public ArrayList getItems() {
        return items;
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
        // A null list or an out-of-range position gives null, which tells bindItem to stop after
        // clearing the tags.
        if (items == null) {
            return null;
        }

        if (position > -1 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        // A new row looks up its child views once and keeps them in its tag; a recycled row must
        // come from the same layout for the holder cast to work.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.searchResultItem, null);
            holder = new SearchViewHolder();
            holder.badgeLayout = (RelativeLayout) convertView
                    .findViewById(ViewIds.searchBadgeLayout);
            holder.badgeText = (TextView) convertView.findViewById(ViewIds.searchBadgeText);
            holder.sectionLayout = (RelativeLayout) convertView
                    .findViewById(ViewIds.searchSectionLayout);
            holder.sectionText = (TextView) convertView.findViewById(ViewIds.searchSectionText);
            
            holder.avatarView = (ImageView) convertView.findViewById(ViewIds.searchAvatar);
            holder.nameView = (TextView) convertView.findViewById(ViewIds.searchName);
            holder.actionButton = (Button) convertView.findViewById(ViewIds.searchActionButton);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }
        bindItem(position, convertView, holder);
        // The listener is attached and the button hidden on every bind, so whatever the layout
        // declares, the button never shows in this adapter; the item tag set in bindItem still
        // tells a listener which row it came from.
        holder.actionButton.setOnClickListener(clickListener);
        holder.actionButton.setVisibility(View.GONE);
        return convertView;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Both the avatar and the button are tagged before the null check, so recycled views always
     * drop the item they held before.
     */
    public final void bindItem(int position, View view, SearchViewHolder holder) {
        FriendListAdapter.ListItem listItem = (FriendListAdapter.ListItem) getItem(position);
        holder.avatarView.setTag(listItem);
        holder.actionButton.setTag(listItem);
        if (listItem == null)
            return;

        // Rows of any other type keep the content left by the row they were recycled from.
        switch (listItem.type) {
        case 2: {
            Contact contact = listItem.contact;
            // A friends row shows the friends badge only at position 0 and never a letter header.
            setBadge(position, 0, StringIds.friendsTitle, holder);
            holder.sectionLayout.setVisibility(View.GONE);
            avatarLoader.loadImage(holder.avatarView, contact.contactId);
            highlightText(holder.nameView, contact.displayName);
            break;
        }

        case 3:
            Contact contact = listItem.contact;
            // A contacts row gets the contacts badge only at sectionStart and a letter header when
            // its section changes from the row above.
            setBadge(position, sectionStart, StringIds.contactsTitle, holder);
            updateSectionHeader(contact, position, holder);
            imageLoader.loadImage(holder.avatarView, contact.photoId);
            highlightText(holder.nameView, contact.displayName);
            break;
        }

    }

    /**
     * Finds the first case-insensitive occurrence of the filter in the name and colours that
     * stretch, whose length is filterText's length. Example: filter an in Banana lower-cases to
     * banana, is found at index 1, and characters 1 to 3 are coloured. A null name returns before
     * setText, so the view keeps its previous text; with no match, the name is shown uncoloured.
     */
    public final void highlightText(TextView view, String text) {
        if (text == null) {
            return;
        }
        String filter = filterText.toLowerCase();
        String curs = text.toLowerCase();
        int foundIndex = curs.indexOf(filter);
        SpannableString spanString = new SpannableString(text);
        if (-1 != foundIndex) {
            int _color = context.getResources().getColor(ColorRes.highlight);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(_color);
            spanString.setSpan(colorSpan, foundIndex, foundIndex
                    + filterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spanString);
    }

    /**
     * Shows the badge text only on the row whose position equals sectionPosition and hides it on
     * every other row, so recycled rows stay correct.
     */
    public final void setBadge(int position, int sectionPosition, int resId,
            SearchViewHolder holder) {
        if (position == sectionPosition) {
            holder.badgeLayout.setVisibility(View.VISIBLE);
            holder.badgeText.setText(resId);
        } else {
            holder.badgeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The clear is needed because buildAlphaIndex never overwrites an existing letter; stale
     * positions from the previous list would otherwise remain.
     */
    public void updateData(ArrayList data, int sectionStart,
            QuickAlphabeticBar indexerBar) {
        this.items = data;
        this.sectionStart = sectionStart;
        this.notifyDataSetChanged();
        alphaIndex.clear();
        buildAlphaIndex(indexerBar);
    }

    /**
     * Only stores the text; rows already on screen keep their old highlight until they are bound
     * again, for example after updateData.
     */
    public void setFilterText(String text) {
        this.filterText = text;
    }

    /**
     * Shows the header when this row's letter differs from the letter of the row above; position 0
     * compares against an empty string. Example: letters A, A and B on rows 4, 5 and 6 give
     * headers on rows 4 and 6, provided row 3 is not A.
     */
    public final void updateSectionHeader(Contact contact, int position,
            SearchViewHolder holder) {
        String curSortKey = contact.sortKey;
        String curSection = ContactSearchUtil.getSectionLetter(curSortKey);
        String preSection = "";
        if (position != 0) {
            int nPrePos = position - 1;
            if (nPrePos >= 0) {
                // Reads the contact of the previous item directly, so that item must hold a
                // non-null contact.
                FriendListAdapter.ListItem preListItem = (FriendListAdapter.ListItem) items
                        .get(nPrePos);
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
     * Only imageLoader is shut down; avatarLoader is not touched.
     */
    public void releaseImages() {
        if (imageLoader != null) {
            imageLoader.shutdown();
        }
    }

    public void pauseImages() {
        if (imageLoader != null) {
            imageLoader.pause();
        }
    }

    public void resumeImages() {
        if (imageLoader != null) {
            imageLoader.resume();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * Pauses only on a fling and resumes only on idle; touch scrolling keeps whichever state the
     * loader is in.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            resumeImages();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            pauseImages();
        }

    }

    /**
     * Returns early without a bar. Otherwise it keeps the first position for each section letter:
     * letters A, A and B at positions 3, 4 and 5 give A to 3 and B to 5, and the whole map is then
     * handed to the bar.
     */
    public final void buildAlphaIndex(QuickAlphabeticBar indexerBar) {
        if (indexerBar == null) {
            return;
        }

        int len = items.size();
        for (int i = sectionStart; i < len; i++) {
            FriendListAdapter.ListItem listItem = (FriendListAdapter.ListItem) items
                    .get(i);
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
     * Child views of one search row, kept in the row's tag so each rebind skips the view lookups.
     */
    public static class SearchViewHolder {
        public RelativeLayout badgeLayout;
        public TextView badgeText;
        public RelativeLayout sectionLayout;
        public TextView sectionText;
        public ImageView avatarView;
        public TextView nameView;
        public Button actionButton;
    }
}
