/*
 * Shows a short tip popup centred on the chat list and hides it after three seconds. show inflates
 * a new popup each time, places it on chat_list_root and starts a one-shot Timer; when it fires,
 * the task posts message 32 to the activity's messageHandler and cancels its own Timer so the
 * timer thread ends.
 */
package app.chat.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import ws.cysano.im.R;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatPopupHelper {

    public ChatListViewActivity activity;

    public PopupWindow popupWindow;
    public View         contentView;

    public ChatPopupHelper(ChatListViewActivity activity) {
        this.activity = activity;
    }

    public final void createPopup() {
        contentView = activity.getLayoutInflater().inflate(R.layout.chat_popup_tip, null);
        popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(true);
    }

    public final void scheduleHide() {
        Timer timer = new Timer();
        HideTimerTask task = new HideTimerTask();
        task.timer = timer;
        timer.schedule(task, 3000L);
    }

    public void show() {
        createPopup();
        // The popup is built before this check, so a finishing activity still inflates it but
        // never shows it.
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // Any exception from showing the popup is ignored, and no hide is scheduled then.
        try {
            popupWindow.showAtLocation((View) activity.findViewById(R.id.chat_list_root), Gravity.CENTER, 0, 0);
            scheduleHide();
        } catch (Exception e) {
        }
    }

    public class HideTimerTask extends TimerTask {
        private Timer timer;

        @Override
        public void run() {
            activity.messageHandler.sendEmptyMessage(32);
            if (timer != null) {
                timer.cancel();
            }
        }
    }

}
