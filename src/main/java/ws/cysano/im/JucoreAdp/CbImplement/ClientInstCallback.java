/*
 * Implements the client-core callback interface. Each On... method takes a server reply or
 * indication, updates the shared AppSession singleton, local DAOs and settings, and reports the
 * outcome as Message codes on the static uiHandler or as broadcasts scoped to this app. Connection
 * setup runs from OnClientConnected (redirect, ping-and-reconnect, or Login) to OnLoginResponse
 * and then onLoginResponseValueIsZero, which sends follow-up queries whose replies come back into
 * other handlers here. Replies are matched to requests by cmdCookie and commandTag: tags such as
 * 990–999 pick branches in the download handlers, and maps held in AppSession are looked up, and
 * often consumed, to tell which caller sent a request. Purchase replies set FeatureGate flags,
 * PurchaseTable check states and CallPlanDao rows, and the premium checks form a chain in which
 * each query's reply sends the next query.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.AdvancedAnalytics;
import app.analytics.PurchaseReporter;
import app.analytics.ReferrerReportThread;
import app.alerts.ConfigManager;
import app.alerts.FeatureStatusBuilder;
import app.backup3.BackupContentStore;
import app.backup3.CloudVaultSettings;
import app.backup3.MsgCloudDBTableOperation;
import app.billing2.CouponFetcher;
import app.billing3.OrderVerifier;
import app.billing3.SkuMapper;
import app.chat.group.ChatGroupHelper;
import app.chat3.CircleSystemMessageHelper;
import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendDetail;
import app.circle.FriendList;
import app.circle.FriendStore;
import app.circle.groupmsg.GroupChatInfo;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.GroupNotificationManager;
import app.circle.groupmsg.MessageSender;
import app.circle.groupmsg.PendingMessage;
import app.backup.model.BackupContent;
import app.backup.BcbManager;
import app.backup.BcbRecord;
import app.chat.store.DownloadTask;
import app.config.AmazonConstants;
import app.config.AppRuntime;
import app.data.Country;
import app.data.DataPacket;
import app.db2.AppPreferences;
import app.db2.AutoAddFriendDao;
import app.db2.CallPlanDao;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.db2.FriendDao;
import app.db2.FriendDetailDao;
import app.db2.GroupRecommendDao;
import app.db2.PhotoDao;
import app.db2.PurchaseTable;
import app.db2.SettingDao;
import app.core2.AppSession;
import app.core2.FileLogger;
import app.core3.BroadcastActions;
import app.core3.NetworkManager;
import app.lorrovel.LorroVelHelper;
import app.iap.PremiumSkus;
import app.iap.ProductEntry;
import app.locale.ServerInfoFetcher;
import app.numberalert.NumberChangeAlertTask;
import app.premium.FeatureGate;
import app.telvivex.gift.GiftTrialHelper;
import app.profile.UserProfile;
import app.push.PushTokenManager;
import app.resources.ResourceIds3;
import app.secretary.SecretaryAlarms;
import app.session.SuperPasswordSetupTimer;
import app.storage2.AutoBackupUtil;
import app.superpassword.SuperPasswordUtils;
import app.util.AppLauncher;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.HandlerRegistry;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.PhotoUtil;
import app.util.TelviVexUtil;
import app.util.StringHelper;
import crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CheckActivatedUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DTGroup;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DevicePresenceChangedInd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadHeadImageResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtPresense;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetNewProductReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NotifyPaypalPurchaseReslutResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryAlixpayReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RenewTokenResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFollowerListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendDisplayNameResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendsPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestGroupInfoResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.nativechat.ChatKeyMessenger;
import ws.cysano.im.ui.my_account.CheckSuccessActivity;

public class ClientInstCallback implements IClientInstCallback {
    private static final String TAG = "ClientInstCallback";
    /**
     * Both getInstance overloads write this one field. Whichever overload runs first creates the
     * instance, so its context comes either from the caller's application context or from
     * AppSession.
     */
    private static ClientInstCallback instance;
    /**
     * Static, so registHandler or the Handler constructor replaces it for every instance. Many
     * handlers below call sendMessage on it without a null check, so a handler must be registered
     * before those replies arrive.
     */
    public static Handler uiHandler;
    /**
     * Holds the application context when built through the Context constructor and AppSession's
     * context when built through the no-argument constructor. The Handler constructor leaves it
     * unassigned.
     */
    protected Context context;
    /**
     * Compared with commandTag in OnQuerySystemContactsResponse. Until something assigns it, its
     * default of 0 matches replies sent with tag 0.
     */
    public static int mAutoUploadCMDTag;
    public static long testUserId;
    public static int testVersionCode;
    public static String testUserName;

    /**
     * Replaces the static handler shared by all instances, so the most recent registration
     * receives the Message codes that later handlers post to uiHandler.
     */
    public void registHandler(Handler handler) {
        uiHandler = handler;
    }

    /**
     * Creates the singleton lazily from the caller's application context. It is synchronized so
     * that concurrent first calls build a single instance. The no-argument overload below writes
     * the same field, so once either overload has run, the Context passed here is ignored.
     */
    public static synchronized ClientInstCallback getInstance(Context context) {
        if (instance == null) {
            instance = new ClientInstCallback(context);
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the passed one, so an Activity passed in is not
     * held by the long-lived singleton.
     */
    public ClientInstCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sets only the shared static handler. The context field stays null on an instance built this
     * way.
     */
    public ClientInstCallback(Handler handler) {
        uiHandler = handler;
    }

    /**
     * Sends the upgrade broadcast with a type. Callers in this class pass 1 together with a
     * Disconnect, and pass 2 only when shouldShowUpgradeTip allows it and the session carries on.
     */
    private void broadcastUpgradeApp(int upgradeType) {
        Bundle bundle = new Bundle();
        bundle.putInt("upgradeType", upgradeType);
        BroadcastActions.sendBroadcastWithBundle("action_show_upgrade_app", KexinApp.getInstance(), bundle);
    }

    /**
     * Requests the balance with cookie 0 and the given tag. Exceptions from the core call are
     * caught, printed and traced, so a failure here does not stop the caller's remaining steps.
     */
    private void getMyBalance(int commandTag) {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, commandTag);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("ClientInstCallback", e.getMessage());
        }
    }

    /**
     * Same balance request with tag 0. The purchase handlers use it after a purchase that changes
     * the balance.
     */
    private void getMyBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("ClientInstCallback", e.getMessage());
        }
    }

    /**
     * Requests the user's phone-number list. The plan-purchase path below packs part of a phone
     * number into both the cookie and the tag when it calls this.
     */
    private void getMyPhoneNumberList(long cmdCookie, int commandTag) {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(cmdCookie, commandTag);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("ClientInstCallback", e.getMessage());
        }
    }

    /**
     * Consume-once match. It returns true only if the map holds commandTag under cmdCookie, and
     * then removes the entry, so a repeated reply returns false. Example: with map {42→7}, call
     * (42, 7) returns true and empties the map; a second (42, 7) returns false; (42, 8) returns
     * false and keeps the entry.
     */
    private boolean shouldNotify(long cmdCookie, int commandTag, Map<Long, Integer> map) {
        if (map != null && map.get(cmdCookie) != null && map.get(cmdCookie) == commandTag) {
            map.remove(cmdCookie);
            return true;
        }
        return false;
    }

    @Override
    public boolean OnSetPresenceResponse(long cmdCookie, int commandTag,
                                         CommonCmdResponse response) {
        return false;
    }

    /**
     * Handles the Login reply sent from OnClientConnected. On errCode 0 it starts the per-login
     * tasks and then, depending on the upgrade check, runs onLoginResponseValueIsZero, shows an
     * upgrade prompt, or disconnects. On failure it either disconnects with an upgrade prompt,
     * marks the profile deactivated, or disconnects and pings for a new server unless AppSession
     * is already loaded.
     */
    @Override
    public boolean OnLoginResponse(long cmdCookie, int commandTag, LoginResponse response) {
        CMTracer.info("OnLoginResponse", "-------------response.errCode = " + response.errCode + " " + response.isHostOnR);

        // These tasks start on every successful login before the upgrade check is made, including
        // when the check then disconnects.
        if (response.errCode == 0) {
            KexinApp.getInstance().trackGuidePage(response.isHostOnR);
            new ReferrerReportThread(false).start();
            new NumberChangeAlertTask().start();
            new ServerInfoFetcher().start();
            Analytics.init();
            // Starts the own premium-purchase query (tag 3) and the super-password setup query
            // (tag 6). Both replies arrive later in other callbacks.
            checkMySelfPremiumPurchase();
            checkSuperPasswordSetUp();

            AppLauncher.setActivated(context);
            AppVersion appVer = response.latestProductStoreVer;
            ClickGuard.reset();
            // The reply arrives in OnGetConfigPropertyListResponse, which stores the trial flags
            // and the limit-days value.
            Jucore.getInstance().getClientInstance().GetConfigPropertyList(0, 0, "VersionCode.Config");
            // Location lookup runs only when the server reported a non-empty client IP.
            if (!StringHelper.isNullOrEmpty(response.clientIp)) {
                CommonRestCall.ip2loc(response.clientIp);
            }
            GiftTrialHelper.startFreeChanceCall();
            // Worked cases. Code 0 with serverCommand 256 skips the call inside the switch and
            // reaches the block after it. Code 0 with any other serverCommand runs post-login once
            // inside the switch. Code 1 disconnects and returns without post-login. Code 2 runs
            // post-login after an optional tip. Any other code falls out of the switch and runs
            // post-login only when serverCommand is 256.
            int upgradeCode = FileUtils.checkUpgradeRequired(context, appVer);
            switch (upgradeCode) {
                case 0:
                    // The guard makes sure serverCommand 256 is handled once, by the block after
                    // the switch, and not a second time here.
                    if (response.serverCommand != 256L)
                        onLoginResponseValueIsZero(response);
                    break;
                case 1:
                    // debugEnabled is set before disconnecting. Returning here skips the
                    // post-login routine entirely, so no balance, email or push-token steps run.
                    KexinApp.debugEnabled = true;
                    CMTracer.logToCrashlytics("ClientInstCallback OnLoginResponse 1 Disconnect");
                    Jucore.getInstance().getClientInstance().Disconnect();
                    broadcastUpgradeApp(1);
                    return true;
                case 2:
                    if (FileUtils.shouldShowUpgradeTip(context))
                        broadcastUpgradeApp(2);
                    onLoginResponseValueIsZero(response);
                    return true;
            }

            // Reached from case 0 and from upgrade codes the switch does not list. Command 256
            // adds the upgrade-tip check before post-login.
            if (response.serverCommand == 256L) {
                if (FileUtils.shouldShowUpgradeTip(context))
                    broadcastUpgradeApp(2);
                onLoginResponseValueIsZero(response);
            }
            return true;
        } else {
            // Failure path. The error code is logged as the analytics label before any branching.
            Analytics2.logEvent(context, "Login", "Login_Fail", String.valueOf(response.errCode), 0);
            // 60501 gets the same disconnect and type-1 prompt as upgrade code 1, but then falls
            // through to the final return false instead of returning true.
            if (response.errCode == 60501) {
                KexinApp.debugEnabled = true;
                CMTracer.logToCrashlytics("ClientInstCallback OnLoginResponse 2 Disconnect");
                Jucore.getInstance().getClientInstance().Disconnect();
                broadcastUpgradeApp(1);
            } else {
                // 60011 and 60014 end the attempt without a reconnect. The deactivation broadcast
                // goes out before the profile is changed, and a null session profile skips the
                // profile update.
                if (response.errCode == 60011 || response.errCode == 60014) {
                    CMTracer.debug("OnLoginResponse", "logBeDeactivated errCode:" + response.errCode);
                    BroadcastActions.sendBroadcast(BroadcastActions.beDeactivated, context);
                    // clear the own phone number and mark the profile as deactivated
                    UserProfile profile = AppSession.getInstance().getMyProfile();
                    if (profile != null) {
                        profile.mobile = null;
                        profile.setHasDeactivate(true, context);
                        profile.updateProfileToDb(context);
                    }
                    CMTracer.info("OnLoginResponse", "-------------enum_general_errorcode_login_fail ------------------");
                    return false;
                }

                CMTracer.info("OnLoginResponse", "Login failed reconnect");
                IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
                AppSession cache = AppSession.getInstance();
                // userStatus is set to 0 after the failure, 3 while the ping runs, and 1 just
                // before Connect. OnClientConnected sets 2 once a connection succeeds.
                cache.userStatus = 0;

                // When AppSession is already loaded, the reconnect is abandoned and userStatus
                // stays 0.
                if (cache.isLoaded) {
                    CMTracer.info("OnLoginResponse", "abort reconnect");
                    return false;
                }

                CMTracer.logToCrashlytics("ClientInstCallback OnLoginResponse 3 Disconnect");
                clientInstance.Disconnect();

                cache.userStatus = 3;
                // Ping receives 10000. When the ping returns errorCode 0, its best server and port
                // are passed to Connect. A failed ping leaves userStatus at 3 and makes no
                // connection attempt.
                PingRespond ping = clientInstance.Ping(10000);
                if (ping.errorCode == 0) {
                    cache.userStatus = 1;
                    clientInstance.Connect(ping.bestServerPing, ping.nPort);
                }
            }
        }

        return false;
    }

    /**
     * Returns true for names ending in "_tempCircle", or for numeric names whose value is greater
     * than 1325350860000. Examples: "work_tempCircle" gives true, "1400000000000" gives true, and
     * "12345" and "family" both give false.
     */
    private boolean isCircleMixed(String circleName) {
        if (circleName.endsWith("_tempCircle")) {
            return true;
        }

        if (StringHelper.isNumeric(circleName)) {
            CMTracer.info("downloadFriendListResponse",
                    "circle----name ---->" + circleName);
            long longName = Long.valueOf(circleName);
            if (longName > 1325350860000L) {
                CMTracer.info("downloadFriendListResponse",
                        "circle---- num > 1325350860000l----->" + circleName);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a downloaded group to the local circle list. The group is dropped locally when the
     * current user is not among its members, and the reply is ignored when no positive authority
     * id was stored for the request. Otherwise the circle, head image and group record are
     * updated, two broadcasts go out, and UI code 23 is posted. On a failed reply, the group named
     * in the response, if any, is removed locally.
     */
    @Override
    public boolean OnDownloadGroupResponse(long cmdCookie, int commandTag,
                                           DownloadGroupResponse response) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        if (response.errCode == 0 && response.errCode != -70867086) {
            DTGroup group = response.groupUser;
            long groupId = group.groupID;
            long publicGroupId = group.publicGroupId;
            String groupName = group.groupName;
            long groupOwner = group.groupOwner;
            Vector<GroupContact> childUsers = group.childUsers;
            // Membership is checked against the own profile's userId. A null member vector counts
            // as not a member, so the group is deleted below.
            long selfUserId = AppSession.getInstance().getMyProfile().userId;
            boolean hasInGroup = false;
            if (childUsers != null) {
                for (GroupContact currentUser : childUsers) {
                    if (selfUserId == currentUser.userID) {
                        hasInGroup = true;
                    }
                }
            }
            // deleteFriend is given the group id here. No broadcast or UI message is sent on this
            // path.
            if (!hasInGroup) {//未在此群组中
                GroupManager.deleteFriend(groupId);
                return false;
            }
            // The authority id was stored by whoever sent the download request, keyed by cookie
            // and tag. A value of -1 means nothing positive was stored, and the reply is then
            // ignored.
            int authorityId = getAuthorityID(cmdCookie, commandTag);

            CMTracer.debug("DownloadGroup", "commandTag=" + commandTag + "    groupID=" + groupId + "getAuthorityID=" + authorityId);

            if (authorityId == -1) {
                return false;
            }

            CircleList friendRequests = AppSession.getInstance().getFriendRequests();
            CMTracer.info("DownloadGroup", "downLoadGroupResponse----->groupName="
                    + groupName + "    groupID=" + groupId
                    + " groupOwner=" + groupOwner + "getAuthorityID=" + authorityId);
            // Stores the name, both group ids, the owner, the authority id and the member list in
            // the session's circle list. The head-image download and the group-record update that
            // follow use the same group id.
            friendRequests.updateCircle(groupName, groupId, publicGroupId, groupOwner,
                    authorityId, childUsers);

            GroupManager.downloadGroupHeadImg(groupId, authorityId);
            GroupManager.updateGroupIfExists(groupId, publicGroupId, groupName, context);
            BroadcastActions.sendBroadcast(BroadcastActions.updateGroup, context);
            BroadcastActions.sendBroadcast(BroadcastActions.updateCircleNewData, context);

            // Code 23 is posted with an empty bundle once both broadcasts have been sent.
            msg.what = 23;
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return true;
        } else {
            DTGroup groupUser = response.groupUser;
            // The group id must be positive before a local removal, so a failed reply without a
            // usable group object changes nothing.
            if (groupUser != null && groupUser.groupID > 0) {
                GroupManager.removeGroupLocally(groupUser.groupID);
            }
        }
        return false;

    }

    /**
     * Looks up the authority id stored in AppSession's extra data under the cookie followed by the
     * tag as a string; for example, cookie 12 and tag 345 give key "12345". Only a positive stored
     * value is returned, and zero or negative values yield -1. The value is cast to Integer, so
     * the map must hold an Integer under that key when this runs.
     */
    private int getAuthorityID(long cmdCookie, int commandTag) {
        int authorityId = -1;
        Map friendNameMap = AppSession.getInstance()
                .getExtraData();
        if (friendNameMap != null) {
            int tempAuthorityId = (Integer) friendNameMap.get(cmdCookie + "" + commandTag);
            if (tempAuthorityId > 0) {
                authorityId = tempAuthorityId;
            }
        }
        return authorityId;
    }

    /**
     * Each reply goes to a new CommonRestCallback. This method returns false whatever that
     * callback does.
     */
    @Override
    public boolean OnCommonRestCallResponse(long userData, int iResponseType,
                                            String response, int responseStatus) {
        CommonRestCallback callback = new CommonRestCallback();
        callback.OnCommonRestCallResponse(userData, iResponseType, response,
                responseStatus);
        return false;

    }

    /**
     * Dispatches a downloaded profile by commandTag. Tag 997 broadcasts address and gender, 998
     * updates a circle member's detail, 995 updates a recommended contact, 993 refreshes the own
     * login profile, 990 completes a pending circle system message, and any other tag refreshes an
     * owned friend's detail. Every branch except 993 requires a positive userID and a non-negative
     * profileVersionCode. The method returns true on every path.
     */
    @Override
    public boolean OnDownloadProfileResponse(long cmdCookie, int commandTag,
                                             DownloadProfileResponse response) {
        UserProfileInfo profileInfo = response.retProfile;

        if (commandTag == 997) {
            if (profileInfo != null && profileInfo.userID > 0
                    && profileInfo.profileVersionCode >= 0) {

                // Only address fields and gender are broadcast for tag 997. Nothing is stored.
                Bundle bundle = new Bundle();

                bundle.putString("addressCountry",
                        profileInfo.address_country);
                bundle.putString("addressState", profileInfo.address_state);
                bundle.putString("addressCity", profileInfo.address_city);
                bundle.putInt("gender", profileInfo.enum_gender_type);
                BroadcastActions.sendBroadcastWithBundle(
                        BroadcastActions.downloadAddFriendProfile, context,
                        bundle);

            }
        } else if (commandTag == 998) {//群聊好友信息
            if (profileInfo != null && profileInfo.userID > 0
                    && profileInfo.profileVersionCode >= 0) {
                // The member is found by the profile's userID. Its detail is updated in place if
                // one exists, or built from the member and inserted, so a second download for the
                // same member takes the update branch.
                GroupChatInfo circleAdd = CircleMemberDao.findMemberByData1(profileInfo.userID, context);
                if (circleAdd != null) {
                    FriendDetail friendDetail = FriendDetailDao.getFriendDetail(circleAdd.contactKId, context);
                    if (friendDetail != null) {
                        friendDetail.updateFromProfile(profileInfo, context);
                        FriendDetailDao.updateFriendDetail(friendDetail, context);
                    } else {
                        friendDetail = new FriendDetail(circleAdd);
                        friendDetail.updateFromProfile(profileInfo, context);
                        FriendDetailDao.insertFriendDetail(friendDetail, context);
                    }

                    BroadcastActions.sendBroadcast(BroadcastActions.downloadCircleMemberDetail, context);
                }
            }
        } else if (commandTag == 995) { //推荐好友信息
            if (profileInfo != null && profileInfo.userID > 0
                    && profileInfo.profileVersionCode >= 0) {
                int sex = profileInfo.enum_gender_type;
                // The stored id comes from response.UserId. profileInfo.userID only gates the
                // branch.
                long userId = response.UserId;
                String countryCode = profileInfo.address_country;
                // Null text fields are turned into empty strings before storage, so the DAO
                // receives no nulls for country, name, city or state.
                if (countryCode == null)
                    countryCode = "";
                String displayName = profileInfo.fullName;
                if (displayName == null)
                    displayName = "";
                String cityName = profileInfo.address_city;
                if (cityName == null)
                    cityName = "";
                String stateName = profileInfo.address_state;
                if (stateName == null)
                    stateName = "";
                GroupRecommendDao.updateRecommendedInfo(userId, sex,
                        displayName, cityName, stateName, countryCode,
                        context);

                BroadcastActions.sendBroadcast(
                        BroadcastActions.circleRecommendDownload, context);
            }
        } else if (commandTag == 993 && profileInfo != null) {// 获取个人信息用于登录
            // Fields of the login profile are overwritten from the server copy, saved to the
            // database and set as the session profile. This branch skips the userID and version
            // checks the other tags use.
            UserProfile profile = AppSession.getInstance()
                    .getMyProfileForLogin(true);

            profile.aboutMe = profileInfo.aboutme;
            profile.addressCity = profileInfo.address_city;
            profile.addressState = profileInfo.address_state;
            profile.email = profileInfo.email;
            profile.nickName = profileInfo.fullName;
            profile.setGender(String.valueOf(profileInfo.enum_gender_type));
            profile.profileVersionCode = profileInfo.profileVersionCode;
            profile.updateProfileToDb(context);
            AppSession.getInstance().setMyProfile(profile);
        } else if (commandTag == 990) {
            // The pending entry is keyed by cmdCookie in groupMap. Its chatId must match the
            // downloaded userID, so a profile for another user does not complete the message.
            if (profileInfo != null && profileInfo.userID > 0 && profileInfo.profileVersionCode >= 0
                    && AppSession.getInstance().groupMap.containsKey(cmdCookie)) {
                try {

                    PendingMessage pendingMessage = (PendingMessage) AppSession.getInstance().groupMap.get(cmdCookie);
                    if (pendingMessage != null && pendingMessage.chatId == profileInfo.userID) {
                        Circle chatSession = pendingMessage.chatSession;
                        if (chatSession != null) {
                            IncomingMessage sysMessage = pendingMessage.incomingMessage;
                            if (sysMessage != null) {
                                GroupChatInfo member = CircleMemberDao.findMemberByData1(chatSession.creatorId, context);
                                // The creator's member record is looked up so the notification can
                                // carry its user id, contact id and nickname. The system message
                                // itself carries the downloaded publicUserId.
                                CircleSystemMessageHelper.sendCircleSystemMessage(chatSession.creatorId, chatSession.circleId, chatSession.flags, "", sysMessage, context, profileInfo.publicUserId, 0, 1102);
                                GroupNotificationManager.getInstance(context).showNotification("updateMember", chatSession.flags, member.userId + "", member.contactKId + "", member.nickname, 3, member.userId + "", chatSession.circleId + "", sysMessage);
                                Bundle bundleCircle = new Bundle();
                                bundleCircle.putLong("circleId", chatSession.circleId);
                                BroadcastActions.sendBroadcastWithBundle("action_circle_system_msg", context, bundleCircle);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Removal sits in finally, so the pending entry is consumed whether the
                    // message was posted, skipped, or an exception was thrown. A later reply with
                    // the same cookie then finds nothing.
                    AppSession.getInstance().groupMap.remove(cmdCookie);
                }
            }
        } else {

            if (profileInfo != null && profileInfo.userID > 0
                    && profileInfo.profileVersionCode >= 0) {
                long publicId = profileInfo.userID;

                Friend friend = AppSession.getInstance().getOwnedFriends()
                        .getByUserId(publicId);
                if (friend != null) {
                    // A detail is built from the owned friend and overlaid with the downloaded
                    // profile. Its profileVersionCode then holds the new version that is compared
                    // below.
                    FriendDetail friendDetail = new FriendDetail(friend);

                    friendDetail.updateFromProfile(profileInfo, context);

                    int oldCode = friend.profileVersionCode;
                    int newCode = friendDetail.profileVersionCode;
                    // Worked cases. Old 3, new 5: the row is updated and a broadcast is sent. Old
                    // 0, new 4: the row is inserted with writeDb. Old 5, new 5: nothing happens.
                    // Old 5, new 0: the row is updated and broadcast, because a zero new version
                    // is accepted.
                    if (newCode > oldCode || newCode == 0) {
                        if (oldCode == 0) {
                            friendDetail.writeDb(context);
                        } else if (oldCode != newCode) {
                            friendDetail.updateDb(context);
                        }

                        Bundle bundle = new Bundle();

                        bundle.putSerializable("profile", friendDetail);

                        // operate tells updateFriendsData receivers what changed. In this class,
                        // 10000 goes with deletions, 10001 with this profile update, and 10002
                        // with head-image changes.
                        bundle.putInt("operate", 10001);
                        BroadcastActions.sendBroadcastWithBundle(
                                BroadcastActions.updateFriendsData, context,
                                bundle);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean OnSearchUserResponse(long cmdCookie, int commandTag,
                                        SearchUserResponse response) {
        return true;
    }

    @Override
    public boolean OnUpdateSysContactsResponse(long cmdCookie, int commandTag,
                                               UpdateSystemContactsResponse response) {
        return false;
    }

    /**
     * Handles confirmation that users were added as friends. If GroupManager reports the ids,
     * processing stops early. Otherwise the inviter recorded for cmdCookie selects an authority
     * id. The added friends are then either moved into the current account's owned list, with
     * analytics, a broadcast and a presence query, or stamped with another authority id and saved.
     * The method returns false on every path.
     */
    @Override
    public boolean OnAddToFriendListResponse(long cmdCookie, int commandTag,
                                             AddToFriendListResponse response) {
        IClientInstanceBase clientInst = Jucore.getInstance()
                .getClientInstance();
        FileLogger.writeLog("OnAddToFriendListResponse");
        if (response != null) {

            if (response.errCode == 0) {
                int friendListVersionCode = response.friendListVersionCode;
                int numOfId = response.numOfAddedIds;
                long[] addUserIds = response.confirmAddedIds;

                if (numOfId > 0) {
                    // When removeFriendIfExists returns true, the reply is not processed any
                    // further.
                    if (GroupManager.removeFriendIfExists(addUserIds)) {
                        return false;
                    }

                    AppSession cache = AppSession.getInstance();
                    FriendList friendGroups = cache.getFriendGroups();
                    FriendList ownedFriends = cache.getOwnedFriends();

                    // The inviter id is stored under cmdCookie, or is 0 when nothing was stored.
                    // AutoAddFriendDao maps it to an authority id.
                    long invitor = cache
                            .getFriendsById()
                            .get(cmdCookie) != null ? (Long) cache
                            .getFriendsById()
                            .get(cmdCookie)
                            : 0;
                    int authorityId = AutoAddFriendDao
                            .getAuthorityIdByInvite(invitor, context);

                    int currentUserId = cache.getCurrentUserId();

                    // Both -1 and the current user's id route the friends to the current account.
                    // Any other authority id stores them under that id instead.
                    if (authorityId == -1 || authorityId == currentUserId) {
                        FileLogger
                                .writeLog("OnAddToFriendListResponse to current account");
                        for (long userID : addUserIds) {
                            Friend friend = friendGroups.getByUserId(userID);
                            if (friend != null) {
                                // A friend is moved only when friendListVersionCode is positive.
                                // With 0, the friend stays in friendGroups and is not saved to the
                                // owned list.
                                if (friendListVersionCode > 0) {
                                    // remove from friend groups
                                    ownedFriends.updateFriend(friend, context);
                                    friendGroups.removeByKid(friend.kID);
                                    // The list version is synced after each moved friend, with the
                                    // same version value each time.
                                    LorroVelHelper.syncVersions(0,
                                            friendListVersionCode, false, context);
                                }
                            }
                        }

                        Analytics2.logTrack(context, "hasFriend_ga", "Friends",
                                "add_a_friend_successfully", null);
                        Analytics2.logPage(context, "Validate");
                        Analytics2.logEvent(context, "Friends", "对方同意好友申请",
                                null, 0);
                        BroadcastActions.sendBroadcast(
                                BroadcastActions.updateFriendsData, context);
                        // Presence is queried for the added ids, so that
                        // OnQueryFriendsPresenceResponse can load their public keys and download
                        // changed profiles or head images.
                        clientInst.QueryFriendsPresence(0, 0, addUserIds,
                                numOfId);
                    } else {
                        FileLogger
                                .writeLog("OnAddToFriendListResponse to other account");
                        for (long userID : addUserIds) {
                            Friend friend = friendGroups.getByUserId(userID);
                            if (friend != null) {
                                if (friendListVersionCode > 0) {
                                    // Friends for another account are only re-stamped and saved.
                                    // No analytics, broadcast or presence query is sent on this
                                    // branch.
                                    friend.authorityId = authorityId;
                                    FriendDao.updateFriend(friend, context);
                                    friendGroups.removeByKid(friend.kID);
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;

    }

    @Override
    public void OnHeartbeatRequest(int commandTag) {

    }

    @Override
    public boolean OnGetFriendDisplayNameResponse(long cookie, int cmdTag,
                                                  RequestFriendDisplayNameResponse response) {
        return false;
    }

    @Override
    public boolean OnGetFriendListResponse(long cmdCookie, int commandTag,
                                           RequestFriendListResponse response) {
        return false;
    }

    /**
     * Stores the two strings passed in by the core in AppRuntime static fields, replacing any
     * earlier values, and returns true.
     */
    @Override
    public boolean SetSecInfo(String suffix, String prefix) {
        AppRuntime.emptySuffix = suffix;
        AppRuntime.emptyPrefix = prefix;
        return true;
    }

    /**
     * Handles the result of a Connect attempt. Result 5 disconnects with an upgrade prompt.
     * Results -70867086 and 9 post UI code 19 and stop. Any other non-zero result either redirects
     * to the server named in the indication, or disconnects and pings for a new server. Result 0
     * marks the session connected and sends Login unless a refresh, mute, retry setting or
     * disabled auto-sync blocks it.
     */
    @Override
    public boolean OnClientConnected(ClientConnectedIndication connectInd) {
        AppSession cache = AppSession.getInstance();
        CMTracer.info("OnClientConnected",
                "-------------connectInd.result =" + connectInd.result);
        // Result 5 returns before the local address is recorded and before any analytics.
        if (connectInd.result == 5) {
            KexinApp.debugEnabled = true;
            CMTracer.logToCrashlytics("ClientInstCallback 1 Disconnect");
            Jucore.getInstance().getClientInstance().Disconnect();
            broadcastUpgradeApp(1);
            cache.userStatus = 0;
            return true;
        }
        IClientInstance clientInst = Jucore.getInstance()
                .getClientInstance();

        // Both address halves are stored before branching, so they are recorded for failed results
        // as well.
        cache.getImageCache().localAddrHigh = connectInd.H32_localAddrID;
        cache.getImageCache().localAddrLow = connectInd.L32_localAddrID;

        // These two results post code 19 and still reach the failure analytics below, but they are
        // left out of the reconnect block.
        if (connectInd.result == -70867086
                || connectInd.result == 9) {
            Analytics.logConnectValue("connect",
                    "connect_to_server_time_out",
                    String.valueOf(connectInd.result));
            cache.userStatus = 0;
            Message msg = new Message();
            msg.what = 19;
            uiHandler.sendMessage(msg);
        } else if (connectInd.result != 0
                && !StringHelper.isNullOrEmpty(connectInd.redirectServerIP)
                && connectInd.nPort > 0) {
            // A redirect requires a non-empty IP and a positive port. It returns at once, skipping
            // the failure analytics and the ping reconnect.
            CMTracer.logToCrashlytics("ClientInstCallback 2 Disconnect");
            clientInst.Disconnect();
            cache.userStatus = 1;
            clientInst.Connect(connectInd.redirectServerIP, connectInd.nPort);
            CMTracer.info("ClientInstCallback", "OnClientConnected - need redirect to: "
                    + connectInd.redirectServerIP + ":" + connectInd.nPort);
            return true;
        } else {
            // notify parent
            Message msg = new Message();
            // Code 100000 carries the whole indication. It is posted for result 0 as well as for
            // failures that are not redirected.
            Bundle bundle = new Bundle();
            bundle.putSerializable("connect", connectInd);
            msg.setData(bundle);
            msg.what = 100000;
            uiHandler.sendMessage(msg);
        }

        // Every non-zero result that did not return earlier is reported as a connection failure
        // here.
        if (connectInd.result != 0) {
            KexinApp.getInstance().onConnectionFailed();
            Analytics.logConnectValue("connect",
                    "connect_response_fail",
                    String.valueOf(connectInd.result));
        }

        // Example: result 3 with no redirect IP posts 100000, logs a failure, then disconnects and
        // pings. Result 9 posts 19, logs a failure, and does nothing further.
        if (connectInd.result != 0
                && connectInd.result != -70867086
                && connectInd.result != 9) {
            CMTracer.logToCrashlytics("ClientInstCallback 3 Disconnect");
            clientInst.Disconnect();
            cache.userStatus = 0;

            if (cache.isLoaded) {
                CMTracer.info("OnClientConnected response", "abort reconnect");
                return false;
            }
            cache.userStatus = 3;

            // Same ping-then-connect fallback as the login failure path. It is skipped when
            // AppSession is already loaded.
            PingRespond ping = clientInst.Ping(10000);
            if (ping.errorCode == 0) {
                cache.userStatus = 1;
                clientInst.Connect(ping.bestServerPing, ping.nPort);
            }
        } else if (connectInd.result == 0) {
            KexinApp.getInstance().resetDisconnectCount();
            Analytics.logConnectEvent("connect", "connect_response_success");
            // userStatus 2 and isConnected mark the link as up. lastUpdateTime is given the
            // indication's serverID.
            cache.userStatus = 2;
            cache.isConnected = true;
            cache.lastUpdateTime = connectInd.serverID;

            // Login is sent only when the session is not refreshing, not muted, the re-set
            // super-password setting is false, and auto-sync is on. Otherwise the connection stays
            // up without a Login.
            boolean isRetryConfigSet = SettingDao.isSettingTrue(
                    AppPreferences.isReSettingSuperPasswordKey, context);
            CMTracer.debug("ClientInstCallback", "isNeed login Server:" + cache.isAutoSync);
            if (!cache.isRefreshing && !cache.isMuted
                    && !isRetryConfigSet && cache.isAutoSync) {
                CMTracer.debug("ClientInstCallback", "start login server");
                LoginCmd cmd = new LoginCmd();
                cmd.enum_PRESENCE = 2;
                FeatureStatusBuilder statusBuilder = new FeatureStatusBuilder();
                String status;
                // A JSONException from the status builder becomes an empty presence message, and
                // the Login still goes out.
                try {
                    status = statusBuilder.buildStatusJson();
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = "";
                }
                cmd.presenceMessage = status;
                Analytics2.logEvent(context, "Login", "Login", null, 0);
                // The reply arrives in OnLoginResponse.
                clientInst.Login(0, 0, cmd);
            }
        }

        return true;
    }

    @Override
    public boolean OnRegisterResponse(long cmdCookie, int commandTag,
                                      RegisterResponse response) {
        return true;
    }

    @Override
    public boolean OnRenewtokenResponse(long cmdCookie, int commandTag,
                                        RenewTokenResponse response) {
        return false;
    }

    /**
     * Clears the idle flag, sets userStatus to 0, broadcasts the reason code, reports the failure,
     * calls Disconnect on the client and returns true. No reconnect is attempted here.
     */
    @Override
    public boolean OnClientDisconnected(int reason) {
        AppSession cache = AppSession.getInstance();
        cache.isIdle = false;
        cache.userStatus = 0;
        BroadcastActions.sendBroadcastWithInt(BroadcastActions.connectState,
                context, reason);
        KexinApp.getInstance().onConnectionFailed();
        Analytics.logConnectValue("connect",
                "connect_to_server_on_client_disconnected",
                String.valueOf(reason));
        CMTracer.logToCrashlytics("ClientInstCallback OnClientDisconnected Disconnect");
        Jucore.getInstance().getClientInstance().Disconnect();
        return true;
    }

    /**
     * Post-login routine, run after a successful login that passed the upgrade check. It marks the
     * session idle, records the server time, broadcasts connectivity, requests the balance and
     * phone numbers, and resumes pending work. It then settles the bound-email and super-password
     * state, uploads the public key and any queued email, asks for the registered phone number
     * when it is missing, registers the push token, and finally requests web offline messages.
     */
    private void onLoginResponseValueIsZero(LoginResponse response) {
        AppSession cache = AppSession.getInstance();
        cache.isIdle = true;
        // lastSyncTime takes the server's clock from the response, not the device clock.
        cache.lastSyncTime = response.currentServerTime;
        BroadcastActions.sendBroadcast(BroadcastActions.connectState, context);
        BroadcastActions.sendBroadcast(
                BroadcastActions.connectStateReachable, context);
        AppPreferences.putBoolean2("firstTimeRun", false, context);

        // Both requests use tag 101, which differs from the tag-0 requests the purchase handlers
        // send.
        getMyBalance(101);
        getMyPhoneNumberList(0, 101);

        CouponFetcher.couponRequested = true;

        Intent refreshIntent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
        // setPackage limits the broadcast to this app's own receivers.
        refreshIntent.setPackage(context.getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(refreshIntent);
        // backup photo overview
        AutoBackupUtil.startIfDue(context);

        // Pending messages are resent only when selectedItems holds at least one entry.
        if (cache.selectedItems != null && cache.selectedItems.size() > 0) {
            LorroVelHelper.sendPendingMessages(context);
        }
        if (AppSession.getInstance().isLoaded) {
            app.transfer.MessageSender.disableSync();
        }

        LorroVelHelper.onLogin(response, context);

        // The bound email is queried when an email-link check is pending or the profile is
        // verified. The response's password is saved only when none is stored yet, so an existing
        // value is kept.
        if (SettingDao.isSettingTrue(AppPreferences.queryBindedEmailKey, context)
                || cache.myProfile.verified) {
            IClientInstance clientInst = Jucore.getInstance()
                    .getClientInstance();

            clientInst.QueryBindedEmail(0, 0);
            String passwordMd5 = SettingDao.getStringSetting(AppPreferences.passwordAtMd5Key, context);
            if (StringHelper.isNullOrEmpty(passwordMd5)
                    && !StringHelper.isNullOrEmpty(response.password)) {
                SettingDao.saveSetting(AppPreferences.passwordAtMd5Key, response.password, context);
            }
        }
        String bindedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, context);
        boolean isSetSuperPassword = SettingDao.isSettingTrue(AppPreferences.isSettingSuperPasswordKey, context);
        String linkEmail = SettingDao.getStringSetting(AppPreferences.linkEmailKey, context);
        // With a super password set, a link email and no bound email, the link email is checked
        // against the server under tag 9301. Without a link email, the bound email is queried
        // directly. Both routes require the new super-password process.
        if (isSetSuperPassword && !StringHelper.isNullOrEmpty(linkEmail)
                && StringHelper.isNullOrEmpty(bindedEmail) && SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
            checkEmailUser(linkEmail);
        } else if (StringHelper.isNullOrEmpty(bindedEmail) && SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
            IClientInstance clientInst = Jucore.getInstance().getClientInstance();
            clientInst.QueryBindedEmail(0, 0);
        }
        boolean loginBindEmailAccount = SettingDao.isSettingTrue(AppPreferences.loginBindEmailAccountKey, context);
        // The flag is cleared only after a non-empty public key is uploaded. A missing key leaves
        // it set, so the upload and the queued email are tried again on the next login.
        if (loginBindEmailAccount) {
            CryptoUtil myCu = new CryptoUtil();
            String keyString = myCu.getMyPubKeyBase64();
            if (!StringHelper.isNullOrEmpty(keyString)) {
                IClientInstance clientInst = Jucore.getInstance().getClientInstance();
                clientInst.UpdateMyPublicKey(0, 0, keyString);
                SettingDao.saveBooleanSetting(
                        AppPreferences.loginBindEmailAccountKey, false, context);
                String bindEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, context);
                String photoSrc = SettingDao.getStringSetting(AppPreferences.photoStrKey, context);
                String emailContent = SettingDao.getStringSetting(AppPreferences.emailContentKey, context);
                if (!StringHelper.isNullOrEmpty(emailContent)) {
                    // With a stored photo string, the email is sent with a jpg attachment and the
                    // photo setting is emptied; without one it is sent as text only. The content
                    // setting is emptied in both cases, so the same email is not sent again.
                    if (!StringHelper.isNullOrEmpty(photoSrc)) {
                        CMTracer.error("ClientInstCallback", "send email in onLoginResponseValueIsZero with photo");
                        clientInst.SendEmail(0, 0, bindEmail, context.getString(ResourceIds3.emailSubject), emailContent, "login", "jpg", photoSrc);
                        SettingDao.saveSetting(AppPreferences.photoStrKey, "", context);
                    } else {
                        CMTracer.error("ClientInstCallback", "send email in onLoginResponseValueIsZero without photo");
                        clientInst.SendEmail(0, 0, bindEmail, context.getString(ResourceIds3.emailSubject), emailContent, null, null, null);
                    }
                    SettingDao.saveSetting(AppPreferences.emailContentKey, "", context);
                }
            }
        }

        // An empty mobile triggers the query whose reply OnQueryRegistedPhoneNumberResponse saves
        // into the profile.
        if (StringHelper.isNullOrEmpty(cache.myProfile.mobile)) {
            Jucore.getInstance().getClientInstance().QueryRegistedPhoneNumber(0, 0);
        }
        PushTokenManager.registerPushToken();
        if (response.serverCommand == 1024L
                || AppSession.getInstance().isRefreshing
                || !PushTokenManager.isPushTokenRegistered(context)) {
            AppSession.getInstance().isRefreshing = false;
        }

        NetworkManager.pendingChange = false;
        FileUtils.cleanupAfterLogin();
        // The push-voip broadcast depends on the image cache's enabled flag.
        if (AppSession.getInstance().getImageCache().enabled) {
            BroadcastActions.sendBroadcast(BroadcastActions.connectPushvoip, context);
        }

        // Last step: web offline messages are fetched after all the login state above is in place.
        Jucore.getInstance().getMessageInstance().GetWebOfflineMessage(0, 0, true);
    }

    /**
     * Asks the server whether the link email belongs to an activated user. It uses a fresh cookie
     * and tag 9301, so OnCheckActivatedUserResponse runs its super-password branch. The SIM
     * country's phoneCode must parse as an int, or Integer.parseInt throws.
     */
    private void checkEmailUser(String linkEmail) {
        Country country = PhoneSmsUtil.getSimCountry(context);
        String mobileDeviceId = Jucore.getInstance().getClientInstance()
                .GetDeviceID("", 0);
        Jucore.getInstance()
                .getClientInstance()
                .CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(),
                        9301,
                        1, Integer.parseInt(country.phoneCode),
                        mobileDeviceId, "com.kexing.im", linkEmail);
    }

    /**
     * Reports the activated-user check to the UI as code 27, with arg1 0 plus the first user's id
     * and name, or arg1 -1. It posts 16 instead for -70867086 and -2. For tag 9301 it also settles
     * the super-password state: a link email owned by another user clears the super-password
     * setting, and the other cases query the bound email.
     */
    @Override
    public boolean OnCheckActivatedUserResponse(long cmdCookie,
                                                int commandTag, CheckActivatedUserResponse response) {
        if (response == null) {
            CMTracer.info("OnCheckActivatedUserResponse", "response is null.");
            return false;
        }
        CMTracer.info("OnCheckActivatedUserResponse",
                "response errCode = " + response.errCode + "reason="
                        + response.errReason);
        Message msg = new Message();
        if (response.errCode != -70867086 && response.errCode != -2) {
            msg.what = 27;
            if (response.errCode == 0 && response.userList != null && response.userList.size() > 0) {
                msg.arg1 = 0;
                Bundle bundle = new Bundle();
                // Only the first entry of userList is used, for both the bundle and the ownership
                // check.
                long userID = response.userList.get(0).userId;
                bundle.putLong("userID", userID);
                bundle.putString("displayName", response.userList.get(0).displayName);
                msg.setData(bundle);
                CMTracer.info("ClientInstCallback", "logEmail OnCheckActivatedUserResponse userid:" + userID + " name:" + response.userList.get(0).displayName);
                // Settings are read again at reply time, so the branch reflects their current
                // values rather than those at request time.
                if (9301 == commandTag) {
                    boolean needCheck = SettingDao.isSettingTrue(AppPreferences.isSettingSuperPasswordKey, context);
                    String linkEmail = SettingDao.getStringSetting(AppPreferences.linkEmailKey, context);
                    String bindedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, context);
                    if (needCheck && !StringHelper.isNullOrEmpty(linkEmail)
                            && StringHelper.isNullOrEmpty(bindedEmail) && SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                        // Example: if the link email resolves to user 500 and the own userId is
                        // 700, the super-password setting is turned off. If it resolves to 700,
                        // the bound email is queried instead.
                        if (userID != AppSession.getInstance().getMyProfile().userId) {
                            SettingDao.saveBooleanSetting(AppPreferences.isSettingSuperPasswordKey, false, context);
                        } else {
                            IClientInstance clientInst = Jucore.getInstance().getClientInstance();
                            clientInst.QueryBindedEmail(0, 0);
                        }
                    } else if (StringHelper.isNullOrEmpty(bindedEmail) && SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                        IClientInstance clientInst = Jucore.getInstance().getClientInstance();
                        clientInst.QueryBindedEmail(0, 0);
                    }
                }
            } else {
                // A failed check under tag 9301 still queries the bound email when none is stored
                // and the new process is active.
                msg.arg1 = -1;
                if (9301 == commandTag) {
                    String bindedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, context);
                    if (StringHelper.isNullOrEmpty(bindedEmail) && SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                        IClientInstance clientInst = Jucore.getInstance().getClientInstance();
                        clientInst.QueryBindedEmail(0, 0);
                    }
                }
            }
        } else {
            msg.what = 16;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnRegisterPhoneNumberResponse(long cmdCookie,
                                                 int commandTag, int iCountType, CommonCmdResponse response) {
        return true;
    }

    @Override
    public boolean OnActivatePhoneNumberResponse(long cmdCookie,
                                                 int commandTag, CommonCmdResponse response) {
        return true;
    }

    @Override
    public boolean OnSendEmailResponse(long cmdCookie, int commandTag,
                                       CommonCmdResponse response) {
        return true;
    }

    @Override
    public boolean OnDeActiveResponse(long cmdCookie, int commandTag,
                                      DeActiveResponse response) {
        return false;
    }

    @Override
    public boolean OnDeActiveOthersResponse(long cmdCookie, int commandTag,
                                            CommonCmdResponse response) {
        return false;
    }

    @Override
    public boolean OnModifyGroupResponse(long cmdCookie, int commandTag,
                                         CommonCmdResponse response) {
        return false;
    }

    @Override
    public boolean OnGetGroupInfoResponse(long cmdCookie, int commandTag,
                                          RequestGroupInfoResponse response) {
        return false;
    }

    @Override
    public boolean OnUpdateGroupNameResponse(long cmdCookie, int commandTag,
                                             UpdateGroupResponse response) {
        return true;
    }

    /**
     * Handles a group-membership update in one of three ways, chosen by the request. Tag 999
     * finishes adding queued users to a circle, sends the member list and type-29 messages, and
     * resends or creates the circle's chat key. A reply matched in the group-members map saves a
     * recommended group join. Any other reply posts code 9 with the circle id, or 16 on failure.
     * The method returns true on every path.
     */
    @Override
    public boolean OnUpdateGroupUsersResponse(long cmdCookie, int commandTag,
                                              UpdateGroupResponse response) {

        long circleId = response.groupID;
        boolean hasSuccess = true;
        Message msg = new Message();

        // This runs before the tag check, so a matching group-members entry is consumed even when
        // tag 999 handles the reply.
        boolean isRecommand = isCricleRecommendNotify(cmdCookie, commandTag);

        if (commandTag == 999) {

            Circle circle = CircleDao.findCircle(circleId, context);

            AppSession.getInstance().getFriendRequests();
            GroupChatInfo info = null;

            // getUsersToAdd is cast to ArrayList. Entries for other circles stay queued for their
            // own replies.
            ArrayList<GroupChatInfo> userToAdd = (ArrayList<GroupChatInfo>) AppSession
                    .getInstance().getUsersToAdd();
            CMTracer.debug("userToAdd", "userToAdd.size=" + userToAdd.size());
            ArrayList<Long> userIDs = new ArrayList<>();
            // Sized for the whole queue here and trimmed to the real count after the loop.
            long[] userIDsAdd = new long[userToAdd.size()];
            for (int i = 0; i < userToAdd.size(); i++) {
                info = userToAdd.get(i);
                long userId = info.userId;

                // Matching entries are removed and i is decremented, so the element that shifts
                // into slot i is not skipped.
                if (userToAdd.get(i).contactId == circleId) {
                    // A member row is inserted only for a non-zero userId that is not already in
                    // the circle. Zero ids are also left out of the added list.
                    if (CircleMemberDao.findMember(circleId, userId, context) == null && userId != 0) {
                        CircleMemberDao.insertMember(circle.circleId, userToAdd.get(i).contactKId, userId, "", context);
                    }

                    if (userId != 0) {
                        userIDs.add(userId);
                        userIDsAdd[userIDs.size() - 1] = userId;
                    }
                    userToAdd.remove(i);
                    i--;
                }
            }

            // Example: 4 queued entries, 3 for this circle and one of those with userId 0, fill
            // the array as [a, b, 0, 0]. copyOf keeps [a, b].
            userIDsAdd = Arrays.copyOf(userIDsAdd, userIDs.size());
            // Member ids are read after the inserts, so they include the users just added.
            long[] userIds = CircleMemberDao.listData1Ids(circle.circleId, context);
            CMTracer.debug("autoCircleInviteUpdateGroupUsers", "circleId = " + circleId + "userIDsAdd.size" + userIDsAdd.length);

            GroupManager.sendGroupMembers(circleId, userIds, null, userIDsAdd);

            for (long userId : userIds) {
                MessageSender.sendMessageType29(userId);
            }

            ChatKeyMessenger chatKeyMessenger = new ChatKeyMessenger();
            long chatUserId = AppSession.getInstance().getMyProfile().userId;
            int currentUserId = AppSession.getInstance().getCurrentUserId();

            // An existing chat key for the circle is resent to the added users. Otherwise a new
            // key is created for them.
            if (chatKeyMessenger.isKeyAvailable(circleId, chatUserId, 3)) {
                chatKeyMessenger.resendChatKey(circleId, chatUserId, 3, context, currentUserId, userIDsAdd);
            } else {
                chatKeyMessenger.initChatKey(circleId, chatUserId, 3, context, currentUserId, userIDsAdd);
            }
        } else if (isRecommand) {
            // The recommend request stored "groupId,userId" under the cookie-plus-tag key. For
            // example, "88,42" saves a join of user 42 to group 88.
            Map userNameMap = AppSession.getInstance().getFriendNameMap();
            String groupAndUser = (String) userNameMap.get(cmdCookie + "" + commandTag);
            if (groupAndUser != null) {
                String[] groupAndUserIds = groupAndUser.split(",");

                GroupManager.saveGroupJoin(Long.parseLong(groupAndUserIds[0]), Long.parseLong(groupAndUserIds[1]), context);
            }
        } else {
            // needNotify consumes its map entry when it matches, so it counts once per reply.
            boolean needNotify = needNotify(cmdCookie, commandTag);
            // Any non-zero errCode counts as failure and posts 16. Success posts 9 with the circle
            // id.
            if (response.errCode != 0) {
                hasSuccess = false;
            }
            if (response.errCode == -70867086 && needNotify) {
                hasSuccess = false;
            }
            if (!hasSuccess) {
                msg.what = 16;
            } else {
                msg.what = 9;
                Bundle bundle = new Bundle();
                bundle.putLong("circleId", circleId);
                msg.setData(bundle);
            }
            uiHandler.sendMessage(msg);
        }

        return true;
    }

    /**
     * Consume-once match on AppSession's group-members map. It returns true and removes the entry
     * when the map holds commandTag under cmdCookie.
     */
    private boolean isCricleRecommendNotify(long cmdCookie, int commandTag) {
        Map contactNameMap = AppSession.getInstance().getGroupMembers();
        if (contactNameMap != null && contactNameMap.get(cmdCookie) != null
                && (Integer) contactNameMap.get(cmdCookie) == commandTag) {
            contactNameMap.remove(cmdCookie);
            return true;
        }
        return false;
    }

    /**
     * Reversed match: a matching entry in the contact-name map is removed and false is returned.
     * With no match, the result is true.
     */
    private boolean needNotify(long cmdCookie, int commandTag) {
        Map contactNameMap = AppSession.getInstance().getContactNameMap();
        if (contactNameMap != null && contactNameMap.get(cmdCookie) != null
                && (Integer) contactNameMap.get(cmdCookie) == commandTag) {
            contactNameMap.remove(cmdCookie);
            return false;
        }
        return true;
    }

    /**
     * Posts 16 only for -70867086. Every other errCode, other failures included, posts 24.
     */
    @Override
    public boolean OnQuitGroupResponse(long cmdCookie, int commandTag,
                                       long groupID, CommonCmdResponse response) {
        Message msg = new Message();
        if (response.errCode == -70867086) {
            msg.what = 16;
        } else {
            msg.what = 24;
        }

        uiHandler.sendMessage(msg);
        return false;
    }

    @Override
    public boolean OnDelGroupResponse(long cmdCookie, int commandTag,
                                      CommonCmdResponse response) {
        return false;
    }

    @Override
    public boolean OnUpdateGroupHeadImageResponse(long cmdCookie,
                                                  int commandTag, UpdateProfileResponse response) {
        return false;
    }

    @Override
    public boolean OnAddGroupResponse(long cmdCookie, int commandTag,
                                      AddGroupResponse response) {
        return false;
    }

    /**
     * Forwards download progress to the UI as code 502 with the total and current values. Nothing
     * is sent when no handler is registered.
     */
    @Override
    public void OnAwsCloudStorageDownloadProgress(String objectKey,
                                                  double ultotal, double ulnow) {
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage();
            msg.what = 502;
            Bundle b = new Bundle();
            b.putDouble("ultotal", ultotal);
            b.putDouble("ulnow", ulnow);
            msg.setData(b);
            uiHandler.sendMessage(msg);
        }

    }

    /**
     * Upload progress is posted as 402. Reports where both total and current are zero are dropped.
     */
    @Override
    public void OnAwsCloudStorageUploadProgress(String objectKey,
                                                double ultotal, double ulnow) {
        if (uiHandler != null && (ultotal != 0 || ulnow != 0)) {
            Message msg = uiHandler.obtainMessage();
            msg.what = 402;
            Bundle b = new Bundle();
            b.putDouble("ultotal", ultotal);
            b.putDouble("ulnow", ulnow);
            msg.setData(b);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Records a finished upload part against the record at AppSession.currentPage. The object key
     * must match the key rebuilt from that record, so events for other uploads are ignored. The
     * part number, upload id and merged part-tag JSON are written to the record, put back into
     * clientState, and persisted, so completed parts are kept both in the session list and in
     * storage.
     */
    @Override
    public void OnAwsCloudStoragePartCompleted(String objectKey, String uploadId,
                                               int partNo, String eTag) {
        BcbManager bcl = AppSession.getInstance().clientState;
        int currentPage = AppSession.getInstance().currentPage;
        if (bcl == null) {
            return;
        }
        // An empty list or a currentPage of -1 means no upload is being tracked.
        if (bcl.size() <= 0 || currentPage == -1) {
            return;
        }

        if (StringHelper.isNullOrEmpty(objectKey)) {
            return;
        }
        BcbRecord record = bcl.getRecord(currentPage);
        if (record == null) {
            return;
        }
        // Type 10 records carry a message task. Any other type carries backup content.
        if (record.type == 10) {
            DownloadTask task = record.msgTask;
            if (task == null) {
                return;
            }

            if (StringHelper.isNullOrEmpty(task.localPath)) {
                return;
            }
            String key = "";
            // metaType 1 selects the chat prefix and any other value selects the group prefix.
            // Example: metaType 1 with localPath "a/b.jpg" expects objectKey to be
            // PATH_PREFIX_CHAT followed by "a/b.jpg".
            if (1 == task.metaType) {
                key = AmazonConstants.PATH_PREFIX_CHAT + task.localPath;
            } else {
                key = AmazonConstants.PATH_PREFIX_GROUP + task.localPath;
            }
            if (!objectKey.equals(key)) {
                return;
            }
            String sTag = getEtagString(task.extraField, eTag, partNo);

            // For message tasks, offset holds the last completed part number.
            task.offset = partNo;
            task.uploadId = uploadId;
            task.extraField = sTag;
            // The updated record is written back to clientState at the same index, then persisted
            // by row id.
            record.msgTask = task;
            AppSession.getInstance().clientState.set(currentPage, record);
            MsgCloudDBTableOperation.updateBcl(task.rowId, task);
        } else {// 备份
            BackupContent item = record.content;
            if (item == null) {
                return;
            }

            if (StringHelper.isNullOrEmpty(item.path)) {
                return;
            }
            // In this branch the key is the message prefix plus the content's own path.
            String key = AmazonConstants.PATH_PREFIX_MSG + item.path;
            if (!objectKey.equals(key)) {
                return;
            }
            String sTag = getEtagString(item.etag, eTag, partNo);

            item.partNo = partNo;
            item.uploadId = uploadId;
            item.etag = sTag;
            record.content = item;
            AppSession.getInstance().clientState.set(currentPage, record);
            BackupContentStore.saveOrUpdate(context, item, item.groupType);

            Handler handler = uiHandler;
            if (handler != null) {
                Message msg = handler.obtainMessage();
                // Code 403 carries only the part number.
                msg.what = 403;
                Bundle b = new Bundle();
                b.putInt("partNo", partNo);
                msg.setData(b);
                uiHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Builds the JSON map from part number to part tag. Part 1 starts a new map and discards
     * extraField. For later parts, the tags for parts 1 to partNo-1 are read from extraField, the
     * new tag is appended, and all are written back under keys "1", "2" and so on. Example:
     * extraField {"1":"aa","2":"bb"}, partNo 3 and eTag "cc" give {"1":"aa","2":"bb","3":"cc"}. If
     * an earlier part is missing or extraField is not valid JSON, a JSONException is thrown and
     * extraField is returned unchanged.
     */
    private String getEtagString(String extraField, String eTag, int partNo) {
        if (partNo == 1) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("1", eTag);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return jsonObject.toString();
        }
        Vector<String> eTagsVector = new Vector<String>();
        JSONObject jsonObject;
        try {
            if (!StringHelper.isNullOrEmpty(extraField)) {
                JSONObject oldTags = new JSONObject(extraField);
                for (int i = 1; i < partNo; i++) {
                    eTagsVector.add(i + "_" + oldTags.getString("" + i));
                }
            }
            eTagsVector.add(partNo + "_" + eTag);
            jsonObject = new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning the old string keeps the tags already stored instead of replacing them
            // with a partial map.
            return extraField;
        }
        try {
            for (int i = 0; i < eTagsVector.size(); i++) {
                String tempETag = eTagsVector.get(i);
                // entries are prefixed with their 1-based part number
                tempETag = tempETag.replaceFirst((i + 1) + "_", "");
                jsonObject.put((i + 1) + "", tempETag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void OnAwsCloudStoragePartFailed(String objectKey, String uploadId,
                                            int partNo) {

    }

    @Override
    public void OnAwsCloudStorageWholeFileCompleted(String objectKey) {

    }

    @Override
    public void OnAwsCloudStorageWholeFileFailed(String objectKey) {

    }

    @Override
    public boolean OnFriendActivation(FriendActivationIndication indication) {
        return true;
    }

    @Override
    public boolean OnGetGroupOwnerResponse(long cmdCookie, int commandTag,
                                           GetGroupOwnerResponse response) {
        return true;
    }

    /**
     * Posts code 26 with an unregister flag that is true only for errCode 0.
     */
    @Override
    public boolean OnUnregisterPrimaryPhoneNumberResponse(long cmdCookie,
                                                          int commandTag, CommonCmdResponse response) {
        Message msg = new Message();
        Bundle bundle = new Bundle();

        if (response.errCode != 0) {
            bundle.putBoolean("unregister", false);
        } else {
            bundle.putBoolean("unregister", true);
        }

        msg.setData(bundle);
        msg.what = 26;
        uiHandler.sendMessage(msg);

        return false;
    }

    @Override
    public boolean OnActivationResponse(long cmdCookie, int commandTag,
                                        ActivationResponse response) {
        return false;
    }

    /**
     * Posts 16 for -70867086. Otherwise it posts 28 with errCode in arg1, plus the public id, the
     * user id, the remaining count, and whether any device was already activated.
     */
    @Override
    public boolean OnActivationPasswordResponse(long cmdCookie, int commandTag,
                                                ActivationResponse response) {
        if (response == null) {
            CMTracer.info("OnActivationPasswordResponse",
                    "response is null.");
            return false;
        }
        CMTracer.info("OnActivationPasswordResponse",
                "response errCode = " + response.errCode
                        + "reason=" + response.errReason
                        + "kexinID:" + response.publicUserID
                        + "userId:" + response.userID
                        + " remain = " + response.remainNum);
        Message msg = new Message();
        if (response.errCode == -70867086) {
            msg.what = 16;
        } else {
            msg.what = 28;
            msg.arg1 = response.errCode;
            Bundle bundle = new Bundle();
            bundle.putLong("kexinId", response.publicUserID);
            bundle.putLong("userID", response.userID);
            Vector<DeviceElement> deviceElements = response.aDevicesAlreadyActived;
            // hasRegist is true only for a non-null, non-empty device vector.
            if (deviceElements != null && deviceElements.size() > 0) {
                bundle.putBoolean("hasRegist", true);
            } else {
                bundle.putBoolean("hasRegist", false);
            }
            bundle.putInt("remainNum", response.remainNum);
            msg.setData(bundle);
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    /**
     * Posts 31 with errCode in arg1, or 16 for -70867086. A null response posts nothing and
     * returns false.
     */
    @Override
    public boolean OnChangeAppPasswordResponse(long cmdCookie, int commandTag,
                                               CommonCmdResponse response) {
        if (response == null) {
            CMTracer.info("OnChangeAppPasswordResponse", "response is null.");
            return false;
        }
        CMTracer.info("OnChangeAppPasswordResponse", "response errCode = " + response.errCode
                + "reason =" + response.errReason);
        Message msg = new Message();
        if (response.errCode == -70867086) {
            msg.what = 16;
        } else {
            msg.what = 31;
            msg.arg1 = response.errCode;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    /**
     * Same pattern as the password change, with code 29.
     */
    @Override
    public boolean OnLinkEmailAccountResponse(long cmdCookie, int commandTag,
                                              CommonCmdResponse response) {
        if (response == null) {
            CMTracer.info("OnLinkEmailAccountResponse", "response is null.");
            return false;
        }
        Message msg = new Message();
        CMTracer.info("OnLinkEmailAccountResponse", "response errCode = " + response.errCode
                + "reason=" + response.errReason);
        if (response.errCode == -70867086) {
            msg.what = 16;
        } else {
            msg.what = 29;
            msg.arg1 = response.errCode;
        }
        uiHandler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean OnBindSocialAccountResponse(long cmdCookie, int commandTag,
                                               CommonCmdResponse response) {
        return false;
    }

    @Override
    public boolean OnFriendBindSocial(FriendBindSocialIndication indication) {
        return true;
    }

    @Override
    public boolean OnPostMyPositonResponse(long cmdCookie, int commandTag,
                                           CommonCmdResponse response) {
        return true;
    }

    @Override
    public boolean OnFindNearbyFriendsResponse(long cmdCookie, int commandTag,
                                               FindNearbyResponse response) {
        return true;
    }

    @Override
    public boolean OnFindNearbyUsersResponse(long cmdCookie, int commandTag,
                                             FindNearbyResponse response) {
        return true;
    }

    @Override
    public boolean OnFindUserResponse(long cmdCookie, int commandTag,
                                      FindUserResponse response) {
        return false;
    }

    /**
     * Only successful replies go to LorroVelHelper. Failed or null replies are dropped but still
     * return true.
     */
    @Override
    public boolean OnDownloadFriendListResponse(long cmdCookie,
                                                int commandTag, DownloadFriendListResponse response) {
        if (response != null && response.errCode == 0) {
            LorroVelHelper.handleFriendList(response, context);
        }

        return true;
    }

    /**
     * Removes confirmed-deleted friends locally. A reply with both cookie and tag equal to 0 is
     * ignored. For each deleted id found in the database, the row, its notification and its list
     * entry are removed, a type-15 message is sent to that user unless the tag is 996, and a
     * deletion broadcast goes out. A pending friend queued under the same user id is then added in
     * place of the deleted one.
     */
    @Override
    public boolean OnDeleteFriendsResponse(long cmdCookie, int commandTag,
                                           DeleteFriendsResponse response) {
        if (cmdCookie == 0 && commandTag == 0) {
            return false;
        }
        if (response != null && response.errCode == 0 && response.numOfDeleted > 0
                && response.confirmDeletedIds != null) {
            IMessageInstance messageInst = Jucore.getInstance().getMessageInstance();
            AppSession cache = AppSession.getInstance();
            FriendList ownedFriends = cache.getOwnedFriends();
            FriendList otherFriends = cache.getOtherFriends();
            for (long userID : response.confirmDeletedIds) {
                Friend friend = FriendDao.getFriendByUserId(userID, context);
                if (friend != null) {
                    CMTracer.error("ClientInstCallback", "delete friend success userID:" + userID
                            + "nickname:" + friend.nickName);
                    friend.deleteDb(context);
                    NotificationManager notificationManager = GenericService.notificationManager;
                    if (notificationManager != null) {
                        // The friend's kID, cast to int, is used as the notification id to cancel.
                        notificationManager.cancel((int) friend.kID);
                    }
                    // Tag 996 suppresses the type-15 message to the removed user. Otherwise the
                    // message id is taken from the message instance and 768 is passed as the send
                    // option.
                    if (commandTag != 996) {
                        DtMessage message = new DtMessage();
                        message.enumMsgType = 15;
                        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
                        messageInst.SendMsgToUser(userID, message, 768);
                    }
                    // The friend is removed from whichever list holds it, checking the owned list
                    // first and then the other list.
                    if (ownedFriends.getByUserId(userID) != null) {
                        ownedFriends.removeByKid(friend.kID);
                    } else if (otherFriends.getByUserId(userID) != null) {
                        otherFriends.removeByKid(friend.kID);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("operate", 10000);
                    bundle.putBoolean("isDelete", true);
                    bundle.putLong("kId", friend.kID);
                    bundle.putLong("kexinId", userID);
                    BroadcastActions.sendBroadcastWithBundle(BroadcastActions.updateFriendsData, context, bundle);
                    // A pending friend under this user id replaces the deleted one, unless it is
                    // the own user or its kID is already in the store. In those two cases the
                    // method returns false at once, so later ids in this reply, the final clear
                    // and the closing broadcasts do not run for this call.
                    if (cache.pendingFriendMap.containsKey(friend.userId)) {
                        FriendStore friendStore = cache.getFriendStore();
                        long myUserId = cache.getMyProfile().userId;
                        Friend pendingFriend = (Friend) cache.pendingFriendMap.get(friend.userId);
                        if (friend.userId == myUserId) {
                            return false;
                        }
                        if (friendStore.getByKid(friend.kID) != null) {
                            return false;
                        }
                        friendStore.addFriend(pendingFriend, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.callFriendDeleted, context);
                        // The whole pending map is cleared after one replacement.
                        cache.pendingFriendMap.clear();
                    }
                }
            }
            // pendingDeleteIds is cleared after the loop, and the list broadcasts are sent again
            // once for the whole reply.
            cache.pendingDeleteIds.clear();
            CMTracer.info("OnDeleteFriendsResponse", "OnDeleteFriendsResponse");
            BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, context);
            BroadcastActions.sendBroadcast(BroadcastActions.callFriendDeleted, context);
        }
        return true;
    }

    @Override
    public boolean OnGetFollowerListResponse(long cmdCookie, int commandTag,
                                             RequestFollowerListResponse response) {
        return false;
    }

    @Override
    public boolean OnUpdateFollowersResponse(long cmdCookie, int commandTag,
                                             CommonCmdResponse response) {
        return false;
    }

    @Override
    public boolean OnGetFriendsPresenceResponse(long cmdCookie,
                                                int commandTag, RequestFriendsPresenceResponse response) {
        return false;
    }

    @Override
    public boolean OnQuerySocialContactsResponse(long cmdCookie,
                                                 int commandTag, QuerySocialContactsResponse response) {
        return true;
    }

    /**
     * Forwards only replies whose tag equals mAutoUploadCMDTag. A non-zero errCode marks the
     * upload as unfinished. Matching replies are then sent as code 17, with code "1" and the
     * response, through HandlerRegistry key 130 rather than uiHandler.
     */
    @Override
    public boolean OnQuerySystemContactsResponse(long cmdCookie,
                                                 int commandTag, QuerySystemContactsResponse response) {

        if (mAutoUploadCMDTag == commandTag) {
            Message msg = new Message();
            if (response.errCode != 0 || response.errCode == -70867086) {
                AppPreferences.putBoolean2("isUploadFinish", false, context);
            }

            Bundle bundle = new Bundle();
            bundle.putString("code", "1");
            bundle.putSerializable("querySystemContactsResponse", response);

            msg.what = 17;
            msg.setData(bundle);

            HandlerRegistry.sendMessage(130, msg);
        }

        return true;
    }

    /**
     * For each reported presence, it replaces the owned friend's stored public key and downloads
     * the head image or profile when that half of the version increased. It then saves the
     * presence message into the friend detail found by publicUserID. Afterwards the friend list is
     * broadcast and code 21 is posted with the presence vector.
     */
    @Override
    public boolean OnQueryFriendsPresenceResponse(long cmdCookie, int commandTag,
                                                  QueryFriendPresenceResponse response) {
        if (response != null && response.errCode == 0) {
            Vector<FriendPresence> friends = response.frends;
            if (friends != null) {
                IClientInstanceBase clientInst = Jucore.getInstance().getClientInstance();
                FriendList ownedFriends = AppSession.getInstance().getOwnedFriends();
                CryptoUtil cryptoUtil = new CryptoUtil();
                for (FriendPresence presence : friends) {
                    if (ownedFriends != null) {
                        Friend friend = ownedFriends.getByUserId(presence.userId);
                        if (friend != null) {
                            // An existing key is removed before the reported one is added, so the
                            // stored key is replaced even when one is already present.
                            if (cryptoUtil.hasFriendPubKey(friend.userId)) {
                                cryptoUtil.removeFriendPubKey(friend.userId, context);
                            }
                            cryptoUtil.addFriendPubKey(friend.userId, presence.publicKey, context);
                            // high 16 bits: head image version, low 16 bits: profile version
                            int newCode = presence.profileVersionCode;
                            // Example: old 0x00020005 and new 0x00030005. The high halves are 2
                            // and 3, so the head image is downloaded; the low halves are both 5,
                            // so no profile download. The two halves are compared independently.
                            int newProfileVersion = newCode & 0xffff;
                            int oldCode = friend.profileVersionCode;
                            int oldProfileVersion = oldCode & 0xffff;
                            if (newCode >> 16 > oldCode >> 16) {
                                clientInst.DownloadHeadImg(0, 0, presence.userId);
                            }
                            if (newProfileVersion > oldProfileVersion) {
                                clientInst.DownloadProfile(0, 0, presence.userId);
                            }
                        }
                    }
                    // This detail update runs for every presence, including users who are not in
                    // the owned list.
                    FriendDetail friendDetail = FriendDetailDao.getFriendDetail(presence.publicUserID, context);
                    if (friendDetail != null) {
                        friendDetail.presenceMessage = presence.presenceMessage;
                        FriendDetailDao.updateFriendDetail(friendDetail, context);
                    }
                }
                BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, context);
                Message msg = new Message();
                msg.obj = friends;
                msg.what = 21;
                uiHandler.sendMessage(msg);
            }
        }
        return true;
    }

    @Override
    public boolean OnUpdateSocialContactsResponse(long cmdCookie,
                                                  int commandTag, UpdateSocialContactsResponse response) {

        return false;
    }

    @Override
    public boolean OnBlockMeResponse(long cmdCookie, int commandTag,
                                     CommonCmdResponse response) {
        return false;
    }

    @Override
    public boolean OnQueryFriendListPresenceResponse(long cmdCookie,
                                                     int commandTag, QueryFriendPresenceResponse response) {
        return true;
    }

    @Override
    public boolean OnUpdateMyHeadImageResponse(long cmdCookie, int commandTag,
                                               UpdateProfileResponse response) {
        return true;
    }

    @Override
    public boolean OnQueryPublicIDResponse(long cmdCookie, int commandTag,
                                           long userID, long publicUserID, int errCode, String errReason) {

        return false;
    }

    /**
     * errCode 0 posts 21 with deleteSuccess. Any other value posts 22 with OnUpdateFail. Returns
     * false in both cases.
     */
    @Override
    public boolean OnDeleteMyHeadImageResponse(long cmdCookie, int commandTag,
                                               UpdateProfileResponse response) {
        Message msg = new Message();
        if (response.errCode == 0) {
            if (response.errCode != -70867086) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("deleteSuccess", true);
                msg.setData(bundle);
                msg.what = 21;
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("OnUpdateFail", true);
                msg.setData(bundle);
                msg.what = 22;
            }

        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("OnUpdateFail", true);
            msg.setData(bundle);
            msg.what = 22;
        }
        uiHandler.sendMessage(msg);
        return false;
    }

    /**
     * Any non-zero errCode posts 16. Success posts 1 with the cookie and errorCode 0.
     */
    @Override
    public boolean OnRegisterPrimaryPhoneNumberResponse(long cmdCookie,
                                                        int commandTag, int iCountType, CommonCmdResponse response) {
        Message msg = new Message();

        if (response.errCode != 0
                || response.errCode == -70867086) {
            msg.what = 16;
        } else {
            Bundle bundle = new Bundle();
            bundle.putLong("cmdCookie", cmdCookie);
            bundle.putInt("errorCode", response.errCode);
            msg.setData(bundle);
            msg.what = 1;
        }

        uiHandler.sendMessage(msg);
        return true;
    }

    /**
     * Saves the first registered number, without its country prefix, as the own profile's mobile.
     * A null or empty vector is ignored. This is the reply to the query sent from the login
     * routine when mobile is empty.
     */
    @Override
    public boolean OnQueryRegistedPhoneNumberResponse(long cmdCookie,
                                                      int commandTag, int nMode, String phoneCountryCode,
                                                      Vector<String> aRawWholePhoneNumbers) {
        if (aRawWholePhoneNumbers == null || aRawWholePhoneNumbers.isEmpty()) {
            CMTracer.info("OnQueryRegistedPhoneNumberResponse",
                    "aRawWholePhoneNumbers is null.");
            return false;
        }

        CMTracer.info("OnQueryRegistedPhoneNumberResponse",
                "aRawWholePhoneNumbers is saved.");
        UserProfile profile = AppSession.getInstance().getMyProfileForLogin(true);
        // The country code is parsed from the full number and then used to strip that same prefix
        // from it.
        short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(aRawWholePhoneNumbers.firstElement());
        profile.mobile = TelviVexUtil.stripCountryPrefix(aRawWholePhoneNumbers.firstElement(), countryCode);
        profile.updateProfileToDb(context);
        AppSession.getInstance().setMyProfile(profile);

        return false;
    }

    /**
     * The wait broadcast goes out for every reply. On success, the receipt fields are also posted
     * as code 21000 with arg1 101.
     */
    @Override
    public boolean OnGetNewProductReceiptResponse(long cmdCookie, int commandTag,
                                                  GetNewProductReceiptResponse response) {
        CMTracer.info("OnGetNewProductReceiptResponse", "errCode:" + response.errCode
                + ", " + response.errReason);
        BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.WAIT_ALIPAY", context);
        if (response.errCode == 0) {
            Message msg = new Message();
            msg.what = 21000;
            msg.arg1 = 101;
            Bundle bundle = new Bundle();

            bundle.putString("appId", response.appId);
            bundle.putString("countryCode", response.countryCode);
            bundle.putString("dataString", response.dataString);
            bundle.putString("productId", response.productId);
            bundle.putString("randomKey", response.randomKey);
            bundle.putString("serverSign", response.serverSign);
            bundle.putLong("userId", response.userId);
            bundle.putLong("quantity", response.quantity);

            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }

        return true;
    }

    /**
     * Starts the premium purchase chain with tag 1. OnQueryProductPurchasedResponse then queries
     * tags 9, 12, 10, 11, 7 and 8, in that order.
     */
    public void CheckPremiumPurchase() {
        IClientInstance clientInst = Jucore.getInstance()
                .getClientInstance();
        clientInst.QueryProductPurchased(0, 1, 6754958L, "CM_AND_IAP_PREMIUM_FEATURES");
    }

    /**
     * Tag 9, queried after the tag-1 reply.
     */
    public void CheckNewPremiumPurchase() {
        IClientInstance clientInst = Jucore.getInstance()
                .getClientInstance();
        clientInst.QueryProductPurchased(0, 9, 6754958L, "CM_AND_IAP_NEW_PREMIUM_FEATURES");
    }

    /**
     * Tag 10, queried after the tag-12 reply.
     */
    public void CheckPremiumPart1Purchase() {
        IClientInstance clientInst = Jucore.getInstance()
                .getClientInstance();
        clientInst.QueryProductPurchased(0, 10, 6754958L, "CM_AND_IAP_PREMIUM_FEATURES_PART1");
    }

    /**
     * Tag 12, queried after the tag-9 reply.
     */
    public void CheckNewPremiumExtPurchase() {
        IClientInstance clientInst = Jucore.getInstance()
                .getClientInstance();
        clientInst.QueryProductPurchased(0, 12, 6754958L, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
    }

    /**
     * Tag 11, queried after the tag-10 reply.
     */
    public void CheckPremiumPart2Purchase() {
        IClientInstance clientInst = Jucore.getInstance()
                .getClientInstance();
        clientInst.QueryProductPurchased(0, 11, 6754958L, "CM_AND_IAP_PREMIUM_FEATURES_PART2");
    }

    /**
     * Tag 7, queried after the tag-11 reply.
     */
    public void CheckIosCysaNoPremiumPurchase() {
        IClientInstance clientInst = Jucore.getInstance()
                .getClientInstance();
        clientInst.QueryProductPurchased(0, 7, 6754958L, "CM_IAP_ADV_DOODLE_007");
    }

    /**
     * Tag 8, the last step. Its reply sends no further query.
     */
    public void CheckIosDecoyPremiumPurchase() {
        IClientInstance clientInst = Jucore.getInstance()
                .getClientInstance();
        clientInst.QueryProductPurchased(0, 8, 6754958L, "DA1_IAP_ADV_DOODLE_007");
    }

    /**
     * Sets one FeatureGate flag per tag. The flag is true only when status is 1 and OrderVerifier
     * accepts the receipt for the own user id, and false otherwise, so each pass overwrites the
     * previous value. Each handled tag except 8 then sends the next query in the chain. Tags not
     * listed here are only verified and logged.
     */
    @Override
    public boolean OnQueryProductPurchasedResponse(long cmdCookie, int commandTag,
                                                   String recepitBase64String, long iapTrackCode,
                                                   String productID, int status, int errCode,
                                                   String errReason) {
        CMTracer.info("OnQueryProductPurchasedResponse", productID
                + ", TrackCode:" + iapTrackCode
                + ", status:" + status
                + ", errCode:" + errCode
                + ", " + errReason);
        UserProfile myProfile = AppSession.getInstance().getMyProfile();
        // Verification runs before the tag check, for every reply, with the track code converted
        // to a string.
        boolean verifiedIpaReceiptContent = OrderVerifier.verifyOrder(myProfile.userId, productID, "" + iapTrackCode, recepitBase64String);
        if (commandTag == 1) {
            if (status == 1 && verifiedIpaReceiptContent) {
                FeatureGate.setFeature(true, context, "premiunFeatursPurchase");
            } else {
                FeatureGate.setFeature(false, context, "premiunFeatursPurchase");
                CMTracer.info("OnQueryProductPurchasedResponse", "check premium purchase got failed!");
            }
            CheckNewPremiumPurchase();
        } else if (commandTag == 9) {
            if (status == 1 && verifiedIpaReceiptContent) {
                FeatureGate.setFeature(true, context, "NewPremiunFeatursPurchase");
            } else {
                FeatureGate.setFeature(false, context, "NewPremiunFeatursPurchase");
                CMTracer.info("OnQueryProductPurchasedResponse", "check new premium purchase got failed!");
            }
            CheckNewPremiumExtPurchase();
        } else if (commandTag == 12) {
            if (status == 1 && verifiedIpaReceiptContent) {
                FeatureGate.setFeature(true, context, "NewPremiunExtFeatursPurchase");
            } else {
                FeatureGate.setFeature(false, context, "NewPremiunExtFeatursPurchase");
                CMTracer.info("OnQueryProductPurchasedResponse", "check new premium purchase got failed!");
            }
            CheckPremiumPart1Purchase();
        } else if (commandTag == 10) {
            if (status == 1 && verifiedIpaReceiptContent) {
                FeatureGate.setFeature(true, context, "PremiumPart1FeatursPurchase");
            } else {
                FeatureGate.setFeature(false, context, "PremiumPart1FeatursPurchase");
                CMTracer.info("OnQueryProductPurchasedResponse", "check premium part1 purchase got failed!");
            }
            CheckPremiumPart2Purchase();
        } else if (commandTag == 11) {
            if (status == 1 && verifiedIpaReceiptContent) {
                FeatureGate.setFeature(true, context, "PremiumPart2FeatursPurchase");
            } else {
                FeatureGate.setFeature(false, context, "PremiumPart2FeatursPurchase");
                CMTracer.info("OnQueryProductPurchasedResponse", "check premium part2 purchase got failed!");
            }
            CheckIosCysaNoPremiumPurchase();
        } else if (commandTag == 7) {
            if (status == 1 && verifiedIpaReceiptContent) {
                FeatureGate.setFeature(true, context, "IOSCysaNoPremiunFeatursPurchase");
            } else {
                FeatureGate.setFeature(false, context, "IOSCysaNoPremiunFeatursPurchase");
                CMTracer.info("OnQueryProductPurchasedResponse", "check ios cysano premium purchase got failed!");
            }
            CheckIosDecoyPremiumPurchase();
        } else if (commandTag == 8) {
            if (status == 1 && verifiedIpaReceiptContent) {
                FeatureGate.setFeature(true, context, "IOSDecoyPremiunFeatursPurchase");
            } else {
                FeatureGate.setFeature(false, context, "IOSDecoyPremiunFeatursPurchase");
                CMTracer.info("OnQueryProductPurchasedResponse", "check ios decoy premium purchase got failed!");
            }
        }

        return true;
    }

    /**
     * Queries the own purchase of the premium-features SKU under tag 3, using the login profile's
     * userId.
     */
    public void checkMySelfPremiumPurchase() {
        Jucore.getInstance()
                .getClientInstance()
                .QueryFriendProductPurchased(0,
                        3, 6754958L,
                        AppSession.getInstance().getMyProfileForLogin(true).userId,
                        PremiumSkus.premiumFeatures);
    }

    /**
     * Sends the super-password setup check with tag 6. The device id is passed as the imei
     * argument, along with the login token and user id.
     */
    public void checkSuperPasswordSetUp() {
        IClientInstance clientInst = Jucore.getInstance().getClientInstance();
        String deviceID = clientInst.CopyDeviceID();
        String imei = deviceID;
        long userId = clientInst.GetUserID();
        clientInst.CheckSuperPasswordSetup(0, 6, clientInst.GetLoginToken(), imei, userId);
    }

    @Override
    public boolean OnUpdateMyProfileResponse(long cmdCookie, int commandTag,
                                             UpdateProfileResponse response) {
        return false;
    }

    @Override
    public boolean OnUpdateMyPublicKeyResponse(long cmdCookie, int commandTag,
                                               CommonCmdResponse response) {
        if (response == null) {
            CMTracer.info("OnUpdateMyPublicKeyResponse", "response is null.");
            return false;
        }

        return true;
    }

    /**
     * Sets the static Friend.presenceTag and overwrites the indication's status with 2 before
     * returning true.
     */
    @Override
    public boolean OnUserPresenceChanged(UserPresenceChangedIndication ind) {
        ws.cysano.im.model.friends.Friend.presenceTag = 10006L;
        ind.status = 2;
        Message msg = new Message();
        msg.obj = ind;
        msg.what = 1000;
        return true;
    }

    @Override
    public boolean OnPingRespond(PingRespond respond) {
        return false;
    }

    @Override
    public boolean OnPresenceChanged(DtPresense ind, int commandTag) {
        return false;
    }

    @Override
    public boolean OnDeviceActivation(DeviceActivationIndication indication) {
        return true;
    }

    @Override
    public boolean OnDeviceBindSocial(DeviceBindSocialIndication indication) {
        return true;
    }

    @Override
    public boolean OnDevicePresenceChanged(DevicePresenceChangedInd ind) {
        return true;
    }

    @Override
    public boolean OnGroupChangeIndication(GroupChangeIndication ind) {
        return true;
    }

    @Override
    public boolean OnDeleteGroupResponse(long cmdCookie, int commandTag,
                                         DeleteGroupResponse response) {
        return true;
    }

    /**
     * Routes a downloaded head image by commandTag. Tag 994 stores a recommended contact's photo,
     * 997 broadcasts it for the add-friend view, 998 stores it on a circle member, 992 saves the
     * own avatar, 991 saves a circle icon, and the remaining tags update an owned friend's photo.
     * Bytes are decoded only for a positive user id and a non-empty string. Otherwise they stay
     * null, and several branches treat null as a removed image.
     */
    @Override
    public boolean OnDownloadHeadImageResponse(long cmdCookie, int commandTag,
                                               DownloadHeadImageResponse response) {
        if (response != null && response.errCode == 0) {
            long userId = response.UserId;
            byte[] bHeadImgData = null;
            if (userId > 0 && !StringHelper.isNullOrEmpty(response.base64_ImgStr)) {
                bHeadImgData = Base64.decode(response.base64_ImgStr, Base64.NO_WRAP);
            }
            if (commandTag == 994) {
                // For tag 994, the cookie carries the authority id, cast to int.
                int authId = (int) cmdCookie;
                long publicId = GroupRecommendDao.getRecommendedPublicId(userId, authId, context);
                if (publicId > 0) {
                    long phoneId = PhotoDao.findPhotoId(publicId, 4, context);
                    // A photo is inserted only when none exists for this public id with type 4, so
                    // repeated downloads do not add rows.
                    if (phoneId <= 0) {
                        PhotoDao.insertPhoto(new DataPacket(4, publicId, bHeadImgData, authId), context);
                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.downloadCircleMemberHead, context, bundle);
                    }
                }
            }

            // Tag 994 is not in this chain, so it also reaches the final else and updates an owned
            // friend with the same user id.
            if (commandTag == 997) {
                Bundle bundle = new Bundle();
                bundle.putInt("operate", 10002);
                bundle.putByteArray("head", bHeadImgData);
                BroadcastActions.sendBroadcastWithBundle(
                        BroadcastActions.downloadAddFriendHead, context, bundle);
            } else if (commandTag == 998) {
                GroupChatInfo circleAdd = CircleMemberDao.findMemberByData1(userId, context);
                if (circleAdd != null) {
                    // With null bytes, a member that has a contentsId gets its image state reset
                    // instead.
                    if (bHeadImgData != null) {
                        circleAdd.sendImage(bHeadImgData, circleAdd.contactKId, context);
                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        bundle.putByteArray("head", bHeadImgData);
                        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.downloadCircleMemberHead, context, bundle);
                    } else if (circleAdd.contentsId > 0) {
                        circleAdd.resetState(circleAdd.contentsId, context);
                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.downloadCircleMemberHead, context, bundle);
                    }
                }
            } else if (commandTag == 992) {// 获取自己的头像数据
                CMTracer.debug("downloadHeadImg", "my img");
                String path = PhotoUtil.getZipPath();
                UserProfile myProfile = AppSession.getInstance().getMyProfileForLogin(true);
                if (bHeadImgData != null) {
                    myProfile.saveAvatar(bHeadImgData, path, context);
                }
                // The avatar broadcast is sent even when no bytes arrived.
                BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsAvatar, context);
            } else if (commandTag == 991) {// 获取圈子的头像数据，存文件
                // For tag 991, the response's UserId holds the circle id.
                Circle circle = AppSession.getInstance().getFriendRequests().findCircle(userId);
                if (circle == null) {
                    return false;
                }
                CMTracer.debug("downloadHeadImg", "Circle id " + userId);
                // The old icon file is deleted before the null check, so a reply without bytes
                // leaves the circle with no icon file.
                PhoneUtils.deleteFile(circle.iconPath);
                String path = PhotoUtil.getZipPath();

                if (bHeadImgData != null) {
                    circle.saveIcon(bHeadImgData, path, context);
                    BroadcastActions.sendBroadcast(BroadcastActions.downloadCircleHeadImg, context);
                }
            } else {
                FriendList friends = AppSession.getInstance().getOwnedFriends();
                Friend friend = friends.getByUserId(userId);
                if (friend != null) {
                    CMTracer.debug("downloadHeadImg", "friend.userId=" + friend.userId);
                    if (bHeadImgData != null) {
                        friend.setPhoto(bHeadImgData, context);

                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        bundle.putLong("kId", friend.kID);
                        bundle.putByteArray("head", bHeadImgData);
                        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.updateFriendsData, context, bundle);
                    } else if (friend.phoId > 0) {
                        friend.deletePhoto(context);
                        Bundle bundle = new Bundle();
                        bundle.putInt("operate", 10002);
                        bundle.putLong("kId", friend.kID);
                        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.updateFriendsData, context, bundle);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Handles a purchase notification for this payment path. The first parameter, deveiceID, is
     * compared with product codes 1, 9–12 and 15–18 and passed to getSkuForLongCode. For tags
     * other than 3, 5, 1, 15 and 16, it updates premium or cloud state directly, or queries the
     * receipt for orders whose sku is set. For those five tags it broadcasts an order result or
     * queries the receipt, then logs, and updates the check state when errorCode is 0.
     */
    @Override
    public boolean OnNotifyAlixpayPurchaseResult(long deveiceID, int commandTag,
                                                 int receiptHandledStatus, long orderId,
                                                 int errorCode, String errReason) {
        CMTracer.info("OnNotifyAlixpayPurchaseResult", "commandTag: " + commandTag + ", result:" + receiptHandledStatus
                + ", tradeNo:" + orderId + ", errCode:" + errorCode + ", " + errReason);
        SkuMapper mapper = new SkuMapper();
        if (commandTag != 3 && commandTag != 5 && commandTag != 1
                && commandTag != 15 && commandTag != 16) {

            // errorCode 0 first marks the order's check state as 0, then looks up the order by the
            // order id as a string.
            if (errorCode == 0) {
                PurchaseTable.updateCheckState(orderId + "", mapper.getSkuForLongCode(deveiceID), 0, context);
                ProductEntry order = PurchaseTable.findLatestByPayId(AppSession.getInstance().getContext(), orderId + "");
                if (order != null && !StringHelper.isNullOrEmpty(order.price)) {
                    // A non-empty sku sends the order on to OnQueryAlixpayReceiptResponse through
                    // QueryAlixpayReceipt with the same tag, instead of updating features here.
                    if (!StringHelper.isNullOrEmpty(order.sku)) {
                        try {
                            Jucore.getInstance()
                                    .getClientInstance()
                                    .QueryAlixpayReceipt(0, commandTag, orderId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            CMTracer.error("ClientInstCallback", e.getMessage());
                        }
                    } else if (deveiceID != 1L && deveiceID != 9L && deveiceID != 12L) {
                        // Codes 10 and 11 set their feature flags directly. Codes 15–18 refresh
                        // the balance and store the cloud product id. Codes outside these sets,
                        // other than 1, 9 and 12, change nothing.
                        if (deveiceID == 10L) {
                            if (uiHandler != null) {
                                Message msg = new Message();
                                msg.what = 21000;
                                msg.obj = mapper.getSkuForLongCode(deveiceID);
                                msg.arg1 = 102;
                                uiHandler.sendMessage(msg);
                            }
                            FeatureGate.setFeature(true, context, "PremiumPart1FeatursPurchase");
                            FileUtils.refreshPurchaseState(context);
                        } else if (deveiceID == 11L) {
                            if (uiHandler != null) {
                                Message msg = new Message();
                                msg.what = 21000;
                                msg.obj = mapper.getSkuForLongCode(deveiceID);
                                msg.arg1 = 102;
                                uiHandler.sendMessage(msg);
                            }
                            FeatureGate.setFeature(true, context, "PremiumPart2FeatursPurchase");
                            FileUtils.refreshPurchaseState(context);
                        } else if (deveiceID == 15L || deveiceID == 16L || deveiceID == 17L || deveiceID == 18L) {
                            if (uiHandler != null) {
                                Message msg = new Message();
                                msg.what = 21000;
                                msg.obj = new SkuMapper().getSkuForLongCode(deveiceID);
                                msg.arg1 = 102;
                                uiHandler.sendMessage(msg);
                            }
                            getMyBalance();
                            CloudVaultSettings.setProductId(context, mapper.getSkuForLongCode(deveiceID));
                        }
                    } else {
                        // Codes 1, 9 and 12 post 102, schedule the contacts alarm, track the
                        // purchase and refresh purchase state, without setting a FeatureGate flag
                        // here.
                        if (uiHandler != null) {
                            Message msg = new Message();
                            msg.what = 21000;
                            msg.obj = mapper.getSkuForLongCode(deveiceID);
                            msg.arg1 = 102;
                            uiHandler.sendMessage(msg);
                        }
                        SecretaryAlarms.scheduleContactsAlarm(context);
                        mapper.trackPurchase(context, mapper.getSkuForLongCode(deveiceID));
                        FileUtils.refreshPurchaseState(context);
                    }
                }
            } else if (deveiceID != 15L && deveiceID != 16L && deveiceID != 17L && deveiceID != 18L) {
                if ((deveiceID == 1L || deveiceID == 9L || deveiceID == 12L
                        || deveiceID == 10L || deveiceID == 11L) && uiHandler != null) {
                    Message msg = new Message();
                    msg.what = 21000;
                    msg.obj = new SkuMapper().getSkuForLongCode(deveiceID);
                    msg.arg1 = 103;
                    uiHandler.sendMessage(msg);
                }
            } else if (uiHandler != null) {
                Message msg = new Message();
                msg.what = 21000;
                msg.obj = new SkuMapper().getSkuForLongCode(deveiceID);
                msg.arg1 = 103;
                uiHandler.sendMessage(msg);
            }

        } else {
            // -2 and -1 report orderStatus 5 without a result flag. 0 queries the receipt. 5 and 6
            // schedule a gift alarm for the order's receiver, remove the order, and report
            // orderStatus 3 with result true. Any other code sends the intent with only cookie and
            // tag.
            if (errorCode == -2 || errorCode == -1) {
                Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                intent.setPackage(context.getPackageName());
                intent.putExtra("cmdCookie", (int) deveiceID);
                intent.putExtra("command_tag", commandTag);
                intent.putExtra("orderStatus", 5);

                AppSession.getInstance().getContext().sendBroadcast(intent);
            } else if (errorCode == 0) {
                try {
                    Jucore.getInstance()
                            .getClientInstance()
                            .QueryAlixpayReceipt(0, commandTag, orderId);
                } catch (Exception e) {
                    e.printStackTrace();
                    CMTracer.error("ClientInstCallback", e.getMessage());
                }
            } else if (errorCode == 5 || errorCode == 6) {
                ProductEntry order = PurchaseTable.findLatestByPayId(AppSession.getInstance().getContext(), orderId + "");
                if (order != null && !StringHelper.isNullOrEmpty(order.price) && !StringHelper.isNullOrEmpty(order.sku)) {
                    // order.sku is parsed as the receiver's user id, so it must hold digits here
                    // or parseLong throws.
                    long receiverUID = Long.parseLong(order.sku);

                    SecretaryAlarms.scheduleGiftAlarm(mapper.getPlanTitle(context, order.title), receiverUID, false, context);
                }
                CallPlanDao.removeOrder(orderId);

                Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                intent.setPackage(context.getPackageName());
                intent.putExtra("cmdCookie", (int) deveiceID);
                intent.putExtra("command_tag", commandTag);
                intent.putExtra("result", true);
                intent.putExtra("orderNO", orderId);
                intent.putExtra("orderStatus", 3);

                AppSession.getInstance().getContext().sendBroadcast(intent);
            } else {
                Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                intent.setPackage(context.getPackageName());
                intent.putExtra("cmdCookie", (int) deveiceID);
                intent.putExtra("command_tag", commandTag);

                AppSession.getInstance().getContext().sendBroadcast(intent);
            }

            writeLog("OnNotifyAlixpayPurchaseResult", errorCode, errReason);

            if (errorCode == 0) {
                PurchaseTable.updateCheckState(orderId + "", mapper.getSkuForLongCode(deveiceID), 0, context);
            }
        }

        return true;
    }

    /**
     * Maps a payment result to order broadcasts, feature flags and purchase-table state. errCode 1
     * and 3 are first rewritten to 7. Then 0 handles gift purchases (action type 2) and own
     * purchases (action type 1); 4 and 7 clear the matching feature flag and report order status 3
     * or 1; -2 and -1 report status 5. checkState follows the branch (0, 4, 7, otherwise -1) and
     * is stored only for 0, 4 and 7.
     */
    @Override
    public boolean OnNotifyPaypalPurchaseResult(long cmdCookie, int commandTag,
                                                NotifyPaypalPurchaseReslutResponse response) {
        if (response == null) {
            CMTracer.info("OnNotifyPaypalPurchaseResult", "response is null.");
            return false;
        }
        // The locally saved ids are the fallback when the response lacks a paymentId. They are
        // cleared at the end of every non-null reply.
        String localPaymentId = AppSession.getInstance().localPaymentId;
        String localProductId = AppSession.getInstance().localProductId;
        CMTracer.info("OnNotifyPaypalPurchaseResult",
                ", paymentId:" + response.paymentId + ", transId:" + response.transactionId
                        + ", orderNumberErrCode:" + response.orderNumberErrCode
                        + ", couponId=" + response.orderNumberCouponId
                        + ", response.callPlanId:" + response.callPlanId
                        + ", response.productId:" + response.productId
                        + ", errCode:" + response.errCode + ", " + response.errReason
                        + ", commandTag:" + commandTag + ", localPaymentId:" + localPaymentId
                        + ", localProductId:" + localProductId
                        + ", orderNumberActionType:" + response.orderNumberActionType
                        + ", giftReceivedId:" + response.giftReceivedId
                        + ", productId:" + response.productId);
        SkuMapper skuMapper = new SkuMapper();
        // The rewrite changes response.errCode itself, so the final check-state step also sees 7.
        if (response.errCode == 1 || response.errCode == 3) {
            response.errCode = 7;
        }
        int errCode = response.errCode;
        int checkState;
        if (errCode != -2 && errCode != -1) {
            if (errCode == 0) {
                int actionType = response.orderNumberActionType;
                handlePurchase:
                {
                    // Action type 2 is a gift order. With orderNumberErrCode 0 it creates the join
                    // group and schedules the gift alarm with true. With 34 it refreshes the own
                    // balance or premium state and schedules the alarm with false.
                    if (actionType == 2) {
                        Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("cmdCookie", (int) cmdCookie);
                        intent.putExtra("command_tag", commandTag);
                        int orderNumberErrCode = response.orderNumberErrCode;
                        ProductEntry order = PurchaseTable.findLatestByPayId(context, response.paymentId);
                        // An empty ChatGroup is sent when the order is missing or has no sku, or
                        // when the code is neither 0 nor 34.
                        ChatGroup group = new ChatGroup();
                        if (order != null && !StringHelper.isNullOrEmpty(order.sku)) {
                            CMTracer.info("OnNotifyPaypalPurchaseResult",
                                    "purchase for :" + order.sku + ", orderNumErrorCode:" + orderNumberErrCode);
                            if (orderNumberErrCode == 0) {
                                // order.sku is parsed as the receiver's user id, both for the
                                // group and for the alarm.
                                group = ChatGroupHelper.createJoinGroup(Long.parseLong(order.sku),
                                        skuMapper.getPlanTier(response.productId), context);
                                SecretaryAlarms.scheduleGiftAlarm(skuMapper.getPlanTitle(context, response.productId),
                                        Long.parseLong(order.sku), true, context);
                            } else if (orderNumberErrCode == 34) {
                                if (skuMapper.isPlanSku(response.productId)) {
                                    getMyBalance();
                                }
                                if (skuMapper.isPremiumFeaturesExt(response.productId) && !FeatureGate.hasPremiumFeatures()) {
                                    skuMapper.trackPurchase(context, response.productId);
                                    checkMySelfPremiumPurchase();
                                }
                                SecretaryAlarms.scheduleGiftAlarm(skuMapper.getPlanTitle(context, response.productId),
                                        Long.parseLong(order.sku), false, context);
                            }
                        }
                        intent.putExtra("get_chatgroup", group);
                        intent.putExtra("query_ali_gift_result", true);
                        intent.putExtra("orderNumberErrCode", orderNumberErrCode);
                        CallPlanDao.removePurchase(response.productId, response.paymentId);
                        AppSession.getInstance().getContext().sendBroadcast(intent);
                    } else if (actionType == 1) {
                        // Codes 1, 9 and 12 share this path. Codes 10, 11 and 15–18 are handled by
                        // the separate chain below, so at most one of the two blocks runs for a
                        // given cookie.
                        if (cmdCookie == 1L || cmdCookie == 9L || cmdCookie == 12L) {
                            if (uiHandler != null) {
                                Message msg = new Message();
                                msg.what = 21000;
                                msg.obj = skuMapper.getSkuForLongCode(cmdCookie);
                                msg.arg1 = 102;
                                uiHandler.sendMessage(msg);
                            }
                            AdvancedAnalytics.logEvent("Advanced Version", "purchase_advanced_version_success_payway_paypal",
                                    skuMapper.getPlanSize(response.productId), 0);
                            Analytics2.logEvent(context, "Purchase", "purchase_advanced_version_buy_success_payway_paypal",
                                    response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                            SecretaryAlarms.scheduleContactsAlarm(context);
                            skuMapper.trackPurchase(context, response.productId);
                            FileUtils.refreshPurchaseState(context);
                        }
                        if (cmdCookie == 10L) {
                            if (uiHandler != null) {
                                Message msg = new Message();
                                msg.what = 21000;
                                msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                msg.arg1 = 102;
                                uiHandler.sendMessage(msg);
                            }
                            FeatureGate.setFeature(true, context, "PremiumPart1FeatursPurchase");
                            FileUtils.refreshPurchaseState(context);
                        } else if (cmdCookie == 11L) {
                            if (uiHandler != null) {
                                Message msg = new Message();
                                msg.what = 21000;
                                msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                msg.arg1 = 102;
                                uiHandler.sendMessage(msg);
                            }
                            FeatureGate.setFeature(true, context, "PremiumPart2FeatursPurchase");
                            FileUtils.refreshPurchaseState(context);
                        } else if (cmdCookie == 15L || cmdCookie == 16L || cmdCookie == 17L || cmdCookie == 18L) {
                            if (uiHandler != null) {
                                Message msg = new Message();
                                msg.what = 21000;
                                msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                msg.arg1 = 102;
                                uiHandler.sendMessage(msg);
                            }
                            Analytics2.logEvent(context, "Purchase", "purchase_cloud_buy_success_payway_paypal",
                                    response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                            getMyBalance();
                            CloudVaultSettings.setProductId(context, response.productId);
                        }
                        // Only tags 3 and 5 broadcast the order result on this path. Tag 5 is
                        // logged under the renew event names.
                        if (commandTag == 3 || commandTag == 5) {
                            Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                            intent.setPackage(context.getPackageName());
                            intent.putExtra("result", true);
                            intent.putExtra("cmdCookie", (int) cmdCookie);
                            intent.putExtra("command_tag", commandTag);
                            intent.putExtra("productId", response.productId);
                            intent.putExtra("paymentId", response.paymentId);
                            intent.putExtra("coupon", response.orderNumberCouponId);
                            intent.putExtra("callPlanId", response.callPlanId);
                            intent.putExtra("orderNO", response.transactionId);
                            int orderStatus;
                            // A non-zero orderNumberErrCode with a coupon gives orderStatus 2 and
                            // stores the coupon as the server URL. Without a coupon, a matching
                            // phone item turns the result into a phone-list refresh and leaves the
                            // block early.
                            if (response.orderNumberErrCode != 0) {
                                if (!StringHelper.isNullOrEmpty(response.orderNumberCouponId)) {
                                    AppSession.getInstance().setServerUrl(response.orderNumberCouponId);
                                    if (commandTag == 3) {
                                        SecretaryAlarms.scheduleNameAlarm(context,
                                                skuMapper.getPlanDescription(context, response.productId));
                                    }
                                    orderStatus = 2;
                                } else {
                                    String currentUserId = String.valueOf(AppSession.getInstance().getCurrentUserId());
                                    PrivatePhoneItemOfMine phoneItem = CallPlanDao.getPhoneBean(currentUserId,
                                            CallPlanDao.findPurchaseId(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                                    -1L, response.productId, response.paymentId, 2));
                                    CMTracer.info("ClientInstCallback",
                                            "queryPhoneNumber===22, phone==null:" + (phoneItem == null));
                                    if (phoneItem != null) {
                                        CallPlanDao.updatePurchaseStatus(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                                -1L, 0, (int) response.callPlanId, response.orderNumberCouponId,
                                                response.productId, response.paymentId, 2);
                                        // Example: phoneNumber "1234567890" and tag 3 give start
                                        // "12345678", end "90" and tag "903", so the list is
                                        // requested with cookie 12345678 and tag 903. The number
                                        // must have at least 8 characters, and end followed by the
                                        // tag must fit in an int.
                                        String start = phoneItem.phoneNumber.substring(0, 8);
                                        String end = phoneItem.phoneNumber.substring(start.length());
                                        CMTracer.info("ClientInstCallback", "start=" + start + ", end=" + end);
                                        // the number is split into the cookie and, with the command tag appended, the tag
                                        String tag = end + commandTag;
                                        CMTracer.info("ClientInstCallback", "commandTag=" + commandTag);
                                        getMyPhoneNumberList(Long.parseLong(start), Integer.parseInt(tag));
                                        // Leaving the block skips markPurchaseDone, the result
                                        // broadcasts and the balance request. checkState is still
                                        // set to 0 after the block.
                                        break handlePurchase;
                                    }
                                    orderStatus = 0;
                                }
                            } else {
                                orderStatus = 0;
                            }
                            // orderStatus 0 marks the purchase done and records the success
                            // analytics and the purchase report. Status 2 skips all three.
                            if (orderStatus == 0) {
                                CallPlanDao.markPurchaseDone(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                        response.productId, response.paymentId);
                            }
                            if (orderStatus == 0) {
                                if (commandTag == 5) {
                                    Analytics2.logEvent(context, "Purchase", "purchase_buy_renew_success_payway_paypal",
                                            response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                                } else {
                                    Analytics2.logEvent(context, "Purchase", "purchase_buy_success_payway_paypal",
                                            response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                                }
                                PurchaseReporter.reportPurchaseSuccess("paypal", response.productId, cmdCookie);
                            }
                            intent.putExtra("orderStatus", orderStatus);
                            // The status is written with the same ids before the broadcast, and
                            // the pending purchase row is removed after it.
                            boolean isUpdate = CallPlanDao.updatePurchaseStatus(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                    -1L, orderStatus, (int) response.callPlanId, response.orderNumberCouponId,
                                    response.productId, response.paymentId, 2);
                            CMTracer.info("OnNotifyPaypalPurchaseResult",
                                    AppSession.getInstance().getCurrentUserId() + ", --isUpdate:" + isUpdate);
                            AppSession.getInstance().getContext().sendBroadcast(intent);
                            CallPlanDao.removePurchase(response.productId, response.paymentId);
                            // The package-details broadcast and the balance request follow each
                            // plan result on this path that did not leave early for the phone-list
                            // refresh.
                            Intent detailsIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                            detailsIntent.setPackage(context.getPackageName());
                            detailsIntent.putExtra("result", true);
                            detailsIntent.putExtra("command_tag", commandTag);
                            AppSession.getInstance().getContext().sendBroadcast(detailsIntent);
                            getMyBalance();
                            writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
                        }
                    }
                }
                checkState = 0;
            } else if (errCode == 4) {
                // errCode 4: the order is found by the response's paymentId. The locally saved
                // payment id is used only when the response has none and both local ids are set.
                ProductEntry order;
                if (!StringHelper.isNullOrEmpty(response.paymentId)) {
                    order = PurchaseTable.findLatestByPayId(context, response.paymentId);
                } else if (!StringHelper.isNullOrEmpty(localPaymentId) && !StringHelper.isNullOrEmpty(localProductId)) {
                    order = PurchaseTable.findLatestByPayId(context, localPaymentId);
                } else {
                    order = null;
                }
                if (order != null) {
                    // An empty sku with an action type other than 2 is an own-account order. A set
                    // sku, or action type 2, is a gift order and goes to the else branch.
                    if (StringHelper.isNullOrEmpty(order.sku) && response.orderNumberActionType != 2) {
                        CMTracer.info("OnNotifyPaypalPurchaseResult", "purchase for self");
                        if (response.orderNumberActionType == 1) {
                            if (cmdCookie == 1L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 104;
                                    uiHandler.sendMessage(msg);
                                }
                                // Each own-purchase code clears its FeatureGate flag and posts
                                // arg1 104. Codes 15–18 only post the message and log analytics.
                                FeatureGate.setFeature(false, context, "premiunFeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 9L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 104;
                                    uiHandler.sendMessage(msg);
                                }
                                FeatureGate.setFeature(false, context, "NewPremiunFeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 12L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 104;
                                    uiHandler.sendMessage(msg);
                                }
                                FeatureGate.setFeature(false, context, "NewPremiunExtFeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 10L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 104;
                                    uiHandler.sendMessage(msg);
                                }
                                FeatureGate.setFeature(false, context, "PremiumPart1FeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 11L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 104;
                                    uiHandler.sendMessage(msg);
                                }
                                FeatureGate.setFeature(false, context, "PremiumPart2FeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 15L || cmdCookie == 16L || cmdCookie == 17L || cmdCookie == 18L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 104;
                                    uiHandler.sendMessage(msg);
                                }
                                Analytics2.logEvent(context, "Purchase Error", "purchase_cloud_invalid_receipt_payway_paypal",
                                        response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                            }
                            // Tags 3 and 5 report orderStatus 3, but only for action type 1
                            // orders, since this block sits inside that check.
                            if (commandTag == 3 || commandTag == 5) {
                                Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                                intent.setPackage(context.getPackageName());
                                intent.putExtra("cmdCookie", (int) cmdCookie);
                                intent.putExtra("command_tag", commandTag);
                                intent.putExtra("orderStatus", 3);
                                intent.putExtra("callPlanId", response.callPlanId);
                                // order.title and order.price are sent and stored as productId and
                                // paymentId. The local ids are used only when those two are empty.
                                if (!StringHelper.isNullOrEmpty(order.price) && !StringHelper.isNullOrEmpty(order.title)) {
                                    intent.putExtra("productId", order.title);
                                    intent.putExtra("paymentId", order.price);
                                    CallPlanDao.updatePurchaseStatus(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                            -1L, 3, (int) response.callPlanId, response.orderNumberCouponId,
                                            order.title, order.price, 2);
                                    CallPlanDao.removePurchase(order.title, order.price);
                                } else if (!StringHelper.isNullOrEmpty(localPaymentId) && !StringHelper.isNullOrEmpty(localProductId)) {
                                    intent.putExtra("productId", localProductId);
                                    intent.putExtra("paymentId", localPaymentId);
                                    CallPlanDao.updatePurchaseStatus(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                            -1L, 3, (int) response.callPlanId, response.orderNumberCouponId,
                                            localProductId, localPaymentId, 2);
                                    CallPlanDao.removePurchase(localProductId, localPaymentId);
                                }
                                AppSession.getInstance().getContext().sendBroadcast(intent);
                                if (commandTag == 5) {
                                    Analytics2.logEvent(context, "Purchase Error", "purchase_buy_renew_invalid_receipt_payway_paypal",
                                            response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                                } else {
                                    Analytics2.logEvent(context, "Purchase Error", "purchase_buy_invalid_receipt_payway_paypal",
                                            response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                                }
                                Intent detailsIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                                detailsIntent.setPackage(context.getPackageName());
                                detailsIntent.putExtra("result", true);
                                AppSession.getInstance().getContext().sendBroadcast(detailsIntent);
                                writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
                            }
                        }
                    } else {
                        CMTracer.info("OnNotifyPaypalPurchaseResult", "purchase for :" + order.sku);
                        // Gift orders only drop the pending purchase and schedule the gift alarm
                        // with false. order.sku must parse as a long.
                        if (!StringHelper.isNullOrEmpty(order.price) && !StringHelper.isNullOrEmpty(order.title)) {
                            CallPlanDao.removePurchase(order.title, order.price);
                            SecretaryAlarms.scheduleGiftAlarm(skuMapper.getPlanTitle(context, order.title),
                                    Long.parseLong(order.sku), false, context);
                        } else if (!StringHelper.isNullOrEmpty(localPaymentId) && !StringHelper.isNullOrEmpty(localProductId)) {
                            CallPlanDao.removePurchase(localProductId, localPaymentId);
                            SecretaryAlarms.scheduleGiftAlarm(skuMapper.getPlanTitle(context, localProductId),
                                    Long.parseLong(order.sku), false, context);
                        }
                    }
                }
                checkState = 4;
            } else if (errCode == 7) {
                // errCode 7, including 1 and 3 rewritten above, uses the same order lookup as
                // errCode 4. Flags are cleared with arg1 103, plan orders report orderStatus 1
                // with result true, and gift orders get query_ali_gift_result false.
                ProductEntry order;
                if (!StringHelper.isNullOrEmpty(response.paymentId)) {
                    order = PurchaseTable.findLatestByPayId(context, response.paymentId);
                } else if (!StringHelper.isNullOrEmpty(localPaymentId) && !StringHelper.isNullOrEmpty(localProductId)) {
                    order = PurchaseTable.findLatestByPayId(context, localPaymentId);
                } else {
                    order = null;
                }
                if (order != null) {
                    if (StringHelper.isNullOrEmpty(order.sku) && response.orderNumberActionType != 2) {
                        if (response.orderNumberActionType == 1) {
                            if (cmdCookie == 1L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 103;
                                    uiHandler.sendMessage(msg);
                                }
                                FeatureGate.setFeature(false, context, "premiunFeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 9L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 103;
                                    uiHandler.sendMessage(msg);
                                }
                                FeatureGate.setFeature(false, context, "NewPremiunFeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 12L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 103;
                                    uiHandler.sendMessage(msg);
                                }
                                FeatureGate.setFeature(false, context, "NewPremiunExtFeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 10L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 103;
                                    uiHandler.sendMessage(msg);
                                }
                                FeatureGate.setFeature(false, context, "PremiumPart1FeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 11L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 103;
                                    uiHandler.sendMessage(msg);
                                }
                                FeatureGate.setFeature(false, context, "PremiumPart2FeatursPurchase");
                                FileUtils.refreshPurchaseState(context);
                            } else if (cmdCookie == 15L || cmdCookie == 16L || cmdCookie == 17L || cmdCookie == 18L) {
                                if (uiHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 21000;
                                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                    msg.arg1 = 103;
                                    uiHandler.sendMessage(msg);
                                }
                                Analytics2.logEvent(context, "Purchase Error", "purchase_cloud_pending_payway_paypal",
                                        response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                            }
                            if (commandTag == 3 || commandTag == 5) {
                                Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                                intent.setPackage(context.getPackageName());
                                intent.putExtra("result", true);
                                intent.putExtra("cmdCookie", (int) cmdCookie);
                                intent.putExtra("command_tag", commandTag);
                                intent.putExtra("orderStatus", 1);
                                intent.putExtra("callPlanId", response.callPlanId);
                                // Response ids are used only when both are set. Otherwise the
                                // local pair is used if both of those are set; if neither pair is
                                // complete, no ids are attached.
                                if (!StringHelper.isNullOrEmpty(response.paymentId) && !StringHelper.isNullOrEmpty(response.productId)) {
                                    intent.putExtra("productId", response.productId);
                                    intent.putExtra("paymentId", response.paymentId);
                                } else if (!StringHelper.isNullOrEmpty(localPaymentId) && !StringHelper.isNullOrEmpty(localProductId)) {
                                    intent.putExtra("productId", localProductId);
                                    intent.putExtra("paymentId", localPaymentId);
                                }
                                AppSession.getInstance().getContext().sendBroadcast(intent);
                                if (commandTag == 5) {
                                    Analytics2.logEvent(context, "Purchase Error", "purchase_buy_renew_pending_payway_paypal",
                                            response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                                } else {
                                    Analytics2.logEvent(context, "Purchase Error", "purchase_buy_pending_payway_paypal",
                                            response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                                }
                                writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
                            }
                        }
                    } else {
                        Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("cmdCookie", (int) cmdCookie);
                        intent.putExtra("command_tag", commandTag);
                        intent.putExtra("query_ali_gift_result", false);
                        AppSession.getInstance().getContext().sendBroadcast(intent);
                    }
                }
                checkState = 7;
            } else {
                // Any other errCode skips all order handling and leaves checkState at -1, which is
                // not stored below.
                checkState = -1;
            }
        } else {
            // errCode -2 or -1: codes 1 and 9–12 post arg1 103 without analytics, codes 15–18 post
            // and log analytics, and plan tags report orderStatus 5.
            ProductEntry order;
            if (!StringHelper.isNullOrEmpty(response.paymentId)) {
                order = PurchaseTable.findLatestByPayId(context, response.paymentId);
            } else if (!StringHelper.isNullOrEmpty(localPaymentId) && !StringHelper.isNullOrEmpty(localProductId)) {
                order = PurchaseTable.findLatestByPayId(context, localPaymentId);
            } else {
                order = null;
            }
            if (order != null) {
                if (StringHelper.isNullOrEmpty(order.sku) && response.orderNumberActionType != 2) {
                    // Codes outside 1, 9–12 and 15–18 post nothing here but still reach the tag
                    // check below.
                    if (cmdCookie != 12L && cmdCookie != 1L && cmdCookie != 9L && cmdCookie != 10L && cmdCookie != 11L) {
                        if (cmdCookie == 15L || cmdCookie == 16L || cmdCookie == 17L || cmdCookie == 18L) {
                            if (uiHandler != null) {
                                Message msg = new Message();
                                msg.what = 21000;
                                msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                                msg.arg1 = 103;
                                uiHandler.sendMessage(msg);
                            }
                            Analytics2.logEvent(context, "Purchase Error", "purchase_cloud_timeout_payway_paypal",
                                    response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                        }
                    } else if (uiHandler != null) {
                        Message msg = new Message();
                        msg.what = 21000;
                        msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                        msg.arg1 = 103;
                        uiHandler.sendMessage(msg);
                    }
                    if (commandTag == 3 || commandTag == 5) {
                        Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("result", true);
                        intent.putExtra("cmdCookie", (int) cmdCookie);
                        intent.putExtra("command_tag", commandTag);
                        intent.putExtra("orderStatus", 5);
                        if (!StringHelper.isNullOrEmpty(response.paymentId) && !StringHelper.isNullOrEmpty(response.productId)) {
                            intent.putExtra("productId", response.productId);
                            intent.putExtra("paymentId", response.paymentId);
                        } else if (!StringHelper.isNullOrEmpty(localPaymentId) && !StringHelper.isNullOrEmpty(localProductId)) {
                            intent.putExtra("productId", localProductId);
                            intent.putExtra("paymentId", localPaymentId);
                        }
                        intent.putExtra("callPlanId", response.callPlanId);
                        AppSession.getInstance().getContext().sendBroadcast(intent);
                        if (commandTag == 5) {
                            Analytics2.logEvent(context, "Purchase Error", "purchase_buy_renew_timeout_payway_paypal",
                                    response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                        } else {
                            Analytics2.logEvent(context, "Purchase Error", "purchase_buy_timeout_payway_paypal",
                                    response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                        }
                        writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
                    }
                } else {
                    Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("cmdCookie", (int) cmdCookie);
                    intent.putExtra("command_tag", commandTag);
                    intent.putExtra("query_ali_gift_result", false);
                    AppSession.getInstance().getContext().sendBroadcast(intent);
                }
            }
            checkState = -1;
        }
        // Only 0, 4 and 7 write a check state. The payment id comes from the response, or else
        // from the local copy. If neither is set, nothing is written.
        int finalErrCode = response.errCode;
        if (finalErrCode == 0 || finalErrCode == 4 || finalErrCode == 7) {
            if (!StringHelper.isNullOrEmpty(response.paymentId)) {
                PurchaseTable.updateCheckState(response.paymentId, skuMapper.getSkuForLongCode(cmdCookie), checkState, context);
            } else if (!StringHelper.isNullOrEmpty(localPaymentId)) {
                PurchaseTable.updateCheckState(localPaymentId, skuMapper.getSkuForLongCode(cmdCookie), checkState, context);
            }
        }
        // Cleared on every non-null reply, so the next purchase does not fall back to these ids.
        AppSession.getInstance().localPaymentId = "";
        AppSession.getInstance().localProductId = "";
        AppSession.getInstance().purchaseInProgress = false;
        return true;
    }

    /**
     * A zero code is traced at info level with the title. Any other code is traced as an error
     * with the code and the reason.
     */
    private void writeLog(String title, int errCode, String errReason) {
        if (errCode == 0) {
            CMTracer.info("ClientInstCallback", title + " success");
        } else {
            CMTracer.error("ClientInstCallback", title + " faiulure. errCode:"
                    + errCode + " = errReason: " + errReason);
        }
    }

    /**
     * Turns a receipt query reply into one GET_ORDER_RESULT broadcast. For action types other than
     * 2, orderStatus and orderNumberErrCode are combined into one orderStatus. For gift orders, a
     * status of 1 completes the gift and 3, 4 or -2 report failure. The broadcast is sent even for
     * a null or failed reply, carrying only the cookie and tag, and the method returns true only
     * when errCode is 0.
     */
    @Override
    public boolean OnQueryAlixpayReceiptResponse(long deveiceID, int commandTag,
                                                 QueryAlixpayReceiptResponse response) {

        Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmdCookie", (int) deveiceID);
        intent.putExtra("command_tag", commandTag);

        if (response == null) {
            CMTracer.info("ClientInstCallback", "response is null.");
        } else {

            CMTracer.info("ClientInstCallback",
                    "response is not null. OnQueryAlixpayReceiptResponse" +
                            "--orderStatus=" + response.orderStatus +
                            ", orderNumberCouponId=" + response.orderNumberCouponId +
                            ", orderNO:" + response.orderNO +
                            ", orderNumberErrCode:" + response.orderNumberErrCode +
                            ", callPlanId: " + response.callPlanId +
                            ", errorCode:" + response.errCode +
                            ", orderNumberActionType:" + response.orderNumberActionType +
                            ", giftReceivedId:" + response.giftReceivedId +
                            ", productId:" + response.productId);
        }

        if (response != null) {

            intent.putExtra("orderNO", response.orderNO);

            if (response.errCode == 0) {

                SkuMapper skuMapper = new SkuMapper();

                if (response.orderNumberActionType != 2) {
                    int receiptStatus;
                    int code = response.orderStatus;

                    // receiptStatus mapping: -2 gives 1, 1 gives 0, 3 and 4 give 1, and anything
                    // else gives -1.
                    if (code == -2) {
                        receiptStatus = 1;
                    } else if (code == 1) {
                        receiptStatus = 0;
                    } else if (code == 3 || code == 4) {
                        receiptStatus = 1;
                    } else {
                        receiptStatus = -1;
                    }

                    // Worked cases. orderNumberErrCode -2 gives 1. Code 0 passes receiptStatus
                    // through, so orderStatus 1 yields 0. A non-zero code with a coupon keeps 2
                    // and stores the coupon. A non-zero code without a coupon gives 1. Example:
                    // orderStatus 7 with orderNumberErrCode 0 yields -1, and no result extras are
                    // added.
                    int orderStatus = 2;
                    code = response.orderNumberErrCode;

                    if (code == -2) {
                        orderStatus = 1;
                    } else if (code == 0) {
                        orderStatus = receiptStatus;
                    } else if (!StringHelper.isNullOrEmpty(response.orderNumberCouponId)) {
                        if (commandTag == 3) {
                            SecretaryAlarms.scheduleNameAlarm(context, skuMapper.getPlanDescription(context, response.productId));
                        }
                        AppSession.getInstance().setServerUrl(response.orderNumberCouponId);
                        CallPlanDao.removeOrder(response.orderNO);
                    } else {
                        orderStatus = 1;
                    }

                    // Only status 0 marks the order completed and removes it. The coupon branch
                    // above also removes the order.
                    if (orderStatus == 0) {
                        CallPlanDao.markOrderCompleted(response.orderNO);
                        CallPlanDao.removeOrder(response.orderNO);
                    }
                    intent.putExtra("orderStatus", orderStatus);

                    if (orderStatus != -1) {
                        intent.putExtra("result", true);
                        intent.putExtra("callPlanId", response.callPlanId);
                        intent.putExtra("coupon", response.orderNumberCouponId);
                    }
                } else {
                    int code = response.orderStatus;

                    if (code == 1) {
                        // The order is looked up by the order number as a string.
                        ProductEntry order = PurchaseTable.findLatestByPayId(AppSession.getInstance().getContext(), response.orderNO + "");
                        int errorCode = response.orderNumberErrCode;

                        if (order != null && !StringHelper.isNullOrEmpty(order.price) && !StringHelper.isNullOrEmpty(order.sku)) {
                            CMTracer.info("ClientInstCallback",
                                    "response is not null. OnQueryAlixpayReceiptResponse: receiverUserId :" + order.sku
                                            + ", orderNumErrorCode:" + errorCode);
                            if (errorCode == 0) {
                                long uid = Long.parseLong(order.sku);
                                SecretaryAlarms.scheduleGiftAlarm(
                                        skuMapper.getPlanTitle(context, response.productId),
                                        uid, true, context);
                                intent.putExtra("get_chatgroup",
                                        ChatGroupHelper.createJoinGroup(uid, skuMapper.getPlanTier(response.productId), context));
                            } else if (errorCode == 34) {// buy for myself
                                if (skuMapper.isPlanSku(response.productId)) {
                                    getMyPhoneNumberList(0, 0);
                                    getMyBalance();
                                }

                                if (skuMapper.isPremiumFeaturesExt(response.productId) && !FeatureGate.hasPremiumFeatures()) {
                                    skuMapper.trackPurchase(context, response.productId);
                                    checkMySelfPremiumPurchase();
                                }
                                long uid = Long.parseLong(order.sku);
                                SecretaryAlarms.scheduleGiftAlarm(
                                        skuMapper.getPlanTitle(context, response.productId),
                                        uid, false, context);
                            }
                        }

                        // Gift orders with status 1 are removed whether or not a matching order
                        // row was found.
                        CallPlanDao.removeOrder(response.orderNO);
                        intent.putExtra("query_ali_gift_result", true);
                        intent.putExtra("orderNumberErrCode", errorCode);
                    } else {
                        // Gift statuses other than 1, 3, 4 and -2 add no gift result extra.
                        if (code == 3
                                || code == 4
                                || code == -2) {
                            intent.putExtra("query_ali_gift_result", false);
                        }
                    }

                }
            }
        }

        AppSession.getInstance().getContext().sendBroadcast(intent);

        if (response == null) {
            return false;
        }

        writeLog("OnQueryAlixpayReceiptResponse", response.errCode, response.errReason);

        return response.errCode == 0;
    }

    /**
     * Takes its context from AppSession, which must already hold one when this runs.
     */
    public ClientInstCallback() {
        context = AppSession.getInstance().getContext();
    }

    /**
     * Shares the instance field with getInstance(Context). If this overload is called first,
     * AppSession's context is the one the singleton keeps.
     */
    public static synchronized ClientInstCallback getInstance() {
        if (instance == null) {
            instance = new ClientInstCallback();
        }
        return instance;
    }

    /**
     * Handles this purchase reply. ClickGuard is reset even when the response is null. Tag 13
     * handles plan orders, 14 premium features keyed by cmdCookie, and 21 cloud storage; 0 and 7
     * both count as success for 14 and 21. Every non-null reply ends with a WAIT_CREDITCARD
     * broadcast carrying the response details.
     */
    @Override
    public boolean OnPurchaseByBrainTreeResponse(long cmdCookie, int commandTag,
                                                 BrainTreePurchaseResponse response) {
        ClickGuard.reset();

        if (response == null) {
            CMTracer.info("OnPurchaseByBtResponse", "response is null.");
            return false;
        }

        CMTracer.info("ClientInstCallback",
                "response.errCode:" + response.errCode
                        + ", response.errReason:" + response.errReason
                        + ", response.couponId:" + response.couponId
                        + ", response.cmdCookie:" + cmdCookie
                        + ", response.commandTag:" + commandTag
                        + ", orderNumberActionType:" + response.orderNumberActionType
                        + ", orderNumberErrCode:" + response.orderNumberErrCode
                        + ", giftReceivedId:" + response.giftReceivedId
                        + ", productId:" + response.productId);

        Intent intent = new Intent("ws.cysano.im.model.constant.WAIT_CREDITCARD");
        intent.setPackage(context.getPackageName());

        if (commandTag == 13) {
            SkuMapper skuMapper = new SkuMapper();
            // for plans
            if (response.orderNumberErrCode != 0) {
                // A non-zero orderNumberErrCode with a positive couponId stores it as the server
                // URL and puts it in the intent. The name alarm and the failure analytics follow
                // whether or not a coupon exists.
                if (response.couponId > 0) {
                    AppSession.getInstance().setServerUrl(String.valueOf(response.couponId));
                    intent.putExtra("coupon", String.valueOf(response.couponId));
                } else {
                    intent.putExtra("coupon", "");
                }
                SecretaryAlarms.scheduleNameAlarm(context, skuMapper.getPlanDescription(context, response.productId));

                Analytics2.logEvent(context, "Purchase Error", "purchase_buy_fail_payway_braintree", response.productId, response.orderNumberErrCode);
            } else {
                intent.putExtra("coupon", "");
                Analytics2.logEvent(context, "Purchase", "purchase_buy_success_payway_braintree", response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                PurchaseReporter.reportPurchaseSuccess("braintree", response.productId, cmdCookie);
            }

            // Both outcomes for tag 13 refresh the phone list and record the purchase with an
            // empty third argument.
            getMyPhoneNumberList(0, 0);

            PurchaseTable.insertBraintreePurchase(0, response.productId, "", context);
        } else if (commandTag == 14) {
            int code = response.errCode;
            if (code == 0 || code == 7) {
                // Codes 1, 9 and 12 also schedule the contacts alarm. Codes 10 and 11 only set
                // their flag.
                if (cmdCookie == 1L) {
                    SecretaryAlarms.scheduleContactsAlarm(context);
                    FeatureGate.setFeature(true, context, "premiunFeatursPurchase");
                } else if (cmdCookie == 9L) {
                    SecretaryAlarms.scheduleContactsAlarm(context);
                    FeatureGate.setFeature(true, context, "NewPremiunFeatursPurchase");
                } else if (cmdCookie == 12L) {
                    SecretaryAlarms.scheduleContactsAlarm(context);
                    FeatureGate.setFeature(true, context, "NewPremiunExtFeatursPurchase");
                } else if (cmdCookie == 10L) {
                    FeatureGate.setFeature(true, context, "PremiumPart1FeatursPurchase");
                } else if (cmdCookie == 11L) {
                    FeatureGate.setFeature(true, context, "PremiumPart2FeatursPurchase");
                }

                SkuMapper skuMapper = new SkuMapper();
                AdvancedAnalytics.logEvent("Advanced Version", "purchase_advanced_version_success_payway_braintree", skuMapper.getPlanSize(response.productId), 0);
                Analytics2.logEvent(context, "Purchase", "purchase_advanced_version_buy_success_payway_braintree", response.productId, skuMapper.getPlanPriceCents(context, response.productId));
                PurchaseTable.insertBraintreePurchase(0, response.productId, "", context);
                FileUtils.refreshPurchaseState(context);
            } else {
                Analytics2.logEvent(context, "Purchase Error", "purchase_advanced_version_buy_fail_payway_braintree", response.productId, code);
            }
        } else if (commandTag == 15) {
            if (response.orderNumberActionType == 2) {
                int code = response.errCode;
                if (code == 0 || code == 7) {
                    new SkuMapper();
                }
            }
        } else if (commandTag == 16) {
            if (response.orderNumberActionType == 2) {
                int code = response.errCode;
                if (code == 0 || code == 7) {
                    new SkuMapper();
                }
            }
        } else if (commandTag == 21) {
            // On success, tag 21 refreshes the balance and stores the cloud product id before
            // logging analytics.
            int code = response.errCode;
            if (code == 0 || code == 7) {
                getMyBalance();
                CloudVaultSettings.setProductId(context, response.productId);
                SkuMapper skuMapper = new SkuMapper();

                Analytics2.logEvent(context, "Purchase", "purchase_cloud_buy_success_payway_braintree", response.productId, skuMapper.getPlanPriceCents(context, response.productId));
            } else {
                Analytics2.logEvent(context, "Purchase Error", "purchase_cloud_buy_fail_payway_braintree", response.productId, code);
            }

        }

        // These extras are added on every non-null path, including tags not handled above.
        intent.putExtra("command_tag", commandTag);
        intent.putExtra("errCode", response.errCode);
        intent.putExtra("errorReason", response.errReason);
        intent.putExtra("productId", response.productId);
        intent.putExtra("productName", response.productName);
        intent.putExtra("productType", response.productType);
        intent.putExtra("orderNumberErrCode", response.orderNumberErrCode);
        intent.putExtra("quantity", response.quantity);
        intent.putExtra("cmdCookie", (int) cmdCookie);

        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;

    }

    @Override
    public boolean OnSetChildUsersOfGroupResponse(long cmdCookie,
                                                  int commandTag, CommonCmdResponse response) {
        return false;
    }

    /**
     * On errCode 0 with a non-empty address, it stops the setup timer, stores the email, updates
     * the related settings and posts code 30. It opens the success screen when an email-link check
     * was pending. Any non-null reply ends with the query-finished broadcast.
     */
    @Override
    public boolean OnQueryBindedEmailResponse(long deviceID, int commandTag,
                                              String emailAddres, CommonCmdResponse response) {
        if (response == null) {
            CMTracer.info("OnQueryBindedEmailResponse", "response is null.");
            return false;
        }
        CMTracer.info("OnQueryBindedEmailResponse", "response errCode = " + response.errCode);

        // got email, stop check timer
        if (response.errCode == 0 && !StringHelper.isNullOrEmpty(emailAddres)) {
            CMTracer.info("OnQueryBindedEmailResponse", "binded email exist!");
            SuperPasswordSetupTimer.getInstance().stop();
            // The pending-check flag is read before it is cleared, so the success screen opens
            // only if a check was pending.
            boolean clickLinkVerify = SettingDao.isSettingTrue(AppPreferences.queryBindedEmailKey, context);
            SettingDao.saveBooleanSetting(AppPreferences.queryBindedEmailKey, false, context);
            SettingDao.saveBooleanSetting(AppPreferences.clickInAccountViewKey, true, context);
            SettingDao.saveSetting(AppPreferences.bindedEmailKey, emailAddres, context);
            FileUtils.refreshEmailState(context);
            if (clickLinkVerify) {
                Intent intent = new Intent();
                intent.setClass(context, CheckSuccessActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // Code 30 reports that a bound email was found. It is posted after the settings are
            // saved.
            Message msg = new Message();
            msg.what = 30;
            uiHandler.sendMessage(msg);
        } else {
            CMTracer.info("OnQueryBindedEmailResponse", "binded email is null");
        }

        // refresh page
        BroadcastActions.sendBroadcast("action_query_email_finish", context);

        return true;
    }

    @Override
    public boolean OnUnregisterEmailResponse(long deviceID, int commandTag,
                                             CommonCmdResponse response) {
        if (response == null) {
            CMTracer.info("OnUnregisterEmailResponse", "response is null.");
            return false;
        }

        CMTracer.info("OnUnregisterEmailResponse", "response errCode = " + response.errCode
                + "reason =" + response.errReason);
        Message msg = new Message();
        if (response.errCode == -70867086) {
            msg.what = 16;
        } else {
            msg.what = 32;
            msg.arg1 = response.errCode;
        }
        uiHandler.sendMessage(msg);

        return true;
    }

    /**
     * Reply to the config request sent at login. Three booleans are stored as 1 or 0 integer
     * settings, the limit days are stored as a string, and configExtend is handed to
     * ConfigManager. A null response changes nothing. Returns false.
     */
    @Override
    public boolean OnGetConfigPropertyListResponse(long deviceID, int commandTag,
                                                   String tagName, int version, CommonCmdResponse response) {
        if (response != null) {
            CMTracer.info("ClientInstCallback", "telviVexLimitDays = " + response.telviVexLimitDays);
            SettingDao.saveIntSetting("autoTrialSelectedNumEnabled",
                    response.autoTrialSelectedNumEnabled ? 1 : 0,
                    AppSession.getInstance().getContext());
            SettingDao.saveIntSetting("autoTrialRandomNumEnabled",
                    response.autoTrialRandomNumEnabled ? 1 : 0,
                    AppSession.getInstance().getContext());
            SettingDao.saveIntSetting("featuredNumTrialEnabled",
                    response.featuredNumTrialEnabled ? 1 : 0,
                    AppSession.getInstance().getContext());
            SettingDao.saveSetting("telviVexLimitDays",
                    String.valueOf(response.telviVexLimitDays),
                    AppSession.getInstance().getContext());
            ConfigManager.getInstance().applyConfig(response.configExtend);
        }

        return false;
    }

    /**
     * Marks the push token as registered on success. onLoginResponseValueIsZero checks this flag.
     */
    @Override
    public boolean OnRegistPushTokenResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
        if (response.errCode == 0) {
            PushTokenManager.setPushTokenRegistered(context, true);
        }

        return true;
    }

    /**
     * Posts 16 for -70867086. Every other code, success included, posts 2 with the errorCode.
     */
    @Override
    public boolean OnActivatePrimaryPhoneNumberResponse(long cmdCookie, int commandTag,
                                                        CommonCmdResponse response) {
        Message msg = new Message();

        if (response.errCode == -70867086) {
            msg.what = 16;
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", response.errCode);
            msg.setData(bundle);
            msg.what = 2;
        }

        uiHandler.sendMessage(msg);

        return true;
    }

}
