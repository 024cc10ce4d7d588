/*
 * Builds and sends a group-creation command, and filters contact and friend lists by a search
 * string. createGroup makes an AddGroupCmd whose only member is the current user and passes it to
 * the Jucore client. The match helpers split a space-separated name or sort key into tokens and
 * test the filter against the full text, the tokens joined together and their initials. When a
 * helper finds a match it appends the item to the caller's list. searchContacts routes each item
 * to a helper by type and counts the matches.
 */
package contacts;

import app.adapters.SelectableContactAdapter;

import app.core2.FileLogger;
import app.core2.AppSession;

import java.util.ArrayList;
import java.util.Vector;

import app.util.PinyinUtil;
import app.util.StringHelper;

import app.search.ContactSearchUtil;

import app.profile.UserProfile;

import crypto.CryptoUtil;

import app.contact.Contact;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;

public abstract class ContactSearchHelper {
    /**
     * Sends a group-creation request with type 1, the given name, this device's Base64 public key
     * and the current profile as the sole member, also asking for the group to be added to the
     * friend list. The cookie and tag come from CmdCookieAndTag, and any return value of AddGroup
     * is ignored.
     */
    public static void createGroup(String groupName) {
        Vector<GroupContact> userToAdd = new Vector<>();

        UserProfile mySelfProfile = AppSession.getInstance().getMyProfile();
        GroupContact addUser = new GroupContact();
        addUser.displayName = mySelfProfile.nickName;
        addUser.publicUserId = mySelfProfile.publicUserId;
        addUser.userID = mySelfProfile.userId;
        userToAdd.add(addUser);

        CryptoUtil cryptoUtil = new CryptoUtil();
        String pkString = cryptoUtil.getMyPubKeyBase64();
        AddGroupCmd addGroupCmd = new AddGroupCmd();
        addGroupCmd.enum_group_type = 1;
        addGroupCmd.groupName = groupName;
        addGroupCmd.publicKey = pkString;
        addGroupCmd.userToAdd = userToAdd;
        addGroupCmd.bAddtoFriendList = true;

        // The log is written before the command is sent and includes the public key string.
        FileLogger.writeLog("cmd.enum_group_type = " + addGroupCmd.enum_group_type
                                    + ";;;cmd.groupName = " + addGroupCmd.groupName
                                    + ";;;cmd.publicKey = " + addGroupCmd.publicKey
                                    + ";;;cmd.bAddtoFriendList = " + addGroupCmd.bAddtoFriendList
                                    + ";;;cmd.userToAdd size = " + addGroupCmd.userToAdd.size()
                                    + ";;;");

        Jucore jucore = Jucore.getInstance();
        jucore.getClientInstance().AddGroup(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), addGroupCmd);
    }

    /**
     * Returns null if any argument is null; otherwise it returns {type-1 matches, type-2 matches}.
     * Items with other types are skipped, and a null item is skipped without error. Every element
     * must be a ContactItem, or the cast throws ClassCastException.
     */
    public static int[] searchContacts(ArrayList resultItems, String filter, ArrayList allContactsList) {
        if (allContactsList == null || filter == null || resultItems == null) return null;

        int[] res = new int[]{0, 0};

        // The helpers never uppercase the filter themselves, so callers that bypass this method
        // must pass it already uppercased.
        filter = filter.toUpperCase();

        for (Object obj : allContactsList) {
            SelectableContactAdapter.ContactItem contactItem = (SelectableContactAdapter.ContactItem) obj;
            if (contactItem == null) continue;

            switch (contactItem.type) {
                case 2:
                    boolean matched = matchChineseName(resultItems, contactItem, filter);
                    if (matched) {
                        res[1]++;
                    }
                    break;
                case 3:
                    // matches are added to the results but not counted
                    matchChineseName(resultItems, contactItem, filter);
                    break;
                case 1:
                    matched = matchContactName(resultItems, contactItem, filter);
                    if (matched) {
                        res[0]++;
                    }
                    break;
            }
        }

        return res;
    }

    /**
     * Returns false when the contact or its sort key is null. Example: sort key "zhang san" gives
     * tokens ZHANG and SAN, so the initials are "ZS" and the joined form is "ZHANGSAN". A filter
     * of "ZS", "ANGS" or "SAN" matches. At most one add happens per call.
     */
    public static boolean matchChineseName(ArrayList resultList, SelectableContactAdapter.ContactItem obj, String filter) {
        Contact contact = obj.contact;
        if (contact == null || contact.sortKey == null) return false;

        String allPinyinUppercaseFirst = "";
        String allPinyinUppercase = "";
        String[] t = contact.sortKey.toUpperCase().split(" ");
        for (int i = 0; i < t.length; i++) {
            // Repeated spaces make split yield empty tokens; skipping them keeps charAt(0) in
            // range.
            if (!StringHelper.isEmpty(t[i])) {
                allPinyinUppercaseFirst += t[i].charAt(0);
                allPinyinUppercase += t[i];
            }
        }

        if (allPinyinUppercaseFirst.contains(filter)) {
            resultList.add(obj);
            return true;
        } else if (contact.displayName.toUpperCase().contains(filter)
                || contact.sortKey.toUpperCase().contains(filter)
                || allPinyinUppercase.contains(filter)
                || ContactSearchUtil.contactMatches(contact, filter)) {
            resultList.add(obj);
            return true;
        }

        return false;
    }

    /**
     * The pinyin text comes from PinyinUtil.decodeText applied to the friend's name, then
     * uppercased and tokenized like a sort key. obj.friend must be non-null.
     */
    public static boolean matchContactName(ArrayList resultList, SelectableContactAdapter.ContactItem obj, String filter) {
        String allPinyinUppercase = PinyinUtil.decodeText(obj.friend.getName()).toUpperCase();

        String allPinyinUppercaseFirst = "";
        String allPinyinUppercaseFull = "";

        String[] t = allPinyinUppercase.split(" ");
        for (int i = 0; i < t.length; i++) {
            if (!StringHelper.isEmpty(t[i])) {
                allPinyinUppercaseFirst += t[i].charAt(0);
                allPinyinUppercaseFull += t[i];
            }
        }

        if (allPinyinUppercaseFirst.contains(filter)) {
            resultList.add(obj);
            return true;
        }
        else if (obj.friend.getName().contains(filter) || allPinyinUppercase.contains(filter) || allPinyinUppercaseFull.contains(filter)) {
            resultList.add(obj);
            return true;
        }

        return false;
    }

    /**
     * Appends each Friend whose name, decoded pinyin, joined tokens or initials contain
     * friendName, ignoring case. It does nothing when the source list is null or friendName is
     * empty. Elements must be Friend instances.
     */
    public static void filterFriends(ArrayList filteredResultList, ArrayList sourceFriendList, String friendName) {
        if (sourceFriendList == null || StringHelper.isEmpty(friendName)) return;

        friendName = friendName.toUpperCase();

        for (Object obj : sourceFriendList) {
            Friend friend = (Friend) obj;
            String allPinyinUppercase = PinyinUtil.decodeText(friend.getName()).toUpperCase();

            String allPinyinUppercaseFirst = "";
            String allPinyinUppercaseFull = "";

            String[] t = allPinyinUppercase.split(" ");
            for (int i = 0; i < t.length; i++) {
                if (!StringHelper.isEmpty(t[i])) {
                    allPinyinUppercaseFirst += t[i].charAt(0);
                    allPinyinUppercaseFull += t[i];
                }
            }

            if (allPinyinUppercaseFirst.contains(friendName) || friend.getName().contains(friendName) || allPinyinUppercase.contains(friendName) || allPinyinUppercaseFull.contains(friendName)) {
                filteredResultList.add(friend);
            }
        }
    }
}
