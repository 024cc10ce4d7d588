package header;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * Fills the chat screen's header once the chat is set up: the chat's name in the name view, and
 * the status text and the icon shown.
 */
public abstract class HeaderUpdater {

    public static void update(TextView nameView, TextView statusView, ImageView iconView,
            ChatListViewActivity activity) {
        if (nameView != null && activity.chatName != null) {
            nameView.setText(activity.chatName);
        }
        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
        }
        if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
        }
    }
}
