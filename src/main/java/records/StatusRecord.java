/*
 * Data holder whose session, user and device fields are filled from AppSession when the object is
 * built.
 */
package records;

import app.core2.AppSession;

public class StatusRecord {
    public int countA;

    public long startA;
    public long offsetA;
    public long sizeA;
    public long endA;

    public long startB;
    public long endB;
    public long offsetB;
    public long sizeB;

    public int countB;

    /**
     * These initializers run on every construction, so AppSession's profile and image cache must
     * already exist. The values are a snapshot and do not follow later session changes.
     */
    public long sessionStart = AppSession.getInstance().getMyProfile().startTime;
    public long sessionEnd = AppSession.getInstance().getMyProfile().endTime;

    public long userId = AppSession.getInstance().getImageCache().userId;
    public long deviceId = AppSession.getInstance().getImageCache().deviceId;

    public long createdAt = System.currentTimeMillis();

    public short shortCode;
    public int countC;
    public String name;
    public String label;
    public int priority;
    public short code;
    public int countD;
}
