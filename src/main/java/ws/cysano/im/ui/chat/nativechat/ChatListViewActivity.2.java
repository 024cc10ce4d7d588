package ws.cysano.im.ui.chat.nativechat;

import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.core3.ChatGroupCallback;
import app.chat.view.ChatPopupHelper;
import app.chat.view.ChatViewState;
import app.chat.view.MessageIdHolder;
import app.contact.ContactList;
import countdown.CountdownRefresher;
import app.db2.ChatGroupMessageTable;
import header.HeaderUpdater;
import app.chat.support.ChatInputAutoSaveListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import app.storage.MediaPathBuilder;
import notifier.MessageChangeNotifier;
import app.profile.UserProfile;
import resources.StringIds;
import app.core2.AppSession;
import app.chat.MessageStatusViews;
import app.util.CMTracer;
import app.util.LoadingDialog;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener,
        ChatGroupCallback {
    public static final String TAG;
    public static MediaPathBuilder pendingEvent;
    /**
     * Maps a Long message id to an Integer that message 47 lowers by 5 when it is above 5. Being
     * static, it is shared by all instances.
     */
    public static HashMap deleteOnReadMsgIds;
    public static HashSet failedMessageIds;
    public AppSession accountManager;
    public ListView chatListView;
    public RelativeLayout rootLayout;
    public boolean emojiVisible;
    public MediaPathBuilder mCurrentPhotoPath;
    public int selectedCount;
    public String aliasName;
    public IWalkieTalkieInstance walkieTalkie;
    public int groupId;
    public StickerRelativeLayout stickerLayout;
    public String contactName;
    public RelativeLayout composerContainer;
    public String chatName;
    public RelativeLayout emojiLayout;
    public String groupName;
    public RelativeLayout forwardLayout;
    public long chatGroupId;
    public RelativeLayout emptyLayout;
    public RelativeLayout cancelLayout;
    public int chatType;
    public XListView listView;
    public View rootView;
    public RelativeLayout bottomPanel;
    public String audioFilePath;
    public RelativeLayout albumShareLayout;
    public TextView emptyHintView;
    public CMCoreService.NotifierBinder coreServiceConnection;
    public TextView copyTextView;
    public TextView dialingTipView;
    public TextView callingTipView;
    public String mPhotoPath;
    public TextView busyTipView;
    public TextView offlineTipView;
    public ISessionCallback sessionCallback;
    public TextView leftLabel;
    public ChatPopupHelper adjustComposerForKeyboard;
    public String playingPath;
    public RelativeLayout fileLayout;
    public String chatNickname;
    public String draftText;
    public int accountId;
    public TextView rightLabel;
    public RelativeLayout contactLayout;
    public RelativeLayout recordingLayout;
    public ClickRightMenuRelativelayout rightMenuLayout;
    public TextView countView;
    public RelativeLayout cameraLayout;
    public RelativeLayout backLayout;
    public LinearLayout bottomBar2;
    public TextView countView2;
    public RelativeLayout toolsLayout;
    public RelativeLayout attachLayout;
    public LinearLayout inputBar;
    public String[] emojiCodes;
    public UserProfile chatBlockChecker;
    public ImageView expressionIconView;
    public ImageView lockIconView;
    public int expireMinutes;
    public boolean defaultVisibility;
    public String currentKey;
    public int lockLevel;
    public String lastKey;
    public ContactList contactInfo;
    public long lastActiveTime;
    /**
     * Starts at 10 and grows by 10 each time message 41 loads another page.
     */
    public int pageSize2 = 10;
    public LoadingDialog loadingDialog = null;
    public int savedBottomMargin = 0;
    public ChatViewState currentVoice = new ChatViewState();
    public MessageIdHolder currentMessageHolder = new MessageIdHolder();
    public ChatInputAutoSaveListener controller = new ChatInputAutoSaveListener(this);
    /**
     * Set by message 44 and read by message 37.
     */
    public boolean isInitialized = false;
    /**
     * Cleared by message 12 for a voice message that has no duration yet.
     */
    public boolean autoPlay = true;
    public boolean isGroupChat = false;
    /**
     * Holds the last keyword read by message 37, and starts empty.
     */
    public String searchText2 = "";
    /**
     * Cleared at the end of message 41.
     */
    public boolean isLoading = false;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the activity. Every
     * case touches views, so messages must be handled on that thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            // Only case 9 uses this counter. It is reset with every message.
            int total = 0;
            // Codes without a case, and cases that break, end with no effect.
            switch (what) {
                case 1:
                    {
                        ChatListViewActivity.this.bottomPanel.setVisibility(View.GONE);
                        ChatListViewActivity.this.rightMenuLayout.setVisibility(View.GONE);
                        ChatListViewActivity.this.bottomBar2.setVisibility(View.GONE);
                        ChatListViewActivity.getExpireImageView(ChatListViewActivity.this).setVisibility(View.GONE);
                        ChatListViewActivity.getSendButton(ChatListViewActivity.this).setVisibility(View.VISIBLE);
                        ChatListViewActivity.getComposeButton(ChatListViewActivity.this).setVisibility(View.VISIBLE);
                        ChatListViewActivity.setTopBarVisible(ChatListViewActivity.this, false);
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        // chatType 9 swaps the bottom layout for the record panel. Every other
                        // type shows the bottom layout and hides the record panel.
                        if (9 != activity.chatType) {
                            ChatListViewActivity.getBottomLayout(activity).setVisibility(View.VISIBLE);
                            ChatListViewActivity.getRecordPanelLayout(ChatListViewActivity.this).setVisibility(View.GONE);
                        } else {
                            ChatListViewActivity.getBottomLayout(activity).setVisibility(View.GONE);
                            ChatListViewActivity.getRecordPanelLayout(ChatListViewActivity.this).setVisibility(View.VISIBLE);
                        }
                        // Leaving select mode resets the select-all state with zero counts.
                        ChatListViewActivity.this.updateSelectAll(0, 0);
                        return;
                    }
                case 2:
                    // This is the reverse of case 1: send and compose controls are hidden and the
                    // selection bars and menu are shown.
                    ChatListViewActivity.getSendButton(ChatListViewActivity.this).setVisibility(View.GONE);
                    ChatListViewActivity.getComposeButton(ChatListViewActivity.this).setVisibility(View.GONE);
                    ChatListViewActivity.getBottomLayout(ChatListViewActivity.this).setVisibility(View.GONE);
                    ChatListViewActivity.getRecordPanelLayout(ChatListViewActivity.this).setVisibility(View.GONE);
                    ChatListViewActivity.this.bottomPanel.setVisibility(View.VISIBLE);
                    ChatListViewActivity.this.rightMenuLayout.setVisibility(View.VISIBLE);
                    ChatListViewActivity.getExpireImageView(ChatListViewActivity.this).setVisibility(View.VISIBLE);
                    ChatListViewActivity.setTopBarVisible(ChatListViewActivity.this, true);
                    ChatListViewActivity.this.bottomBar2.setVisibility(View.VISIBLE);
                    ChatListViewActivity.hideLockHint(ChatListViewActivity.this);
                    return;
                case 3:
                    {
                        Object obj = message.obj;
                        // A null obj means there is no message id, and nothing is changed.
                        if (obj == null) {
                            break;
                        }
                        Long messageId = (Long) obj;
                        long longValue = messageId;
                        // The message state is written to the database as -1 before the in-memory
                        // list is changed and listeners are notified, so a reload triggered by the
                        // notification sees the new state.
                        ChatGroupMessageTable.updateMessageState(ChatListViewActivity.this, longValue, -1);
                        ChatListViewActivity.applyDeleteResult(ChatListViewActivity.this, -1, longValue);
                        MessageChangeNotifier.notifyMessageChanged(ChatListViewActivity.this.chatGroupId, messageId,
                                ChatListViewActivity.this.chatType);
                        ChatListViewActivity.updateCounts(ChatListViewActivity.this);
                        return;
                    }
                case 8:
                    {
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        // chatType 9 has only a record counter, while other types reset both the
                        // all and selected counters.
                        if (9 == activity.chatType) {
                            ChatListViewActivity.getRecordCountText(activity).setText("(0)");
                        } else {
                            ChatListViewActivity.getAllCountText(activity).setText("(0)");
                            ChatListViewActivity.getSelectedCountText(ChatListViewActivity.this).setText("(0)");
                        }
                        ChatListViewActivity.this.updateSelectAll(0, 0);
                        ChatListViewActivity.updateCounts(ChatListViewActivity.this);
                        return;
                    }
                case 9:
                    {
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        ChatListViewActivity.setSelectedMessages(activity,
                                ChatListViewActivity.getChatListAdapter(activity).getSelectedItems());
                        int eligible = 0;
                        for (Iterator iterator = ((AbstractMap) ChatListViewActivity.getSelectedMessages(ChatListViewActivity.this))
                                .keySet().iterator(); iterator.hasNext();) {
                            Long messageId = (Long) iterator.next();
                            // Map entries whose value is null are skipped, so they count toward
                            // neither total nor eligible.
                            ChatGroupMessage selected = (ChatGroupMessage) ChatListViewActivity
                                    .getSelectedMessages(ChatListViewActivity.this).get(messageId);
                            if (selected != null) {
                                total++;
                                int isSelf = selected.isSelf;
                                // Only messages that pass the type, lock-level and remote-deletion checks below are counted as eligible
                                countable: {
                                    // An own message (isSelf 1) is eligible unless its type is 61
                                    // or 6. Another's message (isSelf 0) is eligible only with
                                    // lockLevel 3, a type outside 17, 61, 104, 6 and 102, and
                                    // isDeleteFromRemote not 10 or 11. Any other isSelf value is
                                    // never eligible. For example, two own type-1 messages plus
                                    // one other's message at lockLevel 2 give total 3 and eligible
                                    // 2.
                                    if (isSelf == 1) {
                                        int messageType = selected.messageType;
                                        if (61 != messageType && 6 != messageType) {
                                            break countable;
                                        }
                                    }
                                    if (isSelf != 0 || 3 != selected.lockLevel) {
                                        // This continue skips the eligible++ below, because it
                                        // continues the outer for loop rather than leaving the
                                        // labeled block.
                                        continue;
                                    }
                                    int messageType = selected.messageType;
                                    if (17 == messageType || 61 == messageType) {
                                        continue;
                                    }
                                    int isDeleteFromRemote = selected.isDeleteFromRemote;
                                    if (10 == isDeleteFromRemote || 11 == isDeleteFromRemote || 104 == messageType
                                            || 6 == messageType || 102 == messageType) {
                                        continue;
                                    }
                                }
                                eligible++;
                            }
                        }
                        ChatListViewActivity.this.updateSelectAll(total, eligible);
                        ChatListViewActivity activity1 = ChatListViewActivity.this;
                        // chatType 9 shows only the total. Other types show the total and the
                        // eligible count side by side.
                        if (9 == activity1.chatType) {
                            ChatListViewActivity.getRecordCountText(activity1).setText("(" + total + ")");
                            return;
                        }
                        ChatListViewActivity.getAllCountText(activity1).setText("(" + total + ")");
                        ChatListViewActivity.getSelectedCountText(ChatListViewActivity.this).setText("(" + eligible + ")");
                        return;
                    }
                case 10:
                    {
                        XListView view = ChatListViewActivity.this.listView;
                        if (view != null) {
                            view.setPullRefreshEnable(false);
                            return;
                        }
                        break;
                    }
                case 11:
                    ChatListViewActivity.handleUpdateCount(ChatListViewActivity.this);
                    return;
                case 12:
                    {
                        ChatGroupMessage resolvedName = (ChatGroupMessage) message.obj;
                        if (resolvedName != null && ChatListViewActivity.getChatListAdapter(ChatListViewActivity.this) != null) {
                            int popFlag = message.arg1;
                            // If every row was selected, select-all is cleared first, because the
                            // message added next would not be covered by that selection.
                            if (ChatListViewActivity.getChatListAdapter(ChatListViewActivity.this).isSelectMode()
                                    && ChatListViewActivity.getChatListAdapter(ChatListViewActivity.this).isAllSelected()) {
                                ChatListViewActivity.getChatListAdapter(ChatListViewActivity.this).setAllSelected(false);
                                ChatListViewActivity.getSendButton(ChatListViewActivity.this).setText(StringIds.selectAll);
                                ChatListViewActivity.setEditingMode(ChatListViewActivity.this, true);
                            }
                            ChatListViewActivity.applyReceivedMessage(ChatListViewActivity.this, resolvedName);
                            if (18 == resolvedName.messageType) {
                                int requestSaveFlag = resolvedName.requestSaveFlag;
                                if (requestSaveFlag == 0 || 10 == requestSaveFlag) {
                                    DownloadAdapter dl = (DownloadAdapter) message.getData()
                                            .getSerializable("downloadAdapter");
                                    // Without a downloadAdapter the whole case stops here, so the
                                    // downloadProgress entry and the popFlag 2 and 10 handling
                                    // below are also skipped for this message.
                                    if (dl == null) {
                                        break;
                                    }
                                    if (!ChatViewState.pendingReset) {
                                        // Every branch queues the voice download. Auto-play is
                                        // turned off only when no reset is pending, popFlag is 0
                                        // and the duration is still 0.
                                        if (popFlag == 0 && 0L == resolvedName.fileTimeDuration) {
                                            dl.addVoiceTaskToDownloadTaskOnReceive();
                                            ChatListViewActivity.this.autoPlay = false;
                                        } else {
                                            dl.addVoiceTaskToDownloadTaskOnReceive();
                                        }
                                    } else {
                                        dl.addVoiceTaskToDownloadTaskOnReceive();
                                    }
                                }
                            }
                            // A progress of 0 is seeded only when requestSaveFlag is exactly 0. A
                            // value of 10 queues the download above but gets no entry here.
                            if (resolvedName.requestSaveFlag == 0) {
                                ChatListViewActivity.getChatListAdapter(ChatListViewActivity.this).downloadProgress
                                        .put(resolvedName.id, 0);
                            }
                            // popFlag 2 reloads the whole chat and the member count, and popFlag
                            // 10 rechecks unread state. Both run after the message has been
                            // applied.
                            if (popFlag == 2) {
                                ChatListViewActivity.this.initChatContent();
                                ChatListViewActivity.this.updateMemberCount();
                            }
                            if (10 == popFlag) {
                                ChatListViewActivity.checkUnreadFlag(ChatListViewActivity.this);
                                return;
                            }
                        }
                        break;
                    }
                case 13:
                    ChatListViewActivity.this.finish();
                    return;
                case 14:
                    // Each tip view is checked for null on its own, so a missing view does not
                    // stop the others from updating. Nothing changes once the activity is
                    // finishing.
                    if (!ChatListViewActivity.this.isFinishing()) {
                        View view = ChatListViewActivity.this.dialingTipView;
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        View view1 = ChatListViewActivity.this.callingTipView;
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        View view2 = ChatListViewActivity.this.busyTipView;
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        View view3 = ChatListViewActivity.this.offlineTipView;
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                            return;
                        }
                    }
                    break;
                case 15:
                    ChatListViewActivity.refreshVoicePanel(ChatListViewActivity.this);
                    return;
                case 17:
                    ChatListViewActivity.setRecordingState(ChatListViewActivity.this, true);
                    return;
                case 18:
                    {
                        Dialog dialog = ChatListViewActivity.this.loadingDialog;
                        // The dialog is dismissed only while it is showing. The loader is reset
                        // before the view is rebuilt, so the refresh starts from a clean state.
                        if (dialog != null && dialog.isShowing()) {
                            ChatListViewActivity.this.loadingDialog.dismiss();
                        }
                        ChatListViewActivity.getMessageLoader(ChatListViewActivity.this).reset();
                        ChatListViewActivity.refreshChatView(ChatListViewActivity.this);
                        return;
                    }
                case 20:
                    {
                        CMTracer.d(ChatListViewActivity.TAG,
                                "query presence callback USER_PRESENCE_CHANGED_CALLBACK_HANDLER");
                        BaseBundle data = message.getData();
                        // The bundle keys must match the ones used by the sender of this message.
                        // A missing key yields 0 or null from the Bundle getters.
                        int status = data.getInt("status");
                        long friendId = data.getLong("friendId");
                        String presenceString = data.getString("presenceString");
                        ChatListViewActivity.this.updateFriendPresence(status, friendId, presenceString);
                        return;
                    }
                case 21:
                    {
                        CMTracer.d(ChatListViewActivity.TAG,
                                "query presence callback Query_Friends_Presence_Response_CALLBACK_HANDLER");
                        Vector presences = (Vector) message.obj;
                        // A null list of presences is ignored, and each entry updates one friend.
                        if (presences == null) {
                            break;
                        }
                        for (FriendPresence presence : (Vector<FriendPresence>) presences) {
                            ChatListViewActivity.this.updateFriendPresence(presence.presenceStatus, presence.userId,
                                    presence.presenceMessage);
                        }
                        break;
                    }
                case 22:
                    {
                        ChatGroupMessage cgm = (ChatGroupMessage) message.getData().getSerializable("cgm");
                        if (cgm != null) {
                            ChatListViewActivity.this.refreshMessage(cgm.id);
                            return;
                        }
                        break;
                    }
                case 23:
                    {
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        if (activity.listView != null && ChatListViewActivity.getMessageList(activity) != null) {
                            ChatListViewActivity activity1 = ChatListViewActivity.this;
                            // size + 1 targets the row after the last message, which scrolls the
                            // list to its end.
                            activity1.listView.setSelection(ChatListViewActivity.getMessageList(activity1).size() + 1);
                            return;
                        }
                        break;
                    }
                case 24:
                    ChatListViewActivity.this.onHistoryChanged();
                    return;
                case 25:
                    ChatListViewActivity.handleSendResult(ChatListViewActivity.this, message, true);
                    return;
                case 26:
                    {
                        ChatGroupMessage cgm = (ChatGroupMessage) message.getData().getSerializable("cgm");
                        ChatListViewActivity.this.showCopyMenu(cgm);
                        return;
                    }
                case 27:
                    ChatListViewActivity.refreshChatTitle(ChatListViewActivity.this);
                    return;
                case 28:
                    if (!ChatListViewActivity.this.isFinishing()) {
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        // A new helper replaces any earlier one, and message 32 dismisses
                        // whichever helper is current.
                        activity.adjustComposerForKeyboard = new ChatPopupHelper(activity);
                        ChatListViewActivity.this.adjustComposerForKeyboard.show();
                        return;
                    }
                    break;
                case 30:
                    {
                        int playbackProgress = message.arg2;
                        ChatListViewActivity.this.updateTalkPlayProgress(playbackProgress);
                        return;
                    }
                case 31:
                    {
                        int arg1 = message.arg1;
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        // arg1 is an int, so only voice ids within int range can arrive through
                        // this message.
                        long voiceId = arg1;
                        // The data4 column is written even when a reset is already pending. Only
                        // the in-memory voice state is guarded by pendingReset.
                        ChatGroupMessageTable.updateMessageColumn(activity, voiceId, 1L, "data4");
                        // pendingReset is static, so it is shared across instances. Only the first
                        // such message while it is false replaces currentVoice and redraws. Later
                        // ones update the database only.
                        if (!ChatViewState.pendingReset) {
                            ChatViewState.pendingReset = true;
                            ChatListViewActivity.this.currentVoice = new ChatViewState(voiceId, 0L, 0L);
                            ChatListViewActivity.this.initRecordState();
                            ChatListViewActivity.this.refreshVisibleVoiceItems();
                            return;
                        }
                        break;
                    }
                case 32:
                    {
                        PopupWindow popup = ChatListViewActivity.this.adjustComposerForKeyboard.popupWindow;
                        if (popup != null && popup.isShowing() && !ChatListViewActivity.this.isFinishing()) {
                            // Exceptions while dismissing are swallowed, so a popup that is
                            // already detached does not crash the handler.
                            try {
                                ChatListViewActivity.this.adjustComposerForKeyboard.popupWindow.dismiss();
                                return;
                            } catch (Exception ignored) {}
                        }
                        break;
                    }
                case 33:
                    {
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        ChatInputAutoSaveListener saver = activity.controller;
                        if (saver != null) {
                            // This runs only if the auto-save controller is still set. It passes
                            // the current lock level and account.
                            saver.update(activity.lockLevel, activity.accountId);
                            return;
                        }
                        break;
                    }
                case 34:
                    {
                        AdapterView view = ChatListViewActivity.this.listView;
                        if (view != null) {
                            view.setSelection(message.arg1);
                            return;
                        }
                        break;
                    }
                case 35:
                    {
                        MediaPathBuilder photoPath = (MediaPathBuilder) message.obj;
                        ChatListViewActivity.this.createFileMessage(photoPath);
                        return;
                    }
                case 36:
                    {
                        BaseBundle yiduoReadData = message.getData();
                        int readedFlag = yiduoReadData.getInt("result");
                        long messageId = yiduoReadData.getLong("jucoreMsgId");
                        yiduoReadData.getString("url");
                        if (ChatListViewActivity.getMessageList(ChatListViewActivity.this) == null) {
                            break;
                        }
                        ArrayList list = ChatListViewActivity.getMessageList(ChatListViewActivity.this);
                        int size = list.size();
                        int index = 0;
                        while (index < size) {
                            Object item = list.get(index);
                            index++;
                            ChatGroupMessage chatMessage = (ChatGroupMessage) item;
                            if (chatMessage.jucoreMsgId == messageId) {
                                int messageType = chatMessage.messageType;
                                // The flag is mapped by message type. For types 100 and 103, a
                                // result of 0 or 2 sets isReadedFlag to 4 and rechecks unread
                                // state, and any other result sets 0. Type 102 also keeps 11 and
                                // 12 as they are. For every other type the flag is left unchanged,
                                // but the status views are still refreshed.
                                if (messageType != 100 && messageType != 103) {
                                    if (messageType == 102) {
                                        if (11 == readedFlag) {
                                            chatMessage.isReadedFlag = 11;
                                        } else if (12 == readedFlag) {
                                            chatMessage.isReadedFlag = 12;
                                        } else if (readedFlag != 0 && 2 != readedFlag) {
                                            chatMessage.isReadedFlag = 0;
                                        } else {
                                            chatMessage.isReadedFlag = 4;
                                            ChatListViewActivity.checkUnreadFlag(ChatListViewActivity.this);
                                        }
                                    }
                                } else if (readedFlag != 0 && 2 != readedFlag) {
                                    chatMessage.isReadedFlag = 0;
                                } else {
                                    chatMessage.isReadedFlag = 4;
                                    ChatListViewActivity.checkUnreadFlag(ChatListViewActivity.this);
                                }
                                MessageStatusViews statusViews = new MessageStatusViews();
                                ChatListViewActivity activity = ChatListViewActivity.this;
                                statusViews.refreshMessageStatus(activity.listView, messageId, readedFlag, chatMessage,
                                        activity);
                                // Only the first message with a matching jucoreMsgId is updated.
                                // If nothing matches, the result is dropped.
                                return;
                            }
                        }
                        break;
                    }
                case 37:
                    if (ChatListViewActivity.getKeywordSource(ChatListViewActivity.this) != null) {
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        activity.searchText2 = ChatListViewActivity.getKeywordSource(activity).getText();
                        ChatListViewActivity.refreshSearchResult(ChatListViewActivity.this);
                        ChatListViewActivity activity1 = ChatListViewActivity.this;
                        if (10 == activity1.chatType) {
                            View back = activity1.backLayout;
                            if (back != null) {
                                // isInitialized is set only by message 44, so for chatType 10 the
                                // back button stays hidden until the header has been loaded.
                                if (activity1.isInitialized) {
                                    back.setVisibility(View.VISIBLE);
                                    return;
                                }
                                back.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }
                    break;
                case 39:
                    {
                        int arg1 = message.arg1;
                        ChatListViewActivity.this.onItemAction(arg1);
                        return;
                    }
                case 40:
                    {
                        int pageOffset = message.arg1;
                        // The footer is not updated once the activity is finishing.
                        if (!ChatListViewActivity.this.isFinishing()) {
                            ChatListViewActivity.updateFooter(ChatListViewActivity.this, pageOffset);
                            return;
                        }
                        break;
                    }
                case 41:
                    {
                        int count = ChatListViewActivity.getMessageList(ChatListViewActivity.this) != null
                                ? ChatListViewActivity.getMessageList(ChatListViewActivity.this).size() : 0;
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        // The page cursor and pageSize2 both grow by 10 before loading. The
                        // compound assignment runs first, so loadMoreMessages and requestFileData
                        // both receive the enlarged size, e.g. 10 becomes 20.
                        ChatListViewActivity.setPageCursor(activity, ChatListViewActivity.getPageCursor(activity) + 10);
                        ChatListViewActivity activity1 = ChatListViewActivity.this;
                        ChatListViewActivity.loadMoreMessages(activity1, activity1.pageSize2 += 10, true);
                        ChatListViewActivity.updateCounts(ChatListViewActivity.this);
                        ChatListViewActivity activity2 = ChatListViewActivity.this;
                        activity2.requestFileData(activity2.pageSize2);
                        ChatListViewActivity.onPageLoaded(ChatListViewActivity.this);
                        if (ChatListViewActivity.getMessageList(ChatListViewActivity.this) != null) {
                            ChatListViewActivity activity3 = ChatListViewActivity.this;
                            AdapterView view = activity3.listView;
                            if (view != null) {
                                // count was read before the load, so this keeps the previously
                                // first message in place, shifted by one row. For example, 20
                                // messages before and 30 after gives setSelection(11).
                                view.setSelection(ChatListViewActivity.getMessageList(activity3).size() - count + 1);
                            }
                        }
                        ChatListViewActivity activity3 = ChatListViewActivity.this;
                        if (activity3.listView != null) {
                            ChatListViewActivity.requestListFocus(activity3);
                        }
                        // Once more rows have been loaded, an earlier select-all no longer covers
                        // every message, so select-all is cleared and editing mode is restored.
                        if (!ChatListViewActivity.isAllLoaded(ChatListViewActivity.this)) {
                            ChatListViewActivity.getSendButton(ChatListViewActivity.this).setText(StringIds.selectAll);
                            ChatListViewActivity.getChatListAdapter(ChatListViewActivity.this).setAllSelected(false);
                            ChatListViewActivity.getChatListAdapter(ChatListViewActivity.this).notifyDataSetChanged();
                            ChatListViewActivity.setEditingMode(ChatListViewActivity.this, true);
                        }
                        // isLoading is cleared only after every step above has run.
                        ChatListViewActivity.this.isLoading = false;
                        return;
                    }
                case 42:
                    ChatListViewActivity.handleUpdateCount(ChatListViewActivity.this);
                    ChatListViewActivity.onPageLoaded(ChatListViewActivity.this);
                    return;
                case 43:
                    {
                        int level = ChatListViewActivity.getLockLevelIndex(ChatListViewActivity.this);
                        ChatListViewActivity.getToggleImage(ChatListViewActivity.this)
                                .setImageResource(ChatListViewActivity.resolveStatusIcon(ChatListViewActivity.this, level));
                        return;
                    }
                case 44:
                    {
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        // This flag is read by message 37 to decide whether the back button is
                        // shown.
                        activity.isInitialized = true;
                        HeaderUpdater.update(ChatListViewActivity.getHeaderName(activity),
                                ChatListViewActivity.getHeaderStatus(ChatListViewActivity.this),
                                ChatListViewActivity.getHeaderIcon(ChatListViewActivity.this), ChatListViewActivity.this);
                        return;
                    }
                case 45:
                    ChatListViewActivity.refreshInputPanel(ChatListViewActivity.this);
                    return;
                case 46:
                    ChatListViewActivity.refreshToolbar(ChatListViewActivity.this);
                    return;
                case 47:
                    {
                        // Lowers every stored value above 5 by 5, then refreshes the list
                        for (Map.Entry entry : (Set<Map.Entry>) ChatListViewActivity.deleteOnReadMsgIds.entrySet()) {
                            Long key = (Long) entry.getKey();
                            Integer value = (Integer) entry.getValue();
                            if (value.intValue() > 5) {
                                value = value.intValue() - 5;
                            }
                            ChatListViewActivity.deleteOnReadMsgIds.put(key, value);
                        }
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        CountdownRefresher.refresh(activity.listView, activity);
                        return;
                    }
                case 48:
                    {
                        ChatListViewActivity activity = ChatListViewActivity.this;
                        if (activity.listView != null && ChatListViewActivity.getMessageList(activity) != null) {
                            ChatListViewActivity activity1 = ChatListViewActivity.this;
                            // Scrolling to the end here happens only in group chats. Other chats
                            // ignore this message.
                            if (activity1.isGroupChat) {
                                activity1.listView.setSelection(ChatListViewActivity.getMessageList(activity1).size() + 1);
                                return;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    };
}
