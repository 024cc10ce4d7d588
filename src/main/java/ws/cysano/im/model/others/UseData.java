package ws.cysano.im.model.others;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.core2.AppSession;
import app.db2.SuccessLoginDao;
import app.ui2.UsageStats;

/**
 * The account's usage in one month ("yyyy-MM"): the photos sent and received over the logins
 * that began in it. The app keeps no byte counts, so dataSend and dataReceived stay 0.
 */
public class UseData {
    public int photoSentCount;
    public int photoReceivedCount;
    public long dataSend;
    public long dataReceived;

    public UseData(String month, Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        int userId = AppSession.getInstance().getCurrentUserId();
        for (UsageStats stats : SuccessLoginDao.query(context, userId, null)) {
            long time = stats.firstSeenTime > 0 ? stats.firstSeenTime : stats.lastUpdateTime;
            if (month.equals(format.format(new Date(time)))) {
                photoSentCount += stats.photoSendCount;
                photoReceivedCount += stats.photoReceiveCount;
            }
        }
    }
}
