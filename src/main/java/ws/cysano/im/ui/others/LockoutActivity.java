package ws.cysano.im.ui.others;

import ws.cysano.im.ui.login_registe.SignInActivity;

/**
 * The lock screen laid over the app after the inactivity timeout or too many wrong pattern tries.
 * The right password closes it and uncovers the screen below; Back only sends the app away.
 */
public class LockoutActivity extends SignInActivity {

    @Override
    public void onLoginSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
