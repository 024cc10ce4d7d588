/*
 * Finds or creates local chat group rows, labels group types, opens the chat screen, and builds
 * and sends the join message for a new group. createJoinGroup runs the whole path:
 * getOrCreateGroup yields the group row, createGroupMessage stores the join message, and
 * notifyGroupMessage sends it and starts its timeout. Only group type 0 gets a database lookup, an
 * allocated message ID and a network send; other types are handled locally only. Each step reports
 * failure by returning null, and createJoinGroup stops at the first null.
 */
package app.chat.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.chat.timers.MessageTimeoutTask;
import app.chat3.MsgIdUtil;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import ws.cysano.im.R;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * Chat Group Helper
 * <p/>
 * create or find chat group
 */
public abstract class ChatGroupHelper {
  /**
   * Type 0 groups are looked up by id, type and authority first; any other type skips the lookup,
   * so each call inserts a fresh row. A new row starts with lock level 1 and lock time 5, and both
   * ids are stored as decimal strings, e.g. groupId 42 becomes "42".
   */
  public static ChatGroup getOrCreateGroup(long groupId, long groupOwnId,
                                           int groupType, int authorityId, Context ctx) {
    ChatGroup group = null;

    if (groupType == 0) {
      group = ChatGroupTableOperation.getChatGroupByGroupIdTypeAuthority(ctx, groupId, groupType, authorityId);
    }

    if (group == null) {
      group = new ChatGroup();
      group.authorityId = authorityId;
      group.groupType = groupType;
      group.groupId = "" + groupId;
      group.groupOwnerId = "" + groupOwnId;
      group.lastLockLevel = 1;
      group.lastLockTime = 5;
      group.id = ChatGroupTableOperation.insertChatGroup(group, ctx);
    }

    // A group with id 0, whether found or just inserted, counts as failure, so the caller gets
    // null rather than a group without a row id.
    if (group != null && group.id == 0) return null;

    return group;
  }


  /**
   * Types 2 and 7 share one label and 6 and 8 share another; any type without a case returns an
   * empty string.
   */
  public static String getGroupTypeLabel(int groupType, Context ctx) {
    String groupTypeStr = "";
    switch (groupType) {
      case 1:
        groupTypeStr = ctx.getResources().getString(R.string.All_subscribers_chat_group);
        break;
      case 2:
      case 7:
        groupTypeStr = ctx.getResources().getString(R.string.groupTypeSupper);
        break;
      case 3:
        groupTypeStr = ctx.getResources().getString(R.string.groupTypeString);
        break;
      case 4:
        groupTypeStr = ctx.getResources().getString(R.string.Discovery_subscriber_chat_group);
        break;
      case 5:
        groupTypeStr = ctx.getResources().getString(R.string.Search_subscriber_to_chat_group);
        break;
      case 6:
      case 8:
        groupTypeStr = ctx.getResources().getString(R.string.Group_chat);
        break;
      default:
        break;
    }

    return groupTypeStr;
  }

  /**
   * Same mapping as getGroupTypeLabel, except that 7 and 8 have no case here, so they fall to the
   * default and return an empty string.
   */
  public static String getGroupTypeLabelShort(int groupType, Context ctx) {
    String groupTypeStr = "";
    switch (groupType) {
      case 1:
        groupTypeStr = ctx.getResources().getString(R.string.All_subscribers_chat_group);
        break;
      case 2:
        groupTypeStr = ctx.getResources().getString(R.string.groupTypeSupper);
        break;
      case 3:
        groupTypeStr = ctx.getResources().getString(R.string.groupTypeString);
        break;
      case 4:
        groupTypeStr = ctx.getResources().getString(R.string.Discovery_subscriber_chat_group);
        break;
      case 5:
        groupTypeStr = ctx.getResources().getString(R.string.Search_subscriber_to_chat_group);
        break;
      case 6:
        groupTypeStr = ctx.getResources().getString(R.string.Group_chat);
        break;
      default:
        break;
    }

    return groupTypeStr;
  }


  /**
   * Open Chat List View Activity
   */
  public static void openChatActivity(ChatGroup chatGroup, Context ctx) {
    Intent intent = new Intent(ctx, ChatListViewActivity.class);
    Bundle bundle = new Bundle();
    // All extras go into one Bundle that is attached just before the start; "from" is always true
    // here.
    bundle.putInt("chatGroupId", chatGroup.id);
    bundle.putString("groupId", chatGroup.groupId);
    bundle.putBoolean("from", true);
    bundle.putString("groupName", chatGroup.groupName);
    bundle.putInt("groupType", chatGroup.groupType);

    // The owner id is held as a string; if it does not parse as a long, the method returns and no
    // activity starts.
    try {
      long groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
      bundle.putLong("groupOwnerId", groupOwnerId);
    } catch (NumberFormatException e1) {
      return;
    }

    bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
    bundle.putInt("lastLockTime", chatGroup.lastLockTime);
    intent.putExtras(bundle);
    // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP brings an existing chat
    // screen forward by finishing the activities above it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    ctx.startActivity(intent);
  }

  /**
   * Only type 0 groups get a message ID from Jucore and lock level 10; for other types both stay
   * 0. The message is inserted under the group's authority id, and an insert result of 0 returns
   * null.
   */
  public static ChatGroupMessage createGroupMessage(String message,
                                                    int messageType, String message2, String clearText,
                                                    int isReadedFlag, int isCanBeSave, String userName, String SenderId,
                                                    ChatGroup chatGroup, int giftType, Context ctx) {
    int lockLevel = 0;
    long jucoreMsgId = 0;
    if (chatGroup.groupType == 0) {
      jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
      lockLevel = 10;
    }

    // insert groupMessage
    ChatGroupMessage chatGroupMessage = ChatGroupMessage.getInstance(message,
        messageType, 1, SenderId, lockLevel, isCanBeSave,
        chatGroup.id, null, message2, isReadedFlag, clearText, userName,
        jucoreMsgId);
    // giftType is set after getInstance but before insertMessage, so the object handed to the
    // insert carries it.
    chatGroupMessage.giftType = giftType;
    chatGroupMessage.id = ChatGroupMessageTable.insertMessage(
        chatGroupMessage, ctx, chatGroup.authorityId);
    if (0 == chatGroupMessage.id) {
      return null;
    }
    else {
      return chatGroupMessage;
    }
  }

  /**
   * Uses the session user as authority and the user's own profile id as owner, always with group
   * type 0, so an existing row is reused. The join text is stored as message type 6 with the group
   * id as sender id and user name "0", then sent through notifyGroupMessage. Returns null if there
   * is no session, no group row, or the message insert fails.
   */
  public static ChatGroup createJoinGroup(long groupId, int giftType,
                                          Context ctx) {

    AppSession st = AppSession.getInstance();
    if (st == null) return null;
    int authorityId = st.getCurrentUserId();
    long mOwnerId = st.getMyProfile().userId;
    int groupType = 0;
    ChatGroup chatGroup = getOrCreateGroup(groupId, mOwnerId, groupType, authorityId, ctx);
    if (null == chatGroup) {
      return null;
    }

    String join = ctx.getResources().getString(R.string.joinGroupContent);
    ChatGroupMessage chatGroupMessage = createGroupMessage(
        join, 6, join, "",
        0, 3, "0", groupId + "", chatGroup, giftType,
        ctx);
    if (null == chatGroupMessage) {
      return null;
    }

    notifyGroupMessage(chatGroupMessage, chatGroup, ctx);

    return chatGroup;
  }

  /**
   * Only type 0 groups are sent; for any other type, or a null group, nothing happens. Both ids
   * are parsed from strings, so a non-numeric id throws NumberFormatException out of this method
   * before anything is sent. A MessageTimeoutTask keyed by the message's jucoreMsgId is scheduled
   * right after the send.
   */
  public static void notifyGroupMessage(ChatGroupMessage chatGroupMessage,
                                        ChatGroup chatGroup, Context ctx) {

    MsgIdUtil msgIdUtil = new MsgIdUtil();

    if (null != chatGroup
        && chatGroup.groupType == 0) {

      long chatGroupId = Long.parseLong(chatGroup.groupId);
      long groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
      msgIdUtil.sendGroupMessage(chatGroupMessage, chatGroupId,
          groupOwnerId, chatGroup.groupType);

      MessageTimeoutTask messageTimeoutTask = new MessageTimeoutTask(
          chatGroupMessage.jucoreMsgId, ctx);
      messageTimeoutTask.schedule();
    }

  }
}
