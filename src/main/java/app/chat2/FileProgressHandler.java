/*
 * Routes file transfer and voice recording events, posted to one Handler with the event code in
 * arg1, into the chat screen. Per event it may write the message row through
 * ChatGroupMessageTable, edit the shared messages list and rebind the adapter, record percentages
 * in the adapter's downloadProgress map, and restyle only the rows now on screen. One instance is
 * shared through getInstance; the screen hands in adapter, listView, listActivity and messages
 * through the setters, and clearInstance discards them all at once.
 */
package app.chat2;

import app.transfer.DownloadTask;
import app.transfer.UploadTask;
import app.transfer.UploaderTaskDeal;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.db2.ChatGroupMessageTable;

import java.util.ArrayList;

import app.chat.list.ChatItemViews;
import app.chat.list.ChatListAdapter;
import app.chat.support.DateUtils2;
import app.chat.view.ChatViewState;
import app.chat.MessageStatusViews;
import app.core2.AppSession;
import app.chat.model.ChatGroupMessageList;
import app.permission.PermissionManager;
import app.chat3.SendMsgUtil;
import app.util.AppStateUtil;
import app.util.CMTracer;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatTalkActivity;

/**
 * File transfer progress processor
 */
public class FileProgressHandler {
    /**
     * Its downloadProgress map holds the in-flight percentage per message id for both downloads
     * and uploads; entries are removed when a transfer hits 100 or finishes.
     */
    public ChatListAdapter adapter;
    public TextView titleView;
    public ListView listView;
    public ChatListViewActivity listActivity;
    public ChatTalkActivity talkActivity;
    /**
     * Edited in place and handed back to the adapter after each change, so the adapter rebinds
     * from the changed items.
     */
    public ChatGroupMessageList messages;
    public static FileProgressHandler instance;

    public static synchronized FileProgressHandler getInstance() {
        if (null == instance) {
            instance = new FileProgressHandler();
        }
        return instance;
    }

    /**
     * The next getInstance builds a fresh object with every field null, so the screen must call
     * the setters again.
     */
    public static void clearInstance() {
        instance = null;
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 picks the event, arg2 carries a percentage or a recording time where used, and
            // obj carries the DownloadTask or UploadTask.
            switch (msg.arg1) {
                case 5:
                    if (listActivity != null) {
                        CMTracer.info("FileProgressHandler ON_UPLOADER_CREATED", "start");
                        // The new object id is copied onto the in-memory message before the task
                        // is dispatched; none of this happens without a list screen.
                        UploadTask uploadTask = (UploadTask) msg.obj;
                        applyUploadObjectId(uploadTask);
                        UploaderTaskDeal taskDeal = new UploaderTaskDeal();
                        taskDeal.dispatchTask(uploadTask);
                    }
                    break;
                case 9:
                    DownloadTask downloadTask = (DownloadTask) msg.obj;
                    int progress = msg.arg2;
                    CMTracer.info("FileProgress download_progress  ", "objectId = " + downloadTask.objectId + " progress num = " + progress);
                    if (adapter != null) {
                        // At 100 the entry is dropped instead of stored, so rebound rows stop
                        // treating the message as downloading; the visible row still gets the
                        // final value.
                        if (progress == 100) {
                            adapter.downloadProgress.remove(downloadTask.msgId);
                        } else {
                            adapter.downloadProgress.put(downloadTask.msgId, progress);
                        }
                        updateDownloadProgressView(downloadTask.msgId, progress);
                    }
                    break;
                case 11:
                    DownloadTask downThum = (DownloadTask) msg.obj;
                    // Messages of file type 5 get no -1 thumbnail mark.
                    if (5 == downThum.fileType) {
                        break;
                    }
                    CMTracer.info("FileProgress download_Thum_ok  ", "objectId = " + downThum.objectId);
                    applyFileProgressById(-1, downThum.msgId);
                    break;
                case 12:
                    DownloadTask downBig = (DownloadTask) msg.obj;
                    if (downBig == null) {
                        break;
                    }
                    CMTracer.info("FileProgress download_big_pic_ok  ", "objectId = " + downBig.objectId + " type = " + downBig.fileType);
                    if (adapter != null && adapter.downloadProgress != null) {
                        adapter.downloadProgress.remove(downBig.msgId);
                        // Every branch writes -2 to fileProgress; type 2 also copies
                        // decryptedContent into subPath, and type 5 logs the old values first.
                        if (downBig.fileType == 2) {
                            applyDownloadProgress(-2, downBig);
                        } else if (5 == downBig.fileType) {
                            applyFileProgressWithLog(-2, downBig);
                        } else {
                            applyFileProgressById(-2, downBig.msgId);
                        }
                    }
                    break;
                case 13:
                    UploadTask uploadTask2 = (UploadTask) msg.obj;
                    int progress2 = msg.arg2;

                    if (uploadTask2 == null) {
                        break;
                    }

                    if (adapter == null) {
                        break;
                    }

                    CMTracer.info("FileProgress upload_progress  ", "messageType = " + uploadTask2.messageType + " objectId = " + uploadTask2.objectId + " progress num = " + progress2);

                    // At 100 the upload leaves the progress map, and for message type 18 the final
                    // duration and -2 are also saved; below 100 the percentage is stored.
                    if (progress2 == 100) {
                        adapter.downloadProgress.remove(uploadTask2.msgId);
                        if (uploadTask2.messageType == 18) {
                            CMTracer.info("FileProgressHandler", " talk fileProgress upload finished");
                            applyUploadDuration(-2, uploadTask2);
                        }
                    } else {
                        adapter.downloadProgress.put(uploadTask2.msgId, progress2);
                    }

                    if (listActivity != null) {
                        // Non-18 uploads leave the static sendingIds map and get the progress bar;
                        // type 18 rows only switch between duration seek bar and hint.
                        if (uploadTask2.messageType != 18) {
                            if (adapter != null && ChatListAdapter.sendingIds.containsKey(uploadTask2.msgId)) {
                                ChatListAdapter.sendingIds.remove(uploadTask2.msgId);
                            } else {
                                CMTracer.info("FileProgressHandler", "adpater null or map not key " + adapter);
                            }
                            updateUploadProgressView(uploadTask2, progress2);
                        } else {
                            updateUploadDurationView(uploadTask2, progress2);
                        }
                    } else {
                        CMTracer.info("FileProgressHandler", "chatListViewActivity == null");
                    }
                    break;
                case 17:
                    if (listActivity == null) {
                        break;
                    }
                    DownloadTask voiceTypeTask = (DownloadTask) msg.obj;
                    long msgId = voiceTypeTask.msgId;
                    int type = 1;
                    // Marks the voice message's data4 column as 1 before deciding whether to play
                    // it.
                    ChatGroupMessageTable.updateColumnById(listActivity, msgId, type, "data4");
                    // Auto-play needs every test here: no reset pending, not active, chat type 0,
                    // no lock screen, isAppRunning false, endOffset exactly 614400 and readyFlag
                    // set. If any fails, the message is only marked playable; if all pass but the
                    // inner tests fail, nothing further happens.
                    if (!ChatViewState.pendingReset && !ChatViewState.activeFlag &&
                            listActivity.chatType == 0 &&
                            !AppStateUtil.isLockScreenShown() && !AppStateUtil.isAppRunning(listActivity, "FileProgressHandler")
                            && voiceTypeTask.endOffset == 614400
                            && ChatViewState.readyFlag) {
                        if (!ChatViewState.mutedFlag
                                && listActivity.chatGroupId == voiceTypeTask.groupId
                                && listActivity.autoPlay
                                && !PermissionManager.isPermissionMissing(listActivity, "android.permission.RECORD_AUDIO")) {
                            // While pendingReset stays true, later events on this path fail the
                            // outer test and are only marked playable instead of played.
                            ChatViewState.pendingReset = true;
                            listActivity.currentVoice = new ChatViewState(msgId, 0, 0);
                            listActivity.initRecordState();
                            listActivity.playVoice(msgId, voiceTypeTask.filePath);
                            listActivity.refreshVisibleVoiceItems();
                        }
                    } else {
                        applyTalkPlayable(voiceTypeTask);
                    }
                    break;
                case 19:
                    int time = msg.arg2;
                    if (listActivity == null) {
                        break;
                    }
                    // messageIndex takes the raw recording time from arg2.
                    listActivity.messageIndex = time;
                    String valueTime = DateUtils2.formatDuration(time);
                    if (time > 0) {
                        updateRecordTime(valueTime);
                        // At 120000 or more the recording is ended.
                        if (time >= 120000) {
                            listActivity.finishRecording();
                        }
                        // Runs once per recording: autoRefresh is cleared before sending, so the
                        // first transfer starts on the first callback above 1000.
                        if (time > 1000 && listActivity.autoRefresh) {
                            CMTracer.info("FileProgressHandler", "record time callback *** time=" + time);
                            listActivity.autoRefresh = false;
                            if (null != listActivity.currentMessageTask) {
                                SendMsgUtil.sendVoiceFirstTransfer(listActivity.currentMessageTask);
                            }
                        }
                    }
                    break;
                case 18:
                    // Puts the visible record timer back to zero.
                    String recordValueTime = "00:00";
                    updateRecordTime(recordValueTime);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes the fileProgress column first, so the database changes even with no screen attached,
     * then sets the value on the first in-memory message with this id and rebinds the whole list.
     * Callers pass -1 after a thumbnail and -2 after a full file.
     */
    public final void applyFileProgressById(int progress, long messageId) {
        // update table
        ChatGroupMessageTable.updateColumnById(AppSession.getInstance().getContext(), messageId, progress,
                "fileProgress");
        if (adapter == null || messages == null) {
            return;
        }

        int count = messages.size();
        for (int i = 0; i < count; ++i) {
            ChatGroupMessage cgmTemp = messages.get(i);
            if (cgmTemp.id == messageId) {
                cgmTemp.fileProgress = progress;
                break;
            }
        }

        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same steps as applyFileProgressById, but also stores the task's decryptedContent as the
     * message's subPath.
     */
    public final void applyDownloadProgress(int progress, DownloadTask fileTask) {
        // update table
        long messageId = fileTask.msgId;
        ChatGroupMessageTable.updateColumnById(AppSession.getInstance().getContext(), messageId, progress,
                "fileProgress");
        if (adapter == null || messages == null) {
            return;
        }

        int count = messages.size();
        for (int i = 0; i < count; ++i) {
            ChatGroupMessage cgmTemp = messages.get(i);
            if (cgmTemp.id == messageId) {
                cgmTemp.fileProgress = progress;
                cgmTemp.subPath = fileTask.decryptedContent;
                break;
            }
        }
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }


    /**
     * Changes memory only, not the database: the upload's objectId goes onto the matching message
     * before the list rebinds.
     */
    public final void applyUploadObjectId(UploadTask uploadTask) {
        long messageId = uploadTask.msgId;
        if (adapter == null || messages == null) {
            return;
        }

        int count = messages.size();
        for (int i = 0; i < count; ++i) {
            ChatGroupMessage cgmTemp = messages.get(i);
            if (cgmTemp.id == messageId) {
                cgmTemp.fileObjectId = uploadTask.objectId;
                break;
            }
        }

        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets talkCanPlay to 1 on the matching message, with no database write.
     */
    public final void applyTalkPlayable(DownloadTask fileTask) {
        if (adapter == null || messages == null) {
            return;
        }

        int count = messages.size();
        for (int i = 0; i < count; ++i) {
            ChatGroupMessage cgmTemp = messages.get(i);
            if (cgmTemp.id == fileTask.msgId) {
                cgmTemp.talkCanPlay = 1;
                break;
            }
        }

        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Like applyFileProgressById, but logs the message's old progress and duration and skips the
     * in-memory part when no list screen is attached.
     */
    public final void applyFileProgressWithLog(int progress, DownloadTask downBig) {
        long messageId = downBig.msgId;
        ChatGroupMessageTable.updateColumnById(AppSession.getInstance().getContext(), messageId, progress,
                "fileProgress");
        if (listActivity == null || adapter == null || messages == null) {
            return;
        }
        int count = messages.size();
        for (int i = 0; i < count; ++i) {
            ChatGroupMessage cgmTemp = messages.get(i);
            if (cgmTemp.id == messageId) {
                CMTracer.info("FileProgressHandler", "id = " + messageId + " cgmTemp.fileProgress = "
                        + cgmTemp.fileProgress + " cgmTemp.fileTimeduaration = "
                        + cgmTemp.fileTimeDuration);
                cgmTemp.fileProgress = progress;
                break;
            }
        }
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves progress to the database, then, with a list screen attached, copies both progress and
     * the task's fileTimeDuration onto the message before the rebind.
     */
    public final void applyUploadDuration(int progress, UploadTask uploadTask2) {
        long messageId = uploadTask2.msgId;
        ChatGroupMessageTable.updateColumnById(AppSession.getInstance().getContext(), messageId, progress,
                "fileProgress");
        if (listActivity == null || adapter == null || messages == null) {
            return;
        }
        int count = messages.size();
        for (int i = 0; i < count; ++i) {
            ChatGroupMessage cgmTemp = messages.get(i);
            if (cgmTemp.id == messageId) {
                cgmTemp.fileProgress = progress;
                cgmTemp.fileTimeDuration = uploadTask2.fileTimeDuration;
                break;
            }
        }
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }

    public void setAdapter(ChatListAdapter adapter) {
        this.adapter = adapter;
    }


    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setListActivity(ChatListViewActivity activity) {
        this.listActivity = activity;
    }

    public void setTalkActivity(ChatTalkActivity talkActivity) {
        this.talkActivity = talkActivity;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setMessages(ChatGroupMessageList messages) {
        this.messages = messages;
    }

    /**
     * Update the download progress in the list
     */
    public void updateDownloadProgressView(long msgId, int progress) {
        // Walks only attached rows: getChildAt counts from the first visible item, so first 10 and
        // last 14 give children 0 to 4. Only the row whose tagged message matches msgId and has
        // type 2, 3, 5 or 61 swaps its hint for the progress bar.
        int visiblePosition = listView.getFirstVisiblePosition();
        int offset = listView.getLastVisiblePosition() - visiblePosition;
        for (int i = 0; i <= offset; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatItemViews holder = (ChatItemViews) view.getTag();
            if (holder == null) {
                continue;
            }

            ChatGroupMessage message = (ChatGroupMessage) holder.messageLayout.getTag();
            if (message == null) {
                continue;
            }
            if (message.id != msgId) {
                continue;
            }

            int messageType = message.messageType;
            if (messageType == 2 ||
                    messageType == 5 ||
                    61 == messageType ||
                    messageType == 3) {
                holder.downloadHintText.setVisibility(View.GONE);
                holder.downloadProgressBar.setVisibility(View.VISIBLE);
                holder.downloadProgressBar.setProgress(progress);
            }
        }
    }

    /**
     * Update the upload progress in list
     */
    public void updateUploadProgressView(UploadTask uploadTask, int progress) {
        // Same visible-row walk as the download view. Type 4 rows are skipped; others are restyled
        // and show the upload bar, which keeps its old value when progress is 0. Type 5 rows also
        // show media info and icon and hide the loading spinner.
        int visiblePosition = listView.getFirstVisiblePosition();
        int offset = listView.getLastVisiblePosition() - visiblePosition;
        for (int i = 0; i <= offset; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatItemViews holder = (ChatItemViews) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage message = (ChatGroupMessage) holder.messageLayout.getTag();
            if (message.id != uploadTask.msgId) {
                continue;
            }

            int messageType = message.messageType;
            if (4 == messageType) {
                continue;
            }

            if (adapter != null) {
                MessageStatusViews.applyStatusStyle(messageType, holder, listActivity);
            }
            holder.uploadProgressBar.setVisibility(View.VISIBLE);
            if (progress != 0) {
                holder.uploadProgressBar.setProgress(progress);
            }

            if (5 == message.messageType) {
                holder.mediaInfoLayout.setVisibility(View.VISIBLE);
                holder.loadingProgressBar.setVisibility(View.GONE);
                holder.mediaIconView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Writes the time text into the visible row of the message held in
     * listActivity.currentMessageHolder, so both must be set.
     */
    public void updateRecordTime(String tieValues) {
        int visiblePosition = listView.getFirstVisiblePosition();
        int offset = listView.getLastVisiblePosition() - visiblePosition;
        for (int i = 0; i <= offset; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatItemViews holder = (ChatItemViews) view.getTag();
            if (holder == null) {
                continue;
            }

            ChatGroupMessage message = (ChatGroupMessage) holder.messageLayout.getTag();
            if (message.id != listActivity.currentMessageHolder.getMessageId()) {
                continue;
            }

            holder.recordTimeText.setVisibility(View.VISIBLE);
            holder.recordTimeText.setText(tieValues);
        }
    }

    /**
     * A matching row shows its duration seek bar when the message has a nonzero fileTimeDuration
     * and the hint text when it is 0.
     */
    public void updateUploadDurationView(UploadTask uploadTask, int progress) {
        int visiblePosition = listView.getFirstVisiblePosition();
        int offset = listView.getLastVisiblePosition() - visiblePosition;
        for (int i = 0; i <= offset; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatItemViews holder = (ChatItemViews) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage message = (ChatGroupMessage) holder.messageLayout.getTag();
            if (message.id != uploadTask.msgId) {
                continue;
            }

            if (message.fileTimeDuration != 0) {
                holder.durationSeekBar.setVisibility(View.VISIBLE);
                holder.durationHintText.setVisibility(View.GONE);
            } else {
                holder.durationSeekBar.setVisibility(View.GONE);
                holder.durationHintText.setVisibility(View.VISIBLE);
            }
        }
    }

}
