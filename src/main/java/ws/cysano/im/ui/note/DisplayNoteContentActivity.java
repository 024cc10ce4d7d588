/*
 * Shows a note message whose text is stored in an encrypted file, decrypting it on a background
 * task and putting it in a read-only text box with a short title. onCreate finds the views, and
 * initData reads the message from the "cgm" extra. initData then chooses the normal, locked or
 * save-request layout from isSelf, lockLevel, the stored save-request status and the group type.
 * The delete and forward buttons open the two pop activities with request codes 2 and 3. A
 * confirmed forward opens the friend chooser with code 1, and that result opens the chat list
 * carrying the note's path and title. saveLockedNote runs on back, and from onStop unless the user
 * is leaving or forwarding.
 */
package ws.cysano.im.ui.note;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.chat3.SendMsgUtil;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.data.PhoneRecord;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.NoteTable;
import app.db2.SaveRequestTable;
import app.chat.groupmessage.GroupMessageUtils;
import app.guide2.GuideManager;
import app.premium.FeatureGate;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.DialogUtils;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class DisplayNoteContentActivity extends BaseActivity {
	public RelativeLayout normalLayout;
	public EditText contentEdit;
	public TextView titleText;

	public Button forwardButton;
	public Button deleteButton;
	public Button removeButton;
	public Button sendButton;

	public TextView saveStatusText;
	public RelativeLayout saveRequestLayout;

	public ChatGroupMessage message;
	public String messageText;
	public MsgDeleteBroadcastReceiver deleteReceiver;
	public ChatGroup chatGroup;

	public RelativeLayout lockedLayout;

	/**
	 * Save-request status read from SaveRequestTable; it is only loaded for received messages with
	 * lockLevel 0 or on an approve broadcast, otherwise it stays 0.
	 */
	public int fileState = 0;
	public String fromActivity;

	/**
	 * Set by the back button so onStop does not call saveLockedNote a second time.
	 */
	public boolean leaving = false;

	/**
	 * Guards saveLockedNote so the delete and the notify message happen at most once.
	 */
	private boolean noteRemoved = false;
	/**
	 * True from chooseFriendToShare until request 1 returns, so onStop while the chooser covers
	 * this screen leaves the note in place.
	 */
	private boolean forwarding = false;

	@Override
	public void onDestroy() {
		// deleteReceiver is registered in initData, so this relies on onCreate having completed.
		unregisterReceiver(deleteReceiver);
		unregisterApproveReceiver();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, or Android throws because content
		// was already added.
		setContentView(LayoutRes.displayNoteContent);

		// initViews must run first, because initData sets visibility on the views it finds.
		initViews();
		initData();

		registerApproveReceiver();
	}

	private void registerApproveReceiver() {
		// The action string must match the one checked in approveReceiver.onReceive.
		IntentFilter filter = new IntentFilter("approve_save_request_bc");
		PhoneUtils.registerNotExportedReceiver(this, approveReceiver, filter);
	}

	private void unregisterApproveReceiver() {
		if (approveReceiver != null)
			unregisterReceiver(approveReceiver);
	}

	private void initData() {
		// The message is dereferenced at once, so the launching intent must carry a
		// ChatGroupMessage under "cgm".
		message = (ChatGroupMessage) getIntent().getSerializableExtra("cgm");
		fromActivity = getIntent().getStringExtra("fromActivity");
		// The message body is the path of the encrypted note file; it is read here and later
		// forwarded as the "path" extra.
		messageText = message.message;
		loadNoteText(messageText);

		chatGroup = ChatGroupTableOperation.getChatGroupById(
				DisplayNoteContentActivity.this, message.chatGroupId);
		// Received messages with lockLevel 3 show the locked layout; other lock levels show the
		// normal one. Only lockLevel 0 looks at the save-request row. Sent messages (isSelf 1)
		// show the locked layout, and any other isSelf value leaves both layouts as the XML
		// defines them.
		if (message.isSelf == 0) {
			if (message.lockLevel != 3) {
				lockedLayout.setVisibility(View.GONE);
				normalLayout.setVisibility(View.VISIBLE);
				if (message.lockLevel == 0) {
					fileState = SaveRequestTable.getSaveRequestStatus(
							message.fileObjectId, DisplayNoteContentActivity.this);
					// At retryLimit the row offers saving to notes, and a tap calls uploadNote. At
					// statusDefault it offers to request a save, but only when requestSaveFlag is
					// 0 or 10.
					if (fileState == SaveRequestTable.retryLimit) {
						saveRequestLayout.setVisibility(View.VISIBLE);
						saveStatusText.setText(StringRes.saveToNotes);
					} else if (fileState == SaveRequestTable.statusDefault) {
						if (message.requestSaveFlag == 0||message.requestSaveFlag == 10) {
							saveStatusText.setText(StringRes.requestSave);
							saveRequestLayout.setVisibility(View.VISIBLE);
						} else {
							saveRequestLayout.setVisibility(View.GONE);
						}
					} else {
						saveRequestLayout.setVisibility(View.GONE);
					}
				}
			} else {
				lockedLayout.setVisibility(View.VISIBLE);
				normalLayout.setVisibility(View.GONE);
			}
		} else if (message.isSelf == 1) {
			lockedLayout.setVisibility(View.VISIBLE);
			normalLayout.setVisibility(View.GONE);
		}

		// Opened from the unread-message list, every action and both layouts are hidden, leaving
		// only the text, title and back button.
		if (fromActivity != null
				&& "ChatListViewActivityUnreadMsg"
						.equals(fromActivity)) {
			lockedLayout.setVisibility(View.GONE);
			normalLayout.setVisibility(View.GONE);
			saveRequestLayout.setVisibility(View.GONE);
			forwardButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			sendButton.setVisibility(View.GONE);
			removeButton.setVisibility(View.GONE);
		}
		// The receiver is keyed on jucoreMsgId and is registered even in the unread-message case,
		// since onDestroy always unregisters it.
		deleteReceiver = new MsgDeleteBroadcastReceiver(
				DisplayNoteContentActivity.this, message.jucoreMsgId, message);
		deleteReceiver.registerFilters();
		if (fromActivity == null) {
			// chatGroup is read without a null check here, so the group must exist whenever
			// fromActivity is absent. Group types 2 and 3 then hide the save row unless lockLevel
			// is 3.
			if (chatGroup.groupType == 3
					|| chatGroup.groupType == 2) {
				if (message.lockLevel != 3) {
					saveRequestLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	private void initViews() {
		saveRequestLayout = (RelativeLayout) findViewById(IdRes.saveRequestLayout);
		// Hidden by default; only initData or an approve broadcast makes it visible.
		saveRequestLayout.setVisibility(View.GONE);
		saveRequestLayout.setOnClickListener(clickListener);

		saveStatusText = (TextView) findViewById(IdRes.saveStatusText);

		findViewById(IdRes.backButton).setOnClickListener(clickListener);
		normalLayout = (RelativeLayout) findViewById(IdRes.normalLayout);
		lockedLayout = (RelativeLayout) findViewById(IdRes.lockedLayout);
		forwardButton = (Button) findViewById(IdRes.forwardButton); 
		forwardButton.setOnClickListener(clickListener);
		deleteButton = (Button) findViewById(IdRes.deleteButton);
		deleteButton.setOnClickListener(clickListener);
		removeButton = (Button) findViewById(IdRes.removeButton);
		removeButton.setOnClickListener(clickListener);
		sendButton = (Button) findViewById(IdRes.sendButton);
		sendButton.setOnClickListener(clickListener);
		contentEdit = (EditText) findViewById(IdRes.contentEdit);
		// No cursor and no touch focus, so the EditText displays the note but cannot be edited.
		contentEdit.setCursorVisible(false);
		contentEdit.setFocusableInTouchMode(false);
		titleText = (TextView) findViewById(IdRes.titleText);
		titleText.setText("Title");
	}

	public class ReadNoteTextTask extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			return decodeNoteContent(params);
		}

		@Override
		public void onPostExecute(String result) {
			showNoteText(result);
		}

		/**
		 * The file bytes are decrypted with the current user id as the key index, and the String
		 * uses the platform default charset. A missing file, a failed decrypt or a failed
		 * conversion all yield "".
		 */
		public String decodeNoteContent(String... params) {
			byte[] bytes = readFileBytes(params[0]);
			if (bytes != null) {
				LocalCrypto localCrypto = new LocalCrypto();
				byte[] dataBytes = localCrypto
						.decryptBytesWithIndex(bytes, AppSession.getInstance()
								.getCurrentUserId());
				if (dataBytes != null) {
					try {
						return new String(dataBytes, 0,
								dataBytes.length);
					} catch (Throwable ex) {
						CMTracer.error("ReadTextAsyncTask",
								"ReadTextAsyncTask error");
					}
				}
			}
			return "";
		}

		public void showNoteText(String text) {
			contentEdit.setText(text);
			// Text longer than 10 characters is cut to its first 11 for the title; for example a
			// 25-character note shows characters 0 to 10. Shorter text is used whole.
			if (text.length() > 10)
				titleText.setText(text.substring(0, 11));
			else {
				titleText.setText(text);
			}
		}

	}

	public void loadNoteText(String path) {
		// With an empty path nothing loads, so the box stays empty and the title keeps its
		// placeholder.
		if (StringHelper.isEmpty(path)) {
			return;
		}
		ReadNoteTextTask myAsyncTask = new ReadNoteTextTask();
		myAsyncTask.execute(new String[] { path });
	}

	/**
	 * Cleared when a delete or forward popup opens so repeated taps start only one.
	 * onActivityResult sets it back for codes 2 and 3.
	 */
	public boolean canOpenPopup = true;

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == IdRes.sendButton) {
				// The ex-app build without premium features gets a blocking dialog instead;
				// ClickGuard drops rapid repeat taps.
				if (PackageUtil.isExCmnApp(DisplayNoteContentActivity.this)
						&& !FeatureGate.hasPremiumFeatures()) {
					DialogUtils
							.showNonCancelableDialog(DisplayNoteContentActivity.this);
				} else {
					if (!ClickGuard.isFastClick()) {
						uploadNote();
					}
				}
			} else if (id == IdRes.deleteButton || id == IdRes.removeButton) {
				if (canOpenPopup) {
					canOpenPopup = false;
					final Intent deleteNoteIntent = new Intent(
							DisplayNoteContentActivity.this,
							DeleteNotePopActivity.class);
					startActivityForResult(deleteNoteIntent, 2);
				}
			} else if (id == IdRes.backButton) {
				// Runs before finish so a received lockLevel 2 note is handled, and sets leaving
				// so onStop skips it.
				saveLockedNote();
				leaving = true;
				finish();
			} else if (id == IdRes.forwardButton) {
				if (canOpenPopup) {
					canOpenPopup = false;
					final Intent popNoteIntent = new Intent(
							DisplayNoteContentActivity.this,
							ForwardNotePopActivity.class);
					startActivityForResult(popNoteIntent, 3);
				}
			} else if (id == IdRes.saveRequestLayout) {
				if (PackageUtil.isExCmnApp(DisplayNoteContentActivity.this)
						&& !FeatureGate.hasPremiumFeatures()) {
					DialogUtils
							.showNonCancelableDialog(DisplayNoteContentActivity.this);
				} else {
					if (!ClickGuard.isFastClick()) {
						// retryLimit saves the note locally. State 0 hides the row, records a save
						// request and, for lockLevel 0, sends the request-save command and writes
						// 10 to column data5. The kexinId must parse as a long, or parseLong
						// throws.
						if (fileState == SaveRequestTable.retryLimit) {
							uploadNote();
						} else if (fileState == 0) {
							v.setVisibility(View.GONE);
							SaveRequestTable.insertSaveRequest(
									message.fileObjectId,
									SaveRequestTable.statusDone,
									SaveRequestTable.statusReady,
									DisplayNoteContentActivity.this);
							if (message.lockLevel == 0) {
								SendMsgUtil.sendRequestSaveCommand(Long
										.parseLong(message.kexinId),
										message.jucoreMsgId, 60,
										message.fileObjectId);
								ChatGroupMessageTable
										.updateColumnById(
												DisplayNoteContentActivity.this,
												message.id, 10L, "data5");
							}
						}
					}
				}
			}
		}
	};

	public final void uploadNote() {
		// Without premium features a full note store opens the premium guide and saves nothing.
		if (!FeatureGate.hasPremiumFeatures()) {
			if (!NoteTable.hasRoomForNote(DisplayNoteContentActivity.this,
					AppSession.getInstance().getCurrentUserId())) {
				GuideManager.startPremiumGuide("B5",
						this);
				return;
			}
		}

		// The record's fields carry the note: countryCode the title, areaCode the body,
		// phoneNumber the current time and expiryDays the user id.
		PhoneRecord record = new PhoneRecord();
		record.countryCode = titleText.getText().toString().trim();
		record.areaCode = contentEdit.getText().toString().trim();
		record.phoneNumber = DateUtil.nowDateTime();
		record.expiryDays = AppSession.getInstance().getCurrentUserId();
		NoteTable.saveNote2(record, DisplayNoteContentActivity.this);
		Toast msg = Toast.makeText(DisplayNoteContentActivity.this,
				StringRes.noteSaved, Toast.LENGTH_SHORT);
		msg.show();
	}

	public BroadcastReceiver approveReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			String brodcastActionSaveRequest = "approve_save_request_bc";
			if (brodcastActionSaveRequest.equals(broadcastAction)) {
				Bundle bundle = intent.getExtras();
				// A missing extra gives -1, which matches only a message whose fileObjectId is -1.
				long fileObjectId = bundle.getLong("fileObjectId", -1l);
				if (DisplayNoteContentActivity.this.message.fileObjectId == fileObjectId) {
					// The status is read again before showing the row, so a later tap takes the
					// retryLimit or 0 branch in clickListener.
					fileState = SaveRequestTable.getSaveRequestStatus(
							DisplayNoteContentActivity.this.message.fileObjectId,
							DisplayNoteContentActivity.this);
					saveRequestLayout.setVisibility(View.VISIBLE);
					saveStatusText.setText(StringRes.saveToNotes);
				}
			}
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			forwarding = false;
			// Null data, for example when the chooser is left without a pick, keeps this screen
			// open; any returned data finishes it, whether or not a chat was opened.
			if (data == null) {
				break;
			}
			if (resultCode == Activity.RESULT_OK) {
				// The chooser's returned intent is reused and redirected to ChatListViewActivity
				// with the share type, the note's file path and its title.
				data.setClass(this, ChatListViewActivity.class);
				data.putExtra("message_params_note_share_type",
						"note_share");
				int groupType = data.getIntExtra("groupType", 0);
				String groupId = data.getStringExtra("groupId");
				String groupName = data.getStringExtra("groupName");
				data.putExtra("groupType", groupType);
				data.putExtra("groupId", groupId);
				data.putExtra("groupName", groupName);

				data.putExtra("path", messageText);
				data.putExtra("title", titleText.getText().toString());

				startActivity(data);
			}
			finish();
			break;
		// The delete popup returns data only for Delete, so a cancel leaves the screen open.
		// RESULT_OK hands the message to GroupMessageUtils and then finishes.
		case 2:
			canOpenPopup = true;
			if (data == null) {
				break;
			}
			if (resultCode == Activity.RESULT_OK) {
				GroupMessageUtils.processMessage(message,
						DisplayNoteContentActivity.this);
			}
			finish();
			break;
		// A confirmed forward opens the friend chooser; this screen stays open and waits for
		// request code 1.
		case 3:
			canOpenPopup = true;
			if (data == null) {
				break;
			}
			if (resultCode == Activity.RESULT_OK) {
				chooseFriendToShare();
			}
			break;
		default:
			break;
		}
		// Reached for every request code, including the cases that break early.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public final void chooseFriendToShare() {
		Intent intent = new Intent(this, MsgChooseFriendActivity.class);
		intent.putExtra("from", "NewNoteActivity");
		// Set before starting the chooser because its arrival stops this activity, and onStop must
		// not remove the note then.
		forwarding = true;
		startActivityForResult(intent, 1);
	}

	@Override
	public void onStop() {
		// Leaving the screen any other way, such as pressing home, runs saveLockedNote.
		if (!leaving && !forwarding)
			saveLockedNote();
		super.onStop();
	}

	// Deletes a received message of lock level 2 and notifies its sender
	private void saveLockedNote() {

		if (!noteRemoved && message != null && message.isSelf == 0
				&& message.lockLevel == 2) {
			noteRemoved = true;

			ChatGroupMessageTable.deleteMessageByMsgId(message.jucoreMsgId,
					message.kexinId, message.isSelf,
					DisplayNoteContentActivity.this, message);
			SendMsgUtil.sendDeleteMsg(Long.parseLong(message.kexinId),
					message.jucoreMsgId);
			// Result code 12 goes to whoever started this screen once it finishes.
			setResult(12);
		}
	}

	public static byte[] readFileBytes(String filePath) {
		// Returns null for an empty path, a directory, a missing file or a stream that fails to
		// open. An exception during the read still returns the buffer already allocated.
		if (StringHelper.isEmpty(filePath)) {
			return null;
		}
		File file = new File(filePath);
		if (file.isDirectory() || !file.exists()) {
			return null;
		}

		FileInputStream fis = null;
		byte[] bytes = null;
		try {
			fis = new FileInputStream(file);
			bytes = new byte[fis.available()];
			fis.read(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bytes;
	}

	/**
	 * Decrypts with the key at keyIndex. Returns "" for an empty path or a failed read.
	 */
	public static String readDecryptedPreview(String path, int keyIndex) {
		// 返回解密并读取的预览内容
		if (StringHelper.isEmpty(path)) {
			return "";
		}
		String value = "";
		byte[] bytes = readFileBytes(path);
		if (bytes != null) {
			LocalCrypto localCrypto = new LocalCrypto();
			byte[] dataBytes = localCrypto.decryptBytesWithIndex(bytes, keyIndex);
			if (dataBytes != null) {
				try {
					value = new String(dataBytes, 0, dataBytes.length);
				} catch (Throwable ex) {
					// dataBytes is non-null in this branch, so the length logged is the decrypted
					// size.
					int _len = dataBytes == null ? 0 : dataBytes.length;
					String _info = "dataBytes.length=" + _len + ex.getMessage();
					CMTracer.error("DisplayNoteContentActivity", _info);
				}
			}
		}
		// Values longer than 7 characters are cut to 7 plus "..."; for example "Shopping list"
		// becomes "Shoppin...". Shorter values are returned as they are.
		return !StringHelper.isEmpty(value) && value.length() > 7 ? value
				.substring(0, 7) + "..." : value;
	}

}
