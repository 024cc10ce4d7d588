package ws.cysano.im.ui.login_registe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.core2.ActivityStack;
import app.core2.AppSession;
import app.crypto2.HashChecker;
import app.crypto2.LocalKeyChain;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.SettingDao;
import app.profile.MediaRecord;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.LoginSupport;
import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The password screen at the start. The password picks the stored account (the main one or the
 * decoy one of hidden mode) and unlocks its keys; then the main screen opens. Wrong tries are
 * counted in the "wrongLoginTime" setting, which a successful login clears; each try is kept in the
 * login records.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {
    public EditText passwordEdit;
    public TextView hintText;
    public AppSession session;
    /** The account that was active before this sign-in. */
    public int previousUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_in);
        passwordEdit = (EditText) findViewById(R.id.sign_in_password_edit);
        hintText = (TextView) findViewById(R.id.sign_in_hint_text);
        findViewById(R.id.sign_in_confirm_button).setOnClickListener(this);
        findViewById(R.id.sign_in_forgot_button).setOnClickListener(this);
        session = AppSession.getOrCreateInstance(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sign_in_confirm_button) {
            if (ClickGuard.isFastClick()) {
                return;
            }
            String input = passwordEdit.getText().toString().trim();
            if (input.length() == 0) {
                return;
            }
            previousUserId = session.getActiveUserId();
            if (localLogin(input)) {
                SettingDao.saveIntSetting("wrongLoginTime", 0, this);
                session.needsRelogin = false;
                GrapicalTouchView.attemptsLeft = 5;
                Jucore.myUserId = session.getMyProfile().userId;
                AppSession.resetSessionTimeout();
                LoginSupport.sendLoginAlert(true, null, null, this, null);
                onLoginSuccess();
            } else {
                int wrong = SettingDao.getIntSetting("wrongLoginTime", this) + 1;
                SettingDao.saveIntSetting("wrongLoginTime", wrong, this);
                CMTracer.info("SignInActivity", "wrong password, tries: " + wrong);
                LoginSupport.sendLoginAlert(false, input, null, this, null);
                passwordEdit.setText("");
                hintText.setText(R.string.sign_in_wrong_password);
            }
        } else if (id == R.id.sign_in_forgot_button) {
            Intent intent = new Intent(this, ForgotMainPasswordActivity.class);
            intent.putExtra("from", getClass().getSimpleName());
            startActivity(intent);
        }
    }

    /**
     * Returns false when no stored account has this password or its keys don't open; on success
     * the account's keys are loaded and it becomes the current user. The account last signed in
     * (currentUserId) comes first, as another record (the vault set-up's) may share its password.
     */
    public boolean localLogin(String input) {
        MediaRecord mr = KexinUserDao.findKexinUserById(session.getCurrentUserId(), this);
        if (mr == null || new HashChecker().verifyHash(input, mr.name) == null) {
            mr = new HashChecker().resolveEntry(input);
        }
        if (mr == null) {
            return false;
        }
        LocalKeyChain keyChain = new LocalKeyChain();
        if (!keyChain.verifyPassword(input, mr.data)) {
            return false;
        }
        keyChain.initKeys(mr.recordId);
        AppPreferences.putInt2("currentUserId", mr.recordId, this);
        session.isLoaded = true;
        AppSession.currentPassword = input;
        AppPreferences.putString2(AppPreferences.loginPasswordTypeKey,
                PhoneUtils.isNumeric(input) ? "digit" : "mix", this);
        return true;
    }

    /** Opens the main screen in place of every screen below. */
    public void onLoginSuccess() {
        ActivityStack.getInstance().finishAll();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
