package ws.cysano.im.JucoreAdp.ClientInst;

import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;

/**
 * The client instance: connection, account, profile, friends, groups, super password and the rest of the client commands. Commands answer through the registered IClientInstCallback.
 */
public interface IClientInstance extends IClientInstanceBase {

	boolean CreateClientInstance(String dataDir, boolean bLog, String logFile, AppVersion appVersion);

	boolean DestroyClientInstance();

	PingRespond Ping(int timeoutMs);

	boolean Connect(String server, int port);

	boolean Disconnect();

	boolean Heartbeat(boolean bForce);

	boolean AppDidEnterBackground();

	boolean AppDidBecomeActive();

	boolean SetNetworkChange(int networkType, int networkFlag);

	boolean SetPresence(int presence, String status);

	boolean EnableSpeaker(boolean enable);

	String CopyDeviceID();

	String GetDeviceID(String prefix, int type);

	long GetUserID();

	String GetLoginToken();

	int GetBuildType();

	long GetClientCoreVersion();

	byte[] GetTmpKey(int type);

	String MD5Digest(String text);

	String Encrypt(String text);

	boolean WriteIntValueToFileAtPos(int value, int pos, String filePath);

	boolean UpdateMyHeadImg(long cmdCookie, int commandTag, String base64Image);

	boolean DeleteMyHeadImg(long cmdCookie, int commandTag);

	boolean UpdateMyPublicKey(long cmdCookie, int commandTag, String publicKey);

	boolean ActivationDevice(long cmdCookie, int commandTag, ActivationCmd cmd);

	boolean DeActive(long cmdCookie, int commandTag, int deactiveType);

	boolean CheckActivaterUser(long cmdCookie, int commandTag, int checkType, int countryCode, String deviceId, String appId, String account);

	boolean UnregisterPrimaryPhoneNumber(long cmdCookie, int commandTag);

	boolean AddGroup(long cmdCookie, int commandTag, AddGroupCmd cmd);

	boolean ChangeAppPassword(long cmdCookie, int commandTag, String oldPassword, String newPassword, long userId, int region, String clientId, String deviceToken);

	boolean LinkEmailAccount(long cmdCookie, int commandTag, String email, String pinCode, int countryCode, int language);

	boolean UnregisterEmail(long cmdCookie, int commandTag, String email);

	boolean DownloadGroup(long cmdCookie, int commandTag, long groupId);

	boolean QueryRegistedPhoneNumber(long cmdCookie, int commandTag);

	/** Uploads address-book numbers; answers OnQuerySystemContactsResponse with those that are users'. */
	boolean QuerySystemContacts(long cmdCookie, int commandTag, java.util.Vector<String> phoneNumbers);

	boolean RegistPushToken(long cmdCookie, int commandTag, String token, int pushProvider);

	boolean GetConfigPropertyList(long cmdCookie, int commandTag, String configName);

	boolean CommonRestCall(long userData, int requestType, String params, String path, long extra);

	boolean QueryProductPurchased(long cmdCookie, int commandTag, long appId, String productId);

	boolean QueryFriendProductPurchased(long cmdCookie, int commandTag, long appId, long friendUserId, String productId);

	boolean GetNewProductReceipt(long cmdCookie, int commandTag, String productId, String randomKey, int quantity, String countryCode, long userId, String extra);

	boolean PurchaseByBrainTree(long cmdCookie, int commandTag, BrainTreePurchaseParam param);

	boolean NotifyPaypalPurchaseResult(long cmdCookie, int commandTag, String paymentId, int payType, int couponId, String token);

	boolean NotifyAlixpayPurchaseResult(long cmdCookie, int commandTag, String receipt, long resultStatus, String tradeNo);

	boolean QueryAlixpayReceipt(long cmdCookie, int commandTag, long orderId);

	boolean ExtendCallPlan(long cmdCookie, int commandTag, long oldPlanId, long newPlanId);

	boolean removeAllCloudPackage(long cmdCookie, int commandTag, long userId);

	boolean QueryBindedEmail(long cmdCookie, int commandTag);

	boolean VeryfyEmailAccount(long cmdCookie, int commandTag, String account, String password, long userId);

	boolean SendEmail(long cmdCookie, int commandTag, String email, String subject, String content, String mailType, String attachmentName, String attachmentBase64);

	boolean NotifyPasswordWrongAlertByEmail(long cmdCookie, int commandTag, String email, String password, String time, String locationUrl, String mailType, String attachmentName, String attachmentBase64, String device, int inChina);

	boolean SetupSuperPassword(long cmdCookie, int commandTag, SetupSuperPasswordCmd cmd, long userId);

	boolean ChangeSuperPassword(long cmdCookie, int commandTag, ChangeSuperPasswordCmd cmd, long userId);

	boolean ResetSuperPassword(long cmdCookie, int commandTag, ResetSuperPasswordCmd cmd, long userId);

	boolean CancelSetupSuperPassword(long cmdCookie, int commandTag, String deviceId, long timestamp);

	boolean CheckSuperPasswordSetup(long cmdCookie, int commandTag, String loginToken, String deviceId, long userId);

	boolean checkEmailConfirmed(long cmdCookie, int commandTag, String deviceId, long timestamp);

	boolean GetSuperPasswordSecureInfo(long cmdCookie, int commandTag, String emailMd5, String latitude, String longitude, String secureQAs, long userId);

	boolean checkLocation(long cmdCookie, int commandTag, String emailMd5, String latitude, String longitude, long userId);

	boolean getSecretQuestions(long cmdCookie, int commandTag, String emailMd5, long userId);

	boolean getSpaceUrl(long cmdCookie, int commandTag, String emailHash, String token, long userId);

	boolean setSpaceUrl(long cmdCookie, int commandTag, String emailHash, String token, String spaceUrl, long userId);

	boolean setSecureCookie(long cmdCookie, int commandTag, String cookieMd5, String region, String cloudKey, long userId);
}
