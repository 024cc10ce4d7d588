package ws.cysano.im.JucoreAdp;

import android.util.Base64;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.im.JucoreAdp.BriveTo.IBriveToCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CheckActivatedUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DTGroup;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadHeadImageResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtUser;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Friend;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetNewProductReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.MyBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NotifyPaypalPurchaseReslutResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryAlixpayReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;

/**
 * Stand-in for the native core library ("Jucore", which the product reaches through JNI) and for
 * the product's servers behind it; neither can be had. This is the library's Java face, with the
 * methods that the instances of ws.cysano.im.JucoreAdp call. What the library does on the device
 * is done here in Java: digests and ciphers, the device id, the byte serializer, the log, and the
 * phone-number parsing, which hands on to libphonenumber. What it asks of the servers goes to
 * JucoreServer, an in-process replacement shared by every device in the process: accounts
 * (register, activate, login, deactivate), profiles and head images, friends, groups, messages
 * to users and groups, and the content objects that messages point at. Answers come back
 * through the callbacks registered with Jucore, on the server's own thread. One JucoreAdpApi is
 * one device; Jucore holds the app's.
 * <p>
 * Purchases answer unpaid: the stand-in takes no payments and knows of none, so a user's balance
 * is empty and a user holds no private numbers.
 * <p>
 * Commands that the stand-in does not serve yet (linking a phone number, ordering and setting
 * private numbers, cloud storage, super password, e-mail, voice sessions and the speaker) are
 * not sent: they return false (or null, or 0) and no answer comes back.
 */
public class JucoreAdpApi {
	private static final String TAG = "Jucore";
	private static final AtomicLong nextMessageId = new AtomicLong(System.currentTimeMillis() * 1000L);

	private final JucoreServer server = JucoreServer.getInstance();
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, byte[]> tmpKeys = new HashMap<>();
	private String dataDir;
	private String logFile;
	private AppVersion appVersion;
	private String deviceId;
	private volatile boolean connected;
	private volatile long userId;
	private volatile String loginToken = "";
	private long uploadObject = -1L;
	private long downloadObject = -1L;
	private long downloadEnd;
	private ByteBuffer serializer;
	private ByteBuffer deserializer;

	/** Where answers for the client instance go: the callback registered with Jucore. */
	protected IClientInstCallback instCallback() {
		return Jucore.getInstance().getInstCallback();
	}

	/** Where incoming messages and delivery confirmations go. */
	protected IMessageCallback messageCallback() {
		return Jucore.getInstance().getMessageCallback();
	}

	/** Where the answers about private numbers and balances go. */
	protected IBriveToCallback briveToCallback() {
		return Jucore.getInstance().getBriveToCallback();
	}

	/** Where the progress of uploads goes. */
	protected IContentObjectUploadCallback uploadCallback() {
		return Jucore.getInstance().getUploaderCallback();
	}

	/** Where the progress of downloads, and their data, go. */
	protected IContentObjectDownloadCallback downloadCallback() {
		return Jucore.getInstance().getDownloaderCallback();
	}

	/** The id this device keeps: kept in the data directory once the client instance has one. */
	synchronized String deviceId() {
		if (deviceId == null) {
			File file = dataDir == null ? null : new File(dataDir, "device.id");
			try {
				if (file != null && file.exists()) {
					deviceId = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
				}
			} catch (IOException e) {
				Log.e(TAG, "device id: " + e);
			}
			if (deviceId == null || deviceId.isEmpty()) {
				deviceId = UUID.randomUUID().toString().replace("-", "");
				if (file != null) {
					try {
						file.getParentFile().mkdirs();
						Files.write(file.toPath(), deviceId.getBytes(StandardCharsets.UTF_8));
					} catch (IOException e) {
						Log.e(TAG, "device id: " + e);
					}
				}
			}
		}
		return deviceId;
	}

	/** A message, to the user or to one of the user's groups, for the user this device is logged in as. */
	void receive(Serializable message) {
		if (message instanceof IncomingGroupMessage) {
			server.post(() -> messageCallback().OnGroupMessageIn((IncomingGroupMessage) message));
		} else {
			server.post(() -> messageCallback().OnMessageIn((IncomingMessage) message));
		}
	}

	private boolean loggedIn() {
		return connected && userId != 0L;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] aes(int mode, byte[] data, byte[] key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			Log.e(TAG, "AES: " + e);
			return null;
		}
	}

	private void log(String level, String moduleName, String message) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
				+ " " + level + " " + moduleName + ": " + message + "\n";
		if (logFile == null) {
			Log.println("E".equals(level) ? Log.ERROR : Log.INFO, moduleName, message);
			return;
		}
		synchronized (this) {
			try (FileWriter w = new FileWriter(logFile, true)) {
				w.write(line);
			} catch (IOException e) {
				Log.println(Log.INFO, moduleName, message);
			}
		}
	}

	private static CommonCmdResponse common(int errCode) {
		CommonCmdResponse r = new CommonCmdResponse();
		r.errCode = errCode;
		r.errReason = reason(errCode);
		return r;
	}

	private static String reason(int errCode) {
		switch (errCode) {
			case JucoreServer.OK: return "";
			case JucoreServer.ERR_NOT_LOGGED_IN: return "not logged in";
			case JucoreServer.ERR_NO_SUCH_USER: return "no such user";
			case JucoreServer.ERR_NOT_ACTIVATED: return "device not activated";
			case JucoreServer.ERR_WRONG_CODE: return "wrong activation code";
			case JucoreServer.ERR_NO_CODE: return "no activation code asked for";
			case JucoreServer.ERR_NOT_PAID: return "not paid: no payments are taken here";
			default: return "bad request";
		}
	}

	private static UserProfileInfo copy(UserProfileInfo p) {
		UserProfileInfo c = new UserProfileInfo();
		c.userID = p.userID;
		c.publicUserId = p.publicUserId;
		c.profileVersionCode = p.profileVersionCode;
		c.fullName = p.fullName;
		c.aboutme = p.aboutme;
		c.address_city = p.address_city;
		c.address_country = p.address_country;
		c.address_state = p.address_state;
		c.birthday = p.birthday;
		c.company = p.company;
		c.email = p.email;
		c.enum_gender_type = p.enum_gender_type;
		c.phone = p.phone;
		c.school = p.school;
		return c;
	}

	private static PhoneNumberUtil phoneUtil() {
		return PhoneNumberUtil.getInstance();
	}

	private static Phonenumber.PhoneNumber parse(int countryCode, String number) {
		if (number == null) {
			return null;
		}
		String digits = number.replaceAll("[^0-9+]", "");
		try {
			if (digits.startsWith("+")) {
				return phoneUtil().parse(digits, "ZZ");
			}
			String region = phoneUtil().getRegionCodeForCountryCode(countryCode);
			return phoneUtil().parse(digits, region);
		} catch (NumberParseException e) {
			return null;
		}
	}

	/** The national destination (area) code's digits, read as a number; 0 when there is none. */
	private static int areaCodeOf(Phonenumber.PhoneNumber number) {
		String national = phoneUtil().getNationalSignificantNumber(number);
		int len = phoneUtil().getLengthOfNationalDestinationCode(number);
		if (len <= 0 || len > national.length()) {
			return 0;
		}
		try {
			return Integer.parseInt(national.substring(0, len));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private IncomingMessage incoming(long toUserId, long msgId, int msgType, int msgSubType, long contentLen,
			byte[] content, int metaLen, byte[] meta, long flag) {
		IncomingMessage m = new IncomingMessage();
		m.fromUser = new DtUser();
		m.fromUser.userID = userId;
		m.touId = toUserId;
		m.msgTimestamp = System.currentTimeMillis() / 1000L;
		m.msgFlag = flag;
		m.msg = new DtMessage();
		m.msg.msgId = msgId;
		m.msg.enumMsgType = msgType;
		m.msg.msgSubType = msgSubType;
		m.msg.msgContentLen = contentLen;
		m.msg.pUTF8_Content = content == null ? null : content.clone();
		m.msg.msgMetaLen = metaLen;
		m.msg.pUTF8_Meta = meta == null ? new byte[0] : meta.clone();
		return m;
	}

	/**
	 * Sends one message to each user; the sender hears that the server took it once it is
	 * delivered or kept for a user who is offline.
	 */
	private boolean sendToUsers(long[] toUserIds, int count, long msgId, int msgType, int msgSubType, long contentLen,
			byte[] content, int metaLen, byte[] meta, long flag) {
		if (!loggedIn() || toUserIds == null) {
			return false;
		}
		boolean taken = false;
		for (int i = 0; i < Math.min(count, toUserIds.length); i++) {
			taken |= server.deliver(toUserIds[i],
					incoming(toUserIds[i], msgId, msgType, msgSubType, contentLen, content, metaLen, meta, flag));
		}
		if (taken) {
			server.post(() -> messageCallback().OnMessageDeliverAckConfirm(msgId));
		}
		return taken;
	}

	private long[] friendIds() {
		JucoreServer.Account me = server.account(userId);
		if (me == null) {
			return new long[0];
		}
		synchronized (server) {
			long[] ids = new long[me.friends.size()];
			int i = 0;
			for (long id : me.friends) {
				ids[i++] = id;
			}
			return ids;
		}
	}

	// ---- ClientInstance: the client core

	public boolean CreateClientInstance(String dataDir, boolean bLog, String logFile, AppVersion appVersion) {
		synchronized (this) {
			this.dataDir = dataDir;
			this.logFile = bLog ? logFile : null;
			this.appVersion = appVersion;
			this.deviceId = null;
		}
		server.keepIn(dataDir);
		deviceId();
		return true;
	}

	public boolean DestroyClientInstance() {
		return Disconnect();
	}

	/** The server to connect to; the stand-in's servers are in this process. */
	public PingRespond Ping(int timeoutMs) {
		PingRespond r = new PingRespond();
		r.errorCode = 0;
		r.bestServerPing = System.getProperty("jucore.server", "localhost");
		r.nPort = 443;
		return r;
	}

	public boolean Connect(String server, int port) {
		connected = true;
		ClientConnectedIndication ind = new ClientConnectedIndication();
		ind.result = 0;
		ind.nPort = port;
		ind.serverID = System.currentTimeMillis() / 1000L;
		this.server.post(() -> instCallback().OnClientConnected(ind));
		return true;
	}

	public boolean Disconnect() {
		if (userId != 0L) {
			server.logout(userId, this);
		}
		connected = false;
		return true;
	}

	public boolean Heartbeat(boolean bForce) {
		return connected;
	}

	public boolean AppDidEnterBackground() {
		return true;
	}

	public boolean AppDidBecomeActive() {
		return true;
	}

	public boolean SetNetworkChange(int networkType, int networkFlag) {
		return true;
	}

	public boolean SetPresence(int presence, String status) {
		JucoreServer.Account me = loggedIn() ? server.account(userId) : null;
		if (me == null) {
			return false;
		}
		synchronized (server) {
			me.presenceStatus = presence;
			me.presence = status == null ? "" : status;
		}
		server.changed();
		return true;
	}

	public String CopyDeviceID() {
		return deviceId();
	}

	public String GetDeviceID(String prefix, int type) {
		return deviceId();
	}

	public long GetUserID() {
		return userId;
	}

	public String GetLoginToken() {
		return loginToken;
	}

	/** 0: a release build, with no test servers. */
	public int GetBuildType() {
		return 0;
	}

	public long GetClientCoreVersion() {
		return 1L;
	}

	/** A random key of 16 bytes per kind, the same for the life of the client. */
	public synchronized byte[] GetTmpKey(int type) {
		byte[] key = tmpKeys.get(type);
		if (key == null) {
			key = new byte[16];
			random.nextBytes(key);
			tmpKeys.put(type, key);
		}
		return key.clone();
	}

	public String MD5Digest(String text) {
		return text == null ? null : hex(md5(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** AES-128 under a key drawn from the device id, Base64 without line breaks. */
	public String Encrypt(String text) {
		if (text == null) {
			return null;
		}
		byte[] out = aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), md5(deviceId().getBytes(StandardCharsets.UTF_8)));
		return out == null ? null : Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/** Writes the value as 4 little-endian bytes at the position. */
	public boolean WriteIntValueToFileAtPos(int value, int pos, String filePath) {
		try (RandomAccessFile f = new RandomAccessFile(filePath, "rw")) {
			f.seek(pos);
			f.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
			return true;
		} catch (IOException e) {
			log("E", TAG, "WriteIntValueToFileAtPos: " + e);
			return false;
		}
	}

	// ---- ClientInstance: accounts

	public boolean Register(long cmdCookie, int commandTag, RegisterCmd cmd) {
		if (!connected || cmd == null || cmd.wholephoneNum == null || cmd.wholephoneNum.isEmpty()) {
			return false;
		}
		int code = server.register(deviceId(), cmd.wholephoneNum, cmd.countryCode, cmd.areaCode, cmd.publicKey);
		// No text message goes out: the code is in the answer and in the core's log.
		log("I", TAG, "activation code for " + cmd.wholephoneNum + ": " + code);
		RegisterResponse r = new RegisterResponse();
		r.errCode = JucoreServer.OK;
		r.errReason = "";
		r.returnedActiveCode = code;
		server.post(() -> instCallback().OnRegisterResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean RegisterDevice(long cmdCookie, int commandTag, RegisterCmd cmd) {
		return Register(cmdCookie, commandTag, cmd);
	}

	public boolean Activation(long cmdCookie, int commandTag, ActivationCmd cmd) {
		if (!connected || cmd == null) {
			return false;
		}
		int[] result = new int[2];
		JucoreServer.Account account = server.activate(deviceId(), cmd.confirmCode, result);
		ActivationResponse r = new ActivationResponse();
		r.errCode = result[0];
		r.errReason = reason(result[0]);
		r.remainNum = result[1];
		r.aDevicesAlreadyActived = new Vector<DeviceElement>();
		if (account != null) {
			r.userID = account.userId;
			r.publicUserID = account.publicUserId;
			synchronized (server) {
				for (int i = 1; i < account.devices.size(); i++) {
					r.aDevicesAlreadyActived.add(new DeviceElement());
				}
			}
		}
		server.post(() -> instCallback().OnActivationResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean ActivationDevice(long cmdCookie, int commandTag, ActivationCmd cmd) {
		return Activation(cmdCookie, commandTag, cmd);
	}

	public boolean Login(long cmdCookie, int commandTag, LoginCmd cmd) {
		if (!connected) {
			return false;
		}
		JucoreServer.Account account = server.accountOfDevice(deviceId());
		LoginResponse r = new LoginResponse();
		r.currentServerTime = System.currentTimeMillis() / 1000L;
		r.latestProductStoreVer = appVersion;
		if (account == null) {
			r.errCode = JucoreServer.ERR_NOT_ACTIVATED;
		} else {
			userId = account.userId;
			Jucore.myUserId = account.userId;
			loginToken = hex(GetTmpKey(-1));
			server.login(account.userId, this);
			if (cmd != null) {
				SetPresence(cmd.enum_PRESENCE, cmd.presenceMessage);
			}
			synchronized (server) {
				r.friendVersionCode = account.friendListVersion;
				r.profileVersionCode = account.profile.profileVersionCode;
			}
			r.user_offlineMsgCount = server.undeliveredCount(account.userId);
			r.errCode = JucoreServer.OK;
		}
		server.post(() -> {
			instCallback().OnLoginResponse(cmdCookie, commandTag, r);
			if (r.user_offlineMsgCount > 0) {
				messageCallback().OnOfflineMessageIndication(r.user_offlineMsgCount);
			}
		});
		return true;
	}

	/** Takes this device off its account and logs it out. */
	public boolean DeActive(long cmdCookie, int commandTag, int deactiveType) {
		if (!connected) {
			return false;
		}
		int left = server.deactivate(deviceId());
		DeActiveResponse r = new DeActiveResponse();
		r.errCode = left < 0 ? JucoreServer.ERR_NOT_ACTIVATED : JucoreServer.OK;
		r.errReason = reason(r.errCode);
		r.restDeviceCount = Math.max(left, 0);
		if (left >= 0) {
			userId = 0L;
			Jucore.myUserId = 0L;
			loginToken = "";
		}
		server.post(() -> instCallback().OnDeActiveResponse(cmdCookie, commandTag, r));
		return true;
	}

	/**
	 * Who a phone number (check type 2, with its country code) or an e-mail (1) belongs to. A
	 * phone number that no account has yet may still be activated: it comes back with user id 0.
	 */
	public boolean CheckActivaterUser(long cmdCookie, int commandTag, int checkType, int countryCode, String deviceId, String appId, String account) {
		if (!connected) {
			return false;
		}
		CheckActivatedUserResponse r = new CheckActivatedUserResponse();
		r.userList = new Vector<>();
		JucoreServer.Account a = server.find(account);
		if (account == null || account.isEmpty()) {
			r.errCode = JucoreServer.ERR_BAD_REQUEST;
		} else if (a == null && checkType != 2) {
			r.errCode = JucoreServer.ERR_NO_SUCH_USER;
		} else {
			UserItem item = new UserItem();
			if (a != null) {
				synchronized (server) {
					item.userId = a.userId;
					item.publicUserID = a.publicUserId;
					item.displayName = a.profile.fullName;
				}
			}
			r.userList.add(item);
			r.errCode = JucoreServer.OK;
		}
		r.errReason = reason(r.errCode);
		server.post(() -> instCallback().OnCheckActivatedUserResponse(cmdCookie, commandTag, r));
		return true;
	}

	/** The phone number of this user's account, with its country code. */
	public boolean QueryRegistedPhoneNumber(long cmdCookie, int commandTag) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Account me = server.account(userId);
		Vector<String> numbers = new Vector<>();
		String countryCode;
		synchronized (server) {
			if (me.wholePhoneNumber != null) {
				numbers.add(me.wholePhoneNumber);
			}
			countryCode = String.valueOf(me.countryCode);
		}
		server.post(() -> instCallback().OnQueryRegistedPhoneNumberResponse(cmdCookie, commandTag, 0, countryCode, numbers));
		return true;
	}

	/** Takes the phone number off this user's account. */
	public boolean UnregisterPrimaryPhoneNumber(long cmdCookie, int commandTag) {
		if (!loggedIn()) {
			return false;
		}
		server.unregisterPhone(userId);
		CommonCmdResponse r = common(JucoreServer.OK);
		server.post(() -> instCallback().OnUnregisterPrimaryPhoneNumberResponse(cmdCookie, commandTag, r));
		return true;
	}

	/**
	 * Takes the token that pushes for this device would go to; the stand-in sends no pushes, as
	 * the device is in the same process.
	 */
	public boolean RegistPushToken(long cmdCookie, int commandTag, String token, int pushProvider) {
		if (!loggedIn()) {
			return false;
		}
		CommonCmdResponse r = common(token == null || token.isEmpty() ? JucoreServer.ERR_BAD_REQUEST : JucoreServer.OK);
		server.post(() -> instCallback().OnRegistPushTokenResponse(cmdCookie, commandTag, r));
		return true;
	}

	// ---- ClientInstance: profile

	public boolean UpdateMyProfile(long cmdCookie, int commandTag, UserProfileInfo profile) {
		if (!loggedIn() || profile == null) {
			return false;
		}
		JucoreServer.Account me = server.account(userId);
		UpdateProfileResponse r = new UpdateProfileResponse();
		synchronized (server) {
			UserProfileInfo p = copy(profile);
			p.userID = me.userId;
			p.publicUserId = me.publicUserId;
			p.profileVersionCode = me.profile.profileVersionCode + 1;
			me.profile = p;
			r.LatestProfileVerCode = p.profileVersionCode;
		}
		server.changed();
		r.errCode = JucoreServer.OK;
		r.errReason = "";
		server.post(() -> instCallback().OnUpdateMyProfileResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean DownloadProfile(long cmdCookie, int commandTag, long userId) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Account a = server.account(userId);
		DownloadProfileResponse r = new DownloadProfileResponse();
		r.UserId = userId;
		if (a != null) {
			synchronized (server) {
				r.retProfile = copy(a.profile);
			}
		}
		server.post(() -> instCallback().OnDownloadProfileResponse(cmdCookie, commandTag, r));
		return true;
	}

	private boolean setHeadImage(long cmdCookie, int commandTag, String base64Image, boolean delete) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Account me = server.account(userId);
		UpdateProfileResponse r = new UpdateProfileResponse();
		synchronized (server) {
			me.headImage = base64Image;
			me.profile.profileVersionCode++;
			r.LatestProfileVerCode = me.profile.profileVersionCode;
		}
		server.changed();
		r.errCode = JucoreServer.OK;
		r.errReason = "";
		server.post(() -> {
			if (delete) {
				instCallback().OnDeleteMyHeadImageResponse(cmdCookie, commandTag, r);
			} else {
				instCallback().OnUpdateMyHeadImageResponse(cmdCookie, commandTag, r);
			}
		});
		return true;
	}

	public boolean UpdateMyHeadImg(long cmdCookie, int commandTag, String base64Image) {
		return base64Image != null && setHeadImage(cmdCookie, commandTag, base64Image, false);
	}

	public boolean DeleteMyHeadImg(long cmdCookie, int commandTag) {
		return setHeadImage(cmdCookie, commandTag, null, true);
	}

	public boolean DownloadHeadImg(long cmdCookie, int commandTag, long userId) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Account a = server.account(userId);
		JucoreServer.Group g = server.group(userId);
		DownloadHeadImageResponse r = new DownloadHeadImageResponse();
		r.UserId = userId;
		r.errCode = a == null && g == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK;
		synchronized (server) {
			r.base64_ImgStr = a != null ? a.headImage : g != null ? g.headImage : null;
		}
		server.post(() -> instCallback().OnDownloadHeadImageResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean UpdateMyPublicKey(long cmdCookie, int commandTag, String publicKey) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Account me = server.account(userId);
		synchronized (server) {
			me.publicKey = publicKey;
		}
		server.changed();
		CommonCmdResponse r = common(JucoreServer.OK);
		server.post(() -> instCallback().OnUpdateMyPublicKeyResponse(cmdCookie, commandTag, r));
		return true;
	}

	// ---- ClientInstance: friends

	/** Finds a user by phone number, public id or e-mail; users who block search are not found. */
	public boolean SearchUser(long cmdCookie, int commandTag, int searchType, String searchKey) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Account a = server.find(searchKey);
		SearchUserResponse r = new SearchUserResponse();
		r.errCode = a == null || a.blockSearch ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK;
		r.errReason = reason(r.errCode);
		r.userList = new Vector<>();
		if (r.errCode == JucoreServer.OK) {
			UserItem item = new UserItem();
			synchronized (server) {
				item.userId = a.userId;
				item.publicUserID = a.publicUserId;
				item.displayName = a.profile.fullName;
			}
			r.userList.add(item);
		}
		server.post(() -> instCallback().OnSearchUserResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean BlockSearchMe(long cmdCookie, int commandTag, boolean block) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Account me = server.account(userId);
		synchronized (server) {
			me.blockSearch = block;
		}
		server.changed();
		CommonCmdResponse r = common(JucoreServer.OK);
		server.post(() -> instCallback().OnBlockMeResponse(cmdCookie, commandTag, r));
		return true;
	}

	/** Makes each user who exists a friend of this user, and this user a friend of each. */
	public boolean AddToFriendList(long cmdCookie, int commandTag, Vector<UserItem> users) {
		if (!loggedIn() || users == null) {
			return false;
		}
		JucoreServer.Account me = server.account(userId);
		Vector<Long> added = new Vector<>();
		AddToFriendListResponse r = new AddToFriendListResponse();
		synchronized (server) {
			for (UserItem item : users) {
				JucoreServer.Account other = server.account(item.userId);
				if (other == null || other.userId == me.userId) {
					continue;
				}
				if (me.friends.add(other.userId)) {
					other.friends.add(me.userId);
					other.friendListVersion++;
					added.add(other.userId);
				}
			}
			if (!added.isEmpty()) {
				me.friendListVersion++;
			}
			r.friendListVersionCode = me.friendListVersion;
		}
		server.changed();
		r.errCode = JucoreServer.OK;
		r.numOfAddedIds = added.size();
		r.confirmAddedIds = new long[added.size()];
		for (int i = 0; i < added.size(); i++) {
			r.confirmAddedIds[i] = added.get(i);
		}
		server.post(() -> instCallback().OnAddToFriendListResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean DownloadFriendList(long cmdCookie, int commandTag, boolean bFull) {
		if (!loggedIn()) {
			return false;
		}
		DownloadFriendListResponse r = new DownloadFriendListResponse();
		r.frends = new Vector<>();
		synchronized (server) {
			for (long id : friendIds()) {
				JucoreServer.Account a = server.account(id);
				Friend f = new Friend();
				f.userId = a.userId;
				f.publicUserID = a.publicUserId;
				f.displayName = a.profile.fullName;
				f.profileVersionCode = a.profile.profileVersionCode;
				f.publicKey = a.publicKey;
				r.frends.add(f);
			}
		}
		r.errCode = JucoreServer.OK;
		server.post(() -> instCallback().OnDownloadFriendListResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean DeleteFriends(long cmdCookie, int commandTag, long[] userIds, int count) {
		if (!loggedIn() || userIds == null) {
			return false;
		}
		JucoreServer.Account me = server.account(userId);
		Vector<Long> deleted = new Vector<>();
		synchronized (server) {
			for (int i = 0; i < Math.min(count, userIds.length); i++) {
				if (me.friends.remove(userIds[i])) {
					JucoreServer.Account other = server.account(userIds[i]);
					other.friends.remove(me.userId);
					other.friendListVersion++;
					deleted.add(userIds[i]);
				}
			}
			if (!deleted.isEmpty()) {
				me.friendListVersion++;
			}
		}
		server.changed();
		DeleteFriendsResponse r = new DeleteFriendsResponse();
		r.errCode = JucoreServer.OK;
		r.errReason = "";
		r.numOfDeleted = deleted.size();
		r.confirmDeletedIds = new long[deleted.size()];
		for (int i = 0; i < deleted.size(); i++) {
			r.confirmDeletedIds[i] = deleted.get(i);
		}
		server.post(() -> instCallback().OnDeleteFriendsResponse(cmdCookie, commandTag, r));
		return true;
	}

	/** The presence of each user asked for who exists: online while a device is logged in. */
	public boolean QueryFriendsPresence(long cmdCookie, int commandTag, long[] userIds, int count) {
		if (!loggedIn() || userIds == null) {
			return false;
		}
		QueryFriendPresenceResponse r = new QueryFriendPresenceResponse();
		r.frends = new Vector<>();
		for (int i = 0; i < Math.min(count, userIds.length); i++) {
			JucoreServer.Account a = server.account(userIds[i]);
			if (a == null) {
				continue;
			}
			FriendPresence p = new FriendPresence();
			synchronized (server) {
				p.userId = a.userId;
				p.publicUserID = a.publicUserId;
				p.presenceStatus = server.isOnline(a.userId) ? a.presenceStatus : 0;
				p.presenceMessage = a.presence;
				p.profileVersionCode = a.profile.profileVersionCode;
				p.publicKey = a.publicKey;
			}
			r.frends.add(p);
		}
		r.errCode = JucoreServer.OK;
		server.post(() -> instCallback().OnQueryFriendsPresenceResponse(cmdCookie, commandTag, r));
		return true;
	}

	// ---- ClientInstance: groups

	/** The group, if this user is one of its members; null otherwise. */
	private JucoreServer.Group myGroup(long groupId) {
		JucoreServer.Group g = server.group(groupId);
		synchronized (server) {
			return g != null && g.members.containsKey(userId) ? g : null;
		}
	}

	/** A new group of this user and the users to add. */
	public boolean AddGroup(long cmdCookie, int commandTag, AddGroupCmd cmd) {
		if (!loggedIn() || cmd == null) {
			return false;
		}
		JucoreServer.Group g = server.addGroup(userId, cmd.groupName, cmd.enum_group_type, cmd.userToAdd);
		AddGroupResponse r = new AddGroupResponse();
		r.errCode = JucoreServer.OK;
		r.errReason = "";
		r.groupID = g.groupId;
		server.post(() -> instCallback().OnAddGroupResponse(cmdCookie, commandTag, r));
		return true;
	}

	/** The group with its members; one this user is not in comes back with only its id. */
	public boolean DownloadGroup(long cmdCookie, int commandTag, long groupId) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Group g = myGroup(groupId);
		DownloadGroupResponse r = new DownloadGroupResponse();
		r.groupUser = new DTGroup();
		r.groupUser.groupID = groupId;
		r.errCode = g == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK;
		if (g != null) {
			synchronized (server) {
				r.groupUser.publicGroupId = g.publicGroupId;
				r.groupUser.groupName = g.name;
				r.groupUser.groupOwner = g.owner;
				r.groupUser.childUsers = new Vector<>(g.members.values());
			}
		}
		server.post(() -> instCallback().OnDownloadGroupResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean UpdateGroupUsers(long cmdCookie, int commandTag, long groupId, Vector<GroupContact> addUsers, long[] removeUserIds, int removeCount) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Group g = myGroup(groupId);
		UpdateGroupResponse r = new UpdateGroupResponse();
		r.groupID = groupId;
		r.errCode = g == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK;
		r.errReason = reason(r.errCode);
		if (g != null) {
			synchronized (server) {
				server.addMembers(g, addUsers);
				for (int i = 0; removeUserIds != null && i < Math.min(removeCount, removeUserIds.length); i++) {
					server.removeMember(g, removeUserIds[i]);
				}
			}
			server.changed();
		}
		server.post(() -> instCallback().OnUpdateGroupUsersResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean QuitGroup(long cmdCookie, int commandTag, long groupId) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Group g = myGroup(groupId);
		if (g != null) {
			server.removeMember(g, userId);
			server.changed();
		}
		CommonCmdResponse r = common(g == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK);
		server.post(() -> instCallback().OnQuitGroupResponse(cmdCookie, commandTag, groupId, r));
		return true;
	}

	/** Only the owner deletes a group. */
	public boolean DeleteGroup(long cmdCookie, int commandTag, long groupId) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Group g = myGroup(groupId);
		DeleteGroupResponse r = new DeleteGroupResponse();
		boolean owner;
		synchronized (server) {
			owner = g != null && g.owner == userId;
		}
		r.errCode = g == null ? JucoreServer.ERR_NO_SUCH_USER : owner ? JucoreServer.OK : JucoreServer.ERR_BAD_REQUEST;
		r.errReason = reason(r.errCode);
		if (owner) {
			server.deleteGroup(groupId);
		}
		server.post(() -> instCallback().OnDeleteGroupResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean UpdateGroupName(long cmdCookie, int commandTag, long groupId, String groupName) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Group g = myGroup(groupId);
		UpdateGroupResponse r = new UpdateGroupResponse();
		r.groupID = groupId;
		r.errCode = g == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK;
		r.errReason = reason(r.errCode);
		if (g != null) {
			synchronized (server) {
				g.name = groupName;
			}
			server.changed();
		}
		server.post(() -> instCallback().OnUpdateGroupNameResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean UpdateGroupHeadImg(long cmdCookie, int commandTag, String base64Image, long groupId) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Group g = myGroup(groupId);
		UpdateProfileResponse r = new UpdateProfileResponse();
		r.errCode = g == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK;
		r.errReason = reason(r.errCode);
		if (g != null) {
			synchronized (server) {
				g.headImage = base64Image;
			}
			server.changed();
		}
		server.post(() -> instCallback().OnUpdateGroupHeadImageResponse(cmdCookie, commandTag, r));
		return true;
	}

	// ---- ClientInstance: purchases, which answer unpaid

	/** Status 0: the product was not bought. */
	public boolean QueryProductPurchased(long cmdCookie, int commandTag, long appId, String productId) {
		if (!loggedIn()) {
			return false;
		}
		server.post(() -> instCallback().OnQueryProductPurchasedResponse(cmdCookie, commandTag, null, 0L, productId, 0, JucoreServer.OK, ""));
		return true;
	}

	public boolean QueryFriendProductPurchased(long cmdCookie, int commandTag, long appId, long friendUserId, String productId) {
		return QueryProductPurchased(cmdCookie, commandTag, appId, productId);
	}

	public boolean GetNewProductReceipt(long cmdCookie, int commandTag, String productId, String randomKey, int quantity, String countryCode, long userId, String extra) {
		if (!loggedIn()) {
			return false;
		}
		GetNewProductReceiptResponse r = new GetNewProductReceiptResponse();
		r.errCode = JucoreServer.ERR_NOT_PAID;
		r.errReason = reason(r.errCode);
		r.productId = productId;
		r.randomKey = randomKey;
		r.countryCode = countryCode;
		r.userId = this.userId;
		server.post(() -> instCallback().OnGetNewProductReceiptResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean PurchaseByBrainTree(long cmdCookie, int commandTag, BrainTreePurchaseParam param) {
		if (!loggedIn() || param == null) {
			return false;
		}
		BrainTreePurchaseResponse r = new BrainTreePurchaseResponse();
		r.errCode = JucoreServer.ERR_NOT_PAID;
		r.errReason = reason(r.errCode);
		r.productId = param.productId;
		server.post(() -> instCallback().OnPurchaseByBrainTreeResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean NotifyPaypalPurchaseResult(long cmdCookie, int commandTag, String paymentId, int payType, int couponId, String token) {
		if (!loggedIn()) {
			return false;
		}
		NotifyPaypalPurchaseReslutResponse r = new NotifyPaypalPurchaseReslutResponse();
		r.errCode = JucoreServer.ERR_NOT_PAID;
		r.errReason = reason(r.errCode);
		r.paymentId = paymentId;
		server.post(() -> instCallback().OnNotifyPaypalPurchaseResult(cmdCookie, commandTag, r));
		return true;
	}

	/** The receipt is not taken (status 0): the order id is the trade number's digits. */
	public boolean NotifyAlixpayPurchaseResult(long cmdCookie, int commandTag, String receipt, long resultStatus, String tradeNo) {
		if (!loggedIn()) {
			return false;
		}
		String digits = tradeNo == null ? "" : tradeNo.replaceAll("[^0-9]", "");
		long orderId = digits.isEmpty() || digits.length() > 18 ? 0L : Long.parseLong(digits);
		server.post(() -> instCallback().OnNotifyAlixpayPurchaseResult(cmdCookie, commandTag, 0, orderId,
				JucoreServer.ERR_NOT_PAID, reason(JucoreServer.ERR_NOT_PAID)));
		return true;
	}

	/** The order is not paid (status 0). */
	public boolean QueryAlixpayReceipt(long cmdCookie, int commandTag, long orderId) {
		if (!loggedIn()) {
			return false;
		}
		QueryAlixpayReceiptResponse r = new QueryAlixpayReceiptResponse();
		r.errCode = JucoreServer.ERR_NOT_PAID;
		r.errReason = reason(r.errCode);
		r.orderNO = orderId;
		r.orderStatus = 0;
		server.post(() -> instCallback().OnQueryAlixpayReceiptResponse(cmdCookie, commandTag, r));
		return true;
	}

	// ---- MessageInstance

	public long AllocMessageID() {
		return nextMessageId.incrementAndGet();
	}

	public boolean SendMsgToUser(long toUserId, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return sendToUsers(new long[] {toUserId}, 1, msgId, msgType, msgSubType, contentLen, content, metaLen, meta, 0L);
	}

	public boolean SendMsgToUser(long[] dstIdLst, long dstCount, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return sendToUsers(dstIdLst, (int) dstCount, msgId, msgType, msgSubType, contentLen, content, metaLen, meta, 0L);
	}

	public boolean SendMsgExToUser(long toUserId, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta, int mySupportMaxMsgFormatLevel, int targetMsgFormatLevelRequire, String pushonlyText, String pushonlyMeta, String pushDisplayName, String pushTemplate) {
		return sendToUsers(new long[] {toUserId}, 1, msgId, msgType, msgSubType, contentLen, content, metaLen, meta, 0L);
	}

	public boolean SignalingMessage(long toUserId, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return sendToUsers(new long[] {toUserId}, 1, msgId, msgType, msgSubType, contentLen, content, metaLen, meta, 0L);
	}

	public boolean SignalingMessage(long[] dstIdLst, long dstCount, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return sendToUsers(dstIdLst, (int) dstCount, msgId, msgType, msgSubType, contentLen, content, metaLen, meta, 0L);
	}

	public boolean SendMsgToFriends(int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		long[] ids = friendIds();
		return sendToUsers(ids, ids.length, msgId, msgType, msgSubType, contentLen, content, metaLen, meta, 0L);
	}

	/** Sends the message to every other member of the group that this user is in. */
	public boolean SendMsgToGroup(long groupId, int groupType, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Group g = myGroup(groupId);
		if (g == null) {
			return false;
		}
		for (long member : server.members(g)) {
			if (member == userId) {
				continue;
			}
			IncomingMessage m = incoming(member, msgId, msgType, msgSubType, contentLen, content, metaLen, meta, 0L);
			IncomingGroupMessage gm = new IncomingGroupMessage();
			gm.fromUser = m.fromUser;
			gm.toGroupID = groupId;
			gm.msg = m.msg;
			gm.msgTimestamp = m.msgTimestamp;
			gm.msgFlag = m.msgFlag;
			server.deliver(member, gm);
		}
		server.post(() -> messageCallback().OnMessageDeliverAckConfirm(msgId));
		return true;
	}

	/** The messages kept while this user was offline, handed over one by one. */
	public boolean RequestAllMessage() {
		if (!loggedIn()) {
			return false;
		}
		for (Serializable m : server.takeUndelivered(userId)) {
			receive(m);
		}
		return true;
	}

	public boolean RequestAllMessage(long scookie, long cmdCookie) {
		return RequestAllMessage();
	}

	/** Messages left on the web for this user: the stand-in's servers keep none. */
	public boolean GetWebOfflineMessage(long cmdCookie, int msgType, boolean bMessage) {
		if (!loggedIn()) {
			return false;
		}
		CommonCmdResponse r = common(JucoreServer.OK);
		server.post(() -> messageCallback().OnGetWebOfflineMessage(cmdCookie, 0, new Vector<DtWebMessage>(), r));
		return true;
	}

	/** Messages are handed over once and forgotten, so there is nothing left to confirm. */
	public boolean ConfirmOfflineMsgDelivered(long cookie, long msgId) {
		return loggedIn();
	}

	// ---- ContentObjectUploader and ContentObjectDownloader: content objects in blocks

	/** Id -1 asks for a new object, whose id comes back; a known id resumes that object. */
	public boolean CreateUpload(long objectId, long startOffset, long contentLength) {
		if (!loggedIn()) {
			return false;
		}
		if (objectId == -1L) {
			long id = server.newObject();
			uploadObject = id;
			server.post(() -> uploadCallback().OnCreateObject(0, id));
		} else {
			uploadObject = objectId;
		}
		return true;
	}

	public boolean CreateWalkieTalkieUpload(long objectId, long startOffset, long contentLength) {
		return CreateUpload(objectId, startOffset, contentLength);
	}

	/** Answers with the bytes the server already has, from which the upload goes on. */
	public boolean StartUpload() {
		byte[] data = uploadObject < 0 ? null : server.object(uploadObject);
		if (!loggedIn() || data == null) {
			return false;
		}
		long acked = data.length;
		server.post(() -> uploadCallback().OnStartUpload(0, acked));
		return true;
	}

	public boolean UploadData(long offset, byte[] data, int length) {
		if (!loggedIn() || uploadObject < 0) {
			return false;
		}
		int taken = server.write(uploadObject, offset, data, length);
		server.post(() -> uploadCallback().OnUploadConfirm(offset, taken));
		return true;
	}

	public boolean CloseUpload() {
		uploadObject = -1L;
		return true;
	}

	/** Opens the object for reading up to the end offset (0: to its end) and answers as StartDownload. */
	public boolean CreateDownload(long objectId, long startOffset, long endOffset) {
		if (!loggedIn() || server.object(objectId) == null) {
			return false;
		}
		downloadObject = objectId;
		downloadEnd = endOffset;
		return StartDownload(startOffset);
	}

	public boolean CreateWalkieTalkieDownload(long objectId, long startOffset, long endOffset) {
		return CreateDownload(objectId, startOffset, endOffset);
	}

	/** Answers with the bytes already held and the object's whole length. */
	public boolean StartDownload(long downloadedSize) {
		byte[] data = downloadObject < 0 ? null : server.object(downloadObject);
		if (!loggedIn() || data == null) {
			return false;
		}
		long total = downloadEnd > 0 ? Math.min(downloadEnd, data.length) : data.length;
		server.post(() -> downloadCallback().OnStartDownload(0, Math.min(downloadedSize, total), total));
		return true;
	}

	/** The next block from the offset; an empty one past the end. */
	public boolean DownloadData(long offset, int blockSize) {
		byte[] data = downloadObject < 0 ? null : server.object(downloadObject);
		if (!loggedIn() || data == null || offset < 0) {
			return false;
		}
		long end = downloadEnd > 0 ? Math.min(downloadEnd, data.length) : data.length;
		int from = (int) Math.min(offset, end);
		byte[] block = Arrays.copyOfRange(data, from, (int) Math.min(end, (long) from + Math.max(blockSize, 0)));
		server.post(() -> downloadCallback().OnDataDownload(offset, block, block.length));
		return true;
	}

	public boolean CloseDownload() {
		downloadObject = -1L;
		return true;
	}

	// ---- SessionInstance

	/** The user this device is logged in as; 0 when none. */
	public long GetSelfUserID() {
		return userId;
	}

	// ---- PhoneNumberParser: hands on to libphonenumber

	public boolean CreatePhoneParser() {
		return phoneUtil() != null;
	}

	/** The country code of a whole number (digits with their country code); 0 when none fits. */
	public short GetCountryCode(String phoneNumber) {
		if (phoneNumber == null) {
			return 0;
		}
		String digits = phoneNumber.replaceAll("[^0-9]", "");
		Phonenumber.PhoneNumber n = parse(0, "+" + digits);
		return n == null ? 0 : (short) n.getCountryCode();
	}

	/** errCode 0 for a valid number of the country, with its area code. */
	public IsValidNumberReturnValue IsValidNumber(short countryCode, String phoneNumber) {
		IsValidNumberReturnValue r = new IsValidNumberReturnValue();
		Phonenumber.PhoneNumber n = parse(countryCode, phoneNumber);
		if (n == null || n.getCountryCode() != countryCode || !phoneUtil().isValidNumber(n)) {
			r.errCode = 1;
			return r;
		}
		r.errCode = 0;
		r.areaCode = areaCodeOf(n);
		return r;
	}

	/** {error code, area code}: 0 for a valid mobile number of the country. */
	public long[] IsValidMobileNumber(short countryCode, String phoneNumber) {
		Phonenumber.PhoneNumber n = parse(countryCode, phoneNumber);
		if (n == null || n.getCountryCode() != countryCode || !phoneUtil().isValidNumber(n)) {
			return new long[] {1L, 0L};
		}
		PhoneNumberUtil.PhoneNumberType type = phoneUtil().getNumberType(n);
		if (type != PhoneNumberUtil.PhoneNumberType.MOBILE && type != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
			return new long[] {2L, areaCodeOf(n)};
		}
		return new long[] {0L, areaCodeOf(n)};
	}

	/**
	 * The whole number (country code and national number, digits only) of a number dialled from
	 * the own number: a number without its country code takes the own country's, and one without
	 * its area code takes the own area code. Null when no valid number comes of it.
	 */
	public String BuildWholeNumber(String phoneNumber, PhoneNumber phoneNum, int format) {
		if (phoneNumber == null || phoneNum == null) {
			return null;
		}
		String digits = phoneNumber.replaceAll("[^0-9+]", "");
		Phonenumber.PhoneNumber n = parse(phoneNum.countryCode, digits);
		if ((n == null || !phoneUtil().isValidNumber(n)) && phoneNum.areacode > 0 && !digits.startsWith("+")) {
			n = parse(phoneNum.countryCode, phoneNum.areacode + digits);
		}
		if (n == null || !phoneUtil().isValidNumber(n)) {
			return null;
		}
		return n.getCountryCode() + phoneUtil().getNationalSignificantNumber(n);
	}

	// ---- Crypto

	public String MD5String(String text) {
		return MD5Digest(text);
	}

	public byte[] JuAES128EncryptEx(byte[] data, byte[] key) {
		return aes(Cipher.ENCRYPT_MODE, data, key);
	}

	public byte[] JuAES128DecryptEx(byte[] data, byte[] key) {
		return aes(Cipher.DECRYPT_MODE, data, key);
	}

	// ---- Trace

	public void DebugLog(String moduleName, String message) {
		log("D", moduleName, message);
	}

	public void KeyInfoLog(String moduleName, String message) {
		log("I", moduleName, message);
	}

	public void WarnLog(String moduleName, String message) {
		log("W", moduleName, message);
	}

	public void ErrorLog(String moduleName, String message) {
		log("E", moduleName, message);
	}

	// ---- BriveToInstance: balances and private numbers, of which a user has none

	/** Nothing bought: no balance, no plans and no packages. */
	public boolean GetMyBalance(long cmdCookie, int commandTag) {
		if (!loggedIn()) {
			return false;
		}
		MyBalanceInfo balance = new MyBalanceInfo();
		server.post(() -> briveToCallback().OnGetMyBalanceResponse(cmdCookie, commandTag, JucoreServer.OK, "", balance));
		return true;
	}

	/** No private numbers. */
	public boolean GetTelviVexList(long cmdCookie, int commandTag) {
		if (!loggedIn()) {
			return false;
		}
		PrivatePhoneList list = new PrivatePhoneList();
		server.post(() -> briveToCallback().OnGetTelviVexListResponse(cmdCookie, commandTag, list, JucoreServer.OK, ""));
		return true;
	}

	// ---- BriveToInstance: the byte serializer (little-endian; strings as their UTF-8 bytes)

	public synchronized boolean CreateSerializer() {
		serializer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		return true;
	}

	private synchronized boolean put(byte[] bytes) {
		if (serializer == null) {
			return false;
		}
		if (serializer.remaining() < bytes.length) {
			ByteBuffer bigger = ByteBuffer.allocate((serializer.capacity() + bytes.length) * 2).order(ByteOrder.LITTLE_ENDIAN);
			int pos = serializer.position();
			serializer.flip();
			bigger.put(serializer);
			bigger.position(pos);
			serializer = bigger;
		}
		serializer.put(bytes);
		return true;
	}

	private static byte[] le(int size, long value) {
		ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
		return Arrays.copyOf(b.array(), size);
	}

	public boolean Serialize(byte value) {
		return put(new byte[] {value});
	}

	public boolean Serialize(short value) {
		return put(le(2, value));
	}

	public boolean Serialize(int value) {
		return put(le(4, value));
	}

	public boolean Serialize(long value) {
		return put(le(8, value));
	}

	public boolean Serialize(String value) {
		return put(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
	}

	public synchronized int SerializeTellPos() {
		return serializer == null ? -1 : serializer.position();
	}

	/** Moves the write position, e.g. back to fill in a length; the end stays where it was. */
	public synchronized boolean SerializeSeek(int pos) {
		if (serializer == null || pos < 0 || pos > serializer.capacity()) {
			return false;
		}
		serializer.position(pos);
		return true;
	}

	public synchronized byte[] GetSerializeResult() {
		return serializer == null ? null : Arrays.copyOf(serializer.array(), serializer.position());
	}

	public synchronized boolean DestroySerializer() {
		serializer = null;
		return true;
	}

	public synchronized boolean CreateDeserializer(byte[] data) {
		if (data == null) {
			return false;
		}
		deserializer = ByteBuffer.wrap(data.clone()).order(ByteOrder.LITTLE_ENDIAN);
		return true;
	}

	public synchronized byte DeserializeByte() {
		return deserializer != null && deserializer.remaining() >= 1 ? deserializer.get() : 0;
	}

	public synchronized short DeserializeShort() {
		return deserializer != null && deserializer.remaining() >= 2 ? deserializer.getShort() : 0;
	}

	public synchronized int DeserializeInt() {
		return deserializer != null && deserializer.remaining() >= 4 ? deserializer.getInt() : 0;
	}

	public synchronized long DeserializeUint() {
		return deserializer != null && deserializer.remaining() >= 4 ? deserializer.getInt() & 0xffffffffL : 0L;
	}

	public synchronized long DeserializeLong() {
		return deserializer != null && deserializer.remaining() >= 8 ? deserializer.getLong() : 0L;
	}

	public synchronized String DeserializeString(int length) {
		if (deserializer == null || length < 0 || deserializer.remaining() < length) {
			return null;
		}
		byte[] bytes = new byte[length];
		deserializer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public synchronized boolean DeserializeSkip(int length) {
		if (deserializer == null || length < 0 || deserializer.remaining() < length) {
			return false;
		}
		deserializer.position(deserializer.position() + length);
		return true;
	}

	public synchronized boolean DestroyDeserializer() {
		deserializer = null;
		return true;
	}

	// ---- Not served yet: not sent, and no answer comes back

	public boolean RegisterPrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, String wholePhoneNumber, int countryCode, int areaCode, int reaskActiveCode) {
		return false;
	}

	public boolean ActivatePrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, int confirmCode, String wholePhoneNumber, int countryCode, int areaCode) {
		return false;
	}

	public boolean EnableSpeaker(boolean enable) {
		return false;
	}

	public boolean ChangeAppPassword(long cmdCookie, int commandTag, String oldPassword, String newPassword, long userId, int region, String clientId, String deviceToken) {
		return false;
	}

	public boolean LinkEmailAccount(long cmdCookie, int commandTag, String email, String pinCode, int countryCode, int language) {
		return false;
	}

	public boolean UnregisterEmail(long cmdCookie, int commandTag, String email) {
		return false;
	}

	public boolean GetConfigPropertyList(long cmdCookie, int commandTag, String configName) {
		return false;
	}

	public boolean CommonRestCall(long userData, int requestType, String params, String path, long extra) {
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

	public boolean SendEmail(long cmdCookie, int commandTag, String email, String subject, String content, String mailType, String attachmentName, String attachmentBase64) {
		return false;
	}

	public boolean NotifyPasswordWrongAlertByEmail(long cmdCookie, int commandTag, String email, String password, String time, String locationUrl, String mailType, String attachmentName, String attachmentBase64, String device, int inChina) {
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

	public boolean TelviVexSetting(long cmdCookie, int commandTag, TelviVexSettingParam param) {
		return false;
	}

	public boolean OrderTelviVex(long cmdCookie, int commandTag, OrderTelviVexParam param) {
		return false;
	}

	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, Vector<?> nearbyAreaCodes, int provinceFlag) {
		return false;
	}

	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, boolean provinceFlag) {
		return false;
	}

	public boolean GetVirtualProductList(long cmdCookie, int commandTag, int productType, int countryCode, String isoCountryCode, String appId, String extra) {
		return false;
	}

	public boolean TrialCallPlan(long cmdCookie, int commandTag, String phoneNumber) {
		return false;
	}

	public boolean CheckNumberStatus(long cmdCookie, int commandTag, int countryCode, int areaCode, int phoneType, String phoneNumber) {
		return false;
	}

	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int phoneType, int callPlanId, boolean codeSent) {
		return false;
	}

	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int phoneType, int callPlanId, boolean codeSent, String packageServiceId, int providerId) {
		return false;
	}

	public boolean GetSMSGatewayEx(long cmdCookie, int commandTag, int countryCode, String toNumber, String fromNumber, int myCountryCode, long providerId, int myAreaCode, String packageServiceId, String extra) {
		return false;
	}

	public boolean ResignCallRecordingURL(long cmdCookie, int commandTag, String objectId) {
		return false;
	}

	public boolean RequestSpecialNumberList(long cmdCookie, int commandTag, int countryCode, String areaCode, int count) {
		return false;
	}

	public boolean RequestNXXList(long cmdCookie, int commandTag, int countryCode, int areaCode) {
		return false;
	}

	public boolean ApplyPSTNCallRequest(long cmdCookie, int commandTag, ApplyPSTNCallRequestParam param) {
		return false;
	}

	public boolean SendUDPPingRequest(String server, int seq, int port) {
		return false;
	}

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

	public boolean SubscribeVoiceStream(long userId, long streamId, String streamName, byte[] aesKey, long addressHigh, long addressLow, boolean bAudio, boolean bVideo) {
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

	public JuNetworkStatistics GetNetworkStatistics(long streamId, boolean bSend) {
		return null;
	}

	public boolean CreateWalkieTalkie(String voiceId, String tmpFilePath, int mode, long friendId, byte[] fileKey, byte[] iv, int flags, boolean bPlay) {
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

	public boolean WTVoiceDataLocal2Transfer(String voiceId, String tmpFilePath, byte[] fileKey, byte[] iv) {
		return false;
	}

	public boolean WTVoiceDataTransfer2Local(String srcPath, String dstPath, byte[] aesKey, byte[] iv) {
		return false;
	}

	public boolean DelWebOfflineMessageByID(long cmdCookie, int msgType, long msgId, boolean bMessage) {
		return false;
	}

	public boolean DelWebOfflineMessageByTime(long cmdCookie, int msgType, long timeStamp, boolean bMessage) {
		return false;
	}

	public boolean RequestMessage(long msgId, long cmdCookie) {
		return false;
	}

	public boolean SendMsgToFollowers(int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return false;
	}

	public boolean SendSecondNumActivateMsgToFollowers(long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta, int eCtrl) {
		return false;
	}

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
