package app.chat.media;

import android.content.Context;

import java.util.ArrayList;

import app.backup3.CircleTableOperation;
import app.circle.Circle;
import app.database.CircleDb;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;

public abstract class ChatSyncHelper {
    public static void refreshAll(Context context) {
        // Flag 0 circles go to the circle list and are stored with their members. Flag 1 circles
        // go only to the temp circle table, with their members.
        ArrayList<Circle> circles = CircleDao.getHiddenCircles(context, 0);
        ArrayList<Circle> tmpCircles = CircleDao.getHiddenCircles(context, 1);
        CircleTableOperation.insertCircleList(circles);
        for (Circle circle : circles) {
            CircleTableOperation.insertCircleMemberList(circle,
                    CircleMemberDao.listMembers(circle.circleId, context));
        }
        for (Circle circle : tmpCircles) {
            CircleTableOperation.insertTempCircleList(circle,
                    CircleMemberDao.listMembers(circle.circleId, context));
        }
    }

    public static void clearAll() {
        CircleTableOperation.deleteCircleList();
        CircleTableOperation.deleteTempCircleList();
        CircleTableOperation.deleteCircleMemberList();
    }

    /**
     * Returns the creatorId of the matching circle, or 0 when the list is null or has no such id.
     */
    public static long getItemValue(long circleId, String ownerId) {
        ArrayList<Circle> list = CircleDb.loadCircles(ownerId);
        if (list != null) {
            for (Circle c : list) {
                if (c.circleId == circleId) {
                    return c.creatorId;
                }
            }
        }
        return 0;
    }

    public static void moveItems(String fromUserId, String toUserId) {
        ArrayList<Circle> circleList = CircleDb.loadCircles(fromUserId);
        // Circle data and temp circles are both saved through saveCircleMembers.
        ArrayList circleDatas = CircleDb.loadCircleData(fromUserId);
        ArrayList circleMembers = CircleDb.loadTempCircles(fromUserId);
        CircleDb.saveCircles(circleList, toUserId);
        CircleDb.saveCircleMembers(circleDatas, toUserId);
        CircleDb.saveCircleMembers(circleMembers, toUserId);
    }
}
