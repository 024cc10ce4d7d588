package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.locale.ActivateCodeSettings;
import app.chat.list.ChatListAdapter;
import app.chat.list.LabelListAdapter;
import analytics.ActivityAnalytics;
import analytics.EventAnalytics;
import app.core3.ChatGroupCallback;
import chatdata.ChatGroupMessageList;
import app.db2.AlbumDataTable;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.storage.MediaPathBuilder;
import app.sticker.CacheFileUtil;
import app.chat.BriveToDialogs;
import app.product.PaySubsHelper;
import app.permission.PermissionManager;
import app.voicemail.VoicePlayer;
import popup.PopupController;
import syvevia.DocUtils;
import app.profile.UserProfile;
import app.chat2.FileProgressHandler;
import record.RecordController;
import resolve.NameResolveThread;
import resources.DrawableIds;
import resources.StringIds;
import resources.ViewIds;
import support.CallStatus;
import app.chat.support.ChatGroupNameUtil;
import support.EmojiParser;
import support.NetworkChecker;
import app.transfer.MessageSender;
import app.transfer.UploadManager;
import app.transfer.UploadTask;
import app.util.ClickGuard;
import util.FileUtils;
import util.LogUtil;
import app.util.PhoneUtils;
import util.SmsUtil;
import app.util.StringHelper;
import app.solrarex.BriveToMessageSender;
import app.chat.view.AudioRouteHelper;
import voice.RecordingState;
import voice.VoicePlayState;
import voicelist.VoiceListUpdater;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateTrialPackageSendOrReceiveNUpgradeActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateTrialPackageUpgradeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {
    public static final String TAG;
    // tag values kept on the talk button while recording
    public static final Integer TALK_TAG_NORMAL;
    public static final Integer TALK_TAG_CANCEL;

    public ListView labelListView;
    public RelativeLayout labelLayout;
    public boolean labelLayoutVisible;
    public int expireMinutes;
    public AlertDialog alertDialog;
    public IWalkieTalkieInstance walkieTalkie;
    public int lockLevel;
    public ScaleGestureDetector scaleDetector;
    public String chatName;
    public RelativeLayout composerContainer;
    public TextView floatingTitleText;
    public ChatEditText inputEditText;
    public long chatGroupId;
    public RelativeLayout rootLayout;
    public RelativeLayout talkLayout;
    public int chatType;
    public TextView talkHintText;
    public XListView listView;
    public long groupOwnerId;
    public ChatListAdapter chatAdapter;
    public RecordController recordController;
    public ISessionInstance sessionInstance;
    public long lastMessageId;
    public String callerPhone;
    public UploadTask currentMessageTask;
    public boolean numberLookupFlag;
    public Timer refreshTimer;
    public PopupController popupController;
    public int recordDuration;
    public TextView offlineTipView;
    public ChatGroupMessage pendingMessage;
    public TextView busyTipView;
    public TextView callingTipView;
    public TextView dialingTipView;
    public String pendingText;
    public TextView chatTitleView;
    public int chatFlags;
    public Friend friend;
    public ChatGroupMessageList messageList;
    public TextView emptyHintView;
    public RelativeLayout attachLayout;
    public RelativeLayout contactLayout;
    public long briveToId;
    public String[] labelItems;
    public RelativeLayout noticeActionLayout;
    public UserProfile userProfile;
    public Uri photoUri;
    public ImageView noticeActionIcon;
    public Callplan callPlan;
    public RelativeLayout noticeLayout;
    public PhoneBean phoneBean;
    public ImageView noticeIcon;
    public ImageView noticeCloseIcon;
    public RelativeLayout noticeCloseLayout;
    public ImageView avatarView;
    public RelativeLayout noticeBodyLayout;
    public ChatGroup chatGroup;
    public RelativeLayout noticeContainer;
    public String contactDisplayName;
    public String contentText;
    public FileProgressHandler progressHandler;
    public int accountId;
    public NameResolveThread nameResolveThread;
    /**
     * Grows by one for each SMS or virtual number message sent from sendTextMessage.
     */
    public int pageSize = 10;
    public UploadTaskCreator uploadTaskCreator = new UploadTaskCreator();
    public UploadManager uploadManager = new UploadManager();
    public int keyboardHeight = -1;
    public VoicePlayState currentVoice = new VoicePlayState();
    public RecordingState recordingState = new RecordingState();
    public boolean callPlanValid = true;
    public boolean isInitialized = false;
    public VoicePlayer voicePlayer = null;
    public File cameraFile = null;
    public boolean skipCheck = false;
    public float dimAlpha = 0.32F;
    public boolean isSending = false;
    public boolean isEditing = false;
    public String titleText = "";
    public View popupView = null;
    public boolean recordingStopped = false;
    public boolean autoRefresh = true;
    public long talkDownTime = 0L;

    public final void sendTextMessage() {
        String msgContent = inputEditText.getText().toString();
        ChatGroupMessage chatMsgData = null;
        if (9 == chatType) {
            LogUtil.info("ChatListViewActivity", "press send msg button, send sms msg!");
            ActivityAnalytics.trackEvent(this, "privateMsg_ga", "Messages", "send_a_private_message", null);
            chatMsgData = createMessage(msgContent, 9, msgContent, "", 0, 3, "0");
            // SMS sending is handed the local row id, because createMessage gives type 9 messages
            // no Jucore id.
            SmsUtil.sendSms(chatName, msgContent, chatMsgData.id, this);
            pageSize++;
            startSendMessage(chatMsgData);
            inputEditText.setText("");
        } else if (10 == chatType) {
            LogUtil.info("ChatListViewActivity", "press send msg button, send virtual number sms msg!");
            // Each check below returns before createMessage runs, so a failed network, unavailable
            // number, missing plan or trial limit leaves no message row behind.
            if (!NetworkChecker.checkAndPrompt(this)) {
                LogUtil.info("ChatListViewActivity", "press send msg button,send virtual number sms msg, abort with network failure!");
                return;
            }

            if (PhoneUtils.isNumberUnavailable(this, phoneBean)) {
                LogUtil.info("ChatListViewActivity", "press send msg button,send virtual number sms msg, pause or stop or configue or no minute status!");
                return;
            }

            // without a valid call plan another number is offered or a plan has to be bought
            callPlanValid = CallPlanDao.hasValidQuery(accountId + "", String.valueOf(briveToId), "query_text");

            if (callPlanValid) {
                if (!checkTrialLimit(1)) {
                    LogUtil.info("ChatListViewActivity", "trial restrict send");
                    return;
                }
                chatMsgData = createMessage(msgContent, 100, msgContent, "", 0, 3, "0");

                pageSize++;
                BriveToMessageSender.sendMessage(callerPhone, msgContent, chatMsgData.jucoreMsgId, briveToId + "", 0, "", this);

                startSendMessage(chatMsgData);
                inputEditText.setText("");
            } else {
                LogUtil.info(TAG, "send virtual number sms msg . no valid");

                // With no phoneBean there is no number to offer, so the out-of-use dialog is shown
                // with the group owner id instead.
                if (phoneBean != null) {
                    BriveToDialogs.showNumberChooser(accountId, phoneBean, chatName, msgContent, this);
                } else {
                    BriveToDialogs.showOutOfUseDialog(accountId, String.valueOf(groupOwnerId), msgContent, this, chatName, BriveToDialogs.FROM_MESSAGE);
                }
            }
        } else {
            LogUtil.info("ChatListViewActivity", "press send msg button, send kexin msg!");
            //check network before send msg
            if (!NetworkChecker.checkAndPrompt(this)) {
                LogUtil.info("ChatListViewActivity", "press send msg button, abort with network failure!");
                return;
            }
            // The parser's map is read under keys 1 and 2 for the plain text and the tags; both
            // are cast to String.
            HashMap emojiData = EmojiParser.parse(msgContent);
            String emojiText = (String) emojiData.get(1);

            String emojiTags = (String) emojiData.get(2);
            createAndSendGroupMessage(msgContent, 0, emojiText, emojiTags,
                    0, lockLevel, Integer.toString(expireMinutes));
        }
    }

    public final void resetInputState() {

    }

    public final String resolveBackground(String chatBackground, String globalBackground) {
        String result = null;
        // An empty string counts as unset, so the chat's own background wins, then the global one,
        // then the default name. The result is a name string, not a resource id.
        if (chatBackground != null && !"".equals(chatBackground)) {
            result = chatBackground;
        } else if (globalBackground != null && !"".equals(globalBackground)) {
            result = globalBackground;
        } else {
            result = "R.drawable.chat_background_01";
        }
        return result;
    }

    public void initChatContent() {
        ChatGroup chatGroupData = new ChatGroup(chatFlags, chatType, chatName, groupOwnerId + "", accountId);
        if (10 == chatType) {
            // The lookup thread is started once and reused; every call only issues a new query. If
            // no contact name is known yet, the previous titleText is kept.
            if (nameResolveThread == null) {
                nameResolveThread = new NameResolveThread(chatName, messageHandler, numberLookupFlag, this);
                nameResolveThread.start();
            }
            nameResolveThread.query();
            if (!StringHelper.isEmpty(contactDisplayName)) {
                titleText = contactDisplayName;
            }
        } else {
            titleText = ChatGroupNameUtil.getDisplayName(chatGroupData, messageList, this, "");
        }
        updateTitleText();
    }

    public void switchAudioRoute() {
        // The speaker flag is toggled before visible rows are refreshed and the audio is rerouted,
        // so both use the new setting.
        currentVoice.toggleSpeaker();
        refreshVisibleItems();
        AudioRouteHelper.routeAudio(currentVoice, this);
    }

    public final void initProgressHandler() {
        // The handler is a shared instance; each setter replaces whatever list, adapter and
        // activity an earlier screen bound to it.
        progressHandler = FileProgressHandler.getInstance();
        MessageSender.registerHandler(progressHandler.handler);
        progressHandler.setAdapter(chatAdapter);
        progressHandler.setMessages(messageList);
        progressHandler.setListView(listView);
        progressHandler.setTitleView(floatingTitleText);
        bindProgressListener();
    }

    public final void sendFileMessage(String path, String fileName) {
        SyveViaData data = DocUtils.readDocData(new File(path));
        // An unreadable document aborts before any message row is created.
        if (data == null) {
            return;
        }
        String text = data.fileName + " " + DocUtils.formatSize(data.fileSize);
        ChatGroupMessage msg = createAndSendGroupMessage(path, 61, fileName, "",
                0, lockLevel, Integer.toString(expireMinutes));
        // The display text is the file name and formatted size joined by a space. It is written to
        // column data6 and also copied onto the matching in-memory message so the list shows it
        // without a reload. If no list entry has msg.id, only the database copy changes.
        ChatGroupMessageTable.updateStringColumnById(this, msg.id, text, "data6");

        uploadTaskCreator.addDocumentUploadTask(msg, (int) userProfile.publicUserId, chatGroupId, groupOwnerId, chatType, accountId);
        chatAdapter.downloadProgress.put(lastMessageId, 0);

        for (Object item : messageList) {
            ChatGroupMessage m = (ChatGroupMessage) item;
            if (msg.id == m.id) {
                m.fileDescribeInfo = text;
                break;
            }
        }

        if (chatAdapter != null) {
            chatAdapter.setMessages(messageList);
            chatAdapter.notifyDataSetChanged();
        }
        messageHandler.sendEmptyMessage(23);
    }

    /**
     * Shows the calling hint; the handler is told to update it after 5 seconds.
     */
    public final void showSendingHint() {
        // Without a friend or handler nothing is shown. CallStatus.state 1 uses the calling view,
        // any other state the dialing view, both with the same text. Message 14 is posted 5000 ms
        // later.
        if (friend != null && messageHandler != null) {
            if (offlineTipView != null) {
                offlineTipView.setVisibility(View.GONE);
            }

            if (busyTipView != null) {
                busyTipView.setVisibility(View.GONE);
            }

            if (CallStatus.state == 1) {
                if (callingTipView != null) {
                    callingTipView.setVisibility(View.VISIBLE);
                    callingTipView.setText(getString(StringIds.calling));
                }
            } else {
                if (dialingTipView != null) {
                    dialingTipView.setVisibility(View.VISIBLE);
                    dialingTipView.setText(getString(StringIds.calling));

                }
            }
            messageHandler.sendEmptyMessageDelayed(14, 5000L);
        }
    }

    public void stopRecording() {
        int duration = 0;
        if (walkieTalkie != null) {
            // The duration reported by the engine goes to the task's duration, while recordTime
            // takes recordDuration. With no walkieTalkie the duration is 0.
            duration = walkieTalkie.WTStopRecord();
        }

        if (currentMessageTask != null) {
            MessageSender.updateDuration(currentMessageTask.taskId, duration);
            currentMessageTask.recordTime = recordDuration;
            currentMessageTask.duration = duration;
        }

        // recordings of one second or less are dropped
        if (recordDuration > 1000) {
            sendRecordedVoice();
        } else {
            discardVoiceMessage();
        }

    }

    public final void bindProgressListener() {
        progressHandler.setListActivity(this);
    }

    public ChatGroupMessage createMessage(String content, int messageType, String message, String fileDescribeInfo, int subType, int messageFlag,
                                          String callLogState) {
        int sendState;
        long jucoreMsgId;
        // Only chat type 9 skips the Jucore id: it gets jucoreMsgId 0 and sendState 4, while every
        // other type allocates an id and starts at sendState 10. The SMS branch of sendTextMessage
        // therefore keys the send by the local row id, and the virtual number branch by
        // jucoreMsgId.
        if (chatType != 9) {
            jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            sendState = 10;
        } else {
            jucoreMsgId = 0L;
            sendState = 4;
        }
        ChatGroupMessage msg = ChatGroupMessage.getInstance(content, messageType, 1, chatName, sendState, messageFlag,
                chatFlags, contentText, message, subType, fileDescribeInfo, callLogState, jucoreMsgId);
        // The database row id becomes both msg.id and lastMessageId. The send methods below
        // register download progress under lastMessageId, so they rely on this being the row just
        // inserted.
        msg.id = lastMessageId = ChatGroupMessageTable.insertMessage(msg, this, accountId);
        LogUtil.info("chatListViewActivity+++++++++++++++++ jucoreMsgId", "" + jucoreMsgId);
        return msg;
    }

    /**
     * Start Timer
     */
    public final void startRecordTimer() {

        refreshTimer = new Timer();

        TimerTask refreshCurrentRow = new TimerTask() {
            @Override
            public void run() {
                ChatListViewActivity.this.messageHandler.sendEmptyMessage(43);
            }
        };
        // Fires immediately and then every 200 ms, so message 43 reaches the handler five times a
        // second until finishRecording cancels the timer. The post goes through the handler
        // because TimerTask runs on the timer's own thread.
        refreshTimer.scheduleAtFixedRate(refreshCurrentRow, 0L, 200L);
    }

    /**
     * finish voice recording
     */
    public void finishRecording() {
        // stopRecording runs before the timer is cancelled and the state is replaced, so it still
        // sees the current task and recordDuration.
        resetInputLayout(rootLayout);
        recordingStopped = true;
        stopRecording();

        // cancel voice recording timer
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // Resetting the tag here is what lets the next press pass the tag check in onTalkAction.
        composerContainer.setTag(TALK_TAG_NORMAL);
        recordingState = new RecordingState();
    }

    // use custom 2-finger gesture to call lockoutActivity
    public void initScaleDetector() {
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    Log.i("scaleDetector Factor", "" + detector.getScaleFactor());
                    // Pinching the fingers together to below 58% of their starting distance opens
                    // LockoutActivity. The listener is created only once per activity.
                    if (detector.getScaleFactor() < 0.58) {
                        Intent intent = new Intent(ChatListViewActivity.this, LockoutActivity.class);
                        startActivity(intent);
                    }
                    return super.onScale(detector);
                }

            });
        }
    }

    public final void sendCardMessage(String uri, String name) {
        ChatGroupMessage chatMsgData = createAndSendGroupMessage(uri, 60,
                name, "", 0, lockLevel, Integer.toString(expireMinutes));
        uploadTaskCreator.addCardUploadTask(uri, (int) userProfile.publicUserId, chatGroupId, lockLevel, chatType,
                60, lastMessageId, groupOwnerId, chatMsgData.jucoreMsgId, accountId, expireMinutes);
        // Progress starts at 0 under the row id set by the last createMessage insert.
        chatAdapter.downloadProgress.put(lastMessageId, 0);
        messageHandler.sendEmptyMessage(23);
    }

    /**
     * phoneBean and callPlan must be non-null. codeSent is true only when voicemail is enabled
     * (category 1). The result arrives under request code 26.
     */
    public final void openTrialSendActivity(int sendMessageFlag) {
        Intent intent = new Intent(this, PrivateTrialPackageSendOrReceiveNUpgradeActivity.class);
        intent.putExtra("phoneNumber", phoneBean.formatNationalNumber());
        intent.putExtra("ftProductId", callPlan.productId);
        intent.putExtra("sendMsg", sendMessageFlag);

        CodeBean codeBean = new CodeBean();
        codeBean.phoneNumber = phoneBean.phoneNumber;
        codeBean.category = phoneBean.voicemailEnabled ? 1 : 0;
        codeBean.countryCode = phoneBean.countryCode;
        codeBean.areaCode = phoneBean.areaCode;
        codeBean.providerId = phoneBean.providerId;
        codeBean.packageServiceId = phoneBean.packageServiceId;
        codeBean.phoneType = phoneBean.payType;
        codeBean.codeSent = codeBean.category != 0;
        intent.putExtra("code_bean", codeBean);
        startActivityForResult(intent, 26);
    }

    public final void onTalkAction(int eventType) {
        switch (eventType) {
            case MotionEvent.ACTION_DOWN: // -----button pressed---------
                talkLayout.setBackgroundResource(DrawableIds.talkButtonPressed);
                // Recording only starts when the tag's int value is 0. talkDownTime is still reset
                // on every press, so the 2 second measure always counts from the latest press.
                if (((Integer) composerContainer.getTag()).intValue() == 0) {
                    talkHintText.setText(getResources().getString(StringIds.talkRecording));
                    startTalking();
                }
                talkDownTime = new Date().getTime();

                break;
            case MotionEvent.ACTION_UP: // -----button free---------
                long intervalLong = new Date().getTime() - talkDownTime;
                // held longer than 2 seconds
                if (intervalLong > 2000L) {
                    finishRecording();
                } else {
                    // A release within 2 seconds marks the button as cancelled on the first
                    // release and only finishes on a later one whose tag is already at or above
                    // TALK_TAG_CANCEL. For example, a 1.5 s hold shows the cancel hint, and the
                    // next short release finishes. The tag must be a non-null Integer or the cast
                    // fails.
                    if (TALK_TAG_CANCEL.intValue() <= ((Integer) composerContainer.getTag()).intValue()) {
                        finishRecording();
                    } else {
                        composerContainer.setTag(TALK_TAG_CANCEL);
                        //cancel recording
                        talkHintText.setText(getResources().getString(StringIds.talkCanceled));
                    }
                }

                break;
        }
    }

    public final void initNoticeViews() {
        noticeLayout = (RelativeLayout) findViewById(ViewIds.noticeLayout);
        noticeIcon = (ImageView) findViewById(ViewIds.noticeIcon);
        noticeCloseIcon = (ImageView) findViewById(ViewIds.noticeCloseIcon);
        noticeCloseLayout = (RelativeLayout) findViewById(ViewIds.noticeCloseLayout);
        noticeActionLayout = (RelativeLayout) findViewById(ViewIds.noticeActionLayout);
        noticeActionIcon = (ImageView) findViewById(ViewIds.noticeActionIcon);
        noticeActionLayout.setOnClickListener(this);
        noticeActionIcon.setOnClickListener(this);
        noticeBodyLayout = (RelativeLayout) findViewById(ViewIds.noticeBodyLayout);
        noticeContainer = (RelativeLayout) findViewById(ViewIds.noticeContainer);
    }

    public void sendImageMessage(int selectType, MediaPathBuilder picPathArr) {
        ChatGroupMessage message = null;
        if (null == uploadTaskCreator) {
            uploadTaskCreator = new UploadTaskCreator();
        }
        // selectType must be 1 or 2. message is assigned only in these two branches and is
        // dereferenced by savePicture below. The branches differ only in the selectType stored on
        // the message.
        if (2 == selectType) {
            message = createAndSendGroupMessage(picPathArr.originalPath, 2,
                    "", "", selectType, lockLevel, Integer.toString(expireMinutes));
            uploadTaskCreator.addImageUploadTask(picPathArr.originalPath, (int) userProfile.publicUserId, chatGroupId, lockLevel, chatType,
                    2, lastMessageId, groupOwnerId, message.jucoreMsgId, accountId, expireMinutes, chatGroup.sendOriginalPhoto);
            if (chatAdapter != null) {
                if (null != chatAdapter.downloadProgress) {
                    chatAdapter.downloadProgress.put(lastMessageId, 0);
                }
            }
        } else if (1 == selectType) {
            message = createAndSendGroupMessage(picPathArr.originalPath, 2,
                    "", "", selectType, lockLevel, Integer.toString(expireMinutes));
            uploadTaskCreator.addImageUploadTask(picPathArr.originalPath, (int) userProfile.publicUserId, chatGroupId, lockLevel, chatType,
                    2, lastMessageId, groupOwnerId, message.jucoreMsgId, accountId, expireMinutes, chatGroup.sendOriginalPhoto);
            if (chatAdapter != null) {
                if (null != chatAdapter.downloadProgress) {
                    chatAdapter.downloadProgress.put(lastMessageId, 0);
                }
            }
        }

        // The compressed path goes to the album, while the original path was uploaded. kexinId
        // must parse as a long.
        AlbumDataTable.savePicture(chatGroupId, chatType, picPathArr.compressPath, message.jucoreMsgId,
                this, groupOwnerId, Long.parseLong(message.kexinId), 0, 0);
        messageHandler.sendEmptyMessage(23);

    }

    /**
     * The row is deleted before its upload task is removed. Message 28 is posted before 11.
     */
    public final void discardVoiceMessage() {
        deleteCurrentMessage();

        if (null != uploadTaskCreator) {
            uploadTaskCreator.removeUploadTask(currentMessageTask);
        }

        if (null != messageHandler) {
            messageHandler.sendEmptyMessage(28);
            messageHandler.sendEmptyMessage(11);
        }

    }

    public final void startTalking() {

        // Presses within 1000 ms of the previous one are ignored.
        if (ClickGuard.isFastClick(1000L)) {
            return;
        }

        if (!NetworkChecker.checkAndPrompt(this)) {
            return;
        }

        // prepareTalk runs before the storage check, so it still runs when storage is not ready
        // and recording is abandoned.
        prepareTalk();
        if (!FileUtils.isStorageReady(this, true)) {
            return;
        }

        // The voice message row exists before recording starts; recordingState is keyed by its row
        // id so stop or discard can find it.
        ChatGroupMessage chatMsgData = createVoiceMessage();
        ChatGroup chatGroupData = new ChatGroup(0, chatType, chatName, groupOwnerId + "", accountId);
        clearEditDrawables();
        stopAllVoices();

        recordingState = new RecordingState(chatMsgData.id);

        composerContainer.setTag(TALK_TAG_NORMAL);

        startVoiceRecord(chatGroupData, chatMsgData);
    }

    public final void toggleLabelList() {
        // The label views are looked up from popupView on every call, so popupView must be set.
        // The adapter is rebuilt even when the list is being hidden.
        labelLayout = (RelativeLayout) popupView.findViewById(ViewIds.labelLayout);
        labelListView = (ListView) popupView.findViewById(ViewIds.labelListView);

        if (labelLayoutVisible) {
            labelLayoutVisible = false;
            labelLayout.setVisibility(View.INVISIBLE);
        } else {
            labelLayoutVisible = true;
            labelLayout.setVisibility(View.VISIBLE);
        }

        //add label list
        LabelListAdapter adapter = new LabelListAdapter(this, labelItems);
        labelListView.setAdapter(adapter);
        labelListView.setOnItemClickListener(this);

    }

    public final void sendLinkMessage(String name, String link) {
        // The name is the message content and the link its message text; the upload task carries
        // both.
        ChatGroupMessage chatMsgData = createAndSendGroupMessage(name, 3, link, "",
                0, lockLevel, Integer.toString(expireMinutes));
        // create upload task
        uploadTaskCreator.addLinkUploadTask(name, (int) userProfile.publicUserId, chatGroupId, lockLevel, chatType,
                3, lastMessageId, groupOwnerId, chatMsgData.jucoreMsgId, accountId, link, expireMinutes);
        chatAdapter.downloadProgress.put(lastMessageId, 0);
        messageHandler.sendEmptyMessage(23);
    }

    public final void sendRecordedVoice() {

        finishVoiceMessage(recordDuration);
        if (null != messageHandler) {
            messageHandler.sendEmptyMessage(11);
        }
    }

    /**
     * Plays or pauses a voice message once the microphone and storage permissions are granted.
     */
    public void playVoiceMessage(final ChatGroupMessage msgData) {
        // Permissions are checked before anything plays. When they are not yet granted, onGranted
        // calls this method again with the same message, so playback resumes from the top. A
        // denial does nothing. From Android 13 on only RECORD_AUDIO is requested; older versions
        // also ask for the two storage permissions.
        if (checkPermissions("ChatListViewActivityClickTalk", "microphone", true, PermissionManager.isAndroid13OrLater() ?
                new String[]{"android.permission.RECORD_AUDIO"} :
                new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                ChatListViewActivity.this.playVoiceMessage(msgData);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean alwaysDenied) {

            }
        })) {
            // Playback is refused while a phone call is active.
            if (VoicePlayState.inCall) {
                LogUtil.info(TAG, "chatTalkOnPhoning");
                return;
            }

            // Messages in chats other than type 10 are played by playFriendVoice and skip the read
            // marking and state handling below.
            if (10 != chatType) {

                playFriendVoice(msgData);
                refreshVisibleVoiceItems();
                return;
            }

            if (canPlayVoice(msgData)) {
                markVoiceRead(msgData);
                final String filePath = msgData.message;

                long playingId = currentVoice.messageId;
                // Starting a different message replaces currentVoice with a fresh state at
                // position 0. The old one is stopped first unless its id is 0, which marks nothing
                // playing.
                if (playingId != msgData.id) {
                    if (0L != playingId) {
                        stopCurrentVoice();
                    }
                    currentVoice = new VoicePlayState(msgData.id, msgData.jucoreMsgId, 0L);

                }
                VoicePlayState voiceState = currentVoice;
                if (voiceState.isPlaying) {
                    // pause the voice that is playing
                    VoicePlayState.playing = false;
                    // A playing state with position 0 means the file is still being prepared and
                    // has no pause point yet, so preparation is stopped instead of calling
                    // pause().
                    if (voiceState.position == 0L) {
                        LogUtil.info(TAG, "now playing item in prepare status !! stop()");
                        stopPreparingVoice();
                        return;
                    } else {
                        voicePlayer.pause();
                    }
                } else {
                    LogUtil.info(TAG, "chatTalkNowPlayingItem id = " + currentVoice.messageId + "  **play voice");
                    VoicePlayState startState = currentVoice;
                    VoicePlayState.playing = true;
                    if (startState.position == 0L) {
                        preparePlayback();
                        // load and play the audio file off the main thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ChatListViewActivity activity = ChatListViewActivity.this;
                                activity.voicePlayer.playFile(filePath, activity.accountId);
                            }
                        }).start();
                    } else {
                        voicePlayer.resume();

                    }
                }
                refreshVisibleVoiceItems();

                VoiceListUpdater.update(listView, currentVoice);
            }
        }
    }

    /**
     * Initialize talk view
     */
    public final void initTalkView() {
        initViews();
        initScaleDetector();
    }

    public final void sendVoiceFileMessage(final String voicePath, final long fileTimeDuration) {
        MediaPathBuilder entry = CacheFileUtil.createEntryFromFile(voicePath);
        // A voice file that yields no cache entry is dropped silently. The duration is stored in
        // column data3 as well as on the message object.
        if (entry != null) {
            ChatGroupMessage msg = createAndSendGroupMessage(entry.filePath, 18, "",
                    "", 0, lockLevel, Integer.toString(expireMinutes));
            msg.fileTimeDuration = fileTimeDuration;
            uploadTaskCreator.addVoiceUploadTask(msg, (int) userProfile.publicUserId, chatGroupId, chatType, groupOwnerId, accountId);
            ChatGroupMessageTable.updateColumnById(this, msg.id, fileTimeDuration, "data3");
            chatAdapter.downloadProgress.put(lastMessageId, 0);
            messageHandler.sendEmptyMessage(23);
        }
    }

    /**
     * walkieTalkie must be non-null. The state is replaced afterwards, so currentVoice.messageId
     * becomes 0 and playVoiceMessage treats nothing as playing.
     */
    public void stopVoicePlayback(long playVoiceId) {
        VoicePlayState voiceState = currentVoice;
        VoicePlayState.playing = false;
        voiceState.position = 0L;
        walkieTalkie.WTStopVoice(playVoiceId);
        currentVoice = new VoicePlayState();
    }

    public final void showTrialUpgrade(ChatGroupMessage msgData) {
        // skipCheck suppresses the upgrade screen even when every plan condition holds. The result
        // arrives under request code 25.
        if (callPlan != null && phoneBean != null &&
                PaySubsHelper.isTrialUpgradePlan(callPlan.productId) &&
                !ActivateCodeSettings.getInstance().shouldHideCallplan(callPlan) && !skipCheck) {
            Intent i = new Intent(this, PrivateTrialPackageUpgradeActivity.class);
            i.putExtra("phoneNumber", phoneBean.formatNationalNumber());
            i.putExtra("ftProductId", callPlan.productId);
            i.putExtra("msg", msgData.message);

            CodeBean codeBean = new CodeBean();
            codeBean.phoneNumber = phoneBean.phoneNumber;
            codeBean.category = phoneBean.voicemailEnabled ? 1 : 0;
            codeBean.countryCode = phoneBean.countryCode;
            codeBean.areaCode = phoneBean.areaCode;
            codeBean.providerId = phoneBean.providerId;
            codeBean.packageServiceId = phoneBean.packageServiceId;
            codeBean.phoneType = phoneBean.payType;
            codeBean.codeSent = codeBean.category != 0;
            i.putExtra("code_bean", codeBean);
            startActivityForResult(i, 25);

            EventAnalytics.sendEvent("purchase_number", "code_trial_click", "");
        }
    }
}
