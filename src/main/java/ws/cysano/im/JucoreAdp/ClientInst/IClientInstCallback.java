package ws.cysano.im.JucoreAdp.ClientInst;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CheckActivatedUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DevicePresenceChangedInd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadHeadImageResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtPresense;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetNewProductReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NotifyPaypalPurchaseReslutResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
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

/**
 * The answers and indications of the client instance: Jucore hands each one to the callback that
 * is registered at the time (Jucore.registInstCallback), on the core's own thread.
 */
public interface IClientInstCallback {

	boolean OnSetPresenceResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnLoginResponse(long cmdCookie, int commandTag, LoginResponse response);

	boolean OnDownloadGroupResponse(long cmdCookie, int commandTag, DownloadGroupResponse response);

	boolean OnCommonRestCallResponse(long userData, int iResponseType, String response, int responseStatus);

	boolean OnDownloadProfileResponse(long cmdCookie, int commandTag, DownloadProfileResponse response);

	boolean OnSearchUserResponse(long cmdCookie, int commandTag, SearchUserResponse response);

	boolean OnUpdateSysContactsResponse(long cmdCookie, int commandTag, UpdateSystemContactsResponse response);

	boolean OnAddToFriendListResponse(long cmdCookie, int commandTag, AddToFriendListResponse response);

	void OnHeartbeatRequest(int commandTag);

	boolean OnGetFriendDisplayNameResponse(long cookie, int cmdTag, RequestFriendDisplayNameResponse response);

	boolean OnGetFriendListResponse(long cmdCookie, int commandTag, RequestFriendListResponse response);

	boolean SetSecInfo(String suffix, String prefix);

	boolean OnClientConnected(ClientConnectedIndication connectInd);

	boolean OnRegisterResponse(long cmdCookie, int commandTag, RegisterResponse response);

	boolean OnRenewtokenResponse(long cmdCookie, int commandTag, RenewTokenResponse response);

	boolean OnClientDisconnected(int reason);

	boolean OnCheckActivatedUserResponse(long cmdCookie, int commandTag, CheckActivatedUserResponse response);

	boolean OnRegisterPhoneNumberResponse(long cmdCookie, int commandTag, int iCountType, CommonCmdResponse response);

	boolean OnActivatePhoneNumberResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnSendEmailResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnDeActiveResponse(long cmdCookie, int commandTag, DeActiveResponse response);

	boolean OnDeActiveOthersResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnModifyGroupResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnGetGroupInfoResponse(long cmdCookie, int commandTag, RequestGroupInfoResponse response);

	boolean OnUpdateGroupNameResponse(long cmdCookie, int commandTag, UpdateGroupResponse response);

	boolean OnUpdateGroupUsersResponse(long cmdCookie, int commandTag, UpdateGroupResponse response);

	boolean OnQuitGroupResponse(long cmdCookie, int commandTag, long groupID, CommonCmdResponse response);

	boolean OnDelGroupResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnUpdateGroupHeadImageResponse(long cmdCookie, int commandTag, UpdateProfileResponse response);

	boolean OnAddGroupResponse(long cmdCookie, int commandTag, AddGroupResponse response);

	void OnAwsCloudStorageDownloadProgress(String objectKey, double ultotal, double ulnow);

	void OnAwsCloudStorageUploadProgress(String objectKey, double ultotal, double ulnow);

	void OnAwsCloudStoragePartCompleted(String objectKey, String uploadId, int partNo, String eTag);

	void OnAwsCloudStoragePartFailed(String objectKey, String uploadId, int partNo);

	void OnAwsCloudStorageWholeFileCompleted(String objectKey);

	void OnAwsCloudStorageWholeFileFailed(String objectKey);

	boolean OnFriendActivation(FriendActivationIndication indication);

	boolean OnGetGroupOwnerResponse(long cmdCookie, int commandTag, GetGroupOwnerResponse response);

	boolean OnUnregisterPrimaryPhoneNumberResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnActivationResponse(long cmdCookie, int commandTag, ActivationResponse response);

	boolean OnActivationPasswordResponse(long cmdCookie, int commandTag, ActivationResponse response);

	boolean OnChangeAppPasswordResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnLinkEmailAccountResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnBindSocialAccountResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnFriendBindSocial(FriendBindSocialIndication indication);

	boolean OnPostMyPositonResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnFindNearbyFriendsResponse(long cmdCookie, int commandTag, FindNearbyResponse response);

	boolean OnFindNearbyUsersResponse(long cmdCookie, int commandTag, FindNearbyResponse response);

	boolean OnFindUserResponse(long cmdCookie, int commandTag, FindUserResponse response);

	boolean OnDownloadFriendListResponse(long cmdCookie, int commandTag, DownloadFriendListResponse response);

	boolean OnDeleteFriendsResponse(long cmdCookie, int commandTag, DeleteFriendsResponse response);

	boolean OnGetFollowerListResponse(long cmdCookie, int commandTag, RequestFollowerListResponse response);

	boolean OnUpdateFollowersResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnGetFriendsPresenceResponse(long cmdCookie, int commandTag, RequestFriendsPresenceResponse response);

	boolean OnQuerySocialContactsResponse(long cmdCookie, int commandTag, QuerySocialContactsResponse response);

	boolean OnQuerySystemContactsResponse(long cmdCookie, int commandTag, QuerySystemContactsResponse response);

	boolean OnQueryFriendsPresenceResponse(long cmdCookie, int commandTag, QueryFriendPresenceResponse response);

	boolean OnUpdateSocialContactsResponse(long cmdCookie, int commandTag, UpdateSocialContactsResponse response);

	boolean OnBlockMeResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnQueryFriendListPresenceResponse(long cmdCookie, int commandTag, QueryFriendPresenceResponse response);

	boolean OnUpdateMyHeadImageResponse(long cmdCookie, int commandTag, UpdateProfileResponse response);

	boolean OnQueryPublicIDResponse(long cmdCookie, int commandTag, long userID, long publicUserID, int errCode, String errReason);

	boolean OnDeleteMyHeadImageResponse(long cmdCookie, int commandTag, UpdateProfileResponse response);

	boolean OnRegisterPrimaryPhoneNumberResponse(long cmdCookie, int commandTag, int iCountType, CommonCmdResponse response);

	boolean OnQueryRegistedPhoneNumberResponse(long cmdCookie, int commandTag, int nMode, String phoneCountryCode, Vector<String> aRawWholePhoneNumbers);

	boolean OnGetNewProductReceiptResponse(long cmdCookie, int commandTag, GetNewProductReceiptResponse response);

	boolean OnQueryProductPurchasedResponse(long cmdCookie, int commandTag, String recepitBase64String, long iapTrackCode, String productID, int status, int errCode, String errReason);

	boolean OnUpdateMyProfileResponse(long cmdCookie, int commandTag, UpdateProfileResponse response);

	boolean OnUpdateMyPublicKeyResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnUserPresenceChanged(UserPresenceChangedIndication ind);

	boolean OnPingRespond(PingRespond respond);

	boolean OnPresenceChanged(DtPresense ind, int commandTag);

	boolean OnDeviceActivation(DeviceActivationIndication indication);

	boolean OnDeviceBindSocial(DeviceBindSocialIndication indication);

	boolean OnDevicePresenceChanged(DevicePresenceChangedInd ind);

	boolean OnGroupChangeIndication(GroupChangeIndication ind);

	boolean OnDeleteGroupResponse(long cmdCookie, int commandTag, DeleteGroupResponse response);

	boolean OnDownloadHeadImageResponse(long cmdCookie, int commandTag, DownloadHeadImageResponse response);

	boolean OnNotifyAlixpayPurchaseResult(long deveiceID, int commandTag, int receiptHandledStatus, long orderId, int errorCode, String errReason);

	boolean OnNotifyPaypalPurchaseResult(long cmdCookie, int commandTag, NotifyPaypalPurchaseReslutResponse response);

	boolean OnQueryAlixpayReceiptResponse(long deveiceID, int commandTag, QueryAlixpayReceiptResponse response);

	boolean OnPurchaseByBrainTreeResponse(long cmdCookie, int commandTag, BrainTreePurchaseResponse response);

	boolean OnSetChildUsersOfGroupResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnQueryBindedEmailResponse(long deviceID, int commandTag, String emailAddres, CommonCmdResponse response);

	boolean OnUnregisterEmailResponse(long deviceID, int commandTag, CommonCmdResponse response);

	boolean OnGetConfigPropertyListResponse(long deviceID, int commandTag, String tagName, int version, CommonCmdResponse response);

	boolean OnRegistPushTokenResponse(long cmdCookie, int commandTag, CommonCmdResponse response);

	boolean OnActivatePrimaryPhoneNumberResponse(long cmdCookie, int commandTag, CommonCmdResponse response);
}
