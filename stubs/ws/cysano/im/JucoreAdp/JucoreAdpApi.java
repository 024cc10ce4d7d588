package ws.cysano.im.JucoreAdp;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;

public class JucoreAdpApi {

	// ---- ClientInstance

	public boolean Login(long cmdCookie, int commandTag, LoginCmd cmd) {
		return false;
	}

	public boolean SearchUser(long cmdCookie, int commandTag, int searchType, String searchKey) {
		return false;
	}

	public boolean AddToFriendList(long cmdCookie, int commandTag, Vector<UserItem> users) {
		return false;
	}

	public boolean DownloadFriendList(long cmdCookie, int commandTag, boolean bFull) {
		return false;
	}

	public boolean QueryFriendsPresence(long cmdCookie, int commandTag, long[] userIds, int count) {
		return false;
	}

	public boolean BlockSearchMe(long cmdCookie, int commandTag, boolean block) {
		return false;
	}

	public boolean UpdateMyProfile(long cmdCookie, int commandTag, UserProfileInfo profile) {
		return false;
	}

	public boolean Register(long cmdCookie, int commandTag, RegisterCmd cmd) {
		return false;
	}

	public boolean RegisterDevice(long cmdCookie, int commandTag, RegisterCmd cmd) {
		return false;
	}

	public boolean RegisterPrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, String wholePhoneNumber, int countryCode, int areaCode, int reaskActiveCode) {
		return false;
	}

	public boolean Activation(long cmdCookie, int commandTag, ActivationCmd cmd) {
		return false;
	}

	public boolean ActivatePrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, int confirmCode, String wholePhoneNumber, int countryCode, int areaCode) {
		return false;
	}

	public boolean DownloadProfile(long cmdCookie, int commandTag, long userId) {
		return false;
	}

	public boolean DownloadHeadImg(long cmdCookie, int commandTag, long userId) {
		return false;
	}

	public boolean DeleteFriends(long cmdCookie, int commandTag, long[] userIds, int count) {
		return false;
	}

	public boolean DeleteGroup(long cmdCookie, int commandTag, long groupId) {
		return false;
	}

	public boolean UpdateGroupUsers(long cmdCookie, int commandTag, long groupId, Vector<GroupContact> addUsers, long[] removeUserIds, int removeCount) {
		return false;
	}

	public boolean QuitGroup(long cmdCookie, int commandTag, long groupId) {
		return false;
	}

	public boolean UpdateGroupName(long cmdCookie, int commandTag, long groupId, String groupName) {
		return false;
	}

	public boolean UpdateGroupHeadImg(long cmdCookie, int commandTag, String base64Image, long groupId) {
		return false;
	}

	public boolean CreateClientInstance(String dataDir, boolean bLog, String logFile, AppVersion appVersion) {
		return false;
	}

	public boolean DestroyClientInstance() {
		return false;
	}

	public PingRespond Ping(int timeoutMs) {
		return null;
	}

	public boolean Connect(String server, int port) {
		return false;
	}

	public boolean Disconnect() {
		return false;
	}

	public boolean Heartbeat(boolean bForce) {
		return false;
	}

	public boolean AppDidEnterBackground() {
		return false;
	}

	public boolean AppDidBecomeActive() {
		return false;
	}

	public boolean SetNetworkChange(int networkType, int networkFlag) {
		return false;
	}

	public boolean SetPresence(int presence, String status) {
		return false;
	}

	public boolean EnableSpeaker(boolean enable) {
		return false;
	}

	public String CopyDeviceID() {
		return null;
	}

	public String GetDeviceID(String prefix, int type) {
		return null;
	}

	public long GetUserID() {
		return 0L;
	}

	public String GetLoginToken() {
		return null;
	}

	public int GetBuildType() {
		return 0;
	}

	public long GetClientCoreVersion() {
		return 0L;
	}

	public byte[] GetTmpKey(int type) {
		return null;
	}

	public String MD5Digest(String text) {
		return null;
	}

	public String Encrypt(String text) {
		return null;
	}

	public boolean WriteIntValueToFileAtPos(int value, int pos, String filePath) {
		return false;
	}

	public boolean UpdateMyHeadImg(long cmdCookie, int commandTag, String base64Image) {
		return false;
	}

	public boolean DeleteMyHeadImg(long cmdCookie, int commandTag) {
		return false;
	}

	public boolean UpdateMyPublicKey(long cmdCookie, int commandTag, String publicKey) {
		return false;
	}

	public boolean ActivationDevice(long cmdCookie, int commandTag, ActivationCmd cmd) {
		return false;
	}

	public boolean DeActive(long cmdCookie, int commandTag, int deactiveType) {
		return false;
	}

	public boolean CheckActivaterUser(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, String email, String deviceId) {
		return false;
	}

	public boolean UnregisterPrimaryPhoneNumber(long cmdCookie, int commandTag) {
		return false;
	}

	public boolean AddGroup(long cmdCookie, int commandTag, AddGroupCmd cmd) {
		return false;
	}

	public boolean ChangeAppPassword(long cmdCookie, int commandTag, String oldPassword, String newPassword, long userId, int passwordType, String email, String hint) {
		return false;
	}

	public boolean LinkEmailAccount(long cmdCookie, int commandTag, String email, String pinCode, int linkType, int language) {
		return false;
	}

	public boolean UnregisterEmail(long cmdCookie, int commandTag, String email) {
		return false;
	}

	public boolean DownloadGroup(long cmdCookie, int commandTag, long groupId) {
		return false;
	}

	public boolean QueryRegistedPhoneNumber(long cmdCookie, int commandTag) {
		return false;
	}

	public boolean RegistPushToken(long cmdCookie, int commandTag, String token, int pushProvider) {
		return false;
	}

	public boolean GetConfigPropertyList(long cmdCookie, int commandTag, String configName) {
		return false;
	}

	public boolean CommonRestCall(long userData, int requestType, String params, String path, long extra) {
		return false;
	}

	public boolean QueryProductPurchased(long cmdCookie, int commandTag, long appId, String productId) {
		return false;
	}

	public boolean QueryFriendProductPurchased(long cmdCookie, int commandTag, long appId, long friendUserId, String productId) {
		return false;
	}

	public boolean QueryAlixpayReceipt(long cmdCookie, int commandTag, long orderId) {
		return false;
	}

	public boolean ExtendCallPlan(long cmdCookie, int commandTag, long oldPlanId, long newPlanId) {
		return false;
	}

	public boolean removeAllCloudPackage(long cmdCookie, int commandTag, long userId) {
		return false;
	}

	public boolean QueryBindedEmail(long cmdCookie, int commandTag) {
		return false;
	}

	public boolean VeryfyEmailAccount(long cmdCookie, int commandTag, String account, String password, long userId) {
		return false;
	}

	public boolean SendEmail(long cmdCookie, int commandTag, String email, String from, String content, String subject, String cc, String attachment) {
		return false;
	}

	public boolean NotifyPasswordWrongAlertByEmail(long cmdCookie, int commandTag, String email, String deviceName, String time, String location, String photoUrl, String language, String appName, String extra, int alertType) {
		return false;
	}

	public boolean SetupSuperPassword(long cmdCookie, int commandTag, SetupSuperPasswordCmd cmd, long userId) {
		return false;
	}

	public boolean ChangeSuperPassword(long cmdCookie, int commandTag, ChangeSuperPasswordCmd cmd, long userId) {
		return false;
	}

	public boolean ResetSuperPassword(long cmdCookie, int commandTag, ResetSuperPasswordCmd cmd, long userId) {
		return false;
	}

	public boolean CancelSetupSuperPassword(long cmdCookie, int commandTag, String deviceId, long timestamp) {
		return false;
	}

	public boolean CheckSuperPasswordSetup(long cmdCookie, int commandTag, String loginToken, String deviceId, long userId) {
		return false;
	}

	public boolean checkEmailConfirmed(long cmdCookie, int commandTag, String deviceId, long timestamp) {
		return false;
	}

	public boolean GetSuperPasswordSecureInfo(long cmdCookie, int commandTag, String emailMd5, String latitude, String longitude, String secureQAs, long userId) {
		return false;
	}

	public boolean checkLocation(long cmdCookie, int commandTag, String emailMd5, String latitude, String longitude, long userId) {
		return false;
	}

	public boolean getSecretQuestions(long cmdCookie, int commandTag, String emailMd5, long userId) {
		return false;
	}

	public boolean getSpaceUrl(long cmdCookie, int commandTag, String emailHash, String token, long userId) {
		return false;
	}

	public boolean setSpaceUrl(long cmdCookie, int commandTag, String emailHash, String token, String spaceUrl, long userId) {
		return false;
	}

	public boolean setSecureCookie(long cmdCookie, int commandTag, String cookieMd5, String region, String cloudKey, long userId) {
		return false;
	}


	// ---- BriveToInstance

	public boolean GetMyBalance(long cmdCookie, int commandTag) {
		return false;
	}

	public boolean GetTelviVexList(long cmdCookie, int commandTag) {
		return false;
	}

	public boolean TelviVexSetting(long cmdCookie, int commandTag, TelviVexSettingParam param) {
		return false;
	}

	public boolean OrderTelviVex(long cmdCookie, int commandTag, OrderTelviVexParam param) {
		return false;
	}

	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, Vector<?> nearbyAreaCodes, int type) {
		return false;
	}

	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, boolean bRandom) {
		return false;
	}

	public boolean GetVirtualProductList(long cmdCookie, int commandTag, int productType, int countryCode, String isoCode, String currency, String language) {
		return false;
	}

	public boolean TrialCallPlan(long cmdCookie, int commandTag, String phoneNumber) {
		return false;
	}

	public boolean CheckNumberStatus(long cmdCookie, int commandTag, int countryCode, int areaCode, int phoneType, String phoneNumber) {
		return false;
	}

	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int callPlanId, int phoneType, boolean bPrimary) {
		return false;
	}

	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int callPlanId, int phoneType, boolean bPrimary, String couponId, int payType) {
		return false;
	}

	public boolean GetSMSGatewayEx(long cmdCookie, int commandTag, int countryCode, String toNumber, String fromNumber, int providerId, long timestamp, int retry, String content, String extra) {
		return false;
	}

	public boolean ResignCallRecordingURL(long cmdCookie, int commandTag, String url) {
		return false;
	}

	public boolean RequestSpecialNumberList(long cmdCookie, int commandTag, int countryCode, String pattern, int count) {
		return false;
	}

	public boolean RequestNXXList(long cmdCookie, int commandTag, int countryCode, int areaCode) {
		return false;
	}

	public boolean ApplyPSTNCallRequest(long cmdCookie, int commandTag, ApplyPSTNCallRequestParam param) {
		return false;
	}

	public boolean SendUDPPingRequest(String server, int port, int id) {
		return false;
	}

	public boolean CreateSerializer() {
		return false;
	}

	public boolean Serialize(byte value) {
		return false;
	}

	public boolean Serialize(short value) {
		return false;
	}

	public boolean Serialize(int value) {
		return false;
	}

	public boolean Serialize(long value) {
		return false;
	}

	public boolean Serialize(String value) {
		return false;
	}

	public int SerializeTellPos() {
		return 0;
	}

	public boolean SerializeSeek(int pos) {
		return false;
	}

	public byte[] GetSerializeResult() {
		return null;
	}

	public boolean DestroySerializer() {
		return false;
	}

	public boolean CreateDeserializer(byte[] data) {
		return false;
	}

	public byte DeserializeByte() {
		return 0;
	}

	public short DeserializeShort() {
		return 0;
	}

	public int DeserializeInt() {
		return 0;
	}

	public long DeserializeUint() {
		return 0L;
	}

	public long DeserializeLong() {
		return 0L;
	}

	public String DeserializeString(int length) {
		return null;
	}

	public boolean DeserializeSkip(int length) {
		return false;
	}

	public boolean DestroyDeserializer() {
		return false;
	}


	// ---- SessionInstance

	public boolean CreateSession(long sessionId, String sessionKey) {
		return false;
	}

	public boolean JoineSession(long sessionId, String sessionKey) {
		return false;
	}

	public boolean LeaveSession(String sessionKey) {
		return false;
	}

	public long CreateVoiceStream(String streamName, byte[] aesKey) {
		return 0L;
	}

	public boolean SubscribeVoiceStream(long userId, long nodeId, String streamName, byte[] aesKey, long streamId, long sessionId, boolean bAudio, boolean bVideo) {
		return false;
	}

	public boolean StartStream(long streamId, boolean bSend) {
		return false;
	}

	public boolean PauseStream(long streamId) {
		return false;
	}

	public boolean StopStream(long streamId) {
		return false;
	}

	public boolean LeaveStream(long streamId) {
		return false;
	}

	public int GetVoiceVolume(long streamId) {
		return 0;
	}

	public int GetSelfNodeID() {
		return 0;
	}

	public long GetSelfUserID() {
		return 0L;
	}

	public JuNetworkStatistics GetNetworkStatistics(long streamId, boolean bSend) {
		return null;
	}


	// ---- WalkieTalkieInstance

	public boolean CreateWalkieTalkie(String filePath, String tempPath, int sampleRate, long streamId, byte[] aesKey, byte[] iv, int mode, boolean bRecord) {
		return false;
	}

	public boolean DestroyWalkieTalkie() {
		return false;
	}

	public int WTStopRecord() {
		return 0;
	}

	public boolean WTPlayVoice(long streamId) {
		return false;
	}

	public boolean WTPauseVoice(long streamId) {
		return false;
	}

	public boolean WTStopVoice(long streamId) {
		return false;
	}

	public boolean WTVoiceDataBuffer2Local(String filePath, byte[] data, int length, byte[] aesKey) {
		return false;
	}

	public byte[] WTVoiceDataLocal2Buffer(String filePath, byte[] aesKey) {
		return null;
	}

	public boolean WTVoiceDataTransfer2Local(String srcPath, String dstPath, byte[] aesKey, byte[] iv) {
		return false;
	}


	// ---- ContentObjectDownloader

	public boolean CreateDownload(long objectId, long startOffset, long endOffset) {
		return false;
	}

	public boolean CreateWalkieTalkieDownload(long objectId, long startOffset, long endOffset) {
		return false;
	}

	public boolean StartDownload(long downloadedSize) {
		return false;
	}

	public boolean DownloadData(long offset, int blockSize) {
		return false;
	}

	public boolean CloseDownload() {
		return false;
	}


	// ---- ContentObjectUploader

	public boolean CreateUpload(long objectId, long startOffset, long contentLength) {
		return false;
	}

	public boolean CreateWalkieTalkieUpload(long objectId, long startOffset, long contentLength) {
		return false;
	}

	public boolean StartUpload() {
		return false;
	}

	public boolean UploadData(long offset, byte[] data, int length) {
		return false;
	}

	public boolean CloseUpload() {
		return false;
	}


	// ---- PhoneNumberParserInstance

	public boolean CreatePhoneParser() {
		return false;
	}

	public short GetCountryCode(String phoneNumber) {
		return 0;
	}

	public IsValidNumberReturnValue IsValidNumber(short countryCode, String phoneNumber) {
		return null;
	}

	public long[] IsValidMobileNumber(short countryCode, String phoneNumber) {
		return null;
	}

	public String BuildWholeNumber(String phoneNumber, PhoneNumber phoneNum, int format) {
		return null;
	}


	// ---- CryptoInstance

	public String MD5String(String text) {
		return null;
	}

	public byte[] JuAES128EncryptEx(byte[] data, byte[] key) {
		return null;
	}

	public byte[] JuAES128DecryptEx(byte[] data, byte[] key) {
		return null;
	}


	// ---- TraceInstance

	public void DebugLog(String moduleName, String message) {
		
	}

	public void KeyInfoLog(String moduleName, String message) {
		
	}

	public void WarnLog(String moduleName, String message) {
		
	}

	public void ErrorLog(String moduleName, String message) {
		
	}


	// ---- MessageInstance

	public long AllocMessageID() {
		return 0L;
	}

	public boolean ConfirmOfflineMsgDelivered(long cookie, long msgId) {
		return false;
	}

	public boolean DelWebOfflineMessageByID(long cmdCookie, int msgType, long msgId, boolean bMessage) {
		return false;
	}

	public boolean DelWebOfflineMessageByTime(long cmdCookie, int msgType, long timeStamp, boolean bMessage) {
		return false;
	}

	public boolean GetWebOfflineMessage(long cmdCookie, int msgType, boolean bMessage) {
		return false;
	}

	public boolean RequestAllMessage() {
		return false;
	}

	public boolean RequestAllMessage(long scookie, long cmdCookie) {
		return false;
	}

	public boolean RequestMessage(long msgId, long cmdCookie) {
		return false;
	}

	public boolean SendMsgToGroup(long groupId, int groupType, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return false;
	}

	public boolean SendMsgExToUser(long toUserId, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta, int mySupportMaxMsgFormatLevel, int targetMsgFormatLevelRequire, String pushonlyText, String pushonlyMeta, String pushDisplayName, String pushTemplate) {
		return false;
	}

	public boolean SendMsgToUser(long toUserId, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return false;
	}

	public boolean SendMsgToUser(long[] dstIdLst, long dstCount, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return false;
	}

	public boolean SendMsgToFollowers(int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return false;
	}

	public boolean SendMsgToFriends(int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return false;
	}

	public boolean SendSecondNumActivateMsgToFollowers(long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta, int eCtrl) {
		return false;
	}

	public boolean SignalingMessage(long toUserId, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return false;
	}

	public boolean SignalingMessage(long[] dstIdLst, long dstCount, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return false;
	}


	// ---- S3StorageInstance

	public void CloudCancelDownload() {
		
	}

	public void CloudCancelUpload() {
		
	}

	public String CreateStorageSpaceRootUrl(String storageSpaceString) {
		return null;
	}

	public boolean DownloadFileFromCloud(String remoteFile, String prefixInS3, String localFile, String accessKey, String secretKey, String endPoint, String sessionToken) {
		return false;
	}

	public void S3CancelUpload() {
		
	}

	public boolean S3Download(String fileName, String storageType, String fullPath, int fileType, boolean bExtend, boolean bEncrypt) {
		return false;
	}

	public String S3Upload(String fullPath, String fileName, int domain, int acl, String fileType, boolean bCDN, String urlLife, int lifeCycle, int accessFlag, boolean bPublic, boolean bHttps) {
		return null;
	}

	public String UploadLargeFileToCloud(String localPath, String remotePath, String bucketName, int blockSize, String accessKey, String secretKey, String endPoint, String sessionToken, String accessFlag, String fileType, Vector<String> metaTags) {
		return null;
	}

	public String UploadSmallFileToCloud(String localPath, String remotePath, String fileType, String bucketName, String accessKey, String secretKey, String endPoint, String sessionToken) {
		return null;
	}
}
