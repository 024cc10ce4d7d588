/*
 * Backs a contact picker list in which each row shows an avatar, a name, the label and number of
 * the contact's first phone entry, and a check toggle. getView recycles rows through a view
 * holder, and bindView fills them. Tapping a row flips that contact's flag in checkedStates, and
 * getCheckedItems later turns those flags into the list of chosen contacts. Local contacts are
 * headed at position 0, while rows from sectionIndex onward get a contacts header and per-letter
 * group headers. buildAlphaIndex maps each section letter to its first row for the quick alphabet
 * bar, and scroll state pauses or resumes photo loading.
 */
package app.phone.list;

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
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.contact.PhoneEntry;
import app.search.model.FriendListAdapter;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.search.ContactSearchUtil;
import app.util.ContactPhotoLoader2;
import app.util.ImageLoader;
import app.util.StringHelper;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class AlphabeticContactAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    /**
     * Rows in display order; the positions used by getView, the letter headers and alphaIndexer
     * all index into this list.
     */
    public ArrayList<FriendListAdapter.ListItem> items;
    /**
     * Loads photos for rows that are not local contacts; pauseImageLoading and resumeImageLoading
     * act on this loader only.
     */
    public ContactPhotoLoader2 imageLoader;
    /**
     * Loads photos for local contacts, keyed by the item id narrowed to int.
     */
    public ImageLoader thumbnailLoader;
    public Context context;
    /**
     * Position of the first non-local row: bindView shows the contacts header there, and
     * buildAlphaIndex indexes letters only from here on.
     */
    public int sectionIndex;
    /**
     * Maps each section letter to the first position holding it, and the same map is handed to the
     * quick alphabet bar.
     */
    public HashMap<String, Integer> alphaIndexer = new HashMap<>();
    /**
     * Check flag per item id, keyed by the id narrowed to int; getCheckedItems widens the keys
     * back to long for comparison, and ids missing from the map read as unchecked in isChecked.
     */
    public HashMap<Integer, Boolean> checkedStates;


    public static class ContactViewHolder {
        public RelativeLayout sectionLayout;
        public TextView sectionLetter;
        public ImageView checkIcon;
        public TextView nameView;
        public TextView detailView;
        public ImageView avatarView;
        public ImageView bottomDivider;
        public RelativeLayout sectionHeader;
        public TextView sectionText;
        public ImageView iconView;
    }

    /**
     * bindView attaches this listener to the whole row view, so the click arrives on the row and
     * the check icon is looked up inside it. The icon's tag is the item that bindView stored, and
     * the icon is redrawn in place without notifyDataSetChanged.
     */
    public View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView checkIcon = (ImageView) view.findViewById(ViewIds.contactCheck);
            FriendListAdapter.ListItem item = (FriendListAdapter.ListItem) checkIcon.getTag();
            boolean checked = !isChecked(item);
            checkedStates.put((int) item.id, checked);
            setCheckIcon(checkIcon, checked);
        }
    };


    /**
     * The checked map is built from the given items before indexing. The alphabet index is built
     * only when sectionIndex falls inside the list, so with sectionIndex 5 and 3 items the bar
     * gets no index.
     */
    public AlphabeticContactAdapter(Context context, ArrayList<FriendListAdapter.ListItem> items, int sectionIndex, QuickAlphabeticBar mAlphaButton) {
        this.items = items;
        imageLoader = new ContactPhotoLoader2(context, ResourceIds.defaultAvatar);
        thumbnailLoader = new ImageLoader(context, ResourceIds.defaultAvatar);
        this.context = context;
        this.sectionIndex = sectionIndex;
        initCheckedStates();
        int size = items.size();
        if (this.sectionIndex < size) {
            buildAlphaIndex(mAlphaButton);
        }
    }

    /**
     * Returns the upper-cased first non-blank character when it is an ASCII letter, and "#"
     * otherwise. For example, " bob" gives "B", "3com" and "Émile" give "#", and null or an
     * all-blank key gives "#".
     */
    public String getAlphaLabel(String key) {
        if (key == null) {
            return "#";
        }
        if (key.trim().length() == 0) {
            return "#";
        }
        char ch1 = key.trim().substring(0, 1).charAt(0);
        Pattern pat = Pattern.compile("^[A-Za-z]+$");
        Matcher matcher = pat.matcher(ch1 + "");
        boolean isLetter = matcher.matches();
        if (isLetter) {
            return (ch1 + "").toUpperCase();
        }
        return "#";
    }

    /**
     * Inflates a new row only when the list offers no view to recycle. The holder with all child
     * views is stored as the view's tag, so getView can fetch it without repeating the
     * findViewById calls.
     */
    public final View inflateItemView(View convertView) {
        ContactViewHolder viewholder;
        if (convertView == null) {
            viewholder = new ContactViewHolder();
            convertView = LayoutInflater.from(context).inflate(LayoutIds.contactCheckItem, null);
            viewholder.sectionLayout = (RelativeLayout) convertView.findViewById(ViewIds.contactSectionLayout);
            viewholder.sectionLetter = (TextView) convertView.findViewById(ViewIds.contactSectionLetter);
            viewholder.checkIcon = (ImageView) convertView.findViewById(ViewIds.contactCheck);
            // Keeping the icon out of focus lets the row itself receive the clicks.
            viewholder.checkIcon.setFocusable(false);
            viewholder.nameView = (TextView) convertView.findViewById(ViewIds.contactName);
            viewholder.detailView = (TextView) convertView.findViewById(ViewIds.contactDetail);
            viewholder.avatarView = (ImageView) convertView.findViewById(ViewIds.contactAvatar);
            viewholder.bottomDivider = (ImageView) convertView.findViewById(ViewIds.contactDivider);
            viewholder.sectionHeader = (RelativeLayout) convertView.findViewById(ViewIds.sectionHeader);
            viewholder.sectionText = (TextView) convertView.findViewById(ViewIds.sectionHeaderText);
            viewholder.iconView = (ImageView) convertView.findViewById(ViewIds.contactIcon);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ContactViewHolder) convertView.getTag();
        }
        return convertView;
    }

    /**
     * For each id flagged true, scans the whole items list and adds the contact of every item with
     * that id. The result therefore follows the map's iteration order rather than list order, and
     * an id shared by two items yields both contacts.
     */
    public ArrayList getCheckedItems() {
        ArrayList rst = new ArrayList<>();
        Iterator it = checkedStates.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if ((boolean) entry.getValue()) {
                long id = (int) entry.getKey();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == id) {
                        rst.add(items.get(i).contact);
                    }
                }
            }
        }
        return rst;
    }

    /**
     * Maps a phone label type to a display string. Types 1, 3 to 10, 14 and 19 get their own
     * labels, while -2, -1, 2, 11 to 13, 15 to 18 and any other value all show the mobile label.
     */
    public final String getSectionTitle(int type, Context context) {
        String title = "";
        switch (type) {
            case -2:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case -1:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case 1:
                title = context.getResources().getString(StringIds.phoneTypeHome);
                break;
            case 2:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case 3:
                title = context.getResources().getString(StringIds.phoneTypeWork);
                break;
            case 4:
                title = context.getResources().getString(StringIds.phoneTypeWorkFax);
                break;
            case 5:
                title = context.getResources().getString(StringIds.phoneTypeFaxHome);
                break;
            case 6:
                title = context.getResources().getString(StringIds.phoneTypePager);
                break;
            case 7:
                title = context.getResources().getString(StringIds.phoneTypeOther);
                break;
            case 8:
                title = context.getResources().getString(StringIds.phoneTypeCallback);
                break;
            case 9:
                title = context.getResources().getString(StringIds.phoneTypeCar);
                break;
            case 10:
                title = context.getResources().getString(StringIds.phoneTypeCompanyMain);
                break;
            case 11:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case 12:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case 13:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case 14:
                title = context.getResources().getString(StringIds.phoneTypeRadio);
                break;
            case 15:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case 16:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case 17:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case 18:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;
            case 19:
                title = context.getResources().getString(StringIds.phoneTypeAssistant);
                break;
            default:
                title = context.getResources().getString(StringIds.phoneTypeMobile);
                break;

        }
        return title;
    }

    /**
     * Starts every current item unchecked, replacing any earlier map.
     */
    public final void initCheckedStates() {
        checkedStates = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            checkedStates.put((int) items.get(i).id, false);
        }
    }

    /**
     * Local items load their photo through thumbnailLoader, show the local header only at position
     * 0 and never get a letter header. Other items use imageLoader, show the contacts header at
     * sectionIndex and get letter headers from bindSectionLetter. Positions outside the list are
     * skipped.
     */
    public final void bindView(int position, View convertView, ContactViewHolder holder) {
        FriendListAdapter.ListItem item = (FriendListAdapter.ListItem) getItem(position);
        if (item == null) {
            return;
        }
        // The click listener reads this tag back to learn which item the tapped row holds.
        holder.checkIcon.setTag(item);
        convertView.setOnClickListener(checkClickListener);
        if (item.contact.local) {
            thumbnailLoader.loadImage(holder.avatarView, (int) item.id);
            setSectionHeader(position, 0, StringIds.headerOnlySectionTitle, holder);
            holder.sectionLayout.setVisibility(View.GONE);
        } else {
            imageLoader.loadImage(holder.avatarView, (int) item.id);
            setSectionHeader(position, sectionIndex, StringIds.contactsSectionTitle, holder);
            bindSectionLetter(item, position, holder);
        }
        // label and number of the first phone entry
        PhoneEntry phone = (PhoneEntry) item.contact.numbers.get(0);
        // Only the first number is shown, so each contact needs at least one phone entry. The
        // detail reads as label, colon, number; for example, a type 3 entry shows the work label,
        // then ":" and the number.
        String sectionTitle = getSectionTitle(phone.labelType, context);
        holder.detailView.setText(sectionTitle + ":" + phone.number);
        //set name
        holder.nameView.setText(item.contact.displayName);
        // set check state
        boolean isChecked = isChecked(item);
        setCheckIcon(holder.checkIcon, isChecked);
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
        if (items == null) {
            return null;
        }
        // Out-of-range positions give null, which bindView treats as nothing to draw.
        if ((position > -1) && (position < items.size())) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (items == null) {
            return -1;
        }
        // The row id is the position itself, or -1 when there is no list or the position is out of
        // range.
        if ((position > -1) && (position < items.size())) {
            return (position);
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView may be replaced by a freshly inflated row, so the holder is read from
        // whatever view inflateItemView returns.
        convertView = inflateItemView(convertView);
        ContactViewHolder viewholder = (ContactViewHolder) convertView.getTag();
        bindView(position, convertView, viewholder);
        return convertView;
    }

    public boolean isChecked(FriendListAdapter.ListItem item) {
        // The null check is needed because updateItems does not add new ids to checkedStates.
        Boolean isChecked = checkedStates.get((int) item.id);
        if (isChecked == null) {
            return false;
        }
        return isChecked;
    }

    public void pauseImageLoading() {
        imageLoader.pause();
    }

    public void resumeImageLoading() {
        imageLoader.resume();
    }

    /**
     * Only the row whose position equals index shows the header; recycled rows at any other
     * position hide it again.
     */
    public final void setSectionHeader(int position, int index, int sectionRes, ContactViewHolder holder) {
        if (position == index) {
            holder.sectionHeader.setVisibility(View.VISIBLE);
            holder.sectionText.setText(sectionRes);
        } else {
            holder.sectionHeader.setVisibility(View.GONE);
        }
    }

    public void setCheckIcon(ImageView checkIcon, boolean isChecked) {
        if (isChecked) {
            checkIcon.setBackgroundResource(ResourceIds.checkOn);
        } else {
            checkIcon.setBackgroundResource(ResourceIds.checkOff);
        }
    }

    /**
     * Notifies the list before rebuilding the index. The clear is needed because buildAlphaIndex
     * keeps the first position seen for each letter, so stale positions from the old list would
     * otherwise win. The check map is left as it was.
     */
    public void updateItems(ArrayList<FriendListAdapter.ListItem> items, int sectionIndex, QuickAlphabeticBar mAlphaButton) {
        this.items = items;
        this.sectionIndex = sectionIndex;
        notifyDataSetChanged();
        alphaIndexer.clear();
        buildAlphaIndex(mAlphaButton);
    }

    /**
     * Shows the letter header when this row's label differs from the previous row's, and shows the
     * bottom divider when the next row has the same label or when, as on the last row, null is
     * passed to the empty check. With sort keys "Anna", "Alex", "Bob": row 0 shows header A and a
     * divider, row 1 shows no header and no divider, and row 2 shows header B and a divider.
     */
    public final void bindSectionLetter(FriendListAdapter.ListItem item, int position, ContactViewHolder holder) {
        String currentLetter = getAlphaLabel(item.contact.sortKey);
        String previousLetter = null;
        if (position - 1 >= 0) {
            previousLetter = getAlphaLabel(items.get(position - 1).contact.sortKey);
        } else {
            // A single space never equals a label, which is always a letter or "#", so the first
            // row always starts a group.
            previousLetter = " ";
        }
        final String nextLetter = position + 1 < getCount() ? getAlphaLabel(items.get(position + 1).contact.sortKey) : null;
        boolean isFirstLetter = !previousLetter.equals(currentLetter);
        if (isFirstLetter) {
            holder.sectionLayout.setVisibility(View.VISIBLE);
            holder.sectionLetter.setText(currentLetter);
        } else {
            holder.sectionLayout.setVisibility(View.GONE);
        }
        if (StringHelper.isEmpty(nextLetter) || currentLetter.equals(nextLetter)) {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        } else {
            holder.bottomDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Walks from sectionIndex to the end and records the first position of each letter that
     * ContactSearchUtil.getSectionLetter returns, skipping null items. Nothing happens when there
     * is no bar.
     */
    public final void buildAlphaIndex(QuickAlphabeticBar mAlphaButton) {
        if (mAlphaButton == null) {
            return;
        }
        int size = items.size();
        for (int i = sectionIndex; i < size; i++) {
            if (items != null) {
                if (items.get(i) != null) {
                    String curLetter1 = ContactSearchUtil.getSectionLetter(items.get(i).contact.sortKey);
                    if ((!alphaIndexer.containsKey(curLetter1))) {
                        alphaIndexer.put(curLetter1, i);
                    }
                }
            }
        }
        mAlphaButton.setAlphaIndexer(alphaIndexer);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Photo loading pauses during a fling and resumes when scrolling stops; a finger-driven
        // scroll leaves it as it was.
        switch (scrollState) {
            case SCROLL_STATE_FLING:
                pauseImageLoading();
                break;
            case SCROLL_STATE_IDLE:
                resumeImageLoading();
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                break;
            default:
                break;
        }
    }
}
