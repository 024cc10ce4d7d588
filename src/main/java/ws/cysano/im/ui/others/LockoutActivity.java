package ws.cysano.im.ui.others;

import crypto.CryptoUtil;

import ws.cysano.im.ui.login_registe.SignInActivity;

/**
 * The lock screen laid over the app after the inactivity timeout or too many wrong pattern tries.
 * The same account's password closes it and uncovers the screen below; the other account's password
 * (hidden mode) reloads that account's data and opens its main screen. Back only sends the app away.
 */
public class LockoutActivity extends SignInActivity {

    @Override
    public void onLoginSuccess() {
        if (session.getActiveUserId() == previousUserId) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                session.cleanAllData(false);
                session.initAll();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CryptoUtil cryptoUtil = new CryptoUtil();
                        cryptoUtil.reloadKeys(LockoutActivity.this);
                        cryptoUtil.reloadAESKeys(LockoutActivity.this);
                        LockoutActivity.super.onLoginSuccess();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
