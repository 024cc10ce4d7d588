/*
 * Lets the user view and edit their own profile: avatar, nickname, public ID, verification state,
 * bound email and password entries, plus links to private numbers and sharing. The avatar flow
 * goes through a picker screen, then the camera or album, then the crop screen, and then uploads
 * the cropped bytes through the client instance. Server replies arrive on messageHandler, which
 * must be registered with the callback in onResume before any upload starts. A successful avatar
 * change or deletion triggers a full profile update, and that update's success saves the profile
 * locally and sets the activity result. The fields headBitmap, headImageBytes, headDeleted and the
 * static headPhotoPath carry the avatar state between these steps.
 */
package ws.cysano.im.ui.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.alerts.PremiumCloudFlow;
import app.analytics.Analytics2;
import app.analytics.PurchaseNumberHelper;
import app.core2.AppSession;
import app.core2.FileLogger;
import app.core3.BroadcastActions;
import app.core3.ScreenLockManager;
import app.data.Country;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.SettingDao;
import app.dialog2.ListDialogBuilder;
import app.dialog2.MessageDialog;
import app.gdpr.GdprUtils;
import app.guide2.GuideKeys;
import app.guide2.GuideManager;
import app.permission.PermissionManager;
import app.premium.FeatureGate;
import app.telvivex.gift.GiftTrialManager;
import app.profile.UserProfile;
import ws.cysano.im.R;
import app.superpassword.SuperPasswordUtils;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.PhotoUtil;
import app.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.guide_page_new.GuidePageNewTelviVexActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class MyProfileEditActivity extends BaseActivity implements
        View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "MyProfileEditActivity";

    /**
     * Codes that showErrorDialog switches on; any other value shows nothing.
     */
    private static final int ERROR_DIALOG_ID_4 = 4;
    private static final int ERROR_DIALOG_ID_5 = 5;
    private static final int ERROR_DIALOG_ID_6 = 6;

    public AppSession accountManager;
    public UserProfile userProfile;
    public ImageView headImageView;
    /**
     * Decoded current avatar, or null when none is set or it was deleted; uploadHeadImage and
     * saveChangedFields treat null as a request to remove the photo.
     */
    public Bitmap headBitmap;
    /**
     * Cropped image bytes waiting to be uploaded; null means there is nothing new to send.
     */
    public byte[] headImageBytes;
    /**
     * Static, so it is shared by every instance and read through getHeadPhotoPath when the avatar
     * is saved after a server reply.
     */
    public static String headPhotoPath;
    /**
     * Set when the user picks deletion and cleared after a new crop succeeds; openHeadPicker reads
     * it to decide whether a current photo exists.
     */
    public boolean headDeleted = false;

    /**
     * Request codes for the photo flow; onActivityResult tells the steps apart with these, with 2
     * for the picker screen and 7 and 8 for other screens.
     */
    private final int SYSTEM_PHOTO = 3;
    private final int CAMERA_PHOTO = 4;
    private final int PHOTO_REQUEST_GALLERY = 5;
    private final int CROP_HEADPHOTO = 6;

    public IClientInstance clientInstance;
    public Jucore jucore;
    public MyClientInstCallback clientCallback;
    public TextView titleView;
    public TextView accountView;
    public TextView nameView;
    public TextView statusLabelView;
    public TextView statusTextView;
    public TextView kexinIdView;
    public TextView signatureView;
    public TextView infoView;

    public LoadingDialog loadingDialog;
    public String[] dialogItems;
    public RelativeLayout headLayout;
    public RelativeLayout shareLayout;
    /**
     * Raw list indexed by the integer tag of a long-pressed view; entries are cast to PhoneBean in
     * onLongClick.
     */
    public List phoneBeans = new ArrayList();
    public ListDialogBuilder deleteDialog;
    /**
     * Number chosen on the last long press; DeleteListener reads it when the user confirms.
     */
    public String deleteCallee;
    public RelativeLayout profileItemLayout;
    public RelativeLayout optionLayout;
    public TextView verifyStatusView;

    /**
     * email
     */
    public String emailAddress;
    public RelativeLayout emailLayout;
    public ImageView emailStatusIcon;
    public TextView emailTextView;
    public ImageView emailArrowIcon;
    public RelativeLayout passwordLayout;
    public RelativeLayout newPasswordLayout;

    /**
     * Address country read once in initData; saveChangedFields compares its phone code with the
     * profile's current one.
     */
    public Country remoteProfile;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_profile_edit_activity);
        findViewById(R.id.myaccount).setOnClickListener(this);
        findViewById(R.id.myProfilePrivateNumbersRelativeLayout).setOnClickListener(this);

        // initViews must run first because initData writes into the views it looks up.
        initViews();
        initData();
    }

    /**
     * Looks up every view and attaches this activity as the click listener; onClick tells the rows
     * apart by view id.
     */
    private void initViews() {
        accountView = (TextView) findViewById(R.id.account);
        titleView = (TextView) findViewById(R.id.title);
        signatureView = (TextView) findViewById(R.id.signature);
        statusLabelView = (TextView) findViewById(R.id.statusLabel);
        headImageView = (ImageView) findViewById(R.id.myProfileHeadImg);
        infoView = (TextView) findViewById(R.id.myProfileEmail);
        nameView = (TextView) findViewById(R.id.myProfileName);
        statusTextView = (TextView) findViewById(R.id.statusLabel);
        profileItemLayout = (RelativeLayout) findViewById(R.id.profileItemLayout);
        profileItemLayout.setOnClickListener(this);
        titleView.setText(getString(R.string.myInfo));

        kexinIdView = (TextView) findViewById(R.id.myProfileKeixnID);
        headLayout = (RelativeLayout) findViewById(R.id.myProfileHeadImgRelativeLayout);
        headLayout.setOnClickListener(this);
        shareLayout = (RelativeLayout) findViewById(R.id.shareCysaNoLayout);
        shareLayout.setOnClickListener(this);
        headImageView.setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);
        verifyStatusView = (TextView) findViewById(R.id.my_account_view_option_text);
        optionLayout = (RelativeLayout) findViewById(R.id.verify_relativeLayout);
        optionLayout.setOnClickListener(this);

        emailLayout = (RelativeLayout) findViewById(R.id.email_relativeLayout);
        emailLayout.setOnClickListener(this);
        emailStatusIcon = (ImageView) findViewById(R.id.email_status_icon);
        emailTextView = (TextView) findViewById(R.id.email_textView);
        emailArrowIcon = (ImageView) findViewById(R.id.email_right_arrow);

        passwordLayout = (RelativeLayout) findViewById(R.id.password_relativeLayout);
        passwordLayout.setOnClickListener(this);
        newPasswordLayout = (RelativeLayout) findViewById(R.id.new_password_relativeLayout);
        newPasswordLayout.setOnClickListener(this);
    }

    /**
     * Reads the session profile and fills the screen; showHeadImage and refreshProfileInfo depend
     * on userProfile being set here.
     */
    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);

        accountManager = AppSession.getOrCreateInstance(this);
        userProfile = accountManager.getMyProfile();
        // get dialog items
        dialogItems = getResources().getStringArray(R.array.verify_dialog_items);

        showHeadImage();

        refreshProfileInfo();

        // A public ID of 0 counts as unset, so the internal user ID is shown as plain text without
        // the formatted label.
        if (0 != userProfile.publicUserId) {
            kexinIdView.setText(getResources().getString(R.string.kexin_id,
                    String.valueOf(userProfile.publicUserId)));
        } else {
            kexinIdView.setText("" + userProfile.userId);
        }

        remoteProfile = accountManager.getMyProfile().getAddressCountry(this);
        // Verification text comes from the session's profile object rather than the local
        // userProfile reference.
        updateVerifyStatus();
        emailAddress = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        refreshEmailStatus();

        // Runs after refreshEmailStatus so that, for user type 1, it can hide the email row even
        // if the refresh had just shown it.
        hideRestrictedItems();
    }

    /**
     * Falls back to the default drawable when the profile has no stored photo; otherwise it shows
     * a rounded copy of the bitmap.
     */
    private void showHeadImage() {
        headBitmap = userProfile.getPhotoBitmap();
        if (headBitmap == null) {
            headImageView.setImageResource(R.drawable.default_head);
        } else {
            headImageView.setImageBitmap(BitmapUtil2
                    .toRoundedBitmap(headBitmap, 2000));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile may have been edited in MyProfileEditItemActivity, so the name is reloaded
        // each time the screen returns.
        refreshProfileInfo();
        applyMyAccountMode();
        // The handler is attached to the callback before the callback is registered, so server
        // replies that arrive while visible reach messageHandler.
        clientCallback.registHandler(messageHandler);
        jucore.registInstCallback(clientCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds a new MessageDialog on each call; only code 4 finishes the activity, after setting
     * the result, when OK is pressed.
     */
    private void showErrorDialog(int errorCode) {

        switch (errorCode) {
        case ERROR_DIALOG_ID_4:
            MessageDialog alertDialog4 = new MessageDialog(this);
            alertDialog4.setTitle(R.string.tip_no_internet_title);
            alertDialog4.showMessage(R.string.tip_no_internet_connection_text);
            alertDialog4.setExtraButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setFriendResult();
                    finish();
                }
            });
            alertDialog4.show();
            break;
        case ERROR_DIALOG_ID_5:
            MessageDialog alertDialog5 = new MessageDialog(this);
            alertDialog5.setTitle(R.string.tip_vitual_text);
            alertDialog5.showMessage(R.string.error_update_profile);
            alertDialog5.setExtraButton(R.string.ok, null);
            alertDialog5.show();
            break;
        case ERROR_DIALOG_ID_6:
            MessageDialog alertDialog6 = new MessageDialog(this);
            alertDialog6.setTitle(R.string.tip_vitual_text);
            alertDialog6.showMessage(R.string.error_update_profile_timeout);
            alertDialog6.setExtraButton(R.string.ok, null);
            alertDialog6.show();
            break;
        default:
            break;
        }
    }

    private void openHeadPicker(){
        Intent intent = new Intent(this, AddPortraitActivity.class);
        // The extra tells the picker that a current photo exists, so it is sent only when a bitmap
        // is loaded and not marked deleted.
        if (headBitmap != null && !headDeleted) {
            intent.putExtra("getDrawable", "getDrawable");
        }

        intent.putExtra("from", "MyProfileEditActivity");
        // Request code 2; onActivityResult reads the chosen action from the "result" extra.
        startActivityForResult(intent, 2);

        // The activity passed in is never null here, so the transition is always applied to this
        // activity.
        new Object() {
            public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
                if (activity != null) {
                    activity.overridePendingTransition(enterAnim, exitAnim);
                    return;
                }
                MyProfileEditActivity.this.overridePendingTransition(enterAnim, exitAnim);
            }
        }.overrideTransition(this, R.anim.activity_in_anim, R.anim.activity_stay_anim);

    }

    /**
     * show delete dialog
     */
    private void showDeleteDialog(String callee) {
        // Stored before showing, so a dialog built on an earlier call still deletes the number
        // from the latest long press.
        this.deleteCallee = callee;
        // Built lazily once and reused on later long presses.
        if (deleteDialog == null) {
            deleteDialog = new ListDialogBuilder(this, new DeleteListener());
            deleteDialog.showItems(getResources().getStringArray(R.array.delete_dialog_items));
            deleteDialog.setTitle(R.string.callInfo_deleteBtn);
        }
        deleteDialog.show();
    }

    /**
     * Used by messageHandler when it saves the avatar; it returns null after a deletion and the
     * crop path after a new photo.
     */
    public static String getHeadPhotoPath() {
        return MyProfileEditActivity.headPhotoPath;
    }

    /**
     * Runs on the main thread and receives server replies forwarded by clientCallback; the what
     * codes form a chain, where an avatar reply of 15 or 21 calls updateProfileToServer, whose
     * reply of 14 saves the profile.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 14: // profile update result
                Bundle bundle = msg.getData();
                if (bundle == null) {
                    return;
                }
                UpdateProfileResponse res = (UpdateProfileResponse) bundle
                        .getSerializable("updateProfileResponse");
                if (res == null) {
                    return;
                }
                // Any nonzero errCode is ignored here, so the loading dialog stays up unless a
                // failure message with code 22 arrives.
                if (res.errCode == 0) {// success
                    int profileVersion = res.LatestProfileVerCode;
                    userProfile.profileVersionCode = profileVersion;
                    // The server's latest version code is stored before saving so the local copy
                    // matches the server.
                    userProfile.updateProfileToDb(MyProfileEditActivity.this);
                    accountManager.setMyProfile(userProfile);

                    // dimiss loading animator
                    if (loadingDialog != null
                            && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    // Sets the result for the caller, then saves and notifies listeners through
                    // saveProfile.
                    setFriendResult();
                    saveProfile();
                }
                break;
            case 15: // head image update result
                // Unlike case 14, this does not check the bundle for null before reading the
                // response.
                UpdateProfileResponse updateHeadImgResponse = (UpdateProfileResponse) msg
                        .getData().getSerializable("updateHeadImgResponse");
                if (updateHeadImgResponse == null) {
                    return;
                }
                if (updateHeadImgResponse.errCode == 0) {
                    // After a new upload this stores the cropped bytes and the path that was reset
                    // to PhotoUtil.getZipPath in the crop result.
                    userProfile.saveAvatar(headImageBytes, getHeadPhotoPath(), MyProfileEditActivity.this);
                    // The loading dialog stays visible until the following profile update reply,
                    // case 14, dismisses it.
                    updateProfileToServer();
                    // notify friends update kerber head
                    Intent intent_updateAvatar = new Intent(
                            BroadcastActions.updateFriendsAvatar);
                    intent_updateAvatar.setPackage(AppSession.getInstance().getContext().getPackageName());
                    AppSession.getInstance().getContext().sendBroadcast(intent_updateAvatar);
                }
                break;
            case 22: // update failed
                // dimiss loading animator
                if (loadingDialog != null
                        && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                Bundle bundle_fail = msg.getData();
                // The dialog is dismissed for every failure message, but the error dialog appears
                // only when the flag is true.
                boolean failed = bundle_fail.getBoolean("OnUpdateFail");
                if (failed) {
                    showErrorDialog(5);
                }
                break;
            case 21: // head image deletion result
                Bundle data_delete = msg.getData();
                // On success headImageBytes and headPhotoPath were already cleared by the delete
                // action, so saveAvatar receives nulls.
                boolean b_bool = data_delete.getBoolean("deleteSuccess");
                if (b_bool) {// success
                    userProfile.saveAvatar(headImageBytes, getHeadPhotoPath(), MyProfileEditActivity.this);
                    Intent intent_updateAvatar = new Intent(
                            BroadcastActions.updateFriendsAvatar);
                    intent_updateAvatar.setPackage(AppSession.getInstance().getContext().getPackageName());
                    AppSession.getInstance().getContext().sendBroadcast(intent_updateAvatar);

                    updateProfileToServer();
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * refresh email row
     */
    public final void refreshEmailStatus() {
        // Decision tree: with a passcode set and the super password process in place, the new
        // process shows either an "add email" prompt or the masked bound email; the older process
        // shows the email row only when an email is bound. Without the super password process the
        // row is hidden, and without a passcode only the bound email decides.
        if (AppSession.getInstance().isPasscodeEnabled()) {
            if (SuperPasswordUtils.isSuperPasswordProcessSet()) {

                if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                    if (StringHelper.isEmpty(emailAddress)) {
                        emailStatusIcon.setVisibility(View.VISIBLE);
                        emailTextView.setText(getResources().getString(R.string.link_email_add_text));
                        emailArrowIcon.setVisibility(View.VISIBLE);
                    } else {

                        // Once an email is bound the row is no longer clickable, so onClick's
                        // email branch cannot fire for it.
                        emailLayout.setOnClickListener(null);
                        emailTextView.setText(maskEmail(emailAddress));
                        emailArrowIcon.setVisibility(View.GONE);
                        emailStatusIcon.setVisibility(View.INVISIBLE);
                    }

                } else {
                    emailTextView.setText(maskEmail(emailAddress));
                    refreshEmailRow();
                }
            } else {
                // Hides the row when a passcode exists but no super password process is set.
                CMTracer.info("MyProfileEditActivity", "eppp or");
                emailLayout.setVisibility(View.GONE);
            }

        } else {
            refreshEmailRow();
        }
    }

    /**
     * show the email row only if an email is bound
     */
    public final void refreshEmailRow() {
        // maskEmail returns null for a value without "@", so a non-empty value lacking "@" shows
        // empty text.
        if (!StringHelper.isEmpty(emailAddress)) {
            emailLayout.setVisibility(View.VISIBLE);
            emailTextView.setText(maskEmail(emailAddress));
        } else {
            emailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the high reputation label for verified profiles and the button label otherwise.
     */
    private void updateVerifyStatus() {
        if (AppSession.getInstance().myProfile.verified) {
            verifyStatusView
                    .setText(R.string.verify_set_status_high_reputation_text);
        } else {
            verifyStatusView.setText(R.string.verify_set_button_text);
        }
    }

    /**
     * hide restricted view
     */
    public final void hideRestrictedItems() {
        // Runs only from initData, so the rows stay hidden for type 1 users even after
        // refreshEmailStatus runs again.
        AppSession accountManager = this.accountManager;
        int userType = accountManager.resolveUserType(accountManager.getCurrentUser(), this);
        if (1 == userType) {
            newPasswordLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * mask email show
     *
     * @param email email
     * @return mask email
     */
    public String maskEmail(final String email) {
        if (!StringHelper.isEmpty(email) && email.contains("@")) {
            String mask = "*";
            int indexOf = email.indexOf("@");
            // The loop adds ceil(n/2)-1 stars to the starting one. For n = 0 (address starting
            // with "@") it adds none, so "@x" becomes "*@x".
            for (int i = 0; i < Math.ceil(indexOf / (double) 2) - 1; i++) {
                mask = mask + "*";
            }
            // mask only the second half of the part before "@"
            return email.substring(0, (int) Math.floor(indexOf / (double) 2))
                    + mask + email.substring(indexOf);
        }
        // Null for empty input or input without "@"; setText then shows nothing.
        return null;
    }

    /**
     * set return result
     */
    public final void setFriendResult() {
        // The caller receives the photo id and nick name in a result intent; the target class is
        // not used to start anything.
        Intent data = new Intent(this, FriendActivity.class);
        data.putExtra("head", userProfile.photoId);
        data.putExtra("name", userProfile.nickName);
        setResult(RESULT_OK, data);
    }

    /**
     * if it is from myAccountActivity, hide some items.
     */
    public final void applyMyAccountMode() {
        // Called from onResume, so any row shown by an earlier refresh is hidden again while the
        // extra is true.
        if (getIntent().getBooleanExtra("fromMyAccount", false)) {
            optionLayout.setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.myProfilePrivateNumbersRelativeLayout)).setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            newPasswordLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.my_account_view_divider)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.my_account_edit_divider)).setVisibility(View.GONE);
        }
    }

    /**
     * Output URI from PhotoUtil.takePhoto; the CAMERA_PHOTO result proceeds only when it is
     * non-null.
     */
    public Uri photoUri;

    /**
     * Needs camera and storage permissions before launching the camera. If requestPermissions does
     * not grant them at once, onGranted calls takePhoto again so the check repeats and the camera
     * opens.
     */
    public final void takePhoto() {
        final String tag = "MyProfileEditActivityTakePhoto";

        // From Android 13 on only the camera permission is requested; older versions also ask for
        // external storage read and write.
        final String[] permissions = PermissionManager.isAndroid13OrLater()
                ? new String[]{Manifest.permission.CAMERA}
                : new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Denial is left empty, so a refused request leaves the avatar unchanged.
        PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                takePhoto();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean isNeverAsk) {
            }
        };

        boolean granted = requestPermissions(tag, "camera", true, permissions, callback);
        if (granted) {
            // Cleared before handing off to the camera app and set back when the result arrives or
            // the launch throws ActivityNotFoundException.
            ScreenLockManager.lockInBackground = false;
            headPhotoPath = PhotoUtil.getZipPath();
            try {
                // The captured image is written to headPhotoPath; the result comes back with
                // request code CAMERA_PHOTO.
                photoUri = PhotoUtil.takePhoto(MyProfileEditActivity.this, headPhotoPath, CAMERA_PHOTO);
            } catch (ActivityNotFoundException e) {
                ScreenLockManager.lockInBackground = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Last action string returned by the picker screen: "takePhoto", "choosePhoto" or
     * "deletePhoto".
     */
    public String pendingAction;

    /**
     *  upload head image to remote.
     */
    public final void uploadHeadImage() {
        // Three outcomes: a bitmap with new bytes uploads them as Base64 (reply 15); a bitmap
        // without bytes skips the image and sends the profile only (reply 14); no bitmap deletes
        // the server image (reply 21).
        if (headBitmap != null) {
            if (headImageBytes != null) {
                CMTracer.debug(TAG, " clientInstance.UpdateMyHeadImg(0, 0, base64_imgStr);");
                String base64_imgStr = Base64.encodeToString(headImageBytes, Base64.NO_WRAP);
                // NO_WRAP keeps the Base64 string on one line with no line breaks.
                clientInstance.UpdateMyHeadImg(0, 0, base64_imgStr);
            } else {
                CMTracer.debug(TAG, " updateMyProfileToServer");
                FileLogger.writeLog("need not to update MyHeadImg");
                MyProfileEditActivity.this.updateProfileToServer();
                return;
            }
        } else {
            CMTracer.debug(TAG, " clientInstance.DeleteMyHeadImg(0, 0);");
            // The reply comes back through messageHandler case 21.
            clientInstance.DeleteMyHeadImg(0, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataResult) {
        super.onActivityResult(requestCode, resultCode, dataResult);

        // Request code 2 is the picker screen; its result only says which action to start next.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK reply from the picker must carry data, because getStringExtra is
                // called on dataResult without a null check.
                pendingAction = dataResult.getStringExtra("result");

                if("takePhoto".equals(pendingAction)){
                    takePhoto();
                }else if("choosePhoto".equals(pendingAction)){

                    ScreenLockManager.lockInBackground = false;
                    PhotoUtil.pickFromAlbum(this, PHOTO_REQUEST_GALLERY);
                }else if("deletePhoto".equals(pendingAction)){
                    // Clears all local avatar state first, so saveChangedFields sees a null bitmap
                    // and, when a photo id exists, clears it and returns true. With a stored photo
                    // this shows the loading dialog and uploadHeadImage takes its delete path.
                    headImageBytes = null;
                    headPhotoPath = null;
                    if (headBitmap != null && !headBitmap.isRecycled()) {
                        headBitmap.recycle();
                        headBitmap = null;
                    }

                    headImageView.setImageResource(R.drawable.default_head);
                    headDeleted = true;
                    // The headImageBytes test adds nothing here, since the bytes were just
                    // cleared; only saveChangedFields decides whether the upload runs.
                    if(saveChangedFields() || headImageBytes != null){
                        loadingDialog.show();
                        uploadHeadImage();
                    }
                }
            }
        } else if(requestCode == SYSTEM_PHOTO) {
            if(resultCode == RESULT_OK){
                // Builds a file URI from the stored path and sends it to the crop step with
                // request code CAMERA_PHOTO.
                Uri uri = Uri.fromFile(new File(headPhotoPath));
                PhotoUtil.startCrop(this, uri, CAMERA_PHOTO);
            }
        } else if (requestCode == CAMERA_PHOTO) {
            ScreenLockManager.lockInBackground = true;
            // photoUri is checked because a camera result can be RESULT_OK while no output URI was
            // created.
            if (resultCode == RESULT_OK && photoUri != null) {
                Intent intent_headPath = new Intent(this, CropPictureActivity.class);
                intent_headPath.putExtra("headPath", headPhotoPath);
                // mark who request
                intent_headPath.putExtra("come", "MyProfileEditActivity");

                // Called before the crop screen starts, with the same path that is passed to it.
                app.chat.support.PhotoUtil.removeDupImage(this, headPhotoPath);
                startActivityForResult(intent_headPath, CROP_HEADPHOTO);
            }
        } else if (requestCode == PHOTO_REQUEST_GALLERY) {
            ScreenLockManager.lockInBackground = true;
            // The gallery result must carry a data URI; the real path and the URI are both passed
            // to the crop screen.
            if (resultCode == RESULT_OK && dataResult != null && dataResult.getData() != null) {
                headPhotoPath = PhotoUtil.getRealPathFromUri(this, dataResult.getData());
                Intent intent_headPath = new Intent(this, CropPictureActivity.class);
                intent_headPath.putExtra("headPath", headPhotoPath);
                // mark who request
                intent_headPath.putExtra("come", "MyProfileEditActivity");
                intent_headPath.putExtra("uriPhoto", dataResult.getData());

                startActivityForResult(intent_headPath, CROP_HEADPHOTO);
            }
        } else if (requestCode == CROP_HEADPHOTO) {
            if (resultCode == RESULT_OK) {
                // A successful crop undoes an earlier deletion mark, so openHeadPicker again
                // reports a current photo.
                headDeleted = false;
                headPhotoPath = PhotoUtil.getZipPath();
                headImageBytes = dataResult.getByteArrayExtra("bitmap");
                // Without the "bitmap" extra nothing is shown or uploaded and the loading dialog
                // is not opened.
                if (headImageBytes == null) {
                    return;
                }
                try {
                    // If decoding returns null the old view image stays, but the upload still runs
                    // with the bytes and the current headBitmap; any throwable is only logged.
                    headBitmap = BitmapFactory.decodeByteArray(headImageBytes, 0, headImageBytes.length);
                    if (headBitmap != null ) {
                        headImageView.setImageBitmap(BitmapUtil2.toRoundedBitmap(headBitmap, 2000));
                    }
                    loadingDialog.show();
                    uploadHeadImage();
                } catch (Throwable e) {
                    CMTracer.printIfDebug(e);
                }

            }
        } else if(requestCode ==7 && resultCode == RESULT_OK) {
            // Request code 7 with RESULT_OK opens the private number manager.
            startActivity(new Intent(MyProfileEditActivity.this, PrivatePhoneNumberManagerActivity.class));
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
            //set email result
            setResult(RESULT_OK, dataResult);
            // Request code 8 comes from the email link page; its result is passed on to this
            // activity's caller.
            finish();
        }
    }

    /**
     * apply changed fields to the profile
     *
     * @return is need to save profile
     */
    public final boolean saveChangedFields() {
        // Copies edited values into userProfile and reports whether anything changed; the caller
        // then decides whether an upload is needed.
        boolean hasChanged = false;
        if (isDifferent(userProfile.nickName, nameView.getText().toString().trim())) {
            userProfile.nickName = nameView.getText().toString().trim();
            hasChanged = true;
        }

        // check if changed
        if (remoteProfile != null) {
            // Country changes are detected only by phone code; two countries sharing a code count
            // as unchanged.
            if (isDifferent(userProfile.getAddressCountry(this).phoneCode, remoteProfile.phoneCode)) {
                userProfile.setAddressCountry(remoteProfile);
                hasChanged = true;
            }
        }

        // A null bitmap with a stored photo id means the avatar was removed, so the id is cleared
        // to match.
        if (headBitmap == null && userProfile.photoId != null) {
            userProfile.photoId = null;
            hasChanged = true;
        }

        return hasChanged;
    }


    /**
     * A null first value matches a null or empty second value. A non-null first value uses equals,
     * so "" against null counts as different.
     */
    public final boolean isDifferent(String str1, String str2) {
        if (str1 == null) {
            return (str2!=null) && (str2.length() != 0);
        }

        return !str1.equals(str2);
    }


    /**
     * save profile locally
     */
    public final void saveProfile() {
        // The session copy is replaced before the database write, so later getMyProfile calls
        // return the edited profile.
        accountManager.setMyProfile(userProfile);
        // update db
        userProfile.updateProfileToDb(this);
        FileUtils.notifyProfileChanged(this);
    }

    /**
     * remote update profile
     */
    public final void updateProfileToServer() {
        CMTracer.debug(TAG, "updateMyProfileToServer");
        // Sends the whole profile snapshot; the reply arrives as handler message 14.
        UserProfileInfo info = userProfile.getUserProfileInfo();
        clientInstance.UpdateMyProfile(0, 0, info);
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        // Clicks within 1000 ms of the previous one are dropped for every view handled here.
        if(ClickGuard.isFastClickWithin(1000)){
            return;
        }
        if (v.getId() == R.id.myaccount) {
            finish();
        } else if (v.getId() == R.id.myProfileHeadImgRelativeLayout
                || v.getId() == R.id.myProfileHeadImg) {
            openHeadPicker();
        } else if (v.getId() == R.id.shareCysaNoLayout) {
            // skip to ShareCysaNo
            Intent intent = new Intent(this, ShareCysaNoActivity.class);
            intent.putExtra("kexinID", userProfile.publicUserId);
            startActivity(intent);
        } else if (v.getId() == R.id.myProfilePrivateNumbersRelativeLayout) {

            // check if is calling
            if(!GiftTrialManager.getInstance().isIdle()){
                CMTracer.info(TAG, "can not enter TelviVex");
                Toast.makeText(this, getString(R.string.add_friend_back_2_VoIP), Toast.LENGTH_SHORT).show();
                return;
            }

            // The purchase source is recorded before any of the checks below, so it is logged even
            // when the guide page or nothing opens.
            PurchaseNumberHelper.recordPurchaseByPrimary("my_profile_to_select_country_view", "mp");

            // The guide page is shown instead only when GDPR handling is on, there are no call
            // records and the guide has not been marked as shown.
            if(GdprUtils.isEnabled() && !GuideManager.hasCallRecords() && !SettingDao
                    .isSettingTrue(GuideKeys.guideNewTelviVexOnceKey, this)){
                startActivity(new Intent(this, GuidePageNewTelviVexActivity.class));
                return;
            }

            // Call plan users always get through; other users only when no phone call is active.
            // Otherwise the tap does nothing.
            if (CallPlanDao.isCallPlanUser(String.valueOf(AppSession.getInstance().getCurrentUserId())) || !PhoneUtils.isInCall(this)) {

                Analytics2.trackEvent(this, "Private Number", "点击私密号码行事件(profile)", null, 0);

                // Sets a shared static value before opening the manager screen.
                GuideKeys.emptyValue = GuideKeys.moreProfileGiftEnterBuyNumberKey;
                startActivity(new Intent(this, PrivatePhoneNumberManagerActivity.class));

            }
        } else if (v.getId() == R.id.profileItemLayout) {
            Intent intent = new Intent(this, MyProfileEditItemActivity.class);
            intent.putExtra("from", 1);
            startActivity(intent);
        } else if (v.getId() == R.id.verify_relativeLayout) {
            PremiumCloudFlow.getInstance().openPremiumScreen(this);
        } else if (v.getId() == R.id.email_relativeLayout) {//click emailLayout
            // Only acts for the new super password process with no bound email; in every other
            // state the tap does nothing.
            if (AppSession.getInstance().isPasscodeEnabled()) {
                if (SuperPasswordUtils.isNewSetSuperPasswordProcess()
                        && StringHelper.isEmpty(emailAddress)) {
                    startActivityForResult(new Intent(MyProfileEditActivity.this, GuidePageLinkEmailActivity.class), 8);
                }
            }
        } else if (v.getId() == R.id.password_relativeLayout) {
            Intent intent = new Intent();
            intent.setClass(this, PasswordActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.new_password_relativeLayout) {
            Intent intent = new Intent();
            intent.setClass(this, NewPasswordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Recycles the avatar bitmap and drops the byte array before super.onDestroy, then asks the
     * runtime to collect garbage.
     */
    @Override
    public void onDestroy() {
        if (headBitmap != null && !headBitmap.isRecycled()) {
            headBitmap.recycle();
            headBitmap = null;
        }
        headImageBytes = null;
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // The view's tag must hold an integer index inside phoneBeans; otherwise parseInt or get
        // throws.
        int index = Integer.parseInt(v.getTag().toString());
        PhoneBean phoneBean = (PhoneBean) phoneBeans.get(index);
        // Only entries in state 3 offer the delete dialog; the event is consumed in every case.
        if (phoneBean.state == 3) {
            showDeleteDialog(phoneBean.phoneNumber);
        }
        return true;
    }

    /**
     * A null gender is stored as "0"; otherwise it is parsed with Integer.valueOf, which throws
     * NumberFormatException for non-numeric text.
     */
    public void refreshProfileInfo() {
        nameView.setText(userProfile.nickName);
        if (userProfile.getGender() == null) {
            userProfile.setGender(String.valueOf(0));
        } else {
            Integer.valueOf(userProfile.getGender());
        }
    }

    /**
     * Handles the delete dialog; only the first item, index 0, acts, deleting the current user's
     * call plan number held in deleteCallee.
     */
    public class DeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0: // delete phone number
                    CMTracer.info(TAG, " DeleteListener == callee:" + deleteCallee);
                    CallPlanDao.deletePhone(String.valueOf(AppSession.getInstance().getCurrentUserId()), deleteCallee);
                    break;
            }
        }
    }

}
