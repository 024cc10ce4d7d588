package app.backup2;

import app.db2.DatabaseManager;

import app.database.ExternalMsgDbOperation;

import java.util.ArrayList;
import java.util.HashMap;

import app.group.ChatGroupMemberData;

import app.chat.media.ChatSyncHelper;

import app.chat.store.ChatRecord;

import ws.cysano.im.model.messages.ChatGroup;

/**
 * Reads chat group session records from a backup SQLite database
 * and converts them into live ChatGroup objects usable by the app.
 */
public abstract class ChatGroupLoader {

	/**
	 * buildOwnedGroup treats a result of 0 as "no owner found" and drops the group.
	 */
	public static long findOwnerId(long createTime) {
		return ChatSyncHelper.getItemValue(createTime, DatabaseManager.mainDbName);
	}

	/**
	 * Translate the backup's numeric lock-duration code into
	 * the app's lockLevel and lockTime fields.
	 * Mutates the group object in place.
	 */
	public static void applyLockOption(int lockDuration, ChatGroup group) {
		// Inverse of ChatGroupConverter.toLockOption. For example, code 10 gives level 1 with time
		// 30, and toLockOption(1, "30") gives 10 again. Codes 0, 8 and 9 set only the level and
		// leave lastLockTime untouched. An unknown code changes nothing.
		switch (lockDuration) {
		case 0:// OFF
			group.lastLockLevel = 0;
			break;
		case 1:// LEVEL 1
			group.lastLockLevel = 1;
			group.lastLockTime = 5;
			break;
		case 2:
			group.lastLockLevel = 1;
			group.lastLockTime = 15;
			break;
		case 3:
			group.lastLockLevel = 1;
			group.lastLockTime = 60;
			break;
		case 4:
			group.lastLockLevel = 1;
			group.lastLockTime = 720;
			break;
		case 5:
			group.lastLockLevel = 1;
			group.lastLockTime = 1440;
			break;
		case 6:
			group.lastLockLevel = 1;
			group.lastLockTime = 10080;
			break;
		case 7:
			group.lastLockLevel = 1;
			group.lastLockTime = 43200;
			break;
		case 10:
			group.lastLockLevel = 1;
			group.lastLockTime = 30;
			break;
		case 11:
			group.lastLockLevel = 1;
			group.lastLockTime = 180;
			break;
		case 8:// LEVEL 2
			group.lastLockLevel = 2;
			break;
		case 9:// LEVEL 3
			group.lastLockLevel = 3;
			break;
		default:// OTHER
			break;
		}
	}

	/**
	 * groupType 2, built from state 4. The owner comes from lastMsgId. memberCount holds the lock
	 * code and unreadCount becomes authorityId, matching how ChatGroupConverter writes those two
	 * fields.
	 */
	public static ChatGroup buildMultiGroup(ChatRecord record) {
		final ChatGroup localGroup = new ChatGroup();
		localGroup.id = record.chatKind;
		localGroup.groupType = 2;
		localGroup.groupId = "" + record.createTime;
		localGroup.groupOwnerId = "" + record.lastMsgId;
		localGroup.authorityId = record.unreadCount;

		applyLockOption(record.memberCount, localGroup);

		localGroup.synchronizedDelete = record.muteFlag;
		localGroup.sendOriginalPhoto = record.topFlag;

		localGroup.iosIdCloud = record.chatKind;
		return localGroup;
	}

	public static ChatGroup buildOwnedGroup(ChatRecord record) {
		final ChatGroup localGroup = new ChatGroup();
		localGroup.id = record.chatKind;
		localGroup.groupType = 3;
		localGroup.groupId = "" + record.createTime;

		// Must run before the group is used. A 0 owner returns null, and syncGroupLocks then skips
		// the record.
		final long ownerId = findOwnerId(record.createTime);
		if (0 == ownerId) {
			return null;
		}

		localGroup.groupOwnerId = "" + ownerId;
		localGroup.authorityId = record.unreadCount;

		applyLockOption(record.memberCount, localGroup);

		localGroup.synchronizedDelete = record.muteFlag;
		localGroup.sendOriginalPhoto = record.topFlag;

		localGroup.iosIdCloud = record.chatKind;
		return localGroup;
	}

	/**
	 * groupType 0, built from state 1. Owner id and group id are both the createTime value.
	 */
	public static ChatGroup buildSingleGroup(ChatRecord record) {
		final ChatGroup localGroup = new ChatGroup();
		localGroup.id = record.chatKind;
		localGroup.groupType = 0;
		localGroup.groupId = "" + record.createTime;
		localGroup.groupOwnerId = "" + record.createTime;
		localGroup.authorityId = record.unreadCount;

		applyLockOption(record.memberCount, localGroup);

		localGroup.synchronizedDelete = record.muteFlag;
		localGroup.sendOriginalPhoto = record.topFlag;

		localGroup.iosIdCloud = record.chatKind;
		return localGroup;

	}

	/**
	 * groupType 10, built from state 32. Ids come from the extraInfoA and extraInfoB strings,
	 * which buildAnonymousMembers writes as timestamp and ownerId.
	 */
	public static ChatGroup buildSharedGroup(ChatRecord record) {
		final ChatGroup localGroup = new ChatGroup();
		localGroup.id = record.chatKind;
		localGroup.groupType = 10;
		localGroup.groupId = record.extraInfoA;
		localGroup.groupOwnerId = record.extraInfoB;
		localGroup.authorityId = record.unreadCount;

		applyLockOption(record.memberCount, localGroup);

		localGroup.synchronizedDelete = record.muteFlag;
		localGroup.sendOriginalPhoto = record.topFlag;

		localGroup.iosIdCloud = record.chatKind;
		return localGroup;
	}

	/**
	 * Convert a single session record into a ChatGroup based on its chatState.
	 *
	 * @param record The session record read from the backup database
	 * @return A fully populated ChatGroup, or null if the state is unknown
	 *         or the owner cannot be resolved
	 */
	public static ChatGroup buildChatGroup(ChatRecord record) {
		// State 1 gives type 0, state 2 gives type 3, state 4 gives type 2, and state 32 gives
		// type 10. This is the reverse of ChatGroupConverter.toLocalGroupType. Any other state
		// returns null.
		ChatGroup localGroup = null;
		final int state = record.chatState;
		if (1 == state) {// 临时会话
			localGroup = buildSingleGroup(record);
		} else if (2 == state) {// 自己的群组
			localGroup = buildOwnedGroup(record);
		} else if (4 == state) {// 混合群
			localGroup = buildMultiGroup(record);
		} else if (32 == state) {// 匿名群
			localGroup = buildSharedGroup(record);
		}
		return localGroup;
	}

	/**
	 * Read all session records from the backup database, convert each into
	 * a ChatGroup, and insert them. Then resolve mixed-group membership
	 * relationships from the related session entries.
	 *
	 * @param dbPath Path to the external database file
	 */
	public static void syncGroupLocks(String dbPath) {
		// Existing groups in the target are cleared before the sessions are converted and
		// inserted.
		ExternalMsgDbOperation.deleteChatGroups(dbPath);
		final ArrayList sessions = ExternalMsgDbOperation.getSessionsFromMainDb(DatabaseManager.mainDbName);
		final ArrayList localGroups = new ArrayList();

		for (final Object element : sessions) {
			final ChatRecord record = (ChatRecord) element;
			final ChatGroup localGroup = buildChatGroup(record);
			if (null == localGroup) {
				// 可能找不到ownerId
				continue;
			}
			localGroups.add(localGroup);
		}

		// The returned map is looked up with the boxed session.updateTime further down, and its
		// values must be Long.
		final HashMap groupIdLookup = ExternalMsgDbOperation.restoreChatGroups(dbPath, localGroups);

		// 混合群中成员关系要对应
		ExternalMsgDbOperation.deleteChatGroupMembers(dbPath);
		final ArrayList memberRecords = new ArrayList();
		if (groupIdLookup != null && !groupIdLookup.isEmpty()) {

			final ArrayList groupSessions = ExternalMsgDbOperation.getMixGroupSessions(DatabaseManager.mainDbName);
			for (final Object element : groupSessions) {
				final ChatRecord session = (ChatRecord) element;
				final Long chatId = (Long) groupIdLookup.get(session.updateTime);
				if (chatId != null) {
					final int resolvedId = chatId.intValue();
					// A missing key or an id of 0 produces no member row.
					if (0 != resolvedId) {
						// The argument order is group id, then session.lastMsgId, then
						// session.chatId.
						final ChatGroupMemberData memberRecord = new ChatGroupMemberData(resolvedId, session.lastMsgId, session.chatId);
						memberRecords.add(memberRecord);
					}
				}
			}
			if (!memberRecords.isEmpty()) {
				ExternalMsgDbOperation.insertChatGroupMembers(dbPath, memberRecords);
			}
		}

	}
}
