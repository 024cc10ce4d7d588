package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Selection;
import android.text.SpannableString;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core3.ChatGroupCallback;
import app.chat.list.ChatItemViews;
import app.chat.list.ChatListAdapter;
import app.chat.support.ChatBackgroundHelper;
import app.chat.support.ChatInputAutoSaveListener;
import app.chat.support.PromptHelper;
import app.chat.support.SearchHighlightUtil;
import app.chat.support.TimeFormatUtil;
import app.chat.toolbar.ChatLayoutHelper;
import app.chat.view.ChatBubbleStyler;
import app.chat.view.ChatMessageActions;
import app.chat.view.ChatPopupHelper;
import app.chat.view.ChatViewState;
import app.contact.Contact;
import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.CircleMemberDao;
import app.db.HiddenContactDao;
import app.locale.ActivateCodeSettings;
import app.locale.TrialMessageLimiter;
import app.chat3.SendMsgUtil;
import app.product.PaySubsHelper;
import app.profile.UserProfile;
import app.resources.StringIds;
import app.core2.AppSession;
import app.sticker.ChatBackgroundTask;
import app.storage.MediaPathBuilder;
import app.transfer.UploadManager;
import app.upload.UploadListener;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.StringHelper;
import app.video.VideoUtil;
import app.solrarex.PhoneNumberUtil;
import graphics.e_2;
import chatmessages.MessageCleaner;
import k0.k0_2;
import k0.x0_2;
import phone.number.PhoneNumberFormatUtil;
import sticker.PhotoLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

public class ChatListViewActivity extends BaseActivity
        implements View.OnClickListener,
        View.OnTouchListener,
        AdapterView.OnItemClickListener,
        GestureDetector.OnGestureListener,
        XListView.IXListViewListener,
        ChatGroupCallback {
    /** Logging tag */
    public static final String TAG;
    public static List cachedMessages;
    public static MediaPathBuilder pendingEvent;
    public static final Integer DEFAULT_PAGE_SIZE;
    public AppSession accountManager;
    public int expireMinutes;
    public AlertDialog alertDialog;
    public IWalkieTalkieInstance walkieTalkie;
    public int lockLevel;
    public String chatName;
    public RelativeLayout composerContainer;
    public int memberCount;
    public TextView floatingTitleText;
    public ChatEditText inputEditText;
    public long chatGroupId;
    public RelativeLayout rootLayout;
    public RelativeLayout backLayout;
    public int chatType;
    public XListView listView;
    public long groupOwnerId;
    public ChatListAdapter chatAdapter;
    public long currentUserId;
    public View rootView;
    public boolean isInternationalNumber;
    public TextView chatTitleView;
    public TextView chatTitleView2;
    public String draftText;
    public ChatListViewRelativelayout chatListContainer;
    public ChatPopupHelper popupHelper;
    public String extraText;
    public TextView countTextView;
    public int chatGroupDbId;
    public UploadListener uploadListener;
    public ConcurrentHashMap pendingMessages;
    public PhotoLoader groupHelper;
    public RelativeLayout callLayout;
    public TextView countTextView2;
    public RelativeLayout contactLayout;
    public RelativeLayout cameraLayout;
    public ClickRightMenuRelativelayout rightMenuLayout;
    public RelativeLayout fileLayout;
    public RelativeLayout advancedLayout;
    public Button callButton;
    public RelativeLayout albumShareLayout;
    public RelativeLayout cancelLayout;
    public LinearLayout bottomBar;
    public RelativeLayout groupBarLayout;
    public RelativeLayout footerLayout;
    public TextView hintTextView;
    public long briveToId;
    public RelativeLayout keyboardLayout;
    public LinearLayout bottomPanel;
    public LinearLayout.LayoutParams bottomLayoutParams;
    public UserProfile userProfile;
    public Uri photoUri;
    public Callplan callPlan;
    public PhoneBean phoneBean;
    public KexinApp app;
    public RelativeLayout footerBar;
    public ChatGroup chatGroup;
    public int lastTypedLength;
    public boolean loadFromExtras;
    public int accountId;
    public String currentKey;
    public boolean canSendTyping = true;
    public UploadTaskCreator messageSender = new UploadTaskCreator();
    public UploadManager uploadManager = new UploadManager();
    public boolean keyboardShown = false;
    /**
     * -1 until the first inset dispatch. After that it is 0 while the keyboard is hidden.
     */
    public int keyboardHeight = -1;
    /**
     * Bottom margin restored to rootLayout whenever the keyboard is hidden.
     */
    public int savedBottomMargin = 0;
    public ChatViewState currentVoice = new ChatViewState();
    public ChatInputAutoSaveListener inputAutoSaveListener = new ChatInputAutoSaveListener(this);
    public boolean callPlanValid = true;
    public boolean skipCheck = false;

    public final void sendShareMessage() {
        // Aborts before reading the share extra if the check fails. The same text is passed as
        // both content and name.
        if (!PromptHelper.checkAndPrompt(this)) {
            CMTracer.info("ChatListViewActivity", "press send msg button, abort with network failure!");
            return;
        }
        String shareContent = getIntent().getStringExtra("shareContent");
        createAndSendGroupMessage(
                shareContent,
                0,
                shareContent,
                "",
                0,
                lockLevel,
                "" + expireMinutes);
    }

    /**
     * The first matching case wins. The "fromPhoneActivity" key restores the title even when
     * offline; presence updates only for chatType 0 and when the id equals chatGroupId.
     */
    public void onUserStatusChanged(int what, long l, String dateString) {
        CMTracer.info(
                TAG,
                "fromPhoneActivity = "
                        + currentKey
                        + " kexinData.isOnline="
                        + accountManager.isOnline
                        + " chatGroupGroupIdLong="
                        + chatGroupId
                        + " status="
                        + what
                        + " friendUserId="
                        + l);
        if ("fromPhoneActivity".equals(currentKey)) {
            restoreTitleText();
        } else if (!accountManager.isOnline) {
            if (ChatBackgroundHelper.titleStyle == 1) {
                chatTitleView.setText(StringIds.offlineTitle);
            } else {
                chatTitleView2.setText(StringIds.offlineTitle);
            }
        } else if (1 != chatType && 3 != chatType && chatType == 0 && l == chatGroupId) {
            updatePresence(what, dateString);
        }
    }

    /**
     * Throttles typing indicators. After one is sent, canSendTyping stays false, so nothing more
     * is sent until it is set true again; message 17 is queued 5000 ms later. An indicator also
     * needs the length to differ from the last sent length, so an edit that keeps the length sends
     * nothing.
     */
    public final synchronized void onInputTextChanged(String change) {
        if (canSendTyping && change != null && lastTypedLength != change.length()) {
            // Only chatType 0 sends indicators. For other types, lastTypedLength is left
            // unchanged.
            if (chatType == 0) {
                SendMsgUtil.sendTypeIndicator(chatGroupId);
                canSendTyping = false;
                messageHandler.sendEmptyMessageDelayed(17, 5000L);
                lastTypedLength = change.length();
            }
        }
    }

    /**
     * Only messageType 104 moves from -2 to -1. The in-memory flag and the table row change
     * together, and a second call does nothing.
     */
    public final void markMessageRead(ChatGroupMessage msg) {
        if (104 == msg.messageType && -2 == msg.isReadedFlag) {
            msg.isReadedFlag = -1;
            ChatGroupMessageTable.updateReadFlagByMsg(this, msg.jucoreMsgId, -1, msg);
        }
    }

    @Override
    public void onGroupLoadFinished() {
        // Posts message 42 before dismissing, and dismisses the dialog only if it is showing.
        messageHandler.sendEmptyMessage(42);
        // dismiss the dialog if exist
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public void resetVisibleVoiceItem() {
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastVisiblePos - firstVisiblePos; i++) {
            View child = listView.getChildAt(i);
            if (null != child) {
                ChatItemViews messageView = (ChatItemViews) child.getTag();
                if (null != messageView) {
                    ChatGroupMessage message =
                            (ChatGroupMessage) messageView.bubbleLayout.getTag();
                    if (message.id == currentVoice.playingId) {
                        currentVoice.togglePlaying();
                        ChatBubbleStyler.applyMessageStyle(messageView, currentVoice, message, this);
                    }
                }
            }
        }
    }

    public final void handleIncomingAudio() {
        Bundle bundle = getIntent().getExtras();
        String filePath = bundle.getString("path");
        long timeDuration = bundle.getLong("fileTimeDuration");

        // Sends only when the path is non-empty and the duration is non-zero.
        if (!StringHelper.isEmpty(filePath) && 0 != timeDuration) {
            sendVoiceFileMessage(filePath, timeDuration);
        }
    }

    /**
     * A null plan or an empty productId is unavailable. The phoneBean-based checks are skipped
     * when phoneBean is null.
     */
    public final boolean isCallplanAvailable(Callplan plan) {
        if (plan == null || StringHelper.isEmpty(plan.productId)) {
            return false;
        }
        if (PaySubsHelper.isCallplan11Product(plan.productId)
                || plan.productId.equals("CM_AND_NEWCALLINGPLAN_01")
                || PaySubsHelper.isCallplan11Prefix(plan.productId)) {
            return true;
        } else if (phoneBean != null
                && PaySubsHelper.isArGroupPrefix(phoneBean.planCode)
                && phoneBean.sortOrder == -1) {
            return true;
        } else if (PaySubsHelper.isCallplan19Prefix(plan.productId)) {
            return true;
        } else if (phoneBean != null
                && PaySubsHelper.isSpecialPlan(phoneBean.sortOrder, phoneBean.planCode)) {
            return true;
        }
        return false;
    }

    public final void setBottomLayoutParams(RelativeLayout layout) {
        // Replaces the layout params entirely, so earlier margins and rules on this layout are
        // dropped.
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(lp);

        Log.i(TAG, "******************");
    }

    /**
     * Runs only for chatType 9. If the field is unfocused, the whole text counts as the selection,
     * so the cursor lands at the end: "hello" puts it at 5.
     */
    public final void restoreEditTextSelection() {
        if (9 == chatType) {
            ChatEditText etInputMsg = inputEditText;
            etInputMsg.setText(draftText);
            etInputMsg.setMaxLines(10);

            int a = etInputMsg.getSelectionStart();
            int b = etInputMsg.getSelectionEnd();

            if (!etInputMsg.isFocused()) {
                a = 0;
                b = etInputMsg.length();
            }

            int cursorStart = Math.min(a, b);
            int cursorEnd = Math.max(a, b);
            // The selection bounds can be -1 when there is no selection, so the cursor is clamped
            // to 0.
            if (cursorEnd < 0) {
                cursorEnd = 0;
            }
            Selection.setSelection(etInputMsg.getText(), cursorEnd);
        }
    }

    @Override
    public void onGroupClosed() {
        // Posts message 11 first, then dismisses the dialog if it is showing.
        messageHandler.sendEmptyMessage(11);
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Clicking a different message stops the previous one, where playingId 0 means nothing was
     * loaded. Its row is reset according to whether it was still playing, and then a new state
     * starts at position 0.
     */
    public void toggleVoicePlayback(final ChatGroupMessage chatMessage) {
        if (currentVoice.playingId != chatMessage.id) {
            CMTracer.info(
                    TAG,
                    "Now Playing talk voice item Id ="
                            + currentVoice.playingId
                            + " ,click item Id="
                            + chatMessage.id);

            long prevVoice = currentVoice.playingId;
            if (0 != prevVoice) {
                walkieTalkie.WTStopVoice(prevVoice);
                hideSendStatusIcons();

                if (currentVoice.playing) {
                    resetVisibleVoiceItem();
                } else {
                    updateVoiceProgressViews();
                }
            }
            currentVoice = new ChatViewState(chatMessage.id, chatMessage.jucoreMsgId, 0L);
        }

        long id = chatMessage.id;
        // Pauses and reports the current position if playing, otherwise starts playback. The
        // static voicePlaying flag is kept in step with the chosen action.
        if (currentVoice.playing) {
            CMTracer.info(
                    TAG,
                    "chatTalkNowPlayingItem id = "
                            + currentVoice.playingId
                            + "  **pause voice");
            ChatViewState.voicePlaying = false;
            walkieTalkie.WTPauseVoice(id);
            ChatMessageActions.handleVoiceProgress(
                    chatMessage, chatType, (int) currentVoice.position, this);
        } else {
            CMTracer.info(
                    TAG,
                    "chatTalkNowPlayingItem id = "
                            + currentVoice.playingId
                            + "  **play voice");
            ChatViewState.voicePlaying = true;
            initRecordState();
            playVoice(id, chatMessage.message);
        }
    }

    public final void handleRecordedMedia() {
        Bundle myBundle = getIntent().getExtras();
        startFileSend(
                myBundle.getString("path"),
                myBundle.getInt("timeDuration"),
                4,
                "",
                0,
                null);
    }

    public final void onKeyboardLayout(
            View arg0,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        // Reapplies the keyboard offset after a layout change, but only once a positive height is
        // known.
        if (keyboardShown && keyboardHeight > 0) {
            adjustComposerForKeyboard(keyboardHeight);
        }
    }

    /**
     * For type 10 local numbers, the country code comes from phoneBean when present, otherwise
     * from briveToId. Short.valueOf throws if that string is empty or not numeric.
     */
    public final void updateInputVisibility() {
        if (10 == chatType && !isInternationalNumber) {
            String countryCode = "";
            if (null != phoneBean) {
                countryCode = "" + phoneBean.countryCode;
            } else {
                countryCode = PhoneNumberUtil.getCountryCodeOf("" + briveToId);
            }
            // Numbers that are neither China/US nor in the same country lose the composer, show
            // the footer instead, and have the call button disabled.
            if (!PhoneNumberUtil.isChinaOrUsNumber(chatName)) {
                if (!PhoneNumberUtil.isSameCountry(chatName, Short.valueOf(countryCode))) {
                    bottomBar.setVisibility(View.GONE);
                    footerBar.setVisibility(View.VISIBLE);
                    ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, false);
                }
            }
        }
        // Type 9 always hides the composer bar.
        if (9 == chatType) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    public void refreshVisibleVoiceItems() {
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastVisiblePos - firstVisiblePos; i++) {
            View child = listView.getChildAt(i);
            if (null != child) {
                ChatItemViews messageView = (ChatItemViews) child.getTag();
                if (null != messageView) {
                    ChatGroupMessage message =
                            (ChatGroupMessage) messageView.bubbleLayout.getTag();
                    if (message.id == currentVoice.playingId) {
                        currentVoice.togglePlaying();
                        ChatBubbleStyler.applyVisibilityStyle(
                                messageView, currentVoice, message, this);
                        ChatBubbleStyler.applyBubbleTint(messageView, currentVoice, message, this);
                    }
                }
            }
        }
    }

    public final void handleVideoUri(Uri uri) {
        // photoUri is cleared even when the path cannot be resolved and nothing is sent.
        photoUri = null;
        int duration = VideoUtil.getVideoDurationSeconds(this, uri);
        String videoPath = VideoUtil.getPathFromUri(this, uri);
        if (null == videoPath) {
            CMTracer.info(TAG, "dealVideo path Null");
            return;
        }
        startFileSend(videoPath, duration, 3, "", 0, null);
    }

    public final void applyPendingPadding() {
        adjustComposerForKeyboard(keyboardHeight);
    }

    public final void setTouchListenerOnLayout() {
        composerContainer.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        dispatchTouchAction(ChatListViewActivity.this, event.getAction());
                        // Returns true, so every touch on the composer container is consumed here.
                        return true;
                    }
                });
    }

    public void updateVoiceProgressViews() {
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        // getChildAt indexes are relative to the first visible row, so i runs from 0 to last minus
        // first inclusive. With rows 12..15 visible, i goes 0..3.
        for (int i = 0; i <= lastVisiblePos - firstVisiblePos; i++) {
            View child = listView.getChildAt(i);
            if (null != child) {
                ChatItemViews messageView = (ChatItemViews) child.getTag();
                if (null != messageView) {
                    // The bubble tag must hold the ChatGroupMessage. Only the row whose id matches
                    // currentVoice.playingId is changed.
                    ChatGroupMessage message =
                            (ChatGroupMessage) messageView.bubbleLayout.getTag();
                    if (message.id == currentVoice.playingId) {
                        int DEF_VOICE = 0, NEW_STYLE = 10;
                        // A zero duration shows the static icon instead of a progress bar.
                        // Progress always restarts at 0 here.
                        if (1 == message.isSelf) {
                            if (0 != message.fileTimeDuration) {
                                messageView.selfVoiceIcon.setVisibility(View.GONE);
                                messageView.selfVoiceProgress.setVisibility(View.VISIBLE);
                                messageView.selfVoiceProgress.setProgress(0);
                            } else {
                                messageView.selfVoiceProgress.setVisibility(View.GONE);
                                messageView.selfVoiceIcon.setVisibility(View.VISIBLE);
                            }
                            messageView.selfVoiceDuration.setText(
                                    TimeFormatUtil.formatDuration((int) message.fileTimeDuration));
                        } else {
                            // Incoming voice rows with requestSaveFlag 0 or 10 use the other*
                            // views. Any other flag value uses the saved* views.
                            if ((DEF_VOICE == message.requestSaveFlag)
                                    || (NEW_STYLE == message.requestSaveFlag)) {
                                if (0 != message.fileTimeDuration) {
                                    messageView.otherVoiceProgress.setVisibility(View.VISIBLE);
                                    messageView.otherVoiceProgress.setProgress(0);
                                    messageView.otherVoiceIcon.setVisibility(View.GONE);
                                } else {
                                    messageView.otherVoiceProgress.setVisibility(View.GONE);
                                    messageView.otherVoiceIcon.setVisibility(View.VISIBLE);
                                }
                                // For messageType 104 the duration is multiplied by 1000 before
                                // formatting, while the other branches pass it as is; a stored 7
                                // is formatted as 7000. The cast binds before the multiplication,
                                // so the product is int arithmetic.
                                if (104 == message.messageType) {
                                    messageView.otherVoiceDuration.setText(
                                                    TimeFormatUtil.formatDuration( (int) message.fileTimeDuration * 1000));
                                } else {
                                    messageView.otherVoiceDuration.setText(
                                            TimeFormatUtil.formatDuration(
                                                    (int) message.fileTimeDuration));
                                }
                            } else {
                                if (0 != message.fileTimeDuration) {
                                    messageView.savedVoiceProgress.setVisibility(View.VISIBLE);
                                    messageView.savedVoiceProgress.setProgress(0);
                                } else {
                                    messageView.savedVoiceProgress.setVisibility(View.GONE);
                                }
                                messageView.savedVoiceDuration.setText(
                                        TimeFormatUtil.formatDuration((int) message.fileTimeDuration));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters. The upload task, zero progress and the album entry are created before any
     * local file is deleted. pendingState 3 or 4 deletes the source video, 2 deletes
     * videoDataPath, and tempVideoPath is always deleted.
     */
    public void sendPendingMessage(MediaPathBuilder pending) {
        String physicalVideoPath;
        int requestSaveFlag;
        physicalVideoPath = pending.sourceVideoPath;
        ChatGroupMessage chatMessage = pending.message;
        requestSaveFlag = pending.resultCode;

        messageSender.createUploadTaskFromMessage(
                chatMessage,
                (int) this.userProfile.publicUserId,
                chatGroupId,
                chatType,
                groupOwnerId,
                accountId);

        final ChatListAdapter adapter = this.chatAdapter;
        if (null != adapter) {
            if (null != adapter.downloadProgress) {
                adapter.downloadProgress.put(chatMessage.id, 0);
            }
        }
        AlbumDataTable.saveChatVideo(
                chatGroupId,
                chatType,
                pending.syncPath,
                chatMessage.jucoreMsgId,
                this,
                groupOwnerId,
                Long.parseLong(chatMessage.kexinId),
                3,
                requestSaveFlag);
        messageHandler.sendEmptyMessage(23);

        int requestPendingState = pending.pendingState;
        if (4 == requestPendingState || 3 == requestPendingState) {
            FileUtils.delete(new File(physicalVideoPath));
        } else if (2 == requestPendingState) {
            FileUtils.delete(new File(pending.videoDataPath));
        }

        FileUtils.delete(new File(pending.tempVideoPath));
    }

    /**
     * Decides keyboardShown from both the visibility flag and a positive imeInsets.d, so a visible
     * report with zero height counts as hidden and keyboardHeight becomes 0. The insets are
     * returned unchanged, so they still reach the views below.
     */
    public final x0_2 onApplyWindowInsets(View view, x0_2 insets) {
        e_2 imeInsets = insets.f(x0_2.m_2.a());
        e_2 barInsets = insets.f(x0_2.m_2.e());

        boolean imeVisible = insets.q(x0_2.m_2.a());
        keyboardShown = imeVisible && imeInsets.d > 0;
        keyboardHeight = keyboardShown ? imeInsets.d : 0;

        int bottom = 0;
        // The bar inset becomes bottom padding only on API 35 and above, and only while the
        // keyboard is hidden. In every other case the bottom padding is reset to 0.
        if (!keyboardShown && Build.VERSION.SDK_INT >= 35) {
            bottom = barInsets.d;
        }
        // Padding is set only when it differs, so repeated inset dispatches do not trigger extra
        // layout passes.
        if (view.getPaddingBottom() != bottom) {
            view.setPadding(
                    view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
        }

        // With the keyboard up, the composer adjustment is posted so it runs after the current
        // pass. With it down, rootLayout gets savedBottomMargin back, and only if the margin
        // actually changed.
        if (keyboardShown) {
            view.post(this::applyPendingPadding);
        } else {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
            if (lp.bottomMargin != savedBottomMargin) {
                lp.bottomMargin = savedBottomMargin;
                rootLayout.setLayoutParams(lp);
            }
        }
        return insets;
    }

    public void updateMemberCount() {
        // Types 1 and 3 read members from the database and show the count plus one. A null list
        // shows 1.
        if (1 == chatType || 3 == chatType) {
            long[] mlist = CircleMemberDao.getMemberIds(Long.parseLong(chatName), this);
            if (null != mlist) {
                memberCount = mlist.length;
                // the member list does not include the current user
                if (ChatBackgroundHelper.titleStyle == 1) {
                    chatTitleView.setText(
                            getString(StringIds.memberCountFormat, "" + (memberCount + 1)));
                } else {
                    chatTitleView2.setText(
                            getString(StringIds.memberCountFormat, "" + (memberCount + 1)));
                }
            } else {
                memberCount = 1;
                if (ChatBackgroundHelper.titleStyle == 1) {
                    chatTitleView.setText(
                            getString(StringIds.memberCountFormat, "" + memberCount));
                } else {
                    chatTitleView2.setText(
                            getString(StringIds.memberCountFormat, "" + memberCount));
                }
            }
        } else if (2 == chatType) {
            // Type 2 counts cachedMessages without adding one. If the list is null, the title
            // keeps its previous text.
            if (null != cachedMessages) {
                memberCount = cachedMessages.size();
                if (ChatBackgroundHelper.titleStyle == 1) {
                    chatTitleView.setText(getString(StringIds.memberCountFormat, "" + memberCount));
                } else {
                    chatTitleView2.setText(getString(StringIds.memberCountFormat, "" + memberCount));
                }
            }
        } else if (0 == chatType) {
            queryFriendPresence(chatGroupId);
        } else if (9 == chatType) {
            if (ChatBackgroundHelper.titleStyle == 1) {
                chatTitleView.setText(StringIds.hiddenChatTitle);
            } else {
                chatTitleView2.setText(StringIds.hiddenChatTitle);
            }
        } else if (10 == chatType) {
            String chat_nickname = "";
            if (isInternationalNumber) {
                chat_nickname = PhoneNumberFormatUtil.formatInternational(chatName);
            } else {
                chat_nickname = PhoneNumberUtil.formatPhoneNumber(chatName);
            }
            if (ChatBackgroundHelper.titleStyle == 1) {
                chatTitleView.setText(chat_nickname);
            } else {
                chatTitleView2.setText(chat_nickname);
            }
        }
    }

    /**
     * Does nothing without a call plan, and for type 10 without an adapter. With skipCheck set,
     * the message flags are reset instead of recomputing the three masks.
     */
    public final void updateMenuStates() {
        if (null == callPlan) {
            return;
        }

        if (10 == chatType) {
            if (null == chatAdapter) {
                return;
            }
            if (skipCheck) {
                resetMessageFlags();
                return;
            }
            boolean inactivePlan =
                    ActivateCodeSettings.getInstance().shouldHideCallplan(callPlan);
            boolean trialRestricted =
                    TrialMessageLimiter.getInstance().isTrialCallplanLoose(callPlan, callPlanValid);
            boolean freeTrialRestricted =
                    TrialMessageLimiter.getInstance().isFreeCallplanLoose(callPlan, callPlanValid);
            chatAdapter.setShowActivateCode(inactivePlan);
            chatAdapter.setMaskInTrial(trialRestricted);
            chatAdapter.setMaskInFree(freeTrialRestricted);
        }
    }

    /**
     * requestSaveFlag carries the recorded duration here. It is written to column data3 and to
     * fileTimeDuration, and the message id is marked -1 in sendingIds.
     */
    public void createFileMessage(MediaPathBuilder pending) {
        int requestSaveFlag;
        String voiceFilePath;

        requestSaveFlag = pending.resultCode;
        voiceFilePath = pending.recordPath;
        String recordFileName = pending.syncPath;
        ChatGroupMessage chatMessage =
                createAndSendGroupMessage(
                        voiceFilePath,
                        5,
                        recordFileName,
                        "",
                        0,
                        lockLevel,
                        "" + expireMinutes);
        ChatGroupMessageTable.updateColumnById(
                this, chatMessage.id, (long) requestSaveFlag, "data3");
        chatMessage.fileTimeDuration = requestSaveFlag;
        ChatListAdapter.sendingIds.put(chatMessage.id, -1);
        // Stores the created message on the pending object so later steps on the same object can
        // reach it.
        pending.message = chatMessage;
    }

    public final void setupInsetsListener() {
        k0_2.E0(rootView, this::onApplyWindowInsets);
        k0_2.n0(rootView);
    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    /**
     * Fills chatGroup, chatGroupDbId, groupOwnerId and chatGroupId from the database, creating the
     * row when none exists. Long.parseLong on chatName or on stored ids throws if they are not
     * numeric.
     */
    public final void loadGroupInfo() {
        if (!loadFromExtras) {
            if (9 == chatType) {
                Contact contact = HiddenContactDao.findContactByPhoneAndAuthority(chatName, accountId, this);
                // For a hidden chat with no matching contact, the activity finishes and no draft
                // is restored.
                if (null == contact) {
                    CMTracer.info(TAG, "contacts is null");
                    this.finish();
                    return;
                }

                chatGroupDbId = ChatGroupTableOperation.getChatGroupIdByName(MessageCleaner.takeTail(chatName), accountId);
                // A 0 id means no group was found, so a type-9 group owned by the contact is
                // inserted. This branch leaves lockLevel and expireMinutes untouched.
                if (0 == chatGroupDbId) {
                    chatGroup = new ChatGroup();
                    chatGroup.authorityId = accountId;
                    chatGroup.groupName = contact.displayName;
                    chatGroup.groupType = 9;
                    chatGroup.groupId = chatName;
                    chatGroup.groupOwnerId = "" + contact.contactId;
                    chatGroupDbId = ChatGroupTableOperation.insertChatGroup(chatGroup, this);
                } else {
                    chatGroup = ChatGroupTableOperation.getChatGroupById(this, chatGroupDbId);
                }
                groupOwnerId = contact.contactId;
                chatGroupId = Long.parseLong(chatName);
            } else if (10 == chatType) {
                chatGroup =
                        ChatGroupTableOperation.getChatGroupByKeys(
                                this, Long.parseLong(chatName), briveToId, chatType, accountId);
                if (null == chatGroup) {
                    chatGroup = new ChatGroup();
                    chatGroup.authorityId = accountId;
                    chatGroup.groupType = chatType;
                    chatGroup.groupId = chatName;
                    chatGroup.groupOwnerId = "" + briveToId;
                    // New type-10 groups start with lock level 3 and time 0. Other new groups
                    // start with level 1 and time 5, and both values are then copied into
                    // lockLevel and expireMinutes.
                    chatGroup.lastLockLevel = 3;
                    chatGroup.lastLockTime = 0;
                    chatGroupDbId = ChatGroupTableOperation.insertChatGroup(chatGroup, this);
                    chatGroup.id = chatGroupDbId;
                } else {
                    chatGroupDbId = chatGroup.id;
                }
                groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
                chatGroupId = Long.parseLong(chatGroup.groupId);

                lockLevel = chatGroup.lastLockLevel;
                expireMinutes = chatGroup.lastLockTime;
            } else {
                chatGroup =
                        ChatGroupTableOperation.getChatGroupByGroupIdTypeAuthority(
                                this, Long.parseLong(chatName), chatType, accountId);
                if (chatGroup == null) {
                    chatGroup = new ChatGroup();
                    chatGroup.authorityId = accountId;
                    chatGroup.groupType = chatType;
                    chatGroup.groupId = chatName;
                    chatGroup.groupOwnerId = "" + currentUserId;
                    chatGroup.lastLockLevel = 1;
                    chatGroup.lastLockTime = 5;
                    chatGroupDbId = ChatGroupTableOperation.insertChatGroup(chatGroup, this);
                    chatGroup.id = chatGroupDbId;
                } else {
                    chatGroupDbId = chatGroup.id;
                }
                groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
                chatGroupId = Long.parseLong(chatGroup.groupId);
                lockLevel = chatGroup.lastLockLevel;
                expireMinutes = chatGroup.lastLockTime;
            }
        } else {
            loadChatGroup();
        }
        // restore the unsent draft of this group into the input box
        if (null != chatGroup) {
            String unsendMsg = chatGroup.unsendMsg;
            if (null != unsendMsg) {
                if (null != this.inputAutoSaveListener) {
                    inputAutoSaveListener.setDraftText(unsendMsg);
                    SpannableString ss =
                            SearchHighlightUtil.applyEmojiSpans(
                                    this, chatGroup.unsendMsg);
                    inputEditText.setText(ss);
                    // Places the cursor after the restored draft.
                    inputEditText.setSelection(chatGroup.unsendMsg.length());
                }
            }
        }
    }

    public void postMessageToHandler(MediaPathBuilder pendingMedia) {
        // obtainMessage takes a Message from the handler's pool instead of allocating one.
        Message msg2Handler = messageHandler.obtainMessage();
        msg2Handler.what = 35;
        msg2Handler.obj = pendingMedia;
        messageHandler.sendMessage(msg2Handler);
    }

    public final void applyChatBackground() {
        new ChatBackgroundTask(chatListContainer, this).applyBackgroundPath(ChatBackgroundHelper.backgroundPath);
    }
}
