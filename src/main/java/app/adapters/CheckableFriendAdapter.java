/*
 * Supplies a list view with one row per friend in a FriendList, and each tap on a row toggles that
 * friend's check mark. Check state lives in checkedMap, keyed by friend userId and seeded false
 * for every friend at construction. getView stores the userId on each row's check icon so the
 * shared click listener can tell which entry to flip. After each flip it tells the
 * OnCheckedChangeListener whether any entry is now checked. When filter mode is on and filter text
 * is set, the first case-insensitive match of that text in each name is coloured.
 */
package app.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.circle.FriendList;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.FriendPhotoLoader;
import app.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ws.cysano.im.model.friends.Friend;

public class CheckableFriendAdapter extends BaseAdapter {
    public Context context;
    public FriendList friends;
    /**
     * Maps a userId (boxed Long) to a Boolean check state and is filled by initCheckedMap from the
     * list given at construction. setFriends does not rebuild it, so friends added later have no
     * entry and read as unchecked through isChecked.
     */
    public HashMap checkedMap;
    public FriendPhotoLoader imageLoader;
    public OnCheckedChangeListener listener;
    public String filterText = "";
    public boolean filterMode = false;
    public LayoutInflater inflater;
    /**
     * Holds only the most recently bound row's holder, because every getView call reassigns it.
     */
    public ViewHolder holder;


    public HashMap getCheckedMap() {
        return checkedMap;
    }

    /**
     * friends must be non-null here, because initCheckedMap calls friends.size() during
     * construction.
     */
    public CheckableFriendAdapter(Context context, FriendList friends,
                                  OnCheckedChangeListener listener) {
        this.context = context;
        this.friends = friends;
        this.imageLoader = new FriendPhotoLoader(context, ResourceIds.defaultAvatar);
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        initCheckedMap();
    }

    /**
     * Replaces the map rather than resetting it, so calling this again clears every check; a
     * duplicate userId just writes false into the same entry twice.
     */
    public final void initCheckedMap() {
        checkedMap = new HashMap();
        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            checkedMap.put(friend.userId, false);
        }
    }

    @Override
    public int getCount() {
        if (friends == null) {
            return 0;
        }
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows are inflated and their child lookups cached in a ViewHolder stored as the tag;
        // recycled rows reuse that holder and skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(ResourceIdsGroupG.friendCheckItem, null);
            holder.nameView = (TextView) convertView
                    .findViewById(ResourceIds2.friendName);
            holder.avatarView = (ImageView) convertView
                    .findViewById(ResourceIds2.friendAvatar);
            holder.checkView = (ImageView) convertView
                    .findViewById(ResourceIds2.friendCheck);
            holder.sectionView = (TextView) convertView.findViewById(ResourceIds2.friendSection);
            holder.arrowView = (ImageView) convertView.findViewById(ResourceIds2.friendArrow);

            holder.topLayout = (RelativeLayout) convertView .findViewById(ResourceIds2.friendTopLayout);
            holder.bottomLayout = (RelativeLayout) convertView .findViewById(ResourceIds2.friendBottomLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Friend friend = (Friend) this.getItem(position);
        imageLoader.display(holder.avatarView, friend.phoId);
        setHighlightedText(holder.nameView, friend.getName());

        // checkClickListener reads this tag to find the friend; the icon is made non-clickable so
        // taps on it fall through to the row's own click listener.
        holder.checkView.setTag(friend.userId);
        holder.checkView.setClickable(false);

        // The icon is set on every bind because a recycled row still shows the previous friend's
        // state.
        boolean checked = isChecked(friend.userId);
        setCheckVisible(holder.checkView, checked);

        convertView.setOnClickListener(checkClickListener);

        // Both layouts are hidden first so that a recycled row that was once position 0 loses its
        // header; only position 0 then shows bottomLayout with the section title, and topLayout
        // stays hidden here.
        holder.bottomLayout.setVisibility(View.GONE);
        holder.topLayout.setVisibility(View.GONE);

        if (position == 0) {
            holder.bottomLayout.setVisibility(View.VISIBLE);
            holder.sectionView.setText(context.getString(ResourceIds3.friendSectionTitle));
        }
        // Only the last row hides its arrow: with 5 friends, position 4 hides it and positions 0
        // to 3 show it.
        if (position == getCount() - 1) {
            holder.arrowView.setVisibility(View.GONE);
        } else {
            holder.arrowView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * The one listener shared by all rows finds the check icon inside the tapped row, reads its
     * userId tag, flips and stores the state, redraws the icon, and then notifies the listener,
     * which must be non-null.
     */
    public View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView checkView = (ImageView) v.findViewById(ResourceIds2.friendCheck);
            // getView tags the icon with friend.userId, which autoboxes to Long, so this cast
            // matches as long as userId is a long.
            long userId = (Long) checkView.getTag();
            boolean checked = !isChecked(userId);
            checkedMap.put(userId, checked);
            setCheckVisible(checkView, checked);

            listener.onCheckedChanged(hasAnyChecked());
        }
    };

    /**
     * A userId with no entry counts as unchecked instead of failing on the unboxing of null.
     */
    public final boolean isChecked(long userId) {
        Boolean checked = (Boolean) checkedMap.get(userId);
        if (checked == null) {
            return false;
        }
        return checked;
    }

    /**
     * Stops at the first true value; an empty map gives false.
     */
    public final boolean hasAnyChecked() {
        Set set = checkedMap.entrySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            boolean checked = (Boolean) entry.getValue();
            if (checked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the list reference changes, so the caller must call notifyDataSetChanged, and
     * checkedMap keeps the keys of the old list.
     */
    public void setFriends(FriendList friends) {
        this.friends = friends;
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space in the layout, so a row's width does not
     * change when it is checked or unchecked.
     */
    public final void setCheckVisible(ImageView checkView, boolean checked) {
        if (checked) {
            checkView.setVisibility(View.VISIBLE);
            checkView.setImageResource(ResourceIds.checkedIcon);
        } else {
            checkView.setVisibility(View.INVISIBLE);
        }

    }

    public void setFilterMode(boolean filterMode) {
        this.filterMode = filterMode;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    /**
     * Both strings are lowercased and the first occurrence is found; the span runs from that index
     * for the filter's length. For example, filter "an" in "Joanna" gives index 2 and colours
     * characters 2 to 4. With no match, the name is still set as a SpannableString, just without a
     * span.
     */
    public final void setHighlightedText(TextView textView, String displayName) {
        if (filterMode && !StringUtil.isEmpty(filterText)) {
            String lowerCaseFilterText = filterText.toLowerCase();
            String lowerCaseName = displayName.toLowerCase();

            int index = lowerCaseName.indexOf(lowerCaseFilterText);
            SpannableString spannableName = new SpannableString(displayName);
            if (-1 != index) {
                spannableName.setSpan(
                        new ForegroundColorSpan(context.getResources().getColor(
                                ColorRes.highlight)), index, index
                                + filterText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannableName);
        } else {
            textView.setText(displayName);
        }
    }

    /**
     * check change listener
     */
    public interface OnCheckedChangeListener {
        /**
         * hasAnyChecked is true when at least one friend is checked after the tap.
         */
        void onCheckedChanged(boolean hasAnyChecked);
    }

    public class ViewHolder {
        public TextView nameView;
        public ImageView avatarView;
        public ImageView checkView;
        public TextView sectionView ;
        public ImageView arrowView;
        public RelativeLayout topLayout;
        public RelativeLayout bottomLayout;
    }

}
