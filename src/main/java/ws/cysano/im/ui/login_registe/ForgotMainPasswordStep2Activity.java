/*
 * Runs the second step of resetting the main password: it reads a new password and its
 * confirmation, checks them, stores a salted hash and re-encrypted keys, then logs in locally with
 * the new password. The confirm handler does the validation, storage and login in order and then
 * branches on the "from" extra. initData clears and reloads data on a worker thread only when a
 * different account got logged in, and it always ends by posting message 0 to handler. The handler
 * then either restarts into MainActivity or returns RESULT_OK to the caller.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.db2.KexinUserDao;

import app.core2.ActivityStack;
import app.core2.AppSession;

import java.util.regex.Pattern;

import app.more.RatePromptUtil;

import app.util.CMTracer;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.PhoneUtils;
import app.util.LoadingDialog;
import app.util.ClickGuard;

import app.crypto2.LocalKeyChain;
import app.crypto2.HashChecker;

import app.transfer.MessageSender;
import app.profile.MediaRecord;
import app.dialog2.MessageDialog;
import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

import chatmessages.ChatGroupMigrator;
import crypto.CryptoUtil;
import syvevia.DocUtils;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class ForgotMainPasswordStep2Activity extends BaseActivity {
    public EditText passwordEditText;
    public EditText confirmEditText;
    public LoadingDialog progressDialog = null;
    public TextView hintTextView;
    public CMCheckBox strongPasswordCheckBox;
    public boolean strongPassword = false;
    public String newPassword;

    public AppSession userManager = null;
    public String passwordInput;
    public String passwordType;
    /**
     * Holds the value of getActiveUserId() taken in initState; the confirm handler compares it
     * with the id after login to set accountSwitched.
     */
    public int maxWrongLoginTimes;
    public MediaRecord currentRecord = null;
    /**
     * Set on the main thread before initData starts, and read again by the worker thread and by
     * handler, so it must be set before either runs.
     */
    public boolean accountSwitched = false;
    public boolean loginCompleted;

    public String fromActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android needs window features requested before setContentView, so this call must stay
        // above it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.forgot_main_password_step2);
        String userName = getString(Strings.forgot_password_title);
        setTitleText(userName);

        initViews();
        // initState runs after initViews because the strong-password branch sets the checkbox and
        // both edit texts, which must already be bound.
        initState();
    }

    public final void initViews() {
        passwordEditText = (EditText) findViewById(ViewIds.new_password_edit);
        passwordEditText.setTypeface(Typeface.SANS_SERIF);
        confirmEditText = (EditText) findViewById(ViewIds.confirm_password_edit);
        confirmEditText.setTypeface(Typeface.SANS_SERIF);

        hintTextView = (TextView) findViewById(ViewIds.title_text);
        hintTextView.setText(Strings.new_password_header);
        findViewById(ViewIds.confirm_button).setVisibility(View.VISIBLE);
        findViewById(ViewIds.confirm_button).setOnClickListener(clickListener);

        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(Strings.loading));
        strongPasswordCheckBox = (CMCheckBox) findViewById(ViewIds.strong_password_checkbox);
        strongPasswordCheckBox.setOnClickListener(clickListener);
        findViewById(ViewIds.back_button).setOnClickListener(clickListener);

    }

    private void initState() {
        userManager = AppSession.getOrCreateInstance(this);
        currentRecord = userManager.getCurrentUser();
        // Taken before any login on this screen, so it records the account that was active when
        // the screen opened.
        maxWrongLoginTimes = userManager.getActiveUserId();

        Intent intent = getIntent();
        fromActivity = intent.getStringExtra("from");

        strongPassword = SettingDao.isSettingTrue("StrongPassword", this);
        // The saved setting picks the input mode: strong mode allows text, otherwise both fields
        // take digits only and are masked.
        if (strongPassword) {
            enableStrongPassword();
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            confirmEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this activity, so
     * messages posted from initData's worker thread are handled on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    CMTracer.info("appStatus", "login from lockout success");
                    // A changed account needs fresh key material and a fresh task: all stacked
                    // activities are finished and MainActivity is started; otherwise the caller
                    // just gets RESULT_OK.
                    if (accountSwitched) {
                        // The login count is bumped only once per ready data set, because
                        // isDataReady is cleared right after.
                        if ("SignInActivity".equalsIgnoreCase(fromActivity)) {
                            if (AppSession.isDataReady) {
                                RatePromptUtil.updateLoginCount();
                                AppSession.isDataReady = false;
                            }
                        }
                        CryptoUtil cryptoUtil = new CryptoUtil();
                        cryptoUtil.reloadKeys(ForgotMainPasswordStep2Activity.this);
                        cryptoUtil.reloadAESKeys(ForgotMainPasswordStep2Activity.this);

                        ActivityStack.getInstance().finishAll();
                        Intent itn = new Intent(ForgotMainPasswordStep2Activity.this, MainActivity.class);
                        startActivity(itn);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
            }
        }
    };

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == ViewIds.confirm_button) {
                // Rapid repeat taps are dropped so the hash and key write below doesn't run twice
                // for one press.
                if (ClickGuard.isFastClick())
                    return;
                newPassword = passwordEditText.getText().toString().trim();
                passwordInput = confirmEditText.getText().toString().trim();

                // On any validation failure both fields are emptied, so the user retypes the pair.
                if (!validateInput(newPassword, passwordInput)) {
                    passwordEditText.setText("");
                    confirmEditText.setText("");
                    return;
                }

                // is decoy password
                if (isDecoyPassword(passwordInput)) {
                    showDismissableErrorDialog();
                    return;
                }

                LocalKeyChain keyChain = new LocalKeyChain();
                // With no public key there is nothing to encrypt, so the tap ends here with only a
                // log line and no dialog.
                if (AppSession.getInstance().publicKey == null){
                    CMTracer.info("NewPasswordActivity", "mainKey null");
                    return;
                }
                // Validation has already required newPassword to equal passwordInput, so
                // encrypting with the confirmation and hashing the first field use the same
                // string.
                byte[] encryptedKeys = keyChain.encryptWithPassword(AppSession.getInstance().publicKey, passwordInput);
                String mainDigest = new HashChecker().saltedHash(newPassword);
                KexinUserDao.updateMainPasswordAndKey(ForgotMainPasswordStep2Activity.this, mainDigest, encryptedKeys);

                // store password type
                if (PhoneUtils.isNumeric(passwordInput)) {
                    passwordType = "digit";
                } else {
                    passwordType = "mix";
                }
                AppPreferences.putString2(AppPreferences.loginPasswordTypeKey, passwordType, ForgotMainPasswordStep2Activity.this);
                SoftKeyboardUtil.applyPasswordRule(passwordType, ForgotMainPasswordStep2Activity.this);

                // The new password is then used to log in at once; if that fails, nothing further
                // happens and the screen stays open.
                if (localLogin(passwordInput)) {
                    userManager.needsRelogin = false;
                    SettingDao.saveIntSetting("wrongLoginTime", 0, ForgotMainPasswordStep2Activity.this);
                    // check whether a different account is now logged in
                    if (userManager.getActiveUserId() != maxWrongLoginTimes) {
                        DocUtils.resetTransfer(maxWrongLoginTimes);
                        accountSwitched = true;
                    } else {
                        accountSwitched = false;
                    }
                    // Only these two callers lead on to loading data; any other "from" value stops
                    // after login with the dialog never shown.
                    if ("LockoutActivity".equals(fromActivity)) {
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        reinitData();
                        ChatGroupMigrator.migrate();
                    } else if ("SignInActivity".equals(fromActivity)) {
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        completeLockoutLogin();
                        MessageSender.notifyRefresh();
                        MessageSender.disableSync();
                    }
                }
            } else if (id == ViewIds.back_button) {
                finish();
            } else if (id == ViewIds.strong_password_checkbox) {
                // This local passwordType shadows the field and holds the stored type of the
                // current login password.
                String passwordType = AppPreferences.getString2(AppPreferences.loginPasswordTypeKey, ForgotMainPasswordStep2Activity.this);
                if (!strongPassword) {
                    enableStrongPassword();
                    showInvalidInputDialog();
                } else {
                    // While the current password is "mix", strong mode can't be turned off: only
                    // the notice is shown and the mode stays on.
                    if ("mix".equals(passwordType)) {
                        showStrongPasswordDialog();
                    } else {
                        showMismatchDialog();
                        disableStrongPassword();
                    }
                }
            }
        }
    };

    /**
     * Both strings must be 4 to 16 characters inclusive: "123" fails, "1234" passes, a
     * 17-character string fails.
     */
    public final boolean isLengthValid(String password, String confirmation) {
        int len1 = password.length();
        int len2 = confirmation.length();
        return len1 >= 4 && len1 <= 16
                && len2 >= 4 && len2 <= 16;
    }

    /**
     * Returns true when either string holds a character other than an ASCII letter or digit; an
     * empty string matches the pattern and so counts as valid here.
     */
    public final boolean hasInvalidCharacters(String password, String confirmation) {
        Pattern pattern = Pattern.compile("^[0-9a-zA-Z]*$");
        if (!pattern.matcher(password).matches() || !pattern.matcher(confirmation).matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the password resolves to an entry whose mimeType is "decoy"; an unknown
     * password gives false.
     */
    public final boolean isDecoyPassword(String password) {
        MediaRecord mr = new HashChecker().resolveEntry(password);
        if (mr != null && "decoy".equals(mr.mimeType)) {
            return true;
        }

        return false;
    }

    /**
     * Resolves the entry for the password, checks the password against the entry's data, and on
     * success loads that entry's keys and makes its recordId the current user id.
     */
    public final boolean localLogin(String input) {
        MediaRecord mr = new HashChecker().resolveEntry(input);
        if (mr == null) {
            return false;
        }
        LocalKeyChain keyChain = new LocalKeyChain();
        boolean verified = keyChain.verifyPassword(input, mr.data);
        if (verified) {
            CMTracer.info("NewPasswordActivity", "localLogin success");
            keyChain.initKeys(mr.recordId);
            AppPreferences.putInt2("currentUserId", mr.recordId, this);
            userManager.isLoaded = true;
            // The plain password is kept in the session and its type is stored again, matching the
            // confirm handler's rule.
            AppSession.currentPassword = input;
            if (PhoneUtils.isNumeric(input)) {
                passwordType = "digit";
            } else {
                passwordType = "mix";
            }
            AppPreferences.putString2(AppPreferences.loginPasswordTypeKey, passwordType, this);
            return true;
        } else {
            return false;
        }
    }

    public final void showInvalidInputDialog() {
        MessageDialog mDialog = new MessageDialog(this);
        mDialog.setTitle(Strings.password_mode_title);
        mDialog.showMessage(Strings.strong_password_enabled);
        // A null listener is passed for the button, so no extra action is attached to it here.
        mDialog.setExtraButton(Strings.mode_dialog_button, null);
        mDialog.show();
    }

    public final void showStrongPasswordDialog() {
        MessageDialog mDialog = new MessageDialog(this);
        mDialog.setTitle(Strings.mixed_password_title);
        mDialog.showMessage(Strings.mixed_password_message);
        mDialog.setExtraButton(Strings.mixed_password_button, null);
        mDialog.show();
    }

    public final void showMismatchDialog() {
        MessageDialog mDialog = new MessageDialog(this);
        mDialog.setTitle(Strings.password_mode_title);
        mDialog.showMessage(Strings.strong_password_disabled);
        mDialog.setExtraButton(Strings.mode_dialog_button, null);
        mDialog.show();
    }

    public final void showDismissableErrorDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(Strings.error_title);
        dialog.showMessage(Strings.decoy_password_not_allowed);
        dialog.setExtraButton(Strings.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The reload runs off the main thread; once done it posts message 0 so handler finishes the
     * flow on the UI thread, whether or not data was cleared.
     */
    public final void initData() {
        new Thread() {
            @Override
            public void run() {
                CMTracer.info("NewPasswordActivity", "initKexinData");
                if (accountSwitched) {
                    CMTracer.info("NewPasswordActivity", "Login different account");
                    // Data is wiped and rebuilt only for a switched account; for the same account
                    // the thread just posts the message.
                    userManager.cleanAllData(false);
                    userManager.initAll();
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    public final void reinitData() {
        initData();
    }

    /**
     * Used on the "SignInActivity" path: it resets the pattern attempts to 5, sets the user id
     * from the profile and the session timeout, then starts the same reload as the lockout path.
     */
    public void completeLockoutLogin() {
        GrapicalTouchView.attemptsLeft = 5;
        Jucore.myUserId = userManager.getMyProfile().userId;
        loginCompleted = true;
        AppSession.resetSessionTimeout();
        initData();
    }

    /**
     * Saves strong mode as off and returns both fields to masked digit-only entry, matching the
     * default set in initState.
     */
    public final void disableStrongPassword() {
        strongPasswordCheckBox.setChecked(false);
        passwordEditText.setHint(Strings.digit_password_hint);
        SettingDao.saveBooleanSetting("StrongPassword", false, this);
        strongPassword = false;
        passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Saves strong mode as on, so the next initState reads it back, and switches both fields to
     * text input.
     */
    public final void enableStrongPassword() {
        strongPasswordCheckBox.setChecked(true);
        passwordEditText.setHint(Strings.strong_password_hint);
        SettingDao.saveBooleanSetting("StrongPassword", true, this);
        strongPassword = true;
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        confirmEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public final boolean validateInput(String password, String confirmation) {
        // Check if inputs are empty
        if (StringHelper.isEmpty(password) && StringHelper.isEmpty(confirmation)) {
            MessageDialog mDialog = new MessageDialog(this);
            mDialog.setTitle(Strings.notice_title);
            mDialog.showMessage(Strings.password_empty);
            mDialog.setExtraButton(Strings.ok, null);
            mDialog.show();
            return false;
        }
        // Strong mode checks length and characters; digit mode checks length only, since its input
        // type already restricts the characters.
        if (strongPassword) {
            if (!isLengthValid(password, confirmation) || hasInvalidCharacters(password, confirmation)) {
                MessageDialog mDialog = new MessageDialog(this);
                mDialog.setTitle(Strings.error_title);
                mDialog.showMessage(Strings.strong_password_invalid);
                mDialog.setExtraButton(Strings.ok, null);
                mDialog.show();
                return false;
            }
        } else if (!isLengthValid(password, confirmation)) {
            MessageDialog mDialog = new MessageDialog(this);
            mDialog.setTitle(Strings.error_title);
            mDialog.showMessage(Strings.password_length_invalid);
            mDialog.setExtraButton(Strings.ok, null);
            mDialog.show();
            return false;
        }

        // The match check runs last, so a pair that is too short shows the length error even if
        // the two differ.
        if (!password.equals(confirmation)) {
            MessageDialog mDialog = new MessageDialog(this);
            mDialog.setTitle(Strings.notice_title);
            mDialog.showMessage(Strings.password_mismatch);
            mDialog.setExtraButton(Strings.ok, null);
            mDialog.show();
            return false;
        }

        // Sets the field passwordType for a valid pair; the confirm handler later sets it again
        // from the confirmation with the same rule.
        if (PhoneUtils.isNumeric(password)) {
            passwordType = "digit";
        } else {
            passwordType = "mix";
        }

        return true;

    }

}
