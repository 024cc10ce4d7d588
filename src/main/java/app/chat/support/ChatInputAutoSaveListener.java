/*
 * Keeps a chat screen's input draft saved. The listener holds the activity and the last saved
 * draft text. When the input loses focus, it cancels any pending handler message 33 and writes the
 * current text to the chat group table if it differs from the last saved draft. scheduleAutoSave
 * queues message 33 ten seconds ahead, but only when none is pending, so repeated calls never
 * stack. After releaseActivity, every method that needs the activity does nothing.
 */
package app.chat.support;

import android.util.Log;
import android.view.View;

import app.db2.ChatGroupTableOperation;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatInputAutoSaveListener implements View.OnFocusChangeListener {

    public ChatListViewActivity activity;
    /**
     * Starts as "", so an empty input at first is not treated as a change.
     */
    public String draftText = "";

    public ChatInputAutoSaveListener(ChatListViewActivity activity) {
        this.activity = activity;
    }

    public void cancelAutoSave() {
        if (null != activity && null != activity.messageHandler &&
            !activity.isFinishing() &&
            activity.messageHandler.hasMessages(33)) {
            activity.messageHandler.removeMessages(33);
        }
    }

    public boolean isDraftChanged(String currentDraft) {
        // currentDraft must be non-null, because equals is called on it.
        return !currentDraft.equals(this.draftText);
    }

    public void saveDraftIfChanged(int accountId, int chatFlags) {
        if (null != activity && null != activity.inputEditText) {
            String currentDraft = activity.inputEditText.getText().toString();

            if (isDraftChanged(currentDraft)) {
                // The draft is persisted before draftText is updated, so a later comparison sees
                // the saved text. The arguments go in the order flags, draft, account.
                ChatGroupTableOperation.updateData3(chatFlags, currentDraft, accountId);
                setDraftText(currentDraft);
            }
        }
    }

    public void scheduleAutoSave() {
        if (null != activity && null != activity.messageHandler &&
                !activity.isFinishing() &&
                !activity.messageHandler.hasMessages(33)) {
            activity.messageHandler.sendEmptyMessageDelayed(33, 10000L);
        }
    }

    public void releaseActivity() {
        activity = null;
    }

    public void setDraftText(String draftText) {
        this.draftText = draftText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus only logs; saving happens only on focus loss.
        if (hasFocus) {
            Log.i("ChatInputBoxAutoSave", "focus");
            return;
        }

        cancelAutoSave();

        if (null != activity) {
            saveDraftIfChanged(activity.accountId, activity.chatFlags);
        }
    }
}
