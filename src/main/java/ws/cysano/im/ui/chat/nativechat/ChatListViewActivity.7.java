package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.CallPlanDao;
import app.db2.ChatGroupTableOperation;
import java.util.ArrayList;

import app.chat.toolbar.ChatEmojiPanel;
import app.chat.toolbar.ButtonStyler;
import app.chat.list.ChatListAdapter;
import app.chat.list.ChatItemViews;
import app.chat.groupmessage.GroupMessageUtils;
import app.chat.model.ChatGroupMessageList;
import app.chat.recorder.ChatAudioRecorder;
import app.chat.tools.ChatTool;
import app.chat.view.AudioRouteHelper;
import app.chat.view.ChatViewState;
import app.chat.support.ChatInputAutoSaveListener;
import app.chat.support.DateUtils2;
import app.chatmsg.GroupMessageLock;
import app.chatnumber.ChatNumberPromo;
import app.core2.AppSession;
import app.core3.ChatGroupCallback;
import app.permission.PermissionManager;
import app.telvivex.TelviVexSync;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.FileUtils;
import app.util.DateUtil;
import app.util.LoadingDialog;
import app.util.CMTracer;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.fenmenix.text.CallingPlans;
import app.fenmenix.text.PackageGroupManager;
import app.product.PaySubsHelper;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.alerts.PremiumCloudFlow;
import app.dialog2.MessageDialog;
import sticker.PhotoLoader;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.map.GoogleMapV2RouteActivity;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.private_document.SyveViaSelectFileActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatListViewActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
		GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {
	public static final String TAG;
	public static final Integer DEFAULT_PAGE_SIZE;

	public AppSession accountManager;
	public IClientInstanceBase clientInstance;
	public IWalkieTalkieInstance walkieTalkie;
	public Intent launchIntent;
	public RelativeLayout headerLayout;
	public ScaleGestureDetector scaleDetector;
	public Button mapButton;
	public String chatName;
	public RelativeLayout composerContainer;
	public int inputPanelState;
	public TextView titleTextView;
	public ChatEditText inputEditText;
	public long chatGroupId;
	public RelativeLayout rootLayout;
	public RelativeLayout cancelLayout;
	public Button sendButton;
	public int chatType;
	public TextView floatingSubtitle;
	public XListView listView;
	public ImageView avatarImage;
	public ChatListAdapter chatAdapter;
	public String callerPhone;
	public boolean autoPlay2;
	public RelativeLayout callOptionLayout;
	public TextView optionTitleView;
	public ImageView optionIconView;
	public Button leftButton;
	public RelativeLayout mediaOptionLayout;
	public Button rightButton;
	public TextView emptyHintView;
	public RelativeLayout shareOptionLayout;
	public RelativeLayout telviVexLayout;
	public String currentVideoPath;
	public TextView callInfoText;
	public String filePath;
	public Friend friend;
	public ChatGroupMessageList messageList;
	public ChatAudioRecorder audioRecorder;
	public RelativeLayout extraOptionLayout;
	public PhotoLoader groupHelper;
	public TextView subtitleView;
	public RelativeLayout emptyLayout;
	public RelativeLayout friendOptionLayout;
	public RelativeLayout multiFriendOptionLayout;
	public RelativeLayout fileLayout;
	public RelativeLayout contactLayout;
	/**
	 * 虚拟号码ID
	 */
	public long briveToId;
	public LinearLayout.LayoutParams bottomLayoutParams;
	public ChatTool chatTool;
	public Callplan callPlan;
	public PhoneBean phoneBean;
	public ImageView avatarView;
	public ChatListViewHelper listViewHelper;
	public KexinApp kexinApp;
	public RelativeLayout callLayout;
	public ImageView cameraIcon;
	public RelativeLayout footerBar;
	public Button attachButton;
	public ChatGroup chatGroup;
	public RelativeLayout groupBarLayout;
	public TextView hintView;
	public int authority;
	public int pageSize = 10;
	public boolean isAutoScroll = true;
	public LocationMapFetcher contactInfo = null;
	public LoadingDialog loadingDialog = null;
	public UploadTaskCreator messageSender = new UploadTaskCreator();
	// saved bottomMargin of the bottom layout, restored in restoreBottomLayout()
	public int savedBottomMargin = 0;
	public ChatViewState currentVoice = new ChatViewState();
	public ChatInputAutoSaveListener controller = new ChatInputAutoSaveListener(this);
	public boolean callPlanValid = true;
	public ChatEmojiPanel chatInputHandler = new ChatEmojiPanel(this);
	public ChatNumberPromo audioPlayerHelper = new ChatNumberPromo(this);
	public boolean isLoadingMore = true;
	public boolean isFirstFocus = true;
	public boolean isGroupChat = false;
	public boolean hasPendingLoad = false;
	public boolean isEditing = false;

	/**
	 * 列表的长按事件
	 */
	public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			longClickListener.onLongClick(view);
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	};

	public boolean isLoading = false;

	/**
	 * The keyboard is hidden before the bottom layout is restored.
	 */
	public void enterSelectMode() {
		hideSoftKeyboard(this, inputEditText);
		restoreBottomLayout();
	}

	public final void refillPhoneCredit() {
		// Refill is skipped during a phone call and when no private number is loaded.
		if (!PhoneUtils.isInCall(this)) {
			if (phoneBean != null) {
				PhoneUtils.routeRenewal(this, phoneBean);
				Analytics.logEvent("message", "chat_phone_refill");
				Analytics2.trackEvent(this, "private_number_refill", "私密号码—聊天顶部界面续费", null, 0L);
			}

		}
	}

	/**
	 * 设置进度条的显示
	 */
	public final void updateFileProgress(ChatGroupMessage cgm, ChatItemViews views, int progress, long id) {
		// The seek bar is shown only when the duration is known. The elapsed time text is shown
		// either way.
		if (cgm.fileTimeDuration > 0) {
			views.seekBar.setVisibility(View.VISIBLE);
		}
		views.timeTxt.setVisibility(View.VISIBLE);
		views.timeTxt.setText(DateUtils2.formatDuration(progress));

		if (cgm.fileTimeDuration > 0) {
			// Integer percentage of played time, e.g. progress 1500 with fileTimeDuration 3000
			// gives 50. The enclosing check keeps the divisor above zero.
			int progressPercentage = progress * 100 / (int) cgm.fileTimeDuration;
			CMTracer.info(TAG, "id = " + id + " progressPercentage = " + progressPercentage + " cgm.fileTimeDuration = " + cgm.fileTimeDuration + " progress = " + progress);
			views.seekBar.setProgress(progressPercentage);

			// Once progress reaches the duration, playback is stopped, the bar returns to 0 and
			// currentVoice is replaced with a fresh state, so the next voice item starts with
			// lastTime 0.
			if (progress >= cgm.fileTimeDuration) {
				CMTracer.info(TAG, "receive progressbar stop");
				ChatViewState.pendingReset = false;

				currentVoice.lastTime = 0;
				walkieTalkie.WTStopVoice(id);
				views.seekBar.setProgress(0);
				refreshVisibleVoiceItems();
				currentVoice = new ChatViewState();
			}
		}
	}

	public final void chooseDocument() {
		String[] filePaths = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
		// On Android 13 and later the storage request is skipped. Otherwise requestPermissions
		// returns whether access is already granted, and a later grant continues through
		// accessChooseDocument instead of this block.
		if (PermissionManager.isAndroid13OrLater() || requestPermissions("ChatListViewActivityClickDocument", "storage", true, filePaths, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				accessChooseDocument(ChatListViewActivity.this);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
			}
		})) {
			resetInputLayout(rootLayout);
			if (FileUtils.checkStorage(this, true)) {
				startActivityForResult(new Intent(this, SyveViaSelectFileActivity.class), 15);
				Analytics.logEvent("message", "chat_select_document");
			}
		}
	}

	public void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
		// A null view or an inactive input method leaves the keyboard as it is.
		if (imm.isActive() && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public final void loadCurrentFriend() {
		if (chatType != 0)
			return;
		// chatName must hold a numeric id here, because Long.parseLong throws
		// NumberFormatException otherwise. This runs only for chat type 0.
		chatGroupId = Long.parseLong(chatName);
		friend = accountManager.getOwnedFriends().getFriendById(chatGroupId);
		if (friend != null) {
			// Opening the chat clears the friend's unread counter. An unknown id is only logged.
			friend.unReadMsg = 0;
		} else {
			CMTracer.info(TAG, "friend null . id = " + chatGroupId);
		}
	}

	public final void checkCallPlanRemaining(int remainingTexts) {
		// call plan is empty
		if (remainingTexts <= 0 && callPlan != null) {
			if (!isCallplanAvailable(callPlan)) {
				callPlanValid = false;
			}
		}
	}

	public final void chooseLocation() {
		// If the permission is not granted yet, the flow resumes in accessChooseLocation from the
		// callback.
		boolean isGrant = requestPermissions("ChatListViewActivityClickMap", "location", true, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				accessChooseLocation(ChatListViewActivity.this);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {

			}
		});
		if (isGrant && FileUtils.checkStorageSpace(this, true, 200)) {
			String regionISO = PhoneSmsUtil.getRegionInfo(this).regionIso;
			// For region CN only the input layout is reset, and no map screen is started from
			// here.
			if ("CN".equals(regionISO)) {
				if (FileUtils.checkMapAvailable(this)) {
					resetInputLayout(rootLayout);
				}
			} else {
				if (kexinApp.hasMapsLibrary) {
					if (FileUtils.checkMapAvailable(this)) {
						resetInputLayout(rootLayout);
						launchIntent = new Intent(ChatListViewActivity.this, GoogleMapV2Activity.class);
						launchIntent.putExtra("fromActivity", TAG);
						startActivityForResult(launchIntent, 6);
						Analytics.logEvent("message", "chat_select_location");
					}
				} else {
					loadingDialog = new LoadingDialog(ChatListViewActivity.this);
					loadingDialog.setMessage("Loading...");
					loadingDialog.setCancelable(true);
					contactInfo = new LocationMapFetcher(ChatListViewActivity.this, messageHandler, loadingDialog);
					showDialog(3, new Bundle());
				}
			}
		}
	}

	public final void loadPhoneBean() {
		if (10 == chatType) {
			phoneBean = CallPlanDao.queryPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), "" + briveToId);
			if (phoneBean != null) {
				callPlan = CallPlanDao.queryCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
				long diffTime = phoneBean.expireTime;
				int callplanDays = DateUtil.msToDays(diffTime);

				// The plan counts as valid only when msToDays of expireTime is positive.
				if (callplanDays > 0) {
					callPlanValid = true;
				} else {
					callPlanValid = false;
				}
			}
		}
	}

	public final boolean checkPhoneCallPlan() {
		// A missing phone bean, a missing plan or an available plan lets the send go ahead without
		// any check.
		if (phoneBean == null) {
			return true;
		}

		if (callPlan == null) {
			return true;
		}

		if (isCallplanAvailable(callPlan)) {
			return true;
		}

		// Remaining texts are the allowance minus texts used both ways. For example, 100 - 40 - 52
		// leaves 8, which falls in the 1 to 10 window.
		int textsLeft = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;

		// Returns false only in the 1 to 10 window, after showing the refill reminder. Zero or
		// negative counts only mark the plan invalid, and the method still returns true.
		if (textsLeft > 0 && textsLeft <= 10) {
			String remindTexts = "" + textsLeft;
			callLayout.setVisibility(View.VISIBLE);
			hintView.setText(getResources().getString(StringIds.texts_remaining_reminder, phoneBean.formatNationalNumber(), remindTexts));
			attachButton.setText(getResources().getString(StringIds.refill));
			cameraIcon.setTag(1);
			return false;
		} else if (textsLeft <= 0) {
			checkCallPlanRemaining(textsLeft);
		}

		return true;
	}


	//Walkie talkie processing
	public final void startWalkieTalkie() {
		String[] filePaths = null;
		// Android 13 and later need only the microphone. Older versions also ask for storage.
		if (PermissionManager.isAndroid13OrLater()) {
			filePaths = new String[]{"android.permission.RECORD_AUDIO"};
		} else {
			filePaths = new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
		}
		boolean isGrant = requestPermissions("ChatListViewActivityClickMicro", "microphone", true, filePaths, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {

				accessStartWalkieTalkie(ChatListViewActivity.this);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
			}
		});
		// Returns when access is still pending. A later grant continues in
		// accessStartWalkieTalkie.
		if (!isGrant)
			return;

		prepareVoiceInput();
		ButtonStyler.restoreButtonPairReversed(rightButton, leftButton, this);
		// Posts message 40 with arg1 3 to messageHandler after 200 ms.
		Message msg = messageHandler.obtainMessage();
		msg.what = 40;
		msg.arg1 = 3;
		messageHandler.sendMessageDelayed(msg, 200);

		ButtonStyler.applySendStyle(sendButton, false, inputEditText, chatType, this);
		showWalkieButton();

		Analytics.logEvent("message", "chat_click_walkietalk");

	}

	public final void loadChatGroup() {
		if (10 == chatType) {
			// Type 10 chats also use briveToId in the lookup key. Other types are looked up
			// by group id, type and authority only.
			chatGroup = ChatGroupTableOperation.getChatGroupByKeys(ChatListViewActivity.this,
					Long.parseLong(chatName), briveToId, chatType, authority);
		} else {
			chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdTypeAuthority(ChatListViewActivity.this,
					Long.parseLong(chatName), chatType, authority);
		}
	}


	public final void releaseResources() {
		if (cancelLayout != null) {
			cancelLayout.setBackgroundResource(0);
			cancelLayout = null;
		}

		if (composerContainer != null) {
			composerContainer = null;
		}


		if (chatInputHandler != null) {
			chatInputHandler.release();
			chatInputHandler = null;
		}
		// controller, audioPlayerHelper and groupHelper are released but keep their references.
		if (controller != null) {
			controller.releaseActivity();
		}
		if (audioPlayerHelper != null) {
			audioPlayerHelper.detach();
		}
		if (groupHelper != null) {
			groupHelper.release();
		}
		// chatAdapter and listView become null here, so any later call that uses them, such as
		// updateDeleteFromRemote, must not run after this.
		if (chatAdapter != null) {
			chatAdapter.clearActivity();
			chatAdapter = null;
		}

		if (listView != null) {
			listView = null;
		}
	}

	/**
	 * leftMargin ends at 0 either way. Hiding also clears isEditing. bottomLayoutParams and
	 * contactLayout must already be set.
	 */
	public final void setLeftPanelVisible(boolean visible) {
		hasPendingLoad = visible;
		if (visible) {
			bottomLayoutParams.leftMargin = 0;
		} else {
			isEditing = false;
			bottomLayoutParams.leftMargin = 0;
		}
		contactLayout.setLayoutParams(bottomLayoutParams);
	}

	public final void chooseNote() {
		// Same storage rule as chooseDocument: Android 13 and later skips the request.
		boolean isGrant = PermissionManager.isAndroid13OrLater() || requestPermissions("ChatListViewActivityClickNote", "storage", true,
				new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
				new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted(PermissionManager.PermissionResult result) {

						accessChooseNote(ChatListViewActivity.this);
					}

					@Override
					public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {

					}
				});
		if (isGrant) {
			resetInputLayout(rootLayout);
			if (FileUtils.checkStorageSpace(ChatListViewActivity.this, true, 200)) {

				Intent i = new Intent(ChatListViewActivity.this, NoteActivity.class);
				// NoteActivity is started with fromchat 100 and request code 14.
				i.putExtra("fromchat", 100);

				startActivityForResult(i, 14);
				Analytics.logEvent("message", "chat_select_note");
			}
		}
	}


	/**
	 * Initialize volume status
	 */
	public void initRecordState() {
		// speakerOn is set first because the routing call that follows is given this state.
		currentVoice.speakerOn = AudioRouteHelper.isWiredHeadsetOn2(ChatListViewActivity.this);
		AudioRouteHelper.routeAudioFor(currentVoice, this);
	}

	public final void sendDraftMessage() {
		// The recorder reloads messages only when a non-empty video path is set.
		if (currentVideoPath != null && !"".equals(currentVideoPath)) {
			if (audioRecorder != null) {
				audioRecorder.setMessageList(messageList);
				audioRecorder.loadMessages();
			}
		}

	}

	public final void updateCallPlanText(PhoneBean phoneBeanExpireTime, Callplan callPlan) {
		if (callPlan != null && phoneBeanExpireTime != null) {

			// Negative balances are clamped to 0 for display. For example, 100 - 30 - 80 = -10
			// shows as 0 minutes.
			int leftMinutes = callPlan.maxTotalMinutes - callPlan.usedMinutesIn - callPlan.usedMinutesOut;

			if (leftMinutes < 0) {
				leftMinutes = 0;
			}

			int leftDays = DateUtil.msToDays((long) phoneBeanExpireTime.expireTime);
			if (leftDays < 0) {
				leftDays = 0;
			}

			// phone number
			String phoneNumber = "" + (phoneBeanExpireTime.isInternational() ? phoneBeanExpireTime.getInternationalNumber() : phoneBeanExpireTime.formatNationalNumber()) + "\n";
			final String planDescription2;

			if (isCallplanAvailable(callPlan)) {
				final String planDescription = (PaySubsHelper.isSpecialPlan(callPlan.maxTotalTexts, callPlan.productId) || PaySubsHelper.isCallplan19Prefix(callPlan.productId))
						? PackageGroupManager.getInstance().loadGroup().planName
						: getResources().getString(StringIds.unlimited_texts);

				if (PaySubsHelper.isArGroupPrefix(phoneBeanExpireTime.planCode)) {
					planDescription2 = phoneNumber + "\n" + leftMinutes + " " + getString(StringIds.minutes) + "\n" + planDescription + "\n" + (callPlanValid ? PaySubsHelper.getCallplanDescription(phoneBeanExpireTime.planCode, callPlan, this) : getString(StringIds.plan_expired));
				} else if (leftDays == 0) {
					planDescription2 = phoneNumber + getResources().getString(StringIds.callplan_info, "" + leftMinutes, planDescription);
				} else {
					planDescription2 = phoneNumber + getResources().getString(StringIds.callplan_info_with_days, "" + leftMinutes, planDescription, "" + leftDays);
				}
				callInfoText.setText(planDescription2);
			} else {
				int remainingTexts = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;

				if (remainingTexts < 0) {
					remainingTexts = 0;
				}

				String msg;
				if (PaySubsHelper.isArGroupPrefix(phoneBeanExpireTime.planCode)) {
					// A maxTotalTexts of -1 is shown as unlimited texts instead of a count.
					if (callPlan.maxTotalTexts == -1) {
						msg = phoneNumber + "\n" + leftMinutes + " " + getString(StringIds.minutes) + "\n" + getResources().getString(StringIds.unlimited_texts) + "\n" + (PaySubsHelper.getCallplanDescription(phoneBeanExpireTime.planCode, callPlan, this));
					} else if (autoPlay2) {
						msg = CallingPlans.buildMessageWithName(phoneNumber, leftMinutes, remainingTexts, callPlanValid, phoneBeanExpireTime.planCode);
					} else {
						msg = phoneNumber + "\n" + leftMinutes + " " + getString(StringIds.minutes) + "\n" + remainingTexts + " " + getString(StringIds.texts) + "\n" + (callPlanValid ? PaySubsHelper.getCallplanDescription(phoneBeanExpireTime.planCode, callPlan, this) : getString(StringIds.plan_expired));
					}
				} else if (autoPlay2) {
					msg = CallingPlans.buildMessage(phoneNumber, leftMinutes, remainingTexts, leftDays);
				} else if (leftDays == 0) {
					msg = phoneNumber + getResources().getString(StringIds.callplan_info, "" + leftMinutes, "" + remainingTexts);
				} else {
					msg = phoneNumber + getResources().getString(StringIds.callplan_info_with_days, "" + leftMinutes, "" + remainingTexts, "" + leftDays);
				}
				callInfoText.setText(msg);
			}
		}
	}

	public final void resetLayoutMargin() {
		openTrialSendActivity(0);
	}

	public final void updateDeleteFromRemote(int isDeleteFromRemote, long msgId) {
		ArrayList list = this.messageList;
		for (Object item : list) {
			ChatGroupMessage message = (ChatGroupMessage) item;
			if (message.jucoreMsgId == msgId) {
				message.isDeleteFromRemote = isDeleteFromRemote;
				break;
			}
		}
		// The list is pushed back to the adapter and redrawn even when no message matched. Only
		// the first message with the matching jucoreMsgId is updated. chatAdapter must not yet be
		// released.
		chatAdapter.setMessages(this.messageList);
		chatAdapter.notifyDataSetChanged();
	}

	public final void initChatTypeViews() {
		if (chatType == 0) {
			friendOptionLayout.setVisibility(View.VISIBLE);
			// The multi-friend option needs at least two owned friends.
			if (accountManager != null && accountManager.getOwnedFriends().size() >= 2) {
				multiFriendOptionLayout.setVisibility(View.VISIBLE);
			}
		}
		// Sharing stays visible only for chat types 0 and 3.
		if (chatType != 0 && 3 != chatType) {
			shareOptionLayout.setVisibility(View.GONE);
		}
		// Types 9, 2 and 3 return early, so none of the later type-specific setup runs for them.
		if (9 == chatType) {
			callOptionLayout.setVisibility(View.GONE);
			mediaOptionLayout.setVisibility(View.GONE);
			extraOptionLayout.setVisibility(View.GONE);
			return;
		}
		if (2 == chatType) {
			callOptionLayout.setVisibility(View.GONE);
			return;
		}
		if (3 == chatType) {
			optionTitleView.setText(StringIds.chat_option_label);
			optionIconView.setBackgroundResource(ResourceIds.chat_option_icon);
			return;
		}
		// Type 10 refreshes the call plan before using it. A null plan returns early, so the
		// display name and number sync are skipped.
		if (10 == chatType) {
			audioPlayerHelper.prepare();
			audioPlayerHelper.setNumberId("" + briveToId);
			audioPlayerHelper.setChatId(chatName);
			audioPlayerHelper.refresh();
			telviVexLayout.setVisibility(View.VISIBLE);
			if (phoneBean == null) {
				CMTracer.info(TAG, "phoneBean is null");
			}
			refreshCallPlan();
			if (callPlan == null) {
				CMTracer.info(TAG, "callplan is null");
				return;
			}
			if (chatAdapter != null && phoneBean != null) {
				chatAdapter.setDisplayName(phoneBean.displayName);
			}
			new TelviVexSync().sync(phoneBean.phoneNumber, phoneBean.getCountryCode(), callerPhone);
		}
	}

	public final void openRoute(final ChatGroupMessage cgm) {
		String filePaths[] = new String[]{
				"android.permission.ACCESS_FINE_LOCATION",
		};
		boolean isGrant = requestPermissions("ChatListViewActivityClickRoute", "location", true, filePaths, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {

				accessOpenRoute(ChatListViewActivity.this, cgm);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {

			}
		});
		if (!isGrant)
			return;

		// Nothing happens unless the session is idle, even when the permission is granted.
		if (!accountManager.isIdle) {
			return;
		}

		String regionISO = PhoneSmsUtil.getLocaleRegionInfo(this).regionIso;
		if ("CN".equals(regionISO)) {
			FileUtils.checkMapAvailable(this);
		} else {
			if (kexinApp.hasMapsLibrary) {
				launchIntent = new Intent(ChatListViewActivity.this, GoogleMapV2RouteActivity.class);
				launchIntent.putExtra("senderPosition", cgm.subPath);
				launchIntent.putExtra("cgm", cgm);
				startActivity(launchIntent);
			}
		}
		// The message is marked opened and read, and message 11 is sent, whatever the region or
		// whether a map was started.
		GroupMessageLock.onMessageOpened(cgm, ChatListViewActivity.this);
		GroupMessageUtils.markRead(cgm, ChatListViewActivity.this);
		messageHandler.sendEmptyMessage(11);


	}

	public final void showWalkieButton() {
		avatarImage.setImageResource(ResourceIds.walkie_talkie_icon);
		cancelLayout.setBackgroundResource(ResourceIds.walkie_talkie_bg);
		floatingSubtitle.setText(getResources().getString(StringIds.press_to_talk));
	}



	public final void restoreBottomLayout() {
		if (rootLayout != null) {
			// 打印恢复前状态
			logKeyboardState("恢复底部布局前");

			Log.d("KeyboardDebug", "=== 恢复底部布局 ===");

			// Re-adds ALIGN_PARENT_BOTTOM and puts back savedBottomMargin, so the input bar sits
			// at the bottom again after keyboard handling.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
			if (param != null) {
				// 恢复原始定位（确保回到屏幕底部）
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				// 恢复bottomMargin到原始位置
				param.bottomMargin = savedBottomMargin;
				rootLayout.setLayoutParams(param);
				Log.d("KeyboardDebug", "恢复 bottomMargin 到原始值: " + savedBottomMargin + ", 确保ALIGN_PARENT_BOTTOM规则");
			}

			// 强制重新布局
			rootLayout.requestLayout();

			showKeyboardLayout();

			// Posted so the recording layout is invalidated and checked after the requested layout
			// pass, not before it.
			rootLayout.post(new Runnable() {
				@Override
				public void run() {
					// 重建 View
					getRecordingLayout(ChatListViewActivity.this).invalidate();
					getRecordingLayout(ChatListViewActivity.this).requestLayout();

					// 再次验证
					verifyBottomLayout(ChatListViewActivity.this);
				}
			});

			Log.d("KeyboardDebug", "恢复完成，view可见性: " + rootLayout.getVisibility());

			logKeyboardState("恢复底部布局后");
		}
	}

	public final void showChatDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(StringIds.premium_dialog_title);
		dialog.showMessage(StringIds.premium_dialog_message);
		dialog.setConfirmButton(StringIds.premium_confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PremiumCloudFlow.getInstance().openPremiumScreen(ChatListViewActivity.this);
			}
		});
		// The cancel button has no listener, so it only closes the dialog.
		dialog.setCancelButton(StringIds.cancel, null);
		dialog.show();
	}


}
