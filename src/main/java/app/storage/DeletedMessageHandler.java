/*
 * Applies server deletion notices to local group chat messages, marking lock and delete status in
 * the table and then deleting each message.
 */
package app.storage;

import android.content.Context;

import app.chat.support.ChatMessageDeleter;
import app.db2.ChatGroupMessageTable;
import app.util.CMTracer;

import org.json.JSONArray;

public class DeletedMessageHandler {
	public void deleteMessages(JSONArray jSONArray,Context mContext){
		// The array is flat pairs [msgId, lockPass, ...]. With 5 elements count is 2, and the last
		// element is ignored.
		int count = jSONArray.length()/2;
		for (int i = 0; i < count; i++) {
			long deletedCloudMsgId = jSONArray.optLong(2*i);
			String lockPass = jSONArray.optString(2*i+1);
			ChatGroupMessageTable.updateLockAndDeleteStatus(mContext, deletedCloudMsgId,lockPass, 1);
			CMTracer.info("Deleted at DT", "msgId = "+deletedCloudMsgId);
			ChatMessageDeleter.deleteSynchronizedMessage(deletedCloudMsgId, false);
		}
	}
	
	public void deleteMessagesWithPath(JSONArray jSONArray,String path,Context mContext){
		if(jSONArray!=null && jSONArray.length()>0){
			// Ids are locked in one batch with the shared path before each is deleted one by one.
			ChatGroupMessageTable.updateLockForMsgIds(mContext, jSONArray, path, 1);
		}
		for (int i = 0; jSONArray != null && i < jSONArray.length(); i++) {
			long deletedCloudMsgId = jSONArray.optLong(i);
			ChatMessageDeleter.deleteSynchronizedMessage(deletedCloudMsgId, false);
		}
	}
}
