package ws.cysano.im.ui.graphical_psw;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.alerts.SecuritySettings;
import app.db2.KexinUserDao;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.zaltator.ZaltaTorHelper;
import app.permission.PermissionManager;
import app.chat.support.PromptHelper;
import app.resources.ResourceIds;
import resources.ResourceLayouts;
import res.ResourceStrings;
import app.core2.AppSession;
import app.superpassword.SuperPasswordUtils;
import app.util.AppContextHolder;
import app.util.CMTracer;
import app.util.CameraCallbacks;
import app.util.CameraUtil;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.contacts.EditHiddenContactsPopActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetupAccountActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.vault.doc.DocDropboxHelper;

/*
 * Settings screen for the graphical lock.
 */
public class SetLockActivity extends BaseActivity implements View.OnClickListener {
    public CMCheckBox firstCheckBox;
    public CMCheckBox secondCheckBox;
    public CMCheckBox thirdCheckBox;
    public CMCheckBox fourthCheckBox;
    public CMCheckBox fifthCheckBox;
    public CMCheckBox sixthCheckBox;
    public CMCheckBox seventhCheckBox;
    public RelativeLayout lockToggleLayout;
    public RelativeLayout resetLayout;
    public RelativeLayout hiddenContactsLayout;
    public ImageView lockIcon;
    public LoadingDialog progressDialog;

    public boolean isLockEnabled = false;
    public final int requestZaltaTorResult = 1;
    public final int requestReset = 2;
    public final int requestVerify = 3;
    public final int requestSpare = 4;
    public final int requestHiddenContacts = 5;
    public boolean verifyingEmail = false;
    public String savedPassword;
    public AppSession userSettings;

    //failed_login
    public Jucore jucore;
    public IClientInstance clientInstance;
    public SecuritySettings lockSettings;
    public boolean hasStorage;
    public CameraCallbacks cameraParams;
    public SurfaceView cameraSurface;

    public MyClientInstCallback clientInstCallback;

    /*super password */
    public String typedPassword;
    public final int dialogThreeTries = 7;
    public final int dialogOneTry = 8;
    public final int dialogHoursLocked = 9;
    public final int dialogEmailLink = 10;

    public int superPasswordLeftTimes;
    public int leftSuperPasswordHours;
    public String pendingPassword;

    public boolean cameraOpened = false;
    public boolean awaitingSuperPasswordReset = false;

    public boolean zaltaTorMode;       // whether a passcode has been set

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // mail sent back
                    CMTracer.info("SetLockActivity", "WHAT_SEND_MAIL_BACK");
                    if (isFinishing())  //already finished.
                        return;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if (msg.arg1 == 0) // success
                        onZaltaTorSaved();
                    else
                        Toast.makeText(SetLockActivity.this, ResourceStrings.lockSetFailed, Toast.LENGTH_SHORT).show();
                    break;

                case 2: // reply for a super password login
                    pendingPassword = (String) msg.obj;
                    LoginSupport.sendLoginAlert(false, typedPassword, "super", SetLockActivity.this, pendingPassword);
                    SecuritySettings loginHelper = userSettings.getNotificationHelper();
                    if (loginHelper.emailIntruder)
                        LoginSupport.sendLoginEmail(SetLockActivity.this, typedPassword, pendingPassword);
                    break;
                case 65312: // camera surface is ready
                    Camera camera = CameraUtil.camera;
                    if(camera!=null)
                    {
                        SurfaceHolder holder=(SurfaceHolder)msg.obj;
                        try{
                            camera.setPreviewDisplay(holder);
                            boolean result=CameraUtil.configureCamera(holder);
                            cameraOpened=result;
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            cameraOpened=false;
                        }
                    }
                    CMTracer.info("SetLockActivity", "open camera resulst " + cameraOpened);
                    break;

                default:
                    break;
            }
        }
    };

    public ZaltaTorHelper.ZaltaTorFlags settingsState = new ZaltaTorHelper.ZaltaTorFlags();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.activitySetLock);

        initViews();
        initData();
        registerVerifyReceiver();

        ZaltaTorHelper.verifyZaltaTor(this, 0x000000FF, 15);
        setTitleText(getString(ResourceStrings.setLockTitle));
    }

    /**
     * Loads the saved lock settings and updates the views.
     */
    private void initData() {
        userSettings = AppSession.getInstance();

        jucore = Jucore.getInstance();
        lockSettings = userSettings.getNotificationHelper();
        clientInstance = jucore.getClientInstance();

        if (DocDropboxHelper.needsHiddenContactsSetup(this, AppSession.getInstance().getCurrentUserId())) {
            hiddenContactsLayout.setVisibility(View.VISIBLE);
        }

        String[] lockData = KexinUserDao.getKexinUserDataFields(AppSession.getInstance().getCurrentUserId(), this);
        if (lockData != null) {
            if (!StringHelper.isNullOrEmpty(lockData[1])) {
                int flags = 0;
                try {
                    flags = Integer.valueOf(lockData[1]);
                } catch (Throwable e) {
                    CMTracer.error("initData", "setlockactivity error");
                }
                ZaltaTorHelper.decodeFlags(flags, settingsState);
                firstCheckBox.setChecked(settingsState.firstFlag);
                secondCheckBox.setChecked(settingsState.secondFlag);
                thirdCheckBox.setChecked(settingsState.thirdFlag);
                fourthCheckBox.setChecked(settingsState.fourthFlag);
                fifthCheckBox.setChecked(settingsState.fifthFlag);
                sixthCheckBox.setChecked(settingsState.sixthFlag);
                seventhCheckBox.setChecked(settingsState.seventhFlag);
            }
            if (!StringHelper.isNullOrEmpty(lockData[4])) {
                isLockEnabled = true;
                ((TextView) lockToggleLayout.findViewById(ResourceIds.lockStateText)).setText(ResourceStrings.lockOn);
            }
            if (isLockEnabled) {
                bindCheckBoxListeners();
                lockIcon.setVisibility(View.GONE);
            }
        }
        clientInstCallback = new MyClientInstCallback(this);
        clientInstCallback.registHandler(handler);
    }

    private void registerVerifyReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        filter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        PhoneUtils.registerNotExportedReceiver(this, verifyReceiver, filter);
    }

    /**
     * init views
     */
    private void initViews() {
        firstCheckBox = (CMCheckBox) findViewById(ResourceIds.firstCheckBox);
        secondCheckBox = (CMCheckBox) findViewById(ResourceIds.secondCheckBox);
        thirdCheckBox = (CMCheckBox) findViewById(ResourceIds.thirdCheckBox);
        fourthCheckBox = (CMCheckBox) findViewById(ResourceIds.fourthCheckBox);
        fifthCheckBox = (CMCheckBox) findViewById(ResourceIds.fifthCheckBox);
        sixthCheckBox = (CMCheckBox) findViewById(ResourceIds.sixthCheckBox);
        seventhCheckBox = (CMCheckBox) findViewById(ResourceIds.seventhCheckBox);
        progressDialog = new LoadingDialog(this);

        hiddenContactsLayout = (RelativeLayout) findViewById(ResourceIds.hiddenContactsLayout);
        hiddenContactsLayout.setOnClickListener(this);

        lockToggleLayout = (RelativeLayout) findViewById(ResourceIds.lockToggleLayout);
        lockToggleLayout.setOnClickListener(this);
        findViewById(ResourceIds.backButton).setOnClickListener(this);
        resetLayout = (RelativeLayout) findViewById(ResourceIds.resetLayout);
        lockIcon = (ImageView) findViewById(ResourceIds.lockIcon);

        cameraParams = new CameraCallbacks();
        cameraSurface = (SurfaceView) findViewById(ResourceIds.cameraSurface);

        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            hasStorage = true;
        }
    }

    /**
     * receive verify result action
     */
    public BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())
                    && !intent.getBooleanExtra("input_correct", false)) {
                finish();
            }

            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction()) && verifyingEmail) {
                verifyingEmail = false;
                int errCode = -1;
                Bundle bundle = new Bundle();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        if (awaitingSuperPasswordReset) {
                            awaitingSuperPasswordReset = false;
                            startLockVerification();
                        } else {
                            startCreateZaltaTor();
                        }
                        break;
                    case 80853: // wrong super password
                        superPasswordLeftTimes = intent.getIntExtra("extra_left_time", -1);
                        bundle.putInt("superpasswordTryLoginleftTimes", superPasswordLeftTimes);

                        if (superPasswordLeftTimes >= 3) {
                            DialogUtils.showSuperPasswordErrorDialog(dialogThreeTries, SetLockActivity.this, bundle);
                        } else if (superPasswordLeftTimes >= 1) {
                            DialogUtils.showSuperPasswordErrorDialog(dialogOneTry, SetLockActivity.this, bundle);
                        }

                        handleFailedLogin(typedPassword, "super");
                        break;

                    case 80866: // super password login locked for some hours
                        int leftSeconds = intent.getIntExtra("extra_left_hour", -1);
                        leftSuperPasswordHours = (int) Math.ceil(leftSeconds / 3600.0);
                        bundle.putInt("leftSuperpasswordLoginHours", leftSuperPasswordHours);
                        DialogUtils.showSuperPasswordErrorDialog(dialogHoursLocked, SetLockActivity.this, bundle);

                        handleFailedLogin(typedPassword, "super");
                        break;

                    default:
                        break;

                }
            }
        }
    };

    public final void startLockVerification() {
        if (StringHelper.isNullOrEmpty(SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this))) {
            // no email address bound yet: send the user to the account setup first
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(ResourceStrings.bindEmailTitle);
            messageDialog.showMessage(ResourceStrings.bindEmailMessage);
            messageDialog.setCancelButton(ResourceStrings.cancel, null);
            messageDialog.setConfirmButton(ResourceStrings.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SetLockActivity.this, SetupAccountActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            messageDialog.show();
        } else {
            Intent launchIntent;
            if (zaltaTorMode) {
                launchIntent = new Intent(this, CreateZaltaTorActivity.class);
            } else {
                launchIntent = new Intent(this, DrawZaltaTorActivity.class);
            }
            launchIntent.putExtra("need_open_door", false);
            startActivityForResult(launchIntent, requestVerify);
        }
    }

    /**
     * someone input wrong super password.
     */
    public void handleFailedLogin(String inputPswd, String loginType) {
        if (lockSettings.intruderPhoto && hasStorage && CameraUtil.hasFrontCamera()
                && cameraOpened) {
            String[] permissions = {Manifest.permission.CAMERA};
            boolean granted = requestPermissions("SetLockActivityFailLoginLog", "camera", true, permissions, new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted(PermissionManager.PermissionResult result) {
                    CameraUtil.takePicture(cameraParams.pictureCallback, cameraParams.shutterCallback);
                }

                @Override
                public void onDenied(PermissionManager.PermissionResult result, boolean permanent) {
                    //don't take picture
                }
            });
            if (granted) {
                CameraUtil.takePicture(cameraParams.pictureCallback, cameraParams.shutterCallback);
            }
        } else {   //no photo: report the failed login
            LoginSupport.sendLoginAlert(false, inputPswd, loginType, this, null);
            if (lockSettings.emailIntruder) {
                LoginSupport.sendLoginEmail(this, typedPassword, null);
            }
        }
    }

    /**
     * Asks the server to verify the entered super password against the bound email account.
     */
    public void sendVerifyEmail(String password) {
        verifyingEmail = true;
        savedPassword = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, SetLockActivity.this);
        String email_pswd = clientInstance.MD5Digest(savedPassword);
        String send_text = clientInstance.MD5Digest(clientInstance.MD5Digest(password));
        String send_reply = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(password)));
        // keep the double digest of the entered password in the session
        userSettings.title = send_text;
        clientInstance.VeryfyEmailAccount(0L, 10, email_pswd, send_reply, 0L);
    }

    //deal with checkbox changes
    public CMCheckBox.OnCheckedChangeListener checkChangeListener = new CMCheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked) {
            int viewId = checkBox.getId();
            if (viewId == ResourceIds.firstCheckBox) {
                settingsState.firstFlag = isChecked;
            } else if (viewId == ResourceIds.secondCheckBox) {
                settingsState.secondFlag = isChecked;
            } else if (viewId == ResourceIds.thirdCheckBox) {
                settingsState.thirdFlag = isChecked;
            } else if (viewId == ResourceIds.fourthCheckBox) {
                settingsState.fourthFlag = isChecked;
            } else if (viewId == ResourceIds.fifthCheckBox) {
                settingsState.fifthFlag = isChecked;
            } else if (viewId == ResourceIds.sixthCheckBox) {
                settingsState.sixthFlag = isChecked;
            } else if (viewId == ResourceIds.seventhCheckBox) {
                settingsState.seventhFlag = isChecked;
            }
            int settings = ZaltaTorHelper.encodeFlags(settingsState);
            KexinUserDao.updateKexinUserData2(AppSession.getInstance().getCurrentUserId(), SetLockActivity.this, "" + settings);
        }

    };

    public void showLockDialog(int dialog) {
        if (isFinishing()) {
            return;
        }

        // 5: ask for the super password
        if (dialog == 5) {
            MessageDialog messageDialog = new MessageDialog(this);

            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                messageDialog.showSpannedMessage(Html.fromHtml(getString(ResourceStrings.superPasswordPrompt)));
                messageDialog.showLinkMessage(getString(ResourceStrings.forgotSuperPassword));
            } else {
                messageDialog.showSpannedMessage(Html.fromHtml(getString(ResourceStrings.passwordPrompt)));
                messageDialog.showLinkMessage(getString(ResourceStrings.forgotPassword));
            }

            final EditText text = messageDialog.showPasswordInput();

            messageDialog.messageLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(SetLockActivity.this, ReSetSuperPasswordFirstActivity.class);
                    intent.putExtra("from", "resetpwd");
                    startActivityForResult(intent, requestReset);
                    messageDialog.dismiss();
                }
            });
            messageDialog.setCancelable(false);
            messageDialog.setConfirmButton(ResourceStrings.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String inputPassword = text.getText().toString();
                    typedPassword = inputPassword;
                    if (!StringHelper.isNullOrEmpty(typedPassword)) {

                        if (progressDialog == null) {
                            progressDialog = new LoadingDialog(SetLockActivity.this);
                        }
                        progressDialog.show();
                        sendVerifyEmail(inputPassword);

                        messageDialog.dismiss();
                    }
                }
            });
            messageDialog.setCancelButton(ResourceStrings.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } else if (dialog == dialogEmailLink) {
            final MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.showTitleText(getString(ResourceStrings.linkEmailTitle));
            messageDialog.showMessageText(getString(ResourceStrings.linkEmailMessage));
            messageDialog.setConfirmButton(ResourceStrings.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppSession.getInstance().isPasscodeEnabled()) {
                        Intent intent = new Intent(SetLockActivity.this, GuidePageLinkEmailActivity.class);
                        startActivity(intent);
                    } else {
                        DialogUtils.showSetPasswordDialog(SetLockActivity.this);
                    }
                }
            });
            messageDialog.setCancelButton(ResourceStrings.cancel, null);
            messageDialog.show();
        }

    }

    public final void resetCheckBoxes() {
        thirdCheckBox.setOnCheckedChangeListener(null);
        thirdCheckBox.setChecked(false);

        secondCheckBox.setOnCheckedChangeListener(null);
        secondCheckBox.setChecked(false);

        firstCheckBox.setOnCheckedChangeListener(null);
        firstCheckBox.setChecked(false);

        fourthCheckBox.setOnCheckedChangeListener(null);
        fourthCheckBox.setChecked(false);

        fifthCheckBox.setOnCheckedChangeListener(null);
        fifthCheckBox.setChecked(false);

        sixthCheckBox.setOnCheckedChangeListener(null);
        sixthCheckBox.setChecked(false);

        seventhCheckBox.setOnCheckedChangeListener(null);
        seventhCheckBox.setChecked(false);

        resetLayout.setOnClickListener(null);
    }

    public final void bindCheckBoxListeners() {
        thirdCheckBox.setOnCheckedChangeListener(checkChangeListener);
        secondCheckBox.setOnCheckedChangeListener(checkChangeListener);
        firstCheckBox.setOnCheckedChangeListener(checkChangeListener);
        fourthCheckBox.setOnCheckedChangeListener(checkChangeListener);
        fifthCheckBox.setOnCheckedChangeListener(checkChangeListener);
        sixthCheckBox.setOnCheckedChangeListener(checkChangeListener);
        seventhCheckBox.setOnCheckedChangeListener(checkChangeListener);
        resetLayout.setOnClickListener(SetLockActivity.this);
    }

    public final void startTurnOffLock() {
        Intent intent = new Intent(this, TurnOffGraphicalPswActivity.class);
        startActivityForResult(intent, requestReset);
    }

    public String savedZaltaTorValue = null;
    public String pendingZaltaTorValue = null;

    public void onZaltaTorSaved() {
        KexinUserDao.updateKexinUserData1(AppSession.getInstance().getCurrentUserId(), SetLockActivity.this, savedZaltaTorValue);
        KexinUserDao.updateKexinUserData5(AppSession.getInstance().getCurrentUserId(), this, pendingZaltaTorValue);
        ((TextView) lockToggleLayout.findViewById(ResourceIds.lockStateText)).setText(ResourceStrings.lockOn);
        bindCheckBoxListeners();
        lockIcon.setVisibility(View.GONE);
        fifthCheckBox.setChecked(true);
        settingsState.fifthFlag = true;
        int settings = ZaltaTorHelper.encodeFlags(settingsState);
        KexinUserDao.updateKexinUserData2(AppSession.getInstance().getCurrentUserId(), SetLockActivity.this, "" + settings);
        Toast.makeText(SetLockActivity.this, ResourceStrings.lockSetSucceeded, Toast.LENGTH_SHORT).show();
        isLockEnabled = true;

        pendingZaltaTorValue = null;
        savedZaltaTorValue = null;
    }

    public final void startCreateZaltaTor() {
        if (!zaltaTorMode) {
            DialogUtils.showSetPasswordDialog(this);
        } else {
            Intent intent = new Intent(this, CreateZaltaTorActivity.class);
            startActivityForResult(intent, requestZaltaTorResult);
        }
    }

    public final void onLockRemoved() {
        //delete lock data
        KexinUserDao.clearKexinUserData(AppSession.getInstance().getCurrentUserId(), SetLockActivity.this);
        settingsState.clearFlags();

        ((TextView) lockToggleLayout.findViewById(ResourceIds.lockStateText)).setText(ResourceStrings.lockOff);
        resetCheckBoxes();
        lockIcon.setVisibility(View.VISIBLE);
        isLockEnabled = false;

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case requestZaltaTorResult:
                if (resultCode == RESULT_OK) {
                    if (null != data) {
                        String zaltaTorValue = data.getStringExtra("dot_lock_value");
                        if (!StringHelper.isNullOrEmpty(zaltaTorValue)) {
                            pendingZaltaTorValue = zaltaTorValue;
                            // the PIN that PinResetActivity asks for, mailed to the bound address (savedPassword)
                            savedZaltaTorValue = ZaltaTorHelper.generateRandomCode();
                            clientInstance.SendEmail(0L, 0, savedPassword, getString(resources.Strings.pinEmailSubject),
                                    String.format(getString(resources.Strings.pinEmailBody), savedZaltaTorValue), null, null, null);
                            onZaltaTorSaved();
                        }
                    }
                }
                break;

            case requestReset:
                if (resultCode == RESULT_OK) {
                    onLockRemoved();
                }
                break;

            case requestVerify:
                if (resultCode == RESULT_OK) {
                    if (null != data) {
                        boolean inputCorrect = data.getBooleanExtra("input_correct", false);
                        boolean forgetPassword = data.getBooleanExtra("forget", false);
                        if (inputCorrect) {
                            if (!zaltaTorMode) {
                                if (!forgetPassword) {
                                    Intent intent = new Intent(this, SecurityQuestionActivity.class);
                                    startActivityForResult(intent, requestZaltaTorResult);
                                } else {
                                    onLockRemoved();
                                }
                            } else {
                                if (forgetPassword) {
                                    onLockRemoved();
                                }
                            }
                        }
                    }
                }
                break;
            case requestHiddenContacts:
                if (resultCode == RESULT_OK) {
                    DocDropboxHelper.markHiddenContactsSetupDone(this);
                    hiddenContactsLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (ClickGuard.isFastClick()) {
            return;
        }

        if (view.getId() == ResourceIds.backButton) {
            finish();
        } else if (view.getId() == ResourceIds.resetLayout) { // reset lock
            if (!zaltaTorMode) {
                startLockVerification();
            } else if (PromptHelper.checkAndPrompt(this)) {
                showLockDialog(5);
                awaitingSuperPasswordReset = true;
            }
        } else if (view.getId() == ResourceIds.lockToggleLayout) { // setting lock
            if (isLockEnabled) {
                startTurnOffLock();
            } else {
                if (!zaltaTorMode) {
                    startCreateZaltaTor();
                } else if (PromptHelper.checkAndPrompt(this)) {
                    if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                        if (StringHelper.isNullOrEmpty(savedPassword)) {
                            showLockDialog(dialogEmailLink);
                        } else {
                            showLockDialog(5);
                        }
                    } else {
                        showLockDialog(5);
                    }
                }
            }
        } else if (view.getId() == ResourceIds.hiddenContactsLayout) { // hidden contacts
            Intent intent = new Intent(this, EditHiddenContactsPopActivity.class);
            intent.putExtra("type", 3);
            startActivityForResult(intent, requestHiddenContacts);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(verifyReceiver);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Jucore.getInstance().unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        zaltaTorMode = AppSession.getInstance().isPasscodeEnabled();

        clientInstCallback.registHandler(handler);
        Jucore.getInstance().registInstCallback(clientInstCallback);

        if (hasStorage && CameraUtil.hasFrontCamera()) {
            if (!PermissionManager.isPermissionMissing(this, Manifest.permission.CAMERA)) {
                SurfaceHolder holder = cameraSurface.getHolder();
                holder.addCallback(new SurfaceCallback());
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
    }

    public class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
                                   int height) {
            CMTracer.info("Camera", "camera----------------surfaceChanged");
        }

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            CMTracer.info("SetLockActivity", "surfaceCallback====");
            cameraOpened=false;
            CameraUtil.openCameraAsync(holder,handler,hasStorage);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            if(!cameraOpened){
                return;
            }
            CMTracer.info("Camera",
                    "camera----------------surfaceDestroyed");
            surfaceholder.removeCallback(this);

            AppContextHolder.runInBackground(new Runnable() {
                @Override
                public void run() {
                    CameraUtil.releaseCamera();
                }
            });
            cameraOpened=false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        savedPassword = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, SetLockActivity.this);
    }
}
