/*
 * Shows the secretary message list from SecretaryDao, lets the user toggle the secretary switch,
 * and opens a screen chosen by each tapped message's type. onCreate stores the screen orientation
 * in ChatBackgroundHelper.minWidth, then runs initViews before initAdapter, because initAdapter's
 * updateTitle and list setup use the views that initViews looks up. A non-exported receiver for
 * "action_update_secretary" reloads the list and is registered in onCreate and unregistered in
 * onDestroy. The chat background is applied to toggleLayout through ChatBackgroundTask when the
 * window attaches, and again on every focus change after the first. secretaryList, adapter and
 * listView are shared by the receiver, the switch handler and the long-click menu, and each of
 * them reloads or edits the list and then scrolls to its end.
 */
package ws.cysano.im.ui.chat.secretary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.alerts.PremiumCloudFlow;
import app.analytics.Analytics2;
import app.chat.support.ChatBackgroundHelper;
import app.chat.support.ChatNotifier;
import app.chat.support.ScreenAdapter;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.data.NumberInfo;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.ChatSettingsDao;
import app.db2.SecretaryDao;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.premium.FeatureGate;
import app.resources.ArrayIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.secretary.MessageItem;
import app.secretary.SecretaryAdapter;
import app.secretary.SecretaryAlarms;
import app.sticker.ChatBackgroundTask;
import app.util.DialogUtils;
import app.util.PhoneUtils;

import java.util.ArrayList;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatLockIllustrateActivity;
import ws.cysano.im.ui.gift.ChooseFriendToUseActivity;
import ws.cysano.im.ui.my_account.ConfirmEmailActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.others.EmailSetActivity;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.others.InviteFriendsActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.im.ui.telvivex.PrivateFilterActivity;
import ws.cysano.im.ui.telvivex.TelviVexHelpActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.VoiceMailSetActivity;
import ws.cysano.im.ui.subs.SubsPayFailedTipSecretaryActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class SecretaryListViewActivity extends BaseActivity implements
        View.OnClickListener, View.OnLongClickListener {
    public RelativeLayout rootLayout;
    public RelativeLayout toggleLayout;
    public LinearLayout listContainer;
    public ListView listView;
    public LinearLayout.LayoutParams containerParams;
    public int screenWidth;
    /**
     * Set to false here and not changed in the code shown.
     */
    public boolean loading = false;
    /**
     * Lets onWindowFocusChanged skip the first focus event, because onAttachedToWindow has already
     * loaded the background by then.
     */
    public boolean firstFocus = true;

    public int displayWidth;
    public int displayHeight;

    public TextView statusText;
    /**
     * Local copy of the switch state, read from SecretaryAlarms in initAdapter and flipped by the
     * rootLayout click handler.
     */
    public boolean secretaryEnabled;

    public CMCheckBox.OnCheckedChangeListener checkedListener = new CMCheckBox.OnCheckedChangeListener() {

        @Override
        //开关
        public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked) {
            // Saves the new checked state directly as the secretary switch.
            SecretaryAlarms.setSecretarySwitch(SecretaryListViewActivity.this, isChecked);
        }
    };

    public SecretaryAdapter adapter;
    public AlertDialog longClickDialog;
    /**
     * Replaced on each reload from SecretaryDao and handed to the adapter, so it is the list the
     * screen shows.
     */
    public ArrayList secretaryList;

    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expects the clicked view's tag to hold its MessageItem, which performAction then
            // dispatches on.
            MessageItem messageItem = (MessageItem) v.getTag();
            performAction(messageItem);
        }
    };

    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_update_secretary".equals(action)) {
                if (secretaryList != null) {
                    // The old list is cleared before the reference is replaced by the freshly
                    // loaded one.
                    secretaryList.clear();
                }
                secretaryList = SecretaryDao.getMessages(SecretaryListViewActivity.this);
                adapter.setItems(secretaryList);
                // Selecting position getCount() scrolls to the end of the list, where the newest
                // entries are shown.
                listView.setSelection(listView.getCount());

                // Messages are marked read, and the bottom count broadcast is sent, only when a
                // view in this window has focus. Otherwise the new messages stay unread.
                View view = SecretaryListViewActivity.this.getCurrentFocus();
                if (null != view) {
                    SecretaryDao.markAllRead(SecretaryListViewActivity.this);
                    BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount,
                            SecretaryListViewActivity.this);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be disabled before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.secretaryListLayout);
        // ChatListViewUnreadMsgRelativelayout reads this value and compares it with
        // Configuration.ORIENTATION_LANDSCAPE to choose its landscape or portrait backgrounds, so
        // it must be set before layout.
        ChatBackgroundHelper.minWidth = getResources().getConfiguration().orientation;
        setTitleText (getString(ResourceIds3.secretaryTitle));
        initViews();
        initAdapter();
        // Registered only after initAdapter, because the receiver uses adapter and listView right
        // away.
        PhoneUtils.registerNotExportedReceiver(SecretaryListViewActivity.this, updateReceiver,
                new IntentFilter("action_update_secretary"));
        ScreenAdapter.initScale(this);
    }

    private void initViews(){
        toggleLayout = (RelativeLayout) findViewById(ResourceIds2.secretaryBackgroundLayout);
        listView = (ListView) findViewById(ResourceIds2.secretaryListView);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        listContainer = (LinearLayout) findViewById(ResourceIds2.secretaryListContainer);
        rootLayout = (RelativeLayout) findViewById(ResourceIds2.secretarySwitchLayout);
        statusText = (TextView) findViewById(ResourceIds2.secretarySwitchText);

        // Tapping the switch row plays the default ringtone, with any error only printed, then
        // flips and saves the switch. It then adds a notice message whose text and code depend on
        // the new state and reloads the list.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    ChatNotifier chatNotifier = new ChatNotifier();
                    try {
                        chatNotifier.playDefaultRingtone(SecretaryListViewActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    secretaryEnabled = !secretaryEnabled;
                    SecretaryAlarms.setSecretarySwitch(SecretaryListViewActivity.this, secretaryEnabled);

                    updateTitle();

                    Resources res = getResources();
                    // Holds the value returned by insertMessage. A zero value skips the follow-up
                    // save below.
                    long timestamp = 0l;
                    if (secretaryEnabled) {
                        timestamp = SecretaryDao.insertMessage(
                                SecretaryListViewActivity.this, res.getString(ResourceIds3.secretarySwitchedOnMessage),
                                3, 0, 107, "");
                    } else {
                        timestamp = SecretaryDao.insertMessage(
                                SecretaryListViewActivity.this, res.getString(ResourceIds3.secretarySwitchedOffMessage),
                                3, 0, 108, "");
                    }
                    secretaryList = SecretaryDao.getMessages(SecretaryListViewActivity.this);
                    adapter.setItems(secretaryList);
                    listView.setSelection(listView.getCount());

                    if (0l != timestamp) {
                        // The follow-up item carries the inserted message's timestamp with groupId
                        // set to 1 and is passed to SecretaryDao.saveMessage.
                        MessageItem item = new MessageItem();
                        item.timestamp = timestamp;
                        item.groupId = 1;
                        SecretaryDao.saveMessage(SecretaryListViewActivity.this, item);
                    }
                }
            });
        containerParams = (android.widget.LinearLayout.LayoutParams) listContainer
                .getLayoutParams();
        screenWidth = SecretaryListViewActivity.this.getWindowManager()
                .getDefaultDisplay().getWidth();
        // The list container is forced to the full display width.
        containerParams.width = screenWidth;
    }

    private void initAdapter() {
        Display mDisplay = getWindowManager().getDefaultDisplay();
        displayWidth = mDisplay.getWidth();
        displayHeight = mDisplay.getHeight();
        // The stored switch state is read before updateTitle, so the status text matches the saved
        // setting on first display.
        secretaryEnabled = SecretaryAlarms.isSwitchOn(SecretaryListViewActivity.this);
        updateTitle();
        secretaryList = SecretaryDao.getMessages(SecretaryListViewActivity.this);
        adapter = new SecretaryAdapter(secretaryList, this, displayWidth, displayHeight);
        adapter.setLongClickListener(SecretaryListViewActivity.this);
        adapter.setClickListener(itemClickListener);
        listView.setAdapter(adapter);
        // Opens the list at its last entry, and then every message is marked read because the user
        // is looking at the list.
        listView.setSelection(listView.getCount());
        adapter.notifyDataSetChanged();
        SecretaryDao.markAllRead(SecretaryListViewActivity.this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadBackground();
    }

    private void loadBackground() {
        // The chat settings for the current user supply the background path in their label field.
        NumberInfo settings = ChatSettingsDao.loadSettings(this, AppSession.getOrCreateInstance(this).getCurrentUserId());
        String chatPath;
        if (settings == null || (chatPath = settings.label) == null) {
            // The fallback name is the same literal that ChatListViewUnreadMsgRelativelayout maps
            // to its first built-in background.
            chatPath = "R.drawable.chat_background_01";
        }
        ChatBackgroundTask task = new ChatBackgroundTask(toggleLayout, this);
        task.applyBackgroundPath(chatPath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(updateReceiver);
        // Dismissing here avoids leaving a dialog window attached to a destroyed activity.
        if (longClickDialog != null && longClickDialog.isShowing()) {
            longClickDialog.dismiss();
            longClickDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the back button is registered with this listener in initViews. The switch row uses
        // its own listener.
        if (id == ResourceIds2.backButton) {
            SecretaryListViewActivity.this.finish();
        } else if (id == ResourceIds2.secretarySwitchLayout) {
            MessageItem item = (MessageItem) v.getTag();
            item.getContent();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The long-pressed view's tag must hold its MessageItem, which the menu choice below acts
        // on.
        final MessageItem item = (MessageItem) v.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setItems(ArrayIds.longClickMenuItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The first menu entry updates the message's stored record with -1 and
                            // "pre2", then removes it from the in-memory list and refreshes the
                            // list. Other entries do nothing.
                            case 0:
                                SecretaryDao.updateMessageField(SecretaryListViewActivity.this,
                                        item.timestamp, -1, "pre2");
                                secretaryList.remove(item);
                                adapter.setItems(secretaryList);
                                listView.setSelection(listView.getCount());
                                longClickDialog = null;
                                break;

                            default:
                                break;
                        }
                    }
                });
        builder.create();
        longClickDialog = builder.show();
        // Tapping outside the menu closes it.
        if (longClickDialog != null) {
            longClickDialog.setCanceledOnTouchOutside(true);
        }
        // Returning true marks the long press as handled.
        return true;
    }

    public final void updateTitle() {
        if (secretaryEnabled) {
            statusText.setText(ResourceIds3.secretaryStatusOn);
        } else {
            statusText.setText(ResourceIds3.secretaryStatusOff);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The first focus event arrives right after attachment, when the background has just been
        // loaded. Every later change, whether focus is gained or lost, reloads it.
        if (!firstFocus) {
            loadBackground();
        }
        firstFocus = false;
        super.onWindowFocusChanged(hasFocus);
    }

    public final void performAction(MessageItem item) {
        Intent i;
        // Dispatches on messageType. Types not listed, and type 130, do nothing.
        switch (item.messageType) {
            case 1:
                i = new Intent(SecretaryListViewActivity.this, InviteFriendsActivity.class);
                startActivity(i);
                break;
            case 2:
                i = new Intent(SecretaryListViewActivity.this, NewPasswordActivity.class);
                startActivity(i);
                break;
            case 3:
                i = new Intent(SecretaryListViewActivity.this, EmailSetActivity.class);
                startActivity(i);
                break;
            case 4:
                i = new Intent(SecretaryListViewActivity.this, ChatLockIllustrateActivity.class);
                startActivity(i);
                break;
            case 5: {
                AppSession appSession = AppSession.getInstance();
                // With a passcode enabled the user goes to security settings. Otherwise a dialog
                // to set a password is shown.
                if (appSession.isPasscodeEnabled()) {
                    i = new Intent(SecretaryListViewActivity.this, SecuritySettingsActivity.class);
                    startActivity(i);
                } else {
                    DialogUtils.showSetPasswordDialog(SecretaryListViewActivity.this);
                }
                break;
            }
            case 6:
                MessageDialog dialog = new MessageDialog(SecretaryListViewActivity.this);
                dialog.showTitleText("");
                dialog.showMessage(ResourceIds3.secretaryNoticeMessage);
                dialog.setExtraButton(ResourceIds3.ok, null);
                dialog.show();
                break;
            // Types 8, 116 and 118 all open the premium screen through PremiumCloudFlow.
            case 8: {
                PremiumCloudFlow premiumFlow = PremiumCloudFlow.getInstance();
                premiumFlow.openPremiumScreen(this);
                break;
            }
            case 111:
                // Without premium features the user sees the upgrade confirmation instead of the
                // voicemail settings. The message subject is passed as the phone number.
                if (!FeatureGate.hasPremiumFeatures()) {
                    showConfirmDialog();
                    break;
                }
                i = new Intent(SecretaryListViewActivity.this, VoiceMailSetActivity.class);
                i.putExtra("phone_number", item.subject);
                startActivity(i);
                break;
            case 112:
                i = new Intent(SecretaryListViewActivity.this, PrivateFilterActivity.class);
                i.putExtra("phone_number", item.subject);
                startActivity(i);
                break;
            case 116:
            case 118: {
                PremiumCloudFlow premiumFlow = PremiumCloudFlow.getInstance();
                premiumFlow.openPremiumScreen(this);
                break;
            }
            case 105:
            case 106:
            case 109:
            case 110:
            case 113:
                // Renewal is started only when no call is in progress and a PhoneBean exists for
                // the current user id and the subject number. Otherwise the tap does nothing.
                if (!PhoneUtils.isInCall(SecretaryListViewActivity.this)) {
                    PhoneBean phoneBean = CallPlanDao.getPhoneBean("" + AppSession.getInstance().getCurrentUserId(), item.subject);
                    if (phoneBean != null) {
                        PhoneUtils.routeRenewal(SecretaryListViewActivity.this, phoneBean);
                    }
                }
                break;
            case 130:
                break;
            case 131:
                i = new Intent(SecretaryListViewActivity.this, SubsPayFailedTipSecretaryActivity.class);
                startActivity(i);
                break;
            case 127:
            case 128:
                Analytics2.trackEvent(this, "Private Number", "see private number help from secretry", null, 0L);
                i = new Intent(this, TelviVexHelpActivity.class);
                startActivity(i);
                break;
            case 120:
                i = new Intent(this, FeedbackActivity.class);
                startActivity(i);
                break;
            case 121: {
                AppSession appSession = AppSession.getInstance();
                boolean passcodeOn = appSession.isPasscodeEnabled();
                boolean superPasswdOn = SettingDao.isSettingTrue(AppPreferences.isSettingSuperPasswordKey, this);

                // Only when the passcode is off and the super password setting is on does the user
                // go to email confirmation. In every other combination, My Account opens.
                if (!passcodeOn && superPasswdOn) {
                    i = new Intent(SecretaryListViewActivity.this, ConfirmEmailActivity.class);
                    startActivity(i);
                } else {
                    i = new Intent(SecretaryListViewActivity.this, MyAccountActivity.class);
                    startActivity(i);
                }
                break;
            }
            case 123:
                i = new Intent(SecretaryListViewActivity.this, PrivatePhoneNumberManagerActivity.class);
                startActivity(i);
                break;
            case 114:
                i = new Intent(SecretaryListViewActivity.this, ChooseFriendToUseActivity.class);
                startActivity(i);
                break;
            case 115:
            case 117:
                i = new Intent(SecretaryListViewActivity.this, AppLockManagerActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    private void showConfirmDialog() {
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(ResourceIds3.premiumDialogTitle);
        messageDialog.showMessage(ResourceIds3.premiumDialogMessage);
        // The dialog cannot be cancelled with back, so the user must choose one of the two
        // buttons.
        messageDialog.setCancelable(false);
        messageDialog.setConfirmButton(ResourceIds3.premiumDialogConfirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumCloudFlow premiumFlow = PremiumCloudFlow.getInstance();
                premiumFlow.openPremiumScreen(SecretaryListViewActivity.this);
            }
        });

        // The cancel button runs no action of its own in this code.
        messageDialog.setCancelButton(ResourceIds3.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        messageDialog.show();
    }
}
