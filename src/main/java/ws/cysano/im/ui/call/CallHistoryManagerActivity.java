/*
 * Shows the user's call history as one list built from VoIP call records and private-number call
 * history, with an "all" tab and a "missed" tab, a swipe-to-delete menu, an edit (select) mode,
 * and a no-record guide view for users with nothing to show. loadHistoryData refreshes the
 * session's contacts and reads both sources. buildHistoryLists then wraps every record in a
 * SortedEntry (order 1 for a CallRecord, order 2 for a Friend) and fills allHistoryItems and
 * missedHistoryItems, which are sorted and followed by an MSG_HISTORY_LOADED message. The handler
 * decides between the list and the no-record view, and the listMode and listType fields it reads
 * are shared with the click handlers and the adapter. Broadcast receivers, activity results and
 * onResume all trigger that same reload, and taps are routed by each entry's order to a VoIP call,
 * a private-number call, or a detail page.
 */
package ws.cysano.im.ui.call;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.ui.list.HistoryListAdapter;
import app.analytics.Analytics2;
import app.analytics.BriveToNotifier;
import app.core3.BroadcastActions;
import app.calls.CallRecord;
import app.calls.CallRecordList;
import app.calls.SortedEntry;
import app.db2.CallPlanDao;
import app.db2.PrivateHistoryTable;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.circle.FriendHistory;
import app.guide2.GuideKeys;
import app.guide2.GuideManager;
import app.list.ItemListAdapter;
import app.permission.PermissionManager;
import app.solrarex.PhoneNumberUtil;
import app.profile.UserProfile;
import app.more.PromptDialog;
import resources.Anims;
import resources.Colors;
import res.Drawables;
import resources.Ids;
import app.resources.ResourceIds2;
import resources.Layouts;
import resources.Strings;
import app.friends.ListScrollState;
import app.core2.AppSession;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.ServicePermissionChecker;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.friends.FriendVoipLogActivity;
import ws.cysano.im.ui.guide_page.GuidePageAddCysaNoFriendActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivateDialActivity;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.PrivateHistoryActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

public class CallHistoryManagerActivity extends BaseActivity implements View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener, SwipeMenuListView.OnSwipeListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    public Jucore jucore;
    public IClientInstance clientInst;
    public MyClientInstCallback clientInstCallback;

    private static final String TAG = "CallHistoryManagerActivity";
    public LoadingDialog loadingDialog;
    public RelativeLayout noRecordLayout;
    public RelativeLayout friendRequestLayout;
    public RelativeLayout friendRequestMsgLayout;
    public RelativeLayout keypadBottomLayout;
    public RelativeLayout historyLayout;
    public RelativeLayout clearLayout;
    public RelativeLayout editLayout;
    public TextView editText;
    public LinearLayout listLayout;
    public int listMode = 0; // 0：normal，1：delete
    public int listType = 0; // 0：ALL，1：missed
    public String userId = "";
    public String keyword = "";
    public FriendHistory friendList;
    public CallRecordList callLogList;
    public AppSession telviVexManager;
    /**
     * Both lists hold SortedEntry objects built by buildHistoryLists. Friends that appear in both
     * lists get a separate SortedEntry in each, and private SMS-log entries go only into the
     * missed list, so the two lists can hold different objects for the same record.
     */
    public List allHistoryItems;
    public List missedHistoryItems;
    public SwipeMenuListView historyListView;
    public HistoryListAdapter historyAdapter;
    public Button allButton;
    public Button missedButton;
    public RelativeLayout connectStatusLayout;
    public TextView connectStatusText;
    public ProgressBar connectStatusProgress;
    public RelativeLayout dialerLayout;
    public TextView editButtonText;
    public TextView cleanButtonText;
    public ListView requestListView;
    public View requestFooterView;
    public UserProfile accountInfo;
    public TextView accountIdText;
    public MessageDialog alertDialog;
    public OnBackPressedCallback enableCallback;
    /**
     * When true, the dialer footer opens the VoIP friend chooser instead of dialTelviVex.
     * showHistoryListWithCounts resets it to false each time it runs.
     */
    public boolean isVoipDial = false;
    public LinearLayout footerContainer = null;
    public boolean footerAdded = false;
    public StretchListView friendListView;
    public TextView emptyListText;
    public int privatePhoneCount = 0;
    /**
     * Message codes for the handler below. MSG_HISTORY_LOADED carries data: arg1 is the private
     * phone count, arg2 is the owned friend count, and obj is a String from
     * PhoneSmsUtil.getDomainName.
     */
    public final int MSG_HISTORY_LOADED = 1;
    public final int MSG_REFRESH_DONE = 2;
    public final int MSG_EXIT_EDIT = 3;
    public final int MSG_ENTER_EDIT = 4;
    public final int MSG_SHOW_ALL = 5;
    public final int MSG_SHOW_MISSED = 6;
    public final int MSG_CLEARED_ALL = 7;
    public final int MSG_CLEARED_MISSED = 8;
    public final int MSG_REFRESH_TAB = 9;
    public final int MSG_SPARE = 10;
    public final int MSG_CHECK_CONNECTION = 555819300;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. REQUEST_SELECT_NUMBER
     * and REQUEST_HISTORY_DETAIL are each used by more than one caller.
     */
    public final int REQUEST_SELECT_NUMBER = 201;
    public final int REQUEST_HISTORY_DETAIL = 202;
    public final int REQUEST_CHOOSE_FRIEND = 203;
    public final int REQUEST_ADD_FRIEND_GUIDE = 204;
    /**
     * Runs on the thread that constructs the activity, which for an Activity is the main thread,
     * so every case can touch views directly. Most state changes are routed through here so that
     * view updates happen after the fields they read have been set.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100000:
                case MSG_CHECK_CONNECTION:
                    updateCallStatus(getHistoryMode());
                    break;
                // Chooses between the history list and the no-record view. The two nested
                // conditions mirror the two checks in checkNoRecordView, so if one changes the
                // other must change too, or onResume and a reload will disagree about which view
                // to show.
                case MSG_HISTORY_LOADED:
                    int privatePhoneSize = msg.arg1;
                    int friendListSize = msg.arg2;
                    String timezone = (String) msg.obj;
                    privatePhoneCount = privatePhoneSize;
                    boolean hasViewedGuide = SettingDao.isSettingTrue(GuideKeys.guideCall3ViewShowOnceKey, CallHistoryManagerActivity.this);
                    if (hasViewedGuide || GuideManager.isNorthAmericaOrUk(CallHistoryManagerActivity.this) || GuideManager.shouldShowAddFriendGuide() || GuideManager.shouldShowMsgGuide() || GuideManager.shouldShowCallGuide() || hasAnyHistory()) {
                        if (hasViewedGuide || !GuideManager.isNorthAmericaOrUk(CallHistoryManagerActivity.this) || GuideManager.shouldShowNewTelviVexGuide() || GuideManager.shouldShowCallGuide() || hasAnyHistory()) {
                            // The first and third branches both call showCurrentHistoryList. Only
                            // the case with no private phones and at least one owned friend goes
                            // through showHistoryListWithCounts, which also resets the edit label,
                            // the clean-button background and isVoipDial. For example, 0 private
                            // phones and 5 friends takes the middle branch, while 2 phones and 5
                            // friends takes the last one.
                            if (privatePhoneSize > 0 && friendListSize <= 0) {
                                showCurrentHistoryList();
                            } else if (privatePhoneSize <= 0 && friendListSize > 0) {
                                showHistoryListWithCounts(privatePhoneSize, friendListSize, timezone, listMode, listType);
                            } else {
                                showCurrentHistoryList();
                            }
                        } else {
                            showNoRecordView();
                        }
                    } else {
                        showNoRecordView();
                    }
                    dismissLoadingDialog();
                    break;
                case MSG_REFRESH_DONE:
                    dismissLoadingDialog();
                    break;
                // The adapter's setMode reads listMode at the moment this message is handled.
                // exitSelectMode and enterSelectMode therefore set the field before posting, and
                // the clear layout and label follow the same mode.
                case MSG_EXIT_EDIT:
                    clearLayout.setVisibility(View.GONE);
                    editText.setText(Strings.call_no_recent_call_who_access_guide_who);
                    historyAdapter.setMode(listMode);
                    break;
                case MSG_ENTER_EDIT:
                    clearLayout.setVisibility(View.VISIBLE);
                    editText.setText(Strings.call_no_recent_cal_guide_title);
                    historyAdapter.setMode(listMode);
                    break;
                case MSG_SHOW_ALL:
                    // load all call history
                    historyAdapter.setData(allHistoryItems, listMode, listType);
                    updateEmptyView(allHistoryItems);
                    break;
                case MSG_SHOW_MISSED:
                    // load missed call history
                    historyAdapter.setData(missedHistoryItems, listMode, listType);
                    updateEmptyView(missedHistoryItems);
                    break;
                // The in-memory lists and the adapter are emptied first so the screen does not
                // show deleted rows while the reload runs. The reload then posts its own
                // MSG_HISTORY_LOADED to choose the final view.
                case MSG_CLEARED_ALL:
                    // clear all history
                    allHistoryItems.clear();
                    missedHistoryItems.clear();
                    historyAdapter.clearItems();
                    exitSelectMode();
                    sendHistoryUpdateBroadcast();
                    loadHistoryData();
                    dismissLoadingDialog();
                    break;
                // Only the missed list is cleared here; the all list is rebuilt by the reload that
                // follows, since clearHistory already removed each missed record from storage.
                case MSG_CLEARED_MISSED:
                    // clear missed history
                    missedHistoryItems.clear();
                    historyAdapter.clearItems();
                    exitSelectMode();
                    sendHistoryUpdateBroadcast();
                    loadHistoryData();
                    dismissLoadingDialog();
                    break;
                // Re-posts the show message for the current tab, so the adapter is refilled from
                // whichever list listType names when this runs. A listType other than 0 or 1
                // leaves the adapter untouched.
                case MSG_REFRESH_TAB:
                    // reload the current tab
                    if (listType == 0) {
                        handler.sendEmptyMessage(MSG_SHOW_ALL);
                    } else if (listType == 1) {
                        handler.sendEmptyMessage(MSG_SHOW_MISSED);
                    }
                    break;
            }
        }
    };
    /**
     * Registered once per action in bindListeners, all with non-exported registrations, and
     * unregistered in onDestroy. Each branch returns or ends after its own action, so one intent
     * triggers at most one reaction.
     */
    public BroadcastReceiver historyUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Call-history and contact changes show the loading dialog before the reload. The
            // dialog is dismissed when MSG_HISTORY_LOADED is handled.
            if (action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY")
                    || action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY")
                    || action.equals(BroadcastActions.updatePrivateContactInfo)) {
                showLoadingDialog();
                loadHistoryData();
                return;
            }

            // A package-details update reloads without showing the loading dialog;
            // onRefreshComplete has an empty body.
            if (action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
                loadHistoryData();
                onRefreshComplete();
                return;
            }

            if (action.equals(BroadcastActions.updateFriendsData)) {
                loadHistoryData();
                return;
            }

            if (BroadcastActions.connectState.equals(action)) {
                updateCallStatus(getHistoryMode());
                return;
            }

            if ("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST".equals(action)) {
                exitSelectMode();
            } else if ("action_guide_page_call_view_change".equals(action)) {
                // do nothing
            } else if (GuideKeys.broadcastClickCallKeypadAfterBuyNumberKey.equals(action)) {
                // The extra holds the number to prefill on the keypad. When it is empty,
                // performClick sends the event through onClick for the dialer footer, including
                // its fast-click guard and the isVoipDial choice.
                String areaCode = intent.getStringExtra(GuideKeys.buyNumberJumpKeypadPhoneNumberKey);
                if (StringHelper.isEmpty(areaCode)) {
                    dialerLayout.performClick();
                    return;
                }
                // The keypad opens only when the session reports isIdle. Otherwise the same
                // network-failure alert used by dialTelviVex and handleCallClick is shown.
                if (telviVexManager.isIdle) {
                    Intent dialIntent = new Intent(CallHistoryManagerActivity.this, PrivateDialActivity.class);
                    dialIntent.putExtra("localPhoneNumber", areaCode);
                    startActivity(dialIntent);
                    trackCallEvent(Anims.dial_enter, Anims.dial_exit);
                } else {
                    MessageDialog dialog = new MessageDialog(CallHistoryManagerActivity.this);
                    dialog.setTitle(Strings.alert);
                    dialog.showMessage(Strings.failed_to_open_keypad_for_network_connect_failure);
                    dialog.setExtraButton(Strings.button_ok, null);
                    dialog.show();
                }
            }
        }
    };
    /**
     * Shared click listener passed to the history adapter. Each branch accepts either an item id
     * or a ResourceIds2 id, so both row layouts route the same way. The clicked view's tag must be
     * a SortedEntry, except for the friend "call now" button, whose tag is a Friend.
     */
    public OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == Ids.history_item_call_btn || id == ResourceIds2.topContainerId) {
                handleCallClick(v);
            } else if (id == Ids.history_item_delete_btn || id == ResourceIds2.titleId) {
                // The delete button does not delete anything itself; it opens the swipe menu at
                // the position stored in the entry's priority field. The deletion happens in
                // onMenuItemClick.
                SortedEntry entry = (SortedEntry) v.getTag();
                if (entry != null) {
                    historyListView.openMenu(entry.priority);
                }
            } else if (id == Ids.history_item_call_info_btn || id == ResourceIds2.arrowId) {
                SortedEntry entry = (SortedEntry) v.getTag();
                openHistoryDetail(entry);
            } else if (id == Ids.history_item_call_item_layout || id == ResourceIds2.nameId) {
                SortedEntry entry = (SortedEntry) v.getTag();
                openHistoryDetail(entry);
            } else if (id == Ids.private_history_friend_call_now) {
                final Friend friend = (Friend) v.getTag();
                PhoneSmsUtil.startVoipCall(CallHistoryManagerActivity.this, friend, friend.getName());
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause. The dialog appears only while both the
     * no-record layout and the friend-request message layout are visible, so an accepted request
     * on any other screen state is ignored.
     */
    public BroadcastReceiver agreeRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_guide_page_receive_friend_agree_request".equals(action)) {
                // The dialog cannot be cancelled, so the user must press "got it", which
                // broadcasts the tab-switch key.
                if (noRecordLayout.getVisibility() == View.VISIBLE
                        && friendRequestMsgLayout.getVisibility() == View.VISIBLE) {
                    Analytics2.trackEvent(CallHistoryManagerActivity.this, "Friends", "好友邀请等待—完成", null, 0L);
                    Bundle friend = intent.getExtras();
                    String name = friend.getString("name");
                    MessageDialog dialog = new MessageDialog(CallHistoryManagerActivity.this);
                    dialog.setCancelable(false);
                    dialog.setTitle(Strings.add_friend_accept_request);
                    dialog.showMessageText(getString(Strings.add_friend_accept_request_title, new Object[]{name}));
                    dialog.setExtraButton(Strings.comm_got_it, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BroadcastActions.sendBroadcast(GuideKeys.broadcastGuidePageSwitchMainActivityTabHostKey, CallHistoryManagerActivity.this);
                        }
                    });
                    dialog.show();
                }
            }
        }
    };

    /**
     * Dismisses only a dialog that exists, is showing and belongs to an activity that is not
     * finishing, so repeated calls from several handler cases are harmless.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing() && !CallHistoryManagerActivity.this.isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing() && !CallHistoryManagerActivity.this.isFinishing()) {
            loadingDialog.show();
        }
    }

    /**
     * Depends on findViews having run, since it uses historyListView and footerContainer. The
     * loading dialog shown here stays up until the first MSG_HISTORY_LOADED or clear message is
     * handled.
     */
    private void initData() {
        showLoadingDialog();
        callLogList = new CallRecordList();
        allHistoryItems = new ArrayList();
        missedHistoryItems = new ArrayList();
        telviVexManager = AppSession.getInstance();
        userId = String.valueOf(telviVexManager.getCurrentUserId());
        accountInfo = telviVexManager.getMyProfile();
        historyAdapter = new HistoryListAdapter(this, itemClickListener);
        // The footer is attached before setAdapter, and footerAdded is set to match, because
        // onScrollStateChanged adds and removes the same footerContainer based on that flag.
        historyListView.addFooterView(footerContainer);
        footerAdded = true;
        historyListView.setAdapter(historyAdapter);
        historyListView.setDivider(null);
        initClientInstance();
        setupSwipeMenu();
    }

    /**
     * Must run after setContentView, because every findViewById here looks in that layout. The
     * loading dialog is also created here rather than in initData.
     */
    private void findViews() {
        loadingDialog = new LoadingDialog(this);
        friendRequestLayout = (RelativeLayout) findViewById(Ids.friend_history_request_layout);
        friendRequestMsgLayout = (RelativeLayout) findViewById(Ids.history_exist_friend_request_msg_layout);
        keypadBottomLayout = (RelativeLayout) findViewById(Ids.keypadBottomLayout);
        noRecordLayout = (RelativeLayout) findViewById(Ids.history_not_found);
        historyLayout = (RelativeLayout) findViewById(Ids.call_history_content_layout);
        clearLayout = (RelativeLayout) findViewById(Ids.call_no_recent_call_layout);
        editLayout = (RelativeLayout) findViewById(Ids.call_no_recent_call_list_empty_layout);
        editText = (TextView) findViewById(Ids.call_screen_edit_button_tv);
        listLayout = (LinearLayout) findViewById(Ids.call_main_list_layout);
        allButton = (Button) findViewById(Ids.call_all_text);
        missedButton = (Button) findViewById(Ids.call_MISSED_text);
        connectStatusLayout = (RelativeLayout) findViewById(Ids.history_connect_status_layout);
        connectStatusText = (TextView) findViewById(Ids.history_connect_status_tv);
        connectStatusProgress = (ProgressBar) findViewById(Ids.history_connect_status_progressBar);
        // keypad
        dialerLayout = (RelativeLayout) findViewById(Ids.footer_dialer_layout);
        editButtonText = (TextView) findViewById(Ids.call_screen_title_tv);
        cleanButtonText = (TextView) findViewById(Ids.call_screen_clean_button_tv);
        historyListView = (SwipeMenuListView) findViewById(Ids.call_main_history_list);
        emptyListText = (TextView) findViewById(Ids.free_call_free_chat_list_empty_textView);
        friendListView = (StretchListView) findViewById(Ids.history_friend_list);
        // empty footer view
        View view = getLayoutInflater().inflate(Layouts.layout_get_edit_footer, null);
        // The inflated footer is wrapped in its own LinearLayout so the list can add and remove
        // one stable container view while the content inside stays the same.
        footerContainer = new LinearLayout(CallHistoryManagerActivity.this);
        view.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerContainer.addView(view);
    }

    /**
     * Paired with the unregister call in onPause, which swallows IllegalArgumentException in case
     * this registration did not happen.
     */
    public final void registerAgreeReceiver() {
        IntentFilter intentFilter = new IntentFilter("action_guide_page_receive_friend_agree_request");
        PhoneUtils.registerNotExportedReceiver(this, agreeRequestReceiver, intentFilter);
    }

    /**
     * setPackage limits delivery to receivers in this app's own package.
     */
    public final void sendHistoryUpdateBroadcast() {
        Intent intent = new Intent(BroadcastActions.updateBottomCount);
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The creator adds exactly one item to every row's menu, so onMenuItemClick only has to handle
     * index 0. The width is 90 dp converted to pixels through dpToPx.
     */
    public final void setupSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setTitle(getString(Strings.call_tab_history_delete_item));
                deleteItem.setTitleSize(15);
                deleteItem.setBold(true);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        historyListView.setMenuCreator(creator);
    }

    public final void initAlertDialog() {
        alertDialog = new MessageDialog(this);
        alertDialog.setTitle(Strings.alert);
        alertDialog.showMessage(Strings.synchronize_friends_list);
        alertDialog.setExtraButton(Strings.button_ok, null);
    }

    /**
     * isLoadingContacts acts as a latch here: updateCallStatus sets it to true after the first
     * no-network alert and to false on status 1, so repeated status-3 updates do not show the
     * alert again until the connection has recovered once. The dialog is created lazily on first
     * use.
     */
    public final void showAlertDialog() {
        if (!telviVexManager.isLoadingContacts) {
            if (alertDialog == null) {
                initAlertDialog();
            }
            if (!alertDialog.isShowing() && !CallHistoryManagerActivity.this.isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Both branches hide the request layout and the keypad bottom layout. Only the message layout
     * and the request list depend on whether GuideManager returned any recorded contacts.
     */
    public final void updateFriendRequestView() {
        ArrayList<Friend> missedFriendList = GuideManager.loadRecordedContactNumbers();
        if (missedFriendList != null && missedFriendList.size() > 0) {
            friendRequestLayout.setVisibility(View.GONE);
            keypadBottomLayout.setVisibility(View.GONE);
            friendRequestMsgLayout.setVisibility(View.VISIBLE);
            showMissedListView(missedFriendList);
        } else {
            friendRequestLayout.setVisibility(View.GONE);
            keypadBottomLayout.setVisibility(View.GONE);
            friendRequestMsgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The mode and listType parameters shadow the fields, so the adapter gets the values passed
     * in, which the handler takes from the fields anyway. Unlike showCurrentHistoryList, this also
     * resets isVoipDial, the edit label and the clean-button background.
     */
    public final void showHistoryListWithCounts(int privatePhoneSize, int friendListSize, String timezone, int mode, int listType) {
        noRecordLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        isVoipDial = false;
        editButtonText.setText(Strings.call_tab_normal_edit);
        cleanButtonText.setBackgroundDrawable(getResources().getDrawable(Drawables.call_screen_clean_button_bg));
        setListVisible(true);
        if (listType == 0) {
            historyAdapter.setData(allHistoryItems, mode, listType);
            updateEmptyView(allHistoryItems);
        } else {
            historyAdapter.setData(missedHistoryItems, mode, listType);
            updateEmptyView(missedHistoryItems);
        }
    }

    /**
     * Shows whichever list listType selects with the current listMode. An empty list is handled by
     * updateEmptyView, not by switching to the no-record view.
     */
    public final void showCurrentHistoryList() {
        noRecordLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        setListVisible(true);
        if (listType == 0) {
            historyAdapter.setData(allHistoryItems, listMode, listType);
            updateEmptyView(allHistoryItems);
        } else {
            historyAdapter.setData(missedHistoryItems, listMode, listType);
            updateEmptyView(missedHistoryItems);
        }
    }

    /**
     * true shows the history list and hides the friend list and empty text; false swaps them. The
     * edit layout is hidden either way, and updateEmptyView shows it again afterwards when the
     * list has rows.
     */
    public final void setListVisible(boolean hasData) {
        if (hasData) {
            historyListView.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            emptyListText.setVisibility(View.GONE);
            friendListView.setVisibility(View.GONE);
        } else {
            historyListView.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            emptyListText.setVisibility(View.VISIBLE);
            friendListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switching to the no-record view also refreshes the friend-request area inside it.
     */
    public final void showNoRecordView() {
        historyLayout.setVisibility(View.GONE);
        noRecordLayout.setVisibility(View.VISIBLE);
        updateFriendRequestView();
    }

    /**
     * requestPermissions returns false while permissions are still missing. onGranted then calls
     * this method again with the same arguments, so the code after the check runs only once
     * permissions are held. From Android 13 onward only the microphone is requested; older
     * versions also ask for external storage.
     */
    public final void showCallOptions(HistoryBean history, boolean isVoice) {
        boolean isAndroid13OrLater = PermissionManager.isAndroid13OrLater();
        String[] permissions = null;
        if (isAndroid13OrLater) {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        } else {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        if (!requestPermissions("CallHistoryManagerActivityUnuseableDlg", "microphone", true, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                showCallOptions(history, isVoice);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean isForeverDenied) {

            }
        })) {
            return;
        }
        // The message names the destination with its display name and national format when
        // CallPlanDao knows it as one of the user's phones, and falls back to the raw number
        // otherwise.
        String dstNumber = history.phoneNumber;
        // check my currently selected phone number is null
        PhoneBean dstPhone = CallPlanDao.getPhoneBean(userId, dstNumber);
        String messageText = null;
        if (dstPhone != null) {
            String formatDstNumber = dstPhone.displayName + dstPhone.formatNationalNumber();
            messageText = getString(Strings.call_history_who_have_buy_number, formatDstNumber);
        } else {
            messageText = getString(Strings.call_history_who_have_buy_number, dstNumber);
        }
        // sorted phone numbers
        ArrayList<PhoneBean> sortedPhones = CallPlanDao.getPhoneList(userId, "query_min", true);
        // The remaining phones are the user's other numbers. They are filtered to the
        // destination's country code only when the destination is a known phone.
        sortedPhones.remove(dstPhone);
        if (dstPhone != null) {
            sortedPhones = PhoneNumberUtil.filterByCountryCode(dstPhone.countryCode, sortedPhones);
        }
        // count stays 0 for non-voice calls, so those always get the buy-number dialog. For a
        // voice call, 0 remaining phones gives the buy-only dialog, 1 phone calls directly from
        // it, and 2 or more open the picker, whose result comes back as REQUEST_SELECT_NUMBER.
        int count = 0;
        if (isVoice) {
            count = sortedPhones.size();
        }
        if (count == 0) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(Strings.tip);
            dialog.showMessageText(messageText);
            dialog.setConfirmButton(Strings.have_private_number_title_text, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBuyPhoneNumber();
                }
            });
            dialog.setCancelButton(Strings.button_cancel, null);
            dialog.show();
        } else {
            PromptDialog dialog = new PromptDialog(this);
            dialog.setTitle(Strings.tip);
            dialog.setMessageText(messageText);
            dialog.setPositiveButton(Strings.have_private_number_title_text, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBuyPhoneNumber();
                }
            });
            if (isVoice) {
                // Copied into a final local so the anonymous listener can read the filtered list
                // chosen above.
                final ArrayList<PhoneBean> phoneList = sortedPhones;
                dialog.setNegativeButton(Strings.call_plan_use_existing_private_number, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // intent to use page
                        if (phoneList.size() == 1) {
                            Intent intent = new Intent();
                            intent.setClass(CallHistoryManagerActivity.this, PrivateCallActivity.class);
                            intent.putExtra("phoneNumber", history.countryCodeText);
                            intent.putExtra("targetCountryCode", String.valueOf(history.areaCodeValue));
                            intent.putExtra("localNumber", phoneList.get(0).phoneNumber);
                            intent.putExtra("localCountryCode", String.valueOf(phoneList.get(0).countryCode));
                            startActivity(intent);
                        } else {
                            Intent chooseIntent = new Intent();
                            chooseIntent.setClass(CallHistoryManagerActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                            chooseIntent.putExtra("title", "query_min");
                            chooseIntent.putParcelableArrayListExtra("phone_list", phoneList);
                            chooseIntent.putExtra("extra_dest_type", 2);
                            chooseIntent.putExtra("extra_dest_phone_number", history.countryCodeText);
                            chooseIntent.putExtra("historyBean", history);
                            startActivityForResult(chooseIntent, REQUEST_SELECT_NUMBER);
                        }
                    }
                });
            }
            dialog.setNeutralButton(Strings.call_cancel, null);
            dialog.show();
        }
    }

    /**
     * The callback gets this activity. onResume attaches the handler to it and registers it with
     * Jucore; onPause unregisters it.
     */
    public final void initClientInstance() {
        jucore = Jucore.getInstance();
        clientInst = jucore.getClientInstance();
        clientInstCallback = new MyClientInstCallback(CallHistoryManagerActivity.this);
    }

    /**
     * The adapter is replaced on every call, but the footer is inflated only while the list has
     * none, so repeated calls do not stack footers. Every footer button routes to this activity's
     * onClick.
     */
    public final void showMissedListView(ArrayList<Friend> requestFriends) {
        accountIdText = (TextView) findViewById(Ids.guide_accountId_tv);
        if (accountInfo != null) {
            accountIdText.setText(getString(Strings.manage_phone_number_number) + accountInfo.publicUserId);
        }
        requestListView = (ListView) findViewById(Ids.guide_friend_request_listView);
        ItemListAdapter adapter = new ItemListAdapter(requestFriends, CallHistoryManagerActivity.this);
        requestListView.setAdapter(adapter);
        requestListView.setDivider(null);
        if (requestListView.getFooterViewsCount() == 0) {
            requestFooterView = getLayoutInflater().inflate(Layouts.guide_friend_request_listview_footer, null);
            requestFooterView.findViewById(Ids.add_friend_by_invitation).setOnClickListener(CallHistoryManagerActivity.this);
            requestFooterView.findViewById(Ids.guide_add_private_number).setOnClickListener(CallHistoryManagerActivity.this);
            requestFooterView.findViewById(Ids.clear_list_text).setOnClickListener(CallHistoryManagerActivity.this);
            requestFooterView.findViewById(Ids.guide_account_id_copy_btn).setOnClickListener(CallHistoryManagerActivity.this);
            requestFooterView.findViewById(Ids.private_call_buy_number_btn).setOnClickListener(CallHistoryManagerActivity.this);
            requestFooterView.findViewById(Ids.private_history_no_private_layout).setOnClickListener(CallHistoryManagerActivity.this);
            requestFooterView.findViewById(Ids.call_no_friend_add_friend_layout).setOnClickListener(CallHistoryManagerActivity.this);
            requestListView.addFooterView(requestFooterView);
        }
    }

    /**
     * Stores the pair of animation resource values through ListScrollState.saveScroll; the
     * activity reference passed in does not change what is saved.
     */
    public final void trackCallEvent(int valueIncludeAd, int valuePlus) {
        new Object() {
            public void applyScroll(Activity screen, int paramIncludeAd, int paramPlus) {
                if (screen != null){
                    ListScrollState.saveScroll(paramIncludeAd, paramPlus);
                }else {
                    ListScrollState.saveScroll(paramIncludeAd, paramPlus);
                }
            }
        }.applyScroll(this, valueIncludeAd, valuePlus);
    }

    /**
     * Maps the value from getHistoryMode: 1 hides the banner and clears the latch, 2 shows
     * "connecting" with a spinner, and 3 shows "no network" and the sync alert. Any other value
     * changes nothing in that first block.
     */
    public final void updateCallStatus(int status) {
        if (status == 1) {
            connectStatusLayout.setVisibility(View.GONE);
            dismissAlertDialog();
            telviVexManager.isLoadingContacts = false;
        } else if (status == 2) {
            connectStatusLayout.setVisibility(View.VISIBLE);
            connectStatusProgress.setVisibility(View.VISIBLE);
            connectStatusText.setText(Strings.connecting);
            dismissAlertDialog();
        } else if (status == 3) {
            connectStatusLayout.setVisibility(View.VISIBLE);
            connectStatusProgress.setVisibility(View.GONE);
            connectStatusText.setText(Strings.have_no_net);
            showAlertDialog();
            telviVexManager.isLoadingContacts = true;
        }

        // This check runs after the status block and wins over it: a deactivated profile or an
        // idle session always hides the banner and the alert, even after status 3 showed them.
        if (telviVexManager.getMyProfile().readHasDeactivate(this)
                || telviVexManager.isIdle) {
            connectStatusLayout.setVisibility(View.GONE);
            dismissAlertDialog();
        }
    }

    /**
     * The tab buttons and the field are updated before the message is posted, because the handler
     * picks the list from listType when it runs.
     */
    public final void switchToAllTab() {
        if (listType == 0) {
            // already showing all list, do nothing
            return;
        }
        updateTabButtons(0);
        listType = 0;
        handler.sendEmptyMessage(MSG_SHOW_ALL);
    }

    /**
     * Rebuilds both lists in place so the adapter keeps the same list references. Each record
     * becomes a SortedEntry whose sortKey is its time in milliseconds as a String, and the later
     * Collections.sort relies on SortedEntry's own comparison.
     */
    public final void buildHistoryLists(FriendHistory privatePhoneList, CallRecordList viopLogs, LinkedList<CallRecord> privateSmsLogs) {
        if (allHistoryItems != null
                && allHistoryItems.size() > 0) {
            allHistoryItems.clear();
        }
        if (missedHistoryItems != null
                && missedHistoryItems.size() > 0) {
            missedHistoryItems.clear();
        }

        // Every private-history friend goes into the all list. Only the friends in recentFriends
        // also get an entry in the missed list.
        if (privatePhoneList != null) {
            for (Object friendObj : privatePhoneList) {
                Friend friend = (Friend) friendObj;
                long priority = friend.historyBean.endTime;
                SortedEntry entry = new SortedEntry();
                entry.order = 2;
                entry.payload = friend;
                entry.sortKey = String.valueOf(priority);
                allHistoryItems.add(entry);
            }
            if (privatePhoneList.recentFriends != null && !privatePhoneList.recentFriends.isEmpty()) {
                for (Object friend : privatePhoneList.recentFriends) {
                    long priority = ((Friend) friend).historyBean.endTime;
                    SortedEntry entry = new SortedEntry();
                    entry.order = 2;
                    entry.payload = friend;
                    entry.sortKey = String.valueOf(priority);
                    missedHistoryItems.add(entry);
                }
            }
        }
        if (viopLogs != null) {
            for (Object voipObj : viopLogs) {
                CallRecord voip = (CallRecord) voipObj;
                try {
                    // The time text is parsed in the device's default time zone. A record whose
                    // text fails to parse is logged and skipped, and the rest of the list is still
                    // built.
                    SimpleDateFormat records = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String timeStr = voip.timeText;
                    long voipPriority = records.parse(timeStr).getTime();
                    SortedEntry entry = new SortedEntry();
                    entry.order = 1;
                    entry.payload = voip;
                    entry.sortKey = voipPriority + "";
                    allHistoryItems.add(entry);
                    StringHelper.isEmpty(voip.callStatus);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // The private SMS logs are read only when the VoIP list is non-null, and they feed
            // only the missed list.
            if (privateSmsLogs != null && !privateSmsLogs.isEmpty()) {
                for (CallRecord voip : privateSmsLogs) {
                    try {
                        SimpleDateFormat records = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String timeStr = voip.timeText;
                        long voipPriority = records.parse(timeStr).getTime();
                        SortedEntry entry = new SortedEntry();
                        entry.order = 1;
                        entry.payload = voip;
                        entry.sortKey = voipPriority + "";
                        int callType = voip.callType;
                        String status = voip.callStatus;
                        status = StringHelper.isEmpty(status) ? "" : status;
                        // An entry counts as missed only for callType 1 or 4 with a status of
                        // exactly "Declined" or "missed" (case-sensitive). For example, type 4
                        // with "missed" is added, type 1 with "Missed" is not, and type 2 is never
                        // added. An empty status is turned into "" so equals is never called on
                        // null.
                        if (callType == 1 || callType == 4) {
                            if (status.equals("Declined") || status.equals("missed")) {
                                missedHistoryItems.add(entry);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Turning on the back callback makes the back key leave select mode (through handleBackPress)
     * instead of leaving the screen. Calling this while already in select mode does nothing.
     */
    public final void enterSelectMode() {
        if (listMode == 0) {
            listMode = 1;
            if (enableCallback != null) {
                enableCallback.setEnabled(true);
            }
            handler.sendEmptyMessage(MSG_ENTER_EDIT);
        }
    }

    /**
     * The reverse of enterSelectMode. It is also reached from updateEmptyView, the clear messages,
     * the tab-switch broadcast and the dialer, and it does nothing when select mode is already
     * off.
     */
    public final void exitSelectMode() {
        if (listMode == 1) {
            listMode = 0;
            if (enableCallback != null) {
                enableCallback.setEnabled(false);
            }
            handler.sendEmptyMessage(MSG_EXIT_EDIT);
        }
    }

    public final void switchToMissedTab() {
        if (listType == 1) {
            return;
        }
        updateTabButtons(1);
        listType = 1;
        handler.sendEmptyMessage(MSG_SHOW_MISSED);
    }

    /**
     * 0 highlights "all" and 1 highlights "missed". Any other value leaves both buttons as they
     * are.
     */
    public final void updateTabButtons(int tab) {
        int red = getResources().getColor(Colors.red);
        int gray = getResources().getColor(Colors.gray);
        if (tab == 0) {
            allButton.setBackgroundResource(Drawables.trans_btn_left_3dp_selected);
            allButton.setTextColor(red);
            missedButton.setBackgroundResource(Drawables.trans_btn_right_3dp_unselect);
            missedButton.setTextColor(gray);
            return;
        } else if (tab == 1) {
            allButton.setBackgroundResource(Drawables.trans_btn_left_3dp_unselect);
            allButton.setTextColor(gray);
            missedButton.setBackgroundResource(Drawables.trans_btn_right_3dp_selected);
            missedButton.setTextColor(red);
        }
    }

    public final void onRefreshComplete() {

    }

    /**
     * An empty list hides the edit layout and forces select mode off, so the screen cannot stay in
     * delete mode with nothing to delete.
     */
    public final void updateEmptyView(List list) {
        if (list.isEmpty()) {
            editLayout.setVisibility(View.GONE);
            exitSelectMode();
        } else {
            editLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tab 0 wipes both stores for the user in one call each. Tab 1 deletes each missed entry one
     * by one through deleteHistoryItem, so only those records are removed from storage.
     */
    public final void clearHistory(int tabType) {
        if (tabType == 0) {
            PrivateHistoryTable.deleteHistoryByUser(userId);
            callLogList.deleteAllCalls(this);
            handler.sendEmptyMessage(MSG_CLEARED_ALL);
        } else if (tabType == 1) {
            // The loop only reads missedHistoryItems; deleteHistoryItem changes friendList and the
            // call log list, not this list, so iterating here stays valid.
            for (Object obj : missedHistoryItems) {
                SortedEntry entry = (SortedEntry) obj;
                deleteHistoryItem(entry, userId);
            }
            handler.sendEmptyMessage(MSG_CLEARED_MISSED);
        }
    }

    /**
     * The tab is fixed when the dialog is built. The loading dialog shown on confirm is dismissed
     * by the MSG_CLEARED_ALL or MSG_CLEARED_MISSED handler.
     */
    public final void confirmClearHistory(final int tabType) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(Strings.tip);
        dialog.showMessageText(getString(Strings.history_clear_all_confirm));
        dialog.setConfirmButton(Strings.history_clear_all, new OnClickListener() {
            @Override
            public void onClick(View v) {
                CMTracer.info(TAG, " clear history : mode = " + tabType);
                showLoadingDialog();
                clearHistory(tabType);
            }
        });
        dialog.setCancelButton(Strings.cancel1, null);
        dialog.show();
    }

    /**
     * Uses the same permission gate as showCallOptions and calls itself again from onGranted with
     * the same view. The view's tag must be a SortedEntry; a null tag ends the call silently.
     */
    public final void handleCallClick(final View view) {
        boolean isAndroid13OrLater = PermissionManager.isAndroid13OrLater();
        String[] permissions = null;
        if (isAndroid13OrLater) {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        } else {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        if (!requestPermissions("CallHistoryManagerActivityClickCall", "microphone", true, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                handleCallClick(view);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean isForeverDenied) {

            }
        })) {
            return;
        }
        SortedEntry entry = (SortedEntry) view.getTag();
        if (entry == null) {
            return;
        }
        // Every call path below needs the session to report isIdle; otherwise only the
        // network-failure alert is shown.
        if (telviVexManager.isIdle == false) {
            // 判断是否是待机状态
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(Strings.alert);
            dialog.showMessage(Strings.failed_to_open_keypad_for_network_connect_failure);
            dialog.setExtraButton(Strings.button_ok, null);
            dialog.show();
            return;
        }
        // Order 1 entries hold a CallRecord. The friend is looked up by friendId among the owned
        // friends, and an unknown id returns without any message.
        if (entry.order == 1) {
            // voip call log
            long friendId = ((CallRecord) entry.payload).friendId;
            Friend friend = telviVexManager.getOwnedFriends().findByKid(friendId);
            if (friend == null) {
                return;
            }
            telviVexManager.getImageCache().needRefresh = true;
            // start voip call
            PhoneSmsUtil.startVoipCall(CallHistoryManagerActivity.this, friend, friend.getName());
        } else if (entry.order == 2) {
            // private history
            HistoryBean history = ((Friend) entry.payload).historyBean;
            // With no "query_min" plan for the history's number, the call goes to showCallOptions,
            // which offers to buy a number or to use another one.
            if (CallPlanDao.hasPlanFor(userId, history.phoneNumber, "query_min") == false) {
                showCallOptions(history, true);
                return;
            }
            // For a special country code the call is refused with a toast unless the secondary
            // area code equals the target's area code value.
            if (PhoneNumberUtil.isSpecialCountryCode(history.secondaryAreaCode)) {      // 判断区号
                if (history.secondaryAreaCode != history.areaCodeValue) {
                    ToastUtil.showToast(this, this.getResources().getString(Strings.private_history_not_user));
                    return;
                }
            }
            // current selected phone can use to use_to_call?
            String dstNumber = history.phoneNumber;
            PhoneBean dstPhone = CallPlanDao.getPhoneBean(userId, dstNumber);
            // When canUseService approves, the user picks a number from all their "query_min"
            // phones and the choice returns as REQUEST_SELECT_NUMBER. Otherwise the call starts at
            // once using the history's own phone number and secondary area code as the local side.
            if (ServicePermissionChecker.canUseService(privatePhoneCount, dstPhone, "use_to_call")) {
                Intent chooseIntent = new Intent();
                chooseIntent.setClass(CallHistoryManagerActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                chooseIntent.putExtra("title", "query_min");
                chooseIntent.putParcelableArrayListExtra("phone_list", CallPlanDao.getPhoneList(userId, "query_min", true));
                chooseIntent.putExtra("historyBean", history);
                chooseIntent.putExtra("extra_dest_type", 2);
                chooseIntent.putExtra("extra_dest_phone_number", history.countryCodeText);
                startActivityForResult(chooseIntent, REQUEST_SELECT_NUMBER);
            } else {
                Intent intent = new Intent(this, PrivateCallActivity.class);
                intent.putExtra("phoneNumber", history.countryCodeText);
                intent.putExtra("targetCountryCode", String.valueOf(history.areaCodeValue));
                intent.putExtra("localNumber", history.phoneNumber);
                intent.putExtra("localCountryCode", String.valueOf(history.secondaryAreaCode));
                startActivity(intent);
            }
        }
    }

    /**
     * Removes the stored record behind an entry but not the entry in the in-memory lists;
     * onMenuItemClick removes that itself. A null entry does nothing.
     */
    public final void deleteHistoryItem(SortedEntry entry, String userid) {
        if (entry == null) {
            return;
        }
        if (entry.order == 1) {
            CallRecord call = (CallRecord) entry.payload;
            int isRead = call.isRead;
            // isRead decides which removal runs: 1 removes by friend id, 0 removes by message id
            // and phone number, and any other value removes nothing.
            if (isRead == 1) {
                callLogList.removeByFriend(call.friendId, CallHistoryManagerActivity.this);
            } else if (isRead == 0) {
                callLogList.removeByFriendNumber(call.msgId, call.phoneNumber, CallHistoryManagerActivity.this);
            }
        } else if (entry.order == 2) {
            // Order 2 entries are removed from the private history table by their country-code
            // text and from friendList. friendList is set by loadHistoryData, so a reload must
            // have run before this branch.
            Friend friend = (Friend) entry.payload;
            PrivateHistoryTable.deleteHistoryByFriend(userid, friend.historyBean.countryCodeText);
            friendList.removeFriend(friend, this);
        }
    }

    public final void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing() && !CallHistoryManagerActivity.this.isFinishing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Used by the info button and the row layout in the adapter. It differs from
     * onHistoryItemClick in that order 1 opens the friend's details page, and hidden friends open
     * their contact page instead of the history page.
     */
    public final void openHistoryDetail(SortedEntry entry) {
        if (entry == null) {
            return;
        }
        if (entry.order == 1) {
            // voip call log
            long id = ((CallRecord) entry.payload).friendId;
            openFriendDetails(telviVexManager.getOwnedFriends().findByKid(id));
        } else if (entry.order == 2) {
            // private history
            Friend friend = (Friend) entry.payload;
            // Hidden friends open the private contact page using contactsId; visible ones open the
            // history page for a result.
            if (friend.isHidden) {
                openContactDetail(friend);
            } else {
                openHistoryPage(friend.historyBean);
            }
        }
    }

    /**
     * Used by the list's own item click (outside select mode): order 1 opens the VoIP log and
     * order 2 opens the history page. Both return as REQUEST_HISTORY_DETAIL.
     */
    public final void onHistoryItemClick(SortedEntry entry) {
        if (entry == null) {
            return;
        }
        if (entry.order == 1) {
            openVoipLog((CallRecord) entry.payload);
        } else if (entry.order == 2) {
            openHistoryPage(((Friend) entry.payload).historyBean);
        }
    }

    /**
     * applyDimension multiplies dp by the display density and the cast truncates. For example, 90
     * dp at density 2.625 gives 236.25, which becomes 236 pixels.
     */
    public final int dpToPx(int dp) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }

    /**
     * synchronized covers only posting the task. loadHistoryData itself runs later on the
     * handler's thread and hands its counts back through a handler message.
     */
    public final synchronized void refreshHistoryInBackground() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    loadHistoryData();
                    onRefreshComplete();
                } catch (Exception e) {
                    CMTracer.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts at 3 and changes only when isPaused is true: isIdle then gives 1, and a userStatus of
     * 1, 2 or 3 gives 2. For example, isPaused true, isIdle false and userStatus 2 give 2
     * ("connecting"), while isPaused false always gives 3.
     */
    public final int getHistoryMode() {
        int mode = 3;
        boolean isTelviVexServerOnline = telviVexManager.isPaused;
        boolean isPrivatrNumberStateIdle = telviVexManager.isIdle;
        if (isTelviVexServerOnline) {
            if (isPrivatrNumberStateIdle) {
                mode = 1;
            } else if (!isPrivatrNumberStateIdle) {
                int currentStatus = telviVexManager.userStatus;
                if (currentStatus == 1
                        || currentStatus == 3
                        || currentStatus == 2) {
                    mode = 2;
                }
            }
        }
        return mode;
    }

    /**
     * Called on the UI thread (receivers, handler, results, and the task posted by
     * refreshHistoryInBackground). It rebuilds both lists in place, sorts them, then posts
     * MSG_HISTORY_LOADED.
     */
    public final void loadHistoryData() {
        // The existing collections are emptied in place before new data is read. The new
        // friendList object replaces the old one, and callLogList is handed on as the VoIP source
        // after loadCallHistory.
        if (friendList != null
                && friendList.size() > 0) {
            friendList.clear();
        }
        if (callLogList != null
                && callLogList.size() > 0) {
            callLogList.clear();
        }
        // Contacts are refreshed first so getHistoryFriends and getOwnedFriends below see the
        // current data.
        telviVexManager.refreshContacts();
        friendList = telviVexManager.getHistoryFriends(true);
        LinkedList<CallRecord> privateSmsLogs = callLogList.loadCallHistory(CallHistoryManagerActivity.this);
        buildHistoryLists(friendList, callLogList, privateSmsLogs);
        // Sorting happens after both lists are fully built and before the handler message, so the
        // adapter always receives sorted lists.
        Collections.sort(allHistoryItems);
        Collections.sort(missedHistoryItems);
        int privatePhoneSize = CallPlanDao.getPhoneCount(userId);
        int friendSize = telviVexManager.getOwnedFriends().size();
        String timezone = PhoneSmsUtil.getDomainName(this);
        // arg1 carries the private phone count and arg2 carries the owned friend count. The
        // handler copies arg1 into privatePhoneCount, which dialTelviVex and handleCallClick
        // read.
        Message message = handler.obtainMessage();
        message.what = MSG_HISTORY_LOADED;
        message.arg1 = privatePhoneSize;
        message.arg2 = friendSize;
        message.obj = timezone;
        handler.sendMessage(message);
    }

    public final void openAddFriendGuide() {
        Intent intent = new Intent();
        intent.setClass(CallHistoryManagerActivity.this, GuidePageAddCysaNoFriendActivity.class);
        startActivityForResult(intent, REQUEST_ADD_FRIEND_GUIDE);
        trackCallEvent(Anims.dial_enter, Anims.dial_exit);
    }

    public final void openBuyPhoneNumber() {
        Intent buyTelviVexIntent = new Intent();
        buyTelviVexIntent.setClass(CallHistoryManagerActivity.this, PrivateGetAPhoneNumberActivity.class);
        startActivity(buyTelviVexIntent);
    }

    public final void chooseVoipFriend() {
        Intent intent = new Intent(this, ChooseVoipDialFriendActivity.class);
        startActivityForResult(intent, REQUEST_CHOOSE_FRIEND);
    }

    /**
     * The intent is created either way, but the activity starts only for a non-null friend. This
     * is how openHistoryDetail handles a friend id that findByKid cannot resolve.
     */
    public final void openFriendDetails(Friend friend) {
        Intent intent = new Intent(CallHistoryManagerActivity.this, FriendDetailsActivity.class);
        if (friend != null) {
            intent.putExtra("friendUserId", friend.userId);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CHOOSE_FRIEND has no result handling. The detail and add-friend results reload
        // history only on RESULT_OK.
        switch (requestCode) {
            case REQUEST_SELECT_NUMBER:
                // use spare private number to call
                if (Activity.RESULT_OK == resultCode && data != null) {
                    // The picker returns the chosen phone and the HistoryBean that handleCallClick
                    // or showCallOptions put into its intent. If either one is missing, no call
                    // starts.
                    PhoneBean phone = data.getParcelableExtra("phone_item");
                    HistoryBean history = data.getParcelableExtra("historyBean");
                    if (phone != null && history != null) {
                        Intent intent = new Intent(CallHistoryManagerActivity.this, PrivateCallActivity.class);
                        intent.putExtra("phoneNumber", history.countryCodeText);
                        intent.putExtra("targetCountryCode", String.valueOf(history.areaCodeValue));
                        intent.putExtra("localNumber", phone.phoneNumber);
                        intent.putExtra("localCountryCode", String.valueOf(phone.countryCode));
                        startActivity(intent);
                    }
                }
                break;

            case REQUEST_HISTORY_DETAIL:
                if (Activity.RESULT_OK == resultCode) {
                    this.loadHistoryData();
                }
                break;
            case REQUEST_CHOOSE_FRIEND:
                break;
            case REQUEST_ADD_FRIEND_GUIDE:
                // refresh friend list
                if (Activity.RESULT_OK == resultCode) {
                    this.loadHistoryData();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clearing applies to the current tab, and the edit controls toggle listMode between 0 and
        // 1.
        if (id == Ids.clear_list_text
                || id == Ids.call_no_recent_call_layout) {
            confirmClearHistory(listType);
        } else if (id == Ids.call_screen_edit_button_tv
                || id == Ids.call_no_recent_call_list_empty_layout) {
            if (listMode == 1) {
                exitSelectMode();
            } else if (listMode == 0) {
                enterSelectMode();
            }
        } else if (id == Ids.call_all_text) {
            switchToAllTab();
        } else if (id == Ids.call_MISSED_text) {
            switchToMissedTab();
        } else if (id == Ids.footer_dialer_layout) {
            // Presses on the dialer within 1000 ms of the last one are ignored.
            if (!ClickGuard.isFastClickOnButton(1000L, id)) {
                if (isVoipDial) {
                    chooseVoipFriend();
                } else {
                    dialTelviVex();
                    // Select mode is left 500 ms after the dial screen is started, through the
                    // view's message queue.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitSelectMode();
                        }
                    }, 500);
                }
            }
        } else if (id == Ids.private_history_no_private_layout) {
            openAddFriendGuide();
        } else if (id == Ids.private_call_buy_number_btn) {
            BriveToNotifier.logEvent("ppnBuy_from_call_gp");
            openBuyPhoneNumber();
        } else if (id == Ids.guide_account_id_copy_btn) {
            MessageDialog copyDialog = new MessageDialog(this);
            copyDialog.setTitle(Strings.copy_account_id);
            copyDialog.showMessage(Strings.copy_account_id_message);
            copyDialog.setExtraButton(Strings.comm_got_it, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accountInfo != null) {
                        ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        cb.setText("" + accountInfo.publicUserId);
                    }
                }
            });
            copyDialog.show();
        } else if (id == Ids.add_friend_by_invitation) {
            Intent intent = new Intent();
            intent.setClass(CallHistoryManagerActivity.this, GuidePageAddCysaNoFriendActivity.class);
            startActivity(intent);
        } else if (id == Ids.guide_add_private_number) {
            // The number manager opens when the user is a call-plan user, or when no phone call is
            // in progress.
            if (CallPlanDao.isCallPlanUser(String.valueOf(AppSession.getInstance().getCurrentUserId()))
                    || !PhoneUtils.isInCall(CallHistoryManagerActivity.this)) {
                Intent goPrivateNumManager = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                startActivity(goPrivateNumManager);
            }
        } else if (id == Ids.call_no_friend_add_friend_layout) {
            Intent intent = new Intent(this, AddFriendActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle onCreate) {
        super.onCreate(onCreate);
        // The back callback is created before the layout and starts disabled, because listMode is
        // 0 here. Only enterSelectMode turns it on.
        enableCallback = this.addBackCallback(() -> {
            handleBackPress();
        });
        enableCallback.setEnabled(listMode == 1);
        setContentView(Layouts.activity_call_main_history);
        findViews();
        initData();
        bindListeners();
        // The static flag stays true from here until onDestroy sets it back to false.
        AppSession.isCallHistoryShown = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // historyUpdateReceiver was registered once per action in bindListeners; one
        // unregisterReceiver call removes all of those filters.
        if (historyUpdateReceiver != null) {
            this.unregisterReceiver(historyUpdateReceiver);
        }
        if (historyAdapter != null) {
            historyAdapter.releaseLoader();
        }
        AppSession.isCallHistoryShown = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row taps are ignored in select mode. The swipe menu and the buttons inside rows still go
        // through their own listeners.
        if (listMode == 1) {
            return;
        }
        // A tap on the footer row gives a null item, which onHistoryItemClick ignores.
        SortedEntry entry = (SortedEntry) parent.getItemAtPosition(position);
        onHistoryItemClick(entry);
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index) {
            case 0:
                SortedEntry entry = null;
                // delete
                if (listType == 0) {
                    // position indexes the current tab's list directly, which assumes the list
                    // view has no header rows. The entry is also removed from the other list,
                    // which works only where SortedEntry's equality matches the separate object
                    // stored there. A listType other than 0 or 1 leaves entry null, and
                    // deleteHistoryItem then does nothing.
                    entry = (SortedEntry) allHistoryItems.get(position);
                    allHistoryItems.remove(entry);
                    missedHistoryItems.remove(entry);
                } else if (listType == 1) {
                    entry = (SortedEntry) missedHistoryItems.get(position);
                    missedHistoryItems.remove(entry);
                    allHistoryItems.remove(entry);
                }
                deleteHistoryItem(entry, userId);
                sendHistoryUpdateBroadcast();
                // When the all list becomes empty, a full reload runs so the handler can switch to
                // the no-record view. Otherwise only the current tab is refreshed from memory.
                if (allHistoryItems.isEmpty()) {
                    loadHistoryData();
                } else {
                    handler.sendEmptyMessage(MSG_REFRESH_TAB);
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        // Runs only when scrolling stops and the last position is on screen. getCount includes the
        // footer while it is attached, so at that point the last child can be the footer itself.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            int lastIndex = listView.getLastVisiblePosition();
            int lastShowIndex = listView.getCount() - 1;
            if (lastIndex == lastShowIndex) {
                // show the footer only while the last item sits above the dialer
                View lastView = listView.getChildAt(listView.getChildCount() - 1);
                if (lastView != null) {
                    int[] location = new int[2];
                    lastView.getLocationOnScreen(location);
                    int lastShowTop = location[1];
                    location = new int[2];
                    dialerLayout.getLocationOnScreen(location);
                    int footerTop = location[1];
                    // Screen y positions are compared: if the last child's top is at or above the
                    // dialer's top (for example 1500 against 1600), the footer is added if missing
                    // and the list jumps to the end; otherwise the footer is removed.
                    if (lastShowTop <= footerTop) {
                        if (footerAdded == false) {
                            historyListView.addFooterView(footerContainer);
                            historyListView.setSelection(listView.getCount());
                            footerAdded = true;
                        }
                    } else {
                        historyListView.removeFooterView(footerContainer);
                        footerAdded = false;
                    }
                }
            }
        }
    }

    @Override
    public void onSwipeEnd(int position) {
    }

    @Override
    public void onSwipeStart(int position) {
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here.
            unregisterReceiver(agreeRequestReceiver);
        } catch (IllegalArgumentException e) {
        }
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerAgreeReceiver();
        checkNoRecordView();
        refreshHistoryInBackground();
        // The handler is attached to the callback before the callback is registered, so client
        // events arrive as handler messages.
        clientInstCallback.registHandler(handler);
        jucore.registInstCallback(clientInstCallback);
        connectStatusLayout.setVisibility(View.GONE);
        // The banner is hidden now, and MSG_CHECK_CONNECTION re-evaluates it after 5000 ms through
        // getHistoryMode.
        handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 5000);
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the fast-click timing so a press after returning to the screen is not treated as
        // a double press.
        ClickGuard.reset();
    }

    public final void openContactDetail(Friend friend) {
        if (friend == null) {
            return;
        }
        Intent intent = new Intent(this, PrivateContactDetailActivity.class);
        intent.putExtra("from_friend_activity", false);
        intent.putExtra("contacts_id", friend.contactsId);
        intent.putExtra("contacts_from", true);
        startActivity(intent);
    }

    /**
     * Requires the session to be idle. With private phones, one is chosen by selectPhoneByQuery;
     * if that returns null, nothing opens. With no private phones, the keypad opens in its guide
     * mode.
     */
    public final void dialTelviVex() {
        if (telviVexManager.isIdle) {
            // Check account for private number.
            if (privatePhoneCount > 0) {
                // Choose a number to call from.
                PhoneBean phoneNumber = PhoneUtils.selectPhoneByQuery(this, "query_min", 1, "", "CallHistoryManagerActivity");
                if (phoneNumber != null) {
                    // Check has service to make call.
                    if (ServicePermissionChecker.canUseService(privatePhoneCount, phoneNumber, "use_to_call")) {
                        // Unlike handleCallClick, this picker is given only the selected phone,
                        // destination type 1 and an empty destination number, and it is started
                        // without a result.
                        Intent intent = new Intent(this, PrivatePhoneNumberSelectToUseActivity.class);
                        intent.putExtra("title", "query_min");
                        intent.putExtra("extra_dest_type", 1);
                        ArrayList<PhoneBean> phones = new ArrayList<>();
                        phones.add(phoneNumber);
                        intent.putParcelableArrayListExtra("phone_list", phones);
                        intent.putExtra("extra_dest_phone_number", "");
                        intent.putExtra("from", "CallHistoryManagerActivity");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, PrivateDialActivity.class);
                        intent.putExtra("localPhoneNumber", phoneNumber.phoneNumber);
                        startActivity(intent);
                        trackCallEvent(Anims.dial_enter, Anims.dial_exit);
                    }
                }
            } else {
                // The activityType extra asks the keypad to open in its add-number guide mode.
                Intent intent = new Intent(this, PrivateDialActivity.class);
                intent.putExtra("activityType", "AddTelviVexGuideActivity");
                startActivity(intent);
                trackCallEvent(Anims.dial_enter, Anims.dial_exit);
            }
        } else {
            MessageDialog dialog = new MessageDialog(CallHistoryManagerActivity.this);
            dialog.setTitle(Strings.alert);
            dialog.showMessage(Strings.failed_to_open_keypad_for_network_connect_failure);
            dialog.setExtraButton(Strings.button_ok, null);
            dialog.show();
        }
    }

    public final void openHistoryPage(HistoryBean history) {
        if (history == null) {
            return;
        }
        Intent open = new Intent(CallHistoryManagerActivity.this, PrivateHistoryActivity.class);
        open.putExtra("history", history);
        startActivityForResult(open, REQUEST_HISTORY_DETAIL);
    }

    /**
     * isHidden is derived from isRead, so a record with isRead 0 opens as hidden.
     */
    public final void openVoipLog(CallRecord call) {
        Intent intent = new Intent(CallHistoryManagerActivity.this, FriendVoipLogActivity.class);
        intent.putExtra("kexinId", call.friendId);
        boolean isFromInvite = call.isRead == 0;
        intent.putExtra("isHidden", isFromInvite);
        startActivityForResult(intent, REQUEST_HISTORY_DETAIL);
    }

    public final void handleBackPress() {
        exitSelectMode();
    }

    /**
     * All view clicks go to onClick; connectStatusLayout is registered there too, even though
     * onClick has no branch for its id. Friend-list rows open friend details.
     */
    public final void bindListeners() {
        clearLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        editText.setOnClickListener(this);
        allButton.setOnClickListener(this);
        missedButton.setOnClickListener(this);
        connectStatusLayout.setOnClickListener(this);
        dialerLayout.setOnClickListener(this);
        historyListView.setOnItemClickListener(this);
        historyListView.setOnMenuItemClickListener(this);
        historyListView.setOnScrollListener(this);
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Friend friend = (Friend) parent.getItemAtPosition(position);
                openFriendDetails(friend);
            }
        });

        // register voip receiver
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
        // Each action is registered as its own non-exported registration of the same receiver,
        // which dispatches on the intent's action.
        PhoneUtils.registerNotExportedReceiver(this, historyUpdateReceiver, intentFilter);
        IntentFilter intentFilterPstn = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
        PhoneUtils.registerNotExportedReceiver(this, historyUpdateReceiver, intentFilterPstn);
        IntentFilter packageFilter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        PhoneUtils.registerNotExportedReceiver(this, historyUpdateReceiver, packageFilter);
        IntentFilter refreshFilter = new IntentFilter(BroadcastActions.updateFriendsData);
        PhoneUtils.registerNotExportedReceiver(this, historyUpdateReceiver, refreshFilter);
        IntentFilter connectFilter = new IntentFilter(BroadcastActions.connectState);
        PhoneUtils.registerNotExportedReceiver(this, historyUpdateReceiver, connectFilter);
        IntentFilter switchTabFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST");
        PhoneUtils.registerNotExportedReceiver(this, historyUpdateReceiver, switchTabFilter);
        IntentFilter privateContactModifyFilter = new IntentFilter(BroadcastActions.updatePrivateContactInfo);
        PhoneUtils.registerNotExportedReceiver(this, historyUpdateReceiver, privateContactModifyFilter);
        IntentFilter viewChangeFilter = new IntentFilter("action_guide_page_call_view_change");
        PhoneUtils.registerNotExportedReceiver(this, historyUpdateReceiver, viewChangeFilter);
        IntentFilter showKeypadFilter = new IntentFilter(GuideKeys.broadcastClickCallKeypadAfterBuyNumberKey);
        PhoneUtils.registerNotExportedReceiver(this, historyUpdateReceiver, showKeypadFilter);
    }

    /**
     * && binds tighter than ||, so this is true when either list exists and is non-empty.
     */
    public final boolean hasAnyHistory() {
        return allHistoryItems != null && !allHistoryItems.isEmpty()
                || missedHistoryItems != null && !missedHistoryItems.isEmpty();
    }

    // Shows the no-record view when the guide has not been passed and there is no history yet.
    public final void checkNoRecordView() {
        boolean hasViewedGuide = SettingDao.isSettingTrue(GuideKeys.guideCall3ViewShowOnceKey, this);
        // The first case: a region outside North America and the UK, no guide pending and no
        // history. It matches the outer condition in the MSG_HISTORY_LOADED handler being false.
        if (!hasViewedGuide && !GuideManager.isNorthAmericaOrUk(this) && !GuideManager.shouldShowAddFriendGuide()
                && !GuideManager.shouldShowMsgGuide() && !GuideManager.shouldShowCallGuide() && !hasAnyHistory()) {
            showNoRecordView();
            return;
        }
        // The second case: a region in North America or the UK, with neither the new number guide
        // nor the call guide pending, and no history. It matches the handler's inner condition
        // being false.
        if (!hasViewedGuide && GuideManager.isNorthAmericaOrUk(this) && !GuideManager.shouldShowNewTelviVexGuide()
                && !GuideManager.shouldShowCallGuide() && !hasAnyHistory()) {
            showNoRecordView();
        }
    }
}
