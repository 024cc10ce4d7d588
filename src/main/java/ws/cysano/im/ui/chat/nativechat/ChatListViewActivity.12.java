package ws.cysano.im.ui.chat.nativechat;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.support.PhotoUtil;
import app.chat.support.ChatBackgroundHelper;

import app.util.DialogUtils;
import app.util.StringHelper;
import app.util.FormatUtil;
import app.util.Tracer;
import app.util.PackageUtil;
import app.premium.FeatureGate;
import app.core2.AppSession;
import app.core3.ChatGroupCallback;
import app.core3.ScreenLockManager;
import app.sticker.SendPhotosTask;
import app.chat.list.ChatListAdapter;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatSettingsDao;
import app.db2.CircleDao;
import app.db2.FriendDao;
import app.chat.groupmessage.GroupMessageUtils;
import app.chat.messages.ChatGroupMessageList;
import app.chat.timers.ChatRefreshTimerTask;
import app.settings.ChatSettings;
import app.storage.MediaPathBuilder;
import app.video.VideoUtil;
import app.resources.ResourceIds3;
import app.profile.UserProfile;
import app.contact.Contact;
import phone.number.PhoneNumberFormatUtil;
import app.solrarex.PhoneCountryUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.PicPathSysBean;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.albums.AlbumDataListActivity;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

/**
 * Chat screen for one conversation; it receives every picker, camera and settings result through
 * onActivityResult and drives list refreshes by posting numbered messages to messageHandler.
 */
public class ChatListViewActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
		GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {

	public static final String TAG;
	public static int initUnreadBanner;
	public static int pendingSendCount;
	public static MediaPathBuilder pendingEvent;
	public static HashMap cache;
	public static final Integer syncLock;
	public int expireMinutes;
	public int lockLevel;
	public Intent launchIntent;
	public String chatNickname;
	public String groupName;
	public String chatName;
	public ChatEditText inputEditText;
	public long chatGroupId;
	public RelativeLayout rootLayout;
	public int chatType;
	public ChatListAdapter chatAdapter;
	public ChatSettings audioRecordHelper;
	public long lastActiveTime;
	public Timer refreshTimer;
	public ImageView avatarImage2;
	public TextView chatTitleView22;
	public int chatFlags;
	public String filePath;
	public ChatGroupMessageList messageList;
	public ConcurrentHashMap pendingMessages;
	public TextView countView;
	public ClickRightMenuRelativelayout rightMenuLayout;
	public RelativeLayout backLayout;
	public TextView hintView;
	public TextView emptyHintView;
	public UserProfile chatBlockChecker;
	public Uri photoUri;
	public LinearLayout.LayoutParams bottomLayoutParams2;
	public KexinApp app;
	public Button attachButton;
	public ChatGroup chatGroup;
	public TextView countView2;
	public String attachTextView;
	public int accountId;
	public long enterTime;
	public int pageSize2 = 10;
	public PopupWindow menuPopupWindow = null;
	public ChatRefreshTimerTask downloadTask = null;
	public boolean isInitialized = false;
	public String searchKeyword = "";
	public boolean firstLoad = true;
	public File cameraFile = null;
	public boolean skipCheck = false;
	public String searchText = "";
	public boolean pendingRefresh = false;

	/**
	 * Settings without a label fall back to the default drawable name. The per-chat path comes
	 * from the friend photo (type 0), the circle icon (type 3) or the group's own photo (type 10).
	 * It stays empty when chatGroupId is 0 or the type is any other value.
	 */
	public final void applyChatBackground() {
		this.audioRecordHelper = ChatSettingsDao
				.loadSettings(this, this.accountId);
		String bgName = (this.audioRecordHelper == null)
				|| (this.audioRecordHelper.label == null) ? "R.drawable.chat_background_01"
				: this.audioRecordHelper.label;
		String customBgPath = "";

		if (0L != this.chatGroupId) {
			if (this.chatType == 0) {
				customBgPath = FriendDao.getPhotoByUserId(this,
						this.chatGroupId);
			} else if (3 == this.chatType) {
				customBgPath = CircleDao.getCircleIcon(this, this.chatGroupId);
			} else if (10 == this.chatType) {
				if (this.chatGroup != null) {
					customBgPath = this.chatGroup.backgroudPhoto;
				}
			}
		}
		ChatBackgroundHelper.backgroundPath = resolveBackground(customBgPath,
				bgName);
	}

	@Override
	public void onMessagesCleared() {
		// The handler may not exist yet when the callback arrives, so 15 is posted only if it
		// does.
		if (null != this.messageHandler) {
			this.messageHandler.sendEmptyMessage(15);
		}
	}

	/**
	 * Runs only in select mode: drops selected ids whose message is no longer in messageList, then
	 * posts 9 so the view can redraw. The scan costs selected count times list size.
	 */
	public final void removeStaleMessages() {
		if ((null != this.chatAdapter) && (this.chatAdapter.isSelectMode())) {
			// The field becomes the adapter's selected map. It is a ConcurrentHashMap, whose
			// iterators tolerate the remove() below without throwing
			// ConcurrentModificationException.
			Iterator iter = ((AbstractMap) (this.pendingMessages = this.chatAdapter
					.getSelectedMap())).keySet().iterator();
			while (iter.hasNext()) {
				Long key = (Long) iter.next();
				boolean exists = false;
				Iterator iterator = this.messageList.iterator();
				while (iterator.hasNext()) {
					ChatGroupMessage groupMsg = (ChatGroupMessage) iterator
							.next();
					if (key.longValue() == groupMsg.id) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					this.pendingMessages.remove(key);
				}
			}
			Message msg = this.messageHandler.obtainMessage();
			msg.what = 9;
			this.messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Only unlocked attachments with requestSaveFlag 10 are affected. Every row sharing the
	 * fileObjectId is deleted, and pageSize2 shrinks by that count, e.g. 10 with 3 rows deleted
	 * leaves 7.
	 */
	public final void adjustRemainingCount(ChatGroupMessage chatMsg) {
		if ((GroupMessageUtils.isAttachmentType(chatMsg))
				&& (chatMsg.lockLevel == 0)
				&& (10 == chatMsg.requestSaveFlag)) {
			int hitCount = ChatGroupMessageTable
					.deleteMessageByFileObjectId(chatMsg.fileObjectId);
			this.pageSize2 -= hitCount;
		}
	}

	/**
	 * Always starts a fresh list. With no keyword it pages normally. The first search loads every
	 * match, and later calls page on from currentCount. The adapter is refreshed before the draft
	 * is sent.
	 */
	public final void loadMessageList(int currentCount, boolean reset) {
		this.messageList = new ChatGroupMessageList();
		if (StringHelper.isEmpty(this.searchKeyword)) {
			this.messageList.loadMessages(this, this.chatFlags, currentCount,
					this.accountId, reset);
		} else if (this.firstLoad) {
			this.firstLoad = false;
			this.messageList.searchMessages(this, this.chatFlags,
					this.searchKeyword, this.accountId);
			// Makes the page size equal the match count, so every match stays shown. firstLoad is
			// cleared only on this path.
			this.pageSize2 = this.messageList.size(); // load all messages
														// matched when search
		} else {
			this.messageList.loadMoreMessages(this, this.chatFlags,
					currentCount, this.accountId);
		}
		refreshAdapter();
		sendDraftMessage();
	}

	public void checkMessageExists(int messageId) {
		if (!ChatGroupMessageTable.exists(this.chatFlags, messageId, this)) {
			this.messageHandler.sendEmptyMessage(10);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK. Each case below reacts to the request code used when the child
		// screen was started.
		switch (requestCode) {
		case 7:
			if (-1 == resultCode) {
				ArrayList<VisibleAlbumData> videos = new ArrayList();
				if (resultCode == -1) {
					// Multi-select returns ClipData; a single pick returns only getData(). Both
					// paths fill the same list.
					if (data.getClipData() != null) {
						ClipData mClipData = data.getClipData();
						HashSet<PicPathSysBean> infoList = new HashSet<PicPathSysBean>();
						for (int i = 0; i < mClipData.getItemCount(); i++) {
						    ClipData.Item item = mClipData.getItemAt(i);
							Uri uri = item.getUri();
							PicPathSysBean videoInfo = VideoUtil
									.getVideoInfoFromUri(this, uri);
							VisibleAlbumData hiddenVedio = new VisibleAlbumData();
							hiddenVedio.path = videoInfo.path;
							hiddenVedio.duration = videoInfo.duration;
							hiddenVedio.size = videoInfo.size;
							hiddenVedio.uri = videoInfo.uri;
							videos.add(hiddenVedio);
						}
					} else if (data.getData() != null) {
						PicPathSysBean videoInfo = VideoUtil
								.getVideoInfoFromUri(this, data.getData());
						VisibleAlbumData hiddenVedio = new VisibleAlbumData();
						hiddenVedio.path = videoInfo.path;
						hiddenVedio.duration = videoInfo.duration;
						hiddenVedio.size = videoInfo.size;
						hiddenVedio.uri = videoInfo.uri;
						videos.add(hiddenVedio);
					}
				}
				for (VisibleAlbumData hiddenVedio : videos) {
					// Entries whose path could not be resolved are skipped instead of sent.
					if (hiddenVedio.path != null) {
						startFileSend(hiddenVedio.path, hiddenVedio.duration, 1, "",
								hiddenVedio.size, hiddenVedio.uri);
					}
				}
			}
			break;
		case 5:
		case 10:
			if (resultCode == -1) {
				new SendPhotosTask(this).execute(new Bundle[] { data
						.getExtras() });
			}
			break;

		case 2:
			if (resultCode == -1) {
				this.groupName = data.getStringExtra("result");
				Tracer.info(TAG, "request code photo choose type = "
						+ this.groupName);
				if ("takePhoto".equals(this.groupName)) {
					// Lets the app go to the camera without tripping the screen lock. Case 4 turns
					// the lock back on whatever the camera returns.
					ScreenLockManager.lockInBackground = false;
					// Kept in a static field so case 4 can save and send the capture.
					pendingEvent = PhotoUtil.startCameraCaptureA(this, 4);
				} else if ("choosePhoto".equals(this.groupName)) {
					openPhotoPicker();
				} else if ("chooseHiddenPhoto".equals(this.groupName)) {
					// Lite builds without premium features get a dialog instead of the hidden
					// album. The return ends handling just as break would.
					if ((PackageUtil.isLiteVersion(this))
							&& (!FeatureGate.hasPremiumFeatures())) {
						DialogUtils.showActionDialog(this);
						return;
					}
					openHiddenAlbum();
				} else if ("newPhoto".equals(this.groupName)) {
					new SendPhotosTask(this).execute(new Bundle[] { data
							.getExtras() });
				}
			}
			break;
		case 4:
			ScreenLockManager.lockInBackground = true;
			if ((resultCode == -1) && (pendingEvent != null)) {
				boolean isValid = PhotoUtil.saveCapturedPhoto(this,
						pendingSendCount, initUnreadBanner, this.accountId,
						pendingEvent, false);
				Tracer.info(TAG, "Taking photo,then save photo isValid = "
						+ isValid);
				if (isValid) {
					// public chat
					if (10 == this.chatType) {
						sendShareMessage(pendingEvent);
					}
					// private chat
					else {
						sendImageMessage(2, pendingEvent);
					}
				} else {
					Tracer.info(TAG, "Taking photo failed resultCode = "
							+ resultCode);
					Toast.makeText(this, ResourceIds3.photo_save_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 1:
			// resultCode is not checked here; any returned contact with a vCard path is sent.
			if (data != null) {
				data.getStringExtra("contacts_name");
				Contact contact = (Contact) data
						.getSerializableExtra("contact");
				onSendResult(data.getStringExtra("vcardFilePath"), contact);
			}
			break;
		case 3:
			if (resultCode != -1)
				break;
			if (data != null) {
				this.chatNickname = data.getStringExtra("result");
				if ("takeVideo".equals(this.chatNickname)) {
					// Same lock suspension as for photos; case 8 restores it. The uri and file are
					// kept so case 8 can find the recording.
					ScreenLockManager.lockInBackground = false;
					AlbumDataListActivity.VideoCaptureTarget videoTarget = VideoUtil
							.recordVideo(this,
									8);
					this.photoUri = videoTarget.uri;
					this.cameraFile = videoTarget.file;
				} else if ("chooseVideo".equals(this.chatNickname)) {
					openContactPicker();
				} else if ("chooseHiddenVideo".equals(this.chatNickname)) {
					if ((PackageUtil.isLiteVersion(this))
							&& (!FeatureGate.hasPremiumFeatures())) {
						DialogUtils.showActionDialog(this);
						return;
					}
					openHiddenAlbum2();
				}
			}
			break;
		case 8:
			// Restores the lock and clears the session's active flag before the result is
			// examined, so a cancelled recording also resets both.
			ScreenLockManager.lockInBackground = true;
			AppSession.getInstance().isActive = false;
			if (resultCode == -1) {
				if (data != null) {
					Uri recordUri = this.cameraFile != null ? Uri
							.fromFile(this.cameraFile) : null;
					handleVideoUri(recordUri);
				} else if (this.photoUri != null) {
					handleVideoUri(Uri.fromFile(this.cameraFile));
				}
			}
			break;
		case 9:
			if (resultCode == -1) {
				finish();
			}
			break;
		case 100:
			if (resultCode == -1) {
				Bundle contextBundle = new Bundle();
				if (data.getClipData() != null) {
					ClipData mClipData = data.getClipData();
					HashSet<PicPathSysBean> infoList = new HashSet<PicPathSysBean>();
					ArrayList<PicPathSysBean> picInfos = new ArrayList();
					for (int i = 0; i < mClipData.getItemCount(); i++) {
					    ClipData.Item item = mClipData.getItemAt(i);
						Uri uri = item.getUri();
						PicPathSysBean picInfo = PhotoUtil.resolvePicPath(this,
								uri);
						picInfos.add(picInfo);
					}
					contextBundle.putParcelableArrayList("datas", picInfos);
				} else if (data.getData() != null) {
					Uri uri = data.getData();
					PicPathSysBean picInfo = PhotoUtil.resolvePicPath(this, uri);
					ArrayList picInfos = new ArrayList();
					picInfos.add(picInfo);
					contextBundle.putParcelableArrayList("datas", picInfos);
				}
				// Every picked image goes under "datas", tagged with album type "2", into one
				// SendPhotosTask.
				contextBundle.putString("albumType", "2");
				new SendPhotosTask(this).execute(new Bundle[] { contextBundle });
			}
			break;
		case 11:
			System.out.println("video play");
			break;
		case 12:
			this.messageHandler.sendEmptyMessage(11);
			break;
		case 13:
			if (resultCode == -1) {
				bindRecorderListener();
				// 27 fires after 3 s whatever the outcome. On "fail", 28 is queued before 11, so
				// it is handled first.
				this.messageHandler.sendEmptyMessageDelayed(27, 3000L);
				String result = data.getStringExtra("result");
				if ("success".equals(result)) {
					this.messageHandler.sendEmptyMessage(11);
				} else if ("fail".equals(result)) {
					this.messageHandler.sendEmptyMessage(28);
					this.messageHandler.sendEmptyMessage(11);
				}
			}
			break;
		case 14:
			if (-1 == resultCode) {
				String cardPath = data
						.getStringExtra("returnchatpath");
				String cardTitle = data
						.getStringExtra("returnchattitle");
				// Whitespace-only paths are treated as no selection.
				if (cardPath != null && !"".equals(cardPath.trim())) {
					sendCardMessage(cardPath, cardTitle);
				}
			}
			break;
		case 15:
			if (-1 == resultCode) {
				String manifestPath = data
						.getStringExtra("manifestPath");
				String thumbPath = data
						.getStringExtra("path");
				if (manifestPath != null && !"".equals(manifestPath.trim())) {
					sendFileMessage(manifestPath, thumbPath);
				}
			}
			break;
		// No resultCode check; only a non-empty bgPath changes the background. The input layout is
		// reset before the new path is applied and shown.
		case 17:/* refresh the chat background when it's set */
			if (data == null) {
				break;
			}

			String path = data.getStringExtra("bgPath");
			if ((path == null) || ("".equals(path))) {
				break;
			}

			resetInputLayout(this.rootLayout);
			ChatBackgroundHelper.backgroundPath = path;
			showDialogLayout();
			break;
		case 18:
			if (-1 != resultCode) {
				break;
			}

			if (data == null) {
				break;
			}

			String name = data.getStringExtra("circleName");
			if (!StringHelper.isEmpty(name)) {
				this.chatTitleView22.setText(name);
			}

			// Leaving the circle closes this chat.
			String exitResult = data.getStringExtra("exit_result");
			if ((!StringHelper.isEmpty(exitResult))
					&& (exitResult.equals("exit_ok"))) {
				finish();
			}
			break;
		case 19:
			if (-1 != resultCode) {
				break;
			}
			if (data == null) {
				break;
			}

			PrivatePhoneItemOfMine privatePhoneBean = (PhoneBean) data
					.getParcelableExtra("phone_item");
			this.launchIntent = new Intent(this, PrivateCallActivity.class);

			// A valid local country code takes the target code from PhoneNumberFormatUtil;
			// otherwise PhoneCountryUtil supplies it. The other extras are the same in both
			// branches.
			if (PhoneNumberFormatUtil
					.isCountryCodeValid(privatePhoneBean.countryCode)) {
				this.launchIntent.putExtra("phoneNumber", this.chatName);
				this.launchIntent.putExtra("targetCountryCode",
						String.valueOf(PhoneNumberFormatUtil
								.getCountryCode(this.chatName)));
				this.launchIntent.putExtra("localNumber",
						privatePhoneBean.phoneNumber);
				this.launchIntent
						.putExtra(
								"localCountryCode",
								String.valueOf(privatePhoneBean.countryCode));
			} else {
				this.launchIntent.putExtra("phoneNumber", this.chatName);
				this.launchIntent.putExtra("targetCountryCode",
						PhoneCountryUtil.getCountryCodeOf(this.chatName));
				this.launchIntent.putExtra("localNumber",
						privatePhoneBean.phoneNumber);
				this.launchIntent
						.putExtra(
								"localCountryCode",
								String.valueOf(privatePhoneBean.countryCode));
			}

			this.startActivity(this.launchIntent);
			break;
		case 20:
			// Re-clicks the right menu and avatar to reopen what started this request.
			if (-1 == resultCode) {
				if (null != this.rightMenuLayout) {
					this.rightMenuLayout.performClick();
				}
				if (null != this.avatarImage2) {
					this.avatarImage2.performClick();
				}
			}
			break;
		case 21:
			if (-1 != resultCode) {
				break;
			}

			if (data == null) {
				break;
			}

			String inviteContent = data.getStringExtra("invite_string");
			if ((StringHelper.isEmpty(inviteContent)) || (null == this.inputEditText)) {
				break;
			}

			if (null != this.rightMenuLayout) {
				this.rightMenuLayout.performClick();
			}
			this.inputEditText.setText(inviteContent);
			// Places the cursor after the inserted invite text.
			this.inputEditText.setSelection(inviteContent.length());
			break;
		case 22:
			if (-1 != resultCode) {
				break;
			}

			if (data == null) {
				break;
			}
			// A missing extra gives 0 for both the lock level and the lock time.
			this.lockLevel = data.getIntExtra("lockLevel", 0);
			this.expireMinutes = data.getIntExtra("lockTimeChoose", 0);
			updateIconState();
			break;
		case 23:
			if (-1 != resultCode) {
				break;
			}

			if (data == null) {
				break;
			}

			String friendAliasName = data.getStringExtra("friendAliasName");
			if (StringHelper.isEmpty(friendAliasName)) {
				break;
			}
			this.searchText = friendAliasName;
			updateTitleText();
			break;
		case 25:
			if (-1 != resultCode) {
				break;
			}

			loadPhoneBean();

			if (null == this.chatAdapter) {
				break;
			}
			// Set before resetMessageFlags. Cases 25 and 26 behave the same, and both reload the
			// phone bean even when there is no adapter.
			this.skipCheck = true;
			resetMessageFlags();
			break;
		case 26:
			if (-1 != resultCode) {
				break;
			}
			loadPhoneBean();
			if (null == this.chatAdapter) {
				break;
			}

			this.skipCheck = true;
			resetMessageFlags();
			break;
		case 16:
			if (resultCode == -1) {
				if (null != data) {
					Bundle extras1 = data.getExtras();

					ArrayList<AlbumData> infoList = (ArrayList) extras1
							.getParcelableArrayList("datas");

					// send for each selected picture;
					for (AlbumData sPath : infoList) {
						String path1 = sPath.path;
						if (path1 != null) {
							// The parsed duration is narrowed to int and passed as the second
							// argument; items arrive as type 2 with their thumbnail.
							int sourceType = (int) FormatUtil.parseDuration(sPath.duration);
							startFileSend(path1, sourceType, 2, sPath.thumbPath, 0,
									null);
						}
					}
				}
			}
			break;
		case 24:
			if (-1 != resultCode) {
				break;
			}

			// Clearing the flag makes initChatContent rebuild the chat from scratch.
			this.isInitialized = false;
			setBottomBarVisible(true);
			initChatContent();
			break;
		case 6:
			if (resultCode == -1) {
				String mapPath = data.getStringExtra("mapPath");
				String mapInfo = data.getStringExtra("position");
				// Public chats send the location through sendPhoneNumber; others send it as a link
				// message.
				if (10 == this.chatType) {
					sendPhoneNumber(mapPath, mapInfo);
				} else {
					sendLinkMessage(mapPath, mapInfo);
				}
			}
			break;
		default:
			break;
		}
	}
}
