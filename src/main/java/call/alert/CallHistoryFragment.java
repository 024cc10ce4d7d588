/*
 * Shows the user's call history in a list with two tabs, all calls and missed calls, and starts
 * calls, detail screens and number-purchase flows from it. loadHistory rebuilds allItems and
 * missedItems from two sources: friend entries that carry a HistoryBean (order 2) and CallRecord
 * entries (order 1). It sorts both lists and posts message 1 to CallHistoryHandler, which chooses
 * between the empty-state guide and the list. Edit mode, tab switches, deletions and clears each
 * send a numbered handler message that swaps the adapter data and toggles views. Broadcasts,
 * activity results and onResume trigger reloads, and click handlers read the shared state
 * editMode, currentTab and numberCount.
 */
package call.alert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.alerts.CloudAlertManager;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.BriveToNotifier;
import app.calls.CallRecord;
import app.calls.CallRecordList;
import app.calls.SortedEntry;
import app.circle.FriendHistory;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.db2.CallPlanDao;
import app.db2.PrivateHistoryTable;
import app.db2.SettingDao;
import app.dialog2.BaseFragment;
import app.dialog2.MessageDialog;
import app.friends.ListScrollState;
import app.gdpr.GdprUtils;
import app.guide.ChatGuidePager;
import app.guide2.GuideKeys;
import app.guide2.GuideManager;
import app.list.ItemListAdapter;
import app.more.PromptDialog;
import app.permission.PermissionManager;
import app.product.AccountSession;
import app.profile.UserProfile;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.ui.list.HistoryListAdapter;
import app.util.ClickGuard;
import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.ServicePermissionChecker;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.solrarex.PhoneNumberUtil;
import ui.popup.DropDownPopup;

import java.lang.ref.SoftReference;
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
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.ChooseVoipDialFriendActivity;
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
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

/**
 * One class serves as click, swipe-menu, item-click and scroll listener for its own views, so
 * onClick must tell sources apart by view id; rows in the adapter report to itemClickListener
 * instead.
 */
public class CallHistoryFragment extends BaseFragment implements
        View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener, SwipeMenuListView.OnSwipeListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Used as the log tag, as the "from" extra passed to the number selection screen, and as an
     * argument to PhoneUtils.selectPhoneByQuery.
     */
    private static final String TAG = "CallHistoryManagerFragment";

    public Jucore jucore;
    public IClientInstance clientInstance;
    public MyClientInstCallback clientCallback;
    public ViewStub emptyStub;
    public RelativeLayout contentLayout, noHistoryLayout, loadingLayout, listContainer;
    public RelativeLayout bottomLayout, noNumberLayout, emptyGuideLayout;
    /**
     * Changed only by enterEditMode and exitEditMode, which keep backPressedCallback enabled
     * exactly while this is 1; the value is also passed to the adapter on every setData and
     * setMode.
     */
    public int editMode = 0; // 0: 正常， 1： 编辑模式
    public Button callButton, callTabButton, historyTabButton, trynowButton;
    /**
     * 0 shows allItems and 1 shows missedItems; the same value is passed to confirmClearHistory as
     * the clear mode, so clearing always targets the tab the user is looking at.
     */
    public int currentTab = 0;
    public TextView emptyText, noNumberText;
    public ProgressBar progressBar;
    public LoadingDialog loadingDialog;
    public MessageDialog tipDialog;
    public SwipeMenuListView swipeListView;
    public HistoryListAdapter adapter;
    public AppSession settings;
    public View clearAllView;
    public FriendHistory friendList;
    public CallRecordList historyManager;
    /**
     * Both lists hold SortedEntry objects and are rebuilt in place by fillLists, so the adapter
     * and the handler keep pointing at the same list instances across reloads.
     */
    public List allItems;
    public List missedItems;
    public String userId = "", searchKey = "";
    /**
     * When true, a tap on the call bar opens the friend chooser instead of startCallFlow;
     * showDataWithCounts resets it to false.
     */
    public boolean pendingVoipDial = false;
    public UserProfile myNumber;
    public LinearLayout optionLayout, addFriendLayout;
    public StretchListView historyListView;
    public TextView headerText;
    public View footerView;
    public ListView listView;
    public TextView myNumberText;
    public OnBackPressedCallback backPressedCallback;
    public RelativeLayout guideLayout;
    /**
     * Set once the list has been snapped to its end in onScrollStateChanged, so the snap is not
     * repeated on every idle scroll state.
     */
    public boolean scrolledToBottom = false;
    /**
     * Count of the user's numbers from CallPlanDao, stored by handler message 1 on each load;
     * startCallFlow and onCallButtonClicked decide between the dialer and the number chooser with
     * it.
     */
    public int numberCount = 0;
    /**
     * Request codes for startActivityForResult; onActivityResult matches on them, so each must
     * stay distinct.
     */
    public final int requestPhoneSelect = 201;
    public final int requestHistoryDetail = 202;
    public final int requestChooseFriend = 203;
    public final int requestGuideAddFriend = 204;

    /**
     * Created at construction, so messages can be queued before the views exist; every message
     * that touches views must run after initViews, because the handler dereferences those fields
     * directly.
     */
    public Handler handler = new CallHistoryHandler(this);
    public ChatGuidePager guidePager;

    /**
     * Holds the fragment through a SoftReference, so queued messages do not keep it strongly
     * reachable; once the reference is cleared, every pending message is dropped by the check in
     * handleMessage.
     */
    public static class CallHistoryHandler extends Handler {
        public SoftReference<CallHistoryFragment> fragmentRef;

        public CallHistoryHandler(CallHistoryFragment fragment) {
            this.fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CallHistoryFragment fragment = fragmentRef.get();
            // Drops the message when the fragment has been collected, is being removed or is
            // detached, because every case below touches views or calls getActivity().
            if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null) {
                return;
            }

            // Message codes: 1 load finished, 2 hide the loading dialog, 3 leave edit mode, 4
            // enter edit mode, 5 and 6 show the all or missed list, 7 and 8 follow a clear, 9
            // follows a single delete.
            switch (msg.what) {
                // Entering edit mode shows the clear-all control and the edit label and hides the
                // edit button; the adapter is switched to the new mode so rows redraw accordingly.
                case 4:
                    fragment.clearAllView.setVisibility(View.VISIBLE);
                    fragment.callButton.setVisibility(View.GONE);
                    fragment.emptyText.setVisibility(View.VISIBLE);
                    fragment.adapter.setMode(fragment.editMode);
                    break;
                case 3:
                    // Leaving edit mode hides the edit controls and lets
                    // refreshCallButtonVisibility decide from the current tab's list whether the
                    // edit button comes back.
                    fragment.clearAllView.setVisibility(View.GONE);
                    fragment.emptyText.setVisibility(View.GONE);
                    fragment.refreshCallButtonVisibility();
                    fragment.adapter.setMode(fragment.editMode);
                    break;
                case 5:
                    // Case 5 hands the current allItems to the adapter; refreshListVisibility then
                    // leaves edit mode if the list turned out empty.
                    fragment.adapter.setData(fragment.allItems, fragment.editMode, fragment.currentTab);
                    fragment.refreshListVisibility(fragment.allItems);
                    break;
                case 6:
                    fragment.adapter.setData(fragment.missedItems, fragment.editMode, fragment.currentTab);
                    fragment.refreshListVisibility(fragment.missedItems);
                    break;
                case 7: // 清除所有历史的完成消息
                    fragment.allItems.clear(); // 清空全部列表与未接列表
                    fragment.missedItems.clear();
                    // The adapter is cleared at once so no stale rows show while loadHistory
                    // rebuilds both lists; loadHistory then posts message 1, which refills the
                    // adapter.
                    fragment.adapter.clearItems(); // 清空适配器的所有列表
                    fragment.exitEditMode(); // 退出编辑模式
                    fragment.sendUpdateBroadcast(); // 发广播
                    fragment.loadHistory(); // 加载历史
                    fragment.hideLoadingDialog(); // 隐藏加载对话框
                    break;
                case 8: // 清除未接历史的完成消息
                    // allItems is left as is because loadHistory, called below, clears and refills
                    // both lists anyway.
                    fragment.missedItems.clear(); // 只清未接列表
                    fragment.adapter.clearItems(); // 清空适配器的所有列表
                    fragment.exitEditMode();
                    fragment.sendUpdateBroadcast();
                    fragment.loadHistory();
                    fragment.hideLoadingDialog();
                    break;
                case 9: // 删除某一项后刷新列表展示
                    // Re-dispatches through the handler's own queue to 5 or 6 for the visible tab,
                    // so the refresh runs after the current message returns.
                    if (fragment.currentTab == 0) {
                        sendEmptyMessage(5);
                    } else if (fragment.currentTab == 1) {
                        sendEmptyMessage(6);
                    }
                    break;
                case 1: // 历史加载完成
                    // Values packed by loadHistory: arg1 is the user's number count, arg2 the size
                    // of the owned friends list, obj the domain name string.
                    int num = msg.arg1;
                    int userSize = msg.arg2;
                    String domainName = (String) msg.obj;
                    // Stored before any branch is taken, so later taps on the call bar use the
                    // count from this load even when the guide is shown.
                    fragment.numberCount = num;
                    boolean isKeyTrue = SettingDao.isSettingTrue(GuideKeys.guideCall3ViewShowOnceKey, fragment.getActivity());
                    // The first two branches repeat checkGuideState: when the once-only guide key
                    // is not set and there is no history, the empty-state guide is shown, with
                    // different guide conditions for North America or UK users.
                    if (!isKeyTrue && !GuideManager.isNorthAmericaOrUk(fragment.getActivity()) && !fragment.hasItems() && !GuideManager.hasMessages() && !GuideManager.shouldShowAddFriendGuide() && !GuideManager.shouldShowCallGuide()) {
                        fragment.showEmptyState();
                    } else if (!isKeyTrue && GuideManager.isNorthAmericaOrUk(fragment.getActivity()) && !fragment.hasItems() && !GuideManager.shouldShowMsgGuide() && !GuideManager.shouldShowCallGuide()) {
                        fragment.showEmptyState();
                    } else if (num > 0 && userSize <= 0) {
                        fragment.showDefaultList();
                    } else if (num <= 0 && userSize > 0) {
                        fragment.showDataWithCounts(num, userSize, domainName, fragment.editMode, fragment.currentTab);
                    } else {
                        fragment.showDefaultList();
                    }
                    // Runs after every branch, so the dialog shown by initData or by a history
                    // broadcast is dismissed once the load has been applied.
                    fragment.hideLoadingDialog();
                    break;
                case 2:
                    fragment.hideLoadingDialog();
                    break;
                // Sent with a 5000 ms delay from onResume; it and message 100000 recompute the
                // connection banner from getCallState.
                case 555819300:
                    fragment.updateNoNumberState(fragment.getCallState());
                    break;
                case 100000:
                    fragment.updateNoNumberState(fragment.getCallState());
                    break;
            }
        }
    }

    /**
     * Registered in initListeners for all the actions tested below and unregistered only in
     * onDestroy, so it keeps receiving while the fragment is paused.
     */
    public BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY")
                    || action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY")
                    || action.equals(BroadcastActions.updatePrivateContactInfo)) {
                // The loading dialog shown here is dismissed by handler message 1 at the end of
                // the reload.
                showLoadingDialog();
                loadHistory();
            } else if (action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
                loadHistory();
                onPackageDetailsUpdated();
            } else if (action.equals(BroadcastActions.updateFriendsData)) {
                loadHistory();
            } else if (BroadcastActions.connectState.equals(action)) {
                // Connection changes only redraw the banner; no reload is done.
                updateNoNumberState(getCallState());
            } else if ("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST".equals(action)) {
                // Switching the main tab host leaves edit mode, so the back button is released and
                // the edit controls are hidden.
                exitEditMode();
            } else if ("action_guide_page_call_view_change".equals(action)) {
                // 此广播无需处理
            } else if (GuideKeys.broadcastClickCallKeypadAfterBuyNumberKey.equals(action)) {
                String number = intent.getStringExtra(GuideKeys.buyNumberJumpKeypadPhoneNumberKey);
                // Without a number, the call bar click is replayed through onClick, which applies
                // the same fast-click guard and call flow as a real tap.
                if (StringHelper.isEmpty(number)) {
                    bottomLayout.performClick();
                } else {
                    // 空闲时打开拨号界面，否则弹窗提示
                    if (settings.isIdle) {
                        Intent dialIntent = new Intent(getActivity(), PrivateDialActivity.class);
                        dialIntent.putExtra("localPhoneNumber", number);
                        startActivity(dialIntent);
                        trackEvent(AnimRes.slideIn, AnimRes.slideOut);
                    } else {
                        MessageDialog dialog = new MessageDialog(getActivity());
                        dialog.setTitle(ResourceIds3.noticeTitle);
                        dialog.showMessage(ResourceIds3.callNotReadyMessage);
                        dialog.setExtraButton(ResourceIds3.okText, null);
                        dialog.show();
                    }
                }
            } else if ("action_show_call_guide_tip".equals(action)) {
                // Both the tip and the add-number entry are refreshed, because either may have
                // changed when this broadcast arrives.
                showCallGuideTip();
                updateAddFriendVisibility();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initData();
        initListeners();
        AppSession.isTrialExpired = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the views are bound later in onActivityCreated through
        // getView().
        return inflater.inflate(ResourceIdsGroupG.callHistoryFragment, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestPhoneSelect:
                if (Activity.RESULT_OK == resultCode && null != data) {
                    PhoneBean phoneItem = data.getParcelableExtra("phone_item");
                    HistoryBean historyBean = data.getParcelableExtra("historyBean");
                    if (null != phoneItem && null != historyBean) {
                        // 跳转到通话界面拨打电话
                        Intent intent = new Intent(getActivity(), PrivateCallActivity.class);
                        intent.putExtra("phoneNumber", historyBean.countryCodeText);
                        // Country codes are sent as strings, converted here from the numeric
                        // fields of the beans.
                        intent.putExtra("targetCountryCode", String.valueOf(historyBean.areaCodeValue));
                        intent.putExtra("localNumber", phoneItem.phoneNumber);
                        intent.putExtra("localCountryCode", String.valueOf(phoneItem.countryCode));
                        startActivity(intent);
                    }
                }
                break;
            case requestHistoryDetail:
                if (Activity.RESULT_OK == resultCode) {
                    loadHistory();
                }
                break;
            case requestChooseFriend:
                break;
            case requestGuideAddFriend:
                if (Activity.RESULT_OK == resultCode) {
                    loadHistory();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.bottomLayout || id == ResourceIds2.tryNowButton) {
            // Both the call bar and the try-now button use the bottomLayout id as guard key, so
            // they share one 1000 ms window and a tap on one blocks the other.
            if (!ClickGuard.isFastClick(1000L, ResourceIds2.bottomLayout)) {
                trackButtonClick(v.getId());
                if (pendingVoipDial) {
                    openChooseFriend();
                } else {
                    startCallFlow();
                    // 延迟后退出编辑模式
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitEditMode();
                        }
                    }, 500);
                }
            }
        } else if (id == ResourceIds2.clearAllButton) {
            // When a cloud alert is due it is shown instead and the clear is not offered;
            // otherwise the user confirms a clear of the current tab.
            if (!CloudAlertManager.getInstance().showCmnAlertIfDue(getActivity())) {
                confirmClearHistory(currentTab);
            }
        } else if (id == ResourceIds2.editText || id == ResourceIds2.editButton) {
            // 切换编辑模式
            if (editMode == 1) {
                exitEditMode();
            } else if (editMode == 0) {
                enterEditMode();
            }
        } else if (id == ResourceIds2.allTabButton) {
            selectAllTab();
        } else if (id == ResourceIds2.missedTabButton) {
            selectHistoryTab();
        } else if (id == ResourceIds2.getNumberButton || id == ResourceIds2.footerAddNumberButton) {
            // The purchase source is tracked before the get-number screen opens.
            BriveToNotifier.trackSource("ppnBuy_from_call_gp");
            openGetNumber();
        } else if (id == ResourceIds2.addFriendButton || id == ResourceIds2.footerAddFriendButton) {
            openAddFriend();
        } else if (id == ResourceIds2.myNumberButton) {
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setTitle(ResourceIds3.myIdTitle);
            dialog.showMessage(ResourceIds3.copyIdMessage);
            dialog.setExtraButton(ResourceIds3.confirmText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies publicUserId as text only when a profile was loaded in initData; with
                    // a null profile the confirm button does nothing.
                    if (myNumber != null) {
                        ClipboardManager clipboardManager = (ClipboardManager) getActivity()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setText(myNumber.publicUserId + "");
                    }
                }
            });
            dialog.show();
        } else if (id == ResourceIds2.footerAddFriendButton) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), GuidePageAddCysaNoFriendActivity.class);
            startActivity(intent);
        } else if (id == ResourceIds2.footerAddNumberButton) {
            if (!CallPlanDao.isCallPlanUser(String.valueOf(AppSession.getInstance().getCurrentUserId()))
                    && PhoneUtils.showSuspendedNumberAlert(getActivity())) {
                return;
            }
            Intent intent = new Intent(getActivity(), PrivatePhoneNumberManagerActivity.class);
            startActivity(intent);
        } else if (id == ResourceIds2.addFriendEntry) {
            Intent intent = new Intent(getActivity(), AddFriendActivity.class);
            startActivity(intent);
        } else if (id == ResourceIds2.addNumberLayout) {
            Intent intent = new Intent(getActivity(), PrivatePhoneNumberManagerActivity.class);
            startActivity(intent);
            BriveToNotifier.trackManagerOpen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (historyReceiver != null) {
            getActivity().unregisterReceiver(historyReceiver);
        }
        if (adapter != null) {
            adapter.releaseLoader();
        }
        AppSession.isTrialExpired = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Row taps are ignored in edit mode, so only swipe deletion and the edit controls respond
        // then.
        if (editMode == 1) {
            return;
        }
        // Whole-row taps go to openHistoryItem, which differs from the row sub-view taps in
        // itemClickListener: for order 1 it opens the call log, not the friend details.
        SortedEntry entry = (SortedEntry) parent.getItemAtPosition(position);
        openHistoryItem(entry);
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Index 0 is the only item built by initSwipeMenu, the delete action; position indexes the
        // list of the visible tab.
        switch (index) {
            case 0:
                if (CloudAlertManager.getInstance().showCmnAlertIfDue(getActivity()))
                    break;
                SortedEntry entry = null;
                // The entry is taken from the visible tab's list and removed from both lists, so
                // it disappears from whichever tab is shown next.
                if (currentTab == 0) {
                    entry = (SortedEntry) allItems.get(position);
                    allItems.remove(entry);
                    missedItems.remove(entry);
                } else if (currentTab == 1) {
                    entry = (SortedEntry) missedItems.get(position);
                    missedItems.remove(entry);
                    allItems.remove(entry);
                }
                deleteItem(entry, userId);
                // The broadcast uses the action that historyReceiver also listens for, so this
                // fragment reloads as well as other listeners.
                sendUpdateBroadcast();
                // An empty allItems calls for a full reload, which may switch to the empty-state
                // guide; otherwise message 9 only redraws the visible tab.
                if (allItems.isEmpty()) {
                    loadHistory();
                } else {
                    handler.sendEmptyMessage(9);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Reverses the two registrations made in onResume; an IllegalArgumentException from a
        // receiver that is not registered is swallowed, so pause is safe after a failed resume.
        super.onPause();
        try {
            getActivity().unregisterReceiver(friendAgreeReceiver);
        } catch (IllegalArgumentException ignore) {
            // Receiver not registered
        }
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        // The agree receiver and the client callback are registered here and removed in onPause,
        // so they only act while the fragment is resumed.
        super.onResume();
        registerAgreeReceiver();

        showCallGuideTip();
        // The guide check runs before the load, using the lists left by the previous load, so the
        // guide can appear before message 1 arrives.
        checkGuideState();
        // The history load is posted to the main thread. Its results reach the UI only through
        // message 1.
        loadInBackground();

        // The handler is given to the callback before the callback is registered with Jucore, so
        // messages the callback sends can reach this handler.
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
        // The banner starts hidden and is re-evaluated 5 seconds later by the delayed message, so
        // a brief disconnect right after resume does not flash it.
        noNumberLayout.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(555819300, 5 * 1000);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                View lastChild = view
                        .getChildAt(view.getChildCount() - 1);
                if (lastChild != null) {
                    int[] location = new int[2];
                    lastChild.getLocationOnScreen(location);
                    int lastY = location[1];
                    int[] buttonLocation = new int[2];
                    bottomLayout.getLocationOnScreen(buttonLocation);
                    int buttonY = buttonLocation[1];

                    if (lastY <= buttonY) {
                        if (!scrolledToBottom) {
                            // Setting the selection past the last position scrolls the list fully
                            // to its end.
                            swipeListView.setSelection(view.getCount());
                            scrolledToBottom = true;
                        }
                    } else {
                        scrolledToBottom = false;
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The fast-click window is reset, so a tap right after returning to the screen is not
        // treated as a repeat.
        ClickGuard.reset();
    }

    @Override
    public void onSwipeEnd(int position) {

    }

    @Override
    public void onSwipeStart(int position) {

    }

    public static CallHistoryFragment newInstance() {
        return new CallHistoryFragment();
    }

    private void initViews() {
        // Needs the view from onCreateView, so it can only run from onActivityCreated or later.
        // The fields bound here are used unguarded everywhere else.
        View v = getView();
        loadingDialog = new LoadingDialog(getActivity());
        emptyStub = v.findViewById(ResourceIds2.guideStub);
        contentLayout = v.findViewById(ResourceIds2.contactsLayout);
        noHistoryLayout = v.findViewById(ResourceIds2.noHistoryLayout);
        guideLayout = v.findViewById(ResourceIds2.guideLayout);
        loadingLayout = v.findViewById(ResourceIds2.loadingLayout);
        listContainer = v.findViewById(ResourceIds2.listContainer);
        clearAllView = v.findViewById(ResourceIds2.clearAllButton);
        clearAllView.setOnClickListener(this);
        // The edit label view is bound here; the handler shows or hides it with edit mode.
        emptyText = (TextView) v.findViewById(ResourceIds2.editText);
        optionLayout = v.findViewById(ResourceIds2.optionLayout);
        callTabButton = (Button) v.findViewById(ResourceIds2.allTabButton);
        historyTabButton = (Button) v.findViewById(ResourceIds2.missedTabButton);
        noNumberLayout = v.findViewById(ResourceIds2.noNumberLayout);
        noNumberText = (TextView) v.findViewById(ResourceIds2.noNumberText);
        progressBar = v.findViewById(ResourceIds2.noNumberProgress);
        bottomLayout = v.findViewById(ResourceIds2.bottomLayout);
        swipeListView = (SwipeMenuListView) v.findViewById(ResourceIds2.historyListView);
        headerText = (TextView) v.findViewById(ResourceIds2.headerText);
        historyListView = (StretchListView) v.findViewById(ResourceIds2.friendListView);

        View myNumberBtn = v.findViewById(ResourceIds2.myNumberButton);
        if (myNumberBtn != null) {
            myNumberBtn.setOnClickListener(this);
        }
        // callButton is the edit button; refreshCallButtonVisibility and setListVisible control
        // its visibility.
        callButton = v.findViewById(ResourceIds2.editButton);
        callButton.setOnClickListener(this);
        trynowButton = v.findViewById(ResourceIds2.tryNowButton);
        trynowButton.setOnClickListener(this);
        addFriendLayout = v.findViewById(ResourceIds2.addNumberLayout);
        addFriendLayout.setOnClickListener(this);
        v.findViewById(ResourceIds2.addFriendEntry).setOnClickListener(this);
    }

    private void initData() {
        // 显示加载对话框
        showLoadingDialog();
        // 通话历史记录的管理类
        historyManager = new CallRecordList();
        // fragment的所有列表数据对象
        allItems = new ArrayList<SortedEntry>();
        // fragment的未接列表数据对象
        missedItems = new ArrayList<SortedEntry>();

        // AppSession is read once here; its idle, paused and status fields are re-read live on
        // each use.
        settings = AppSession.getInstance();
        userId = settings.getCurrentUserId() + "";
        myNumber = settings.getMyProfile();
        // Row sub-views report to itemClickListener, which reads the SortedEntry or Friend from
        // the view tag.
        adapter = new HistoryListAdapter(getActivity(), itemClickListener);
        // Starts true, so the first idle scroll state does not snap the list to its end.
        scrolledToBottom = true; // 是否滚动到底部了
        swipeListView.setAdapter(adapter);
        swipeListView.setDivider(null);
        // initClient must run before onResume, which registers clientCallback with jucore.
        initClient();
        initSwipeMenu();
    }

    /**
     * Handles taps on parts of a row. Call targets start a call, the menu targets open the swipe
     * menu, avatar and content targets open details, and the friend call button starts a VoIP call
     * with the tagged Friend.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ResourceIds2.itemCallButton || id == ResourceIds2.topContainerId) {
                onCallButtonClicked(v);

            } else if (id == ResourceIds2.itemMenuButton || id == ResourceIds2.titleId) {
                SortedEntry entry = (SortedEntry) v.getTag();
                if (entry != null) {
                    // The entry's priority is used as the list position when the swipe menu is
                    // opened.
                    swipeListView.openMenu(entry.priority);
                }

            } else if (id == ResourceIds2.itemAvatar || id == ResourceIds2.arrowId) {
                SortedEntry entry = (SortedEntry) v.getTag();
                // Avatar and content taps share openItemDetail, which for order 1 opens the friend
                // details rather than the call log.
                openItemDetail(entry);

            } else if (id == ResourceIds2.itemContent || id == ResourceIds2.nameId) {
                SortedEntry entry = (SortedEntry) v.getTag();
                openItemDetail(entry);

            } else if (id == ResourceIds2.friendCallButton) {
                Friend friend = (Friend) v.getTag();
                PhoneSmsUtil.startVoipCall(getActivity(), friend, friend.getName());

            }
        }
    };

    /**
     * The same historyReceiver object is registered with nine filters, one per call; the single
     * unregisterReceiver in onDestroy removes it for all of them.
     */
    private void initListeners() {
        clearAllView.setOnClickListener(this);
        emptyText.setOnClickListener(this);
        callTabButton.setOnClickListener(this);
        historyTabButton.setOnClickListener(this);
        noNumberLayout.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
        swipeListView.setOnItemClickListener(this);
        swipeListView.setOnMenuItemClickListener(this);
        swipeListView.setOnScrollListener(this);

        // The guide friend list opens friend details for the tapped Friend.
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend friend = (Friend) parent.getItemAtPosition(position);
                openFriendDetails(friend);
            }
        });

        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.historyReceiver, filter);

        filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.historyReceiver, filter);

        filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.historyReceiver, filter);

        filter = new IntentFilter(BroadcastActions.updateFriendsData);
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.historyReceiver, filter);

        filter = new IntentFilter(BroadcastActions.connectState);
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.historyReceiver, filter);

        filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST");
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.historyReceiver, filter);

        filter = new IntentFilter(BroadcastActions.updatePrivateContactInfo);
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.historyReceiver, filter);

        // This filter carries two actions; the first needs no handling in historyReceiver, the
        // second shows the call guide tip.
        filter = new IntentFilter("action_guide_page_call_view_change");
        filter.addAction("action_show_call_guide_tip");
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.historyReceiver, filter);

        filter = new IntentFilter(GuideKeys.broadcastClickCallKeypadAfterBuyNumberKey);
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.historyReceiver, filter);
    }

    private boolean hasItems() {
        // True when either list has an entry; a null list counts as empty, so this can be called
        // before initData.
        return (allItems != null && !allItems.isEmpty()) || (missedItems != null && !missedItems.isEmpty());
    }

    /**
     * Shows the friend-agreed dialog only while the guide layout and its content layout are
     * visible and the fragment is visible to the user; the confirm button sends the broadcast that
     * switches the main tab.
     */
    public BroadcastReceiver friendAgreeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("action_guide_page_receive_friend_agree_request".equals(act)) {
                if (guideLayout.getVisibility() == View.VISIBLE) {
                    if (contentLayout.getVisibility() == View.VISIBLE && getUserVisibleHint()) {
                        Analytics2.sendEvent(getActivity(), "Friends", "好友邀请等待—完成", null, 0);
                        Bundle bundle = intent.getExtras();
                        // The friend name comes from the intent extras and is formatted into the
                        // message string.
                        String friendName = bundle.getString("name");
                        Object[] array = {friendName};

                        MessageDialog dialog = new MessageDialog(getActivity());
                        dialog.setCancelable(false);
                        dialog.setTitle(ResourceIds3.friendAgreedTitle);
                        dialog.showMessageText(getActivity().getString(ResourceIds3.friendAgreedMessage, array));
                        dialog.setExtraButton(ResourceIds3.confirmText, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BroadcastActions.sendBroadcast(GuideKeys.broadcastGuidePageSwitchMainActivityTabHostKey, getActivity());
                            }
                        });
                        dialog.show();
                    }
                }
            }
        }
    };

    /**
     * Called from onResume and paired with the unregister in onPause.
     */
    private void registerAgreeReceiver() {
        IntentFilter filter = new IntentFilter("action_guide_page_receive_friend_agree_request");
        PhoneUtils.registerNotExportedReceiver(getActivity(), this.friendAgreeReceiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backPressedCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                exitEditMode();
            }
        };
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), backPressedCallback);
    }

    public final void showCallGuideTip() {
        // Shown at most once: the persisted flag is saved before the popup is posted, and only
        // when main tab 1 is active and guide messages exist.
        boolean isTipShown = SettingDao.isSettingTrue("is_show_call_guide_tip_view",
                getActivity());
        if (!isTipShown && 1 == MainActivity.currentTab && GuideManager.hasMessages()) {
            SettingDao.saveBooleanSetting("is_show_call_guide_tip_view",
                    true, getActivity());
            // Posted to the view queue so the popup is anchored after bottomLayout has been laid
            // out.
            bottomLayout.post(new Runnable() {
                @Override
                public void run() {
                    new DropDownPopup(getActivity())
                            .showAsDropDown(bottomLayout);
                }
            });
        }
    }

    public final void updateAddFriendVisibility() {
        // Does nothing unless the account allows adding numbers; then the add-number entry is
        // hidden once the user has any number for "query_min".
        if (!AccountSession.getInstance().showAddNumber) return;

        ArrayList<PhoneBean> mGlobalList_null = CallPlanDao.getPhoneList(String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_min");
        if (null != mGlobalList_null && !mGlobalList_null.isEmpty())
            addFriendLayout.setVisibility(View.GONE);
        else
            addFriendLayout.setVisibility(View.VISIBLE);
    }

    public final ChatGuidePager getGuideTip() {
        // Built lazily on first use; setupPages inflates emptyGuideLayout before calling this, so
        // the pager gets a non-null layout.
        if (guidePager == null) {
            guidePager = new ChatGuidePager(getActivity(), emptyGuideLayout, 1);
        }
        return guidePager;
    }

    // 初始化客户端
    private void initClient() {
        // clientCallback is created here but registered only in onResume, paired with the
        // unregister in onPause.
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(getActivity());
    }

    // 初始化滑动菜单
    private void initSwipeMenu() {
        // Each row gets one delete item, which becomes index 0 in onMenuItemClick.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // 90 dp is converted to pixels for the current screen.
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setTitle(getActivity().getString(ResourceIds3.deleteText));
                deleteItem.setTitleSize(15);
                deleteItem.setBold(true);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        swipeListView.setMenuCreator(creator);
    }

    /**
     * applyDimension multiplies by the screen density and the cast truncates, so 90 dp at density
     * 2.625 gives 236.25 and returns 236.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    private void trackEvent(int act, int key) {
        // Both paths pass the animation resource pair to ListScrollState.saveScroll.
        if (getActivity() != null)
            ListScrollState.saveScroll(act, key);
        else
            ListScrollState.saveScroll(act, key);
    }

    // 后台加载历史记录
    private synchronized void loadInBackground() {
        // The load runs on the main thread, so it never overlaps another load or a list read.
        // Exceptions are logged and not rethrown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the load is logged here, so the loading dialog may stay
                    // until another load posts message 1.
                    loadHistory();
                    onPackageDetailsUpdated();
                } catch (Exception e) {
                    CMTracer.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    private void onPackageDetailsUpdated() {
    }

    // 获取通话状态
    private int getCallState() {
        // Maps session flags to banner states: paused and idle gives 1; paused, not idle and
        // userStatus 1, 2 or 3 gives 2; anything else gives 3. For example, paused, not idle and
        // userStatus 4 returns 3, the disconnected banner.
        if (settings.isPaused) {
            if (settings.isIdle) {
                return 1;
            } else if (!settings.isIdle) {
                if (settings.userStatus == 1 || settings.userStatus == 3 || settings.userStatus == 2) {
                    return 2;
                }
            }
        }
        return 3;
    }

    // 加载历史记录
    private void loadHistory() {
        // Old friend and call data are cleared first, so fillLists starts from fresh sources and
        // no entry is duplicated between loads.
        if (friendList != null && friendList.size() > 0) {
            friendList.clear();
        }
        if (historyManager != null && historyManager.size() > 0) {
            historyManager.clear();
        }

        // Contacts are refreshed before the friend cache is rebuilt from them.
        settings.refreshContacts();
        friendList = settings.resetMessageCache(true);
        // The manager is loaded and returns recent calls; fillLists reads both the manager itself
        // and this returned list.
        LinkedList<CallRecord> recentCalls = historyManager.loadCallHistory(getActivity());
        fillLists(friendList, historyManager, recentCalls);
        // Both lists are sorted using SortedEntry's natural order, which it defines on its own
        // fields.
        Collections.sort(allItems);
        Collections.sort(missedItems);

        // The counts are read after the lists are built and go to message 1, which picks the
        // layout from them.
        int num = CallPlanDao.getPhoneCount(userId);
        int userSize = settings.getOwnedFriends().size();
        String domainName = PhoneSmsUtil.getDomainName(getActivity());

        // This runs on the main thread. The UI work is always sent to the handler.
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.arg1 = num;
        msg.arg2 = userSize;
        msg.obj = domainName;
        handler.sendMessage(msg);
    }

    // 填充列表数据
    private void fillLists(FriendHistory friendList, CallRecordList historyManager, LinkedList<CallRecord> recentCalls) {
        if (allItems != null && allItems.size() > 0) {
            allItems.clear();
        }
        if (missedItems != null && missedItems.size() > 0) {
            missedItems.clear();
        }

        if (friendList != null) {
            int size = friendList.size();
            for (int i = 0; i < size; i++) {
                // Each friend in the history goes to allItems; only the friend list's
                // recentFriends go to missedItems.
                Friend f = (Friend) friendList.get(i);
                SortedEntry entry = new SortedEntry();
                entry.order = 2; //LinphoneHistory
                entry.payload = f;
                entry.sortKey = String.valueOf(f.historyBean.endTime);
                allItems.add(entry);
                int callCount = f.historyBean.callCount;
            }
            if (friendList.recentFriends != null && !friendList.recentFriends.isEmpty()) {
                for (Object o : friendList.recentFriends) {
                    Friend f = (Friend) o;
                    SortedEntry entry = new SortedEntry();
                    entry.order = 2; //LinphoneHistory
                    entry.payload = f;
                    entry.sortKey = String.valueOf(f.historyBean.endTime);
                    missedItems.add(entry);
                }
            }
        }
        if (historyManager != null) {
            // The pattern uses the device's default time zone; a timeText that does not match it
            // throws ParseException and that record is skipped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (CallRecord item : (Iterable<CallRecord>) historyManager) {
                String date = item.timeText;
                try {
                    long time = sdf.parse(date).getTime();
                    SortedEntry entry = new SortedEntry();
                    entry.order = 1;
                    entry.payload = item;
                    entry.sortKey = "" + time;
                    allItems.add(entry);
                    StringHelper.isEmpty(item.callStatus);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Recent calls are added only to missedItems, as new entries distinct from those built
            // for allItems above.
            if (recentCalls != null && !recentCalls.isEmpty()) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (CallRecord item : recentCalls) {
                    String date = item.timeText;
                    try {
                        long time = sdf2.parse(date).getTime();
                        SortedEntry entry = new SortedEntry();
                        entry.order = 1;
                        entry.payload = item;
                        entry.sortKey = "" + time;
                        int type = item.callType;
                        String status = item.callStatus;
                        status = StringHelper.isEmpty(status) ? "" : status;
                        // Only call types 1 or 4 with status "Declined" or "missed" count as
                        // missed; for example type 4 "missed" is added, type 2 "missed" is not,
                        // and a null status becomes "" and is never added.
                        if ((type == 1 || type == 4)
                                && (status.equals("Declined") || status.equals("missed"))) {
                            missedItems.add(entry);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 启动通话流程
    private void startCallFlow() {
        // Calls are only started while the session is idle; otherwise a not-ready notice is shown.
        if (settings.isIdle) {
            if (numberCount > 0) {
                // With at least one number, a phone is picked for "query_min". When none is
                // returned nothing happens; when canUseService is true the selection screen opens
                // with that single phone, and when it is false the dialer opens with its number.
                PhoneBean phoneItem = PhoneUtils.selectPhoneByQuery(getActivity(), "query_min", 1, "", TAG);
                if (null != phoneItem) {
                    if (ServicePermissionChecker.canUseService(numberCount, phoneItem, "use_to_call")) {
                        Intent intent = new Intent(getActivity(), PrivatePhoneNumberSelectToUseActivity.class);
                        intent.putExtra("title", "query_min");
                        intent.putExtra("extra_dest_type", 1);

                        ArrayList<PhoneBean> phoneList = new ArrayList<PhoneBean>();
                        phoneList.add(phoneItem);

                        intent.putParcelableArrayListExtra("phone_list", phoneList);
                        intent.putExtra("extra_dest_phone_number", "");
                        intent.putExtra("from", TAG);
                        startActivity(intent);
                    } else {
                        Intent dialIntent = new Intent(getActivity(), PrivateDialActivity.class);
                        dialIntent.putExtra("localPhoneNumber", phoneItem.phoneNumber);
                        startActivity(dialIntent);
                        trackEvent(AnimRes.slideIn, AnimRes.slideOut);
                    }
                }
            } else {
                // With no numbers, the dialer opens in guide mode through the activityType extra.
                Intent dialIntent = new Intent(getActivity(), PrivateDialActivity.class);
                dialIntent.putExtra("activityType", "AddTelviVexGuideActivity");
                startActivity(dialIntent);
                trackEvent(AnimRes.slideIn, AnimRes.slideOut);
            }
        } else {
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setTitle(ResourceIds3.noticeTitle);
            dialog.showMessage(ResourceIds3.callNotReadyMessage);
            dialog.setExtraButton(ResourceIds3.okText, null);
            dialog.show();
        }
    }

    // 打开获取号码界面
    private void openGetNumber() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PrivateGetAPhoneNumberActivity.class);
        // The jumpClearTop extra is passed to the get-number screen.
        intent.putExtra("jumpClearTop", true);
        startActivity(intent);
    }

    // 打开号码管理界面
    public final void openPhoneNumberManager() {
        // Public so showCallDialog's buttons can reach the number manager.
        startActivity(new Intent(getActivity(), PrivatePhoneNumberManagerActivity.class));
    }

    // 打开添加好友界面
    private void openAddFriend() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GuidePageAddCysaNoFriendActivity.class);
        // Started for result, so a RESULT_OK from the add-friend guide reloads the history.
        startActivityForResult(intent, requestGuideAddFriend);
        trackEvent(AnimRes.slideIn, AnimRes.slideOut);
    }

    // 打开选择好友界面
    private void openChooseFriend() {
        Intent intent = new Intent(getActivity(), ChooseVoipDialFriendActivity.class);
        // The result is received in onActivityResult but not acted on.
        startActivityForResult(intent, requestChooseFriend);
    }

    // 打开好友详情
    private void openFriendDetails(Friend friend) {
        Intent intent = new Intent(getActivity(), FriendDetailsActivity.class);
        // Nothing starts when the friend is null, for example when a call record's friendId is no
        // longer among the owned friends.
        if (friend != null) {
            intent.putExtra("friendUserId", friend.userId);
            startActivity(intent);
        }
    }

    // 打开通话详情
    private void openVoipLog(CallRecord call) {
        Intent intent = new Intent(getActivity(), FriendVoipLogActivity.class);
        // The friendId is passed as "kexinId" and isHidden is true exactly when the record's
        // isRead is 0; a RESULT_OK return reloads the history.
        intent.putExtra("kexinId", call.friendId);
        intent.putExtra("isHidden", call.isRead == 0);
        startActivityForResult(intent, requestHistoryDetail);
    }

    private void openHistoryDetail(HistoryBean history) {
        // A null bean is ignored; a RESULT_OK from the detail screen reloads the history.
        if (history == null) return;
        Intent intent = new Intent(getActivity(), PrivateHistoryActivity.class);
        intent.putExtra("history", history);
        startActivityForResult(intent, requestHistoryDetail);
    }

    private void openContactDetail(Friend friend) {
        if (friend == null) return;
        Intent intent = new Intent(getActivity(), PrivateContactDetailActivity.class);
        // Opens the private contact screen by contactsId with the two flag extras set as shown.
        intent.putExtra("from_friend_activity", false);
        intent.putExtra("contacts_id", friend.contactsId);
        intent.putExtra("contacts_from", true);
        startActivity(intent);
    }

    // 退出编辑模式
    private void exitEditMode() {
        // Does nothing unless in edit mode, so repeated calls from the back button, tab switches
        // and empty lists are harmless; the view changes happen later through message 3.
        if (editMode == 1) {
            editMode = 0;
            if (backPressedCallback != null) {
                backPressedCallback.setEnabled(false);
            }
            handler.sendEmptyMessage(3);
        }
    }

    // 进入编辑模式
    private void enterEditMode() {
        // Does nothing unless in normal mode; enabling the back callback makes back leave edit
        // mode instead of leaving the screen.
        if (editMode == 0) {
            editMode = 1;
            if (backPressedCallback != null) {
                backPressedCallback.setEnabled(true);
            }
            handler.sendEmptyMessage(4);
        }
    }

    // 切换到全部选项卡
    private void selectAllTab() {
        // Tapping the tab already shown does nothing; otherwise the tab styles change at once and
        // message 5 swaps the adapter data.
        if (currentTab == 0) return;
        updateTabButtons(0);
        currentTab = 0;
        handler.sendEmptyMessage(5);

    }

    // 切换到未接选项卡
    private void selectHistoryTab() {
        // Same as selectAllTab for the missed tab, using message 6.
        if (currentTab == 1) return;
        updateTabButtons(1);
        currentTab = 1;
        handler.sendEmptyMessage(6);
    }

    private String[] microphonePermissions() {
        // On Android 13 and later only RECORD_AUDIO is requested; older versions also request the
        // two storage permissions.
        return PermissionManager.isAndroid13OrLater()
                ? new String[]{"android.permission.RECORD_AUDIO"}
                : new String[]{"android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    // 点击呼叫按钮
    private void onCallButtonClicked(final View v) {
        // 未授权时先请求权限，授权后重新执行
        if (!checkAndRequestPermission("CallHistoryManagerCall", "microphone", true,
                microphonePermissions(), new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult request) {
                        onCallButtonClicked(v);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult request, boolean permanently) {
                    }
                })) {
            return;
        }
        SortedEntry entry = (SortedEntry) v.getTag();
        if (null == entry) return;
        // Order 1 entries start a VoIP call to the owned friend with the record's friendId; if
        // that friend is gone, nothing happens.
        if (settings.isIdle) {
            if (entry.order == 1) {
                CallRecord history = (CallRecord) entry.payload;
                long historyId = history.friendId;
                Friend friend = settings.getOwnedFriends().getByKid(historyId);
                if (null != friend) {
                    // The image cache is flagged for refresh before the call starts.
                    settings.getImageCache().needsRefresh = true;
                    PhoneSmsUtil.startVoipCall(getActivity(), friend, friend.getName());
                }
            } else if (entry.order == 2) {
                Friend f = (Friend) entry.payload;
                HistoryBean historyBean = f.historyBean;
                // With a plan covering this number, country codes are checked first; without one,
                // showCallDialog offers a new number or another owned number.
                if (CallPlanDao.hasPlanFor(userId, historyBean.phoneNumber, "query_min")) {
                    // && binds tighter than ||, so this is two cases: a special secondary code
                    // that differs from the destination code, or a US secondary code with an
                    // unsupported destination code. Either shows the not-supported toast.
                    if (PhoneNumberUtil.isSpecialCountryCode(historyBean.secondaryAreaCode) && historyBean.secondaryAreaCode != historyBean.areaCodeValue
                            || PhoneNumberUtil.isUsCountryCode(historyBean.secondaryAreaCode) && !PhoneNumberUtil.isSupportedCountryCode(historyBean.areaCodeValue)) {
                        ToastUtil.showToast(getActivity(), getResources().getString(ResourceIds3.countryNotSupportedMessage));
                    } else {
                        String number = historyBean.phoneNumber;
                        PhoneBean phone = CallPlanDao.getPhoneBean(userId, number);
                        // When canUseService is true the user picks a local number and the call
                        // starts in onActivityResult; otherwise the call starts at once from the
                        // HistoryBean's own numbers.
                        if (ServicePermissionChecker.canUseService(numberCount, phone, "use_to_call")) {
                            Intent myIntent = new Intent();
                            myIntent.setClass(getActivity(), PrivatePhoneNumberSelectToUseActivity.class);
                            myIntent.putExtra("title", "query_min");
                            ArrayList<PhoneBean> phoneList = CallPlanDao.getPhoneList(userId, "query_min", true);
                            myIntent.putParcelableArrayListExtra("phone_list", phoneList);
                            myIntent.putExtra("historyBean", historyBean);
                            myIntent.putExtra("extra_dest_type", 2);
                            myIntent.putExtra("extra_dest_phone_number", historyBean.countryCodeText);
                            startActivityForResult(myIntent, requestPhoneSelect);
                        } else {
                            Intent intent = new Intent(getActivity(), PrivateCallActivity.class);
                            intent.putExtra("phoneNumber", historyBean.countryCodeText);
                            intent.putExtra("targetCountryCode", String.valueOf(historyBean.areaCodeValue));
                            intent.putExtra("localNumber", historyBean.phoneNumber);
                            intent.putExtra("localCountryCode", String.valueOf(historyBean.secondaryAreaCode));
                            startActivity(intent);
                        }
                    }
                } else {
                    showCallDialog(historyBean, true);
                }
            }
        } else {
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setTitle(ResourceIds3.noticeTitle);
            dialog.showMessage(ResourceIds3.callNotReadyMessage);
            dialog.setExtraButton(ResourceIds3.okText, null);
            dialog.show();
        }
    }

    private void showCallDialog(final HistoryBean historyBean, final boolean isFriendBean) {
        // Same permission pattern as onCallButtonClicked: onGranted re-enters with the same
        // arguments.
        if (!checkAndRequestPermission("CallHistoryManagerUnusableDlg", "microphone", true,
                microphonePermissions(), new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult request) {
                        showCallDialog(historyBean, isFriendBean);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult request, boolean permanently) {
                    }
                })) {
            return;
        }
        String number = historyBean.phoneNumber;
        String string;
        final PhoneBean phone = CallPlanDao.getPhoneBean(userId, number);
        // The message names the local number in display form when it is known to CallPlanDao, else
        // the raw number.
        if (null != phone) //手机号码，验证有效性
            string = getString(ResourceIds3.numberUnusableMessage, phone.displayName + phone.formatNationalNumber());
        else
            string = getString(ResourceIds3.numberUnusableMessage, number);

        // Alternatives are the user's other "query_min" numbers with this one removed, narrowed to
        // the same country code when the number is known.
        ArrayList<PhoneBean> countryList = CallPlanDao.getPhoneList(userId, "query_min", true);
        countryList.remove(phone);
        if (null != phone)
            countryList = PhoneNumberUtil.filterByCountryCode(phone.countryCode, countryList);
        final ArrayList<PhoneBean> filteredList_country = countryList;

        // Alternatives are offered only for friend entries with at least one candidate; for
        // example, isFriendBean true with two matching numbers leads to the prompt, and
        // isFriendBean false always leads to the simple dialog.
        boolean allow_list = isFriendBean ? filteredList_country.size() > 0 : false;

        if (0 == (allow_list ? filteredList_country.size() : 0)) {
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setTitle(ResourceIds3.tipTitle);
            dialog.showMessageText(string);
            dialog.setConfirmButton(ResourceIds3.getNumberText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The positive action opens the number manager when the number's state is 4
                    // and the get-number screen otherwise.
                    if (null != phone && 4 == phone.state) {
                        openPhoneNumberManager();
                    } else {
                        openGetNumber();
                    }
                }
            });
            dialog.setCancelButton(ResourceIds3.cancelText, null);
            dialog.show();
        } else {
            PromptDialog promptDialog = new PromptDialog(getActivity());
            promptDialog.setTitle(ResourceIds3.tipTitle);
            promptDialog.setMessageText(string);
            promptDialog.setPositiveButton(ResourceIds3.getNumberText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != phone && 4 == phone.state) {
                        openPhoneNumberManager();
                    } else {
                        openGetNumber();
                    }
                }
            });

            if (allow_list)
                promptDialog.setNegativeButton(ResourceIds3.useOtherNumberText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A single alternative calls directly from it; several open the selection
                        // screen, whose result starts the call in onActivityResult.
                        if (1 == filteredList_country.size()) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), PrivateCallActivity.class);
                            intent.putExtra("phoneNumber", historyBean.countryCodeText);
                            intent.putExtra("targetCountryCode", String.valueOf(historyBean.areaCodeValue));
                            intent.putExtra("localNumber", filteredList_country.get(0).phoneNumber);
                            intent.putExtra("localCountryCode", String.valueOf(filteredList_country.get(0).countryCode));
                            startActivity(intent);
                        } else {
                            Intent myIntent = new Intent();
                            myIntent.setClass(getActivity(), PrivatePhoneNumberSelectToUseActivity.class);
                            myIntent.putExtra("title", "query_min");
                            myIntent.putParcelableArrayListExtra("phone_list", filteredList_country);
                            myIntent.putExtra("extra_dest_type", 2);
                            myIntent.putExtra("extra_dest_phone_number", historyBean.countryCodeText);
                            myIntent.putExtra("historyBean", historyBean);
                            startActivityForResult(myIntent, requestPhoneSelect);
                        }
                    }
                });
            promptDialog.setNeutralButton(ResourceIds3.closeText, null);
            promptDialog.show();
        }
    }

    // 删除某一项
    private void deleteItem(SortedEntry entry, String userId) {
        // A null entry is ignored. For order 1, isRead 1 removes all records for the friend and
        // returns; isRead 0 removes by message id and phone number; other values delete nothing.
        // For order 2, the private history rows for the number and the friend entry are removed.
        if (entry != null) {
            if (entry.order == 1) {
                CallRecord call = (CallRecord) entry.payload;
                int isRead = call.isRead;
                if (isRead == 1) {
                    historyManager.removeByFriend(call.friendId, getActivity());
                    return;
                }
                if (isRead == 0) {
                    historyManager.removeByFriendNumber(
                            call.msgId, call.phoneNumber, getActivity());
                }

            } else if (entry.order == 2) {
                Friend f = (Friend) entry.payload;
                PrivateHistoryTable.deleteHistoryByFriend(userId, f.historyBean.countryCodeText);
                friendList.removeFriend(f, getActivity());
            }
        }
    }

    // 打开项目详情
    private void openItemDetail(SortedEntry entry) {
        // Order 1 opens the owned friend's details; order 2 opens contact details for hidden
        // friends and history details otherwise.
        if (entry != null) {
            if (entry.order == 1) {
                CallRecord history = (CallRecord) entry.payload;
                long historyId = history.friendId;
                Friend friend = settings.getOwnedFriends().getByKid(historyId);
                openFriendDetails(friend);
            } else if (entry.order == 2) {
                Friend f = (Friend) entry.payload;
                if (f.isHidden) {
                    openContactDetail(f);
                } else {
                    openHistoryDetail(f.historyBean);
                }
            }
        }
    }

    // 打开历史项目
    private void openHistoryItem(SortedEntry entry) {
        // Whole-row target: order 1 opens the call log for the record, order 2 opens history
        // details.
        if (entry != null) {
            if (entry.order == 1) {
                CallRecord call = (CallRecord) entry.payload;
                openVoipLog(call);
            } else if (entry.order == 2) {
                Friend f = (Friend) entry.payload;
                openHistoryDetail(f.historyBean);
            }
        }
    }

    // 刷新呼叫按钮可见性
    public final void refreshCallButtonVisibility() {
        // The edit button shows only when the visible tab's list has entries and edit mode is off;
        // for example, missed tab with an empty missedItems hides it even if allItems has entries.
        if (currentTab == 0) {
            if (allItems != null && !allItems.isEmpty() && editMode == 0) {
                callButton.setVisibility(View.VISIBLE);
            } else {
                callButton.setVisibility(View.GONE);
            }
        } else {
            if (missedItems != null && !missedItems.isEmpty() && editMode == 0) {
                callButton.setVisibility(View.VISIBLE);
            } else {
                callButton.setVisibility(View.GONE);
            }
        }
    }

    // 刷新列表可见性
    private void refreshListVisibility(List list) {
        // An empty list hides the edit controls and leaves edit mode, which posts message 3 if
        // edit mode was on.
        if (list.isEmpty()) {
            emptyText.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            exitEditMode();
        } else {
            refreshCallButtonVisibility();
        }
    }

    // 确认清除历史记录
    private void confirmClearHistory(final int mode) {
        // The mode is captured when the dialog opens, so a tab switch while it is showing does not
        // change what gets cleared.
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(ResourceIds3.tipTitle);
        dialog.showMessageText(getString(ResourceIds3.clearHistoryMessage));
        dialog.setConfirmButton(ResourceIds3.clearText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMTracer.info(TAG, " clear history : mode = " + mode);
                // The loading dialog stays until message 7 or 8 reloads and message 1 hides it.
                showLoadingDialog();
                clearHistory(mode);
            }
        });
        dialog.setCancelButton(ResourceIds3.noText, null);
        dialog.show();
    }

    // 清除历史记录
    private void clearHistory(int mode) {
        // Mode 0 deletes all of the user's private history and all call records; mode 1 deletes
        // each missed entry one by one through deleteItem. Both run on the calling thread before
        // the follow-up message is sent.
        if (mode == 0) {
            PrivateHistoryTable.deleteHistoryByUser(userId);
            historyManager.deleteAllCalls(getActivity());
            handler.sendEmptyMessage(7);

        } else if (mode == 1) {
            for (SortedEntry entry : (List<SortedEntry>) missedItems) {
                deleteItem(entry, userId);
            }
            handler.sendEmptyMessage(8);
        }
    }

    // 更新标签按钮状态
    private void updateTabButtons(int currentTab) {
        // The tab being selected gets the selected background and the tabActiveText color; the
        // other tab has its background removed and gets tabInactiveText.
        int colorNormal = getResources().getColor(ColorRes.tabActiveText);
        int colorSelected = getResources().getColor(ColorRes.tabInactiveText);
        if (currentTab == 0) {
            callTabButton.setBackgroundResource(ResourceIds.tabSelectedBackground);
            callTabButton.setTextColor(colorNormal);
            historyTabButton.setBackgroundResource(0);
            historyTabButton.setTextColor(colorSelected);
        } else if (currentTab == 1) {
            callTabButton.setBackgroundResource(0);
            callTabButton.setTextColor(colorSelected);
            historyTabButton.setBackgroundResource(ResourceIds.tabSelectedBackground);
            historyTabButton.setTextColor(colorNormal);
        }
    }

    // 显示数据列表
    private void showDataWithCounts(int friendCount, int voipMsgCount, String fileDomain, int editMode, int currentTab) {
        // Same as showDefaultList, except that pendingVoipDial is reset to false.
        guideLayout.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        pendingVoipDial = false;
        // setListVisible hides the edit button first; refreshListVisibility below may show it
        // again, so this order must stay.
        setListVisible(true);
        if (currentTab == 0) {
            adapter.setData(allItems, editMode, currentTab);
            refreshListVisibility(allItems);

        } else {
            adapter.setData(missedItems, editMode, currentTab);
            refreshListVisibility(missedItems);
        }
    }

    // 显示默认列表
    private void showDefaultList() {
        // Shows the list for the current tab with the current editMode; used by message 1 and as
        // the fallback in setupPages.
        guideLayout.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        setListVisible(true);
        if (currentTab == 0) {
            adapter.setData(allItems, editMode, currentTab);
            refreshListVisibility(allItems);

        } else {
            adapter.setData(missedItems, editMode, currentTab);
            refreshListVisibility(missedItems);
        }
    }

    // 显示加载对话框
    private void showLoadingDialog() {
        // Both guards skip dialog calls once the activity is finishing; showing a dialog on a
        // finishing activity can throw.
        if (loadingDialog != null && !loadingDialog.isShowing() && !getActivity().isFinishing()) {
            loadingDialog.show();
        }
    }

    // 隐藏加载对话框
    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing() && !getActivity().isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    public final void trackButtonClick(int viewId) {
        // Logs a separate event for each of the two call buttons; other ids log nothing.
        if (ResourceIds2.bottomLayout == viewId) {
            Analytics.logEvent("call", "call_button_click");
        } else if (ResourceIds2.tryNowButton == viewId) {
            Analytics.logEvent("call", "call_trynow_button_click");
        }
    }

    // 检查引导状态
    private void checkGuideState() {
        // Repeats the guide rules from message 1, against whatever the lists hold at the time of
        // the call.
        boolean isKeyTrue = SettingDao.isSettingTrue(GuideKeys.guideCall3ViewShowOnceKey, getActivity());
        if (!isKeyTrue && !GuideManager.isNorthAmericaOrUk(getActivity()) && !hasItems() && !GuideManager.hasMessages() && !GuideManager.shouldShowAddFriendGuide() && !GuideManager.shouldShowCallGuide()) {
            showEmptyState();
        } else if (!isKeyTrue && GuideManager.isNorthAmericaOrUk(getActivity()) && !hasItems() && !GuideManager.shouldShowMsgGuide() && !GuideManager.shouldShowCallGuide()) {
            showEmptyState();
        }
    }

    // 显示空状态
    private void showEmptyState() {
        // The list container is hidden and the guide layout shown; setupPages then picks which
        // guide content fills it.
        listContainer.setVisibility(View.GONE);
        guideLayout.setVisibility(View.VISIBLE);
        setupPages();
    }

    // 设置页面
    private void setupPages() {
        // With recorded contact numbers, a list of them with add-friend and add-number footers is
        // shown. Otherwise, if GdprUtils.isEnabled() is true the guide pager is shown, and if it
        // is false the screen falls back to the default list.
        ArrayList<String> numbers = GuideManager.loadRecordedContactNumbers();
        if (numbers != null && numbers.size() > 0) {
            if (emptyGuideLayout != null) {
                emptyGuideLayout.setVisibility(View.GONE);
            }
            noHistoryLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            setupCallList(numbers);
            RelativeLayout listRoot = getView().findViewById(ResourceIds2.guideTitleLayout);
            listRoot.setVisibility(View.GONE);
        } else {
            if (GdprUtils.isEnabled()) {
                noHistoryLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
                if (emptyGuideLayout == null) {
                    // A ViewStub can be inflated only once, so the inflated layout is kept and
                    // reused.
                    emptyGuideLayout = (RelativeLayout) emptyStub.inflate();
                }
                emptyGuideLayout.setVisibility(View.VISIBLE);
                getGuideTip().setupPages();
            } else {
                noHistoryLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
                if (emptyGuideLayout != null) {
                    emptyGuideLayout.setVisibility(View.GONE);
                }
                showDefaultList();
            }
        }
    }

    // 更新无号码状态
    private void updateNoNumberState(int state) {

        // State 1 hides the banner and clears isLoadingContacts, state 2 shows it with a spinner,
        // and state 3 shows it without one and raises the tip dialog; other values leave the
        // banner unchanged.
        if (state == 1) {
            noNumberLayout.setVisibility(View.GONE);
            dismissTipDialog();
            settings.isLoadingContacts = false;
        } else if (state == 2) {
            noNumberLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            noNumberText.setText(ResourceIds3.connectingText);
            dismissTipDialog();
        } else if (state == 3) {
            noNumberLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            noNumberText.setText(ResourceIds3.disconnectedText);
            showTipDialog();
            settings.isLoadingContacts = true;
        }

        // This check runs after the state branches and overrides them. A deactivated account or an idle
        // session always hides the banner and the tip dialog, whatever state was passed.
        if (settings.getMyProfile().readHasDeactivate(getActivity()) || settings.isIdle) {
            noNumberLayout.setVisibility(View.GONE);
            dismissTipDialog();
        }
    }

    private void sendUpdateBroadcast() {
        // setPackage limits delivery to this app; historyReceiver here listens for the same action
        // and reloads.
        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);
    }

    // ==================== Dialog Methods ====================

    private void showTipDialog() {
        // updateNoNumberState calls this before it sets isLoadingContacts, so the first state 3
        // shows the tip and later state 3 reports skip it until state 1 clears the flag.
        if (settings.isLoadingContacts) {
            return;
        }

        // The dialog is built once and reused for every later show.
        if (tipDialog == null) {
            createTipDialog();
        }

        if (!tipDialog.isShowing() && !getActivity().isFinishing()) {
            tipDialog.show();
        }
    }

    private void createTipDialog() {
        tipDialog = new MessageDialog(getActivity());
        tipDialog.setTitle(ResourceIds3.noticeTitle);
        tipDialog.showMessage(ResourceIds3.disconnectedMessage);
        tipDialog.setExtraButton(ResourceIds3.okText, null);
    }

    private void dismissTipDialog() {
        // Safe to call before the dialog exists.
        if (tipDialog != null && tipDialog.isShowing() && !getActivity().isFinishing()) {
            tipDialog.dismiss();
        }
    }

    private void setListVisible(boolean hasList) {
        // With entries, the swipe list and option bar show and the loading, header and guide
        // friend list views are hidden; without any, the loading layout is shown in place of the
        // list. The edit button is hidden in both cases.
        if (hasList && hasItems()) {
            swipeListView.setVisibility(View.VISIBLE);
            optionLayout.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.GONE);
            historyListView.setVisibility(View.GONE);
        } else {
            swipeListView.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupCallList(ArrayList<String> numberItems) {
        View v = getView();
        myNumberText = v.findViewById(ResourceIds2.myNumberText);
        // The ID text is filled only when a profile was loaded in initData.
        if (myNumber != null) {
            myNumberText.setText(getString(ResourceIds3.myIdPrefix) + myNumber.publicUserId);
        }

        listView = v.findViewById(ResourceIds2.guideListView);
        // A new adapter is set on every call, so the list reflects the latest recorded numbers.
        listView.setAdapter(new ItemListAdapter(numberItems, getActivity()));
        listView.setDivider(null);

        // setupPages can run many times; the footer count check adds the footer only once, so
        // buttons are not duplicated.
        if (listView.getFooterViewsCount() == 0) {
            footerView = getActivity().getLayoutInflater().inflate(ResourceIdsGroupG.guideListFooter, null);

            View addFriendBtn = footerView.findViewById(ResourceIds2.footerAddFriendButton);
            addFriendBtn.setOnClickListener(this);

            View addNumberBtn = footerView.findViewById(ResourceIds2.footerAddNumberButton);
            addNumberBtn.setOnClickListener(this);

            listView.addFooterView(footerView);
        }
    }
}
