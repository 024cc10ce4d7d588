/*
 * Shows call records in one of two layouts fixed at construction: full rows, or compact rows with
 * avatar, name, number and a selection badge. getView builds a holder for the chosen layout and
 * casts each element of friends to CallRecord. It then sets the direction icon, time, status text
 * and colours. It also tags the action icon with a string that the shared itemClickListener
 * parses, either to start a VoIP call to a friend or to dial a number.
 */
package adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.calls.CallRecord;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.util.ContactAvatarLoader;
import app.util.FriendPhotoLoader;
import app.util.ImageLoader;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import ws.cysano.im.model.friends.Friend;

public class FriendListAdapter extends BaseAdapter {
    public List friends;
    public ContactAvatarLoader avatarLoader;
    public ContentResolver contentResolver;
    public Activity activity;
    /**
     * Picks the row layout; holder fields such as avatar, primaryText and badge are only filled in
     * the compact layout.
     */
    public boolean compact;
    /**
     * photoLoader and defaultLoader share the default call avatar; getView picks between them and
     * avatarLoader per record.
     */
    public ImageLoader photoLoader = null;
    public FriendPhotoLoader defaultLoader = null;

    public FriendListAdapter(List list, boolean compact, ContactAvatarLoader avatarLoader, Activity activity) {
        this.friends = list;
        this.activity = activity;
        contentResolver = activity.getContentResolver();
        this.compact = compact;
        this.avatarLoader = avatarLoader;

        photoLoader = new ImageLoader(activity, ResourceIds.defaultCallAvatar);
        defaultLoader = new FriendPhotoLoader(activity, ResourceIds.defaultCallAvatar);

    }

    @Override
    public int getCount() {
        if(friends == null){
            return 0;
        }
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem always returns null and getItemId always returns 0, so callers must read records
        // from friends directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendHolder holder;
        if (convertView == null) {
            holder = new FriendHolder();

            //default list item
            if (compact == false) {
                convertView = LayoutInflater.from(activity).inflate(LayoutIds.callListItem, null);
                holder.actionIcon = (ImageView) convertView.findViewById(ViewIds.callActionIcon);
                holder.actionIcon.setOnClickListener(itemClickListener);
                holder.statusIcon = (ImageView) convertView.findViewById(ViewIds.callStatusIcon);
                holder.titleText = (TextView) convertView.findViewById(ViewIds.callTitleText);
                holder.statusText = (TextView) convertView.findViewById(ViewIds.callStatusText);

                convertView.setTag(holder);
            } else {
                convertView = LayoutInflater.from(activity).inflate(LayoutIds.callListItemCompact, null);
                holder.avatar = (ImageView) convertView.findViewById(ViewIds.callAvatar);
                holder.rowLayout = (RelativeLayout) convertView.findViewById(ViewIds.callRowLayout);
                holder.primaryText = (TextView) convertView.findViewById(ViewIds.callPrimaryText);
                holder.secondaryText = (TextView) convertView.findViewById(ViewIds.callSecondaryText);
                holder.actionIcon = (ImageView) convertView.findViewById(ViewIds.callActionIconCompact);
                holder.actionIcon.setOnClickListener(itemClickListener);
                holder.badge = (ImageView) convertView.findViewById(ViewIds.markIcon);
                holder.statusIcon = (ImageView) convertView.findViewById(ViewIds.callStatusIcon);
                holder.titleText = (TextView) convertView.findViewById(ViewIds.callTitleText);
                holder.statusText = (TextView) convertView.findViewById(ViewIds.callStatusText);

                convertView.setTag(holder);
            }
        } else {
            holder = (FriendHolder) convertView.getTag();
        }

        CallRecord call = (CallRecord) friends.get(position);
        if (compact) {
            //if selected, show badge view.
            if (call != null && call.selected) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
            }
        }
        // A count of 0 loads the avatar through avatarLoader keyed by duration; otherwise
        // photoLoader is used, keyed by msgId. A nonzero friendId also sends duration to
        // defaultLoader for the same avatar view and clears the secondary line.
        if (compact) {
            if (call.count == 0) {
                avatarLoader.loadImage(holder.avatar, call.duration);
            } else {
                photoLoader.loadImage(holder.avatar, call.msgId);
            }
            holder.primaryText.setText(call.contactName);
            if (call.friendId == 0) {
                holder.secondaryText.setText(call.phoneNumber);
            } else {
                holder.secondaryText.setText("");
                defaultLoader.display(holder.avatar, call.duration);
            }
        }

        // callType 1 or 4 gets the inbound icon, anything else the outbound icon. The missed-call
        // branch below overrides this when direction is 1 or callType is 4.
        if (call.callType == 1 || call.callType == 4) {
            holder.statusIcon.setBackgroundResource(ResourceIds.callIconInbound);
        } else {
            holder.statusIcon.setBackgroundResource(ResourceIds.callIconOutbound);
        }

        // Tag format: "<isRead>_<friendId or phone number>", parsed by itemClickListener
        if (call.isRead == 1) {
            // For example, isRead 1 with friendId 42 gives "1_42"; any other isRead gives the
            // isRead value, an underscore, and then the phone number.
            holder.actionIcon.setTag(String.valueOf(call.isRead) + "_" + String.valueOf(call.friendId));
        } else {
            holder.actionIcon.setTag(String.valueOf(call.isRead) + "_" + call.phoneNumber);
        }
        //display
        holder.titleText.setText(StringHelper.formatTime(call.timeText, activity, false));
        // The status text follows this order: direction 1 shows the missed label, then callType 4
        // shows the blocked label, otherwise callStatus is shown.
        if (call.direction == 1) {
            holder.statusText.setText(StringIds.missedCallLabel);
        } else if (call.callType == 4) {
            holder.statusText.setText(StringIds.blockedCallLabel);
        } else {
            holder.statusText.setText(call.callStatus);
        }
        // Colours are set in both branches because recycled rows keep whatever colour they had
        // before.
        if (call.direction == 1 || call.callType == 4) {
            holder.statusIcon.setBackgroundResource(ResourceIds.callIconMissed);
            if (compact) {
                holder.secondaryText.setTextColor(activity.getResources().getColor(ColorRes.missedCallText));
                holder.primaryText.setTextColor(activity.getResources().getColor(ColorRes.missedCallText));
            }
            holder.titleText.setTextColor(activity.getResources().getColor(ColorRes.missedCallText));
            holder.statusText.setTextColor(activity.getResources().getColor(ColorRes.missedCallText));
        } else {
            if (compact) {
                holder.secondaryText.setTextColor(activity.getResources().getColor(ColorRes.callNameText));
                holder.primaryText.setTextColor(activity.getResources().getColor(ColorRes.callNameText));
            }
            holder.titleText.setTextColor(activity.getResources().getColor(ColorRes.callDetailText));
            holder.statusText.setTextColor(activity.getResources().getColor(ColorRes.callDetailText));
        }
        return convertView;
    }

    public class FriendHolder {
        public ImageView avatar;
        public TextView primaryText;
        public TextView secondaryText;
        public RelativeLayout rowLayout;
        public ImageView actionIcon;
        public ImageView badge;
        public ImageView statusIcon;
        public TextView statusText;
        public TextView titleText;
    }

    /**
     * Splits the tag on "_" and reads the first two pieces. A "1" prefix means a friend id: it
     * looks up the friend in the session, sets callRequested, and starts a VoIP call only when the
     * session is idle, otherwise it shows a message dialog. Any other prefix dials the second
     * piece as a phone number.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String argsString = (String) v.getTag();
            String[] args = argsString.split("_", -1);
            String param1 = args[0];
            if(param1.equals("1")){
                long friendId = Long.parseLong(args[1]);
                Friend friend = AppSession.getInstance().getOwnedFriends().getFriend(friendId);
                AppSession.getInstance().getImageCache().callRequested = true;
                if (AppSession.getOrCreateInstance(activity).isIdle) {
                    PhoneSmsUtil.startVoipCall(activity, friend, friend.getName());
                } else {
                    MessageDialog messageDialog = new MessageDialog(activity);
                    messageDialog.setTitle(StringIds.offlineDialogTitle);
                    messageDialog.showMessage(StringIds.offlineDialogMessage);
                    messageDialog.setExtraButton(StringIds.dialogOk, null);
                    messageDialog.show();
                }
            }else{
                String phone = args[1];
                PhoneSmsUtil.callNumber(activity, phone);
            }
        }
    };



}
