/*
 * Edits the text and lock level of a stored chat message and sends the change. onCreate binds
 * views, then readIntentExtras loads the message and group from serialized extras, preselects the
 * message's current level and fills the editor with emoji-rendered text. Level taps keep exactly
 * one level in selectedLockLevels; confirm runs submitEdit and then closes whether or not anything
 * was saved. submitEdit re-reads the message from the database and stores the edited copy through
 * buildEditedMessage. Only when the stored row is not marked deleted remotely does it send the
 * edit with applyMessageChange and schedule a timeout with scheduleTimeoutIfNeeded.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.support.PromptHelper;
import app.chat.support.SearchHighlightUtil;
import app.chat.timers.MessageTimeoutTask;
import app.chat3.MsgIdUtil;
import app.db2.ChatGroupMessageTable;
import ws.cysano.im.R;
import app.util.CMTracer;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatEditMsgActivity extends BaseActivity implements
		View.OnClickListener {

	public ChatGroupMessage originalMessage;
	public ChatGroup chatGroup;
	public long groupId;
	public long groupOwnerId;
	public long userId;
	/**
	 * Passed through to ChatGroupMessageTable.updateMessageContent; 0 when the extra is absent.
	 */
	public int authorityId;
	/**
	 * Copied from chatGroup; only 0 lets applyMessageChange send the edit.
	 */
	public int groupType;
	// EditText
	public EditText messageEditText;
	// Layout
	public FrameLayout lockLevel3Layout, lockLevel0Layout, lockLevel1Layout, lockLevel2Layout;
	// Icon
	public ImageView lockLevel3Icon, lockLevel0Icon, lockLevel1Icon, lockLevel2Icon;
	// Level
	public ArrayList selectedLockLevels = new ArrayList(1);// 用锁等级的键保存选择项
	/**
	 * Level from the lockLevel extra (default 1), separate from the level picked on this screen;
	 * submitEdit uses it to decide which delay string to keep.
	 */
	public int lockLevel;
	public String lockTimeChoose;
	public TextView cancelButton, confirmButton;

	private void readIntentExtras() {
		Intent intent = getIntent();
		originalMessage = (ChatGroupMessage) intent.getSerializableExtra("cgm");
		chatGroup = (ChatGroup) intent.getSerializableExtra("cg");

		lockLevel = intent.getIntExtra("lockLevel", 1);
		lockTimeChoose = intent.getStringExtra("lockTimeChoose");
		authorityId = intent.getIntExtra("authorityId", 0);
		groupId = intent.getLongExtra("groupId", 0);
		groupOwnerId = intent.getLongExtra("groupOwnerId", 0);
		userId = intent.getLongExtra("userId", 0);
		// Requires the cg extra, since its groupType is read directly.
		groupType = chatGroup.groupType;

		// Seeds the selection with the message's stored level so submitEdit can compare the pick
		// against it.
		selectLockLevel(originalMessage.lockLevel);
		SpannableString msgSpan = SearchHighlightUtil.applyEmojiSpans(this, originalMessage.message);

		messageEditText.setText(msgSpan);
		messageEditText.setSelection(originalMessage.message.length());
	}

	private void bindViews() {
		lockLevel3Layout = (FrameLayout) findViewById(R.id.edit_msg_normal);
		lockLevel0Layout = (FrameLayout) findViewById(R.id.edit_msg_protected);
		lockLevel1Layout = (FrameLayout) findViewById(R.id.edit_msg_delete_time);
		lockLevel2Layout = (FrameLayout) findViewById(R.id.edit_msg_delete);
		lockLevel3Layout.setOnClickListener(this);
		lockLevel0Layout.setOnClickListener(this);
		lockLevel1Layout.setOnClickListener(this);
		lockLevel2Layout.setOnClickListener(this);

		lockLevel3Icon = (ImageView) findViewById(R.id.edit_msg_normal_img);
		lockLevel0Icon = (ImageView) findViewById(R.id.edit_msg_protected_img);
		lockLevel1Icon = (ImageView) findViewById(R.id.edit_msg_delete_time_img);
		lockLevel2Icon = (ImageView) findViewById(R.id.edit_msg_delete_img);

		cancelButton = (TextView) findViewById(R.id.edit_msg_cancel);
		confirmButton = (TextView) findViewById(R.id.edit_msg_confirm);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		messageEditText = (EditText) findViewById(R.id.edit_msg_edittext);
	}

	public final void scheduleTimeoutIfNeeded(ChatGroupMessage cgm) {
		// Only message type 0 gets a MessageTimeoutTask, keyed by its jucoreMsgId; other types are
		// left alone.
		switch (cgm.messageType) {
		case 0:
			MessageTimeoutTask timeOutMsgTask = new MessageTimeoutTask(cgm.jucoreMsgId, this);
			timeOutMsgTask.schedule();

			break;
		}
	}

	public final void selectLockLevel(int level) {
		// A repeat tap on the chosen level does nothing; otherwise the list is emptied and
		// refilled so it always holds one Integer.
		if (selectedLockLevels.contains(level)) {
			return;
		}
		selectedLockLevels.clear();
		selectedLockLevels.add(level);
		updateLevelIcons(level, true);
	}

	/**
	 * 控制修改消息
	 */
	public final void submitEdit() {
		// Stops before reading the text when the helper reports a problem, logging a network
		// failure.
		if (!PromptHelper.checkAndPrompt(ChatEditMsgActivity.this)) {
			CMTracer.info("ChatEditMsgActivity", "press edit msg button, abort with network failure!");
			return;
		}
		String message = messageEditText.getText().toString();
		if (message != null) {
			// An empty edit is stored as a single space.
			if ("".equals(message)) {
				message = " ";
			}
			// Index 0 is always filled because readIntentExtras selected the original level.
			int selectLevel = (Integer) selectedLockLevels.get(0);
			// Nothing is written unless the text or the level differs from the original.
			if (originalMessage == null || !(message.equals(originalMessage.message))
					|| (selectLevel != originalMessage.lockLevel)) {
				// 如果内容和等级不同
				String emoticons = null;// emoticon的finalString
				String orginalString = null;// 原始的InputString
				HashMap<Integer, String> map = SearchHighlightUtil
						.extractEmojiCodes(message);
				// 获取了emoticon的finalString的反序列化结果和原始的InputString信息
				emoticons = map.get(1);
				orginalString = map.get(2);

				String timeLock = null;
				// Picked level 1 keeps lockTimeChoose only if the extra level is also 1, otherwise
				// it uses "5"; any other picked level uses "0". For example extra 3 with pick 1
				// gives "5".
				if (1 == lockLevel) {// 定时销毁
					if (1 == selectLevel) {
						timeLock = lockTimeChoose;
					} else {
						timeLock = "0";
					}
				} else {
					if (1 == selectLevel) {
						timeLock = "5";
					} else {
						timeLock = "0";
					}
				}

				// Re-reads the row by id; a null result means it is gone and the edit is dropped.
				ChatGroupMessage cgm = ChatGroupMessageTable.getMessageById(this, originalMessage.id);
				if (cgm != null) {// 没删除
					int messageType = 0;
					int hotResType = 0;
					ChatGroupMessage editMessage = buildEditedMessage(message,
							messageType, emoticons, orginalString, hotResType, selectLevel, timeLock, cgm);
					// buildEditedMessage has already updated the database copy; this check only
					// controls sending and the timeout.
					if (0 == cgm.isDeleteFromRemote) {
						applyMessageChange(editMessage, selectLevel);
						scheduleTimeoutIfNeeded(editMessage);
						CMTracer.info("ChatEditMsgActivity", "jucoreMsgId = "
								+ cgm.jucoreMsgId + " oldLockLevel = "
								+ cgm.lockLevel + " newLockLevel = "
								+ editMessage.lockLevel);
					} else {
						CMTracer.info("ChatEditMsgActivity", cgm.jucoreMsgId
								+ " . status = " + cgm.isDeleteFromRemote);
					}
				}
			}
		}
	}

	public final ChatGroupMessage buildEditedMessage(String message,
			int messageType, String emoticons, String orginalString,
			int hotResType, int selectLevel, String timeLock,
			ChatGroupMessage cgm) {
		int isReadedFlag = cgm.isReadedFlag;
		long parentMsgId = 0;
		// Groups of type 9 get parent id 0; all others link the edit to the original jucoreMsgId.
		if (chatGroup.groupType != 9) {
			parentMsgId = originalMessage.jucoreMsgId;
		}
		ChatGroupMessage editMessage = ChatGroupMessage.getInstance(message,
				messageType, 1,
				chatGroup.groupId, isReadedFlag, selectLevel, chatGroup.id,
				null, emoticons, hotResType, orginalString, timeLock, parentMsgId);
		// Persists the new content against the stored row before the caller decides whether to
		// send.
		ChatGroupMessageTable.updateMessageContent(editMessage, this,
				authorityId, cgm);
		return editMessage;
	}

	public void applyMessageChange(ChatGroupMessage message, int newlockLevel) {
		int messageType = message.messageType;
		MsgIdUtil msgIdUtil = new MsgIdUtil();
		// Only group type 0 sends, and then only for message types 0 and 17.
		if (groupType != 0) {
			return;
		}
		if (messageType == 0
				|| messageType == 17) {
			msgIdUtil.sendEditedMessage(message,
					groupId, groupOwnerId, groupType);
		}

	}

	/**
	 * click
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.edit_msg_normal) {
			selectLockLevel(3);
		} else if (id == R.id.edit_msg_protected) {
			selectLockLevel(0);

		} else if (id == R.id.edit_msg_delete_time) {
			selectLockLevel(1);

		} else if (id == R.id.edit_msg_delete) {
			selectLockLevel(2);

		} else if (id == R.id.edit_msg_cancel) {
			finish();
		} else if (id == R.id.edit_msg_confirm) {
			submitEdit();
			// finish() runs even when submitEdit returned early.
			finish();

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_edit_msg);
		bindViews();
		readIntentExtras();
	}

	public final void updateLevelIcons(int level, boolean flag) {
		// Marks one of the four icons selected and the others unselected; a level outside 0 to 3
		// leaves the icons as they were.
		switch (level) {
		case 3:
			lockLevel3Icon.setBackgroundResource(R.drawable.status_select);
			lockLevel0Icon.setBackgroundResource(R.drawable.status_no_select);
			lockLevel1Icon.setBackgroundResource(R.drawable.status_no_select);
			lockLevel2Icon.setBackgroundResource(R.drawable.status_no_select);
			break;
		case 0:
			lockLevel3Icon.setBackgroundResource(R.drawable.status_no_select);
			lockLevel0Icon.setBackgroundResource(R.drawable.status_select);
			lockLevel1Icon.setBackgroundResource(R.drawable.status_no_select);
			lockLevel2Icon.setBackgroundResource(R.drawable.status_no_select);
			break;
		case 1:
			lockLevel3Icon.setBackgroundResource(R.drawable.status_no_select);
			lockLevel0Icon.setBackgroundResource(R.drawable.status_no_select);
			lockLevel1Icon.setBackgroundResource(R.drawable.status_select);
			lockLevel2Icon.setBackgroundResource(R.drawable.status_no_select);
			break;
		case 2:
			lockLevel3Icon.setBackgroundResource(R.drawable.status_no_select);
			lockLevel0Icon.setBackgroundResource(R.drawable.status_no_select);
			lockLevel1Icon.setBackgroundResource(R.drawable.status_no_select);
			lockLevel2Icon.setBackgroundResource(R.drawable.status_select);
			break;
		}
	}

}
