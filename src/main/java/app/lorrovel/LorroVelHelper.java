/*
 * Compares the server's friend-list and profile version codes with the stored profile and requests
 * downloads when they differ. It also reconciles a downloaded friend list with the cached owned
 * friends: new keyed friends are stored and invited, keys are refreshed, circles and groups are
 * downloaded, and cached friends absent from the download are removed. onLogin runs syncVersions
 * and then fetchMissingProfiles. handleFriendList takes the server's friend-list response.
 * sendPendingMessages flushes the session's queued items.
 */
package app.lorrovel;

import android.content.Context;

import app.circle.Circle;
import app.circle.FriendList;
import app.circle.InviteMessageSender;
import app.circle.groupmsg.GroupManager;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.CircleDao;
import app.db2.GroupRecommendDao;
import app.db2.SettingDao;
import app.outbox.PendingMessage;
import app.profile.UserProfile;
import app.util.CMTracer;
import app.util.StringHelper;
import crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Friend;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;

/*
 * Keeps the local friend list, profile and head image in sync with the server.
 */
public abstract class LorroVelHelper {

    /**
     * Here userProfile.profileVersion holds the local friend-list version and profileVersionCode
     * holds the local profile version. Example: local friend version 5 with server 6 stores 6 and
     * downloads the list when hasPubKey is set; local profile 3 with server 3 sends no profile
     * request. The profile is written to the database only when at least one code differs.
     */
    public static void syncVersions(final int profileVersionCode, final int friendVersionCode, final boolean hasPubKey,
            Context context) {
        IClientInstanceBase clientInstance = Jucore.getInstance().getClientInstance();

        UserProfile userProfile = AppSession.getInstance().getMyProfile();
        int localFriendVersionCode = userProfile.profileVersion;
        int localProfileVersionCode = userProfile.profileVersionCode;

        // Even with matching friend versions, one friend-list download happens while the circle
        // public-id flag is unset; saving the flag keeps it to a single time.
        if (localFriendVersionCode == friendVersionCode) {
            if (!SettingDao.isSettingTrue(AppPreferences.hasGetCirclePublicIdKey, context)) {
                clientInstance.DownloadFriendList(0, 0, true);
                SettingDao.saveBooleanSetting(AppPreferences.hasGetCirclePublicIdKey, true, context);
            }
        }

        // Nothing differs, so the method returns without writing to the database.
        if (localFriendVersionCode == friendVersionCode && localProfileVersionCode == profileVersionCode) {
            return;
        }
        if (friendVersionCode != localFriendVersionCode) {
            userProfile.profileVersion = friendVersionCode;
            CMTracer.info("compareVersionCode", "localFriendVersionCode:" + localFriendVersionCode
                    + "serverFriendVersionCode:" + friendVersionCode);

            // The new version is recorded even when hasPubKey is false and no download is
            // requested.
            if (hasPubKey) {
                clientInstance.DownloadFriendList(0, 0, true);
            }
        }

        if (profileVersionCode != localProfileVersionCode) {
            userProfile.profileVersionCode = profileVersionCode;

            // The profile is requested only when the session profile is not verified, but the head
            // image is requested on every profile version change.
            if (!AppSession.getInstance().myProfile.verified) {
                requestProfile(context, userProfile.userId);
            }

            // Download head img
            requestHeadImage(context, userProfile.userId);
        }
        // Persists whichever version codes were updated above.
        userProfile.updateProfileToDb(context);
    }

    /**
     * handle server response for update friend list
     *
     * @param response
     */
    public static void handleFriendList(DownloadFriendListResponse response, Context context) {
        // Updates the cached owned-friend list in place. Every valid entry that is not a circle or
        // group is copied into transientFriendList, and afterwards any cached friend not contained
        // in it is removed. A null response or a null list leaves the cache untouched.
        FriendList nativeFriendList = AppSession.getInstance().getOwnedFriends();
        FriendList transientFriendList = new FriendList();

        // Keyed by kID as a string, so among cached entries that share a kID, only the last one
        // seen is queued for removal.
        HashMap<String, ws.cysano.im.model.friends.Friend> deletedFriendList =
                new HashMap<String, ws.cysano.im.model.friends.Friend>();
        FriendList inCallFriendList = AppSession.getInstance().getOtherFriends();
        int authorityId = AppSession.getInstance().getCurrentUserId();

        if (response != null && response.frends != null) {
            CMTracer.info("downloadFriendListResponse", "old friends number : " + response.frends.size());
            IClientInstanceBase clientInstance = Jucore.getInstance().getClientInstance();

            CryptoUtil me = new CryptoUtil();
            for (Object ofriend : response.frends) {
                Friend friend = (Friend) ofriend;
                CMTracer.info("downloadFriendListResponse-->",
                        "; getFlag:" + friend.flag + " getFriendId: " + friend.userId + "; getPublicUserId:"
                                + friend.publicUserID + "; getFriendName:" + friend.displayName + "; getFriendType:"
                                + friend.type + "; getFriendPublicKey:" + friend.publicKey);
                // skip invalid user ids
                if (friend.userId <= 0) {
                    continue;
                }
                ws.cysano.im.model.friends.Friend webUserInDb = nativeFriendList.getByUserId(friend.userId);
                ws.cysano.im.model.friends.Friend friendInCall = inCallFriendList.getByUserId(friend.userId);
                // Reset for each entry so a previous circle's flags do not carry over to the next
                // download.
                authorityId = AppSession.getInstance().getCurrentUserId();

                // Entries with type 1 or higher are downloaded as groups unless the name marks a
                // mixed circle, and they never reach transientFriendList.
                if (friend.type >= 1) {
                    if (!GroupManager.isCircleMixed(friend.displayName)) {
                        Circle dbCircle = CircleDao.findCircle(friend.userId, context);
                        if (dbCircle != null) {
                            authorityId = dbCircle.flags;
                        }
                        GroupManager.downloadGroup(friend.userId, authorityId);
                    }
                } else {
                    // handle group
                    if (GroupManager.isGroupId(friend.userId)) {
                        // A group id with type 0 or below gets the same group handling, and
                        // continue keeps it out of transientFriendList as well.
                        if (!GroupManager.isCircleMixed(friend.displayName)) {
                            Circle dbCircle = CircleDao.findCircle(friend.userId, context);
                            if (dbCircle != null) {
                                authorityId = dbCircle.flags;
                            }
                            GroupManager.downloadGroup(friend.userId, authorityId);
                        }
                        continue;
                    }

                    // Users already in the other-friends list skip the add, key and version steps,
                    // but they still reach transientFriendList below.
                    if (friendInCall == null) {
                        if (webUserInDb == null) {
                            // A new user is stored only with a non-empty public key and a type
                            // other than -1. The user is then sent a reinstall invite, written to
                            // the database and cache, and given a stored key if none exists yet.
                            if (!StringHelper.isEmpty(friend.publicKey) && friend.type != -1) {
                                CMTracer.info("downloadFriendListResponse", "a downloaded friend need to be added!");
                                InviteMessageSender.sendReinstallInvite(friend.userId, context);

                                webUserInDb = new ws.cysano.im.model.friends.Friend();
                                webUserInDb.nickName = friend.displayName;
                                webUserInDb.kID = friend.publicUserID;
                                webUserInDb.userId = friend.userId;
                                webUserInDb.authorityId = AppSession.getInstance().getCurrentUserId();
                                CMTracer.info("downloadFriendListResponse",
                                        "add to db" + webUserInDb.nickName + " authorityId:" + webUserInDb.authorityId
                                                + "nickNamr:" + webUserInDb.nickName + "kexinID:" + webUserInDb.kID
                                                + "userID:" + webUserInDb.userId);
                                webUserInDb.writeDb(context);
                                nativeFriendList.addFriendToCache(webUserInDb);
                                // insert local public key
                                if (!me.hasFriendPubKey(webUserInDb.userId)) {
                                    me.addFriendPubKey(webUserInDb.userId, friend.publicKey, context);
                                }
                            } else {
                                CMTracer.info("downloadFriendListResponse",
                                        "a downloaded friend has no public Key or is invalid!");
                            }
                        } else if (!StringHelper.isEmpty(friend.publicKey)) {
                            // For a known friend with a key from the server, any stored key is
                            // removed first so the server's key replaces it.
                            if (me.hasFriendPubKey(webUserInDb.userId)) {
                                me.removeFriendPubKey(webUserInDb.userId, context);
                            }
                            me.addFriendPubKey(webUserInDb.userId, friend.publicKey, context);
                        }

                        if (webUserInDb != null) {
                            /**
                             *  16 bits profile version code
                             *  16 bits friend head img version code
                             */
                            // 高位为头像版本
                            int serverProfileVersionCode = friend.profileVersionCode >> 16;
                            //低位为Profile版本
                            int serverVersionCode = 65535 & friend.profileVersionCode;
                            // 高位为头像版本
                            int localProfileVersionCode = webUserInDb.profileVersionCode >> 16;
                            //低位为Profile版本
                            int localVersionCode = 65535 & webUserInDb.profileVersionCode;
                            // Example: server 0x00030005 gives head-image version 3 and profile
                            // version 5; local 0x00020005 gives 2 and 5, so only the head image is
                            // downloaded.
                            if (serverProfileVersionCode > localProfileVersionCode) {
                                // Download head img
                                clientInstance.DownloadHeadImg(0, 0, friend.userId);
                            }
                            if (serverVersionCode > localVersionCode) {
                                // Download profile
                                clientInstance.DownloadProfile(0, 0, friend.userId);
                            }
                        }
                    }

                    // A fresh object is added for every entry reaching this point, including users
                    // without a key or with type -1, so those are kept rather than deleted from
                    // the cache.
                    webUserInDb = new ws.cysano.im.model.friends.Friend();
                    webUserInDb.nickName = friend.displayName;
                    webUserInDb.kID = friend.publicUserID;
                    webUserInDb.userId = friend.userId;
                    webUserInDb.authorityId = AppSession.getInstance().getCurrentUserId();
                    transientFriendList.addIfAbsent(webUserInDb);
                }
            }
            CMTracer.info("cloudfriend", "tempFriendList size is:" + transientFriendList.size());
            CMTracer.info("cloudfriend", "localFriendLsit size is:" + nativeFriendList.size());
            // delete the friend which are missing in the downloaded list from local
            for (Object objectFriend : nativeFriendList) {
                ws.cysano.im.model.friends.Friend friend = (ws.cysano.im.model.friends.Friend) objectFriend;
                if (!transientFriendList.contains(friend)) {
                    CMTracer.info("cloudfriend", "a local friend need delete kid is:" + friend.kID);
                    deletedFriendList.put(String.valueOf(friend.kID), friend);
                }
            }

            if (deletedFriendList.size() > 0) {
                for (ws.cysano.im.model.friends.Friend friend : deletedFriendList.values()) {
                    nativeFriendList.removeFriend(friend, context);
                }
            }
        }
    }

    /**
     * Sends the profile request with a newly incremented command cookie and the fixed tag 993;
     * requestHeadImage does the same for the head image with tag 992.
     */
    public static void requestProfile(Context context, long userId) {
        long cmdCookie;
        cmdCookie = CmdCookieAndTag.getIncCmdCookie();
        Jucore.getInstance().getClientInstance().DownloadProfile(cmdCookie, 993, userId);
    }

    public static void requestHeadImage(Context context, long userId) {
        long cmdCookie;
        cmdCookie = CmdCookieAndTag.getIncCmdCookie();
        Jucore.getInstance().getClientInstance().DownloadHeadImg(cmdCookie, 992, userId);
    }

    // downloads the profiles of recommended users that are not in the local friend list
    public static void fetchMissingProfiles(Context cont) {
        long cmdCookie, friendID;
        int cmdTag;
        FriendList nativeFriendList = AppSession.getInstance().getOwnedFriends();
        FriendList transientFriendList = new FriendList();

        List<Long> recommendIds = GroupRecommendDao.getRecommendedIdsByAuthority(AppSession.getInstance()
                .getCurrentUserId(), cont);
        // Passing the ids through a HashSet drops duplicates, so each missing user is requested
        // only once; the DAO's order is not kept.
        Set<Long> recommendSet = new HashSet<Long>(recommendIds);
        recommendIds.clear();
        recommendIds.addAll(recommendSet);
        for (Long object : recommendIds) {
            friendID = object;
            // Only ids absent from the cached owned-friend list get a profile request, with tag
            // 995.
            if (nativeFriendList.getByUserId(friendID) == null) {
                cmdCookie = CmdCookieAndTag.getIncCmdCookie();
                cmdTag = CmdCookieAndTag.getIncCmdTag();
                Jucore.getInstance().getClientInstance().DownloadProfile(cmdCookie, 995, friendID);
            }
        }
    }

    /**
     * A null response does nothing. Because hasPubKey is passed as true, a changed friend version
     * here always leads to a friend-list download.
     */
    public static void onLogin(LoginResponse response, Context context) {
        if (response != null) {
            int friendListVersion = response.friendVersionCode;
            boolean hasPubKey = true;
            syncVersions(response.profileVersionCode, friendListVersion, hasPubKey, context);
            fetchMissingProfiles(context);
        }
    }

    public static void sendPendingMessages(Context context) {
        IMessageInstance messageInstance = Jucore.getInstance().getMessageInstance();
        ws.cysano.im.JucoreAdp.ClientInst.IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        AppSession session = AppSession.getInstance();
        // Queued items are handled in list order: type 1 is sent as a message to the user, type 2
        // as a deactivate request carrying the extra field, and any other type is skipped.
        ArrayList<PendingMessage> selectedItems = session.selectedItems;
        if (null != selectedItems) {
            for (PendingMessage unsentMessage : selectedItems) {
                // 注销消息
                if (unsentMessage.type == 1) {
                    messageInstance.SendMsgToUser(unsentMessage.userId, unsentMessage.message, unsentMessage.extra);
                    CMTracer.info("sendUnSendMessage", "-------------------发送了注销消息给userId："
                            + unsentMessage.userId + "-----------");
                } else if (unsentMessage.type == 2) { // 注销请求
                    clientInstance.DeActive(0, 0, unsentMessage.extra);
                    CMTracer.info("sendUnSendMessage", "-------------------发送了注销请求："
                            + unsentMessage.userId + "-----------");
                }
            }
            // The whole list is cleared after the loop, including skipped types, so nothing is
            // resent on the next call.
            session.selectedItems.clear();

        }
    }
}
