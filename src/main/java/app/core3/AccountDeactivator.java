/*
 * Wipes the signed-in account's local data and, when it is the only account or the user type is 0,
 * asks the server to deactivate it. The constructor copies list references out of the session and
 * registers handler with the client instance. deactivateAccount messages friends, then either
 * clears only this account on a background thread or calls DeActive, whose reply (what 3) starts
 * the wipe. clearLocalAccount removes this user's rows, files and keys, while finishDeactivation
 * deletes every database, directory and key. Progress goes to the static mainHandler as what 3, 4,
 * 5 and 8, so it must be set before any of these run.
 */
package app.core3;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.config.AppPaths;
import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.circle.CircleList;
import app.circle.FriendDbList;
import app.circle.FriendList;
import app.crypto2.LocalKeyChain;
import app.db2.AlbumDataTable;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.ChatGroupTableOperation;
import app.db2.ChatSettingsDao;
import app.db2.DatabaseManager;
import app.db2.FriendControlMsgTable;
import app.db2.MatchedFriendDao;
import app.db2.PrivateHistoryTable;
import app.db2.PurchaseTable;
import app.db2.SecretaryDao;
import app.db2.SettingDao;
import app.db2.SuccessLoginDao;
import app.outbox.PendingMessage;
import app.profile.MediaRecord;
import app.profile.UserProfile;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.StringHelper;
import call.alert.NotificationCleaner;
import chatmessages.MessageCleaner;
import crypto.CryptoUtil;
import crypto.KeyManager;
import syvevia.DocStorage;
import syvevia.DocUtils;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;

/**
 * Deactivate the current account.
 */

public class AccountDeactivator {

	public Context context;
	public AppSession appState;
	public Jucore jucore;
	public CircleList groups;
	public ContactList fileEntries;
	public FriendList friends;
	public FriendDbList vaultItems;
	/**
	 * Selects the extra steps: modes 2 and 3 run handleModeChange, modes 1 and 3 force album
	 * removal and post what 4, and any other value skips both.
	 */
	public int mode = 0;
	public int userId = 0;
	public int resultCode;
	/**
	 * Size of the session's contact groups when this object was built; it is never refreshed, so
	 * the record that clearFriendsData removes does not change it.
	 */
	public int friendCount;

	/**
	 * Albums passed to AlbumDataTable.deleteAlbumsForAuthority by resetSessionData; being static,
	 * it is shared by every instance.
	 */
	public static ArrayList pendingList;

	/**
	 * Receives progress codes from the background wipes and the forwarded what 16;
	 * sendEmptyMessage on it throws NullPointerException while it is still null.
	 */
	public static Handler mainHandler;

	public AccountDeactivator(int deleteMode, Context context) {
		this.mode = deleteMode;
		this.context = context;
		// Field initializers run before this body, so handler is already built when initServices
		// registers it.
		initServices();
	}

	/**
	 * Friends are notified first, while the friend lists and session are still intact. With more
	 * than one contact group and a non-zero user type, only this account is cleared locally and no
	 * server call is made; otherwise DeActive is sent and the wipe waits for the reply in handler.
	 * Example: friendCount 2 and resultCode 1 give clearAccountInBackground, while friendCount 1
	 * always sends DeActive.
	 */
	public void deactivateAccount() {
		notifyFriendsDeactivated();

		resultCode = AppSession.getInstance().resolveUserType(
				appState.getCurrentUser(), context);

		if (friendCount > 1) {
			if (!(resultCode == 0)) {
				clearAccountInBackground();
				CMTracer.info("Deactivate",
						"注销----不调用注销接口-----只删除当前秘密的所有数据----有多个密码----signinActivity");
				return;
			}
		}
		// Only reached on the path that did not return above; the server's answer comes back to
		// handler as what 3.
		jucore.getClientInstance().DeActive(
				CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), 1);
		CMTracer.info("Deactivate",
				"注销----调用注销接口-----删除当前秘密的所有数据----最后一个密码------ActivationActivity");
	}

	/**
	 * Lists are read once here, so every clear method acts on the lists as they were at
	 * construction. The vault or standard callback class is chosen by app variant, and both get
	 * the same handler.
	 */
	public void initServices() {
		appState = AppSession.getOrCreateInstance(context);
		userId = appState.getCurrentUserId();
		fileEntries = appState.getContactList();
		groups = appState.getFriendRequests();
		friends = appState.getOwnedFriends();
		vaultItems = appState.getSortedFriendList();
		friendCount = appState.getContactGroups().size();

		// get the instance of IJuCore
		jucore = Jucore.getInstance();
		if (PackageUtil.isVaultApp(context)) {
			final MyVaultClientInstCallback instClient = new MyVaultClientInstCallback(
					context);
			instClient.registHandler(handler);
			// regist callback instance;
			jucore.registInstCallback(instClient);
		} else {
			final MyClientInstCallback instClient = new MyClientInstCallback(
					context);
			instClient.registHandler(handler);
			// regist callback instance;
			jucore.registInstCallback(instClient);
		}
	}

	/**
	 * Handler for remove account flag of server;
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// What 3 is the deactivation reply: the wipe starts only when restDeviceCount is above
			// zero, and resultCode from deactivateAccount picks the full wipe (0) or the
			// account-only wipe. What 16 is passed straight on to mainHandler.
			switch (msg.what) {
			case 3: {
				int restDeviceCount = msg.getData()
						.getInt("restDeviceCount");
				if (restDeviceCount > 0) {

					// Preferences and session flags are reset on the handler's thread before the
					// background thread starts.
					AppPreferences.clearPreferences(context);

					appState.isLoaded = false;
					appState.isRefreshing = false;
					AppSession.getInstance().userStatus = 0;
					if (resultCode == 0) {
						deactivateInBackground();
					} else {
						clearAccountInBackground();
					}
				}
				break;
			}
			case 16:
				mainHandler.sendEmptyMessage(16);
				break;
			}

		}
	};

	/**
	 * The key depends on the app variant; saveStorageTypeFlag writes the same key.
	 */
	public final boolean isNewStorage() {
		String settingKey = "cmnIsNewAndroidStorage";
		if (PackageUtil.isCysaNoApp(context)) {
			settingKey = "cysanoIsNewAndroidStorage";
		}
		return SettingDao.isSettingTrue(settingKey, context);
	}

	/**
	 * For each contact, the photo is read before the id changes, and group messages for every
	 * non-empty number are deleted under the old id. The id returned by
	 * SystemContactsAccess.getCountFor then replaces the old one on both objects, notifications
	 * are cancelled under the previous id, and the saved photo is set again.
	 */
	public final void migrateStorageItems() {
		for (Contact storageEntry : (java.util.List<Contact>) fileEntries) {
			ContactDetails details = new ContactDetails(storageEntry, context,
					true);
			byte[] photoData = details.getPhotoBytes(context);
			MessageCleaner cleaner = new MessageCleaner();

			if (details.numbers != null) {
				for (int i = 0; i < details.numbers.size(); i++) {
					PhoneEntry phone = (PhoneEntry) details.numbers.get(i);
					String number = phone.number;
					if (!StringHelper.isEmpty(number)) {
						cleaner.deleteGroupMessages(context, number, appState
								.getCurrentUserId(), storageEntry.contactId);
					}
				}
			}

			// Keeps the id the notifications were posted under, since the next line overwrites it.
			long prevId = details.contactId;
			details.contactId = storageEntry.contactId = SystemContactsAccess
					.getCountFor(context, details);

			NotificationCleaner notificationCleaner = new NotificationCleaner();
			notificationCleaner.cancelNotifications(context, storageEntry,
					prevId, true);

			details.setPhoto(photoData, context);

		}
	}

	/**
	 * Modes other than 2 and 3 return at once, with no message and no contact migration.
	 */
	public final void handleModeChange(int mode2) {
		if (mode2 != 2 && mode2 != 3) {
			return;
		}
		mainHandler.sendEmptyMessage(3);
		migrateStorageItems();
	}

	public final void resetSessionData(boolean forceRemove) {
		// Owner is the numeric id as text, e.g. userId 42 gives "42".
		String owner = "" + userId;
		AlbumDataTable.deleteAlbumsForAuthority(pendingList, forceRemove, owner,
				context);
	}

	/**
	 * Writes true when the flag was set before the wipe or the application reports new storage;
	 * otherwise nothing is written and only a log line records false. It runs after settings are
	 * deleted, so this is what carries the flag over the wipe.
	 */
	public final void saveStorageTypeFlag(boolean shouldSave) {
		if (shouldSave || KexinApp.getInstance().isNewStorage) {

			String settingKey = "cmnIsNewAndroidStorage";
			if (PackageUtil.isCysaNoApp(context)) {
				settingKey = "cysanoIsNewAndroidStorage";

			}
			SettingDao.saveBooleanSetting(settingKey, true, context);

		} else {
			CMTracer.info("resetStorageTypeInDeactivate", "false");
		}
	}

	/**
	 * Builds one id array with friend ids first, then ids from FriendControlMsgTable. Example: 3
	 * friends and 2 stored ids give length 5, with indices 3 and 4 filled from list positions 0
	 * and 1, and duplicates kept. One type-13 message goes to all of them.
	 */
	public final void notifyFriendsDeactivated() {

		ArrayList ownerIdList = FriendControlMsgTable.getUserIdsByAuthority(appState
				.getCurrentUserId(), context);

		long[] userIds = new long[friends.size() + ownerIdList.size()];
		for (int i = 0; i < friends.size(); i++) {
			userIds[i] = friends.get(i).userId;
		}

		for (int i = friends.size(); i < userIds.length; i++) {

			// Each list element must be a Long; any other type throws ClassCastException.
			userIds[i] = (Long) ownerIdList.get(i - friends.size());
		}

		DtMessage dtMessage = new DtMessage();

		dtMessage.msgId = jucore.getMessageInstance().AllocMessageID();
		dtMessage.enumMsgType = 13;
		jucore.getMessageInstance().SendMsgToUser(userIds, userIds.length,
				dtMessage, 768);
	}

	public final void clearUserSettings() {
		CryptoUtil cu = new CryptoUtil();
		cu.removeAllAESKeys(userId, context);
	}

	/**
	 * Account-only wipe for when other accounts stay on the device. The contact-group size is
	 * checked before clearFriendsData removes this user's record, so settings are cleared only
	 * when this is the sole account. Posts what 5 after album removal and what 8 at the end.
	 */
	public final void clearLocalAccount() {

		SecretaryDao.deleteAllMessages(context);

		prepareSessionReset();

		mainHandler.sendEmptyMessage(5);

		deleteUserDirectory();

		clearUserDatabases();

		if (appState.getContactGroups().size() == 1)
			clearAppPreferences();

		clearContacts();

		clearChatGroups();

		deleteFriendRecords();

		clearVaultData();

		clearFriendsData();

		clearMediaData();

		clearSecureData();

		clearUserCache();

		clearUserSettings();

		clearGroupData();

		clearUserRecords();

		clearPreferences();

		// 如果是用户注销身份 则让重启的时候出现引导页
		SettingDao.saveBooleanSetting("isShowStartAppAnimation", true,
				context);

		mainHandler.sendEmptyMessage(8);
	}

	/**
	 * Resets transfers and deletes the directory for every record in the session's contact groups,
	 * not just the current user; each element must be a MediaRecord.
	 */
	public final void deleteAllUserDirectories() {

		ArrayList mediaList = AppSession.getInstance().getContactGroups();
		int mediaCount = mediaList.size();
		for (int i = 0; i < mediaCount; i++) {
			MediaRecord media = (MediaRecord) mediaList.get(i);
			int mid = media.recordId;
			DocUtils.resetTransfer(mid);
			String directory = AppPaths.syveViaDir + mid;
			DocStorage ds = new DocStorage(AppSession.getInstance()
					.getContext(), directory);
			ds.deleteDir();
		}
	}

	public final void clearChatGroups() {

		// The delete calls on the session lists are skipped when a list is empty.
		if (groups.size() > 0) {
			groups.deleteCircles(userId);
		}

	}

	public final void clearContacts() {

		if (fileEntries.size() > 0) {
			fileEntries.deleteAllContacts(userId, context);
		}

	}

	public final void clearFriendsData() {

		// Profile and own keys are removed only when friendCount is 1; the group record, current
		// user id and chat settings are removed in every case.
		if (friendCount == 1) {
			UserProfile profile = appState.getMyProfile();
			profile.deleteProfile(context);
			appState.setMyProfile(null);

			KeyManager km = new KeyManager();
			km.removeMyKeysFromDb(context);
		}

		appState.getContactGroups().removeRecord(userId, context);

		AppPreferences.putInt2("currentUserId", 0, context);
		ChatSettingsDao.deleteSettings(context, userId);

	}

	public final void deleteFriendRecords() {

		long[] ids = new long[friends.size()];
		for (int i = 0; i < friends.size(); i++) {
			long id = friends.get(i).userId;
			ids[i] = id;
			friends.get(i).deleteDb(context);
		}
	}

	public final void clearGroupData() {

		FriendControlMsgTable.deleteByAuthority(userId, context);

	}

	/**
	 * Modes 1 and 3 post what 4 and then remove albums with force set.
	 */
	public final void prepareSessionReset() {
		boolean forceRemove = false;
		if (mode == 1 || mode == 3) {
			forceRemove = true;
			mainHandler.sendEmptyMessage(4);
		}
		resetSessionData(forceRemove);
	}

	public final void clearVaultData() {

		if (vaultItems.size() > 0) {
			vaultItems.clearFriends(context, userId);
		}
	}

	/**
	 * Runs handleModeChange and then the full wipe on a new thread, so mainHandler gets its codes
	 * from that thread.
	 */
	public final void deactivateInBackground() {
		new Thread() {
			@Override
			public void run() {
				handleModeChange(mode);
				finishDeactivation();
			}
		}.start();
	}

	/**
	 * Full wipe. The storage flag is read first because deleting databases and settings erases it,
	 * and saveStorageTypeFlag writes it back near the end. Databases are deleted and reopened
	 * before the remaining steps, which still write settings. Posts what 5 midway and what 8 when
	 * done.
	 */
	public final void finishDeactivation() {

		boolean isNew = isNewStorage();

		FileUtils.deleteRecursively(AppPaths.tempDirPath);

		DatabaseManager.deleteDatabases(context);

		DatabaseManager.reopenDatabases(context);

		mainHandler.sendEmptyMessage(5);

		deleteAllUserDirectories();

		clearAppPreferences();

		appState.getContactList().clear();

		new CryptoUtil().clearAll();

		clearCurrentUser();

		clearCachedMedia();

		saveStorageTypeFlag(isNew);

		// 如果是用户注销身份 则让重启的时候出现引导页
		SettingDao.saveBooleanSetting("isShowStartAppAnimation", true,
				context);

		mainHandler
				.sendEmptyMessage(8);

	}

	public final void clearSecureData() {
		SuccessLoginDao.deleteByAuthority(userId, context);
	}

	public final void clearUserRecords() {
		MatchedFriendDao.deleteByAuthority(userId, context);
	}

	public final void clearUserCache() {
		ChatGroupTableOperation.deleteChatGroupsByAuthority(context, userId);
	}

	/**
	 * Removes only the current user's directory, AppPaths.syveViaDir followed by userId, after
	 * resetting its transfers.
	 */
	public final void deleteUserDirectory() {

		DocUtils.resetTransfer(userId);
		String directory = AppPaths.syveViaDir + userId;
		DocStorage ds = new DocStorage(
				AppSession.getInstance().getContext(), directory);
		ds.deleteDir();
	}

	public final void clearUserDatabases() {
		PrivateHistoryTable.deleteHistoryByUser("" + userId);

		CallPlanDao.deleteByUser(userId + "");
		CallPlanDao.deleteByUser(userId + "");
		CallPlanDao.deleteByUser(userId + "");

	}

	public final void clearPreferences() {
		PurchaseTable.clearPurchases(context);
	}

	public final void clearAppPreferences() {
		SettingDao.deleteAllSettings(context);
	}

	/**
	 * Clears every key in the local key chain; clearMediaData instead removes only this user's
	 * keys.
	 */
	public final void clearCachedMedia() {
		new LocalKeyChain().clearKeys();

		new LocalKeyChain().clearKeyChain();
	}

	/**
	 * Needs a non-null profile; it is deleted and dropped from the session, all keys are cleared
	 * and the current user id is set to 0.
	 */
	public final void clearCurrentUser() {
		appState.getMyProfile().deleteProfile(context);
		appState.setMyProfile(null);
		KeyManager keyManager = new KeyManager();
		keyManager.clearAll();
		AppPreferences.putInt2("currentUserId", 0, context);
		AppPreferences.clearPreferences(context);

	}

	/**
	 * Runs handleModeChange and then clearLocalAccount on a new thread.
	 */
	public final void clearAccountInBackground() {
		new Thread() {
			@Override
			public void run() {
				handleModeChange(mode);
				clearLocalAccount();
			}
		}.start();
	}

	public final void clearMediaData() {

		LocalKeyChain lkc = new LocalKeyChain();
		lkc.removeUserKeys(userId);

	}

	/**
	 * Static, so it needs no instance. It clears the profile's deactivate flags and queues two
	 * entries for friendUserId in the session's selectedItems: first a type-14 message with
	 * arguments 1 and 512, then an entry with no message and arguments 2 and 2.
	 */
	public static void queueFriendRemoval(long friendUserId, Context context) {

		AppSession oldAppState = AppSession.getInstance();
		UserProfile profile = oldAppState.getMyProfile();
		Jucore jucore = Jucore.getInstance();
		long userId = profile.userId;

		profile.setHasDeactivate(false, context);
		profile.setDeactivateUserId(0, context);

		DtMessage dtMessage = new DtMessage();
		dtMessage.enumMsgType = 14;
		long msgId = jucore.getMessageInstance().AllocMessageID();
		dtMessage.msgId = msgId;
		PendingMessage pendingMessage = new PendingMessage(friendUserId,
				dtMessage, 1, 512);

		PendingMessage message = new PendingMessage(friendUserId, null,
				2, 2);

		oldAppState.selectedItems.add(pendingMessage);
		oldAppState.selectedItems.add(message);

	}

}
