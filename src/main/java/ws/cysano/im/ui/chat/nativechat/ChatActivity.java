/*
 * Drives the conversation list screen. It reads chat groups, their latest messages and unread
 * counts from the local tables, merges in a secretary entry, and hands the result to a list
 * adapter. Refreshes flow through one main-thread handler whose message 1 rebuilds the list;
 * broadcasts, the bound core service and the delete actions all post to it instead of touching the
 * adapter directly. onResume must set the current record before any load runs, and onStart and
 * onStop bind and unbind the service that pushes new-message notices. Long presses open option
 * dialogs that delete a conversation (sending delete requests for its messages first) or place a
 * call, and the camera buttons take a photo and route it through a friend chooser into a chat.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.guide.ChatGuidePager;

import app.db2.AlbumDao;
import app.db2.AlbumDataTable;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.SecretaryDao;
import app.db2.SettingDao;

import app.core2.ActivityStack;
import app.core2.AppSession;
import app.util.FileLogger;

import app.chat.list.ChatGroupAdapter;
import app.chat.support.DateUtils2;
import app.chat.support.PhotoUtil;

import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;

import app.groupmsg.GroupMessageUtil;
import app.dialog2.MessageDialog;
import app.notify.NotificationHelper;
import app.chat3.SendMsgUtil;
import app.core3.BroadcastActions;
import app.core3.MessageListListener;
import app.core3.ScreenLockManager;
import app.analytics.Analytics2;
import app.guide2.GuideKeys;
import app.guide2.GuideManager;
import app.storage.MediaPathBuilder;
import app.secretary.MessageItem;
import app.secretary.SecretaryGroupBuilder;
import app.profile.MediaRecord;
import app.profile.UserProfile;
import app.solrarex.PhoneNumberUtil;
import app.resources.ColorRes;
import res.Drawables;
import resources.Layouts;
import app.resources.ResourceIds;
import resources.Strings;
import call.alert.CallPlusManager;
import chatmessages.ChatGroupMigrator;

import app.chat.model.ChatGroupMessageList;
import app.chat.model.GroupMessageHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.albums.ReceivedActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageChooseContactsActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * Serves as the click listener for all of its own views and as a touch listener whose handler
 * never consumes events, so only the click path drives behaviour.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	private RelativeLayout emptyLayout;
	private RelativeLayout chatLayout;
	private RelativeLayout bottomLayout;

	private TextView timeView;
	private TextView messageView;
	private TextView badgeView;
	private ImageView iconView;
	private RelativeLayout secretaryEntry;
	private Button guideButton;

	private Button activateButton;
	private Button actionButton;
	private Button addButton;
	private StretchListView chatListView;
	private ChatGroupAdapter chatAdapter;
	/**
	 * Raw list of GroupMessageHolder rows shown by the adapter. It is replaced wholesale on every
	 * reload, and addSelfEntry may insert the secretary entry and re-sort it.
	 */
	private List chatGroups;

	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	/**
	 * Binder handed back by the core service. It is set only in onServiceConnected and used in
	 * onStop to detach the listener before unbinding.
	 */
	private CMCoreService.MessageListBinder coreService;

	private AppSession appState;
	private UserProfile userProfile;
	private long deactivatedUserId;
	/**
	 * Unread counts keyed by chat group id. Key -1 holds the secretary count written by
	 * updateSelfUnread and read by showLatestMessage.
	 */
	private HashMap unreadCounts;
	private MyClientInstCallback clientCallback;
	private IClientInstance clientInstance;
	private Jucore jucore;

	/**
	 * Handler message code for the delayed connection-state check queued by registerCallbacks. It
	 * is handled exactly like code 100000.
	 */
	private static final int refreshWhat = 555819300;
	/**
	 * True while the list is in multi-select mode, where item clicks toggle selection instead of
	 * opening a chat. Opening a chat, compose, onStop and the guide updates all reset it to false.
	 */
	private boolean editMode = false;

	private TextView unreadCountView;
	private RelativeLayout deleteAllLayout;

	private LinearLayout leftBar;
	private LinearLayout rightBar;

	private boolean loaded = false;
	private RelativeLayout loadingLayout;
	private TextView loadingText;
	private ProgressBar progressBar;

	private MessageDialog loadingDialog;

	private AlertDialog activeDialog;

	/**
	 * Current user record, refreshed in onResume. Its recordId scopes message loading, so
	 * loadChatData and the refresh handler depend on it being non-null.
	 */
	private MediaRecord currentRecord;

	private View headerView;
	private TextView receivedText;
	private TextView sentText;

	private LinearLayout contactsEntry;

	private RelativeLayout mainLayout; // main layout

	private RelativeLayout searchEntry;

	// empty guide layout
	private RelativeLayout noDataLayout;

	// guide layout
	private RelativeLayout guidePagerLayout;
	private RelativeLayout contentLayout; // content layout
	private ChatGuidePager guidePager;

	private TextView searchLabel;
	private RelativeLayout guideLayout;

	private RelativeLayout masterPasswordEntry;

	/**
	 * Same map instance the adapter returns from getSelectedIds, so puts and removes here change
	 * the adapter's selection directly.
	 */
	private ConcurrentHashMap selectedIds;
	/**
	 * Search text forwarded by openChatList to the chat screen, and only when it is non-empty.
	 */
	private String searchText;

	private GridView gridView;
	private boolean searching = false;

	private int currentUserId = 0;
	/**
	 * Display sides ordered by length, recomputed on configuration change and passed to PhotoUtil
	 * when a camera photo is saved, so the device orientation does not change the values.
	 */
	private int shortSide = 0;
	private int longSide = 0;

	/**
	 * Gate for the camera buttons. It is cleared for two seconds after a chat returns RESULT_OK
	 * and set again by handler message 6.
	 */
	private boolean firstLoad = true;

	/**
	 * Share payload for the friend chooser and the chat screen. It is cleared before each add, so
	 * it only ever holds the most recent camera photo.
	 */
	private ArrayList shareDatas;

	/**
	 * Per-instance latch, so updateGuideView writes the show-once guide setting at most once per
	 * activity instance.
	 */
	private boolean guideShown = true;

	/**
	 * OPEN_CAMARA and SHARE_REQUESTCODE are request codes for the camera and the friend chooser;
	 * the chat screen is started with the literal request code 1.
	 */
	private static final int OPEN_CAMARA = 0xFF00;

	private static final int SHARE_REQUESTCODE = 0x09;

	/**
	 * Dialog ids for onCreateDialog. DIALOG_CHATDATA offers delete only, SHOW_GULUO_DIALOG targets
	 * the secretary entry, and DIALOG_CHATDATA3 adds a call option.
	 */
	private static final int DIALOG_CHATDATA = 1;
	private static final int SHOW_GULUO_DIALOG = 2;
	private static final int DIALOG_CHATDATA3 = 3;

	/**
	 * Paths for the photo being captured. They are set when the camera is launched and read after
	 * it returns; null means no photo is expected.
	 */
	private MediaPathBuilder mediaPath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the initialization check, so back handling is in place even when the
		// method returns early.
		addBackCallback(this::finishActivity);
		// When the app is not initialized nothing below runs. onDestroy repeats the same check, so
		// it skips the receiver cleanup for an instance that never registered.
		if (!super.isAppInitialized())// if ap has been initialized
			return;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.activity_chat);

		appState = AppSession.getOrCreateInstance(this);

		findViews();
		// Must run before onResume, because registerCallbacks uses the callback and singleton
		// fetched here.
		initClientInstance();
		registerReceivers();
		ChatGroupMigrator.migrateMessages();

	}

	/**
	 * @return the connection state: 1 online, 2 connecting, 3 disconnected
	 */
	private int computeStatus() {
		// Only a paused session can report online or connecting; every other case falls through to
		// 3. For example, isPaused true, isIdle false and userStatus 2 gives 2, while userStatus 4
		// gives 3.
		if (appState != null && appState.isPaused) {
			if (appState.isIdle) {
				return 1;
			} else if (!appState.isIdle
					&& (appState.userStatus == 1 || appState.userStatus == 3 || appState.userStatus == 2)) {
				return 2;
			}
		}
		return 3;
	}

	private void finishActivity() {
		finish();
	}

	/**
	 * load the chat data and initialize event listeners for the list
	 */
	private void setupListListeners() {
		// Runs on every onResume. Setting a listener replaces the previous one rather than
		// stacking it, and the data is reloaded for the current user each time.
		currentUserId = appState.getCurrentUserId();
		userProfile = appState.getMyProfile();
		loadChatData();
		chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				if (view != null) {
					// Only rows whose root view has the message item id react; header rows and any
					// other views are ignored.
					if (ResourceIds.message_item_layout == view.getId()) {
						if (!editMode) {
							// The row tag encodes the kind of row. 0 is a normal group whose
							// holder sits in another tag, -1 is the secretary entry, and any other
							// value is a chat group database id, which is opened with the search
							// extras.
							int groupType = (Integer) view.getTag(ResourceIds.message_item_group);
							long lastMsgID = (Long) view.getTag(ResourceIds.message_item_content);
							if (0 == groupType) {
								GroupMessageHolder messageHolder = (GroupMessageHolder)view.getTag(ResourceIds.message_item_holder);
								openChatList(messageHolder.chatGroup, false, lastMsgID);
							} else if (-1 == groupType) {
								Intent intent = new Intent(ChatActivity.this, SecretaryListViewActivity.class);
								startActivity(intent);
							} else {
								ChatGroup chatData = ChatGroupTableOperation.getChatGroupById(
										ChatActivity.this, groupType);
								if (chatData != null) {
									openChatList(chatData, true, lastMsgID);
								}
							}
							// Clears edit mode after any open, so the list is in browse mode when
							// the user comes back.
							editMode = false;
						} else {
							// In edit mode the checkbox tag carries the holder. Selection is keyed
							// by the chat group's database id, so a second click on the same row
							// removes it again.
							CheckBox checkBox = (CheckBox) view.findViewById(ws.cysano.im.R.id.select_checkbox);
							GroupMessageHolder holder = (GroupMessageHolder) checkBox.getTag();
							selectedIds = chatAdapter.getSelectedIds();

							if (selectedIds.get(holder.chatGroup.id) == null) {
								selectedIds.put(holder.chatGroup.id, holder);
								checkBox.setChecked(true);
							} else {
								selectedIds.remove(holder.chatGroup.id);
								checkBox.setChecked(false);
							}
							// Message 3 recounts the selection on the handler, which updates the
							// delete button state and the count label.
							Message msg = new Message();
							msg.what = 3;
							uiHandler.sendMessage(msg);
						}
					}
				}
			}
		});

		chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> arg0, final View view, final int arg2, final long arg3) {

				if (view == null) {
					return false;
				}

				if (ResourceIds.message_item_layout == view.getId()) {
					if (!editMode) {
						int groupType = (Integer) view.getTag(ResourceIds.message_item_group);
						String title = (String) view.getTag(ResourceIds.message_item_name);
						Bundle data = new Bundle();
						// Only normal groups get a per-conversation dialog. Types 0, 9 and 10 also
						// offer a call entry through DIALOG_CHATDATA3, and every other type gets
						// the delete-only dialog.
						if (0 == groupType) {
							GroupMessageHolder messageHolder = (GroupMessageHolder)view.getTag(ResourceIds.message_item_holder);
							data.putSerializable("chatMessage", messageHolder);
							data.putSerializable("name", title);
							if (0 == messageHolder.chatGroup.groupType
									|| 9 == messageHolder.chatGroup.groupType
									|| 10 == messageHolder.chatGroup.groupType) {
								showDialog(DIALOG_CHATDATA3, data);
							} else {
								showDialog(DIALOG_CHATDATA, data);
							}

						} else if (-1 == groupType) {
							showDialog(SHOW_GULUO_DIALOG, data);
						} else {
							// Other rows have no long-press menu, so returning false leaves the
							// long press unconsumed.
							return false;
						}

						// Returning true consumes the long press, so the release does not also
						// count as an item click.
						return true;
					} else {
						return false;
					}
				}

				return false;
			}
		});
	}

	private void initClientInstance() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		// The callback holds a reference to this activity. It is registered with the singleton in
		// registerCallbacks, not here.
		clientCallback = new MyClientInstCallback(this);
	}

	private void saveAlbumData(AlbumData altData) {
		// Looks up an existing album for this author so the new entry gets its id, taking column 0
		// of the first row as the album id. With no match, albumId keeps whatever value the caller
		// set, and the insert runs either way.
		Cursor c = AlbumDao.getImageAlbumCursor(
				"1",
				String.valueOf(altData.authorityId), this);
		if (c != null) {
			if (c.moveToFirst()) {
				altData.albumId = c.getInt(0);
			}
			// Closed inside the null check, so the cursor is released whether or not a row was
			// found.
			c.close();
		}
		AlbumDataTable.insertAlbumData(altData, this);
	}

	// ---------------- event handler for uiHandler ----------
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Main-thread dispatcher that serializes every UI refresh. 1 rebuilds the list, 3
			// recounts the selection, 4 and 5 show or hide the header entries, 6 ends the camera
			// lockout, and 100000 or refreshWhat recompute the connection banner.
			switch (msg.what) {
				case 1:
					// Search mode replaces the list with the matches for searchText and leaves the
					// unread counts and the message list as they were.
					if (searching) {
						chatGroups = ChatGroupMessageTable.searchMessagesForAuthority(ChatActivity.this, searchText);
						chatAdapter.setItems(chatGroups);
						chatAdapter.notifyDataSetChanged();
					} else {
						// Skipped until onResume has set currentRecord, because the message list
						// is loaded per record id.
						if (currentRecord != null) {
						// Same assembly as loadChatData: the latest message per group, then the
						// groups without messages appended, then addSelfEntry inserts the
						// secretary entry and sorts.
						chatGroups = ChatGroupMessageTable.getLatestMessagePerGroup(getApplicationContext());
						List groupDataWithNoMsg = ChatGroupMessageTable.getGroupsWithoutMessages(getApplicationContext());
						chatGroups.addAll(groupDataWithNoMsg);
						ChatGroupMessageList messageList = new ChatGroupMessageList();
						messageList.load(ChatActivity.this,currentRecord.recordId);
						// addSelfEntry writes the secretary count under key -1 into this same map
						// after it has been handed to the adapter.
						unreadCounts = ChatGroupMessageTable.getUnreadCountsByGroupId(ChatActivity.this);
						chatAdapter.setUnreadCounts(unreadCounts);
						addSelfEntry();

						// A reload discards any selection. The adapter gets a fresh empty map, the
						// count label and delete bar drop to zero, and the broadcasts ask other
						// screens to recompute their unread badges.
						if (editMode) {
							chatAdapter.setSelectedIds(new ConcurrentHashMap<Integer, GroupMessageHolder>());
							unreadCountView.setText("(" + 0 + ")");
							updateSearchButtons(0);
							BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, ChatActivity.this);
							BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsUnreadMsg, ChatActivity.this);
						}
						// Runs before the adapter receives the new rows, but it reads the
						// chatGroups field, which already holds them.
						updateGuideView();
						chatAdapter.setMessageList(messageList);
						chatAdapter.setItems(chatGroups);
						chatAdapter.notifyDataSetChanged();
						}
					}
					break;

				case 100000:
					updateViewState(computeStatus());
					break;

				case refreshWhat:
					updateViewState(computeStatus());
					break;
				// Counts the entries whose holder is non-null. For example, two selected rows give
				// size 2, an enabled delete bar and the label (2).
				case 3: {
					selectedIds = chatAdapter.getSelectedIds();
					int size = 0;
					Iterator iter = selectedIds.keySet().iterator();
					while (iter.hasNext()) {
						Integer key = (Integer) iter.next();
						GroupMessageHolder holder = (GroupMessageHolder) selectedIds.get(key);
						if (holder != null) {
							size++;
						}
					}
					updateSearchButtons(size);
					unreadCountView.setText("(" + size + ")");
				}
				break;
				case 4:
					showGuideView();
					break;
				case 5:
					hideEmptyViews();
					break;
				case 6:
					// Ends the two-second camera lockout started in onActivityResult.
					firstLoad = true;
					break;
				default:
					break;
			}
		}
	};

	/**
	 * One receiver handles all nine actions registered in registerReceivers. Most of them coalesce
	 * into a single list reload through requestRefresh.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastActions.updateMsg.equals(intent.getAction())
					|| "action_update_secretary".equals(intent.getAction())) {
				requestRefresh();
			} else if (BroadcastActions.updateFriendsData.equals(intent.getAction())) {
				FileLogger.log("ChatActivity  recevice  UPDATE_FRIENDS_DATA BroadcastReceiver");
				Bundle extras = intent.getExtras();
				// Friend data changes refresh the list only when the extras mark a deletion.
				if (extras != null && extras.getBoolean("isDelete")) {
					requestRefresh();
				}
			} else if (BroadcastActions.beDeactivated.equals(intent.getAction())) {
				CMTracer.info("MessageActivity", "---------------------be deactivate---------------");
				if (intent.getExtras() != null) {
					// Without extras the previously stored id is kept, but the buttons are
					// disabled either way.
					deactivatedUserId = intent.getExtras().getLong("userId");
				}
				disableActionButtons();
			} else if (BroadcastActions.deleteCircle.equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					extras.getLong("circleId");
					requestRefresh();
				}
			} else if (BroadcastActions.chatNormalSmsReceived.equals(intent.getAction())) {
				intent.getExtras().getLong("id");
				requestRefresh();
			} else if (BroadcastActions.connectState.equals(intent.getAction())) {
				// Connection changes only redraw the banner; the list itself is not reloaded.
				updateViewState(computeStatus());
			} else if ("action_guide_page_chat_view_change".equals(intent.getAction())) {
				// Hides the guide pager and the no-data layout and shows the normal content.
				setGuideVisible(false);
			} else if (GuideKeys.broadcastClickMsgChooseFriendAfterBuyNumberKey.equals(intent.getAction())
					&& addButton != null) {
				// Simulates a tap on the compose button, so the friend chooser opens through the
				// same onClick path a real tap uses.
				addButton.performClick();
			}
		}
	};

	private void dismissLoadingDialog() {
		// The isFinishing check keeps the dialog's window from being touched while the activity is
		// being torn down.
		if (loadingDialog != null && loadingDialog.isShowing() && !this.isFinishing()) {
			loadingDialog.dismiss();
		}
	}

	private void updateViewState(final int state) {

		// States follow computeStatus. 1 hides the banner and clears the contacts-loading flag, 2
		// shows a spinner with the connecting text, and 3 shows the disconnected text without a
		// spinner.
		switch (state) {
			case 1:
				loadingLayout.setVisibility(View.GONE);
				dismissLoadingDialog();
				appState.isLoadingContacts = false;
				break;
			case 2:
				loadingLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				loadingText.setText(Strings.connecting);
				dismissLoadingDialog();
				break;
			case 3:
				loadingLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				loadingText.setText(Strings.disconnected);
				// Called before isLoadingContacts is set, so the notice appears on the first
				// disconnect and not again until state 1 clears the flag.
				showLoadingDialogIfNeeded();
				appState.isLoadingContacts = true;
				break;
			default:
				break;
		}
		// A deactivated account or an idle session hides the banner and the notice, overriding
		// whatever the switch showed.
		if (appState != null
				&& (appState.getMyProfile().readHasDeactivate(this) || appState.isIdle)) {
			loadingLayout.setVisibility(View.GONE);
			dismissLoadingDialog();
		}
	}

	private void openSetupActivity() {
		// Finishes the activities tracked by the stack, then launches setup with an activate=true
		// extra.
		ActivityStack.getInstance().finishAll();
		Intent intent = new Intent(this, SetupActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("activate", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void addSelfEntry() {
		// Adds the secretary entry only when there is a dated latest message or, failing that,
		// pending items. With neither, the list is left unchanged and no sort happens.
		MessageItem messageItem = SecretaryDao.getLatestMessage(this);
		if (messageItem != null && 0 != messageItem.timestamp) {
			SecretaryGroupBuilder builder = new SecretaryGroupBuilder();
			GroupMessageHolder holder = new GroupMessageHolder();
			builder.fillGroupMessage(holder, messageItem);
			// Inserted at the front, but the sort that follows decides its final position by the
			// holders' natural ordering.
			chatGroups.add(0, holder);

			Collections.sort(chatGroups);
			updateSelfUnread();
		} else {
			int count = SecretaryDao.countPending(this);
			if (count > 0) {
				SecretaryGroupBuilder builder = new SecretaryGroupBuilder();
				GroupMessageHolder holder = new GroupMessageHolder();
				// With only pending items there is no stored message to show, so the entry is
				// built from an item with the current time and empty text.
				MessageItem messageItem1 = new MessageItem(DateUtils2.nowDateTime(),"");
				builder.fillGroupMessage(holder, messageItem1);
				chatGroups.add(0, holder);

				Collections.sort(chatGroups);
				updateSelfUnread();
			}
		}
	}

	private void disableActionButtons() {
		// Only clickability changes and the controls stay visible. onResume makes them clickable
		// again unless the profile still reads as deactivated.
		addButton.setClickable(false);
		actionButton.setClickable(false);
		leftBar.setClickable(false);
		rightBar.setClickable(false);
	}

	private void createLoadingDialog() {
		loadingDialog = new MessageDialog(this);
		loadingDialog.setTitle(Strings.notice_title);
		loadingDialog.showMessage(Strings.waiting_message);
		loadingDialog.setExtraButton(Strings.ok, null);
	}

	private void showLoadingDialogIfNeeded() {
		// isLoadingContacts also acts as a shown-once latch: while it is true, the notice is not
		// shown again.
		if (!appState.isLoadingContacts) {
			if (loadingDialog == null) {
				createLoadingDialog();
			}
			if (!loadingDialog.isShowing() && !this.isFinishing()) {
				loadingDialog.show();
			}
		}
	}

	/**
	 * Bind to the core service for monitoring new messages
	 */
	private void bindCoreService() {
		// Binds through the application context, so unbindCoreService must use that same context.
		// Both fields come from initServiceConnection, which onStart calls first.
		if (serviceIntent != null && serviceConnection != null)
			getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Clears one conversation's messages but keeps its group row, unlike deleteAllChats, which
	 * also deletes the group.
	 */
	private void showDeleteDialog(final GroupMessageHolder holder, final String alertMessage) {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(Strings.delete);
		dialog.showMessageText(alertMessage);
		// The deletion listener is attached to the button labelled confirm; the button labelled
		// cancel gets no listener.
		dialog.setCancelButton(Strings.confirm,
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						NotificationHelper notifier = new NotificationHelper();
						long groupId = 0;
						long groupOwnerId = 0;
						// Ids are stored as strings. If groupId fails to parse, both values stay
						// 0; if only the owner id fails, groupId keeps its parsed value. For
						// example, groupId "42" with a non-numeric owner gives 42 and 0, so the
						// notification is still cancelled.
						try {
							groupId = Long.parseLong(holder.chatGroup.groupId);
							groupOwnerId = Long.parseLong(holder.chatGroup.groupOwnerId);
						} catch (NumberFormatException e) {
							// owner id stays 0
						}
						if ((0 != groupId) || (0 != groupOwnerId)) {
							notifier.cancelNotification(ChatActivity.this,
									holder.chatGroup.groupType, groupId, groupOwnerId);
						}

						// Must run before the local delete, because it reads the group's messages
						// to build the delete requests.
						saveGroupMessages(holder.chatGroup.id);
						ChatGroupMessageTable.deleteAllMessagesInGroup(holder.chatGroup.id, ChatActivity.this);
						ChatGroupTableOperation.updateIntField(ChatActivity.this,
								holder.chatGroup.id, -1, "data7");
						// Group type 2 also has chat videos in the album table, which are removed
						// by the parsed group id (0 if parsing failed).
						if (2 == holder.chatGroup.groupType)
							AlbumDataTable.deleteChatVideo(groupId, ChatActivity.this);

						// Queues a full list reload; the broadcasts let other screens recompute
						// their unread totals.
						sendUpdateMessage();
						BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, ChatActivity.this);
						BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsUnreadMsg, ChatActivity.this);
					}
				});
		dialog.setConfirmButton(Strings.cancel, null);
		dialog.show();
	}

	private void registerCallbacks() {
		// Connects the client callback to uiHandler so its messages arrive on the main thread.
		// This runs on every onResume.
		clientCallback.registHandler(uiHandler);
		jucore.registInstCallback(clientCallback);
		loadingLayout.setVisibility(View.GONE);
		// Five seconds later, refreshWhat re-evaluates the connection banner that this method has
		// just hidden.
		uiHandler.sendEmptyMessageDelayed(refreshWhat, 5000);
	}

	/**
	 * Binds every view field and click target. setupListListeners, the handler and the dialogs
	 * assume these fields are set before they run.
	 */
	public void findViews() {

		unreadCountView = (TextView) findViewById(ResourceIds.delete_count_text);
		activateButton = (Button) findViewById(ResourceIds.activate_btn);
		activateButton.setOnClickListener(this);

		actionButton = (Button) findViewById(ResourceIds.camera_btn);
		actionButton.setOnClickListener(this);

		addButton = (Button) findViewById(ResourceIds.compose_btn);
		addButton.setOnClickListener(this);
		findViewById(ResourceIds.compose_bar).setOnClickListener(this);
		findViewById(ResourceIds.camera_bar).setOnClickListener(this);

		emptyLayout = (RelativeLayout) findViewById(ResourceIds.single_message_layout);
		chatLayout = (RelativeLayout) findViewById(ResourceIds.message_list_layout);
		bottomLayout = (RelativeLayout) findViewById(ResourceIds.bottom_layout);

		chatListView = (StretchListView) findViewById(ResourceIds.message_listview);
		// Hands the list view the same handler, so any message it posts is dispatched by
		// uiHandler's switch.
		chatListView.setChatHandler(uiHandler);

		guideLayout = (RelativeLayout) findViewById(ResourceIds.guide_layout);

		deleteAllLayout = (RelativeLayout) findViewById(ResourceIds.delete_layout);
		deleteAllLayout.setOnClickListener(this);

		searchLabel = (TextView) findViewById(ResourceIds.delete_text);

		// The header is added here, before loadChatData first calls setAdapter during onResume;
		// older ListView versions reject a header added after an adapter is set.
		headerView = getLayoutInflater().inflate(Layouts.chat_list_header, null);
		chatListView.addHeaderView(headerView);
		receivedText = (TextView) headerView.findViewById(ResourceIds.received_text);
		sentText = (TextView) headerView.findViewById(ResourceIds.sent_text);
		sentText.setOnClickListener(this);
		receivedText.setOnClickListener(this);

		searchEntry = (RelativeLayout) headerView.findViewById(ResourceIds.search_layout);
		searchEntry.setOnClickListener(this);
		headerView.findViewById(ResourceIds.add_friend_btn).setOnClickListener(this);
		contactsEntry = (LinearLayout) headerView.findViewById(ResourceIds.contacts_layout);

		iconView = (ImageView) headerView.findViewById(ResourceIds.search_icon);

		// Binds the single-entry layout that showLatestMessage fills and showFriendGuide hides.
		findSecondaryViews();

		updateScreenSize();

		shareDatas = new ArrayList();

		loadingLayout = (RelativeLayout) findViewById(ResourceIds.connect_status_layout);

		loadingText = (TextView) findViewById(ResourceIds.connect_status_text);
		progressBar = (ProgressBar) findViewById(ResourceIds.connect_status_progress);

		mainLayout = (RelativeLayout) findViewById(ResourceIds.main_layout);

		masterPasswordEntry = (RelativeLayout) findViewById(ResourceIds.master_password_layout);
		masterPasswordEntry.setOnClickListener(this);

		noDataLayout = (RelativeLayout) findViewById(ResourceIds.no_data_layout);
		guidePagerLayout = (RelativeLayout) findViewById(ResourceIds.guide_pager_layout);
		contentLayout = (RelativeLayout) findViewById(ResourceIds.content_layout);
		guidePager = new ChatGuidePager(this, guidePagerLayout, 0);

		leftBar = (LinearLayout) findViewById(ResourceIds.camera_bar);
		rightBar = (LinearLayout) findViewById(ResourceIds.compose_bar);

	}

	private void updateScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Orders the two sides regardless of orientation. For example, 1920 wide by 1080 high
		// gives shortSide 1080 and longSide 1920, the same as a portrait 1080 by 1920 screen.
		if (height < width) {
			shortSide = height;
			longSide = width;
		} else {
			shortSide = width;
			longSide = height;
		}
	}

	private void loadChatData() {
		// Assumes currentRecord is non-null; onResume guarantees this by finishing the activity
		// otherwise.
		chatGroups = ChatGroupMessageTable.getLatestMessagePerGroup(getApplicationContext());
		List groupDataWithNoMsg = ChatGroupMessageTable.getGroupsWithoutMessages(getApplicationContext());
		// Groups without messages are appended after those with messages, and the only sort
		// happens inside addSelfEntry when the secretary entry is added.
		chatGroups.addAll(groupDataWithNoMsg);
		unreadCounts = ChatGroupMessageTable.getUnreadCountsByGroupId(this);
		addSelfEntry();

		ChatGroupMessageList messageList = new ChatGroupMessageList();
		messageList.load(ChatActivity.this, currentRecord.recordId);

		// The adapter is created once and reused. Later loads only swap its data and notify it.
		if (chatAdapter == null) {
			chatAdapter = new ChatGroupAdapter(this, unreadCounts, messageList,currentRecord.recordId, uiHandler, chatGroups);
			chatListView.setAdapter(chatAdapter);
			chatListView.setDivider(null);
		} else {
			chatAdapter.update(unreadCounts, messageList, chatGroups);
			chatAdapter.notifyDataSetChanged();
		}
	}

	private void registerReceivers() {
		// All filters share one receiver, so the single unregisterReceiver call in onDestroy
		// removes every registration.
		IntentFilter filter = new IntentFilter(BroadcastActions.updateMsg);
		IntentFilter filter1 = new IntentFilter(BroadcastActions.updateFriendsData);
		IntentFilter filter2 = new IntentFilter(BroadcastActions.beDeactivated);
		IntentFilter filter3 = new IntentFilter(BroadcastActions.deleteCircle);
		IntentFilter filter4 = new IntentFilter(BroadcastActions.chatNormalSmsReceived);
		IntentFilter filter5 = new IntentFilter(BroadcastActions.connectState);
		IntentFilter filter6 = new IntentFilter(GuideKeys.broadcastClickMsgChooseFriendAfterBuyNumberKey);
		PhoneUtils.registerNotExportedReceiver(this, receiver, filter5);
		PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
		PhoneUtils.registerNotExportedReceiver(this, receiver, filter1);
		PhoneUtils.registerNotExportedReceiver(this, receiver, filter2);
		PhoneUtils.registerNotExportedReceiver(this, receiver, filter3);
		PhoneUtils.registerNotExportedReceiver(this, receiver, filter4);
		PhoneUtils.registerNotExportedReceiver(this, receiver,  new IntentFilter("action_update_secretary"));
		PhoneUtils.registerNotExportedReceiver(this, receiver,  new IntentFilter("action_guide_page_chat_view_change"));
		PhoneUtils.registerNotExportedReceiver(this, receiver, filter6);
	}

	private void initServiceConnection() {
		// A new intent and connection are built on every onStart, and unbindCoreService releases
		// whichever connection the latest start created.
		serviceIntent = new Intent(this, CMCoreService.class);
		String activityClassName = "MessagesActivityClass";
		Uri data = Uri.parse(activityClassName);
		serviceIntent.setData(data);
		serviceIntent.setAction("ws.cysano.im.JUCORESERVICE");
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				if (service instanceof CMCoreService.MessageListBinder) {
					ChatActivity.this.coreService = (CMCoreService.MessageListBinder) service;
					// This listener is cleared in onStop before unbinding, so it only fires while
					// the activity is started.
					ChatActivity.this.coreService.setMessageListListener(new MessageListListener() {
						@Override
						public void refresh() {
							// Coalesces bursts of notifications: if a reload is already queued,
							// another one adds nothing, because that single reload reads all
							// current rows.
							if (!uiHandler.hasMessages(1)) {
								CMTracer.info("MessageActivity", "new message in");
								uiHandler.sendEmptyMessage(1);
							}
						}
					});
				}
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				CMTracer.info("MessageActivity", "service connection disconnected");
			}
		};

	}

	/**
	 * Asks the server to delete the messages of the given chat group and removes
	 * received photos; group types 9 and 10 are skipped.
	 */
	private void saveGroupMessages(int groupId) {
		ChatGroup chatData = ChatGroupTableOperation.getChatGroupById(this, groupId);
		// Runs before the null check, so the sync is issued even when the group row is missing.
		GroupMessageUtil.syncGroupStatus(groupId);
		if (chatData != null) {
			int groupType = chatData.groupType;

			if (9 != groupType && 10 != groupType) {
				List messages = ChatGroupMessageTable.getMessagesByChatGroupId(this, groupId);
				List selfMessageIds = new ArrayList();// messages sent by myself
				HashMap messageIdsPerUser = new HashMap();// received messages per sender
				// Own message ids are collected in one list, while received ones are grouped by
				// sender id so one batch covers each sender. For example, two messages from sender
				// A and one from B give {A:[m1,m2], B:[m3]}.
				for (ChatGroupMessage message : (List<ChatGroupMessage>)messages) {
					if ((1 == message.isSelf)) {
						selfMessageIds.add(message.jucoreMsgId);
					} else { // received messages
						if (messageIdsPerUser.containsKey(message.kexinId)) {
							ArrayList messageIdsPerUserList = (ArrayList)messageIdsPerUser.get(message.kexinId);
							messageIdsPerUserList.add(message.jucoreMsgId);
						} else {
							ArrayList messageIdsPerUserList = new ArrayList();
							messageIdsPerUserList.add(message.jucoreMsgId);
							messageIdsPerUser.put(message.kexinId, messageIdsPerUserList);
						}
						// Received messages of type 2 also lose their stored photo here, before
						// the caller deletes the message rows.
						if (2 == message.messageType) {
							ChatGroupMessageTable.deleteMessageAndPhoto(message, this);
						}
					}
				}

				SendMsgUtil.sendBatchDelete(messageIdsPerUser);
				SendMsgUtil.sendSenderDeleteMsg(Long.parseLong(chatData.groupId), selfMessageIds,
						chatData.groupType);
			}
		}
	}

	/**
	 * Confirms delivery of messages whose receive flag is 1 or 2 and resets the flag.
	 */
	private void markMessagesReceived(final List messages) {
		// Runs on a plain background thread so the acknowledgements and row updates stay off the
		// main thread; the caller does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (ChatGroupMessage message : (List<ChatGroupMessage>)messages) {
					// Only flags 1 and 2 need an acknowledgement. After sending, the flag is set
					// to 0, so a later pass over the same message skips it.
					if (message.receiverReceivedFlag == 1
							|| message.receiverReceivedFlag == 2) {
						// The listed message types get the file acknowledgement and all others get
						// the plain one. Both take the message id and the sender id parsed from
						// kexinId.
						if (2 == message.messageType
								|| 5 == message.messageType
								|| 4 == message.messageType
								|| 60 == message.messageType
								|| 61 == message.messageType
								|| 3 == message.messageType
								|| 18 == message.messageType) {
							SendMsgUtil.sendFileDeliverAckConfirm(message.jucoreMsgId,
									Long.parseLong(message.kexinId));
						} else
							SendMsgUtil.sendDeliverAckConfirm(message.jucoreMsgId,
									Long.parseLong(message.kexinId));
						ChatGroupMessageTable.updateColumnById(ChatActivity.this, message.id, 0L, "receiverReceivedFlag");
					}
				}
			}
		}).start();
	}

	private void sendImageFromPathTask() {
		// Saves the captured photo using the ordered screen sides. The result is only logged, so
		// the album entry below is created even when it is false.
		final boolean isValid = PhotoUtil.saveHiddenPhoto(this, longSide, shortSide, currentUserId, mediaPath, false);
		CMTracer.info("MessageActivity", "Taking photo,then save photo isValid = " + isValid);
		AlbumData item = new AlbumData();
		item.filePath = mediaPath.datFilePath;
		item.albumType = 0;
		item.location = 1;
		item.subType = 0;
		item.authorityId = currentUserId;// set user profile id
		// Cleared first, so the chooser and the chat screen receive only this photo.
		shareDatas.clear();
		shareDatas.add(item);
		saveAlbumData(item);

		// With no friends, the photo stays saved locally and the user only sees the share error
		// notice.
		if (AppSession.getInstance().getOwnedFriends().size() > 0) {
			Intent intent = new Intent(this, MsgChooseFriendActivity.class);
			intent.putExtra("from", "ChatActivity");
			intent.putParcelableArrayListExtra("datas", shareDatas);
			startActivityForResult(intent, SHARE_REQUESTCODE);
		} else {
			final MessageDialog saveDialog = new MessageDialog(this);
			saveDialog.setTitle(Strings.share_photo_title);
			saveDialog.showMessage(Strings.photo_share_error);
			saveDialog.setExtraButton(Strings.ok, new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
				}
			});
			saveDialog.show();
		}
	}
	// ------- functions for onActivityResult ----------
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case OPEN_CAMARA:
				// Restores the flag that was cleared before the camera was launched, whatever the
				// result.
				ScreenLockManager.lockInBackground = true;
				if (resultCode == RESULT_OK){
					// mediaPath is set when the camera is launched; if it is null, there is
					// nothing to save.
					if (mediaPath != null) {
						sendImageFromPathTask();
					}
				}
				break;
			case SHARE_REQUESTCODE://share photo taken by camera to friends
				if (intent != null && resultCode == RESULT_OK) {
					// Reuses the chooser's result intent, which carries the chosen group extras,
					// and retargets it at the chat screen together with the shared photo.
					intent.setClass(this, ChatListViewActivity.class);
					intent.putExtra("albumType", "5");
					intent.putParcelableArrayListExtra("datas", shareDatas);
					int groupType = intent.getIntExtra("groupType", 0);
					String groupId = intent.getStringExtra("groupId");
					String groupName = intent.getStringExtra("groupName");
					intent.putExtra("groupType", groupType);
					intent.putExtra("groupId", groupId);
					intent.putExtra("groupName", groupName);
					// Uses request code 1, the same code openChatList uses, so returning from
					// either path can start the camera lockout below.
					startActivityForResult(intent, 1);
				}
				break;
			case 1://goes to chat detail view
				if (RESULT_OK == resultCode) {
					if (null != uiHandler) {
						// Blocks the camera buttons for two seconds after a chat returns; handler
						// message 6 lifts the block.
						firstLoad = false;
						uiHandler.sendEmptyMessageDelayed(6, 2000);
					}
				}
				break;
			default:
				break;
		}
	}



	// ------- functions for onClick ----------
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		// The compose button and its bar share one action: open the friend chooser with the mixed
		// group entry enabled.
		if (id == ResourceIds.compose_btn || id == ResourceIds.compose_bar) {
			intent = new Intent(this,MsgChooseFriendActivity.class);
			intent.putExtra("needMixGroupEntry", true);
			startActivity(intent);
			editMode = false;
		} else if (id == ResourceIds.start_chat_btn) {
			// With no pending add-friend guide and no messages, the guide flow starts: the friend
			// request page when recorded contacts exist, otherwise the contact chooser. Otherwise
			// it behaves like compose.
			if (!GuideManager.shouldShowAddFriendGuide() && !GuideManager.hasMessages()) {
				ArrayList recordContacts = GuideManager.loadRecordedContactNumbers();
				if (null != recordContacts && recordContacts.size() > 0) {
					intent = new Intent(this, GuidePageFriendRequestActivity.class);
					intent.putExtra("showBackBtn", true);
					startActivity(intent);
				} else {
					startActivity(new Intent(this, GuidePageChooseContactsActivity.class));
				}
			} else {
				Intent intent1 = new Intent(this, MsgChooseFriendActivity.class);
				intent1.putExtra("needMixGroupEntry", true);
				startActivity(intent1);
			}
			editMode = false;
		} else if (id == ResourceIds.activate_btn) {
			openSetupActivity();
		} else if (id == ResourceIds.delete_layout) { // delete the selected chats
			deleteAllChats();
		} else if (id == ResourceIds.camera_btn || id == ResourceIds.camera_bar) { // take photo
			// Ignored during the lockout after a chat returns. lockInBackground is turned off
			// while the camera is open and set back in onActivityResult.
			if (firstLoad) {
				ScreenLockManager.lockInBackground = false;
				mediaPath = PhotoUtil.callCameraForHiddenPhoto(ChatActivity.this, OPEN_CAMARA);
			}
		} else if (id == ResourceIds.received_text) {// switch to received folder
			// Both folders need storage, so checkStorage gates the launch; entry 1 or 2 picks the
			// received or the sent folder.
			if (FileUtils.checkStorage(this, true)) {
				intent = new Intent();
				intent.putExtra("entry", 1);
				intent.setClass(this, ReceivedActivity.class);
				startActivity(intent);
			}
		} else if (id == ResourceIds.sent_text) {// switch to sent folder
			if (FileUtils.checkStorage(this, true)) {
				intent = new Intent();
				intent.putExtra("entry", 2);
				intent.setClass(this, ReceivedActivity.class);
				startActivity(intent);
			}
		} else if (id == ResourceIds.message_item_layout) {
			startActivity(new Intent(this, SecretaryListViewActivity.class));
		} else if (id == ResourceIds.search_layout) {
			startActivity(new Intent(this, ChatActivitySearchActivity.class));
		} else if (id == ResourceIds.master_password_layout) { // open SetSuperPasswordAlertActivity
			Intent setPasswordIntent = new Intent(this,SetSuperPasswordAlertActivity.class);
			setPasswordIntent.putExtra("showCloseBtn", true);
			startActivity(setPasswordIntent);

			Analytics2.trackEvent(this, "master password", "click red text guide from chatactivity", null, 0L);
		} else if (id == ResourceIds.add_friend_btn) {
			startActivity(new Intent(this, AddFriendActivity.class));
		}
	}

	// --------- help methods -------
	private void deleteAllChats() {
		// Deletes every selected conversation outright: delete requests for its messages, then the
		// group row and its messages. Key -1 is the secretary entry and only clears its messages.
		NotificationHelper notifier = new NotificationHelper();
		ConcurrentHashMap selectedIds = chatAdapter.getSelectedIds();
		Iterator iter = selectedIds.keySet().iterator();
		while (iter.hasNext()) {
			Integer key = (Integer) iter.next();
			if (-1 == key) {
				SecretaryDao.deleteAllMessages(this);
			} else {
				GroupMessageHolder holder = (GroupMessageHolder) selectedIds.get(key);
				// A parse failure only skips the notification cancel and is logged; the deletion
				// still proceeds.
				try {
					notifier.cancelNotification(this,
							holder.chatGroup.groupType,
							Long.parseLong(holder.chatGroup.groupId),
							Long.parseLong(holder.chatGroup.groupOwnerId));
				} catch (NumberFormatException e) {
					CMTracer.info("MessageActivity", "number format exception groupId = "
									+ holder.chatGroup.groupId + " groupOwnerId = "
									+ holder.chatGroup.groupOwnerId + " type = " + holder.chatGroup.groupType);
				}
				// Order matters here, because saveGroupMessages reads the messages that the next
				// two calls remove.
				saveGroupMessages(key);
				ChatGroupTableOperation.deleteChatGroup(key, this);
				ChatGroupMessageTable.deleteAllMessagesInGroup(key, this); // delete all messages
				// in select provided groupId
			}

		}
		// Resets the selection to an empty map and queues a reload to redraw the list without the
		// deleted rows.
		chatAdapter.setSelectedIds(new ConcurrentHashMap<Integer, GroupMessageHolder>());
		sendUpdateMessage();
	}

	private void openChatList(ChatGroup chatData, boolean bSearch, long lastMsgID) {
		Intent intent = new Intent(this, ChatListViewActivity.class);
		Bundle data = new Bundle();
		// The chat screen receives both the database id and the string group id, plus the group's
		// name, type and lock values.
		data.putInt("chatGroupId", chatData.id);// id in database
		data.putString("groupId", chatData.groupId);
		data.putBoolean("from", true);
		data.putString("groupName", chatData.groupName);
		data.putInt("groupType", chatData.groupType);
		// A non-numeric owner id aborts before the screen opens; the failure is only logged.
		try {
			data.putLong("groupOwnerId", Long.parseLong(chatData.groupOwnerId));
		} catch (NumberFormatException e) {
			CMTracer.info("MessageActivity", "NumberFormatException groupOwnerId = "
							+ chatData.groupOwnerId);
			return;
		}
		data.putInt("lastLockLevel",chatData.lastLockLevel);
		data.putInt("lastLockTime",chatData.lastLockTime);
		// Search extras are sent only for search-result rows with non-empty text, so the chat
		// screen gets both the text and the matched message id.
		if (bSearch) {
			if (searchText != null && !"".equals(searchText)) {
				data.putString("searchContent", searchText);
				data.putLong("searchCgmId", lastMsgID);
			}
		}
		// Group type 10 also carries the owner id and the chatter name that the adapter resolves
		// for the group id.
		if (10 == chatData.groupType) {
			data.putLong("myBriveTo", Long.parseLong(chatData.groupOwnerId));
			data.putString("contactBriveToName", chatAdapter.getChatterName(chatData.groupId));
		}
		intent.putExtras(data);
		// Request code 1 lets onActivityResult start the camera lockout when the chat returns
		// RESULT_OK.
		startActivityForResult(intent, 1);
	}

	private void updateSearchButtons(int count) {
		// A count of zero disables the delete bar, greys its texts and resets the label. Any other
		// count enables the bar and leaves the label text to the caller.
		if (count == 0) {
			deleteAllLayout.setClickable(false);
			deleteAllLayout.setBackgroundResource(Drawables.delete_disabled_bg);
			searchLabel.setTextColor(getResources().getColor(ColorRes.disabled_text));
			unreadCountView.setTextColor(getResources().getColor(ColorRes.disabled_text));
			unreadCountView.setText("(" + 0 + ")");

		} else {
			deleteAllLayout.setClickable(true);
			deleteAllLayout.setBackgroundResource(Drawables.delete_enabled_bg);
			searchLabel.setTextColor(getResources().getColor(ColorRes.enabled_text));
			unreadCountView.setTextColor(getResources().getColor(ColorRes.enabled_text));

		}
	}


	private void sendUpdateMessage() {
		// Always queues a reload, unlike requestRefresh, which skips the reload when one is
		// already pending.
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = 0;
		uiHandler.sendMessage(msg);
	}

	private void requestRefresh() {
		if (!uiHandler.hasMessages(1)) {
			uiHandler.sendEmptyMessage(1);
		}
	}

	private void updateSelfUnread() {

		// Stores the secretary unread count under key -1; if the counts have not been loaded yet,
		// the value is dropped.
		int counts = SecretaryDao.countUnread(this);
		if(unreadCounts != null) {
			unreadCounts.put(-1, counts);
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Never consumes touches, so normal click and list handling proceed.
		return false;
	}

	public void showGuideView() {
		// Shows the search entry, contacts entry and icon together; handler message 4 calls it.
		if (searchEntry != null && contactsEntry != null) {
			searchEntry.setVisibility(View.VISIBLE);
			contactsEntry.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.VISIBLE);
		}
	}

	public void hideEmptyViews() {
		// Hides the same three views; handler message 5 calls it.
		if (searchEntry != null && contactsEntry != null) {
			searchEntry.setVisibility(View.GONE);
			contactsEntry.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);
		}
	}

	private void showEmptyView() {
		setGuideVisible(true);
	}

	private void findSecondaryViews() {
		timeView = (TextView) findViewById(ResourceIds.message_item_time);

		badgeView = (TextView) findViewById(ResourceIds.message_item_group);
		messageView = (TextView) findViewById(ResourceIds.message_item_content);

		secretaryEntry = (RelativeLayout) findViewById(ResourceIds.message_item_layout);
		secretaryEntry.setOnClickListener(this);

		guideButton = (Button) findViewById(ResourceIds.start_chat_btn);
		guideButton.setOnClickListener(this);
	}

	private void setGuideVisible(boolean isShow) {
		// true hides the content and shows either the friend guide (when the show-once setting is
		// saved or messages exist) or the guide pager. false shows the content and hides both
		// guide layers.
		if (isShow) {
			contentLayout.setVisibility(View.GONE);
			if (SettingDao.isSettingTrue(GuideKeys.guideMsg3ViewShowOnceKey, ChatActivity.this) || GuideManager.hasMessages()) {
				showFriendGuide();
			} else {
				guidePager.setupPages();
				guidePagerLayout.setVisibility(View.VISIBLE);
				noDataLayout.setVisibility(View.GONE);
			}
		} else {
			contentLayout.setVisibility(View.VISIBLE);
			guidePagerLayout.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every later step reads currentRecord.recordId, so without a current user the screen closes
		// before touching it.
		if ((currentRecord = appState.getCurrentUser()) == null) {
			finish();
			return;
		}
		// Order matters: registerCallbacks comes first, then setupListListeners, which loads the
		// data and sets the userProfile read below. The delivery acknowledgements and guide update
		// follow.
		registerCallbacks();
		setupListListeners();
		updateActionVisibility();
		// Acknowledgements for this user run on a background thread, so resuming is not held up.
		markMessagesReceived(ChatGroupMessageTable.getMessagesForDeliveryConfirm(currentRecord.recordId, this));
		updateGuideView();

		// Reads the profile fetched in setupListListeners and restores any clickability that
		// disableActionButtons removed.
		if(userProfile.readHasDeactivate(this)) {
			disableActionButtons();
		} else {
			addButton.setClickable(true);
			actionButton.setClickable(true);
			leftBar.setClickable(true);
			rightBar.setClickable(true);
		}
		if (chatAdapter != null) {
			chatAdapter.pauseLoaders();
		}

		if (!GuideManager.canShowAutoNumberGuide(this) && masterPasswordEntry != null) {
			masterPasswordEntry.setVisibility(View.GONE);
		}
	}

	private void updateActionVisibility() {
		// The camera and compose controls appear only when either GuideManager check passes;
		// otherwise all four are hidden.
		if (GuideManager.hasAnyTelviVex() || GuideManager.hasMessages()) {
			actionButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
			leftBar.setVisibility(View.VISIBLE);
			rightBar.setVisibility(View.VISIBLE);
		} else {
			actionButton.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			leftBar.setVisibility(View.GONE);
			rightBar.setVisibility(View.GONE);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (chatAdapter != null) {
			// Stops the adapter's loaders while the screen is not in the foreground.
			chatAdapter.stopLoaders();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!super.isAppInitialized()) return;
		if (receiver != null) {
			try {
				// Removes all registrations at once. Nulling the field keeps a second pass from
				// trying again, and the catch covers a receiver that was never registered.
				unregisterReceiver(receiver);
				receiver = null;
			} catch (IllegalArgumentException e) {
				// receiver was not registered
			}
		}
		if (chatAdapter != null) {
			chatAdapter.destroyLoaders();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Builds a fresh connection and binds to the service; onStop undoes both.
		initServiceConnection();
		bindCoreService();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (coreService != null) {
			// Detaches the listener before unbinding, so no reload is requested while the activity
			// is stopped.
			coreService.setMessageListListener(null);
		}
		unbindCoreService();
		// Leaving the screen always drops multi-select mode.
		editMode = false;
	}

	@Override
	public Dialog onCreateDialog(int dialogID, final Bundle data) {
		// Each case builds and shows its dialog directly with builder.show() and keeps it in
		// activeDialog; the method then returns the base class result.
		Dialog dialog = null;
		// The holder is absent for SHOW_GULUO_DIALOG, whose bundle is empty, and only the other
		// two cases read it.
		final GroupMessageHolder holder = (GroupMessageHolder) data.getSerializable("chatMessage");
		switch (dialogID) {
			case SHOW_GULUO_DIALOG: {
				// Secretary menu offering delete or cancel. Delete asks for confirmation, then
				// clears all secretary messages and queues a reload.
				final String deleteAll = getResources().getString(Strings.delete);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setItems(new String[] { deleteAll, getResources().getString(Strings.menu_cancel) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog,
											final int which) {
										switch (which) {
											case 0:
												MessageDialog warningDialog = new MessageDialog(
														ChatActivity.this);
												warningDialog
														.setTitle(Strings.delete);
												warningDialog.showMessage(Strings.delete_all_message);
												warningDialog
														.setCancelButton(
																Strings.confirm,
																new View.OnClickListener() {
																	@Override
																	public void onClick(
																			final View v) {
																		SecretaryDao
																				.deleteAllMessages(ChatActivity.this);
																		sendUpdateMessage();
																	}
																});
												warningDialog.setConfirmButton(Strings.cancel, null);
												warningDialog.show();
												break;
											default:
												break;
										}
									}
								});

				builder.create();
				activeDialog = builder.show();
				break;
			}

			case DIALOG_CHATDATA: {
				final String sendMsg;
				final String delteMsg;
				int groupType = holder.chatGroup.groupType;
				// Type 2 uses the generic delete texts and type 3 names the chat; any other type
				// leaves the switch without building a dialog.
				if (2 == groupType) {
					sendMsg = getResources().getString(Strings.delete);
					delteMsg = getResources().getString(Strings.delete_all_message);
				} else if (3 == groupType) {
					sendMsg = getResources().getString(Strings.delete_chat, data.getString("name"));
					delteMsg = getResources().getString(Strings.delete_chat_message, data.getString("name"));

				} else {
					break;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setItems(
								new String[] { sendMsg,
										getResources().getString(Strings.menu_cancel) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog,
											final int which) {
										switch (which) {
											case 0:
												showDeleteDialog(holder, delteMsg);
												break;
											default:
												break;
										}
									}
								});
				builder.create();
				activeDialog = builder.show();
				break;
			}

			case DIALOG_CHATDATA3: {
				String title;
				// Type 10 titles come from the adapter's chatter name for the group id; others use
				// the name the long press stored in the bundle.
				if (10 == holder.chatGroup.groupType) {
					title = chatAdapter.getChatterName(holder.chatGroup.groupId);
				} else {
					title = data.getString("name");
				}
				final String callMsg = getResources().getString(Strings.call_contact, title);
				final String sendMsg2 = getResources().getString(Strings.delete_chat, title);
				final String alertMessage = getResources().getString(Strings.delete_chat_message, title);

				AlertDialog.Builder builder2 = new AlertDialog.Builder(this)
						.setItems(
								new String[] { callMsg, sendMsg2,
										getResources().getString(Strings.menu_cancel) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case 0:
												ChatGroup chatInfo = holder.chatGroup;
												int groupType = chatInfo.groupType;
												// The call entry depends on group type. 0 places an
												// app call to the friend when the session is idle
												// and the friend is found, otherwise it shows a
												// notice. 9 dials the group id as a phone number. 10
												// requires no active call and a call plan for this
												// user and the owner number.
												if (0 == groupType) {
													Friend friend = AppSession.getInstance().getOwnedFriends().getByKid(Long.parseLong(holder.chatGroup.groupId));
													CallPlusManager.getInstance();
													CallPlusManager.setFriend(friend);
													if (appState.isIdle && friend != null) {
														PhoneSmsUtil.startVoipCall(ChatActivity.this,
																friend, friend.getName());
														return;
													}
													final MessageDialog callNotify = new MessageDialog(
															ChatActivity.this);
													callNotify.setTitle(Strings.notice_title);
													callNotify.showMessage(Strings.call_unavailable);
													callNotify.setExtraButton(Strings.ok, null);
													callNotify.show();
													return;
												} else if (9 == groupType) {
													PhoneSmsUtil.callNumber(ChatActivity.this, chatInfo.groupId);
												} else if (10 == groupType) {
													if (!PhoneUtils.isInCall(ChatActivity.this)) {
														if (null == CallPlanDao.getCallplan(
																String.valueOf(AppSession.getInstance().getCurrentUserId()),
																holder.chatGroup.groupOwnerId)) {
															final MessageDialog callNotify = new MessageDialog(
																	ChatActivity.this);
															callNotify.setTitle(Strings.call);
															callNotify.showMessage(Strings.no_call_plan);
															callNotify.setExtraButton(Strings.ok, null);
															callNotify.show();
														} else {// call by plan
															Intent intent3 = new Intent(
																	ChatActivity.this,
																	PrivateCallActivity.class);
															// The target number is the group id and the local
															// number is the owner id; the local country code is
															// passed as 1.
															intent3.putExtra("phoneNumber",
																	holder.chatGroup.groupId);
															intent3.putExtra(
																	"targetCountryCode",
																	PhoneNumberUtil.getCountryCodeOf(holder.chatGroup.groupId));
															intent3.putExtra("localNumber",
																	holder.chatGroup.groupOwnerId);
															intent3.putExtra("localCountryCode",
																	"1");
															ChatActivity.this
																	.startActivity(intent3);
														}
													}
												}
												break;
											case 1:
												showDeleteDialog(holder, alertMessage);
												break;
											default:
												break;
										}
									}
								});

				builder2.create();
				activeDialog = builder2.show();
				break;
			}

		}

		// Applies to the last dialog this activity built and stored.
		if (null != activeDialog) {
			activeDialog.setCanceledOnTouchOutside(true);
		}

		dialog = super.onCreateDialog(dialogID, data);
		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps shortSide and longSide current for the next photo save.
		updateScreenSize();
	}

	private void updateGuideView() {
		// A single row shows the single-entry layout when its last message is type 50, and the
		// normal list otherwise. An empty list shows the empty guide, and more rows show the
		// normal list.
		if (chatGroups != null && chatGroups.size() == 1) {
			setGuideVisible(false);
			emptyLayout.setVisibility(View.VISIBLE);
			chatLayout.setVisibility(View.GONE);
			editMode = false;
			GroupMessageHolder holder = (GroupMessageHolder) chatGroups.get(0);
			if (50 == holder.lastMessage.messageType) {
				showLatestMessage();
			} else {
				emptyLayout.setVisibility(View.GONE);
				chatLayout.setVisibility(View.VISIBLE);
			}

		} else if (chatGroups != null && chatGroups.size() == 0) {
			editMode = false;
			showEmptyView();
		} else {
			setGuideVisible(false);
			emptyLayout.setVisibility(View.GONE);
			chatLayout.setVisibility(View.VISIBLE);
		}
		if (!editMode && gridView != null) {
			gridView.setVisibility(View.VISIBLE);
		}
		// Once the list has any row, the show-once setting is saved; setGuideVisible later reads
		// it to choose the friend guide over the pager.
		if (chatGroups != null && chatGroups.size() >= 1 && guideShown) {
			SettingDao.saveBooleanSetting(GuideKeys.guideMsg3ViewShowOnceKey, true, ChatActivity.this);
			guideShown = false;
		}
	}

	private void showFriendGuide() {
		// Shows the empty layout with the secretary entry hidden and drops multi-select mode.
		setGuideVisible(false);
		emptyLayout.setVisibility(View.VISIBLE);
		chatLayout.setVisibility(View.GONE);
		editMode = false;
		secretaryEntry.setVisibility(View.GONE);

	}

	/**
	 * display the latest secretary message in the secretary entry
	 */
	private void showLatestMessage() {

		// Reads the only row, since updateGuideView calls this just when the list has exactly one
		// entry.
		GroupMessageHolder holder = (GroupMessageHolder) chatGroups.get(0);

		if (holder != null) {
			secretaryEntry.setVisibility(View.VISIBLE);
			timeView.setText(DateUtils2.formatRelativeTime(holder.lastMessage.time,
					this));
			messageView.setText(holder.lastMessage.message);
			// The badge is updated only when a count exists under key -1; otherwise it keeps its
			// previous state.
			if (null != unreadCounts && unreadCounts.containsKey(-1)) {
				int count = (Integer) unreadCounts.get(-1);
				if (0 != count) {
					badgeView.setVisibility(View.VISIBLE);
					badgeView.setText("" + count);
				} else {
					badgeView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Unbind from the core service
	 */
	private void unbindCoreService() {
		// Unbinds through the application context to match bindCoreService.
		if (serviceConnection != null)
			getApplicationContext().unbindService(serviceConnection);
	}

}
