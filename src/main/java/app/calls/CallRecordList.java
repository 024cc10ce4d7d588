/*
 * A LinkedList of CallRecord kept in step with the current user's call log in CallLogDao. Load
 * methods append query results to whatever the list already holds, so calling one twice adds the
 * records twice. Delete methods remove by record id, msgId, friendId, or msgId plus phone number.
 * findRecord queries the database only and does not look in the list.
 */
package app.calls;

import android.content.Context;

import app.core2.AppSession;
import app.db2.CallLogDao;

import java.util.LinkedList;

/**
 * List of CallRecord. Each delete hits the database first and touches this list only if that
 * reports success.
 */
public class CallRecordList extends LinkedList<CallRecord> {

	public boolean deleteAllCalls(Context context) {
		AppSession chat = AppSession.getOrCreateInstance(context);
		boolean deleted = CallLogDao.deleteByAuthority(context, chat.getCurrentUserId());
		if (deleted) {
			// The whole in-memory list is cleared once the database delete succeeds.
			this.clear();
		}
		return deleted;
	}

	public boolean deleteMissedCalls(Context context) {
		AppSession chat = AppSession.getOrCreateInstance(context);
		boolean deleted = CallLogDao.deleteVoipByAuthority(context, chat.getCurrentUserId());
		if (deleted) {
			this.clear();
		}
		return deleted;
	}

	public void removeById(long id, Context context) {
		int rows = CallLogDao.deleteById(id, context);
		// If no database rows were deleted, the list is left as is and nothing is reported to the
		// caller.
		if (rows > 0) {
			// update the UI list
			for (int i = 0; i < this.size(); i++) {
				CallRecord entry = this.get(i);
				if (id == entry.recordId) {
					// remove(Object) drops the first equal element, and CallRecord does not
					// override equals, so that element is this entry. The i-- keeps the index on
					// the element that moved into slot i: in [a,b,c] with b removed at i=1, i
					// becomes 0 and then 1, which is c.
					this.remove(entry);
					i--;
				}
			}
		}
	}

	public boolean removeByMsgId(long msgId, Context context) {
		AppSession ap = AppSession.getOrCreateInstance(context);
		int userId = ap.getCurrentUserId();
		boolean deleted = CallLogDao.deleteByContactAndAuthority(msgId, userId, context);
		if (deleted) {
			// update the UI list
			for (int i = 0; i < this.size(); i++) {
				CallRecord entry = this.get(i);
				if (msgId == entry.msgId) {
					this.remove(entry);
					i--;
				}
			}
		}

		return deleted;
	}

	public boolean removeByFriend(long friendId, Context context) {
		AppSession ap = AppSession.getOrCreateInstance(context);
		int userId = ap.getCurrentUserId();
		boolean deleted = CallLogDao.deleteByKIdAndAuthority(friendId, userId, context);
		if (deleted) {
			// update the UI list
			for (int i = 0; i < this.size(); i++) {
				CallRecord entry = this.get(i);
				if (friendId == entry.friendId) {
					this.remove(entry);
					i--;
				}
			}
		}

		return deleted;
	}

	public boolean removeByFriendNumber(long friendId, String number, Context context) {
		AppSession ap = AppSession.getOrCreateInstance(context);
		int userId = ap.getCurrentUserId();
		boolean deleted = CallLogDao.deleteByContactNumberAndAuthority(friendId, number, userId, context);
		if (deleted) {
			// update the UI list
			for (int i = 0; i < this.size(); i++) {
				CallRecord entry = this.get(i);
				// Matches entries whose msgId equals the friendId argument and whose phoneNumber
				// equals number.
				if (friendId == entry.msgId && entry.phoneNumber.equals(number)) {
					this.remove(entry);
					i--;
				}
			}
		}

		return deleted;
	}

	public CallRecord findRecord(long msgId, Context context) {
		AppSession ap = AppSession.getOrCreateInstance(context);
		int userId = ap.getCurrentUserId();
		return CallLogDao.getLastCallByContact(msgId, userId, context);
	}

	public LinkedList loadCallHistory(Context context) {
		AppSession chat = AppSession.getOrCreateInstance(context);
		int userId = chat.getCurrentUserId();
		// Individual VoIP calls are appended to this list, while the grouped form is queried
		// separately and returned to the caller.
		LinkedList voipRecords = CallLogDao.getVoipCalls(context, userId);
		if (voipRecords != null && !voipRecords.isEmpty()) {
			this.addAll(voipRecords);
		}

		return CallLogDao.getVoipCallsGrouped(context, userId);
	}

	public void loadRecords(Context context) {
		AppSession chat = AppSession.getOrCreateInstance(context);
		LinkedList records = CallLogDao.getAllRecords(context, chat.getCurrentUserId());
		if (records != null && records.size() > 0) {
			this.addAll(records);
		}
	}

    public void loadFilteredRecords(Context context, boolean unread) {
        AppSession chat = AppSession.getOrCreateInstance(context);
        LinkedList<CallRecord> records = CallLogDao.getAllRecords(context, chat.getCurrentUserId());
        if (records != null && !records.isEmpty()) {
            if (unread) {
                for(CallRecord item : records) {
                    // With unread set, only records whose isRead is not 1 are kept and marked
                    // selected; otherwise all records are appended.
                    if(item.isRead != 1) {
						item.selected = true;
                        this.add(item);
                    }
                }
            } else {
                this.addAll(records);
            }
        }
    }
}
