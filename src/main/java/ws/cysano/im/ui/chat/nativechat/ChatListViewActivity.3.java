package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.core3.ChatGroupCallback;
import resources.ResourceIds;
import app.chat.support.ChatInputAutoSaveListener;
import app.chat.support.DateUtils2;
import app.chat.toolbar.ButtonStyler;
import util.LogTracer;
import app.util.PhoneSmsUtil;
import app.chat.view.ChatViewState;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
    AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener,
    ChatGroupCallback {
    public static final String TAG;

    // Model
    public ChatViewState currentVoice = new ChatViewState();

    public boolean inputDisabled;
    public int chatType;// 当前聊天类型

    public ChatInputAutoSaveListener controller = new ChatInputAutoSaveListener(this);

    public Intent launchIntent;// 启动当前Activity的Intent携带的参数

    public float dimAlpha = (float) 0.32;

    public boolean isSending = false;

    public boolean hasPendingLoad = false;

    public boolean isEditing = false;

    public ChatEditText inputEditText;
    public Button sendButton;

    public TextView emptyHintView;
    public TextView offlineTipView;
    public RelativeLayout functionPanelLayout;

    public View.OnLayoutChangeListener layoutChangeListener;

    public String searchText = "";

    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The text is copied into a final local so the typing thread sends the content as it
            // was at this edit.
            final String text = s.toString();

            // 检查模式是否可用
            if (9 == chatType) {
                // A SIM that is not ready is only logged. Typing and sending are not blocked.
                if (!PhoneSmsUtil.isSimReady(ChatListViewActivity.this)) {
                    LogTracer.info(TAG, "sim state invalid");
                }
            }

            // The pending auto-save is cancelled here and scheduled again at the end, so every
            // edit restarts it.
            if (controller != null) {
                controller.cancelAutoSave();
            }

            // 发送正在键入的通知
            new Thread() {
                public void run() {
                    if (null != getAppSession(ChatListViewActivity.this)
                        && !getAppSession(ChatListViewActivity.this).getNotificationHelper().isDND) {
                        notifyTyping(ChatListViewActivity.this, text);
                    }

                }
            }.start();

            if (!"".equals(text)) {
                // While input is disabled, non-empty text leaves the send button's state
                // unchanged.
                if (!inputDisabled) {
                    ButtonStyler.applySendStyle(getSendButton(ChatListViewActivity.this), true, inputEditText, chatType, ChatListViewActivity.this);
                    getSendButton(ChatListViewActivity.this).setClickable(true);
                    updateFunctionPanel(ChatListViewActivity.this);
                }
            } else {
                ButtonStyler.disableButton(getSendButton(ChatListViewActivity.this), chatType, ChatListViewActivity.this);
                if (null != messageHandler) {
                    // Each edit that clears the text posts another delayed message 46, because the
                    // handler queues every send and does not replace earlier ones.
                    messageHandler.sendEmptyMessageDelayed(46, 1000L);
                }
            }

            if (controller != null) {
                controller.scheduleAutoSave();
            }

        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            // A missing tag or one that is not a ChatGroupMessage ends here. Returning true still
            // consumes the long press, so no click follows and no dialog shows.
            ChatGroupMessage chatGroupMessage = null;
            try {
                chatGroupMessage = (ChatGroupMessage) view.getTag();
                if (null == chatGroupMessage) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }

            // Messages with isDeleteFromRemote 11 never open a dialog, whichever side they are on.
            if (11 == chatGroupMessage.isDeleteFromRemote) {
                return true;
            }

            // The bundle is filled before the type 6 check, so type 6 messages build it and then
            // return without a dialog.
            Bundle bundle = new Bundle();
            bundle.putLong("msgId", chatGroupMessage.jucoreMsgId);
            bundle.putString("msg", chatGroupMessage.message);
            bundle.putSerializable("cgm", chatGroupMessage);

            if (6 == chatGroupMessage.messageType) {
                return true;
            }

            // 点击的是内容
            int id = view.getId();
            // Right-side views only react to the user's own messages (isSelf 1), and left-side
            // views only to others' (isSelf 0). Any other view or mismatch falls through to return
            // true with no dialog.
            if (id == ResourceIds.message_right_text || id == ResourceIds.message_right_layout) {
                // 自己发送的消息
                if (chatGroupMessage.isSelf == 1) {
                    // Chat types 9 and 10 pick the dialog from messageType alone and ignore
                    // isDeleteFromRemote.
                    if (9 == chatType || 10 == chatType) {
                        if (102 == chatGroupMessage.messageType || 103 == chatGroupMessage.messageType) {
                            showDialog(6, bundle);
                        } else {
                            showDialog(4, bundle);
                        }
                    } else {
                        if (1 == chatGroupMessage.isDeleteFromRemote) {
                            if (0 == chatGroupMessage.messageType) {
                                showDialog(4, bundle);
                            } else if (18 == chatGroupMessage.messageType) {
                                // When this message's id equals currentVoice.startTime and
                                // currentVoice.selected is set, no dialog is shown.
                                if (currentVoice.startTime == chatGroupMessage.id) {
                                    if (!currentVoice.selected) {
                                        showDialog(12, bundle);
                                    }
                                } else {
                                    showDialog(12, bundle);
                                }

                            } else {
                                showDialog(7, bundle);
                            }
                        } else {
                            if (0 == chatGroupMessage.messageType) {
                                // Dialog 14 needs all of these: the message time passes
                                // isInEditWindow, isDeleteFromRemote is 0, chatType is 0 and
                                // lockLevel is not 2.
                                if (DateUtils2.isInEditWindow(chatGroupMessage.time)
                                    && chatGroupMessage.isDeleteFromRemote == 0 && 0 == chatType) {
                                    if (2 == chatGroupMessage.lockLevel) {
                                        showDialog(5, bundle);
                                    } else {
                                        showDialog(14, bundle);
                                    }
                                } else {
                                    showDialog(5, bundle);
                                }
                            } else if (18 == chatGroupMessage.messageType) {
                                if (currentVoice.startTime == chatGroupMessage.id) {
                                    if (!currentVoice.selected) {
                                        showDialog(13, bundle);
                                    }
                                } else {
                                    showDialog(13, bundle);
                                }
                            } else if (5 == chatGroupMessage.messageType) {
                                // A type 5 message gets a dialog only once fileObjectId is
                                // positive.
                                if (chatGroupMessage.fileObjectId > 0L) {
                                    showDialog(8, bundle);
                                }
                            } else {
                                showDialog(8, bundle);
                            }
                        }
                    }
                }
            } else if ((id == ResourceIds.message_left_text || id == ResourceIds.message_left_layout)
                && chatGroupMessage.isSelf == 0) {
                // 对方发送的消息
                if (10 == chatGroupMessage.isDeleteFromRemote) {
                    return true;
                }
                if (18 == chatGroupMessage.messageType) {
                    // A type 18 message from the other side gets a dialog only when fileProgress
                    // is -2.
                    if (-2 == chatGroupMessage.fileProgress) {
                        if (3 == chatGroupMessage.lockLevel) {
                            showDialog(11, bundle);
                        } else if (0 == chatGroupMessage.lockLevel && 10 != chatGroupMessage.requestSaveFlag) {
                            showDialog(10, bundle);
                        } else {
                            showDialog(6, bundle);
                        }
                    }
                } else if (0 == chatGroupMessage.messageType) {
                    if (3 == chatGroupMessage.lockLevel) {
                        showDialog(9, bundle);
                    } else {
                        showDialog(6, bundle);
                    }
                } else if (100 == chatGroupMessage.messageType) {
                    showDialog(9, bundle);
                } else {
                    showDialog(6, bundle);
                }
            }
            // Long presses are always reported as handled, whether or not a dialog was shown.
            return true;
        }
    };
}
