/*
 * Starts the logo-change flow. Its action button runs an optional pre-migration step, then either
 * offers a premium trial or opens MigrateFirstStepActivity with request 0xff03. A hasLogout flag
 * travels back up the chain: onActivityResult copies it from the child's result, and both the back
 * button and finish return it to this screen's caller under result code 0xff04.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.im.core.model.trial.TrialManager;
import app.dialog2.MessageDialog;
import app.premium.FeatureGate;
import app.im.core.util.MigrationPreCheck;
import app.im.core.util.PreMigrationHelper;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

public class ChangeLogoSetActivity extends BaseActivity implements View.OnClickListener {
    public Button goAheadButton;

    /**
     * Set only from a child activity's result. When true, finish reports it to this screen's own
     * caller.
     */
    public boolean hasLogout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_logo_set);

        setTitleText(getString(R.string.change_logo_title));

        bindViews();
        setListeners();
    }

    public final void bindViews() {
        goAheadButton = (Button) findViewById(R.id.change_logo_go_ahead_button);
    }

    public final void setListeners() {
        goAheadButton.setOnClickListener(this);
        findViewById(R.id.common_title_back_rl).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_logo_go_ahead_button:

                // The preparation runs before the premium check, so it also happens when the trial
                // dialog is shown instead of the next step.
                if (MigrationPreCheck.isRequired(this) && MigrationPreCheck.isAvailable(this)) {
                    PreMigrationHelper.prepare(this);
                }

                if (!FeatureGate.hasPremium()) {
                    showTrialDialog();
                    return;
                }
                startActivityForResult(new Intent(ChangeLogoSetActivity.this,
                        MigrateFirstStepActivity.class), 0xff03);

                break;
            case R.id.common_title_back_rl:
                Intent data = new Intent();
                data.putExtra("hasLogout", hasLogout);
                setResult(0xff04, data);
                finish();
                break;
        }
    }

    public final void showTrialDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.premium_feature);
        dialog.showMessage(R.string.private_premium_tip);
        dialog.setCancelable(false);

        // The button set as cancel starts the trial and closes this screen. The confirm button,
        // labelled cancel, has no listener of its own.
        dialog.setCancelButton(R.string.secretary_msg13_applock_trial_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrialManager.getInstance().startTrial(ChangeLogoSetActivity.this);
                finish();
            }
        });
        dialog.setConfirmButton(R.string.cancel, null);
        dialog.show();
    }

    @Override
    public void finish() {
        // Only a true flag overrides the result, so a false one leaves any result already set,
        // such as the one from the back button.
        if (hasLogout) {
            Intent data = new Intent();
            data.putExtra("hasLogout", hasLogout);
            setResult(0xff04, data);
        }

        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // Any returned intent overwrites the flag, whatever the request code, and an intent
            // without the extra resets it to false.
            hasLogout = data.getBooleanExtra("hasLogout", false);
        }
    }
}
