package app.chat.support;

import android.view.View;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * When the chat's text input takes the focus, the emoji panel closes so the keyboard has the
 * space.
 */
public class ChatInputFocusListener implements View.OnFocusChangeListener {
    private final ChatListViewActivity activity;

    public ChatInputFocusListener(ChatListViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && activity.emojiLayout != null) {
            activity.emojiVisible = false;
            activity.emojiLayout.setVisibility(View.INVISIBLE);
        }
    }
}
