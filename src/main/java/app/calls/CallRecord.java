/*
 * One call-log entry plus the database and broadcast steps around it. saveRecord inserts the entry
 * through CallLogDao and keeps the returned id. finishCall writes the current fields back and may
 * mark the friend's calls read. Both end by broadcasting a history-update intent limited to this
 * app's package; sorting uses timeText only.
 */
package app.calls;

import android.content.Context;
import android.content.Intent;

import app.core2.AppSession;
import app.db2.CallLogDao;
import app.util.StringHelper;

import java.io.Serializable;

import ws.cysano.im.model.friends.Friend;

public class CallRecord implements Comparable, Serializable {

	public long recordId;
	
	public long friendId;
	
	public long timestamp;
	
	
	public String contactName;
	public String phoneNumber;
	public int callType;
	public int direction;
	public long duration;
	public String callStatus;
	public String timeText;
	public int state;
	public boolean selected = false;
	
	public long msgId;
	public int flag;
	public int isRead;
	public int count;
	
	
	public CallRecord(long friendId, int callType, String status, String timeText, int direction, int state) {
		this.friendId = friendId;
		this.callType = callType;
		this.callStatus = status;
		this.timeText = timeText;
		this.direction = direction;
		this.state = state;
		// The full constructor starts a record as read with count 1. The empty constructor leaves
		// every field at its Java default, so isRead is 0, which CallRecordList's unread filter
		// treats as unread.
		isRead=1;
		msgId=0;
		flag=0;
		count=1;
	}

	public CallRecord() {
	}

	@Override
	public int compareTo(Object object) {
		return compareByTime((CallRecord)object);
	}

	public int compareByTime(CallRecord log)
	{
		// The argument is compared to this, giving reverse string order of timeText: 10:05 sorts
		// before 09:30. Comparing with a non-CallRecord throws ClassCastException.
		return log.timeText.compareTo(timeText);
	}
	
	public final void notifyHistoryUpdated(Context context)
	{
		Intent intent=new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
		// The passed context only supplies the package name; the broadcast itself goes out through
		// the session's context.
		intent.setPackage(context.getPackageName());
		AppSession.getInstance().getContext().sendBroadcast(intent);
	}
	
	// updates the call; unless it is a missed call with direction 1, the friend's unread calls are marked as read
	public boolean finishCall(Context context) {
		
		CallLogDao.updateCall(this, context);
		Friend friend = AppSession.getInstance().getOwnedFriends().getByKid(friendId);
		if (direction==1&&!StringHelper.isEmpty(this.callStatus)&&this.callStatus.equals("missed")){
		}else {
			// The mark-read query runs only when the friend is known and friend.unConCall is above
			// zero.
			if(friend!=null&&friend.unConCall>0){
				CallLogDao.markReadByKId(context, friendId);
			}
		}
		notifyHistoryUpdated(context);
		return true;
	}
	
	public boolean saveRecord(Context context) {
		long recordId = CallLogDao.insertCall(this, context);

		// An id of 0 or below counts as failure, leaving recordId unchanged and sending no
		// broadcast.
		if (recordId > 0) {
			this.recordId = recordId;
			notifyHistoryUpdated(context);
			return true;
		} else {
			return false;
		}
	}

	// user id of the friend, kept when call logs are copied between accounts
	public long friendUserId;
}
