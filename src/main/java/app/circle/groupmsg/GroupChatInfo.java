package app.circle.groupmsg;

import android.content.Context;

import app.data.DataPacket;

import app.db2.CircleMemberDao;
import app.db2.PhotoDao;

import app.core2.AppSession;

import app.util.StringHelper;

import ws.cysano.im.model.friends.Friend;

public class GroupChatInfo {
    public int id;
    public long userId;
    public long contactId;
    public long contactKId;
    public int localUserId;
    public String nickname;
    public String realName;
    public int contentsId;
    public String secretCode;
    public String notificationId;
    public int notificationMsgId;
    public String pushTag = "";
    public String toUserId = "";
    /** The member's kexin id (the kId column), as the member lists and DAOs fill it. */
    public long groupId;
    /** The member's name as stored in the member row (data2). */
    public String displayName;
    /** The member's signature, shown under the name. */
    public String extraInfo;
    /** Sort key for the letter index of the member lists. */
    public String alias;
    /** The section letter that a list row shows instead of a member. */
    public String remark;

    /*
     * Deletes the stored photo and clears the contents reference.
     */
    public boolean resetState(int localPhotoId, Context context) {
        // Deletes the photo first, then stores 0 as contentsId for this contactKId. It returns
        // true regardless of the outcome.
        PhotoDao.deletePhoto(localPhotoId, context);
        this.contentsId = 0;
        CircleMemberDao.updateMemberData3(this.contentsId, this.contactKId, context);
        return true;
    }

    public String getDisplayName(long fromUserId, Context context) {
        // 列表昵称：如果是好友，显示好友nick name。 如果不是好友，显示发言昵称。如果发现赋值不成功，给默认值（以防由于代码问题造成程序有问题）
        String name = fromUserId + "";
        Friend friend = AppSession.getInstance().getOwnedFriends().getByUserId(fromUserId);
        if (friend != null) {
            name = friend.getName();
        } else {
            GroupChatInfo info = CircleMemberDao.findMemberByKId(fromUserId, context);
            if (info != null && !StringHelper.isEmpty(info.displayName)) {
                name = info.displayName;
            }
        }
        return name;
    }

    public void sendImage(byte[] imageContent, long targetId, Context context) {
        DataPacket packet = new DataPacket(3, targetId, imageContent, this.localUserId);
        int id = PhotoDao.insertPhoto(packet, context);
        // contentsId changes only for a positive photo id; otherwise the previous reference is
        // kept and nothing is written.
        if (id > 0) {
            this.contentsId = id;
            CircleMemberDao.updateMemberData3(this.contentsId, this.contactKId, context);
        }
    }

}
