/*
 * Looks up notification settings by chat kind, keyed by group type. Friend chats (0) use setting
 * code 2, circles (1 to 3) use code 4, and private numbers (10) use code 7.
 */
package app.notify2;

import app.alerts.NotificationSettingManager;
import app.alerts.NotifyRule;
import app.util.CMTracer;

import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class NotificationUtil {
	/**
	 * Returns the notification settings for the chat:
	 * type 0 friend, 1-3 circle, 10 private number.
	 */
	public static NotifyRule  getNotificationInfo(String sourceId,String groupId,int groupType,String groupOwnerId) {
		NotificationSettingManager util=new NotificationSettingManager();
		if(groupType == 0){
			
			CMTracer.info("Notification", "kexinId:"+sourceId+", type: "+"notification_friend_msg");
			
			// The settings key is the sender id, while the circle case keys by group id and the
			// private-number case by owner id.
			return util.getNotificationSettings(sourceId, 2);
			
		}else if(1 == groupType||
				2 == groupType||
				3 == groupType){
			
			CMTracer.info("Notification", "groupId:"+groupId+", type: "+"notification_circle_msg");
			
			return util.getNotificationSettings(groupId,4);
			
		}else if(10 == groupType){
			
			CMTracer.info("Notification", "groupOwnerId:"+groupOwnerId+", type: "+"notification_private_number_msg");
			return util.getNotificationSettings(groupOwnerId,7);
		}
		// Any other group type returns null, so callers must handle a missing rule.
		return null;
	}
	
	/**
	 * Returns true when notifications for the chat are turned off.
	 */
	public static boolean  isNotificationBlocked(ChatGroupMessage groupMessage,int groupType,
			String groupId,String groupOwnerId) {
		NotificationSettingManager util=new NotificationSettingManager();
		if(groupType == 0){
			
			// Friend chats are checked by the message's chatterName, not by groupId.
			if(!util.needNotification(groupMessage.chatterName, 2))
				return true;
		}else if(1 == groupType ||
				2 == groupType ||
				3 == groupType){
			
			if(!util.needNotification(groupId,4))
				return true;
		}else if(10 == groupType){
			
			if(!util.needNotification(groupOwnerId, 7))
				return true;
		}
		// Unlisted group types, and chats whose notifications are needed, are never reported as
		// blocked.
		return false;
	}
}
