package ws.cysano.im.ui.chat.nativechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;

import app.chat.support.ChatBackgroundHelper;
import app.core3.ChatGroupCallback;
import app.chat2.CallDurationTimer;
import chatbar.ChatRefresher;
import app.chat.list.ChatItemViews;
import app.chat.list.ChatListAdapter;
import chatstate.ChatStateStore;
import app.chat.toolbar.ButtonStyler;
import app.chat.toolbar.ChatLayoutHelper;
import app.contact.Contact;
import app.db2.ChatGroupMessageTable;
import app.chat.view2.UnreadMessageHighlighter;
import app.dialog2.TitleBarHelper;
import app.storage.MediaPathBuilder;
import messagelist.ChatGroupMessageList;
import app.product.PaySubsHelper;
import app.profile.UserProfile;
import app.chatnumber.ChatNumberPromo;
import chat.readdelete.ReadDeleteTracker;
import search.MessageLocator;
import app.chat3.SendMsgUtil;
import app.core2.AppSession;
import share.PhoneTextExtractor;
import share.ShareMessageSender;
import app.sticker.CacheFileUtil;
import app.sticker.VideoThumbnailTask;
import app.chat.timers.ChatRefreshTimerTask;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.StringHelper;
import app.solrarex.BriveToMessageSender;
import app.chat.view.ChatBubbleStyler;
import app.chat.view.ChatViewState;
import voice.VoiceRecordState;
import app.voicemail.VoicePlayer;
import ws.cysano.im.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.nativechat.unread.ChatListViewActivityUnreadMsg;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

public class ChatListViewActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
		GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {

	public static final String TAG;

	public static int pendingSendCount;

	public static int pendingOpCount;

	public static final Integer MSG_TYPE_TEXT;

	public static final Integer MSG_TYPE_IMAGE;

	public static final Integer MSG_TYPE_AUDIO;

	public static HashMap deleteOnReadMsgIds;

	public static final Integer DEFAULT_PAGE_SIZE;

	public AppSession accountManager;

	public CallDurationTimer chatHelper;

	public ShareMessageSender lockService;

	public GestureDetector gestureDetector;

	public MediaPathBuilder currentPhoto;

	public int expireMinutes;

	public IWalkieTalkieInstance walkieTalkie;

	public int lockLevel;

	public Intent launchIntent;

	public RelativeLayout composerContainer;

	public TextView floatingTitleText;

	public ChatEditText inputEditText;

	public long chatGroupId;

	public RelativeLayout rootLayout;

	public RelativeLayout cancelLayout;

	public Button sendButton;

	public int chatType;

	public TextView floatingSubtitle;

	public XListView listView;

	public long groupOwnerId;

	public ImageView avatarImage;

	public ChatListAdapter cAdapter;

	public ISessionInstance sessionInstance;

	public long friendId;

	public String callerPhone;

	public ChatStateStore chatStateStore;

	public int messageIndex;

	public TextView offlineTipView;

	public ChatGroupMessage currentGroupMessage;

	public TextView busyTipView;

	public ChatListViewRelativelayout chatListRl;

	public RelativeLayout chatBottomLayout;

	public TextView copyTextView;

	public VoiceRecordState voiceRecordState;

	public ImageView deleteIconView;

	public String audioFilePath;

	public RelativeLayout bottomLayout3;

	public String draftText2;

	public RelativeLayout forwardLayout;

	public String imagePath;

	public ImageView cancelDownloadIcon;

	public RelativeLayout bottomLayout4;

	public String audioPath;

	public RelativeLayout containerLayout;

	public String playingPath;

	public String currentVideoPath;

	public TextView callInfoText;

	public int chatFlags;

	public String filePath;

	public Long searchMessageId;

	public RelativeLayout pullHeader;

	public Friend friend;

	public ChatGroupMessageList messageList;

	public MessageLocator messageLocator;

	public RelativeLayout noteLayout;

	public RelativeLayout advancedLayout;

	public TextView emptyHintView;

	public RelativeLayout emojiBarLayout;

	public RelativeLayout albumShareLayout;

	public ClickRightMenuRelativelayout rightMenuLayout;

	public RelativeLayout groupBarLayout;

	public Button callButton;

	public RelativeLayout backLayout;

	public RelativeLayout contactLayout;

	public long briveToId;

	public RelativeLayout bottomLayout5;

	public LinearLayout.LayoutParams bottomLayoutParams;

	public UserProfile chatBlockChecker;

	public LinearLayout.LayoutParams bottomLayoutParams2;

	public Callplan callPlan;

	public int maxItemHeight;

	public RelativeLayout unreadBannerLayout;

	public PhoneBean phoneBean;

	public int minItemHeight;

	public ImageView chatUnreadIcon;

	public KexinApp app;

	public RelativeLayout callLayout;

	public RelativeLayout unreadOpenLayout;

	public ImageView cameraIcon;

	public Button attachButton;

	public ChatGroup chatGroup;

	public RelativeLayout emptyLayout;

	public TextView hintView;

	public ChatRefresher chatRefresher;

	public int accountId;

	public String currentKey;

	public long lastActiveTime;

	public int pageSize2 = 10;

	public ChatRefreshTimerTask downloadTask = null;

	public UploadTaskCreator messageSender = new UploadTaskCreator();

	public boolean keyboardShown = false;

	public ChatViewState currentVoice = new ChatViewState();

	public boolean hasPendingAction = false;

	public boolean callPlanValid = true;

	public VoicePlayer dialogHelper = null;

	public ChatNumberPromo audioPlayerHelper = new ChatNumberPromo(this);

	public boolean showUnreadBanner = true;

	public String displayName = "";

	public View emptyView2 = null;

	public boolean isLoading = false;

	public long lastClickTime = 0L;

	public final void initViews() {
		// The display width is stored here and used as the width of contactLayout. bottomLayout5
		// takes the width of pullHeader.
		maxItemHeight = getWindowManager().getDefaultDisplay().getWidth();
		contactLayout = (RelativeLayout) findViewById(R.id.chat_contact_create_rl);
		bottomLayout5 = (RelativeLayout) findViewById(R.id.bottom_rl5);
		bottomLayoutParams = (LinearLayout.LayoutParams) contactLayout
				.getLayoutParams();
		bottomLayoutParams2 = (LinearLayout.LayoutParams) bottomLayout5
				.getLayoutParams();
		bottomLayoutParams.width = maxItemHeight;
		pullHeader = (RelativeLayout) findViewById(R.id.chat_pull_header);
		chatBottomLayout = (RelativeLayout) findViewById(R.id.chat_bottom_rl);
		copyTextView = (TextView) findViewById(R.id.chat_bottom_copy_tv);
		deleteIconView = (ImageView) findViewById(R.id.chat_bottom_delete_iv);
		bottomLayout3 = (RelativeLayout) findViewById(R.id.bottom_rl3);
		forwardLayout = (RelativeLayout) findViewById(R.id.chat_bottom_forward_rl);
		bottomLayout4 = (RelativeLayout) findViewById(R.id.bottom_rl4);
		containerLayout = (RelativeLayout) findViewById(R.id.chat_container_rl);
		callInfoText = (TextView) findViewById(R.id.chat_call_info_tv);
		noteLayout = (RelativeLayout) findViewById(R.id.chat_note_rl);
		advancedLayout = (RelativeLayout) findViewById(R.id.chat_advanced_rl);
		albumShareLayout = (RelativeLayout) findViewById(R.id.chat_albumshare_rl);
		groupBarLayout = (RelativeLayout) findViewById(R.id.chat_bar0_rl);

		backLayout = (RelativeLayout) findViewById(R.id.chat_back_rl);
		backLayout.setOnClickListener(this);
		groupBarLayout.setOnClickListener(this);
		chatBottomLayout.setOnClickListener(this);

		bottomLayout3.setOnClickListener(this);

		forwardLayout.setOnClickListener(this);
		bottomLayout4.setOnClickListener(this);
		noteLayout.setOnClickListener(this);
		advancedLayout.setOnClickListener(this);
		albumShareLayout.setOnClickListener(this);
		containerLayout.setOnClickListener(this);
		pullHeader.setOnTouchListener(this);
		chatListRl.setOnTouchListener(this);

		int width = pullHeader.getLayoutParams().width;
		minItemHeight = width;
		bottomLayoutParams2.width = width;

		gestureDetector = new GestureDetector(this);
		// Long press is off, so the detector reports only taps, scrolls and flings.
		gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * after send an image or video, update the status of the group chat
	 */
	public final void onSendResult(String path, Contact result) {
		boolean success = result.local;
		ChatGroupMessage curGpMessage = null;
		if (success) {
			curGpMessage = createAndSendGroupMessage(path, 4, "", "", 0,
					lockLevel, expireMinutes + "");

			messageSender.addCompositeUploadTask(path, (int) chatBlockChecker.publicUserId,
					chatGroupId, lockLevel, chatType, 4, friendId, groupOwnerId,
					curGpMessage.jucoreMsgId, accountId, expireMinutes);
			cAdapter.downloadProgress.put(friendId, 0);
		} else {
			curGpMessage = createAndSendGroupMessage(path, 4, "", "", 0,
					lockLevel, expireMinutes + "");
			messageSender.addCompositeUploadTask(path, (int) chatBlockChecker.publicUserId,
					chatGroupId, lockLevel, chatType, 4, friendId, groupOwnerId,
					curGpMessage.jucoreMsgId, accountId, expireMinutes);
			cAdapter.downloadProgress.put(friendId, 0);
		}
		long status = result.local ? 1L : 2L;
		ChatGroupMessageTable.updateColumnById(this, curGpMessage.id, status,
				"data2");
		messageHandler.sendEmptyMessage(23);

	}

	/**
	 * chatType 10 resets the whole list and never calls the walkie-talkie stop. For other types, a
	 * missing walkie-talkie instance or voice state does nothing.
	 */
	public void stopVoicePlayback() {
		if (10 == chatType && currentVoice != null) {
			resetChatList();
			return;
		}

		if (walkieTalkie != null && null != currentVoice) {
			currentVoice.reset();
			walkieTalkie.WTStopVoice(currentVoice.startTime);
		}
	}

	/**
	 * Shows "connecting" only while the account is not idle. ChatBackgroundHelper.minWidth == 1
	 * selects offlineTipView; any other value selects busyTipView, the same choice
	 * restoreTitleText makes.
	 */
	public void showConnectingStatus() {
		if (!accountManager.isIdle) {
			if (ChatBackgroundHelper.minWidth == 1) {
				offlineTipView.setText(R.string.connecting);
				return;
			}
			busyTipView.setText(R.string.connecting);
		}

	}

	/**
	 * Runs only once; later calls find cancelLayout set and return. The cancel area is a square
	 * whose side is the cancel size plus its padding.
	 */
	public final void initCancelLayout() {
		if (cancelLayout == null) {
			cancelLayout = (RelativeLayout) findViewById(R.id.bar_cancel_steal3_rl);
			int semiDiameter = getResources().getDimensionPixelSize(
					R.dimen.record_cancel_size)
					+ getResources().getDimensionPixelSize(
							R.dimen.record_cancel_padding);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					semiDiameter, semiDiameter);
			params.setMargins(0,
					getResources().getDimensionPixelSize(R.dimen.record_cancel_margin_top),
					0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cancelLayout.setLayoutParams(params);
			floatingSubtitle = (TextView) findViewById(R.id.floatingSubtitle);
			floatingTitleText = (TextView) findViewById(R.id.floatingTitleText);
			avatarImage = (ImageView) findViewById(R.id.floatingAvatar);
			setTouchListenerOnLayout();
			composerContainer.setTag(Integer.valueOf(0));
			showWalkieButton();
		}
	}

	/**
	 * For type 2, sTime is kept and no thumbnail or file message is created here. For any other
	 * type, the share uri is stored, the thumbnail is generated, and the file message is created
	 * before the task starts. The task is executed for every type.
	 */
	public final void startFileSend(String source, int state, int type,
			String sTime, int fLength, Uri uri) {
		currentPhoto = new MediaPathBuilder();
		currentPhoto.initRecordPaths();
		currentPhoto.sourceVideoPath = source;
		currentPhoto.resultCode = state;
		currentPhoto.pendingState = type;
		if (2 == type) {
			currentPhoto.emptyText = sTime;
		}

		VideoThumbnailTask t = new VideoThumbnailTask(this);
		if (2 != type) {
			currentPhoto.shareUri = uri;
			t.generateThumbnail(currentPhoto.sourceVideoPath,
					currentPhoto.recordPath, type, fLength, uri);
			createFileMessage(currentPhoto);
		}

		t.execute(new MediaPathBuilder[] { currentPhoto });
	}

	/**
	 * Only for chats opened with "fromPhoneActivity". The call-in text is restored only if either
	 * tip view currently shows it; the call timer is then bound to the view chosen by minWidth.
	 */
	public final void restoreTitleText() {
		if ("fromPhoneActivity".equals(currentKey)) {
			String time = offlineTipView.getText().toString();
			String second = busyTipView.getText().toString();
			String src = getResources().getString(
					R.string.private_number_succeed_call_in);
			if (ChatBackgroundHelper.minWidth == 1) {
				if (src.equals(time) || src.equals(second)) {
					offlineTipView.setText(src);
				}
				if (null != chatHelper) {
					chatHelper.setTimeView(offlineTipView);
				}
			} else {
				if (src.equals(time) || src.equals(second)) {
					busyTipView.setText(src);
				}
				if (null != chatHelper) {
					chatHelper.setTimeView(busyTipView);
				}
			}
		}
	}

	/**
	 * Handles a read of a lockLevel 2 message. The message must be in the bundle under "cgm", and
	 * its kexinId must parse as a long, or Long.parseLong throws.
	 */
	public final void handleRedLockRead(Message msg, boolean redLockFlag) {
		ChatGroupMessage cgm = (ChatGroupMessage) msg.getData().getSerializable(
				"cgm");

		// 更新阅读标志
		ChatGroupMessageTable.updateDeleteFromRemoteByKexin(this,
				cgm.jucoreMsgId, 10, Long.parseLong(cgm.kexinId));

		// 发送通知对方 已阅
		if (deleteOnReadMsgIds.containsKey(cgm.jucoreMsgId)) {
			SendMsgUtil.sendDeleteMsg(Long.parseLong(cgm.kexinId),
					cgm.jucoreMsgId);
			CMTracer.info(TAG, "receiver send readed cmd in red lock  msgId="
					+ cgm.jucoreMsgId);
			deleteOnReadMsgIds.remove(cgm.jucoreMsgId);

			// The timer check runs after the removal, so it sees the set without this id.
			if (downloadTask != null) {
				downloadTask.stopTimerIfEmpty();
			}
		} else {
			CMTracer.info(TAG, "not in deleteOnReadSet .jucoreMsgId = "
					+ cgm.jucoreMsgId);
		}

		// With redLockFlag set, message 11 is posted after the local update and any notice.
		if (redLockFlag) {
			Log.i(TAG + "dealAdvancedLockMessage", "" + pageSize2);
			messageHandler.sendEmptyMessage(11);
		}
	}

	/**
	 * Share messages are stored as type 102 with lock level 3 and expiry "0" before the sender is
	 * created. The sender needs the new row's jucoreMsgId.
	 */
	public void sendShareMessage(
			MediaPathBuilder h) {
		ChatGroupMessage curGpMessage = null;
		curGpMessage = createAndSendGroupMessage(h.originalPath, 102, "",
				"", 0, 3, "0");
		lockService = new ShareMessageSender(
				messageHandler, callerPhone, "" + briveToId, this);
		lockService.send(h, accountId,
				curGpMessage.jucoreMsgId);
	}

	public void refreshVisibleItems() {
		int firstVisiblePos = listView.getFirstVisiblePosition();
		int lastVisiblePos = listView.getLastVisiblePosition();
		int count = lastVisiblePos - firstVisiblePos;

		// getChildAt counts from the first visible row, not from the adapter start, so the loop
		// runs 0..count inclusive. With first visible 5 and last visible 9, count is 4 and
		// children 0 to 4 are checked. Rows without a view or without a ChatItemViews tag are
		// skipped.
		for (int i = 0; i <= count; ++i) {
			View view = listView.getChildAt(i);
			if (null == view) {
				continue;
			}
			ChatItemViews items = (ChatItemViews) view.getTag();
			if (null == items) {
				continue;
			}
			ChatGroupMessage cgm = (ChatGroupMessage) items.rowLayout71.getTag();
			// Only the row whose message id equals currentVoice.startTime gets its bubble
			// recoloured; all other visible rows are left unchanged.
			if (cgm.id == currentVoice.startTime) {
				ChatBubbleStyler.applyBubbleColor(items, currentVoice, cgm, this);
			}
		}
	}

	/**
	 * Only incoming lockLevel 2 messages of type 0, 17 or 2 start the read window; the refresh
	 * timer starts only if downloadTask exists.
	 */
	public void startReadDeleteTimer(ChatGroupMessage curmsg) {
		// 对方闪信
		if (curmsg.isSelf == 0 && curmsg.lockLevel == 2) {
			if (curmsg.messageType == 0
					|| 17 == curmsg.messageType
					|| 2 == curmsg.messageType) {
				UnreadMessageHighlighter.highlightLockedUnread(
						listView, this);

				if (downloadTask != null) {
					downloadTask.startTimer(new ChatRefreshTimerTask(
							messageHandler));
				}
				ReadDeleteTracker.startReadWindow(curmsg);
			}
		}
	}

	public final void initCallPlanBar() {
		callLayout = (RelativeLayout) findViewById(R.id.bar_call_invite6_rl);
		hintView = (TextView) findViewById(R.id.bar_notice_invite);
		cameraIcon = (ImageView) findViewById(R.id.bar_camera_invite_iv);
		attachButton = (Button) findViewById(R.id.bar_album_invite_bt);
		cameraIcon.setOnClickListener(this);
		attachButton.setOnClickListener(this);
	}

	/**
	 *  发送电话号码
	 */
	public final void sendPhoneNumber(String str, final String phoneNumber) {
		String text = PhoneTextExtractor
				.extract(phoneNumber);
		ChatGroupMessage curGpMessage = null;
		if (!StringHelper.isEmpty(text)) {
			curGpMessage = createAndSendGroupMessage(str, 103, phoneNumber,
					"", 0, 3, "0");
			BriveToMessageSender.send(callerPhone, text,
					curGpMessage.jucoreMsgId, "" + briveToId, 0, "",
					this);
		}
	}

	/**
	 * 显示键盘
	 */
	public final void showSoftKeyboard() {
		// The keyboard toggle runs 200 ms later, not at once. toggleSoftInput flips the current
		// state, so it hides a keyboard that is already open.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) inputEditText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200L);
	}

	/**
	 * Does nothing unless the keyboard is shown, its height is positive and rootLayout exists.
	 */
	public final void adjustComposerForKeyboard(int keyboardHeight) {
		if (!keyboardShown || keyboardHeight <= 0 || rootLayout == null) {
			return;
		}

		View keyboardRoot = (View) rootLayout.getParent();
		int[] rootLocation = new int[2];
		keyboardRoot.getLocationOnScreen(rootLocation);
		int keyboardRootBottomInScreen = rootLocation[1] + keyboardRoot.getHeight();

		int screenHeight;
		// From Android R, the current window bounds give the bottom edge. Older versions use the
		// display's real size, which includes system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			screenHeight = getWindowManager().getCurrentWindowMetrics().getBounds().bottom;
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			screenHeight = size.y;
		}

		// Used only in the log line. For example, a 2400 px screen with a 900 px keyboard gives a
		// keyboard top of 1500.
		int keyboardTopInScreen = screenHeight - keyboardHeight;
		int adjustMarginBottom = TitleBarHelper.composerBottomMargin(
				keyboardRootBottomInScreen,
				screenHeight,
				keyboardHeight
		);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
		// setLayoutParams triggers a new layout pass, so the margin is written only when it
		// changes.
		if (params.bottomMargin != adjustMarginBottom) {
			params.bottomMargin = adjustMarginBottom;
			rootLayout.setLayoutParams(params);
		}

		Log.d("KeyboardDebug",
				"IME bottom=" + keyboardHeight
						+ ", parentBottom=" + keyboardRootBottomInScreen
						+ ", imeTop=" + keyboardTopInScreen
						+ ", composerMargin=" + adjustMarginBottom);
	}

	/**
	 * Each share key is checked on its own, so one bundle can trigger several handlers in this
	 * order. A null bundle does nothing.
	 */
	public final void handleShareExtras(Bundle bundle2) {
		if (null != bundle2) {
			audioFilePath = bundle2.getString("albumType");
			if (audioFilePath != null && !"".equals(audioFilePath)) {
				new PhotoLoadTask().execute(new Bundle[] { bundle2 });
			}

			draftText2 = bundle2
					.getString("message_params_note_share_type");
			if (draftText2 != null && !"".equals(draftText2)) {
				// 设置云笔记内容
				openFileFromIntent();
			}

			imagePath = bundle2
					.getString("message_params_video_share_type");
			if (imagePath != null && !"".equals(imagePath)) {
				handleRecordedMedia();
			}

			audioPath = bundle2
					.getString("message_params_document_share_type");
			if (audioPath != null && !"".equals(audioPath)) {
				loadManifestFromIntent();
			}

			playingPath = bundle2
					.getString("message_params_password_manager_share_type");
			if (playingPath != null && !"".equals(playingPath)) {
				handlePasswordShare();

				// A password-manager share with a non-empty "datas" list sets audioFilePath to
				// "1", overwriting any albumType value, and starts a PhotoLoadTask as well.
				ArrayList pathList = bundle2
						.getParcelableArrayList("datas");
				if (pathList != null && pathList.size() > 0) {
					audioFilePath = "1";
					new PhotoLoadTask().execute(new Bundle[] { bundle2 });
				}
			}

			filePath = bundle2
					.getString("message_params_talk_share_type");
			if (!StringHelper.isEmpty(filePath)) {
				handleIncomingAudio();
			}
		}
	}

	/**
	 * Only chatType 10 gets a VoicePlayer; for other types dialogHelper stays null.
	 */
	public final void initVoicePlayer() {
		if (10 == chatType) {
			dialogHelper = new VoicePlayer(this, listView);
		}
	}

	/**
	 * The locator starts only when a search path is set; it positions the list on searchMessageId.
	 */
	public final void locateSearchResult() {
		String currentVideoPath = this.currentVideoPath;
		if (currentVideoPath != null && !"".equals(currentVideoPath)) {
			messageLocator = new MessageLocator(this.currentVideoPath, searchMessageId,
					this, cAdapter, listView, messageList, chatFlags);
			messageLocator.start();
		}
	}

	/**
	 * 根据不同chatType进行初始化
	 */
	public final void initChat() {

		bindViews();
		initTalkView();

		if (sessionInstance == null) {
			sessionInstance = Jucore.getInstance().getSessionInstance();
		}
		if (walkieTalkie == null) {
			walkieTalkie = Jucore.getInstance().getWalkieTalkie();
		}

		loadHistory();

		loadPhoneBean();

		// A non-empty search path loads the messages around the search hit. Otherwise the first 10
		// rows load.
		if (currentVideoPath != null && !"".equals(currentVideoPath)) {
			loadMessages();
		} else {
			loadMessageList(10, true);
		}
		loadCurrentFriend();
		initChatContent();
		initVoiceRecorder();

		Intent h = getIntent();
		Bundle b = h.getExtras();
		handleShareExtras(b);

		syncMessageStatus();

		initNotice();

		initUnreadBanner();

		updateChatTypeView();

		// If the activity is already finishing at this point, search location, call plan notice,
		// input visibility and member count are skipped.
		if (isFinishing()) {
			return;
		}

		locateSearchResult();

		initCallPlanNotice();
		updateInputVisibility();

		checkOldCircleAndNotify();

		updateMemberCount();
	}

	/**
	 * Chat types 9 and 10 always hide the notice; every other type shows it only if the lock
	 * illustration should be shown.
	 */
	public final void initNotice() {
		if (9 != chatType && 10 != chatType) {
			setNoticeVisible(isLockIllustrateShown());
			return;
		}
		setNoticeVisible(false);
	}

	/**
	 * update sticker state.
	 */
	public final void updateStickerState() {
		ButtonStyler.applySendStyle(sendButton, true, inputEditText,
				chatType, this);
		// Chat types 9 and 10, and chats from "fromPhoneActivity", skip the extra update after the
		// send button is styled.
		if (9 != chatType
				&& 10 != chatType
				&& !"fromPhoneActivity".equals(currentKey)) {
			onNoOpUpdate();
		}
	}

	/**
	 * Writes l into column data3 of currentGroupMessage, which must be set before this is called.
	 */
	public final void updateDataLock(int l) {
		ChatGroupMessageTable.updateColumnById(this, currentGroupMessage.id, l,
				"data3");
	}

	/**
	 * 初始化表情面板
	 */
	public final void showStickerPanel() {
		// If the sticker cache is incomplete, page 6 of AdvancedVerSetActivity opens in
		// sticker-only mode and the panel is not built.
		if (!CacheFileUtil.isCacheDirComplete()) {
			launchIntent = new Intent(this,
					AdvancedVerSetActivity.class);
			launchIntent.putExtra("PageIndex", 6);
			launchIntent.putExtra("onlySticker", true);
			startActivity(launchIntent);
			return;
		}
		initStickerView();
	}

	public void onCallEnded() {
		if (chatHelper != null) {
			chatHelper.stop();
		}
		ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, true);
		onNoOpUpdate();
		updateMemberCount();
	}

	/**
	 * chatType 10 never shows the unread banner. When there are unread messages, the banner is
	 * shown only while showUnreadBanner is true. The unread count is refreshed in every other
	 * case.
	 */
	public final void initUnreadBanner() {
		if (10 == chatType) {
			return;
		}
		if (ChatGroupMessageTable.queryUnreadMessages(chatFlags, messageList, this, accountId).size() > 0) {
			if (showUnreadBanner) {
				unreadBannerLayout.setVisibility(View.VISIBLE);
			}
			chatUnreadIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ChatListViewActivity.getBannerLayout(ChatListViewActivity.this).setVisibility(View.GONE);
					ChatListViewActivity.setBannerShown(ChatListViewActivity.this, false);
				}
			});
			unreadOpenLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ChatListViewActivity.this, ChatListViewActivityUnreadMsg.class);
					intent.putExtra("chatGroup", ChatListViewActivity.this.chatGroup);
					intent.putExtra("friend", ChatListViewActivity.this.friend);
					intent.putExtra("name", ChatListViewActivity.this.displayName);
					ChatListViewActivity.this.startActivity(intent);
				}
			});
		} else {
			View bannerLayout = unreadBannerLayout;
			if (bannerLayout != null) {
				bannerLayout.setVisibility(View.GONE);
			}
		}
		refreshUnreadCount();
	}

	/**
	 * Queues a what=25 message carrying the message under "cgm", after delaySeconds * 1000 ms; for
	 * example, 5 gives 5000 ms. It applies the same filter as startReadDeleteTimer: incoming
	 * (isSelf 0), lockLevel 2, and messageType 0, 17 or 2. A null message, a null handler or any
	 * other message does nothing.
	 */
	public void scheduleRedLockRead(ChatGroupMessage msg, int delaySeconds) {
		if (msg != null) {
			Handler handler = messageHandler;
			if (handler != null && msg.isSelf == 0 && msg.lockLevel == 2) {
				int messageType = msg.messageType;
				if (messageType == 0 || 17 == messageType || 2 == messageType) {
					Message readMessage = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putSerializable("cgm", msg);
					readMessage.setData(bundle);
					readMessage.what = 25;
					messageHandler.sendMessageDelayed(readMessage, delaySeconds * 1000);
				}
			}
		}
	}

	/**
	 * The list reloads pageSize2 rows before the refresher and message 23 see it, and it scrolls
	 * to the latest row last.
	 */
	public final void refreshAfterMessage(ChatGroupMessage msg) {
		loadMessageList(pageSize2, false);
		ChatRefresher refresher = this.chatRefresher;
		if (refresher != null) {
			refresher.refresh(messageList);
		}
		Handler handler = messageHandler;
		if (handler != null) {
			handler.sendEmptyMessage(23);
		}
		scrollToLatest();
	}

	public final void cancelDownload(ChatGroupMessage msg) {
		long fileId = msg.fileObjectId;
		// A fileProgress of -2 skips the cancel request.
		if (-2 != msg.fileProgress) {
			DownloadAdapter h = new DownloadAdapter();
			h.compositCancelDownloadTask(fileId);
		}
	}

	public void resetRightMenu() {
		ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, true);
	}

	/**
	 * The call plan banner applies only to chatType 10, and only when both the phone number and
	 * the call plan are loaded.
	 */
	public final void initCallPlanNotice() {

		if (10 == chatType && null != phoneBean && null != callPlan) {
			initCallPlanBar();

			// 电话号码套餐剩余天数
			int timeForUse = DateUtil.msToDays((long) phoneBean.expireTime);

			// 可发信息条数
			int messageForUse = callPlan.maxTotalTexts - callPlan.usedTextsIn
					- callPlan.usedTextsOut;

			// A plan counts as valid only while at least one day remains; 0 or fewer days means
			// expired.
			callPlanValid = ((timeForUse > 0) ? true : false);

			if (!callPlanValid) {
				callLayout.setVisibility(View.VISIBLE);
				hintView.setText(getResources().getString(
						R.string.select_callplan_info_out_date,
						phoneBean.formatNationalNumber()));
				attachButton.setText(getResources().getString(
						R.string.select_callplan_renew_soon));
				cameraIcon.setTag(Integer.valueOf(0));
				checkCallPlanRemaining(messageForUse);
			} else if (timeForUse < 8
					&& !PaySubsHelper
							.isArGroupPrefix(phoneBean.planCode)
					&& !isCallplanAvailable(callPlan)) {
				callLayout.setVisibility(View.VISIBLE);
				hintView.setText(getResources().getString(
						R.string.select_callplan_info_expire_soon,
						phoneBean.formatNationalNumber(),
						"" + timeForUse));
				attachButton.setText(getResources().getString(
						R.string.select_callplan_renew_now));
				cameraIcon.setTag(Integer.valueOf(0));
				checkCallPlanRemaining(messageForUse);
			} else {
				checkPhoneCallPlan();
			}
		}
	}

}
