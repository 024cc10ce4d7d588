package app.chat.media;

import android.content.Context;

import app.backup3.FriendTableOperation;
import app.circle.FriendList;
import app.database.FriendDb;
import app.db2.FriendDao;

/**
 * 朋友数据保存工具
 */
public abstract class StatusSyncHelper {
    /**
     * 读取朋友列表并写入 FriendTableOperation
     */
    public static void syncStatus(Context context) {
        FriendList friendList = new FriendList();
        // forEachConfirmedFriend fills friendList, which is then stored in one call.
        FriendDao.forEachConfirmedFriend(friendList, context);
        FriendTableOperation.insertFriendList(friendList);
    }

    /**
     * 清空 FriendTableOperation 中的朋友数据
     */
    public static void clearStatus() {
        FriendTableOperation.deleteFriendList();
    }

    public static void moveStatus(String fromUserId, String toUserId) {
        // Copies the friend rows; the source rows are left in place.
        FriendDb.saveFriends(FriendDb.loadFriends(fromUserId), toUserId);
    }
}
