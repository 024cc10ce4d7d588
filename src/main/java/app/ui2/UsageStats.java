package app.ui2;

import android.content.Context;

import app.db2.SuccessLoginDao;
import app.geo.Point2;

public class UsageStats {
    public String deviceId;
    public String userName;
    public int sessionCount;
    public int photoSendCount;
    public int photoReceiveCount;
    public int messageSendCount;
    public double phoneCallTime;
    public int errorCount;
    public long totalDuration;
    public Point2 geoLocation;
    public long lastUpdateTime;
    public long firstSeenTime;

    public void addPhotoSent(int n) {
        photoSendCount += n;
        SuccessLoginDao.incrementCounter(n, "photoSendNum", null);
    }

    public void addMessageSent(int n) {
        messageSendCount += n;
        SuccessLoginDao.incrementCounter(n, "messageSendNum", null);
    }

    public void addPhotoReceived(int n) {
        photoReceiveCount += n;
        SuccessLoginDao.incrementCounter(n, "photoReceiveNum", null);
    }

    public void addPhoneCallTime(Context context, int n) {
        phoneCallTime += n;
        SuccessLoginDao.incrementCounter(n, "phoneCallTime", context);
    }
}
