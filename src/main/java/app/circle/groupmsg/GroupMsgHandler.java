/*
 * Handles incoming circle (group) control messages: each handler decodes a JSON array payload by
 * position, updates local circle, member and recommendation records, posts a circle system message
 * and a notification, and sends broadcasts so screens refresh. Control enters at handleGroupEvent,
 * which accepts only message type 17, and dispatchMessage then picks a handler by subtype. Across
 * the recommendation subtypes, a record keyed by (circleId, userId) is created as recommended or
 * invited, resent, marked joined or deleted on the reply, and deleted when the membership update
 * arrives. Outgoing commands take a fresh cookie from CmdCookieAndTag. Their context goes into
 * AppSession maps under that cookie: groupMap, the group member map and the friend name map.
 */
package app.circle.groupmsg;

import android.content.Context;
import android.os.Bundle;

import app.circle.Circle;
import app.circle.CircleList;
import app.chat3.CircleSystemMessageHelper;
import app.chat3.IncomingMessageHandler;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.db2.FriendDao;
import app.db2.GroupRecommendDao;
import app.profile.UserProfile;
import app.resources.ResourceIds3;
import app.util.CMTracer;
import app.util.DateUtil;

import crypto.CryptoUtil;

import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.nativechat.ChatKeyMessenger;

/**
 * 接收所有有关圈子的消息
 */
public abstract class GroupMsgHandler {

    /**
     * Payload is [circleId, userId, publicUserId, unused slot, publicKey]. The key is stored
     * first, and the rest runs only if the circle is in the local database. If this user created
     * the circle, it either re-syncs a user who is already a member or asks the server to add the
     * user. Otherwise it records an invitation and sends that record to the creator.
     */
    public static void handleAutoInvite(Context ctx, IncomingMessage incMsg) {
        // The raw bytes are decoded with the platform default charset. If the text is not a JSON
        // array, the JSONArray constructor throws, the catch at the end prints the trace, and
        // nothing in the store changes.
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            JSONArray ja = new JSONArray(strMsg);
            // optLong returns 0 for a missing or non-numeric slot, so a short array yields ids of
            // 0 rather than an exception. The circle lookup below then usually finds nothing.
            long circleId = ja.optLong(0);
            long userID = ja.optLong(1);
            long publicUserId = ja.optLong(2);
            // Slot 3 is read and discarded. Senders must still fill it so that the public key
            // stays at index 4.
            ja.optLong(3);
            String pubKey = ja.optString(4);
            // The key is saved before any circle check, so it is kept even when the circle is
            // unknown and the rest of the method is skipped.
            new CryptoUtil().addFriendPubKey(userID, pubKey, ctx);

            Circle circle = CircleDao.findCircle(circleId, ctx);
            long myUserId = AppSession.getInstance().getMyProfile().userId;
            if (circle != null) {
                // The branch is chosen by comparing this device's own user id with the stored
                // creator id. Only the creator sends the group-user update to the server.
                if (myUserId == circle.creatorId) {
                    GroupChatInfo localchat = CircleMemberDao.findMember(circle.circleId, userID, ctx);
                    // The user already has a local member row, so this is a re-sync: send the
                    // member list, refresh every member and re-initialise the chat key for that
                    // user alone. It then returns before any new UpdateGroupUsers command is
                    // issued.
                    if (localchat != null) {
                        long[] uids = CircleMemberDao.listData1Ids(circle.circleId, ctx);
                        // Passes the full member id list together with a one-element target array
                        // holding only the invited user, so the list goes to that user rather than
                        // to every member.
                        GroupManager.sendGroupMembers(circle.circleId, uids, null,
                                new long[]{userID});
                        // Each member id from the circle is refreshed, including the invited user
                        // when that user is already in the list.
                        for (long id : uids) {
                            FriendUpdater.refreshFriend(id);
                        }

                        ChatKeyMessenger messenger = new ChatKeyMessenger();
                        int currenId = AppSession.getInstance().getCurrentUserId();
                        // The chat key is initialised with this user as creator, and the
                        // single-element array limits delivery to the invited user.
                        messenger.initChatKey(circle.circleId, myUserId,
                                3, ctx, currenId, new long[]{userID});
                        return;
                    }

                    // Builds a single-entry contact list for the user being added. The display
                    // name is left empty because the payload carries no name.
                    Vector<GroupContact> groupContactVector = new Vector<GroupContact>();
                    GroupContact groupContact = new GroupContact();
                    groupContact.displayName = "";
                    groupContact.publicUserId = publicUserId;
                    groupContact.userID = userID;
                    groupContactVector.add(groupContact);

                    // groupId holds the public user id, userId the internal id and contactId the
                    // circle id. The entry is queued in AppSession's pending chat infos before the
                    // command is sent.
                    GroupChatInfo groupChatModel = new GroupChatInfo();
                    groupChatModel.groupId = publicUserId;
                    groupChatModel.userId = userID;
                    groupChatModel.contactId = circle.circleId;

                    AppSession.getInstance().getPendingChatInfos().add(groupChatModel);

                    // 邀请好友
                    long cookie = CmdCookieAndTag.getIncCmdCookie();
                    // Adds the one contact to circleId with a fresh cookie and the fixed tag 999.
                    // The removal array is empty. Unlike the resend paths, nothing is stored under
                    // this cookie.
                    Jucore.getInstance().getClientInstance().UpdateGroupUsers(
                            cookie,
                            999,
                            circleId, groupContactVector,
                            new long[]{}, 0);
                    CMTracer.debug("autoCircleInviteUpdateGroupUsers", "circleID = " + circleId + "groupContact.userID=" + groupContact.userID);


                } else {
                    // This user is not the creator, so it acts as recommender: it upserts a
                    // recommendation record keyed by (circleId, userID) with status INVITED, then
                    // sends that record to the creator.
                    UserProfile myProfile = AppSession.getInstance().getMyProfile();

                    CircleMemberRecord model = GroupRecommendDao.getByGroupAndRecommended(circleId,
                            userID, ctx);
                    // Both branches set the same fields. On update, fields not assigned here, such
                    // as name and read, carry over from the loaded record into what is written
                    // back.
                    if (model != null) {
                        model.circleId = circleId;
                        model.userId = userID;
                        model.publicUserId = publicUserId;
                        model.creatorId = circle.creatorId;
                        model.recommenderId = myProfile.userId;
                        model.recommenderJpushId = myProfile.publicUserId;
                        model.recommendTime = DateUtil.nowDateTime();
                        // authorityId takes the session's current user id, not a value from the
                        // payload.
                        model.authorityId = AppSession.getInstance().getCurrentUserId();
                        model.status = CircleMemberRecord.STATUS_INVITED;
                        GroupRecommendDao.update(model, ctx);
                    } else {
                        model = new CircleMemberRecord();
                        model.circleId = circleId;
                        model.userId = userID;
                        model.publicUserId = publicUserId;
                        model.creatorId = circle.creatorId;
                        model.recommenderId = myProfile.userId;
                        model.recommenderJpushId = myProfile.publicUserId;
                        model.recommendTime = DateUtil.nowDateTime();
                        model.authorityId = AppSession.getInstance().getCurrentUserId();
                        model.status = CircleMemberRecord.STATUS_INVITED;
                        GroupRecommendDao.insert(model, ctx);
                    }

                    // The creator receives the fully populated record. A friend-changed notice for
                    // the creator then lets views of that contact refresh.
                    GroupManager.sendUserMessageWithContent(circle.creatorId, model);

                    FriendUpdater.notifyFriendChanged(circle.creatorId);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes by msgSubType to one handler per value. Subtype 41 covers both member removal and
     * member addition. Subtypes not listed fall to the default and are ignored without any change.
     */
    public static void dispatchMessage(Context context, final IncomingMessage incMsg,
                                       final IJucoreServiceCallback iJucoreServiceCallback) {
        int subType = incMsg.msg.msgSubType;
        switch (subType) {
            case 100:
                handleAutoInvite(context, incMsg);
                break;
            case 41:
                handleMemberRemoval(context, incMsg);
                break;
            case 40:
                handleCircleRemoved(context, incMsg);
                break;
            case 39:
                handleHeadImgUpdate(context, incMsg);
                break;
            case 45:
                handleCircleNameUpdate(context, incMsg);
                break;
            case 46:
                handleRecommend(context, incMsg);
                break;
            case 47:
                handleRecommendReply(context, incMsg);
                break;
            case 48:
                handleInviteResend(context, incMsg);
                break;
            case 49:
                handleMemberUpdate(context, incMsg);
                break;
            case 44:
                handleExitCircle(context, incMsg);
            default:
                break;
        }
    }

    /**
     * 群删除
     *
     * @param context
     * @param incMsg
     */
    public static void handleCircleRemoved(Context context, final IncomingMessage incMsg) {
        // Payload is [circleId]. The circle is looked up in the in-memory circle list before it is
        // removed, because after removal the lookup would return null and the screen would not be
        // reopened. Removal and deleteFriend run whether or not the circle was found.
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            JSONArray ja = new JSONArray(strMsg);
            long circleId = ja.optLong(0);
            Circle circle = AppSession.getInstance().getFriendRequests().findCircle(circleId);
            AppSession.getInstance().getFriendRequests().removeCircleById(circleId);
            GroupManager.deleteFriend(circleId);

            if (circle != null) {
                // The circle screen is opened only when the circle was present in the in-memory
                // list before removal.
                IncomingMessageHandler.openCircleScreen(circleId, context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求Profile
     *
     * @param userId
     * @param circle
     * @param incMsg
     */
    public static void requestProfile(long userId, Circle circle, final IncomingMessage incMsg) {
        // Saves the target user, the circle and the original message under a fresh cookie in
        // AppSession.groupMap. DownloadProfile is then sent with the same cookie, so the pending
        // context can be found by that cookie later.
        PendingMessage pendingMessage = new PendingMessage();
        pendingMessage.chatId = userId;
        pendingMessage.chatSession = circle;
        pendingMessage.incomingMessage = incMsg;

        long cookie = CmdCookieAndTag.getIncCmdCookie();
        AppSession.getInstance().groupMap.put(cookie, pendingMessage);
        Jucore.getInstance().getClientInstance().DownloadProfile(cookie,
                990, userId);
    }

    /**
     * 退出群
     *
     * @param context
     * @param incMsg
     */
    public static void handleExitCircle(Context context, IncomingMessage incMsg) {
        // Payload is [circleId, userId]. The member row is looked up by the message sender, while
        // the record deletion below uses userId from the payload. A system message, notification
        // and refresh broadcasts are produced only when both the circle and the sender's member
        // row exist. Deleting records and broadcasting exitCircle happen after every successful
        // parse.
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            CMTracer.info("GroupMsgInManager", "exitCircle, getBeanFromJson:" + strMsg);
            JSONArray ja = new JSONArray(strMsg);
            long circleId = ja.optLong(0);
            long userId = ja.optLong(1);
            long requesterId = incMsg.fromUser.userID;
            Circle circle = CircleDao.findCircle(circleId, context);
            GroupChatInfo member = CircleMemberDao.findMember(circleId, requesterId, context);
            if (member != null && circle != null) {
                String nick = member.displayName;
                // An empty display name falls back to the member's groupId as text, for example
                // groupId 42 gives "42". A null name is passed through unchanged, because only the
                // empty string is tested.
                if ("".equals(nick)) {
                    nick = member.groupId + "";
                }
                String circleSystemMsg = context.getString(ResourceIds3.circle_member_exited, nick);
                CMTracer.debug("GroupMsgManager exitCircle", "circleSystemMsg =" + circleSystemMsg);
                // Posts the exit text in the circle's chat under the creator's id, with the
                // leaving member's groupId as the subject and type 1104.
                CircleSystemMessageHelper.sendCircleSystemMessage(circle.creatorId, circleId,
                        circle.flags,
                        circleSystemMsg, incMsg, context
                        , member.groupId, 0,
                        1104);

                GroupNotificationManager gn = GroupNotificationManager
                        .getInstance(context);
                gn.showNotification("exitCircle", circle.flags,
                        requesterId + "", member.groupId + "",
                        member.displayName,
                        3,
                        circle.creatorId + "", circleId + "", incMsg);
                // Sends the circle-specific broadcast first, then the generic message-list and
                // badge-count refreshes.
                broadcastCircleSystemMsg(circleId, context);
                BroadcastActions.sendBroadcast(BroadcastActions.updateMsg, context);
                BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, context);
            }

            // Local records for this user in this circle are removed even when no notification was
            // shown, for example when the circle row is already gone.
            GroupManager.deleteGroupRecords(context, circleId, userId);
            BroadcastActions.sendBroadcast(BroadcastActions.exitCircle, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 所有关于群的消息
     *
     * @param context
     * @param incMsg
     * @param iJucoreServiceCallback
     */
    public static void handleGroupEvent(Context context, final IncomingMessage incMsg, final IJucoreServiceCallback iJucoreServiceCallback) {
        // Any message whose type is not 17 is dropped here, so dispatchMessage only sees group
        // messages.
        int msgType = incMsg.msg.enumMsgType;
        int subType = incMsg.msg.msgSubType;
        if (msgType != 17) {
            return;
        }
        dispatchMessage(context, incMsg, iJucoreServiceCallback);
    }

    /**
     * Payload is [circleId, userId, publicUserId, recommenderId, publicKey]. The recommended
     * user's key is stored first. A recommendation is then recorded only once per (circle, user),
     * and only for a locally known circle with non-negative flags. After that the recommended
     * user's profile and head image are fetched and a system message and notification are posted.
     */
    public static void handleRecommend(Context ctx, IncomingMessage incMsg) {
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            JSONArray ja = new JSONArray(strMsg);
            long circleId = ja.optLong(0);
            long userId = ja.optLong(1);
            long publicUserId = ja.optLong(2);
            long recommenderId = ja.optLong(3);
            // A missing index 4 gives the empty string through the explicit default, and that
            // value is what gets passed to addFriendPubKeyToDb.
            String pubKey = ja.optString(4, "");
            if (pubKey != null) {
                new CryptoUtil().addFriendPubKeyToDb(userId, pubKey, ctx);
            }

            // A repeated recommendation for the same circle and user returns here, so no second
            // record, message or notification is produced.
            CircleMemberRecord existings = GroupRecommendDao.getByGroupAndRecommended(circleId, userId, ctx);
            if (existings != null) {
                return;
            }

            long createId = incMsg.fromUser.userID;
            Circle circle = CircleDao.findCircle(circleId, ctx);
            if (circle != null) {
                // With negative flags on the circle, the recommendation is ignored after the key
                // has been stored.
                if (circle.flags >= 0) {
                    // creatorId is this device's user id, recommenderId is the message sender, and
                    // recommenderJpushId is payload index 3. authorityId copies circle.flags,
                    // status is RECOMMENDED and read is 0, so the record counts as unread.
                    CircleMemberRecord model = new CircleMemberRecord();
                    model.circleId = circleId;
                    model.userId = userId;
                    model.publicUserId = publicUserId;
                    model.creatorId = AppSession.getInstance().getMyProfile().userId;
                    model.recommenderId = createId;
                    model.recommenderJpushId = recommenderId;
                    model.recommendTime = DateUtil.nowDateTime();
                    model.authorityId = circle.flags;
                    model.status = CircleMemberRecord.STATUS_RECOMMENDED;
                    model.read = 0;
                    GroupRecommendDao.insert(model, ctx);

                    long icookie = CmdCookieAndTag.getIncCmdCookie();
                    AppSession appCenter = AppSession.getInstance();
                    // Profile download uses a fresh cookie and tag 995. The head image request
                    // passes circle.flags in its first position and tag 994.
                    Jucore.getInstance().getClientInstance().DownloadProfile(icookie,
                            995, userId);

                    Jucore.getInstance().getClientInstance().DownloadHeadImg(
                            circle.flags,
                            994,
                            userId);

                    Friend requester = FriendDao.getFriendByUserId(createId, ctx);
                    Friend recommended = FriendDao.getFriendByUserId(userId, ctx);
                    String requesterName;
                    String requesterKID;
                    // The requester's name is resolved from the friends table, then from the
                    // circle member row, and finally from payload index 3 with KID "0". With no
                    // friend or member row and recommenderId 77, the name becomes "77".
                    if (requester != null) {
                        requesterName = requester.getName();
                        requesterKID = requester.kID + "";
                    } else {
                        GroupChatInfo member = CircleMemberDao.findMember(circleId, createId, ctx);
                        if (member != null) {
                            requesterName = member.displayName;
                            requesterKID = member.groupId + "";
                        } else {
                            requesterName = recommenderId + "";
                            requesterKID = 0 + "";
                        }
                    }
                    String recommendedName;
                    // Without a friend row, the recommended user is shown by the public user id
                    // from the payload.
                    if (recommended != null) {
                        recommendedName = recommended.getName();
                    } else {
                        recommendedName = publicUserId + "";
                    }

                    String circleSystemMsg = ctx.getString(ResourceIds3.circle_member_recommended,
                            requesterName, recommendedName);
                    // The system message is filed under this device's own user id as the circle
                    // creator.
                    long circleCreateId = appCenter.getMyProfile().userId;
                    CMTracer.debug("GroupMsgManager recommend",
                            "circleSystemMsg =" + circleSystemMsg);
                    // Carries the recommender id and the recommended user's public id, with
                    // message type 1103.
                    CircleSystemMessageHelper.sendCircleSystemMessage(circleCreateId, circleId,
                            circle.flags,
                            circleSystemMsg, incMsg, ctx,
                            recommenderId, publicUserId,
                            1103);

                    GroupNotificationManager gn = GroupNotificationManager
                            .getInstance(ctx);
                    gn.showNotification("recommend", circle.flags,
                            createId + "", requesterKID, requesterName,
                            3,
                            circleCreateId + "", circleId + "", incMsg);
                    // UI refresh broadcasts follow the insert, so listeners read the new record.
                    broadcastCircleSystemMsg(circleId, ctx);
                    BroadcastActions.sendBroadcast(BroadcastActions.updateMsg, ctx);
                    BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, ctx);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();


        }
    }

    /**
     * 重发邀请
     *
     * @param circleId
     * @param userId
     * @param ctx
     */
    public static void resendGroupUpdate(long circleId, long userId, Context ctx) {
        // Re-sends an invitation for a stored recommendation and does nothing if none exists. It
        // first resends the chat key to the recommended user, using the record's creator and
        // authority, and then repeats the UpdateGroupUsers request.
        CircleMemberRecord model = GroupRecommendDao.getByGroupAndRecommended(circleId, userId, ctx);
        if (model == null) {
            return;
        }

        ChatKeyMessenger messenger = new ChatKeyMessenger();
        messenger.resendChatKey(circleId, model.creatorId, 3, ctx, model.authorityId, new long[]{model.userId});

        // The contact entry is built from the stored record, so it carries the saved name rather
        // than an empty one.
        Vector<GroupContact> groupContactVector = new Vector<GroupContact>();
        GroupContact groupContact = new GroupContact();
        groupContact.displayName = model.name;
        groupContact.publicUserId = model.publicUserId;
        groupContact.userID = model.userId;
        groupContactVector.add(groupContact);

        // 邀请推荐人
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        // The cookie and tag are recorded before the command is sent. The group member map stores
        // cookie to tag, and the friend name map stores cookie and tag concatenated to
        // "circleId,userId". For example, cookie 12, tag 7, circle 5 and user 9 give key "127" and
        // value "5,9".
        int tag = CmdCookieAndTag.getIncCmdTag();
        AppSession appCenter = AppSession.getInstance();
        Map<Long, Integer> groupMembers = appCenter.getGroupMembers();
        groupMembers.put(cookie, tag);
        // The updated group member map is written back through setContactNameMap, and the friend
        // name map through setFriendNameMap.
        appCenter.setContactNameMap(groupMembers);
        Map<String, String> friendsMap = appCenter.getFriendNameMap();
        String key = cookie + "" + tag;
        String value = circleId + "," + userId;
        friendsMap.put(key, value);
        appCenter.setFriendNameMap(friendsMap);
        Jucore.getInstance().getClientInstance().UpdateGroupUsers(cookie,
                tag, circleId, groupContactVector,
                new long[]{}, 0);
    }

    /**
     * 更新成员列表
     *
     * @param ctx
     * @param incMsg
     */
    public static void handleMemberUpdate(Context ctx, IncomingMessage incMsg) {
        // Payload is [circleId, userId, publicUserId, recommenderId, recommendedIntId], read out
        // of index order here. There are three cases. If a local recommendation record exists, it
        // is consumed. If not and this device is the added user, it joins. Otherwise it reports
        // another member's addition. circleType is assigned on every path and then used to
        // re-download the circle.
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            JSONArray ja = new JSONArray(strMsg);
            long circleId = ja.optLong(0);
            long recommenderId = ja.optLong(3);
            long publicUserId = ja.optLong(2);
            long userId = ja.optLong(1);
            long recommendedIntId = ja.optLong(4);

            long myUserId = AppSession.getInstance().getMyProfile().userId;

            CircleMemberRecord localChat = GroupRecommendDao.getByGroupAndRecommended(circleId, userId, ctx);
            String circleSystemMsg;

            int circleType;
            // A stored record means this device tracked the recommendation, so the record is
            // consumed and an acceptance message is shown.
            if (localChat != null) {
                long inviterId = incMsg.fromUser.userID;
                // The authority is copied from the record before the record is deleted on the next
                // step.
                circleType = localChat.authorityId;

                GroupRecommendDao.deleteByGroupAndRecommended(circleId, userId, ctx);

                Friend requester = FriendDao.getFriendByUserId(inviterId, ctx);
                String requesterName;
                String requesterKID;
                if (requester != null) {
                    requesterName = requester.getName();
                    requesterKID = requester.kID + "";
                } else {
                    // Without a friend row, the requester is labelled with payload index 4 and KID
                    // "0", the same fallback the recommended name uses.
                    requesterName = recommendedIntId + "";
                    requesterKID = 0 + "";
                }
                Friend recommended = FriendDao.getFriendByUserId(userId, ctx);
                String recomendedName;
                long recommendedKID = 0;
                if (recommended != null) {
                    recomendedName = recommended.getName();
                    recommendedKID = recommended.kID;
                } else {
                    recomendedName = recommendedIntId + "";
                }

                circleSystemMsg = ctx.getString(ResourceIds3.
                        circle_recommend_accepted, requesterName, recomendedName);
                CMTracer.debug("GroupMsgManager updateMember",
                        "circleSystemMsg =" + circleSystemMsg);
                // Filed under the sender's id with the recommended friend's KID, or 0 if the
                // recommended user is not a friend, and type 1102.
                CircleSystemMessageHelper.sendCircleSystemMessage(inviterId, circleId, circleType,
                        circleSystemMsg,
                        incMsg, ctx, recommendedKID, 0, 1102);
                GroupNotificationManager gn = GroupNotificationManager
                        .getInstance(ctx);
                gn.showNotification("recommendDone", circleType,
                        inviterId + "", requesterKID, requesterName,
                        3,
                        "0", circleId + "", incMsg);

                broadcastCircleSystemMsg(circleId, ctx);
                BroadcastActions.sendBroadcast(BroadcastActions.updateMsg, ctx);
                BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, ctx);
            } else {
                // 被推荐者是本人
                if (myUserId == userId) {
                    // The authority comes from the recommender's friend row, or the session's
                    // current user id when that row is missing.
                    int authorityId = 0;
                    Friend f = FriendDao.getFriendByUserId(recommenderId, ctx);
                    if (f != null) {
                        authorityId = f.authorityId;
                    } else {
                        authorityId = AppSession.getInstance()
                                .getCurrentUserId();
                    }
                    circleType = authorityId;

                    // A new AES key is rotated for the circle, with circleId passed in both id
                    // positions and the derived authority.
                    new CryptoUtil().rotateAESKey(circleId, circleId,
                            3,
                            authorityId, ctx);

                    long inviterId = incMsg.fromUser.userID;
                    // Holds either the public user id as a long or the recommender's name as a
                    // String. Both are handed to getString as the format argument.
                    Object userid;
                    Friend friend = FriendDao.getFriendByUserId(recommenderId, ctx);
                    if (friend == null) {
                        userid = publicUserId;
                    } else {
                        userid = friend.getName();
                    }
                    circleSystemMsg = ctx.getString(
                            ResourceIds3.circle_you_joined,
                            userid);
                    CMTracer.debug("GroupMsgManager recommendDone",
                            "circleSystemMsg =" + circleSystemMsg);

                    // Notification fields default to KID "0" and an empty name when the
                    // recommender is not a friend.
                    String friendKId = "0";
                    String friendName = "";
                    if (friend != null) {
                        friendKId = friend.kID + "";
                        friendName = friend.getName();
                    }

                    // The subject id is the recommender friend's KID, or the payload's public user
                    // id when there is no friend row.
                    CircleSystemMessageHelper.sendCircleSystemMessage(inviterId, circleId,
                            authorityId,
                            circleSystemMsg, incMsg, ctx,
                            friend == null ? publicUserId : friend.kID, 0,
                            1101);

                    GroupNotificationManager gn = GroupNotificationManager
                            .getInstance(ctx);
                    gn.showNotification("recommendDone", authorityId,
                            inviterId + "", friendKId + "", friendName,
                            3,
                            "0", circleId + "", incMsg);

                    broadcastCircleSystemMsg(circleId, ctx);
                    BroadcastActions.sendBroadcast(BroadcastActions.updateMsg, ctx);
                    BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, ctx);

                } else {
                    long inviterId = incMsg.fromUser.userID;
                    String inviterName = null;
                    String inviterKId = null;
                    // circleType comes from the local circle's flags. Without a circle it comes
                    // from the sender's friend authority, and without that from the session's
                    // current user id.
                    Circle circle = CircleDao.findCircle(circleId, ctx);
                    if (circle != null) {
                        circleType = circle.flags;
                    } else {
                        Friend requester = FriendDao.getFriendByUserId(inviterId, ctx);
                        if (requester != null) {
                            circleType = requester.authorityId;
                        } else {
                            circleType = AppSession.getInstance()
                                    .getCurrentUserId();
                        }
                    }

                    // The inviter's display fields come from the friends table, then the circle
                    // member row, else "0" and an empty name.
                    Friend requester = FriendDao.getFriendByUserId(inviterId, ctx);
                    if (requester != null) {
                        inviterKId = requester.kID + "";
                        inviterName = requester.getName();
                    } else {
                        GroupChatInfo member = CircleMemberDao.findMember(circleId, inviterId, ctx);
                        if (member != null) {
                            inviterKId = member.groupId + "";
                            inviterName = member.displayName;
                        } else {
                            inviterKId = "0";
                            inviterName = "";
                        }
                    }

                    // The system message text is left empty. It is filed with payload index 4 as
                    // subject id and type 1102.
                    circleSystemMsg = "";
                    CircleSystemMessageHelper.sendCircleSystemMessage(inviterId, circleId,
                            circleType,
                            circleSystemMsg, incMsg, ctx, recommendedIntId, 0,
                            1102);

                    GroupNotificationManager gn = GroupNotificationManager
                            .getInstance(ctx);
                    gn.showNotification("updateMember", circleType,
                            inviterId + "", inviterKId + "", inviterName,
                            3,
                            inviterId + "", circleId + "", incMsg);
                    broadcastCircleSystemMsg(circleId, ctx);
                    BroadcastActions.sendBroadcast(BroadcastActions.updateMsg, ctx);
                    BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, ctx);
                }
            }

            // Runs after all three branches, so the circle is always re-fetched with the authority
            // chosen above.
            GroupManager.downloadGroup(circleId, circleType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重发邀请
     * @param ctx
     * @param incMsg
     */
    public static void handleInviteResend(Context ctx, IncomingMessage incMsg) {
        // Payload is [circleId, userId]. It repeats the UpdateGroupUsers request for a stored
        // recommendation, with the same cookie and tag bookkeeping as resendGroupUpdate, but does
        // not resend the chat key. It returns silently when no record exists.
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            JSONArray ja = new JSONArray(strMsg);
            long circleId = ja.optLong(0);
            long userId = ja.optLong(1);

            CircleMemberRecord model = GroupRecommendDao.getByGroupAndRecommended(circleId, userId, ctx);
            if (model == null) {
                return;
            }

            Vector<GroupContact> groupContactVector = new Vector<GroupContact>();
            GroupContact groupContact = new GroupContact();
            groupContact.displayName = model.name;
            groupContact.publicUserId = model.publicUserId;
            groupContact.userID = model.userId;
            groupContactVector.add(groupContact);

            // 邀请推荐人
            long cookie = CmdCookieAndTag.getIncCmdCookie();
            int tag = CmdCookieAndTag.getIncCmdTag();
            AppSession appCenter = AppSession.getInstance();
            Map<Long, Integer> groupMembers = appCenter.getGroupMembers();
            groupMembers.put(cookie, tag);
            appCenter.setContactNameMap(groupMembers);
            Map<String, String> friendsMap = appCenter
                    .getFriendNameMap();
            String key = cookie + "" + tag;
            String value = circleId + "," + userId;
            friendsMap.put(key, value);
            appCenter.setFriendNameMap(friendsMap);
            Jucore.getInstance().getClientInstance().UpdateGroupUsers(cookie,
                    tag, circleId, groupContactVector,
                    new long[]{}, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 邀请
     * @param ctx
     * @param incMsg
     */
    public static void handleRecommendReply(Context ctx, IncomingMessage incMsg) {
        // Payload is [circleId, userId, status]. It acts only when a recommendation record exists.
        // An accepted status resends the chat key, marks the record joined and sends it to the
        // creator. A rejected status deletes the record. Any other status leaves everything
        // unchanged.
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            JSONArray ja = new JSONArray(strMsg);
            long circleId = ja.optLong(0);
            long userId = ja.optLong(1);
            // optInt returns 0 for a missing or non-numeric slot, so such a payload is treated as
            // whichever status constant, if any, equals 0.
            int status = ja.optInt(2);

            CircleMemberRecord model = GroupRecommendDao.getByGroupAndRecommended(circleId, userId, ctx);
            if (model != null) {
                if (status == CircleMemberRecord.STATUS_ACCEPTED) {
                    ChatKeyMessenger messenger = new ChatKeyMessenger();
                    messenger.resendChatKey(circleId, model.creatorId, 3, ctx, model.authorityId, new long[]{model.userId});

                    // The status is saved before sendMemberInvite, so the creator receives the
                    // record already marked JOINED.
                    model.status = CircleMemberRecord.STATUS_JOINED;
                    GroupRecommendDao.update(model, ctx);
                    GroupManager.sendMemberInvite(model.creatorId, model);

                    // This id is the message sender. Below it is used as the accepting friend,
                    // while userId from the payload is the recommended user.
                    long recommendedIntId = incMsg.fromUser.userID;

                    Friend friend = FriendDao.getFriendByUserId(recommendedIntId, ctx);
                    Friend recommended = FriendDao.getFriendByUserId(userId, ctx);
                    // The acceptance message and notification appear only when both the sender and
                    // the recommended user are in the friends table. The status change above
                    // happens either way.
                    if (friend != null && recommended != null) {
                        String circleSystemMsg = ctx.getString(
                                ResourceIds3.circle_recommend_accepted,
                                friend.getName(), recommended
                                .getName());
                        CMTracer.debug("GroupMsgManager recommendreply",
                                "circleSystemMsg =" + circleSystemMsg);

                        CircleSystemMessageHelper.sendCircleSystemMessage(recommendedIntId, circleId,
                                friend.authorityId,
                                circleSystemMsg, incMsg, ctx, friend.kID, recommended.kID,
                                1102);

                        GroupNotificationManager gn = GroupNotificationManager
                                .getInstance(ctx);
                        gn.showNotification("recommendreply",
                                friend.authorityId, recommendedIntId + "", friend.kID + "",
                                friend.getName(), 3,
                                recommendedIntId + "", circleId + "", incMsg);

                        broadcastCircleSystemMsg(circleId, ctx);
                        BroadcastActions.sendBroadcast(BroadcastActions.updateMsg, ctx);
                        BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, ctx);
                    }
                } else if (status == CircleMemberRecord.STATUS_REJECTED) {
                    // A rejection removes the record outright and signals circleRecommendDone
                    // instead of posting a system message.
                    GroupRecommendDao.deleteByGroupAndRecommended(circleId, userId, ctx);
                    BroadcastActions.sendBroadcast(
                            BroadcastActions.circleRecommendDone, ctx);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 广播系统消息
     * @param circleId
     * @param context
     */
    public static void broadcastCircleSystemMsg(long circleId, Context context) {
        // Sends a circle-scoped broadcast with the circle id under the "circleId" extra, so
        // listeners can tell which circle changed.
        Bundle bundle = new Bundle();
        bundle.putLong("circleId", circleId);
        BroadcastActions.sendBroadcastWithBundle(
                "action_circle_system_msg", context, bundle);
    }

    /**
     * 更新群头像
     * @param context
     * @param incMsg
     */
    public static void handleHeadImgUpdate(Context context, IncomingMessage incMsg) {
        // Payload is [circleId]. The authority comes from the sender's friend row, or the
        // session's current user id when there is none. Then only the circle's head image is
        // downloaded again.
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            CMTracer.info("GroupMsgInManager", "updateCircleHeadImg, getBeanFromJson:" + strMsg);
            JSONArray ja = new JSONArray(strMsg);
            long circleId = ja.optLong(0);

            int authorityId = 0;
            Friend friend = FriendDao.getFriendByUserId(incMsg.fromUser.userID, context);
            if (friend != null) {
                authorityId = friend.authorityId;
            } else {
                authorityId = AppSession.getInstance().getCurrentUserId();
            }
            GroupManager.downloadGroupHeadImg(circleId, authorityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新群名称
     * @param context
     * @param incMsg
     */
    public static void handleCircleNameUpdate(Context context, IncomingMessage incMsg) {
        // Payload is [circleId]. The authority is chosen the same way as for head image updates,
        // but the whole circle is downloaded again to pick up the new name.
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            CMTracer.info("GroupMsgInManager", "updateCircleName, getBeanFromJson:" + strMsg);
            JSONArray ja = new JSONArray(strMsg);
            long circleId = ja.optLong(0);

            int authorityId = 0;
            Friend friend = FriendDao.getFriendByUserId(incMsg.fromUser.userID, context);
            if (friend != null) {
                authorityId = friend.authorityId;
            } else {
                authorityId = AppSession
                        .getInstance().getCurrentUserId();
            }
            GroupManager.downloadGroup(circleId, authorityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新群成员(添加|删除)
     * @param context
     * @param incMsg
     */
    public static void handleMemberRemoval(Context context, IncomingMessage incMsg) {
        // Payload is [circleId, removedUserIds, addedUserIds], and the sender is the one who
        // changed membership. When the removal array is non-empty, additions are ignored.
        // Otherwise a non-empty addition array is processed. With both arrays missing or empty
        // nothing happens.
        AppSession appCenter = AppSession.getInstance();
        String strMsg = new String(incMsg.msg.pUTF8_Meta);
        try {
            CMTracer.info("GroupMsgInManager", "updateMember, getBeanFromJson:" + strMsg);
            JSONArray ja = new JSONArray(strMsg);
            long circleId = ja.optLong(0);
            // optJSONArray returns null when a slot is absent or not an array, which the length
            // checks below treat as empty.
            JSONArray ja1 = ja.optJSONArray(1);
            JSONArray ja2 = ja.optJSONArray(2);
            long userId = incMsg.fromUser.userID;
            int circleType;
            // Removals are processed only for a circle known locally. Without it the loop is
            // skipped and, because removeCircle stays null, no exitCircle broadcast is sent.
            if (ja1 != null && ja1.length() > 0) {
                long myUserId = AppSession.getInstance().loginProfile.userId;
                Circle circle = CircleDao.findCircle(circleId, context);
                boolean isExitCurrentCircle = false;
                Circle removeCircle = null;
                if (circle != null) {
                    circleType = circle.flags;
                    int loginUserId = appCenter.getCurrentUserId();
                    CircleList circles = appCenter.getFriendRequests();
                    // The in-memory circle is captured only when the circle's flags equal the
                    // session's current user id. That capture decides the exitCircle broadcast
                    // after the loop.
                    if (circleType == loginUserId) {
                        removeCircle = circles
                                .findCircle(circleId);
                    }
                    for (int i = 0; i < ja1.length(); i++) {
                        long deletedUserId = ja1.optLong(i);
                        // If this user is among those removed, the circle leaves the in-memory
                        // list, its screen opens and the loop stops. Later ids are skipped. For
                        // [5, [8, me, 9]], user 8 is processed and user 9 is not.
                        if (myUserId == deletedUserId) {

                            circles.removeCircleById(circleId);
                            IncomingMessageHandler.openCircleScreen(circleId, context);
                            isExitCurrentCircle = true;
                            break;
                        }
                        // The removed member's name and id come from the friends table, then the
                        // member row, else an empty name and id 0.
                        Friend friend = FriendDao.getFriendByUserId(deletedUserId, context);
                        String deletedMemberName = "";
                        long deletedMemberId = 0;
                        if (friend != null) {
                            deletedMemberName = friend.getName();
                            deletedMemberId = friend.kID;
                        } else {
                            // This lookup must run before deleteMember at the end of the
                            // iteration, or the name would no longer be found.
                            GroupChatInfo member = CircleMemberDao.findMember(circleId, deletedUserId, context);

                            if (member != null) {
                                deletedMemberName = member.displayName;
                                deletedMemberId = member.groupId;
                            }
                        }

                        String circleSystemMsg = context.getString(
                                ResourceIds3.circle_member_deleted,
                                deletedMemberName);
                        CMTracer.debug("GroupMsgManager DeleteMember",
                                "circleSystemMsg =" + circleSystemMsg);

                        // Filed under the remover's id with the removed member's id and type 1104,
                        // once per removed user.
                        CircleSystemMessageHelper.sendCircleSystemMessage(userId, circleId, circleType,
                                circleSystemMsg, incMsg, context, deletedMemberId, 0,
                                1104);


                        // show notification
                        GroupChatInfo member = CircleMemberDao.findMember(circleId, userId, context);
                        String inviterName = "";
                        String inviterKId = "";
                        if (member != null) {
                            inviterName = member.displayName;
                            inviterKId = member.groupId + "";
                        }

                        GroupNotificationManager gn = GroupNotificationManager
                                .getInstance(context);
                        gn.showNotification("updateMember", circleType,
                                userId + "", inviterKId + "", inviterName,
                                3,
                                userId + "", circleId + "", incMsg);

                        broadcastCircleSystemMsg(circleId, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.updateMsg, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, context);

                        // 删除数据库
                        CircleMemberDao.deleteMember(circleId, deletedUserId, context);
                    }
                }

                // The broadcast is sent only when this user stayed in the circle and the circle
                // was captured under the flags condition above.
                if (!isExitCurrentCircle && removeCircle != null) {
                    BroadcastActions.sendBroadcast(BroadcastActions.exitCircle, context);
                }
            } else if (ja2 != null && ja2.length() > 0) {
                // The authority comes from the circle's flags. Without a circle it comes from the
                // sender's friend authority, and when that is 0 or less, from the current user id.
                int authorityId = 0;
                Circle circle = CircleDao.findCircle(circleId, context);
                if (circle != null) {
                    authorityId = circle.flags;
                } else {
                    authorityId = FriendDao
                            .getFriendAuthorityId(
                                    userId, context);
                    if (authorityId <= 0) {
                        authorityId = appCenter
                                .getCurrentUserId();
                    }
                }
                long myUserId = AppSession.getInstance().loginProfile.userId;
                for (int i = 0; i < ja2.length(); i++) {

                    long addedUserId = ja2.optLong(i);

                    // When the circle is unknown and this user is the one added, a "you were
                    // added" message appears only if the sender is a friend. Other added ids are
                    // ignored while the circle is unknown.
                    if (circle == null && myUserId == addedUserId) {
                        Friend friend = FriendDao.getFriendByUserId(userId, context);
                        if (friend != null) {
                            String circleSystemMsg = context.getString(
                                    ResourceIds3.circle_you_added,
                                    friend.getName());
                            CMTracer.debug("GroupMsgManager updateMember",
                                    "circleSystemMsg =" + circleSystemMsg);


                            CircleSystemMessageHelper.sendCircleSystemMessage(userId, circleId,
                                    authorityId, circleSystemMsg, incMsg, context, friend.kID, 0,
                                    1101);

                            // show notification
                            GroupNotificationManager gn = GroupNotificationManager
                                    .getInstance(context);
                            gn.showNotification("updateMember", authorityId,
                                    userId + "", friend.kID + "",
                                    friend.getName(),
                                    3,
                                    userId + "", circleId + "", incMsg);
                            broadcastCircleSystemMsg(circleId, context);
                            BroadcastActions.sendBroadcast(BroadcastActions.updateMsg,
                                    context);
                            BroadcastActions.sendBroadcast(
                                    BroadcastActions.updateBottomCount, context);
                        }
                    } else {
                        // For a known circle, an added user without a friend row gets a profile
                        // request, so the message is deferred. A known friend gets an empty system
                        // message plus a notification naming the creator's member row, and both
                        // are skipped when that row is missing.
                        if (circle != null) {
                            Friend friend = FriendDao.getFriendByUserId(addedUserId, context);
                            if (friend == null) {
                                requestProfile(addedUserId, circle, incMsg);
                            } else {
                                GroupChatInfo member = CircleMemberDao.findMemberByData1(
                                        circle.creatorId, context);
                                if (member != null) {

                                    CircleSystemMessageHelper.sendCircleSystemMessage(circle.creatorId, circleId,
                                            authorityId, "", incMsg, context, friend.kID, 0,
                                            1102);

                                    // show notification
                                    GroupNotificationManager gn = GroupNotificationManager
                                            .getInstance(context);
                                    gn.showNotification("updateMember", authorityId,
                                            member.userId + "", member.groupId + "", member.displayName,
                                            3,
                                            member.userId + "", circleId + "", incMsg);
                                    broadcastCircleSystemMsg(circleId, context);
                                }
                            }

                        }

                    }
                }
                // Runs once after the loop whatever happened per user, followed by a full circle
                // download with the authority chosen above.
                GroupManager.updateGroupContact(circleId, 0, "");

                // sync group info
                GroupManager.downloadGroup(circleId, authorityId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
