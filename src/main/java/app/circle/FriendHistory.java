/*
 * Builds friend-like entries from the current user's private call history, taking names from
 * hidden contacts or the phone's contacts and unread counts from group messages. The full history
 * goes into this list and into friendMap keyed by kID. The missed history, when requested, goes
 * only into recentFriends. loadRecent and reloadRecent build entries the same way and differ only
 * in the query and the destination.
 */
package app.circle;

import android.content.Context;

import app.contact.Contact;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.db2.HiddenContactDao2;
import app.db2.PrivateHistoryTable;
import app.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;

public class FriendHistory extends ArrayList {

  public ArrayList recentFriends = new ArrayList();
  public HashMap friendMap = new HashMap();

  /**
   * With includeLast false, recentFriends stays empty.
   */
  public FriendHistory(boolean includeLast) {
    AppSession session = AppSession.getInstance();
    Context context = session.getContext();
    loadRecent(context);
    if (!includeLast) return;
    context = session.getContext();
    reloadRecent(context);
  }

  /**
   * Null is rejected with false; a repeated kID replaces the map entry while the list keeps both
   * objects.
   */
  public boolean addFriend(Friend friendData, Context context) {
    if (friendData == null) return false;
    this.add(friendData);
    friendMap.put(friendData.kID, friendData);
    return true;
  }

  public boolean removeFriend(Friend friendData, Context context) {
    this.remove(friendData);
    friendMap.remove(friendData.kID);
    return true;
  }

  public Friend getFriend(long kID) {
    return (Friend) friendMap.get(kID);
  }

  public final void loadRecent(Context context) {
    List<HistoryBean> historyList = PrivateHistoryTable.getHistoryList(String.valueOf(AppSession.getInstance().getCurrentUserId()), 10);
    int length = historyList.size();

    HashMap unReadMsgCountMap = ChatGroupMessageTable.getUnreadCountsByGroupNumber(context);
    for (int i = 0; i < length; i++) {
      HistoryBean historyBean = historyList.get(i);
      Friend friend = new Friend();
      // kIDs count down from the list length, so three entries get 3, 2 and 1 in history order;
      // they are unique only within one load.
      friend.kID = length - i;
      // A hidden contact wins over the phone's contacts; when neither matches, the bean keeps its
      // stored text and time.
      Contact contact = HiddenContactDao2.findContactByPhone(historyBean.countryCodeText, context);
      if (contact == null) {
        HistoryBean historyContact = PhoneUtils.findContactByNumber(context, historyBean.countryCodeText);
        if (historyContact != null) {
          historyBean.isRead = true;
          historyBean.displayText = historyContact.displayText;
          historyBean.lastUpdateTime = historyContact.lastUpdateTime;
        }
      } else {
        historyBean.displayText = contact.displayName;
        // lastUpdateTime takes the contact id here, and is later narrowed to int for authorityId,
        // which drops the high bits of larger values.
        historyBean.lastUpdateTime = contact.contactId;
      }

      // Unread counts are looked up only for numeric numbers, with the number parsed to a Long
      // key; a missing key leaves statusValue unchanged.
      if (PhoneUtils.isNumeric(historyBean.countryCodeText)) {
        if (unReadMsgCountMap.containsKey(Long.parseLong(historyBean.countryCodeText)))
          historyBean.statusValue = (Integer) unReadMsgCountMap.get(Long.parseLong(historyBean.countryCodeText));
      }

      friend.authorityId = (int) historyBean.lastUpdateTime;
      friend.nickName = historyBean.displayText;
      friend.sortKey = friend.nickName;
      friend.historyBean = historyBean;

      this.addFriend(friend, context);

    }
  }

  public final void reloadRecent(Context context) {
    // Cleared first so each call replaces the missed list rather than extending it; these entries
    // never enter friendMap.
    recentFriends.clear();
    List<HistoryBean> historyList = PrivateHistoryTable.getMissedHistoryList(String.valueOf(AppSession.getInstance().getCurrentUserId()), 10);
    int length = historyList.size();

    HashMap unReadMsgCountMap = ChatGroupMessageTable.getUnreadCountsByGroupNumber(context);
    for (int i = 0; i < length; i++) {
      HistoryBean historyBean = historyList.get(i);
      Friend friend = new Friend();
      friend.kID = length - i;
      Contact contact = HiddenContactDao2.findContactByPhone(historyBean.countryCodeText, context);
      if (contact == null) {
        HistoryBean historyContact = PhoneUtils.findContactByNumber(context, historyBean.countryCodeText);
        if (historyContact != null) {
          historyBean.isRead = true;
          historyBean.displayText = historyContact.displayText;
          historyBean.lastUpdateTime = historyContact.lastUpdateTime;
        }
      } else {
        historyBean.displayText = contact.displayName;
        historyBean.lastUpdateTime = contact.contactId;
      }

      if (PhoneUtils.isNumeric(historyBean.countryCodeText)) {
        if (unReadMsgCountMap.containsKey(Long.parseLong(historyBean.countryCodeText)))
          historyBean.statusValue = (Integer) unReadMsgCountMap.get(Long.parseLong(historyBean.countryCodeText));
      }

      friend.authorityId = (int) historyBean.lastUpdateTime;
      friend.nickName = historyBean.displayText;
      friend.sortKey = friend.nickName;
      friend.historyBean = historyBean;

      recentFriends.add(friend);
    }
  }

}
