/*
 * Lets the signed-in user add a decoy password: an extra password that gets its own account row,
 * keys, albums, folders and chat settings, linked to the current user. onCreate builds the views,
 * then loadState reads the saved strong-password setting and applies either the text or the
 * numeric input mode. Users without premium features are sent to a guide and the screen closes.
 * The save button runs checkValue and refuses a password that isPasswordInUse already resolves;
 * otherwise saveDecoyPassword writes everything and showConfirmDialog offers to stay or log out.
 * The strong-mode checkbox switches between the two input modes and persists the choice under the
 * StrongPassword setting.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.bean.RecordInfo;
import app.config.AppPaths;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.crypto2.HashChecker;
import app.crypto2.LocalKeyChain;
import app.data.Notifier;
import app.db2.AlbumDao;
import app.db2.AppPreferences;
import app.db2.ChatSettingsDao;
import app.db2.KexinUserDao;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import syvevia.DocUtils;
import app.guide2.GuideManager;
import app.premium.FeatureGate;
import app.profile.MediaRecord;
import ws.cysano.im.R;
import app.secretary.SecretaryAlarms;
import app.util.ClickGuard;
import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.StringUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class NewPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Trimmed text of the two fields, captured on each save click before validation and then
     * passed to saveDecoyPassword.
     */
    public String newPassword;
    public String confirmPassword;

    public EditText newPasswordText;
    public EditText confirmPasswordText;
    public LoadingDialog loadingDialog = null;
    public CMCheckBox strongMode;
    /**
     * Mirrors the StrongPassword setting. It is set only through setStrongMode and setNumericMode,
     * so the flag, checkbox, hint and input types stay in step; checkValue reads it to pick the
     * rule and the message.
     */
    public boolean isStrongPassword = false;
    /**
     * Account the decoy is attached to; its recordId becomes the decoy row's type in
     * saveDecoyPassword.
     */
    public MediaRecord currentUser = null;
    public AppSession appSession = null;

    /**
     * Checks in a fixed order and stops at the first failure, showing exactly one dialog: both
     * fields empty, then the 4 to 16 length rule for the current mode, then equality. If only one
     * field is empty it passes the first test and fails the length test instead, because its
     * length is 0.
     */
    private boolean checkValue(String password, String confirmedPassword) {
        if (StringUtil.isEmpty(password) && StringUtil.isEmpty(confirmedPassword) ) {
            MessageDialog messageDialog = new MessageDialog(NewPasswordActivity.this);
            messageDialog.setTitle(R.string.prompt);
            messageDialog.showMessage(R.string.pass_not_null);
            messageDialog.setExtraButton(R.string.yes, null);
            messageDialog.show();
            return false;
        }
        //strong mode
        if(isStrongPassword){
            // isValidStrongPasswordFailed always returns false, so strong mode applies the same
            // length range as normal mode and differs only in the message shown.
            if(!isValidValue(password, confirmedPassword) || isValidStrongPasswordFailed(password, confirmedPassword) ){
                MessageDialog messageDialog = new MessageDialog(NewPasswordActivity.this);
                messageDialog.setTitle(R.string.attention);
                messageDialog.showMessage(R.string.alphanumeric_characters);
                messageDialog.setExtraButton(R.string.yes, null);
                messageDialog.show();
                return false;
            }
            //Normal mode
        }else{
            if(!isValidValue(password, confirmedPassword) ){
                MessageDialog messageDialog = new MessageDialog(NewPasswordActivity.this);
                messageDialog.setTitle(R.string.attention);
                messageDialog.showMessage(R.string.minimum_four);
                messageDialog.setExtraButton(R.string.yes, null);
                messageDialog.show();
                return false;
            }
        }
        // Equality is checked last, so '1234' against '12345' reports a mismatch only after both
        // passed the length rule.
        if (!password.equals(confirmedPassword)) {
            MessageDialog messageDialog = new MessageDialog(
                    NewPasswordActivity.this);
            messageDialog.setTitle(R.string.prompt);
            messageDialog.showMessage(R.string.password_twice_is_not_same);
            messageDialog.setExtraButton(R.string.yes, null);
            messageDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Both strings must have 4 to 16 characters inclusive: '123' fails, '1234' and any
     * 16-character value pass, and 17 characters fail. Callers pass trimmed, non-null text taken
     * from the fields.
     */
    private boolean isValidValue(String password, String confirmedPassword) {
        int passwordValue  = password.length();
        int confirmedPasswordValue  = confirmedPassword.length();
        if(passwordValue  >= 4 && passwordValue <= 16 && confirmedPasswordValue  >= 4 && confirmedPasswordValue <= 16){
            return true;
        }

        return false;
    }

    // No extra strength rule is applied; the check never fails.
    private boolean isValidStrongPasswordFailed(final String passwd, final String confirmedPassword) {
        return false;
    }

    /**
     * Ends the session and returns to sign-in. It cancels notifications if the manager exists,
     * resets transfers for the current user and notifies observers. It then disconnects the
     * client, clears the session flags and data, and zeroes the stored currentUserId. Finally it
     * finishes every activity on the stack and opens SignInActivity.
     */
    private void logout() {

        CMTracer.info("appStatus", "logout");

        if (GenericService.notificationManager != null)
            GenericService.notificationManager.cancelAll();

        // Reads the current user id while the session still holds it, before cleanAllData and the
        // preference reset below.
        DocUtils.resetTransfer(appSession.getCurrentUserId());

        Notifier notifier = new Notifier();
        notifier.notifyChange();

        Jucore jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("NewPasswordActivity Disconnect");
        jucore.getClientInstance().Disconnect();


        // Session status and flags are reset before cleanAllData so the session is marked
        // idle-free and unloaded while its data is dropped.
        appSession.userStatus = 0;

        appSession.isIdle = false;
        appSession.isLoaded = false;
        appSession.isReady = false;
        appSession.isRefreshing = false;
        appSession.cleanAllData(false);

        AppPreferences.putInt2("currentUserId", 0, this);

        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    /**
     * Needs the views from initViews, because setStrongMode and setNumericMode write to the
     * checkbox and text fields. Both setters also save the setting just read, so loading rewrites
     * the same value.
     */
    private void loadState(){
        appSession = AppSession.getOrCreateInstance(this);
        currentUser = appSession.getCurrentUser();
        isStrongPassword = SettingDao.isSettingTrue("StrongPassword", this);
        if (isStrongPassword) {
            setStrongMode();
        } else {
            setNumericMode();
        }
    }

    private void initViews(){
        newPasswordText = (EditText) findViewById(R.id.edittext_newpassword);
        newPasswordText.setTypeface(Typeface.SANS_SERIF);

        confirmPasswordText = (EditText) findViewById(R.id.edittext_confirmnewpw);
        confirmPasswordText.setTypeface(Typeface.SANS_SERIF);

        findViewById(R.id.btn_bar_right_button).setVisibility(View.VISIBLE);

        loadingDialog = new LoadingDialog(NewPasswordActivity.this);
        loadingDialog.setMessage(getString(R.string.save));

        strongMode = (CMCheckBox)findViewById(R.id.chb_SPwdSetting_strong);
        strongMode.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_password_activity);
        findViewById(R.id.btn_bar_right_button).setOnClickListener(this);
        findViewById(R.id.btn_bar_left_button).setOnClickListener(this);
        setTitleText(getString(R.string.newpwd));
        // initViews must run before loadState, which reaches strongMode and newPasswordText
        // through the mode setters.
        initViews();
        loadState();
        // The premium check runs after setup; without premium features the guide is started and
        // the activity finishes at once.
        if(!FeatureGate.hasPremiumFeatures()){
            GuideManager.startPremiumGuide("B2", this);
            finish();
        }
    }

    private void showInputRequiredDialog() {
        MessageDialog messageDialog = new MessageDialog(NewPasswordActivity.this);
        messageDialog.setTitle(R.string.strong_password_title);
        messageDialog.showMessage(R.string.strong_password_switch_message);
        messageDialog.setExtraButton(R.string.back, null);
        messageDialog.show();
    }

    private void showMixTypeDialog() {
        MessageDialog messageDialog = new MessageDialog(NewPasswordActivity.this);
        messageDialog.setTitle(R.string.upgrade_plan);
        messageDialog.showMessage(R.string.strong_password_mixtype_message);
        messageDialog.setExtraButton(R.string.upgrade_plan_btn, null);
        messageDialog.show();
    }

    private void showRetryDialog() {
        MessageDialog messageDialog = new MessageDialog(NewPasswordActivity.this);
        messageDialog.setTitle(R.string.strong_password_title);
        messageDialog.showMessage(R.string.strong_password_translate_failed);
        messageDialog.setExtraButton(R.string.back, null);
        messageDialog.show();
    }

    /**
     * Switches both fields to plain text input and keeps them masked; only the new-password field
     * gets the strong hint.
     */
    private void setStrongMode(){
        strongMode.setChecked(true);
        newPasswordText.setHint(R.string.password_hint_strong);
        SettingDao.saveBooleanSetting("StrongPassword", true, this);
        isStrongPassword = true;

        newPasswordText.setInputType(InputType.TYPE_CLASS_TEXT);
        newPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordText.setInputType(InputType.TYPE_CLASS_TEXT);
        confirmPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Mirror of setStrongMode for digit-only input, saving false and showing the digit hint.
     */
    private void setNumericMode(){
        strongMode.setChecked(false);
        newPasswordText.setHint(R.string.password_hint_digit);
        SettingDao.saveBooleanSetting("StrongPassword", false, this);
        isStrongPassword = false;

        newPasswordText.setInputType(InputType.TYPE_CLASS_NUMBER);
        newPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordText.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        int id =  v.getId();

        if(id == R.id.btn_bar_right_button){
            // Guards the save path, which writes rows, keys and folders, against taps that
            // ClickGuard reports as too fast.
            if (!ClickGuard.isFastClick()) {
                newPassword = newPasswordText.getText().toString().trim();
                confirmPassword = confirmPasswordText.getText().toString().trim();
                if (!checkValue(newPassword, confirmPassword)) {
                    return;
                }

                // A password that resolveToken already maps to an account is refused with an error
                // dialog, and nothing is written.
                if (isPasswordInUse(newPassword)) {
                    showOkDialogWithListener();
                } else {
                    // The success dialog appears only when the account row was saved; on failure
                    // no dialog is shown.
                    if (saveDecoyPassword(newPassword, confirmPassword)) {
                        showConfirmDialog();
                    }

                }
            }
        }else if(id == R.id.btn_bar_left_button){
            finish();
        }else if(id == R.id.chb_SPwdSetting_strong){
            // Turning strong mode on always succeeds. Turning it off is refused while the stored
            // login password type is 'mix': the mode stays strong and the upgrade dialog shows.
            // For any other stored type the retry dialog shows and numeric mode is applied.
            String passwordType = AppPreferences.getString2(AppPreferences.loginPasswordTypeKey, this);
            if(!isStrongPassword){
                setStrongMode();
                showInputRequiredDialog();
            }else{
                if("mix".equals(passwordType)){
                    showMixTypeDialog();
                }else{
                    showRetryDialog();
                    setNumericMode();
                }
            }
        }
    }

    /**
     * A non-null result from resolveToken counts as in use; null means no account matched.
     */
    public final boolean isPasswordInUse(final String passwd) {
        HashChecker hashChecker = new HashChecker();
        String userName = hashChecker.resolveToken(passwd);
        if (userName == null) {
            return false;
        }
        return true;
    }

    /**
     * Formats the new password into the your_decoy_password string and emails it to the bound
     * address. If no address is saved, nothing is sent. The cookie and tag for the command come
     * from CmdCookieAndTag.
     */
    public final void sendRecoveryEmail(final String newPassword) {
        String sendString = getString(R.string.your_decoy_password, newPassword);
        ws.cysano.im.JucoreAdp.ClientInst.IClientInstance clientInstance = Jucore.getInstance()
                .getClientInstance();
        String emailForResetSigatrue = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        if (!StringUtil.isEmpty(emailForResetSigatrue)) {
            clientInstance.SendEmail(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), emailForResetSigatrue, getString(R.string.notice_email_title), sendString, null, null, null);

        }
    }

    /**
     * Builds the per-record document tree: for recordId 7 that is documentDir + '7/My Document'
     * and documentDir + '7/temp'. mkdirs also creates missing parents, existing folders are left
     * alone, and its result is not checked.
     */
    public void createDocumentFolders(int recordId){
        String dir = AppPaths.documentDir + String.valueOf(recordId);

        File dirFile = new File(dir+"/My Document");
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
        dirFile = new File(dir+"/temp");
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
    }

    /**
     * Same pattern under audioDir: for id 7, the folders are audioDir + '7' and audioDir +
     * '7/temp'.
     */
    public void createUserFolders(int userId){
        String audioDir = AppPaths.audioDir + String.valueOf(userId);

        File dirFile = new File(audioDir);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
        dirFile = new File(audioDir+"/temp");
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
    }

    /**
     * Inserts two album rows for the new record. Both carry the record id in count and status 1,
     * and they differ only in label and width (1 and 4).
     */
    public void createDefaultAlbums(int recordId) {
            RecordInfo album = new RecordInfo();
            album.label = "Default Album";
            album.width = 1;
            album.count = recordId;
            album.status = 1;
            AlbumDao.insertAlbum(album, NewPasswordActivity.this);

            album = new RecordInfo();
            album.label = "Default Video Album";
            album.width = 4;
            album.count = recordId;
            album.status = 1;
            AlbumDao.insertAlbum(album, NewPasswordActivity.this);
    }

    /**
     * Creates the decoy account and what it needs, in order. It marks the add in SecretaryAlarms,
     * encrypts key material and hashes the password, saves the row and registers it in the contact
     * groups. It then adds its key to the key chain and creates the albums, folders and chat
     * settings before sending the email. The steps after the save run whatever it returned; only
     * the returned flag reaches the caller.
     */
    public final boolean saveDecoyPassword(final String newPassword, final String confirmedPassword) {

        SecretaryAlarms.markAddDecoy(NewPasswordActivity.this);

        LocalKeyChain keyChain = new LocalKeyChain();
        byte[] encryptedKeyBytes = keyChain.encryptWithRandomParts(newPassword);

        /* Produce salted hash for new password */
        HashChecker hashEngine = new HashChecker();
        String savedToken       = hashEngine.saltedHash(newPassword);


        /* Insert decoy account into database */
        MediaRecord entry = new MediaRecord();
        entry.size = 0;
        entry.status = 0;
        // Only the salted hash is stored as the name; the plain password is not put in the row.
        entry.name = savedToken;
        entry.data = encryptedKeyBytes;
        entry.mimeType = "decoy";
        // type holds the owning user's recordId, tying the decoy row to the current account.
        entry.type = currentUser.recordId;
        boolean ok = KexinUserDao.saveKexinUser(entry, NewPasswordActivity.this);

        // Added to the session's contact groups only when no record with this id is there yet, so
        // no duplicate is added.
        if (appSession.getContactGroups().findRecord(entry.recordId) == null) {
            appSession.getContactGroups().add(entry);
        }

        /* Add new decoy password to local key chain */
        keyChain.addNewUserKeyFromRandom(entry.recordId);

        // These steps all key on entry.recordId as it stands after saveKexinUser.
        createDefaultAlbums(entry.recordId);
        createDocumentFolders(entry.recordId);
        createUserFolders(entry.recordId);
        ChatSettingsDao.insertDefaultSettings(this, entry.recordId);

        sendRecoveryEmail(newPassword);

        return ok;
    }

    /**
     * Offers two exits after a successful save: hide dismisses the dialog and closes this screen,
     * and logout runs logout and then finishes this activity too.
     */
    public final void showConfirmDialog() {
        final MessageDialog confirmDialog = new MessageDialog(NewPasswordActivity.this);
        confirmDialog.setTitle(R.string.success);
        confirmDialog.showMessage(R.string.fake_save_dialog_body);
        confirmDialog.setCancelButton(R.string.hide, new View.OnClickListener() {
            public void onClick(View v) {
                confirmDialog.dismiss();
                finish();
            }
        });
        confirmDialog.setConfirmButton(R.string.logout, new View.OnClickListener() {
            public void onClick(View v) {
                logout();
                finish();
            }
        });
        confirmDialog.show();

    }

    /**
     * Shown when the chosen password already resolves to an account; the button only dismisses the
     * dialog and leaves the fields for another try.
     */
    public final void showOkDialogWithListener(){
        final MessageDialog messageDialog = new MessageDialog(NewPasswordActivity.this);
        messageDialog.setTitle(R.string.attention);
        messageDialog.showMessage(R.string.add_decoy_error_message);
        messageDialog.setExtraButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }
}
