/*
 * Confirms that a super or master password was set and decides what happens when the user taps
 * confirm. bindViews sets a success title, and onResume then calls refreshTexts. refreshTexts
 * reads the "from" extra and the AppSession flags and may replace the title, subtitle and button
 * label. onClick uses the same inputs. A muted session just returns RESULT_OK, and a password
 * change logs the user out through shutdownApp. The searching and busy flags are cleared before
 * the screen closes, and the busy case first opens FirstLoginActivity.
 */
package ws.cysano.im.ui.my_account;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.data.Notifier;
import app.db2.AppPreferences;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.superpassword.SuperPasswordUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.SoftKeyboardUtil;
import syvevia.DocUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * alert message after setted super password successfully
 */

public class SetSuperPasswordSuccessActivity extends BaseActivity implements View.OnClickListener {
    // UI object
    public TextView titleText;
    public TextView subtitleText;
    public Button confirmButton;

    /**
     * Static, so every instance shares the last "from" value. refreshTexts sets it on each resume
     * and onClick reads it.
     */
    public static String fromSource;
    /**
     * Assigned only in refreshTexts, so onClick and shutdownApp rely on onResume having run first.
     */
    public AppSession session;
    public Jucore jucore;

    /**
     * Logs the user out and returns to sign-in. The current user id is passed to resetTransfer
     * before cleanAllData runs and before the stored currentUserId becomes 0, so the reset still
     * targets the user who is leaving. The client is disconnected before the session flags are
     * cleared. SignInActivity is started last, after the activity stack has been finished.
     */
    private void shutdownApp() {
        CMTracer.info("appStatus", "logout");
        NotificationManager notificationManager = GenericService.notificationManager;
        // The service's notification manager can be null, and in that case no notifications are
        // cancelled.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        DocUtils.resetTransfer(session.getCurrentUserId());

        Notifier notifier = new Notifier();
        notifier.notifyChange();
        // disconnect
        jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("SetSuperPasswordSuccessActivity Disconnect");
        jucore.getClientInstance().Disconnect();
        // reset session state
        session.userStatus = 0;
        session.isIdle = false;
        session.isLoaded = false;
        session.isReady = false;
        session.isRefreshing = false;
        session.cleanAllData(false);
        AppPreferences.putInt2("currentUserId", 0, this);

        ActivityStack.getInstance().finishAll();
        // go to login
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    /**
     * Picks texts in priority order: a "modifypwd" source wins over the searching flag, which wins
     * over the busy flag. Each branch uses the super password strings while that process is active
     * and the master password strings otherwise. When no branch applies, the title from bindViews
     * stays. The subtitle is left as it is in that case, and also in the searching branch when no
     * super password process is active.
     */
    private void refreshTexts() {

        fromSource = getIntent().getStringExtra("from");
        session = AppSession.getInstance();
        // Calling equals on the literal means a missing extra (null) does not throw; it falls
        // through to the session flags.
        if ("modifypwd".equals(fromSource)) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                titleText.setText(getString(ResourceIds3.superPasswordDoneTitle));
                subtitleText.setText(getString(ResourceIds3.superPasswordDoneMessage));
            } else {
                titleText.setText(getString(ResourceIds3.masterPasswordDoneTitle));
                subtitleText.setText(getString(ResourceIds3.masterPasswordModifiedMessage));
            }
            confirmButton.setText(getString(ResourceIds3.modifiedPasswordButton));
        } else if (session.isSearching) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                titleText.setText(getString(ResourceIds3.superPasswordDoneTitle));
                subtitleText.setText(getString(ResourceIds3.superPasswordDoneMessage));
            } else {
                titleText.setText(getString(ResourceIds3.masterPasswordDoneTitle));
            }
            confirmButton.setText(getString(ResourceIds3.doneButton));
        } else if (session.isBusy) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                titleText.setText(getString(ResourceIds3.superPasswordDoneTitle));
                subtitleText.setText(getString(ResourceIds3.superPasswordDoneMessage));
            } else {
                titleText.setText(getString(ResourceIds3.masterPasswordDoneTitle));
                subtitleText.setText(getString(ResourceIds3.masterPasswordReactivateMessage));
            }
            confirmButton.setText(getString(ResourceIds3.doneButton));
        }

    }

    /**
     * Sets only the initial title, which refreshTexts may replace once onResume runs. The back
     * button is hidden here even though onCreate registers a click listener on it, which leaves
     * the confirm button as the on-screen control.
     */
    private void bindViews() {
        confirmButton = (Button) findViewById(ResourceIds2.confirmButton);
        confirmButton.setOnClickListener(this);

        titleText = (TextView) findViewById(ResourceIds2.headerTitleText);
        subtitleText = (TextView) findViewById(ResourceIds2.descriptionText);
        if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
            titleText.setText(getString(ResourceIds3.superPasswordSuccessTitle));
        } else {
            titleText.setText(getString(ResourceIds3.masterPasswordSuccessTitle));
        }

        findViewById(ResourceIds2.headerBackButton).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.confirmButton) {
            if (!ClickGuard.isFastClick()) {
                // Mirrors the order in refreshTexts, but the muted flag is checked ahead of all
                // others. A muted session returns RESULT_OK whatever the source.
                if (session.isMuted) {
                    setResult(RESULT_OK);
                    finish();
                } else if ("modifypwd".equals(fromSource)) {
                    if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                        titleText.setText(getString(ResourceIds3.superPasswordDoneTitle));
                    } else {
                        titleText.setText(getString(ResourceIds3.masterPasswordDoneTitle));
                    }
                    confirmButton.setText(getString(ResourceIds3.modifiedPasswordButton));
                    // No result is set on this path; shutdownApp ends the session and opens
                    // sign-in instead.
                    shutdownApp();
                } else if (session.isSearching) {
                    if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                        titleText.setText(getString(ResourceIds3.superPasswordDoneTitle));
                    } else {
                        titleText.setText(getString(ResourceIds3.masterPasswordDoneTitle));
                    }
                    confirmButton.setText(getString(ResourceIds3.doneButton));
                    // The flag lives on the shared session, so it is reset before closing.
                    // Otherwise refreshTexts and onClick would take this branch again on the next
                    // visit.
                    session.isSearching = false;
                    setResult(RESULT_OK);
                    finish();
                } else if (session.isBusy) {
                    // Cleared before FirstLoginActivity is started with "ReActive" set to true;
                    // this screen still returns RESULT_OK to its caller.
                    session.isBusy = false;
                    Intent intent = new Intent(this, FirstLoginActivity.class);
                    intent.putExtra("ReActive", true);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else if (id == ResourceIds2.headerBackButton) {
            SoftKeyboardUtil.hideKeyboard(this);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.isAppInitialized()) {
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.superPasswordSuccessLayout);
        findViewById(ResourceIds2.headerBackButton).setOnClickListener(this);

        bindViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Texts are refreshed on every resume, so they follow any change to the session flags or
        // source made while the screen was in the background.
        refreshTexts();
    }
}
