package ws.cysano.im.JucoreAdp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;

/**
 * Stand-in for the product's servers, which can't be had: an in-process replacement that
 * JucoreAdpApi (the core library's stand-in) talks to. It keeps, for as many users as register:
 * accounts and the devices activated on them, profiles and head images, friend lists (each
 * user's own: a friendship is two users' adding each other), groups and their members, the
 * messages not yet delivered, the content objects (photos, voice, files) that devices upload and
 * download in blocks, cloud files by space and key, the bound e-mail and the super password, the
 * private numbers held and the money paid in (which only a test's own call adds), and who is in
 * each voice session. Each JucoreAdpApi is one device; the one logged in as a user receives that
 * user's messages and those to the user's groups. Every answer is computed from what the devices
 * sent, and is handed back on the server's own thread, as the real servers' answers come back on
 * the core's network thread. Once a device gives the core its data directory, what the server
 * knows is also kept there (jucore-server.dat, with the objects and cloud files beside it), so
 * accounts outlive the process.
 */
final class JucoreServer {
	/** Answers that the stand-in gives; the app knows 60011 and 60014 as "device deactivated". */
	static final int OK = 0;
	static final int ERR_BAD_REQUEST = 60002;
	static final int ERR_NOT_LOGGED_IN = 60003;
	static final int ERR_NO_SUCH_USER = 60004;
	static final int ERR_NOT_ACTIVATED = 60011;
	static final int ERR_WRONG_CODE = 60211;
	static final int ERR_NO_CODE = 60212;
	static final int ERR_NOT_PAID = 60401;
	/** The card service's answer to a card it takes no payment from: declined (the card screen's code 3). */
	static final int ERR_CARD_DECLINED = 3;
	/** The app knows these: a wrong super password (with the tries left), one locked (with the seconds left), an e-mail in use, a bad e-mail. */
	static final int ERR_WRONG_PASSWORD = 80853;
	static final int ERR_LOCKED = 80866;
	/** The reset screen knows these: a wrong security answer (with the tries left), and the answers locked for LOCK_HOURS. */
	static final int ERR_WRONG_ANSWER = 80851;
	static final int ERR_ANSWERS_LOCKED = 80865;
	static final int ERR_EMAIL_TAKEN = 80301;
	static final int ERR_BAD_EMAIL = 60108;
	static final int ERR_TAKEN = 60601;
	/**
	 * The profile version code of a new account. The app reads the code in two halves
	 * (LorroVelHelper): the head image's version in the high 16 bits, the profile's in the low 16;
	 * and it takes a user whose code is at most 3916538 (0x3BC2FA, head half 59) for an old version
	 * that must upgrade (PackageUtil.isNewVersion). An account made by this client is the current
	 * version: its head half starts at 60, its profile half at 0.
	 */
	static final int NEW_ACCOUNT_VERSION_CODE = 60 << 16;
	/** What a new or deleted head image adds to the code: one on the high half. */
	static final int HEAD_IMAGE_VERSION = 1 << 16;
	/** Wrong super passwords (and, counted apart, wrong security answers) allowed before it locks, and for how long (hours). */
	static final int PASSWORD_TRIES = 5;
	static final int LOCK_HOURS = 24;
	/**
	 * The client settings that the app reads from the servers' config: the share of users (by the
	 * last two digits of their public id, 100 = all) offered premium through the store's cloud
	 * premium screen, and that screen's package.
	 */
	static final String CLIENT_CONFIG = "{\"and_cm_premium_cloud_rate\":100,\"and_cm_premium_cloud_pid\":\"ar_group_cm_cloud_premium_year_package\"}";
	/** What a private number costs a year, in the balance's unit. */
	static final float NUMBER_PRICE = 9.99f;
	/**
	 * This replacement's private key (Base64, PKCS#8), whose public half the app holds as
	 * CryptoConfig.braintreeKey: the product list's payment information is encrypted with it.
	 */
	static final String PRODUCT_INFO_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAKLNw2D/vvPGe+REzMqm/vfZ+mFrmt5MMK4SWeQZvCGzy+paHROH0Q6JQp0Uzz7DtGG9rXhUaPzO65Rxx+koM9fT5Cl61lGcdOPrurDKDkwT7H5RnNZgKGN9SS6g7zwvpSs/14RpyF7rEir6j8e7+OeF3kGFtdm50ly2v/ayLHwdAgMBAAECgYBH8iqfmSWn0VU64XSnMfmHSpstpkIAbycsJgv3k6/iLPS2kjA7S1AF3n7DsEiN8iqq7wnUHWlwH3lYVpgD37JYwFW6OUaa8DxSdqVXwCKZRDf2XzT8iSQTw5ZR1W7tAqrbVMDgOyOHCuleoKEgYtJzGV8eXxRbSb43uwFWS86tAQJBANIVRtTfYbv8nV0HwIEP3IPWJcH4tCtvAJ7pbsKntOtyrkEym+/coX2qTEPdJoIQTuylBooUg7sj4ESeooHkQmECQQDGYxPxvoqOCtKmUaa2ZuuIpspYob/TK3BXrpmYy/z9cx7KUIDGZkRTrhwuZmROnsWk/tLNgEGp9CS3EPcDfos9AkEAh3eY2SPCTgozHw4koBSuSYUJi+7nnypQ6Cf2eCbUjw7ANuJ/k0heCj6KNyif8Da77fTsJpXb7AzSTO1ONRwPgQJAX5rZvrODlCZVE7/fpqF8upMeio4QopSZhDfpX4BWwFGdMgSPuo0IOod6n0XK6zSKrRP8xPodKuk0VGDBmZZ/RQJBAISro76vIa6ULtwoUFtmED5JmHzyoAp97kFOWBkfdMHqhYiYp6xMP6l+r55vlSOS0n1xbO0e4xraWACl9Ik8yqw=";
	/**
	 * The calling plans that the number centre sells with a number, as its product list names them:
	 * id, price (USD), days, minutes, texts; each covers the countries of PLAN_COUNTRIES.
	 */
	static final Object[][] CALLING_PLANS = {
			{"CM_AND_NEWCALLINGPLAN_02", 14.99f, 60, 600, 1000},
			{"CM_AND_NEWCALLINGPLAN_03", 19.99f, 90, 900, 1500},
			{"CM_AND_NEWCALLINGPLAN_04", 29.99f, 120, 1200, 2000},
			{"MC_CM_AND_IAP_FENMENIX_01", 9.99f, 30, 300, 500},
			{"MC_CM_AND_IAP_FENMENIX_02", 14.99f, 60, 600, 1000},
			{"MC_CM_AND_IAP_FENMENIX_03", 19.99f, 90, 900, 1500},
			{"MC_CM_AND_IAP_FENMENIX_04", 29.99f, 120, 1200, 2000},
			{"MC_CM_AND_IAP_FENMENIX_06", 49.99f, 180, 1800, 3000},
			{"MC_CM_AND_IAP_FENMENIX_11", 89.99f, 365, 3600, 6000},
			{"CM_AND_IAP_NEW_FENMENIX_01_UPGRADE", 9.99f, 30, 300, 500},
			{"CM_AND_IAP_NEW_FENMENIX_06_UPGRADE", 49.99f, 180, 1800, 3000},
			{"CM_AND_IAP_FENMENIX_06", 49.99f, 180, 1800, 3000},
			{"CM_AND_IAP_FENMENIX_11", 89.99f, 365, 3600, 6000},
			{"CM_AND_IAP_NEW_FENMENIX_13", 9.99f, 30, 300, 500},
			{"CM_AND_IAP_NEW_FENMENIX_16", 9.99f, 30, 300, 500},
			{"CM_AND_IAP_NEW_FENMENIX_17", 9.99f, 30, 300, 500}};
	static final int[] PLAN_COUNTRIES = {1, 44};
	/** The minutes and the texts that a number's year comes with. */
	static final int NUMBER_MINUTES = 1000;
	static final int NUMBER_TEXTS = 1000;
	/** The free trial plan that a device's one free chance gives a number for its days. */
	static final String TRIAL_PLAN = "CM_TRIAL_FENMENIX";
	static final int TRIAL_DAYS = 3;
	/** How long a number is held for a buyer, and how long a lapsed number waits before it is given again. */
	static final int LOCK_MINUTES = 15;
	static final long RECYCLE_SECONDS = 30L * 24 * 3600;
	/** Wrong activation codes allowed before the code is void and a new one must be asked for. */
	static final int CODE_TRIES = 3;

	private static JucoreServer instance;

	private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "jucore-server");
		t.setDaemon(true);
		return t;
	});
	private final SecureRandom random = new SecureRandom();

	/** One user's account. */
	static final class Account implements Serializable {
		long userId;
		long publicUserId;
		String wholePhoneNumber;
		int countryCode;
		String publicKey;
		UserProfileInfo profile = new UserProfileInfo();
		String headImage;
		String presence = "";
		int presenceStatus;
		boolean blockSearch;
		int friendListVersion;
		final Set<Long> friends = new LinkedHashSet<>();
		final Set<String> devices = new LinkedHashSet<>();
		/** The e-mail bound to the account, and its super password; null until set up. */
		String email;
		String appPassword;
		SuperPassword superPassword;
		/** Money paid in, which only a test's own call (credit) adds; numbers bought with it. */
		float balance;
		final List<Number> numbers = new ArrayList<>();
		/** The key with which the SMS gateway encrypts the texts it hands the user; made at first use. */
		byte[] smsKey;
	}

	/**
	 * A super password: the tokens the device made of it (it never sends the password), the
	 * cookie that unlocks the cloud keys, the questions and place that may reset it, and the
	 * user's cloud space. Wrong tries are counted; at none left it is locked for a while.
	 */
	static final class SuperPassword implements Serializable {
		String passwordToken;
		String secureCookie;
		String secureQAs;
		String gpsHint;
		String emailMd5;
		String latitude;
		String longitude;
		int radius;
		String spaceUrl;
		boolean pending = true;
		int triesLeft = PASSWORD_TRIES;
		long lockedUntil;
		int answerTriesLeft = PASSWORD_TRIES;
		long answersLockedUntil;
	}

	/** A private number that a user holds, with its settings. */
	static final class Number implements Serializable {
		String phoneNumber;
		int countryCode;
		int areaCode;
		int phoneType;
		String displayName;
		boolean primary;
		long gainTime;
		long expireTime;
		String forwardNumber;
		boolean callForward;
		boolean silent;
		boolean suspend;
		int autoSMSReply;
		String autoSMSContent;
		int useVoicemail;
		/** The calling plan last bought for it (a CALLING_PLANS row), with its minutes and texts; null for a number bought by the year. */
		String planId;
		int minutes;
		int texts;
		/** The numbers whose calls and texts its holder refuses, as the filter settings listed them. */
		List<String> blocked;
		/** The only numbers whose calls and texts its holder takes, when the filter settings allow only those; null for everyone. */
		List<String> allowed;
	}

	/** A group: its members, the first of whom owns it. Its id is drawn with the users' ids. */
	static final class Group implements Serializable {
		long groupId;
		long publicGroupId;
		String name;
		int type;
		long owner;
		String headImage;
		final Map<Long, GroupContact> members = new LinkedHashMap<>();
	}

	/** A registration waiting for its activation code. */
	static final class Pending implements Serializable {
		String wholePhoneNumber;
		int countryCode;
		int areaCode;
		String publicKey;
		int code;
		int triesLeft = CODE_TRIES;
	}

	/** What the server knows, as it is kept on disk. */
	static final class State implements Serializable {
		final Map<Long, Account> accounts = new HashMap<>();
		final Map<String, Long> userByPhone = new HashMap<>();
		final Map<String, Long> userByDevice = new HashMap<>();
		final Map<String, Pending> pendingByDevice = new HashMap<>();
		final Map<Long, List<Serializable>> undelivered = new HashMap<>();
		final Map<Long, Group> groups = new HashMap<>();
		final Map<String, Long> ownerOfNumber = new HashMap<>();
		/** Numbers held for a user while buying: {user id, until (ms)}. */
		final Map<String, long[]> numberLocks = new HashMap<>();
		final Map<Long, Set<Long>> sessions = new HashMap<>();
		long nextUserId = 100000L;
		long nextObjectId;
		/** The cloud plans each user holds; only a test's own call (grantCloudPlan) adds one. */
		final Map<Long, List<CloudPlan>> cloudPlans = new HashMap<>();
		/** The devices with a free chance; only a test's own call (grantFreeTrial) gives one, an order of no years uses it. */
		final Set<String> freeTrials = new LinkedHashSet<>();
	}

	/** A cloud storage plan held from start to end (ms), by its unified product id. */
	static final class CloudPlan implements Serializable {
		String unifiedProductId;
		long start;
		long end;
	}

	private State state = new State();
	private Map<Long, Account> accounts = state.accounts;
	private Map<String, Long> userByPhone = state.userByPhone;
	private Map<String, Long> userByDevice = state.userByDevice;
	private Map<String, Pending> pendingByDevice = state.pendingByDevice;
	private Map<Long, List<Serializable>> undelivered = state.undelivered;
	private Map<Long, Group> groups = state.groups;
	private final Map<Long, JucoreAdpApi> online = new HashMap<>();
	/** Content objects (the files that messages point at), by id; on disk beside the store. */
	private final Map<Long, byte[]> objects = new HashMap<>();
	/** Cloud files, by the space they are in and their key; on disk beside the store. */
	private final Map<String, byte[]> cloud = new HashMap<>();
	private File store;

	static synchronized JucoreServer getInstance() {
		if (instance == null) {
			instance = new JucoreServer();
		}
		return instance;
	}

	/**
	 * Keeps what the server knows in the directory from now on; what was kept there before is
	 * read back first. Only the first directory given counts.
	 */
	synchronized void keepIn(String dir) {
		if (store != null || dir == null) {
			return;
		}
		store = new File(dir, "jucore-server.dat");
		if (store.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
				state = (State) in.readObject();
				accounts = state.accounts;
				userByPhone = state.userByPhone;
				userByDevice = state.userByDevice;
				pendingByDevice = state.pendingByDevice;
				undelivered = state.undelivered;
				groups = state.groups;
			} catch (Exception e) {
				System.err.println("jucore-server: " + store + " unreadable, starting empty: " + e);
			}
		} else {
			changed();
		}
	}

	/** Writes what the server knows to its directory, when it has one. */
	synchronized void changed() {
		if (store == null) {
			return;
		}
		File tmp = new File(store.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(state);
		} catch (Exception e) {
			System.err.println("jucore-server: can't keep " + store + ": " + e);
			return;
		}
		tmp.renameTo(store);
	}

	/** Runs an answer on the server's thread. */
	void post(Runnable answer) {
		thread.execute(answer);
	}

	// ---- accounts and devices

	/** Starts a registration of the device for the phone number; returns the activation code. */
	synchronized int register(String deviceId, String wholePhoneNumber, int countryCode, int areaCode, String publicKey) {
		Pending p = new Pending();
		p.wholePhoneNumber = wholePhoneNumber;
		p.countryCode = countryCode;
		p.areaCode = areaCode;
		p.publicKey = publicKey;
		p.code = 1000 + random.nextInt(9000);
		pendingByDevice.put(deviceId, p);
		changed();
		return p.code;
	}

	/**
	 * Checks the code the device was given; on a match the device is activated on the account of
	 * the phone number, which is made when the number has none. Returns the account, or null with
	 * the reason in result[0] and the tries left in result[1].
	 */
	synchronized Account activate(String deviceId, int code, int[] result) {
		Pending p = pendingByDevice.get(deviceId);
		if (p == null) {
			result[0] = ERR_NO_CODE;
			return null;
		}
		if (p.code != code) {
			p.triesLeft--;
			if (p.triesLeft <= 0) {
				pendingByDevice.remove(deviceId);
			}
			result[0] = ERR_WRONG_CODE;
			result[1] = Math.max(p.triesLeft, 0);
			changed();
			return null;
		}
		pendingByDevice.remove(deviceId);
		Long userId = p.wholePhoneNumber == null ? null : userByPhone.get(p.wholePhoneNumber);
		Account account = userId != null ? accounts.get(userId) : null;
		if (account == null) {
			account = new Account();
			account.userId = ++state.nextUserId;
			account.publicUserId = 10000000L + random.nextInt(90000000);
			account.wholePhoneNumber = p.wholePhoneNumber;
			account.countryCode = p.countryCode;
			account.profile.userID = account.userId;
			account.profile.publicUserId = account.publicUserId;
			account.profile.profileVersionCode = NEW_ACCOUNT_VERSION_CODE;
			account.profile.phone = p.wholePhoneNumber;
			accounts.put(account.userId, account);
			if (p.wholePhoneNumber != null) {
				userByPhone.put(p.wholePhoneNumber, account.userId);
			}
		}
		if (p.publicKey != null) {
			account.publicKey = p.publicKey;
		}
		account.devices.add(deviceId);
		userByDevice.put(deviceId, account.userId);
		result[0] = OK;
		changed();
		return account;
	}

	/**
	 * Checks the code sent for linking a phone number to the user's account; on a match the
	 * number is the account's. Returns OK or the reason.
	 */
	synchronized int linkPhone(long userId, String deviceId, int code) {
		Pending p = pendingByDevice.get(deviceId);
		Account a = accounts.get(userId);
		if (p == null || a == null) {
			return ERR_NO_CODE;
		}
		if (p.code != code) {
			if (--p.triesLeft <= 0) {
				pendingByDevice.remove(deviceId);
			}
			changed();
			return ERR_WRONG_CODE;
		}
		pendingByDevice.remove(deviceId);
		Long holder = userByPhone.get(p.wholePhoneNumber);
		if (holder != null && holder != userId) {
			return ERR_TAKEN;
		}
		if (a.wholePhoneNumber != null) {
			userByPhone.remove(a.wholePhoneNumber);
		}
		a.wholePhoneNumber = p.wholePhoneNumber;
		a.countryCode = p.countryCode;
		a.profile.phone = p.wholePhoneNumber;
		userByPhone.put(p.wholePhoneNumber, userId);
		changed();
		return OK;
	}

	/** Takes the device off its account; returns the devices the account keeps. */
	synchronized int deactivate(String deviceId) {
		Long userId = userByDevice.remove(deviceId);
		if (userId == null) {
			return -1;
		}
		Account account = accounts.get(userId);
		account.devices.remove(deviceId);
		if (online.get(userId) != null && deviceId.equals(online.get(userId).deviceId())) {
			online.remove(userId);
		}
		changed();
		return account.devices.size();
	}

	/** The account keeps its user but no longer has a phone number. */
	synchronized void unregisterPhone(long userId) {
		Account a = accounts.get(userId);
		if (a != null && a.wholePhoneNumber != null) {
			userByPhone.remove(a.wholePhoneNumber);
			a.wholePhoneNumber = null;
			changed();
		}
	}

	synchronized Account accountOfDevice(String deviceId) {
		Long userId = userByDevice.get(deviceId);
		return userId == null ? null : accounts.get(userId);
	}

	synchronized Account account(long userId) {
		return accounts.get(userId);
	}

	/** The account whose phone number (written as digits or not), public id, user id or e-mail is the key; null when none is. */
	synchronized Account find(String key) {
		if (key == null) {
			return null;
		}
		Long userId = userByPhone.get(key);
		if (userId == null && key.matches("[+0-9 ()-]+")) {
			userId = userByPhone.get(key.replaceAll("[^0-9]", ""));
		}
		if (userId != null) {
			return accounts.get(userId);
		}
		for (Account a : accounts.values()) {
			if (key.equals(String.valueOf(a.publicUserId)) || key.equals(String.valueOf(a.userId))
					|| key.equals(a.profile.email) || key.equalsIgnoreCase(a.email)) { // a.email: the bound one
				return a;
			}
		}
		return null;
	}

	/** The account whose bound e-mail's MD5 is the hash (or whose super password names it). */
	synchronized Account byEmailMd5(String emailMd5) {
		for (Account a : accounts.values()) {
			if (emailMd5 == null) {
				break;
			}
			if ((a.email != null && emailMd5.equalsIgnoreCase(md5Hex(a.email)))
					|| (a.superPassword != null && emailMd5.equalsIgnoreCase(a.superPassword.emailMd5))) {
				return a;
			}
		}
		return null;
	}

	static String md5Hex(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks a super password's token: 0 when it matches (the tries start over), else the error,
	 * with the tries left in result[0] and the seconds that a lock has left in result[1].
	 */
	synchronized int checkPassword(SuperPassword sp, String passwordToken, int[] result) {
		long now = System.currentTimeMillis();
		if (sp.lockedUntil > now) {
			result[1] = (int) ((sp.lockedUntil - now + 999L) / 1000L);
			return ERR_LOCKED;
		}
		if (sp.passwordToken != null && sp.passwordToken.equalsIgnoreCase(passwordToken)) {
			sp.triesLeft = PASSWORD_TRIES;
			changed();
			return OK;
		}
		sp.triesLeft--;
		if (sp.triesLeft <= 0) {
			sp.triesLeft = PASSWORD_TRIES;
			sp.lockedUntil = now + LOCK_HOURS * 3600000L;
			result[1] = LOCK_HOURS * 3600;
		}
		result[0] = sp.triesLeft;
		changed();
		return result[1] > 0 ? ERR_LOCKED : ERR_WRONG_PASSWORD;
	}

	/** Money paid in for the user: only a test's own call adds any, as no payments are taken. */
	synchronized void credit(long userId, float amount) {
		Account a = accounts.get(userId);
		if (a != null) {
			a.balance += amount;
			changed();
		}
	}

	/**
	 * A cloud plan for the user from now for the days: the servers give one only for a verified
	 * purchase, and no purchase is verified here, so only a test's own call gives one.
	 */
	synchronized void grantCloudPlan(long userId, String unifiedProductId, int days) {
		CloudPlan p = new CloudPlan();
		p.unifiedProductId = unifiedProductId;
		p.start = System.currentTimeMillis();
		p.end = p.start + days * 24L * 3600000L;
		state.cloudPlans.computeIfAbsent(userId, k -> new ArrayList<>()).add(p);
		changed();
	}

	/** The user's cloud plans, the ones still running (valid) or the lapsed ones. */
	synchronized List<CloudPlan> cloudPlans(long userId, boolean valid) {
		List<CloudPlan> list = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (CloudPlan p : state.cloudPlans.getOrDefault(userId, new ArrayList<>())) {
			if ((p.end > now) == valid) {
				list.add(p);
			}
		}
		return list;
	}

	// ---- private numbers

	/** The SMS gateway's own id, which no user or group has: devices send their numbers' texts to it. */
	static final long SMS_GATEWAY = 99L;
	/** The call gateway's own id: it connects calls between the numbers that this server serves. */
	static final long PSTN_GATEWAY = 98L;

	/** A call through the call gateway, from the caller's number to the holder's, in the caller's session. */
	static final class PstnCall {
		long caller;
		long holder;
		long session;
		int transactionId;
		String from;
		String to;
		boolean answered;
	}

	/** The calls under way, by the caller's user id. */
	final Map<Long, PstnCall> pstnCalls = new HashMap<>();

	/** Whether the holder of this number refuses calls and texts from that one (the block list matches its end, or the allowed list doesn't). */
	static boolean blocks(Number n, String from) {
		if (n.allowed != null && n.allowed.stream().noneMatch(a -> !a.isEmpty() && from.endsWith(a))) {
			return true;
		}
		if (n.blocked != null) {
			for (String b : n.blocked) {
				if (!b.isEmpty() && from.endsWith(b)) {
					return true;
				}
			}
		}
		return false;
	}

	synchronized byte[] smsKey(long userId) {
		Account a = accounts.get(userId);
		if (a != null && a.smsKey == null) {
			a.smsKey = new byte[16];
			random.nextBytes(a.smsKey);
			changed();
		}
		return a == null ? null : a.smsKey;
	}

	/** The held number (its digits, country code first), with its holder in holder[0]; null when nobody holds it. */
	synchronized Number heldNumber(String digits, long[] holder) {
		for (Account a : accounts.values()) {
			for (Number n : a.numbers) {
				if (digits.equals(n.phoneNumber)) {
					holder[0] = a.userId;
					return n;
				}
			}
		}
		return null;
	}

	/** Who holds the number, or has it locked while buying it; 0 when nobody. */
	synchronized long ownerOfNumber(String phoneNumber) {
		Long owner = state.ownerOfNumber.get(phoneNumber);
		long[] lock = state.numberLocks.get(phoneNumber);
		return owner != null ? owner : lock != null && lock[1] > System.currentTimeMillis() ? lock[0] : 0L;
	}

	/** Holds the number for the user for a while, unless another user holds or has it. */
	synchronized int lockNumber(long userId, String phoneNumber) {
		long holder = phoneNumber == null || phoneNumber.isEmpty() ? -1L : ownerOfNumber(phoneNumber);
		if (holder != 0L && holder != userId) {
			return holder < 0 ? ERR_BAD_REQUEST : ERR_TAKEN;
		}
		state.numberLocks.put(phoneNumber, new long[] {userId, System.currentTimeMillis() + LOCK_MINUTES * 60000L});
		changed();
		return OK;
	}

	/**
	 * Gives the number to the user for the years, paid from the balance. Returns the number, or
	 * null with the reason in result[0].
	 */
	synchronized Number order(long userId, String deviceId, String phoneNumber, int countryCode, int areaCode, int phoneType,
			String displayName, boolean primary, int years, int[] result) {
		Account a = accounts.get(userId);
		float price = NUMBER_PRICE * Math.max(years, 1);
		if (a == null || phoneNumber == null || phoneNumber.isEmpty()) {
			result[0] = ERR_BAD_REQUEST;
			return null;
		}
		long holder = ownerOfNumber(phoneNumber);
		if (holder != 0L && holder != userId) {
			result[0] = ERR_TAKEN;
			return null;
		}
		if (years == 0 && state.freeTrials.remove(deviceId)) { // the device's free chance: the trial plan's days
			result[0] = OK;
			Number n = give(a, phoneNumber, countryCode, areaCode, phoneType, displayName, primary, TRIAL_DAYS * 24L * 3600);
			n.planId = TRIAL_PLAN;
			n.minutes = NUMBER_MINUTES;
			n.texts = NUMBER_TEXTS;
			return n;
		}
		if (a.balance < price) {
			result[0] = ERR_NOT_PAID;
			return null;
		}
		a.balance -= price;
		result[0] = OK;
		return give(a, phoneNumber, countryCode, areaCode, phoneType, displayName, primary, 365L * 24 * 3600 * Math.max(years, 1));
	}

	/** 1 while the device holds its free chance, else 0. */
	synchronized int freeChance(String deviceId) {
		return state.freeTrials.contains(deviceId) ? 1 : 0;
	}

	synchronized void grantFreeTrial(String deviceId) {
		state.freeTrials.add(deviceId);
		changed();
	}

	/** The number becomes the user's for the seconds. */
	private Number give(Account a, String phoneNumber, int countryCode, int areaCode, int phoneType,
			String displayName, boolean primary, long seconds) {
		Number n = new Number();
		n.phoneNumber = phoneNumber;
		n.countryCode = countryCode;
		n.areaCode = areaCode;
		n.phoneType = phoneType;
		n.displayName = displayName;
		n.primary = primary || a.numbers.isEmpty();
		n.gainTime = System.currentTimeMillis() / 1000L;
		n.expireTime = n.gainTime + seconds;
		a.numbers.add(n);
		state.ownerOfNumber.put(phoneNumber, a.userId);
		state.numberLocks.remove(phoneNumber);
		changed();
		return n;
	}

	/** The calling plan (a CALLING_PLANS row) that a store product names, with or without its "ar_group_" prefix; null for none. */
	static Object[] callingPlan(String product) {
		for (Object[] plan : CALLING_PLANS) {
			if (product != null && product.replaceFirst("^ar_group_", "").equalsIgnoreCase((String) plan[0])) {
				return plan;
			}
		}
		return null;
	}

	/** The number that the user holds locked while buying it; null when none. */
	synchronized String lockedBy(long userId) {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, long[]> lock : state.numberLocks.entrySet()) {
			if (lock.getValue()[0] == userId && lock.getValue()[1] > now) {
				return lock.getKey();
			}
		}
		return null;
	}

	/**
	 * Days of a calling plan paid for in the store: the number the user locked becomes theirs for
	 * them, or, with none locked (a renewal), the user's number that runs out first is extended.
	 */
	synchronized void sellPlan(long userId, String lockedNumber, int countryCode, int areaCode, Object[] plan) {
		Account a = accounts.get(userId);
		if (a == null) {
			return;
		}
		long seconds = (Integer) plan[2] * 24L * 3600;
		Number n = lockedNumber != null ? give(a, lockedNumber, countryCode, areaCode, 1, null, false, seconds) : null;
		if (n == null) {
			for (Number held : a.numbers) {
				n = n == null || held.expireTime < n.expireTime ? held : n;
			}
			if (n == null) {
				return;
			}
			n.expireTime = Math.max(n.expireTime, System.currentTimeMillis() / 1000L) + seconds;
		}
		n.planId = (String) plan[0];
		n.minutes = (Integer) plan[3];
		n.texts = (Integer) plan[4];
		changed();
	}

	// ---- voice sessions: who is in each; no media flows

	synchronized boolean joinSession(long sessionId, long userId, boolean create) {
		Set<Long> members = state.sessions.get(sessionId);
		if (members == null) {
			if (!create) {
				return false;
			}
			members = new LinkedHashSet<>();
			state.sessions.put(sessionId, members);
		}
		members.add(userId);
		return true;
	}

	synchronized long[] sessionMembers(long sessionId) {
		Set<Long> members = state.sessions.get(sessionId);
		return members == null ? new long[0] : members.stream().mapToLong(Long::longValue).toArray();
	}

	synchronized void leaveSessions(long userId) {
		state.sessions.values().forEach(m -> m.remove(userId));
		state.sessions.values().removeIf(Set::isEmpty);
	}

	// ---- sessions

	/** The device is logged in as its user: later messages for the user go to it. */
	synchronized void login(long userId, JucoreAdpApi device) {
		online.put(userId, device);
	}

	synchronized void logout(long userId, JucoreAdpApi device) {
		if (online.get(userId) == device) {
			online.remove(userId);
		}
	}

	synchronized JucoreAdpApi deviceOf(long userId) {
		return online.get(userId);
	}

	synchronized boolean isOnline(long userId) {
		return online.containsKey(userId);
	}

	// ---- messages

	/**
	 * Takes a message for a user: it goes to the user's logged-in device at once, or waits until
	 * the user logs in and asks for it. Returns false when there is no such user.
	 */
	boolean deliver(long toUserId, Serializable message) {
		JucoreAdpApi device;
		synchronized (this) {
			if (!accounts.containsKey(toUserId)) {
				return false;
			}
			device = online.get(toUserId);
			if (device == null) { // kept: handed over later as delivered offline
				if (message instanceof IncomingMessage) ((IncomingMessage) message).msgFlag = 16L;
				if (message instanceof IncomingGroupMessage) ((IncomingGroupMessage) message).msgFlag = 16L;
				undelivered.computeIfAbsent(toUserId, k -> new ArrayList<>()).add(message);
				changed();
				return true;
			}
		}
		device.receive(message);
		return true;
	}

	/** Hands over, and forgets, the waiting message with the id; null when none waits. */
	synchronized Serializable takeUndelivered(long userId, long msgId) {
		List<Serializable> list = undelivered.get(userId);
		for (int i = 0; list != null && i < list.size(); i++) {
			Serializable m = list.get(i);
			if (m instanceof IncomingMessage && ((IncomingMessage) m).msg != null && ((IncomingMessage) m).msg.msgId == msgId) {
				list.remove(i);
				changed();
				return m;
			}
		}
		return null;
	}

	synchronized int undeliveredCount(long userId) {
		List<Serializable> list = undelivered.get(userId);
		return list == null ? 0 : list.size();
	}

	/** Hands over, and forgets, the messages waiting for the user. */
	synchronized List<Serializable> takeUndelivered(long userId) {
		List<Serializable> list = undelivered.remove(userId);
		if (list != null) {
			changed();
		}
		return list == null ? new ArrayList<Serializable>() : list;
	}

	// ---- groups

	/** A new group of the owner and of each of the users who exists. */
	synchronized Group addGroup(long owner, String name, int type, List<GroupContact> users) {
		Group g = new Group();
		g.groupId = ++state.nextUserId;
		g.publicGroupId = 10000000L + random.nextInt(90000000);
		g.name = name;
		g.type = type;
		g.owner = owner;
		g.members.put(owner, contact(accounts.get(owner)));
		addMembers(g, users);
		groups.put(g.groupId, g);
		changed();
		return g;
	}

	/** Adds each user who exists and is not a member yet. */
	synchronized void addMembers(Group g, List<GroupContact> users) {
		if (users == null) {
			return;
		}
		for (GroupContact c : users) {
			Account a = accounts.get(c.userID);
			if (a != null && !g.members.containsKey(a.userId)) {
				g.members.put(a.userId, contact(a));
			}
		}
	}

	/** Takes the user out; the next member owns a group whose owner left, and an empty one goes. */
	synchronized void removeMember(Group g, long userId) {
		g.members.remove(userId);
		if (g.members.isEmpty()) {
			groups.remove(g.groupId);
		} else if (g.owner == userId) {
			g.owner = g.members.keySet().iterator().next();
		}
	}

	synchronized Group group(long groupId) {
		return groups.get(groupId);
	}

	synchronized void deleteGroup(long groupId) {
		groups.remove(groupId);
		changed();
	}

	synchronized long[] members(Group g) {
		long[] ids = new long[g.members.size()];
		int i = 0;
		for (long id : g.members.keySet()) {
			ids[i++] = id;
		}
		return ids;
	}

	private static GroupContact contact(Account a) {
		GroupContact c = new GroupContact();
		c.userID = a.userId;
		c.publicUserId = a.publicUserId;
		c.displayName = a.profile.fullName;
		return c;
	}

	// ---- content objects

	synchronized long newObject() {
		long id = ++state.nextObjectId;
		objects.put(id, new byte[0]);
		changed();
		return id;
	}

	private File objectFile(long id) {
		return store == null ? null : new File(store.getParentFile(), "jucore-objects/" + id);
	}

	/** The object's bytes so far; null when there is no such object. */
	synchronized byte[] object(long id) {
		byte[] data = objects.get(id);
		File f = objectFile(id);
		if (data == null && f != null && f.exists()) {
			try {
				data = java.nio.file.Files.readAllBytes(f.toPath());
				objects.put(id, data);
			} catch (java.io.IOException e) {
				System.err.println("jucore-server: can't read " + f + ": " + e);
			}
		}
		return data;
	}

	// ---- cloud files

	private File cloudFile(String space, String key) {
		return store == null ? null : new File(store.getParentFile(), "jucore-cloud/" + md5Hex(space) + "/" + md5Hex(key));
	}

	/** Keeps the file under its key in the space; a key again replaces what it held. */
	synchronized boolean cloudPut(String space, String key, byte[] data) {
		if (space == null || space.isEmpty() || key == null || key.isEmpty() || data == null) {
			return false;
		}
		cloud.put(space + "\n" + key, data);
		File f = cloudFile(space, key);
		if (f != null) {
			try {
				f.getParentFile().mkdirs();
				java.nio.file.Files.write(f.toPath(), data);
			} catch (java.io.IOException e) {
				System.err.println("jucore-server: can't keep " + f + ": " + e);
				return false;
			}
		}
		return true;
	}

	/** The file under the key in the space; null when there is none. */
	synchronized byte[] cloudGet(String space, String key) {
		if (space == null || key == null) {
			return null;
		}
		byte[] data = cloud.get(space + "\n" + key);
		File f = cloudFile(space, key);
		if (data == null && f != null && f.exists()) {
			try {
				data = java.nio.file.Files.readAllBytes(f.toPath());
			} catch (java.io.IOException e) {
				System.err.println("jucore-server: can't read " + f + ": " + e);
			}
		}
		return data;
	}

	/** Writes the block at the offset, which may not lie past the end; returns the bytes taken. */
	synchronized int write(long id, long offset, byte[] block, int length) {
		byte[] data = object(id);
		if (data == null || block == null || offset < 0 || offset > data.length) {
			return 0;
		}
		int n = Math.max(0, Math.min(length, block.length));
		byte[] grown = java.util.Arrays.copyOf(data, (int) Math.max(data.length, offset + n));
		System.arraycopy(block, 0, grown, (int) offset, n);
		objects.put(id, grown);
		File f = objectFile(id);
		if (f != null) {
			try {
				f.getParentFile().mkdirs();
				java.nio.file.Files.write(f.toPath(), grown);
			} catch (java.io.IOException e) {
				System.err.println("jucore-server: can't keep " + f + ": " + e);
			}
		}
		return n;
	}
}
