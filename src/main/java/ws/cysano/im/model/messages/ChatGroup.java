/*
 * Holds one chat group as a Serializable record, filled either through the five-argument
 * constructor or from a database cursor row. Both cursor readers map the generic columns data1 to
 * data6 onto named fields. Both also decrypt the saved unsent draft in data3 with LocalCrypto,
 * keyed by authorityId, so authorityId must be read before it. createChatGroupForCloud also reads
 * data8 into iosIdCloud. isCanSendBriveToFreeMsg passes vnSendTimeAndCount and this object to
 * FreeMsgChecker to decide whether a message may be sent.
 */
package ws.cysano.im.model.messages;

import android.database.Cursor;

import app.crypto2.LocalCrypto;

import java.io.Serializable;

import app.util.StringHelper;
import app.util.DateUtil;
import app.briveto.FreeMsgChecker;

public class ChatGroup implements Serializable {
    public int id;
    public int serverId;
    public int groupType;
    public String groupName;
    public int authorityId;
    public String groupId;
    public String groupOwnerId;
    public int lastLockLevel;
    public int lastLockTime;
    public int synchronizedDelete;
    public String backgroudPhoto;
    public int sendOriginalPhoto;
    /** Unread information counts */
    public int unreadMsgCount;
    public int isReadAlertReceivedShow;
    public String unsendMsg;
    /**
     * Raw text read from column data5 and handed to FreeMsgChecker; an empty value means no record
     * exists yet.
     */
    public String vnSendTimeAndCount;
    /**
     * Set only by createChatGroupForCloud, where a null data8 becomes -1; the other constructors
     * leave it at 0.
     */
    public int iosIdCloud;

    public ChatGroup() {
        super();
    }

    /**
     * When synchronizing to the cloud.
     *
     * @param cursor
     */
    public void createChatGroupForCloud(Cursor cursor) {
        // Every named column must be in the query's projection, since getColumnIndex returns -1
        // for a missing name, and the cursor must already sit on a row.
        id = cursor.getInt(cursor.getColumnIndex("id"));
        serverId = cursor.getInt(cursor.getColumnIndex("serverId"));
        groupType = cursor.getInt(cursor.getColumnIndex("groupType"));
        groupName = cursor.getString(cursor.getColumnIndex("groupName"));
        authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
        groupId = cursor.getString(cursor.getColumnIndex("groupId"));
        groupOwnerId = cursor.getString(cursor.getColumnIndex("groupOwnerId"));
        lastLockLevel = cursor.getInt(cursor.getColumnIndex("lastLockLevel"));
        lastLockTime = cursor.getInt(cursor.getColumnIndex("lastLockTime"));
        // The generic columns data1 and data2 carry the synchronized-delete and
        // send-original-photo values.
        synchronizedDelete = cursor.getInt(cursor.getColumnIndex("data1"));
        sendOriginalPhoto = cursor.getInt(cursor.getColumnIndex("data2"));

        LocalCrypto localCrypto = new LocalCrypto();
        String msg = cursor.getString(cursor.getColumnIndex("data3"));
        // authorityId was assigned a few lines earlier, and this call needs it because it selects
        // the decryption index; reading data3 before authorityId would decrypt with 0.
        unsendMsg = localCrypto.decryptTextWithIndex(msg, authorityId);
        backgroudPhoto = cursor.getString(cursor.getColumnIndex("data4"));

        vnSendTimeAndCount = cursor.getString(cursor.getColumnIndex("data5"));
        isReadAlertReceivedShow = cursor.getInt(cursor.getColumnIndex("data6"));
        // isNull is checked first because getInt alone cannot tell a null column from a stored
        // number, so -1 marks the missing case.
        if (cursor.isNull(cursor.getColumnIndex("data8"))) {
            iosIdCloud = -1;
        } else {
            iosIdCloud = cursor.getInt(cursor.getColumnIndex("data8"));
        }

    }

    /**
     * With no recorded value, it records a count of 1 for today through FreeMsgChecker and allows
     * sending. Otherwise canSend decides from the stored text, so only the empty case writes a new
     * record here.
     */
    public boolean isCanSendBriveToFreeMsg() {
        FreeMsgChecker vnChecker = new FreeMsgChecker();
        if (StringHelper.isEmpty(vnSendTimeAndCount)) {//There is no then added
            vnChecker.updateSendTimeAndCount(1, DateUtil.today(), this);
            return true;
        } else {//have to judge
            return vnChecker.canSend(vnSendTimeAndCount, this);
        }
    }

    @Override
    public String toString() {
        // Leaves out serverId, groupName, the decrypted draft, vnSendTimeAndCount, iosIdCloud and
        // the read-alert flag.
        return "ChatGroup id = " + id + " groupType=" + groupType + " authorityId=" + authorityId
            + " groupId=" + groupId + " groupOwnerId=" + groupOwnerId + " lastLockLevel="
            + lastLockLevel + " lastLockTime=" + lastLockTime + " synchronizedDelete="
            + synchronizedDelete + " sendOriginalPhoto=" + sendOriginalPhoto
            + " backgroudPhoto= " + backgroudPhoto;
    }

    /**
     * Sets only the identifying fields; every other field keeps the Java default of 0 or null,
     * including iosIdCloud at 0 rather than -1.
     */
    public ChatGroup(int id, int groupType, String groupId, String groupOwnerId, int authorityId) {
        super();
        this.id = id;
        this.groupId = groupId;
        this.groupOwnerId = groupOwnerId;
        this.groupType = groupType;
        this.authorityId = authorityId;
    }

    /**
     * Reads the same columns as createChatGroupForCloud except data8, so iosIdCloud stays 0 here.
     */
    public ChatGroup(Cursor dbCursor) {
        id = dbCursor.getInt(dbCursor.getColumnIndex("id"));
        serverId = dbCursor.getInt(dbCursor.getColumnIndex("serverId"));
        groupType = dbCursor.getInt(dbCursor.getColumnIndex("groupType"));
        groupName = dbCursor.getString(dbCursor.getColumnIndex("groupName"));
        authorityId = dbCursor.getInt(dbCursor.getColumnIndex("authorityId"));
        groupId = dbCursor.getString(dbCursor.getColumnIndex("groupId"));
        groupOwnerId = dbCursor.getString(dbCursor.getColumnIndex("groupOwnerId"));
        lastLockLevel = dbCursor.getInt(dbCursor.getColumnIndex("lastLockLevel"));
        lastLockTime = dbCursor.getInt(dbCursor.getColumnIndex("lastLockTime"));
        synchronizedDelete = dbCursor.getInt(dbCursor.getColumnIndex("data1"));
        sendOriginalPhoto = dbCursor.getInt(dbCursor.getColumnIndex("data2"));
        LocalCrypto localCrypto = new LocalCrypto();
        String msg = dbCursor.getString(dbCursor.getColumnIndex("data3"));
        unsendMsg = localCrypto.decryptTextWithIndex(msg, authorityId);
        backgroudPhoto = dbCursor.getString(dbCursor.getColumnIndex("data4"));
        vnSendTimeAndCount = dbCursor.getString(dbCursor.getColumnIndex("data5"));
        isReadAlertReceivedShow = dbCursor.getInt(dbCursor.getColumnIndex("data6"));

    }
}
