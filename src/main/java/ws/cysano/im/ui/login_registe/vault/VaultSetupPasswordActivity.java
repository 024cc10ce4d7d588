/*
 * Lets the user choose and confirm a password on an on-screen keypad, creates the local vault
 * account from it, and then registers the device before opening MainActivity. A submit click is
 * validated and then confirmed in a dialog. The dialog's confirm button runs setupVault, which
 * saves the user, seeds albums, folders, settings and lock screens, and starts a background
 * thread. That thread's message 5 drives the handler through an optional ping and connect (message
 * 100000) to registerDevice, and the activation answer (message 2 or 16) finishes the screen. The
 * connectPending and registerPending flags make sure only the awaited reply moves the flow on.
 */
package ws.cysano.im.ui.login_registe.vault;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.analytics.Analytics2;
import app.bean.RecordInfo;
import app.config.AppPaths;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.crypto2.LocalKeyChain;
import app.crypto2.Sha1Hasher;
import app.data.Country;
import app.db2.AlbumDao;
import app.db2.AppPreferences;
import app.db2.ChatSettingsDao;
import app.db2.KexinUserDao;
import app.db2.LockScreenTable;
import app.db2.SuccessLoginDao;
import app.dialog2.MessageDialog;
import app.geo.Point2;
import app.profile.MediaRecord;
import app.profile.UserProfile;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.secretary.SecretaryAlarms;
import app.ui2.UsageStats;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import crypto.LargeFileCrypto;

import java.io.File;

import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.RegisterUtil;

/**
 * onCreate must run initViews before initData. The handler, the keypad listeners and the setup
 * chain all read the fields filled by those two methods.
 */
public class VaultSetupPasswordActivity extends BaseActivity {
    public EditText passwordEditText;
    public EditText confirmEditText;
    public EditText hintEditText;
    public Button submitButton;
    /**
     * SIM country from PhoneSmsUtil. setupVault writes its domainName and phoneCode to preferences
     * and passes it to the profile.
     */
    public Country userInfo;
    public MessageDialog dialog;
    /**
     * Created in initViews and shown by the confirm dialog. It is dismissed on a failed save, on
     * message 5 and in onDestroy.
     */
    public LoadingDialog progressDialog = null;
    public RelativeLayout progressLayout;
    public ImageView progressImage;
    /**
     * password and confirmPassword are captured at submit and read later by doSetup. vaultName is
     * set to a fixed string at submit and saved as the profile nickname.
     */
    public String password;
    public String confirmPassword;
    public String vaultName;
    public MediaRecord vaultUser = null;
    public String lastActivityName;

    /**
     * These four are filled in initData and are non-null from then on.
     */
    public AppSession dataManager = null;
    public Jucore jucore = null;
    public IClientInstance clientInstance = null;
    public UserProfile accountManager = null;

    public boolean flag = false;
    /** Set while the connection that the device registration waits for, and then its answer, are on their way. */
    public boolean connectPending;
    /**
     * Raised by registerDevice and cleared by the first message 2 or 16, so exactly one of those
     * answers leads to MainActivity.
     */
    public boolean registerPending;

    /**
     * The flag is raised before the request is sent, so the answer to this request is the one the
     * handler accepts.
     */
    private void registerDevice() {
        CMTracer.info("SetupPasswordActivity", "registerProcess");
        registerPending = true;
        RegisterUtil.registerProcess(VaultSetupPasswordActivity.this);
    }
    public int failCount = 0;

    /**
     * Runs initAll, and the ping when userStatus is 0, off the main thread. The handler was
     * created on the main thread, so message 5 is handled there. Its obj stays null when no ping
     * was made or Ping returned null.
     */
    private void startSyncThread() {
        new Thread() {
            @Override
            public void run() {
                dataManager.initAll();
                Message pingMsg = handler.obtainMessage(5);
                if (dataManager.userStatus == 0) {
                    pingMsg.obj = clientInstance.Ping(10000);
                }
                handler.sendMessage(pingMsg);
            }
        }.start();
    }

    /**
     * Passes both entries; validatePasswords has already ensured they are equal.
     */
    private void doSetup() {
        setupVault(password, confirmPassword);
    }

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages come from the vault callback registered in onResume and from
            // startSyncThread (message 5).
            switch (msg.what) {

            case 5:

                // A late message 5 after finish must not start a connect or open MainActivity
                // again.
                if (isFinishing()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The device is registered once the core is connected, as SetupActivity connects
                // before its request: the 100000 message continues; without a server it goes on.
                if (dataManager.userStatus == 0 && msg.obj != null) {
                    PingRespond ping = (PingRespond) msg.obj;
                    // errorCode 0 leads to a connect, and the 100000 handler then registers. Any
                    // other code skips registration and opens MainActivity at once.
                    if (ping.errorCode == 0) {
                        connectPending = true;
                        dataManager.userStatus = 1;
                        clientInstance.Connect(ping.bestServerPing, ping.nPort);
                        break;
                    }
                    startNextActivity();
                    finish();
                    break;
                }
                registerDevice();
                break;

            case 100000: // connected
                // Connection events that this screen did not request are ignored, and clearing the
                // flag makes a repeated event register only once.
                if (connectPending) {
                    connectPending = false;
                    registerDevice();
                }
                break;

            case 2: // the device's activation answer (RegisterUtil logs it in) or a failure
            case 16:
                // Duplicate or unrequested answers find the flag cleared and do nothing.
                if (registerPending) {
                    registerPending = false;
                    startNextActivity();
                    finish();
                }
                break;

            }
        };
    };

    /**
     * Fills a UsageStats record with the current time, the current user's size and id, zero
     * counters and an origin location, then stores it through SuccessLoginDao.insert. The returned
     * value goes into firstSeenTime, and the record is handed to the session. It is called only
     * after saveUser has succeeded.
     */
    private void uploadUserInfo() {
        CMTracer.info("SetupPasswordActivity", "kexinData.getUserInfo().isNULL" + (dataManager.getCurrentUser() == null));
        UsageStats usageStats = new UsageStats();
        usageStats.deviceId = DateUtil.nowDateTime();
        usageStats.messageSendCount = 0;
        usageStats.photoSendCount = 0;
        usageStats.phoneCallTime = 0;
        usageStats.userName = "";
        usageStats.sessionCount = dataManager.getCurrentUser().size;
        usageStats.errorCount = dataManager.getCurrentUserId();
        usageStats.geoLocation = new Point2("(0.0,0.0)");
        usageStats.firstSeenTime = SuccessLoginDao.insert(usageStats, this);
        dataManager.setCallManager(usageStats);
    }

    /**
     * Generates a fresh key and encrypts the new session keys with the password; those bytes
     * become the record's data. Returns true only when the DAO reports success and assigned a
     * non-zero recordId. Only then does it store currentUserId, register the key under that id,
     * save the profile and keep the password in AppSession.currentPassword.
     */
    private boolean saveUser(String suPass, String suHint) {

        LocalKeyChain tempKeyChain = new LocalKeyChain();
        tempKeyChain.generateUserKeyA();
        byte[] newKeyBuf = tempKeyChain.encryptNewSessionKeys(suPass);
        // the password hash is stored as the user's name
        Sha1Hasher sha1Hasher = new Sha1Hasher();
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        String sha1PassHash = sha1Hasher.sha1ToString(suPass.getBytes());
        MediaRecord user = new MediaRecord();
        user.size = 1;
        user.name = sha1PassHash;
        user.data = newKeyBuf;

        boolean boo = KexinUserDao.saveKexinUser(user, VaultSetupPasswordActivity.this);
        CMTracer.debug("SetupPasswordActivity", "result=======" + boo);
        // A recordId of 0 counts as not saved even when the DAO returned true.
        if (boo && user.recordId != 0) {
            CMTracer.info("SetupPasswordActivity", "user.recordId=======" + user.recordId);
            AppPreferences.putInt2("currentUserId", user.recordId, this);
            // Needs the record id, so it can only run after the insert.
            tempKeyChain.addFirstUserKey(user.recordId);
            accountManager.nickName = vaultName;
            accountManager.saveProfileToDb(this);
            AppSession.currentPassword = suPass;
            return boo;

        } else {
            return false;
        }
    }

    /**
     * Schedules the alarm, logs activation, clears the activity stack and marks the session active
     * and in background mode before starting MainActivity. Both callers call finish() right after.
     */
    private void startNextActivity() {
        SecretaryAlarms.scheduleOneTimeInvoke(this);
        Analytics2.trackEvent(this, "Active");
        Analytics2.trackGaEvent(this, "AllMarkets_Activate_ga", "Activation", "success_acivate_start_main_activity", null);

        SoftKeyboardUtil.hideKeyboard(this);
        ActivityStack.getInstance().finishAll();
        dataManager.isActive = true;
        AppSession.isBackgroundMode = true;
        CMTracer.info("SetupPasswordActivity", "startNextActivity()");
        Intent goActive = new Intent(VaultSetupPasswordActivity.this, MainActivity.class);

        startActivity(goActive);

    }

    /**
     * Checks run in order: both empty shows a toast, unequal shows dialog 9, and an invalid format
     * shows dialog 7. For example, "1234" and "1243" stop at dialog 9. One empty and one filled
     * entry also count as unequal.
     */
    private boolean validatePasswords(String suPass, String suHint) {

        if (StringHelper.isEmpty(suPass) && StringHelper.isEmpty(suHint)) {
            Toast.makeText(this, ResourceIds3.passwordRequired, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!suPass.equals(suHint)) {
            // show pass != confirm dialog
            showMessageDialog(9);
            return false;
        }

        // The two strings are equal by now, so both checks give the same result.
        if (StringHelper.isValidPassword(suPass) && StringHelper.isValidPassword(suHint)) {
            return true;
        }

        // show password invalid dialog
        showMessageDialog(7);
        return false;
    }

    /**
     * Keypad buttons carry a tag of "down", "delete" or the text to insert. The focused password
     * field's text is rebuilt around the cursor. Example: with "1234" and the cursor at 2, tag "9"
     * gives "12934" with the cursor at 3.
     */
    public View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String num = (String) v.getTag();

            StringBuffer selectBuffer = new StringBuffer();

            View focusView = VaultSetupPasswordActivity.this.getCurrentFocus();

            // Only the two password fields accept keypad input; the hint field is left alone.
            if (focusView != passwordEditText && focusView != confirmEditText) {
                CMTracer.error("VaultSetupPasswordActivity", "number Click onClick wrong");
                return;
            }

            EditText editText = (EditText) focusView;
            int selection = editText.getSelectionEnd();

            int tempLength = editText.getText().length();

            // Only the selection end is used, so a selected range is kept and new input lands at
            // its end.
            String backString = editText.getText().toString().substring(0, selection);
            String nextString = "";
            if (tempLength > selection) {
                nextString = editText.getText().toString().substring(selection, tempLength);
            }

            selectBuffer.append(backString);

            // "down" leaves the text as it is; the selection is only set again at the end.
            if (num.equals("down")) {

            } else if (num.equals("delete")) {
                // Deleting at cursor 0 changes nothing. With "1234" and the cursor at 2, delete
                // gives "134" with the cursor at 1.
                if (backString.length() > 0) {
                    String deleteBefore = selectBuffer.substring(0, selectBuffer.length() - 1);
                    selectBuffer.setLength(0);
                    selectBuffer.append(deleteBefore);
                    selection = selection > 0 ? selection - 1 : selection;
                    selectBuffer.append(nextString);

                    editText.setText(selectBuffer.toString());
                }
            } else {
                int maxLength = FileUtils.getMaxLength(editText);

                // Input is refused once the text is at the field's limit. With a limit of 8 and 8
                // characters, a tap is ignored.
                if (maxLength > backString.length() + nextString.length()) {
                    selectBuffer.append(num);

                    selectBuffer.append(nextString);
                    selection += 1;
                    editText.setText(selectBuffer.toString());
                }
            }

            // setText moves the cursor, so it is put back explicitly here.
            editText.setSelection(selection);
        }
    };

    /**
     * A long press on delete empties the focused field. Returning false leaves the event
     * unconsumed, so the tap's click may still run afterward. Its delete then finds no text before
     * the cursor and does nothing.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String num = (String) v.getTag();

            View focusView = VaultSetupPasswordActivity.this.getCurrentFocus();
            if (num.equals("delete")) {

                EditText editText = (EditText) focusView;

                editText.setText("");
            }

            return false;
        }
    };

    private void initViews() {
        passwordEditText = (EditText) findViewById(ResourceIds2.passwordEditText);
        confirmEditText = (EditText) findViewById(ResourceIds2.confirmEditText);
        hintEditText = (EditText) findViewById(ResourceIds2.hintEditText);
        // Turning off long clicks keeps the platform's text menu from opening on the password
        // fields.
        passwordEditText.setLongClickable(false);
        confirmEditText.setLongClickable(false);

        submitButton = (Button) findViewById(ResourceIds2.submitButton);
        submitButton.setOnClickListener(nextClickListener);
        progressDialog = new LoadingDialog(this);

        progressLayout = (RelativeLayout) findViewById(ResourceIds2.progressLayout);
        progressImage = (ImageView) findViewById(ResourceIds2.progressImage);
        // Both start hidden; nothing else in this class shows them.
        progressLayout.setVisibility(View.GONE);
        progressImage.setVisibility(View.GONE);
    }

    /**
     * A submit click never starts setup on its own. A valid entry only opens confirmation dialog
     * 2, whose confirm button calls doSetup. An invalid entry has already shown its message in
     * validatePasswords.
     */
    public View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if ((v.getId() == ResourceIds2.submitButton)) {
                // Preventing rapid click
                if (ClickGuard.isFastClickWithin(2000L)) {
                    return;
                }

                password = passwordEditText.getText().toString();
                confirmPassword = confirmEditText.getText().toString();
                vaultName = "cysanoValut";

                if (validatePasswords(password, confirmPassword)) {
                    showMessageDialog(2);
                    return;
                }

            }
        }
    };

    /**
     * Inserts two albums for the user, differing in label and width value, with count holding the
     * user id. The crypto directories are ensured after each insert.
     */
    public void createDefaultAlbums(int user_id) {
        RecordInfo defaultAlbum = new RecordInfo();
        defaultAlbum.label = "Default Album";
        defaultAlbum.width = 1;
        defaultAlbum.count = user_id;
        defaultAlbum.status = 1;
        AlbumDao.insertAlbum(defaultAlbum, VaultSetupPasswordActivity.this);
        LargeFileCrypto.ensureDirs();

        RecordInfo defaultVideoAlbum = new RecordInfo();
        defaultVideoAlbum.label = "Default Video Album";
        defaultVideoAlbum.width = 4;
        defaultVideoAlbum.count = user_id;
        defaultVideoAlbum.status = 1;
        AlbumDao.insertAlbum(defaultVideoAlbum, VaultSetupPasswordActivity.this);
        LargeFileCrypto.ensureDirs();
    }

    /**
     * Empties the whole user folder root, including folders of any earlier user, then creates
     * "<root>/<id>/My Document" and "<root>/<id>/temp". For id 1 these are "<root>/1/My Document"
     * and "<root>/1/temp".
     */
    public void createUserFolders(int user_id) {
        String path = AppPaths.userFolderRoot;

        File file = new File(path);
        if (file.exists()) {
            FileUtils.clearDirectory(new File(path));
        }

        path = path + "/";
        new File(path + user_id + "/My Document").mkdirs();

        file = new File(path + user_id + "/temp");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Like createUserFolders, but for the temp root. The root is emptied when it exists and
     * created when it does not, and then "<root>/<id>/temp" is added.
     */
    public void createTempFolders(int user_id) {
        String path = AppPaths.tempFolderRoot;

        File file = new File(path);
        if (file.exists()) {
            FileUtils.clearDirectory(new File(path));
        } else {
            file.mkdirs();
        }

        path = path + "/";

        file = new File(path + user_id + "/temp");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void setupVault(String hash, String confirmation) {
        // Concatenation with "" turns a null value into the text "null" rather than failing.
        AppPreferences.putString2("domainName", "" + userInfo.domainName, VaultSetupPasswordActivity.this);
        AppPreferences.putString2("phoneCode", "" + userInfo.phoneCode, VaultSetupPasswordActivity.this);

        accountManager.setAddressCountry(userInfo);
        // saveUser must succeed first, because every later step is keyed on the new current user
        // id.
        if (saveUser(hash, confirmation)) {

            uploadUserInfo();

            createDefaultAlbums(AppSession.getInstance().getCurrentUserId());
            createUserFolders(AppSession.getInstance().getCurrentUserId());
            createTempFolders(AppSession.getInstance().getCurrentUserId());

            ChatSettingsDao.insertDefaultSettings(VaultSetupPasswordActivity.this, AppSession.getInstance().getCurrentUserId());
            AppPreferences.putBoolean2("directLogin", false, VaultSetupPasswordActivity.this);
            AppPreferences.putBoolean2("enterValut", false, VaultSetupPasswordActivity.this);
            AppPreferences.putInt2("audioNumber", 0, this);
            AppPreferences.putBoolean2("showTip", false, this);
            LockScreenTable.clearLockScreen(VaultSetupPasswordActivity.this);
            LockScreenTable.insertDefaultLockScreens(VaultSetupPasswordActivity.this);
            LargeFileCrypto.ensureCacheDir();

            // The thread's message 5 continues the flow in the handler. initStorage runs on the
            // main thread at the same time.
            startSyncThread();
            FileUtils.initStorage(VaultSetupPasswordActivity.this);
        } else {
            // On failure only the progress dialog is closed, and the user stays on this screen.
            CMTracer.debug("SetupPasswordActivity", "saveUser fail");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
    private void initUserInfo() {
        userInfo = PhoneSmsUtil.getSimCountry(this);
    }

    /**
     * Binds the core client and the session. isLoaded is set here and cleared in onDestroy.
     */
    private void initData() {

        lastActivityName = getIntent().getStringExtra("activity");
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        dataManager = AppSession.getOrCreateInstance(this);
        accountManager = dataManager.getMyProfileForLogin(true);
        dataManager.isLoaded = true;
        initUserInfo();

    }

    /**
     * Dismisses any open dialog first, so only one is shown at a time, and shows nothing once the
     * screen is finishing. Index 2 is the confirmation that starts setup. The other indexes show
     * fixed messages with one or two buttons, and unknown indexes show nothing.
     */
    public void showMessageDialog(int index) {

        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (!this.isFinishing()) {
            dialog = new MessageDialog(this);
            switch (index) {
            case 6:

                dialog.setTitle(ResourceIds3.dialog6Title);
                dialog.showMessage(ResourceIds3.dialog6Message);
                dialog.setCancelButton(ResourceIds3.okText, null);
                dialog.setConfirmButton(ResourceIds3.dialog6ConfirmText, null);
                dialog.show();
                break;
            case 7:
                dialog.setTitle(ResourceIds3.errorTitle);
                dialog.showMessage(ResourceIds3.invalidPasswordMessage);
                dialog.setExtraButton(ResourceIds3.okText, null);
                dialog.show();
                break;
            case 9:
                dialog.setTitle(ResourceIds3.errorTitle);
                dialog.showMessage(ResourceIds3.passwordMismatchMessage);
                dialog.setExtraButton(ResourceIds3.okText, null);
                dialog.show();
                break;
            case 8:
                dialog.setTitle(ResourceIds3.dialog8Title);
                dialog.showMessage(ResourceIds3.dialog8Message);
                dialog.setExtraButton(ResourceIds3.okText, null);
                dialog.show();
                break;
            case 10:
                dialog.setTitle(ResourceIds3.dialog10Title);
                dialog.showMessage(ResourceIds3.dialog10Message);
                dialog.setExtraButton(ResourceIds3.okText, null);
                dialog.show();
                break;
            case 11:
                dialog.setTitle(ResourceIds3.errorTitle);
                dialog.showMessage(ResourceIds3.dialog11Message);
                dialog.setExtraButton(ResourceIds3.okText, null);
                dialog.show();
                break;
            case 12:
                dialog.setTitle(ResourceIds3.errorTitle);
                dialog.showMessage(ResourceIds3.dialog12Message);
                dialog.setExtraButton(ResourceIds3.okText, null);
                dialog.show();
                break;
            case 2:
                // The confirmation text is formatted with the trimmed password, so the user sees
                // what they are about to set.
                Object[] obj = { passwordEditText.getText().toString().trim() };
                dialog.setTitle(ResourceIds3.confirmPasswordTitle);
                dialog.showMessageText(getString(ResourceIds3.confirmPasswordMessage, obj));
                dialog.setCancelButton(ResourceIds3.cancelText, null);
                dialog.setConfirmButton(ResourceIds3.okText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guarded by button id and a 2000 ms window, so a double tap does not run
                        // setup twice.
                        if (ClickGuard.isFastClickOnButton(2000L, ResourceIds2.dialogConfirmButton)) {
                            return;
                        }
                        CMTracer.info("SetupPasswordActivity", "onClick()");
                        progressDialog.show();
                        // Made non-cancelable so setup cannot be dismissed halfway.
                        progressDialog.setCancelable(false);
                        doSetup();
                    }
                });
                dialog.show();
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Back opens the home screen with a new-task intent, so this screen is moved behind
            // it; the event still reaches the superclass afterward.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == event.KEYCODE_BACK) {
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_HOME);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(i);
            }
        } catch (Throwable e) {
            // ignored, the key event is still passed on
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * requestWindowFeature has to come before setContentView, or the platform rejects it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        lastActivityName = getIntent().getStringExtra("activity");
        CMTracer.info("lastActivityName", "lastActivityName========" + lastActivityName);
        this.setContentView(ResourceIdsGroupG.activityVaultSetupPassword);

        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        dataManager.isLoaded = false;
        dataManager.isActive = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The handler receives core events only between onResume and onPause, so each resume registers
     * a fresh callback bound to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyVaultClientInstCallback instCallback = new MyVaultClientInstCallback(this);
        instCallback.registHandler(handler);
        jucore.registInstCallback(instCallback);
    }
}
