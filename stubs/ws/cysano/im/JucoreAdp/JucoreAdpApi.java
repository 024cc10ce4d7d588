package ws.cysano.im.JucoreAdp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URLDecoder;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callforward.CallMessageEncoder;
import records.ChainRecord;
import records.CountedRecord;
import records.ExtendedShortRecord;
import records.SmallRecord;
import records.StringRecord;
import records.WideExtendedRecord;

import ws.cysano.im.JucoreAdp.BriveTo.IBriveToCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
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
import ws.cysano.im.JucoreAdp.Types.DataStructs.CloudPackage;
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
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetVirtualProductResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetSMSGatewayResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SMSGatewayItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CallRecordInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPGSInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SIPProviderInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;

/**
 * Stand-in for the native core library ("Jucore", which the product reaches through JNI) and for
 * the product's servers behind it; neither can be had. This is the library's Java face, with the
 * methods that the instances of ws.cysano.im.JucoreAdp call. What the library does on the device
 * is done here in Java: digests and ciphers, the device id, the byte serializer, the log, voice
 * clip files, and the phone-number parsing, which hands on to libphonenumber. What it asks of the
 * servers goes to JucoreServer, an in-process replacement shared by every device in the process:
 * accounts (register, activate, login, deactivate, linking a phone number), profiles and head
 * images, friends, groups, messages to users and groups, content objects, the super password and
 * the bound e-mail, cloud files (backups) by space and key, private numbers, and voice sessions
 * (who is in them: no audio flows). Answers come back through the callbacks registered with
 * Jucore, on the server's own thread. One JucoreAdpApi is one device; Jucore holds the app's,
 * and a test may make more, each with its own callbacks.
 * <p>
 * No payments are taken: purchases answer unpaid (60401; a card purchase: declined, 3), and a private number is bought only
 * from a balance that a test's own call (JucoreServer.credit) paid in. No mail leaves the
 * machine: mails are written to the outbox in the data directory, and a linked e-mail counts as
 * confirmed at once.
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
	/** Counts the downloads opened and closed: a closed download's answers still on their way are dropped. */
	private volatile int downloadSession;
	private ByteBuffer serializer;
	/** How far the serializer has written, wherever a seek has put its position since. */
	private int serializerEnd;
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
			case JucoreServer.ERR_CARD_DECLINED: return "card declined: no payments are taken here";
			case JucoreServer.ERR_WRONG_PASSWORD: return "wrong password";
			case JucoreServer.ERR_LOCKED: return "locked after too many wrong tries";
			case JucoreServer.ERR_WRONG_ANSWER: return "wrong security answer";
			case JucoreServer.ERR_ANSWERS_LOCKED: return "security answers locked after too many wrong tries";
			case JucoreServer.ERR_TAKEN: return "taken";
			case JucoreServer.ERR_EMAIL_TAKEN: return "e-mail linked to another user";
			case JucoreServer.ERR_BAD_EMAIL: return "not an e-mail address";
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
			if (toUserIds[i] == JucoreServer.SMS_GATEWAY) {
				taken |= smsGateway(msgType, meta);
				continue;
			}
			if (toUserIds[i] == JucoreServer.PSTN_GATEWAY) {
				taken |= msgType == 50 && callGateway(meta);
				continue;
			}
			taken |= server.deliver(toUserIds[i],
					incoming(toUserIds[i], msgId, msgType, msgSubType, contentLen, content, metaLen, meta, flag));
		}
		if (taken) {
			server.post(() -> messageCallback().OnMessageDeliverAckConfirm(msgId));
		}
		return taken;
	}

	/**
	 * The SMS gateway between the numbers that this server serves: a text (type 50, code 560) from
	 * one of this user's numbers goes to the holder of the number it is for (type 253, code 561,
	 * the text encrypted with the holder's key), and the sender hears its status (type 50, code
	 * 562, naming the message): delivered (0), or failed (3) for a number that nobody here holds.
	 */
	private boolean smsGateway(int msgType, byte[] meta) {
		ByteBuffer in;
		try {
			JSONObject json = new JSONObject(new String(meta, StandardCharsets.UTF_8));
			if (msgType != 50 || json.optInt("k1") != 560) {
				return false;
			}
			in = ByteBuffer.wrap(Base64.decode(json.getString("info"), Base64.NO_WRAP | Base64.URL_SAFE)).order(ByteOrder.LITTLE_ENDIAN);
		} catch (Exception e) {
			return false;
		}
		// the record: 2, its message id, a type, its length, status, provider, then each string after its length
		in.getInt();
		long msgId = in.getLong();
		in.position(in.position() + 1 + 2 + 1 + 4);
		String to = string(in, in.getInt());
		in.get();
		String from = string(in, in.getInt());
		string(in, in.getInt());
		string(in, in.getInt());
		in.getInt();
		string(in, in.getInt());
		in.getInt();
		String text = string(in, in.remaining());
		long[] holder = new long[1];
		JucoreServer.Number target = server.heldNumber(to, holder);
		long[] sender = new long[1];
		JucoreServer.Number mine = server.heldNumber(from, sender);
		boolean sent = target != null && mine != null && sender[0] == userId && !JucoreServer.blocks(target, mine.phoneNumber);
		if (sent) {
			byte[] body = new byte[16];
			new SecureRandom().nextBytes(body);
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(server.smsKey(holder[0]), "AES"), new IvParameterSpec(body));
				byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
				body = Arrays.copyOf(body, 16 + sealed.length);
				System.arraycopy(sealed, 0, body, 16, sealed.length);
			} catch (Exception e) {
				return false;
			}
			byte[] content = Base64.encode(body, Base64.NO_WRAP | Base64.URL_SAFE);
			// 2, no expiry, a type, a length, the sender's number and the holder's, version, provider, quota 0, no token
			byte[] fromNumber = mine.phoneNumber.getBytes(StandardCharsets.UTF_8);
			byte[] toNumber = target.phoneNumber.getBytes(StandardCharsets.UTF_8);
			ByteBuffer out = ByteBuffer.allocate(4 + 8 + 1 + 2 + 4 + fromNumber.length + 4 + toNumber.length + 2 + 4 + 4).order(ByteOrder.LITTLE_ENDIAN);
			out.putInt(2).putLong(0L).put((byte) 1).putShort((short) out.capacity());
			out.putInt(fromNumber.length).put(fromNumber).putInt(toNumber.length).put(toNumber).put((byte) 1).put((byte) 0).putInt(0).putInt(0);
			IncomingMessage m = incoming(holder[0], AllocMessageID(), 253, 0, content.length, content, 0, null, 0L);
			m.fromUser.userID = JucoreServer.SMS_GATEWAY;
			m.msg.pUTF8_Meta = smsMeta(561, out.array());
			m.msg.msgMetaLen = m.msg.pUTF8_Meta.length;
			server.deliver(holder[0], m);
		}
		// 562, a sequence, a type, a length, the message id, a count, the status
		ByteBuffer status = ByteBuffer.allocate(4 + 8 + 1 + 2 + 8 + 4 + 1).order(ByteOrder.LITTLE_ENDIAN);
		status.putInt(562).putLong(0L).put((byte) 1).putShort((short) status.capacity()).putLong(msgId).putInt(1).put((byte) (sent ? 0 : 3));
		IncomingMessage reply = incoming(userId, AllocMessageID(), 50, 0, 0, null, 0, null, 0L);
		reply.fromUser.userID = JucoreServer.SMS_GATEWAY;
		reply.msg.pUTF8_Meta = smsMeta(562, status.array());
		reply.msg.msgMetaLen = reply.msg.pUTF8_Meta.length;
		return server.deliver(userId, reply);
	}

	/**
	 * The call gateway between the numbers that this server serves (messages of type 50 to
	 * PSTN_GATEWAY, each a record after its message id, big-endian, under "k1" in the meta): the
	 * caller's request (512) is answered (513) with the gateway as the far end, or refused (an error code)
	 * when the holder blocks the caller's number or takes calls only from others; the caller's invite (8) into its session rings the
	 * holder (252, naming both numbers and the session); the holder's answer (8, kind 4) or refusal
	 * (kind 5) goes to the caller (8 kind 4 and 514, or 515), and the end of the call (8, mode 7)
	 * from either side goes to the other (515, or 250 while it still rings).
	 */
	private boolean callGateway(byte[] meta) {
		int code;
		ByteBuffer in;
		try {
			JSONObject json = new JSONObject(new String(meta, StandardCharsets.UTF_8));
			code = json.getInt("k1");
			in = ByteBuffer.wrap(Base64.decode(json.getString("info"), Base64.NO_WRAP | Base64.URL_SAFE));
		} catch (Exception e) {
			return false;
		}
		JucoreServer.PstnCall call = null;
		JucoreServer.Number holds;
		synchronized (server) {
			for (JucoreServer.PstnCall c : server.pstnCalls.values()) {
				if (c.caller == userId || c.holder == userId && c.session != 0) {
					call = c;
				}
			}
			if (call == null || code != 512 && code != 8) {
				return call != null;
			}
			holds = server.heldNumber(call.to, new long[1]);
		}
		long other = call.caller == userId ? call.holder : call.caller;
		if (code == 512) {
			boolean refused = holds == null || JucoreServer.blocks(holds, call.from);
			SmallRecord r = new SmallRecord();
			r.number = refused ? JucoreServer.ERR_BAD_REQUEST : 0;
			r.start = JucoreServer.PSTN_GATEWAY;
			r.end = call.transactionId;
			if (refused) {
				endCall(call);
			}
			return callMessage(userId, 50, 513, r, 0L);
		}
		if (call.caller == userId && call.session == 0 && in.remaining() > 26) {
			// the invite: its session (after the message id, a short and a long)
			call.session = in.getLong(18);
			WideExtendedRecord ring = new WideExtendedRecord();
			ring.flag = 2;
			ring.cursor = Long.parseLong(call.to);
			ring.stamp = Long.parseLong(call.from);
			ring.start = call.session;
			ring.offset = AllocMessageID();
			ring.window = JucoreServer.PSTN_GATEWAY;
			ring.size = userId;
			return callMessage(call.holder, 252, 8, ring, 0L);
		}
		// the other records: a message id, a short, an int, a byte, a long, then end, mode and start
		long session = in.getLong(23);
		int mode = in.get(31);
		if (in.remaining() > 44 && call.holder == userId && in.getShort(44) == 4) {
			if (call.answered) {
				return true;
			}
			call.answered = true;
			ExtendedShortRecord answer = new ExtendedShortRecord();
			answer.kind = 4;
			answer.end = session;
			answer.offset = AllocMessageID();
			StringRecord established = new StringRecord();
			established.id = session;
			return callMessage(other, 50, 8, answer, 0L) && callMessage(other, 50, 514, established, 0L);
		}
		endCall(call);
		if (mode == 7 && !call.answered && call.caller == userId) {
			ChainRecord cancel = new ChainRecord();
			cancel.start = in.getLong(32);
			cancel.stamp = Long.parseLong(call.to);
			cancel.span = Long.parseLong(call.from);
			return callMessage(other, 250, 8, cancel, 0L);
		}
		CountedRecord end = new CountedRecord();
		end.start = mode == 7 ? in.getLong(32) : session;
		return callMessage(other, 50, 515, end, 0L);
	}

	private void endCall(JucoreServer.PstnCall call) {
		synchronized (server) {
			server.pstnCalls.remove(call.caller);
		}
	}

	/** A message from the call gateway to a user: the record under the code, as the app's call messages carry it. */
	private boolean callMessage(long toUserId, int msgType, int code, Object record, long flag) {
		JSONObject json = new JSONObject();
		try {
			json.put("k1", code);
			json.put("info", new CallMessageEncoder().encode(record, AllocMessageID()));
		} catch (JSONException e) {
			return false;
		}
		byte[] meta = json.toString().getBytes(StandardCharsets.UTF_8);
		IncomingMessage m = incoming(toUserId, AllocMessageID(), msgType, 0, 0, null, meta.length, meta, flag);
		m.fromUser.userID = JucoreServer.PSTN_GATEWAY;
		return server.deliver(toUserId, m);
	}

	/**
	 * The numbers of a filter setting's list (the block list, or the white list whose entries hold
	 * theirs under "number"), each sealed under this device's key 1 as the app seals them; null
	 * when its flag is not 1 or the setting can't be read.
	 */
	private List<String> numberList(String filterSetting, String flag, String key) {
		List<String> numbers = new java.util.ArrayList<>();
		try {
			JSONObject json = new JSONObject(filterSetting);
			if (json.getInt(flag) != 1) {
				return null;
			}
			JSONArray list = json.getJSONArray(key);
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.optJSONObject(i);
				byte[] sealed = Base64.decode(entry != null ? entry.getString("number") : list.getString(i), Base64.NO_WRAP | Base64.URL_SAFE);
				numbers.add(new String(cbc(Cipher.DECRYPT_MODE, Arrays.copyOfRange(sealed, 16, sealed.length), GetTmpKey(1), sealed), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// a list that can't be read blocks nobody and lets everyone through
			return null;
		}
		return numbers;
	}

	private static String string(ByteBuffer in, int length) {
		byte[] bytes = new byte[Math.max(0, Math.min(length, in.remaining()))];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static byte[] smsMeta(int code, byte[] record) {
		JSONObject json = new JSONObject();
		try {
			json.put("k1", code);
			json.put("info", Base64.encodeToString(record, Base64.NO_WRAP | Base64.URL_SAFE));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString().getBytes(StandardCharsets.UTF_8);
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
		if (cmd == null || cmd.wholephoneNum == null || cmd.wholephoneNum.isEmpty()) {
			return false;
		}
		return RegisterDevice(cmdCookie, commandTag, cmd);
	}

	/** Registers the device, with the phone number when the command has one; a device without one gets an account of its own. */
	public boolean RegisterDevice(long cmdCookie, int commandTag, RegisterCmd cmd) {
		if (!connected || cmd == null) {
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
			// the device is the account's from now on, as the core keeps the id it was activated for
			userId = account.userId;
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
		byte[] smsKey = account == null ? null : server.smsKey(account.userId);
		server.post(() -> {
			if (smsKey != null && briveToCallback() != null) {
				briveToCallback().SetVirtuanNumberSMSKey(smsKey); // the key of the texts that the SMS gateway hands on
			}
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
		r.restDeviceCount = left + 1; // as the app reads it (AccountDeactivator): the devices the account had, this one included; 0 when it had none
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
		// an account without a phone number answers with no list, as the app's callback reads it
		server.post(() -> instCallback().OnQueryRegistedPhoneNumberResponse(cmdCookie, commandTag, 0, countryCode, numbers.isEmpty() ? null : numbers));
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
			p.profileVersionCode = me.profile.profileVersionCode + 1; // one on the low half, the profile's
			me.profile = p;
			r.LatestProfileVerCode = p.profileVersionCode;
			friendListsChanged(me);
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

	/**
	 * The user's profile or portrait changed: his friends' lists, which carry his name and version
	 * code, change with it, so that their next version sync downloads them.
	 */
	private void friendListsChanged(JucoreServer.Account me) {
		for (long friend : me.friends) {
			server.account(friend).friendListVersion++;
		}
	}

	private boolean setHeadImage(long cmdCookie, int commandTag, String base64Image, boolean delete) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Account me = server.account(userId);
		UpdateProfileResponse r = new UpdateProfileResponse();
		synchronized (server) {
			me.headImage = base64Image;
			me.profile.profileVersionCode += JucoreServer.HEAD_IMAGE_VERSION;
			r.LatestProfileVerCode = me.profile.profileVersionCode;
			friendListsChanged(me);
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

	/**
	 * Which of the uploaded address-book numbers belong to users, each found number with its user;
	 * users who block search, and this user, are not found.
	 */
	public boolean QuerySystemContacts(long cmdCookie, int commandTag, Vector<String> phoneNumbers) {
		if (!loggedIn()) {
			return false;
		}
		QuerySystemContactsResponse r = new QuerySystemContactsResponse();
		r.matchedNumbers = new Vector<>();
		r.userList = new Vector<>();
		synchronized (server) {
			for (String number : phoneNumbers) {
				JucoreServer.Account a = server.find(number);
				if (a != null && !a.blockSearch && a.userId != userId) {
					UserItem item = new UserItem();
					item.userId = a.userId;
					item.publicUserID = a.publicUserId;
					item.displayName = a.profile.fullName;
					r.matchedNumbers.add(number);
					r.userList.add(item);
				}
			}
		}
		r.errCode = JucoreServer.OK;
		r.errReason = reason(r.errCode);
		server.post(() -> instCallback().OnQuerySystemContactsResponse(cmdCookie, commandTag, r));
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

	/**
	 * Puts each user who exists on this user's friend list. A friendship is both users' adding
	 * each other: the one who asks adds the other with the request, the other on accepting.
	 */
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
				} else if (server.account(userIds[i]) != null) {
					deleted.add(userIds[i]); // the friend removed this user first: gone for both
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
		r.groupID = groupId;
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

	/**
	 * Which of the products (comma separated) the user holds, as the REST answer the app reads
	 * (tag 1 a friend, 3 oneself): status 1 for a product among the user's running plans, else 0.
	 */
	public boolean QueryFriendProductPurchased(long cmdCookie, int commandTag, long appId, long friendUserId, String productId) {
		if (!loggedIn() || productId == null) {
			return false;
		}
		JSONArray products = new JSONArray();
		Set<String> held = new java.util.HashSet<>();
		for (JucoreServer.CloudPlan p : server.cloudPlans(friendUserId, true)) {
			held.add(p.unifiedProductId);
		}
		for (String id : productId.split(",")) {
			products.put(new JSONObject(Map.of("productId", id, "status", held.contains(id) ? 1 : 0)));
		}
		restAnswer(cmdCookie, commandTag, server.account(friendUserId) == null ? json(JucoreServer.ERR_NO_SUCH_USER)
				: json(JucoreServer.OK, "svrSign", "", "TrackCode", 0L, "products", products));
		return true;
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
		r.errCode = JucoreServer.ERR_CARD_DECLINED;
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

	/**
	 * Sends the message to every other member of the group, whether the sender is still in it or
	 * not: the app tells the group that it left once the server has let it go.
	 */
	public boolean SendMsgToGroup(long groupId, int groupType, int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		if (!loggedIn()) {
			return false;
		}
		JucoreServer.Group g = server.group(groupId);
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
			server.post(() -> uploadCallback().OnCreateObject(JucoreServer.ERR_NOT_LOGGED_IN, 0L)); // the uploader tries again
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
		downloadSession++;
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
		int session = downloadSession;
		server.post(() -> {
			if (session == downloadSession) {
				downloadCallback().OnStartDownload(0, Math.min(downloadedSize, total), total);
			}
		});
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
		int session = downloadSession;
		server.post(() -> {
			if (session == downloadSession) {
				downloadCallback().OnDataDownload(offset, block, block.length);
			}
		});
		return true;
	}

	public boolean CloseDownload() {
		downloadObject = -1L;
		downloadSession++;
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

	// ---- BriveToInstance: the byte serializer (little-endian; strings as their UTF-8 bytes)

	public synchronized boolean CreateSerializer() {
		serializer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		serializerEnd = 0;
		return true;
	}

	private synchronized boolean put(byte[] bytes) {
		if (serializer == null) {
			return false;
		}
		if (serializer.remaining() < bytes.length) {
			ByteBuffer bigger = ByteBuffer.allocate((serializer.capacity() + bytes.length) * 2).order(ByteOrder.LITTLE_ENDIAN);
			int pos = serializer.position();
			bigger.put(serializer.array(), 0, serializerEnd);
			bigger.position(pos);
			serializer = bigger;
		}
		serializer.put(bytes);
		serializerEnd = Math.max(serializerEnd, serializer.position());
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
		return serializer == null ? null : Arrays.copyOf(serializer.array(), serializerEnd);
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

	// ---- Linking a phone number to the logged-in user's account

	/** Sends an activation code for the number (to the core's log: no text message goes out). */
	public boolean RegisterPrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, String wholePhoneNumber, int countryCode, int areaCode, int reaskActiveCode) {
		if (!loggedIn() || wholePhoneNumber == null || wholePhoneNumber.isEmpty()) {
			return false;
		}
		JucoreServer.Account holder = server.find(wholePhoneNumber);
		CommonCmdResponse r = common(holder != null && holder.userId != userId ? JucoreServer.ERR_TAKEN : JucoreServer.OK);
		if (r.errCode == JucoreServer.OK) {
			int code = server.register(deviceId(), wholePhoneNumber, countryCode, areaCode, null);
			log("I", TAG, "activation code for " + wholePhoneNumber + ": " + code);
		}
		server.post(() -> instCallback().OnRegisterPrimaryPhoneNumberResponse(cmdCookie, commandTag, 1, r));
		return true;
	}

	/** Checks the code sent for the number; on a match the number is this user's. */
	public boolean ActivatePrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, int confirmCode, String wholePhoneNumber, int countryCode, int areaCode) {
		if (!loggedIn()) {
			return false;
		}
		CommonCmdResponse r = common(server.linkPhone(userId, deviceId(), confirmCode));
		server.post(() -> instCallback().OnActivatePrimaryPhoneNumberResponse(cmdCookie, commandTag, r));
		return true;
	}

	// ---- E-mail: bound to the account; mails go to the outbox in the data directory

	private JucoreServer.Account me() {
		return loggedIn() ? server.account(userId) : null;
	}

	/** Binds the e-mail to this user's account, unless another account has it. */
	private int bindEmail(JucoreServer.Account me, String email) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return JucoreServer.ERR_BAD_EMAIL;
		}
		JucoreServer.Account other = server.byEmailMd5(JucoreServer.md5Hex(email));
		if (other != null && other != me) {
			return JucoreServer.ERR_EMAIL_TAKEN;
		}
		synchronized (server) {
			me.email = email;
		}
		server.changed();
		// No mail can go out, so the link needs no confirming: the mail that would ask for it is kept.
		outbox(email, "Your e-mail is linked", "This e-mail is now linked to user " + me.publicUserId + ".");
		return JucoreServer.OK;
	}

	/** Writes the mail to <dataDir>/outbox, as no mail leaves this machine. */
	private boolean outbox(String to, String subject, String content) {
		if (to == null || to.isEmpty()) {
			return false;
		}
		File dir = new File(dataDir == null ? System.getProperty("java.io.tmpdir") : dataDir, "outbox");
		dir.mkdirs();
		File mail = new File(dir, System.currentTimeMillis() + "-" + random.nextInt(1000) + ".eml");
		try (FileWriter w = new FileWriter(mail)) {
			w.write("To: " + to + "\nSubject: " + subject + "\n\n" + (content == null ? "" : content) + "\n");
			return true;
		} catch (IOException e) {
			log("E", TAG, "outbox: " + e);
			return false;
		}
	}

	public boolean LinkEmailAccount(long cmdCookie, int commandTag, String email, String pinCode, int countryCode, int language) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		CommonCmdResponse r = common(bindEmail(me, email));
		server.post(() -> instCallback().OnLinkEmailAccountResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean QueryBindedEmail(long cmdCookie, int commandTag) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		String email;
		synchronized (server) {
			email = me.email;
		}
		CommonCmdResponse r = common(email == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK);
		server.post(() -> instCallback().OnQueryBindedEmailResponse(cmdCookie, commandTag, email, r));
		return true;
	}

	public boolean UnregisterEmail(long cmdCookie, int commandTag, String email) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		int err;
		synchronized (server) {
			err = me.email != null && me.email.equalsIgnoreCase(email) ? JucoreServer.OK : JucoreServer.ERR_BAD_REQUEST;
			if (err == JucoreServer.OK) {
				me.email = null;
			}
		}
		server.changed();
		CommonCmdResponse r = common(err);
		server.post(() -> instCallback().OnUnregisterEmailResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean SendEmail(long cmdCookie, int commandTag, String email, String subject, String content, String mailType, String attachmentName, String attachmentBase64) {
		if (!connected) {
			return false;
		}
		String body = content + (attachmentBase64 == null ? "" : "\n\n[" + attachmentName + "]\n" + attachmentBase64);
		CommonCmdResponse r = common(outbox(email, subject, body) ? JucoreServer.OK : JucoreServer.ERR_BAD_REQUEST);
		server.post(() -> instCallback().OnSendEmailResponse(cmdCookie, commandTag, r));
		return true;
	}

	public boolean NotifyPasswordWrongAlertByEmail(long cmdCookie, int commandTag, String email, String password, String time, String locationUrl, String mailType, String attachmentName, String attachmentBase64, String device, int inChina) {
		String content = "A wrong password (" + password + ") was typed on " + device + " at " + time
				+ (locationUrl == null ? "" : ", near " + locationUrl) + ".";
		return SendEmail(cmdCookie, commandTag, email, "Wrong password typed", content, mailType, attachmentName, attachmentBase64);
	}

	/** The app password kept on the account: the old one must match the one kept, if any. */
	public boolean ChangeAppPassword(long cmdCookie, int commandTag, String oldPassword, String newPassword, long userId, int region, String clientId, String deviceToken) {
		JucoreServer.Account me = me();
		if (me == null || newPassword == null) {
			return false;
		}
		int err;
		synchronized (server) {
			err = me.appPassword == null || me.appPassword.equals(oldPassword) ? JucoreServer.OK : JucoreServer.ERR_WRONG_PASSWORD;
			if (err == JucoreServer.OK) {
				me.appPassword = newPassword;
			}
		}
		server.changed();
		CommonCmdResponse r = common(err);
		server.post(() -> instCallback().OnChangeAppPasswordResponse(cmdCookie, commandTag, r));
		return true;
	}

	/** The servers' settings: no free trials here; the client settings of JucoreServer.CLIENT_CONFIG. */
	public boolean GetConfigPropertyList(long cmdCookie, int commandTag, String configName) {
		if (!connected) {
			return false;
		}
		CommonCmdResponse r = common(JucoreServer.OK);
		r.configExtend = JucoreServer.CLIENT_CONFIG;
		server.post(() -> instCallback().OnGetConfigPropertyListResponse(cmdCookie, commandTag, configName, 1, r));
		return true;
	}

	// ---- Super password and the REST calls: answers are JSON, through OnCommonRestCallResponse

	/** {"Result":1, ...} or {"Result":0,"ErrCode":..,"Reason":..}, with the pairs given. */
	private static String json(int errCode, Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			o.put("Result", errCode == JucoreServer.OK ? 1 : 0);
			if (errCode != JucoreServer.OK) {
				o.put("ErrCode", errCode);
				o.put("Reason", reason(errCode));
			}
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				if (pairs[i + 1] != null) {
					o.put((String) pairs[i], pairs[i + 1]);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	private void restAnswer(long cmdCookie, int commandTag, String json) {
		server.post(() -> instCallback().OnCommonRestCallResponse(cmdCookie, commandTag, json, 0));
	}

	/** A super-password answer: on success the account's cookie and space; else the tries left. */
	private static String superJson(int errCode, JucoreServer.Account a, int[] tries) {
		if (errCode == JucoreServer.OK) {
			JucoreServer.SuperPassword sp = a.superPassword;
			return json(errCode, "userId", a.userId, "spaceUrl", sp.spaceUrl == null ? "" : sp.spaceUrl,
					"secureCookie", sp.secureCookie == null ? "" : sp.secureCookie, "lat", degrees(sp.latitude), "lng", degrees(sp.longitude));
		}
		return json(errCode, "leftTryTimes", tries[0], "leftLockTime", tries[1], "gpsHint",
				a != null && a.superPassword != null && a.superPassword.gpsHint != null ? a.superPassword.gpsHint : "");
	}

	private static int degrees(String value) {
		try {
			return value == null || value.isEmpty() ? 0 : (int) Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject jsonObject(String key, Object value) {
		try {
			return new JSONObject().put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Holds the first free number of the country for this user: {"phoneList":[{..}]}. */
	private String randomLock(String countryCode) {
		if (!loggedIn() || countryCode == null || !countryCode.matches("[0-9]{1,3}")) {
			return json(JucoreServer.ERR_BAD_REQUEST);
		}
		for (PrivatePhoneInfoCanApply p : freeNumbers(Integer.parseInt(countryCode), 0, 1, false)) {
			if (server.lockNumber(userId, p.phoneNumber) == JucoreServer.OK) {
				try {
					JSONObject n = new JSONObject().put("phoneNumber", p.phoneNumber).put("areaCode", p.areaCode)
							.put("countryCode", p.countryCode).put("isoCC", p.isoCountryName).put("type", p.phoneType);
					return json(JucoreServer.OK, "phoneList", new JSONArray().put(n));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return json(JucoreServer.ERR_NO_SUCH_USER);
	}

	/** "&key=value&..." (values URL-encoded) or a JSON object, as a map. */
	private static Map<String, String> params(String params) {
		Map<String, String> map = new HashMap<>();
		if (params == null) {
			return map;
		}
		try {
			if (params.trim().startsWith("{")) {
				JSONObject o = new JSONObject(params);
				for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
					String k = it.next();
					map.put(k, o.optString(k));
				}
				return map;
			}
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "params: " + e);
		}
		return map;
	}

	/** The e-mail in a set-up's JSON ({"Email":..}); null when there is none. */
	private static String emailOf(String json) {
		try {
			return json == null || json.isEmpty() || "null".equals(json) ? null : new JSONObject(json).optString("Email", null);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Sets up this user's super password; with an e-mail, that e-mail is bound too. */
	private int setupSuperPassword(String passwordToken, String secureCookie, String secureQAs, String gpsHint,
			String latitude, String longitude, int radius, String email) {
		JucoreServer.Account me = me();
		if (me == null || passwordToken == null || passwordToken.isEmpty()) {
			return JucoreServer.ERR_BAD_REQUEST;
		}
		if (email != null) {
			int err = bindEmail(me, email);
			if (err != JucoreServer.OK) {
				return err;
			}
		}
		synchronized (server) {
			JucoreServer.SuperPassword sp = me.superPassword == null ? new JucoreServer.SuperPassword() : me.superPassword;
			sp.passwordToken = passwordToken;
			sp.secureCookie = secureCookie;
			sp.secureQAs = secureQAs == null || "null".equals(secureQAs) ? sp.secureQAs : secureQAs;
			sp.gpsHint = gpsHint;
			sp.latitude = latitude;
			sp.longitude = longitude;
			sp.radius = radius;
			sp.emailMd5 = me.email == null ? null : JucoreServer.md5Hex(me.email);
			sp.pending = false;
			sp.triesLeft = JucoreServer.PASSWORD_TRIES;
			me.superPassword = sp;
		}
		server.changed();
		return JucoreServer.OK;
	}

	/** Changes this user's super password when the old token matches. */
	private String changeSuperPassword(String oldToken, String newToken, String secureCookie, String secureQAs) {
		JucoreServer.Account me = me();
		int[] tries = new int[2];
		if (me == null || me.superPassword == null || newToken == null) {
			return superJson(JucoreServer.ERR_NO_SUCH_USER, me, tries);
		}
		int err = server.checkPassword(me.superPassword, oldToken, tries);
		if (err == JucoreServer.OK) {
			synchronized (server) {
				me.superPassword.passwordToken = newToken;
				me.superPassword.secureCookie = secureCookie == null ? me.superPassword.secureCookie : secureCookie;
				me.superPassword.secureQAs = secureQAs == null ? me.superPassword.secureQAs : secureQAs;
			}
			server.changed();
		}
		return superJson(err, me, tries);
	}

	/**
	 * The REST calls: the super-password paths and the number centre's locks are served; billing
	 * creates orders and answers unpaid unless the store stand-in holds the test's purchase; the
	 * others (coupons, rates, reports) are not served here and answer so.
	 */
	public boolean CommonRestCall(long userData, int requestType, String params, String path, long extra) {
		if (!connected || path == null) {
			return false;
		}
		Map<String, String> p = params(params);
		String answer;
		switch (path) {
			case "setupPassword":
			case "linkEmail":
				answer = json(setupSuperPassword(p.get("passwordToken"), p.get("secureCookie"), p.get("secureQAs"), p.get("gpsHint"),
						p.get("latitude"), p.get("longitude"), 0, emailOf(p.get("json"))));
				break;
			case "getSecureInfo": // the cookie and space, as GetSuperPasswordSecureInfo answers them
				answer = secureInfo(p.get("emailMd5"), p.get("secureQAs"));
				break;
			case "forgetPassword": // a new super password, as ResetSuperPassword sets it
				answer = resetSuperPassword(p.get("userId") == null ? 0L : Long.parseLong(p.get("userId")), p.get("secureQAs"),
						p.get("passwordToken"), p.get("secureCookie"));
				break;
			case "changePasswordEx":
				answer = changeSuperPassword(p.get("oldPasswordToken"), p.get("passwordToken"), p.get("secureCookie"), null);
				break;
			case "/pstn/share/numberCenter/lockNumber":
				answer = json(loggedIn() ? server.lockNumber(userId, p.get("phoneNumber")) : JucoreServer.ERR_NOT_LOGGED_IN);
				break;
			case "/pstn/share/numberCenter/randomLockNumber":
				answer = randomLock(p.get("countryCode"));
				break;
			case "/pstn/share/requestTrialNumberInfo":
				answer = loggedIn() ? json(JucoreServer.OK, "freeChance", server.freeChance(deviceId())) : json(JucoreServer.ERR_NOT_LOGGED_IN);
				break;
			case "/pstn/getNumberRecycleBufferTime":
				answer = json(JucoreServer.OK, "data", jsonObject("defaultBufferPeriodDuration", JucoreServer.RECYCLE_SECONDS));
				break;
			case "/dtpay/api/v1/trade/create": // an order that the store's purchase then pays: its payload
				answer = loggedIn() ? json(JucoreServer.OK, "success", true, "data", jsonObject("developerPayload", "order-" + userId + "-" + (++orders)))
						: json(JucoreServer.ERR_NOT_LOGGED_IN, "success", false, "code", JucoreServer.ERR_NOT_LOGGED_IN, "msg", reason(JucoreServer.ERR_NOT_LOGGED_IN));
				break;
			default:
				com.android.billingclient.api.Purchase paid = "/billing/gpiab/verifyPurchaseData".equals(path)
						|| "/billing/gpiab/deliver".equals(path) || "/dtpay/api/v1/trade/verify".equals(path)
						? paidPurchase(!path.endsWith("verifyPurchaseData")) : null;
				if (paid != null) {
					answer = json(JucoreServer.OK, "success", true, "developerPayload", paid.getDeveloperPayload(),
							"purchase", jsonObject("developerPayload", paid.getDeveloperPayload()), "data", jsonObject("developerPayload", paid.getDeveloperPayload()));
				} else if (path.contains("billing") || path.contains("pay")) {
					answer = json(JucoreServer.ERR_NOT_PAID, "success", false, "code", JucoreServer.ERR_NOT_PAID, "msg", reason(JucoreServer.ERR_NOT_PAID));
				} else {
					answer = json(JucoreServer.ERR_BAD_REQUEST, "success", false, "code", JucoreServer.ERR_BAD_REQUEST, "msg", "not served: " + path);
				}
		}
		restAnswer(userData, requestType, answer);
		return true;
	}

	/** Orders created so far, which number the next one. */
	private int orders;

	/** Purchase tokens already delivered to an account. */
	private final Set<String> deliveredPurchases = new java.util.HashSet<>();

	/**
	 * The receipt the app sends is sealed with the product's key, which this replacement lacks, so
	 * a purchase is verified against the billing stand-in: one that a test's own call paid for and
	 * that no delivery has used yet. Delivering it uses it up and, for a subscription, starts the
	 * account's plan for its product: a calling plan's days for a number, else a cloud plan for a
	 * week, a month or a year as the product's name says.
	 */
	private com.android.billingclient.api.Purchase paidPurchase(boolean deliver) {
		if (!loggedIn()) {
			return null;
		}
		synchronized (deliveredPurchases) {
			for (com.android.billingclient.api.Purchase p : com.android.billingclient.api.BillingClient.paidPurchases()) {
				if (deliveredPurchases.contains(p.getPurchaseToken())) {
					continue;
				}
				if (deliver) {
					deliveredPurchases.add(p.getPurchaseToken());
					for (String product : p.isAutoRenewing() ? p.getProducts() : new Vector<String>()) {
						if (!sellCallingPlan(product)) {
							server.grantCloudPlan(userId, product, product.contains("year") ? 365 : product.contains("week") ? 7 : 30);
						}
					}
				}
				return p;
			}
		}
		return null;
	}

	/** The price (USD) of a calling plan that the number centre sells, at which the store stand-in offers it; 0 for another product. */
	public static float callingPlanPrice(String product) {
		Object[] plan = JucoreServer.callingPlan(product);
		return plan == null ? 0f : (Float) plan[1];
	}

	/** A calling plan bought in the store goes onto the number being bought or held (JucoreServer.sellPlan); false for another product. */
	private boolean sellCallingPlan(String product) {
		Object[] plan = JucoreServer.callingPlan(product);
		if (plan == null) {
			return false;
		}
		String locked = server.lockedBy(userId);
		Phonenumber.PhoneNumber n = locked == null ? null : parse(0, "+" + locked);
		server.sellPlan(userId, locked, n == null ? 0 : n.getCountryCode(), n == null ? 0 : areaCodeOf(n), plan);
		return true;
	}

	public boolean SetupSuperPassword(long cmdCookie, int commandTag, SetupSuperPasswordCmd cmd, long userId) {
		if (!loggedIn() || cmd == null) {
			return false;
		}
		restAnswer(cmdCookie, commandTag, json(setupSuperPassword(cmd.passwordToken, cmd.secureCookie, cmd.secureQAs, cmd.gpsHint,
				cmd.latitude, cmd.longitude, cmd.radius, emailOf(cmd.json))));
		return true;
	}

	public boolean ChangeSuperPassword(long cmdCookie, int commandTag, ChangeSuperPasswordCmd cmd, long userId) {
		if (!loggedIn() || cmd == null) {
			return false;
		}
		restAnswer(cmdCookie, commandTag, changeSuperPassword(cmd.oldPasswordToken, cmd.passwordToken, cmd.secureCookie, cmd.secureQAs));
		return true;
	}

	/** A new super password for the user whose security answers match those kept. */
	public boolean ResetSuperPassword(long cmdCookie, int commandTag, ResetSuperPasswordCmd cmd, long userId) {
		if (!connected || cmd == null) {
			return false;
		}
		restAnswer(cmdCookie, commandTag, resetSuperPassword(cmd.userId, cmd.secureQAs, cmd.passwordToken, cmd.secureCookie));
		return true;
	}

	private String resetSuperPassword(long forUserId, String secureQAs, String passwordToken, String secureCookie) {
		JucoreServer.Account a = server.account(forUserId != 0L ? forUserId : this.userId);
		int[] tries = new int[2];
		int err;
		synchronized (server) {
			JucoreServer.SuperPassword sp = a == null ? null : a.superPassword;
			err = sp == null ? JucoreServer.ERR_NO_SUCH_USER
					: sp.secureQAs != null && sp.secureQAs.equals(secureQAs) && passwordToken != null ? JucoreServer.OK
					: JucoreServer.ERR_WRONG_PASSWORD;
			if (err == JucoreServer.OK) {
				sp.passwordToken = passwordToken;
				sp.secureCookie = secureCookie;
				sp.triesLeft = JucoreServer.PASSWORD_TRIES;
				sp.lockedUntil = 0L;
			}
		}
		server.changed();
		return superJson(err, a, tries);
	}

	/** Drops a set-up of this user's super password that was not finished. */
	public boolean CancelSetupSuperPassword(long cmdCookie, int commandTag, String deviceId, long timestamp) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		synchronized (server) {
			if (me.superPassword != null && me.superPassword.pending) {
				me.superPassword = null;
			}
		}
		server.changed();
		restAnswer(cmdCookie, commandTag, json(JucoreServer.OK));
		return true;
	}

	/** Success once this user's super password is set up. */
	public boolean CheckSuperPasswordSetup(long cmdCookie, int commandTag, String loginToken, String deviceId, long userId) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		boolean set;
		synchronized (server) {
			set = me.superPassword != null && !me.superPassword.pending;
		}
		restAnswer(cmdCookie, commandTag, json(set ? JucoreServer.OK : JucoreServer.ERR_NO_SUCH_USER));
		return true;
	}

	/** Confirmed (1) once an e-mail is bound: no mail goes out, so there is no link to wait for. */
	public boolean checkEmailConfirmed(long cmdCookie, int commandTag, String deviceId, long timestamp) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		boolean bound;
		synchronized (server) {
			bound = me.email != null;
		}
		restAnswer(cmdCookie, commandTag, json(JucoreServer.OK, "confirmed", bound ? 1 : 0, "expired", 0));
		return true;
	}

	/** The cookie and space of the user whose e-mail and security answers these are. */
	public boolean GetSuperPasswordSecureInfo(long cmdCookie, int commandTag, String emailMd5, String latitude, String longitude, String secureQAs, long userId) {
		if (!connected) {
			return false;
		}
		restAnswer(cmdCookie, commandTag, secureInfo(emailMd5, secureQAs));
		return true;
	}

	/** The right answers start the tries over; a wrong one leaves one fewer, and the last locks the answers. */
	private String secureInfo(String emailMd5, String secureQAs) {
		JucoreServer.Account a = server.byEmailMd5(emailMd5);
		int[] tries = new int[2];
		int err;
		synchronized (server) {
			JucoreServer.SuperPassword sp = a == null ? null : a.superPassword;
			long now = System.currentTimeMillis();
			if (sp == null) {
				err = JucoreServer.ERR_NO_SUCH_USER;
			} else if (sp.answersLockedUntil > now) {
				tries[1] = (int) ((sp.answersLockedUntil - now + 999L) / 1000L);
				err = JucoreServer.ERR_ANSWERS_LOCKED;
			} else if (sp.secureQAs != null && sp.secureQAs.equals(secureQAs)) {
				sp.answerTriesLeft = JucoreServer.PASSWORD_TRIES;
				err = JucoreServer.OK;
			} else if (--sp.answerTriesLeft > 0) {
				tries[0] = sp.answerTriesLeft;
				err = JucoreServer.ERR_WRONG_ANSWER;
			} else {
				sp.answerTriesLeft = JucoreServer.PASSWORD_TRIES;
				sp.answersLockedUntil = now + JucoreServer.LOCK_HOURS * 3600000L;
				tries[1] = JucoreServer.LOCK_HOURS * 3600;
				err = JucoreServer.ERR_ANSWERS_LOCKED;
			}
		}
		server.changed();
		return superJson(err, a, tries);
	}

	/** Success when the place lies within the radius (1 km when none was set) of the one kept. */
	public boolean checkLocation(long cmdCookie, int commandTag, String emailMd5, String latitude, String longitude, long userId) {
		if (!connected) {
			return false;
		}
		JucoreServer.Account a = server.byEmailMd5(emailMd5);
		int err = JucoreServer.ERR_NO_SUCH_USER;
		synchronized (server) {
			JucoreServer.SuperPassword sp = a == null ? null : a.superPassword;
			if (sp != null && sp.latitude != null && sp.longitude != null) {
				try {
					double lat1 = Math.toRadians(Double.parseDouble(sp.latitude));
					double lat2 = Math.toRadians(Double.parseDouble(latitude));
					double dLng = Math.toRadians(Double.parseDouble(longitude) - Double.parseDouble(sp.longitude));
					double metres = 6371000.0 * Math.acos(Math.min(1.0, Math.sin(lat1) * Math.sin(lat2)
							+ Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLng)));
					err = metres <= (sp.radius > 0 ? sp.radius : 1000) ? JucoreServer.OK : JucoreServer.ERR_WRONG_PASSWORD;
				} catch (RuntimeException e) {
					err = JucoreServer.ERR_BAD_REQUEST;
				}
			}
		}
		restAnswer(cmdCookie, commandTag, json(err));
		return true;
	}

	/** The questions ("q") of the security answers kept for the e-mail, and the place hint. */
	public boolean getSecretQuestions(long cmdCookie, int commandTag, String emailMd5, long userId) {
		if (!connected) {
			return false;
		}
		JucoreServer.Account a = server.byEmailMd5(emailMd5);
		String answer;
		synchronized (server) {
			JucoreServer.SuperPassword sp = a == null ? null : a.superPassword;
			if (sp == null) {
				answer = json(JucoreServer.ERR_NO_SUCH_USER);
			} else {
				JSONArray questions = new JSONArray();
				try {
					JSONArray qas = new JSONArray(sp.secureQAs == null ? "[]" : sp.secureQAs);
					for (int i = 0; i < qas.length(); i++) {
						questions.put(qas.getJSONObject(i).optString("q"));
					}
				} catch (JSONException e) {
					log("E", TAG, "secure QAs: " + e);
				}
				answer = json(JucoreServer.OK, "Questions", questions, "gpsHint", sp.gpsHint == null ? "" : sp.gpsHint);
			}
		}
		restAnswer(cmdCookie, commandTag, answer);
		return true;
	}

	/** The cloud space and cookie of the user of the e-mail, or of this user. */
	public boolean getSpaceUrl(long cmdCookie, int commandTag, String emailHash, String token, long userId) {
		if (!connected) {
			return false;
		}
		JucoreServer.Account a = server.byEmailMd5(emailHash);
		if (a == null) {
			a = me();
		}
		int[] tries = new int[2];
		restAnswer(cmdCookie, commandTag, superJson(a == null || a.superPassword == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK, a, tries));
		return true;
	}

	/** Keeps the cloud space of this user's backups, so that another device may find it. */
	public boolean setSpaceUrl(long cmdCookie, int commandTag, String emailHash, String token, String spaceUrl, long userId) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		synchronized (server) {
			if (me.superPassword == null) {
				me.superPassword = new JucoreServer.SuperPassword();
			}
			me.superPassword.spaceUrl = spaceUrl;
		}
		server.changed();
		restAnswer(cmdCookie, commandTag, json(spaceUrl == null || spaceUrl.isEmpty() ? JucoreServer.ERR_BAD_REQUEST : JucoreServer.OK));
		return true;
	}

	/** Keeps the cookie that unlocks this user's cloud keys. */
	public boolean setSecureCookie(long cmdCookie, int commandTag, String cookieMd5, String region, String cloudKey, long userId) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		synchronized (server) {
			if (me.superPassword == null) {
				me.superPassword = new JucoreServer.SuperPassword();
			}
			me.superPassword.secureCookie = cloudKey;
		}
		server.changed();
		restAnswer(cmdCookie, commandTag, json(cloudKey == null || cloudKey.isEmpty() ? JucoreServer.ERR_BAD_REQUEST : JucoreServer.OK));
		return true;
	}

	/** Checks the e-mail's super password (its token); on a match, the account's cookie and space. */
	public boolean VeryfyEmailAccount(long cmdCookie, int commandTag, String account, String password, long userId) {
		if (!connected) {
			return false;
		}
		JucoreServer.Account a = server.byEmailMd5(account);
		int[] tries = new int[2];
		int err = a == null || a.superPassword == null ? JucoreServer.ERR_NO_SUCH_USER : server.checkPassword(a.superPassword, password, tries);
		restAnswer(cmdCookie, commandTag, superJson(err, a, tries));
		return true;
	}

	/** The user's cloud packages: none are bought, so none are left to remove. */
	public boolean removeAllCloudPackage(long cmdCookie, int commandTag, long userId) {
		if (!loggedIn()) {
			return false;
		}
		restAnswer(cmdCookie, commandTag, json(JucoreServer.OK));
		return true;
	}

	/** A call plan is bought: unpaid. */
	public boolean ExtendCallPlan(long cmdCookie, int commandTag, long oldPlanId, long newPlanId) {
		if (!loggedIn()) {
			return false;
		}
		restAnswer(cmdCookie, commandTag, json(JucoreServer.ERR_NOT_PAID));
		return true;
	}

	// ---- BriveToInstance: private numbers

	private static PrivatePhoneItemOfMine item(JucoreServer.Number n) {
		PrivatePhoneItemOfMine p = new PrivatePhoneItemOfMine();
		p.phoneNumber = n.phoneNumber;
		p.countryCode = n.countryCode;
		p.areaCode = n.areaCode;
		p.type = n.phoneType;
		p.displayName = n.displayName;
		p.primaryFlag = n.primary;
		p.gainTime = n.gainTime;
		p.expireTime = n.expireTime;
		p.forwardNumber = n.forwardNumber;
		p.callForwardFlag = n.callForward;
		p.silentFlag = n.silent;
		p.suspendFlag = n.suspend;
		p.autoSMSReply = n.autoSMSReply;
		p.autoSMSContent = n.autoSMSContent;
		p.useVoicemail = n.useVoicemail;
		p.productId = n.planId;
		return p;
	}

	private JucoreServer.Number myNumber(JucoreServer.Account me, String phoneNumber) {
		for (JucoreServer.Number n : me.numbers) {
			if (n.phoneNumber.equals(phoneNumber)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Up to count numbers of the country and area that nobody holds: valid numbers (after
	 * libphonenumber) of the area, counted up from its lowest subscriber number.
	 */
	private Vector<PrivatePhoneInfoCanApply> freeNumbers(int countryCode, int areaCode, int count, boolean special) {
		Vector<PrivatePhoneInfoCanApply> list = new Vector<>();
		String region = phoneUtil().getRegionCodeForCountryCode(countryCode);
		Phonenumber.PhoneNumber example = phoneUtil().getExampleNumberForType(region, PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE);
		if (example == null) {
			example = phoneUtil().getExampleNumber(region);
		}
		if (example == null) {
			return list;
		}
		String national = phoneUtil().getNationalSignificantNumber(example);
		String area = areaCode > 0 ? String.valueOf(areaCode) : national.substring(0, Math.max(phoneUtil().getLengthOfNationalDestinationCode(example), 0));
		int rest = national.length() - area.length();
		if (rest <= 0) {
			return list;
		}
		long first = (long) Math.pow(10, rest - 1) * 2;
		for (long n = first; list.size() < Math.max(count, 1) && n < first + 100000L; n += special ? 1111L : 1L) {
			String whole = area + n;
			Phonenumber.PhoneNumber candidate = parse(countryCode, "+" + countryCode + whole);
			if (candidate == null || !phoneUtil().isValidNumber(candidate)
					|| server.ownerOfNumber(countryCode + whole) != 0L) {
				continue;
			}
			PrivatePhoneInfoCanApply p = new PrivatePhoneInfoCanApply();
			p.countryCode = countryCode;
			p.areaCode = areaCode > 0 ? areaCode : areaCodeOf(candidate);
			p.phoneNumber = countryCode + whole;
			p.displayName = phoneUtil().format(candidate, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			p.isoCountryName = region;
			p.special = special;
			p.specialNumber = special;
			p.phoneType = 1;
			list.add(p);
		}
		return list;
	}

	/**
	 * The balance paid in, the plans of the numbers held and the cloud plans held (only a test's
	 * own call pays any in or gives any).
	 */
	public boolean GetMyBalance(long cmdCookie, int commandTag) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		MyBalanceInfo balance = new MyBalanceInfo();
		synchronized (server) {
			balance.balance = me.balance;
			balance.primaryBalance = me.balance;
		}
		balance.thePlansList = new Vector<>();
		synchronized (server) {
			me.numbers.forEach(n -> balance.thePlansList.add(plan(me, n)));
		}
		balance.validPackageList = cloudPackages(server.cloudPlans(me.userId, true));
		balance.expiredPackageList = cloudPackages(server.cloudPlans(me.userId, false));
		server.post(() -> briveToCallback().OnGetMyBalanceResponse(cmdCookie, commandTag, JucoreServer.OK, "", balance));
		return true;
	}

	/** The stand-in's test call: this device gets one free chance of a trial number; nothing else gives one. */
	public void grantFreeTrial() {
		server.grantFreeTrial(deviceId());
	}

	/**
	 * The stand-in's test call: this device's user holds the cloud plan for the days, as if the
	 * servers had verified its purchase; nothing else gives one. False when nobody is logged in.
	 */
	public boolean grantCloudPlan(String unifiedProductId, int days) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		server.grantCloudPlan(me.userId, unifiedProductId, days);
		return true;
	}

	/** The stand-in's test call: money paid in for this device's user, as no payments are taken; false when nobody is logged in. */
	public boolean credit(float amount) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		server.credit(me.userId, amount);
		return true;
	}

	/** The plans as the app reads them; null for none, as the app takes the first of a list it is given. */
	private static Vector<CloudPackage> cloudPackages(List<JucoreServer.CloudPlan> plans) {
		if (plans.isEmpty()) {
			return null;
		}
		Vector<CloudPackage> list = new Vector<>();
		for (JucoreServer.CloudPlan p : plans) {
			CloudPackage c = new CloudPackage();
			c.unifiedProductId = p.unifiedProductId;
			c.productId = p.unifiedProductId;
			c.packetName = p.unifiedProductId;
			c.startTime = p.start / 1000L;
			c.endTime = p.end / 1000L;
			c.lifeTime = Math.max(0L, (p.end - System.currentTimeMillis()) / 1000L);
			list.add(c);
		}
		return list;
	}

	/** The private numbers this user holds. */
	public boolean GetTelviVexList(long cmdCookie, int commandTag) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		PrivatePhoneList list = new PrivatePhoneList();
		list.a_phone_list = new Vector<>();
		synchronized (server) {
			for (JucoreServer.Number n : me.numbers) {
				list.a_phone_list.add(item(n));
			}
		}
		server.post(() -> briveToCallback().OnGetTelviVexListResponse(cmdCookie, commandTag, list, JucoreServer.OK, ""));
		return true;
	}

	/** Sets up one of this user's numbers. */
	public boolean TelviVexSetting(long cmdCookie, int commandTag, TelviVexSettingParam param) {
		JucoreServer.Account me = me();
		if (me == null || param == null) {
			return false;
		}
		int err;
		synchronized (server) {
			JucoreServer.Number n = myNumber(me, param.phoneNumber);
			err = n == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK;
			if (n != null) {
				n.displayName = param.displayName;
				n.forwardNumber = param.forwardNumber;
				n.callForward = param.callForwardFlag != 0;
				n.silent = param.silentFlag != 0;
				n.suspend = param.suspendFlag != 0;
				n.autoSMSReply = param.autoSMSReply;
				n.autoSMSContent = param.autoSMSContent;
				n.useVoicemail = param.useVoicemail;
				if (param.filterSetting != null && !param.filterSetting.isEmpty()) {
					n.blocked = numberList(param.filterSetting, "useBlock", "blockNumberList");
					n.allowed = numberList(param.filterSetting, "useWhiteList", "whiteNumberList");
				}
				if (param.primaryFlag != 0) {
					me.numbers.forEach(o -> o.primary = o == n);
				}
			}
		}
		server.changed();
		server.post(() -> briveToCallback().OnTelviVexSettingResponse(cmdCookie, commandTag, err, reason(err)));
		return true;
	}

	/** Buys the number from the balance (unpaid unless a test's own call paid money in), or, for no years, with the device's free chance. */
	public boolean OrderTelviVex(long cmdCookie, int commandTag, OrderTelviVexParam param) {
		if (!loggedIn() || param == null) {
			return false;
		}
		int[] result = new int[1];
		server.order(userId, deviceId(), param.phoneNumber, param.countryCode, param.areaCode, param.phoneType, param.displayName,
				param.primaryFlag != 0, param.payYears, result);
		server.post(() -> briveToCallback().OnOrderTelviVexResponse(cmdCookie, commandTag, new OrderTelviVexResult(), result[0], reason(result[0])));
		return true;
	}

	/** The free numbers of the area, then those of each nearby area code that the app sent. */
	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, Vector<?> nearbyAreaCodes, int provinceFlag) {
		if (!loggedIn()) {
			return false;
		}
		Vector<PrivatePhoneInfoCanApply> phones = freeNumbers(countryCode, areaCode, count, false);
		for (Object code : nearbyAreaCodes == null ? new Vector<>() : nearbyAreaCodes) {
			if (String.valueOf(code).matches("[0-9]{1,9}")) {
				phones.addAll(freeNumbers(countryCode, Integer.parseInt(String.valueOf(code)), count, false));
			}
		}
		server.post(() -> briveToCallback().OnRequestTelviVexResponse(cmdCookie, commandTag, phones,
				phones.isEmpty() ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK, "", server.freeChance(deviceId())));
		return true;
	}

	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, boolean provinceFlag) {
		return RequestTelviVex(cmdCookie, commandTag, countryCode, areaCode, count, null, provinceFlag ? 1 : 0);
	}

	public boolean RequestSpecialNumberList(long cmdCookie, int commandTag, int countryCode, String areaCode, int count) {
		if (!loggedIn()) {
			return false;
		}
		int area = areaCode == null || !areaCode.matches("[0-9]{1,9}") ? 0 : Integer.parseInt(areaCode);
		Vector<PrivatePhoneInfoCanApply> phones = freeNumbers(countryCode, area, count, true);
		server.post(() -> briveToCallback().OnRequestSpecialNumberListResponse(cmdCookie, commandTag, phones,
				phones.isEmpty() ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK, "", server.freeChance(deviceId())));
		return true;
	}

	/** The exchanges (the three digits after the area code) of the area's free numbers. */
	public boolean RequestNXXList(long cmdCookie, int commandTag, int countryCode, int areaCode) {
		if (!loggedIn()) {
			return false;
		}
		Set<Integer> nxx = new java.util.TreeSet<>();
		String prefix = countryCode + String.valueOf(areaCode);
		for (PrivatePhoneInfoCanApply p : freeNumbers(countryCode, areaCode, 20, false)) {
			if (p.phoneNumber.length() >= prefix.length() + 3) {
				nxx.add(Integer.parseInt(p.phoneNumber.substring(prefix.length(), prefix.length() + 3)));
			}
		}
		int[] list = nxx.stream().mapToInt(Integer::intValue).toArray();
		server.post(() -> briveToCallback().OnRequestNXXListResponse(cmdCookie, countryCode, list,
				list.length == 0 ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK, "", areaCode));
		return true;
	}

	/** What is on sale: a private number of the country, by the year, and the calling plans sold with one. */
	public boolean GetVirtualProductList(long cmdCookie, int commandTag, int productType, int countryCode, String isoCountryCode, String appId, String extra) {
		if (!loggedIn()) {
			return false;
		}
		GetVirtualProductResponse r = new GetVirtualProductResponse();
		r.selfProductList = new Vector<>();
		r.multiCountryPlanList = new Vector<>();
		String region = isoCountryCode != null && !isoCountryCode.isEmpty() ? isoCountryCode : phoneUtil().getRegionCodeForCountryCode(countryCode);
		VirtualProduct p = new VirtualProduct();
		p.productId = "number." + region + ".1y";
		p.name = "Private number (" + region + "), 1 year";
		p.enum_virtual_product_type = productType;
		p.isoCountryCode = region;
		p.countryCodeScope = new int[] {countryCode};
		p.price = JucoreServer.NUMBER_PRICE;
		p.expiration = 365;
		r.selfProductList.add(p);
		for (Object[] plan : JucoreServer.CALLING_PLANS) {
			VirtualProduct c = new VirtualProduct();
			c.productId = (String) plan[0];
			c.name = c.productId;
			c.enum_virtual_product_type = productType;
			c.currency = "USD";
			c.price = (Float) plan[1];
			c.expiration = (Integer) plan[2];
			c.countryCodeScope = JucoreServer.PLAN_COUNTRIES;
			c.minutesArrays = new int[c.countryCodeScope.length];
			c.textsArrays = new int[c.countryCodeScope.length];
			java.util.Arrays.fill(c.minutesArrays, c.minutes = (Integer) plan[3]);
			java.util.Arrays.fill(c.textsArrays, c.texts = (Integer) plan[4]);
			r.selfProductList.add(c);
		}
		r.braintreeInfo = productPaymentInfo(region);
		server.post(() -> briveToCallback().OnGetVirtualProductListResponse(cmdCookie, commandTag, JucoreServer.OK, "", r));
		return true;
	}

	/**
	 * The product list's payment information: the merchant that card payments of the region go
	 * to, encrypted with this replacement's private key, as the app decrypts it with the public one.
	 */
	private static String productPaymentInfo(String region) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, java.security.KeyFactory.getInstance("RSA").generatePrivate(
					new java.security.spec.PKCS8EncodedKeySpec(Base64.decode(JucoreServer.PRODUCT_INFO_KEY, Base64.DEFAULT))));
			String info = new JSONObject().put("merchantId", "jucore").put("merchantAccount", "jucore_" + region).toString();
			return Base64.encodeToString(cipher.doFinal(info.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plan of a number this user holds (one paid for); refused for any other number. */
	public boolean TrialCallPlan(long cmdCookie, int commandTag, String phoneNumber) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		Vector<Callplan> plans = new Vector<>();
		synchronized (server) {
			JucoreServer.Number n = myNumber(me, phoneNumber);
			if (n != null) {
				plans.add(plan(me, n));
			}
		}
		int err = plans.isEmpty() ? JucoreServer.ERR_NOT_PAID : JucoreServer.OK;
		server.post(() -> briveToCallback().OnTrialCallplanResponse(cmdCookie, commandTag, err, reason(err), plans));
		return true;
	}

	/**
	 * A number's plan: the product it was sold as (GetVirtualProductList), its time from when it was
	 * bought until it expires, with the minutes and texts that a number's year or its calling plan comes with.
	 */
	private static Callplan plan(JucoreServer.Account me, JucoreServer.Number n) {
		Callplan plan = new Callplan();
		plan.phoneNum = n.phoneNumber;
		plan.planId = me.numbers.indexOf(n) + 1;
		plan.status = 1;
		plan.startTime = n.gainTime;
		plan.endTime = n.expireTime;
		plan.expiration = (int) ((n.expireTime - n.gainTime) / (24 * 3600));
		plan.productId = n.planId != null ? n.planId : "number." + phoneUtil().getRegionCodeForCountryCode(n.countryCode) + ".1y";
		plan.maxTotalMinutes = n.planId != null ? n.minutes : JucoreServer.NUMBER_MINUTES;
		plan.maxTotalTexts = n.planId != null ? n.texts : JucoreServer.NUMBER_TEXTS;
		return plan;
	}

	/** 0 when nobody holds the number yet. */
	public boolean CheckNumberStatus(long cmdCookie, int commandTag, int countryCode, int areaCode, int phoneType, String phoneNumber) {
		if (!loggedIn()) {
			return false;
		}
		int err = phoneNumber == null ? JucoreServer.ERR_BAD_REQUEST : server.ownerOfNumber(phoneNumber) != 0L ? JucoreServer.ERR_TAKEN : JucoreServer.OK;
		server.post(() -> briveToCallback().OnCheckNumberStatusResponse(cmdCookie, commandTag, err, reason(err)));
		return true;
	}

	/** A number goes onto a call plan; no plans are bought here. */
	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int phoneType, int callPlanId, boolean codeSent) {
		if (!loggedIn()) {
			return false;
		}
		int err = JucoreServer.ERR_NOT_PAID;
		server.post(() -> briveToCallback().OnRebindPhoneNumToCallPlanResponse(cmdCookie, commandTag, err, reason(err), callPlanId, err, 0, 0.0, ""));
		return true;
	}

	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int phoneType, int callPlanId, boolean codeSent, String packageServiceId, int providerId) {
		return RebindPhoneNumToCallPlan(cmdCookie, commandTag, countryCode, areaCode, phoneNumber, phoneType, callPlanId, codeSent);
	}

	/** Texts from one of this user's numbers go through this server. */
	public boolean GetSMSGatewayEx(long cmdCookie, int commandTag, int countryCode, String toNumber, String fromNumber, int myCountryCode, long providerId, int myAreaCode, String packageServiceId, String extra) {
		JucoreServer.Account me = me();
		if (me == null) {
			return false;
		}
		GetSMSGatewayResponse r = new GetSMSGatewayResponse();
		r.gatewayList = new Vector<>();
		int err;
		synchronized (server) {
			err = myNumber(me, fromNumber) == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK;
		}
		if (err == JucoreServer.OK) {
			SMSGatewayItem g = new SMSGatewayItem();
			g.phoneNumber = toNumber;
			g.myPhoneNumber = fromNumber;
			g.gatewayPrimary = String.valueOf(JucoreServer.SMS_GATEWAY);
			g.gatewayPrimaryPids = String.valueOf(providerId);
			g.gatewayBackup = g.gatewayPrimary;
			g.gatewayBackupPids = g.gatewayPrimaryPids;
			r.gatewayList.add(g);
		}
		server.post(() -> briveToCallback().OnGetSMSGatewayResponse(cmdCookie, commandTag, err, reason(err), r));
		return true;
	}

	/** A call's recording is a content object; its address is signed anew. */
	public boolean ResignCallRecordingURL(long cmdCookie, int commandTag, String objectId) {
		if (!loggedIn()) {
			return false;
		}
		byte[] data = objectId == null || !objectId.matches("[0-9]{1,18}") ? null : server.object(Long.parseLong(objectId));
		ResignCallRecordURLResponse r = new ResignCallRecordURLResponse();
		int err = data == null ? JucoreServer.ERR_NO_SUCH_USER : JucoreServer.OK;
		if (data != null) {
			r.recordInfo = new CallRecordInfo();
			r.recordInfo.url = "jucore://object/" + objectId + "?sig=" + hex(GetTmpKey(-2)).substring(0, 8);
		}
		server.post(() -> briveToCallback().OnResignCallRecordURLResponse(cmdCookie, commandTag, err, reason(err), r));
		return true;
	}

	/** Calls to the phone network are paid from the balance: unpaid when it is empty; none connects. */
	public boolean ApplyPSTNCallRequest(long cmdCookie, int commandTag, ApplyPSTNCallRequestParam param) {
		JucoreServer.Account me = me();
		if (me == null || param == null) {
			return false;
		}
		ApplyPSTNCallRequestResponse r = new ApplyPSTNCallRequestResponse();
		PSTNPhoneNumber target = param.targetPhoneNumer;
		String to = target == null ? "" : target.countryCode + target.remainNum;
		String from = param.callerPhoneNumber == null ? "" : param.callerPhoneNumber.countryCode + param.callerPhoneNumber.remainNum;
		long[] holder = new long[1];
		JucoreServer.PstnCall call = null;
		synchronized (server) {
			r.balance = (long) me.balance;
			// a call from one of the user's numbers to a number that this server serves goes through
			// its call gateway, within the number's plan
			if (myNumber(me, from) != null && server.heldNumber(to, holder) != null) {
				call = new JucoreServer.PstnCall();
				call.caller = userId;
				call.holder = holder[0];
				call.from = from;
				call.to = to;
			}
		}
		int err = r.balance > 0 || call != null ? JucoreServer.OK : JucoreServer.ERR_NOT_PAID;
		r.transactionId = (int) (AllocMessageID() & 0x7fffffff);
		r.securityToken = hex(GetTmpKey(-3));
		if (call != null) {
			call.transactionId = r.transactionId;
			synchronized (server) {
				server.pstnCalls.put(userId, call);
			}
			target.fullNumber = to;
			SIPProviderInfo sip = new SIPProviderInfo();
			sip.phoneInfo = target;
			sip.sipServerAddress = "jucore://" + JucoreServer.PSTN_GATEWAY;
			PSTNPGSInfo pgs = new PSTNPGSInfo();
			pgs.agentId = String.valueOf(JucoreServer.PSTN_GATEWAY);
			pgs.sipProviderList = new Vector<>();
			pgs.sipProviderList.add(sip);
			r.pgsList = new Vector<>();
			r.pgsList.add(pgs);
		}
		// no gateway to the phone network is reachable from here: for any other number the list of gateways stays null
		server.post(() -> briveToCallback().OnApplyPSTNCallRequestResponse(cmdCookie, commandTag, err, reason(err), r));
		return true;
	}

	/** The ping comes back at once: the server is in this process. */
	public boolean SendUDPPingRequest(String server, int seq, int port) {
		int sent = (int) (System.currentTimeMillis() & 0x7fffffff);
		this.server.post(() -> briveToCallback().OnUdpPingConfirm(seq, sent, (int) (System.currentTimeMillis() & 0x7fffffff)));
		return true;
	}

	// ---- SessionInstance: voice sessions between users of this server; no audio flows

	protected ISessionCallback sessionCallback() {
		return Jucore.getInstance().getSessionCallback();
	}

	private final Set<Long> streams = new java.util.HashSet<>();
	/** Every stream this device created or subscribed in its sessions, left ones too, for their statistics. */
	private final Set<Long> carried = new java.util.HashSet<>();

	/** Opens a session under the id given, or under a new one that the server allocates when it is 0. */
	public boolean CreateSession(long sessionId, String sessionKey) {
		if (!loggedIn()) {
			return false;
		}
		long id = sessionId > 0 ? sessionId : AllocMessageID();
		server.joinSession(id, userId, true);
		SessionResponse r = new SessionResponse();
		r.sessionId = id;
		server.post(() -> sessionCallback().OnCreateSession(r));
		return true;
	}

	/** Joins a session that another user created (reason 1 when there is none); its members hear of it. */
	public boolean JoineSession(long sessionId, String sessionKey) {
		if (!loggedIn()) {
			return false;
		}
		SessionResponse r = new SessionResponse();
		r.sessionId = sessionId;
		r.reason = server.joinSession(sessionId, userId, false) ? 0 : 1;
		server.post(() -> sessionCallback().OnJoinSession(r));
		// the others in the session hear of the join too
		for (long member : r.reason == 0 ? server.sessionMembers(sessionId) : new long[0]) {
			JucoreAdpApi device = member == userId ? null : server.deviceOf(member);
			if (device != null) {
				server.post(() -> device.sessionCallback().OnJoinSession(r));
			}
		}
		return true;
	}

	public boolean LeaveSession(String sessionKey) {
		server.leaveSessions(userId);
		synchronized (streams) {
			streams.clear();
		}
		return true;
	}

	public long CreateVoiceStream(String streamName, byte[] aesKey) {
		if (!loggedIn()) {
			return 0L;
		}
		long id = AllocMessageID();
		synchronized (streams) {
			streams.add(id);
			carried.add(id);
		}
		StreamResponse r = new StreamResponse();
		r.streamID = id;
		server.post(() -> sessionCallback().OnCreateStream(r));
		return id;
	}

	public boolean SubscribeVoiceStream(long userId, long streamId, String streamName, byte[] aesKey, long addressHigh, long addressLow, boolean bAudio, boolean bVideo) {
		if (!loggedIn()) {
			return false;
		}
		synchronized (streams) {
			streams.add(streamId);
			carried.add(streamId);
		}
		StreamResponse r = new StreamResponse();
		r.streamID = streamId;
		server.post(() -> sessionCallback().OnStreamJoin(r));
		// the user whose stream it is hears of the subscriber
		JucoreAdpApi owner = userId == this.userId ? null : server.deviceOf(userId);
		if (owner != null && owner.hasStream(streamId)) {
			server.post(() -> owner.sessionCallback().OnStreamJoin(r));
		}
		return true;
	}

	private boolean hasStream(long streamId) {
		synchronized (streams) {
			return streams.contains(streamId);
		}
	}

	public boolean StartStream(long streamId, boolean bSend) {
		return hasStream(streamId);
	}

	public boolean PauseStream(long streamId) {
		return hasStream(streamId);
	}

	public boolean StopStream(long streamId) {
		return hasStream(streamId);
	}

	public boolean LeaveStream(long streamId) {
		synchronized (streams) {
			return streams.remove(streamId);
		}
	}

	/** No audio flows, so the volume is nil. */
	public int GetVoiceVolume(long streamId) {
		return 0;
	}

	public int GetSelfNodeID() {
		return (int) userId;
	}

	/**
	 * The figures of a stream this device has carried (null for any other): every stream goes
	 * through this server, never peer to peer, so there are no P2P figures (-1), and the server
	 * drops nothing on the way (a cloud loss rate of 0).
	 */
	public JuNetworkStatistics GetNetworkStatistics(long streamId, boolean bSend) {
		synchronized (streams) {
			if (!carried.contains(streamId)) {
				return null;
			}
		}
		JuNetworkStatistics figures = new JuNetworkStatistics();
		figures.p2p_avergagePacketLossRate = -1;
		figures.cloud_avergagePacketLossRate = 0;
		return figures;
	}

	/** There is no loudspeaker to switch; the setting is taken. */
	public boolean EnableSpeaker(boolean enable) {
		return true;
	}

	// ---- WalkieTalkieInstance: a talk is recorded from the microphone (8 kHz, 16-bit PCM); it travels sealed
	// under the chat's key (the app's iv argument; AES/CBC, one stream), in the file the app names

	private String wtFile;
	private volatile boolean wtRecording;
	private Thread wtRecorder;
	private int wtLength;
	/** The received talks, by their message: the file each is kept in, and the key it is kept under. */
	private final Map<Long, String> wtVoices = new ConcurrentHashMap<>();
	private final Map<String, byte[]> wtLocalKeys = new ConcurrentHashMap<>();

	public boolean CreateWalkieTalkie(String voiceId, String tmpFilePath, int mode, long friendId, byte[] fileKey, byte[] iv, int flags, boolean bPlay) {
		WTStopRecord();
		wtFile = tmpFilePath;
		if (mode != 0 && voiceId != null) {
			wtVoices.put(friendId, voiceId);
		}
		return tmpFilePath != null && (mode != 0 || startTalk(tmpFilePath, iv));
	}

	/** Records until WTStopRecord; each sealed block goes to the file and, with the time so far, to the uploader. */
	private boolean startTalk(String path, byte[] chatKey) {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(chatKey, 16), "AES"), new IvParameterSpec(new byte[16]));
		} catch (Exception e) {
			return false;
		}
		int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		mic.startRecording();
		long start = System.currentTimeMillis();
		wtLength = 0;
		wtRecording = true;
		wtRecorder = new Thread(() -> {
			byte[] pcm = new byte[Math.max(size, 1600)];
			new File(path).getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(path)) {
				for (boolean last = false; !last;) {
					int n = Math.max(mic.read(pcm, 0, pcm.length), 0);
					last = !wtRecording;
					byte[] sealed = last ? cipher.doFinal(pcm, 0, n) : cipher.update(pcm, 0, n);
					if (sealed != null && sealed.length > 0) {
						out.write(sealed);
						wtLength += sealed.length;
						uploadCallback().OnWTUploadDataAndTime(sealed, sealed.length, (int) (System.currentTimeMillis() - start));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "talk: " + e);
			} finally {
				mic.stop();
				mic.release();
			}
		});
		wtRecorder.start();
		return true;
	}

	public boolean DestroyWalkieTalkie() {
		WTStopRecord();
		wtFile = null;
		return true;
	}

	/** Ends the recording; the length of what was recorded and sent. */
	public int WTStopRecord() {
		Thread recorder = wtRecorder;
		if (recorder == null) {
			return 0;
		}
		wtRecording = false;
		try {
			recorder.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		wtRecorder = null;
		return wtLength;
	}

	/** Plays the received talk of that message through the speaker, once it is kept here. */
	public boolean WTPlayVoice(long streamId) {
		String path = wtVoices.get(streamId);
		byte[] pcm = null;
		try {
			pcm = path == null || !wtLocalKeys.containsKey(path) ? null
					: cbc(Cipher.DECRYPT_MODE, Files.readAllBytes(new File(path).toPath()), wtLocalKeys.get(path), new byte[16]);
		} catch (IOException e) {
			Log.e(TAG, "talk: " + e);
		}
		if (pcm == null) {
			return false;
		}
		byte[] sound = pcm;
		new Thread(() -> {
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 1600), AudioTrack.MODE_STREAM);
			track.play();
			track.write(sound, 0, sound.length);
			track.stop();
			track.release();
		}).start();
		return true;
	}

	public boolean WTPauseVoice(long streamId) {
		return wtFile != null;
	}

	public boolean WTStopVoice(long streamId) {
		return wtFile != null;
	}

	private static byte[] cbc(int mode, byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
			return cipher.doFinal(data);
		} catch (Exception e) {
			Log.e(TAG, "AES/CBC: " + e);
			return null;
		}
	}

	/** Keeps the voice data in the file, encrypted under the key. */
	public boolean WTVoiceDataBuffer2Local(String filePath, byte[] data, int length, byte[] aesKey) {
		byte[] out = data == null ? null : aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(data, Math.min(length, data.length)), aesKey);
		try {
			if (out != null) {
				Files.write(new File(filePath).toPath(), out);
			}
			return out != null;
		} catch (IOException e) {
			return false;
		}
	}

	public byte[] WTVoiceDataLocal2Buffer(String filePath, byte[] aesKey) {
		try {
			return aes(Cipher.DECRYPT_MODE, Files.readAllBytes(new File(filePath).toPath()), aesKey);
		} catch (IOException e) {
			return null;
		}
	}

	/** Encrypts the clip in place for sending, under the file key and iv. */
	public boolean WTVoiceDataLocal2Transfer(String voiceId, String tmpFilePath, byte[] fileKey, byte[] iv) {
		try {
			File f = new File(tmpFilePath);
			byte[] out = cbc(Cipher.ENCRYPT_MODE, Files.readAllBytes(f.toPath()), fileKey, iv);
			if (out != null) {
				Files.write(f.toPath(), out);
			}
			return out != null;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** A received talk (the downloaded file, under the chat's key) is kept in its own file under the local key. */
	public boolean WTVoiceDataTransfer2Local(String voiceId, String tmpFilePath, byte[] localKey, byte[] chatKey) {
		try {
			byte[] pcm = cbc(Cipher.DECRYPT_MODE, Files.readAllBytes(new File(tmpFilePath).toPath()), chatKey, new byte[16]);
			byte[] kept = pcm == null ? null : cbc(Cipher.ENCRYPT_MODE, pcm, localKey, new byte[16]);
			if (kept != null) {
				new File(voiceId).getParentFile().mkdirs();
				Files.write(new File(voiceId).toPath(), kept);
				wtLocalKeys.put(voiceId, localKey.clone());
			}
			return kept != null;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	// ---- MessageInstance: what is left of the message commands

	/** Messages left on the web: the stand-in keeps none, so there is nothing to delete. */
	public boolean DelWebOfflineMessageByID(long cmdCookie, int msgType, long msgId, boolean bMessage) {
		return loggedIn();
	}

	public boolean DelWebOfflineMessageByTime(long cmdCookie, int msgType, long timeStamp, boolean bMessage) {
		return loggedIn();
	}

	/** Hands over the kept message with the id, if it is still waiting. */
	public boolean RequestMessage(long msgId, long cmdCookie) {
		if (!loggedIn()) {
			return false;
		}
		Serializable m = server.takeUndelivered(userId, msgId);
		if (m != null) {
			receive(m);
		}
		return m != null;
	}

	/** Followers are this user's friends. */
	public boolean SendMsgToFollowers(int eCtrl, long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta) {
		return SendMsgToFriends(eCtrl, msgId, msgType, msgSubType, contentLen, content, metaLen, meta);
	}

	public boolean SendSecondNumActivateMsgToFollowers(long msgId, int msgType, int msgSubType, long contentLen, byte[] content, int metaLen, byte[] meta, int eCtrl) {
		return SendMsgToFriends(eCtrl, msgId, msgType, msgSubType, contentLen, content, metaLen, meta);
	}

	// ---- S3StorageInstance: cloud files, by space (the last argument) and key

	private volatile boolean uploadCanceled;
	private volatile boolean downloadCanceled;
	private static final int PART_SIZE = 5 * 1024 * 1024;

	public void CloudCancelDownload() {
		downloadCanceled = true;
	}

	public void CloudCancelUpload() {
		uploadCanceled = true;
	}

	public void S3CancelUpload() {
		uploadCanceled = true;
	}

	/** A new space for the account's files: the account's hash and a random part. */
	public String CreateStorageSpaceRootUrl(String storageSpaceString) {
		if (storageSpaceString == null || storageSpaceString.isEmpty()) {
			return null;
		}
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		return "https://cloud." + System.getProperty("jucore.server", "localhost") + "/"
				+ JucoreServer.md5Hex(storageSpaceString) + "/" + hex(salt) + "/";
	}

	private static String uploadResult(boolean completed, String uploadId, byte[] data, String contentType) {
		try {
			JSONObject o = new JSONObject();
			o.put("completed", completed);
			o.put("uploadId", uploadId == null ? "" : uploadId);
			o.put("version", completed ? String.valueOf(System.currentTimeMillis()) : "");
			o.put("eTag", data == null ? "" : hex(md5(data)));
			o.put("contentType", contentType == null ? "" : contentType);
			return o.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] read(String path) {
		try {
			return path == null ? null : Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** Puts the local file under the key in the space (the last argument). */
	public String UploadSmallFileToCloud(String localPath, String remotePath, String fileType, String bucketName, String accessKey, String contentType, String account, String space) {
		uploadCanceled = false;
		byte[] data = read(localPath);
		boolean done = data != null && server.cloudPut(space, remotePath, data) && !uploadCanceled;
		if (done) {
			server.post(() -> instCallback().OnAwsCloudStorageUploadProgress(remotePath, data.length, data.length));
		}
		return uploadResult(done, "", data, contentType);
	}

	/**
	 * Puts the local file under the key in parts; the parts from startPart on are reported (the
	 * earlier ones were, when the upload was begun before), then the whole file.
	 */
	public String UploadLargeFileToCloud(String localPath, String remotePath, String uploadId, int startPart, String accessKey, String secretKey, String endPoint, String contentType, String account, String space, Vector<String> metaTags) {
		uploadCanceled = false;
		byte[] data = read(localPath);
		String id = uploadId == null || uploadId.isEmpty() ? hex(GetTmpKey(-3)) + AllocMessageID() : uploadId;
		if (data == null) {
			server.post(() -> instCallback().OnAwsCloudStorageWholeFileFailed(remotePath));
			return uploadResult(false, id, null, contentType);
		}
		int parts = Math.max(1, (data.length + PART_SIZE - 1) / PART_SIZE);
		for (int part = Math.max(startPart, 1); part <= parts && !uploadCanceled; part++) {
			int n = part;
			String eTag = hex(md5(Arrays.copyOfRange(data, (part - 1) * PART_SIZE, Math.min(data.length, part * PART_SIZE))));
			long now = Math.min((long) part * PART_SIZE, data.length);
			server.post(() -> {
				instCallback().OnAwsCloudStoragePartCompleted(remotePath, id, n, eTag);
				instCallback().OnAwsCloudStorageUploadProgress(remotePath, data.length, now);
			});
		}
		boolean done = !uploadCanceled && server.cloudPut(space, remotePath, data);
		server.post(() -> {
			if (done) {
				instCallback().OnAwsCloudStorageWholeFileCompleted(remotePath);
			} else {
				instCallback().OnAwsCloudStorageWholeFileFailed(remotePath);
			}
		});
		return uploadResult(done, id, data, contentType);
	}

	/** Writes the file under the key in the space (the last argument) to the local path. */
	public boolean DownloadFileFromCloud(String localFile, String remoteFile, String accessKey, String secretKey, String endPoint, String account, String space) {
		downloadCanceled = false;
		byte[] data = server.cloudGet(space, remoteFile);
		if (data == null || localFile == null) {
			return false;
		}
		try {
			File f = new File(localFile);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			Files.write(f.toPath(), data);
		} catch (IOException e) {
			log("E", TAG, "download " + remoteFile + ": " + e);
			return false;
		}
		server.post(() -> instCallback().OnAwsCloudStorageDownloadProgress(remoteFile, data.length, data.length));
		return !downloadCanceled;
	}

	/** Public files: one space shared by all; the answer is the file's address. */
	public String S3Upload(String fullPath, String fileName, int domain, int acl, String fileType, boolean bCDN, String urlLife, int lifeCycle, int accessFlag, boolean bPublic, boolean bHttps) {
		uploadCanceled = false;
		byte[] data = read(fullPath);
		if (data == null || !server.cloudPut(PUBLIC_SPACE, fileName, data) || uploadCanceled) {
			return null;
		}
		return (bHttps ? "https" : "http") + "://s3." + System.getProperty("jucore.server", "localhost") + "/" + domain + "/" + fileName;
	}

	public boolean S3Download(String fileName, String storageType, String fullPath, int fileType, boolean bExtend, boolean bEncrypt) {
		return DownloadFileFromCloud(fullPath, fileName, null, null, null, null, PUBLIC_SPACE);
	}

	private static final String PUBLIC_SPACE = "public";
}
