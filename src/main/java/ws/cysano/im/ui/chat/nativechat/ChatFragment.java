/*
 * Shows the user's chat conversations as a list and drives the actions taken from it: compose,
 * camera, photos, search, calls and deleting a conversation. onActivityCreated finds the views,
 * creates the core client and registers one broadcast receiver, which must happen before any of
 * them is used. Each resume or unhide calls initOnShow, which starts LoadChatsTask; its result,
 * together with groups that have no messages and the secretary entry, fills chatList, unreadMap
 * and the ChatGroupAdapter. Later reloads are queued as REFRESH messages on ChatHandler, sent by
 * broadcasts, by the bound CMCoreService binder's listener and by deletes. The fields selectMode,
 * allowAction, chatList and unreadMap are shared between these paths, and all of them run on the
 * main thread except two background steps: message acknowledgement and the first half of
 * DeleteGroupTask.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.product.AccountSession;
import app.alerts.CloudAlertManager;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.RemoteConfigManager;
import app.analytics.BriveToNotifier;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.core2.FileLogger;
import eventbus.EventBusHelper;
import call.alert.CallPlusManager;
import app.chat.model.ChatGroupMessageList;
import app.chat.model.GroupMessageHolder;
import app.chat.list.ChatGroupAdapter;
import app.core3.BroadcastActions;
import app.core3.MessageListListener;
import app.core3.ScreenLockManager;
import app.db2.AlbumDao;
import app.db2.AlbumDataTable;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.SecretaryDao;
import app.db2.SettingDao;
import events.FreeDialogEvents;
import app.gdpr.GdprUtils;
import app.groupmsg.GroupMessageUtil;
import app.guide2.GuideKeys;
import app.guide2.GuideManager;
import app.guide.ChatGuidePager;
import chatmessages.ChatGroupMigrator;
import app.notify.NotificationHelper;
import org.greenrobot.eventbus.ThreadMode;
import app.permission.PermissionManager;
import phone.number.PhoneNumberFormatUtil;
import app.popup.AlphaPopupWindow;
import app.profile.MediaRecord;
import app.profile.UserProfile;
import ws.cysano.im.R;
import app.secretary.SecretaryGroupBuilder;
import app.secretary.MessageItem;
import app.chat3.SendMsgUtil;
import app.storage.MediaPathBuilder;
import org.greenrobot.eventbus.Subscribe;
import app.dialog.DialogSubOverUpdateView;
import app.chat.support.DateUtils2;
import app.chat.support.PhotoUtil;
import app.dialog2.BaseFragment;
import app.dialog2.MessageDialog;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.solrarex.PhoneNumberUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.albums.ReceivedActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageChooseContactsActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.StretchListView;

public class ChatFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Handler code that rebuilds the list from the database. refreshMessage and the service
     * listener only queue it when none is pending, so a burst of updates becomes one reload.
     */
    private static final int REFRESH = 1;
    /**
     * Sent after a tap toggles a row's checkbox in select mode. The handler then counts the
     * adapter's selected ids.
     */
    private static final int LONGPRESS_LISTITEM = 3;
    /**
     * Handled the same way as MSG_CONNECTION_STATE: the handler recomputes connectionState() and
     * applies it to the status bar.
     */
    private static final int CONNECTION_STATE = 100000;
    /**
     * Posted 5 seconds after registerCoreCallbacks hides the status bar, so the first connection
     * check runs only then.
     */
    private static final int MSG_CONNECTION_STATE = 555819300;
    /**
     * Posted 2 seconds after a chat opened with request code 1 returns RESULT_OK. Handling it sets
     * allowAction back to true, which lets the camera start again.
     */
    private static final int ALLOW_ACTION = 6;

    public RelativeLayout secretaryLayout;
    public Button actionButton;
    public RelativeLayout connectStatusLayout;
    public TextView statusText;
    public ProgressBar statusProgress;
    public RelativeLayout newNumberGuideLayout;
    public Jucore jucore;
    public IClientInstance iClientInstance;
    public MyClientInstCallback callback;
    public MessageDialog dialog;
    public RelativeLayout noticeLayout;
    public RelativeLayout guideLayout;
    public RelativeLayout guideStubLayout;
    public ViewStub guideStub;
    public RelativeLayout tipStubLayout;
    public ViewStub tipStub;
    public ChatGuidePager guidePager;
    public LinearLayout menuLayout;
    public RelativeLayout contentLayout;
    public ProgressBar syncProgress;
    public LinearLayout telviVexLayout;
    public MainActivity mainActivity;
    public StretchListView listView;
    public ChatGroupAdapter adapter;
    public AlertDialog alertDialog;
    public AppSession session;
    public PopupWindow popupWindow;
    public UserProfile policy;
    /**
     * Maps a chat group id to its unread count. Key -1 holds the secretary entry's count, written
     * by updateUnreadCount and read by updateSecretaryBanner. The map is replaced on every full
     * reload.
     */
    public HashMap unreadMap;
    public Intent intent;
    public ServiceConnection connection;
    public CMCoreService.MessageListBinder binder;
    public RelativeLayout chatListLayout;
    public RelativeLayout tipLayout;
    public MediaRecord currentUser;
    /**
     * Holds the userId extra of the last deactivation broadcast. It stays 0 until such a broadcast
     * carries extras.
     */
    public long lastUserId;
    public GridView gridView;
    /**
     * Search text. The handler queries with it when needsReload is set, and openChatGroup forwards
     * it when the opened chat came from a search result and the text is not empty.
     */
    public String searchContent;
    /**
     * Raw list of GroupMessageHolder rows shown by the adapter. It is replaced rather than mutated
     * on each reload, then extended with empty groups and the secretary entry.
     */
    public List chatList;
    public ArrayList<AlbumData> albumDataList;
    /**
     * Selected rows keyed by chat group id. It is taken from adapter.getSelectedIds(), so changes
     * made here are the adapter's selection.
     */
    public ConcurrentHashMap checkedMessages;
    public TextView timeText;
    public TextView countText;
    public TextView messageText;
    /**
     * When true, row taps toggle checkboxes instead of opening chats, and long presses are
     * ignored. Most navigation paths reset it to false.
     */
    public boolean selectMode = false;
    /**
     * Switches REFRESH to the search query path, which skips unread counts, the secretary entry
     * and layout state.
     */
    public boolean needsReload = false;
    public boolean refreshing = false;
    /**
     * Camera gate. requestCameraPermission starts capture only while this is true;
     * onActivityResult clears it and ALLOW_ACTION restores it.
     */
    public boolean allowAction = true;
    /**
     * Lets updateChatListState record the guide-shown setting only once per fragment instance, on
     * the first non-empty list.
     */
    public boolean firstVisit = true;
    /**
     * Created with the fragment, so broadcasts and list callbacks can post to it before any view
     * exists. Every list reload goes through it, which keeps adapter updates on one thread.
     */
    public Handler uiHandler = new ChatHandler(this);

    /**
     * A single receiver for every action registered in registerReceivers. It picks its branch by
     * comparing the intent's action string.
     */
    public BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.updateMsg.equals(intent.getAction())
                    || "action_update_secretary".equals(intent.getAction())) {
                // Goes through the coalescing path, so repeated message broadcasts queue at most
                // one REFRESH.
                refreshMessage();

            } else if (BroadcastActions.updateFriendsData.equals(intent.getAction())) {
                FileLogger.writeLog("ChatActivity  recevice  UPDATE_FRIENDS_DATA BroadcastReceiver");
                // Friend data changes reload the list only while the fragment is resumed;
                // otherwise the next initOnShow reloads anyway.
                if (isResumed()) {
                    refreshMessage();
                }

            } else if (BroadcastActions.beDeactivated.equals(intent.getAction())) {
                CMTracer.info("ChatFragment", "---------------------be deactivate---------------");
                if (intent.getExtras() != null) {
                    // getExtras() may be null on this broadcast, in which case lastUserId keeps
                    // its previous value.
                    lastUserId = intent.getExtras().getLong("userId");
                }
                // A deactivated account loses the compose menu; refreshAll applies the same rule
                // when the profile reports deactivation.
                setComposeNotClickable();

            } else if (BroadcastActions.deleteCircle.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                // A circle deletion triggers a reload only when the broadcast carries extras.
                if (bundle != null) {
                    bundle.getLong("circleId");
                    refreshMessage();
                }
            } else if (BroadcastActions.chatNormalSmsReceived.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                bundle.getLong("id");
                refreshMessage();
            } else if (BroadcastActions.connectState.equals(intent.getAction())) {
                // Connection broadcasts update the status bar at once instead of waiting for the
                // delayed handler message.
                setConnectionStatus(connectionState());
            } else if ("action_guide_page_chat_view_change".equals(intent.getAction())) {
                // Hides the guide pager and any tip stub, and makes guideLayout visible again.
                setGuideVisible(false);

            } else if (GuideKeys.broadcastClickMsgChooseFriendAfterBuyNumberKey.equals(intent.getAction())) {
                // Opens the same friend chooser as the compose_layout click, including its
                // selectMode reset and analytics event.
                Intent chooseIntent = new Intent(getActivity(), MsgChooseFriendActivity.class);
                chooseIntent.putExtra("needMixGroupEntry", true);
                startActivity(chooseIntent);
                selectMode = false;
                Analytics.logEvent("message", "msg_compose_btn");

            } else if ("action_show_chat_guide_tip".equals(intent.getAction())) {
                // Shows the one-time guide tip and re-evaluates whether the private number entry
                // should be visible.
                showMsgGuideTip();
                updateTelviVexEntry();

            }

        }
    };

    /**
     * Stored by setPendingDialogType just before showSubCancelDialog runs.
     */
    public int pendingDialogType = -1;
    /**
     * Set when the camera is launched, and read when the result with request code 65280 arrives. A
     * null value skips showPhotoTipDialog.
     */
    public MediaPathBuilder photoInfo = null;
    /**
     * Current user id, copied in initListView. It becomes the album authority id for photos taken
     * here.
     */
    public int accountId = 0;
    /**
     * Short and long screen side in pixels, independent of orientation, passed to saveHiddenPhoto.
     */
    public int screenShortSide = 0;
    public int screenLongSide = 0;

    /**
     * Creates the fragment with an empty arguments bundle; nothing is read from it in the code
     * shown.
     */
    public static ChatFragment newInstance() {
        Bundle args = new Bundle();
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: session must exist before initViews reads its header grid view, and
        // initViews must run before receivers that touch views are registered. initCoreClient must
        // precede onResume, whose initOnShow uses callback and jucore.
        super.onActivityCreated(savedInstanceState);
        session = AppSession.getOrCreateInstance(getActivity());
        initViews();
        initCoreClient();
        registerReceivers();

        // Runs the message migration each time the host activity is created, before any list load.
        ChatGroupMigrator.migrateMessages();
        // Pairs with unregisterSafely in onDestroy; onMessage receives the posted events.
        EventBusHelper.registerSafely(this);
        // Resets the shared cancel-shown flag so showSubCancelDialog may show its dialog again
        // during this fragment's lifetime.
        DialogSubOverUpdateView.getInstance().setCancelShown(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. initViews later finds the children through
        // getView(), which is only non-null after this method returns.
        View view = inflater.inflate(R.layout.chat_fragment_activity, container, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new Intent and ServiceConnection are built on every start and bound right away; onStop
        // unbinds the connection built here.
        initServiceConnection();
        bindCoreService();
    }

    private void bindCoreService() {
        // Skips binding when initServiceConnection has not produced both objects.
        if (intent != null && connection != null) {
            // Binding and unbinding both go through the application context, so unbindService sees
            // the same context that bound the connection.
            getActivity().getApplicationContext()
                    .bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindCoreService() {
        // Unbinds whatever connection the last onStart created.
        if (connection != null) {
            getActivity().getApplicationContext().unbindService(connection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tip is checked before the list reload starts. initOnShow then re-registers core
        // callbacks and starts a new LoadChatsTask on every resume.
        showMsgGuideTip();
        initOnShow();
    }

    private void enableNotifications() {
        if (!GuideManager.hasAnyTelviVex()) {
            GuideManager.hasMessages();
        }
    }

    private void setComposeNotClickable() {
        // Clears only the menu layout's clickable flag. Any later setOnClickListener call on that
        // view would make it clickable again.
        menuLayout.setClickable(false);
    }

    private void refreshMessage() {
        // If a REFRESH is already queued, the new request is dropped, because the pending one will
        // read the latest database state when it runs.
        if (!uiHandler.hasMessages(REFRESH)) {
            uiHandler.sendEmptyMessage(REFRESH);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Lets the adapter suspend its own work while the fragment is not in the foreground.
        if (adapter != null) {
            adapter.pause();
        }
    }

    private void showMsgGuideTip() {
        // The tip needs the setting unset, tab 0 selected and some messages. The flag is saved
        // before the popup is posted, so later resumes skip it even if the popup never appears.
        if (!SettingDao.isSettingTrue("is_show_msg_guide_tip_view", getActivity())
                && (MainActivity.currentTab == 0) && GuideManager.hasMessages()) {
            SettingDao.saveBooleanSetting("is_show_msg_guide_tip_view", true, getActivity());
            // Posted to the anchor view so showAsDropDown runs after the layout has been measured
            // and attached.
            contentLayout.post(new Runnable() {
                @Override
                public void run() {
                    new AlphaPopupWindow(getActivity()).showAsDropDown(contentLayout);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rotation swaps width and height, so the stored short and long sides are recomputed from
        // the display.
        updateScreenSize();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the service's listener before unbinding, so no refresh callback reaches a stopped
        // fragment.
        if (binder != null)
            binder.setMessageListListener(null);
        unbindCoreService();
        // Leaving the screen always ends select mode.
        selectMode = false;
    }

    /**
     * Builds the long-press menu. Type 1 is for group and circle chats (groupType 2 or 3), type 2
     * for the secretary entry, and type 3 for one-to-one and phone chats. Each built dialog is
     * stored in alertDialog. If type 1 meets another groupType, nothing is built and the
     * previously stored dialog, or null, is returned.
     */
    public Dialog showChatOptionsDialog(int type, Bundle bundle) {
        // Type 2 is called with an empty bundle, so holder is null there; only the type 1 and type
        // 3 branches dereference it.
        final GroupMessageHolder holder = (GroupMessageHolder) bundle.getSerializable("chatMessage");

        switch (type) {
        case 1: // 长按聊天窗口弹出删除消息列表框
            String[] firstOption = new String[2];
            String message;
            // groupType 2 uses fixed strings. groupType 3 formats both strings with the circle
            // name from the "name" extra.
            if (2 == holder.chatGroup.groupType) {
                firstOption[0] = getActivity().getResources().getString(R.string.delete_all_messages_and_files);
                message = getActivity().getResources().getString(R.string.delete_the_all_messages_from_this_chat);

            } else if (3 == holder.chatGroup.groupType) {
                String circleName = bundle.getString("name");
                firstOption[0] = getActivity().getResources().getString(
                        R.string.delete_all_messages_and_files_from_chat, circleName);
                message = getActivity().getResources().getString(
                        R.string.delete_the_all_messages_and_files_from_this_chat, circleName);
            } else {
                // Breaks out of the outer switch without building a dialog.
                break;
            }
            firstOption[1] = getActivity().getResources().getString(R.string.Cancel);
            // Copied into a final local so the anonymous click listener can capture it.
            final String messag2 = message;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setItems(firstOption,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int position) {
                            switch (position) {
                            case 0:
                                // Only item 0 acts; the Cancel item falls to default and the list
                                // dialog simply closes.
                                showGroupDeleteDialog(holder, messag2);

                                break;

                            default:
                                break;
                            }
                        }
                    });
            builder.create();
            alertDialog = builder.show();
            break;

        case 2:
            String[] secondOption = new String[2];
            secondOption[0] = getActivity().getResources().getString(R.string.delete_all_messages_and_files);
            secondOption[1] = getActivity().getResources().getString(R.string.Cancel);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity()).setItems(secondOption,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int position) {
                            switch (position) {
                            case 0:
                                // Delete sits in the cancel-button slot and the "cancel_delete"
                                // text in the confirm slot. Pressing Delete removes every
                                // secretary message and then queues a reload.
                                final MessageDialog dialog = new MessageDialog(getActivity());
                                dialog.setTitle(R.string.delete_all_messages_and_files);
                                dialog.showMessage(R.string.delete_the_all_messages_from_this_chat);
                                dialog.setCancelButton(R.string.Delete, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SecretaryDao.deleteAllMessages(getActivity());
                                        // Posts REFRESH directly, without the hasMessages check
                                        // used by refreshMessage.
                                        sendDeleteCompleteMessage();
                                    }
                                });
                                dialog.setConfirmButton(R.string.cancel_delete, null);
                                dialog.show();

                                break;
                            default:
                                break;
                            }
                        }
                    });
            builder1.create();
            alertDialog = builder1.show();
            break;
        case 3:
            ChatGroup group = holder.chatGroup;
            String name;
            // For phone chats (groupType 10) the title comes from the adapter's contact lookup on
            // the number; for other types it comes from the bundle.
            if (10 == group.groupType) {
                name = adapter.getChatterName(group.groupId);
            } else {
                name = bundle.getString("name");
            }

            // Three items: call at 0, delete at 1, cancel at 2. Only 0 and 1 have actions.
            String[] items = new String[3];
            items[0] = getActivity().getResources().getString(R.string.call_kexin_number, name);
            items[1] = getActivity().getResources().getString(R.string.delete_all_messages_and_files_from_chat, name);
            final String message2 = getActivity().getResources().getString(
                    R.string.delete_the_all_messages_and_files_from_this_chat, name);
            items[2] = getActivity().getResources().getString(R.string.Cancel);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity()).setItems(items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                            case 0: {
                                int groupType = holder.chatGroup.groupType;
                                // groupType 0 is a friend chat: the friend is found by parsing
                                // groupId as a long id. A VoIP call starts only when
                                // session.isIdle is true and the friend exists; otherwise the "not
                                // available" dialog is shown.
                                if (groupType == 0) {
                                    Friend friend = AppSession.getInstance().getOwnedFriends()
                                            .getByKid(Long.parseLong(holder.chatGroup.groupId));
                                    CallPlusManager.getInstance();
                                    CallPlusManager.setFriend(friend);
                                    if (session.isIdle && friend != null) {
                                        PhoneSmsUtil.startVoipCall(getActivity(), friend, friend.getName());
                                    } else {
                                        final MessageDialog dialog1 = new MessageDialog(getActivity());
                                        dialog1.setTitle(R.string.not_currently_available);
                                        dialog1.showMessage(R.string.this_feature_can_be_use_when_connected);
                                        dialog1.setExtraButton(R.string.ok, null);
                                        dialog1.show();
                                    }
                                } else if (9 == groupType) {
                                    // groupType 9 dials groupId as an ordinary phone number.
                                    PhoneSmsUtil.callNumber(getActivity(), holder.chatGroup.groupId);
                                } else if (10 == groupType && !PhoneUtils.hasPendingPayment(getActivity(), null)) {
                                    String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
                                    PhoneBean phoneBean = CallPlanDao.getPhoneBean(userId,
                                            holder.chatGroup.groupOwnerId);
                                    if (phoneBean == null) {
                                        final MessageDialog dialog2 = new MessageDialog(getActivity());
                                        dialog2.setTitle(R.string.call_failed);
                                        dialog2.showMessage(R.string.cannot_call_private_number_not_purchased);
                                        dialog2.setExtraButton(R.string.ok, null);
                                        dialog2.show();
                                        // Leaves onClick before callTelviVex, so no call screen
                                        // opens.
                                        return;
                                    }

                                    callTelviVex(holder, phoneBean);

                                }
                                break;
                            }

                            case 1: {
                                showGroupDeleteDialog(holder, message2);
                                break;
                            }

                            default:
                                break;

                            }
                        }
                    });
            builder2.create();
            alertDialog = builder2.show();
            break;

        }
        // Applies to whichever dialog this call built, and to the stored one when none was built.
        if (alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(true);
        }
        return alertDialog;
    }

    @Override
    public void onClick(View v) {
        // Several ids pair a button in the main layout with an item in the menu popup. The popup
        // variants dismiss the popup before acting.
        int id = v.getId();
        if (id == R.id.menu_layout) {
            showMenuPopup();
        } else if (id == R.id.compose_layout) {
            Intent intent = new Intent(getActivity(), MsgChooseFriendActivity.class);
            intent.putExtra("needMixGroupEntry", true);
            startActivity(intent);
            selectMode = false;
            Analytics.logEvent("message", "msg_compose_btn");

        } else if (id == R.id.compose_button || id == R.id.menu_compose || id == R.id.message_button_layout) {
            dismissPopupWindow();
            reportPurchaseClick(v.getId());
            // Three cases. With no add-friend guide due and no messages, a guide screen opens:
            // friend requests when recorded contact numbers exist, contact choice otherwise. Else,
            // with no private number and no recent search, the activation dialog appears.
            // Otherwise the friend chooser opens.
            if (!GuideManager.shouldShowAddFriendGuide() && !GuideManager.hasMessages()) {
                ArrayList contactNumbers = GuideManager.loadRecordedContactNumbers();
                if (contactNumbers != null && contactNumbers.size() > 0) {
                    Intent intent = new Intent(getActivity(), GuidePageFriendRequestActivity.class);
                    intent.putExtra("showBackBtn", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), GuidePageChooseContactsActivity.class);
                    startActivity(intent);
                }
            } else if (!GuideManager.hasAnyTelviVex() && !GuideManager.hasRecentSearch()) {
                final MessageDialog dialog = new MessageDialog(getActivity());
                dialog.setTitle(R.string.activate_private_number);
                dialog.showMessage(R.string.get_a_number_to_begin_messaging);
                dialog.setConfirmButton(R.string.get_it_today, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PrivatePhoneNumberManagerActivity.class);
                        startActivity(intent);
                        Analytics.logEvent("phone_number", "select_country_getnow_view");
                    }
                });

                dialog.setCancelButton(R.string.Cancel, null);
                dialog.show();
            } else {
                Analytics.logEvent("message", "private_mumber_cysano_view");
                Intent intent = new Intent(getActivity(), MsgChooseFriendActivity.class);
                intent.putExtra("needMixGroupEntry", true);
                startActivity(intent);
            }
            // Runs after each of the three cases, so select mode ends and the compose event is
            // logged on every path.
            selectMode = false;
            Analytics.logEvent("message", "msg_compose_btn");
        } else if (id == R.id.reactivate_button) {
            reactivate();
        } else if (id == R.id.camera_button || id == R.id.menu_camera) {
            dismissPopupWindow();
            requestCameraPermission();
            Analytics.logEvent("message", "msg_camera_btn");
        } else if (id == R.id.received_photos_button || id == R.id.menu_received_photos) {
            dismissPopupWindow();
            // Returns early, opening nothing, when FileUtils reports no storage access.
            if ((!FileUtils.ensureStorageAccess(getActivity(), true))) {
                return;
            }
            Intent intent = new Intent();
            // The "entry" extra tells ReceivedActivity which button opened it: 1 for received
            // photos, 2 for sent photos.
            intent.putExtra("entry", 1);
            intent.setClass(getActivity(), ReceivedActivity.class);
            startActivity(intent);
            Analytics.logEvent("message", "msg_click_receive_photo");
        } else if (id == R.id.sent_photos_button || id == R.id.menu_sent_photos) {
            dismissPopupWindow();
            if ((!FileUtils.ensureStorageAccess(getActivity(), true))) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("entry", 2);
            intent.setClass(getActivity(), ReceivedActivity.class);
            startActivity(intent);
            Analytics.logEvent("message", "msg_click_send_photo");
        } else if (id == R.id.chat_list_item) {
            // R.id.chat_list_item here is the secretary banner bound in bindHeaderViews, so this
            // opens the secretary message list.
            Intent intent = new Intent(getActivity(), SecretaryListViewActivity.class);
            startActivity(intent);
            Analytics.logEvent("message", "msg_click_secretary_chat");

        } else if (id == R.id.search_layout || id == R.id.menu_search) {
            dismissPopupWindow();

            Intent intent = new Intent(getActivity(), ChatActivitySearchActivity.class);
            startActivity(intent);
        } else if (id == R.id.super_password_tip) {
            // open setup super password activity
            Intent intent = new Intent(getActivity(), SetSuperPasswordAlertActivity.class);
            intent.putExtra("showCloseBtn", true);
            startActivity(intent);
            Analytics2.logEvent(getActivity(), "master password", "click red text guide from chatactivity", null, 0L);
        } else if (id == R.id.add_friend_button) {
            Intent intent = new Intent(getActivity(), AddFriendActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_cancel) {
            dismissPopupWindow();
        } else if (id == R.id.private_number_layout) {
            Intent intent = new Intent(getActivity(), PrivatePhoneNumberManagerActivity.class);
            startActivity(intent);
            BriveToNotifier.notifyUpdate();
        }

    }

    /**
     * popupWindow stays null until the menu is opened for the first time.
     */
    private void dismissPopupWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Re-entrant permission check. When permission is not held yet, a request is started and this
     * call returns; onGranted calls the method again with the same holder and phoneBean, and this
     * time the check passes. Denial does nothing. On Android 13 or later only RECORD_AUDIO is
     * requested; earlier versions also ask for the storage permissions.
     */
    public final void callTelviVex(final GroupMessageHolder holder, final PhoneBean phoneBean) {
        boolean granted = checkAndRequestPermission(
                "ChatFragmentClickCall",
                "microphone",
                true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[] {Manifest.permission.RECORD_AUDIO}
                        : new String[] {
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        callTelviVex(holder, phoneBean);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean shouldShowRequestPermissionRationale) {
                    }
                });
        if (!granted) {
            return;
        }

        Intent intent = new Intent(getActivity(), PrivateCallActivity.class);
        // Both branches send groupId as the dialed number and groupOwnerId as the local number.
        // They differ only in how the target country code is derived: PhoneNumberFormatUtil when
        // the PhoneBean's country code is valid, PhoneNumberUtil otherwise.
        if (PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
            intent.putExtra("phoneNumber", holder.chatGroup.groupId);
            intent.putExtra("targetCountryCode", String.valueOf(PhoneNumberFormatUtil
                    .getCountryCode(holder.chatGroup.groupId)));
            intent.putExtra("localNumber", holder.chatGroup.groupOwnerId);
            intent.putExtra("localCountryCode", String.valueOf(phoneBean.countryCode));
        } else {
            intent.putExtra("phoneNumber", holder.chatGroup.groupId);
            intent.putExtra("targetCountryCode", PhoneNumberUtil.getCountryCodeOf(holder.chatGroup.groupId));
            intent.putExtra("localNumber", holder.chatGroup.groupOwnerId);
            intent.putExtra("localCountryCode", String.valueOf(phoneBean.countryCode));
        }

        startActivity(intent);
    }

    /**
     * Finishes every activity in ActivityStack, then opens SetupActivity with activate=true so
     * setup runs in activation mode.
     */
    private void reactivate() {
        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent(getActivity(), SetupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("activate", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Must run after onCreateView, since every lookup goes through getView(). This fragment is the
     * click listener for every button registered here, so all clicks route through onClick by id.
     */
    public void initViews() {
        View view = getView();
        contentLayout = (RelativeLayout) view.findViewById(R.id.message_button_layout);
        contentLayout.setOnClickListener(this);
        menuLayout = (LinearLayout) view.findViewById(R.id.menu_layout);
        menuLayout.setOnClickListener(this);

        chatListLayout = (RelativeLayout) view.findViewById(R.id.chat_list_layout);
        tipLayout = (RelativeLayout) view.findViewById(R.id.tip_layout);

        listView = (StretchListView) view.findViewById(R.id.chat_list_view);
        // The list view receives the same handler used for reloads.
        listView.setChatHandler(uiHandler);

        // The grid view is owned by the session rather than found in this layout;
        // updateChatListState toggles its visibility.
        gridView = session.getHeaderGridView();
        bindHeaderViews();
        updateScreenSize();
        // Created once here and reused by the camera flow, which clears and refills it for each
        // photo.
        albumDataList = new ArrayList<AlbumData>();

        connectStatusLayout = (RelativeLayout) view.findViewById(R.id.connect_status_layout);
        statusText = (TextView) view.findViewById(R.id.connect_status_text);
        statusProgress = (ProgressBar) view.findViewById(R.id.connect_status_progress);
        noticeLayout = (RelativeLayout) view.findViewById(R.id.notice_layout);
        guideLayout = (RelativeLayout) view.findViewById(R.id.guide_layout);
        guideStub = (ViewStub) view.findViewById(R.id.guide_stub);
        syncProgress = (ProgressBar) view.findViewById(R.id.sync_progress);
        telviVexLayout = (LinearLayout) view.findViewById(R.id.private_number_layout);
        telviVexLayout.setOnClickListener(this);
        view.findViewById(R.id.compose_layout).setOnClickListener(this);
        view.findViewById(R.id.reactivate_button).setOnClickListener(this);
        view.findViewById(R.id.camera_button).setOnClickListener(this);
        view.findViewById(R.id.received_photos_button).setOnClickListener(this);
        view.findViewById(R.id.sent_photos_button).setOnClickListener(this);
        view.findViewById(R.id.search_layout).setOnClickListener(this);
        view.findViewById(R.id.super_password_tip).setOnClickListener(this);
        view.findViewById(R.id.add_friend_button).setOnClickListener(this);
    }

    /**
     * Runs on every resume and every unhide. Without a current user the host activity is finished
     * and nothing is loaded; otherwise callbacks are registered and a new LoadChatsTask starts
     * each time.
     */
    public final void initOnShow() {
        currentUser = session.getCurrentUser();
        if (currentUser == null) {
            getActivity().finish();
            return;
        }
        registerCoreCallbacks();
        initListView();

    }

    /**
     * Hides the status bar now; it reappears only if the check posted 5 seconds later finds the
     * connection down.
     */
    private void registerCoreCallbacks() {
        callback.registHandler(uiHandler);
        jucore.registInstCallback(callback);
        connectStatusLayout.setVisibility(View.GONE);
        uiHandler.sendEmptyMessageDelayed(MSG_CONNECTION_STATE, 5000L);
    }

    /**
     * Example: a 1080×1920 display gives short 1080 and long 1920, and the rotated 1920×1080 gives
     * the same pair.
     */
    private void updateScreenSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        int width = display.getWidth();
        int hight = display.getHeight();

        if (hight < width) {
            screenShortSide = hight;
            screenLongSide = width;
        } else {
            screenShortSide = width;
            screenLongSide = hight;
        }
    }

    /**
     * Stores the requested type and then tries the subscription cancel dialog right away.
     */
    public void setPendingDialogType(int type) {
        pendingDialogType = type;
        showSubCancelDialog();
    }

    /**
     * Same re-entry pattern as callTelviVex. Capture starts only when permission is held and
     * allowAction is true; allowAction is false for 2 s after a chat returns RESULT_OK.
     */
    private void requestCameraPermission() {
        boolean requested = checkAndRequestPermission(
                "ChatFragmentClickCamera",
                "camera",
                true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[] {Manifest.permission.CAMERA}
                        : new String[] {
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        requestCameraPermission();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean shouldShowRequestPermissionRationale) {
                    }
                });
        // Capture starts only when the permission call reports granted. Request code 65280 is
        // matched in onActivityResult, which also sets lockInBackground back to true.
        if (requested && allowAction) {
            ScreenLockManager.lockInBackground = false;
            photoInfo = PhotoUtil.callCameraForHiddenPhoto(getActivity(), 65280);
        }
    }

    /**
     * Continues the camera flow after a successful capture. It saves the photo, records it as a
     * single AlbumData entry and inserts it into the album table, then opens the friend chooser
     * with request code 9. When the user has no friends, a dialog is shown instead.
     */
    private void showPhotoTipDialog() {

        // init albumData
        CMTracer.info("ChatFragment", "Taking photo,then save photo isValid = "
                + PhotoUtil.saveHiddenPhoto(getActivity(), screenLongSide, screenShortSide, accountId, photoInfo, false));
        // The saveHiddenPhoto call sits inside the log argument, so building the log string is
        // what saves the photo; removing that log line would also remove the save.
        AlbumData albumData = new AlbumData();
        albumData.imageUrl = photoInfo.datFilePath;
        albumData.albumType = 0;
        albumData.location = 1;
        albumData.subType = 0;
        albumData.authorityId = accountId;

        // The list is cleared so only the newest photo is sent.
        albumDataList.clear();
        albumDataList.add(albumData);

        fillAlbumDataId(albumData);

        if (AppSession.getInstance().getFriendList().size() > 0) {
            Intent intent = new Intent(getActivity(), MsgChooseFriendActivity.class);
            intent.putExtra("from", "ChatActivity");
            intent.putParcelableArrayListExtra("datas", albumDataList);
            // Request code 9 is handled in onActivityResult, which redirects the chosen chat to
            // ChatListViewActivity.
            startActivityForResult(intent, 9);
        } else {
            final MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setTitle(R.string.add_to_chats);
            dialog.showMessage(R.string.please_add_friend_first);
            dialog.setExtraButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            dialog.show();
        }
    }

    /**
     * Sets albumId from column 0 of the first row returned for the user's image album. An empty or
     * null cursor leaves albumId unchanged, and the record is inserted in every case.
     */
    private void fillAlbumDataId(AlbumData data) {
        Cursor cursor = AlbumDao.getImageAlbumCursor("1", String.valueOf(data.authorityId), getActivity());
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                data.albumId = cursor.getInt(0);
            }
            cursor.close();
        }
        AlbumDataTable.insertAlbumData(data, getActivity());
    }

    /**
     * Logs purchase funnel events for compose_button and message_button_layout only; the other
     * compose ids log nothing here.
     */
    private void reportPurchaseClick(int id) {
        if (R.id.compose_button == id) {
            Analytics.logEvent("purchase_number", "message_compose_button_click");
        } else if (R.id.message_button_layout == id) {
            Analytics.logEvent("purchase_number", "message_button_click");
        }
    }

    /**
     * Three request codes form chains: 65280 (camera) leads to showPhotoTipDialog, which opens the
     * chooser with 9; a result on 9 opens the chat with 1. openChatGroup also uses 1. A RESULT_OK
     * on 1 blocks the camera for 2 seconds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ALLOW_ACTION re-enables the camera after 2 s.
        if (requestCode == 1) {
            if (Activity.RESULT_OK == resultCode) {
                Handler handler = uiHandler;
                if (handler != null) {
                    allowAction = false;
                    handler.sendEmptyMessageDelayed(ALLOW_ACTION, 2000L);
                }
            }
        } else if (requestCode == 9) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                // Reuses the chooser's result intent, redirecting it to the chat screen and adding
                // the album data. groupType, groupId and groupName are written back with their own
                // values; groupType becomes 0 when the extra is missing.
                data.setClass(getActivity(), ChatListViewActivity.class);
                data.putExtra("albumType", "5");
                data.putParcelableArrayListExtra("datas", albumDataList);
                int groupType = data.getIntExtra("groupType", 0);
                String groupId = data.getStringExtra("groupId");
                String groupName = data.getStringExtra("groupName");
                data.putExtra("groupType", groupType);
                data.putExtra("groupId", groupId);
                data.putExtra("groupName", groupName);
                startActivityForResult(data, 1);
            }
        } else if (requestCode == 65280) {
            // Screen locking in the background is restored whatever the camera result was.
            ScreenLockManager.lockInBackground = true;
            if (resultCode == Activity.RESULT_OK && photoInfo != null) {
                showPhotoTipDialog();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initOnShow();
        }
    }

    /**
     * Empty hook reached through handler message code 4.
     */
    public void onChatRefresh() {
    }

    /**
     * Empty hook reached through handler message code 5.
     */
    public void onPendingRefresh() {
    }

    // Adds the secretary entry to the top of the chat list
    private void addSelfEntry() {
        MessageItem lastMessage = SecretaryDao.getLatestMessage(getActivity());
        // A message with timestamp 0 counts as none. The fallback entry appears only when pending
        // secretary items exist; it carries the current time and empty text. After sorting, the
        // entry's final position follows GroupMessageHolder's natural ordering, not index 0.
        if (lastMessage != null && 0L != lastMessage.timestamp) {
            SecretaryGroupBuilder secretaryGroupBuilder = new SecretaryGroupBuilder();
            GroupMessageHolder selfHolder = new GroupMessageHolder();
            secretaryGroupBuilder.fillGroupMessage(selfHolder, lastMessage);
            chatList.add(0, selfHolder);
            Collections.sort(chatList);
            updateUnreadCount();
        } else {
            int pendingCount = SecretaryDao.countPending(getActivity());
            if (pendingCount > 0) {
                SecretaryGroupBuilder secretaryGroupBuilder = new SecretaryGroupBuilder();
                GroupMessageHolder selfHolder = new GroupMessageHolder();
                secretaryGroupBuilder.fillGroupMessage(selfHolder,
                        new MessageItem(DateUtils2.nowDateTime(), ""));
                chatList.add(0, selfHolder);
                Collections.sort(chatList);
                updateUnreadCount();
            }
        }

    }

    /**
     * Does nothing while unreadMap is null, for example before the first load.
     */
    private void updateUnreadCount() {
        int unreadCount = SecretaryDao.countUnread(getActivity());
        if (unreadMap != null) {
            // -1 is the secretary entry
            unreadMap.put(-1, unreadCount);
        }
    }

    /**
     * Runs on DeleteGroupTask's background thread. Example: own message id 11, and ids 12 and 13
     * from sender "7" (13 being type 2) give own list [11] and map {"7":[12,13]}; message 13 and
     * its photo are also deleted locally. Missing groups and phone types 9 and 10 send nothing.
     */
    private void markGroupMessagesRead(int groudPrimaryId) {
        ChatGroup chatGroup = ChatGroupTableOperation.getChatGroupById(getActivity(), groudPrimaryId);
        GroupMessageUtil.syncGroupStatus(groudPrimaryId);
        if (chatGroup == null) {
            return;
        }
        int groupType = chatGroup.groupType;
        if ((9 == groupType) || (10 == groupType)) {
            return;
        }
        List<ChatGroupMessage> messageList = ChatGroupMessageTable.getMessagesByChatGroupId(getActivity(), groudPrimaryId);
        List<Long> mySelfSerialNumberList = new ArrayList<Long>();
        HashMap<String, ArrayList<Long>> friendsSerialMap = new HashMap<String, ArrayList<Long>>();
        // Own messages (isSelf 1) collect into one list; every other message is grouped under its
        // sender's kexinId.
        for (ChatGroupMessage message : messageList) {
            if (1 == message.isSelf) {
                mySelfSerialNumberList.add(message.jucoreMsgId);
            } else {
                if (friendsSerialMap.containsKey(message.kexinId)) {
                    friendsSerialMap.get(message.kexinId).add(message.jucoreMsgId);
                } else {
                    ArrayList<Long> serialList = new ArrayList<Long>();
                    serialList.add(message.jucoreMsgId);
                    friendsSerialMap.put(message.kexinId, serialList);
                }
                if (2 == message.messageType) {
                    ChatGroupMessageTable.deleteMessageAndPhoto(message, getActivity());
                }
            }
        }

        // Friends' message ids go out in one batch delete; the chat's own messages follow in a
        // sender delete tagged with the group's type.
        SendMsgUtil.sendBatchDelete(friendsSerialMap);

        long groupId = Long.parseLong(chatGroup.groupId);
        SendMsgUtil.sendSenderDeleteMsg(groupId, mySelfSerialNumberList, chatGroup.groupType);
    }

    /**
     * Runs on a new thread. Only messages whose receiverReceivedFlag is 1 or 2 are acknowledged;
     * each is then reset to 0 so it is not acknowledged again.
     */
    private void markReceivedMessages(final List messages) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ChatGroupMessage message : (List<ChatGroupMessage>) messages) {
                    int receiverReceivedFlag = message.receiverReceivedFlag;
                    if (receiverReceivedFlag != 1 && receiverReceivedFlag != 2) {
                        continue;
                    }
                    int messageType = message.messageType;
                    // Message types 2, 3, 4, 5, 18, 60 and 61 get the file delivery ack; every
                    // other type gets the plain one.
                    if (2 != messageType && 5 != messageType && 4 != messageType && 60 != messageType
                            && 61 != messageType && 3 != messageType && 18 != messageType) {
                        SendMsgUtil.sendDeliverAckConfirm(message.jucoreMsgId, Long.parseLong(message.kexinId));
                    } else {
                        SendMsgUtil.sendFileDeliverAckConfirm(message.jucoreMsgId, Long.parseLong(message.kexinId));
                    }
                    ChatGroupMessageTable.updateColumnById(getActivity(), message.id, 0L, "receiverReceivedFlag");
                }
            }
        }).start();
    }

    /**
     * Chooses which layout is visible from the list size. With one entry of message type 50,
     * chatListLayout shows with the secretary banner; with one other entry, or two or more,
     * tipLayout shows instead. An empty list goes to the guide or empty state, and a null list
     * takes the last branch.
     */
    private void updateChatListState() {
        if (chatList != null && chatList.size() == 1) {
            setGuideVisible(false);
            chatListLayout.setVisibility(View.VISIBLE);
            tipLayout.setVisibility(View.GONE);
            selectMode = false;
            GroupMessageHolder groupMessageHolder = (GroupMessageHolder) chatList.get(0);
            // Show secretary view
            if (50 == groupMessageHolder.lastMessage.messageType) {
                updateSecretaryBanner();
            } else {
                chatListLayout.setVisibility(View.GONE);
                tipLayout.setVisibility(View.VISIBLE);
            }
        } else if (chatList != null && chatList.size() == 0) {
            selectMode = false;
            showGuideOrEmptyState();
        } else {
            setGuideVisible(false);
            chatListLayout.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
        }

        // The header grid stays as it is while selecting; otherwise it is shown.
        if (!selectMode) {
            gridView.setVisibility(View.VISIBLE);
        }
        // Saves the guide-shown flag the first time the list is non-empty, so later calls to
        // setGuideVisible(true) skip the guide pager.
        if (chatList != null && chatList.size() >= 1 && firstVisit) {
            SettingDao.saveBooleanSetting(GuideKeys.guideMsg3ViewShowOnceKey, true, getActivity());
            firstVisit = false;

        }
    }

    /**
     * With show true, the guide pager is set up only when it has never been shown, there are no
     * messages and GDPR is enabled; otherwise the empty stub path runs. With show false,
     * guideLayout returns and both stubs are hidden.
     */
    private void setGuideVisible(boolean show) {
        if (show) {
            guideLayout.setVisibility(View.GONE);
            if (SettingDao.isSettingTrue(GuideKeys.guideMsg3ViewShowOnceKey, getActivity())
                    || GuideManager.hasMessages() || !GdprUtils.isEnabled()) {
                showEmptyStub();
                showEmptyState();
                return;
            }
            // A ViewStub can be inflated only once, so the inflated layout is kept and reused on
            // later calls.
            if (guideStubLayout == null) {
                guideStubLayout = (RelativeLayout) guideStub.inflate();
            }
            if (guideStubLayout.getVisibility() != View.VISIBLE) {
                guideStubLayout.setVisibility(View.VISIBLE);
            }
            // A new pager is built over the same layout every time the guide is shown.
            guidePager = new ChatGuidePager(getActivity(), guideStubLayout, 0);
            guidePager.setupPages();
            if (tipStubLayout != null) {
                tipStubLayout.setVisibility(View.GONE);
            }
        } else {
            guideLayout.setVisibility(View.VISIBLE);
            if (guideStubLayout != null) {
                guideStubLayout.setVisibility(View.GONE);
            }
            if (tipStubLayout != null) {
                tipStubLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the secretary banner from chatList[0]. Messages with secretaryType 181 are rendered as
     * HTML with a link color; the others are shown as plain text. A count of 0 hides the badge.
     * When key -1 is absent, the badge is left as it was.
     */
    private void updateSecretaryBanner() {
        GroupMessageHolder holder = (GroupMessageHolder) chatList.get(0);
        if (holder == null) {
            return;
        }
        secretaryLayout.setVisibility(View.VISIBLE);
        timeText.setText(DateUtils2.formatRelativeTime(holder.lastMessage.time, getActivity()));

        if (holder.lastMessage.secretaryType == 181) {
            messageText.setLinkTextColor(getResources().getColor(R.color.chat_link_text_color));
            messageText.setText(Html.fromHtml(holder.lastMessage.message));
        } else {
            messageText.setText(holder.lastMessage.message);
        }

        if (unreadMap != null && unreadMap.containsKey(-1)) {
            int count = (Integer) unreadMap.get(-1);

            if (count != 0) {
                countText.setVisibility(View.VISIBLE);
                countText.setText("" + count);
            } else {
                countText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A static nested class holding the fragment through a SoftReference, so queued messages do
     * not keep it strongly reachable. Messages that arrive after the fragment is gone, being
     * removed or detached are dropped.
     */
    public static class ChatHandler extends Handler {
        public SoftReference fragmentRef;

        public ChatHandler(ChatFragment fragment) {
            fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatFragment fragment = (ChatFragment) fragmentRef.get();
            if ((fragment == null) || fragment.isRemoving() || (fragment.getActivity() == null)) {
                return;
            }
            int count = 0;

            switch (msg.what) {
            case REFRESH:
                // The search path replaces chatList with the search results and returns. Unread
                // counts, the secretary entry and layout state are not touched.
                if (fragment.needsReload) {
                    fragment.chatList = ChatGroupMessageTable.searchMessagesForAuthority(fragment.getActivity(),
                            fragment.searchContent);
                    if (fragment.adapter != null) {
                        fragment.adapter.setItems(fragment.chatList);
                        fragment.adapter.notifyDataSetChanged();
                    }
                    return;
                }

                // currentUser and adapter exist only after initOnShow and the first LoadChatsTask,
                // so a REFRESH that arrives earlier is dropped.
                if (fragment.currentUser == null || fragment.adapter == null) {
                    return;
                }
                // The list is rebuilt the same way as in LoadChatsTask plus loadChatData: the
                // latest message per group, then groups without messages, then the secretary
                // entry.
                fragment.chatList = ChatGroupMessageTable
                        .getLatestMessagePerGroup(fragment.getActivity().getApplicationContext());
                List list = ChatGroupMessageTable.getGroupsWithoutMessages(fragment.getActivity()
                        .getApplicationContext());
                fragment.chatList.addAll(list);

                ChatGroupMessageList groupList = new ChatGroupMessageList();
                groupList.load(fragment.getActivity(), fragment.currentUser.recordId);
                fragment.unreadMap = ChatGroupMessageTable.getUnreadCountsByGroupId(fragment.getActivity());
                fragment.adapter.setUnreadCounts(fragment.unreadMap);
                fragment.addSelfEntry();
                // A reload in select mode discards the selection and broadcasts so the count
                // displays update.
                if (fragment.selectMode) {
                    // clear the selected state
                    fragment.adapter.setSelectedIds(new ConcurrentHashMap<>());
                    fragment.onSelectedCountChanged(0);
                    BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, fragment.getActivity());
                    BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsUnreadMsg, fragment.getActivity());
                }
                // Layout state is set from the new chatList before the adapter receives it.
                fragment.updateChatListState();
                fragment.adapter.setGroups(groupList);
                fragment.adapter.setItems(fragment.chatList);
                fragment.adapter.notifyDataSetChanged();
                break;
            case MSG_CONNECTION_STATE:
                fragment.setConnectionStatus(fragment.connectionState());
                break;
            case CONNECTION_STATE:
                fragment.setConnectionStatus(fragment.connectionState());
                break;

            case LONGPRESS_LISTITEM:
                // The adapter's selection map is a ConcurrentHashMap, which holds no null values,
                // so the count equals the number of selected groups.
                fragment.checkedMessages = fragment.adapter.getSelectedIds();
                for (Object key : fragment.checkedMessages.keySet()) {
                    if (fragment.checkedMessages.get(key) != null) {
                        count++;
                    }
                }
                fragment.onSelectedCountChanged(count);
                break;

            case 4:
                fragment.onChatRefresh();
                break;
            case 5:
                fragment.onPendingRefresh();
                break;
            case ALLOW_ACTION:
                fragment.allowAction = true;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs from initOnShow, so the load task and both list listeners are replaced on every resume
     * or unhide.
     */
    private void initListView() {
        accountId = session.getCurrentUserId();
        policy = session.getUserProfile();
        showSearchProgress();
        new LoadChatsTask().execute();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Row tags: R.id.unread_count holds an Integer group id, R.id.message_text a Long
                // search id. Id 0 is a normal row with its holder under R.id.holder_tag, -1 is the
                // secretary row, and any other value is the primary id of a chat group from search
                // results.
                if (view == null) {
                    return;
                }
                int viewId = view.getId();
                if (R.id.chat_list_item != viewId) {
                    return;
                }
                if (selectMode) {
                    CheckBox box = (CheckBox) view.findViewById(R.id.select_checkbox);
                    GroupMessageHolder holder1 = (GroupMessageHolder) box.getTag();
                    checkedMessages = adapter.getSelectedIds();
                    // Selection is keyed by the group's primary id. The int is boxed for get and
                    // put and passed as Integer.valueOf for remove, so all three use the same key.
                    if (checkedMessages.get(holder1.chatGroup.id) == null) {
                        checkedMessages.put(holder1.chatGroup.id, holder1);
                        box.setChecked(true);
                    } else {
                        checkedMessages.remove(Integer.valueOf(holder1.chatGroup.id));
                        box.setChecked(false);
                    }
                    Message msg = new Message();
                    msg.what = LONGPRESS_LISTITEM;
                    uiHandler.sendMessage(msg);
                    return;

                }
                // Reached only outside select mode, because the select branch returns early.
                int groupId = (Integer) view.getTag(R.id.unread_count);
                long searchId = (Long) view.getTag(R.id.message_text);
                if (groupId == 0) {
                    final GroupMessageHolder holder = (GroupMessageHolder) view.getTag(R.id.holder_tag);
                    openChatGroup(holder.chatGroup, false, searchId);
                } else if (-1 == groupId) {
                    Intent intent = new Intent(getActivity(), SecretaryListViewActivity.class);

                    startActivity(intent);
                    Analytics.logEvent("message", "msg_click_secretary_chat");
                } else {
                    ChatGroup group = ChatGroupTableOperation.getChatGroupById(getActivity(), groupId);
                    if (group != null) {
                        openChatGroup(group, true, searchId);
                    }

                }
                // Clears select mode after every path that opens a screen from a row.
                selectMode = false;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                if (view == null) {
                    return false;
                }
                int viewId = view.getId();
                if (R.id.chat_list_item != viewId) {
                    return false;
                }

                // Long press is ignored in select mode, and false leaves the event unconsumed.
                if (selectMode) {
                    return false;
                }

                int chatGroupId = (Integer) view.getTag(R.id.unread_count);
                String name = (String) view.getTag(R.id.name_tag);
                Bundle bundle = new Bundle();

                if (chatGroupId == 0) {
                    GroupMessageHolder holder = (GroupMessageHolder) view.getTag(R.id.holder_tag);
                    bundle.putSerializable("chatMessage", holder);
                    // The name is stored with putSerializable; getString in showChatOptionsDialog
                    // still reads it, since the stored object is a String.
                    bundle.putSerializable("name", name);

                    int groupType = holder.chatGroup.groupType;
                    // Friend (0), number (9) and phone (10) chats get the call menu, type 3; every
                    // other group type gets type 1.
                    if (groupType != 0 && 9 != groupType && 10 != groupType) {
                        showChatOptionsDialog(1, bundle);
                    } else {
                        showChatOptionsDialog(3, bundle);
                    }
                } else if (-1 == chatGroupId) {
                    showChatOptionsDialog(2, bundle);
                } else {
                    // Search-result rows get no menu, and the event stays unconsumed.
                    return false;
                }
                return true;
            }

        });

    }

    /**
     * An empty list always goes through the guide check in setGuideVisible.
     */
    private void showGuideOrEmptyState() {
        setGuideVisible(true);

    }

    /**
     * Shows the list layout without the secretary banner and ends select mode; guideLayout is made
     * visible by setGuideVisible(false).
     */
    private void showEmptyState() {

        setGuideVisible(false);
        chatListLayout.setVisibility(View.VISIBLE);
        tipLayout.setVisibility(View.GONE);
        selectMode = false;
        secretaryLayout.setVisibility(View.GONE);
    }

    /**
     * The first call looks up and inflates the stub and returns, leaving the inflated layout
     * visible. Later calls only make it visible again.
     */
    public final void showEmptyStub() {
        if (tipStubLayout == null) {
            tipStub = (ViewStub) getView().findViewById(R.id.empty_stub);
            tipStubLayout = (RelativeLayout) tipStub.inflate();
            return;
        }
        if (tipStubLayout.getVisibility() != View.VISIBLE) {
            tipStubLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects chatList to already hold LoadChatsTask's result and currentUser to be set. The first
     * call creates the adapter; later calls reuse it with new data and re-attach it if the list
     * view lost it.
     */
    private void loadChatData() {
        List list = ChatGroupMessageTable.getGroupsWithoutMessages(getActivity().getApplicationContext());

        chatList.addAll(list);

        unreadMap = ChatGroupMessageTable.getUnreadCountsByGroupId(getActivity());

        addSelfEntry();
        ChatGroupMessageList groupList = new ChatGroupMessageList();
        groupList.load(getActivity(), currentUser.recordId);
        if (adapter == null) {
            adapter = new ChatGroupAdapter(getActivity(), unreadMap, groupList, currentUser.recordId, uiHandler,
                    chatList);

            listView.setAdapter(adapter);
            listView.setDivider(null);
        } else {
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapter);

            }
            adapter.setData(unreadMap, groupList, chatList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens a chat with request code 1. groupOwnerId must parse as a long; if it does not, the
     * failure is logged and nothing opens. Search extras are added only for search results with
     * non-empty search text. Phone chats (groupType 10) also pass the owner number and the
     * contact's display name.
     */
    private void openChatGroup(ChatGroup chatGroup, boolean fromSearchResult, long clickMessageId) {
        Intent intent = new Intent(getActivity(), ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
        } catch (NumberFormatException e) {
            CMTracer.info("ChatFragment", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
            return;
        }

        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);

        if (fromSearchResult) {
            if (searchContent != null && !"".equals(searchContent)) {
                bundle.putString("searchContent", searchContent);
                bundle.putLong("searchCgmId", clickMessageId);

            }
        }

        if (10 == chatGroup.groupType) {
            // Parsed again here; the try block above has already returned when this parse would
            // fail.
            bundle.putLong("myBriveTo", Long.parseLong(chatGroup.groupOwnerId));
            bundle.putString("contactBriveToName", adapter.getChatterName(chatGroup.groupId));
            Analytics.logEvent("message", "msg_click_phone_chat");
        } else {
            Analytics.logEvent("message", "msg_click_friend_chat");
        }

        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * These header views live in the fragment's own layout. Its chat_list_item is the secretary
     * banner, so clicks on it reach onClick, while list rows sharing that id are handled by the
     * list listeners.
     */
    private void bindHeaderViews() {
        View header = getView();
        timeText = (TextView) header.findViewById(R.id.time_text);
        countText = (TextView) header.findViewById(R.id.unread_count);
        messageText = (TextView) header.findViewById(R.id.message_text);

        secretaryLayout = (RelativeLayout) header.findViewById(R.id.chat_list_item);
        secretaryLayout.setOnClickListener(this);
        actionButton = (Button) header.findViewById(R.id.compose_button);
        actionButton.setOnClickListener(this);
    }

    // 1: connected, 2: connecting, 3: not connected
    private int connectionState() {
        // Example: isPaused true, isIdle false and userStatus 2 give 2 (connecting); isPaused
        // false gives 3 whatever the other fields are.
        if (session != null && session.isPaused) {
            if (session.isIdle) {
                return 1;
            }
            int status = session.userStatus;
            if (status == 1 || status == 3 || status == 2) {
                return 2;
            }
        }
        return 3;

    }

    /**
     * Status 1 hides the bar and clears isLoadingContacts. Status 2 shows the bar with a spinner.
     * Status 3 shows it without a spinner and sets isLoadingContacts. Afterwards the bar is hidden
     * anyway when the profile reports deactivation or the session is idle.
     */
    private void setConnectionStatus(int state) {
        if (state == 1) {
            connectStatusLayout.setVisibility(View.GONE);
            dismissLoadingDialog();
            session.isLoadingContacts = false;
        } else if (state == 2) {
            connectStatusLayout.setVisibility(View.VISIBLE);
            statusProgress.setVisibility(View.VISIBLE);
            statusText.setText(R.string.connecting);
            dismissLoadingDialog();
        } else if (state == 3) {
            connectStatusLayout.setVisibility(View.VISIBLE);
            statusProgress.setVisibility(View.GONE);
            statusText.setText(R.string.not_connected);
            session.isLoadingContacts = true;
        }

        if (session != null) {
            if (session.getUserProfile().readHasDeactivate(getActivity()) || session.isIdle) {
                connectStatusLayout.setVisibility(View.GONE);
                dismissLoadingDialog();
            }
        }
    }

    /**
     * Dismisses only a dialog that is showing and only while the host activity is not finishing.
     */
    private void dismissLoadingDialog() {
        if (dialog != null && dialog.isShowing()) {
            if (!getActivity().isFinishing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The popup is built once and reused. It covers the whole screen, takes focus and sets a
     * background drawable together with outside touch, so a touch outside its content dismisses
     * it.
     */
    private void showMenuPopup() {

        if (popupWindow == null) {
            ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_chat_list_menu_window, null, true);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(view);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setClippingEnabled(false);

            bindPopupClicks(view);
        }

        // guideLayout only supplies the window token; the popup is placed at the right edge of the
        // screen.
        popupWindow.showAtLocation(guideLayout, Gravity.RIGHT, 0, 0);

    }

    /**
     * Menu items share the ids routed by onClick, where each dismisses the popup before acting.
     */
    private void bindPopupClicks(ViewGroup layout) {
        layout.findViewById(R.id.menu_cancel).setOnClickListener(this);
        layout.findViewById(R.id.menu_compose).setOnClickListener(this);
        layout.findViewById(R.id.menu_search).setOnClickListener(this);
        layout.findViewById(R.id.menu_received_photos).setOnClickListener(this);
        layout.findViewById(R.id.menu_sent_photos).setOnClickListener(this);
        layout.findViewById(R.id.menu_camera).setOnClickListener(this);
    }

    /**
     * arg1 is set to 0, but the handler does not read it.
     */
    private void sendDeleteCompleteMessage() {
        Message msg = new Message();
        msg.what = REFRESH;
        msg.arg1 = 0;
        uiHandler.sendMessage(msg);
    }

    /**
     * A due cloud alert replaces the delete confirmation. On Delete the chat's notifications are
     * cancelled, then the progress bar is shown and DeleteGroupTask runs. Example: groupId "123"
     * and owner "abc" give numberId 123 and chatterId 0, so cancelNotification still runs. If
     * groupId itself fails to parse, both stay 0 and it is skipped.
     */
    private void showGroupDeleteDialog(final GroupMessageHolder holder, final String message) {
        if (CloudAlertManager.getInstance().showCmnAlertIfDue(getActivity())) {
            return;
        }

        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(R.string.delete_all_messages_and_files);
        dialog.showMessageText(message);
        dialog.setCancelButton(R.string.Delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationHelper notification = new NotificationHelper();
                long numberId = 0;
                long chatterId;

                try {
                    numberId = Long.parseLong(holder.chatGroup.groupId);
                    chatterId = Long.parseLong(holder.chatGroup.groupOwnerId);
                } catch (NumberFormatException ignored) {
                    chatterId = 0;
                }

                if (0 != numberId || 0 != chatterId) {
                    notification.cancelNotification(getActivity(), holder.chatGroup.groupType, numberId, chatterId);
                }

                showSearchProgress();
                new DeleteGroupTask().execute(holder);
            }
        });
        dialog.setConfirmButton(R.string.cancel_delete, null);
        dialog.show();

    }

    /**
     * First doInBackground runs markGroupMessagesRead off the main thread, which still needs the
     * group's messages; only then does onPostExecute delete them on the main thread. Friend and
     * group chats (types 0 and 2) also lose their chat videos, with any exception ignored. A
     * REFRESH and count broadcasts follow, and the progress bar hides.
     */
    public class DeleteGroupTask extends AsyncTask<GroupMessageHolder, Integer, GroupMessageHolder> {

        @Override
        protected GroupMessageHolder doInBackground(GroupMessageHolder... groups) {
            GroupMessageHolder holder = groups[0];
            markGroupMessagesRead(holder.chatGroup.id);
            return holder;
        }

        @Override
        public void onPostExecute(GroupMessageHolder holder) {
            ChatGroupMessageTable.deleteAllMessagesInGroup(holder.chatGroup.id, getActivity());
            // Writes -1 into the group's data7 column after its messages are removed.
            ChatGroupTableOperation.updateIntField(getActivity(), holder.chatGroup.id, -1, "data7");
            ChatGroup chatGroup = holder.chatGroup;
            int groupType = chatGroup.groupType;
            if ((2 == groupType) || (groupType == 0)) {
                try {
                    AlbumDataTable.deleteChatVideo(Long.parseLong(chatGroup.groupId), getActivity());
                } catch (Exception e) {
                }
            }
            sendDeleteCompleteMessage();
            BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, getActivity());
            BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsUnreadMsg, getActivity());
            hideSearchProgress();

        }
    }

    /**
     * Empty hook called with the selection count after LONGPRESS_LISTITEM and after a select-mode
     * reload.
     */
    private void onSelectedCountChanged(int count) {
    }

    /**
     * The callback is created here but registered with uiHandler and jucore only in
     * registerCoreCallbacks, on each initOnShow.
     */
    private void initCoreClient() {
        jucore = Jucore.getInstance();
        iClientInstance = jucore.getClientInstance();
        callback = new MyClientInstCallback(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is set to null after unregistering, so a second pass skips it. Any
        // exception is printed and ignored.
        if (chatReceiver != null) {
            try {
                getActivity().unregisterReceiver(chatReceiver);
                chatReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        EventBusHelper.unregisterSafely(this);
        Log.i("onMessage", "onMessage onDestroy ");

        DialogSubOverUpdateView.getInstance().setCancelShown(false);

        // Lets the adapter free its resources when the fragment is destroyed.
        if (null != adapter) {
            adapter.release();
        }
    }

    /**
     * The same receiver is registered with several filters and receives intents matching any of
     * them. "action_show_chat_guide_tip" is added to the first filter after it is built, but
     * before registration.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter(BroadcastActions.updateMsg);
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        IntentFilter filter2 = new IntentFilter(BroadcastActions.updateFriendsData);
        IntentFilter filter3 = new IntentFilter(BroadcastActions.beDeactivated);
        IntentFilter filter5 = new IntentFilter(BroadcastActions.deleteCircle);
        IntentFilter filter6 = new IntentFilter(BroadcastActions.chatNormalSmsReceived);
        IntentFilter filter7 = new IntentFilter(BroadcastActions.connectState);
        IntentFilter filterClickMsgChooseFriendAfterBuyNumber = new IntentFilter(
                GuideKeys.broadcastClickMsgChooseFriendAfterBuyNumberKey);

        filter.addAction("action_show_chat_guide_tip");

        PhoneUtils.registerNotExportedReceiver(getActivity(), chatReceiver, filter7);
        PhoneUtils.registerNotExportedReceiver(getActivity(), chatReceiver, filter);
        PhoneUtils.registerNotExportedReceiver(getActivity(), chatReceiver, filter2);
        PhoneUtils.registerNotExportedReceiver(getActivity(), chatReceiver, filter3);
        PhoneUtils.registerNotExportedReceiver(getActivity(), chatReceiver, filter5);
        PhoneUtils.registerNotExportedReceiver(getActivity(), chatReceiver, filter6);
        PhoneUtils
                .registerNotExportedReceiver(getActivity(), chatReceiver, new IntentFilter("action_update_secretary"));
        PhoneUtils.registerNotExportedReceiver(getActivity(), chatReceiver, new IntentFilter(
                "action_guide_page_chat_view_change"));
        PhoneUtils.registerNotExportedReceiver(getActivity(), chatReceiver, filterClickMsgChooseFriendAfterBuyNumber);
    }

    /**
     * The service listener is installed only when the binder is a CMCoreService.MessageListBinder.
     * It queues REFRESH with the same coalescing check as refreshMessage, and onStop clears it.
     */
    private void initServiceConnection() {
        intent = new Intent(getActivity(), CMCoreService.class);
        Uri uri = Uri.parse("MessagesActivityClass");
        intent.setData(uri);
        intent.setAction("ws.cysano.im.JUCORESERVICE");
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                CMTracer.info("ChatFragment", "service connection disconnected");

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof CMCoreService.MessageListBinder) {
                    binder = (CMCoreService.MessageListBinder) service;
                    binder.setMessageListListener(new MessageListListener() {

                        @Override
                        public void refresh() {
                            if (!uiHandler.hasMessages(REFRESH)) {
                                CMTracer.info("ChatFragment", "new message in");
                                uiHandler.sendEmptyMessage(REFRESH);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Loads the latest message per group off the main thread, returning an empty list once the
     * fragment is detached. onPostExecute must call loadChatData before refreshAll, because
     * refreshAll uses the adapter and the list that loadChatData completes.
     */
    public class LoadChatsTask extends AsyncTask<Void, Integer, List> {
        @Override
        protected List doInBackground(Void... params) {
            if (getActivity() != null) {
                return ChatGroupMessageTable.getLatestMessagePerGroup(getActivity());
            }
            return new ArrayList();
        }

        @Override
        protected void onPostExecute(List result) {
            hideSearchProgress();
            if (getActivity() != null) {
                chatList = result;
                loadChatData();
                refreshAll();
            }
        }
    }

    /**
     * Hides the progress bar only when it is visible; the bar may not exist yet.
     */
    public final void hideSearchProgress() {
        if (syncProgress != null && syncProgress.getVisibility() == View.VISIBLE) {
            syncProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar only from GONE and only while the host activity is not finishing.
     */
    public final void showSearchProgress() {
        if (null != syncProgress && View.GONE == syncProgress.getVisibility()) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                syncProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends delivery acknowledgements for waiting messages, updates the layout, disables compose
     * for deactivated accounts and lets the adapter refresh itself. It needs currentUser and
     * policy, which are set before LoadChatsTask starts.
     */
    public final void refreshAll() {
        enableNotifications();

        List messages = ChatGroupMessageTable.getMessagesForDeliveryConfirm(currentUser.recordId, getActivity());
        markReceivedMessages(messages);
        updateChatListState();
        if (policy.readHasDeactivate(getActivity())) {
            setComposeNotClickable();
        }

        if (adapter != null) {
            adapter.prepare();
            adapter.refresh();
        }

        if (!GuideManager.shouldShowNewTelviVexGuide()) {
            if (newNumberGuideLayout != null) {
                newNumberGuideLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Changes nothing when the feature is off. When it is on, the entry is hidden if the user
     * already has phone numbers and shown otherwise.
     */
    public final void updateTelviVexEntry() {
        if (AccountSession.getInstance().telviVexEnabled) {
            ArrayList list = CallPlanDao.getPhoneList(
                    String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_text");
            if (list != null && !list.isEmpty()) {
                telviVexLayout.setVisibility(View.GONE);
                return;
            }
            telviVexLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the subscription cancel dialog only when the remote config value is non-zero, a
     * current product exists, the dialog was not shown already, that product's PhoneBean has
     * country code 1 and tab 0 is selected. The dialog appears on the topmost activity in
     * ActivityStack.
     */
    public synchronized void showSubCancelDialog() {
        int config = RemoteConfigManager.getInstance().getSkipSubTrialCancelDialogConfig();
        Log.i("DialogSubOverUpdateView", "cancelConfig \uff1a" + config);
        if (0 == config) {
            return;
        }
        Log.i("onMessage", "showSubCancelDialog   MainActivity.tabIndex " + MainActivity.currentTab);
        if (null == AccountSession.getInstance().currentProduct || DialogSubOverUpdateView.getInstance().isCancelShown()) {
            return;
        }
        Log.i("onMessage", "showSubCancelDialog   MainActivity.tabIndex " + MainActivity.currentTab);
        PhoneBean phoneBean = DialogSubOverUpdateView.getInstance()
                .findPhoneBean(AccountSession.getInstance().currentProduct.productId);
        if (phoneBean != null && phoneBean.countryCode == 1 && MainActivity.currentTab == 0) {
            Log.i("onMessage", "showSubCancelDialog 2 ");

            DialogSubOverUpdateView.getInstance().showCancelDialog(phoneBean,
                    (Activity) ActivityStack.getInstance().lastElement());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException.
        mainActivity = (MainActivity) activity;
    }

    /**
     * Declared for Object, so with EventBus's default event inheritance every posted event is
     * delivered here on the main thread. Only FreeDialogEvents leads to any action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Object event) {
        Log.i("onMessage", "onMessagetest");

        if (null != event && event instanceof FreeDialogEvents) {
            Log.i("onMessage", "onMessage FreeDialogEvents");
            showSubCancelDialog();
        }

    }

}
