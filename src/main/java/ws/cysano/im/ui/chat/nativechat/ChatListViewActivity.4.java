package ws.cysano.im.ui.chat.nativechat;
import android.content.Intent;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.core3.ChatGroupCallback;
import app.chat4.ChatFileRenameDialog;
import app.chat4.ChatListViewHelper;
import app.chat2.CallDurationTimer;
import app.chat2.FileProgressHandler;
import app.db2.ChatGroupMessageTable;
import app.chat.group.ChatGroupHelper;
import app.chat.groupmessage.GroupMessageUtils;
import app.guide2.GuideKeys;
import app.chat5.ChatHistoryController;
import app.chatmsg.GroupMessageLock;
import app.chat.MessageStatusViews;
import app.chat.BriveToDialogs;
import app.permission.PermissionCallback;
import app.chat.view.MessageIdHolder;
import app.profile.UserProfile;
import app.chat.support.PromptHelper;
import app.resources.ResourceIds2;
import app.chat3.SendMsgUtil;
import app.core2.AppSession;
import app.storage.MediaPathBuilder;
import sync.ChatMediaLoader;
import sync.ChatSyncUtil;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.solrarex.BriveToMessageSender;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.broadcast.ChatListViewActivityBroadcastReceiver;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.group.GroupRequestActivity;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Chat screen activity. One instance listens for clicks, touches, list items, gestures, list
 * refresh and chat group callbacks. The row buttons share buttonClickListener, which dispatches on
 * the clicked view's id.
 */
public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {
    public static final String TAG = "ChatListViewActivity";
    public static final String EXTRA_FRIEND_KEY = ChatListViewActivity.class.getName() + ".username";
    public static final Integer MSG_TYPE_TEXT = 1;
    public static final Integer MSG_TYPE_IMAGE = 0;
    public static final Integer MSG_TYPE_AUDIO = 2;
    /**
     * These static collections are shared by every instance of this screen and outlive it, so
     * entries stay after the activity is destroyed.
     */
    public static HashMap deleteOnReadMsgIds = new HashMap<>();
    public static HashSet selectedIds = new HashSet<>();
    public static HashSet failedMessageIds = new HashSet<>();
    /**
     * Reuses MSG_TYPE_TEXT, so its value is 1.
     */
    public static final Integer DEFAULT_PAGE_SIZE = MSG_TYPE_TEXT;

    public AppSession accountManager;
    public FileProgressHandler fileProgressHandler;
    public ListView chatListView;
    public ChatListViewActivityBroadcastReceiver broadcastReceiver;
    public RelativeLayout footerBar;
    public GestureDetector gestureDetector;
    public String contactName;
    public int lockLevel;
    public long chatGroupId;
    public int chatType;
    public XListView listView;
    public long groupOwnerId;
    public long currentUserId;
    public String callerPhone;
    public Intent pendingIntent;
    public TextView titleView;
    public TextView subtitleView;
    public TextView countView;
    public String filePath;
    public Friend friend;
    public ChatHistoryController historyController;
    /**
     * Keyed by message id (cgm.id) as a Long. It is replaced from the adapter's selected map on
     * each item click in select mode.
     */
    public ConcurrentHashMap selectedMessages;
    public TextView countView2;
    public RelativeLayout callLayout;
    public TextView statusView;
    public TextView hintView;
    public RelativeLayout footerLayout;
    public LinearLayout bottomLayout;
    public UserProfile userProfile;
    public LinearLayout.LayoutParams bottomLayoutParams;
    public int maxItemHeight;
    public int minItemHeight;
    public KexinApp app;
    public RelativeLayout emojiLayout;
    public RelativeLayout emojiBarLayout;
    public RelativeLayout emptyLayout;
    public ChatGroup chatGroup;
    public CallDurationTimer callDurationTimer;
    public int accountId;
    public LoadingDialog loadingDialog = null;
    public UploadTaskCreator messageSender = new UploadTaskCreator();
    public boolean autoScroll = true;
    public boolean keyboardShown = false;
    public MessageIdHolder currentMessageHolder = new MessageIdHolder();
    public File cameraFile = null;
    public float dimAlpha = 0.32F;
    public String searchText = "";

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Every row child view carries its ChatGroupMessage as its tag. The branches below
            // read its fields directly.
            ChatGroupMessage cgm = (ChatGroupMessage) view.getTag();

            // A message whose isDeleteFromRemote is 11 ignores every click.
            if (cgm != null && 11 == cgm.isDeleteFromRemote) {
                return;
            }

            int id = view.getId();
            if (id == ResourceIds2.noticeText) {
                int messageType = cgm.messageType;
                if (1103 == messageType) {
                    Intent intent = new Intent(ChatListViewActivity.this, GroupRequestActivity.class);
                    intent.putExtra("circleID", chatGroupId);
                    startActivity(intent);

                } else if (150 == messageType && 0 == chatType && null != friend) {
                    Intent intent = new Intent();
                    intent.putExtra("KID", friend.kID);
                    intent.setClass(ChatListViewActivity.this, FriendNotifyActivity.class);
                    startActivity(intent);
                }

            } else if (id == ResourceIds2.messageContent) {
                // Taps that ClickGuard reports within 1000 ms of the previous one are dropped.
                // Rows with messageType 0 do nothing here.
                if (ClickGuard.isFastClickWithin(1000L) || 0 == cgm.messageType) {
                    return;
                }
                // Type 18 plays inline instead of opening. Tapping the message already held in
                // currentMessageHolder does not restart it.
                if (18 != cgm.messageType) {
                    ChatMessageClickHandler.openMessage(cgm, ChatListViewActivity.this, app.hasMapsLibrary, accountId);

                } else if (cgm.id != currentMessageHolder.getMessageId()) {
                    playVoiceMessage(cgm);
                }

            } else if (id == ResourceIds2.messageImage) {
                if (ClickGuard.isFastClickWithin(1000L) || 10 == cgm.isDeleteFromRemote || 0 == cgm.messageType) {
                    return;
                }
                int messageType = cgm.messageType;
                if (102 == messageType && -12 == cgm.fileProgress) {
                    // The full-size path swaps the first "scompress" for "fcompress", e.g.
                    // "a/scompress/x.jpg" becomes "a/fcompress/x.jpg".
                    String newPath = cgm.message.replaceFirst("scompress", "fcompress");
                    Intent intent = new Intent(ChatListViewActivity.this, ChatSinglePhotoActivity.class);
                    intent.putExtra("srcFile", newPath);
                    intent.putExtra("cgm", cgm);
                    intent.putExtra("msgId", cgm.jucoreMsgId);
                    intent.putExtra("downloadStatus", cgm.messageHigh);
                    startActivity(intent);
                    return;
                }
                if (104 == messageType) {
                    playVoiceMessage(cgm);
                    return;
                }
                if (107 == messageType) {
                    playVideoMessage(ChatListViewActivity.this, cgm);
                    return;
                }
                if (6 == messageType) {
                    handleGiftMessage(cgm);
                    if (1 == cgm.giftType) {
                        Intent intent = new Intent(ChatListViewActivity.this, AdvancedVersionActivity.class);
                        startActivity(intent);
                    } else {
                        // purchaseEntry is set before the purchase screen starts, so that screen
                        // sees the gift entry point.
                        GuideKeys.purchaseEntry = GuideKeys.giftEntry;
                        Intent intent = new Intent(ChatListViewActivity.this, PrivatePhoneNumberManagerActivity.class);
                        intent.putExtra("result", true);
                        intent.putExtra("gift_type", cgm.giftType);
                        intent.putExtra("id", cgm.id);
                        startActivity(intent);
                    }
                }

                // Type 6 has no return above, so it also reaches this check. With fileProgress -2,
                // non-voice messages open, are marked read and trigger a refresh. Type 18 is
                // locked first and then played.
                if (-2 == cgm.fileProgress) {
                    if (18 != cgm.messageType) {
                        ChatMessageClickHandler.openMessage(cgm, ChatListViewActivity.this, app.hasMapsLibrary, accountId);
                        GroupMessageUtils.markRead(cgm, ChatListViewActivity.this);
                        messageHandler.sendEmptyMessage(11);
                        return;
                    }

                    GroupMessageLock.lockMessage(cgm, ChatListViewActivity.this);
                    playVoiceMessage(cgm);
                }

            } else if (id == ResourceIds2.videoPlay) {
                if (!ClickGuard.isFastClickWithin(1000L) && 107 == cgm.messageType) {
                    playVideoMessage(ChatListViewActivity.this, cgm);
                }

            } else if (id == ResourceIds2.lockedContent) {
                // Locked content reacts only when requestSaveFlag is non-zero.
                if (ClickGuard.isFastClickWithin(1000L) || 0 == cgm.messageType || 0 == cgm.requestSaveFlag) {
                    return;
                }

                if (18 == cgm.messageType) {
                    playVoiceMessage(cgm);
                    return;
                }

                if (3 == cgm.requestSaveFlag && -2 == cgm.fileProgress) {
                    ChatMessageClickHandler.openMessage(cgm, ChatListViewActivity.this, app.hasMapsLibrary, accountId);
                    return;
                }

                ChatMessageClickHandler.openMessage(cgm, ChatListViewActivity.this, app.hasMapsLibrary, accountId);

            } else if (id == ResourceIds2.mediaAction) {
                if (ClickGuard.isFastClickWithin(1000L) || !PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                    return;
                }

                // cgm is captured by the callback, so onPermissionGrantedForMessage gets the
                // tapped message later, once permission is granted.
                if (10 != cgm.isDeleteFromRemote) {
                    DialogUtils.checkNotificationPermission(ChatListViewActivity.this, new PermissionCallback() {
                        @Override public void onGranted() {
                            onPermissionGrantedForMessage(ChatListViewActivity.this, cgm);
                        }

                        @Override public void onDenied() {
                        }
                    }, 1);
                }

            } else if (id == ResourceIds2.resendLeft || id == ResourceIds2.resendRight) {
                // The right-hand resend button acts only when chatType is 10. The left one acts in
                // every chat type.
                if (ResourceIds2.resendRight == view.getId() && 10 != chatType) {
                    return;
                }

                // Type 9 with flag 10 is resent as SMS. Flag 4 is stored and the list refreshed
                // before the send starts.
                if (9 == cgm.messageType && 10 == cgm.isReadedFlag) {
                    ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 4L, "isReadedFlag");
                    messageHandler.sendEmptyMessage(11);
                    PhoneSmsUtil.sendSmsMessage(getChatName(ChatListViewActivity.this), cgm.message, cgm.id, ChatListViewActivity.this);
                    return;
                }

                if (!PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                    return;
                }

                int messageType = cgm.messageType;
                // Types 100, 102 and 103 take the else branch below. Every other type is resent
                // here.
                if (100 != messageType && 102 != messageType && 103 != messageType) {
                    // Before resending, types 0 and 6 get a fresh jucore message id. It is stored
                    // on the object and in the table, so the resend and later lookups use the new
                    // id.
                    if ((0 == messageType || 6 == messageType) && 0 == cgm.isReadedFlag) {
                        ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 10L, "isReadedFlag");
                        long jucoreMsgId = cgm.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
                        ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, jucoreMsgId, "jucoreMsgId");
                        messageHandler.sendEmptyMessage(11);
                        if (0 == cgm.messageType) {
                            resendMessage(cgm, cgm.lockLevel);
                            notifyMessageResent(ChatListViewActivity.this, cgm);
                            return;
                        }
                        ChatGroupHelper.notifyGroupMessage(cgm, chatGroup, ChatListViewActivity.this);
                        return;
                    }

                    // In this branch the view id is always resendLeft or resendRight, so this
                    // block runs only for messageType other than 0.
                    if (ResourceIds2.resendRight != view.getId() && ResourceIds2.resendLeft != view.getId() || 0 != cgm.messageType) {
                        // The upload is queued again, then the old row is dropped from the list
                        // and the table. Any file transfer with a positive fileObjectId is
                        // cancelled.
                        messageSender.addTimedUploadTask(cgm.message, (int) getUserProfile(ChatListViewActivity.this).publicUserId, chatGroupId, cgm.lockLevel, chatType, cgm.messageType, cgm.id, groupOwnerId, cgm.jucoreMsgId, accountId, cgm.fileObjectId);

                        // Removing through the Iterator avoids a ConcurrentModificationException.
                        // Only the first row with a matching id is removed.
                        Iterator it = getMessageList(ChatListViewActivity.this).iterator();
                        while (it.hasNext()) {
                            ChatGroupMessage msg = (ChatGroupMessage) it.next();
                            if (msg.id == cgm.id) {
                                it.remove();
                                break;
                            }
                        }
                        getChatAdapter(ChatListViewActivity.this).setMessages(getMessageList(ChatListViewActivity.this));
                        getChatAdapter(ChatListViewActivity.this).notifyDataSetChanged();
                        ChatGroupMessageTable.deleteMessageByMsgId(cgm.jucoreMsgId, cgm.kexinId, cgm.isSelf, ChatListViewActivity.this, cgm);
                        if (0L < cgm.fileObjectId) {
                            long[] fileObjectIds = new long[] {cgm.fileObjectId};
                            SendMsgUtil.sendCancelCommand(fileObjectIds, chatType, chatGroupId, groupOwnerId);
                        }
                    }
                } else {
                    // A type 102 image with flag 11 or 0 is marked 10 and downloaded again through
                    // a new ChatMediaLoader stored on the activity.
                    if (102 == messageType && (11 == cgm.isReadedFlag || 0 == cgm.isReadedFlag)) {
                        ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 10L, "isReadedFlag");
                        messageHandler.sendEmptyMessage(11);
                        setMediaLoader(ChatListViewActivity.this, new ChatMediaLoader(messageHandler, getChatNumber(ChatListViewActivity.this), "" + getCallerId(ChatListViewActivity.this), ChatListViewActivity.this));

                        MediaPathBuilder image = new MediaPathBuilder();
                        image.setCompressPath(cgm.message);
                        getMediaLoader(ChatListViewActivity.this).startDownload(image, accountId, cgm.jucoreMsgId);
                        return;
                    }

                    if (isTelviVexChat(ChatListViewActivity.this)) {
                        // For non-102 messages, the flag is set to 10 in the table and on the
                        // in-memory copy with the same jucoreMsgId. The row then shows the new
                        // state without a reload.
                        if (102 != cgm.messageType) {
                            ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 10L, "isReadedFlag");
                            ArrayList list = getMessageList(ChatListViewActivity.this);
                            int size = list.size();
                            for (int i = 0; i < size; i++) {
                                ChatGroupMessage msg = (ChatGroupMessage) list.get(i);
                                if (msg.jucoreMsgId == cgm.jucoreMsgId) {
                                    msg.isReadedFlag = 10;
                                    break;
                                }
                            }
                        }
                        new MessageStatusViews().updateSendingState(listView, cgm.jucoreMsgId, ChatListViewActivity.this);
                        BriveToMessageSender.sendMessage(getChatNumber(ChatListViewActivity.this), "" + getCallerId(ChatListViewActivity.this), ChatListViewActivity.this, cgm);
                        return;
                    }

                    // Without a phone bean, other types get no resend at all.
                    if (null != getPhoneBean(ChatListViewActivity.this)) {
                        BriveToDialogs.showResendDialog(accountId, getPhoneBean(ChatListViewActivity.this), getChatName(ChatListViewActivity.this), "", ChatListViewActivity.this);
                    }
                }

            } else if (id == ResourceIds2.voiceBubble) {
                if (cgm.id != currentMessageHolder.getMessageId()) {
                    playVoiceMessage(cgm);
                }

            } else if (id == ResourceIds2.voiceIcon) {
                playVoiceMessage(cgm);

            } else if (id == ResourceIds2.clearHistoryButton || id == ResourceIds2.clearHistoryLink) {
                clearVoiceHistory();

            } else if (id == ResourceIds2.renameFile) {
                ChatFileRenameDialog.showRenameDialog(cgm, searchText, ChatListViewActivity.this);

            } else if (id == ResourceIds2.pushKey) {
                ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 2L, "data5");
                messageHandler.sendEmptyMessage(11);

            } else if (id == ResourceIds2.pullKey) {
                // The agree command goes out only when another message shares this fileObjectId.
                // Only then is data5 set to 1.
                ChatGroupMessage otherCgm = ChatGroupMessageTable.getOtherMessageByFileObjectId(ChatListViewActivity.this, cgm.fileObjectId, cgm.jucoreMsgId, accountId);
                if (null != otherCgm) {
                    // kexinId must be a decimal number, or Long.parseLong throws
                    // NumberFormatException.
                    SendMsgUtil.sendAgreeCommand(Long.parseLong(cgm.kexinId), otherCgm.jucoreMsgId, cgm.messageType, cgm.fileObjectId);
                    ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 1L, "data5");
                }

            } else if (id == ResourceIds2.expandMessage) {
                ChatListViewHelper.addMessageView(cgm, listView, getMessageList(ChatListViewActivity.this), accountId, ChatListViewActivity.this, getChatAdapter(ChatListViewActivity.this));

            } else if (id == ResourceIds2.collapseMessageLeft || id == ResourceIds2.collapseMessageRight) {
                // Collapsing a type 0 message reveals the previous message instead of removing a
                // view.
                if (0 == cgm.messageType) {
                    historyController.revealPreviousMessage();
                } else {
                    ChatListViewHelper.removeMessageView(cgm, listView, getMessageList(ChatListViewActivity.this), ChatListViewActivity.this, getChatAdapter(ChatListViewActivity.this));
                }

            } else if (id == ResourceIds2.revealPrevious) {
                historyController.revealPreviousMessage();

            } else if (id == ResourceIds2.callButton) {
                // The notice shows only when chatType is 10, there is no connection and the
                // account is inactive. Otherwise the tap does nothing.
                if (10 == chatType && !PhoneUtils.isConnected(ChatListViewActivity.this) && !AppSession.getInstance().getAccountState().isActive()) {
                    showUnavailableNotice(ChatListViewActivity.this);
                }

            } else if (id == ResourceIds2.retryDownload) {
                if (cgm != null && 102 == cgm.messageType && -10 == cgm.fileProgress) {
                    // fileProgress is reset to 0 before the retry, so the row leaves the -10 state
                    // that makes this button active.
                    ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 0L, "fileProgress");
                    // subPath holds the "small" and "big" download paths as JSON
                    JSONObject mJson = null;
                    String small;
                    String big = "";
                    int filetype;
                    try {
                        mJson = new JSONObject(cgm.subPath);
                        // filetype is the key count of subPath. For example,
                        // {"small":"a","big":"b"} gives 2, so the big copy is fetched only when
                        // subPath holds exactly one key.
                        filetype = mJson.length();
                        try {
                            small = mJson.getString("small");
                        } catch (JSONException e) {
                            small = "";
                        }
                    } catch (JSONException e) {
                        // Unparseable subPath leaves mJson null and filetype 0, so neither
                        // download starts.
                        filetype = 0;
                        small = "";
                    }
                    if (mJson != null) {
                        try {
                            big = mJson.getString("big");
                        } catch (JSONException e) {
                        }
                    }

                    String key = ChatSyncUtil.buildKey(cgm.message);
                    if (!StringHelper.isEmpty(small))
                        new ChatSyncUtil(cgm.id, accountId, small, 2, filetype, key).start();
                    if (!StringHelper.isEmpty(big) && 1 == filetype)
                        new ChatSyncUtil(cgm.id, accountId, big, 1, filetype, key).start();
                    // A refresh is queued only when none is pending, so rapid retries don't stack
                    // redraws.
                    if (!messageHandler.hasMessages(11)) {
                        messageHandler.sendEmptyMessage(11);
                    }
                }

            } else if (id == ResourceIds2.tipView) {
                handleTipClick(ChatListViewActivity.this);
            }
        }
    };

    public View emptyView2 = null;
    public LinearLayout bottomBarLayout = null;
    public View emptyView = null;

    /**
     * Sends refresh message 11 and posts itself again every 60000 ms, one minute. It keeps
     * repeating until removed from messageHandler.
     */
    public Runnable refreshTask = new Runnable() {
        public void sendHeartbeatMessage() {
            messageHandler.sendEmptyMessage(11);
        }

        @Override
        public void run() {
            sendHeartbeatMessage();
            messageHandler.postDelayed(this, 60000L);
        }
    };

    /**
     * Toggles the tapped row in the selection map, then sends message 9 to update the selection
     * display.
     */
    public AdapterView.OnItemClickListener selectItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CheckBox cb = (CheckBox) view.findViewById(ResourceIds2.selectCheckBox);
            if (null != cb) {
                ChatGroupMessage cgm = (ChatGroupMessage) cb.getTag();
                setSelectedMessages(ChatListViewActivity.this, getChatAdapter(ChatListViewActivity.this).getSelectedMap());
                if (null == getSelectedMessages(ChatListViewActivity.this).get(cgm.id)) {
                    getSelectedMessages(ChatListViewActivity.this).put(cgm.id, cgm);
                    cb.setChecked(true);
                } else {
                    // Keys are Long. Passing Long.valueOf makes remove match the boxed key that
                    // put stored.
                    getSelectedMessages(ChatListViewActivity.this).remove(Long.valueOf(cgm.id));
                    cb.setChecked(false);
                }

                Message msg = messageHandler.obtainMessage();
                msg.what = 9;
                messageHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Returning true consumes the long press, so no item click follows it.
     */
    public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            longClickListener.onLongClick(view);
            return true;
        }
    };

    public boolean isLoading = false;

    public boolean idleCheckDisabled = false;

    public boolean itemClickable = true;

    public long lastRefreshTime = 0L;

    /**
     * The static accessors below let other classes reach this activity's members through an
     * explicit instance.
     */
    public static RelativeLayout getCallLayout(ChatListViewActivity activity) {
        return activity.callLayout;
    }

    public static void doCopyMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        activity.copyMessage(message);
    }

    public static RelativeLayout getFooterLayout(ChatListViewActivity activity) {
        return activity.footerLayout;
    }

    public static void doForwardMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        activity.forwardMessage(message);
    }

    public static ConcurrentHashMap getSelectedMessages(ChatListViewActivity activity) {
        return activity.selectedMessages;
    }

    public static void doDeleteMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        activity.deleteMessage(message);
    }

    /**
     * With the keyboard shown this enters select mode. Otherwise it behaves like a back press.
     */
    private void refreshView() {
        if (keyboardShown) {
            enterSelectMode();
            return;
        }
        handleBackPress();
    }

}
