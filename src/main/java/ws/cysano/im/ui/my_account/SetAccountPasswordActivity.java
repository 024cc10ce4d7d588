/*
 * Completes account setup once a password has been chosen. It stores a local user record holding a
 * salted password hash and session keys encrypted under that password, then creates default
 * albums, folders, settings and lock screens and logs in to the server. initFromIntent fills the
 * shared profile and session fields from the launching intent. The save button then calls
 * saveUser, and nothing after registerUser runs unless it succeeds. A background thread loads the
 * session and posts message 5, which opens the main screen, while a custom number keypad edits the
 * password fields through the two listeners.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.db2.AlbumDao;
import app.db2.AppPreferences;
import app.db2.ChatSettingsDao;
import app.db2.KexinUserDao;
import app.db2.LockScreenTable;
import app.db2.SettingDao;

import app.analytics.Analytics2;
import app.bean.RecordInfo;
import app.config.AppPaths;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.core3.AccountDeactivator;
import app.crypto.KeyedAesCipher;
import app.crypto2.HashChecker;
import app.crypto2.LocalKeyChain;
import app.data.Country;
import app.profile.MediaRecord;
import app.profile.UserProfile;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.secretary.SecretaryAlarms;
import app.superpassword.SuperPasswordUtils;
import app.util.ClickGuard;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import adapters.KeypadAdapter3;

import crypto.CryptoUtil;
import crypto.LargeFileCrypto;

import java.io.File;
import java.util.Date;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

public class SetAccountPasswordActivity extends BaseActivity implements View.OnClickListener {

    public EditText passwordEdit;
    public EditText confirmPasswordEdit;
    public NumberGridView numberGrid;
    public KeypadAdapter3 numberAdapter;
    public LoadingDialog loadingDialog = null;
    public AppSession userInfo = null;
    public UserProfile userManager;
    /**
     * Read from the "hasRegist" extra; when true, saveUser passes the profile's userId to
     * openUserProfile after the profile is saved.
     */
    public boolean hasRegistered = false;
    /**
     * Password taken from the "pwd" extra, which is null when the extra is absent; the save button
     * passes it as both password and confirmation.
     */
    public String pwd = "";

    /**
     * Built when the activity is created, so handled messages run on that thread rather than on
     * the loader thread; only what == 5 does anything.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    launchMainActivity();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passes the id to AccountDeactivator.queueFriendRemoval.
     */
    private void openUserProfile(long publicUserId) {
        AccountDeactivator.queueFriendRemoval(publicUserId, this);
    }

    // save user
    private void saveUser(String password, String confimPassword) {
        // registerUser must succeed first, because the steps below read the current user id and
        // key that it stores; on failure only a debug line is logged and the screen stays open.
        boolean result = registerUser(password, confimPassword);
        if (!result) {
            CMTracer.debug("SetupPasswordActivity", "saveUser fail");
        } else {
            userManager.saveProfileToDb(this);

            if (hasRegistered) {
                openUserProfile(userManager.userId);
            }

            // Runs after registerUser has stored the new record id as currentUserId and added its
            // key, which uploadSuperPassword looks up by that id.
            if (AppSession.getInstance().isPasscodeEnabled()) {
                uploadSuperPassword();
            }

            // create some default data
            createDefaultAlbums(AppSession.getInstance().getCurrentUserId());
            // This deletes this user's folder under documentPath, if any, before creating this
            // user's folders.
            createDocumentDirs(AppSession.getInstance().getCurrentUserId());
            // Wipes the shared temp root, so every user's temp subfolders there are removed before
            // this user's folder is made.
            createTempDirs(AppSession.getInstance().getCurrentUserId());
            ChatSettingsDao.insertDefaultSettings(this, AppSession.getInstance().getCurrentUserId());

            // Clears these preference flags and the audio counter for the new account.
            AppPreferences.putBoolean2("directLogin", false, this);
            AppPreferences.putBoolean2("enterValut", false, this);
            AppPreferences.putInt2("audioNumber", 0, this);

            // Stores the registration moment as text formatted by DateUtil.
            String registTimeStr = DateUtil.formatDate(new Date(System.currentTimeMillis()));
            AppPreferences.putString2("RegistTime", registTimeStr, this);
            AppPreferences.putBoolean2("showTip", false, this);
            // reset the LockScreens table to its default values
            LockScreenTable.clearLockScreen(this);
            LockScreenTable.insertDefaultLockScreens(this);

            LargeFileCrypto.ensureCacheDir();

            // Both extras are optional and are saved only when non-empty.
            String contentStr = getIntent().getStringExtra("content");
            String photoStr = getIntent().getStringExtra("photoStr");
            if (!StringHelper.isEmpty(contentStr)) {
                CMTracer.info("SetAccountPasswordActivity", "save send email content");
                // save send email content
                SettingDao.saveSetting(AppPreferences.emailContentKey, contentStr, this);
            }
            if (!StringHelper.isEmpty(photoStr)) {
                // save email attachment path
                SettingDao.saveSetting(AppPreferences.photoStrKey, photoStr, this);
            }

            SettingDao.saveBooleanSetting(AppPreferences.loginBindEmailAccountKey, true, this);

            // login kexin server
            LoginCmd loginCmd = new LoginCmd();
            // Logs in with presence 2 and an empty presence message; verified is reset before the
            // call, and nothing here waits for the login result.
            loginCmd.enum_PRESENCE = 2;
            loginCmd.presenceMessage = "";
            userManager.verified = false;
            Jucore.getInstance().getClientInstance().Login(0L, 0, loginCmd);

            Analytics2.trackEvent(this, "Login", "Login", null, 0L);

            // initialize user profile entries
            loadAccountInBackground();

            // Runs right after the loader thread starts, so it may finish before the session load
            // does.
            FileUtils.onRegistered(this);
        }
    }

    // initialize user session info
    private void initFromIntent() {
        // Missing extras fall back to 0 for both ids, false for hasRegist, and null for the
        // country and pwd.
        userInfo = AppSession.getOrCreateInstance(this);
        userManager = userInfo.getMyProfile();
        long publicUserId = getIntent().getLongExtra("kexinId", 0L);
        long userId = getIntent().getLongExtra("userID", 0L);
        Country country = (Country) getIntent().getSerializableExtra("country");
        hasRegistered = getIntent().getBooleanExtra("hasRegist", false);
        pwd = getIntent().getStringExtra("pwd");

        userManager.publicUserId = publicUserId;
        userManager.userId = userId;
        userManager.addressCountry = country;

        // Needs numberGrid, which initViews assigns, so onCreate must call initViews before this
        // method.
        numberAdapter = new KeypadAdapter3(this, numberClickListener, numberLongClickListener);
        numberGrid.setAdapter(numberAdapter);
    }

    // load the session data off the UI thread, then open the main screen
    private void loadAccountInBackground() {
        // initAll runs off the UI thread; the main screen opens only after it returns, through
        // message 5 to the handler.
        new Thread() {

            @Override
            public void run() {
                // load user profile
                userInfo.initAll();
                handler.sendEmptyMessage(5);

            }

        }.start();
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(this.getString(ResourceIds3.loading));
        numberGrid = (NumberGridView) findViewById(ResourceIds2.number_grid);
    }

    /**
     * Inserts two album records that share the user id in count and status 1 and differ only in
     * label and width (1 versus 4), preparing the large-file folders between and after the
     * inserts.
     */
    public void createDefaultAlbums(int currentuserid) {
        RecordInfo album = new RecordInfo();
        album.label = "Default Album";
        album.width = 1;
        album.count = currentuserid;
        album.status = 1;
        AlbumDao.insertAlbum(album, this);

        LargeFileCrypto.ensureRootDir();

        RecordInfo album2 = new RecordInfo();
        album2.label = "Default Video Album";
        album2.width = 4;
        album2.count = currentuserid;
        album2.status = 1;
        AlbumDao.insertAlbum(album2, this);

        LargeFileCrypto.ensureDirs();
    }

    /**
     * For user 7 this deletes documentPath/7 if present, then creates documentPath/7/My Document
     * and documentPath/7/temp; mkdirs also makes missing parents.
     */
    public void createDocumentDirs(int userID) {
        String document = AppPaths.documentPath;
        File f = new File(document + "/" + String.valueOf(userID));
        if (f.exists()) {
            FileUtils.deleteDir(f);
        }
        File dir = new File(document + "/" + String.valueOf(userID) + "/" + "My Document");
        dir.mkdirs();
        File tempDir = new File(document + "/" + String.valueOf(userID) + "/" + "temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
    }

    /**
     * If the temp root exists it is deleted outright, otherwise it is created; either way the
     * final mkdirs rebuilds tempPath/7/temp for user 7, including the root.
     */
    public void createTempDirs(int userID) {
        String temp = AppPaths.tempPath;
        File f = new File(temp);
        if (f.exists()) {
            FileUtils.deleteDir(new File(temp));
        } else {
            f.mkdirs();
        }
        File dir = new File(temp + "/" + String.valueOf(userID) + "/" + "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    // launch main activity
    private void launchMainActivity() {

        // Schedules the one-time alarm and hides the keyboard before the activity stack is torn
        // down.
        SecretaryAlarms.scheduleOneTimeInvoke(this);

        SoftKeyboardUtil.hideKeyboard(this);
        /* set click account flag */
        SettingDao.saveBooleanSetting(AppPreferences.clickInAccountViewKey, true, this);

        // Stacked activities are finished before MainActivity is started.
        ActivityStack.getInstance().finishAll();

        // These flags mark the session as loaded before MainActivity starts.
        userInfo.isLoaded = true;
        AppSession.isBackgroundMode = true;
        SuperPasswordUtils.setLoginPasswordSuperFlag(true);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back leaves without saving anything.
        if (id == ResourceIds2.back_button) {
            finish();
        } else if (id == ResourceIds2.save_button) {
            // Fast repeated taps are dropped, so a double tap cannot run the registration twice.
            if (ClickGuard.isFastClick()) {
                return;
            }
            // save user
            saveUser(pwd, pwd);
        }
    }

    public View.OnClickListener numberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The key's tag is either a digit, "down" or "delete".
            String number = (String) view.getTag();
            StringBuffer sb;
            sb = new StringBuffer();

            View focus = getCurrentFocus();
            // The keypad edits only the two password fields. Any other focus, or none, is logged
            // and the key is ignored.
            if (focus == null || focus != passwordEdit && focus != confirmPasswordEdit) {
                CMTracer.error("SetAccountPasswordActivity", "number Click onClick wrong");
                return;
            }

            // The text is split at the cursor: "1234" with the cursor at 2 gives startStr "12" and
            // endStr "34".
            EditText editText = (EditText) focus;
            int index = editText.getSelectionEnd();
            int length = editText.getText().length();
            String startStr = editText.getText().toString().substring(0, index);
            String endStr = "";
            if (length > index) {
                endStr = editText.getText().toString().substring(index, length);
            } else {
                endStr = "";
            }

            sb.append(startStr);
            if (number.equals("down")) {
                // nothing to insert, only the cursor is restored below
            } else if (number.equals("delete")) {
                // Removes the character before the cursor: "12|34" becomes "1|34" with the cursor
                // at 1; at position 0 nothing changes.
                if (startStr.length() > 0) {
                    String temp = sb.substring(0, sb.length() - 1);
                    sb.setLength(0);
                    sb.append(temp);
                    if (index > 0) {
                        index--;
                    }
                    editText.setText(sb.append(endStr).toString());
                }
            } else { // number key clicked
                // A digit is inserted only below the field's maximum: with max 6, "12|34" plus 5
                // becomes "125|34" and the cursor moves to 3, while at length 6 the key is
                // ignored.
                int maxLength = FileUtils.getMaxLength(editText);
                if (maxLength > (startStr.length() + endStr.length())) {
                    editText.setText(sb.append(number).append(endStr).toString());
                    index++;
                }
            }
            // Restores the cursor in every case, including "down", where the text is left as it
            // was.
            editText.setSelection(index);
        }
    };

    public View.OnLongClickListener numberLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Long-pressing delete clears whichever EditText has focus, not only the password
            // fields; returning false leaves the event unconsumed.
            String number = (String) view.getTag();
            View focus = getCurrentFocus();
            if (number.equals("delete") && focus instanceof EditText) {
                ((EditText) focus).setText("");
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Views and click listeners must exist before initViews and initFromIntent look them up.
        this.setContentView(ResourceIdsGroupG.activity_set_account_password);
        findViewById(ResourceIds2.save_button).setOnClickListener(this);
        findViewById(ResourceIds2.back_button).setOnClickListener(this);

        setTitleText(this.getString(ResourceIds3.set_password_title));
        initViews();
        initFromIntent();
        CMTracer.debugLog("SetAccountPasswordActivity", "logEmail onCrate", false);
    }

    @Override
    public void onDestroy() {

        // The dialog is dismissed before the window goes away if it is still showing.
        if ((loadingDialog != null) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // The shared session is marked inactive when this screen is destroyed.
        userInfo.isActive = false;
        super.onDestroy();

    }

    private boolean registerUser(String password, String confirmPassword) {
        boolean result;
        // generate local master key
        LocalKeyChain keyChain = new LocalKeyChain();
        // A new user key is generated, then fresh session keys are encrypted with the password;
        // the record stores these encrypted bytes and a salted hash, never the password itself.
        keyChain.generateUserKeyA();
        byte[] encryptedSessionKeys = keyChain.encryptNewSessionKeys(password);
        String passwordHashValue = new HashChecker().saltedHash(password);
        MediaRecord user = new MediaRecord();
        user.size = 1;
        // The cast to int keeps only the low 32 bits of publicUserId.
        user.status = (int) userManager.publicUserId;
        user.name = passwordHashValue;
        user.data = encryptedSessionKeys;
        user.mimeType = "main";
        result = KexinUserDao.saveKexinUser(user, this);
        CMTracer.debug("SetAccountPasswordActivity", "result=======" + result);
        int currentUserId;
        // Success needs both a saved record and a nonzero recordId; that id becomes currentUserId
        // in preferences and the key chain, and a 2048-bit key pair is generated and saved for it.
        if (result && user.recordId != 0) {
            currentUserId = user.recordId;
            CMTracer.info("SetAccountPasswordActivity", "user.id=======" + user.recordId);
            AppPreferences.putInt2("currentUserId", currentUserId, this);
            keyChain.addFirstUserKey(currentUserId);
            AppSession.currentPassword = password;
            // generate user keys
            new CryptoUtil().generateMyKeyPair(2048, this);
            new CryptoUtil().saveMyKeys(this);

        } else {
            return false;
        }
        return result;
    }

    /**
     * Encrypts the session's nickname with the current user's AES-128 key into Base64 and stores
     * the result against the current user's record.
     */
    public final void uploadSuperPassword() {
        KeyedAesCipher aesCipher = new KeyedAesCipher();
        byte[] currentSessionKey = new LocalKeyChain().getAes128KeyById(AppSession.getInstance().getCurrentUserId());
        String str = userInfo.nickname;
        CMTracer.info("doubleMd5Superpassword", "encrypting super password");
        String encryptedStr = aesCipher.encryptBase64Text(str, currentSessionKey);
        KexinUserDao.updateEncryptMainKey(AppSession.getInstance().getCurrentUser().recordId, SetAccountPasswordActivity.this,
                encryptedStr);
    }
}
