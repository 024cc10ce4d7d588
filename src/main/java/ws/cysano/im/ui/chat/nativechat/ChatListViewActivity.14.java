package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import k0.k0_2;

import app.chat.view.AudioRouteHelper;
import app.chat2.CallDurationTimer;
import app.db2.ChatGroupMessageTable;
import app.walkie.WalkieTalkieManager;
import app.chat3.SendMsgUtil;
import app.core3.ChatGroupCallback;
import app.chat4.ChatFileRenameDialog;
import n6.ChatGroupMessageList;
import app.alerts.CloudAlertManager;
import q8.ImageLoader;
import app.chat.support.ChatBackgroundHelper;
import app.chat.support.ScreenAdapter;
import app.chat.toolbar.ChatEmojiPanel;
import app.chat.toolbar.ChatLayoutHelper;
import app.premium.FeatureGate;
import app.util.DialogUtils;
import app.util.PackageUtil;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.broadcast.ChatListViewActivityBroadcastReceiver;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import app.voicemail.VoicePlayer;
import app.resources.ArrayIds;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import chatmessages.ChatGroupMigrator;

/**
 * Screen that lists the messages of one chat group and hosts the long-press menus for them. The
 * activity is its own click, touch, item-click, gesture and list-refresh listener, and it also
 * receives group callbacks.
 */
public class ChatListViewActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener, GestureDetector.OnGestureListener,
        XListView.IXListViewListener, ChatGroupCallback {
    public static final String TAG;
    public static final String EXTRA_KEY;

    public CallDurationTimer chatHelper;

    // ===== 监听器 =====
    public ChatListViewActivityBroadcastReceiver broadcastReceiver;

    public GestureDetector gestureDetector;

    public AlertDialog alertDialog;

    public String contentText;

    public long chatGroupId;

    public RelativeLayout rootLayout;

    public int chatType;

    public TextView floatingSubtitle;

    public XListView listView;

    public long groupOwnerId;

    public long currentUserId;

    public View rootView;

    public View.OnLayoutChangeListener layoutChangeListener;

    public ServiceConnection serviceConnection;

    public RelativeLayout bottomLayout;

    public ChatGroupMessage currentGroupMessage;

    public ChatListViewRelativelayout chatListContainer;

    public MyClientInstCallback clientCallback;

    public ISessionCallback sessionCallback;

    public Button leftButton;

    public boolean inputDisabled;

    public String imagePath;
    public String filePath;
    public String audioPath;
    public String playingPath;
    public String extraText;

    public ChatGroupMessageList messageList;

    public ConcurrentHashMap pendingMessages;

    public RelativeLayout emptyLayout;

    public RelativeLayout albumShareLayout;

    public RelativeLayout cameraLayout;

    public RelativeLayout footerLayout;

    public ImageView imageView;

    public RelativeLayout emojiBarLayout;

    public ChatGroup chatGroup;

    public String groupName;

    public int accountId;

    /**
     * Count of messages shown. It starts at 10, and every delete from a long-press menu lowers it
     * by one, so two deletes leave 8.
     */
    public int pageSize2 = 10;

    public boolean autoScroll = true;

    public int selectedIndex = -1;

    public ChatEmojiPanel chatInputHandler = new ChatEmojiPanel(this);

    public VoicePlayer dialogHelper = null;

    /**
     * Passed as is to the rename dialog in dialogs 11, 12 and 13.
     */
    public String searchText = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // listView is read before anything else, so it must already be set when the configuration
        // changes.
        Log.i(TAG, "onConfigurationChanged start time = " + new Date().getTime() + " chatListView.getLastVisiblePosition()=" + listView.getLastVisiblePosition());
        super.onConfigurationChanged(newConfig);
        // Stores the orientation constant, not a width. onCreate does the same, so both paths see
        // the current orientation.
        ChatBackgroundHelper.minWidth = getResources().getConfiguration().orientation;
        ChatLayoutHelper.applyLayoutForOrientation(emptyLayout, cameraLayout, footerLayout, ChatListViewActivity.this);
        initChatContent();
        updateMemberCount();
        initTalkView();
        resetInputLayout(rootLayout);
        // When rootLayout is null, the recording layout is not re-anchored, and the keyboard
        // height and layout-ready flag keep their old values.
        if (rootLayout != null) {
            // Deferred to the UI queue so it runs after the layout work done above in this
            // callback has been applied.
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getRecordingLayout(ChatListViewActivity.this).getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.bottomMargin = getBottomMargin(ChatListViewActivity.this);
                        getRecordingLayout(ChatListViewActivity.this).setLayoutParams(layoutParams);
                    }
                    // After a rotation the keyboard height goes back to 0 and the layout-ready
                    // flag to false.
                    setKeyboardHeight(ChatListViewActivity.this, 0);
                    setLayoutReady(ChatListViewActivity.this, false);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(() -> refreshView());
        // Must come before setContentView, since Android throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.chatListLayout);

        // Same orientation value as in onConfigurationChanged.
        ChatBackgroundHelper.minWidth = getResources().getConfiguration().orientation;
        AudioRouteHelper.refreshWiredHeadset(this);
        initExtras();
        initFloatingSubtitle();
        // Stop here if the setup steps above already called finish(), so no background, layout or
        // audio state is touched for a closing screen.
        if (this.isFinishing()) return;

        applyChatBackground();
        ChatLayoutHelper.applyLayoutForOrientation(emptyLayout, cameraLayout, footerLayout, ChatListViewActivity.this);
        ScreenAdapter.initScale(this);

        // Only chat type 9 runs the group migration on open.
        if (9 == chatType) {
            ChatGroupMigrator.migrate();
        }

        AudioRouteHelper.saveAudioState(this);

        CloudAlertManager.getInstance().showNotificationAlertIfDue(this);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // args must not be null. A missing "msgId" reads as 0, and it is boxed here into a Long
        // that later becomes Message.obj for a resend.
        final Long msgId = args.getLong("msgId");
        final String msgText = args.getString("msg");
        // This is null if "cgm" was not put in the bundle, yet the delete, rename and edit
        // branches dereference it.
        final ChatGroupMessage groupMessage = (ChatGroupMessage) args.getSerializable("cgm");
        // Every case builds, shows and stores its dialog in alertDialog here. The value returned
        // at the end is the base class result.
        switch (id) {
            case 3: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View dialogView = factory.inflate(ResourceIdsGroupG.dialogContentLayout, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(ResourceIds3.dialogTitle);
                builder.setView(dialogView);
                builder.setPositiveButton(ResourceIds3.confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLocationMapFetcher(ChatListViewActivity.this).start();
                    }
                });
                builder.setNegativeButton(ResourceIds3.cancelText, null);
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 4: {
                int idArray = ArrayIds.copyDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0为复制到剪贴板，1为删除消息
                                if (9 != chatType && 10 != chatType) {
                                    if (which == 0) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(msgText);
                                    } else if (which == 1) {
                                        markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                        ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);
                                        // Keeps the shown count in step with the removed row
                                        // before the handler is signalled with what 11. Every
                                        // delete branch below does the same.
                                        pageSize2--;
                                        messageHandler.sendEmptyMessage(11);
                                    }
                                } else {
                                    if (which == 0) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(msgText);
                                    } else if (which == 1) {
                                        ChatGroupMessageTable.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
                                        pageSize2--;
                                        messageHandler.sendEmptyMessage(11);
                                    }
                                }
                            }
                        }).show();
                break;
            }
            case 5: {
                int idArray = ArrayIds.copyResendDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0为复制到剪贴板
                                // 1为重新发送
                                // 2为删除消息
                                if (which == 0) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(msgText);
                                } else if (which == 1) {
                                    // A resend is requested through the handler with what 3 and
                                    // the message id in obj. Dialogs 8, 13 and 14 do the same.
                                    Message message = messageHandler.obtainMessage();
                                    message.obj = msgId;
                                    message.what = 3;
                                    messageHandler.sendMessage(message);
                                } else if (which == 2) {
                                    // Sent messages are deleted for the other side too: a one-id
                                    // delete request goes out before the local row is removed.
                                    List<Long> msgIds = new ArrayList<Long>();
                                    msgIds.add(msgId);
                                    SendMsgUtil.sendSenderDeleteMsg(chatGroupId, msgIds, chatType);
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);
                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        }).show();
                break;
            }
            case 6: {
                int idArray = ArrayIds.deleteItems;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setItems(idArray,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // Only the first item acts; any other index closes the
                                        // menu without change.
                                        if (arg1 != 0) {
                                            return;
                                        }
                                        // In types other than 9 and 10, received messages are
                                        // deleted locally and also on the server, unless
                                        // isDeleteFromRemote is 10 or 11. Types 9 and 10 instead
                                        // delete by id and remove the message's compressed files.
                                        if (9 != chatType && 10 != chatType) {
                                            markReceivedMessageDeleting(ChatListViewActivity.this, groupMessage);
                                            ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);
                                            int isDeleteFromRemote = groupMessage.isDeleteFromRemote;
                                            if (10 != isDeleteFromRemote && 11 != isDeleteFromRemote) {
                                                // parseLong throws NumberFormatException if kexinId
                                                // is null or not a decimal number. That would stop
                                                // this handler after the local delete has already
                                                // run, skipping the count update and refresh.
                                                SendMsgUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId),
                                                        groupMessage.jucoreMsgId); // 发送删除消息的服务器请求
                                            }
                                        } else {
                                            ChatGroupMessageTable.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
                                            ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
                                        }
                                        // Runs for both branches, after the row is gone.
                                        openMessageAction(ChatListViewActivity.this, groupMessage);
                                        pageSize2--;
                                        messageHandler.sendEmptyMessage(11);
                                    }
                                });
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 7: {
                int idArray = ArrayIds.deleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which != 0) {
                                    return;
                                }
                                // The message is marked before the delete and saveMessageAction
                                // runs after it, the same order as in dialogs 8, 12 and 13.
                                markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);
                                saveMessageAction(ChatListViewActivity.this, groupMessage);
                                pageSize2--;
                                messageHandler.sendEmptyMessage(11);
                            }
                        }).show();
                break;
            }
            case 8: {
                int idArray = ArrayIds.resendDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0为重新发送，1为删除消息
                                if (which == 0) {
                                    Message message = messageHandler.obtainMessage();
                                    message.obj = msgId;
                                    message.what = 3;
                                    messageHandler.sendMessage(message);
                                    shareMessageAction(ChatListViewActivity.this, groupMessage);
                                } else if (which == 1) {
                                    List<Long> msgIds = new ArrayList<Long>();
                                    msgIds.add(msgId);
                                    SendMsgUtil.sendSenderDeleteMsg(chatGroupId, msgIds, chatType);
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);
                                    saveMessageAction(ChatListViewActivity.this, groupMessage);
                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        }).show();
                break;
            }
            case 9: {
                int idArray = ArrayIds.copyDeleteItems;
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(msgText);
                                } else if (which == 1) {
                                    // Same delete rule as dialog 6, but without deleting
                                    // compressed files or calling openMessageAction.
                                    if (9 != chatType && 10 != chatType) {
                                        markReceivedMessageDeleting(ChatListViewActivity.this, groupMessage);
                                        ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);
                                        int isDeleteFromRemote = groupMessage.isDeleteFromRemote;
                                        if (10 != isDeleteFromRemote && 11 != isDeleteFromRemote) {
                                            SendMsgUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId),
                                                    groupMessage.jucoreMsgId); // 发送删除消息的服务器请求
                                        }
                                    } else {
                                        ChatGroupMessageTable.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
                                    }
                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        });
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 10: {
                int idArray = ArrayIds.messageItems;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setItems(idArray, new MessageItemClickListener(this, groupMessage));
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 11: {
                int idArray = ArrayIds.renameDeleteItems;
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int which) {
                                if (which == 0) {
                                    // "重命名"
                                    if (PackageUtil.isExCmnApp(ChatListViewActivity.this) && !FeatureGate.hasPremiumFeatures()) {
                                        DialogUtils.showActionDialog(ChatListViewActivity.this);
                                        return;
                                    }
                                    // The same delete rule as dialog 6 follows under item 1,
                                    // including compressed-file removal for types 9 and 10 and the
                                    // openMessageAction call.
                                    ChatFileRenameDialog.showRenameDialog(groupMessage, searchText, ChatListViewActivity.this);
                                } else if (which == 1) {
                                    if (9 != chatType && 10 != chatType) {
                                        markReceivedMessageDeleting(ChatListViewActivity.this, groupMessage);
                                        ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);
                                        int isDeleteFromRemote = groupMessage.isDeleteFromRemote;
                                        if (10 != isDeleteFromRemote && 11 != isDeleteFromRemote) {
                                            SendMsgUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId),
                                                    groupMessage.jucoreMsgId); // 发送删除消息的服务器请求
                                        }
                                    } else {
                                        ChatGroupMessageTable.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
                                        ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
                                    }

                                    openMessageAction(ChatListViewActivity.this, groupMessage);

                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        });
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 12: {
                int idArray = ArrayIds.renameDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int which) {
                                if (which == 0) {
                                    // "重命名"
                                    if (PackageUtil.isExCmnApp(ChatListViewActivity.this) && !FeatureGate.hasPremiumFeatures()) {
                                        DialogUtils.showActionDialog(ChatListViewActivity.this);
                                        return;
                                    }
                                    ChatFileRenameDialog.showRenameDialog(groupMessage, searchText, ChatListViewActivity.this);
                                } else if (which == 1) {
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);

                                    saveMessageAction(ChatListViewActivity.this, groupMessage);

                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        }).show();
                break;
            }
            case 13: {
                int idArray = ArrayIds.renameResendDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int which) {
                                if (which == 0) {
                                    // "重命名"
                                    if (PackageUtil.isExCmnApp(ChatListViewActivity.this) && !FeatureGate.hasPremiumFeatures()) {
                                        DialogUtils.showActionDialog(ChatListViewActivity.this);
                                        return;
                                    }
                                    ChatFileRenameDialog.showRenameDialog(groupMessage, searchText, ChatListViewActivity.this);
                                } else if (which == 1) {
                                    Message message = messageHandler.obtainMessage();
                                    message.obj = msgId;
                                    message.what = 3;
                                    messageHandler.sendMessage(message);

                                    shareMessageAction(ChatListViewActivity.this, groupMessage);
                                } else if (which == 2) {
                                    List<Long> msgIds = new ArrayList<Long>();
                                    msgIds.add(msgId);
                                    SendMsgUtil.sendSenderDeleteMsg(chatGroupId, msgIds, chatType);
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);

                                    saveMessageAction(ChatListViewActivity.this, groupMessage);

                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        }).show();
                break;
            }
            case 14: {
                int idArray = ArrayIds.copyResendDeleteEditItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0为复制到剪贴板
                                // 1为重新发送
                                // 2为删除消息
                                // 3编辑消息
                                if (which == 0) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(msgText);
                                } else if (which == 1) {
                                    Message message = messageHandler.obtainMessage();
                                    message.obj = msgId;
                                    message.what = 3;
                                    messageHandler.sendMessage(message);

                                } else if (which == 2) {
                                    List<Long> msgIds = new ArrayList<Long>();
                                    msgIds.add(msgId);
                                    SendMsgUtil.sendSenderDeleteMsg(chatGroupId, msgIds, chatType);
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessage(groupMessage, ChatListViewActivity.this);

                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                } else if (which == 3) {
                                    // Editing needs premium features; without them only
                                    // showPremiumRequired runs.
                                    if (FeatureGate.hasPremiumFeatures()) {
                                        applyEditLayout(ChatListViewActivity.this, getRecordingLayout(ChatListViewActivity.this));
                                        Intent intent = new Intent(ChatListViewActivity.this, ChatEditMsgActivity.class);
                                        intent.putExtra("cgm", groupMessage);
                                        intent.putExtra("cg", chatGroup);
                                        intent.putExtra("lockLevel", getLockLevel(ChatListViewActivity.this));
                                        // Sent as a String, not a number, so the receiving screen
                                        // has to read it with getStringExtra.
                                        intent.putExtra("lockTimeChoose", "" + getLockTimeChoose(ChatListViewActivity.this));
                                        intent.putExtra("authorityId", accountId);
                                        intent.putExtra("groupId", chatGroupId);
                                        intent.putExtra("groupOwnerId", groupOwnerId);
                                        intent.putExtra("userId", currentUserId);
                                        startActivity(intent);
                                    } else {
                                        showPremiumRequired(ChatListViewActivity.this);
                                    }
                                }
                            }
                        }).show();
                break;
            }
            default:
                break;
        }

        // alertDialog keeps its value across calls, so an id with no case reaches this line
        // holding the previous dialog.
        if (alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(true);
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * onDestroy时释放资源
     */
    @Override
    public void onDestroy() {
        // Base teardown runs first; the fields used below are read afterwards.
        super.onDestroy();
        if (null != rootView) {
            k0_2.E0(rootView, null);
        }
        // The listener is removed from rootLayout's parent, not from rootLayout itself. The cast
        // assumes that parent is a View.
        if (null != layoutChangeListener && null != rootLayout) {
            ((View) rootLayout.getParent()).removeOnLayoutChangeListener(layoutChangeListener);
        }
        releaseResources3();
        // chatListContainer is not null-checked, so it must be set by now. Clearing its
        // back-reference stops the container from pointing at this destroyed activity.
        chatListContainer.setChatListViewActivity(null);
        releaseResources();

        if (null != sessionCallback) {
            sessionCallback.clearHandler(); // 释放发送消息后返回结果的handler
        }

        // Runs after the session handler is cleared and before the timer, walkie-talkie and player
        // are stopped.
        flushReadReceipts();
        if (chatHelper != null) {
            chatHelper.stop();
        }
        WalkieTalkieManager.destroyWalkieTalkie();
        if (dialogHelper != null) {
            // Cleared after release so a second pass through here does not release it again.
            dialogHelper.release();
            dialogHelper = null;
        }
        ImageLoader.release(this);
        // This is only a hint to the runtime; collection is not guaranteed.
        System.gc();
    }
}
