package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.BriveToCallHelper;
import app.chat.list.ChatListAdapter;
import app.chat.messages.ChatGroupMessageList;
import app.chat.support.ChatBackgroundHelper;
import app.chat.support.PhotoUtil;
import app.chat.timers.ChatRefreshTimerTask;
import app.chat.toolbar.ChatEmojiPanel;
import app.chat.toolbar.ChatLayoutHelper;
import app.chat.view.ChatViewState;
import app.chat2.FileProgressHandler;
import app.chat3.SendMsgUtil;
import app.chatassist.ChatAssistant;
import app.chatlist.ChatListUpdater;
import app.callforward.PhoneNumberHelper;
import app.core2.AppSession;
import app.core3.ChatGroupCallback;
import app.db2.AlbumDataTable;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.dialog2.MessageDialog;
import app.lock.LockService;
import app.permission.PermissionManager;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.storage.MediaPathBuilder;
import app.task.BackgroundTask;
import app.transfer.MessageSender;
import app.util.CMTracer;
import app.util.ServicePermissionChecker;
import app.video.VideoUtil;
import app.solrarex.PhoneNumberUtil;
import app.voicemail.VoicePlayer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import phone.number.PhoneNumberFormatUtil;
import resolve.NameResolveThread;

import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.view.BaseActivity;

/*
 * 聊天页面
 */
public class ChatListViewActivity extends BaseActivity
		implements
		View.OnClickListener, // 按钮点击监听
		View.OnTouchListener, // 点击触摸事件监听
		AdapterView.OnItemClickListener, // item 点击事件监听
		GestureDetector.OnGestureListener,
		XListView.IXListViewListener,
		ChatGroupCallback {
	public static final String TAG;

	public static int screenWidth;
	public static int screenHeight;
	public static HashMap deleteOnReadMsgIds;

	public Intent intent;
	public KexinApp app;
	public ISessionInstance sessionInstance;
	public XListView listView;
	public ChatListAdapter chatAdapter;
	public ChatGroupMessageList messageList;
	public ImageView avatarImage2;
	public Button rightButton;
	public Button leftButton;
	public int selectedCount;
	public TextView rightLabel;
	public TextView leftLabel;
	public TextView busyTipView;
	public TextView offlineTipView;
	public TextView attachTextView;
	public RelativeLayout bottomLayout2;
	public RelativeLayout deleteLayout;
	public RelativeLayout recordLayout;
	public RelativeLayout rootLayout;
	public RelativeLayout footerLayout;
	public RelativeLayout cameraLayout;
	public RelativeLayout emptyLayout;
	public RelativeLayout callLayout;
	public RelativeLayout topLayout;
	public RelativeLayout emojiLayout;
	public TextView hintView;
	public TextView emptyHintView;
	public Button selectAllButton;
	public ChatGroup chatGroup;
	public String chatName;// 可能直接为手机号码
	public String contactName;
	public Callplan callPlan;
	public PhoneBean phoneBean;
	public String callerPhone;
	public String lastKey;
	public boolean useFormattedNumber;
	public int chatType;
	public String filePath;
	public String extraText;
	public MediaPathBuilder currentPhoto;
	public long groupOwnerId;
	public int accountId;
	public long briveToId;
	public int pageSize2 = 10;
	public PopupWindow menuPopupWindow = null;
	public LockService lockService;
	public NameResolveThread groupInfoManager;
	public ChatAssistant chatAssistant;
	public AlertDialog alertDialog;
	public ChatRefreshTimerTask downloadTask = null;
	public TextView chatTitleView;
	public TextView chatTitleView2;
	public TextView chatTitleView22;
	public TextView chatTitleView3;
	public LocationMapFetcher contactInfo = null;
	public boolean autoScroll = true;
	public boolean autoPlay2 = false;
	public boolean emojiVisible;

	// 语音播放变量
	public ChatViewState currentVoice = new ChatViewState();
	public boolean isInitialized = false;
	public ChatEmojiPanel chatInputHandler = new ChatEmojiPanel(this);
	public VoicePlayer dialogHelper = null;
	public String searchText = "";// 搜索的

	public View emptyView2 = null;

	public boolean autoRefresh = true;

	public final void applyLayoutParams(RelativeLayout view, boolean correct) {
		RelativeLayout.LayoutParams curParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Without correct, the view sits above the bottom bar. With it, no vertical rule is added.
		if (!correct) {
			curParams.addRule(RelativeLayout.ABOVE,
					ResourceIds2.bottomBarLayout);
		}
		view.setLayoutParams(curParams); // 这里的参数为父相对布局类型的参数
	}

	/**
	 * 根据聊天类型调整标题栏按钮
	 */
	public final void updateToolbarForMode() {
		// Type 9 shows the receive-mode icon and hides both title buttons. Type 10 hides the
		// avatar and the right button.
		if (chatType == 9) {
			avatarImage2
					.setBackgroundResource(ResourceIds.chatReceiveModeIcon);
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			clearEditDrawables();
		} else if (10 == chatType) {
			avatarImage2.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			clearEditDrawables();
		}
		resetInputState();
	}

	public final void refreshPresenterState(int timeoutPort) {
		if (chatInputHandler != null) {
			chatInputHandler.findTabViews();
			// Type 10 uses the layout with hidden tabs.
			if (10 == chatType) {
				chatInputHandler.applyHiddenTabsLayout();
			} else {
				chatInputHandler.setupViews();
			}
		}
	}

	/**
	 * 获取屏幕宽度和高度
	 */
	public final void readScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Width is always the shorter side and height the longer one, whatever the orientation.
		// For example, a landscape 1920x1080 gives width 1080 and height 1920.
		if (height < width) {
			screenWidth = height;
			screenHeight = width;
		} else {
			screenWidth = width;
			screenHeight = height;
		}
	}

	/**
	 * 从可见相册中选择视频
	 */
	public final void openHiddenAlbum2() {
		boolean setting = AlbumDataTable.hasAlbumVideos(this, accountId + "");
		// The album opens with request code 16 only when it holds videos. Otherwise a notice is
		// shown.
		if (setting) {
			intent = new Intent(this, AlbumsActivity1.class);
			intent.putExtra("chat", "chat");
			intent.putExtra("currentId", "visible");// 进入可见相册
			startActivityForResult(intent, 16);
		} else {
			CMTracer.info(TAG, "video in hidden album is empty");
			// 提示文本 对话框
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(ResourceIds3.albumEmptyTitle);
			dialog.showMessage(ResourceIds3.albumNoVideoMessage);
			dialog.setExtraButton(ResourceIds3.confirmButton, null);
			dialog.show();
		}
	}

	public void updateSelectAll(int selectCount, int messageSize) {
		// With an empty list the button simply toggles. Otherwise "all selected" holds only when
		// the count equals the list size. autoScroll holds the toggle state: false after selecting
		// all, true after clearing.
		if (messageList.size() == 0) {
			if (autoScroll) {
				autoScroll = false;
				if (chatAdapter != null) {
					chatAdapter.setAllSelected(true);
				}
				selectAllButton.setText(ResourceIds3.deselectAll);
			} else {
				autoScroll = true;
				if (chatAdapter != null) {
					chatAdapter.setAllSelected(false);
				}
				selectAllButton.setText(ResourceIds3.selectAll);
			}
		} else {
			if (selectCount == messageList.size()) {
				autoScroll = false;
				if (chatAdapter != null) {
					chatAdapter.setAllSelected(true);
				}
				selectAllButton.setText(ResourceIds3.deselectAll);
			} else {
				autoScroll = true;
				if (chatAdapter != null) {
					chatAdapter.setAllSelected(false);
				}
				selectAllButton.setText(ResourceIds3.selectAll);
			}
		}

		// Type 9 dims the bottom bar and its labels when nothing is selected. Other types only
		// block the delete area.
		if (selectCount == 0) {
			if (9 == chatType) {
				bottomLayout2.setClickable(false);
				bottomLayout2
						.setBackgroundResource(ResourceIds.bottomBarDisabledBg);
				leftLabel.setTextColor(getResources().getColor(
						ColorRes.textDisabled));
				rightLabel.setTextColor(getResources().getColor(
						ColorRes.textDisabled));
			} else {
				deleteLayout.setClickable(false);
			}
		} else {
			if (9 == chatType) {
				bottomLayout2.setClickable(true);
				bottomLayout2
						.setBackgroundResource(ResourceIds.bottomBarEnabledBg);
				leftLabel.setTextColor(getResources().getColor(
						ColorRes.textEnabled));
				rightLabel.setTextColor(getResources().getColor(
						ColorRes.textEnabled));
			} else {
				deleteLayout.setClickable(true);
			}
		}
		// The record area accepts clicks only while there is at least one message.
		if (messageSize == 0) {
			recordLayout.setClickable(false);
		} else {
			recordLayout.setClickable(true);
		}
	}

	public final void hideSelectionPopup() {
		if (menuPopupWindow != null && menuPopupWindow.isShowing()) {
			menuPopupWindow.dismiss();
		}
		chatTitleView.setText(getString(ResourceIds3.chatTitleWithName,
				contactName));
		emojiVisible = false;
		if (emojiLayout != null) {
			// INVISIBLE keeps the emoji area's space, so the layout does not jump.
			emojiLayout.setVisibility(View.INVISIBLE);
		}
	}

	// 生成 "国家码|号码" 形式的主叫号码
	public final void buildCallerPhone(String phoneNumber) {
		if (10 == chatType) {
			if (useFormattedNumber) {
				this.callerPhone = PhoneNumberFormatUtil.formatCallerPhone(phoneNumber);
				return;
			}
			// lastKey keeps the country code of the last number passed in, even when the
			// short-number branch returns early.
			lastKey = PhoneNumberUtil.getCountryCodeOf(phoneNumber);
			if (PhoneNumberUtil.isShortNumber(phoneNumber)) {
				// Short numbers skip PSTN parsing and always get country code 1. For example,
				// "911" becomes "1|911".
				this.callerPhone = "1|" + phoneNumber;
				return;
			}
			PhoneNumberHelper helper = new PhoneNumberHelper();
			PSTNPhoneNumber pstnNumber = helper.toPstnNumber(phoneNumber, lastKey);
			if (pstnNumber != null) {
				// For example, country code 86 and remaining number 13800000000 give
				// "86|13800000000".
				this.callerPhone = pstnNumber.countryCode + "|"
						+ pstnNumber.remainNum;
			} else {
				// When parsing fails, callerPhone keeps its previous value.
				CMTracer.info(TAG, "wrapPSTNPhoneNumber is null . phoneNumber="
						+ phoneNumber);
			}
		}
	}

	public final void openPhotoPicker() {
		PhotoUtil.pickImages(this, 100);
	}

	public class PhotoLoadTask extends BackgroundTask {
		@Override
		public Object doInBackground(Object... params) {
			return loadPhotos((Bundle[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			onPhotosLoaded(b);
		}

		@Override
		public void onProgressUpdate(Object... values) {
			handleSelectedPhoto((MediaPathBuilder[]) values);
		}

		public Boolean loadPhotos(Bundle... params) {
			Bundle bundle = params[0];
			// Sources "1", "3" and "5" hold AlbumData, which is copied as an original first.
			// Source "2" holds VisibleAlbumData, whose path is used as it is. Any other source
			// sends nothing.
			if ("1".equals(getAudioFilePath(ChatListViewActivity.this))
					|| "3".equals(getAudioFilePath(ChatListViewActivity.this))
					|| "5".equals(getAudioFilePath(ChatListViewActivity.this))) {
				ArrayList<AlbumData> visibles = bundle
						.getParcelableArrayList("datas");
				if (visibles != null) {
					for (AlbumData data : visibles) {
						String path = data.g;
						currentPhoto = new MediaPathBuilder();
						currentPhoto.initFilePaths();
						PhotoUtil.sendOriginal(path, accountId, currentPhoto);
						boolean isOk = PhotoUtil.savePhoto(screenHeight,
								screenWidth, accountId, currentPhoto, false, false,
								null);
						if (isOk) {
							// Each saved photo is published on its own, so sending starts before
							// the whole batch is processed. Photos that fail to save are skipped
							// without notice.
							publishProgress(new MediaPathBuilder[] {currentPhoto});
						}
					}
				}
			} else if ("2".equals(getAudioFilePath(ChatListViewActivity.this))) {
				ArrayList<VisibleAlbumData> visibles = bundle
						.getParcelableArrayList("datas");
				if (visibles != null) {
					for (VisibleAlbumData data : visibles) {
						String path = data.f;

						currentPhoto = new MediaPathBuilder();
						currentPhoto.initFilePaths();
						currentPhoto.photoPath = path;
						boolean isOk = PhotoUtil.savePhoto(screenHeight,
								screenWidth, accountId, currentPhoto, true,
								true, null);
						if (isOk) {
							publishProgress(new MediaPathBuilder[] {currentPhoto});
						}
					}
				}
			}
			// Always reports true, even when nothing was sent.
			return true;
		}

		public void onPhotosLoaded(Boolean result) {
		}

		public void handleSelectedPhoto(MediaPathBuilder... photos) {
			MediaPathBuilder photo = photos[0];
			CMTracer.info(TAG, "photo path = " + photo.compressPath);
			if ("1".equals(getAudioFilePath(ChatListViewActivity.this))
					|| "3".equals(getAudioFilePath(ChatListViewActivity.this))
					|| "5".equals(getAudioFilePath(ChatListViewActivity.this))) {
				if ("5".equals(getAudioFilePath(ChatListViewActivity.this))) {
					sendImageMessage(2, photo);
				} else {
					sendImageMessage(2, photo);
				}
			} else if ("2".equals(getAudioFilePath(ChatListViewActivity.this))) {
				sendImageMessage(2, photo);
			}
		}
	}

	public final void openContactPicker() {
		VideoUtil.pickVideo(this, 7);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public final void releaseResources3() {
		MessageSender.resetAll();
		FileProgressHandler handler = FileProgressHandler.getInstance();
		// The adapter and messages are detached before the instance is cleared, so the shared
		// handler keeps no reference to this screen's list.
		handler.setAdapter(null);
		handler.setMessages(null);
		releaseStickerListener();
		FileProgressHandler.clearInstance();
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	public final boolean isLockIllustrateShown() {
		// Returns true while the preference was never written.
		return AppPreferences.getBooleanDefaultTrue(
				"chat_lock_level_illustrate_first", this);
	}

	// 删除已读的消息，并按联系人批量发送删除命令
	public final void flushReadReceipts() {
		HashMap sendExpireTime = new HashMap<>();
		// Each id is matched against the first loaded message with that id only. Ids that are not
		// in the current list are dropped, because the map is replaced below anyway. If the list
		// is null, every id is skipped but the map is still reset.
		for (Long msgId : (Set<Long>) deleteOnReadMsgIds.keySet()) {
			if (messageList == null)
				continue;
			int length = messageList.size();
			for (int i = 0; i < length; i++) {
				ChatGroupMessage msg = (ChatGroupMessage) messageList.get(i);
				if (msg.jucoreMsgId == msgId.longValue()) {
					ChatGroupMessageTable.deleteMessageByMsgId(msgId,
							msg.kexinId, msg.isSelf, this, msg);
					// Ids are grouped by sender so that one batch call covers everything. For
					// example, ids 5 and 7 from the same kexinId become {kexinId: [5, 7]}.
					if (sendExpireTime.containsKey(msg.kexinId)) {
						ArrayList msgIdList = (ArrayList) sendExpireTime
								.get(msg.kexinId);
						msgIdList.add(Long.valueOf(msg.jucoreMsgId));
					} else {
						ArrayList msgIdList = new ArrayList<>();
						msgIdList.add(Long.valueOf(msg.jucoreMsgId));
						sendExpireTime.put(msg.kexinId, msgIdList);
					}
					CMTracer
							.info(TAG,
									"receiver send readed cmd in red lock in onPause msgId="
											+ msgId);
					break;
				}
			}
		}
		SendMsgUtil.sendBatchDelete(sendExpireTime);
		// A fresh map is assigned only after the batch send, so ids added during the loop are
		// never lost halfway through.
		deleteOnReadMsgIds = new HashMap<Long, Long>();
		if (downloadTask != null) {
			downloadTask.stopTimerIfEmpty();
		}
	}

	public final void sendPendingLocation() {
		if (contactInfo.fetchMap(accountId)) {
			// The payload has the form "latitude,longitude,zoom", for example "31.2,121.5,15". It
			// is sent only when fetchMap succeeds.
			sendLinkMessage(contactInfo.filePath, contactInfo.latitude
					+ "," + contactInfo.longitude + "," + contactInfo.zoom);
		}
	}

	public final void togglePopup() {
		if (emojiVisible) {
			hideSelectionPopup();
		} else {
			toggleEmojiPanel();
		}
	}

	@Override
	public boolean shouldDeliver(ChatGroup chatGroup, final ChatGroupMessage msg) {
		// Accepts a message only when type, group id and owner id all match the open chat. Any
		// null returns false without touching the list.
		if (this.chatGroup == null || chatGroup == null || msg == null
				|| this.chatType != chatGroup.groupType
				|| !this.chatGroup.groupId.equals(chatGroup.groupId)
				|| !this.chatGroup.groupOwnerId.equals(chatGroup.groupOwnerId))
			return false;

		// The page size grows by one for each accepted message, so a reload keeps the new message
		// inside the page.
		pageSize2++;
		// The stored copy is reloaded from the table instead of using the callback's object. It is
		// then posted to the handler with code 12 so the list changes on the handler's thread.
		ChatGroupMessage newMsg = ChatGroupMessageTable.getMessageByMsgIdAndKexin(this,
						msg.jucoreMsgId,
						chatGroup.authorityId,
						msg.kexinId
				);
		Message message = new Message();
		message.obj = newMsg;
		message.arg1 = chatGroup.groupType;
		message.what = 12;
		messageHandler.sendMessage(message);
		return true;
	}

	public final void refreshCallPlan() {
		// 获取通话费率
		if (phoneBean != null) {
			callPlan = CallPlanDao.getCallPlan(String.valueOf(AppSession
					.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
			PhoneBean newPhoneBean = CallPlanDao.getPhoneBean(
					String.valueOf(AppSession.getInstance().getCurrentUserId()),
					briveToId + "");
			phoneBean = newPhoneBean;
			updateCallPlanText(newPhoneBean, callPlan);
		} else {
			// Without a bean, both lookups use the group owner id. The result only updates the
			// text and is not stored in the fields.
			CMTracer.info(TAG, "phonebean null.phone number expired");
			Callplan callplan = CallPlanDao.getCallPlan(
					String.valueOf(AppSession.getInstance().getCurrentUserId()),
					String.valueOf(groupOwnerId));
			PhoneBean phoneBean = CallPlanDao.getPhoneBeanById(
					String.valueOf(AppSession.getInstance().getCurrentUserId()),
					String.valueOf(groupOwnerId));
			updateCallPlanText(phoneBean, callplan);
		}
	}

	/**
	 * 强制让根布局可见并可交互
	 */
	public final void showKeyboardLayout() {
		if (rootLayout != null) {
			rootLayout.setVisibility(View.VISIBLE);
			rootLayout.setAlpha(1.0f);
			rootLayout.setClickable(true);
			rootLayout.setEnabled(true);
			rootLayout.setFocusable(true);
			// bringToFront changes the child order, so layout and redraw are requested afterwards.
			rootLayout.bringToFront();
			rootLayout.requestLayout();
			rootLayout.invalidate();
			Log.d("KeyboardDebug", "强制设置view为可见和可点击状态");
		}
	}

	public final void startPrivateCall() {
		// When the permission request is pending, this returns at once. The grant callback
		// re-enters through onPrivateCallPermissionGranted.
		if (!requestPermissions(
                "ChatListViewActivityClickPrivateCall",
                "microphone",
                true,
                PermissionManager.isAndroid13OrLater()
                    ? new String[] {android.Manifest.permission.RECORD_AUDIO}
                    : new String[] {
                          android.Manifest.permission.RECORD_AUDIO,
                          android.Manifest.permission.READ_EXTERNAL_STORAGE,
                          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(
                            PermissionManager.PermissionResult r) {
                        ChatListViewActivity.onPrivateCallPermissionGranted(ChatListViewActivity.this);
                    }

                    @Override
                    public void onDenied(
                            PermissionManager.PermissionResult r, boolean c) {
                    }
                })) {
            return;
        }
		boolean call2Plan = CallPlanDao.hasQueryPlan("" + this.accountId,
				String.valueOf(this.briveToId), "query_min");
		// With a "query_min" plan, the user either picks a number from the list or goes straight
		// to the call screen, depending on the service check. Without a plan, the call is placed
		// directly from the local number.
		if (call2Plan) {
			ArrayList phoneNumberListToChoice = CallPlanDao
					.listPhoneBeans(String.valueOf(AppSession.getInstance()
							.getCurrentUserId()), "query_min", true);
			boolean canUseThisService = ServicePermissionChecker.canUseService(
					phoneNumberListToChoice.size(), phoneBean, "use_to_call");
			if (canUseThisService) {
				// go to use phone number to call
				intent = new Intent();
				intent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
				intent.putExtra("title", "query_min");
				intent.putParcelableArrayListExtra("phone_list",
						phoneNumberListToChoice);
				intent.putExtra("extra_dest_type", 2);
				intent.putExtra("extra_dest_phone_number", chatName);
				startActivity(intent);
			} else {
				intent = new Intent(this, PrivateCallActivity.class);
				PrivatePhoneItemOfMine phoneBean = this.phoneBean;
				if (phoneBean != null) {
					// A valid country code on the bean means both codes come from formatted data.
					// Otherwise both codes are derived from the raw number strings.
					if (PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
						intent.putExtra("phoneNumber", chatName);
						intent.putExtra("targetCountryCode",
								String.valueOf(PhoneNumberFormatUtil
										.getCountryCode(chatName)));
						intent.putExtra("localNumber",
								String.valueOf(briveToId));
						intent.putExtra("localCountryCode",
								String.valueOf(this.phoneBean.countryCode));
					} else {
						intent.putExtra("phoneNumber", chatName);
						intent.putExtra("targetCountryCode",
								PhoneNumberUtil.getCountryCodeOf(chatName));
						intent.putExtra("localNumber",
								String.valueOf(briveToId));
						intent.putExtra("localCountryCode",
								PhoneNumberUtil.getCountryCodeOf("" + briveToId));
					}
				} else {
					intent.putExtra("phoneNumber", chatName);
					intent.putExtra("targetCountryCode",
							PhoneNumberUtil.getCountryCodeOf(chatName));
					intent.putExtra("localNumber", String.valueOf(briveToId));
					intent.putExtra("localCountryCode",
							PhoneNumberUtil.getCountryCodeOf("" + briveToId));
				}
				startActivity(intent);
			}
		} else {
			PrivatePhoneItemOfMine phoneBean = this.phoneBean;
			if (phoneBean != null) {
				if (PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
					BriveToCallHelper.callByLocalNumber(String.valueOf(briveToId), chatName, String.valueOf(PhoneNumberFormatUtil.getCountryCode(chatName)), ChatListViewActivity.this);
				} else {
					BriveToCallHelper.callByLocalNumber(String.valueOf(briveToId), chatName, PhoneNumberUtil.getCountryCodeOf(chatName), ChatListViewActivity.this);
				}
			} else {
				BriveToCallHelper.callByLocalNumber(String.valueOf(briveToId), chatName, PhoneNumberUtil.getCountryCodeOf(chatName), ChatListViewActivity.this);
			}
		}
	}

	public final void updateUnreadLabel(int newUnreadCount) {
		// Only the value 2 shows the status label. Any other value clears it.
		if (2 == newUnreadCount) {
			// When minWidth is 1, the offline tip view is used. Otherwise the busy tip view is
			// used.
			if (ChatBackgroundHelper.minWidth == 1) {
				offlineTipView.setText(ResourceIds3.chatStatusLabel);
			} else {
				busyTipView.setText(ResourceIds3.chatStatusLabel);
			}
		} else {
			if (ChatBackgroundHelper.minWidth == 1) {
				offlineTipView.setText("");
			} else {
				busyTipView.setText("");
			}
		}
	}

	public ChatGroupMessageList getMessageAdapter() {
		return messageList;
	}

	/**
	 * 停止语音播放并刷新列表项
	 */
	public final void refreshListView2() {
		if (dialogHelper != null && currentVoice != null && listView != null) {
			// Playback is stopped before the item is highlighted, so the view's progress is not
			// overwritten by a running player.
			dialogHelper.stopPlayback();
			ChatListUpdater.highlightMessage(listView, currentVoice);
			if (currentVoice.selected) {
				resetVisibleVoiceItem();
			} else {
				updateVoiceProgressViews();
			}
		}
	}

	public final void updateTitleText() {
		if (chatAdapter != null) {
			// The bottom bar stays hidden while messages are being selected.
			if (chatAdapter.isSelectMode())
				setBottomBarVisible(false);
		}

		if (ChatBackgroundHelper.minWidth == 1) {
			chatTitleView22.setText(searchText);
		} else {
			chatTitleView3.setText(searchText);
		}
		// Only chat types 9 and 10 pass the search text on to the adapter.
		if (9 == chatType || 10 == chatType) {
			if (chatAdapter != null)
				chatAdapter.setSearchText(searchText);
		}
	}

	/**
	 * 切换标题栏中间区域的布局
	 * 
	 * @param visible
	 *            是否可见
	 */
	public final void setBottomBarVisible(boolean visible) {
		// When minWidth is 1, emptyLayout holds the middle area. Otherwise cameraLayout does. In
		// both cases it is centred between the left and right title buttons.
		if (ChatBackgroundHelper.minWidth == 1) {
			emptyLayout.setVisibility(View.VISIBLE);
			cameraLayout.setVisibility(View.GONE);
			if (visible) {
				RelativeLayout.LayoutParams rel_btn2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				rel_btn2.addRule(RelativeLayout.CENTER_IN_PARENT);
				rel_btn2.addRule(RelativeLayout.LEFT_OF,
						ResourceIds2.titleRightButton);
				rel_btn2.addRule(RelativeLayout.RIGHT_OF,
						ResourceIds2.titleLeftButton);
				emptyLayout.setLayoutParams(rel_btn2);
				ChatLayoutHelper.applyMenuLayout(emptyLayout,
						cameraLayout, footerLayout, this);
				chatTitleView2.setVisibility(View.GONE);
			} else {
				emptyLayout.setVisibility(View.GONE);
				chatTitleView2.setVisibility(View.VISIBLE);
			}
		} else {
			emptyLayout.setVisibility(View.GONE);
			cameraLayout.setVisibility(View.VISIBLE);
			if (visible) {
				RelativeLayout.LayoutParams rel_btn2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				rel_btn2.addRule(RelativeLayout.CENTER_IN_PARENT);
				rel_btn2.addRule(RelativeLayout.LEFT_OF,
						ResourceIds2.titleRightButton);
				rel_btn2.addRule(RelativeLayout.RIGHT_OF,
						ResourceIds2.titleLeftButton);
				cameraLayout.setLayoutParams(rel_btn2);
				ChatLayoutHelper.applyMenuLayout(emptyLayout,
						cameraLayout, footerLayout, this);
				chatTitleView2.setVisibility(View.GONE);
			} else {
				// When hidden, the view is anchored to the title areas rather than the buttons
				// before it is removed.
				RelativeLayout.LayoutParams rel_btn2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				rel_btn2.addRule(RelativeLayout.CENTER_IN_PARENT);
				rel_btn2.addRule(RelativeLayout.LEFT_OF,
						ResourceIds2.titleRightArea);
				rel_btn2.addRule(RelativeLayout.RIGHT_OF,
						ResourceIds2.titleLeftArea);
				cameraLayout.setLayoutParams(rel_btn2);
				cameraLayout.setVisibility(View.GONE);
				chatTitleView2.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoadMore() {
	}
}
