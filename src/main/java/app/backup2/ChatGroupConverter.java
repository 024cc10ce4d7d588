/*
 * Turns each chat group returned by getCloudChatGroups into ChatRecord rows and writes them to the
 * cloud message database. syncAllGroups drives the flow: it empties the chat member table, passes
 * every group to buildMembers, and inserts all rows in one batch. buildMembers parses the group
 * and owner ids and picks one builder by groupType. Every builder fills the same shared columns:
 * chatKind from resolveGroupId, a title encrypted with the group's authorityId, the lock code from
 * toLockOption in memberCount, authorityId in unreadCount, and the two group flags in muteFlag and
 * topFlag. ChatGroupLoader reads these same columns back in reverse, so a column change has to be
 * matched there.
 */
package app.backup2;

import android.content.Context;

import app.db2.ChatGroupTableOperation;
import app.db2.CircleMemberDao;
import app.db2.FriendDao;
import app.db2.GroupMemberTable;

import app.circle.groupmsg.GroupChatInfo;

import app.core2.AppSession;

import java.util.ArrayList;

import app.crypto3.SegmentedFileCrypto;

import app.group.ChatGroupMemberData;

import app.chat.support.ChatGroupNameUtil;

import app.profile.UserProfile;

import app.chat.store.ChatRecord;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;

import app.backup3.MsgCloudDBTableOperation;

/**
 * Converts local chat groups into chat member records
 * for the cloud message database.
 */
public abstract class ChatGroupConverter {

	/**
	 * Prefers the cloud-side id, with -1 meaning fall back to the local id; for example,
	 * iosIdCloud 7 gives 7, while iosIdCloud -1 with id 3 gives 3.
	 */
	public static int resolveGroupId(ChatGroup localGroup) {
		return (-1 != localGroup.iosIdCloud ? localGroup.iosIdCloud : localGroup.id);
	}

	/**
	 * Produces at most one row: an empty list when no friend is found, otherwise one row with
	 * chatState 1 built from that friend.
	 */
	public static ArrayList buildFriendMembers(ChatGroup localGroup, AppSession session, long timestamp, long ownerId) {
		final Context ctx = session.getContext();
		// timestamp here is the parsed groupId, looked up as the friend's user id.
		final Friend friend = FriendDao.getFriendByUserId(timestamp, ctx);
		final ArrayList results = new ArrayList();
		if (null == friend) {
			return results;
		}
		final SegmentedFileCrypto cryptor = new SegmentedFileCrypto();

		final ChatRecord member = new ChatRecord();
		member.chatKind = resolveGroupId(localGroup);
		member.chatId = friend.kID;
		member.createTime = friend.userId;
		member.updateTime = 0;
		member.chatState = 1;
		member.lastMsgId = friend.userId;

		final String name = friend.getName();
		member.chatTitle = cryptor.encryptTextWithIndex(name, localGroup.authorityId);
		member.chatNote = null;

		member.memberCount = toLockOption(localGroup.lastLockLevel, "" + localGroup.lastLockTime);
		member.unreadCount = localGroup.authorityId;

		member.muteFlag = localGroup.synchronizedDelete;
		member.topFlag = localGroup.sendOriginalPhoto;

		member.extraInfoA = null;
		member.extraInfoB = null;
		results.add(member);
		return results;
	}

	/**
	 * Produces exactly one row with chatState 32 and needs no lookup. The group id and owner id
	 * are kept as plain strings in extraInfoA and extraInfoB, so buildSharedGroup in
	 * ChatGroupLoader can restore groupId and groupOwnerId from them.
	 */
	public static ArrayList buildAnonymousMembers(ChatGroup localGroup, AppSession session, long timestamp, long ownerId) {
		final ArrayList results = new ArrayList();
		final SegmentedFileCrypto cryptor = new SegmentedFileCrypto();

		final ChatRecord member = new ChatRecord();
		member.chatKind = resolveGroupId(localGroup);
		member.chatId = 0;
		member.createTime = 0;
		member.updateTime = 0;
		member.chatState = 32;
		member.lastMsgId = timestamp;

		// No member name is available, so the title is the group id as text; for example, 1234
		// becomes "1234" before encryption.
		final String name = timestamp + "";
		member.chatTitle = cryptor.encryptTextWithIndex(name, localGroup.authorityId);
		member.chatNote = null;

		member.memberCount = toLockOption(localGroup.lastLockLevel, "" + localGroup.lastLockTime);
		member.unreadCount = localGroup.authorityId;

		member.muteFlag = localGroup.synchronizedDelete;
		member.topFlag = localGroup.sendOriginalPhoto;

		member.extraInfoA = timestamp + "";
		member.extraInfoB = ownerId + "";
		results.add(member);
		return results;
	}

	/**
	 * Builds one chatState-4 row per member, reading the members from a different source depending
	 * on whether the current user owns the group.
	 */
	public static ArrayList buildMixMembers(ChatGroup localGroup, AppSession session, long timestamp, long ownerId) {
		final Context ctx = session.getContext();

		final ArrayList results = new ArrayList();
		final SegmentedFileCrypto cryptor = new SegmentedFileCrypto();

		long currentUserId = 0;
		currentUserId = session.getMyProfile().userId;
		// The owner reads members from the circle table keyed by the parsed group id, while others
		// read the local member table keyed by the group's row id.
		if (currentUserId == ownerId) {
			// owner：
			final ArrayList members = CircleMemberDao.listMembers(timestamp, ctx);
			// A null list from the circle lookup yields an empty result rather than a failure.
			if (members != null) {
				for (final Object element : members) {
					final GroupChatInfo member = (GroupChatInfo) element;
					final ChatRecord record = new ChatRecord();
					record.chatKind = resolveGroupId(localGroup);
					record.chatId = member.groupId;
					record.createTime = member.contactId;
					record.updateTime = member.contactId;
					record.chatState = 4;
					record.lastMsgId = member.userId;

					final String name = member.getDisplayName(member.groupId, ctx);
					record.chatTitle = cryptor.encryptTextWithIndex(name, localGroup.authorityId);
					record.chatNote = "Mix";// 默认备注为Mix

					record.memberCount = toLockOption(localGroup.lastLockLevel, "" + localGroup.lastLockTime);
					record.unreadCount = localGroup.authorityId;

					record.muteFlag = localGroup.synchronizedDelete;
					record.topFlag = localGroup.sendOriginalPhoto;

					record.extraInfoA = null;
					record.extraInfoB = null;
					results.add(record);
				}
			}
		} else {
			// 非owner：
			final ArrayList members = GroupMemberTable.getGroupMembers(localGroup.id);
			for (final Object element : members) {
				final ChatGroupMemberData member = (ChatGroupMemberData) element;
				final ChatRecord record = new ChatRecord();
				record.chatKind = resolveGroupId(localGroup);
				record.chatId = member.kexinId;
				record.createTime = timestamp;
				record.updateTime = timestamp;
				record.chatState = 4;
				record.lastMsgId = member.userId;
				// name
				final Friend friend = FriendDao.getFriendByUserId(member.userId, ctx);
				// Without a matching friend, the title falls back to the member's kexinId as text.
				if (null == friend) {
					record.chatTitle = cryptor.encryptTextWithIndex("" + member.kexinId, localGroup.authorityId);
				} else {
					record.chatTitle = cryptor.encryptTextWithIndex(friend.getName(), localGroup.authorityId);
				}
				record.chatNote = "Mix";// 默认备注为Mix

				record.memberCount = toLockOption(localGroup.lastLockLevel, "" + localGroup.lastLockTime);
				record.unreadCount = localGroup.authorityId;

				record.muteFlag = localGroup.synchronizedDelete;
				record.topFlag = localGroup.sendOriginalPhoto;

				record.extraInfoA = null;
				record.extraInfoB = null;
				results.add(record);
			}
		}

		return results;
	}

	/**
	 * Returns an empty list when the circle lookup gives null. Otherwise it builds one chatState-2
	 * row per member followed by one more for the current user, so n members give n + 1 rows.
	 */
	public static ArrayList buildGroupMembers(ChatGroup localGroup, AppSession session, long timestamp, long ownerId) {
		final Context ctx = session.getContext();
		final ArrayList members = CircleMemberDao.listMembers(timestamp, ctx);
		final ArrayList results = new ArrayList();
		final SegmentedFileCrypto cryptor = new SegmentedFileCrypto();
		if (members == null) {
			return results;
		}

		for (final Object element : members) {
			final GroupChatInfo group = (GroupChatInfo) element;
			final ChatRecord record = new ChatRecord();
			record.chatKind = resolveGroupId(localGroup);
			record.chatId = group.groupId;
			record.createTime = group.contactId;
			record.updateTime = group.contactId;
			record.chatState = 2;
			record.lastMsgId = group.userId;

			final String name = group.getDisplayName(group.groupId, ctx);
			record.chatTitle = cryptor.encryptTextWithIndex(name, localGroup.authorityId);
			record.chatNote = ChatGroupNameUtil.getCircleName(session, timestamp);

			record.memberCount = toLockOption(localGroup.lastLockLevel, "" + localGroup.lastLockTime);
			record.unreadCount = localGroup.authorityId;

			record.muteFlag = localGroup.synchronizedDelete;
			record.topFlag = localGroup.sendOriginalPhoto;

			record.extraInfoA = null;
			record.extraInfoB = null;
			results.add(record);
		}

		// 自己
		final UserProfile me = session.getMyProfile();
		final ChatRecord record = new ChatRecord();
		record.chatKind = resolveGroupId(localGroup);
		record.chatId = me.publicUserId;
		record.createTime = timestamp;
		record.updateTime = timestamp;
		record.chatState = 2;
		record.lastMsgId = me.userId;

		final String name = me.nickName;
		record.chatTitle = cryptor.encryptTextWithIndex(name, localGroup.authorityId);
		record.chatNote = ChatGroupNameUtil.getCircleName(session, timestamp);

		record.memberCount = toLockOption(localGroup.lastLockLevel, "" + localGroup.lastLockTime);
		record.unreadCount = localGroup.authorityId;

		record.muteFlag = localGroup.synchronizedDelete;
		record.topFlag = localGroup.sendOriginalPhoto;

		record.extraInfoA = null;
		record.extraInfoB = null;
		results.add(record);

		return results;
	}

	/**
	 * Returns null, not an empty list, in four cases: either id fails to parse, either id parses
	 * to 0, the session is missing, or groupType is not 0, 2, 3 or 10. syncAllGroups skips those
	 * groups.
	 */
	public static ArrayList buildMembers(ChatGroup localGroup) {
		final AppSession session = AppSession.getInstance();
		long timestamp = 0;
		long ownerId = 0;
		ArrayList members = null;
		try {
			// A parse failure is swallowed and leaves the value at 0, which the check below turns
			// into a null return. If groupId fails to parse, groupOwnerId is not parsed at all.
			timestamp = Long.parseLong(localGroup.groupId);
			ownerId = Long.parseLong(localGroup.groupOwnerId);
		} catch (final Exception e) {

		}
		if (0 == timestamp || 0 == ownerId || null == session) {
			return members;
		}
		if (localGroup.groupType == 0) {
			// 单聊：临时会话
			members = buildFriendMembers(localGroup, session, timestamp, ownerId);
		} else if (3 == localGroup.groupType) {
			// owner：
			members = buildGroupMembers(localGroup, session, timestamp, ownerId);
		} else if (2 == localGroup.groupType) {
			// 混合群
			members = buildMixMembers(localGroup, session, timestamp, ownerId);
		} else if (10 == localGroup.groupType) {
			// 匿名群
			members = buildAnonymousMembers(localGroup, session, timestamp, ownerId);
		}
		return members;
	}

	/**
	 * Convert a UI lock level and time into a backup-format lock duration code.
	 *
	 * @param lockLevel lock level: 0=OFF, 1=timed, 2=level2, 3=level3
	 * @param lockTime  lock time string (used when lockLevel == 1)
	 * @return duration code, or -1 if unrecognized
	 */
	public static int toLockOption(int lockLevel, String lockTime) {
		// Stays -1 for a lock level outside 0 to 3, or for level 1 with an unlisted time such as
		// "45".
		int lockDuration = -1;
		if (lockLevel == 0) {
			lockDuration = 0;
		} else if (lockLevel == 1) {
			// Times are compared as strings, so lockTime must be non-null for level 1, and "060"
			// would not match 60. For example, level 1 with "60" gives 3. applyLockOption in
			// ChatGroupLoader maps these codes back.
			if (lockTime.equals(String.valueOf(5))) {
				lockDuration = 1;
			} else if (lockTime.equals(String.valueOf(15))) {
				lockDuration = 2;
			} else if (lockTime.equals(String.valueOf(60))) {
				lockDuration = 3;
			} else if (lockTime.equals(String.valueOf(720))) {
				lockDuration = 4;
			} else if (lockTime.equals(String.valueOf(1440))) {
				lockDuration = 5;
			} else if (lockTime.equals(String.valueOf(10080))) {
				lockDuration = 6;
			} else if (lockTime.equals(String.valueOf(43200))) {
				lockDuration = 7;
			} else if (lockTime.equals(String.valueOf(30))) {
				lockDuration = 10;
			} else if (lockTime.equals(String.valueOf(180))) {
				lockDuration = 11;
			}
		} else if (lockLevel == 2) {
			lockDuration = 8;
		} else if (lockLevel == 3) {
			lockDuration = 9;
		}
		return lockDuration;
	}

	/**
	 * Maps a groupType to the chatState value its builder writes (0 to 1, 2 to 4, 3 to 2, 10 to
	 * 32), and gives 0 for any other type.
	 */
	public static int toLocalGroupType(int groupType) {
		int localGroupType = 0;
		switch (groupType) {
		case 0:
			localGroupType = 1;
			break;
		case 2:
			localGroupType = 4;
			break;
		case 3:
			localGroupType = 2;
			break;
		case 10:
			localGroupType = 32;
			break;
		default:
			break;
		}
		return localGroupType;
	}

	public static void syncAllGroups() {
		// Clearing first makes each run a full rebuild rather than a merge: rows for groups that
		// are no longer returned disappear.
		MsgCloudDBTableOperation.clearChatMembers();
		// 获取所有的云数据
		final ArrayList groups = ChatGroupTableOperation.getCloudChatGroups();
		final ArrayList allMembers = new ArrayList();
		for (final Object element : groups) {
			final ChatGroup group = (ChatGroup) element;
			final ArrayList members = buildMembers(group);
			if (null != members && !members.isEmpty()) {
				allMembers.addAll(members);
			}
		}
		// A single batch insert runs after the loop, and an empty list still reaches the call.
		MsgCloudDBTableOperation.batchInsertChatMembers(allMembers);
	}
}
