/*
 * Shows one friend's profile (name or alias, ID, region, phone, avatar, call availability) and
 * runs the actions offered on it: alias edit, notification settings, call and SMS, call log, audio
 * or video call, and friend deletion. onCreate finds the friend by the "friendUserId" extra, then
 * runs initViews, initFriendData, refreshInfo, refreshPhoto and registerProfileReceiver in that
 * order, since each step uses views or data set by the earlier ones. Deletion goes through
 * showResultDialog(-12) and deleteFriend, and its outcome comes back to messageHandler through
 * instCallback, which is registered in onResume and dropped in onPause. The broadcast receiver
 * keeps the screen in step with profile, portrait and deletion changes made elsewhere.
 */
package ws.cysano.im.ui.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.circle.FriendDetail;
import app.circle.FriendList;

import app.analytics.Analytics;

import app.core2.AppSession;

import app.core3.BroadcastActions;

import app.dialog2.MessageDialog;
import app.dialog2.OptionPickerDialog;

import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import app.alerts.CloudAlertManager;

import app.contact.ContactList;

import crypto.CryptoUtil;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;

public class FriendDetailsActivity extends BaseActivity implements View.OnClickListener {

    public ImageView avatarView;

    public TextView statusView, idView, aliasView, remarkView, signatureView;
    public TextView genderLabelView, regionLabelView, numberView, nicknameView;
    public ImageView audioIconView, videoIconView, genderIcon;
    public Button actionButton;
    public RelativeLayout phoneLayout, changeNameLayout;
    public RelativeLayout voipLogLayout, notifyLayout;
    public FrameLayout audioCallLayout, videoCallLayout;
    public RelativeLayout menuItemOne, menuItemTwo, menuItemThree, menuItemFour, menuItemFive;

    /**
     * Profile record behind refreshInfo and refreshPhoto; a matching update broadcast replaces the
     * whole object.
     */
    public FriendDetail friendProfile;
    public MyClientInstCallback instCallback;
    public IClientInstanceBase clientInstance;

    public LoadingDialog loadingDialog;

    public Friend friend;
    public FriendList friendManager;
    /**
     * Decoded avatar owned by this activity; setPhoto recycles it before decoding a replacement,
     * and onDestroy recycles it too.
     */
    public Bitmap photoBitmap;
    public AppSession appSettings;

    /**
     * True when the friend's number matches a local contact; it picks the SMS compose variant and
     * is passed on to the call log screen.
     */
    public boolean isHidden;
    public CryptoUtil presenceChecker;
    public OptionPickerDialog menuHelper;
    public Jucore jucore;

    /**
     * Matches on kID against friendProfile, which is safe because the receiver is registered only
     * after initFriendData has set that field.
     */
    public BroadcastReceiver profileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BroadcastActions.updateFriendsData.equals(action)) {
                int operateType = intent.getIntExtra("operate", 0);
                switch (operateType) {

                    // delete friends
                    case 10000: {
                        boolean isDelete = intent.getExtras().getBoolean("isDelete");
                        long kID = intent.getExtras().getLong("kId");
                        // The screen closes only when the broadcast both marks a deletion and
                        // names this friend's kID.
                        if (isDelete && (kID == friendProfile.kID)) {
                            finish();
                        }
                        break;
                    }

                    // update friend's profile
                    case 10001: {
                        FriendDetail profile = (FriendDetail) intent.getSerializableExtra("profile");
                        // The whole profile is swapped and the text is refreshed; the avatar is
                        // not reloaded here and changes only through the portrait case.
                        if (profile.kID == friendProfile.kID) {
                            friendProfile = profile;
                            refreshInfo();
                        }
                        break;
                    }

                    // update friend's portrait
                    case 10002: {
                        byte[] head = intent.getByteArrayExtra("head");
                        // A missing "kId" extra reads as 0, which matches no real friend id.
                        if (intent.getLongExtra("kId", 0) == friendProfile.kID) {
                            setPhoto(head);
                        }
                        break;
                    }
                }
            }
        }

    };

    /**
     * Receives results that instCallback posts after the DeleteFriends request; in both cases the
     * loading dialog is closed first.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Delete friend success
                case 13:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    finish();
                    break;

                // Delete friend failed
                case 16:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    MessageDialog errorDialog = new MessageDialog(FriendDetailsActivity.this);
                    errorDialog.setTitle(StringIds.errorTitle);
                    errorDialog.showMessage(StringIds.errorMessage);
                    errorDialog.setExtraButton(StringIds.okLabel, null);
                    errorDialog.show();
                    break;

            }
        }

    };

    // initialize application data
    private void initFriendData() {

        // Must run after initViews, because it enables and styles the call views. The friend is
        // looked up again from the same extra, and the loading dialog that deleteFriend shows is
        // created here.
        appSettings = AppSession.getOrCreateInstance(this);
        friendManager = appSettings.getOwnedFriends();
        jucore = Jucore.getInstance();
        instCallback = new MyClientInstCallback(this);
        instCallback.registHandler(messageHandler);

        // Get friend by user id
        long userId = this.getIntent().getLongExtra("friendUserId", -1);
        friend = friendManager.getByUserId(userId);
        if (friend == null) {
            this.finish();
            return;
        }
        friendProfile = new FriendDetail(friend);
        friendProfile.load(this);
        if (friendProfile != null) {
            clientInstance = Jucore.getInstance().getClientInstance();
            // Asks the client instance for the presence of this one friend; the single-element id
            // array and the count 1 must agree.
            clientInstance.QueryFriendsPresence(0L, 0, new long[] { friend.userId }, 1);

            presenceChecker = new CryptoUtil();
            // Audio and video call entries are enabled, with their "on" icons, only when a public
            // key for the friend is already held.
            boolean hasKey = presenceChecker.hasFriendPubKey(friend.userId);

            if (hasKey) {
                audioCallLayout.setEnabled(true);
                videoCallLayout.setEnabled(true);
                audioIconView.setBackgroundResource(ResourceIds.audioOnIcon);
                videoIconView.setBackgroundResource(ResourceIds.videoOnIcon);

            } else {
                audioCallLayout.setEnabled(false);
                videoCallLayout.setEnabled(false);
                audioIconView.setBackgroundResource(ResourceIds.audioOffIcon);
                videoIconView.setBackgroundResource(ResourceIds.videoOffIcon);
            }

            // Builds "province/city/district", skipping null parts; for example province "P", city
            // null and district "D" give "P/D". Without a district, the country name from a
            // non-zero countryCode is used, provided the lookup returns text.
            if (!StringHelper.isEmpty(friendProfile.district)) {
                String city = "", province = "";
                if (friendProfile.province == null)
                    province = "";
                else
                    province = friendProfile.province + "/";
                if (friendProfile.city == null)
                    city = "";
                else
                    city = (friendProfile.city + "/");
                aliasView.setText(province + city + friendProfile.district);

            } else {
                int regionCode = friendProfile.countryCode;
                if (regionCode != 0) {
                    String countryName = PhoneSmsUtil.getCountryNameById(this, regionCode);
                    if (!StringHelper.isEmpty(countryName)) {
                        aliasView.setText(countryName);
                    }
                }
            }
            if (!StringHelper.isEmpty(friendProfile.phone)) {
                numberView.setText(friendProfile.phone);
            } else {
                // With no phone number, the phone row and the gender icon are both hidden.
                phoneLayout.setVisibility(View.GONE);
                genderIcon.setVisibility(View.GONE);
            }

            ContactList contactList = appSettings.getContactList();
            isHidden = false;
            if (contactList != null) {

                String number = friend.number;
                if (number != null) {
                    // isHidden turns true only if the friend's number is non-null and the contact
                    // list finds a contact for it.
                    if (contactList.findContactByNumber(number, this) != null) {
                        isHidden = true;
                    }
                }
            }
            loadingDialog = new LoadingDialog(this);
            return;
        }
        else {
            this.finish();
            return;
        }
    }

    // Initialize view contents
    private void initViews() {
        // Binds every clickable view to this activity's onClick. The menu rows come from a
        // separately inflated friendDetailsMenu layout, so they are looked up on that inflated
        // view, not the activity.
        avatarView = (ImageView) this.findViewById(ViewIds.avatarViewId);
        genderLabelView = (TextView) this.findViewById(ViewIds.genderLabelId);
        genderLabelView.setText(getString(StringIds.genderLabelText) + ":");

        regionLabelView = (TextView) this.findViewById(ViewIds.regionLabelId);
        regionLabelView.setText(getString(StringIds.regionLabelText) + ":");

        nicknameView = (TextView) this.findViewById(ViewIds.nicknameViewId);
        signatureView = (TextView) this.findViewById(ViewIds.signatureViewId);
        statusView = (TextView) this.findViewById(ViewIds.statusViewId);
        idView = (TextView) this.findViewById(ViewIds.idViewId);
        aliasView = (TextView) this.findViewById(ViewIds.aliasViewId);
        numberView = (TextView) this.findViewById(ViewIds.numberViewId);
        remarkView = (TextView) this.findViewById(ViewIds.remarkViewId);
        phoneLayout = (RelativeLayout) this.findViewById(ViewIds.phoneLayoutId);

        genderIcon = (ImageView) this.findViewById(ViewIds.genderIconId);
        audioCallLayout = (FrameLayout) this.findViewById(ViewIds.audioCallLayoutId);
        videoCallLayout = (FrameLayout) this.findViewById(ViewIds.videoCallLayoutId);

        voipLogLayout = (RelativeLayout) this.findViewById(ViewIds.voipLogLayoutId);
        voipLogLayout.setOnClickListener(this);
        changeNameLayout = (RelativeLayout) this.findViewById(ViewIds.changeNameLayoutId);
        changeNameLayout.setOnClickListener(this);

        audioCallLayout.setOnClickListener(this);
        videoCallLayout.setOnClickListener(this);
        audioIconView = (ImageView) this.findViewById(ViewIds.audioIconId);
        videoIconView = (ImageView) this.findViewById(ViewIds.videoIconId);

        notifyLayout = (RelativeLayout) this.findViewById(ViewIds.notifyLayoutId);
        notifyLayout.setOnClickListener(this);
        actionButton = (Button) this.findViewById(ViewIds.actionButtonId);
        actionButton.setOnClickListener(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View menuItems = inflater.inflate(LayoutIds.friendDetailsMenu, null);
        menuItemOne = (RelativeLayout) menuItems.findViewById(ViewIds.menuItemOneId);
        menuItemTwo = (RelativeLayout) menuItems.findViewById(ViewIds.menuItemTwoId);
        menuItemThree = (RelativeLayout) menuItems.findViewById(ViewIds.menuItemThreeId);
        menuItemFour = (RelativeLayout) menuItems.findViewById(ViewIds.menuItemFourId);
        menuItemFive = (RelativeLayout) menuItems.findViewById(ViewIds.menuItemFiveId);
        menuItemOne.setOnClickListener(this);
        menuItemTwo.setOnClickListener(this);
        menuItemThree.setOnClickListener(this);
        menuItemFour.setOnClickListener(this);
        menuItemFive.setOnClickListener(this);
        menuItems.findViewById(ViewIds.callNumberItemId).setOnClickListener(this);
        menuItems.findViewById(ViewIds.smsItemId).setOnClickListener(this);
        menuItems.findViewById(ViewIds.menuOneAltId).setOnClickListener(this);
        this.findViewById(ViewIds.backButtonId).setOnClickListener(this);
        // The option picker also sends item clicks to onClick.
        menuHelper = new OptionPickerDialog(this);
        menuHelper.setItemListener(this);
    }

    private void registerProfileReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastActions.updateFriendsData);
        // Registered through a helper that keeps the receiver not exported; onDestroy unregisters
        // it.
        PhoneUtils.registerNotExportedReceiver(this, profileReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 marks the alias editor; only a RESULT_OK return reloads the friend by kID
        // and refreshes both name views with the stored values.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            friend = AppSession.getInstance().getOwnedFriends().getByKid(friend.kID);
            if (friend != null) {
                nicknameView.setText(friend.getName());
                remarkView.setText(friend.reserveName);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps closer than 1000 ms to the previous one are dropped, which keeps a dialog or screen
        // from opening twice.
        if (ClickGuard.isFastClickWithin(1000L))
            return;

        final int id = v.getId();
        // notification settings
        if (id == ViewIds.menuItemFiveId || id == ViewIds.notifyLayoutId) {
            Intent intent = new Intent();
            intent.putExtra("KID", friend.kID);
            intent.setClass(this, FriendNotifyActivity.class);
            this.startActivity(intent);
        } else if (id == ViewIds.callNumberItemId) {
            MessageDialog callDialog = new MessageDialog(this);
            callDialog.setTitle(StringIds.actionTitle);
            callDialog.showMessage(StringIds.callNumberMessage);
            callDialog.setConfirmButton(StringIds.okLabel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dialing happens only after the user confirms, using the profile's number.
                    PhoneSmsUtil.callNumber(FriendDetailsActivity.this, friendProfile.number);
                }
            });
            callDialog.setCancelButton(StringIds.cancelLabel, null);
            callDialog.show();
        } else if (id == ViewIds.smsItemId) {
            MessageDialog smsDialog = new MessageDialog(this);
            smsDialog.setTitle(StringIds.actionTitle);
            smsDialog.showMessage(StringIds.smsNumberMessage);
            smsDialog.setConfirmButton(StringIds.okLabel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A number already saved in contacts opens the compose screen addressed with
                    // that number; otherwise the other compose helper is used.
                    if (isHidden)
                        PhoneSmsUtil.openSmsComposeWithNumber(FriendDetailsActivity.this, friendProfile.number);
                    else
                        PhoneSmsUtil.openSmsCompose(FriendDetailsActivity.this, friendProfile.number);

                }
            });
            smsDialog.setCancelButton(StringIds.cancelLabel, null);
            smsDialog.show();
            // audio call
        } else if (id == ViewIds.menuItemThreeId || id == ViewIds.audioCallLayoutId) {
            // A call starts only when appSettings.isIdle is set; the pendingCall flag is raised on
            // the image cache before the call begins. Otherwise a no-permission notice is shown.
            if (appSettings.isIdle) {
                appSettings.getImageCache().pendingCall = true;
                PhoneSmsUtil.startVoipCall(this, friendProfile, friendProfile.getName());

            } else {
                MessageDialog message = new MessageDialog(this);
                message.setTitle(StringIds.noPermissionTitle);
                message.showMessage(StringIds.noPermissionMessage);
                message.setExtraButton(StringIds.okLabel, null);
                message.show();
            }
            // video
        } else if (id == ViewIds.menuItemFourId || id == ViewIds.videoCallLayoutId) {
            // The video entry opens a group chat for the friend's userId.
            PhoneSmsUtil.openGroupChat(this, friendProfile.userId);
        }
        // back
        else if (id == ViewIds.backButtonId) {
            Intent intent = new Intent();
            // The caller gets "friendAliasName" as the alias when it is non-empty, else the
            // nickname, both read from friend and not from friendProfile.
            if (!StringHelper.isEmpty(friend.reserveName)) {
                intent.putExtra("friendAliasName", friend.reserveName);
            } else {
                intent.putExtra("friendAliasName", friend.nickName);
            }
            setResult(RESULT_OK, intent);
            this.finish();
        }
        // change the friend's alias
        else if (id == ViewIds.menuItemOneId || id == ViewIds.menuOneAltId) {
            if (friend != null) {
                Intent intent = new Intent(this, FriendChangeName.class);
                intent.putExtra("kexinID", friend.kID);
                // The "name" extra is sent only for a non-empty alias, so the editor otherwise
                // starts empty.
                if (!StringHelper.isEmpty(friend.reserveName)) {
                    intent.putExtra("name", friend.reserveName);
                }
                startActivityForResult(intent, 1);
            }
        } else if (id == ViewIds.voipLogLayoutId) {
            Intent intent = new Intent(this, FriendVoipLogActivity.class);
            intent.putExtra("kexinId", friendProfile.kID);
            intent.putExtra("isHidden", isHidden);
            startActivity(intent);
        } else if (id == ViewIds.menuItemTwoId || id == ViewIds.actionButtonId) {
            // A due cloud alert takes precedence and, when shown, nothing else happens. Otherwise
            // an idle session gets the delete confirmation carrying the friend's kID, and a
            // non-idle one gets the no-permission notice.
            if (!CloudAlertManager.getInstance().showCmnAlertIfDue(this)) {
                if (appSettings.isIdle) {
                    Bundle data = new Bundle();
                    data.putLong("kexinId", friend.kID);
                    showResultDialog(-12, data);
                } else {
                    showResultDialog(-11, null);
                }
            }
        } else if (id == ViewIds.changeNameLayoutId) {
            if (friend != null) {
                Intent intent = new Intent(this, FriendChangeName.class);
                intent.putExtra("kexinID", friend.kID);
                if (!StringHelper.isEmpty(friend.reserveName)) {
                    intent.putExtra("name", friend.reserveName);
                }
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // If the app is not initialized, the method returns before any layout is set; onDestroy
        // checks the same flag before unregistering.
        if (!super.isAppInitialized()) {
            return;
        }

        this.setContentView(LayoutIds.friendDetails);
        friendManager = AppSession.getInstance().getOwnedFriends();
        long userId = this.getIntent().getLongExtra("friendUserId", -1);
        friend = friendManager.getByUserId(userId);
        // An unknown friend finishes the screen before any view is built or any receiver is
        // registered.
        if (friend == null) {
            this.finish();
            return;
        }
        setTitleText(getString(StringIds.friendDetailsTitle));
        initViews();
        initFriendData();
        refreshInfo();
        refreshPhoto();
        registerProfileReceiver();
        
        Analytics.logEvent("Contact", "cm_friend_info_view");
    }

    @Override
    public void onDestroy() {
        // Recycling here frees the decoded avatar as soon as the screen is torn down.
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        System.gc();
        super.onDestroy();
        if (super.isAppInitialized()) {
            // If the screen finished early, for example because no friend was found, the receiver
            // was never registered, and unregistering it throws IllegalArgumentException, which is
            // ignored.
            try {
                unregisterReceiver(profileReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed so it does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so results arrive only while the screen is in the foreground; the
        // handler is registered again on every resume.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        instCallback.registHandler(messageHandler);
        jucore.registInstCallback(instCallback);
    }

    // request delete friend
    public final void deleteFriend(long nID) {
        Friend deleteFriend;
        deleteFriend = friendManager.getByKid(nID);

        if (null != deleteFriend) {
            loadingDialog.show();
            clientInstance.DeleteFriends(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(),
                    new long[] { deleteFriend.userId }, 1);
        }
    }

    // update user interface
    public final void refreshInfo() {
        // A non-empty alias fills both the nickname and remark views; otherwise only the nickname
        // is set and the remark view keeps its previous text.
        if (friendProfile == null)
            return;

        if (!StringHelper.isEmpty(friendProfile.reserveName)) {
            nicknameView.setText(friendProfile.reserveName);
            remarkView.setText(friendProfile.reserveName);
        } else {
            nicknameView.setText(friendProfile.nickName);
        }
        idView.setText("ID: " + friendProfile.kID);
    }

    // update user portrait
    public final void refreshPhoto() {
        // The portrait bytes come from the profile record; null leads to the default avatar.
        byte[] image = friendProfile.getPhoto(this);
        setPhoto(image);
    }

    /**
     * Null input shows the default avatar and leaves the current bitmap as it is. Otherwise the
     * old bitmap is recycled before decoding. Data over 1048576 bytes is decoded as RGB_565 with
     * inSampleSize 3 to reduce memory use. Any Throwable, including an out-of-memory error, is
     * caught, which leaves photoBitmap null and clears the image.
     */
    public final void setPhoto(byte[] image) {

        if (image == null) {
            avatarView.setImageResource(ResourceIds.defaultAvatar);
            return;
        }
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
        }
        photoBitmap = null;

        try {
            if (image.length > (1024 * 1024)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inSampleSize = 3;
                photoBitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
            } else {
                photoBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            }
        } catch (Throwable t) {
            CMTracer.printIfDebug(t);
        }
        if (photoBitmap != null) {
            // The decoded bitmap is shown rounded, with 2000 passed as the rounding argument.
            avatarView.setImageBitmap(BitmapUtil2.toRoundedBitmap(photoBitmap, 2000));

        } else {
            avatarView.setImageBitmap(null);
        }
    }

    // Show a confirmation or notice dialog to the user
    public void showResultDialog(int id, Bundle data) {
        MessageDialog dialog = new MessageDialog(this);
        switch (id) {

            // Result Dialog: Delete friend
            case -12:
                String vTips1 = this.getString(StringIds.deleteWarningFirst);
                String vTips2 = this.getString(StringIds.deleteWarningSecond);
                final Long kexinId = data.getLong("kexinId");
                String content = vTips1 + "\n" + vTips2;
                dialog = new MessageDialog(this);
                dialog.setTitle(StringIds.deleteTitle);
                dialog.showMessageText(content);
                // The idle state is checked again at click time, so a session that stopped being
                // idle after the dialog opened gets the notice instead of a delete request.
                View.OnClickListener vclick = new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (appSettings.isIdle) {
                            deleteFriend(kexinId);
                        } else {
                            showResultDialog(-11, null);
                        }
                    }
                };
                // The button labelled OK is set through setCancelButton and runs the delete; the
                // one labelled cancel is set through setConfirmButton and only closes the dialog.
                dialog.setCancelButton(StringIds.okLabel, vclick);
                dialog.setConfirmButton(StringIds.cancelLabel, null);
                dialog.show();
                break;

            case -11:
                dialog = new MessageDialog(this);
                dialog.setTitle(StringIds.noPermissionTitle);
                dialog.showMessage(StringIds.noPermissionMessage);
                dialog.setExtraButton(StringIds.okLabel, null);
                dialog.show();
                break;

        }
    }

}
