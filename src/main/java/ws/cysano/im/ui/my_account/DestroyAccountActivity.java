/*
 * Deactivates the account in steps driven through one Handler. A guarded tap on the destroy button
 * posts message 9, which clears pending sends and cached messages and starts CMCoreService with a
 * move type. The same handler is published in AccountDeactivator.mainHandler and given to the
 * client callback registered in onResume; message 5 updates the progress text, 8 runs
 * performDestroy and 16 shows a blocked dialog. performDestroy stops the service, wipes session
 * data and files, disconnects the client and opens the welcome screen.
 */
package ws.cysano.im.ui.my_account;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.config.AppPaths;

import app.core2.ActivityStack;
import app.core2.AppSession;

import app.core3.AccountDeactivator;

import app.chat.support.PromptHelper;

import app.dialog2.MessageDialog;

import app.gdpr.ConsentManager;
import app.gdpr.ConsentPrefs;

import app.guide2.GuideManager;

import msg.cache.MsgCache;

import app.profile.UserProfile;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import resources.StringRes;

import app.transfer.MessageSender;

import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.SoftKeyboardUtil;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class DestroyAccountActivity extends BaseActivity implements View.OnClickListener {
    public AppSession userSession;
    public UserProfile userInfo;
    public Jucore jucore;
    public LoadingDialog progressDialog;
    /**
     * accountFlag and deviceFlag select the move type in computeDestroyState; confirmDestroy
     * resets both to false.
     */
    public boolean accountFlag;
    public boolean deviceFlag;

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 16: {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                MessageDialog messageDialog = new MessageDialog(DestroyAccountActivity.this);
                messageDialog.setTitle(StringRes.destroyBlockedTitle);
                messageDialog.showMessage(StringRes.destroyBlockedMessage);
                messageDialog.setExtraButton(StringRes.no, null);
                messageDialog.show();
                break;
            }
            case 8:
                performDestroy();
                break;
            case 9:
                // userSession is null after performDestroy, so this cleanup is skipped then
                // instead of failing.
                if (userSession != null) {
                    MessageSender.resetAll();
                    MsgCache.removeAllMyMsgs(userSession.getCurrentUserId());
                }
                int destroyState = computeDestroyState();
                startDestroyService(destroyState);
                break;
            case 5:
                if (progressDialog != null) {
                    progressDialog.setMessage(getString(StringRes.destroyingMessage));
                }
                break;
            default:
                break;
            }
        };
    };

    /**
     * initUserSession
     */
    private void initUserSession() {
        userSession = AppSession.getOrCreateInstance(this);
        userInfo = userSession.getMyProfile();
        jucore = Jucore.getInstance();
    }

    /**
     * initProgressDialog
     */
    private void initProgressDialog() {
        progressDialog = new LoadingDialog(this);
    }

    public void confirmDestroy() {
        accountFlag = false;
        deviceFlag = false;
        // sendMessage only queues the message, so case 9 runs after this method returns and
        // startDestroyService shows the non-cancelable dialog created below rather than the one
        // from onCreate.
        Message message = handler.obtainMessage();
        message.what = 9;
        handler.sendMessage(message);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
    }

    /**
     * Runs on message 8. Dismisses the progress dialog, cancels notification 0, stops
     * CMCoreService, clears contact groups, finishes every activity on the stack, deletes files
     * under AppPaths.rootPath and cleans the session's data before dropping the session reference.
     * Where ConsentManager reports GDPR applies, it re-enables consent and sets the
     * request-consent preference to false, then starts the welcome screen.
     */
    public final void performDestroy() {
        progressDialog.dismiss();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        Intent intent = new Intent();
        intent.setClass(DestroyAccountActivity.this, CMCoreService.class);
        stopService(intent);
        userSession.getContactGroups().clear();
        userSession.isReady = false;
        ActivityStack.getInstance().finishAll();
        FileUtils.deleteFiles(AppPaths.rootPath);
        GuideManager.resetAddFriendGuides();

        userSession.cleanAllData(true);
        userSession = null;
        FirebaseCrashlytics.getInstance().log("DestroyAccountActivity" + "  Disconnect");
        Jucore.getInstance().getClientInstance().Disconnect();
        if (ConsentManager.getInstance().isGdprApplicable()) {
            ConsentManager.getInstance().enabled = true;
            ConsentPrefs.setRequestConsent(false);
        }
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    /**
     * Starts the service that deactivates the account.
     */
    public void startDestroyService(int moveType) {
        // Creates a non-cancelable dialog only if none exists; on the confirmDestroy path one
        // already does.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // Publishing the handler gives AccountDeactivator a way to post messages back to this
        // activity.
        AccountDeactivator.mainHandler = handler;
        Intent intent = new Intent(this, CMCoreService.class);
        intent.putExtra("moveType", moveType);
        // moveType carries the computeDestroyState value; service_access is always 2 from this
        // screen.
        intent.putExtra("service_access", 2);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 returning RESULT_OK closes this screen too.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds2.backButton) {
            SoftKeyboardUtil.hideKeyboard(DestroyAccountActivity.this);
            finish();
        } else if (v.getId() == ResourceIds2.destroyAccountButton) {
            // Ignores rapid repeat taps, and proceeds only when PromptHelper.checkAndPrompt
            // returns true.
            if (!ClickGuard.isFastClick() && PromptHelper.checkAndPrompt(this)) {
                confirmDestroy();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops early when the base activity reports the app isn't initialized, leaving no layout
        // or listeners.
        if (!super.isAppInitialized()) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.destroyAccountLayout);
        findViewById(ResourceIds2.destroyAccountButton).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);

        initProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // jucore is assigned by initUserSession in onResume, which runs before any onPause.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        initUserSession();
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
            callback.registHandler(handler);
            jucore.registInstCallback(callback);
        } else {
            MyClientInstCallback callback = new MyClientInstCallback(this);
            callback.registHandler(handler);
            jucore.registInstCallback(callback);
        }
    }

    /**
     * Maps the two flags to 0–3 with deviceFlag worth 2 and accountFlag worth 1: device only gives
     * 2, both give 3. Coming from confirmDestroy both are false, so the result is 0.
     */
    public final int computeDestroyState() {
        if (deviceFlag) {
            if (accountFlag) {
                return 3;
            } else {
                return 2;
            }
        } else {
            if (accountFlag) {
                return 1;
            } else {
                return 0;
            }
        }
    }

}
