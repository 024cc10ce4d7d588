/*
 * Adapts the messaging core's client callbacks to the Android side of the app. Each server
 * response or indication arrives through one of the interface methods. Each handler either returns
 * a constant without acting, or turns the result into a Message for the registered uiHandler, an
 * in-package broadcast, DAO writes, or a follow-up command on the client instance. The connection
 * path runs in order: OnPingRespond calls Connect; OnClientConnected sends Login; OnLoginResponse
 * runs onLoginResponseValueIsZero and starts a chain of purchase queries that
 * OnQueryProductPurchasedResponse advances one command tag at a time. State is shared through the
 * AppSession singleton: user status flags, friend lists, payment fields and maps keyed by
 * cmdCookie and commandTag, which the handlers here read and remove entries from.
 */
package ws.cysano.im.JucoreAdp.CbImplement.vault;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendDetail;
import app.circle.FriendList;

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

import app.circle.groupmsg.GroupChatInfo;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.MessageSender;

import app.analytics.Analytics2;

import app.core2.AppSession;
import app.core2.FileLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.core3.BroadcastActions;
import app.db2.DatabaseManager;


import app.data.DataPacket;
import app.data.Point2;

import org.json.JSONException;

import app.premium.FeatureGate;

import app.profile.UserProfile;

import app.billing3.OrderVerifier;
import app.billing3.SkuMapper;

import app.push.PushTokenManager;

import app.alerts.FeatureStatusBuilder;

import crypto.CryptoUtil;

import app.lorrovel.LorroVelHelper;

import app.util.AppLauncher;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.HandlerRegistry;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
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
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.nativechat.ChatKeyMessenger;
import ws.cysano.im.util.RegisterUtil;

/**
 * The boolean each handler returns goes back to the core's caller unchanged. Handlers whose body
 * is only a return statement leave the response unprocessed, and their true or false is a fixed
 * value that does not depend on the response.
 */
public class VaultClientInstCallback implements IClientInstCallback {
	/**
	 * Holds the application context taken in the constructor, not the Context passed in. It is
	 * used for DAO calls, preferences, feature flags and broadcasts in every handler.
	 */
	protected Context context;
	/**
	 * Target for all UI notifications. Most handlers call sendMessage on it without a null check,
	 * so registHandler must run before the core delivers responses. Only the purchase paths that
	 * test for null tolerate a missing handler.
	 */
	public Handler uiHandler;
	private static final String TAG = "VaultClientInstCallback";
	/**
	 * Only OnQuerySystemContactsResponse compares this against the response's commandTag. As an
	 * int field it starts at 0, so until it is assigned, a response carrying tag 0 is treated as
	 * the automatic upload.
	 */
	public int mAutoUploadCMDTag;
	
	public VaultClientInstCallback(Context context) {
		// getApplicationContext is called on the argument, so passing null fails here, at
		// construction time.
		this.context = context.getApplicationContext();
	}

	/**
	 * Builds the lookup key by string concatenation of cookie then tag, so cookie 12 with tag 5
	 * reads key "125". Returns the stored id only when it is present and positive. A missing map,
	 * a missing key, or a value of 0 or less all give -1. Callers treat -1 as "do not process".
	 */
	private int getAuthorityID(long cmdCookie, int commandTag) {
		Map<String, Integer> inviteAuthorityMap = AppSession.getInstance().getExtraData();
		if (inviteAuthorityMap != null) {
			Integer authorityId = inviteAuthorityMap.get(cmdCookie + "" + commandTag);
			if (authorityId != null && authorityId > 0) {
				return authorityId;
			}
		}
		return -1;
	}

	private boolean isCircleMixed(String circleName) {
		if (circleName.endsWith("_tempCircle")) {
			return true;
		}
		if (StringHelper.isNumeric(circleName)) {
			CMTracer.info("downloadFriendListResponse", "circle----name ---->" + circleName);
			if (Long.valueOf(circleName) > 1325350860000L) {
				CMTracer.info("downloadFriendListResponse", "circle---- num > 1325350860000l----->" + circleName);
				return true;
			}
		}
		return false;
	}

	private boolean shouldNotify(long cmdCookie, int commandTag, Map<Long, Integer> tagMap) {
		if (tagMap != null && tagMap.get(cmdCookie) != null && tagMap.get(cmdCookie).intValue() == commandTag) {
			tagMap.remove(cmdCookie);
			return true;
		}
		return false;
	}

	@Override
	public boolean OnActivatePhoneNumberResponse(long cmdCookie,
			int commandTag, CommonCmdResponse response) {
		return true;

	}

	@Override
	public boolean OnActivatePrimaryPhoneNumberResponse(long cmdCookie,
			int commandTag, CommonCmdResponse response) {
		// Error code -70867086 sends what 16 with no data. Every other code, including success,
		// sends what 2 with the raw code under "errorCode", so the UI decides success from that
		// value.
		Message message = new Message();

		if (response.errCode == -70867086) {
			message.what = 16;
		} else {
			Bundle bundle = new Bundle();

			bundle.putInt("errorCode", response.errCode);
			message.setData(bundle);
			message.what = 2;
		}
		uiHandler.sendMessage(message);
		return true;
	}

	@Override
	public boolean OnActivationPasswordResponse(long cmdCookie, int commandTag, ActivationResponse response) {
		return false;
	}

	@Override
	public boolean OnActivationResponse(long cmdCookie, int commandTag,
			ActivationResponse response) {
		Message message = new Message();
		// Same split as the primary-number activation: what 16 for -70867086, otherwise what 2.
		// This path also records a registration state through RegisterUtil, either
		// "responseFailed" or the success bundle.
		if (response.errCode == -70867086) {
			message.what = 16;
			RegisterUtil.recordState("responseFailed", context);
		} else {
			Bundle bundle = new Bundle();

			bundle.putLong("publicUserID", response.publicUserID);
			bundle.putLong("userID", response.userID);
			bundle.putInt("errorCode", response.errCode);
			Vector<DeviceElement> deviceElements = response.aDevicesAlreadyActived;
			// hasRegist is true when the server lists at least one device already activated for
			// this account. A null or empty vector both give false.
			if (deviceElements != null && deviceElements.size() > 0) {
				bundle.putBoolean("hasRegist", true);
			} else {
				bundle.putBoolean("hasRegist", false);
			}
			message.setData(bundle);
			message.what = 2;
			RegisterUtil.recordStateWithData("onActivationResponseOk", context, bundle);


		}
		uiHandler.sendMessage(message);
		return false;
	}

	@Override
	public boolean OnAddGroupResponse(long cmdCookie, int commandTag,
			AddGroupResponse response) {
		return false;
	}

	@Override
	public boolean OnAddToFriendListResponse(long cmdCookie, int commandTag,
			AddToFriendListResponse response) {
		// Acts only on errCode 0 with at least one confirmed id. Each id is looked up in the
		// session's friend-request list (getFriendGroups). Ids not found there, or a non-positive
		// friendListVersionCode, are skipped silently.
		IClientInstanceBase clientInst = Jucore.getInstance().getClientInstance();
		FileLogger.writeLog("OnAddToFriendListResponse");
		if (response != null && response.errCode == 0) {
			int friendListVersionCode = response.friendListVersionCode;
			int numOfAddedIds = response.numOfAddedIds;
			long[] ids = response.confirmAddedIds;
			if (numOfAddedIds > 0) {
				final AppSession settings = AppSession.getInstance();
				FriendList friends = settings.getFriendGroups();
				FriendList ownedFriends = settings.getOwnedFriends();
				int authorityId;
				// The cookie is first mapped through getFriendsById to an invite id, with 0 used
				// when the cookie has no entry. AutoAddFriendDao then turns that invite id into an
				// authority id, where -1 means none is recorded.
				authorityId = AutoAddFriendDao.getAuthorityIdByInvite(
						settings.getFriendsById().get(cmdCookie) != null ? ((Long) settings.getFriendsById().get(
								cmdCookie)).longValue()
								: 0L, context);
				int myAutherUserId = settings.getCurrentUserId();
				// An authority that exists and differs from the current user means the friends
				// belong to another account. Those friends are written to the database under that
				// authority and dropped from the request list, with no broadcast, analytics or
				// presence query.
				if (authorityId != -1 && authorityId != myAutherUserId) {
					FileLogger.writeLog("OnAddToFriendListResponse to other account");
					for (long userId : ids) {
						Friend temp = friends.getByUserId(userId);
						if (temp != null && friendListVersionCode > 0) {
							temp.authorityId = authorityId;
							FriendDao.updateFriend(temp, context);
							friends.removeByKid(temp.kID);
						}
					}
				} else {
					FileLogger.writeLog("OnAddToFriendListResponse to current account");
					for (long userId : ids) {
						Friend temp = friends.getByUserId(userId);
						if (temp != null && friendListVersionCode > 0) {
							// Moves the friend from the request list into the owned list. The
							// version sync runs once per moved friend, each time with the same
							// friendListVersionCode.
							ownedFriends.updateFriend(temp, context);
							friends.removeByKid(temp.kID);
							LorroVelHelper.syncVersions(0, friendListVersionCode, false, context);
						}
					}
					Analytics2.logEvent(context, "hasFriend_ga", "Friends",
							"add_a_friend_successfully", null);
					Analytics2.logScreen(context, "Validate");
					BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, context);
					// Asks for presence of all confirmed ids with cookie 0 and tag 0. The reply
					// goes through OnQueryFriendsPresenceResponse, which may then download head
					// images and profiles. This runs even if none of the ids were found locally.
					clientInst.QueryFriendsPresence(0L, 0, ids, numOfAddedIds);
				}
			}
		}
		return false;
	}

	@Override
	public boolean OnBindSocialAccountResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnBlockMeResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnChangeAppPasswordResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnCheckActivatedUserResponse(long cmdCookie,
			int commandTag, CheckActivatedUserResponse response) {
		return false;
	}

	@Override
	public boolean OnClientConnected(ClientConnectedIndication connectInd) {
		AppSession settings = AppSession.getInstance();
		CMTracer.info("OnClientConnected", "-------------connectInd.result =" + connectInd.result);

		// Result 5 disconnects at once, sets userStatus 4 and sends what 555819297 with arg1 1.
		// That is the same message the login path sends when its version check returns 1. The
		// early return skips the address and status handling below.
		if (connectInd.result == 5) {
			KexinApp.debugEnabled = true;
			Jucore.getInstance().getClientInstance().Disconnect();
			Message msg = new Message();
			msg.what = 555819297;
			msg.arg1 = 1;
			settings.userStatus = 4;
			uiHandler.sendMessage(msg);
			RegisterUtil.recordState("responseFailed", context);
			return true;
		}
		
		IClientInstance clientInstance = Jucore.getInstance()
				.getClientInstance();

		// Recorded before any other branching, so every result except 5 stores the local address
		// halves, including failures.
		settings.getImageCache().localAddrIdHigh = connectInd.H32_localAddrID;
		settings.getImageCache().localAddrIdLow = connectInd.L32_localAddrID;
		// These two results mark the user offline and send what 19, with no connect bundle. Every
		// other result sends what 100000 carrying the whole indication, which happens before the
		// code below decides whether to disconnect.
		if (connectInd.result == -70867086
				|| connectInd.result == 9) {
			settings.userStatus = 0;
			Message message = new Message();
			message.what = 19;
			uiHandler.sendMessage(message);
			RegisterUtil.recordState("responseFailed", context);
		} else {
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("connect", connectInd);
			message.setData(bundle);
			message.what = 100000;
			uiHandler.sendMessage(message);
			RegisterUtil.recordStateWithData("onClientConnectedResponseOk", context, bundle);
		}
		// For example, result 3 first reaches the UI as what 100000 and is then disconnected here.
		// Results -70867086 and 9 are neither disconnected nor logged in; only result 0 continues
		// to Login.
		if (connectInd.result != 0
				&& connectInd.result != -70867086
				&& connectInd.result != 9) {
			clientInstance.Disconnect();
			RegisterUtil.recordState("responseFailed", context);
		} else if (connectInd.result == 0) {
			settings.userStatus = 2;
			settings.isConnected = true;
			settings.lastUpdateTime = connectInd.serverID;
			
			// While a refresh is flagged, no Login is sent after connecting.
			// onLoginResponseValueIsZero clears isRefreshing in several cases, so a later connect
			// can log in again.
			if (!AppSession.getInstance().isRefreshing) {
				LoginCmd loginCmd = new LoginCmd();
				loginCmd.enum_PRESENCE = 2;
				FeatureStatusBuilder statusBuilder = new FeatureStatusBuilder();
				String message;
				// If building the status JSON fails, the login still goes out, with an empty
				// presence message.
				try {
					message = statusBuilder.buildStatusJson();
				} catch (JSONException e) {
					e.printStackTrace();
					message = "";
				}
				loginCmd.presenceMessage = message;
				clientInstance.Login(0L, 0, loginCmd);
			}
		}
		return true;
	}

	@Override
	public boolean OnClientDisconnected(int reason) {
		// Clears idle and status, broadcasts the disconnect reason as an int extra, and then calls
		// Disconnect on the client instance as well.
		AppSession settings = AppSession.getInstance();
		settings.isIdle = false;

		settings.userStatus = 0;
		BroadcastActions.sendBroadcastWithInt(BroadcastActions.connectState, context, reason);
		Jucore.getInstance().getClientInstance().Disconnect();
		return true;
	}

	@Override
	public boolean OnCommonRestCallResponse(long cmdCookie, int commandTag,
			String strResult, int errCode) {
		return false;
	}

	@Override
	public boolean OnDeActiveOthersResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}
	
	@Override
	public boolean SetSecInfo(String secName, String secContact) {
		return true;
	}
	@Override
	public boolean OnDeActiveResponse(long cmdCookie, int commandTag,
			DeActiveResponse response) {
		return false;
	}

	@Override
	public boolean OnDelGroupResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnDeleteFriendsResponse(long cmdCookie, int commandTag,
			DeleteFriendsResponse response) {
		// Each confirmed id is read from the database rather than from the in-memory lists. Ids
		// with no stored friend are skipped entirely, so they get no notification cancel, no
		// type-15 message and no list removal.
		if (response != null && response.errCode == 0) {
			if (response.numOfDeleted > 0) {
				final IMessageInstance inst = Jucore.getInstance()
						.getMessageInstance();
				long[] deletedIds = response.confirmDeletedIds;
				if (deletedIds != null) {
					final AppSession settings = AppSession.getInstance();
					FriendList friends = settings.getOwnedFriends();
					FriendList otherFriends = settings.getOtherFriends();
					for (long id : deletedIds) {
						Friend friend = FriendDao.getFriendByUserId(id,
								context);
						if (friend != null) {
							friend.deleteDb(context);
							// Cancels the notification whose id is the friend's kID cast to int.
							// This is skipped when the service has not set its static notification
							// manager.
							NotificationManager notificationManager = GenericService.notificationManager;
							if (notificationManager != null) {
								notificationManager
										.cancel((int) friend.kID);
							}
							// Tag 996 suppresses the type-15 message to the removed user. Any
							// other tag sends one, using a freshly allocated message id and the
							// flag value 768.
							if (commandTag != 996) {
								DtMessage message = new DtMessage();
								message.enumMsgType = 15;
								message.msgId = Jucore.getInstance()
										.getMessageInstance()
										.AllocMessageID();
								inst.SendMsgToUser(
										id,
										message,
										768);
							}
							
							// The friend is removed from the owned list first, or else from the
							// other-friends list, never from both. The two broadcasts afterwards
							// refresh friend data and the bottom count once for the whole batch.
							if (friends.getByUserId(id) != null) {
								friends.removeByKid(friend.kID);
							} else if (otherFriends.getByUserId(id) != null) {
								otherFriends.removeByKid(friend.kID);
							}
						}
					}
					CMTracer.info("OnDeleteFriendsResponse", "OnDeleteFriendsResponse");
					BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, context);
					BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, context);

				}
			}
		}
		return true;
	}

	@Override
	public boolean OnDeleteGroupResponse(long cmdCookie, int commandTag,
			DeleteGroupResponse response) {
		return true;
	}

	@Override
	public boolean OnDeleteMyHeadImageResponse(long cmdCookie, int commandTag,
			UpdateProfileResponse response) {
		Message message = new Message();
		// Success sends what 21 with "deleteSuccess". Any non-zero code sends what 22 with
		// "OnUpdateFail".
		if (response.errCode == 0 && response.errCode != -70867086) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("deleteSuccess", true);
			message.setData(bundle);
			message.what = 21;
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("OnUpdateFail", true);
			message.setData(bundle);
			message.what = 22;
		}
		uiHandler.sendMessage(message);
		return false;
	}

	@Override
	public boolean OnDownloadFriendListResponse(long cmdCookie,
			int commandTag, DownloadFriendListResponse response) {
		// All list processing is delegated to LorroVelHelper.handleFriendList. Failed or null
		// responses are ignored, but the method still returns true.
		if (response != null && response.errCode == 0) {
			LorroVelHelper.handleFriendList(response, context);
		}
		return true;
	}

	@Override
	public boolean OnDownloadGroupResponse(long cmdCookie, int commandTag,
			DownloadGroupResponse response) {
		Message message = new Message();

		// On success the group is accepted only if the current user's id appears among its child
		// users. Otherwise the group is deleted through GroupManager.deleteFriend and nothing is
		// sent to the UI.
		if (response.errCode == 0 && response.errCode != -70867086) {
			DTGroup group = response.groupUser;
			long groupID = group.groupID;
			long publicGroupId = group.publicGroupId;
			String groupName = group.groupName;
			long groupOwner = group.groupOwner;
			Vector<GroupContact> userListVector = group.childUsers;
			boolean dataFilter = false;
			long userId = AppSession.getInstance().getMyProfile().userId;
			for (GroupContact groupContact : userListVector) {
				if (userId == groupContact.userID) {
					dataFilter = true;
				}
			}
			if (!dataFilter) {
				GroupManager.deleteFriend(groupID);
				return false;
			}
			// The authority id comes from the cookie and tag pair recorded in AppSession's extra
			// data. Without a positive entry the group is not stored and the UI gets no message.
			int authorityID = getAuthorityID(cmdCookie, commandTag);
			CMTracer.debug("DownloadGroup", "commandTag=" + commandTag + "    groupID=" + groupID + "getAuthorityID="
					+ authorityID);
			if (authorityID == -1) {
				return false;
			}
			CircleList circleList = AppSession.getInstance()
					.getFriendRequests();
			CMTracer.info("DownloadGroup", "downLoadGroupResponse----->groupName=" + groupName + "    groupID=" + groupID
					+ " groupOwner=" + groupOwner + "getAuthorityID=" + authorityID);
			// The circle is updated in the session's request list, then its head image is
			// downloaded under the same authority and any existing local group record is renamed.
			// The two broadcasts and what 23, with an empty bundle, follow in that order.
			circleList.updateCircle(groupName, groupID, publicGroupId,
					groupOwner, authorityID, userListVector);
			GroupManager.downloadGroupHeadImg(groupID, authorityID);
			GroupManager.updateGroupIfExists(groupID, publicGroupId,
					groupName, context);
			BroadcastActions.sendBroadcast(BroadcastActions.downloadCircleMemberDetail,
					context);
			BroadcastActions.sendBroadcast(BroadcastActions.circleRecommendDone,
					context);
			message.what = 23;
			Bundle bundle = new Bundle();
			message.setData(bundle);
			uiHandler.sendMessage(message);
			return true;
		} else {
			// On failure, a group that is present in the response with a positive id is removed
			// locally. The UI is not notified.
			DTGroup group = response.groupUser;
			if (group != null) {
				long groupId = group.groupID;
				if (groupId > 0) {
					GroupManager.removeGroupLocally(groupId);
				}
			}
		}
		return false;
	}

	@Override
	public boolean OnDownloadHeadImageResponse(long cmdCookie, int commandTag,
			DownloadHeadImageResponse response) {
		// The image is decoded only when the user id is positive and the base64 string is
		// non-empty. Otherwise byteArray stays null, which the branches below treat as "no image"
		// and use to clear photos.
		if (response != null && response.errCode == 0) {
			long userId = response.UserId;
			byte[] byteArray = null;
			if (userId > 0 && !StringHelper.isEmpty(response.base64_ImgStr)) {
				byteArray = Base64.decode(response.base64_ImgStr, Base64.NO_WRAP);
			}
			// Tag 994 treats the cookie, cast to int, as a recommendation request id. The photo is
			// stored against the recommended public group only if none is stored yet, so a
			// repeated response inserts nothing.
			if (commandTag == 994) {
				int requestId = (int) cmdCookie;
				long publicGroupId = GroupRecommendDao.getRecommendedPublicId(
						userId, requestId, context);
				if (publicGroupId > 0) {
					long photoId = PhotoDao.findPhotoId(publicGroupId,
							4,
							context);
					if (photoId <= 0) {
						DataPacket photoPacket = new DataPacket(
								4,
								publicGroupId, byteArray, requestId);
						PhotoDao.insertPhoto(photoPacket, context);
						Bundle bundle = new Bundle();
						bundle.putInt("operate",
								10002);
						BroadcastActions.sendBroadcastWithBundle(
								BroadcastActions.downloadCircleMemberHead, context,
								bundle);
					}
				}
			}
			// Tag 997 only rebroadcasts the bytes, which may be null, to the add-friend screen and
			// stores nothing.
			if (commandTag == 997) {
				Bundle bundle = new Bundle();
				bundle.putInt("operate", 10002);
				bundle.putByteArray("head", byteArray);
				BroadcastActions.sendBroadcastWithBundle(
						BroadcastActions.downloadAddFriendHead, context, bundle);
			} else if (commandTag == 998) {
				// Tag 998 targets a circle member found by user id. Bytes are saved for that
				// member, while a null image with a positive contentsId resets the stored photo.
				// Each case then broadcasts a refresh.
				GroupChatInfo circleFriend = CircleMemberDao
						.findMemberByData1(userId, context);
				if (circleFriend != null) {
					if (byteArray != null) {
						circleFriend.sendImage(byteArray, circleFriend.contactKId,
								context);
						Bundle bundle = new Bundle();
						bundle.putInt("operate",
								10002);
						bundle.putByteArray("head", byteArray);
						BroadcastActions.sendBroadcastWithBundle(
								BroadcastActions.downloadCircleMemberHead, context,
								bundle);
					} else {
						int photoId = circleFriend.contentsId;
						if (photoId > 0) {
							circleFriend.resetState(photoId, context);
							Bundle bundle = new Bundle();
							bundle.putInt("operate",
									10002);
							BroadcastActions.sendBroadcastWithBundle(
									BroadcastActions.downloadCircleMemberHead, context,
									bundle);
						}
					}

				}
			} else {
				// Every tag other than 997 and 998 comes here, including 994 after its own branch
				// above. Only an owned friend with this user id is updated; a null image deletes
				// the friend's photo if one is set.
				FriendList friends = AppSession.getInstance().getOwnedFriends();
				Friend friend = friends.getByUserId(userId);
				if (friend != null) {
					CMTracer.debug("downloadHeadImg", "friend.userId="
							+ friend.userId);
					if (byteArray != null) {
						friend.setPhoto(byteArray, context);
						Bundle bundle = new Bundle();
						bundle.putInt("operate",
								10002);
						bundle.putLong("kId", friend.kID);
						bundle.putByteArray("head", byteArray);
						BroadcastActions.sendBroadcastWithBundle(
								BroadcastActions.updateFriendsData, context, bundle);
					} else {
						if (friend.phoId > 0) {
							friend.deletePhoto(context);
							Bundle bundle = new Bundle();
							bundle.putInt("operate",
									10002);
							bundle.putLong("kId", friend.kID);
							BroadcastActions.sendBroadcastWithBundle(
									BroadcastActions.updateFriendsData, context,
									bundle);
						}
					}

				}
			}
		}
		return true;
	}

	@Override
	public boolean OnDownloadProfileResponse(long cmdCookie, int commandTag,
			DownloadProfileResponse response) {
		// response is read before any null check, and each tag branch below requires a positive
		// user id and a non-negative profile version before acting.
		UserProfileInfo profileInfo = response.retProfile;
		// Tag 997 only forwards address and gender fields in a broadcast and stores nothing.
		if (commandTag == 997) {
			if (profileInfo != null && profileInfo.userID > 0
					&& profileInfo.profileVersionCode >= 0) {
				Bundle bundle = new Bundle();
				bundle.putString("addressCountry",
						profileInfo.address_country);
				bundle.putString("addressState", profileInfo.address_state);
				bundle.putString("addressCity", profileInfo.address_city);
				bundle.putInt("gender", profileInfo.enum_gender_type);
				BroadcastActions.sendBroadcastWithBundle(
						BroadcastActions.circleRecommendDownload, context, bundle);
			}
		} else if (commandTag == 998) {
			// Tag 998 updates the circle member's detail row, or creates one from the member when
			// none exists, then sends a broadcast.
			if (profileInfo != null && profileInfo.userID > 0
					&& profileInfo.profileVersionCode >= 0) {
				GroupChatInfo circleFriend = CircleMemberDao
						.findMemberByData1(profileInfo.userID, context);
				if (circleFriend != null) {
					FriendDetail detail = FriendDetailDao.getFriendDetail(
							circleFriend.contactKId, context);
					if (detail != null) {
						detail.updateFromProfile(profileInfo, context);
						FriendDetailDao.updateFriendDetail(detail, context);
					} else {
						final FriendDetail fromFriend = new FriendDetail(
								circleFriend);
						fromFriend.updateFromProfile(profileInfo, context);
						FriendDetailDao.insertFriendDetail(fromFriend, context);
					}
					BroadcastActions.sendBroadcast(BroadcastActions.briveToReceiveCallHangup,
							context);
				}
			}

		} else if (commandTag == 995) {
			// Tag 995 saves the recommended user's name, address parts and gender. Null strings
			// are replaced with empty ones first, so the DAO never receives null for these four
			// fields.
			if (profileInfo != null && profileInfo.userID > 0
					&& profileInfo.profileVersionCode >= 0) {
				long userId = response.UserId;
				String mAddressCountry = profileInfo.address_country;
				if (mAddressCountry == null) {
					mAddressCountry = "";
				}
				String mFullName = profileInfo.fullName;
				if (mFullName == null) {
					mFullName = "";
				}
				String mAddressCity = profileInfo.address_city;
				if (mAddressCity == null) {
					mAddressCity = "";
				}
				String mAddressState = profileInfo.address_state;
				if (mAddressState == null) {
					mAddressState = "";
				}
				GroupRecommendDao.updateRecommendedInfo(userId,
						profileInfo.enum_gender_type, mFullName, mAddressCity,
						mAddressState, mAddressCountry, context);
				BroadcastActions.sendBroadcast(BroadcastActions.circleRecommendDownload,
						context);
			}
		} else if (profileInfo != null && profileInfo.userID > 0
				&& profileInfo.profileVersionCode >= 0) {
			// The default branch applies only to owned friends and keeps a version check, shown
			// below.
			FriendList friendList = AppSession.getInstance().getOwnedFriends();
			Friend friendTemp = friendList.getByUserId(profileInfo.userID);
			if (friendTemp != null) {
				final FriendDetail fromFriend = new FriendDetail(friendTemp);
				fromFriend.updateFromProfile(profileInfo, context);
				int old = friendTemp.profileVersionCode;
				int newVersion = fromFriend.profileVersionCode;
				// Old 0, new 4: inserted with writeDb. Old 3, new 5: updated. Old 3, new 0:
				// accepted because new is 0 and updated because the versions differ. Old 5, new 2:
				// ignored with no broadcast. Old 0, new 0: inserted. Every accepted case
				// broadcasts the profile with operate 10001.
				if (newVersion > old || newVersion == 0) {
					if (old == 0) {
						fromFriend.writeDb(context);
					} else if (old != newVersion) {
						fromFriend.updateDb(context);
					}
					Bundle bundle = new Bundle();
					bundle.putSerializable("profile", fromFriend);
					bundle.putInt("operate",
							10001);
					BroadcastActions.sendBroadcastWithBundle(
							BroadcastActions.updateFriendsData, context, bundle);
				}
			}
		}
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

	@Override
	public boolean OnGetConfigPropertyListResponse(long cmdCookie, int commandTag,
			String newVersion, int transferTrigger, CommonCmdResponse response) {
		if (response != null) {
			CMTracer.info("OnGetConfigPropertyListResponse", "errCode:" + response.errCode + ", errReason:"
					+ response.errReason + ", newVer" + newVersion + ", localversion:, stransferTrigger"
					+ transferTrigger);
			// The config hook runs on any successful response. The transfer trigger is stored only
			// when a non-empty newVersion accompanies it, so an empty version returns before the
			// preference write.
			if (response.errCode == 0) {
				FileUtils.onConfigPropertiesReceived(context);
				if (StringHelper.isEmpty(newVersion)) {
					return false;
				}
				if (newVersion.length() > 3) {
					newVersion.substring(2);
				}
				AppPreferences.putInt2("CysaNoVaultTransferFormalVersion", transferTrigger, context);
			}
		}
		return false;
	}

	@Override
	public boolean OnGetFollowerListResponse(long cmdCookie, int commandTag,
			RequestFollowerListResponse response) {
		return false;
	}

	@Override
	public boolean OnGetFriendDisplayNameResponse(long cmdCookie,
			int commandTag, RequestFriendDisplayNameResponse response) {
		return false;
	}

	@Override
	public boolean OnGetFriendListResponse(long cmdCookie, int commandTag,
			RequestFriendListResponse response) {
		return false;
	}

	@Override
	public boolean OnGetFriendsPresenceResponse(long cmdCookie,
			int commandTag, RequestFriendsPresenceResponse response) {
		return false;
	}

	@Override
	public boolean OnGetGroupInfoResponse(long cmdCookie, int commandTag,
			RequestGroupInfoResponse response) {
		return false;
	}

	@Override
	public boolean OnGetGroupOwnerResponse(long cmdCookie, int commandTag,
			GetGroupOwnerResponse response) {
		return true;
	}

	@Override
	public boolean OnLinkEmailAccountResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnLoginResponse(long cmdCookie, int commandTag,
			LoginResponse response) {
		// response is dereferenced at once, so this handler expects a non-null LoginResponse.
		CMTracer.info("OnLoginResponse", "-------------response.errCode = " + response.errCode);

		if (response.errCode == 0) {
			// Starts the purchase query chain, and the reply to this query triggers the next one.
			// It runs before the version check, so it is sent even when the check below then
			// disconnects.
			CheckPremiumPurchase();
			AppLauncher.setActivated(context);

			AppVersion productVersion = null;
			productVersion = response.latestProductStoreVer;

			ClickGuard.reset();
			// Requests the version config property list; its reply is handled in
			// OnGetConfigPropertyListResponse.
			Jucore.getInstance().getClientInstance()
					.GetConfigPropertyList(0L, 0, "VersionCode.Config");

			int ret = FileUtils.checkProductVersion(context, productVersion);
			// Result 0 runs the setup, unless serverCommand is 0x0100, and then falls through to the
			// serverCommand check. Result 1 disconnects and returns without setup. Result 2 may show
			// the update prompt, runs the setup and returns.
			switch (ret) {

			case 0:
				if (response.serverCommand != 0x0100L)
					onLoginResponseValueIsZero(response);
				break;
				
			case 1:
				KexinApp.debugEnabled = true;
				Jucore.getInstance().getClientInstance()
						.Disconnect();
				Message msg = new Message();
				msg.what = 555819297;
				msg.arg1 = 1;
				uiHandler.sendMessage(msg);
				return true;
			case 2:
				if (FileUtils.needsVersionUpdate(context)) {
					Message msg1 = new Message();
					msg1.what = 555819297;
					msg1.arg1 = 2;
					uiHandler.sendMessage(msg1);
				}
				onLoginResponseValueIsZero(response);
				return true;
			}

			// Reached only after result 0 or an unlisted result; the setup runs here once for
			// serverCommand 0x0100.
			if (response.serverCommand == 0x0100L) {
				if (FileUtils.needsVersionUpdate(context)) {
					Message msg1 = new Message();
					msg1.what = 555819297;
					msg1.arg1 = 2;
					uiHandler.sendMessage(msg1);
				}
				onLoginResponseValueIsZero(response);
			}
			return true;

		} else if (response.errCode == 60501) {
			// Error 60501 gets the same treatment as version-check result 1: disconnect and what
			// 555819297 with arg1 1.
			KexinApp.debugEnabled = true;
			Jucore.getInstance().getClientInstance()
					.Disconnect();
			Message msg = new Message();
			msg.what = 555819297;
			msg.arg1 = 1;
			uiHandler.sendMessage(msg);
		} else if (response.errCode == 60011
				|| response.errCode == 60014) {

			// Errors 60011 and 60014 broadcast the deactivation, clear the stored mobile number
			// and persist a deactivated flag on the profile. They do not disconnect or change
			// userStatus.
			BroadcastActions.sendBroadcast(BroadcastActions.beDeactivated, context);

			AppSession appSession = AppSession.getInstance();
			if (appSession != null) {
				UserProfile myProfile = appSession.getMyProfile();
				if (myProfile != null) {
					myProfile.mobile = null;
					myProfile.setHasDeactivate(true, context);
					myProfile.updateProfileToDb(context);
				}
			}
			CMTracer.info("OnLoginResponse", "-------------enum_general_errorcode_login_fail ------------------");
		} else {
			// Any other error disconnects and resets userStatus to 0. The method returns false
			// here and in the two branches above; the success path returns true.
			CMTracer.info("OnLoginResponse", "-------------Login failed reconnect ------------------");
			IClientInstance clientInstance = Jucore.getInstance()
					.getClientInstance();
			AppSession settings = AppSession.getInstance();

			clientInstance.Disconnect();

			settings.userStatus = 0;
		}
		return false;
	}

	/**
	 * Post-login setup, which every successful login path runs exactly once. It marks the session
	 * idle and reachable, announces the phone-number refresh, flushes pending messages when items
	 * are selected, and registers the push token.
	 */
	private void onLoginResponseValueIsZero(LoginResponse response) {
		AppSession settings = AppSession.getInstance();
		CMTracer.info(TAG, "onLoginResponseValueIsZero success");

		settings.isIdle = true;
		BroadcastActions.sendBroadcast(BroadcastActions.connectState, context);
		BroadcastActions.sendBroadcast(BroadcastActions.connectStateReachable, context);

		getMyBalance();
		getMyPhoneNumberList(0, 0);
		Intent intent4 = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
		intent4.setPackage(context.getPackageName());
		AppSession.getInstance().getContext().sendBroadcast(intent4);

		ArrayList selectedItems = settings.selectedItems;
		if (selectedItems != null && selectedItems.size() > 0) {
			LorroVelHelper.sendPendingMessages(context);
		}
		if (AppSession.getInstance().isLoaded) {
			app.transfer.MessageSender.disableSync();
		}
		LorroVelHelper.onLogin(response, context);
		PushTokenManager.registerPushToken();

		// The refresh flag is cleared when the server command is 0x0400, when a refresh is already
		// flagged, or when the push token is not yet registered. It stays set only if none of the
		// three holds.
		if (response.serverCommand == 0x0400 || settings.isRefreshing || !PushTokenManager.isPushTokenRegistered(context)) {
			settings.isRefreshing = false;
		}

		// Clears the offline-sync flag on DatabaseManager before refreshing state, and triggers
		// the push VoIP broadcast only when the image cache enables it.
		DatabaseManager.offlineSyncPending = false;
		FileUtils.refreshAfterLogin();
		if(AppSession.getInstance().getImageCache().pushVoipEnabled){
			BroadcastActions.sendBroadcast(BroadcastActions.connectPushvoip, context);
		}

		// Offline messages are fetched once when either the user or the device count is positive.
		// One request covers both.
		if ((response.user_offlineMsgCount > 0)
				|| (response.device_offlineMsgCount > 0)) {
			Jucore.getInstance().getMessageInstance()
					.GetWebOfflineMessage(0L, 0, true);
		}
	}
	
	/**
	 * First link of the purchase check chain, using tag 1. The tags form the chain 1, 9, 12, 10,
	 * 13, 7, 8. Each reply in OnQueryProductPurchasedResponse calls the next Check method, and tag
	 * 8 ends by broadcasting WAIT_PREMIUM.
	 */
	public void CheckPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0L, 1, 6754958L,
						"CM_AND_IAP_PREMIUM_FEATURES");
	}
	
	/**
	 * Tag 9, sent after the tag 1 reply; its reply starts CheckNewPremiumExtPurchase.
	 */
	public void CheckNewPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
		.QueryProductPurchased(0L, 9, 6754958L,
				"CM_AND_IAP_NEW_PREMIUM_FEATURES");
	}
	
	/**
	 * Tag 12; its reply starts CheckPremiumPart1Purchase.
	 */
	public void CheckNewPremiumExtPurchase() {
		Jucore.getInstance().getClientInstance()
		.QueryProductPurchased(0L, 12, 6754958L,
				"CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
	}
	
	/**
	 * Tag 10; its reply starts CheckNewPremiumPart1Purchase, unless that reply returns early on
	 * the stored setting check.
	 */
	public void CheckPremiumPart1Purchase() {
		Jucore.getInstance().getClientInstance()
		.QueryProductPurchased(0L, 10, 6754958L,
				"CM_AND_IAP_PREMIUM_FEATURES_PART1");
	}

	/**
	 * Tag 13; its reply starts CheckIosCysaNoPremiumPurchase.
	 */
	public void CheckNewPremiumPart1Purchase() {
		Jucore.getInstance().getClientInstance()
		.QueryProductPurchased(0L, 13, 6754958L,
				"CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
	}

	/**
	 * Tag 8, the last query; its reply broadcasts WAIT_PREMIUM instead of querying again.
	 */
	public void CheckIosDecoyPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
		.QueryProductPurchased(0L, 8, 6754958L,
				"DA1_IAP_ADV_DOODLE_007");
	}

	/**
	 * Tag 7; its reply starts CheckIosDecoyPremiumPurchase.
	 */
	public void CheckIosCysaNoPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
		.QueryProductPurchased(0L, 7, 6754958L,
				"CM_IAP_ADV_DOODLE_007");
	}

	@Override
	public boolean OnModifyGroupResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnNotifyAlixpayPurchaseResult(long cmdCookie,
			int commandTag, int productNum, long orderNO, int errCode,
			String errReason) {
		CMTracer.info("OnNotifyAlixpayPurchaseResult", "commandTag: " + commandTag + ", result:"
				+ productNum + ", tradeNo:" + orderNO + ", errCode:" + errCode
				+ ", " + errReason);

		// Tags 1, 3 and 5 are order flows reported by GET_ORDER_RESULT broadcasts. The cookie
		// checks below apply only when the tag is none of these.
		if (commandTag == 3 || commandTag == 5||commandTag==1) {
			// Errors -1 and -2 report order status 5 with no order number.
			if (errCode == -2 || errCode == -1) {
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("cmdCookie", (int) cmdCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("orderStatus", 5);
				AppSession.getInstance().getContext().sendBroadcast(intent);
			} else if (errCode == 0) {
				// Success does not finish the order here. It queries the receipt with the same
				// tag, and OnQueryAlixpayReceiptResponse sends the final broadcast. A failure to
				// send the query is only logged.
				try {
					Jucore.getInstance().getClientInstance()
							.QueryAlixpayReceipt(0L, commandTag, orderNO);
				} catch (Exception e) {
					e.printStackTrace();
					CMTracer.error(TAG, e.getMessage());
				}
			} else if (errCode == 5 || errCode == 6) {
				// Codes 5 and 6 mark the order completed in CallPlanDao and report status 3 with
				// the order number.
				CallPlanDao.markOrderCompleted(orderNO);

				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("cmdCookie", (int) cmdCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("result", true);
				intent.putExtra("orderNO", orderNO);
				intent.putExtra("orderStatus",
						3);
				AppSession.getInstance().getContext().sendBroadcast(intent);
			} else {
				// Any other code broadcasts only the cookie and tag, with no status or result
				// extra.
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("cmdCookie", (int) cmdCookie);
				intent.putExtra("command_tag", commandTag);
				AppSession.getInstance().getContext().sendBroadcast(intent);
			}

			writeLog("OnNotifyAlixpayPurchaseResult", errCode, errReason);

		} else if (cmdCookie == 10L) {
			// Cookie 10 grants or reports the part-one premium feature: what 21000 with arg1 102
			// on success, or 103 on failure. Only success sets the flag and refreshes premium
			// state.
			if (errCode == 0) {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 102;
					uiHandler.sendMessage(message);
				}
				FeatureGate.setFeature(true, context,
						"PremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 103;
					uiHandler.sendMessage(message);
				}
			}
		} else if (cmdCookie == 13L) {
			// Cookie 13 mirrors cookie 10 but for the new part-one feature flag.
			if (errCode == 0) {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 102;
					uiHandler.sendMessage(message);
				}
				FeatureGate.setFeature(true, context,
						"NewPremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 103;
					uiHandler.sendMessage(message);
				}
			}
		}

		// Runs after every branch, for any tag or cookie. It records the order number as text with
		// check state 0 against the SKU that SkuMapper derives from the cookie.
		if (errCode == 0) {
			SkuMapper mapper = new SkuMapper();
			PurchaseTable.updateCheckState(orderNO
					+ "", mapper.getSkuForLongCode(cmdCookie), 0, context);
		}
		return true;
	}
	
	private void writeLog(String commandName, int errCode, String errReason) {
		// Success logs at info level; any non-zero code logs at error level with the code and
		// reason.
		if (errCode == 0) {
			CMTracer.info(TAG, commandName + " success");
		} else {
			CMTracer.error(TAG, commandName + " faiulure. errCode:" + errCode
					+ " = errReason: " + errReason);
		}
	}

	@Override
	public boolean OnNotifyPaypalPurchaseResult(long cmdCookie,
			int commandTag, NotifyPaypalPurchaseReslutResponse response) {
		// A null response returns before the local payment fields are cleared at the end, so they
		// keep their values in that case.
		if (response == null) {
			CMTracer.info("OnNotifyPaypalPurchaseResult", "response is null.");
			return false;
		}
		// Captured before the fields are reset at the end. localPaymentId is the fallback key for
		// PurchaseTable when the response carries no paymentId.
		String localPaymentId = AppSession.getInstance().localPaymentId;
		String localProductId = AppSession.getInstance().localProductId;
		CMTracer.info("OnNotifyPaypalPurchaseResult", ", paymentId:" + response.paymentId
				+ ", transId:" + response.transactionId + ", orderNumberErrCode:"
				+ response.orderNumberErrCode +", couponId="+response.orderNumberCouponId+ ", response.callPlanId:" + response.callPlanId
				+ ", response.productId:" + response.productId
				+ ", errCode:" + response.errCode + ", " + response.errReason
				+ ", commandTag:" + commandTag + ", localPaymentId:"
				+ localPaymentId + ", localProductId:" + localProductId);
		// error codes 1 and 3 are handled like 7
		if (response.errCode == 1 || response.errCode == 3) {
			response.errCode = 7;
		}
		// Final check state written to PurchaseTable: 0 for success, 4 for code 4, 7 for code 7,
		// including remapped 1 and 3. It stays -1 for other codes, which are not written.
		int privatePhoneNumberStatus = -1;
		if (response.errCode == -2 || response.errCode == -1) {
			// For errors -1 and -2, cookies 10 and 13 send the failure message (what 21000, arg1
			// 103) but leave the feature flags untouched.
			if (cmdCookie == 10L||cmdCookie == 13L) {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 103;
					uiHandler.sendMessage(message);
				}
			}
			// Only tags 3 and 5 take part in the order-result broadcasts, here and in the 4 and 7
			// branches.
			if (commandTag == 3 || commandTag == 5) {
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("result", true);
				intent.putExtra("cmdCookie", (int) cmdCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("orderStatus", 5);
				intent.putExtra("productId", response.productId);
				intent.putExtra("paymentId", response.paymentId);
				intent.putExtra("callPlanId", response.callPlanId);
				AppSession.getInstance().getContext().sendBroadcast(intent);
				writeLog("OnNotifyPaypalPurchaseResult", response.errCode,
						response.errReason);
			}
		} else if (response.errCode == 0) {
			// 0 is payment success
			if (cmdCookie == 10L) {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 102;
					uiHandler.sendMessage(message);
				}
				FeatureGate.setFeature(true, context,
						"PremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else if (cmdCookie == 13L) {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 102;
					uiHandler.sendMessage(message);
				}
				FeatureGate.setFeature(true, context,
						"NewPremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			}
			// The labeled block lets the pending phone-number case leave early with break. That
			// skips the order broadcast, the purchase removal and the balance refresh below.
			orderResult: {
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
					// Order status rules: orderNumberErrCode 0 gives 0. Non-zero with a coupon id
					// stores it as the server URL and gives 2. Non-zero without a coupon gives 0,
					// unless a pending phone record is found.
					if (response.orderNumberErrCode != 0) {
						if (!StringHelper.isEmpty(response.orderNumberCouponId)) {
							AppSession.getInstance().setServerUrl(response.orderNumberCouponId);
							orderStatus = 2;
						} else {
							// Looks up the pending purchase by user, product, payment id and type
							// 2. Finding a phone row switches to the phone-number refresh path
							// instead of the normal broadcast.
							PrivatePhoneItemOfMine phone = CallPlanDao.getPhoneBean(
									String.valueOf(AppSession.getInstance()
											.getCurrentUserId()), CallPlanDao
											.findPurchaseId(String
													.valueOf(AppSession.getInstance().getCurrentUserId()), -1L,
													response.productId, response.paymentId, 2));
							CMTracer.info(TAG, "queryPhoneNumber===22, phone==null:" + (phone == null));
							if (phone != null) {
								CallPlanDao.updatePurchaseStatus(String
										.valueOf(AppSession.getInstance().getCurrentUserId()), -1L, 0, (int) response.callPlanId,
										response.orderNumberCouponId, response.productId, response.paymentId,
										2);
								// Splits the stored number after its first eight characters and
								// appends the command tag to the tail. For example "123456789012"
								// with tag 3 gives start 12345678 and end "9012" plus "3", parsed
								// as 90123.
								String start = phone.phoneNumber.substring(0, 8);
								String end = phone.phoneNumber.substring(start.length());
								CMTracer.info(TAG, "start=" + start + ", end=" + end);
								end = end + commandTag;
								CMTracer.info(TAG, "commandTag="+commandTag);
								getMyPhoneNumberList(Long.parseLong(start),
										Integer.parseInt(end));
								break orderResult;
							}
							orderStatus = 0;
						}
					} else {
						orderStatus = 0;
					}
					// Only status 0 clears the pending order; status 2 keeps it.
					if (orderStatus == 0) {
						CallPlanDao.removePendingOrder(
								String.valueOf(AppSession.getInstance().getCurrentUserId()), response.productId,
								response.paymentId);
					}

					intent.putExtra("orderStatus", orderStatus);

					// The status is written to the database and the broadcast goes out afterwards,
					// followed by the purchase removal and a package-details broadcast that tells
					// the UI to refresh.
					boolean isUpdate = CallPlanDao.updatePurchaseStatus(String
							.valueOf(AppSession.getInstance().getCurrentUserId()), -1L, orderStatus,
							(int) response.callPlanId, response.orderNumberCouponId, response.productId,
							response.paymentId, 2);
					CMTracer.info("OnNotifyPaypalPurchaseResult", AppSession.getInstance().getCurrentUserId() + ", --isUpdate:"
							+ isUpdate);
					AppSession.getInstance().getContext().sendBroadcast(intent);

					CallPlanDao.removePurchase(response.productId, response.paymentId);

					Intent intent1 = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
					intent1.setPackage(context.getPackageName());
					intent1.putExtra("result", true);
					AppSession.getInstance().getContext().sendBroadcast(intent1);					
					getMyBalance();
					writeLog("OnNotifyPaypalPurchaseResult", response.errCode,
							response.errReason);
				}
				new SkuMapper();
			}
			privatePhoneNumberStatus = 0;
		} else if (response.errCode == 4) {
			// Code 4 sends arg1 104 and turns the cookie's feature flag off.
			if (cmdCookie == 10L) {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 104;
					uiHandler.sendMessage(message);
				}
				FeatureGate.setFeature(false, context,
						"PremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else if (cmdCookie == 13L) {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 104;
					uiHandler.sendMessage(message);
				}
				FeatureGate.setFeature(false, context,
						"NewPremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			}
			// For tags 3 and 5, code 4 writes status 3 to the database and reports it, then
			// removes the purchase and asks for a package-details refresh.
			if (commandTag == 3 || commandTag == 5) {
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("cmdCookie", (int) cmdCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("orderStatus", 3);
				intent.putExtra("productId", response.productId);
				intent.putExtra("paymentId", response.paymentId);
				intent.putExtra("callPlanId", response.callPlanId);

				CallPlanDao.updatePurchaseStatus(String.valueOf(AppSession
						.getInstance().getCurrentUserId()), -1L, 3,
						(int) response.callPlanId, response.orderNumberCouponId,
						response.productId, response.paymentId, 2);
				AppSession.getInstance().getContext().sendBroadcast(intent);

				CallPlanDao.removePurchase(response.productId,
						response.paymentId);

				Intent intent1 = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
				intent1.setPackage(context.getPackageName());
				intent1.putExtra("result", true);
				AppSession.getInstance().getContext().sendBroadcast(intent1);
				writeLog("OnNotifyPaypalPurchaseResult", response.errCode,
						response.errReason);
			}
			privatePhoneNumberStatus = 4;
		} else if (response.errCode == 7) {
			// Code 7, which also covers remapped 1 and 3, sends arg1 103 and turns the feature
			// flag off. Order flows report status 1 without touching CallPlanDao.
			if (cmdCookie == 10L) {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 103;
					uiHandler.sendMessage(message);
				}
				FeatureGate.setFeature(false, context,
						"PremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else if (cmdCookie == 13L) {
				if (uiHandler != null) {
					Message message = new Message();
					message.what = 21000;
					message.arg1 = 103;
					uiHandler.sendMessage(message);
				}
				FeatureGate.setFeature(false, context,
						"NewPremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			}
			if (commandTag == 3 || commandTag == 5) {
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("result", true);
				intent.putExtra("cmdCookie", (int) cmdCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("orderStatus", 1);
				intent.putExtra("productId", response.productId);
				intent.putExtra("paymentId", response.paymentId);
				intent.putExtra("callPlanId", response.callPlanId);
				AppSession.getInstance().getContext().sendBroadcast(intent);
				writeLog("OnNotifyPaypalPurchaseResult", response.errCode,
						response.errReason);
			}
			privatePhoneNumberStatus = 7;
		}

		// The check state is written only for final codes 0, 4 and 7. It is keyed by the
		// response's paymentId, or else by the locally saved one, and nothing is written when both
		// are empty.
		if (response.errCode == 0 || response.errCode == 4 ||
				response.errCode ==7) {
			if (!StringHelper.isEmpty(response.paymentId)) {
				PurchaseTable.updateCheckState(
						response.paymentId, new SkuMapper().getSkuForLongCode(cmdCookie),
						privatePhoneNumberStatus, context);
			} else if (!StringHelper.isEmpty(localPaymentId)) {
				PurchaseTable.updateCheckState(
						localPaymentId, new SkuMapper().getSkuForLongCode(cmdCookie),
						privatePhoneNumberStatus, context);

			}
		}
		// Clears the local payment fields and the in-progress flag for every non-null response,
		// whatever its code, so a new purchase can start.
		AppSession.getInstance().localPaymentId = "";
		AppSession.getInstance().localProductId = "";
		AppSession.getInstance().purchaseInProgress = false;
		return true;
	}

	@Override
	public void OnHeartbeatRequest(int commandTag) {
	}

	@Override
	public boolean OnPingRespond(PingRespond pingResponse) {
		// userStatus moves to 3 on any ping reply, then to 1 after Connect on success or to 0 on
		// failure. Only the failure path sends what 100002 to the UI, with the error code in the
		// bundle.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", pingResponse.errorCode);
		AppSession.getInstance().userStatus = 3;

		// A non-negative code connects to the server and port from the reply, and
		// OnClientConnected picks up from there.
		if (pingResponse.errorCode >= 0) {
			bundle.putInt("port", pingResponse.nPort);
			bundle.putString("serverPing", pingResponse.bestServerPing);
			Jucore.getInstance().getClientInstance()
					.Connect(pingResponse.bestServerPing, pingResponse.nPort);
			AppSession.getInstance().userStatus = 1;

		} else {
			AppSession.getInstance().userStatus = 0;
			message.setData(bundle);
			message.what = 100002;
			uiHandler.sendMessage(message);
			RegisterUtil.recordStateWithData("onPingResponse", context, bundle);

		}
		return false;
	}

	@Override
	public boolean OnPostMyPositonResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return true;
	}

	@Override
	public boolean OnPresenceChanged(DtPresense presenceInd, int commandTag) {
		return false;
	}

	@Override
	public boolean OnQueryBindedEmailResponse(long cmdCookie, int commandTag,
			String strEmail, CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnQueryFriendListPresenceResponse(long cmdCookie,
			int commandTag, QueryFriendPresenceResponse response) {
		return true;
	}

	@Override
	public boolean OnQueryFriendsPresenceResponse(long cmdCookie,
			int commandTag, QueryFriendPresenceResponse response) {
		// For each presence that matches an owned friend, the stored public key is replaced with
		// the one in the reply, and head image or profile downloads are requested when the
		// server's versions are newer.
		if (response != null) {
			int errCode = response.errCode;
			if (errCode == 0) {
				Vector<FriendPresence> friends = response.frends;
				if (friends != null) {
					IClientInstanceBase clientInstance = Jucore.getInstance()
							.getClientInstance();
					FriendList ownedFriends = AppSession.getInstance()
							.getOwnedFriends();
					Friend friend = null;
					CryptoUtil cryptoUtil = new CryptoUtil();
					for (FriendPresence friendPresence : friends) {
						if (ownedFriends != null) {
							friend = ownedFriends
									.getByUserId(friendPresence.userId);
							if (friend != null) {
								// The old key is removed before the new one is added, so a
								// repeated presence overwrites rather than duplicates the friend's
								// key.
								if (cryptoUtil
										.hasFriendPubKey(friend.userId)) {
									cryptoUtil.removeFriendPubKey(
											friend.userId, context);
								}
								cryptoUtil.addFriendPubKey(friend.userId,
										friendPresence.publicKey, context);
								// low 16 bits: profile version, high bits: head image version
								int newEoc = friendPresence.profileVersionCode;
								// Example: server code 0x00030005 gives profile 5 and image 3. A
								// local 0x00020005 gives profile 5 and image 2, so only
								// DownloadHeadImg is sent. The replies go through
								// OnDownloadHeadImageResponse and OnDownloadProfileResponse with
								// tag 0.
								int newRequestCode = newEoc & 0xFFFF;
								int requestCode = friend.profileVersionCode & 0xFFFF;
								int imageCode = newEoc >> 0x10;
								int imageRequestCode = friend.profileVersionCode >> 0x10;
								if (imageCode > imageRequestCode) {
									clientInstance
											.DownloadHeadImg(0L, 0,
													friendPresence.userId);
								}
								if (newRequestCode > requestCode) {
									clientInstance.DownloadProfile(0L, 0,
											friendPresence.userId);
								}
							}
						}
					}

					// Sent once after the loop, together with what 21 carrying the whole presence
					// vector. This happens even when no entry matched an owned friend.
					BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, context);

					Message message = new Message();
					message.obj = friends;
					message.what = 21;
					uiHandler.sendMessage(message);
				}
			}
		}
		return true;
	}

	@Override
	public boolean OnQueryPublicIDResponse(long cmdCookie, int commandTag,
			long pNumber, long publicID, int nResult, String strInfo) {
		return false;
	}

	@Override
	public boolean OnQueryRegistedPhoneNumberResponse(long cmdCookie,
			int commandTag, int errCode, String errReason,Vector<String> unregisteredNumbers) {
		return false;
	}

	@Override
	public boolean OnQuerySocialContactsResponse(long cmdCookie, int commandTag,
			QuerySocialContactsResponse response) {
		return true;
	}

	@Override
	public boolean OnQuerySystemContactsResponse(long cmdCookie, int commandTag,
			QuerySystemContactsResponse response) {

		// Only the automatic upload's tag is handled. Responses with other tags return true
		// without any action.
		if (mAutoUploadCMDTag == commandTag) {
			Message message = new Message();
			// Any non-zero code resets isUploadFinish to false. Success does not set it here, and
			// the response is forwarded in both cases.
			if (response.errCode != 0 || response.errCode == -70867086) {
				AppPreferences.putBoolean2("isUploadFinish", false,
						context);
			}
			Bundle bundle = new Bundle();
			String code = "1";
			bundle.putString("code", code);
			bundle.putSerializable("querySystemContactsResponse", response);
			message.what = 17;
			message.setData(bundle);
			// Goes to the handler registered under id 130 in HandlerRegistry, not to uiHandler,
			// with what 17 and code "1".
			HandlerRegistry.sendMessage(
					130, message);
		}
		return true;
	}

	@Override
	public boolean OnQuitGroupResponse(long cmdCookie, int commandTag,
			long groupUserId, CommonCmdResponse response) {
		Message message = new Message();

		// -70867086 sends what 16; every other code, including other failures, sends what 24.
		if (response.errCode == -70867086) {
			message.what = 16;
		} else {
			message.what = 24;
		}

		uiHandler.sendMessage(message);
		return false;

	}

	@Override
	public void OnAwsCloudStorageUploadProgress(String uploadId,
			double totalNum, double total_send) {

	}

	@Override
	public void OnAwsCloudStorageDownloadProgress(String errCode,
			double errReason, double requestCode) {

	}

	@Override
	public void OnAwsCloudStorageWholeFileCompleted(String fileUrl) {

	}

	@Override
	public void OnAwsCloudStorageWholeFileFailed(String fileUrl) {

	}

	@Override
	public void OnAwsCloudStoragePartCompleted(String uploadId, String eTag,
			int partNumber, String fileKey) {

	}

	@Override
	public void OnAwsCloudStoragePartFailed(String uploadId, String eTag,
			int partNumber) {

	}

	@Override
	public boolean OnRegisterPhoneNumberResponse(long cmdCookie, int commandTag,
			int userId, CommonCmdResponse response) {
		return true;
	}

	@Override
	public boolean OnRegisterPrimaryPhoneNumberResponse(long cmdCookie,
			int commandTag, int userId, CommonCmdResponse response) {
		Message message = new Message();

		// Only errCode 0 sends what 1 with the cookie; any other code sends what 16 with no data.
		if (response.errCode == 0 && response.errCode != -70867086) {
			Bundle bundle = new Bundle();
			bundle.putLong("cmdCookie", cmdCookie);
			bundle.putInt("errorCode", response.errCode);
			message.setData(bundle);
			message.what = 1;
		} else {
			message.what = 16;
		}

		uiHandler.sendMessage(message);
		return true;

	}

	@Override
	public boolean OnRegisterResponse(long cmdCookie, int commandTag,
			RegisterResponse response) {
		Message message = new Message();
		// Success hands the returned active code to the UI under what 1 and records the state. Any
		// failure sends what 16 and records "responseFailed".
		if (response.errCode == 0 && response.errCode != -70867086) {
			int nActiveCode = response.returnedActiveCode;
			Bundle bundle = new Bundle();
			bundle.putLong("cmdCookie", cmdCookie);
			bundle.putInt("returnedActiveCode", nActiveCode);
			message.setData(bundle);
			message.what = 1;
			CMTracer.info(TAG,
					"OnRegisterResponse success, returnedcode=" + nActiveCode);
			RegisterUtil.recordStateWithData("onRegisterResponseOk",
					context, bundle);
		} else {
			CMTracer.info(TAG, "OnRegisterResponse WHAT_Response_Timeout");
			message.what = 16;
			RegisterUtil.recordState("responseFailed", context);
		}

		uiHandler.sendMessage(message);
		return true;

	}

	private void getMyBalance() {
		
	}
	
	private void getMyPhoneNumberList(long start, int end) {
	}

	@Override
	public boolean OnRegistPushTokenResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		// Sets the persisted registered flag on success. onLoginResponseValueIsZero reads that
		// flag when deciding whether to clear isRefreshing.
		if (response.errCode == 0) {
			PushTokenManager.setPushTokenRegistered(context, true);
		}
		return true;
	}

	@Override
	public boolean OnRenewtokenResponse(long cmdCookie, int commandTag,
			RenewTokenResponse response) {
		return false;
	}

	@Override
	public boolean OnSearchUserResponse(long cmdCookie, int commandTag,
			SearchUserResponse response) {
		return true;
	}

	@Override
	public boolean OnSendEmailResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		// Builds the message with obtainMessage. arg1 is 0 on success and -1 on failure, and the
		// return value follows the same success test.
		Message message = this.uiHandler.obtainMessage();
		message.what = 1;
		if (response.errCode == 0) {
			message.arg1 = 0;
			this.uiHandler.sendMessage(message);
			return true;
		} else {
			message.arg1 = -1;
			this.uiHandler.sendMessage(message);
			return false;
		}
	}

	@Override
	public boolean OnSetChildUsersOfGroupResponse(long cmdCookie,
			int commandTag, CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnSetPresenceResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUnregisterEmailResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUnregisterPrimaryPhoneNumberResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		// Always sends what 26; the boolean "unregister" is true only for errCode 0.
		if (response.errCode != 0) {
			bundle.putBoolean("unregister", false);
		} else {
			bundle.putBoolean("unregister", true);
		}
		message.setData(bundle);
		message.what = 26;
		uiHandler.sendMessage(message);
		return false;
	}

	@Override
	public boolean OnUpdateFollowersResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateGroupHeadImageResponse(long cmdCookie,
			int commandTag, UpdateProfileResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateGroupNameResponse(long cmdCookie, int commandTag,
			UpdateGroupResponse response) {
		return true;
	}

	@Override
	public boolean OnUpdateGroupUsersResponse(long cmdCookie, int commandTag,
			UpdateGroupResponse response) {
		long groupId = response.groupID;
		Message message = new Message();
		// Runs before the tag test, so a matching cookie entry in the group-members map is
		// consumed even when tag 999 takes the first branch.
		boolean updateResult = isCricleRecommendNotify(cmdCookie, commandTag);
		// Tag 999 adds the pending members of this group to the circle, sends the full member
		// list, notifies each member, and then sends or creates the group chat key for the newly
		// added ids.
		if (commandTag == 999) {
			Circle group = CircleDao.findCircle(groupId, context);
			AppSession.getInstance().getFriendRequests();
			ArrayList<GroupChatInfo> userToAdd = AppSession.getInstance().getPendingMembers();
			CMTracer.debug("userToAdd", "userToAdd.size=" + userToAdd.size());
			List<Long> usersOfExsitGroup = new ArrayList<Long>();
			long[] userIDsAdd = new long[userToAdd.size()];
			int addCount = 0;
			// Pending entries for other groups are skipped and stay in the list. Matching entries
			// are removed, with i stepped back to stay on the next one. For example, pending [A in
			// g, B in h, C in g] leaves [B], with A and C added when their ids are non-zero.
			if (userToAdd.size() > 0) {
				for (int i = 0; i < userToAdd.size(); i++) {
					long userId = userToAdd.get(i).userId;
					if (userToAdd.get(i).contactId != groupId) {
						continue;
					}
					// A member row is inserted only when it does not exist and the user id is
					// non-zero. The id is still counted as added even when the row already
					// existed.
					if (CircleMemberDao.findMember(groupId, userId, context) == null && userId != 0) {
						String alias = "";
						CircleMemberDao.insertMember(group.circleId,
								userToAdd.get(i).contactKId, userId, alias, context);
					}
					if (userId != 0) {
						usersOfExsitGroup.add(userId);
						userIDsAdd[addCount++] = userId;

					}
					userToAdd.remove(i);
					i--;
				}
			}
			// The array was sized for the whole pending list, so it is trimmed to the count
			// actually added; [A, C, 0] becomes [A, C].
			userIDsAdd = Arrays.copyOf(userIDsAdd, addCount);

			// Member ids are read back from the database after the inserts, so the list sent
			// includes existing and new members.
			long[] userIDs = CircleMemberDao.listData1Ids(group.circleId,
					context);
			CMTracer.debug("autoCircleInviteUpdateGroupUsers", "circleId = "
					+ groupId + "userIDsAdd.size" + userIDsAdd.length);
			GroupManager.sendGroupMembers(groupId, userIDs, null, userIDsAdd);
			int length = userIDs.length;
			for (int i = 0; i < length; i++) {
				MessageSender.sendMessageType29(userIDs[i]);
			}
			final ChatKeyMessenger mMessenger  = new ChatKeyMessenger();
			 final long myUserID = AppSession.getInstance()
			    	.getMyProfile().userId;
			 final int authorityID = AppSession.getInstance().getCurrentUserId();
			 // An existing key for the group is resent to the new ids, and otherwise a key is
			 // initialised. Both use the current user id, the value 3 and the current authority.
			 if (mMessenger.isKeyAvailable(groupId, myUserID,
						3)) {
						mMessenger.resendChatKey(
							groupId,
							myUserID,
							3,
							context, authorityID,userIDsAdd);
					} else {
						mMessenger.initChatKey(
							groupId,
							myUserID,
							3,
							context, authorityID,userIDsAdd);
					}
		} else if (updateResult) {
			// For a recommendation join, the friend-name map holds "circleId,authId" under the
			// cookie and tag key. Both parts are parsed as longs and the join is saved; a missing
			// entry does nothing.
			String tagName = "" + cmdCookie + commandTag;
			Map<String, String> tagMap = AppSession.getInstance().getFriendNameMap();
			String circleSID = tagMap.get(tagName);
			if (circleSID != null) {
				String[] circleSIDArray = circleSID.split(",");
				String circleID = circleSIDArray[0];
				String authID = circleSIDArray[1];
				GroupManager.saveGroupJoin(Long.parseLong(circleID), Long.parseLong(authID),
						context);

			}
		} else {
			// needNotify removes a matching cookie entry from the contact-name map as it checks
			// it.
			boolean isDeleteUpdate = needNotify(cmdCookie, commandTag);
			// errCode 0 sends what 9 with the circle id; any other code sends what 16.
			if (response.errCode == 0 && (response.errCode != -70867086 || !isDeleteUpdate)) {
				message.what = 9;
				Bundle bundle = new Bundle();
				bundle.putLong("circleId", groupId);
				message.setData(bundle);
			} else {
				message.what = 16;
			}
			uiHandler.sendMessage(message);
		}
		return true;
	}

	/**
	 * Returns false and removes the entry when the map holds exactly this tag for the cookie.
	 * Otherwise returns true and leaves the map untouched.
	 */
	private boolean needNotify(long cmdCookie, int commandTag) {
		Map<Long, Integer> groupIdMap = AppSession.getInstance().getContactNameMap();
		if (groupIdMap != null) {
			Integer tag = groupIdMap.get(cmdCookie);
			if (tag != null && tag == commandTag) {
				groupIdMap.remove(cmdCookie);
				return false;
			}
		}
		return true;
	}

	/**
	 * The opposite polarity to needNotify: returns true, consuming the entry, when the
	 * group-members map holds this tag for the cookie.
	 */
	private boolean isCricleRecommendNotify(long cmdCookie, int commandTag) {
		Map<Long, Integer> groupMap = AppSession.getInstance().getGroupMembers();
		if (groupMap != null) {
			Integer tag = groupMap.get(cmdCookie);
			if (tag != null && tag == commandTag) {
				groupMap.remove(cmdCookie);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean OnUpdateMyHeadImageResponse(long cmdCookie, int commandTag,
			UpdateProfileResponse response) {
		return true;
	}

	@Override
	public boolean OnUpdateMyProfileResponse(long cmdCookie, int commandTag,
			UpdateProfileResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateMyPublicKeyResponse(long cmdCookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateSocialContactsResponse(long cmdCookie,
			int commandTag, UpdateSocialContactsResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateSysContactsResponse(long cmdCookie, int commandTag,
			UpdateSystemContactsResponse response) {
		return false;
	}

	@Override
	public boolean OnUserPresenceChanged(
			UserPresenceChangedIndication indication) {
		// Sets the static presence tag on Friend and overwrites the indication's status with 2.
		ws.cysano.im.model.friends.Friend.presenceTag = 10006L;
		indication.status = 2;
		Message message = new Message();
		message.obj = indication;
		message.what = 1000;
		return true;
	}

	/**
	 * Replaces any earlier handler. Messages sent before this call fail in the handlers that use
	 * uiHandler without a null check.
	 */
	public void registHandler(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}

	@Override
	public boolean OnDevicePresenceChanged(DevicePresenceChangedInd deviceInd) {
		return true;
	}

	@Override
	public boolean OnDeviceActivation(DeviceActivationIndication indication) {
		return true;
	}

	@Override
	public boolean OnFriendActivation(FriendActivationIndication indication) {
		return true;
	}

	@Override
	public boolean OnDeviceBindSocial(DeviceBindSocialIndication indication) {
		return true;
	}

	@Override
	public boolean OnFriendBindSocial(FriendBindSocialIndication indication) {
		return true;
	}

	@Override
	public boolean OnGroupChangeIndication(GroupChangeIndication indication) {
		return true;
	}

	@Override
	public boolean OnQueryProductPurchasedResponse(long cmdCookie, int commandTag, String productId, long trackCode, String transactionId, int productType, int errCode, String errReason) {
		CMTracer.info("OnQueryProductPurchasedResponse", " commandTag:" + commandTag + ","
				+ transactionId + ", TrackCode:" + trackCode + ", status:"
				+ productType + ", errCode:" + errCode + ", " + errReason);
		// Verification runs for every tag before branching. A feature is turned on only when
		// productType is 1 and the order verifies; anything else turns it off.
		boolean verify = OrderVerifier
				.verifyOrder(AppSession.getInstance()
						.getMyProfile().userId, transactionId,
						"" + trackCode, productId);
		// Each branch sets its own flag and then sends the next query in the chain, so one reply
		// handles one product. Tags outside the chain only log and return true.
		if (commandTag == 1) {
			if (productType == 1 && verify) {
				FeatureGate.setFeature(true, context,
						"premiunFeatursPurchase");
			} else {
				FeatureGate.setFeature(false, context,
						"premiunFeatursPurchase");
				CMTracer.info("OnQueryProductPurchasedResponse", "check premium purchase got failed!");
			}
			CheckNewPremiumPurchase();
		}else if (commandTag == 9) {
			if (productType == 1 && verify) {
				FeatureGate.setFeature(true, context,
						"NewPremiunFeatursPurchase");
			} else {
				FeatureGate.setFeature(false, context,
						"NewPremiunFeatursPurchase");
				CMTracer.info("OnQueryProductPurchasedResponse", "check new premium purchase got failed!");
			}
			CheckNewPremiumExtPurchase();
		}else if (commandTag == 12) {
			if (productType == 1 && verify) {
				FeatureGate.setFeature(true, context,
						"NewPremiunExtFeatursPurchase");
			} else {
				FeatureGate.setFeature(false, context,
						"NewPremiunExtFeatursPurchase");
				CMTracer.info("OnQueryProductPurchasedResponse", "check new premium ext purchase got failed!");
			}
			CheckPremiumPart1Purchase();
		} else if (commandTag == 10) {
			if (productType == 1 && verify) {
				FeatureGate.setFeature(true, context,
						"PremiumPart1FeatursPurchase");
			} else {
				new Point2();
				// When the stored setting for the part-one product has posY 4 and posX 0, the
				// existing flag is left as is. The early return also ends the chain, so tags 13, 7
				// and 8 are not queried.
				Point2 p = FeatureGate.getSettingValue("CM_AND_IAP_PREMIUM_FEATURES_PART1");
				if (p.posY == 4 && p.posX == 0) {
					CMTracer.info("OnQueryProductPurchasedResponse", "check premium part1 purchase got failed but chinamobile pay!");
					return true;
				}
				FeatureGate.setFeature(false, context,
						"PremiumPart1FeatursPurchase");
				CMTracer.info("OnQueryProductPurchasedResponse", "check premium part1 purchase got failed!");
			}
			CheckNewPremiumPart1Purchase();
		} else if (commandTag == 13) {
			if (productType == 1 && verify) {
				FeatureGate.setFeature(true, context,
						"NewPremiumPart1FeatursPurchase");
			} else {
				FeatureGate.setFeature(false, context,
						"NewPremiumPart1FeatursPurchase");
				CMTracer.info("OnQueryProductPurchasedResponse", "check new premium part1 purchase got failed!");
			}
			CheckIosCysaNoPremiumPurchase();
		} else if (commandTag == 7) {
			if (productType == 1 && verify) {
				FeatureGate.setFeature(true, context,
						"IOSCysaNoPremiunFeatursPurchase");
			} else {
				FeatureGate.setFeature(false, context,
						"IOSCysaNoPremiunFeatursPurchase");
				CMTracer.info("OnQueryProductPurchasedResponse", "check ios cysano premium purchase got failed!");
			}
			CheckIosDecoyPremiumPurchase();
		} else if (commandTag == 8) {
			if (productType == 1 && verify) {
				FeatureGate.setFeature(true, context,
						"IOSDecoyPremiunFeatursPurchase");
			} else {
				FeatureGate.setFeature(false, context,
						"IOSDecoyPremiunFeatursPurchase");
				CMTracer.info("OnQueryProductPurchasedResponse", "check ios decoy premium purchase got failed!");
			}
			// End of the chain: announces that the premium checks are done, whatever the
			// individual results were.
			Intent intent = new Intent("ws.cysano.im.model.constant.WAIT_PREMIUM");
			intent.setPackage(context.getPackageName());
			AppSession.getInstance().getContext().sendBroadcast(intent);
		}

		return true;
	}

	@Override
	public boolean OnPurchaseByBrainTreeResponse(long cmdCookie,
			int commandTag, BrainTreePurchaseResponse response) {
		// The click guard is reset before the null check, so even a null response re-enables the
		// purchase button.
		ClickGuard.reset();
		if (response == null) {
			CMTracer.info("OnPurchaseByBrainTreeResponse", "response is null.");
			return false;
		}

		CMTracer.info(TAG, "OnPurchaseByBrainTreeResponse : response.errCode:"
				+ response.errCode + ", response.errReason:"
				+ response.errReason + ", " + cmdCookie + "/" + commandTag);

		// Only tag 14 with cookie 13 grants a feature here, for final codes 0 or 7. Tag 13 and
		// other tags go straight to the broadcast.
		if (commandTag == 13) {
		} else if (commandTag == 14) {
			if (response.errCode == 0 || response.errCode == 7) {
				if (cmdCookie == 13L) {
					FeatureGate.setFeature(true, context,
							"NewPremiumPart1FeatursPurchase");
					FileUtils.refreshPremiumState(context);
				}
			}
		}
		if (response.errCode == 0 || response.errCode == 7) {
			new SkuMapper();
		}

		// Every non-null response, successful or not, is forwarded in full to the waiting
		// credit-card screen.
		Intent intent = new Intent("ws.cysano.im.model.constant.WAIT_CREDITCARD");
		intent.setPackage(context.getPackageName());
		intent.putExtra("command_tag", commandTag);
		intent.putExtra("errCode", response.errCode);
		intent.putExtra("errorReason", response.errReason);
		intent.putExtra("productId", response.productId);
		intent.putExtra("productName", response.productName);
		intent.putExtra("productType", response.productType);
		intent.putExtra("quantity", response.quantity);
		intent.putExtra("couponId", response.couponId);
		intent.putExtra("cmdCookie", (int) cmdCookie);
		AppSession.getInstance().getContext().sendBroadcast(intent);

		return true;
	}

	@Override
	public boolean OnQueryAlixpayReceiptResponse(long cmdCookie, int commandTag, QueryAlixpayReceiptResponse response) {
		// The broadcast always carries cookie and tag; a null response sends only those and then
		// returns false.
		Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("cmdCookie", (int) cmdCookie);
		intent.putExtra("command_tag", commandTag);
		if (response == null) {
			CMTracer.info(TAG, "response is null.");
		} else {
			CMTracer.info(TAG,
					"response is not null. OnQueryAlixpayReceiptResponse--orderStatus="
							+ response.orderStatus
							+ ", orderNumberCouponId="
							+ response.orderNumberCouponId
							+ ", orderNO:" + response.orderNO
							+ ", orderNumberErrCode:"
							+ response.orderNumberErrCode
							+ ", callPlanId: " + response.callPlanId);
		}

		// Status from orderStatus: -2 and 3 or 4 give 1, 1 gives 0, anything else gives -1.
		// orderNumberErrCode then overrides it: -2 gives 1, and another non-zero code gives 2 with
		// a coupon or 1 without one.
		int privatePhoneNumberStatus;
		if (response != null) {
			intent.putExtra("orderNO", response.orderNO);
			if (response.errCode == 0) {
				if (response.orderStatus == -2) {
					privatePhoneNumberStatus = 1;
				} else if (response.orderStatus == 1) {
					privatePhoneNumberStatus = 0;
				} else if (response.orderStatus == 3
						|| response.orderStatus == 4) {
					privatePhoneNumberStatus = 1;
				} else {
					privatePhoneNumberStatus = -1;
				}

				if (response.orderNumberErrCode != -2) {
					if (response.orderNumberErrCode != 0) {
						if (!StringHelper.isEmpty(response.orderNumberCouponId)) {
							AppSession.getInstance().setServerUrl(
									response.orderNumberCouponId);
							CallPlanDao.markOrderCompleted(response.orderNO);
							privatePhoneNumberStatus = 2;
						} else {
							privatePhoneNumberStatus = 1;
						}
					}
				} else {
					privatePhoneNumberStatus = 1;
				}

				// Only status 0 updates the order row for the current user and marks it completed.
				// Status 2 already marked completion when storing the coupon.
				if (privatePhoneNumberStatus == 0) {
					CallPlanDao.updateOrderStatus(
							String.valueOf(AppSession.getInstance()
									.getCurrentUserId()), response.orderNO);
					CallPlanDao.markOrderCompleted(response.orderNO);
				}
				
				intent.putExtra("orderStatus", privatePhoneNumberStatus);
				
				// Example: orderStatus 1 with orderNumberErrCode 0 reports status 0 with result,
				// plan id and coupon. orderStatus 7 with code 0 stays -1, so only the status and
				// order number go out.
				if (privatePhoneNumberStatus != -1) {
					intent.putExtra("result", true);
					intent.putExtra("callPlanId", response.callPlanId);
					intent.putExtra("coupon", response.orderNumberCouponId);
				}
			}
		}

		AppSession.getInstance().getContext().sendBroadcast(intent);
		if (response == null) {
			return false;
		}
		writeLog("OnQueryAlixpayReceiptResponse", response.errCode,
				response.errReason);
		// Returns true only when the receipt query itself succeeded, whatever order status was
		// reported.
		return response.errCode == 0;
	}

	@Override
	public boolean OnGetNewProductReceiptResponse(long cmdCookie, int commandTag, GetNewProductReceiptResponse response) {
		// response is dereferenced for logging before any check, so a null reply is not handled.
		CMTracer.info("OnGetNewProductReceiptResponse", "errCode:" + response.errCode + ", " + response.errReason);
		// The wait broadcast goes out for every reply so the waiting screen can close. Only
		// success forwards the signing fields to uiHandler, with what 21000 and arg1 101.
		BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.WAIT_ALIPAY", context);
		if (response.errCode == 0) {
			Message message = new Message();
			message.what = 21000;
			message.arg1 = 101;
			Bundle bundle = new Bundle();
			bundle.putString("appId", response.appId);
			bundle.putString("countryCode", response.countryCode);
			bundle.putString("dataString", response.dataString);
			bundle.putString("productId", response.productId);
			bundle.putString("randomKey", response.randomKey);
			bundle.putString("serverSign", response.serverSign);
			bundle.putLong("userId", response.userId);
			bundle.putLong("quantity", response.quantity);
			message.setData(bundle);

			uiHandler.sendMessage(message);
		}

		return true;
	}
}
