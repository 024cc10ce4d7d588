package app.ui.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calls.CallRecord;
import app.calls.SortedEntry;
import app.chat.support.DateUtils2;
import app.circle.FriendList;
import app.contact.Contact;
import app.contact.ContactList;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.HiddenContactDao2;
import app.photo.viewer.ImageLoader;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.ContactPhotoLoader2;
import app.util.FriendPhotoLoader;
import app.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;

/**
 * Binds a mixed list of call rows and friend rows. Rows are reused, so every bind has to set each
 * visible property again, or the old row's value stays.
 */
public class HistoryListAdapter extends BaseAdapter {
    public Context context;

    /**
     * Holds SortedEntry objects whose payload type depends on order.
     */
    public List items;
    public LayoutInflater inflater;
    public app.util.ImageLoader groupPhotoLoader;
    public FriendPhotoLoader phoPhotoLoader;
    public ContactPhotoLoader2 hiddenPhotoLoader;
    public View.OnClickListener clickListener;
    public int viewMode = 0;
    public int extraMode = 0;
    public ImageLoader imageLoader;
    /**
     * Maps a phone number to its plan name. Nothing here ever clears it.
     */
    public Map nameCache = null;

    public AppSession settingsManager;
    public ContactList contactNameResolver;
    public FriendList friendManager;

    public void clearItems() {
        if (this.items.size() > 0) {
            this.items.clear();
        }
    }

    public void releaseLoader() {
        if (this.imageLoader != null) {
            this.imageLoader.shutdown();
        }
    }

    /**
     * Builds a new formatter on every call and uses the device's default time zone.
     */
    public final String formatTime(long ts) {
        Date date = new Date(ts);
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String result = dtf.format(date);

        return result;
    }

    public class ViewHolder {
        public RelativeLayout topContainer;
        public RelativeLayout middleContainer;
        public RelativeLayout bottomContainer;
        public ImageView avatarView;
        public ImageView statusIcon;
        public ImageView arrowIcon;
        public ImageView dividerIcon;
        public TextView nameView;
        public TextView timeView;
        public TextView subtitleView;
        public TextView titleView;
        public TextView badgeView;
        public TextView contactNameView;
    }

    /**
     * The friend list and contact list are read once, here, and reused for every bind.
     */
    public HistoryListAdapter(Context context, View.OnClickListener listener) {
        super();
        this.context = context;
        this.clickListener = listener;
        this.items = new ArrayList();
        this.nameCache = new HashMap();
        this.settingsManager = AppSession.getInstance();
        this.groupPhotoLoader = new app.util.ImageLoader(this.context, ResourceIds.placeholderIcon);
        this.phoPhotoLoader = new FriendPhotoLoader(this.context, ResourceIds.placeholderIcon);
        this.hiddenPhotoLoader = new ContactPhotoLoader2(this.context, ResourceIds.placeholderIcon);
        this.imageLoader = new ImageLoader(this.context);
        this.imageLoader.setDisplayMode(1);
        this.imageLoader.setRoundRadius(2000);
        this.imageLoader.setScaleEnabled(true);
        this.friendManager = this.settingsManager.getOwnedFriends();
        this.contactNameResolver = this.settingsManager.getContactList();
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Reads friend.isHidden and friend.contactsId, which bindFriendItem writes.
     */
    public final void bindConversationItem(CallRecord callRecord, ViewHolder holder, View.OnClickListener listener, int mode, int extra, int position) {
        holder.contactNameView.setVisibility(View.GONE);
        holder.nameView.setMaxWidth((int) this.context.getResources().getDimension(DimenRes.wideMaxWidth));
        Friend friend = null;
        if (this.friendManager != null) {
            long kid = callRecord.friendId;
            friend = this.friendManager.getByKid(kid);
        }
        int unread = 0;
        if (friend != null) {
            unread = friend.unConCall;
        }

        // A negative count matches neither branch and leaves the badge and the colour from the
        // reused row.
        if (unread == 0) {
            holder.badgeView.setVisibility(View.GONE);
            int phoneNrColor = this.context.getResources().getColor(ColorRes.mutedColor);
            holder.nameView.setTextColor(phoneNrColor);
        } else if (unread > 0) {
            int phoneNrColor = this.context.getResources().getColor(ColorRes.accentColor);
            holder.nameView.setTextColor(phoneNrColor);
            String unreadText = String.valueOf(unread);
            holder.badgeView.setText(unreadText);
            holder.badgeView.setVisibility(View.VISIBLE);
        }

        int callType = callRecord.callType;
        if (callType == 1 || callType == 4) {
            holder.statusIcon.setVisibility(View.GONE);
        } else {
            holder.statusIcon.setVisibility(View.VISIBLE);
            int statusIconResId = ResourceIds.callIcon;
            holder.statusIcon.setBackgroundResource(statusIconResId);
        }

        // Any value other than 0 or 1 leaves the name and subtitle text unchanged.
        int isRead = callRecord.isRead;
        if (isRead == 1) {
            holder.subtitleView.setText(ResourceIds3.statusLabelId);
            holder.nameView.setText(callRecord.contactName);
        } else if (isRead == 0) {
            holder.nameView.setText(callRecord.contactName);
            holder.subtitleView.setText(callRecord.phoneNumber);
        }

        try {
            String time = DateUtils2.formatRelativeTime(callRecord.timeText, this.context);
            holder.timeView.setText(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        isRead = callRecord.isRead;
        // When isRead is 0 and no photo id above 0 is found, nothing is loaded and the avatar
        // keeps whatever the reused row showed.
        if (isRead == 1) {
            if (friend != null) {
                this.phoPhotoLoader.display(holder.avatarView, friend.phoId);
            } else {
                int placeholderId = ResourceIds.placeholderIcon;
                Resources Res = this.context.getResources();
                Drawable dRes = Res.getDrawable(placeholderId);
                holder.avatarView.setImageDrawable(dRes);
            }
        } else if (isRead == 0 && friend != null) {
            if (!friend.isHidden) {
                long photoId = SystemContactsAccess.getPhotoIdByContactId(this.context, friend.contactsId);
                if (photoId > 0) {
                    this.hiddenPhotoLoader.loadImage(holder.avatarView, photoId);
                }
            } else if (friend.isHidden) {
                long id = friend.contactsId;
                if (id > 0) {
                    this.groupPhotoLoader.loadImage(holder.avatarView, id);
                }
            }
        }
    }

    /**
     * Changes the Friend itself: isHidden and contactsId are set from the lookup of the hidden
     * contact by number.
     */
    public final void bindFriendItem(Friend friend, ViewHolder holder, View.OnClickListener listener, int mode, int extra, int position) {
        HistoryBean histBean = friend.historyBean;

        // durationValue is used as the unread count here; negative values leave the badge as it
        // was.
        int unread = histBean.durationValue;
        if (unread > 0) {
            String unreadText = String.valueOf(unread);
            holder.badgeView.setText(unreadText);
            holder.badgeView.setVisibility(View.VISIBLE);
            int phoneNrColor = this.context.getResources().getColor(ColorRes.accentColor);
            holder.nameView.setTextColor(phoneNrColor);
        } else if (unread == 0) {
            int phoneNrColor = this.context.getResources().getColor(ColorRes.mutedColor);
            holder.nameView.setTextColor(phoneNrColor);
            holder.badgeView.setVisibility(View.GONE);
        }

        this.imageLoader.load(holder.avatarView, histBean.lastUpdateTime, histBean.isRead, ResourceIds.placeholderIcon, position);

        String phoneNumber = histBean.countryCodeText;

        String displayName = histBean.getDisplayName();

        // endTime is first formatted as yyyy-MM-dd HH:mm:ss and then passed to the relative-time
        // formatter.
        try {
            String time = this.formatTime(histBean.endTime);
            time = DateUtils2.formatRelativeTime(time, this.context);
            holder.timeView.setText(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String contactName = "";
        Contact contact = HiddenContactDao2.findContactByPhone(phoneNumber, this.context);
        long cid = 0;
        if (contact != null) {
            cid = contact.contactId;
        }
        if (cid > 0) {
            friend.isHidden = true;
            friend.contactsId = cid;
            String name = this.contactNameResolver.findLabelByNumber(cid, phoneNumber, this.context);
            if (StringHelper.isBlank(name)) {
                holder.contactNameView.setVisibility(View.GONE);
            } else {
                holder.contactNameView.setVisibility(View.VISIBLE);
                contactName = "(" + name + ")";
            }
        } else {
            friend.contactsId = cid;
            friend.isHidden = false;
            holder.contactNameView.setVisibility(View.GONE);
        }
        // The name gets the narrower width whenever a bracketed contact name sits beside it.
        if (StringHelper.isBlank(contactName)) {
            holder.nameView.setMaxWidth((int) this.context.getResources().getDimension(DimenRes.wideMaxWidth));
        } else {
            holder.nameView.setMaxWidth((int) this.context.getResources().getDimension(DimenRes.narrowMaxWidth));
        }
        holder.contactNameView.setText(contactName);
        holder.nameView.setText(displayName);

        // Plan names are looked up once per number and cached
        String phone = histBean.phoneNumber;
        // containsKey is checked instead of a null get, so a number whose lookup returned null is
        // not queried again.
        if (!this.nameCache.containsKey(phone)) {
            String privateName = CallPlanDao.getPlanName(phone);
            this.nameCache.put(phone, privateName);
        }
        String privateName = (String) this.nameCache.get(phone);
        if (StringHelper.isBlank(privateName)) {
            holder.subtitleView.setText(histBean.getFormattedSecondary());
        } else {
            String name = privateName + ": " + histBean.getFormattedSecondary();
            holder.subtitleView.setText(name);
        }

        // Only 2 and 3 show the icon. Values outside -2..4 leave its visibility unchanged.
        switch (histBean.callCount) {
            case -2:
                holder.statusIcon.setVisibility(View.GONE);
                break;
            case -1:
            case 0:
                holder.statusIcon.setVisibility(View.GONE);
                break;
            case 1:
                holder.statusIcon.setVisibility(View.GONE);
                break;
            case 2:
                holder.statusIcon.setVisibility(View.VISIBLE);
                int statusIconResId = ResourceIds.callIcon;
                holder.statusIcon.setImageResource(statusIconResId);
                break;
            case 3:
                holder.statusIcon.setVisibility(View.VISIBLE);
                statusIconResId = ResourceIds.callIcon;
                holder.statusIcon.setImageResource(statusIconResId);
                break;
            case 4:
                holder.statusIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * data must not be null, because addAll throws on null. The items are copied, so later changes
     * to data are not seen.
     */
    public void setData(List data, int mode, int extraMode) {
        if (this.items.size() > 0) {
            this.items.clear();
        }

        this.items.addAll(data);
        this.viewMode = mode;
        this.extraMode = extraMode;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public SortedEntry getItem(int position) {
        SortedEntry entry = (SortedEntry) this.items.get(position);

        return entry;
    }

    @Override
    public long getItemId(int pos) {
        long id = pos;

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Inflated without a parent, so the list attaches the view itself.
            View view = this.inflater.inflate(LayoutIds.historyListItem, (ViewGroup) null);

            this.initHolder(view, viewHolder);
            view.setTag(viewHolder);
            convertView = view;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SortedEntry entry = this.getItem(position);

        View.OnClickListener listener = this.clickListener;
        this.bindItem(entry, viewHolder, listener, this.viewMode, this.extraMode, position);

        return convertView;
    }

    public final void initHolder(View view, ViewHolder holder) {
        holder.titleView = (TextView) view.findViewById(ResourceIds2.titleId);
        holder.avatarView = (ImageView) view.findViewById(ResourceIds2.avatarId);
        holder.badgeView = (TextView) view.findViewById(ResourceIds2.badgeId);
        holder.timeView = (TextView) view.findViewById(ResourceIds2.timeId);
        holder.contactNameView = (TextView) view.findViewById(ResourceIds2.contactNameId);
        holder.nameView = (TextView) view.findViewById(ResourceIds2.nameId);
        holder.statusIcon = (ImageView) view.findViewById(ResourceIds2.statusIconId);
        holder.arrowIcon = (ImageView) view.findViewById(ResourceIds2.arrowId);
        holder.subtitleView = (TextView) view.findViewById(ResourceIds2.subtitleId);
        holder.topContainer = (RelativeLayout) view.findViewById(ResourceIds2.topContainerId);
        holder.middleContainer = (RelativeLayout) view.findViewById(ResourceIds2.middleContainerId);
        holder.dividerIcon = (ImageView) view.findViewById(ResourceIds2.dividerId);
        holder.bottomContainer = (RelativeLayout) view.findViewById(ResourceIds2.bottomContainerId);
    }

    /**
     * order 1 means a CallRecord payload and 2 means a Friend payload. Any other order binds no
     * content, but the mode, divider and click setup still run.
     */
    public final void bindItem(SortedEntry item, ViewHolder holder, View.OnClickListener listener, int mode, int type, int position) {

        Object dataItem = item.payload;

        if (item.order == 1) {
            this.bindConversationItem((CallRecord) dataItem, holder, listener, mode, type, position);
        } else if (item.order == 2) {
            this.bindFriendItem((Friend) dataItem, holder, listener, mode, type, position);
        }

        if (mode == 0) {
            holder.titleView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.VISIBLE);
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.bottomContainer.setBackgroundResource(ResourceIds.bottomBackground);
        } else if (mode == 1) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.timeView.setVisibility(View.GONE);
            holder.arrowIcon.setVisibility(View.GONE);

            int acId = ColorRes.bottomBackgroundColor;
            int bgColor = this.context.getResources().getColor(acId);
            holder.bottomContainer.setBackgroundColor(bgColor);
        }

        // The last row has no divider
        int itemCnt = this.items.size();
        if (position == itemCnt - 1) {
            holder.dividerIcon.setVisibility(View.GONE);
        } else {
            holder.dividerIcon.setVisibility(View.VISIBLE);
        }

        // Click wiring uses the field viewMode, and the layout above uses the mode argument;
        // getView passes the same value for both.
        if (this.viewMode == 1) {
            if (listener != null) {
                // The row position is stored on the entry, because the entry is what each tag
                // carries to the listener.
                item.priority = position;

                holder.arrowIcon.setTag(item);
                // In mode 1 only the title accepts clicks. The other views are cleared so a reused
                // row does not keep mode-0 handlers.
                holder.arrowIcon.setOnClickListener((View.OnClickListener) null);

                holder.titleView.setTag(item);
                holder.titleView.setOnClickListener((View.OnClickListener) listener);

                holder.topContainer.setTag(item);
                holder.topContainer.setOnClickListener((View.OnClickListener) null);

                holder.nameView.setTag(item);
                holder.nameView.setOnClickListener((View.OnClickListener) null);
            }
        } else {
            if (listener != null) {
                item.priority = position;

                holder.arrowIcon.setTag(item);
                holder.arrowIcon.setOnClickListener((View.OnClickListener) listener);

                holder.topContainer.setTag(item);
                holder.topContainer.setOnClickListener((View.OnClickListener) listener);

                holder.nameView.setTag(item);
                holder.nameView.setOnClickListener((View.OnClickListener) listener);
            }
        }
    }

    /**
     * Rebinds every visible row with the new mode.
     */
    public void setMode(int mode) {
        this.viewMode = mode;
        this.notifyDataSetChanged();
    }
}
