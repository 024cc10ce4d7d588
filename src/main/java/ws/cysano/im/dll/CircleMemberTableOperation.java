package ws.cysano.im.dll;

import android.content.Context;

import java.util.ArrayList;

import app.circle.groupmsg.GroupChatInfo;
import app.db2.CircleMemberDao;
import ws.cysano.im.model.group.GroupMember;

/**
 * The members of a circle as the group screens list them, read from the circlemember table.
 */
public abstract class CircleMemberTableOperation {

    /** Null for a null context; an empty list for a circle without members. */
    public static ArrayList<GroupMember> getCircleMembersList(long circleId, Context context) {
        ArrayList<GroupChatInfo> rows = CircleMemberDao.listMembers(circleId, context);
        if (rows == null) {
            return null;
        }
        ArrayList<GroupMember> members = new ArrayList<GroupMember>();
        for (GroupChatInfo row : rows) {
            // listMembers puts the kId column in groupId and data1 in userId.
            GroupMember member = new GroupMember();
            member.kexinID = row.groupId;
            member.userID = row.userId;
            member.name = row.displayName;
            members.add(member);
        }
        return members;
    }
}
