/*
 * Turns the password requirement for opening the app on or off after checking the entered
 * password. onCreate reads hasLockScreenKey, defaulting to true, to pick unlock or lock mode, then
 * sets the texts and logs a view event. The OK button, debounced for 1500 ms, calls
 * submitPassword. submitPassword rejects an empty or badly formatted entry, verifies the password,
 * then saves the launch key, stores the opposite flag, shows a toast, logs the result and
 * finishes. A toggle shows or hides the typed password.
 */
package ws.cysano.im.ui.others;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.analytics.Analytics;
import app.core2.AppSession;
import app.crypto2.HashChecker;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.launcher.HideAppUtil;
import app.profile.MediaRecord;
import resources.LayoutIds;
import resources.StringRes;
import resources.ViewIds;
import app.util.ClickGuard;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.notify3.DisplayUtils;

import ws.cysano.im.ui.view.BaseActivity;

public class LockSettingActivity extends BaseActivity implements View.OnClickListener {
    public final String logTag = "LockSettingActivityLog";
    public EditText passwordEdit = null;

    // true: this screen unlocks the app; false: it locks it
    public boolean unlockMode = false;

    // 验证密码合法性
    public final boolean verifyPassword(String password) {
        // HashChecker maps the password to a record, or null when it matches nothing. The password
        // counts as valid only when resolveUserType returns 0; any other value is rejected just
        // like a null record.
        HashChecker hc = new HashChecker();
        MediaRecord record = hc.resolveEntry(password);
        if (record == null) {
            return false;
        } else {
            int realmMode = AppSession.getInstance().resolveUserType(record, this);
            if (realmMode == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final void submitPassword() {
        // The password is trimmed, so an entry of only spaces is reported as empty.
        String password = passwordEdit.getText().toString().trim();
        if (StringHelper.isEmpty(password)) {
            Toast.makeText(this, StringRes.passwordEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!StringHelper.isValidFormat(password)) {
            showInvalidFormatDialog();
            return;
        }

        // 验证密码
        boolean isSuccess = verifyPassword(password);
        if (!isSuccess) {
            // 密码有误
            showWrongPasswordDialog();
        } else {
            // 成功
            HideAppUtil.saveLaunchKey(password, this);
            // Unlock mode stores false, so the next visit opens in lock mode, and lock mode stores
            // true. The launch key is saved in both cases.
            if (unlockMode) {
                SettingDao.saveBooleanSetting(AppPreferences.hasLockScreenKey, false, this);
                ToastUtil.showToastRes(getApplicationContext(), StringRes.unlockSuccess);

                Analytics.logEvent("skipPassword", "unlock_screen_su", null, 0L);
            } else {
                SettingDao.saveBooleanSetting(AppPreferences.hasLockScreenKey, true, this);
                ToastUtil.showToastRes(getApplicationContext(), StringRes.lockSuccess);

                Analytics.logEvent("skipPassword", "lock_screen_su", null, 0L);
            }
            finish();
        }
    }

    // 显示密码错误dialog
    public final void showWrongPasswordDialog() {
        MessageDialog wrongPasswordDialog = new MessageDialog(this);
        wrongPasswordDialog.setTitle(StringRes.wrongPasswordTitle);
        wrongPasswordDialog.showMessage(StringRes.wrongPasswordMessage);
        wrongPasswordDialog.setExtraButton(StringRes.ok, null);
        wrongPasswordDialog.show();

    }

    // 显示密码格式不正确的dialog
    public final void showInvalidFormatDialog() {
        MessageDialog invalidFormatDialog = new MessageDialog(this);
        invalidFormatDialog.setTitle(StringRes.invalidFormatTitle);
        invalidFormatDialog.showMessage(StringRes.invalidFormatMessage);
        invalidFormatDialog.setExtraButton(StringRes.ok, null);
        invalidFormatDialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.backButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.lockSettingLayout);
        findViewById(ViewIds.backButton).setOnClickListener(this);

        // Defaults to true when the setting is unset, so the screen starts in unlock mode unless
        // false was saved earlier.
        unlockMode = SettingDao.getBooleanSetting(AppPreferences.hasLockScreenKey, true, this);

        TextView title = (TextView) findViewById(ViewIds.lockTitleText);
        TextView okTv = (TextView) findViewById(ViewIds.okButton);
        TextView detailTv = (TextView) findViewById(ViewIds.lockDetailText);

        if (unlockMode) {
            setTitleText(getString(StringRes.unlockTitle));
            title.setText(StringRes.unlockHeader);
            okTv.setText(StringRes.unlockButton);
            detailTv.setText("Unlocking Vaultly will disable requiring a password to access the app.");

            Analytics.logEvent("skipPassword", "unlock_screen_view", null, 0L);
        } else {
            setTitleText(getString(StringRes.lockTitle));
            title.setText(StringRes.lockHeader);
            okTv.setText(StringRes.lockButton);
            detailTv.setText("Locking Vaultly will require you to enter password to access the app.");

            Analytics.logEvent("skipPassword", "lock_screen_view", null, 0L);
        }

        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防抖处理，防止重复点击
                if (ClickGuard.isFastClickWithin(1500L)) {
                    return;
                }
                submitPassword();
            }
        });

        // init the passwordEdit text
        passwordEdit = (EditText) findViewById(ViewIds.passwordEdit);
        Typeface tf = Typeface.DEFAULT;
        passwordEdit.setTypeface(tf);
        // The password starts hidden. The toggle swaps between plain and masked display and then
        // keeps the cursor at the end.
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());

        ToggleButton toggle = (ToggleButton) findViewById(ViewIds.passwordToggle);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {// 点击后显示密码
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {// 点击后隐藏密码
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Keep the cursor at the end.
                DisplayUtils.moveCursorToEnd(passwordEdit);
            }
        });
    }
}
