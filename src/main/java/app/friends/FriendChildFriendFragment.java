/*
 * Shows the user's friends and pending friend invitations in one list under a header of three
 * tappable rows, and reacts to client callbacks, broadcasts and button taps on that list. A
 * Handler, registered with the client callback, receives numbered messages and dispatches them to
 * list loading, refreshing, auto-adding friends and error dialogs. onActivityCreated wires up the
 * client and views. onResume re-registers the callback, loads the lists on first use and pushes a
 * pending profile update, and onPause unregisters the callback. Accepting or rejecting an
 * invitation removes it from the session's invite list and sends a JSON meta message to the
 * inviter; accepting also adds the inviter to the cached and owned friend lists.
 */
package app.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Objects;
import androidx.fragment.app.Fragment;

import app.db2.CallLogDao;
import app.db2.ChatGroupMessageTable;
import app.db2.FriendDao;
import app.db2.MatchedFriendDao;
import app.db2.SettingDao;

import app.resources.AnimRes;
import ws.cysano.im.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.util.ClickGuard;
import app.util.CMTracer;
import app.util.FileUtils2;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.TranslucentCircleMessageActivity;
import ws.cysano.im.ui.friends.AutoAddFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.im.ui.friends.SearchResultActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.user.MyProfileEditItemActivity;
import ws.cysano.im.ui.view.StretchListView;

import app.circle.groupmsg.GroupManager;
import app.circle.CounterRecord;
import app.circle.FriendDbList;
import app.circle.FriendList;
import app.circle.InviteMessageSender;
import adapters.FriendListAdapter2;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.dialog2.MessageDialog;
import app.guide2.GuideManager;
import app.invite.InviteFriendResult;
import app.more.RatePromptUtil;
import app.profile.UserProfile;
import app.push.PushNotifier;
import crypto.CryptoUtil;

/**
 * Fragment showing the friend list together with the pending friend
 * invitations.
 */
public class FriendChildFriendFragment extends Fragment implements
		OnClickListener, OnItemClickListener {

	/**
	 * Tag for the friend and invite count line that refreshLists logs.
	 */
	private static final String TAG = "FriendChildFriendFragment";
	/*
	 * List view holding the invitations and the friends, with a header row
	 */
	private StretchListView stretchListView;
	/**
	 * Stays null until loadFriends runs on the first resume or on message 510; the handler and
	 * lifecycle methods check for null before using it.
	 */
	private FriendListAdapter2 friendAdapter;
	private AppSession session;
	private Jucore jucore;
	private IClientInstance clientInstance;
	/**
	 * Created in initClient and bound to this fragment's handler; onResume binds the handler again
	 * and registers the callback with the client, and onPause unregisters it.
	 */
	private MyClientInstCallback clientCallback;

	/**
	 * Taken from the session in initClient. Its verified flag drives syncProfile: while true, and
	 * the invite state is 1, the profile is sent and the flag is cleared; message 22 sets it back
	 * to true.
	 */
	private UserProfile myProfile;
	private RelativeLayout phoneNumberRow;
	private RelativeLayout inviteRow;
	private RelativeLayout profileRow;

	private LoadingDialog loadingDialog;
	private View headerView;

	/**
	 * Owned friends, re-read from the session on every refresh. List positions depend on both
	 * lists: the header is position 0, invites fill 1 to inviteList.size(), and friends follow.
	 */
	private FriendList friendList;
	/**
	 * Pending invitations. refreshLists only re-sorts this list; it is re-read only in loadFriends
	 * and on the updateInvitatefriendData broadcast.
	 */
	private FriendDbList inviteList;
	/**
	 * Invite picked by an accept or reject button, kept in a field so the naming dialog's confirm
	 * listener can still reach it after the button handler returns.
	 */
	private Friend selectedFriend;

	private final int codeRefresh = -10;
	/**
	 * Message code the handler treats as "refresh both lists".
	 */
	private final int codeUpdate = -11;

	/**
	 * Error code showStatusDialog maps to the "network needed" alert; makeCall passes the same
	 * value as the literal -4.
	 */
	private final int codeNotOnline = -4;

	// The lists are loaded on the first resume only
	private boolean needsLoad = true;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * handleMessage and the posted shareTask run on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the fragment is being removed or is detached are dropped,
			// because most cases need getActivity() for dialogs, DAOs or intents.
			if (isRemoving() || getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 555819299:
				CMTracer.debug("AutoAddFriend",
						"WHAT_Auto_Add_Friend_CB");
				autoAddFriends();
				break;
			case 555819298: {
				CMTracer.debug("AutoAddFriend",
						"WHAT_Auto_Add_Friend");
				// Unlike the message above it, this one only starts auto-adding while the
				// session's idle flag is set; otherwise the message is ignored.
				if (AppSession.getInstance().isIdle) {
					autoAddFriends();
				}
				break;
			}
			case 510:
				// Rebuilds the adapter from the session lists. It also registers the broadcast
				// receivers again.
				loadFriends();
				break;
			case 13:
				// Refreshes the lists and also closes the loading dialog, if one is showing.
				refreshLists();
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case codeUpdate:
				refreshLists();
				break;
			// friend request failed
			case 16:

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				MessageDialog alertDialog = new MessageDialog(getActivity());
				alertDialog.setTitle(R.string.request_friend_fail);
				alertDialog.showMessage(R.string.request_error_try_again);
				alertDialog.setExtraButton(R.string.str_ok, null);
				alertDialog.show();
				break;
			case 100002: {
				Bundle bundle = msg.getData();
				int errorCode = bundle.getInt("errorCode");

				// Only two server codes are handled: -1 sets userStatus to 0 and shows the
				// connect-failed dialog, and -99 sets it to 4 and shows the password dialog. Any
				// other errorCode changes nothing.
				if (errorCode == -1) {
					session.userStatus = 0;
					showStatusDialog(1, null);
				} else if (errorCode == -99) {
					session.userStatus = 4;
					showStatusDialog(2, null);
				}
			}
				break;
			case 18:
				// Invalid-password handling runs only while the host activity is not finishing.
				if (!getActivity().isFinishing()) {
					FileUtils2.handleInvalidPassword(getActivity(), true);
				}
				break;
			// search user response
			case 6: {
				Bundle b = msg.getData();
				boolean error = b.getBoolean("error");
				if (error) {
					CMTracer.error("AutoAddFriend", " HandlerConstans.WHAT_OnSearchUserResponse error");
				} else {
					Friend fri = (Friend) b.getSerializable("friend");

					FriendList otherFriList = AppSession.getInstance().getOtherFriends();
					FriendList ownedFrilist = AppSession.getInstance().getOwnedFriends();

					if (fri == null) {
						CMTracer.error("AutoAddFriend", "no matched friend");
					} else {
						// The found user is added only when it is not the current user and its kID
						// is in neither the other-friends list nor the owned-friends list.
						if (AppSession.getInstance().getMyProfile().publicUserId != fri.kID && otherFriList.getByKid(fri.kID) == null
								&& ownedFrilist.getByKid(fri.kID) == null) {
							CMTracer.error("AutoAddFriend",
									" sendAutoInviteMessage");
							// The contact cache is looked up with the kID as text. A non-empty
							// value is parsed as a long, which throws NumberFormatException if it
							// is not numeric, and becomes sendInvite's second argument.
							String friendID = (String) session
									.getContactCache().get(
											"" + fri.kID);
							CMTracer.error("AutoAddFriend", "friendID=="
									+ friendID);
							if (!StringHelper.isEmpty(friendID)) {
								long friendMobile = Long.parseLong(friendID);
								Friend friend = new Friend();
								friend.nickName = "";
								friend.userId = fri.userId;
								friend.kID = (fri.kID);
								// 先将该需要添加的好友放入本地，添加状态
								AutoAddFriendActivity.addFriendLocally(friend,
										getActivity());
								CMTracer.debug("AutoAddFriend", "nickName is null------jdoe");
								// 发送邀请
								InviteMessageSender.sendInvite(fri.userId,
										friendMobile, getActivity());
							}
						}
					}
				}
			}
				break;
			case 23:
				// Redraws the rows without re-reading or re-sorting either list.
				if (friendAdapter != null) {
					friendAdapter.notifyDataSetChanged();
				}
				break;
			// profile update failed, retry on the next resume
			case 22:
				myProfile.verified = true;
				CMTracer.debug("FriendChildFriendFragment",
						"UpdateMyProfile failed");
				break;
			case 555819301:
				// Input rate comment information
				RatePromptUtil.showCommentDialogIfNeeded(CallLogDao
						.hasUnreadMissedCalls(getActivity(), AppSession
								.getInstance().getCurrentUserId()),
						ChatGroupMessageTable.hasUnreadMessages(), getActivity());
				break;
			case 100000:
				msg.getData();
				break;
			default:
				break;
			}
		}
	};

	public static Fragment newInstance() {
		return new FriendChildFriendFragment();
	}

	/**
	 * Handles at most one auto-add source per call. The session-wide needAutoAddFriends flag takes
	 * priority and returns early; otherwise a pending inviteAccount is processed.
	 */
	private void autoAddFriends() {
		CMTracer.debug("AutoAddFriend", "autoAddFriends()");
		if (AppSession.needAutoAddFriends) {
			// The flag is cleared before the thread starts, so a second auto-add message arriving
			// meanwhile does not start another processInviteData run.
			AppSession.needAutoAddFriends = false;
			new Thread() {
				@Override
				public void run() {
					// Runs off the main thread. Nothing here waits for it or reports back to the
					// handler.
					AutoAddFriendActivity.processInviteData(getActivity());
				}
			}.start();
			CMTracer.debug("AutoAddFriend", "auto add friends");
			return;
		}
		if (AppSession.inviteAccount != null) {
			String inviteUserId = AppSession.inviteUserId;
			// An inviteUserId that is empty or "0" means the invite details are not in the cache,
			// so the else branch searches the server by inviteAccount instead.
			if (!StringHelper.isEmpty(inviteUserId) && !inviteUserId.equals("0")) {
				// the invite details come from the session map
				CounterRecord record = new CounterRecord();
				HashMap map = AppSession.getInstance().getContactCache();
				String userIdText = (String) map.get("userID");
				String kexinIdText = (String) map.get("kexinID");
				String inviteIdText = (String) map.get("inviteID");
				String circleIdText = (String) map.get("circleID");
				String pwIdText = (String) map.get("pwID");
				// Each missing cache key defaults to 0, except pwID, which defaults to -1. For
				// example, userID "42" with no kexinID gives endTime 42 and startTime 0. A present
				// but non-numeric value makes the parse throw.
				record.endTime = userIdText != null ? Long.parseLong(userIdText) : 0L;
				record.startTime = kexinIdText != null ? Long.parseLong(kexinIdText) : 0L;
				record.bytesSent = inviteIdText != null ? Long.parseLong(inviteIdText) : 0L;
				record.bytesReceived = circleIdText != null ? Long.parseLong(circleIdText) : 0L;
				record.errorCount = pwIdText != null ? Integer.parseInt(pwIdText) : -1;
				// The friend is added and invited only if no friend with this userId exists.
				// The profile update goes to the inviter either way.
				if (FriendDao.getFriendByUserId(record.endTime, getActivity()) == null) {
					Friend friend = new Friend();
					friend.nickName = "";
					friend.userId = record.endTime;
					friend.kID = record.startTime;
					AutoAddFriendActivity.addFriendLocally(friend, getActivity());
					CMTracer.debug("AutoAddFriend", "nickName is null------jdoe");
					// The invite's second argument is the inviteID value held in bytesSent, not
					// the phone number used by case 6 of the handler.
					InviteMessageSender.sendInvite(record.endTime, record.bytesSent, getActivity());
				}
				GroupManager.sendProfileUpdate(record, getActivity());
			} else {
				// Search type 3 by account. Case 6 of the handler turns a matching result into a
				// local friend and an invite.
				jucore.getClientInstance()
						.SearchUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 3, AppSession.inviteAccount);
			}
			// Cleared on both paths, so the same pending invite is not processed again on a later
			// auto-add message.
			AppSession.inviteAccount = null;
			CMTracer.debug("AutoAddFriend", "auto add a friend");
		}
	}

	/**
	 * Reads both lists from the session, sorts them in place, and builds a new adapter that routes
	 * row buttons to itemClickListener. It then registers the receivers, marks the session
	 * initialized and clears pushed notifications. Runs on the first resume and on message 510.
	 */
	private void loadFriends() {
		// get friend list
		friendList = session.getOwnedFriends();
		inviteList = session.getSortedFriendList();

		if (friendList != null) {
			Collections.sort(friendList);
		}
		if (inviteList != null) {
			Collections.sort(inviteList);
		}
		this.friendAdapter = new FriendListAdapter2(getActivity(), friendList, inviteList, itemClickListener);
		stretchListView.setAdapter(friendAdapter);

		registerReceivers();
		AppSession.isInitialized = true;
		PushNotifier.cancelAllNotifications(getActivity());
	}

	/**
	 * Finds the list view and sets up its header rows.
	 */
	private void initViews() {
		// getView() is non-null here only because initViews runs from onActivityCreated, after
		// onCreateView has inflated the layout.
		stretchListView = (StretchListView) getView().findViewById(R.id.friends_listview);
		stretchListView.setContactHandler(handler);
		stretchListView.setSelected(true);
		stretchListView.setOnItemClickListener(this);

		// The header is added here, before loadFriends sets the adapter. It takes list position 0,
		// which is why onItemClick subtracts one when indexing friends.
		headerView = getActivity().getLayoutInflater().inflate(R.layout.friend_list_header_layout,
				null);
		stretchListView.addHeaderView(headerView);
		// header的一些按钮以及事件
		phoneNumberRow = (RelativeLayout) headerView
				.findViewById(R.id.my_phonenumber_row);
		phoneNumberRow.setOnClickListener(this);
		profileRow = (RelativeLayout) headerView
				.findViewById(R.id.profile_row);
		profileRow.setOnClickListener(this);
		inviteRow = (RelativeLayout) headerView
				.findViewById(R.id.invite_row);
		inviteRow.setOnClickListener(this);
	}

	private void setupListeners() {

	}

	private void createLoadingDialog() {
		loadingDialog = new LoadingDialog(getActivity());
	}

	/**
	 * All eight filters deliver to the same receiver, which tells the broadcasts apart by their
	 * action string.
	 */
	private void registerReceivers() {
		final IntentFilter updateFriendsData = new IntentFilter(
				BroadcastActions.updateFriendsData);
		final IntentFilter updateFriendsAvatar = new IntentFilter(
				BroadcastActions.updateFriendsAvatar);
		final IntentFilter updatePrivatePhoneNumber = new IntentFilter(
				BroadcastActions.updatePrivateContactInfo);
		final IntentFilter updateInvitatefriendData = new IntentFilter(
				BroadcastActions.updateInvitatefriendData);
		final IntentFilter updateCircleData = new IntentFilter(
				BroadcastActions.updateCircleNewData);
		PhoneUtils.registerNotExportedReceiver(getActivity(), receiver,
				updateCircleData);
		PhoneUtils.registerNotExportedReceiver(getActivity(), receiver,
				updateInvitatefriendData);
		PhoneUtils.registerNotExportedReceiver(getActivity(), receiver,
				updateFriendsAvatar);
		PhoneUtils.registerNotExportedReceiver(getActivity(), receiver,
				updatePrivatePhoneNumber);
		PhoneUtils.registerNotExportedReceiver(getActivity(), receiver,
				updateFriendsData);

		PhoneUtils.registerNotExportedReceiver(getActivity(), receiver,
				new IntentFilter("action_guide_page_friend_view_change"));
		PhoneUtils.registerNotExportedReceiver(getActivity(), receiver,
				new IntentFilter("action_get_invite_deviceid_result"));
		PhoneUtils.registerNotExportedReceiver(getActivity(), receiver,
				new IntentFilter("action_modify_nick_name"));
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Re-binds the device contacts to friends before refreshing, so rows show the updated
			// contact data.
			if (BroadcastActions.updateFriendsData.equals(action)) {
				if (AppSession.getInstance().getContactList() != null) {
					AppSession.getInstance().bindContactsToFriends(
							AppSession.getInstance().getContactList());
				}
				refreshLists();
			} else if (BroadcastActions.updateInvitatefriendData.equals(intent
					.getAction())) {
				// refreshLists does not re-read the invite list, so it is fetched from the session
				// here before the refresh.
				SettingDao.saveBooleanSetting("InNOFriend", true, getActivity());
				inviteList = session.getSortedFriendList();

				refreshLists();
				friendAdapter.notifyDataSetChanged();
			} else if ("action_get_invite_deviceid_result".equals(action)) {
				intent.getExtras();
			} else if ("action_modify_nick_name".equals(action)) {
				// A nick-name change broadcast opens the friend search screen.
				Intent intent2 = new Intent(getActivity(),
						SearchFriendActivity.class);
				startActivity(intent2);
			}
		}
	};

	private void initLayout() {
		initViews();
	}

	/**
	 * Does nothing for a null friend. Opening a friend flagged new clears the flag in the database
	 * and on the object, then broadcasts updateInvitatefriendData so this fragment's receiver
	 * redraws the list.
	 */
	private void openFriendDetails(Friend friend) {
		Intent intent = new Intent(getActivity(), FriendDetailsActivity.class);
		if (friend != null) {

			if (friend.isNew == 1) {
				FriendDao.markFriendInactive(friend.kID, getActivity());
				friend.isNew = 0;
				BroadcastActions.sendBroadcast(
						BroadcastActions.updateInvitatefriendData,
						getActivity());
			}
			intent.putExtra("friendUserId", friend.userId);

			startActivity(intent);
		}
	}

	/**
	 * Re-reads only the owned friends; the invite list keeps the object it already holds. Both
	 * lists must be non-null by this point, because the log line calls size() on each.
	 */
	private void refreshLists() {
		friendList = session.getOwnedFriends();
		if (friendList != null) {
			Collections.sort(friendList);
		}
		if (inviteList != null) {
			Collections.sort(inviteList);
		}
		CMTracer.info(TAG, "Friend num:" + friendList.size()
				+ " inviteFriend num:" + inviteList.size());
		friendAdapter.setFriends(friendList, inviteList, false);
		friendAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns 1 when the session is paused and idle, and 2 when it is paused, not idle and
	 * userStatus is 1, 2 or 3. Every other case returns 3; for example, isPaused false always
	 * gives 3. syncProfile acts only on 1.
	 */
	private int getInviteState() {
		if (session.isPaused) {
			boolean idle = session.isIdle;
			if (idle) {
				return 1;
			} else if (!idle) {
				if (session.userStatus == 1
						|| session.userStatus == 3
						|| session.userStatus == 2) {
					return 2;
				}
			}
		}
		return 3;
	}

	/**
	 * session, jucore and the callback must be set before initLayout, because the views and later
	 * lifecycle methods rely on them.
	 */
	private void initClient() {
		session = AppSession.getInstance();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientCallback = new MyClientInstCallback(getActivity());
		clientCallback.registHandler(handler);
		myProfile = session.getMyProfile();
		initLayout();
	}

	/**
	 * Does nothing if userId is not in the invite list. Otherwise it moves the invite into the
	 * friend list locally, tells the server through AddToFriendList with a single UserItem, sends
	 * an acceptance meta message to the inviter, and drops any matched-friend record for that
	 * user.
	 */
	private void acceptInvite(long userId) {
		FriendDbList inviteList2 = AppSession.getInstance()
				.getSortedFriendList();
		Friend friend = inviteList2.getByUserId(userId);
		if (friend != null) {
			// 从本地删除
			inviteList2.deleteFriend(friend, getActivity());
			// This local copy shadows the myProfile field; both are read from the session.
			UserProfile myProfile = AppSession.getInstance().getMyProfile();
			// 设置成非邀请的
			friend.isInviteFriend = false;
			// 本地加入好友
			AppSession.getInstance().getFriendGroups()
					.addFriendToCache(friend);
			AppSession.getInstance().getOwnedFriends()
					.add(friend, getActivity());
			// The server call carries one UserItem built from the friend's display name, userId
			// and kID.
			Vector<UserItem> items = new Vector<UserItem>();
			UserItem useritem = new UserItem();
			useritem.displayName = friend.getName();
			useritem.userId = friend.userId;
			useritem.publicUserID = (friend.kID);
			items.add(useritem);
			Jucore.getInstance().getClientInstance()
					.AddToFriendList(0L, 0, items);
			InviteFriendResult result = new InviteFriendResult();
			result.setProcessed(true);
			result.setInviteCode(myProfile.mobile);
			result.setFriendEmail(myProfile.getGender());
			result.setNickname(myProfile.nickName);
			result.setSendTime(myProfile.publicUserId);
			result.setExpireTime(myProfile.userId);
			result.setFriendPhone("1_3_1");
			result.setFriendAvatar("1_4_1");
			result.setFriendRemark("1_5_1");
			result.setStatus(0);
			DtMessage msg = new DtMessage();
			msg.enumMsgType = 10;
			msg.msgSubType = 66;
			msg.msgContentLen = 0L;
			msg.pUTF8_Content = null;
			// The JSON gets a trailing NUL before encoding, and msgMetaLen counts it; for example,
			// 100 ASCII JSON bytes give a length of 101.
			msg.pUTF8_Meta = (result.toJson() + "\0").getBytes();
			msg.msgMetaLen = msg.pUTF8_Meta.length;
			msg.msgId = Jucore.getInstance().getMessageInstance()
					.AllocMessageID();
			Jucore.getInstance().getMessageInstance()
					.SendMsgToUser(friend.userId, msg, 256 | 512, true);
			// Matched-friend records are looked up per current user, and the entry for this friend
			// is deleted only when one exists.
			if (Friend.getMatchedFriendByUserId(MatchedFriendDao.getByAuthority(AppSession.getInstance().getCurrentUserId(), getActivity()), friend.userId) != null) {
				MatchedFriendDao.deleteByFoundUserId(friend.userId, getActivity());
			}
		}

	}

	/**
	 * Removes the invitation locally and sends the inviter a subtype-67 message. The message
	 * carries this device's public key, in base64 and stored through setShareUrl, next to the same
	 * profile fields that acceptInvite sends.
	 */
	public final void rejectInvite(long userId) {
		FriendDbList inviteList2 = AppSession.getInstance()
				.getSortedFriendList();
		Friend friend = inviteList2.getByUserId(userId);
		inviteList2.deleteFriend(friend, getActivity());

		UserProfile myProfile = AppSession.getInstance().getMyProfile();
		String publicKey = new CryptoUtil().getMyPubKeyBase64();
		InviteFriendResult result = new InviteFriendResult();
		result.setInviteCode(myProfile.mobile);
		result.setNickname(myProfile.nickName);
		result.setSendTime(myProfile.publicUserId);
		result.setExpireTime(myProfile.userId);
		result.setShareUrl(publicKey);
		result.setFriendPhone("1_3_1");
		result.setFriendAvatar("1_4_1");
		result.setFriendRemark("1_5_2");
		result.setStatus(0);
		DtMessage msg = new DtMessage();
		msg.enumMsgType = 10;
		msg.msgSubType = 67;
		msg.pUTF8_Meta = (result.toJson() + "\0").getBytes();
		msg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		// The broadcast goes out before the message is sent, so this fragment's receiver re-reads
		// the invite list and redraws right away.
		BroadcastActions.sendBroadcast(
				BroadcastActions.updateInvitatefriendData, getActivity());
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(friend.userId, msg, 256 | 512);
	}

	/**
	 * Shows the "network needed" alert unless the session is idle. Before starting a VoIP call it
	 * marks the image cache's callStarted and clears the friend's new flag, as openFriendDetails
	 * does.
	 */
	private void makeCall(Friend friend) {
		if (!session.isIdle) {
			showStatusDialog(-4, null);

		} else {
			session.getImageCache().callStarted = true;
			if (session.isIdle) {
				Analytics2.sendGaEvent(getActivity(), "phone_ga",
						"Friends", "make_call", null);
				if (friend.isNew == 1) {
					FriendDao.markFriendInactive(friend.kID, getActivity());
					friend.isNew = 0;
					BroadcastActions.sendBroadcast(
							BroadcastActions.updateInvitatefriendData,
							getActivity());
				}
				PhoneSmsUtil.startVoipCall(getActivity(), friend, friend.getName());
			} else {
				MessageDialog alertDialog = new MessageDialog(getActivity());
				alertDialog.setTitle(R.string.st_alert);
				alertDialog.showMessage(R.string.alert_need_network);
				alertDialog.setExtraButton(R.string.str_ok, null);
				alertDialog.show();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.friend_list_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading dialog is created before initClient so that startShare and the handler find
		// it already set.
		createLoadingDialog();
		initClient();
		setupListeners();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Client callbacks stop reaching this fragment while it is paused; onResume registers them
		// again.
		jucore.unRegistInstCallback();

		// Drops a queued rate prompt so that it cannot appear over another screen.
		if (RatePromptUtil.shouldShowCommentDialog()) {
			handler.removeMessages(555819301);
		}
		if (friendAdapter != null) {
			this.friendAdapter.pauseLoaders();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is bound to the callback before the callback is registered with the client,
		// so early callbacks already have somewhere to go.
		clientCallback.registHandler(handler);
		jucore.registInstCallback(clientCallback);
		// needsLoad makes loadFriends, which also registers the receivers, run only once for each
		// fragment instance.
		if (needsLoad) {
			loadFriends();
			needsLoad = false;
		}
		syncProfile();

		if (friendAdapter != null) {
			this.friendAdapter.resumeLoaders();
		}
		// When the guide asks for it, each resume opens the super password screen with a close
		// button.
		if (GuideManager.shouldJumpToAutoNumber(getActivity())) {
			Intent guideIntent = new Intent(getActivity(),
					SetSuperPasswordAlertActivity.class);
			guideIntent.putExtra("showCloseBtn", true);
			startActivity(guideIntent);
		}
	}

	/**
	 * Sends the profile to the server only when it is flagged and the invite state is 1. A fresh
	 * cookie and tag pair is recorded in the session's contact-name map under the cookie before
	 * the request. Clearing verified stops repeat sends until message 22 sets it again.
	 */
	private void syncProfile() {
		if (myProfile.verified && getInviteState() == 1) {
			long cookie = CmdCookieAndTag.getIncCmdCookie();
			int tag = CmdCookieAndTag.getIncCmdTag();
			Map<Long, Integer> contactNameMap = session.getContactNameMap();
			contactNameMap.put(cookie, tag);
			session.setContactNameMap(contactNameMap);
			UserProfileInfo userProfileInfo = myProfile.getUserProfileInfo();
			clientInstance.UpdateMyProfile(cookie, tag, userProfileInfo);
			myProfile.verified = false;
		}
	}

	@Override
	public void onDestroy() {
		// The rate prompt message is removed before destruction, so it cannot fire against a dead
		// fragment.
		handler.removeMessages(555819301);
		super.onDestroy();
		if (friendAdapter != null) {
			friendAdapter.onStart();
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, such as when loadFriends never ran, so the exception is caught and ignored.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}

		AppSession.isInitialized = false;
		if (friendAdapter != null) {
			friendAdapter.releaseLoaders();
		}
	}

	/**
	 * Asks for the user's own nickname. Confirm stays disabled until the trimmed input is
	 * non-blank, and the watcher re-checks this after every edit. Confirming saves the name to the
	 * database and the session, then sends UpdateMyProfile with a new cookie and tag recorded as
	 * in syncProfile.
	 */
	private void showRenameDialog() {
		final MessageDialog alertDialog = new MessageDialog(getActivity());
		final EditText nameInput = alertDialog.showTextInput();
		nameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (StringHelper.isEmpty(nameInput.getText()
						.toString().trim())) {
					alertDialog.setConfirmEnabled(false);
				} else {
					alertDialog.setConfirmEnabled(true);
				}

			}
		});
		nameInput.requestFocus();
		alertDialog.setConfirmEnabled(false);
		alertDialog.setTitle(R.string.set_name);
		alertDialog.setHint(R.string.set_name);
		alertDialog.showMessage(R.string.set_account_name_description);
		alertDialog.setConfirmButton(R.string.confirm, new OnClickListener() {

			@Override
			public void onClick(View v) {
				String nickname = nameInput.getText().toString().trim();
				if (!StringHelper.isEmpty(nickname)) {
					myProfile.nickName = nickname;
					myProfile.updateProfileToDb(getActivity());
					session.setMyProfile(myProfile);
					UserProfileInfo userProfileInfo = myProfile.getUserProfileInfo();
					long cookie = CmdCookieAndTag.getIncCmdCookie();
					int tag = CmdCookieAndTag.getIncCmdTag();
					Map<Long, Integer> contactNameMap = session.getContactNameMap();
					contactNameMap.put(cookie, tag);
					session.setContactNameMap(contactNameMap);

					// send name to server
					clientInstance.UpdateMyProfile(cookie, tag, userProfileInfo);
				}
			}
		});

		alertDialog.setCancelButton(R.string.str_cancel, null);
		alertDialog.alignMessageLeft();
		alertDialog.show();

	}

	@Override
	public void onClick(View v) {
		// Taps that come too quickly after the previous one, as judged by ClickGuard, are ignored.
		if (ClickGuard.isFastClick()) {
			// 点击过快，不响应
			return;
		}

		switch (v.getId()) {
		case R.id.my_phonenumber_row:
			Analytics.logEvent("phone_number",
					"select_country_contacts_cysano_view");
			Analytics.logEvent("phone_number", "cysano_myphonenumber_click");
			Intent intent3 = new Intent(getActivity(),
					PrivatePhoneNumberManagerActivity.class);
			startActivity(intent3);
			break;
		case R.id.profile_row:
			// When the session needs a relogin, the profile row opens the friend search screen
			// instead of the profile editor.
			if (AppSession.getInstance().needsRelogin()) {

				Intent intent2 = new Intent(getActivity(),
						SearchFriendActivity.class);
				startActivity(intent2);
			} else {

				Intent intent = new Intent(getActivity(),
						MyProfileEditItemActivity.class);
				intent.putExtra("from", 1);
				startActivity(intent);
			}
			break;
		case R.id.invite_row:
			startShare();

			Analytics.logEvent("Contact", "contact_cysano_select_invite");
			break;
		}
	}

	/**
	 * Only the codes -4, 0, 1 and 2 show a dialog; any other code does nothing. Code 2 is the only
	 * one with two buttons, both of which just close it.
	 */
	public void showStatusDialog(int errorCode, final Bundle data) {
		if (errorCode == codeNotOnline) {
			MessageDialog alertDialog = new MessageDialog(getActivity());
			alertDialog.setTitle(R.string.st_alert);
			alertDialog.showMessage(R.string.alert_need_network);
			alertDialog.setExtraButton(R.string.str_ok, null);

			alertDialog.show();
		} else if (errorCode == 0) {
			MessageDialog alertDialog3 = new MessageDialog(getActivity());
			alertDialog3.setTitle(R.string.st_alert);
			alertDialog3.showMessage(R.string.IDS_AUTO_ADD_ERROR_NETWORK);
			alertDialog3.setExtraButton(R.string.str_ok, null);
			alertDialog3.show();
		} else if (errorCode == 1) {
			MessageDialog alertDialog1 = new MessageDialog(getActivity());
			alertDialog1.setTitle(R.string.IDS_ALERT_CONNECT_FAILED);
			alertDialog1.showMessage(R.string.alert_need_network);
			alertDialog1.setExtraButton(R.string.str_ok, null);
			alertDialog1.show();
		} else if (errorCode == 2) {
			MessageDialog alertDialog2 = new MessageDialog(getActivity());
			alertDialog2.setTitle(R.string.IDS_ALERT_CONNECT_FAILED);
			alertDialog2.showMessage(R.string.IDS_AUTO_ADD_ERROR_PASSWORD);
			alertDialog2.setCancelButton(R.string.str_ok, null);
			alertDialog2.setConfirmButton(R.string.OK, null);
			alertDialog2.show();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions map as 0 for the header, 1 to n for the n invites, then the friends. With 2
		// invites and 3 friends, position 4 gives index 4-1-2=1, the second friend, and the
		// highest friend position is 5.
		if (parent.getId() == R.id.friends_listview) {
			pendingIntent = new Intent(getActivity(), FriendDetailsActivity.class);
			if (position >= 0) {
				if (position <= inviteList.size()) {
					// 未处理的好友邀请
					FriendListAdapter2.ViewHolder holder = (FriendListAdapter2.ViewHolder) view.getTag();
					if (holder != null) {

						// Invite rows are resolved by the userId in the row's ViewHolder, not by
						// position, so they open the search result screen with that invite's kID,
						// userId and name.
						long uid = holder.userId;
						Friend friend = inviteList.getByUserId(uid);
						if (friend != null) {
							Intent intent = new Intent();
							intent.putExtra("kID", friend.kID);
							intent.putExtra("userID", friend.userId);
							intent.putExtra("name", friend.nickName);
							intent.putExtra("from", "inviteFriend");
							intent.setClass(getActivity(),
									SearchResultActivity.class);
							startActivity(intent);

						}
					}
				} else if (position > inviteList.size()
						&& position <= (friendList.size() + inviteList.size())) {
					// 进行好友详细信息的跳转
					int index = position - 1 - inviteList.size();
					openFriendDetails(friendList.get(index));
					Analytics2.sendEvent(getActivity(),
							"Friends", "点击好友详情行事件", null, 0L);
				}
			}
		}
	}

	/**
	 * 响应列表Item中的Button事件
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (ClickGuard.isFastClickWithin(1000L)) {
				return;
			}
			switch (v.getId()) {
			// these rows are handled by the list's item click
			case R.id.friend_item_root:
			case R.id.friend_item_root_2:
				break;
			case R.id.friend_item_option:
				Objects.requireNonNull(v.getTag());
				throw null;
			// 普通好友列表中的通话按钮
			case R.id.friend_call_btn:
			case R.id.friend_call_btn_2:
			case R.id.friendItemCall:
                // A tag of 1 under itemTypeTag marks a friend row. For those rows the
                // plain tag holds the friend's kID.
                if ((Integer) v.getTag(R.id.itemTypeTag) == 1) {
                    Long id = (Long) v.getTag();
                    Friend friend = friendList.getByKid(id);

                    if (friend != null) {
                        makeCall(friend);
                    }
                }
                break;
			case R.id.friend_msg_btn:
			case R.id.friend_msg_btn_2:
			case R.id.friendItemAdd:
			case R.id.friendItemChat:
                if ((Integer) v.getTag(R.id.itemTypeTag) == 1) {
                    Long id = (Long) v.getTag();
                    Friend friend = friendList.getByKid(id);

                    if (friend != null) {
                        // Opening a chat clears a friend's new flag in the database and the
                        // object, then broadcasts updateInvitatefriendData to redraw the list.
                        if (friend.isNew == 1) {
                            FriendDao.markFriendInactive(friend.kID, getActivity());
                            friend.isNew = 0;
                            BroadcastActions.sendBroadcast(
                                    BroadcastActions.updateInvitatefriendData,
                                    getActivity());
                        }
                        PhoneSmsUtil.openGroupChat(getActivity(), friend.userId);
                    }
                }
                break;
            case R.id.friend_accept_btn:
            case R.id.friendItemAccept:
                Analytics.logEvent("Contact", "friend_agree_invite");
                // Accepting requires the user's own nickname. Without one, only the rename dialog
                // opens, and the user has to tap accept again afterwards.
                if (StringHelper.isEmpty(myProfile.nickName)) {
                    showRenameDialog();
                } else {
                    // The accept button's tag holds the inviter's userId, not a kID, and the
                    // invite must still be in inviteList.
                    long uid = (Long) v.getTag();
                    selectedFriend = inviteList.getByUserId(uid);

                    if (!session.isIdle) {
                        showStatusDialog(codeNotOnline, null);
                    } else {
                        if (selectedFriend != null) {
                            if (StringHelper.isEmpty(selectedFriend.nickName)
                                    && StringHelper.isEmpty(selectedFriend.reserveName)
                                    ) {// no name yet, ask for one first
                                final MessageDialog alertDialog = new MessageDialog(getActivity());
                                final EditText input = alertDialog
                                        .showTextInput();
                                alertDialog.setTitle(R.string.name);
                                alertDialog.setConfirmButton(R.string.str_ok,
                                        new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                String nickname = input
                                                        .getText()
                                                        .toString()
                                                        .trim();
                                                if (!StringHelper
                                                        .isEmpty(nickname)) {
                                                    // The typed name becomes both reserveName and the
                                                    // sort key before the invite is accepted; a blank
                                                    // entry leaves the dialog without accepting.
                                                    selectedFriend.reserveName = nickname;
                                                    selectedFriend.sortKey = TextUtil
                                                            .decodeText(nickname);
                                                    acceptInvite(selectedFriend.userId);
                                                }
                                            }
                                        });
                                alertDialog.setCancelButton(R.string.str_cancel, null);
                                alertDialog.show();
                            } else {
                                acceptInvite(selectedFriend.userId);
                            }

                        }
                    }
                }
                break;
            case R.id.friend_reject_btn:
            case R.id.friendItemDecline:
                // Rejecting needs an idle session, like accepting; otherwise only the network
                // alert shows.
                if (!AppSession.getInstance().isIdle) {
                    MessageDialog dialog = new MessageDialog(getActivity());
                    dialog.setTitle(R.string.st_alert);
                    dialog.showMessage(R.string.alert_need_network);
                    dialog.setExtraButton(R.string.str_ok, null);
                    dialog.show();
                    return;
                }
				long uid = (Long) v.getTag();
				selectedFriend = inviteList.getByUserId(uid);
                if (selectedFriend != null) {
                    rejectInvite(selectedFriend.userId);
                }
                break;
            // 打开讨论组的消息面板
            case R.id.circle_open_btn:
                // 打开聊天面板TranslucentCircleMessageActivity
                long cid = (Long) v.getTag();
                Intent circleIntent = new Intent(getActivity(), TranslucentCircleMessageActivity.class);
                circleIntent.putExtra("circleId", cid);
                FriendChildFriendFragment.this.startActivity(circleIntent);
                // 入场动画
                new Object() {
                    // overridePendingTransition runs right after startActivity, so the circle
                    // enter and exit animations apply to this transition.
                    public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
                        if (activity != null) {
                            activity.overridePendingTransition(enterAnim, exitAnim);
                        } else {
                            getActivity().overridePendingTransition(enterAnim, exitAnim);
                        }
                    }
                }.overrideTransition(getActivity(),
                        AnimRes.circleEnter, AnimRes.circleExit);
                break;
            case R.id.master_password_guide:
                // friend list header red text
                Intent intent = new Intent(getActivity(), SetSuperPasswordAlertActivity.class);
                intent.putExtra("showCloseBtn", true);
                startActivity(intent);
                Analytics2.sendEvent(getActivity(), "master password", "click red text guide from friendActivity", null, 0L);
                break;
			}
		}
	};
	/**
	 * Assigned in onItemClick before each branch runs.
	 */
	private Intent pendingIntent;

	/**
	 * Posted by startShare, so shareApp runs on the handler's thread after the loading dialog has
	 * had a chance to show.
	 */
	private Runnable shareTask = new Runnable() {

		@Override
		public void run() {
			FriendChildFriendFragment.this.shareApp();
		}
	};
	/**
	 * Set by startShare and cleared by shareApp, so a queued shareTask does nothing unless a share
	 * was actually requested.
	 */
	private boolean waitingForShare;

	public final void shareApp() {
		if (waitingForShare) {
			waitingForShare = false;
			if (loadingDialog != null && loadingDialog.isShowing()
					&& !getActivity().isFinishing()) {
				loadingDialog.dismiss();
			}

			if (!StringHelper.isEmpty("e")) {
				// The share text is the default invite message resource with the app store link
				// formatted in, offered through the system chooser as plain text.
				String library = this.getResources().getString(
						R.string.invite_library_default_msg, getString(R.string.app_store_link));
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, library);
				shareIntent.setType("text/plain");
				startActivity(Intent.createChooser(shareIntent, null));

			}
		}
	}

	/**
	 * Shows the loading dialog, then posts shareTask to the main thread. shareApp dismisses the
	 * dialog.
	 */
	public final void startShare() {
		if (loadingDialog != null && !loadingDialog.isShowing()
				&& !getActivity().isFinishing()) {
			loadingDialog.show();
		}
		// The flag is set before shareTask is posted, so shareApp always sees it when the task
		// runs.
		waitingForShare = true;
		handler.post(shareTask);
	}

}
