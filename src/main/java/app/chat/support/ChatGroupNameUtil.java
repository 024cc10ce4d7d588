/*
 * Builds the title shown for a chat group from its type. Type 0 gives a user's name, and types 1
 * and 3 give a circle name, or the owner's name once the circle is removed. Type 2 joins member
 * names, and type 9 gives a hidden contact's name. joinMemberNames also stores the member user ids
 * in ChatListViewActivity.cachedMessages as a side effect. truncateToWidth shortens a display
 * string to a width budget.
 */
package app.chat.support;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;
import app.contact.Contact;
import app.contact.ContactList;
import app.core2.AppSession;
import app.db2.CircleMemberDao;
import app.db2.GroupMemberTable;
import app.db2.HiddenContactDao2;
import app.group.ChatGroupMemberData;
import app.circle.groupmsg.GroupChatInfo;
import app.util.StringHelper;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public abstract class ChatGroupNameUtil
{
    /**
     * Both groupId and groupOwnerId must parse as longs, or the result is "". Any type outside 0,
     * 1, 2, 3 and 9 also gives "".
     */
    public static String getGroupDisplayName(ChatGroup cg, List cms, Context mContext, String mContactNumber)	{
        AppSession session = AppSession.getInstance();
        int groupId = cg.id;
        int groupType = cg.groupType;
        String nativeContactIdString = cg.groupId;
        String groupOwnerIdString = cg.groupOwnerId;
        long nativeContactIdLong;
        long groupOwnerIdLong;
        try {
            nativeContactIdLong = Long.parseLong(nativeContactIdString);
            groupOwnerIdLong = Long.parseLong(groupOwnerIdString);
        } catch (NumberFormatException e) {
            return "";
        }

        long ownerKexinNumber = session.getMyProfile().publicUserId;

        switch (groupType) {
            case 0:
                return getUserDisplayName(session, nativeContactIdLong, cms, mContactNumber);
            case 1:
            case 3:
                // If the current user owns the circle, the name comes straight from their own
                // circle list, with no removal check.
                if (groupOwnerIdLong == ownerKexinNumber) {
                    return getCircleName(session, nativeContactIdLong);
                }

                Circle circle = new Circle();
                // For someone else's circle, a circle that has been removed falls back to the
                // owner's display name rather than an empty title.
                boolean circleExist = !circle.isCircleRemoved(nativeContactIdLong, mContext);
                if (circleExist) {
                    return getCircleName(session, nativeContactIdLong);
                } else {
                    return getUserDisplayName(session, groupOwnerIdLong, cms, mContactNumber);
                }
            case 2:
                return joinMemberNames(nativeContactIdLong, groupOwnerIdLong, ownerKexinNumber, session, cms, groupId, mContext);
            case 9:

                // This parse cannot throw here, because the same string already parsed
                // successfully above.
                long id = Long.parseLong(groupOwnerIdString);
                Contact c = HiddenContactDao2.getContactById(id, null);
                if (null != c) {
                    return getContactDisplayName(c, nativeContactIdString, session);
                }

                return "";
        }

        return "";
    }
    
    /**
     * Reads members from one of two sources. When the current user owns the group, it uses
     * CircleMemberDao and takes info.groupId as each member's id. Otherwise it uses
     * GroupMemberTable by the local group id and takes kexinId. Each id is looked up among owned
     * friends, and unknown ids are written as the number itself. For ids [5, 7] where only 5 is a
     * friend named Ann, the result is "Ann,7".
     */
    public static String joinMemberNames(long nativeContactIdLong, long groupOwnerIdLong, long ownerKexinNumber, AppSession session, List cms, int groupId, Context mContext) {

        StringBuffer tsString = new StringBuffer();
        List<Long> userIds = new ArrayList<Long>();
        List<Long> kids = new ArrayList<Long>();
        if (groupOwnerIdLong == ownerKexinNumber) {
            ArrayList<GroupChatInfo> list = CircleMemberDao.listMembers(
                    nativeContactIdLong, mContext);
            for (GroupChatInfo info : list) {
                userIds.add(Long.valueOf(info.userId));
                kids.add(Long.valueOf(info.groupId));
            }
            
            FriendList allFriends = session.getOwnedFriends();
            for (Long t : kids) {
                Friend f = allFriends.getByKid(t);
                if (null == f) {
                    tsString.append(t);
                    tsString.append(",");
                    continue;
                }
                
                String name = f.getName();
                tsString.append(name);
                tsString.append(",");
            }
        } else {
            List<ChatGroupMemberData> list = GroupMemberTable.getGroupMembers(groupId);
            for (ChatGroupMemberData data : list) {
                userIds.add(Long.valueOf(data.userId));
                kids.add(Long.valueOf(data.kexinId));
            }
            
            FriendList allFriends = session.getOwnedFriends();
            for (Long t : kids) {
                Friend f = allFriends.getByKid(t);
                if (null == f) {
                    tsString.append(t);
                    tsString.append(",");
                    continue;
                }
                
                String name = f.getName();
                tsString.append(name);
                tsString.append(",");
            }
        }

        // Replaces the activity's static list with this call's user ids, so the last group that
        // was named decides its contents.
        ChatListViewActivity.cachedMessages = userIds;

        // Removes the trailing comma. A buffer that holds only "," (one member with an empty name)
        // returns "".
        if (tsString.toString().length() > 1) {
            return tsString.toString().substring(0,
                    tsString.toString().length() - 1);
        }

        return "";
    }
	
		
	/**
	 * Gets the circle list from session.getFriendRequests(). Returns "" when that list is null or
	 * has no circle with this id.
	 */
	public static String getCircleName(AppSession session, long circleId) {
		String name = "";
        CircleList circles = session.getFriendRequests();
        if (null != circles) {
            Circle circle = circles.findCircle(circleId);
            if (null != circle) {
                name = circle.name;
            }
        }
        
		return name;
	}
	
    /**
     * Prefers the contact's stored displayName. Otherwise it looks the number up in the session
     * contact list, and returns "" when there is no list.
     */
    public static String getContactDisplayName(Contact contact, String nativeContactId, AppSession session) {
    	if (!StringHelper.isEmpty(contact.displayName)) {
    		return contact.displayName;
    	}
    	
        ContactList mContacts = session.getContactList();
        if (mContacts != null) {

            return mContacts.findNameByNumber(contact.contactId,
                    nativeContactId);

        }
        
		return "";
    }
    
    /**
     * Falls back to the given number both when the friend list is null and when no friend has this
     * userId.
     */
    public static String getFriendDisplayName(AppSession session, long userId, String number) {
    	FriendList allFriends = session.getOwnedFriends();
        if (allFriends != null) {
            Friend f = allFriends.getByUserId(userId);
            if (null != f) {

                return f.getName();
            } else {
                return number;
            }
        }
        
		return number;
    }

    /**
     * Begins with the id in decimal text. A matching friend's name replaces it; otherwise the
     * first message from that id that is not from self and has a chatterName supplies the name.
     * Every message's kexinId must be numeric, or Long.parseLong throws. If the friend list is
     * null, the message scan is skipped.
     */
    public static String getUserDisplayName(AppSession session, long nativeContactIdLong, List cms, String mContactNumber) {
        FriendList allFriends = session.getOwnedFriends();

        String displayName = "" + nativeContactIdLong;
        if (allFriends != null) {
            Friend f = allFriends.getByUserId(nativeContactIdLong);
            if (null != f) {

                displayName = f.getName();
            } else {
                for (ChatGroupMessage cm : (List<ChatGroupMessage>)cms) {
                    if (nativeContactIdLong != Long.parseLong(cm.kexinId)) {
                        continue;
                    }

                    if (0 != cm.isSelf || null == cm.chatterName) {
                        continue;
                    }

                    displayName = cm.chatterName;
                    break;
                }
            }
        }

        // A non-empty mContactNumber wins only when no better name was found. For id 42 with no
        // friend and no matching message, "42" is replaced by mContactNumber.
        if (displayName.equals("" + nativeContactIdLong)
                && (mContactNumber != null && !"".equals(mContactNumber))) {
            return mContactNumber;
        }

        return displayName;
    }
    

    /**
     * 过滤字符串, 转换成要显示的性质
     */
    public static String truncateToWidth(String str, int width)
    {
        // Characters in the U+4E00–U+9FA5 range count 2 and all others count 1, per UTF-16 unit.
        // The character that pushes the count over the width is dropped and replaced by "...". For
        // "你好ab" with width 4, the counts go 2, 4, 5, which gives "你好...".
        StringBuffer sb = new StringBuffer();
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            int a = i + 1;
            String st = str.substring(i, a);

            if (st.matches("[\u4e00-\u9fa5]")) {
                count += 2;
            } else {
                count += 1;
            }

            if (count > width) {
                sb.append("...");
                break;
            }
            sb.append(st);
        }
        return sb.toString();
    }

}
