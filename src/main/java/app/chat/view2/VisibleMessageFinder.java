/*
 * Tells whether a given message is shown in one of the list's currently visible rows, by comparing
 * its id with the message tagged on each visible row's rowLayout71.
 */
package app.chat.view2;

import app.chat.list.ChatItemViews;

import android.view.View;
import android.widget.RelativeLayout;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.view.listview.XListView;

/**
 * 查找Message是否在当前可视的列表范围
 */
public class VisibleMessageFinder {

    /**
     * 查找Message是否在当前可视的列表范围
     *
     * @param lv
     * @param msg
     * @return true-找到了/false-未找到
     */
    public boolean isMessageVisible(XListView lv, ChatGroupMessage msg) {
        if (lv != null && msg != null) {
            int start = lv.getFirstVisiblePosition(); // 当前屏幕可见第一条消息
            int end = lv.getLastVisiblePosition(); // 当前屏幕可见最后一条消息

            int count = end - start;
            // Children 0 through last minus first cover exactly the visible positions. Rows
            // without a ChatItemViews tag are skipped, and the first id match returns true.
            for (int index = 0; index <= count; index++) {
                View v = lv.getChildAt(index);
                if (v != null) {
                    ChatItemViews viewsHolder = (ChatItemViews) v.getTag();

                    if (viewsHolder != null) {
                        RelativeLayout rll = viewsHolder.rowLayout71;
                        ChatGroupMessage cmg = (ChatGroupMessage) rll.getTag();

                        if (cmg.id == msg.id) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

}
