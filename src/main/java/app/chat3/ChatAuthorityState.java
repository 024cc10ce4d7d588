/*
 * Tracks who holds authority over a chat and whether that is the current user, filled first from
 * the friend record and then from circle or ad-group tables. Callers run resolveFriendAuthority
 * before resolveGroupAuthority, which only acts when the friend step left both status and
 * authorityId at -1.
 */
package app.chat3;

import android.content.Context;

import app.circle.Circle;
import app.db2.ChatGroupTableOperation;
import app.db2.CircleDao;
import app.db2.FriendControlMsgTable;
import app.db2.FriendDao;
import app.core2.AppSession;
import app.util.AppStateUtil;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.friends.AutoAddFriendActivity;

public class ChatAuthorityState {
    public long alternateId;
    public int authorityId;
    public int status;

    /**
     * A status other than -1 takes the authority id from the friend record; otherwise the id is
     * looked up in the friend control-message table for this user.
     */
    public void resolveFriendAuthority(long userId, Context context) {
        Friend friend = AppStateUtil.findFriend(userId);
        status = AppStateUtil.getFriendAuthority(friend);
        if (-1 != status) {
            authorityId = friend.authorityId;
        } else {
            authorityId = FriendControlMsgTable.getAuthorityIdByUser(userId, 1, context);
        }
    }

    /**
     * Example: alternateId 0 or equal to userId returns userId; alternateId 77 with userId 5
     * returns 77.
     */
    public long resolveEffectiveUserId(long userId) {
        return 0 < alternateId && userId != alternateId ? alternateId : userId;
    }

    /**
     * Only when no authority was found and the user is not yet stored locally, a placeholder
     * friend with an empty nickname is added.
     */
    public void addFriendIfAbsent(long userId, int kID, Context context) {
        if (-1 == authorityId && null == FriendDao.getFriendByUserId(userId, context)) {
            Friend friend = new Friend();
            friend.nickName = "";
            friend.userId = userId;
            friend.kID = kID;
            AutoAddFriendActivity.addFriendLocally(friend, context);
        }
    }

    /**
     * Fields start at 0, so this returns early unless resolveFriendAuthority has left both values
     * at -1.
     */
    public void resolveGroupAuthority(long groupId, Context context, int chatType) {
        if (-1 != status || -1 != authorityId) {
            return;
        }

        int userId = AppSession.getInstance().getCurrentUserId();
        // 31: circle chat, 32: ad group chat
        if (31 == chatType) {
            Circle circle = CircleDao.findCircle(groupId, context);
            if (null != circle) {
                authorityId = circle.flags;
                // Status 1 means the current user holds authority; any other holder gives 2.
                if (authorityId == userId) {
                    status = 1;
                } else {
                    status = 2;
                }
                // Only circle chats set alternateId, to the circle creator.
                alternateId = circle.creatorId;
            }
        } else if (32 == chatType) {
            ChatGroup chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdAndType(context, groupId, 2);
            if (null != chatGroup) {
                authorityId = chatGroup.authorityId;
                if (authorityId == userId) {
                    status = 1;
                } else {
                    status = 2;
                }
            }
        }
    }
}
