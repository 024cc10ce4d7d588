/*
 * Changes the signed-in user's login password. A save click runs validateInput, which checks the
 * current password against the stored hash and the new pair against the length and equality rules.
 * If it passes, showConfirmDialog asks for confirmation. On yes, a user with userIndex 0 in the
 * new super-password process goes through SuperPasswordChanger, and the
 * MODIFY_SUPERPASSWORD_REWRITE broadcast handled by modifyReceiver completes the change on error
 * code 0. Every other case calls savePassword directly, which re-hashes, re-encrypts the key blob,
 * updates the user row and records whether the new password is digit-only or mixed. The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package ws.cysano.im.ui.others;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.crypto.KeyedAesCipher;
import app.core2.AppSession;
import app.crypto2.HashChecker;
import app.crypto2.LocalKeyChain;
import app.crypto2.Sha1Hasher;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.lorrovel.KeyUploadThread;
import app.launcher.HideAppUtil;
import app.profile.MediaRecord;
import ws.cysano.im.R;
import app.superpassword.SuperPasswordChanger;
import app.superpassword.SuperPasswordUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils2;
import app.util.LoginSupport;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringUtil;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class PasswordActivity extends BaseActivity implements View.OnClickListener {
    public MediaRecord currentUser;
    public Sha1Hasher keyHelper;
    public EditText passwordText;
    public EditText newPasswordText;
    public EditText confirmPasswordText;
    /**
     * Holds the confirmed new password from the moment changeMainPassword is started until the
     * broadcast, where it is saved as the launch key. It stays empty until then.
     */
    public String pendingPassword = "";

    public String recoveryEmail;
    public IClientInstance clientInstance;
    public AppSession appSession;
    /**
     * Result of resolveUserType for the current user; only the value 0 can take the super-password
     * path in showConfirmDialog.
     */
    public int userIndex;
    public int lockHoursLeft;
    /**
     * Last type written by savePassword, either 'digit' or 'mix'.
     */
    public String passwordType;
    public CMCheckBox strongMode;
    public boolean isStrongPassword = false;
    public SuperPasswordChanger passwordUpdater;

    /**
     * Reacts only to MODIFY_SUPERPASSWORD_REWRITE and switches on errCode, which is -1 when
     * absent. Codes 80853 and 80865 show the locked dialog, 0 completes the change, and any other
     * code is ignored.
     */
    public BroadcastReceiver modifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE".equals(intent.getAction())) {
                int errorCode = intent.getIntExtra("errCode", -1);
                CMTracer.debug("PasswordActivity", "logActivate 修改密码后调用 ACTION_MODIFY_SUPPER_PASSWORD_REWRITE errorCode:" + errorCode);
                switch (errorCode) {
                    case 80853:
                        showLockedDialog();
                        break;
                    case 0:
                        // The success path runs in this order. It stores the session signature,
                        // saves the launch key from pendingPassword and re-wraps the main key. It
                        // then rereads the bound email and starts the key upload thread. Last
                        // comes savePassword, which updates the user row and finishes the
                        // activity.
                        LoginSupport.writeSecureString(PasswordActivity.this, AppSession.getInstance().signature);
                        HideAppUtil.saveLaunchKey(pendingPassword, PasswordActivity.this);
                        updateKey();
                        recoveryEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, PasswordActivity.this);

                        KeyUploadThread sendMailThread = new KeyUploadThread(PasswordActivity.this,
                                AppSession.getInstance().region, recoveryEmail);
                        sendMailThread.start();

                        savePassword();
                        break;
                    case 80865:
                        // The extra is turned into whole hours, rounding up: 5400 gives 1.5 and
                        // becomes 2, and 3600 gives exactly 1. A missing extra (-1) divides to a
                        // tiny negative value, which ceil and the int cast turn into 0.
                        lockHoursLeft = (int) Math.ceil(intent.getIntExtra("extra_left_hour", -1) / 3600D); // 进1整数；
                        showLockedDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Decrypts the stored main-key row using AppSession title and re-encrypts the same raw key
     * under MD5 applied twice to AppSession lastErrorMessage. The new row is then written back, so
     * only the wrapping changes while the raw main key stays the same.
     */
    private void updateKey() {
        KeyedAesCipher keyedAesCipher = new KeyedAesCipher();
        String keyPiece = KexinUserDao.getMainEncryptKeyRow(PasswordActivity.this);
        byte[] rawMainKey = keyedAesCipher.decryptBase64Text(AppSession.getInstance().title, keyPiece);

        String encryptKey = clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.getInstance().lastErrorMessage));
        String newKeyPiece = keyedAesCipher.encryptBase64Text(encryptKey, rawMainKey);

        KexinUserDao.updateMainEncryptKey(PasswordActivity.this, newKeyPiece);
        FileUtils2.notifyDataChanged(this);
    }

    /**
     * Registers for the single action through PhoneUtils.registerNotExportedReceiver. onDestroy
     * unregisters this same receiver, so the two calls must stay paired.
     */
    private void registerModifyReceiver() {
        IntentFilter intentfilter = new IntentFilter("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE");
        PhoneUtils.registerNotExportedReceiver(this, modifyReceiver, intentfilter);
    }

    /**
     * Runs after initViews because the mode setters touch all three fields and the checkbox. The
     * stored StrongPassword setting picks the mode, and the chosen setter saves it back unchanged.
     */
    private void initState() {
        appSession = AppSession.getOrCreateInstance(this);
        currentUser = appSession.getCurrentUser();
        userIndex = appSession.resolveUserType(currentUser, this);
        keyHelper = new Sha1Hasher();
        recoveryEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, PasswordActivity.this);
        clientInstance = Jucore.getInstance().getClientInstance();
        isStrongPassword = SettingDao.isSettingTrue("StrongPassword", this);
        if (isStrongPassword) {
            setStrongMode();
        } else {
            setNumericMode();
        }
    }

    private void initViews() {
        passwordText = (EditText) findViewById(R.id.password_view);
        passwordText.setTypeface(Typeface.SANS_SERIF);

        newPasswordText = (EditText) findViewById(R.id.new_password_view);
        newPasswordText.setTypeface(Typeface.SANS_SERIF);

        confirmPasswordText = (EditText) findViewById(R.id.comfirm_password_view);
        confirmPasswordText.setTypeface(Typeface.SANS_SERIF);

        strongMode = (CMCheckBox) findViewById(R.id.chb_password_strong);
        strongMode.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password_view);
        findViewById(R.id.btn_bar_right_button).setOnClickListener(this);
        findViewById(R.id.btn_bar_left_button).setOnClickListener(this);
        initViews();
        initState();
        // Registered during onCreate, before any confirm click can start the super-password path.
        registerModifyReceiver();
        setTitleText(getString(R.string.modify_password));
        findViewById(R.id.btn_bar_right_button).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(modifyReceiver);
    }

    /**
     * Shown for both lock error codes; neither button is given a listener, so both simply close
     * the dialog.
     */
    private void showLockedDialog() {
        MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
        messageDialog.setTitle(R.string.titile_tips);
        messageDialog.showMessage(R.string.password_locked);
        messageDialog.setCancelButton(R.string.yes, null);
        messageDialog.setConfirmButton(R.string.later_contact_us,
                null);
        messageDialog.show();
    }

    /**
     * Reads all three fields again rather than using the values captured for the dialog, so the
     * fields must still hold the validated text. In the broadcast path they are read when the
     * broadcast arrives.
     */
    private void savePassword() {
        /* Retrieve current password */
        String currentPassword = passwordText.getText().toString().trim();

        /* Retrieve new password */
        String newPassword = newPasswordText.getText().toString().trim();

        /* Retrieve the newly confirmed password */
        String confirmedPassword = confirmPasswordText.getText().toString()
                .trim();

        HashChecker hashEngine = new HashChecker();
        // verifyHash against the stored name gives the current hash that identifies the row to
        // update; validateInput already required it to equal currentUser.name.
        String curPwdHash = hashEngine.verifyHash(currentPassword, currentUser.name);

        // 计算新密码的哈希
        String newPwdHash = new HashChecker().saltedHash(newPassword);

        /* Regenerate password key using the blob */
        LocalKeyChain keyChain = new LocalKeyChain();
        // Re-encrypts the stored key blob from the old password to the confirmed new one, using
        // the new hash and the user's recordId.
        byte[] userAesKey = keyChain.reencryptKeyBlob(currentPassword, confirmedPassword,
                currentUser.data, newPwdHash, currentUser.recordId);

        // update the table user
        if (KexinUserDao.updatePasswordAndAesKey(curPwdHash, newPwdHash, userAesKey, PasswordActivity.this)) {
            currentUser.name = newPwdHash;
            currentUser.data = userAesKey;
            // Digit-only passwords are stored as 'digit' and anything else as 'mix': '4821' gives
            // digit, 'ab12' gives mix. The strong-mode toggle in onClick reads this stored value.
            if (PhoneUtils.isNumeric(confirmedPassword)) {
                passwordType = "digit";
            } else {
                passwordType = "mix";
            }
            AppPreferences.putString2(AppPreferences.loginPasswordTypeKey, passwordType, this);
            SoftKeyboardUtil.applyPasswordRule(passwordType, PasswordActivity.this);
            FileUtils2.notifyDataChanged(this);
            finish();
        }
    }

    /**
     * Checks in this order and stops at the first failure: current password empty, current
     * password wrong, both new fields empty, the 4 to 16 length rule for the mode, then equality.
     * Every failure shows one dialog and clears all three fields. The current password is verified
     * before the new ones are looked at.
     */
    public final boolean validateInput(final String currentPassword, final String newPassword,
                                  final String confirmedPassword) {
        if (StringUtil.isEmpty(currentPassword)) {
            MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
            messageDialog.setTitle(R.string.prompt);
            messageDialog.showMessage(R.string.current_password_not_null);
            messageDialog.setExtraButton(R.string.yes, null);
            messageDialog.show();
            clearFields();
            return false;
        }

        HashChecker hashEngine = new HashChecker();
        String curPasswordHash = hashEngine.verifyHash(currentPassword, currentUser.name);
        // The stored salted hash in currentUser.name is passed to verifyHash; a null result or any
        // value other than that hash rejects the password.
        if (curPasswordHash == null || !(curPasswordHash.equals(currentUser.name))) {
            MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
            messageDialog.setTitle(R.string.prompt);
            messageDialog.showMessage(R.string.wrong_password);
            messageDialog.setExtraButton(R.string.yes, null);
            messageDialog.show();
            clearFields();
            return false;
        }

        // Both must be empty to get this message; a single empty field is caught by the length
        // check, since its length is 0.
        if (StringUtil.isEmpty(newPassword) && StringUtil.isEmpty(confirmedPassword)) {
            MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
            messageDialog.setTitle(R.string.prompt);
            messageDialog.showMessage(R.string.pass_not_null);
            messageDialog.setExtraButton(R.string.yes, null);
            messageDialog.show();
            clearFields();
            return false;
        }
        //strong mode
        if(isStrongPassword){
            // isTooWeak always returns false, so strong mode uses the same length range and only
            // the message differs.
            if(!isLengthValid(newPassword, confirmedPassword) || isTooWeak(newPassword, confirmedPassword) ){
                MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
                messageDialog.setTitle(R.string.attention);
                messageDialog.showMessage(R.string.alphanumeric_characters);
                messageDialog.setExtraButton(R.string.yes, null);
                messageDialog.show();
                clearFields();
                return false;
            }
            //Normal mode
        }else{
            if(!isLengthValid(newPassword, confirmedPassword) ){
                MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
                messageDialog.setTitle(R.string.attention);
                messageDialog.showMessage(R.string.minimum_four);
                messageDialog.setExtraButton(R.string.yes, null);
                messageDialog.show();
                clearFields();
                return false;
            }
        }
        if (!newPassword.equals(confirmedPassword)) {
            MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
            messageDialog.setTitle(R.string.prompt);
            messageDialog.showMessage(R.string.password_twice_is_not_same);
            messageDialog.setExtraButton(R.string.yes, null);
            messageDialog.show();
            clearFields();
            return false;
        }
        return true;
    }

    /**
     * Both lengths must lie in 4 to 16 inclusive: '12345' passes, while '123' and any 17-character
     * value fail.
     */
    private boolean isLengthValid(String password, String confirmedPassword) {
        int passwordValue  = password.length();
        int confirmedPasswordValue  = confirmedPassword.length();
        if(passwordValue  >= 4 && passwordValue <= 16 && confirmedPasswordValue  >= 4 && confirmedPasswordValue <= 16){
            return true;
        }

        return false;
    }

    // No extra strength rule is applied; the check never fails.
    private boolean isTooWeak(final String passwd, final String confirmedPassword) {
        return false;
    }


    private void showInvalidInputDialog(){
        MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
        messageDialog.setTitle(R.string.strong_password_title);
        messageDialog.showMessage(R.string.strong_password_switch_message);
        messageDialog.setExtraButton(R.string.back, null);
        messageDialog.show();
    }


    private void showMixTypeDialog() {
        MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
        messageDialog.setTitle(R.string.upgrade_plan);
        messageDialog.showMessage(R.string.strong_password_mixtype_message);
        messageDialog.setExtraButton(R.string.upgrade_plan_btn, null);
        messageDialog.show();
    }

    private void showRetryDialog() {
        MessageDialog messageDialog = new MessageDialog(PasswordActivity.this);
        messageDialog.setTitle(R.string.strong_password_title);
        messageDialog.showMessage(R.string.strong_password_translate_failed);
        messageDialog.setExtraButton(R.string.back, null);
        messageDialog.show();
    }

    /**
     * Also switches the current-password field, so all three fields accept text while staying
     * masked; the hint changes only on the new-password field.
     */
    private void setStrongMode(){
        strongMode.setChecked(true);
        newPasswordText.setHint(R.string.password_hint_strong);
        SettingDao.saveBooleanSetting("StrongPassword", true, this);
        isStrongPassword = true;

        passwordText.setInputType(InputType.TYPE_CLASS_TEXT);
        newPasswordText.setInputType(InputType.TYPE_CLASS_TEXT);
        passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        confirmPasswordText.setInputType(InputType.TYPE_CLASS_TEXT);
        confirmPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Puts all three fields back to digit-only masked input and saves false for StrongPassword.
     */
    private void setNumericMode(){
        strongMode.setChecked(false);
        newPasswordText.setHint(R.string.password_hint_digit);
        SettingDao.saveBooleanSetting("StrongPassword", false, this);
        isStrongPassword = false;

        passwordText.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordText.setInputType(InputType.TYPE_CLASS_NUMBER);
        newPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        confirmPasswordText.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }


    @Override
    public void onClick(View v) {
        int id =  v.getId();
        if(id == R.id.btn_bar_right_button){
            if (!ClickGuard.isFastClick()) {
                // On failure validateInput has already shown its dialog and cleared the fields;
                // here the keyboard is hidden and focus is dropped.
                if (validateInput(passwordText.getText().toString().trim(), newPasswordText.getText().toString().trim(), confirmPasswordText.getText().toString().trim())) {
                    showConfirmDialog();
                } else {
                    SoftKeyboardUtil.hideKeyboard(PasswordActivity.this);
                    clearFieldFocus();
                }
            }
        }else if(id == R.id.btn_bar_left_button){
            finish();
        }else if(id == R.id.chb_password_strong){
            // The local passwordType shadows the field and holds the stored login type. Enabling
            // strong mode always succeeds. Disabling it is refused while that type is 'mix';
            // otherwise the retry dialog shows and numeric mode is applied.
            String passwordType = AppPreferences.getString2(AppPreferences.loginPasswordTypeKey, this);
            if(!isStrongPassword){
                setStrongMode();
                showInvalidInputDialog();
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
     * Called on every validation failure and when the confirm dialog is cancelled; after it,
     * savePassword would read empty text.
     */
    public final void clearFields() {
        passwordText.setText("");
        newPasswordText.setText("");
        confirmPasswordText.setText("");
    }

    public final void clearFieldFocus() {
        passwordText.clearFocus();
        newPasswordText.clearFocus();
        confirmPasswordText.clearFocus();
    }

    /**
     * Captures the three field values when the dialog is built. The super-password path uses these
     * captured values, while savePassword re-reads the fields. In the normal process the message
     * shows the new password; in the new super-password process it shows the rewrite tips.
     */
    public final void showConfirmDialog() {

        final String currentPassword = passwordText.getText().toString().trim();

        final String newPassword = newPasswordText.getText().toString().trim();
        final String confirmedPassword = confirmPasswordText.getText().toString().trim();
        MessageDialog confirmDialog = new MessageDialog(PasswordActivity.this);
        if(SuperPasswordUtils.isNewSetSuperPasswordProcess()){
            confirmDialog.setTitle(R.string.tips);
            confirmDialog.showMessageText(getString(R.string.pwd_rewrite_tips));
        }else {
            confirmDialog.setTitle(R.string.change_confirm);
            confirmDialog.showMessageText(getString(R.string.change_confirm_msg, newPassword));
        }
        confirmDialog.setConfirmButton(R.string.yes,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only userIndex 0 in the new super-password process goes through
                        // SuperPasswordChanger; the change then completes in modifyReceiver rather
                        // than here.
                        if (userIndex == 0){
                            if(SuperPasswordUtils.isNewSetSuperPasswordProcess()){
                                // Set before the change starts so the receiver can save the launch
                                // key from it.
                                pendingPassword = confirmedPassword;
                                passwordUpdater = new SuperPasswordChanger();
                                passwordUpdater.changeMainPassword(confirmedPassword, currentPassword, PasswordActivity.this, Jucore.getInstance().getClientInstance());
                            }else {
                                savePassword();
                            }
                        }else{
                            savePassword();
                        }
                    }
                });

        confirmDialog.setCancelButton(R.string.menu_cancel,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Cancel clears all fields, so a later save has to re-enter and
                        // re-validate every value.
                        clearFields();
                    }
                });

        confirmDialog.show();
    }
}
