/*
 * Handles circle removal and membership cleanup. deleteCircle sends a delete command carrying the
 * circle id to the listed members, then clears the circle's notification, its chat group rows and
 * its GroupManager entry. removeCircleLocally does only the notification and table cleanup,
 * without messaging anyone. addMembersToCircle clears stored messages for the added member in that
 * circle.
 */
package app.chat.list;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;

import app.util.AppTracer;
import app.notify.NotificationHelper;
import app.db2.ChatGroupTableOperation;
import app.circle.groupmsg.GroupManager;
import app.chat3.SendMsgUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public class CircleHandler {

    public Context context;

    public CircleHandler(Context context) {
        this.context = context;
    }

    /**
     * Empty hook that does nothing here.
     */
    public void onCircleChanged(long[] allFriendInCircle, long circleId) {}

    public final void removeCircleData(long circleId) {
        new NotificationHelper().cancelGroupNotification(context, circleId);
    }

    /**
     * With a null member array no message is sent, but the local cleanup below still runs.
     */
    public void deleteCircle(long[] allFriendInCircle, long circleId) {
        // 发送删除群的命令。
        if (allFriendInCircle != null) {
            AppTracer.info("CircleHandler", "deleteCircle ++++++++ allFriendInCircle = " + Arrays.toString(allFriendInCircle) + " +++++++++ circleId = " + circleId);
            DtMessage message = new DtMessage();
            // Each send gets a fresh message id from the message instance.
            message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            message.enumMsgType = 17;
            message.msgSubType = 40;
            // The meta bytes are stored on the message and their length becomes msgMetaLen. The
            // message has no content part.
            byte[] meta = message.pUTF8_Meta = buildCircleMetaBytes(circleId);
            message.msgContentLen = 0L;
            message.msgMetaLen = meta.length;

            int numSend = allFriendInCircle.length;
            Jucore.getInstance().getMessageInstance().SendMsgToUser(allFriendInCircle, numSend, message, 768);
        }
        removeCircleData(circleId);
        ChatGroupTableOperation.deleteByGroupId(circleId);
        GroupManager.deleteFriend(circleId);
    }

    public void removeCircleLocally(long circleId) {
        removeCircleData(circleId);
        ChatGroupTableOperation.deleteByGroupId(circleId);
    }

    /**
     * The JSON array always holds the single added id, so numNew is 1 and the delete always runs.
     */
    public void addMembersToCircle(long circleId, long addedFriend) {
        JSONArray newFriends = new JSONArray();
        newFriends.put(addedFriend);

        int numNew = newFriends.length();
        if (numNew > 0) {
            // 清除消息。
            ChatGroupTableOperation.deleteMessagesByGroupIds(context, circleId, newFriends);
        }
    }

    /**
     * Wraps the id in a one-element JSON array, turns it into meta text with SendMsgUtil, and
     * encodes it with the platform's default charset.
     */
    public final byte[] buildCircleMetaBytes(long circleTargetId) {
        JSONArray content = new JSONArray();
        content.put(circleTargetId);
        String meta = SendMsgUtil.toMetaString(content);

        return meta.getBytes();
    }

}
