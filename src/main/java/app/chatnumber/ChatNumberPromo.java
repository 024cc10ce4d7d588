/*
 * Drives a chat-screen toggle that adds or removes the conversation's number, and the user's other
 * numbers, as type-2 entries in the white/black list table. bindViews must run first to find and
 * show the layout, label and icon, with the hosting activity as the click handler; setNumber and
 * setUserKey supply the lookup key. bindNumbers and refreshNumbers flip the state: if the current
 * number already has an entry, entries are deleted across the user's numbers, otherwise entries
 * are created for numbers lacking one. Each changed phone is pushed out through syncNumber, and
 * the label then shows the new state.
 */
package app.chatnumber;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.blacklist.BlackListEntry;
import app.callforward.TelviVexSettingUpdater;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.TelviVexWhiteBlackListTableOperation;
import app.filter.PhoneNumberBuilder;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatNumberPromo {

    public ChatListViewActivity activity;

    public RelativeLayout container;
    public TextView label;
    public ImageView icon;

    public String number;
    public String userKey;

    public ChatNumberPromo() {
    }

    public ChatNumberPromo(ChatListViewActivity activity) {
        this.activity = activity;
    }

    public void bindViews() {
        // Must run before refreshState, refreshNumbers or updateButtons, which dereference label
        // and icon.
        container = activity.findViewById(ResourceIds2.chatNumberLayout);
        label = activity.findViewById(ResourceIds2.chatNumberLabel);
        icon = activity.findViewById(ResourceIds2.chatNumberIcon);
        container.setVisibility(View.VISIBLE);
        container.setOnClickListener(activity);
    }

    public void detach() {
        // Drops the activity reference. refreshNumbers shows its toast with activity, so it should
        // not be called after detach.
        activity = null;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Only reads the table: an existing type-2 entry for number and userKey shows the listed text,
     * and no entry shows the not-listed text.
     */
    public void updateLabel(TextView views) {
        BlackListEntry entry = TelviVexWhiteBlackListTableOperation
                .getWhiteBlackListEntry(2, number, userKey);
        if (entry == null) {
            views.setText(ResourceIds3.numberNotListedText);
        } else {
            views.setText(ResourceIds3.numberListedText);
        }
    }

    public void refreshState() {
        BlackListEntry entry = TelviVexWhiteBlackListTableOperation
                .getWhiteBlackListEntry(2, number, userKey);
        updateButtons(entry == null);
    }

    /**
     * Toggles the state using any TextView and context. It returns quietly when there is no
     * session; otherwise it uses the current user id to load every phone the user has from
     * CallPlanDao and flips them all to the opposite of the current number's state.
     */
    public void bindNumbers(TextView view, Context context) {
        AppSession appSession = AppSession.getInstance();
        if (appSession == null) {
            return;
        }
        int userId = appSession.getCurrentUserId();
        BlackListEntry entry = TelviVexWhiteBlackListTableOperation.getWhiteBlackListEntry(2, number, userKey);
        List<PhoneBean> allNumbers = CallPlanDao.getPhoneBeans("" + userId);
        // An entry exists, so the branch removes. The current number's entry is deleted by its id,
        // and every other phone of the user loses its own type-2 entry if it has one. Only phones
        // whose entry was deleted are synced.
        if (entry != null) {
            for (PhoneBean phone : allNumbers) {
                String phoneNumber = phone.phoneNumber;
                if (phoneNumber.equals(number)) {
                    TelviVexWhiteBlackListTableOperation.deleteWhiteBlackListById(entry.getId());
                    syncNumber(phoneNumber, phone);
                } else {
                    BlackListEntry blackListEntry = TelviVexWhiteBlackListTableOperation.getWhiteBlackListEntry(2, phoneNumber, userKey);
                    if (blackListEntry != null) {
                        TelviVexWhiteBlackListTableOperation.deleteWhiteBlackListById(blackListEntry.getId());
                        syncNumber(phoneNumber, phone);
                    }
                }
            }
            view.setText(ResourceIds3.numberNotListedText);
        } else {
            // No entry exists, so the branch adds. The current number is claimed, while other
            // phones that already have an entry are left alone. A phone is synced only if its
            // insert happened.
            for (PhoneBean phone : allNumbers) {
                String phoneNumber = phone.phoneNumber;
                if (phoneNumber.equals(number)) {
                    if (claimNumber(phoneNumber)) {
                        syncNumber(phoneNumber, phone);
                    }
                } else {
                    BlackListEntry entry2 = TelviVexWhiteBlackListTableOperation
                            .getWhiteBlackListEntry(2, phoneNumber, userKey);
                    if (entry2 == null) {
                        if (claimNumber(phoneNumber)) {
                            syncNumber(phoneNumber, phone);
                        }
                    }
                }
            }
            view.setText(ResourceIds3.numberListedText);
            // The toast is shown only when numbers were added, not on removal.
            Toast.makeText(context, ResourceIds3.numberListedToast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Performs the same toggle as bindNumbers, but with a caller-supplied user id, and updates the
     * bound label and icon through updateButtons instead of a passed TextView.
     */
    public void refreshNumbers(int userId) {
        BlackListEntry entry = TelviVexWhiteBlackListTableOperation.getWhiteBlackListEntry(2, number, userKey);
        List<PhoneBean> allNumbers = CallPlanDao.getPhoneBeans("" + userId);
        if (entry != null) {
            for (PhoneBean phone : allNumbers) {
                String phoneNumber = phone.phoneNumber;
                if (phoneNumber.equals(number)) {
                    TelviVexWhiteBlackListTableOperation.deleteWhiteBlackListById(entry.getId());
                    syncNumber(phoneNumber, phone);
                } else {
                    BlackListEntry blackListEntry = TelviVexWhiteBlackListTableOperation.getWhiteBlackListEntry(2, phoneNumber, userKey);
                    if (blackListEntry != null) {
                        TelviVexWhiteBlackListTableOperation.deleteWhiteBlackListById(blackListEntry.getId());
                        syncNumber(phoneNumber, phone);
                    }
                }
            }
            updateButtons(true);
        } else {
            for (PhoneBean phone : allNumbers) {
                String phoneNumber = phone.phoneNumber;
                if (phoneNumber.equals(number)) {
                    if (claimNumber(phoneNumber)) {
                        syncNumber(phoneNumber, phone);
                    }
                } else {
                    BlackListEntry whiteBlackListEntry = TelviVexWhiteBlackListTableOperation
                            .getWhiteBlackListEntry(2, phoneNumber, userKey);
                    if (whiteBlackListEntry == null) {
                        if (claimNumber(phoneNumber)) {
                            syncNumber(phoneNumber, phone);
                        }
                    }
                }
            }
            updateButtons(false);
            Toast.makeText(activity, ResourceIds3.numberListedToast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both states set the same icon background; only the label text differs.
     */
    public final void updateButtons(boolean isUnclaimed) {
        if (isUnclaimed) {
            label.setText(ResourceIds3.numberNotListedText);
            icon.setBackgroundResource(ResourceIds.chatNumberIconBackground);
        } else {
            label.setText(ResourceIds3.numberListedText);
            icon.setBackgroundResource(ResourceIds.chatNumberIconBackground);
        }
    }

    /**
     * Builds the entry through PhoneNumberBuilder. When that returns null, nothing is inserted and
     * the caller skips syncing that phone.
     */
    public final boolean claimNumber(String phone) {
        PhoneNumberBuilder builder = new PhoneNumberBuilder();
        BlackListEntry entry = builder.createEntry(userKey, phone);
        if (entry == null) {
            return false;
        }
        TelviVexWhiteBlackListTableOperation.insertWhiteBlackList(entry);
        return true;
    }

    /**
     * Re-reads all type-1 and type-2 entries for this phone and hands both lists, with the phone
     * bean, to TelviVexSettingUpdater.batchUpdatePhones with type 2 and a false flag.
     */
    public final void syncNumber(String phone, PhoneBean phoneBean) {
        ArrayList<BlackListEntry> blackList = TelviVexWhiteBlackListTableOperation
                .getWhiteBlackListByTypeAndPhone(2, phone);
        ArrayList<BlackListEntry> whiteList = TelviVexWhiteBlackListTableOperation
                .getWhiteBlackListByTypeAndPhone(1, phone);
        TelviVexSettingUpdater updater = new TelviVexSettingUpdater();
        updater.batchUpdatePhones(phoneBean, whiteList, blackList, 2, false);
    }
}
