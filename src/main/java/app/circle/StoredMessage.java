/*
 * Holds one friend control message. It is either copied from an IncomingMessage together with its
 * group, user and direction, or read back from a database row, and it is passed to
 * FriendControlMsgTable for storage.
 */
package app.circle;

import android.content.Context;
import android.database.Cursor;

import app.db2.FriendControlMsgTable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public class StoredMessage {
  public int id;
  public int msgType;
  public int msgSubType;
  public byte[] meta;
  public String metaString;
  public int authorityId;
  public long userId;
  public int isReceive;
  public long timestamp;

  /**
   * Leaves timestamp at 0; the next constructor also records the received time.
   */
  public StoredMessage(IncomingMessage incomingMsg, int groupId, long myUserId, int isReceive) {
    DtMessage msg = incomingMsg.msg;
    msgType = msg.enumMsgType;
    msgSubType = msg.msgSubType;
    meta = msg.pUTF8_Meta;
    authorityId = groupId;
    userId = myUserId;
    this.isReceive = isReceive;
  }

  public StoredMessage(IncomingMessage incomingMsg, int groupId, long myUserId, int isReceive, long receivedTime) {
    DtMessage msg = incomingMsg.msg;
    msgType = msg.enumMsgType;
    msgSubType = msg.msgSubType;
    meta = msg.pUTF8_Meta;
    authorityId = groupId;
    userId = myUserId;
    this.isReceive = isReceive;
    timestamp = receivedTime;
  }

  /**
   * The cursor must sit on a row with these columns; the blob comes from the column named
   * mateData, and timestamp and metaString stay unset.
   */
  public StoredMessage(Cursor cursor) {
    id = cursor.getInt(cursor.getColumnIndex("id"));
    msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
    msgSubType = cursor.getInt(cursor.getColumnIndex("msgSubType"));
    meta = cursor.getBlob(cursor.getColumnIndex("mateData"));
    authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
    userId = cursor.getLong(cursor.getColumnIndex("userId"));
    isReceive = cursor.getInt(cursor.getColumnIndex("isReceive"));
  }

  public StoredMessage() {
  }

  public void saveMessage(Context context) {
    FriendControlMsgTable.deleteFriendCtrlMsg(this, context);
  }

  public void updateMessage(Context context) {
    FriendControlMsgTable.saveFriendCtrlMsg(this, context);
  }
}
