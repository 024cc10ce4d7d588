package account;

import app.chat.list.ChatListAdapter;
import app.chat3.MsgIdUtil;

import store.CloudCacheManager;

/**
 * Forgets what the app keeps in memory for the signed-in account when it signs out: the messages
 * still being sent and the cloud file caches.
 */
public abstract class AccountDataCleaner {
    public static void clear(int userId) {
        ChatListAdapter.sendingIds.clear();
        ChatListAdapter.unreadHintIds.clear();
        MsgIdUtil.sendingMsgIds.clear();
        CloudCacheManager.getInstance().clear();
    }
}
