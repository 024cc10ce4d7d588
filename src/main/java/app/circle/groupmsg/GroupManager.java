/*
 * Coordinates group (circle) membership for the messaging client. It sends control messages to
 * groups and users, keeps the session's in-memory group contact maps in step, and writes member
 * and recommendation rows through the DAOs. Each outgoing control message is built the same way: a
 * DtMessage of type 17 with no content, a freshly allocated message id, and a JSON array of
 * metadata ending in a NUL character, sent through the Jucore message instance to a group, one
 * user or a user list. Client requests such as group download, head image download and friend adds
 * instead take a cookie from CmdCookieAndTag and record it in the session's contact name map
 * before the request is issued. saveGroupJoin ties these pieces together: it turns a stored
 * recommendation into a member row, announces it and then deletes the recommendation.
 */
package app.circle.groupmsg;

import android.content.Context;

import app.circle.Circle;
import app.circle.CounterRecord;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.db2.GroupRecommendDao;
import app.profile.UserProfile;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.StringHelper;

import crypto.CryptoUtil;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.friends.Friend;

/**
 * Abstract and made only of static members, so it works as a set of helpers and cannot be
 * instantiated directly.
 */
public abstract class GroupManager {

    /**
     * Circle name that isCircleMixed treats as mixed outright, before any numeric check.
     */
    public static String mixName = "mix";
    /**
     * Log tag shared by the tracer calls in this class.
     */
    public static String logTag = "GroupManager";

    /**
     * Requests a full group download. The cookie is registered in the contact name map against the
     * fresh command tag. extraData keeps the caller's tag under the cookie and tag joined as a
     * string, so the response handler can recover both. For example, cookie 12 and fresh tag 5
     * give the extraData key "125", mapped to the caller's tag.
     */
    public static void downloadGroup(long circleId, int tag) {
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        int tagLive = CmdCookieAndTag.getIncCmdTag();
        AppSession appSession = AppSession.getInstance();
        Map<Long, Integer> contactNameMap = appSession.getContactNameMap();
        // Registered before the request is issued, so a fast response can already find its cookie.
        contactNameMap.put(cookie, tagLive);
        appSession.setContactNameMap(contactNameMap);
        Map<String, Integer> extraMap = appSession.getExtraData();
        extraMap.put(cookie + "" + tagLive, tag);
        appSession.setExtraData(extraMap);
        Jucore.getInstance().getClientInstance()
                .DownloadGroup(cookie, tagLive, circleId);
        CMTracer.debug("DownloadGroup", "incCmdTag=" + tagLive + "    circleId="
                + circleId);
    }

    /**
     * For each kId in list, writes a recommendation record and sends it to the circle creator. A
     * kId is handled only when it belongs to an owned friend, the circle is found among the friend
     * requests, and the own profile is loaded; otherwise it is skipped silently. An existing
     * record for the circle and kId is updated in place, otherwise a new one is inserted; both
     * branches set the same fields and the status recommended. list must hold Long values, since
     * each element is cast. myUserId isn't read.
     */
    public static void saveGroupMembers(List list, long myUserId, long circleId, Context context) {
        CircleMemberRecord member = null;
        for (int i = 0; i < list.size(); i++) {
            long kId = (Long) list.get(i);
            // Reset on each pass so that a skipped entry doesn't resend the previous entry's
            // record.
            member = null;
            Friend friend = AppSession.getInstance().getOwnedFriends().getByKid(kId);
            Circle circle = AppSession.getInstance().getFriendRequests()
                    .findCircle(
                            circleId);

            UserProfile profile = AppSession.getInstance().getMyProfile();
            if (friend != null && circle != null && profile != null) {
                member = GroupRecommendDao.getByGroupAndRecommended(circleId, kId,
                        context);
                if (member != null) {
                    member.circleId = circleId;
                    member.userId = kId;
                    member.publicUserId = friend.kID;
                    member.creatorId = circle.creatorId;
                    member.recommenderId = profile.userId;
                    member.senderName = profile.nickName;
                    member.recommendTime = DateUtil.nowDateTime();
                    member.authorityId = AppSession.getInstance().getCurrentUserId();
                    member.status = CircleMemberRecord.STATUS_RECOMMENDED;
                    GroupRecommendDao.update(member, context);
                } else {
                    member = new CircleMemberRecord();
                    member.circleId = circleId;
                    member.userId = kId;
                    member.publicUserId = friend.kID;
                    member.creatorId = circle.creatorId;
                    member.recommenderId = profile.userId;
                    member.senderName = profile.nickName;
                    member.recommendTime = DateUtil.nowDateTime();
                    member.authorityId = AppSession.getInstance().getCurrentUserId();
                    member.status = CircleMemberRecord.STATUS_RECOMMENDED;
                    GroupRecommendDao.insert(member, context);
                }
            }
            // member is non-null only after the branch above ran, so circle is non-null here too.
            if (member != null) {
                sendUserMessageWithContent(circle.creatorId, member);
            }
        }
    }

    /**
     * Sends subtype 39 to the group, with metadata holding only the circle id. For example,
     * circleId 5 gives "[5]" plus a NUL terminator, four bytes in all.
     */
    public static void sendGroupQuery(long circleId) {
        AppSession.getInstance().getFriendRequests();
        long myUserId = AppSession.getInstance().getMyProfile().userId;

        DtMessage msg = new DtMessage();
        msg.enumMsgType = 17;
        msg.msgSubType = 39;
        msg.msgContentLen = 0;
        msg.pUTF8_Content = null;
        msg.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();

        // ***** encode metadata ***** //
        JSONArray metaJA = new JSONArray();
        try {
            metaJA.put(0, circleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The trailing NUL ends the metadata for the receiving side, and msgMetaLen counts it.
        // getBytes uses the platform default charset.
        String meta = metaJA.toString() + "\0";
        msg.pUTF8_Meta = meta.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;

        Jucore.getInstance().getMessageInstance()
                .SendMsgToGroup(circleId, 0, msg, 768);

    }

    /**
     * Sends subtype 44 to the group with metadata [circleId, own user id]. The own id comes from
     * the session profile, which must be loaded.
     */
    public static void sendGroupNameRequest(long circleId) {
        long self = AppSession.getInstance().getMyProfile().userId;

        DtMessage msg = new DtMessage();
        msg.enumMsgType = 17;
        msg.msgSubType = 44;
        msg.msgContentLen = 0;
        msg.pUTF8_Content = null;
        msg.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();

        // ***** encode metadata ***** //
        JSONArray metaJA = new JSONArray();

        try {
            metaJA.put(0, circleId);
            metaJA.put(1, self);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String meta = metaJA.toString() + "\0";

        msg.pUTF8_Meta = meta.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;

        Jucore.getInstance().getMessageInstance()
                .SendMsgToGroup(circleId, 0, msg, 768);
    }

    /**
     * Sends subtype 48 to a single user, carrying the member record's circle id and user id.
     */
    public static void sendMemberInvite(long userId, CircleMemberRecord member) {
        DtMessage msg = new DtMessage();
        msg.enumMsgType = 17;
        msg.msgSubType = 48;
        msg.msgContentLen = 0;
        msg.pUTF8_Content = null;
        msg.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();

        // ***** encode metadata ***** //
        JSONArray metaJA = new JSONArray();
        try {
            metaJA.put(0, member.circleId);
            metaJA.put(1, member.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String meta = metaJA.toString() + "\0";
        msg.pUTF8_Meta = meta.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;

        // ***** send message ***** //
        Jucore.getInstance().getMessageInstance()
                .SendMsgToUser(userId, msg, 768);
    }

    /**
     * Sends the member record to the whole group as subtype 49 with send flag 769; saveGroupJoin
     * uses this after a join. The metadata order is circle id, user id, sender name, recommender
     * id, public user id, so any change to it changes the positions receivers read.
     */
    public static void sendGroupMessage(long groupId, CircleMemberRecord member) {
        DtMessage msg = new DtMessage();
        msg.enumMsgType = 17;
        msg.msgSubType = 49;
        msg.msgContentLen = 0;
        msg.pUTF8_Content = null;
        msg.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();

        // ***** encode metadata ***** //
        JSONArray metaJA = new JSONArray();
        try {
            metaJA.put(0, member.circleId);
            metaJA.put(1, member.userId);
            metaJA.put(2, member.senderName);
            metaJA.put(3, member.recommenderId);
            metaJA.put(4, member.publicUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String meta = metaJA.toString() + "\0";
        msg.pUTF8_Meta = meta.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;

        // ***** send message ***** //
        Jucore.getInstance().getMessageInstance()
                .SendMsgToGroup(groupId, 0, msg, 769);
    }

    /**
     * Sends subtype 47 to one user with the record's circle id, user id and status.
     */
    public static void sendUserMessage(long userId, CircleMemberRecord member) {
        DtMessage msg = new DtMessage();
        msg.enumMsgType = 17;
        msg.msgSubType = 47;
        msg.msgContentLen = 0;
        msg.pUTF8_Content = null;
        msg.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();

        // ***** encode metadata ***** //
        JSONArray metaJA = new JSONArray();
        try {
            metaJA.put(0, member.circleId);
            metaJA.put(1, member.userId);
            metaJA.put(2, member.status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String meta = metaJA.toString() + "\0";
        msg.pUTF8_Meta = meta.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;

        // ***** send message ***** //
        Jucore.getInstance().getMessageInstance()
                .SendMsgToUser(userId, msg, 768);
    }

    /**
     * Sends subtype 46 to one user; saveGroupMembers passes the circle creator here. The friend's
     * public key in Base64 fills slot 4 only when the crypto helper returns one; otherwise the
     * array ends after the sender name, with four entries.
     */
    public static void sendUserMessageWithContent(long userId,
            CircleMemberRecord member) {
        DtMessage msg = new DtMessage();
        msg.enumMsgType = 17;
        msg.msgSubType = 46;
        msg.msgContentLen = 0;
        msg.pUTF8_Content = null;
        msg.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();

        // ***** encode metadata ***** //
        JSONArray metaJA = new JSONArray();
        try {
            metaJA.put(0, member.circleId);
            metaJA.put(1, member.userId);
            metaJA.put(2, member.publicUserId);
            metaJA.put(3, member.senderName);
            String friendPubKey = new CryptoUtil().getFriendPubKeyBase64(member.userId);
            if (friendPubKey != null) {
                metaJA.put(4, friendPubKey);// friend pub key
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String meta = metaJA.toString() + "\0";
        msg.pUTF8_Meta = meta.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;

        // ***** send message ***** //
        Jucore.getInstance()
                .getMessageInstance()
                .SendMsgToUser(userId, msg, 769);
    }

    /**
     * Sends subtype 45 to the group, with metadata holding only the group id.
     */
    public static void sendGroupExit(long groupId) {
        AppSession.getInstance().getFriendRequests();
        long myUserId = AppSession.getInstance().getMyProfile().userId;

        DtMessage msg = new DtMessage();
        msg.enumMsgType = 17;
        msg.msgSubType = 45;
        msg.msgContentLen = 0;
        msg.pUTF8_Content = null;
        msg.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();

        // ***** encode metadata ***** //
        JSONArray metaJA = new JSONArray();

        try {
            metaJA.put(0, groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String meta = metaJA.toString() + "\0";
        msg.pUTF8_Meta = meta.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;

        Jucore.getInstance().getMessageInstance()
                .SendMsgToGroup(groupId, 0, msg, 768);

    }

    /**
     * Sends a membership change to an explicit list of users rather than to the group. It returns
     * without sending when circleId is below 1 or the recipient array is null. Null add or remove
     * arrays become empty, so the metadata always has three slots. For example, circleId 7, add
     * {3} and remove null yield [7,[3],[]].
     */
    public static void sendGroupMembers(long circleId, long[] communicateMembers,
            long[] addMembers, long[] removeMembers) {
        // meta: circleId, added members, removed members
        if (circleId < 1 || null == communicateMembers)
            return;

        DtMessage msg = new DtMessage();
        msg.enumMsgType = 17;
        msg.msgSubType = 41;
        msg.msgContentLen = 0;
        msg.pUTF8_Content = null;
        msg.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();

        // ***** encode metadata ***** //
        JSONArray metaJA = new JSONArray();
        try {
            metaJA.put(0, circleId);

            if (addMembers == null) {
                addMembers = new long[0];
            }
            JSONArray mem = new JSONArray();
            for (long l : addMembers) {
                mem.put(l);
            }
            metaJA.put(1, mem);

            if (removeMembers == null) {
                removeMembers = new long[0];
            }
            mem = new JSONArray();
            for (long l : removeMembers) {
                mem.put(l);
            }
            metaJA.put(2, mem);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String meta = metaJA.toString() + "\0";
        msg.pUTF8_Meta = meta.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;

        // The recipient count is passed separately and is taken from the array length.
        Jucore.getInstance()
                .getMessageInstance()
                .SendMsgToUser(communicateMembers, communicateMembers.length, msg,
                        768);
    }

    /**
     * Creates or refreshes the session's group contact for a circle. An existing contact keeps its
     * name when circleName is empty, while a new contact takes circleName as given, even when it
     * is empty. Both ids are overwritten in either case, and contactMap maps the circle id to
     * itself.
     */
    public static void updateGroupContact(long circleId, long circleCpuId,
            String circleName) {
        GroupContact groupContact = (GroupContact) AppSession.getInstance()
                .getGroupContactMap().get(circleId);
        if (groupContact != null) {
            if (!StringHelper.isEmpty(circleName)) {
                groupContact.displayName = circleName;
            }
        } else {
            groupContact = new GroupContact();
            groupContact.displayName = circleName;
        }
        groupContact.userID = circleId;
        groupContact.publicUserId = circleCpuId;

        AppSession.getInstance().putGroupContact(circleId, groupContact);
        AppSession.getInstance().contactMap.put(circleId, circleId);
    }

    /**
     * Adds a known group contact to the friend list through the client. Nothing is sent for a
     * non-positive circle id, or when the contact is missing, unnamed, or has a non-positive user
     * or public id. The cookie is recorded in the contact name map with its tag; unlike
     * downloadGroup, nothing is put into extraData.
     */
    public static void addFriendFromGroup(long circleId) {
        if (circleId <= 0) {
            return;
        }
        UserItem userItem = null;
        GroupContact groupContact = null;
        groupContact = AppSession.getInstance().getGroupContact(circleId);
        if (groupContact == null || StringHelper.isEmpty(groupContact.displayName)
                || groupContact.userID <= 0 || groupContact.publicUserId <= 0) {
            return;
        }
        Vector<UserItem> userItems = new Vector<UserItem>();
        userItem = new UserItem();
        if (groupContact != null) {
            userItem.displayName = groupContact.displayName;
            userItem.userId = groupContact.userID;
            userItem.publicUserID = groupContact.publicUserId;
        }
        userItems.add(userItem);
        long sn = CmdCookieAndTag.getIncCmdCookie();
        int tag = CmdCookieAndTag.getIncCmdTag();
        AppSession appSession = AppSession.getInstance();
        Map<Long, Integer> contactNameMap = appSession.getContactNameMap();
        contactNameMap.put(sn, tag);
        appSession.setContactNameMap(contactNameMap);

        Jucore.getInstance().getClientInstance()
                .AddToFriendList(sn, tag, userItems);
    }

    /**
     * Handles only a one-element array: if that id is a known group contact, it is removed locally
     * and true is returned. Any other length returns false with no lookup. usersId must not be
     * null.
     */
    public static boolean removeFriendIfExists(long[] usersId) {
        if (usersId.length == 1) {
            long circleId = usersId[0];
            boolean isGroupContact = AppSession.getInstance().getGroupContactMap().containsKey(circleId);
            if (isGroupContact) {
                removeGroupLocally(circleId);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on groups already in the group contact map. It refreshes the contact first and
     * then asks to add it as a friend, so the friend request uses the new name and ids. context
     * isn't read.
     */
    public static void updateGroupIfExists(long circleId, long circleCpuId,
            String circleName, Context context) {
        boolean isGroupContact = AppSession.getInstance().getGroupContactMap()
                .containsKey(circleId);
        if (isGroupContact) {
            updateGroupContact(circleId, circleCpuId, circleName);
            addFriendFromGroup(circleId);
        }
    }

    /**
     * Removes the user's member row for the group and the recommendations in which the user is the
     * recommender. Returns false in every case.
     */
    public static boolean deleteGroupRecords(Context context,
            long groupId, long userId) {
        CircleMemberDao.deleteMember(groupId, userId, context);
        GroupRecommendDao.deleteByGroupAndRecommender(groupId, userId, context);
        return false;
    }

    /**
     * Drops the group from both session maps, and only when it is a known group contact.
     */
    public static void removeGroupLocally(long circleId) {
        boolean isGroupContact = AppSession.getInstance().getGroupContactMap()
                .containsKey(circleId);
        if (isGroupContact) {
            AppSession.getInstance().removeGroupContact(circleId);
            AppSession.getInstance().contactMap.remove(circleId);
        }
    }

    /**
     * Cookie and tag are both 0 here, so no entry is registered in the contact name map for this
     * request.
     */
    public static void deleteFriend(long circleCpuId) {
        Jucore.getInstance().getClientInstance()
                .DeleteFriends(0, 0, new long[] {
                        circleCpuId
                }, 1);
    }

    /**
     * Requests the group's head image. The cookie is mapped to the fixed tag 991, which is also
     * passed as the command tag, instead of a freshly allocated tag.
     */
    public static void downloadGroupHeadImg(long circleId, int localCircleId) {
        long sn = CmdCookieAndTag.getIncCmdCookie();
        AppSession appSession = AppSession.getInstance();
        Map<Long, Integer> contactNameMap = appSession.getContactNameMap();
        contactNameMap.put(sn, 991);
        appSession.setContactNameMap(contactNameMap);

        Jucore.getInstance().getClientInstance()
                .DownloadHeadImg(sn, 991, circleId);
        CMTracer.debug("DownloadGroupHeadImg", "incCmdTag=991    circleId="
                + circleId);
    }

    /**
     * Handles only subtype 31 and ignores other subtypes. incomingGroupMessage is read before the
     * type check, so it must not be null whenever incomingMessage isn't.
     */
    public static void handleIncomingGroupMessage(Context context,
            IncomingMessage incomingMessage,
            IncomingGroupMessage incomingGroupMessage) {
        if (incomingMessage == null) {
            return;
        }

        int type = incomingMessage.msg.msgSubType;
        long groupId = incomingGroupMessage.toGroupID;
        if (type == 31) {
            // Lookup order is contactMap, then the circles in the friend requests, then the circle
            // table. The first hit records the group in contactMap, so later messages stop at this
            // first check.
            boolean contains = AppSession.getInstance().contactMap
                    .containsKey(groupId);
            if (!contains) {
                boolean isCircleIdExists = AppSession.getInstance()
                        .getFriendRequests().findCircle(groupId) == null ? false
                        : true;
                if (!isCircleIdExists) {
                    boolean exists = CircleDao.existsCircle(groupId, context);
                    if (exists) {
                        AppSession.getInstance().contactMap.put(groupId,
                                groupId);
                    } else {
                        CMTracer.info(logTag, "local groups(all) not exists this  group, need to  download,id: " + groupId);
                        boolean has = AppSession.getInstance()
                                .getGroupContactMap().containsKey(groupId);
                        // The placeholder contact, with public id 0 and an empty name, is stored
                        // before the download. A second message for the same group then finds it
                        // in the group contact map and does not start another download. The
                        // current user id is passed as the caller tag that downloadGroup keeps in
                        // extraData.
                        if (!has) {
                            // update first
                            GroupManager.updateGroupContact(groupId, 0, "");
                            // download
                            GroupManager.downloadGroup(groupId, AppSession
                                    .getInstance().getCurrentUserId());
                        }
                    }
                } else {
                    AppSession.getInstance().contactMap.put(groupId, groupId);
                }
            }
        }
    }

    /**
     * Returns true for the name "mix", or for a numeric name whose value lies strictly between the
     * fixed lower bound and the current time in milliseconds. Non-numeric names return false. A
     * numeric string too large for a long is caught, logged and yields false. name must not be
     * null, since equals is called before the try.
     */
    public static boolean isCircleMixed(String name) {
        if (name.equals(mixName)) {
            return true;
        } else {
            try {
                if (StringHelper.isNumeric(name)) {
                    CMTracer.info("GroupManager", "circle.name:" + name);
                    long nameValue = Long.valueOf(name);
                    if (nameValue > 1325350860000L
                            && nameValue < System.currentTimeMillis()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                CMTracer.info(logTag, "isCircleMixed error" + name);
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads the four bits starting at bit 42 of the id and accepts the values 2, 7, 8 and 9. For
     * example, id 2L << 42 gives 2 and returns true, while 1L << 42 gives 1 and returns false.
     */
    public static boolean isGroupId(long id) {
        long cid = ((id) >> 0x2a) & 0x0f;
        if (cid == 2 || cid == 7 || cid == 8 || cid == 9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns a stored recommendation into membership, and does nothing when there is no
     * recommendation record for the group and user. The member row is inserted, or its name column
     * is updated. The record is then sent to the group, each id in the members' data1 column gets
     * a type 21 message, and the circleRecommendDone broadcast is sent. The recommendation is
     * deleted last, after all of these steps.
     */
    public static void saveGroupJoin(long groupId, long userId, Context context) {
        CircleMemberRecord recommended = GroupRecommendDao.getByGroupAndRecommended(groupId, userId, context);
        if (recommended == null) {
            return;
        }

        // Both branches copy the same recommendation fields. The insert writes the public id, user
        // id and name, while the update rewrites only the name column, keyed by the public id.
        GroupChatInfo member = CircleMemberDao.findMember(groupId, userId, context);
        if (member == null) {
            member = new GroupChatInfo();
            member.contactKId = recommended.publicUserId;
            member.contactId = recommended.userId;
            member.localUserId = recommended.authorityId;
            member.nickname = recommended.name;
            CircleMemberDao.insertMember(groupId, member.contactKId, member.contactId, member.nickname, context);
        } else {
            member.contactKId = recommended.publicUserId;
            member.contactId = recommended.userId;
            member.localUserId = recommended.authorityId;
            member.nickname = recommended.name;
            CircleMemberDao.updateMemberData2(groupId, member.contactKId, member.nickname, context);

        }

        AppSession.getInstance().getCurrentUserId();
        GroupManager.sendGroupMessage(groupId, recommended);

        long[] data1Ids = CircleMemberDao.listData1Ids(groupId, context);
        for (long long1 : data1Ids) {
            MessageSender.sendMessageType21(long1);
        }

        BroadcastActions.sendBroadcast(BroadcastActions.circleRecommendDone, context);

        GroupRecommendDao.deleteByGroupAndRecommended(groupId, userId, context);

    }

    /**
     * Sends subtype 100 to the user id held in counterRecord.endTime. The metadata is
     * [bytesReceived, own user id, own nickname, bytesSent, own public key in Base64]. The own
     * profile must be loaded.
     */
    public static void sendProfileUpdate(CounterRecord counterRecord, Context context) {
        DtMessage msg = new DtMessage();
        msg.enumMsgType = 17;
        msg.msgSubType = 100;
        msg.msgContentLen = 0;
        msg.pUTF8_Content = null;
        msg.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();
        String pubKey = new CryptoUtil().getMyPubKeyBase64();
        UserProfile profile = AppSession.getInstance().getMyProfile();

        // ***** encode metadata ***** //
        JSONArray metaJA = new JSONArray();
        try {
            metaJA.put(0, counterRecord.bytesReceived);
            metaJA.put(1, profile.userId);
            metaJA.put(2, profile.nickName);
            metaJA.put(3, counterRecord.bytesSent);
            metaJA.put(4, pubKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String meta = metaJA.toString() + "\0";
        msg.pUTF8_Meta = meta.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;

        // ***** send message ***** //
        Jucore.getInstance().getMessageInstance()
                .SendMsgToUser(counterRecord.endTime, msg, 768);
    }
}
