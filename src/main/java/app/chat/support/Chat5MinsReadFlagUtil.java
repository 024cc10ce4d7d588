/*
 * Decides whether to send a read alert for one chat message and records when it was sent.
 * sendReadFlagIfNeeded goes from the session to the message's chat group, then to the friend
 * behind a one-to-one group. It then checks the friend's stored push time, read-alert setting and
 * the message's offline flag. When no push time is stored yet, it also saves a notification
 * message into the group before sending. markReadPushTime is the shared last step: it writes the
 * current time onto the friend and persists it, and only a successful persist triggers
 * SendMsgUtil.sendReadAlert.
 */
package app.chat.support;

import android.content.Context;

import java.util.Date;

import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.FriendDao;
import app.chat3.SendMsgUtil;
import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class Chat5MinsReadFlagUtil
{
    /**
     * A null or non-numeric id makes Long.parseLong throw, and that is caught here, so the method
     * returns null instead of querying FriendDao.
     */
    public static Friend getFriendByStringId(String id, Context context) {
        long kId;
        try {
            kId = Long.parseLong(id);
        } catch (Exception exception) {
            return null;
        }

        return FriendDao.getFriendByUserId(kId, context);
    }
    
    /**
     * Only a sendReadAlert value of exactly 1 counts as on; 0, any other value, or a null friend
     * all read as off.
     */
    public static boolean isReadAlertOn(Friend friend) {
        return null != friend && 1 == friend.sendReadAlert;
    }

    public static void sendReadFlagIfNeeded(ChatGroupMessage chatGroupMessage) {
        AppSession session = AppSession.getInstance();
        if (null == session) {
            return;
        }

        Context c = session.getContext();
        if (null == chatGroupMessage || null == c) {
            return ;
        }

        // A chatGroupId of 0 is treated as having no group to look up.
        if (0 == chatGroupMessage.chatGroupId) {
            return;
        }
        
        ChatGroup chatGroup = ChatGroupTableOperation.getChatGroupById(null, chatGroupMessage.chatGroupId);
        if (null == chatGroup) {
            return ;
        }
        
        Friend friend = null;
        // Only group type 0 resolves a friend, by reading groupId as a numeric user id; any other
        // type leaves friend null, and the method returns below.
        if (0 == chatGroup.groupType) {
            friend = getFriendByStringId(chatGroup.groupId, c);
        }
        if (null == friend) {
            return;
        }
        
        // check interval, read alert setting and offline flag
        long currentTime = new Date().getTime();
        boolean isReadAlertOn = isReadAlertOn(friend);
        // An empty stored time or the literal "default" means no push has been recorded for this
        // friend, so the interval check is skipped.
        if (StringHelper.isEmpty(friend.readpush5minssendtime) || "default".equals(friend.readpush5minssendtime)) {
            // send read flag
            if (0 == chatGroup.groupType && isReadAlertOn
                    && chatGroupMessage.offlineMsg == 1) {
                CMTracer.info("Chat5MinsSendReadFlagUtil", "friend time = " + friend.readpush5minssendtime + " id = " + friend.kID);
                // add user notification
                ChatGroupMessage cm = new ChatGroupMessage();
                // Builds a middle-of-chat notification carrying the group, the current time, the
                // code 150 as given, and the original chatter's name.
                cm.compositeMiddleNotificationMsg("", chatGroup.groupId, chatGroup, new Date().getTime(), 150, chatGroupMessage.chatterName);
                ChatGroupMessageTable.saveMessage(cm, null, chatGroup.authorityId, chatGroup.groupType);                
                
                markReadPushTime(chatGroup, currentTime, friend, c);
            }
            
            return;
        }
        
        // The check below is strictly greater than 5, so a gap of exactly 5 minutes sends nothing,
        // while 6 does. Unlike the branch above, this branch saves no notification message.
        long mins = DateUtils2.minutesSince(currentTime, 
                friend.readpush5minssendtime);
        
        // 最近一次推送时间与当前时间间隔大于5分钟
        if (0 == chatGroup.groupType && mins > 5
                && isReadAlertOn && chatGroupMessage.offlineMsg == 1) {
            markReadPushTime(chatGroup, currentTime, friend, c);
        }
    }
    
    /**
     * Does nothing for a null friend. The alert goes out only when FriendDao.updateReadPushTime
     * returns true, so a failed persist sends nothing.
     */
    public static void markReadPushTime(ChatGroup chatGroup, long currentTime, Friend friend, Context context) {

        boolean result = false;
        if (null != friend) {
            // The time is kept as epoch milliseconds in decimal text. This is the string that
            // sendReadFlagIfNeeded later hands to DateUtils2.minutesSince.
            friend.readpush5minssendtime = "" + currentTime;
            result = FriendDao.updateReadPushTime(friend, context);
        }

        if (result) {
            AppSession session = AppSession.getInstance();
            if (null != session) {
                long myKexinNumber = session.getMyProfile().publicUserId;
                long contactKexinNumber;
                try {
                    // A non-numeric groupId returns quietly at this point, after the new push time
                    // has already been saved.
                    contactKexinNumber = Long.parseLong(chatGroup.groupId);
                } catch (Exception e) {
                    return;
                }
                
                SendMsgUtil.sendReadAlert(myKexinNumber, contactKexinNumber);
            }
        }        
    }	
}
