package ws.cysano.im.JucoreAdp.ClientInst;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;

/**
 * Forwards each command of IClientInstance to the core library's Java face.
 */
public class ClientInstance implements IClientInstance {

	@Override
	public boolean Login(long cmdCookie, int commandTag, LoginCmd cmd) {
		return Jucore.getInstance().getJucoreAdpApi().Login(cmdCookie, commandTag, cmd);
	}

	@Override
	public boolean SearchUser(long cmdCookie, int commandTag, int searchType, String searchKey) {
		return Jucore.getInstance().getJucoreAdpApi().SearchUser(cmdCookie, commandTag, searchType, searchKey);
	}

	@Override
	public boolean AddToFriendList(long cmdCookie, int commandTag, Vector<UserItem> users) {
		return Jucore.getInstance().getJucoreAdpApi().AddToFriendList(cmdCookie, commandTag, users);
	}

	@Override
	public boolean DownloadFriendList(long cmdCookie, int commandTag, boolean bFull) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadFriendList(cmdCookie, commandTag, bFull);
	}

	@Override
	public boolean QueryFriendsPresence(long cmdCookie, int commandTag, long[] userIds, int count) {
		return Jucore.getInstance().getJucoreAdpApi().QueryFriendsPresence(cmdCookie, commandTag, userIds, count);
	}

	@Override
	public boolean BlockSearchMe(long cmdCookie, int commandTag, boolean block) {
		return Jucore.getInstance().getJucoreAdpApi().BlockSearchMe(cmdCookie, commandTag, block);
	}

	@Override
	public boolean UpdateMyProfile(long cmdCookie, int commandTag, UserProfileInfo profile) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateMyProfile(cmdCookie, commandTag, profile);
	}

	@Override
	public boolean Register(long cmdCookie, int commandTag, RegisterCmd cmd) {
		return Jucore.getInstance().getJucoreAdpApi().Register(cmdCookie, commandTag, cmd);
	}

	@Override
	public boolean RegisterDevice(long cmdCookie, int commandTag, RegisterCmd cmd) {
		return Jucore.getInstance().getJucoreAdpApi().RegisterDevice(cmdCookie, commandTag, cmd);
	}

	@Override
	public boolean RegisterPrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, String wholePhoneNumber, int countryCode, int areaCode, int reaskActiveCode) {
		return Jucore.getInstance().getJucoreAdpApi().RegisterPrimaryPhoneNumberWithDevice(cmdCookie, commandTag, wholePhoneNumber, countryCode, areaCode, reaskActiveCode);
	}

	@Override
	public boolean Activation(long cmdCookie, int commandTag, ActivationCmd cmd) {
		return Jucore.getInstance().getJucoreAdpApi().Activation(cmdCookie, commandTag, cmd);
	}

	@Override
	public boolean ActivatePrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, int confirmCode, String wholePhoneNumber, int countryCode, int areaCode) {
		return Jucore.getInstance().getJucoreAdpApi().ActivatePrimaryPhoneNumberWithDevice(cmdCookie, commandTag, confirmCode, wholePhoneNumber, countryCode, areaCode);
	}

	@Override
	public boolean DownloadProfile(long cmdCookie, int commandTag, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadProfile(cmdCookie, commandTag, userId);
	}

	@Override
	public boolean DownloadHeadImg(long cmdCookie, int commandTag, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadHeadImg(cmdCookie, commandTag, userId);
	}

	@Override
	public boolean DeleteFriends(long cmdCookie, int commandTag, long[] userIds, int count) {
		return Jucore.getInstance().getJucoreAdpApi().DeleteFriends(cmdCookie, commandTag, userIds, count);
	}

	@Override
	public boolean DeleteGroup(long cmdCookie, int commandTag, long groupId) {
		return Jucore.getInstance().getJucoreAdpApi().DeleteGroup(cmdCookie, commandTag, groupId);
	}

	@Override
	public boolean UpdateGroupUsers(long cmdCookie, int commandTag, long groupId, Vector<GroupContact> addUsers, long[] removeUserIds, int removeCount) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateGroupUsers(cmdCookie, commandTag, groupId, addUsers, removeUserIds, removeCount);
	}

	@Override
	public boolean QuitGroup(long cmdCookie, int commandTag, long groupId) {
		return Jucore.getInstance().getJucoreAdpApi().QuitGroup(cmdCookie, commandTag, groupId);
	}

	@Override
	public boolean UpdateGroupName(long cmdCookie, int commandTag, long groupId, String groupName) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateGroupName(cmdCookie, commandTag, groupId, groupName);
	}

	@Override
	public boolean UpdateGroupHeadImg(long cmdCookie, int commandTag, String base64Image, long groupId) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateGroupHeadImg(cmdCookie, commandTag, base64Image, groupId);
	}

	@Override
	public boolean CreateClientInstance(String dataDir, boolean bLog, String logFile, AppVersion appVersion) {
		return Jucore.getInstance().getJucoreAdpApi().CreateClientInstance(dataDir, bLog, logFile, appVersion);
	}

	@Override
	public boolean DestroyClientInstance() {
		return Jucore.getInstance().getJucoreAdpApi().DestroyClientInstance();
	}

	@Override
	public PingRespond Ping(int timeoutMs) {
		return Jucore.getInstance().getJucoreAdpApi().Ping(timeoutMs);
	}

	@Override
	public boolean Connect(String server, int port) {
		Jucore.getInstance().curServer = server;
		return Jucore.getInstance().getJucoreAdpApi().Connect(server, port);
	}

	@Override
	public boolean Disconnect() {
		return Jucore.getInstance().getJucoreAdpApi().Disconnect();
	}

	@Override
	public boolean Heartbeat(boolean bForce) {
		return Jucore.getInstance().getJucoreAdpApi().Heartbeat(bForce);
	}

	@Override
	public boolean AppDidEnterBackground() {
		return Jucore.getInstance().getJucoreAdpApi().AppDidEnterBackground();
	}

	@Override
	public boolean AppDidBecomeActive() {
		return Jucore.getInstance().getJucoreAdpApi().AppDidBecomeActive();
	}

	@Override
	public boolean SetNetworkChange(int networkType, int networkFlag) {
		return Jucore.getInstance().getJucoreAdpApi().SetNetworkChange(networkType, networkFlag);
	}

	@Override
	public boolean SetPresence(int presence, String status) {
		return Jucore.getInstance().getJucoreAdpApi().SetPresence(presence, status);
	}

	@Override
	public boolean EnableSpeaker(boolean enable) {
		return Jucore.getInstance().getJucoreAdpApi().EnableSpeaker(enable);
	}

	@Override
	public String CopyDeviceID() {
		return Jucore.getInstance().getJucoreAdpApi().CopyDeviceID();
	}

	@Override
	public String GetDeviceID(String prefix, int type) {
		return Jucore.getInstance().getJucoreAdpApi().GetDeviceID(prefix, type);
	}

	@Override
	public long GetUserID() {
		return Jucore.getInstance().getJucoreAdpApi().GetUserID();
	}

	@Override
	public String GetLoginToken() {
		return Jucore.getInstance().getJucoreAdpApi().GetLoginToken();
	}

	@Override
	public int GetBuildType() {
		return Jucore.getInstance().getJucoreAdpApi().GetBuildType();
	}

	@Override
	public long GetClientCoreVersion() {
		return Jucore.getInstance().getJucoreAdpApi().GetClientCoreVersion();
	}

	@Override
	public byte[] GetTmpKey(int type) {
		return Jucore.getInstance().getJucoreAdpApi().GetTmpKey(type);
	}

	@Override
	public String MD5Digest(String text) {
		return Jucore.getInstance().getJucoreAdpApi().MD5Digest(text);
	}

	@Override
	public String Encrypt(String text) {
		return Jucore.getInstance().getJucoreAdpApi().Encrypt(text);
	}

	@Override
	public boolean WriteIntValueToFileAtPos(int value, int pos, String filePath) {
		return Jucore.getInstance().getJucoreAdpApi().WriteIntValueToFileAtPos(value, pos, filePath);
	}

	@Override
	public boolean UpdateMyHeadImg(long cmdCookie, int commandTag, String base64Image) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateMyHeadImg(cmdCookie, commandTag, base64Image);
	}

	@Override
	public boolean DeleteMyHeadImg(long cmdCookie, int commandTag) {
		return Jucore.getInstance().getJucoreAdpApi().DeleteMyHeadImg(cmdCookie, commandTag);
	}

	@Override
	public boolean UpdateMyPublicKey(long cmdCookie, int commandTag, String publicKey) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateMyPublicKey(cmdCookie, commandTag, publicKey);
	}

	@Override
	public boolean ActivationDevice(long cmdCookie, int commandTag, ActivationCmd cmd) {
		return Jucore.getInstance().getJucoreAdpApi().ActivationDevice(cmdCookie, commandTag, cmd);
	}

	@Override
	public boolean DeActive(long cmdCookie, int commandTag, int deactiveType) {
		return Jucore.getInstance().getJucoreAdpApi().DeActive(cmdCookie, commandTag, deactiveType);
	}

	@Override
	public boolean CheckActivaterUser(long cmdCookie, int commandTag, int checkType, int countryCode, String deviceId, String appId, String account) {
		return Jucore.getInstance().getJucoreAdpApi().CheckActivaterUser(cmdCookie, commandTag, checkType, countryCode, deviceId, appId, account);
	}

	@Override
	public boolean UnregisterPrimaryPhoneNumber(long cmdCookie, int commandTag) {
		return Jucore.getInstance().getJucoreAdpApi().UnregisterPrimaryPhoneNumber(cmdCookie, commandTag);
	}

	@Override
	public boolean AddGroup(long cmdCookie, int commandTag, AddGroupCmd cmd) {
		return Jucore.getInstance().getJucoreAdpApi().AddGroup(cmdCookie, commandTag, cmd);
	}

	@Override
	public boolean ChangeAppPassword(long cmdCookie, int commandTag, String oldPassword, String newPassword, long userId, int region, String clientId, String deviceToken) {
		return Jucore.getInstance().getJucoreAdpApi().ChangeAppPassword(cmdCookie, commandTag, oldPassword, newPassword, userId, region, clientId, deviceToken);
	}

	@Override
	public boolean LinkEmailAccount(long cmdCookie, int commandTag, String email, String pinCode, int countryCode, int language) {
		return Jucore.getInstance().getJucoreAdpApi().LinkEmailAccount(cmdCookie, commandTag, email, pinCode, countryCode, language);
	}

	@Override
	public boolean UnregisterEmail(long cmdCookie, int commandTag, String email) {
		return Jucore.getInstance().getJucoreAdpApi().UnregisterEmail(cmdCookie, commandTag, email);
	}

	@Override
	public boolean DownloadGroup(long cmdCookie, int commandTag, long groupId) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadGroup(cmdCookie, commandTag, groupId);
	}

	@Override
	public boolean QueryRegistedPhoneNumber(long cmdCookie, int commandTag) {
		return Jucore.getInstance().getJucoreAdpApi().QueryRegistedPhoneNumber(cmdCookie, commandTag);
	}

	@Override
	public boolean QuerySystemContacts(long cmdCookie, int commandTag, Vector<String> phoneNumbers) {
		return Jucore.getInstance().getJucoreAdpApi().QuerySystemContacts(cmdCookie, commandTag, phoneNumbers);
	}

	@Override
	public boolean RegistPushToken(long cmdCookie, int commandTag, String token, int pushProvider) {
		return Jucore.getInstance().getJucoreAdpApi().RegistPushToken(cmdCookie, commandTag, token, pushProvider);
	}

	@Override
	public boolean GetConfigPropertyList(long cmdCookie, int commandTag, String configName) {
		return Jucore.getInstance().getJucoreAdpApi().GetConfigPropertyList(cmdCookie, commandTag, configName);
	}

	@Override
	public boolean CommonRestCall(long userData, int requestType, String params, String path, long extra) {
		return Jucore.getInstance().getJucoreAdpApi().CommonRestCall(userData, requestType, params, path, extra);
	}

	@Override
	public boolean QueryProductPurchased(long cmdCookie, int commandTag, long appId, String productId) {
		return Jucore.getInstance().getJucoreAdpApi().QueryProductPurchased(cmdCookie, commandTag, appId, productId);
	}

	@Override
	public boolean QueryFriendProductPurchased(long cmdCookie, int commandTag, long appId, long friendUserId, String productId) {
		return Jucore.getInstance().getJucoreAdpApi().QueryFriendProductPurchased(cmdCookie, commandTag, appId, friendUserId, productId);
	}

	@Override
	public boolean GetNewProductReceipt(long cmdCookie, int commandTag, String productId, String randomKey, int quantity, String countryCode, long userId, String extra) {
		return Jucore.getInstance().getJucoreAdpApi().GetNewProductReceipt(cmdCookie, commandTag, productId, randomKey, quantity, countryCode, userId, extra);
	}

	@Override
	public boolean PurchaseByBrainTree(long cmdCookie, int commandTag, BrainTreePurchaseParam param) {
		return Jucore.getInstance().getJucoreAdpApi().PurchaseByBrainTree(cmdCookie, commandTag, param);
	}

	@Override
	public boolean NotifyPaypalPurchaseResult(long cmdCookie, int commandTag, String paymentId, int payType, int couponId, String token) {
		return Jucore.getInstance().getJucoreAdpApi().NotifyPaypalPurchaseResult(cmdCookie, commandTag, paymentId, payType, couponId, token);
	}

	@Override
	public boolean NotifyAlixpayPurchaseResult(long cmdCookie, int commandTag, String receipt, long resultStatus, String tradeNo) {
		return Jucore.getInstance().getJucoreAdpApi().NotifyAlixpayPurchaseResult(cmdCookie, commandTag, receipt, resultStatus, tradeNo);
	}

	@Override
	public boolean QueryAlixpayReceipt(long cmdCookie, int commandTag, long orderId) {
		return Jucore.getInstance().getJucoreAdpApi().QueryAlixpayReceipt(cmdCookie, commandTag, orderId);
	}

	@Override
	public boolean ExtendCallPlan(long cmdCookie, int commandTag, long oldPlanId, long newPlanId) {
		return Jucore.getInstance().getJucoreAdpApi().ExtendCallPlan(cmdCookie, commandTag, oldPlanId, newPlanId);
	}

	@Override
	public boolean removeAllCloudPackage(long cmdCookie, int commandTag, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().removeAllCloudPackage(cmdCookie, commandTag, userId);
	}

	@Override
	public boolean QueryBindedEmail(long cmdCookie, int commandTag) {
		return Jucore.getInstance().getJucoreAdpApi().QueryBindedEmail(cmdCookie, commandTag);
	}

	@Override
	public boolean VeryfyEmailAccount(long cmdCookie, int commandTag, String account, String password, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().VeryfyEmailAccount(cmdCookie, commandTag, account, password, userId);
	}

	@Override
	public boolean SendEmail(long cmdCookie, int commandTag, String email, String subject, String content, String mailType, String attachmentName, String attachmentBase64) {
		return Jucore.getInstance().getJucoreAdpApi().SendEmail(cmdCookie, commandTag, email, subject, content, mailType, attachmentName, attachmentBase64);
	}

	@Override
	public boolean NotifyPasswordWrongAlertByEmail(long cmdCookie, int commandTag, String email, String password, String time, String locationUrl, String mailType, String attachmentName, String attachmentBase64, String device, int inChina) {
		return Jucore.getInstance().getJucoreAdpApi().NotifyPasswordWrongAlertByEmail(cmdCookie, commandTag, email, password, time, locationUrl, mailType, attachmentName, attachmentBase64, device, inChina);
	}

	@Override
	public boolean SetupSuperPassword(long cmdCookie, int commandTag, SetupSuperPasswordCmd cmd, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().SetupSuperPassword(cmdCookie, commandTag, cmd, userId);
	}

	@Override
	public boolean ChangeSuperPassword(long cmdCookie, int commandTag, ChangeSuperPasswordCmd cmd, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().ChangeSuperPassword(cmdCookie, commandTag, cmd, userId);
	}

	@Override
	public boolean ResetSuperPassword(long cmdCookie, int commandTag, ResetSuperPasswordCmd cmd, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().ResetSuperPassword(cmdCookie, commandTag, cmd, userId);
	}

	@Override
	public boolean CancelSetupSuperPassword(long cmdCookie, int commandTag, String deviceId, long timestamp) {
		return Jucore.getInstance().getJucoreAdpApi().CancelSetupSuperPassword(cmdCookie, commandTag, deviceId, timestamp);
	}

	@Override
	public boolean CheckSuperPasswordSetup(long cmdCookie, int commandTag, String loginToken, String deviceId, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().CheckSuperPasswordSetup(cmdCookie, commandTag, loginToken, deviceId, userId);
	}

	@Override
	public boolean checkEmailConfirmed(long cmdCookie, int commandTag, String deviceId, long timestamp) {
		return Jucore.getInstance().getJucoreAdpApi().checkEmailConfirmed(cmdCookie, commandTag, deviceId, timestamp);
	}

	@Override
	public boolean GetSuperPasswordSecureInfo(long cmdCookie, int commandTag, String emailMd5, String latitude, String longitude, String secureQAs, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().GetSuperPasswordSecureInfo(cmdCookie, commandTag, emailMd5, latitude, longitude, secureQAs, userId);
	}

	@Override
	public boolean checkLocation(long cmdCookie, int commandTag, String emailMd5, String latitude, String longitude, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().checkLocation(cmdCookie, commandTag, emailMd5, latitude, longitude, userId);
	}

	@Override
	public boolean getSecretQuestions(long cmdCookie, int commandTag, String emailMd5, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().getSecretQuestions(cmdCookie, commandTag, emailMd5, userId);
	}

	@Override
	public boolean getSpaceUrl(long cmdCookie, int commandTag, String emailHash, String token, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().getSpaceUrl(cmdCookie, commandTag, emailHash, token, userId);
	}

	@Override
	public boolean setSpaceUrl(long cmdCookie, int commandTag, String emailHash, String token, String spaceUrl, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().setSpaceUrl(cmdCookie, commandTag, emailHash, token, spaceUrl, userId);
	}

	@Override
	public boolean setSecureCookie(long cmdCookie, int commandTag, String cookieMd5, String region, String cloudKey, long userId) {
		return Jucore.getInstance().getJucoreAdpApi().setSecureCookie(cmdCookie, commandTag, cookieMd5, region, cloudKey, userId);
	}
}
