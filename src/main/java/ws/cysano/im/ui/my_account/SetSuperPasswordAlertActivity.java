/*
 * Shows an alert that explains super password or master password setup and offers to start it. The
 * wording depends on whether the super password process is active. The setup and close buttons
 * each open another screen with request code 1, and onActivityResult closes this alert when either
 * returns RESULT_OK. onResume also closes it whenever a passcode is enabled.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics2;
import app.resources.DimenRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.superpassword.SuperPasswordUtils;
import app.util.ClickGuard;
import app.util.SoftKeyboardUtil;

import app.core2.AppSession;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * show setSuperPassword information and determine if to setpassword
 */

@Deprecated
public class SetSuperPasswordAlertActivity extends BaseActivity implements View.OnClickListener {
    // UI object
    public TextView titleView;
    public TextView firstText;
    public TextView secondText;
    public TextView thirdText;
    public TextView fourthText;
    public TextView fifthText;
    public TextView sixthText;
    public RelativeLayout backLayout;
    public String fromPage;
    /**
     * Taken from the "showCloseBtn" extra, false when the extra is absent. When true, the close
     * button replaces the back layout in the header.
     */
    public boolean showCloseButton;

    /**
     * Needs the views from bindViews, so it must run after it. The close-button setup and the text
     * choice are independent. With the super password process active, the super password strings
     * are set and the method returns early; otherwise the master password strings are set.
     */
    private void initContent() {
        fromPage = getIntent().getStringExtra("from");
        showCloseButton = getIntent().getBooleanExtra("showCloseBtn", false);
        if (showCloseButton) {
            findViewById(ResourceIds2.headerCloseButton).setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
            // The header title width is capped only in close-button mode, where the back layout is
            // gone and the close button is shown.
            firstText.setMaxWidth(getResources().getDimensionPixelSize(DimenRes.headerTitleMaxWidth));
        }
        if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
            firstText.setText(getResources().getString(ResourceIds3.superPasswordAlertHeader));
            secondText.setText(getResources().getString(ResourceIds3.superPasswordAlertDescription));
            thirdText.setText(getResources().getString(ResourceIds3.superPasswordAlertFirstTip));
            fourthText.setText(getResources().getString(ResourceIds3.superPasswordAlertSecondTip));
            fifthText.setText(getResources().getString(ResourceIds3.superPasswordAlertThirdTip));
            sixthText.setText(getString(ResourceIds3.superPasswordSetupLabel));
            return;
        }

        firstText.setText(getResources().getString(ResourceIds3.masterPasswordAlertHeader));
        secondText.setText(getResources().getString(ResourceIds3.masterPasswordAlertDescription));
        thirdText.setText(getResources().getString(ResourceIds3.masterPasswordAlertFirstTip));
        fourthText.setText(getResources().getString(ResourceIds3.masterPasswordAlertSecondTip));
        fifthText.setText(getResources().getString(ResourceIds3.masterPasswordAlertThirdTip));
        sixthText.setText(getString(ResourceIds3.masterPasswordSetupLabel));
    }

    /**
     * Looks up each view and wires only the back layout to onClick; onCreate wires the setup and
     * close buttons. The header title set here is always overwritten by initContent, which runs
     * next and sets one of its two headers. An analytics event is logged each time this runs.
     */
    private void bindViews() {
        titleView = (TextView) this.findViewById(ResourceIds2.headerSubtitleText);
        firstText = (TextView) this.findViewById(ResourceIds2.headerTitleText);
        secondText = (TextView) this.findViewById(ResourceIds2.descriptionText);
        thirdText = (TextView) this.findViewById(ResourceIds2.firstTipText);
        fourthText = (TextView) this.findViewById(ResourceIds2.secondTipText);
        fifthText = (TextView) this.findViewById(ResourceIds2.thirdTipText);
        sixthText = (TextView) this.findViewById(ResourceIds2.setupButtonText);
        backLayout = (RelativeLayout) this.findViewById(ResourceIds2.headerBackButton);
        backLayout.setOnClickListener(this);

        titleView.setText(ResourceIds3.alertHeaderSubtitle);
        firstText.setText(ResourceIds3.masterPasswordAlertHeader);

        Analytics2.trackEvent(this, "master password", "show first alert activity", null, 0L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.headerCloseButton) {
            Intent secondActivity = new Intent(SetSuperPasswordAlertActivity.this, MasterPasswordSecondAlertActivity.class);
            startActivityForResult(secondActivity, 1);
        } else if (id == ResourceIds2.setupButton) {
            // ClickGuard drops taps that come too close together, so a double tap neither opens
            // two setup screens nor logs the event twice.
            if (!ClickGuard.isFastClick()) {
                Intent intent = new Intent(this, SetSuperPasswordActivity.class);
                startActivityForResult(intent, 1);
                Analytics2.trackEvent(this, "master password", "first alert setup", null, 0L);
            }
        } else if (id == ResourceIds2.headerBackButton) {
            SoftKeyboardUtil.hideKeyboard(this);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is not initialized, this returns before any layout is set, leaving the
        // screen without bound views.
        if (!super.isAppInitialized()) {
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.superPasswordAlertLayout);
        findViewById(ResourceIds2.setupButton).setOnClickListener(this);
        findViewById(ResourceIds2.headerCloseButton).setOnClickListener(this);

        // deprecated screen: it closes right away
        finish();

        // finish() above only marks the activity for closing, so these calls still run. bindViews
        // must come first because initContent writes to the views it binds.
        bindViews();
        initContent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppSession session = AppSession.getInstance();
        // Checked on every return to the foreground, so enabling a passcode elsewhere closes this
        // alert the next time it resumes.
        if (session.isPasscodeEnabled()) {
            finish();
        }
    }
}
