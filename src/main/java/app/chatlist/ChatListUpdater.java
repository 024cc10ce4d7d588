/*
 * Walks the rows a chat ListView has on screen and changes button visibility on the row whose
 * message id equals viewState.startTime. Each child's tag must hold its ChatItemViews holder, and
 * a holder layout's tag must hold its ChatGroupMessage; rows without a holder are skipped, and
 * rows off screen are never touched.
 */
package app.chatlist;

import app.chat.list.ChatItemViews;

import android.view.View;
import android.widget.ListView;

import app.chat.view.ChatViewState;

import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class ChatListUpdater {
	public static void highlightMessage(ListView listView, ChatViewState viewState) {
		int firstVisibleItem = listView.getFirstVisiblePosition();
		int lastVisibleItem = listView.getLastVisiblePosition();
		// Child indexes start at the first visible row, so visible positions 10 to 14 give length
		// 4 and children 0 to 4.
		int length = lastVisibleItem - firstVisibleItem;
		for (int i = 0; i <= length; i++) {
			View view = listView.getChildAt(i);
			if (view == null) {
				continue;
			}
			ChatItemViews itemViews = (ChatItemViews) view.getTag();
			if (itemViews == null) {
				continue;
			}
			View rowLayout = itemViews.messageRowLayout;
			ChatGroupMessage groupMessage = (ChatGroupMessage) rowLayout.getTag();
			if (groupMessage.id == viewState.startTime) {
				itemViews.statusButton.setVisibility(View.GONE);
				itemViews.animatedImageView.setVisibility(View.GONE);
				itemViews.actionButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public static void updateMessageVisibility(ListView listView, ChatViewState viewState) {
		int firstVisibleItem = listView.getFirstVisiblePosition();
		int lastVisibleItem = listView.getLastVisiblePosition();
		int length = lastVisibleItem - firstVisibleItem;
		for (int i = 0; i <= length; i++) {
			View view = listView.getChildAt(i);
			if (view == null) {
				continue;
			}
			ChatItemViews itemViews = (ChatItemViews) view.getTag();
			if (itemViews == null) {
				continue;
			}
			View contentLayout = itemViews.contentRowLayout;
			ChatGroupMessage groupMessage = (ChatGroupMessage) contentLayout.getTag();
			if (groupMessage.id == viewState.startTime) {
				// Only rows with isSelf 0 change: selection hides their action button and
				// deselection shows it again.
				if (viewState.selected) {
					if (groupMessage.isSelf == 0) {
						itemViews.actionButton.setVisibility(View.GONE);
					}
				} else {
					if (groupMessage.isSelf == 0) {
						itemViews.actionButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
