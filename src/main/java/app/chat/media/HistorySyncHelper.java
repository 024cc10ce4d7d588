package app.chat.media;

import java.util.ArrayList;
import java.util.List;

import app.calls.CallRecord;
import app.database.CallHistoryDao;

import ws.cysano.im.telvivex.bean.HistoryBean;

/**
 * 通话记录同步工具：呼叫记录 / 虚拟号码记录在用户之间的复制
 */
public abstract class HistorySyncHelper {
    // 将 oldOwnerId 的呼叫记录 / 虚拟记录保存到 newUserId 下
    public static void syncLists(String oldOwnerId, String newUserId) {
        // Loads both lists for the old owner and saves them under the new user in bulk calls. The
        // old records are left in place.
        List<CallRecord> callRcdList = CallHistoryDao.loadVoipCallLogs(oldOwnerId);
        ArrayList<HistoryBean> history = CallHistoryDao.loadPrivateHistory(oldOwnerId);
        CallHistoryDao.saveCallHistory(callRcdList, newUserId);
        CallHistoryDao.saveVirtualCallHistory(history, newUserId);

    }

    // 将 fromUserId 的呼叫记录 / 虚拟记录逐条写入 toUserId 下
    public static void syncHistory(String fromUserId, String toUserId) {
        // Unlike syncLists, call records are loaded for the pair of users, and every row is
        // inserted one at a time.
        List<CallRecord> callRcdList = CallHistoryDao.loadCallHistory(fromUserId, toUserId);
        List<HistoryBean> historyBeenList = CallHistoryDao.loadVirtualCallHistory(fromUserId);
        for (CallRecord callRecord : callRcdList) {
            CallHistoryDao.insertCallLog(callRecord, toUserId);
        }
        for (HistoryBean history : historyBeenList) {
            CallHistoryDao.savePrivateHistory(history, toUserId);
        }
    }
}
