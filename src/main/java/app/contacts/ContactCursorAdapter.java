/*
 * Backs a contacts list from a cursor whose rows carry display_name, photo_id and sort_key,
 * grouping rows into sections by the key ContactSearchUtil.getSectionKey derives from sort_key.
 * The constructor builds a map from each section key to the position of its first row and hands it
 * to the alphabet bar. newView inflates a row and caches its child views in a holder; bindView
 * resets that holder, then fills in the name, section header, divider and photo. Scroll state
 * changes pause the photo loader during a fling and resume it once the list is idle.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.search.ContactSearchUtil;
import app.util.ContactPhotoLoader2;
import app.util.StringHelper;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

/**
 * Cursor adapter that lists contacts grouped into sections by their sort key
 */
public class ContactCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

    /**
     * Section key to the cursor position of the first row with that key, filled by
     * buildSectionIndex.
     */
    public HashMap sectionIndex;
    public ContactPhotoLoader2 photoLoader;

    /**
     * The index is built before the alphabet bar receives it, so the bar gets a filled map
     * whenever the cursor is non-null.
     */
    public ContactCursorAdapter(Context context, Cursor cursor, ContactPhotoLoader2 photoLoader, QuickAlphabeticBar qaBar) {
        super(context, cursor);
        this.photoLoader = photoLoader;
        buildSectionIndex(cursor);
        if(qaBar != null) {
            qaBar.setAlphaIndexer(this.sectionIndex);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return createItemView(context);
    }

    /**
     * The view is inflated with no parent, and the holder is stored as the view's tag; bindView
     * reads it back from there and casts it, so every row view must come from this method.
     */
    public final View createItemView(Context context) {
        ContactViewHolder holder = new ContactViewHolder();
        View view = LayoutInflater.from(context).inflate(ResourceIdsGroupG.contact_list_item, null);
        holder.headerLayout = (RelativeLayout) view.findViewById(ResourceIds2.contact_item_header);
        holder.nameView = (TextView) view.findViewById(ResourceIds2.contact_item_name);
        holder.sectionView = (TextView) view.findViewById(ResourceIds2.contact_item_section);

        holder.statusView = (TextView) view.findViewById(ResourceIds2.contact_item_status);
        holder.labelView = (TextView) view.findViewById(ResourceIds2.contact_item_label);
        holder.iconView = (ImageView) view.findViewById(ResourceIds2.contact_item_icon);
        holder.badgeView = (ImageView) view.findViewById(ResourceIds2.contact_item_badge);
        holder.photoView = (ImageView) view.findViewById(ResourceIds2.contact_item_photo);
        holder.badgeFrame = (FrameLayout) view.findViewById(ResourceIds2.contact_item_badge_frame);
        holder.actionFrame = (FrameLayout) view.findViewById(ResourceIds2.contact_item_action_frame);
        holder.extraFrame = (FrameLayout) view.findViewById(ResourceIds2.contact_item_extra_frame);

        holder.callIcon = (ImageView) view.findViewById(ResourceIds2.contact_item_call_icon);
        holder.dividerView = (ImageView) view.findViewById(ResourceIds2.contact_item_divider);
        holder.starIcon = (ImageView) view.findViewById(ResourceIds2.contact_item_star);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Row views are recycled, so the optional parts are hidden and their images reset on every
        // bind; this keeps a reused row from showing state left over from the contact it showed
        // before.
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        holder.starIcon.setVisibility(View.GONE);
        holder.iconView.setImageResource(ResourceIds.contact_item_icon_default);
        holder.badgeView.setImageResource(ResourceIds.contact_item_badge_default);
        holder.badgeFrame.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.GONE);
        holder.actionFrame.setVisibility(View.GONE);
        holder.badgeView.setVisibility(View.GONE);
        holder.labelView.setVisibility(View.GONE);
        holder.extraFrame.setVisibility(View.GONE);

        bindContactFields(context, cursor, holder);
    }

    /**
     * An empty or null display_name falls back to the unnamed-contact string resource.
     */
    public final void bindContactFields(Context context, Cursor cursor, ContactViewHolder holder) {
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        long photoId = cursor.getLong(cursor.getColumnIndex("photo_id"));
        if (StringHelper.isEmpty(name)) {
            name = context.getResources().getString(ResourceIds3.contact_unnamed);
        }
        holder.nameView.setText(name);
        updateSectionHeader(cursor, holder);
        // A photo_id of 0 keeps the row's background drawable; any other id clears it before the
        // loader fills the photo. The loader is called in both cases.
        if(photoId != 0) {
            holder.photoView.setBackgroundDrawable(null);
        }
        photoLoader.loadImage(holder.photoView, photoId);
    }

    public class ContactViewHolder {
        public RelativeLayout headerLayout;
        public TextView nameView;
        public TextView sectionView;
        public TextView statusView;
        public TextView labelView;
        public FrameLayout badgeFrame;
        public ImageView iconView;
        public ImageView badgeView;
        public ImageView photoView;
        public ImageView callIcon;
        public ImageView dividerView;
        public ImageView starIcon;
        public FrameLayout actionFrame;
        public FrameLayout extraFrame;
    }

    /**
     * The header and divider depend on the neighbouring rows, which are read through getItem. A
     * single space stands in for a missing neighbour. For keys A, A, B: row 0 has previous " ", so
     * its header shows and, with next A, its divider shows. Row 1 hides its header and, with next
     * B, hides its divider. Row 2 shows header B and, with next " ", shows its divider.
     */
    public final void updateSectionHeader(Cursor cursor, ContactViewHolder holder) {
        int position = cursor.getPosition();
        String sectionOrder = cursor.getString(cursor.getColumnIndex("sort_key"));
        String currentGroup = ContactSearchUtil.getSectionKey(sectionOrder);

        String preSectionGroup = " ";
        int preIndex = position -1;
        if(preIndex >= 0) {
            Cursor preCursor = (Cursor)getItem(preIndex);
            String preGroupOrder = preCursor.getString(preCursor.getColumnIndex("sort_key"));
            preSectionGroup = ContactSearchUtil.getSectionKey(preGroupOrder);
        }

        String nextSectionGroup = " ";
        int nextIndex = position + 1;
        if(nextIndex < getCount()) {
            Cursor nextCursor = (Cursor) getItem(nextIndex);
            String nextGroupOrder = nextCursor.getString(nextCursor.getColumnIndex("sort_key"));
            nextSectionGroup = ContactSearchUtil.getSectionKey(nextGroupOrder);
        }

        // getItem moved the cursor; restore it to the row being bound
        cursor.moveToPosition(position);
        if (!preSectionGroup.equals(currentGroup)) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.sectionView.setText(currentGroup);
            // The divider is hidden only when a real next row starts a different section; the last
            // row and rows followed by the same section keep it.
            if(!currentGroup.equals(nextSectionGroup) && !nextSectionGroup.equals(" ")){
                holder.dividerView.setVisibility(View.GONE);
            }else{
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.headerLayout.setVisibility(View.GONE);
            if(!nextSectionGroup.equals(currentGroup) && !nextSectionGroup.equals(" ")){
                holder.dividerView.setVisibility(View.GONE);
            }else{
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The map keeps only the first position seen for each key, so duplicates later in the cursor
     * are ignored. For keys A, A, B the result is {A: 0, B: 2}. A null cursor leaves the map
     * untouched.
     */
    public void buildSectionIndex(Cursor cursor) {
        if (null == cursor) {
            return;
        }

        if(null == sectionIndex) {
            sectionIndex = new HashMap();
        } else {
            sectionIndex.clear();
        }
        cursor.moveToFirst();
        int i = 0;
        String currentGroup;
        while(!cursor.isAfterLast()) {
            String sortOrder = cursor.getString(cursor.getColumnIndex("sort_key"));
            currentGroup = ContactSearchUtil.getSectionKey(sortOrder);
            if(!sectionIndex.containsKey(currentGroup)) {
                sectionIndex.put(currentGroup, i);
            }
            cursor.moveToNext();
            i++;
        }
        // Rewinds the cursor after the scan, so it does not stay past the last row.
        cursor.moveToFirst();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Only fling and idle act on the loader, so a touch scroll leaves it in whatever state it was
     * already in.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            photoLoader.resume();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            photoLoader.pause();
        }
    }
}
