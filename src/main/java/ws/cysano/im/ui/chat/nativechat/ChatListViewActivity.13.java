package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Message;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.analytics.Analytics;
import app.core3.ChatGroupCallback;
import call.alert.CallPlusManager;
import app.chat.list.ChatListAdapter;
import app.chatnumber.ChatNumberPromo;
import app.core2.AppSession;
import app.data.NumberInfo;
import app.dialog2.MessageDialog;
import messagelist.ChatGroupMessageList;
import app.permission.PermissionCallback;
import app.premium.FeatureGate;
import app.profile.UserProfile;
import app.secretary.SecretaryAlarms;
import app.chat.support.PromptHelper;
import app.chat.timers.ChatRefreshTimerTask;
import app.chat.toolbar.ButtonStyler;
import app.chat.toolbar.ChatEmojiPanel;
import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.chat.BriveToDialogs;
import app.voicemail.VoicePlayer;
import ws.cysano.im.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.gift.GiftChooseActivity;
import ws.cysano.im.ui.group.GroupAddFriendToMixChatGroupActivity;
import ws.cysano.im.ui.group.GroupDetailActivity;
import ws.cysano.im.ui.notification_set.CircleNotifyActivity;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.others.help.FriendTipsTricksActivity;
import ws.cysano.im.ui.others.help.PhoneNumberTipsTricksActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatBottomBtnRelativelayout;

/**
 * Chat screen for one conversation. It routes every click through one id switch, and the chat type
 * decides which checks apply: 0 is one-to-one, 3 a circle, 9 an exchange number and 10 a virtual
 * number.
 */
public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {
    public static final String TAG;

    /**
     * These types are for callPlusView, and not for real message types
     */
    public static final Integer MSG_TYPE_TEXT;
    public static final Integer MSG_TYPE_IMAGE;
    public static final Integer MSG_TYPE_AUDIO;

    public AppSession accountManager;
    public int expiredTime;
    public String contactName;
    public int lockLevel;
    public StickerRelativeLayout stickerLayout;                    /* Emoticon package */
    public Intent intent;
    public RelativeLayout attachPanelLayout;
    public ScaleGestureDetector scaleGestureDetector;
    public String targetId;
    public int keyboardHeight;
    public ChatEditText inputEditText;
    public long contactId;
    public RelativeLayout rootLayout;
    public Button sendButton;
    public int chatType;
    public XListView listView;
    public long groupOwnerId;
    public long userId;
    public ChatListAdapter chatAdapter;
    public NumberInfo numberInfo;
    public ChatBottomBtnRelativelayout bottomButtonLayout;
    public ImageView avatarImage2;
    public Button leftButton;
    //Prohibit typing operations
    public boolean isInputDisabled;
    public Button rightButton;
    public TextView titleView;
    public int chatFlags;
    public Friend friend;
    public ChatGroupMessageList messageList;                                    /* Chat data */
    /**
     * Holds the currently selected messages, keyed by message id, as taken from the adapter.
     */
    public ConcurrentHashMap pendingMessages;
    public TextView chatTitleView2;
    public RelativeLayout emptyLayout;
    public TextView countView2;
    public TextView emptyHintTextView;
    public RelativeLayout footerLayout;
    public long briveToId; //Virtual number ID
    public LinearLayout bottomLayout;
    public String[] lockLevelAndTypeArray;
    public UserProfile chatBlockChecker;
    public PhoneBean phoneBean;//Virtual number information
    public ChatKeyMessenger appPreferenceHelper;
    public RelativeLayout callLayout;
    public ChatGroup chatGroup;
    public String contentText;
    public int accountId;
    public long callPlusId;
    /**
     * Number of messages loaded per page.
     */
    public int pageSize = 10;
    public PopupWindow popwindow = null;
    public ChatRefreshTimerTask downloadTask = null;
    public LoadingDialog loadingDialog = null;
    public boolean autoScroll = true;
    public boolean hasAction = false; //Return to the interface from the forwarding interface or message settings
    public boolean isSort = true;
    public ChatEmojiPanel chatInputHandler = new ChatEmojiPanel(this);
    public VoicePlayer dialogHelper = null;
    public ChatNumberPromo audioPlayerHelper = new ChatNumberPromo(this);
    public String operatorId = "";
    public boolean isCallPlan = true;
    public boolean isHaveMore = true;
    public boolean isEditMode = false;
    public String searchMsg = "";

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat_text_switch_msg_btn) {
            attachPanelLayout.setVisibility(View.VISIBLE);
            stickerLayout.setVisibility(View.GONE);
            if (null != chatInputHandler) {
                chatInputHandler.updateTabTheme(true);
            }

        } else if (id == R.id.chat_add_sticker_bn) {
            initStickerView();

        } else if (id == R.id.btn_emotion_in_dialog) {
            // No action for this button

        } else if (id == R.id.chat_msg_input_layout) {
            hideFunctionPanels();
            resetInputLayout(rootLayout);

        } else if (id == R.id.chat_btn_switch_voice_msg && !isEditMode && !isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {

            // The button's tag picks its current role. IMAGE starts walkie-talkie only after the
            // network check passes, AUDIO sends the typed text, and TEXT goes back to the
            // keyboard.
            if ((Integer) v.getTag() == MSG_TYPE_IMAGE) {
                hideSoftKeyboard(this, inputEditText);
                boolean isnetavaiable = PromptHelper.checkAndPrompt(this);
                if (!isnetavaiable) {
                    CMTracer.info("ChatListViewActivity", "press microphone button, abort with network failure!");
                    return;
                }
                startWalkieTalkie();
            } else if ((Integer) v.getTag() == MSG_TYPE_AUDIO) {
                sendTextMessage();
            } else if ((Integer) v.getTag() == MSG_TYPE_TEXT) {
                hideSoftKeyboard(this, inputEditText);
                resetInputLayout(rootLayout);
                showSoftKeyboard();
            }

        } else if (id == R.id.chat_text_back_msg_btn) {
            handleBackPress();

        } else if (id == R.id.chat_btn_set_lock_level_msg && !isEditMode && !isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {
            hideSoftKeyboard(this, inputEditText);

            // In the ExCmn build, users without premium get the logout dialog and never reach the
            // lock chooser.
            if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                DialogUtils.showLogoutDialog(this);
                return;
            }

            // Chat type 9 cannot change its lock level. It only shows an explanatory dialog.
            if (9 == chatType) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.exchange_physical_number_message_detail_title);
                dialog.showMessageText(getString(R.string.exchange_number_lock_level_hint));
                dialog.setExtraButton(R.string.exchange_i_know_button_text, null);
                dialog.show();
            } else {
                intent = new Intent(this, ChatChooseLockActivity.class);
                intent.putExtra("lockLevel", lockLevel);
                intent.putExtra("lockTimeChoose", expiredTime);
                intent.putExtra("synDelete", chatGroup.synchronizedDelete);
                intent.putExtra("chatGroupId", chatGroup.id);
                // Request code 22 identifies the result that comes back from the lock chooser.
                startActivityForResult(intent, 22);
                Analytics.logEvent("message", "chat_secret_level_click");
            }
        } else if (id == R.id.chat_btn_switch_emotion_or_msg_msg && !isEditMode && !isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {

            hideSoftKeyboard(this, inputEditText);

            // For chat type 10, a missing phoneBean shows the out-of-use dialog. A failed
            // call-plan check shows the number chooser instead. In either case the panel is not
            // opened.
            if (10 == chatType) {

                if (null == phoneBean) {
                    BriveToDialogs.showOutOfUseDialog(accountId, String.valueOf(groupOwnerId), "", this, targetId, BriveToDialogs.fromMsgSource);
                    return;
                }

                if (!checkBriveToCallplan()) {
                    if (null != phoneBean) {
                        BriveToDialogs.showNumberChooser(accountId, phoneBean, targetId, "", ChatListViewActivity.this);
                    }
                    return;
                }
            }

            if ((Integer) v.getTag() == MSG_TYPE_IMAGE) {

                Analytics.logEvent("message", "chat_click_file_plus");
                /* Click the + button in Chat and prompt the function button set dialog box */
                ButtonStyler.restoreButtonPairAlt(rightButton, sendButton, inputEditText, chatType, this);
                // Handler message 40 serves both panels. arg1 is 1 for the plus panel here and 2
                // for the sticker panel below, and both are posted 50 ms after the keyboard is
                // hidden.
                Message message = messageHandler.obtainMessage();
                message.what = 40;
                message.arg1 = 1;
                messageHandler.sendMessageDelayed(message, 50L);

                ButtonStyler.applyPrimaryStyle(leftButton, false, this);

            } else {
                resetInputLayout(rootLayout);
                showSoftKeyboard();
                ButtonStyler.applyPrimaryStyle(leftButton, true, this);
            }

        } else if (id == R.id.chat_emoji_show_msg_btn && !isEditMode && !isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {

            hideSoftKeyboard(this, inputEditText);

            if (10 == chatType && !checkBriveToCallplan()) {
                if (null != phoneBean) {
                    BriveToDialogs.showNumberChooser(accountId, phoneBean, targetId, "", ChatListViewActivity.this);
                }
            } else if ((Integer) v.getTag() == MSG_TYPE_IMAGE) {

                Analytics.logEvent("message", "chat_select_emotion");
                /* Click on the smile face button in the chat interface, and select the sticker, the ordinary box */
                ButtonStyler.restoreButtonPair(leftButton, sendButton, inputEditText, chatType, this);
                Message message = messageHandler.obtainMessage();
                message.what = 40;
                message.arg1 = 2;
                messageHandler.sendMessageDelayed(message, 50L);

                ButtonStyler.applySecondaryStyle(rightButton, false, this);
                if (null != chatInputHandler) {
                    chatInputHandler.updateTabTheme(true);
                }

            } else {
                resetInputLayout(rootLayout);
                showSoftKeyboard();
                ButtonStyler.applySecondaryStyle(rightButton, true, this);
            }

        } else if (id == R.id.chat_set_top_message_msg_btn
                || id == R.id.ib_chatlist_bottom6_top) {
            /* Put chat on top msg*/
            resetInputLayout(rootLayout);
            // The order of the checks decides the outcome. Premium always pins. An expired trial
            // shows the upgrade hint even if isInTrial also reports true. A trial in progress
            // pins, and anything else shows the hint.
            boolean trialExpired = FeatureGate.isTrialExpired();
            boolean inTrial = FeatureGate.isInTrial();
            if (FeatureGate.hasPremiumFeatures()) {
                setChatOnTop();
            } else if (trialExpired) {
                showUpgradeHint();
            } else if (inTrial) {
                setChatOnTop();
            } else {
                showUpgradeHint();
            }

        } else if (id == R.id.chat_text_search_msg_btn) {
            /* Search the keywords in the chat interface button to jump to the search box */
            openSearchBar();

        } else if (id == R.id.chat_video_call_msg_btn) {
            onVideoButtonClick();

        } else if (id == R.id.chat_text_rp_phy_number_btn) {
            resetInputLayout(rootLayout);
            // Without a target id there is nobody to send a gift to, so the click is ignored. The
            // local intent here hides the intent field.
            if (StringHelper.isEmpty(targetId)) {
                return;
            }

            Intent intent = new Intent(ChatListViewActivity.this, GiftChooseActivity.class);
            intent.putExtra("receiver_user_id", targetId);
            startActivity(intent);
            Analytics.logEvent("message", "chat_select_gift");
        /* Choose photos for chat interface */
        } else if (id == R.id.slide_menu_photo_select_layout) {
            // The call-plan and trial checks apply only to virtual-number chats. Other chats go
            // straight to the permission request.
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                if (10 == chatType) {
                    if (!checkBriveToCallplan()) {
                        return;
                    }

                    // ensureFeatureAllowed(1) is asked only after the call-plan check has passed.
                    if (!ensureFeatureAllowed(1)) {
                        CMTracer.info("ChatListViewActivity", "trial restrict send");
                        return;
                    }
                }

                // The photo picker opens only on grant. On denial the click simply ends.
                DialogUtils.checkNotificationPermission(this, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        ChatListViewActivity.choosePhoto(ChatListViewActivity.this);
                    }

                    @Override
                    public void onDenied() {
                        //do nothing
                    }
                }, 1);
            }

        } else if (id == R.id.slide_menu_take_photo_layout) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                DialogUtils.checkPermissionWithMessage(this, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // The take-photo entry calls onContactClick when the permission is
                        // granted.
                        ChatListViewActivity.onContactClick(ChatListViewActivity.this);
                    }

                    @Override
                    public void onDenied() {
                        //do nothing
                    }
                }, 4);
            }

        } else if (id == R.id.slide_menu_note_layout) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                // In the ExCmn build without premium, notes, documents and sounds all show the
                // action dialog instead of opening.
                if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showActionDialog(this);
                    return;
                }
                chooseNote();
            }

        } else if (id == R.id.slide_menu_document_layout) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showActionDialog(this);
                    return;
                }
                chooseDocument();
            }
        } else if (id == R.id.slide_menu_sound_select_layout) {  // choose sound
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showActionDialog(this);
                    return;
                }
                onAudioButtonClick();
            }

        } else if (id == R.id.chat_text_add_friend_btn
                || id == R.id.tv_chat_list_add_friend) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.add_friend_dialog_title);
                dialog.showMessage(R.string.add_friend_dialog_content);
                dialog.setPositiveButton(R.string.exchange_i_know_button_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatListViewActivity.confirmAddFriend(ChatListViewActivity.this);
                    }
                });
                dialog.setNegativeButton(R.string.cancel_btn_text, null);
                dialog.show();
            }

        } else if (id == R.id.forward_text_forward_msg_btn) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                // A virtual-number chat without a valid call plan cannot forward. The chooser is
                // shown only when phoneBean exists, and the method returns either way.
                if (10 == chatType && !checkBriveToCallplan()) {
                    if (null != phoneBean) {
                        BriveToDialogs.showNumberChooser(accountId, phoneBean, targetId, "", ChatListViewActivity.this);
                    }
                    return;
                }

                intent = new Intent(ChatListViewActivity.this, ChooseFriendActivity.class);
                intent.putExtra("groupType", chatType);
                intent.putExtra("chatGroupId", chatFlags);
                intent.putExtra("groupId", targetId);
                intent.putExtra("groupName", contentText);
                intent.putExtra("from", "ChatListViewActivity");
                intent.putExtra("id", targetId);
                intent.putExtra("senderPart", true);
                pendingMessages = chatAdapter.getSelectedMap();
                Set<Long> keySet = pendingMessages.keySet();
                ArrayList<ChatGroupMessage> msgList = new ArrayList<ChatGroupMessage>();
                // Stays true only while every forwarded message is a text or event message
                boolean isNeedContactsInForwardView = true;
                for (Long k : keySet) {
                    // A key can map to null by the time it is read, because the map is concurrent.
                    // Null entries are skipped by the check below.
                    ChatGroupMessage msg = (ChatGroupMessage) pendingMessages.get(k);

                    if (null != msg) {
                        // Own messages except types 61 and 6, and received lock level 3 messages except the listed types and remote deletes
                        if (!((msg.isSelf == 1 && 61 != msg.messageType && 6 != msg.messageType)
                                || (msg.isSelf == 0 && 3 == msg.lockLevel && 17 != msg.messageType && 61 != msg.messageType
                                && 10 != msg.isDeleteFromRemote && 11 != msg.isDeleteFromRemote && 104 != msg.messageType
                                && 6 != msg.messageType && 102 != msg.messageType))) {
                            continue;
                        }

                        // This writes the current chat's lock level and timer onto the message
                        // objects taken from the selection map, not onto copies. The lock time is
                        // stored as a string, so an expiredTime of 5 becomes "5".
                        msg.lockLevel = lockLevel;
                        msg.lockTime = "" + expiredTime;
                        msgList.add(msg);
                        // Any forwarded type other than 0 or 100 clears the flag. With an empty
                        // selection the flag stays true and an empty list is still sent.
                        if (msg.messageType != 0 && msg.messageType != 100) {
                            isNeedContactsInForwardView = false;
                        }
                    }
                }
                intent.putExtra("isNeedContactsInForwardView", isNeedContactsInForwardView);
                intent.putExtra("msgList", msgList);
                startActivity(intent);
                hasAction = true;
                // The selection is replaced only after the forward screen has been started.
                // Returning to this screen then starts with nothing selected, and hasAction marks
                // that return.
                chatAdapter.setSelectedMap(new ConcurrentHashMap<Long, ChatGroupMessage>());
            }

        } else if (id == R.id.forward_text_back_btn) {
            // restore the XListView to its original state and uncheck the select all button
            listView.setOnItemClickListener(null);
            chatAdapter.setAllSelected(false);
            chatAdapter.setSelectMode(false);
            chatAdapter.notifyDataSetChanged();
            // Handler messages 2 and 8 are sent in this order after select mode ends.
            Message message1 = new Message();
            message1.what = 2;
            messageHandler.sendMessage(message1);

            Message message2 = new Message();
            message2.what = 8;
            messageHandler.sendMessage(message2);
            chatAdapter.setSelectedMap(new ConcurrentHashMap<Long, ChatGroupMessage>());

        } else if (id == R.id.forward_text_select_all_or_invert_msg_btn) {
            // Here autoScroll acts as the select-all toggle: true selects every message, false
            // clears the selection. Entering select mode with an empty list sets it to false, so
            // this button then clears the selection.
            if (autoScroll) {
                chatAdapter.setAllSelected(true);
                // The map is reset first and then read back from the adapter, so the loop fills
                // whatever map the adapter now reports. Messages that share an id collapse into
                // one entry.
                chatAdapter.setSelectedMap(new ConcurrentHashMap<Long, ChatGroupMessage>());
                pendingMessages = chatAdapter.getSelectedMap();
                for (Object item : messageList) {
                    ChatGroupMessage msg = (ChatGroupMessage) item;
                    pendingMessages.put(msg.id, msg);
                }
                chatAdapter.notifyDataSetChanged();

            } else {
                chatAdapter.setAllSelected(false);
                chatAdapter.setSelectedMap(new ConcurrentHashMap<Long, ChatGroupMessage>());
                chatAdapter.notifyDataSetChanged();
            }
            Message message = new Message();
            message.what = 9;
            messageHandler.sendMessage(message);

        } else if (id == R.id.slide_menu_chatfriend_info) {
            /* From the slide here display Friends information */
            setLeftPanelVisible(false);
            intent = new Intent(ChatListViewActivity.this, FriendDetailsActivity.class);
            intent.putExtra("friendUserId", contactId);
            startActivityForResult(intent, 23);
            Analytics.logEvent("message", "chat_menu_friendInfo");
        } else if (id == R.id.slide_menu_chat_list_add_friend_to_black_group) {
            setLeftPanelVisible(false);
            if (null != friend) {
                intent = new Intent(this, GroupAddFriendToMixChatGroupActivity.class);
                intent.putExtra("friend", friend);
                startActivity(intent);
            }
        } else if (id == R.id.slide_menu_chat_list_add_friend) {
            /* Put unlisted friends into contact, click on this interface */
            setLeftPanelVisible(false);
            if (!StringHelper.isEmpty(targetId)) {
                intent = new Intent(ChatListViewActivity.this, AddContactsActivity.class);
                intent.putExtra("Contacts", false);
                intent.putExtra("number", targetId);
                startActivityForResult(intent, 24);
            }

        } else if (id == R.id.slide_menu_phy_number_info) {
            setLeftPanelVisible(false);
            if (null != phoneBean) {
                // phoneBean state 4 opens the number manager instead of that number's details. A
                // missing phoneBean opens the manager as well.
                if (4 == phoneBean.state) {
                    intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                    startActivity(intent);

                } else {
                    intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
                    intent.putExtra("phone_number", phoneBean.phoneNumber);
                    startActivity(intent);
                }

            } else {
                intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                startActivity(intent);
            }
            Analytics.logEvent("message", "chat_menu_phone_package");
        } else if (id == R.id.slide_menu_call_layout) {
            /* Calling */
            setLeftPanelVisible(false);

            /* Call */
            switch (chatType) {
                case 0:
                    CallPlusManager.getInstance();
                    CallPlusManager.setFriend(friend);

                    // The VoIP call starts only when the session is idle and a friend is known. A
                    // null friend gets the "already calling" dialog as well.
                    if (accountManager.idle && null != friend) {
                        PhoneSmsUtil.startVoipCall(this, friend, friend.getName());
                    } else {
                        MessageDialog messageDialog = new MessageDialog(this);
                        messageDialog.setTitle(R.string.callplus_is_calling_dialog_title);
                        messageDialog.showMessage(R.string.callplus_is_calling_dialog_content);
                        messageDialog.setExtraButton(R.string.exchange_i_know_button_text, null);
                        messageDialog.show();
                    }
                    break;

                case 10:
                    // When the login alert is shown, the method returns before the chat_menu_call
                    // event is logged.
                    if (PhoneUtils.showLoginRequiredAlert(this)) {
                        return;
                    }

                    startPrivateCall();
                    break;

                // Every other chat type is treated as a group here. Its contactId is sent as
                // circleId.
                default:
                    intent = new Intent(ChatListViewActivity.this, GroupDetailActivity.class);
                    intent.putExtra("circleId", contactId);
                    intent.putExtra("from", "chat");
                    startActivityForResult(intent, 18);
                    break;

            }

            Analytics.logEvent("message", "chat_menu_call");

        } else if (id == R.id.slide_menu_chat_mutiply_delect) { //Chat multi-select delete
            /* Multi-select delete */
            setLeftPanelVisible(false);
            resetInputLayout(rootLayout);
            // Pressing this again while already in select mode does nothing.
            if (!chatAdapter.isSelectMode()) {
                listView.setOnItemClickListener(selectItemListener);
                chatAdapter.setAllSelected(false);
                chatAdapter.setSelectMode(true);
                chatAdapter.notifyDataSetChanged();
                if (messageList.size() == 0) {
                    autoScroll = false;
                }
                Message message = new Message();
                // Handler message 1 is sent once select mode is on.
                message.what = 1;
                messageHandler.sendMessage(message);
                Analytics.logEvent("message", "chat_menu_edit");
            }

        } else if (id == R.id.slide_menu_chat_mutiply_forward) {
            /* Message settings */
            setLeftPanelVisible(false);
            intent = new Intent(this, MessageSettingsActivity.class);
            Set<Long> ids = new HashSet<Long>();

            // One-to-one chats (0) and virtual-number chats (10) pass the single targetId. Only
            // type 10 also passes the owner id.
            if (0 == chatType || 10 == chatType) {
                intent.putExtra("id", targetId);
                intent.putExtra("senderPart", true);
                if (10 == chatType) {
                    intent.putExtra("chatGroupOwnerId", groupOwnerId);
                }

            } else {
                // Current user is group leader
                if (userId == groupOwnerId) {
                    intent.putExtra("id", targetId);
                    intent.putExtra("senderPart", true);
                /* The current user is not the group leader: collect the senders and the leader */
                } else {
                    // Non-owners pass the ids of everyone who sent a received message, plus the
                    // owner, as an Object array instead of a single id. Each kexinId must parse as
                    // a long, or Long.parseLong throws out of onClick.
                    for (Object item : messageList) {
                        ChatGroupMessage msg = (ChatGroupMessage) item;
                        if (msg.isSelf == 0) {
                            ids.add(Long.parseLong(msg.kexinId));
                        }
                    }
                    if (!ids.contains(groupOwnerId)) {
                        ids.add(groupOwnerId);
                    }
                    intent.putExtra("senderPart", false);
                    intent.putExtra("id", ids.toArray());
                }
            }

            intent.putExtra("groupType", chatType);
            intent.putExtra("chatGroupId", chatFlags);
            startActivityForResult(intent, 17);
            Analytics.logEvent("message", "chat_menu_setting");

        } else if (id == R.id.slide_menu_chat_notify) {
            /* Chat interface notifications */
            setLeftPanelVisible(false);

            // Notification settings open only for chat types 0 and 3. Other types just log the
            // event.
            if (0 == chatType) {
                if (null == friend) {
                    return;
                }
                intent = new Intent();
                intent.putExtra("KID", friend.kID);
                intent.setClass(this, FriendNotifyActivity.class);
                /* Notice reference interface */
                startActivity(intent);
            } else if (3 == chatType) {
                intent = new Intent(this, CircleNotifyActivity.class);
                intent.putExtra("CID", contactId);
                /* Into the Circle notification interface */
                startActivity(intent);
            }
            Analytics.logEvent("message", "chat_menu_notification");

        } else if (id == R.id.slide_menu_add_black) {
            // The premium check runs before the side panel is closed, so without premium the panel
            // stays open behind the hint.
            if (!FeatureGate.hasPremiumFeatures()) {
                showPremiumHint();
                return;
            }

            setLeftPanelVisible(false);
            // The numbers are refreshed and the event is logged only when the network check
            // passes.
            if (PromptHelper.checkAndPrompt(this)) {
                audioPlayerHelper.refreshNumbers(accountId);
                Analytics.logEvent("message", "chat_menu_phone_black");
            }

        } else if (id == R.id.slide_menu_features) {

            if (10 == chatType) {
                intent = new Intent(this, PhoneNumberTipsTricksActivity.class);
                // The virtual number id is passed as a string, e.g. 42 becomes "42".
                intent.putExtra("phone_number", briveToId + "");
                startActivityForResult(intent, 21);
            } else {
                intent = new Intent(this, FriendTipsTricksActivity.class);
                startActivityForResult(intent, 20);
            }

            Analytics.logEvent("message", "chat_menu_help");
        } else if (id == R.id.slide_menu_chat_search) {
            setLeftPanelVisible(false);
            if (chatGroup != null) {
                intent = new Intent(this, ChatRecordSearchActivity.class);
                intent.putExtra("cg", chatGroup);
                intent.putExtra("name", searchMsg);
                startActivity(intent);
                Analytics.logEvent("message", "chat_menu_chatRecord");
            }

        } else if (id == R.id.chat_secret_level_none_msg_btn) {
            /* Chat lock level, no lock */
            showSoftKeyboard();
            // Each lock choice sets a pair of values: none is 0/0, yanzheng is 1 with expiredTime
            // 5, bp is 2/0 and yz is 3/0. All of them take entry 0 of lockLevelAndTypeArray as
            // contactName.
            avatarImage2.setImageResource(R.drawable.btn_chat_none);
            lockLevel = 0;
            expiredTime = 0;
            contactName = lockLevelAndTypeArray[0];
            hideSelectionPopup();
            SecretaryAlarms.markLockLevelChanged(this);

        } else if (id == R.id.chat_yz_action_layout) {
            showSoftKeyboard();
            avatarImage2.setImageResource(R.drawable.btn_chat_yz);
            // The popup is dismissed only if it exists and is showing, so pressing this with no
            // popup is harmless.
            if (null != popwindow && popwindow.isShowing()) {
                popwindow.dismiss();
            }
            lockLevel = 3;
            expiredTime = 0;
            contactName = lockLevelAndTypeArray[0];
            SecretaryAlarms.markLockLevelChanged(this);

        } else if (id == R.id.chat_secret_level_yanzheng_msg_btn) {
            /* Chat interface lock setting, select the verification code button */
            showSoftKeyboard();
            avatarImage2.setImageResource(R.drawable.btn_chat_private);
            lockLevel = 1;
            expiredTime = 5;
            contactName = lockLevelAndTypeArray[0];
            hideSelectionPopup();

        } else if (id == R.id.chat_blueprint_action_layout) {
            /* Toggle the lock level popup */
            togglePopup();

        } else if (id == R.id.chat_bp_action_layout) {
            /* Chat interface lock setting selected blueprint button */
            showSoftKeyboard();
            avatarImage2.setImageResource(R.drawable.btn_chat_pass);
            if (null != popwindow && popwindow.isShowing()) {
                popwindow.dismiss();
            }
            lockLevel = 2;
            expiredTime = 0;
            contactName = lockLevelAndTypeArray[0];
            SecretaryAlarms.markLockLevelChanged(this);
        } else if (id == R.id.find_all_layout2_txt || id == R.id.find_all_layout2_img) {
            /* Click top row */
            hideSoftKeyboard(this, inputEditText);
            Analytics.logEvent("message", "chat_click_slide_menu");
            if (10 == chatType) {
                // In a virtual-number chat, neither the refresh timer nor the call-plan refresh
                // starts during a call.
                if (!AppSession.getInstance().getImageCache().isInCall()) {
                    startRefreshTimer();
                    refreshCallPlan();
                } else {
                    CMTracer.info(TAG, "click top right btn failed.in Calling status");
                }
            } else if (!isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {
                startRefreshTimer();
            }
        } else if (id == R.id.chat_file_bn_int) {
            // No action for this button
        } else if (id == R.id.chat_learn_more_btn) {
            if (null != popwindow && popwindow.isShowing()) {
                popwindow.dismiss();
            }
            intent = new Intent(this, ChatLockIllustrateActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_lock_tip_got_it) {
            if (null != popwindow && popwindow.isShowing()) {
                popwindow.dismiss();
            }
            intent = new Intent(this, FriendTipsTricksActivity.class);
            startActivityForResult(intent, 20);
            // The hint is marked as shown and the notice hidden both here and on dismiss, so the
            // tip does not return after either button.
            markLockHintShown();
            setNoticeVisible(false);
            Analytics.logEvent("message", "chat_learn_tip_enter");
        } else if (id == R.id.btn_lock_tip_dismiss) {
            markLockHintShown();
            setNoticeVisible(false);
            Analytics.logEvent("message", "chat_learn_tip_closed");
        } else if (id == R.id.im_call_plan_action_layout) {
            // Tag 0 hides the call layout only when checkPhoneCallPlan returns true. Tag 1 always
            // hides it. Any other tag does nothing.
            int btnType = (Integer) v.getTag();
            if (btnType == 0) { // show dialog
                if (checkPhoneCallPlan()) {
                    callLayout.setVisibility(View.GONE);
                    return;
                }
            } else if (btnType == 1) {  // show callplan layout
                callLayout.setVisibility(View.GONE);
                return;
            }

        } else if (id == R.id.btn_refill_call_plan) {
            refillPhoneCredit();

        }
    }


    /**
     * Each run posts handler message 11 and then schedules itself again 60 s later. The chain
     * continues until this Runnable is removed from messageHandler's queue, and posting it a
     * second time starts a second, parallel chain.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendHeartbeatMessage();
            messageHandler.postDelayed(this, 60000L);
        }

        public void sendHeartbeatMessage() {
            messageHandler.sendEmptyMessage(11);
        }
    };

}
