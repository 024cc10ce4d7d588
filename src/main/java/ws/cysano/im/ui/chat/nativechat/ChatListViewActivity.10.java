package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.chat.list.ChatItemViews;
import app.chat.list.ChatListAdapter;
import app.chat.support.ChatBackgroundHelper;
import app.chat.support.DateUtils2;
import app.chat.toolbar.ChatLayoutHelper;
import app.chat.view.ChatMessageActions;
import app.chat.view.ChatViewState;
import app.chat.view2.VisibleMessageFinder;
import app.chat2.CallDurationTimer;
import app.chat2.FileProgressHandler;
import app.chat3.CircleSystemMessageHelper;
import app.chat3.MsgIdUtil;
import app.chat3.SendMsgUtil;
import app.chat5.ChatHistoryController;
import app.core3.ChatGroupCallback;
import app.db2.ChatGroupMessageTable;
import app.messages.ChatGroupMessageList;
import app.notify.NotificationHelper;
import app.profile.UserProfile;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.StringHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import sticker.PhotoLoader;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatBottomBtnRelativelayout;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener,
        ChatGroupCallback {
    public static final String TAG;

    public static int initUnreadBanner;
    public static int pendingSendCount;
    public static List cachedMessages;
    public static HashMap deleteOnReadMsgIds;
    public static HashSet selectedIds;
    public static HashSet failedMessageIds;
    public static final Integer DEFAULT_PAGE_SIZE;

    public CallDurationTimer chatHelper;
    public int expireMinutes;
    public AlertDialog alertDialog;
    public String contactName;
    public IWalkieTalkieInstance walkieTalkie;
    public int lockLevel;
    public RelativeLayout voiceButtonLayout;
    public ChatEditText inputEditText;
    public long chatGroupId;
    public int chatType;
    public XListView listView;
    public long groupOwnerId;
    public ChatListAdapter chatAdapter;
    public long currentUserId;
    public ISessionInstance sessionInstance;
    public ChatBottomBtnRelativelayout bottomBar;
    public TextView offlineTipView;
    public TextView busyTipView;
    public MyClientInstCallback clientCallback;
    public Jucore jucore;
    public String phoneId;
    public ImageView headerImage;
    public RelativeLayout callLayout;
    public String currentVideoPath;
    public TextView emptyHintView;
    public Long groupId;
    public RelativeLayout noteLayout;
    public Friend friend;
    public ChatGroupMessageList messageList;
    public ChatHistoryController historyController;
    public RelativeLayout albumShareLayout;
    public Button selectAllButton;
    public PhotoLoader groupHelper;
    public TextView messageCountsTv;
    public RelativeLayout functionPanelLayout;
    public RelativeLayout fileLayout;
    public ClickRightMenuRelativelayout bottomMenuBar;
    public Button callButton;
    public RelativeLayout containerLayout;
    public TextView countView2;
    public RelativeLayout footerLayout;
    public long accountId;
    public UserProfile userProfile;
    public Uri photoUri;
    public RelativeLayout attachIconView;
    public PhoneBean phoneBean;
    public ChatKeyMessenger appPreferenceHelper;
    public KexinApp app;
    public RelativeLayout emptyLayout;
    public ChatGroup chatGroup;
    public FileProgressHandler groupHelper2;
    public int initLockLevel;
    public String currentKey;
    public long lastActiveTime;
    /**
     * Count passed to loadMessageList. It starts at 10 and grows as messages are sent, downloaded
     * or added by group updates.
     */
    public int pageSize2 = 10;
    public boolean autoScroll = true;
    public ChatViewState currentVoice = new ChatViewState();
    /**
     * An empty keyword means no search. Only then does the list jump to its end or request
     * scrolling.
     */
    public String searchKeyword = "";

    /**
     * 消息分发方法
     *
     * @param cgmsg    消息
     * @param lockTime 锁定时间
     */
    public void dispatchMessageSend(ChatGroupMessage cgmsg, int lockTime) {
        int msgType = cgmsg.messageType;
        MsgIdUtil nativeController = new MsgIdUtil();

        // Only message types 0 and 17 are sent from here. Other types fall through with nothing
        // sent.
        if (chatType == 0 && (msgType == 0 || msgType == 17)) {
            // A one-to-one chat needs friend for the receiver id. Without it the message is only
            // logged.
            if (friend != null) {
                nativeController.sendDirect(cgmsg, friend.userId, groupOwnerId, chatType);
            } else {
                CMTracer.info(TAG, "friend null . groupOwnerId = " + groupOwnerId);
            }
        } else if ((chatType == 2 || chatType == 3)
                && (msgType == 0 || msgType == 17)) {
            nativeController.sendToGroup(cgmsg, chatGroupId, groupOwnerId, chatType);
        } else if (chatType == 1 && (msgType == 0 || msgType == 17)) {
            // In chat type 1 the owner sends to the group, and anyone else sends directly to
            // chatGroupId.
            if (currentUserId == groupOwnerId) {
                nativeController.sendToGroup(cgmsg, chatGroupId, groupOwnerId, chatType);
            } else {
                nativeController.sendDirect(cgmsg, chatGroupId, groupOwnerId, chatType);
            }
        }
    }

    /**
     * The last message is taken before the new one is added. The visibility test therefore asks
     * whether the previous bottom row was on screen. If it was, the list scrolls (what 23), and
     * the result is returned to the caller.
     */
    public final boolean appendMessage(ChatGroupMessage message) {
        ChatGroupMessage lastMsgBeforeSend = null;
        if (messageList != null && messageList.size() > 0) {
            try {
                // A failure reading the last element is treated as having no previous message.
                lastMsgBeforeSend = (ChatGroupMessage) messageList.get(messageList.size() - 1);
            } catch (Exception e) {
                lastMsgBeforeSend = null;
            }
        }

        // Chat types 2 and 3 append to the in-memory list. All other types, or a null list, reload
        // from storage with the current count.
        if (3 == chatType || 2 == chatType) {
            if (messageList != null) {
                messageList.add(message);
                refreshAdapter();
            } else {
                loadMessageList(pageSize2, false);
            }
        } else {
            loadMessageList(pageSize2, false);
        }

        // Runs after either branch, so groupHelper2 always gets the list that is now current,
        // including one replaced by a reload.
        groupHelper2.setMessages(messageList);
        final boolean isVisible = new VisibleMessageFinder().isMessageVisible(listView,
                lastMsgBeforeSend);
        if (messageHandler != null && isVisible) {
            messageHandler.sendEmptyMessage(23);
        }
        return isVisible;
    }

    public final void sendPendingRequest() {
        NotificationHelper mcNative = new NotificationHelper();
        mcNative.cancelNotification(this, chatType, chatGroupId, groupOwnerId);
    }

    /**
     * The handler is attached before the callback is registered with Jucore, so the callback is
     * never registered without it.
     */
    public final void registerClientCallback() {
        clientCallback = new MyClientInstCallback(this);
        clientCallback.registHandler(messageHandler); // messageHandler为Handler实例对象
        jucore = Jucore.getInstance();
        jucore.registInstCallback(clientCallback);
    }

    /**
     * Does nothing without listView. The first call builds the adapter. Later calls only swap in
     * the current list.
     */
    public void refreshAdapter() {
        if (listView != null) {
            if (chatAdapter != null) {
                chatAdapter.setMessages(messageList);
                chatAdapter.notifyDataSetChanged();
            } else {
                groupHelper = new PhotoLoader(this, 0);
                chatAdapter = new ChatListAdapter(this, messageList, messageHandler,
                        buttonClickListener, chatType, initUnreadBanner, pendingSendCount,
                        longClickListener, app, groupHelper);
                updateMenuStates();
                listView.setAdapter(chatAdapter);
                chatAdapter.notifyDataSetChanged();
                if (StringHelper.isEmpty(searchKeyword)) {
                    // Positions the list at its end so the newest message shows. This is skipped
                    // while a search keyword is set.
                    listView.setSelection(messageList.size());
                }
            }
        }
    }

    /**
     * Does nothing while the keyguard is locked, so messages are not marked read on a locked
     * screen. Only the first message with a matching id is examined.
     */
    public void checkMessageRead(long msgId) {
        if (AppStateUtil.isKeyguardLocked(this)) {
            CMTracer.info(TAG, "in system lock . msgId = " + msgId);
            return;
        }

        for (Object obj : messageList) {
            ChatGroupMessage message = (ChatGroupMessage) obj;
            if (message.id != msgId) {
                continue;
            }
            if (0 == message.isSelf) {
                if ((message.messageType == 0
                        || 9 == message.messageType
                        || 100 == message.messageType
                        || 17 == message.messageType
                        || 106 == message.messageType
                        || 6 == message.messageType
                        || 102 == message.messageType
                        || 2 == message.messageType)
                        && message.isReadedFlag == -2) {
                    // Chat types 9 and 10 get no read receipt. The message is still marked read
                    // locally.
                    if (9 != chatType && 10 != chatType) {
                        // kexinId must hold a decimal number, or Long.parseLong throws
                        // NumberFormatException.
                        SendMsgUtil.sendReadFlag(message, Long.parseLong(message.kexinId));
                    }
                    markMessageRead(message);
                }
            }
            // Type 107 is marked read only while the adapter is showing the activation code.
            if (107 == message.messageType) {
                if (message.isReadedFlag == -2) {
                    if (chatAdapter != null && chatAdapter.isShowActivateCode()) {
                        markMessageRead(message);
                    }
                }
            }
            break;
        }
    }

    /**
     * Order matters here. The list is reloaded and sized before groupHelper2 and the views that
     * depend on it are refreshed. The member count applies only to non-zero chat types.
     */
    public final void refreshListView() {
        if (listView != null && groupHelper2 != null) {
            listView.getSelectedItemPosition();
            loadMessageList(pageSize2, false);
            applyPageSize(pageSize2);
            groupHelper2.setMessages(messageList);
            resetInputState();
            initChatContent();
            removeStaleMessages();
            if (0 != chatType) {
                updateMemberCount();
            }

            // After a reload, the all-selected state is cleared and the button label is restored.
            if (null != chatAdapter && chatAdapter.isSelectMode()
                    && chatAdapter.isAllSelected()) {
                chatAdapter.setAllSelected(false);
                selectAllButton.setText(ResourceIds3.select_all);
                autoScroll = true;
            }
        }
    }

    @Override
    public void onFileDownload(String kexinId, String sessionId, long jucoreMsgId, int messageType,
                               int type, DownloadAdapter downloadAdapter, ChatGroupMessage chatGroupMessage) {
        if (chatType == messageType) {
            // Widens the reload count by one for the downloaded message. This is done only when
            // the callback's message type matches this chat's type.
            pageSize2++;
            if (3 != messageType && 2 != messageType) {
                // Types other than 2 and 3 are re-read from storage by message id, type and
                // kexinId. Types 2 and 3 use the object passed in.
                ChatGroupMessage chatMsg = ChatGroupMessageTable.getMessageByMsgIdAndKexin(this, jucoreMsgId, type,
                        chatGroupMessage.kexinId);

                Message msg = new Message();
                Bundle data = new Bundle();
                // putSerializable requires DownloadAdapter to be Serializable. The handler reads
                // it back under the "downloadAdapter" key.
                data.putSerializable("downloadAdapter", downloadAdapter);
                msg.setData(data);
                msg.obj = chatMsg;
                msg.arg1 = messageType;
                msg.what = 12;
                messageHandler.sendMessage(msg);
            } else {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putSerializable("downloadAdapter", downloadAdapter);
                msg.setData(data);
                msg.obj = chatGroupMessage;
                msg.arg1 = messageType;
                msg.what = 12;
                messageHandler.sendMessage(msg);
            }
        }
    }

    public final void cancelFileDownload(ChatGroupMessage chatGroupMessage) {
        // 取消对应的文件下载任务
        long fileObjectId = chatGroupMessage.fileObjectId;
        // A fileProgress of -2 leaves the download task in place.
        if (-2 != chatGroupMessage.fileProgress) {
            DownloadTaskCreator creator = new DownloadTaskCreator();
            creator.removeDownloadTaskById(fileObjectId);
        }
    }

    /**
     * Assumes the launching intent carries extras.
     */
    public void handleLaunchSource() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        currentKey = bundle.getString("fromPhoneActivity");
        if ("fromPhoneActivity".equals(currentKey)) {
            lastActiveTime = intent.getLongExtra("loop", -1L);
            ChatLayoutHelper.setClickableState(bottomMenuBar, callButton, false);
            ChatLayoutHelper.setPanelVisibility(this, true);
            clearEditDrawables();
            // A "loop" value of -1, the default, means no start time. The call tip is shown
            // instead of starting a duration timer.
            if (-1L == lastActiveTime) {
                // minWidth selects which of the two tip views is used.
                if (ChatBackgroundHelper.minWidth == 1) {
                    offlineTipView.setText(ResourceIds3.call_tip);
                } else {
                    busyTipView.setText(ResourceIds3.call_tip);
                }
            } else {
                if (ChatBackgroundHelper.minWidth == 1) {
                    offlineTipView.setText("");
                    chatHelper = new CallDurationTimer(offlineTipView, lastActiveTime,
                            this);
                    chatHelper.start();
                } else {
                    busyTipView.setText("");
                    chatHelper = new CallDurationTimer(busyTipView, lastActiveTime,
                            this);
                    chatHelper.start();
                }
            }
        } else if ("fromBriveToActivity".equals(currentKey)) {
            ChatLayoutHelper.setClickableState(bottomMenuBar, callButton, false);
        }
    }

    /**
     * Requires groupId to be non-null, since it is unboxed. The list opens at the first message
     * whose id equals groupId.
     */
    public void showMessageList() {
        if (null == chatAdapter) {
            groupHelper = new PhotoLoader(this, 0);
            chatAdapter = new ChatListAdapter(this, messageList, messageHandler,
                    buttonClickListener, chatType, initUnreadBanner, pendingSendCount,
                    longClickListener, app, groupHelper);

            chatAdapter.mentionIds.add(groupId);

            updateMenuStates();
            listView.setAdapter(chatAdapter);
            chatAdapter.notifyDataSetChanged();
            for (int i = 0; i < messageList.size(); i++) {
                ChatGroupMessage msg = (ChatGroupMessage) messageList.get(i);
                if (this.groupId.longValue() == msg.id) {
                    listView.setSelection(i);
                    break;
                }
            }
        } else {
            // 更新adapter中的数据
            chatAdapter.setMessages(messageList);
            chatAdapter.notifyDataSetChanged();
        }
    }

    public final void syncMessageStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked when the thread runs, not when it is started, so a list cleared in
                // between is still caught.
                if (messageList == null) {
                    return;
                }
                // Iterates a clone rather than messageList itself, because this runs on a
                // background thread while the UI thread may add to or replace messageList during
                // the loop.
                ArrayList messageListCpy = (ChatGroupMessageList) messageList.clone();
                for (Object obj : messageListCpy) {
                    ChatGroupMessage msg = (ChatGroupMessage) obj;
                    // 给发送方发REALAY确认收到
                    if (0 == msg.isSelf) {
                        int messageType = msg.messageType;
                        if (messageType == 0
                                || 2 == messageType
                                || 3 == messageType
                                || 4 == messageType
                                || 5 == messageType
                                || 18 == messageType
                                || 60 == messageType
                                || 17 == messageType
                                || 61 == messageType
                                || 6 == messageType) {
                            // Only received messages with receiverReceivedFlag 1 or 2 are
                            // acknowledged. The column is then written as 0, so the next sync does
                            // not send the same acknowledgement again.
                            if (msg.receiverReceivedFlag == 1 || msg.receiverReceivedFlag == 2) {
                                // File-carrying types get the file delivery acknowledgement and
                                // the rest get the plain one. This list must stay a subset of the
                                // outer type list, or those types are never acknowledged.
                                if (2 == messageType || 5 == messageType || 4 == messageType
                                        || 60 == messageType || 61 == messageType
                                        || 3 == messageType || 18 == messageType) {
                                    SendMsgUtil.sendFileDeliverAckConfirm(msg.jucoreMsgId,
                                            Long.parseLong(msg.kexinId));
                                } else {
                                    SendMsgUtil.sendDeliverAckConfirm(msg.jucoreMsgId,
                                            Long.parseLong(msg.kexinId));
                                }
                                ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this,
                                        msg.id, 0L, "receiverReceivedFlag");
                            }
                        } else if ((11 == messageType
                                || 106 == messageType
                                || CircleSystemMessageHelper.isCircleSystemType(messageType))
                                && msg.isReadedFlag == -2) {
                            // These types are only flipped locally from -2 to -1 in storage. No
                            // acknowledgement is sent for them.
                            ChatGroupMessageTable.updateReadFlagByMsg(ChatListViewActivity.this,
                                    msg.jucoreMsgId, -1, msg);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Storage is written first, then the in-memory copy, so both end up at -1. The lock time is
     * then set to the current Unix time in seconds.
     */
    public final void markMessageRead(ChatGroupMessage message) {
        ChatGroupMessageTable.updateColumnById(this, message.id, -1L, "isReadedFlag");
        message.isReadedFlag = -1;
        ChatGroupMessageTable.updateLockTimeByMsgIdAndKexinId(this, message.jucoreMsgId,
                DateUtils2.nowUnixSeconds(), message.kexinId);
        // Many messages can be marked read in one pass, so the refresh (what 11) is queued at most
        // once while one is still pending.
        if (!messageHandler.hasMessages(11)) {
            messageHandler.sendEmptyMessage(11);
        }
    }

    public void onGroupUpdated(int cause, ChatGroup chatGroup) {
        if (this.chatGroup == null) {
            return;
        }

        if (chatGroup != null && chatType == chatGroup.groupType
                && this.chatGroup.groupId.equals(chatGroup.groupId)
                && this.chatGroup.groupOwnerId
                .equals(chatGroup.groupOwnerId)) {

            // pageSize2 is the count later passed to loadMessageList. Raising it by cause keeps
            // the reloaded window wide enough to hold the rows just added. For example, 10 plus 3
            // makes the next reload ask for 13.
            pageSize2 += cause;
            CMTracer.info(TAG
                    + "UPDATE_LISTVIEW_HANDLER Callback For BriveTo ",
                    pageSize2 + "");
            messageHandler.sendEmptyMessage(11);
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    public void scrollToPosition(int position) {
        final int index = position;
        // Posting runs the selection after work already queued on the UI thread, such as layout
        // from a data change.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(index);
            }
        });
    }

    public final void loadManifestFromIntent() {
        Intent intent = getIntent();
        String manifestPath = intent.getStringExtra("manifestPath");
        String status = intent.getStringExtra("path");
        // A null, empty or whitespace-only path sends nothing.
        if (manifestPath != null && !"".equals(manifestPath.trim())) {
            sendFileMessage(manifestPath, status);
        }
    }

    public void updateBottomBar(int state) {
        if (1 == state) {
            footerLayout.setVisibility(View.GONE);
        } else {
            // In minWidth 2 with the voice button visible, the footer stays hidden. The scroll
            // request is skipped too.
            if (ChatBackgroundHelper.minWidth == 2 && voiceButtonLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            footerLayout.setVisibility(View.VISIBLE);
        }
        // Scrolls (what 23) only when no video path and no search keyword are set.
        if (StringHelper.isEmpty(currentVideoPath) && StringHelper.isEmpty(searchKeyword)) {
            messageHandler.sendEmptyMessage(23);
        }
    }

    public void sendImageFromPath(String path) {
        // A null or empty path sends nothing.
        if (path != null && !"".equals(path)) {
            String imgPath = path.substring(0, path.lastIndexOf(".") - 1) + ".png";
            createAndSendGroupMessage(getResources().getString(ResourceIds3.image_message), 17, imgPath, "", 0, lockLevel, "" + expireMinutes);
        }
    }

    /**
     * progress and fileTimeDuration are compared directly, so they must be in the same unit. Does
     * nothing if currentVoice or listView is null.
     */
    public void updateTalkPlayProgress(int progress) {
        if (currentVoice != null && listView != null) {
            long id = currentVoice.startTime;
            CMTracer.info(TAG, "updateTalkPlayProgressBarAndTime begin id = " + id + " progress=" + progress);
            currentVoice.lastTime = (long) progress;
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            boolean hasVesionChildView = false;// 判断是否有可见的项
            // 在可见项中
            for (int i = 0; i <= last - first; i++) {
                View view = listView.getChildAt(i);

                if (view == null) {
                    continue;
                }

                ChatItemViews tag = (ChatItemViews) view.getTag();
                if (tag == null) {
                    continue;
                }
                // Voice rows keep their message on voiceMessageLayout when messageLayout has no
                // tag.
                ChatGroupMessage cgm = (ChatGroupMessage) tag.messageLayout.getTag();
                if (cgm == null) {
                    cgm = (ChatGroupMessage) tag.voiceMessageLayout.getTag();
                }
                if (cgm.id == id) {
                    hasVesionChildView = true;
                    if (1 == cgm.isSelf) {
                        CMTracer.info(TAG, "sender talk voice item update cgm.fileTimeDuration = " + cgm.fileTimeDuration + " cgm.fileProgress=" + cgm.fileProgress);
                        tag.sendProgressBar.setVisibility(View.VISIBLE);
                        tag.sendVoiceIcon.setVisibility(View.GONE);
                        if (cgm.fileTimeDuration > 0) {
                            // Integer percentage of elapsed playback. A progress of 3 against a
                            // duration of 12 gives 3*100/12 = 25.
                            int ProgressPercentage = progress * 100 / (int) cgm.fileTimeDuration;
                            tag.sendProgressBar.setProgress(ProgressPercentage);
                        }
                        tag.sendTimeText.setText(DateUtils2
                                .formatDuration(progress));
                        // Reaching the duration ends playback. The voice is stopped, the bar is
                        // reset, visible voice rows are redrawn, and currentVoice is replaced so
                        // no row still matches this id.
                        if (progress >= cgm.fileTimeDuration) {
                            ChatViewState.isPlaying = false;
                            currentVoice.lastTime = 0L;
                            walkieTalkie.WTStopVoice(id);
                            tag.sendProgressBar.setProgress(0);
                            refreshVisibleVoiceItems();
                            currentVoice = new ChatViewState();
                        }
                    } else {
                        CMTracer.info(TAG, "receiver talk voice item update cgm.fileTimeDuration = " + cgm.fileTimeDuration + " cgm.fileProgress=" + cgm.fileProgress);
                        // Received voice with requestSaveFlag 0 or 10 drives the receive bar. When
                        // it finishes, it is marked read and deleted remotely. Any other flag is
                        // handed to updateFileProgress.
                        if (cgm.requestSaveFlag == 0 || 10 == cgm.requestSaveFlag) {
                            if (cgm.fileTimeDuration > 0) {
                                tag.receiveProgressBar.setVisibility(View.VISIBLE);
                                tag.receiveVoiceIcon.setVisibility(View.GONE);
                            }
                            tag.receiveTimeText.setVisibility(View.VISIBLE);
                            tag.receiveTimeText.setText(DateUtils2.formatDuration(progress));

                            if (cgm.fileTimeDuration > 0) {
                                int ProgressPercentage = progress * 100 / (int) cgm.fileTimeDuration;
                                CMTracer.info(TAG, "id = " + id + " progressPercentage = " + ProgressPercentage + " cgm.fileTimeDuration = " + cgm.fileTimeDuration + " progress = " + progress);
                                tag.receiveProgressBar.setProgress(ProgressPercentage);
                                ChatMessageActions.handleVoiceStart(cgm, chatType, progress, this);
                                if (progress >= cgm.fileTimeDuration) {
                                    CMTracer.info(TAG, "receive progressbar stop");
                                    ChatViewState.isPlaying = false;
                                    currentVoice.lastTime = 0L;
                                    walkieTalkie.WTStopVoice(id);
                                    tag.receiveProgressBar.setProgress(0);
                                    ChatMessageActions.markAsRead(cgm, this);
                                    refreshVisibleVoiceItems();
                                    currentVoice = new ChatViewState();
                                    ChatMessageActions.deleteRemoteMessage(cgm, this);
                                }
                            }
                        } else {
                            updateFileProgress(cgm, tag, progress, id);
                        }
                    }
                }

            }
            // 所有可见项中没找到
            if (!hasVesionChildView) {
                for (Object msg : messageList) {
                    ChatGroupMessage cgm = (ChatGroupMessage) msg;
                    if (cgm.id == id) {
                        if (1 == cgm.isSelf) {
                            if (progress >= cgm.fileTimeDuration) {
                                CMTracer.info(TAG, "send progressbar stop,not visible");
                                stopVoicePlayback(id);
                            }
                        } else {
                            if (cgm.fileTimeDuration > 0) {
                                ChatMessageActions.handleVoiceStart(cgm, chatType, progress, this);
                                if (progress >= cgm.fileTimeDuration) {
                                    if (cgm.requestSaveFlag == 0 || 10 == cgm.requestSaveFlag) {
                                        CMTracer.info(TAG, "receive progressbar stop,not visible");
                                        stopVoicePlayback(id);
                                        ChatMessageActions.markAsRead(cgm, this);
                                        ChatMessageActions.deleteRemoteMessage(cgm, this);
                                    } else {
                                        CMTracer.info(TAG, "receive middle progressbar stop,not visible");
                                        stopVoicePlayback(id);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only rows currently on screen can be highlighted. An off-screen message is left unchanged.
     */
    public void highlightMessage(ChatGroupMessage message) {
        int first = this.listView.getFirstVisiblePosition();
        int last = this.listView.getLastVisiblePosition();
        for (int i = 0; i <= last - first; i++) {
            View view = listView.getChildAt(i);

            if (view == null) {
                continue;
            }

            ChatItemViews tag = (ChatItemViews) view.getTag();
            if (tag == null) {
                continue;
            }

            ChatGroupMessage messageInListView = (ChatGroupMessage) tag.messageLayout
                    .getTag();

            if (message.id == messageInListView.id) {
                tag.bubbleLayout.setBackgroundResource(ResourceIds.highlight_background);
            }
        }
    }

    public final void openFileFromIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String path = bundle.getString("path");
        String title = bundle.getString("title");
        sendCardMessage(path, title);
    }

    /**
     * With pull refresh disabled, attachIconView is hidden instead.
     */
    public final void handlePullRefresh() {
        if (listView != null) {
            if (listView.getPullRefreshEnable()) {
                startPullRefresh();
            } else {
                if (attachIconView != null) {
                    attachIconView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Chat type 0 passes 0 as the owner. For other types the key is refreshed only by the group
     * owner, and never for chat type 10.
     */
    public void loadHistory() {
        appPreferenceHelper = new ChatKeyMessenger();
        if (0 == chatType) {
            appPreferenceHelper.refreshChatKey(chatGroupId, 0L, chatType, this, initLockLevel);
        } else {
            if (10 != chatType) {
                if (currentUserId == groupOwnerId) {
                    appPreferenceHelper.refreshChatKey(chatGroupId, groupOwnerId, chatType, this, initLockLevel);
                }
            }
        }
    }

    /**
     * The reload count is widened before the lock result and the send, and the input is cleared
     * only for type 0.
     */
    public void onMessageSent(ChatGroupMessage message) {
        // Widens the reload count so the message just sent is not pushed out of the loaded window.
        pageSize2++;
        onLockMessageResult(message);
        if (message.messageType == 0) {
            inputEditText.setText("");
        }
        dispatchMessageSend(message, lockLevel);
        sendReadReceipt(message);
    }

    /**
     * Affects only rows currently on screen.
     */
    public void hideSendStatusIcons() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = 0; i <= last - first; i++) {
            final View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViews tag = (ChatItemViews) view.getTag();
            if (tag == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) tag.messageLayout.getTag();
            if (1 == msg.isSelf) {
                tag.sendStatusView.setVisibility(View.GONE);
            } else {
                tag.receiveStatusView.setVisibility(View.GONE);
            }
        }
    }

}
