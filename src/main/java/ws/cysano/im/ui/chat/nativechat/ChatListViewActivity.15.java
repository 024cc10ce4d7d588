package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.CallPlanDao;
import app.db2.AppPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import app.util.StringHelper;
import app.util.PhoneUtils;
import app.util.FileUtils2;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.chat.broadcast.ChatListViewActivityBroadcastReceiver;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

import app.chat.list.ChatListAdapter;
import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;
import app.chat.groupmessage.GroupMessageUtils;
import app.chat.support.ChatInputAutoSaveListener;
import app.chat.support.ChatBackgroundHelper;
import app.chat.view.AudioRouteHelper;
import app.chat.view.ChatViewState;
import app.chat.toolbar.ButtonStyler;
import app.chat.toolbar.ChatLayoutHelper;
import app.chat2.FileProgressHandler;
import app.chat5.ChatHistoryController;
import app.core2.AppSession;
import app.core3.ChatGroupCallback;
import app.data.NumberInfo;
import app.alerts.FeatureStatusBuilder;
import app.analytics.Analytics;
import app.config.AppPaths;
import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.ChatSettingsDao;
import app.dialog2.MessageDialog;
import app.locale.IdentityVerificationHelper;
import app.locale.TrialMessageLimiter;
import app.premium.FeatureGate;
import app.profile.UserProfile;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.voicemail.TransactionMessage;
import app.voicemail2.VoiceMailDownloader;
import app.walkie.WalkieTalkieManager;
import app.walkie.WalkieTalkieRequest;
import app.util.PackageUtil;
import app.util.CMTracer;
import phone.number.PhoneNumberFormatUtil;
import resolve.NameResolveThread;
import app.messages.ChatGroupMessageList;

public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {
    public static final String TAG;
    public static int activeCount;
    public static HashSet selectedIds;
    public static HashSet failedMessageIds;
    public static final Integer DEFAULT_PAGE_SIZE;
    public AppSession accountManager;
    public ChatListViewActivityBroadcastReceiver broadcastReceiver;
    public GestureDetector gestureDetector;
    public int expireMinutes;
    public AlertDialog alertDialog;
    public String contactName;
    public IWalkieTalkieInstance walkieTalkie;
    public int lockLevel;
    public Intent launchIntent;
    public ScaleGestureDetector detector;
    public TextView countTextView;
    public ChatEditText inputEditText;
    public long chatGroupId;
    public RelativeLayout rootLayout;
    public Button sendButton;
    public int chatType;
    public XListView listView;
    public long groupOwnerId;
    public ChatListAdapter chatAdapter;
    public long currentUserId;
    public NumberInfo numberInfo;
    public ISessionInstance sessionIns;
    public boolean autoPlay2;
    public Timer refreshTimer;
    public MessageDialog packageDialog;
    public CMCoreService.NotifierBinder binder;
    public TextView offlineTipView;
    public ChatGroupMessage currentGroupMessage;
    public TextView busyTipView;
    public ISessionCallback clientCb;
    public ImageView avatarImage2;
    public Jucore jucore;
    public Button leftButton;
    public boolean inputDisabled;
    public RelativeLayout bottomLayout;
    public Button rightButton;
    public ImageView headerImage;
    public RelativeLayout containerLayout;
    public int chatFlags;
    public Long groupId;
    public ChatGroupMessageList messageList;
    public ChatHistoryController audioRecorder;
    public TextView hintView;
    public RelativeLayout emptyLayout;
    public ClickRightMenuRelativelayout rightMenuLayout;
    public Button callButton;
    public TextView nameTextView;
    public RelativeLayout footerLayout;
    public TextView statusTextView;
    public long briveToId;
    public String[] emojiCodes;
    public RelativeLayout noticeLayout;
    public UserProfile profile;
    public Uri photoUri;
    public Callplan callPlan;
    public int maxItemHeight;
    public PhoneBean phoneBean;
    public int minItemHeight;
    public KexinApp app;
    public RelativeLayout callLayout;
    public ImageView cameraIcon;
    public Button attachButton;
    public ChatGroup chatGroup;
    public TextView remainingTextsView;
    public FileProgressHandler groupHelper2;
    public int accountId;
    public String currentKey;
    public NameResolveThread groupInfoManager;
    public long lastActiveTime;
    public int pageSize = 10;
    public int pageSize2 = 10;
    public LocationMapFetcher contactInfo = null;
    public boolean keyboardShown = false;
    public int savedBottomMargin = 0;
    public boolean hasPendingAction = false;
    public ChatInputAutoSaveListener controller = new ChatInputAutoSaveListener(this);
    public boolean callPlanValid = true;
    public boolean isFirstFocus = true;
    public boolean skipCheck = false;
    public boolean hasPendingLoad = false;
    public boolean isEditing = false;
    public String searchText = "";
    public View emptyView = null;
    // Sends a tick to the handler every minute while the activity is started
    public Runnable refreshTask = new Runnable() {
        public void sendTick() {
            ChatListViewActivity.this.messageHandler.sendEmptyMessage(11);
        }

        @Override
        public void run() {
            sendTick();
            // The task reposts itself every 60000 ms until onStop removes refreshTask. The first
            // tick arrives 60 s after onStart, not at once.
            ChatListViewActivity.this.messageHandler.postDelayed(this, 60000L);
        }
    };
    public boolean isLoading = false;
    public boolean idleCheckDisabled = false;


    public final void adjustCountForMessage(ChatGroupMessage eachMsg) {
        if (GroupMessageUtils.isAttachmentType(eachMsg)) {
            if (eachMsg.lockLevel == 0 && eachMsg.requestSaveFlag == 0) {
                // Only unlocked attachments never marked for saving remove their rows. The page
                // size drops by the rows deleted, for example 30 - 2 = 28.
                int deletes = ChatGroupMessageTable.deleteUnsavedByFileObjectId(eachMsg.fileObjectId);
                pageSize2 -= deletes;
            }

        }
    }


    public final void shareMessage(ChatGroupMessage eachMsg) {
        if (GroupMessageUtils.isAttachmentType(eachMsg)) {
            // Unlike adjustCountForMessage, the save flag is not checked, so every unlocked
            // attachment row with this file object id goes.
            if (eachMsg.lockLevel == 0) {
                int deletes = ChatGroupMessageTable.deleteByFileObjectId(eachMsg.fileObjectId);
                pageSize2 -= deletes;
            }
        }
    }

    public final void setNoticeVisible(boolean isVisible) {
        if (isVisible) {
            noticeLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE releases the notice's space. The refresh hook runs after either change.
            noticeLayout.setVisibility(View.GONE);
        }
        onContentRefreshed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (refreshTimer != null) {
            // Any touch restarts the refresh timer while one exists.
            resetRefreshTimer();
        }
        if (v == sendButton) {
            // Touches on the send button skip the detectors and are not consumed, so the button's
            // own click still works.
            return false;
        }

        if (v == footerLayout) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hideSoftKeyboard(this, inputEditText);

                    resetInputLayout(rootLayout);
                    // Returning false on ACTION_DOWN keeps this touch away from both detectors, so
                    // the footer never starts a fling or tap.
                    return false;
                default:
                    break;
            }
        } else if (v == listView) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Rect r = new Rect();
                rootLayout.getGlobalVisibleRect(r);

                // y is positive when the touch lies above the top edge of rootLayout. For example,
                // top 1500 and rawY 1200 give 300. The keyboard hides only when that distance
                // exceeds touch_hide_distance.
                float y = r.top - event.getRawY();
                float maxItemHeight = getResources().getDimensionPixelSize(DimenRes.touch_hide_distance);
                if (y > maxItemHeight) {
                    hideSoftKeyboard(this, inputEditText);
                    resetInputLayout(rootLayout);
                }
            }
        }
        // The touched view is remembered so that onSingleTapUp can tell a tap on the menu from a
        // tap on the list.
        this.emptyView = v;
        // The scale detector sees every event first. The gesture detector's result decides whether
        // the touch is consumed.
        detector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // onFirstFocus runs once, and only after messageHandler exists. A focus change before that
        // keeps trying on later changes.
        if (messageHandler != null && this.isFirstFocus) {
            this.isFirstFocus = false;
            this.onFirstFocus();
        }

    }




    public final void loadPhoneBean2() {
        // The lookup stops once a bean with a valid country code is found. A null bean leaves
        // autoPlay2 false, so the next call queries again.
        if (10 == this.chatType &&
                (!autoPlay2)) {
            this.phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), "" + this.briveToId);
            if (null != this.phoneBean) {
                autoPlay2 = PhoneNumberFormatUtil.isCountryCodeValid(this.phoneBean.countryCode);
            }
        }
    }


    public void loadMessages() {
        this.messageList = new ChatGroupMessageList();
        this.messageList.load(this, this.chatFlags, this.groupId, this.accountId);
        // Both page sizes restart from the number of rows just loaded.
        this.pageSize2 = this.messageList.size();
        this.pageSize = this.messageList.size();
        this.showMessageList();

        if (null != audioRecorder) {
            audioRecorder.setMessageList(messageList);
        }
    }

    public final boolean ensureFeatureAllowed(int featureType) {
        if (!TrialMessageLimiter.getInstance().canSendMessage(String.valueOf(this.chatGroupId), this.callPlan)) {
            // skipCheck lets the action through even when the trial limit refuses it.
            if (skipCheck) {
                return true;
            }
            openTrialSendActivity(featureType);
            return false;
        }
        return true;
    }

    /**
     * Empty hook, left open so subclasses can override it.
     */
    public void onContentRefreshed() {
    }

    public final void clearConversation() {
        // Virtual and type 9 chats keep their messages here.
        if (9 != this.chatType && 10 != this.chatType) {
            ChatGroupMessageTable.clearGroupMessages(this.chatFlags);
        }
    }


    public final void logKeyboardState(String context) {
        if (rootLayout != null) {
            int rule = RelativeLayout.ALIGN_PARENT_BOTTOM;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
            int[] location = new int[2];
            rootLayout.getLocationOnScreen(location);
            Log.d("KeyboardDebug", "=== " + context + " ===");
            Log.d("KeyboardDebug", "View visibility: " + rootLayout.getVisibility());
            Log.d("KeyboardDebug", "View alpha: " + rootLayout.getAlpha());
            Log.d("KeyboardDebug", "View location: [" + location[0] + ", " + location[1] + "]");
            Log.d("KeyboardDebug", "View size: " + rootLayout.getWidth() + "x" + rootLayout.getHeight());
            Log.d("KeyboardDebug", "View clickable: " + rootLayout.isClickable());
            Log.d("KeyboardDebug", "View enabled: " + rootLayout.isEnabled());
            Log.d("KeyboardDebug", "View focusable: " + rootLayout.isFocusable());

            if (params != null) {
                Log.d("KeyboardDebug", "LayoutParams - bottomMargin: " + params.bottomMargin + ", topMargin: " + params.topMargin);
                Log.d("KeyboardDebug", "LayoutParams - rules: " + params.getRule(rule));
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            boolean isOnScreen = location[1] >= 0 && location[1] < metrics.heightPixels;
            Log.d("KeyboardDebug", "View is on screen: " + isOnScreen + ", screen height: " + metrics.heightPixels);
        }
    }

    /**
     * 标记已显示隐藏等级操作提示
     */
    public final void markLockHintShown() {
        AppPreferences.putBoolean("chat_lock_level_illustrate_first", false, this);
    }

    public final void setOnlineInfo(final int count, String statusSetTime) {
        if (StringHelper.isEmpty(statusSetTime)) {
            updateUnreadLabel(count);
            return;
        }

        FeatureStatusBuilder builder = new FeatureStatusBuilder();
        int presenceStatus = builder.parseStatus(statusSetTime);
        CMTracer.info(TAG, "setOnlineInfo  presenceStatus = " + presenceStatus);
        // Only presence status 3 clears a tip view. Any other status, or an empty status time,
        // updates the unread label instead.
        if (3 != presenceStatus) {
            updateUnreadLabel(count);
            return;
        }

        if (ChatBackgroundHelper.minWidth == 1) {
            offlineTipView.setText("");
        } else {
            busyTipView.setText("");
        }
    }

    @Override
    public void onRefresh() {
        // While isLoading stays true, further pull-to-refresh calls are ignored. The load arrives
        // as message 41 after 200 ms.
        if (!isLoading && messageHandler != null) {
            isLoading = true;
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageHandler.sendEmptyMessage(41);
                }
            }, 200L);
        }
    }

    public final void deleteCurrentMessage() {
        if (currentGroupMessage != null) {
            ChatGroupMessageTable.deleteMessageById(currentGroupMessage.id, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        hideSoftKeyboard(this, inputEditText);

        keyboardShown = false;
        if (contactInfo != null) {
            contactInfo.stop();
        }
        if (jucore != null) {
            jucore.unRegistInstCallback();
        }

        if (controller != null) {
            controller.saveDraftIfChanged(accountId, chatFlags);
        }

        // The lock level and expiry chosen on this screen are written back to the group on every
        // pause.
        ChatGroupTableOperation.updateLockLevelAndTime(this, chatFlags, lockLevel, expireMinutes);


        // The static set is raw, so every element must be a Long or this loop throws
        // ClassCastException.
        for (Long messageId : (HashSet<Long>) ChatListViewActivity.failedMessageIds) {
            ChatGroupMessageTable.deleteMessageByIdNotForCloud(messageId, this);
        }

        // The set is replaced rather than cleared. Failed ids are dropped once each pause, in
        // whichever activity pauses first.
        ChatListViewActivity.failedMessageIds = new HashSet<>();
        ChatGroupMessageTable.deleteCancelledMessages(this.chatFlags, this);
        ChatGroupMessageTable.deleteRecalledDeleteMessages(this.chatFlags);
        AudioRouteHelper.restoreAudioState(this);
        // readyFlag stays false from pause until the end of the next onResume.
        ChatViewState.readyFlag = false;
    }

    public final void updateIconState() {
        // This app build without premium features always forces lock level 3 with no expiry,
        // whatever the chat type.
        if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
            avatarImage2.setImageResource(ResourceIds.lock_level_3);
            lockLevel = 3;
            expireMinutes = 0;
        } else {
            if (10 == chatType || 9 == chatType) {
                return;
            }
            // Levels outside 0..3 leave the icon unchanged.
            switch (lockLevel) {
                case 0: {
                    avatarImage2.setImageResource(ResourceIds.lock_level_0);
                    break;
                }
                case 1:
                    avatarImage2.setImageResource(ResourceIds.lock_level_1);
                    break;
                case 2:
                    avatarImage2.setImageResource(ResourceIds.lock_level_2);
                    break;
                case 3:
                    avatarImage2.setImageResource(ResourceIds.lock_level_3);
                    break;
                default:
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        FriendList friendList = accountManager.getOwnedFriends();
        CircleList circles = accountManager.getFriendRequests();
        // The owner check runs only when the current user owns the group. A friend (type 0) or
        // circle (type 1 or 3) that no longer exists closes the screen before any reload.
        if (currentUserId == groupOwnerId) {
            if (chatType == 0) {
                if (null == friendList.getByUserId(chatGroupId)) {
                    finish();
                    return;
                }
            } else if (1 == chatType
                    || 3 == chatType) {
                if (null == circles.findCircle(chatGroupId)) {
                    finish();
                    return;
                }
            }
        }

        clearConversation();

        if (messageHandler != null && null != groupHelper2) {
            // The reload asks for pageSize2 rows, the count kept from the last load less any
            // deletions since.
            loadMessageList(pageSize2, true);
            removeStaleMessages();
            resetInputState();
            groupHelper2.setMessages(messageList);

            syncMessageStatus();
            sendPendingRequest();
            initUnreadBanner();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved bottom margin and bottom alignment are restored only if the keyboard was up
        // when the screen was left. The margin is then zeroed so it is applied once.
        if (rootLayout != null && keyboardShown) {
            int rule = RelativeLayout.ALIGN_PARENT_BOTTOM;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout
                    .getLayoutParams();
            if (params != null) {
                params.addRule(rule);
                params.bottomMargin = savedBottomMargin;
                rootLayout.setLayoutParams(params);
            }
            savedBottomMargin = 0;
            hideSoftKeyboard(this, inputEditText);
            keyboardShown = false;
        }
        loadChatGroup();
        updateToolbarForMode();
        // A deactivated profile disables the header controls and hides the call bar on every
        // resume.
        if (profile.readHasDeactivate(this)) {
            ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, false);
            avatarImage2.setClickable(false);
            leftButton.setClickable(false);


            if (callLayout != null) {
                callLayout.setVisibility(View.GONE);
            }

        }

        if (null != chatAdapter) {
            chatAdapter.notifyDataSetChanged();
        }
        onContentRefreshed();
        ChatViewState.readyFlag = true;
    }


    public final void refreshList() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.updateRefreshTime();
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Virtual number chats without a valid plan, bean or call plan ignore swipes. So does any
        // state where currentKey is set.
        if (10 == chatType && (!callPlanValid || phoneBean == null || callPlan == null)) {
            return false;
        }
        if (currentKey != null && !"".equals(currentKey)) {
            return false;
        }

        // Either event may be null, and then there is nothing to measure.
        if (e1 == null || e2 == null) {
            return false;
        }

        float yDelta = Math.abs(e1.getY() - e2.getY());

        // A swipe counts only with more than 60 px horizontal travel, under 60 px vertical drift
        // and over 60 px/s speed. For example, x going from 400 to 300 is a left swipe into edit
        // mode.
        if (e1.getX() - e2.getX() > 60 && yDelta < 60 && Math.abs(velocityX) > 60) {
            if (isEditing == false) {
                toggleEditMode();
            }
        } else if (e2.getX() - e1.getX() > 60 && yDelta < 60 && Math.abs(velocityX) > 60) {
            // 编辑模式下不关闭
            if (isEditing) {
                toggleEditMode();
            } else {
                finish();
            }
        }
        // Always false, so a fling never consumes the event.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position,
                            long id) {
        showSoftKeyboard();
        // emojiCodes must hold at least position + 1 entries or this throws.
        contactName = this.emojiCodes[position];
        hideSelectionPopup();
        lockLevel = 1;
        avatarImage2.setImageResource(ResourceIds.lock_timer_selected);
        // Positions above 8 keep the previous expireMinutes but still switch to lock level 1.
        // Minutes are hours × 60 or days × 1440, for example 7 days = 10080.
        switch (position) {
            case 0:
                // 5分钟
                expireMinutes = 5;
                break;
            case 1:
                // 15分钟
                expireMinutes = 15;
                break;
            case 2:
                // 30分钟
                expireMinutes = 30;
                break;
            case 3:
                // 1小时
                expireMinutes = 60;
                break;
            case 4:
                // 3小时
                expireMinutes = 180;
                break;
            case 5:
                // 12小时
                expireMinutes = 720;
                break;
            case 6:
                // 1天
                expireMinutes = 1440;
                break;
            case 7:
                // 7天
                expireMinutes = 10080;
                break;
            case 8:
                // 30天
                expireMinutes = 43200;
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleEditMode();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (null != emptyView) {
            if (emptyView == rightMenuLayout) {
                // On the right menu, a tap toggles edit mode either way. On the list, it only
                // leaves edit mode.
                if (isEditing) {
                    toggleEditMode();
                } else {
                    toggleEditMode();
                }
            } else if (emptyView == listView) {
                if (isEditing) {
                    toggleEditMode();
                }
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackEvent("message", "message_details_view");
        clientCb = Jucore.getInstance().getSessionCallback();
        // Without a session callback the screen closes before any handler, receiver or service is
        // registered.
        if (clientCb == null) {
            finish();
            return;
        }
        clientCb.registHandler(messageHandler);
        broadcastReceiver = new ChatListViewActivityBroadcastReceiver(this);
        broadcastReceiver.registerFilters();

        registerClientCallback();
        setupSession();
        bindCoreService();
        if (binder != null) {
            binder.setMessageListener(this);
        }

        // The first tick is delayed a full minute. Later ticks come from the task reposting
        // itself.
        messageHandler.postDelayed(refreshTask, 60000L);

        // Member count and settings reload only on a later start, after the first window focus was
        // handled.
        if (isFirstFocus == false) {
            updateMemberCount();
            this.numberInfo = ChatSettingsDao.loadSettings(this, accountId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != binder) {
            binder.removeMessageListener(this);
        }
        releaseSession();
        if (null != messageHandler) {
            messageHandler.removeCallbacks(refreshTask);
        }
        if (null != groupInfoManager) {
            groupInfoManager.quit();
            groupInfoManager = null;
        }
        if (null != broadcastReceiver) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // It is swallowed, and the field then stays non-null.
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            } catch (IllegalArgumentException e) {
            }
        }

        if (chatAdapter != null && chatAdapter.isSelectMode()) {
            // Select mode is left only when an action is pending. Messages 2 and 8 are queued in
            // that order.
            if (hasPendingAction) {
                if (null != listView) {
                    listView.setOnItemClickListener(null);
                }
                chatAdapter.setAllSelected(false);
                chatAdapter.setSelectMode(false);
                chatAdapter.notifyDataSetChanged();
                if (null != messageHandler) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 2;
                    messageHandler.sendMessage(msg);

                    msg = new Message();
                    msg.what = 8;
                    messageHandler.sendMessage(msg);
                }
                chatAdapter.setSelectedMap(new ConcurrentHashMap<>());
            }

        }

        stopVoicePlayback();

        if (10 == chatType) {
            // The virtual chat temp folder is emptied on every stop.
            File f = new File(AppPaths.VIRTUAL_CHAT_TEMP_PATH);
            FileUtils2.deleteRecursively(f);
        }
        if (refreshTimer != null) {
            // The timer is cancelled first. It is restarted unless idle checking is off.
            refreshTimer.cancel();
        }
        if (!idleCheckDisabled) {
            if (refreshTimer != null) {
                resetRefreshTimer();
            }
        }
    }

    public final void openHiddenAlbum() {
        boolean flag = AlbumDataTable.hasHiddenPhotos(this, String.valueOf(accountId));
        if (true == flag) {
            launchIntent = new Intent();
            launchIntent.putExtra("chat", "chat");
            launchIntent.putExtra("currentId", "hidden");
            launchIntent.putExtra("groupType", chatType);
            launchIntent.putExtra("selecttype", "hidden");

            launchIntent.setClass(this, AlbumsActivity1.class);
            // Request code 10 identifies the album result.
            startActivityForResult(launchIntent, 10);
        } else {
            CMTracer.info(TAG, "Photos in hidden album is empty");

            final MessageDialog warnDlg = new MessageDialog(this);
            warnDlg.setTitle(ResourceIds3.hidden_album_title);
            warnDlg.showMessage(ResourceIds3.hidden_album_empty);
            warnDlg.setExtraButton(ResourceIds3.btn_ok, null);
            warnDlg.show();
        }
    }

    @Override
    public void onDownloadCancelled() {
        showPackageTipDialog();
        Analytics.trackEvent("cm_other", "unlimited_window_show");
    }

    public void playVoice(long mid, String pathKey) {

        // When direct playback fails, a type 2 walkie-talkie request for this message is created
        // instead.
        if (!walkieTalkie.WTPlayVoice(mid)) {
            WalkieTalkieRequest request = new WalkieTalkieRequest(2, pathKey, mid);
            WalkieTalkieManager.createWalkieTalkie(request);
        }

    }

    @Override
    public void onRefreshRequested() {
        // A non-null packageDialog stops a second dialog. Touching outside cannot close it, so
        // only the OK button clears the field and allows a new one.
        if (packageDialog == null && !isFinishing()) {
            if (this.phoneBean != null) {
                IdentityVerificationHelper helper = IdentityVerificationHelper.getInstance();
                String url = helper.getVerifyUrl(this.phoneBean.countryCode, String.valueOf(this.phoneBean.providerId));
                // Without a verify URL for this country and provider, no dialog is shown.
                if (!StringHelper.isEmpty(url)) {
                    packageDialog = new MessageDialog(this);
                    packageDialog.setCanceledOnTouchOutside(false);
                    packageDialog.setTitle(ResourceIds3.verify_info_title);
                    packageDialog.showMessage(ResourceIds3.verify_info_message);
                    packageDialog.setExtraButton(ResourceIds3.btn_ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            getPackageDialog(ChatListViewActivity.this).dismiss();
                            setPackageDialog(ChatListViewActivity.this, null);
                            PhoneUtils.openUrl(url, ChatListViewActivity.this);
                            Analytics.trackEvent("message", "verify_user_info_dialog_ok");
                        }
                    });

                    packageDialog.show();

                    Analytics.trackEvent("message", "verify_user_info_dialog");
                }
            }
        }
    }

    // Requests a fresh recording URL when the message has none and no request is running yet
    public final boolean resignRecording(ChatGroupMessage msg) {
        String messageContent = msg.message;
        if (StringHelper.isEmpty(messageContent) && !VoiceMailDownloader.runningIds.contains(msg.id)) {
            // The id is added before the request goes out, so a second call during the same
            // request sends nothing new.
            VoiceMailDownloader.runningIds.add(msg.id);
            String objectId = msg.subPath;
            TransactionMessage tranMsg = new TransactionMessage();
            tranMsg.parseObjectId(objectId);

            int userValue = VoiceMailDownloader.registerValue(msg.id);
            Jucore.getInstance().getBriveToInst().ResignCallRecordingURL(0L, userValue, tranMsg.getObjectId());
            return false;
        }

        return !StringHelper.isEmpty(messageContent) || !VoiceMailDownloader.runningIds.contains(msg.id);
    }

    // Shows a warning when few texts remain; returns false once they are used up
    public final boolean canSendText() {
        // Only chat type 10 with a known phoneBean is limited. Every other chat can always send
        // text.
        if (10 == chatType && phoneBean != null) {
            Callplan callplan = CallPlanDao.getCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
            this.callPlan = callplan;
            if (callplan != null && !isCallplanAvailable(callplan)) {
                Callplan plan = this.callPlan;
                // Texts left equal the plan limit minus texts received and sent. For example, 100
                // - 40 - 52 = 8, which is in the 1..10 band, so the upgrade banner shows.
                int remaining = plan.maxTotalTexts - plan.usedTextsIn - plan.usedTextsOut;
                if (remaining > 0 && remaining <= 10) {
                    callLayout.setVisibility(View.VISIBLE);
                    remainingTextsView.setText(getResources().getString(ResourceIds3.text_remaining_tip, phoneBean.getDisplayNumber(), "" + remaining));
                    attachButton.setText(getResources().getString(ResourceIds3.upgrade_now));
                    // Tag 1 on cameraIcon records that this warning made callLayout visible. Only
                    // then does the used-up branch hide it again.
                    cameraIcon.setTag(Integer.valueOf(1));
                } else if (remaining <= 0) {
                    Object tag = cameraIcon.getTag();
                    if (tag != null && 1 == ((Integer) tag).intValue()) {
                        callLayout.setVisibility(View.GONE);
                    }
                    showTextsUsedUp(remaining);
                    return false;
                }
            }
            // The query_text flag is stored in callPlanValid, which onFling reads to block swipes
            // in virtual number chats.
            return callPlanValid = CallPlanDao.isFeatureEnabled("" + accountId, String.valueOf(briveToId), "query_text");
        }
        return true;
    }

    public final void setInputEnabled(boolean enabled) {
        // Enabling restores the input only. The send button stays as it was left.
        if (enabled) {
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.setEnabled(true);
            return;
        }
        inputEditText.setFocusable(false);
        inputEditText.setEnabled(false);
        ButtonStyler.updateSendState(sendButton, true, inputEditText, chatType, this);
        sendButton.setClickable(false);
    }

    @Override
    public void onSendResult(byte result, long jucoreMsgId) {
        // The keys "result" and "jucoreMsgId" and what = 36 must match what the handler reads. The
        // handler delivers the result on its own thread.
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putByte("result", result);
        bundle.putLong("jucoreMsgId", jucoreMsgId);
        message.setData(bundle);
        message.what = 36;
        messageHandler.sendMessage(message);
    }

    public final void checkOldCircleAndNotify() {
        //判断是否已是老群组
        if ((1 == chatType || 3 == chatType)) {
            // Types 1 and 3 lock the header and input once the circle has been removed. Type 10
            // only logs a missing bean or plan.
            inputDisabled = new Circle().isCircleRemoved(chatGroupId, this);
            if (inputDisabled) {
                CMTracer.info(TAG, "isOldCircle");
                ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, false);
                avatarImage2.setClickable(false);
                leftButton.setClickable(false);

                setInputEnabled(false);
                clearEditDrawables();
            }
        }

        if (10 == chatType) {
            if (null == phoneBean || null == callPlan) {
                CMTracer.info(TAG, "text view .virtual number no valid.phoneBean = " + phoneBean + " callplan = " + callPlan);
            }
        }
    }
}
