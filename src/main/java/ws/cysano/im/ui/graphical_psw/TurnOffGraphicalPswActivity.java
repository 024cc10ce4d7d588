/*
 * Lets the user switch off the graphical password. The turn-off button opens DrawZaltaTorActivity
 * to check the pattern, and RESULT_OK goes back to the calling activity only when the pattern is
 * reported correct.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.util.ClickGuard;

import ws.cysano.im.ui.view.BaseActivity;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

public class TurnOffGraphicalPswActivity extends BaseActivity implements
        View.OnClickListener {
    public Button verifyButton;
    /**
     * Passed to startActivityForResult and matched in onActivityResult. It must stay a final field
     * set to a constant so it can be used as a case label.
     */
    public final int requestCodeVerify = 1;

    private void initViews() {
        verifyButton = (Button) findViewById(Ids.turnOffButton);
        verifyButton.setOnClickListener(this);
        findViewById(Ids.turnOffBack).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case requestCodeVerify:
                // If verification is cancelled or returns no intent, this screen stays open so the
                // user can try again.
                if (resultCode == RESULT_OK && data != null) {
                    boolean rightPsw = data.getBooleanExtra("input_correct", false);
                    if (rightPsw) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeated taps so the verifier is not launched twice.
        if (ClickGuard.isFastClick())
            return;
        int id = v.getId();
        if (id == Ids.turnOffBack) {
            // back
            finish();

        } else if (id == Ids.turnOffButton) {
            Intent verifyPswIntent = new Intent(this, DrawZaltaTorActivity.class);
            verifyPswIntent.putExtra("need_open_door", false);
            startActivityForResult(verifyPswIntent, requestCodeVerify);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.turnOffGraphicalPsw);
        initViews();
        setTitleText(getString(Strings.turnOffPassword));
    }

}
