package app.core3;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;

/**
 * Listener for chat group events. shouldDeliver lets the implementer decide, for each message,
 * whether it is handed on.
 */
public interface ChatGroupCallback {

	boolean shouldDeliver(ChatGroup chatGroup, ChatGroupMessage chatGroupMessage);

	void onStatusChanged(byte status, long userId);

	void onGroupLoadFinished();

	void onGroupUpdated(int updateStatus, ChatGroup chatGroup);

	void onMessagesCleared();

	void onFileDownload(String path, String fileName, long id, int doneNumber, int totalNumber, DownloadAdapter downloadAdapter, ChatGroupMessage cachedChatGroupMsg);

	void onRefreshRequested();
	
	void onGroupClosed();
	
	void onDownloadCancelled();

	// Further events that the core service hands on to the open chat; the chat screen shows none
	// of them yet, so they do nothing unless an implementer overrides them.
	default void onNewCmdMessage() {
	}

	default void onCmdMessageCountChanged() {
	}

	default void onCmdMessage() {
	}

	default void onBriveToCountChanged(int cmdId, ChatGroup chatGroup) {
	}

	default void onBlockVerifyUserInfo() {
	}

	default void onSmsExtentMax() {
	}

	default void onSmsReturnStatus(byte status, long cookie) {
	}
}
